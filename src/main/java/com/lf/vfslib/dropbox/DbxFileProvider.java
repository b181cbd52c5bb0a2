package com.lf.vfslib.dropbox;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxRequestConfig;
import com.lf.vfslib.VFSLib;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;
import org.apache.commons.vfs2.provider.GenericFileName;

/** File provider for Dropbox. */
public final class DbxFileProvider extends AbstractOriginatingFileProvider
{

  private DbxAppInfo appInfo = null;
  private DbxRequestConfig reqConfig = null;
  private VFSLib vfsLib = null;

  /**
   * A fixed, unmodifiable set shared by every provider instance.
   */
  final static Collection<Capability> capabilities = Collections.unmodifiableCollection( Arrays.asList(
    Capability.CREATE,
    Capability.DELETE,
    Capability.GET_LAST_MODIFIED,
    Capability.GET_TYPE,
    Capability.LIST_CHILDREN,
    Capability.RANDOM_ACCESS_READ,
    Capability.READ_CONTENT,
    Capability.RENAME,
    Capability.URI,
    Capability.WRITE_CONTENT
  ) );


  /** The constructor for internal use only. */
  public DbxFileProvider() throws InstantiationException
  {
    // Always throws; use the three-argument constructor.
    throw new InstantiationException( "Do not use this constructor!" );
  }


  /**
    * This constructor is the entry point for creating objects of this class.
    *
    * @param appinfo          The Dropbox app info.
    * @param reqconfig        The Dropbox request configuration.
    * @param vfslib           A com.lf.vfslib.VFSLib object for dependency injection. We should get the same settings in the system file objects that were in the VFSLib object passed in.
    */
  public DbxFileProvider( Object appinfo, Object reqconfig, VFSLib vfslib)
  {
    // Arguments are typed Object but must be DbxAppInfo and DbxRequestConfig. A null gives
    // NullPointerException and a wrong type gives IllegalArgumentException. Unlike
    // DbxClientWrapper, a null VFSLib is rejected rather than replaced by the shared one.
    if ( null == appinfo ) {
      throw new NullPointerException();
    }
    if ( false == appinfo instanceof DbxAppInfo ) {
      throw new IllegalArgumentException( "Parameter appinfo must be of type DbxAppInfo" );
    }
    if ( null == reqconfig ) {
      throw new NullPointerException();
    }
    if ( false == reqconfig instanceof DbxRequestConfig ) {
      throw new IllegalArgumentException( "Parameter reqconfig must be of type DbxRequestConfig" );
    }
    if ( null == vfslib ) {
      throw new NullPointerException();
    }
    appInfo = (DbxAppInfo) appinfo;
    reqConfig = (DbxRequestConfig) reqconfig;
    vfsLib = vfslib;
    setFileNameParser( DbxFileNameParser.getSharedInstance() );
  }

  /** For internal use only. */
  public DbxAppInfo getAppInfo() {
    return appInfo;
  }

  /** For internal use only. */
  public DbxRequestConfig getRequestConfig() {
    return reqConfig;
  }

  /** Creates the file system. */
  protected FileSystem doCreateFileSystem( final FileName a_fileNameRoot, final FileSystemOptions a_fileSystemOptions ) throws FileSystemException {
    // Expects a GenericFileName; any other FileName type fails with ClassCastException.
    GenericFileName root = (GenericFileName) a_fileNameRoot;
    // Fetching the wrapper tests the connection, so a bad account fails file system creation here.
    // It is unlocked at once so the pooled client stays free for later use.
    DbxClientWrapper clientWrapper = DbxClientWrapper.getDbxClientWrapper( root, a_fileSystemOptions, vfsLib, this );
    DbxClientWrapper.unlockDbxClientWrapper( clientWrapper );
    return new DbxFileSystem( root, a_fileSystemOptions, vfsLib, this );
  }


  /** Gets the Dropbox file system configuration builder. */
  public FileSystemConfigBuilder getConfigBuilder() {
    return DbxFileSystemConfigBuilder.getSharedInstance();
  }

  /** Gets the collection of capabilities. */
  public Collection<Capability> getCapabilities() {
    return capabilities;
  }

}
