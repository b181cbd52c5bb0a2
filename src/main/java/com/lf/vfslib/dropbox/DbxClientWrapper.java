package com.lf.vfslib.dropbox;

import com.dropbox.core.v2.DbxClientV2;
import com.lf.vfslib.VFSLib;
import com.lf.vfslib.core.VFSLibSettings;
import com.lf.vfslib.net.ClientPool;
import com.lf.vfslib.net.ClientWrapper;

import java.beans.Beans;
import java.util.logging.Level;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.GenericFileName;

/** Wrapper class for the DbxClientV2 class in the Dropbox SDK. */
public class DbxClientWrapper implements ClientWrapper
{
  protected GenericFileName root = null;
  protected FileSystemOptions fileSystemOptions = null;
  protected VFSLib vfsLib = null;
  protected DbxFileProvider provider = null;
  protected DbxClientV2 dbxClient = null;

  /** The constructor for internal use only. */
  public DbxClientWrapper() throws InstantiationException
  {
    // Only a visual bean builder (Beans.isDesignTime) may use this constructor; at run time it
    // always throws, so real instances come from getDbxClientWrapper.
    if ( false == Beans.isDesignTime() ) {
      throw new InstantiationException( "Do not use this constructor!" );
    }
  }

  DbxClientWrapper( GenericFileName a_root, FileSystemOptions a_fileSystemOptions, VFSLib a_vfsLib, DbxFileProvider a_provider ) throws FileSystemException {
    root = a_root;
    fileSystemOptions = a_fileSystemOptions;
    vfsLib = ( a_vfsLib != null ? a_vfsLib : VFSLib.getSharedInstance() );
    provider = a_provider;
    createClient();
  }

  /**
   * Listing the root folder ("") makes any login or network failure surface here. Every exception
   * is rethrown as FileSystemException, with %server% in the user text replaced by the root.
   */
  protected void createClient() throws FileSystemException {
    try {
      dbxClient = DbxClientFactory.createClient( fileSystemOptions, provider.getRequestConfig() );
      // Test our client by listing the files of the root folder...
      dbxClient.files().listFolder( "" );
    }
    catch ( Exception e ) {
      String text = VFSLibSettings.getUserText(DbxClientWrapper.class + "_CONNECT_ERROR");
      throw new FileSystemException( text.replaceAll( "(%server%)", String.valueOf( root ) ), root, e );
    }
  }
  
  protected DbxClientV2 getClient() {
    return dbxClient;
  }

  /**
    * This is a dummy method from the ClientWrapper interface.
    */
  public boolean disconnectClient() {
    // A Dropbox client holds no connection to close, so this always reports success.
    return true;
  }

  /**
    * Gets the top level URL of the file system, for use as a key.
    */
  public String getURLID() {
    // Equals getClientURLID for this wrapper's fields, so the key the pool stores matches the key
    // used for lookup.
    return this.toString();
  }


  /**
   * A free pooled client with the same key is reused. Pool errors are only logged and a new client
   * is built and pooled. Release the result with unlockDbxClientWrapper, as
   * DbxFileProvider.doCreateFileSystem does.
   */
  public static DbxClientWrapper getDbxClientWrapper( GenericFileName a_root, FileSystemOptions a_fileSystemOptions, VFSLib a_vfsLib, DbxFileProvider a_provider ) throws FileSystemException {
    if ( null == a_vfsLib ) {
      a_vfsLib = VFSLib.getSharedInstance();
    }

    ClientPool pool = ClientPool.getSharedInstance();
    try {
      ClientWrapper ret = pool.getFreeClient( getClientURLID( a_root, a_fileSystemOptions, a_vfsLib ) );
      if ( null != ret ) {
        return (DbxClientWrapper) ret;
      }
    }
    catch ( Exception e ) {
      VFSLibSettings.log( Level.WARNING, e );
    }

    DbxClientWrapper ret = new DbxClientWrapper( a_root, a_fileSystemOptions, a_vfsLib, a_provider );
    pool.addClient( ret );
    return ret;
  }


  public static void unlockDbxClientWrapper( DbxClientWrapper a_clientWrapper ) {
    ClientPool.getSharedInstance().unlockClient( a_clientWrapper );
  }

  
  public String toString() {
    return getClientURLID( root, fileSystemOptions, vfsLib );
  }


  /** Gets the canonical URL relative to which all paths are relative, i.e. the online storage root, from the GenericFileName.... */
  public static String getClientURLID( GenericFileName a_root, FileSystemOptions a_fileSystemOptions, VFSLib a_vfsLib )
  {
    if ( null == a_vfsLib ) {
      a_vfsLib = VFSLib.getSharedInstance();
    }
    DbxFileSystemConfigBuilder builder = DbxFileSystemConfigBuilder.getSharedInstance();

    // We have to use the user's Dropbox account name which we stored in the options to make sure the identifier
    // is different for each logged-in Dropbox account...
    String username = builder.getAccountDisplayName( a_fileSystemOptions );
    // Every account without a stored display name shares the "anonymous" key and therefore the
    // same pooled client.
    if ( null == username ) {
      username = "anonymous";
    }
    return a_vfsLib.getSchemeDropbox() + "://" + username + '@' + a_root.getHostName();
  }

}
