/*
 * Creates S3 file systems for Commons VFS. It parses names with the shared S3 name parser, hands
 * out the shared S3 config builder, and declares the capability set that S3FileSystem also
 * reports. Before each new file system is built, doCreateFileSystem() borrows a client from the
 * pool, which connects one if none is free, then unlocks it for the file system's later
 * getClient() calls.
 */
package com.lf.vfslib.s3;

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

public final class S3FileProvider extends AbstractOriginatingFileProvider
{
    /**
     * Configuration given to each client and file system this provider creates; the constructor
     * rejects null.
     */
    private final VFSLib vfsLib;

    /** Capabilities supported by this provider. */
    static final Collection<Capability> capabilities = Collections.unmodifiableCollection(Arrays.asList(
            Capability.CREATE,
            Capability.DELETE,
            Capability.GET_LAST_MODIFIED,
            Capability.GET_TYPE,
            Capability.LIST_CHILDREN,
            Capability.RANDOM_ACCESS_READ,
            Capability.READ_CONTENT,
            Capability.RENAME,
            Capability.SET_LAST_MODIFIED_FILE,
            Capability.URI,
            Capability.WRITE_CONTENT));

    /**
     * Always throws, so every usable provider has a VFSLib.
     */
    public S3FileProvider()
            throws InstantiationException
    {
        //*Do not* use this constructor!
        throw (new InstantiationException("Do not use this constructor!"));
    }

    public S3FileProvider(final VFSLib vfsLib)
    {
        if (vfsLib == null) throw (new NullPointerException());
        this.vfsLib = vfsLib;
        setFileNameParser(S3FileNameParser.getSharedInstance());
    }

    @Override
    protected FileSystem doCreateFileSystem(FileName name, FileSystemOptions options) throws FileSystemException
    {
        // create the file system
        GenericFileName rootName = (GenericFileName) name;
        //Check if we can connect successfully
        S3ClientWrapper client = S3ClientWrapper.getS3ClientWrapper(rootName, options, this.vfsLib, this);
        // The probe client is unlocked at once so that the pool can hand it to the file system's
        // own requests.
        S3ClientWrapper.unlockS3ClientWrapper(client);
        return (new S3FileSystem(rootName, options, this.vfsLib, this));
    }

    /**
     * @see org.apache.commons.vfs2.provider.FileProvider#getConfigBuilder()
     */
    @Override
    public FileSystemConfigBuilder getConfigBuilder()
    {
        return (S3FileSystemConfigBuilder.getSharedInstance());
    }

    /**
     * @see org.apache.commons.vfs2.provider.FileProvider#getCapabilities()
     */
    @Override
    public Collection<Capability> getCapabilities()
    {
        // S3FileSystem.addCapabilities adds this same collection, so provider and file system
        // report identical capabilities.
        return (capabilities);
    }

}
