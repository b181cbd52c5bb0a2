package com.lf.vfslib.s3;

import com.lf.vfslib.VFSLib;

import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * Config options implementation for S3 file system
 */
public class S3FileSystemConfigBuilder extends FileSystemConfigBuilder {

    /** Name used to display the account in UIs */
    public static final String DISPLAY_NAME =  S3FileSystemConfigBuilder.class.getName() + ".DISPLAY_NAME";

    /** the amazon access key ID */
    public static final String ACCESS_KEY_ID =  S3FileSystemConfigBuilder.class.getName() + ".ACCESS_KEY_ID";

    /** the amazon secret key */
    public static final String SECRET_KEY =  S3FileSystemConfigBuilder.class.getName() + ".SECRET_KEY";

    /** the amazon bucket name */
    public static final String BUCKET_NAME =  S3FileSystemConfigBuilder.class.getName() + ".BUCKET_NAME";

    /** Use bucket URI in connection name */
    public static final String BUCKET_URI =  S3FileSystemConfigBuilder.class.getName() + ".BUCKET_URI";

    //--------------------------------------------------
    //Instance Delegation Pattern
    protected static S3FileSystemConfigBuilder sharedInstance;
    protected VFSLib vfsLib;

    /**
     * Constructor
     */
    public S3FileSystemConfigBuilder(){
        // Passing null lets the other constructor fall back to the shared VFSLib instance.
        this(null);
    }

    /**
     * Constructor
     */
    public S3FileSystemConfigBuilder(VFSLib vfslib){
        // Fixed "s3." prefix handed to the base builder for the options of this scheme.
        super("s3.");
        // A null argument is allowed; the shared VFSLib instance is used in its place.
        this.vfsLib = (vfslib != null)? vfslib : VFSLib.getSharedInstance();
    }


    /**
     * Get the singleton shared instance of this class
     */
    public static synchronized S3FileSystemConfigBuilder getSharedInstance() {
        // The method is synchronized, so concurrent first calls create only one shared builder,
        // which is built lazily with the shared VFSLib.
        if (null == sharedInstance) {
            sharedInstance = new S3FileSystemConfigBuilder();
        }
        return sharedInstance;
    }

    //--------------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    protected Class<? extends FileSystem> getConfigClass() {
        // Options set through this builder are keyed to S3FileSystem, so they are looked up only
        // for that file system class.
        return S3FileSystem.class;
    }

    /** Sets the user's display name, used in user interfaces */
    public void setAccountDisplayName(FileSystemOptions options, String name){
        super.setParam(options, DISPLAY_NAME, name);
    }

    /** Gets the user's display name, used in user interfaces */
    public String getAccountDisplayName(FileSystemOptions options)
    {
        // Returns null when the display name was never set on these options.
        return super.getParam(options, DISPLAY_NAME);
    }

    /** Sets the user's AccessKeyID. */
    public void setAccessKeyID(FileSystemOptions options, String token){
        super.setParam(options, ACCESS_KEY_ID, token);
    }

    /** Gets the user's AccessKeyID. */
    public String getAccessKeyID(FileSystemOptions options){
        return super.getParam(options, ACCESS_KEY_ID);
    }

    /** Sets the user's secret key */
    public void setSecretKey(FileSystemOptions options, String token){
        super.setParam(options, SECRET_KEY, token);
    }

    /** Gets the user's secret key */
    public String getSecretKey(FileSystemOptions options){
        return super.getParam(options, SECRET_KEY);
    }


    /** Sets the bucket to use. */
    public void setBucketName(FileSystemOptions options, String name){
        super.setParam(options, BUCKET_NAME, name);
    }

    /** Gets the bucket name to use. */
    public String getBucketName(FileSystemOptions options){
        return super.getParam(options, BUCKET_NAME);
    }


    /** Sets whether to use the bucket name in the 'bucket name URI'. */
    public void setUseBucketURI(FileSystemOptions options, Boolean enable){
        super.setParam(options, BUCKET_URI, enable);
    }

    /** Gets whether to use the bucket name in the 'bucket name URI'. */
    public Boolean getUseBucketURI(FileSystemOptions options){
        // Boxed Boolean: null means the option was never set, so callers must check for null
        // before unboxing.
        return super.getParam(options, BUCKET_URI);
    }

}
