package com.lf.vfslib.gdrive;

import com.lf.vfslib.VFSLib;

import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;

/** 
 * Config builder for Google file system.<br>
 * <br>
 * <b>Important:</b> Always use the default constructor. Enclosed is no guarantee for compatibility
 * with future versions.
 */
public class GDriveFileSystemConfigBuilder extends FileSystemConfigBuilder {

    /** Shared instance. */
    protected static GDriveFileSystemConfigBuilder sharedInstance = null;
	
	/** The display name of the account. */
	public final static String DISPLAY_NAME = GDriveFileSystemConfigBuilder.class.getName() + ".DISPLAY_NAME";

	/** The access token. */
	public final static String ACCESS_TOKEN = GDriveFileSystemConfigBuilder.class.getName() + ".ACCESS_TOKEN";

	/** Use trash mode (delete files by moving them to trash)? */
	public final static String USE_TRASH = GDriveFileSystemConfigBuilder.class.getName() + ".USE_TRASH";
	
	
    /** A VFS library instance. */
    protected VFSLib vfsLib = null;
    
	
	/**
	 * Design pattern.
	 */
	public GDriveFileSystemConfigBuilder() {
		// A null library selects the shared VFSLib instance.
		this(null);
	}
    
    
    /**
     * Constructor.
     * @param vfslib The VFSLib instance.
     */
    public GDriveFileSystemConfigBuilder(VFSLib vfslib) {
        super("gdrive.");
        vfsLib = (vfslib != null) ? vfslib : VFSLib.getSharedInstance();
    }
    

    /**
     * Return an instance of this (singleton).
     * @return An instance of this.
     */
    public synchronized static GDriveFileSystemConfigBuilder getSharedInstance() {
        // Created lazily under the class lock. The shared VFSLib at the time of the first call is
        // the one fixed in the singleton.
        if (sharedInstance == null) sharedInstance = new GDriveFileSystemConfigBuilder();
        return sharedInstance;
    }

    
    /**
     * Return the configuration class.
     * @return The configuration class.
     */
    protected Class<? extends FileSystem> getConfigClass() {
        // The options store parameters per config class, so these keys stay separate from other
        // builders' parameters.
        return GDriveFileSystem.class;
    }
    
    
    /**
     * Set the display name of an account at Google Drive. 
     * @param options The File System Options.
     * @param accountDisplayName The account display name.
     */
    public void setAccountDisplayName(
    		final FileSystemOptions options, 
    		final String accountDisplayName) {
        // The display name is part of the pool key, so changing it changes which pooled client is
        // reused.
        super.setParam(options, DISPLAY_NAME, accountDisplayName);
    }
    
    
    /** 
     * Get the display name of a account.
     * @param options The File System Options.
     * @return The account display name.
     */
    public String getAccountDisplayName(final FileSystemOptions options) {
        // Null when unset. getClientURLID then uses "anonymous".
        return super.getParam(options, DISPLAY_NAME);
    }
    

    /**
     * Set the access token for a account at Google Drive. 
     * @param options The File System Options.
     * @param accesstoken The access token.
     */
    public void setAccessToken(
    		final FileSystemOptions options, 
    		final String accesstoken) {
        super.setParam(options, ACCESS_TOKEN, accesstoken);
    }
    
    
    /** 
     * Get the access token of an account.
     * @param options The File System Options.
     * @return The access token.
     */
    public String getAccessToken(final FileSystemOptions options) {
        // Null when unset. The factory then builds a credential with a null access token.
        return super.getParam(options, ACCESS_TOKEN);
    }
    

    /** 
     * Use trash mode (delete files by moving them to trash)?
     * @param options The File System Options.
     * @param usetrash The trash mode.
     */
    public void setUseTrash(
    		final FileSystemOptions options, 
    		final Boolean usetrash) {
        super.setParam(options, USE_TRASH, usetrash);
    }
    
    
    /** 
     * Use trash mode (delete files by moving them to trash)?
     * @param options The File System Options.
     * @return The trash mode.
     */
    public Boolean getUseTrash(final FileSystemOptions options) {
        // Null when unset, so callers must handle three states, not just true and false.
        return super.getParam(options, USE_TRASH);
    }
    
}
