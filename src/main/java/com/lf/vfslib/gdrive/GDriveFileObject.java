package com.lf.vfslib.gdrive;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.lf.vfslib.core.VFSLibSettings;
import com.lf.vfslib.dropbox.DbxClientWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.util.MonitorInputStream;
import org.apache.commons.vfs2.util.MonitorOutputStream;
import org.apache.commons.vfs2.util.RandomAccessMode;

/**
 * A file or folder on Google Drive, found by walking titles down from the root folder.
 */
public class GDriveFileObject extends AbstractFileObject {

	/** The mime type of a folder on Google Drive. */
	public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

	/** The file system of this file. */
	protected final GDriveFileSystem fileSystem;

	/** The path relative to the root, "" for the root. */
	protected String relPath = null;

	/** What statSelf() learned: the file or folder, null for a missing path. */
	protected File file = null;

	/**
	 * Constructor.
	 * @param filename The name of the file.
	 * @param fileSystem The file system of the file.
	 * @throws FileSystemException Never here.
	 */
	public GDriveFileObject(AbstractFileName filename, GDriveFileSystem fileSystem) throws FileSystemException {
		super(filename, fileSystem);
		this.fileSystem = fileSystem;
		this.relPath = UriParser.decode(fileSystem.getRootName().getRelativeName(filename));
		if (this.relPath.equals(".")) this.relPath = "";
	}

	/**
	 * Find the file, one title a step from the root folder, unless it is known already.
	 * @throws Exception If Google Drive could not be asked.
	 */
	protected void statSelf() throws Exception {
		if (file != null) return;
		GDriveClientWrapper client = fileSystem.getClient();
		try {
			Drive drive = client.getClient();
			File found = new File().setId(drive.about().get().execute().getRootFolderId()).setMimeType(FOLDER_MIME_TYPE);
			String[] names = relPath.isEmpty() ? new String[0] : relPath.split("/");
			for (int i = 0; (i < names.length) && (found != null); i++) {
				List<File> items = drive.files().list().setQ("'" + found.getId() + "' in parents and title = '"
						+ names[i].replace("'", "\\'") + "' and trashed = false").execute().getItems();
				found = items.isEmpty() ? null : items.get(0);
			}
			file = found;
		} finally {
			fileSystem.putClient(client);
		}
	}

	/**
	 * Drop what statSelf() learned when the file was created, written, renamed or deleted.
	 */
	@Override
	protected void onChange() throws Exception {
		file = null;
	}

	/**
	 * Metadata that places a file at the given name: its title and its parent folder.
	 * @param target The name to place the file at.
	 * @return The metadata.
	 * @throws Exception If the parent folder could not be found.
	 */
	protected File placeAt(FileObject target) throws Exception {
		GDriveFileObject parent = (GDriveFileObject) target.getParent();
		parent.statSelf();
		return new File().setTitle(UriParser.decode(target.getName().getBaseName()))
				.setParents(Collections.singletonList(new ParentReference().setId(parent.file.getId())));
	}

	/**
	 * Get the type of the file.
	 * @return FOLDER, FILE or IMAGINARY.
	 * @throws Exception If Google Drive could not be asked.
	 */
	@Override
	protected FileType doGetType() throws Exception {
		statSelf();
		if (file == null) return FileType.IMAGINARY;
		return FOLDER_MIME_TYPE.equals(file.getMimeType()) ? FileType.FOLDER : FileType.FILE;
	}

