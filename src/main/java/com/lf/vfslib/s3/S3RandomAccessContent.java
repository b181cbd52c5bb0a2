package com.lf.vfslib.s3;

import com.lf.vfslib.core.VFSLibSettings;
import com.lf.vfslib.dropbox.DbxClientWrapper;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.AbstractRandomAccessStreamContent;
import org.apache.commons.vfs2.util.RandomAccessMode;

/**
 * Provides random access to the contents of a file.
 */
public class S3RandomAccessContent extends AbstractRandomAccessStreamContent {

    // Current file pointer
    protected long filePointer= 0;

    // File object
    protected S3FileObject fileObject;

    /** Input stream containing an S3 file. */
    protected DataInputStream dataInputStream= null;
    /**
     * Kept apart from the wrapper so close() can release the S3 stream itself; both fields are
     * null together whenever no stream is open.
     */
    protected InputStream s3InputStream= null;  // original stream used to construct the wrapped data stream

    
    S3RandomAccessContent(S3FileObject fileobject, RandomAccessMode mode) {
        super(mode);
        if (fileobject == null) {
            throw new NullPointerException();
        }

        // Save attributes
        fileObject = fileobject;
    }

    /**
     * Determines the current file pointer for the stream.
     */
    public long getFilePointer() {
        return filePointer;
    }

    /**
     * Seeks to a particular offset in the stream.
     * Note: the stream is reopened and skipped byte by byte, so performance could be poor.
     */
    public void seek(long pos) throws IOException {

        // Check no change
        if (pos == filePointer) {
            // Seeking to the current position keeps the open stream, avoiding a reopen and skip
            // from the start.
            return;
        }

        // Check position
        if (pos < 0) {
            final String text = VFSLibSettings.getUserText(DbxClientWrapper.class + "_RANDOM_ACCESS_INVALID_POSITION_ERROR");
            throw new FileSystemException(text, new Object[]{pos});
        }

        // Close existing data stream
        if (dataInputStream != null) {
            // Drops the open stream; the next read reopens and skips to the new position, so
            // seek(1000000) costs a million single-byte reads.
            close();
        }

        // Save the new position
        filePointer= pos;
    }

    // Get the DataInputStream used to read the contents of the file.
    // @return DataInputStream for the file, never {@code null}.
    protected DataInputStream getDataInputStream() throws IOException {
        // Reuses the open stream so consecutive reads continue where the last one stopped.
        if (dataInputStream != null) {
            return dataInputStream;
        }

        // Retrieve the file
        s3InputStream= fileObject.getInputStream();

        // Skip to the correct location in the stream
        for (long i=0; i < filePointer; i++) {
            // These raw reads bypass the counting wrapper, so filePointer is not advanced a second
            // time while skipping.
            s3InputStream.read();
        }

        // Wrap the stream with a bookkeeping filter input stream
        dataInputStream= new DataInputStream(new FilterInputStream(s3InputStream) {
            @Override
            public int read() throws IOException {
                int ret= super.read();
                // Only non-negative results are counted, so filePointer stays the offset of the
                // next byte and end of stream (-1) leaves it unchanged.
                if (ret > -1)
                    filePointer++;
                return ret;
            }
            @Override
            public int read(byte b[]) throws IOException {
                int ret= super.read(b);
                if (ret > -1)
                    filePointer+= ret;
                return ret;
            }
            @Override
            public int read(byte b[], int off, int len) throws IOException {
                int ret= super.read(b, off, len);
                if (ret > -1)
                    filePointer+= ret;
                return ret;
            }
            @Override
            public long skip(long n) throws IOException {
                // Skipped bytes move the position as read ones do (skipBytes() comes here).
                long ret= super.skip(n);
                filePointer+= ret;
                return ret;
            }
            @Override
            public void close() throws IOException {
                // Closing the data stream goes through this object's close(), so both streams are
                // released and the next read reopens.
                S3RandomAccessContent.this.close();  // call wrapper close()
            }
        });

        // Get the S3 file's DataInputStream
        return dataInputStream;
    }

    /**
     * Prepares this instance for closure.
     * Closes the S3 input stream and the wrapping data stream.
     *
     * After this call, reading opens another S3 input stream at the current position.
     */
    @Override
    public void close() throws IOException {
        // Does nothing when no stream is open, so repeated calls are harmless.
        if (dataInputStream != null) {
            s3InputStream.close();
            DataInputStream oldstream= dataInputStream;
            dataInputStream= null;  // prevents recursive call if oldstream.close() calls this method indirectly
            oldstream.close();
            s3InputStream= null;
        }
    }

    /**
     * Determine length of the file.
     */
    public long length() throws IOException {
        // Size comes from the file content rather than the open stream, so it is available before
        // any read.
        return fileObject.getContent().getSize();
    }
}
