package com.lf.vfslib.s3;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3Object;
import com.lf.vfslib.VFSLib;
import com.lf.vfslib.core.VFSLibSettings;
import com.lf.vfslib.net.ClientPool;
import com.lf.vfslib.net.ClientWrapper;

import java.beans.Beans;
import java.util.logging.Level;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.GenericFileName;

/**
 * Wrapper for the S3 client.
 */
public class S3ClientWrapper
        implements ClientWrapper
{
    protected GenericFileName root = null;
    protected FileSystemOptions fileSystemOptions = null;
    protected VFSLib vfsLib = null;
    protected S3FileProvider provider = null;
    protected AmazonS3Client s3Client = null;

    /**
     * For design-time bean tools only; at run time this always throws.
     */
    public S3ClientWrapper()
            throws InstantiationException
    {
        if (!Beans.isDesignTime())
            throw new InstantiationException("Do not use this constructor!");
    }

    /**
     * Connects at once, so a wrapper built here has already attempted login. A null vfsLib falls
     * back to the shared instance.
     */
    S3ClientWrapper(GenericFileName root, FileSystemOptions fileSystemOptions, final VFSLib vfsLib,
                    S3FileProvider provider)
            throws FileSystemException
    {
        this.root = root;
        this.fileSystemOptions = fileSystemOptions;
        this.vfsLib = (vfsLib != null) ? vfsLib : VFSLib.getSharedInstance();
        this.provider = provider;
        createClient();
    }

    /**
     * Connect to service. (Including login and identification.)
     */
    protected void createClient()
            throws FileSystemException
    {
        try {
            S3FileSystemConfigBuilder builder = S3FileSystemConfigBuilder.getSharedInstance();
            String accesskeyid = builder.getAccessKeyID(this.fileSystemOptions);
            String secretkey = builder.getSecretKey(this.fileSystemOptions);
            // The root name's host and port are the endpoint: s3://s3.amazonaws.com/ is AWS itself.
            this.s3Client = new AmazonS3Client(new BasicAWSCredentials(accesskeyid, secretkey));
            this.s3Client.setEndpoint(this.root.getHostName() + ":" + this.root.getPort());

            String bucket = builder.getBucketName(this.fileSystemOptions);
            S3Object obj = this.s3Client.getObject(bucket,"");
            // Only the answer counts; closing the content releases its connection.
            obj.close();
        } catch (Exception ex) {
            // The message is looked up by this class name plus a suffix, and "%server%" in it is
            // replaced with the root name.
            String text = VFSLibSettings.getUserText(S3ClientWrapper.class + "_CONNECT_ERROR");
            throw new FileSystemException(text.replaceAll("(%server%)", String.valueOf(this.root)), this.root, ex);
        }
    }

    /**
     * @return The actual S3 client.
     */
    protected AmazonS3Client getClient()
    {
        return (this.s3Client);
    }

    /**
     * @return If we should remain connected. (never)
     */
    @Override
    public boolean disconnectClient()
    {
        return (true);
    }

    /**
     * @see com.lf.vfslib.net.ClientWrapper#getURLID()
     */
    @Override
    public String getURLID()
    {
        // The pool keys clients on this ID, so it must match getClientURLID() for the same root
        // and options.
        return (this.toString());
    }

    /**
     * This method is used in order to be able to reuse clients.
     *
     * @param root
     * @param fileSystemOptions
     * @param vfsLib
     * @param provider
     * @return A new and connected client.
     */
    public static S3ClientWrapper getS3ClientWrapper(GenericFileName root, FileSystemOptions fileSystemOptions,
                                                       VFSLib vfsLib, S3FileProvider provider)
            throws FileSystemException
    {
        S3ClientWrapper clientWrapper = null;
        if (vfsLib == null) {
            //Use shared instance instead
            vfsLib = VFSLib.getSharedInstance();
        }

        //Check unused existing clients
        ClientPool connectionPool = ClientPool.getSharedInstance();
        try {
            // A pool lookup failure is only logged; clientWrapper stays null and a new client is
            // created below.
            clientWrapper = (S3ClientWrapper) connectionPool.getFreeClient(S3ClientWrapper.getClientURLID(root, fileSystemOptions, vfsLib));
        } catch (Exception ex) {
            VFSLibSettings.log(Level.WARNING, ex);
        }

        if (clientWrapper == null)
        {
            //No client found, create a new one
            clientWrapper = new S3ClientWrapper(root, fileSystemOptions, vfsLib, provider);
            // New clients are registered in the pool. Every caller must release the wrapper
            // through unlockS3ClientWrapper() when done.
            connectionPool.addClient(clientWrapper);
        }

        return (clientWrapper);
    }

    /**
     * Counterpart of getS3ClientWrapper(); hands the wrapper back to the pool for reuse.
     */
    public static void unlockS3ClientWrapper(S3ClientWrapper clientWrapper)
    {
        ClientPool connectionPool = ClientPool.getSharedInstance();
        connectionPool.unlockClient(clientWrapper);
    }


    /**
     * The client URL ID.
     */
    public String toString()
    {
        return (S3ClientWrapper.getClientURLID(this.root, this.fileSystemOptions, this.vfsLib));
    }

    /**
     * This method makes sure that clients are reused if possible.
     *
     * @param root
     * @param fileSystemOptions
     * @param vfsLib
     * @return The client URL ID.
     */
    public static String getClientURLID(GenericFileName root, FileSystemOptions fileSystemOptions,
                                        VFSLib vfsLib)
    {
        if (vfsLib == null) {
            //Use shared instance instead
            //from this point on, vfsLib is the configuration we use!
            vfsLib = VFSLib.getSharedInstance();
        }

        String accountName = null;
        S3FileSystemConfigBuilder builder = S3FileSystemConfigBuilder.getSharedInstance();
        // Options without a display name all share the "anonymous" ID for a given host.
        accountName = builder.getAccountDisplayName(fileSystemOptions);
        if (accountName == null) {
            accountName = "anonymous";
        }

        return (vfsLib.getSchemeAmazonS3() + "://" + accountName + '@' + root.getHostName());
    }

}