	/**
	 * List the titles of the children, page by page.
	 * @return The encoded names of the children.
	 * @throws Exception If Google Drive could not be asked.
	 */
	@Override
	protected String[] doListChildren() throws Exception {
		statSelf();
		List<String> names = new ArrayList<String>();
		GDriveClientWrapper client = fileSystem.getClient();
		try {
			Drive.Files.List request = client.getClient().files().list()
					.setQ("'" + file.getId() + "' in parents and trashed = false");
			do {
				FileList list = request.execute();
				for (File child : list.getItems()) names.add(UriParser.encode(child.getTitle()));
				request.setPageToken(list.getNextPageToken());
			} while (request.getPageToken() != null);
		} finally {
			fileSystem.putClient(client);
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Get the size of the file.
	 * @return The size in bytes.
	 * @throws Exception If the size is unknown.
	 */
	@Override
	protected long doGetContentSize() throws Exception {
		statSelf();
		if (file.getFileSize() == null) throw new FileSystemException(
				VFSLibSettings.getUserText(DbxClientWrapper.class + "_UNKNOWN_SIZE_ERROR"));
		return file.getFileSize();
	}

	/**
	 * Get the last-modified time.
	 * @return The time in milliseconds.
	 * @throws Exception If the time is unknown.
	 */
	@Override
	protected long doGetLastModifiedTime() throws Exception {
		statSelf();
		if (file.getModifiedDate() == null) throw new FileSystemException(
				VFSLibSettings.getUserText(DbxClientWrapper.class + "_UNKNOWN_MOD_TIME_ERROR"));
		return file.getModifiedDate().getValue();
	}

	/**
	 * Set the last-modified time of a file or folder.
	 * @param modtime The time in milliseconds.
	 * @return true.
	 * @throws Exception If Google Drive could not set it.
	 */
	@Override
	protected boolean doSetLastModifiedTime(long modtime) throws Exception {
		statSelf();
		GDriveClientWrapper client = fileSystem.getClient();
		try {
			file = client.getClient().files().patch(file.getId(), new File().setModifiedDate(new DateTime(modtime)))
					.setSetModifiedDate(true).execute();
		} finally {
			fileSystem.putClient(client);
		}
		return true;
	}

	/**
	 * Get the content.
	 * @return A stream that returns the client when closed.
	 * @throws Exception If Google Drive could not be asked.
	 */
	@Override
	protected InputStream doGetInputStream() throws Exception {
		statSelf();
		if (!getType().hasContent()) throw new FileSystemException(
				VFSLibSettings.getUserText(DbxClientWrapper.class + "_READ_NOT_FILE_ERROR"), getName());
		GDriveClientWrapper client = fileSystem.getClient();
		return new GDriveInputStream(client, client.getClient().files().get(file.getId()).executeMediaAsInputStream());
	}

	/**
	 * Write the content: a new file is inserted, an existing one updated, when the stream is closed.
	 * @param append Not supported.
	 * @return A stream that uploads when closed.
	 * @throws Exception If Google Drive could not be asked.
	 */
	@Override
	protected OutputStream doGetOutputStream(boolean append) throws Exception {
		statSelf();
		File metadata = (file == null) ? placeAt(this) : null;
		return new GDriveOutputStream(fileSystem.getClient(), metadata);
	}

	/**
	 * Get random access to the content.
	 * @param mode The access mode.
	 * @return The content.
	 */
	@Override
	protected RandomAccessContent doGetRandomAccessContent(RandomAccessMode mode) throws Exception {
		return new GDriveRandomAccessContent(this, mode);
	}

	/**
	 * Create this folder.
	 * @throws Exception If Google Drive could not create it.
	 */
	@Override
	protected void doCreateFolder() throws Exception {
		File metadata = placeAt(this).setMimeType(FOLDER_MIME_TYPE);
		GDriveClientWrapper client = fileSystem.getClient();
		try {
			client.getClient().files().insert(metadata).execute();
		} finally {
			fileSystem.putClient(client);
		}
	}

	/**
	 * Delete this file: into the trash when USE_TRASH is true, else for good.
	 * @throws Exception If Google Drive could not delete it.
	 */
	@Override
	protected void doDelete() throws Exception {
		statSelf();
		Boolean usetrash = GDriveFileSystemConfigBuilder.getSharedInstance().getUseTrash(fileSystem.getFileSystemOptions());
		GDriveClientWrapper client = fileSystem.getClient();
		try {
			if (Boolean.TRUE.equals(usetrash)) client.getClient().files().trash(file.getId()).execute();
			else client.getClient().files().delete(file.getId()).execute();
		} finally {
			fileSystem.putClient(client);
		}
	}

	/**
	 * Rename or move this file by patching its title and parents.
	 * @param newfile The new name.
	 * @throws Exception If Google Drive could not patch it.
	 */
	@Override
	protected void doRename(FileObject newfile) throws Exception {
		statSelf();
		File metadata = placeAt(newfile);
		GDriveClientWrapper client = fileSystem.getClient();
		try {
			client.getClient().files().patch(file.getId(), metadata).execute();
		} finally {
			fileSystem.putClient(client);
		}
	}

	/**
	 * Input stream that returns the client to the pool when closed.
	 */
	private class GDriveInputStream extends MonitorInputStream {

		/** The client to return. */
		private GDriveClientWrapper client = null;

		/**
		 * Constructor.
		 * @param client The client to return.
		 * @param in The content.
		 */
		public GDriveInputStream(GDriveClientWrapper client, InputStream in) {
			super(in);
			this.client = client;
		}

		/**
		 * Return the client.
		 */
		@Override
		protected void onClose() {
			fileSystem.putClient(client);
		}
	}

	/**
	 * Output stream that uploads the content and returns the client to the pool when closed.
	 */
	private class GDriveOutputStream extends MonitorOutputStream {

		/** The client to upload with. */
		private GDriveClientWrapper client = null;

		/** The metadata of a new file, null to update the existing one. */
		private File metadata = null;

		/**
		 * Constructor.
		 * @param client The client to upload with.
		 * @param metadata The metadata of a new file, null to update the existing one.
		 */
		public GDriveOutputStream(GDriveClientWrapper client, File metadata) {
			super(new ByteArrayOutputStream());
			this.client = client;
			this.metadata = metadata;
		}

		/**
		 * Upload the content and return the client.
		 * @throws IOException If the upload failed.
		 */
		@Override
		protected void onClose() throws IOException {
			try {
				ByteArrayContent content = new ByteArrayContent(null, ((ByteArrayOutputStream) out).toByteArray());
				if (metadata != null) client.getClient().files().insert(metadata, content).execute();
				else client.getClient().files().update(file.getId(), new File(), content).execute();
			} finally {
				fileSystem.putClient(client);
			}
		}
	}

}
