/*
 * Runs the shared jobs against the Google Drive provider, with a DriveServerStub as the HTTP
 * transport inside the authorization flow. It adds Drive-only checks: trash versus permanent
 * delete, and setting modified times. resolve puts the token and the use-trash flag into new
 * options. stored looks into the stub's own map to see what the server keeps, including files that
 * listings hide.
 */
package com.lf.vfslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.lf.vfslib.gdrive.GDriveClientWrapper;
import com.lf.vfslib.gdrive.GDriveFileProvider;
import com.lf.vfslib.gdrive.GDriveFileSystemConfigBuilder;
import com.lf.vfslib.stubs.DriveServerStub;

import java.util.Collections;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.junit.Test;

public class GDriveFileSystemTest extends FileSystemJobsTest {

    private static final String ROOT = "gdrive://drive.google.com/";
    private final DriveServerStub server = new DriveServerStub("token");
    private final GoogleAuthorizationCodeFlow authFlow = new GoogleAuthorizationCodeFlow.Builder(server,
            GsonFactory.getDefaultInstance(), "client", "secret", Collections.singleton(DriveScopes.DRIVE)).build();

    private FileObject resolve(String token, boolean useTrash) throws Exception {
        FileSystemOptions options = new FileSystemOptions();
        GDriveFileSystemConfigBuilder.getSharedInstance().setAccessToken(options, token);
        GDriveFileSystemConfigBuilder.getSharedInstance().setUseTrash(options, useTrash);
        return manager.resolveFile(ROOT, options);
    }

    @Override
    protected FileObject openRoot() throws Exception {
        manager.addProvider(VFSLib.getSharedInstance().getSchemeGoogleDrive(),
                new GDriveFileProvider(authFlow, "vfslib-test", "urn:ietf:wg:oauth:2.0:oob", VFSLib.getSharedInstance()));
        // The root uses useTrash false, so deletes through it remove files from the stub for good.
        return resolve("token", false);
    }

    private File stored(String title) {
        // The stub's map still holds trashed files. This gives the first file with that title in
        // insertion order, or null when none is left.
        return server.files.values().stream().filter(file -> title.equals(file.getTitle())).findFirst().orElse(null);
    }

    @Test
    public void openFailsWithWrongTokenOrFlow() {
        // The stub answers 401 to any bearer token but "token". The second check expects a
        // provider given the String "flow" in place of a flow to be refused.
        FileSystemException error = assertThrows(FileSystemException.class, () -> resolve("wrong", false));
        assertConnectError(GDriveClientWrapper.class, ROOT, error);
        assertThrows(IllegalArgumentException.class,
                () -> new GDriveFileProvider("flow", "vfslib-test", "urn:ietf:wg:oauth:2.0:oob", VFSLib.getSharedInstance()));
    }

    @Test
    public void deleteIntoTrashOrForGood() throws Exception {
        write("t/trashed.txt", "t");
        write("t/gone.txt", "g");
        // Options with useTrash true resolve a second file system on the same stub, whose delete
        // only marks the file trashed.
        resolve("token", true).resolveFile("t/trashed.txt").delete();
        root.resolveFile("t/gone.txt").delete();
        assertArrayEquals(new String[0], names(fresh("t")));
        assertTrue(stored("trashed.txt").getLabels().getTrashed());
        assertNull(stored("gone.txt"));
    }

    @Test
    public void setLastModifiedTime() throws Exception {
        write("times/file.txt", "f");
        // The stub keeps a sent modified date only when the PATCH asks setModifiedDate=true;
        // otherwise it stamps the current time. Matching values for a file and for a folder
        // therefore show the provider asks for it.
        root.resolveFile("times/file.txt").getContent().setLastModifiedTime(1500000000000L);
        root.resolveFile("times").getContent().setLastModifiedTime(1400000000000L);
        assertEquals(1500000000000L, fresh("times/file.txt").getContent().getLastModifiedTime());
        assertEquals(1400000000000L, fresh("times").getContent().getLastModifiedTime());
    }
}
