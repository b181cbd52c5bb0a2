/*
 * Runs the shared file-system jobs against the Dropbox provider. A DropboxServerStub set in the
 * request config answers the SDK's HTTP calls in memory, so nothing leaves the process. openRoot
 * registers the provider before the first resolve, and resolve passes the access token through the
 * options given to the manager.
 */
package com.lf.vfslib;

import static org.junit.Assert.assertThrows;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxRequestConfig;
import com.lf.vfslib.dropbox.DbxClientWrapper;
import com.lf.vfslib.dropbox.DbxFileProvider;
import com.lf.vfslib.dropbox.DbxFileSystemConfigBuilder;
import com.lf.vfslib.stubs.DropboxServerStub;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.junit.Test;

public class DbxFileSystemTest extends FileSystemJobsTest {

    private static final String ROOT = "dropbox://dropbox.com/";
    private final DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("vfslib-test")
            .withHttpRequestor(new DropboxServerStub("token")).build();

    private FileObject resolve(String token) throws Exception {
        FileSystemOptions options = new FileSystemOptions();
        DbxFileSystemConfigBuilder.getSharedInstance().setAccessToken(options, token);
        return manager.resolveFile(ROOT, options);
    }

    @Override
    protected FileObject openRoot() throws Exception {
        manager.addProvider(VFSLib.getSharedInstance().getSchemeDropbox(),
                new DbxFileProvider(new DbxAppInfo("key", "secret"), requestConfig, VFSLib.getSharedInstance()));
        return resolve("token");
    }

    @Test
    public void openFailsWithWrongTokenOrAppInfo() {
        // The stub accepts only the bearer token "token", so "wrong" gets a 401 and opening the
        // root must fail with the wrapper's connect text. A provider given the String "key" where
        // the DbxAppInfo goes must be refused.
        FileSystemException error = assertThrows(FileSystemException.class, () -> resolve("wrong"));
        assertConnectError(DbxClientWrapper.class, ROOT, error);
        assertThrows(IllegalArgumentException.class, () -> new DbxFileProvider("key", requestConfig, VFSLib.getSharedInstance()));
    }
}
