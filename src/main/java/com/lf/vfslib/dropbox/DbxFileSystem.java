/*
 * Creates the DbxFileObjects of one Dropbox root and lends them clients. Clients come from the
 * DbxClientWrapper pool, looked up by this file system's root name, options, VFSLib and provider.
 * Each getClient() must be matched by putClient(), which unlocks the client for reuse.
 */
package com.lf.vfslib.dropbox;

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

/** Dropbox file system. */
public class DbxFileSystem extends AbstractFileSystem
{
  protected VFSLib vfsLib = null;
  protected DbxFileProvider provider = null;

  protected DbxFileSystem( GenericFileName a_rootName, FileSystemOptions a_fileSystemOptions, VFSLib a_vfsLib, DbxFileProvider a_provider ) {
    // A null parent layer means this file system is not stacked on another file.
    super( a_rootName, null, a_fileSystemOptions );
    // A null VFSLib falls back to the shared instance, so getVFSLib() never returns null.
    vfsLib = ( a_vfsLib != null ? a_vfsLib : VFSLib.getSharedInstance() );
    provider = a_provider;
  }

  /** Gets a connected client; every call is paired with putClient(). */
  protected DbxClientWrapper getClient() throws IOException {
    // Passing the same root name and options each time lets every file object of this file system
    // reuse the same pooled client.
    return DbxClientWrapper.getDbxClientWrapper( (GenericFileName) getRoot().getName(), getFileSystemOptions(), vfsLib, provider );
  }

  /** Hands the client from getClient() back to the pool. */
  protected void putClient( DbxClientWrapper a_client ) {
    DbxClientWrapper.unlockDbxClientWrapper( a_client );
  }

  protected void addCapabilities( Collection<Capability> a_caps ) {
    // The capabilities are the provider's static set, so every Dropbox file system reports the
    // same ones.
    a_caps.addAll( DbxFileProvider.capabilities );
  }

  protected FileObject createFile( AbstractFileName a_name ) throws FileSystemException {
    return new DbxFileObject( a_name, this );
  }

  public VFSLib getVFSLib() {
    return vfsLib;
  }

}
