/*
 * Runs the shared jobs against the S3 provider, connected to one LocalS3Server started for the
 * whole class. Each resolve creates a new bucket, so each test and each failed open gets an empty
 * one. Adds checks for listing past one page and for writes the server refuses.
 */
package com.lf.vfslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.lf.vfslib.s3.S3ClientWrapper;
import com.lf.vfslib.s3.S3FileProvider;
import com.lf.vfslib.s3.S3FileSystemConfigBuilder;
import com.lf.vfslib.stubs.LocalS3Server;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.junit.BeforeClass;
import org.junit.Test;

public class S3FileSystemTest extends FileSystemJobsTest {

    private static LocalS3Server server;
    private static int buckets = 0;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalS3Server("access", "secret");
    }

    private FileObject resolve(String secret) throws Exception {
        // Pre-increment, so the first bucket is bucket1 and no two resolves in the class share a
        // bucket.
        String bucket = "bucket" + (++buckets);
        server.blobStore.createContainerInLocation(null, bucket);
        FileSystemOptions options = new FileSystemOptions();
        S3FileSystemConfigBuilder builder = S3FileSystemConfigBuilder.getSharedInstance();
        builder.setAccessKeyID(options, "access");
        builder.setSecretKey(options, secret);
        builder.setBucketName(options, bucket);
        // The root URL carries only host and port; the bucket reaches the provider through the
        // options.
        return manager.resolveFile(server.rootUrl(), options);
    }

    @Override
    protected FileObject openRoot() throws Exception {
        manager.addProvider(VFSLib.getSharedInstance().getSchemeAmazonS3(), new S3FileProvider(VFSLib.getSharedInstance()));
        return resolve("secret");
    }

    @Test
    public void openFailsWithWrongSecret() {
        FileSystemException error = assertThrows(FileSystemException.class, () -> resolve("wrong"));
        assertConnectError(S3ClientWrapper.class, server.rootUrl(), error);
    }

    private String bucket() {
        // Read back from the root's options so blobs go into the bucket this test's root uses.
        return S3FileSystemConfigBuilder.getSharedInstance().getBucketName(root.getFileSystem().getFileSystemOptions());
    }

    @Test
    public void listsMoreThanOnePage() throws Exception {
        // 1001 keys is one more than the 1000 an S3 listing returns per page, so the provider must
        // fetch the next page to count them all. The blobs go straight into the store, not through
        // the provider.
        for (int i = 0; i < 1001; i++) {
            server.blobStore.putBlob(bucket(), server.blobStore.blobBuilder("f" + i).payload(new byte[0]).build());
        }
        assertEquals(1001, fresh("").getChildren().length);
    }

    @Test
    public void refusedWritesAreThrown() throws Exception {
        FileObject file = write("kept.txt", "k");
        server.readOnly = true;
        try {
            // While read-only, a write must surface as FileSystemException, while createFolder and
            // delete are expected to pass the SDK's AmazonS3Exception through. finally clears the
            // flag because later tests share the server.
            assertThrows(FileSystemException.class, () -> write("lost.txt", "l"));
            assertThrows(AmazonS3Exception.class, () -> root.resolveFile("folder").createFolder());
            assertThrows(AmazonS3Exception.class, () -> file.delete());
        } finally {
            server.readOnly = false;
        }
    }
}
