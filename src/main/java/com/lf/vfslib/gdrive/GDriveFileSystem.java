package com.lf.vfslib.gdrive;

import com.lf.vfslib.VFSLib;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.apache.commons.vfs2.provider.GenericFileName;

/**
 * Google Drive file system.
 */
public class GDriveFileSystem extends AbstractFileSystem {

	/** The VFSLib instance. */
	protected VFSLib vfsLib = null;

	/** The object that provides this file system. */
	protected GDriveFileProvider provider = null;

	/**
	 * Constructor.
	 * @param rootName Root name.
	 * @param options File system options to be used.
	 * @param vfslib VFSLib configuration this file system will use.
	 * @param provider File provider instance that created this file system.
	 */
	protected GDriveFileSystem(GenericFileName rootName, FileSystemOptions options,
			VFSLib vfslib, GDriveFileProvider provider) {
		super(rootName, null, options);
		this.vfsLib = (vfslib != null) ? vfslib : VFSLib.getSharedInstance();
		this.provider = provider;
	}

	/**
	 * Return a connected client; every call must be paired with putClient().
	 * @return A locked GDriveClientWrapper.
	 * @throws IOException If the client could not connect.
	 */
	protected GDriveClientWrapper getClient() throws IOException {
		return GDriveClientWrapper.getGDriveClientWrapper(
				(GenericFileName) getRoot().getName(), getFileSystemOptions(), vfsLib, provider);
	}

	/**
	 * Release a client from getClient().
	 * @param client The wrapper to release.
	 */
	protected void putClient(GDriveClientWrapper client) {
		GDriveClientWrapper.unlockGDriveClientWrapper(client);
	}

	/**
	 * Add the provider's capabilities.
	 * @param caps The capabilities of this file system.
	 */
	@Override
	protected void addCapabilities(Collection<Capability> caps) {
		caps.addAll(GDriveFileProvider.capabilities);
	}

	/**
	 * Create a file object.
	 * @param name The name of the file.
	 * @return The GDriveFileObject.
	 * @throws FileSystemException Never here.
	 */
	@Override
	protected FileObject createFile(AbstractFileName name) throws FileSystemException {
		return new GDriveFileObject(name, this);
	}

	/**
	 * Getter.
	 * @return The {@link VFSLib} instance.
	 */
	public VFSLib getVFSLib() {
		return vfsLib;
	}

}
