package com.lf.vfslib.s3;

import com.lf.vfslib.VFSLib;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.apache.commons.vfs2.provider.GenericFileName;

/**
 * S3 file system implementation.
 */
public class S3FileSystem extends AbstractFileSystem implements FileSystem
{
    protected VFSLib vfsLib;
    protected S3FileProvider provider;

    /**
     * S3 file system constructor.
     *
     * @param rootName Root name.
     * @param fileSystemOptions File system options to be used.
     * @param vfsLib VFSLib configuration this file system will use.
     * @param provider File provider instance that created this file system.
     */
    protected S3FileSystem(final GenericFileName rootName, final FileSystemOptions fileSystemOptions,
            final VFSLib vfsLib, final S3FileProvider provider)
    {
        // No parent layer: the file system is rooted directly in the bucket.
        super(rootName, null, fileSystemOptions);
        // A null vfsLib falls back to the shared instance, matching the client wrapper, so pool
        // IDs agree.
        this.vfsLib = (vfsLib != null) ? vfsLib : VFSLib.getSharedInstance();
        this.provider = provider;
    }

    /**
     * @return The S3 client configured and ready to use.
     *
     * @throws IOException If client prepare fails.
     */
    protected S3ClientWrapper getClient()
            throws IOException
    {
        // Returns a free pooled client or connects a new one. Every call must be paired with
        // putClient(), usually in a finally block, or the client stays locked.
        return (S3ClientWrapper.getS3ClientWrapper((GenericFileName)this.getRoot().getName(), this.getFileSystemOptions(), this.vfsLib, this.provider));
    }

    /**
     * Attemps to close (UNlock) the client if possible.
     *
     * @param client Client we opened before in "getClient".
     */
    protected void putClient(final S3ClientWrapper client)
    {
        // Only unlocks the client in the pool; the connection itself is kept.
        S3ClientWrapper.unlockS3ClientWrapper(client);
    }

    /**
     * @see org.apache.commons.vfs2.provider.AbstractFileSystem#addCapabilities(java.util.Collection)
     */
    @Override
    protected void addCapabilities(Collection<Capability> caps)
    {
        // Uses the provider's unmodifiable list, so the two never disagree.
        caps.addAll(S3FileProvider.capabilities);
    }

    /**
     *
     * @see org.apache.commons.vfs2.provider.AbstractFileSystem#createFile(org.apache.commons.vfs2.provider.AbstractFileName)
     */
    @Override
    protected FileObject createFile(final AbstractFileName name) throws FileSystemException
    {
        return (new S3FileObject(name, this));
    }

    /**
     * @see org.apache.commons.vfs2.provider.AbstractFileSystem#getLastModTimeAccuracy()
     */
    @Override
    public double getLastModTimeAccuracy()
    {
        // Times are treated as accurate to 1000 ms, so modification times within one second count
        // as equal.
        return (1000d);
    }

    /**
     * @return The {@link VFSLib} instance.
     */
    public VFSLib getVFSLib()
    {
        return (this.vfsLib);
    }

}
