package com.lf.vfslib.dropbox;

import com.lf.vfslib.core.VFSLibSettings;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.AbstractRandomAccessStreamContent;
import org.apache.commons.vfs2.util.RandomAccessMode;

/** Class providing random access to Dropbox files using a DataInputStream internally read forward-only. */
public class DbxRandomAccessContent extends AbstractRandomAccessStreamContent
{
  /**
   * Advanced only by bytes read or skipped through the wrapper stream; seek sets it without reading.
   */
  protected long filePointer = 0;
  // The internal file object.
  protected DbxFileObject fileObject;
  protected DataInputStream dataInputStream = null;
  // Keep a reference to the main InputStream on the Dropbox file for closing the DataInputStream...
  protected InputStream dbxInputStream = null;

  /** The constructor for internal use only. */
  DbxRandomAccessContent( DbxFileObject a_fileObject, RandomAccessMode a_mode )
  {
    super( a_mode );
    if ( null == a_fileObject ) { throw new NullPointerException(); }
    fileObject = a_fileObject;
  }

  /** Gets the current position in the file. */
  public long getFilePointer() {
    return filePointer;
  }

  /** Move the current position in the stream. */
  public void seek(long pos) throws IOException {
    // Seeking to the current position keeps the open stream.
    if (pos == filePointer) {
      // Nothing to do
      return;
    }
    if ( pos < 0 ) {
      String text = VFSLibSettings.getUserText(DbxClientWrapper.class + "_RANDOM_ACCESS_INVALID_POSITION_ERROR");
      throw new FileSystemException(text, new Object[] { pos } );
    }

    // Any other seek, forward or backward, drops the stream. The next read reopens it and discards
    // filePointer bytes one at a time, so seek(1000) costs 1000 single-byte reads.
    if ( null != dataInputStream ) {
      // Nope, we can't handle this position change without starting from fresh...
      close();
    }
    filePointer = pos;
  }

  /** Gets the data input stream. */
  protected DataInputStream getDataInputStream() throws IOException {
    if (dataInputStream != null) {
      // Stream already exists
      return dataInputStream;
    }

    // Every reopen starts from byte 0 of the file.
    dbxInputStream = this.fileObject.getInputStream();
    // Bummer, we cannot skip a specific number of bytes immediately, we have to read (and discard) each byte...
    for ( long i = 0; i < filePointer; ++i ) {
      dbxInputStream.read();
    }
    // Create the DataInputStream to read the data from, adjusting the filePointer position when the
    // bytes are read so that the seek() method can work...
    dataInputStream = new DataInputStream( new FilterInputStream( dbxInputStream ) {
      public int read() throws IOException {
        int ret = super.read();
        // A return of -1 (end of stream) leaves the position unchanged.
        if ( ret > -1 ) {
          ++filePointer;
        }
        return ret;
      }

      public int read(byte b[]) throws IOException {
        int ret = super.read( b );
        if ( ret > -1 ) {
          filePointer += ret;
        }
        return ret;
      }

      public int read(byte b[], int off, int len) throws IOException {
        int ret = super.read( b, off, len );
        if ( ret > -1 ) {
          filePointer += ret;
        }
        return ret;
      }

      // Skipped bytes move the position as read ones do (skipBytes() comes here).
      public long skip(long n) throws IOException {
        long ret = super.skip( n );
        filePointer += ret;
        return ret;
      }

      // Closing the DataInputStream closes this content, so the next read reopens from
      // filePointer.
      public void close() throws IOException {
        DbxRandomAccessContent.this.close();
      }
    } );

    return dataInputStream;
  }

  /** Closes the file. */
  public void close() throws IOException
  {
    if ( null != dataInputStream ) {
      // It's imperative for the dbxInputStream instance to be closed since we have used its file handle.
      dbxInputStream.close();
      // dataInputStream is cleared before oldstream.close(). That call re-enters this method
      // through the wrapper's close(), finds null and returns without recursing.
      DataInputStream oldstream = dataInputStream;
      dataInputStream = null;
      oldstream.close();
      dbxInputStream = null;
    }
  }

  /** Gets the file size. */
  public long length() throws IOException {
    // Asks the file content for its size, whether or not a stream is open.
    return fileObject.getContent().getSize();
  }

}
