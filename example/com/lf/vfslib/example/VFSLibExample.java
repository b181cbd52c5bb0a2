package com.lf.vfslib.example;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxRequestConfig;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.DriveScopes;
import com.lf.vfslib.VFSLib;
import com.lf.vfslib.dropbox.DbxFileProvider;
import com.lf.vfslib.dropbox.DbxFileSystemConfigBuilder;
import com.lf.vfslib.gdrive.GDriveFileProvider;
import com.lf.vfslib.gdrive.GDriveFileSystemConfigBuilder;
import com.lf.vfslib.s3.S3FileProvider;
import com.lf.vfslib.s3.S3FileSystemConfigBuilder;
import com.lf.vfslib.stubs.DriveServerStub;
import com.lf.vfslib.stubs.DropboxServerStub;
import com.lf.vfslib.stubs.LocalS3Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.provider.local.DefaultLocalFileProvider;

/**
 * Copies the local file named on the command line into a new folder on Dropbox, Google Drive
 * and Amazon S3, lists that folder and prints the content read back.
 *
 * Run here, it uses the stand-ins of stubs/. For the real services, replace the lines marked
 * "stand-in": a DbxRequestConfig without the stub's requestor and your app's key, secret and the
 * user's token; a flow on GoogleNetHttpTransport.newTrustedTransport() with your client id,
 * secret and the user's token; s3://s3.amazonaws.com/ with your key, secret and bucket.
 */
public class VFSLibExample {

    public static void main(String[] args) throws Exception {
        VFSLib vfsLib = VFSLib.getSharedInstance();
        DefaultFileSystemManager manager = new DefaultFileSystemManager();
        manager.addProvider("file", new DefaultLocalFileProvider());

        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("vfslib-example")
                .withHttpRequestor(new DropboxServerStub("dropbox-token")).build(); // stand-in
        manager.addProvider(vfsLib.getSchemeDropbox(),
                new DbxFileProvider(new DbxAppInfo("app-key", "app-secret"), requestConfig, vfsLib));
        FileSystemOptions dropbox = new FileSystemOptions();
        DbxFileSystemConfigBuilder.getSharedInstance().setAccessToken(dropbox, "dropbox-token");

        GoogleAuthorizationCodeFlow authFlow = new GoogleAuthorizationCodeFlow.Builder(
                new DriveServerStub("drive-token"), // stand-in
                GsonFactory.getDefaultInstance(), "client-id", "client-secret", Collections.singleton(DriveScopes.DRIVE)).build();
        manager.addProvider(vfsLib.getSchemeGoogleDrive(),
                new GDriveFileProvider(authFlow, "vfslib-example", "urn:ietf:wg:oauth:2.0:oob", vfsLib));
        FileSystemOptions drive = new FileSystemOptions();
        GDriveFileSystemConfigBuilder.getSharedInstance().setAccessToken(drive, "drive-token");

        LocalS3Server s3Server = new LocalS3Server("access-key", "secret-key"); // stand-in
        s3Server.blobStore.createContainerInLocation(null, "example-bucket"); // stand-in
        manager.addProvider(vfsLib.getSchemeAmazonS3(), new S3FileProvider(vfsLib));
        FileSystemOptions s3 = new FileSystemOptions();
        S3FileSystemConfigBuilder.getSharedInstance().setAccessKeyID(s3, "access-key");
        S3FileSystemConfigBuilder.getSharedInstance().setSecretKey(s3, "secret-key");
        S3FileSystemConfigBuilder.getSharedInstance().setBucketName(s3, "example-bucket");
        manager.init();

        FileObject local = manager.toFileObject(new File(args[0]));
        copyListAndRead(manager.resolveFile("dropbox://dropbox.com/", dropbox), local);
        copyListAndRead(manager.resolveFile("gdrive://drive.google.com/", drive), local);
        copyListAndRead(manager.resolveFile(s3Server.rootUrl(), s3), local); // stand-in's URL
        manager.close();
        s3Server.proxy.stop(); // stand-in
    }

    private static void copyListAndRead(FileObject root, FileObject local) throws Exception {
        FileObject folder = root.resolveFile("example");
        folder.createFolder();
        FileObject copy = folder.resolveFile(local.getName().getBaseName());
        copy.copyFrom(local, Selectors.SELECT_SELF);
        System.out.println(folder.getName().getURI() + ":");
        for (FileObject child : folder.getChildren()) {
            System.out.println("  " + child.getName().getBaseName() + " (" + child.getContent().getSize() + " bytes)");
        }
        System.out.println(copy.getContent().getString(StandardCharsets.UTF_8));
    }
}
