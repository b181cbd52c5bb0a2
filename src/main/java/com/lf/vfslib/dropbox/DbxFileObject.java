/*
 * Maps one VFS path onto calls of the Dropbox v2 files() endpoints. The constructor turns the VFS
 * name into a Dropbox path, statSelf() fetches and caches the metadata that the type, size and
 * time queries read, and onChange() clears that cache after any change. Each call borrows a client
 * from the file system and hands it back in a finally block. The stream wrappers are the
 * exception: they hand the client back only when the stream is closed.
 */
package com.lf.vfslib.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadUploader;
import com.dropbox.core.v2.files.WriteMode;
import com.lf.vfslib.core.VFSLibSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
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

/** A file or folder on Dropbox. */
public class DbxFileObject extends AbstractFileObject
{
  protected final DbxFileSystem fileSystem;
  /** The Dropbox path: "/" plus the relative name, "" for the root. */
  protected String relPath = null;
  /** What statSelf() learned; null for the root and for a missing path. */
  protected Metadata metadata = null;

  public DbxFileObject( AbstractFileName a_fileName, DbxFileSystem a_fileSystem ) throws FileSystemException {
    super( a_fileName, a_fileSystem );
    fileSystem = a_fileSystem;
    String relName = UriParser.decode( a_fileSystem.getRootName().getRelativeName( a_fileName ) );
    relPath = ( ".".equals( relName ) ? "" : "/" + relName );
  }

  /** Gets the metadata of this path, once; the root is a folder without a call. */
  protected void statSelf() throws Exception {
    // A cached result is reused without asking again. The root is never looked up, because
    // doGetType answers FOLDER for the empty path alone. A missing path leaves metadata null, so
    // it is asked again on every call.
    if ( null != metadata || relPath.isEmpty() ) {
      return;
    }
    DbxClientWrapper client = fileSystem.getClient();
    try {
      metadata = client.getClient().files().getMetadata( relPath );
    }
    catch ( GetMetadataErrorException e ) {
      // A missing path stays without metadata, so its type is IMAGINARY.
      if ( false == e.errorValue.isPath() || false == e.errorValue.getPathValue().isNotFound() ) {
        throw e;
      }
    }
    finally {
      // The client goes back even when getMetadata throws, so a failed lookup does not keep a
      // client from the pool.
      fileSystem.putClient( client );
    }
  }

  /** Drops what statSelf() learned when the file was created, written, renamed or deleted. */
  protected void onChange() throws Exception {
    metadata = null;
  }

  protected FileType doGetType() throws Exception {
    statSelf();
    if ( relPath.isEmpty() || metadata instanceof FolderMetadata ) {
      return FileType.FOLDER;
    }
    // A null metadata, which means a missing path, gives IMAGINARY.
    return ( metadata instanceof FileMetadata ? FileType.FILE : FileType.IMAGINARY );
  }

  protected String[] doListChildren() throws Exception {
    List<String> names = new ArrayList<String>();
    DbxClientWrapper client = fileSystem.getClient();
    try {
      // The first call returns one page. While getHasMore() is true, listFolderContinue() fetches
      // the next page with the cursor of the previous one on the same client, so names collects
      // the entries of every page.
      ListFolderResult result = client.getClient().files().listFolder( relPath );
      while ( true ) {
        for ( Metadata entry : result.getEntries() ) {
          // Encoding keeps characters such as spaces intact through VFS name parsing, mirroring
          // the decode in the constructor: "a b" becomes "a%20b".
          names.add( UriParser.encode( entry.getName() ) );
        }
        if ( false == result.getHasMore() ) {
          break;
        }
        result = client.getClient().files().listFolderContinue( result.getCursor() );
      }
    }
    finally {
      fileSystem.putClient( client );
    }
    return names.toArray( new String[names.size()] );
  }

  protected long doGetContentSize() throws Exception {
    statSelf();
    // Folders, the root and missing paths have no FileMetadata, so only files report a size. Null
    // metadata also fails the instanceof test.
    if ( false == metadata instanceof FileMetadata ) {
      throw new FileSystemException( VFSLibSettings.getUserText( DbxClientWrapper.class + "_UNKNOWN_SIZE_ERROR" ) );
    }
    return ( (FileMetadata) metadata ).getSize();
  }

