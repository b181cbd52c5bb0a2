/*
 * Stand-in for Amazon S3, for tests and the example: starts S3Proxy in-process with jclouds'
 * in-memory "transient" blob store on 127.0.0.1, at a port of its own choice, over HTTPS with a
 * keystore that the JDK's keytool makes at start. The AWS SDK is told to trust it through
 * com.amazonaws.sdk.disableCertChecking. The blob store lists a folder marker ("a/") as a key
 * where S3 lists it as a common prefix; the store is wrapped to list it as S3 does. While readOnly
 * is set, it refuses to write or delete, as S3 does for an account without write rights.
 */
package com.lf.vfslib.stubs;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.PageSet;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.domain.internal.PageSetImpl;
import org.jclouds.blobstore.domain.internal.StorageMetadataImpl;
import org.jclouds.blobstore.options.ListContainerOptions;
import org.jclouds.blobstore.options.PutOptions;
import org.jclouds.blobstore.util.ForwardingBlobStore;
import org.jclouds.rest.AuthorizationException;

public class LocalS3Server {

    public final BlobStore blobStore;
    public final S3Proxy proxy;
    public volatile boolean readOnly = false;

    public LocalS3Server(String accessKey, String secretKey) throws Exception {
        File keystore = File.createTempFile("s3proxy", ".jks");
        keystore.delete();
        keystore.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "s3proxy", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-keystore", keystore.getPath(), "-storepass", "password", "-keypass", "password")
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        blobStore = new ForwardingBlobStore(ContextBuilder.newBuilder("transient").credentials(accessKey, secretKey)
                .build(BlobStoreContext.class).getBlobStore()) {
            @Override
            public PageSet<? extends StorageMetadata> list(String container, ListContainerOptions options) {
                PageSet<? extends StorageMetadata> page = super.list(container, options);
                List<StorageMetadata> items = new ArrayList<>();
                for (StorageMetadata item : page) {
                    boolean marker = options.getDelimiter() != null && item.getName().endsWith("/")
                            && !item.getName().equals(options.getPrefix());
                    items.add(marker ? new StorageMetadataImpl(StorageType.RELATIVE_PATH, null, item.getName(),
                            null, null, null, null, null, Map.of()) : item);
                }
                return new PageSetImpl<>(items, page.getNextMarker());
            }

            @Override
            public String putBlob(String container, Blob blob, PutOptions options) {
                if (readOnly) throw new AuthorizationException("read-only");
                return super.putBlob(container, blob, options);
            }

            @Override
            public void removeBlob(String container, String name) {
                if (readOnly) throw new AuthorizationException("read-only");
                super.removeBlob(container, name);
            }
        };
        proxy = S3Proxy.builder().blobStore(blobStore)
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, accessKey, secretKey)
                .secureEndpoint(URI.create("https://127.0.0.1:0"))
                .keyStore(keystore.getPath(), "password").build();
        proxy.start();
        while (!proxy.getState().equals(AbstractLifeCycle.STARTED)) Thread.sleep(10);
        System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
    }

    /** The root URL of the file system, for the given bucket's options. */
    public String rootUrl() {
        return "s3://127.0.0.1:" + proxy.getSecurePort() + "/";
    }
}
