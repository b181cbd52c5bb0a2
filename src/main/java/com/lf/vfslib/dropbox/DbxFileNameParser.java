/*
 * Supplies one shared HostFileNameParser for Dropbox names; a URI that gives no port gets 443.
 */
package com.lf.vfslib.dropbox;

import org.apache.commons.vfs2.provider.FileNameParser;
import org.apache.commons.vfs2.provider.HostFileNameParser;

/** Parses dropbox://host[:port]/path into a GenericFileName. */
public class DbxFileNameParser extends HostFileNameParser
{
  private static final DbxFileNameParser sharedInstance = new DbxFileNameParser();

  public DbxFileNameParser() {
    super( 443 );
  }

  public static FileNameParser getSharedInstance() {
    return sharedInstance;
  }

}
