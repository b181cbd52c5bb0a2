package com.lf.vfslib.gdrive;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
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
 * A wrapper for the API client of Google Drive.<br>
 * <br>
 * 
 * <b>Important:</b> Always use the default constructor. Enclosed is no guarantee for compatibility
 * with future version.
 */	
public class GDriveClientWrapper implements ClientWrapper {
	
	/** The root file name. */
	protected GenericFileName root = null;
	
	/** The file system options. */
	protected FileSystemOptions fileSystemOptions = null;
	
	/** The VFSLib instance. */
	protected VFSLib vfsLib = null;
	
	/** The object that provides this file system. */
	protected GDriveFileProvider provider = null;
	
	/** The client for Google Drive. */
	protected Drive driveClient = null;
	
	
	/** 
	 * Design pattern.<br>
	 * <br>
	 * <b>Important:</b> Always use the default constructor. Enclosed is no guarantee for 
	 * compatibility with future version.
	 * @throws InstantiationException In case not in design-mode.
	 */
	public GDriveClientWrapper() throws InstantiationException {
		// Same design-time guard as the factory. Real wrappers come from getGDriveClientWrapper.
		if (!Beans.isDesignTime()) {
			throw new InstantiationException("Do not use this constructor!");
		}
	}
	
	
	/** 
	 * Create a new wrapper and set up the client for Google Drive.
	 *
	 * @param root The root file name for the new connection.
	 * @param options The file system options.
	 * @param vfslib An vfs library instance to use. Use <i>null</i> for the shared instance.
	 * @param provider The object that provides this file system.
	 * @throws FileSystemException Throws if the connection could not be made succssfully.
	 */
	GDriveClientWrapper(GenericFileName root, FileSystemOptions options, 
			VFSLib vfslib, GDriveFileProvider provider) 
			throws FileSystemException {
		this.root = root;
		this.fileSystemOptions = options;
		// After this line vfsLib is never null, so toString can always build the pool key.
		this.vfsLib = (vfslib != null) ? vfslib : VFSLib.getSharedInstance();
		this.provider = provider;
		
		// Must run after the fields are set, because createClient reads root, options, vfsLib and
		// provider. The provider must not be null.
		createClient();
	}
	
	
	/** 
	 * Trying to setup the client for Google Drive.<br>
	 * <br>
	 * <b>Important:</b> Always use the default constructor. Enclosed is no guarantee for compatibility
	 * with future version.
	 * @throws FileSystemException The file system could not be created.
	 */
	protected void createClient() throws FileSystemException {
		try {
			driveClient = GDriveClientFactory.createClient(
	    			root, 
	    			fileSystemOptions, 
	    			provider.getApplicationName(),
	    			provider.getAuthFlow(),
	    			vfsLib);

			// Just to test.
			About about = driveClient.about().get().execute();
			// The value is discarded. The request only forces a round trip, so an unusable token
			// or transport fails here and not on the first file operation.
			about.getRootFolderId();
		} catch (Exception e) {
			// The message key is the class's toString plus a suffix, so it starts with "class "
			// followed by the full class name.
			String text = VFSLibSettings.getUserText(
					GDriveClientWrapper.class + "_CONNECT_ERROR");
			throw new FileSystemException(text.replaceAll("(%server%)", root+""), root, e);
		}		
	}
	
	

	/** 
	 * Getter.
	 * @return The client for  Google Drive.
	 */
	protected Drive getClient() {
		return driveClient;
	}
	
	
	/** 
	 * Getter.
	 * @return The file system options for  Google Drive.
	 */
	protected FileSystemOptions getFileSystemOptions() {
		return fileSystemOptions;
	}


	/**
	 * Nothing is closed, so a pooled wrapper stays usable after this call.
	 */
	@Override
	public boolean disconnectClient() {
		
		// No action. Session still valid.
		
		return true;
	}


	/**
	 * This ID is the pool key. It must stay equal to getClientURLID for the same root, options and
	 * library, or pooled wrappers are never found again.
	 */
	@Override
	public String getURLID() {
		return toString();
	}
	
	
	/** 
	 * Return a free existing client wrapper that is locked or create
	 * a new one.<br>
	 * <br>
	 * The method {@link GDriveClientWrapper#unlockGDriveClientWrapper(GDriveClientWrapper)}
	 * MUST be call if the wrapper is no longer in use.
	 *
	 * @param root The root file name for the new connection.
	 * @param options The file system options.
	 * @param vfslib An vfs library instance to use. Use <i>null</i> for the shared instance.
	 * @param provider The object that provides this file system.
	 * @return A locked GDriveClientWrapper.
	 * @throws FileSystemException Throws if the connection could not be made succssfully.
	 */
	public static GDriveClientWrapper getGDriveClientWrapper(
			GenericFileName root, FileSystemOptions options, 
			VFSLib vfslib, GDriveFileProvider provider) 
			throws FileSystemException {
		// Apply the same fallback the constructor uses, so the lookup key matches the key of the
		// wrapper created below.
		if (vfslib == null) vfslib = VFSLib.getSharedInstance();
		ClientPool pool = ClientPool.getSharedInstance();
		
		try {
			// The key holds scheme, display name and host but no access token. Options with the
			// same display name and host therefore share one pooled client.
			ClientWrapper client = pool.getFreeClient(getClientURLID(root, options, vfslib));
			if (client != null) {
				return (GDriveClientWrapper)client;
			}
		} catch (Exception e) {
			// Any lookup failure, including a pooled client of another type failing the cast, is
			// only logged, and a new connection is made.
			VFSLibSettings.log(Level.WARNING, e);
		}

		// If connecting fails, the exception propagates and nothing is added to the pool.
		GDriveClientWrapper gdriveWrapper = new GDriveClientWrapper(
				root, options, vfslib, provider);
		pool.addClient(gdriveWrapper);
		return gdriveWrapper;
	}
	
	
	/** 
	 * Release a client wrapper. This does not mean
	 * that the client gets disconnected.
	 *
	 * @param client The wrapper to release.
	 */
	public static void unlockGDriveClientWrapper(GDriveClientWrapper client) {
		ClientPool.getSharedInstance().unlockClient(client);
	}
	

	@Override
	public String toString() {
		return getClientURLID(root, fileSystemOptions, vfsLib);
	}
	
	
	/** 
	 * Getter for the cliet URL ID.
	 * @param root The root of the file system.
	 * @param options The file system options.
	 * @param vfslib The lib instance.
	 * @return The url ID.
	 */
	public static String getClientURLID(
			GenericFileName root, FileSystemOptions options, VFSLib vfslib) {
		// Example: with no display name set and host "h", the result is the Google Drive scheme
		// followed by "://anonymous@h".
		if (vfslib == null) vfslib = VFSLib.getSharedInstance();
		GDriveFileSystemConfigBuilder builder = GDriveFileSystemConfigBuilder.getSharedInstance();
		
		String username = builder.getAccountDisplayName(options);
		if (username == null) {
			username = "anonymous";
		}
		return 
			vfslib.getSchemeGoogleDrive() + 
			"://" + 
			username + 
			'@' + 
			root.getHostName();
	}

}
