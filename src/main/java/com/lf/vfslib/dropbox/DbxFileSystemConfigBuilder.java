package com.lf.vfslib.dropbox;

import com.lf.vfslib.VFSLib;

import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;

/**
  * Options for the Dropbox filesystem. These options are stored in the FileSystemOptions object.
  */
public class DbxFileSystemConfigBuilder extends FileSystemConfigBuilder
{

  /**
   * Created lazily under synchronization, so getSharedInstance always returns one instance bound
   * to the shared VFSLib.
   */
  protected static DbxFileSystemConfigBuilder sharedInstance;

  /** The name to display for the logged-in user */
  public final static String DISPLAY_NAME  = DbxFileSystemConfigBuilder.class.getName() + ".DISPLAY_NAME";
  /** The OAuth2 access token obtained for the user account on Dropbox (one access token per account) */
  public final static String ACCESS_TOKEN  = DbxFileSystemConfigBuilder.class.getName() + ".ACCESS_TOKEN";

  protected VFSLib vfsLib = null;

  public DbxFileSystemConfigBuilder() {
    this( null );
  }

  public DbxFileSystemConfigBuilder( VFSLib a_vfsLib )
  {
    super( "dropbox." );
    vfsLib = ( a_vfsLib != null ? a_vfsLib : VFSLib.getSharedInstance() );
  }


  public static synchronized DbxFileSystemConfigBuilder getSharedInstance() {
    if ( sharedInstance == null ) {
      sharedInstance = new DbxFileSystemConfigBuilder();
    }
    return sharedInstance;
  }


  /**
   * Options set through this builder apply to DbxFileSystem.
   */
  protected Class<? extends FileSystem> getConfigClass() {
    return DbxFileSystem.class;
  }


  public void setAccountDisplayName(FileSystemOptions a_opts, String a_displayName) {
    super.setParam( a_opts, DISPLAY_NAME, a_displayName );
  }

  public String getAccountDisplayName( FileSystemOptions a_opts ) {
    // Returns null when no name was set.
    return super.getParam( a_opts, DISPLAY_NAME );
  }

  public void setAccessToken(FileSystemOptions a_opts, String a_accessToken) {
    super.setParam( a_opts, ACCESS_TOKEN, a_accessToken );
  }

  public String getAccessToken( FileSystemOptions a_opts ) {
    return super.getParam( a_opts, ACCESS_TOKEN );
  }

}
