package com.lf.vfslib.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

import java.beans.Beans;

import org.apache.commons.vfs2.FileSystemOptions;

/** Factory for Dropbox API clients. */
public class DbxClientFactory
{
  /** The constructor for internal use only. */
  public DbxClientFactory() throws InstantiationException
  {
    if ( false == Beans.isDesignTime() ) {
      throw new InstantiationException( "Do not use this constructor!" );
    }
  }

  /**
   * Creates a client from the request config and the access token in the options. The request
   * config's HttpRequestor, if any, carries every call.
   */
  public static DbxClientV2 createClient( FileSystemOptions a_fileSystemOptions, DbxRequestConfig a_requestConfig ) {
    String accessToken = DbxFileSystemConfigBuilder.getSharedInstance().getAccessToken( a_fileSystemOptions );
    return new DbxClientV2( a_requestConfig, accessToken );
  }

}