  protected long doGetLastModifiedTime() throws Exception {
    statSelf();
    if ( false == metadata instanceof FileMetadata ) {
      throw new FileSystemException( VFSLibSettings.getUserText( DbxClientWrapper.class + "_UNKNOWN_MOD_TIME_ERROR" ) );
    }
    // Uses the server-side modification time, converted to milliseconds since the epoch.
    return ( (FileMetadata) metadata ).getServerModified().getTime();
  }

  protected InputStream doGetInputStream() throws Exception {
    // getType() runs statSelf(), so a folder or missing path fails here, before any client is
    // borrowed.
    if ( false == getType().hasContent() ) {
      throw new FileSystemException( VFSLibSettings.getUserText( DbxClientWrapper.class + "_READ_NOT_FILE_ERROR" ), getName() );
    }
    DbxClientWrapper client = fileSystem.getClient();
    // The client goes back to the pool when the returned stream is closed.
    return new DbxInputStream( client, client.getClient().files().download( relPath ).getInputStream() );
  }

  protected OutputStream doGetOutputStream( boolean a_append ) throws Exception {
    // a_append is not consulted; in OVERWRITE mode the upload replaces any existing content at
    // relPath.
    DbxClientWrapper client = fileSystem.getClient();
    // The upload finishes when the returned stream is closed.
    return new DbxOutputStream( client, client.getClient().files().uploadBuilder( relPath ).withMode( WriteMode.OVERWRITE ).start() );
  }

  protected RandomAccessContent doGetRandomAccessContent( RandomAccessMode a_mode ) throws Exception {
    return new DbxRandomAccessContent( this, a_mode );
  }

  protected void doCreateFolder() throws Exception {
    DbxClientWrapper client = fileSystem.getClient();
    try {
      client.getClient().files().createFolderV2( relPath );
    }
    finally {
      fileSystem.putClient( client );
    }
  }

  protected void doDelete() throws Exception {
    DbxClientWrapper client = fileSystem.getClient();
    try {
      client.getClient().files().deleteV2( relPath );
    }
    finally {
      fileSystem.putClient( client );
    }
  }

  protected void doRename( FileObject a_newFile ) throws Exception {
    DbxClientWrapper client = fileSystem.getClient();
    try {
      // The target must be a DbxFileObject, because its relPath is used as the destination path.
      client.getClient().files().moveV2( relPath, ( (DbxFileObject) a_newFile ).relPath );
    }
    finally {
      fileSystem.putClient( client );
    }
  }

  /** Input stream that returns the client to the pool when closed. */
  private class DbxInputStream extends MonitorInputStream
  {
    private DbxClientWrapper client = null;

    public DbxInputStream( DbxClientWrapper a_client, InputStream a_in ) {
      super( a_in );
      client = a_client;
    }

    /**
     * MonitorInputStream also closes itself at end of stream, so the client is returned once the
     * content has been fully read, or when the stream is closed early.
     */
    protected void onClose() {
      fileSystem.putClient( client );
    }
  }

  /** Output stream that finishes the upload and returns the client to the pool when closed. */
  private class DbxOutputStream extends MonitorOutputStream
  {
    private DbxClientWrapper client = null;
    private UploadUploader uploader = null;

    public DbxOutputStream( DbxClientWrapper a_client, UploadUploader a_uploader ) {
      super( a_uploader.getOutputStream() );
      client = a_client;
      uploader = a_uploader;
    }

    protected void onClose() throws IOException {
      try {
        // The upload is only committed by finish(). The DbxException is wrapped because onClose
        // may only throw IOException.
        uploader.finish();
      }
      catch ( DbxException e ) {
        throw new IOException( e );
      }
      finally {
        // This runs whether or not finish() succeeded, so the uploader is always released and the
        // client always goes back to the pool.
        uploader.close();
        fileSystem.putClient( client );
      }
    }
  }

}
