package com.lf.vfslib.gdrive;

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
 * Random read access on a file in something like Google Drive. When the position changes,
 * the already opened Stream has to be closed and a new one has to be opened.
 *
 * IMPORTANT: This implementation is read/only.
 *
 */
public class GDriveRandomAccessContent extends AbstractRandomAccessStreamContent
{
    /**
     * Position of the next byte to read. The wrapping stream's reads and skips advance it, and
     * seek() sets it.
     */
    protected long                   filePointer     = 0;

    protected GDriveFileObject         fileObject;

    protected DataInputStream          dataInputStream = null;

    protected InputStream              driveInputStream  = null;

    GDriveRandomAccessContent(GDriveFileObject fileobject, RandomAccessMode mode)
    {
        super(mode);

        if (fileobject == null)
            throw new NullPointerException();

        this.fileObject = fileobject;
    }

    @Override
    public long getFilePointer()
    {
        return filePointer;
    }

    @Override
    public void seek(long pos) throws IOException
    {
        // Seeking to the current position keeps the open stream, so sequential reads never reopen
        // the file.
        if (pos == this.filePointer)
            return;

        if (pos < 0)
        {
            String text = VFSLibSettings.getUserText(DbxClientWrapper.class+ "_RANDOM_ACCESS_INVALID_POSITION_ERROR");
            throw new FileSystemException(text, pos);
        }

        // Close an already opened stream.
        if (dataInputStream != null)
            this.close(); // sets (Data)InputStream to null

        // The next getDataInputStream() call opens a fresh stream and skips forward to this
        // position.
        this.filePointer = pos;
    }

    protected DataInputStream getDataInputStream() throws IOException
    {
        if (dataInputStream != null)
            return dataInputStream;

        // Every (re)open starts at byte 0. Reaching position n costs n single-byte reads.
        driveInputStream = this.fileObject.getInputStream();

        // These skip reads go to driveInputStream directly, so filePointer is not advanced a
        // second time.
        for (long i = 0; i < this.filePointer; i++)
            driveInputStream.read();

        dataInputStream = new DataInputStream( new FilterInputStream(driveInputStream)
        {
            @Override
            public int read() throws IOException
            {
                int ret = super.read();

                // -1 means end of stream, so the pointer grows only by bytes actually delivered.
                if (ret > -1)
                    filePointer += 1;

                return ret;
            }

            @Override
            public int read(byte[] b) throws IOException
            {
                int ret = super.read(b);

                if (ret > -1)
                    filePointer += ret;

                return ret;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException
            {
                int ret = super.read(b, off, len);

                if (ret > -1)
                    filePointer += ret;

                return ret;
            }

            @Override
            public long skip(long n) throws IOException
            {
                // Skipped bytes move the position as read ones do (skipBytes() comes here).
                long ret = super.skip(n);

                filePointer += ret;

                return ret;
            }

            @Override
            public void close() throws IOException
            {
                // Closing the wrapper resets this content, so the next read reopens at
                // filePointer.
                GDriveRandomAccessContent.this.close();
            }
        });

        return dataInputStream;
    }

    @Override
    public void close() throws IOException
    {
        if (dataInputStream != null)
        {
            driveInputStream.close();
            DataInputStream oldstream = dataInputStream;
            // The field is cleared before oldstream.close() because that call re-enters this
            // method. The null check then ends the recursion.
            dataInputStream = null;
            oldstream.close();
            driveInputStream = null;
        }
    }

    @Override
    public long length() throws IOException
    {
        // The size is queried from the file object on every call, not cached.
        return this.fileObject.getContent().getSize();
    }

}
