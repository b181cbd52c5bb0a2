package com.lf.vfslib.gdrive;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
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

/** 
 * Provider for Google Drive pseudo file systems.<br>
 * <br>
 * <b>Important:</b> Always use the default constructor. Enclosed is no guarantee for compatibility
 * with future versions.
 */
public final class GDriveFileProvider extends AbstractOriginatingFileProvider {

	/** The authorization flow. */
	private final GoogleAuthorizationCodeFlow authFlow;
	
	/** As what appname Google should see the application. */
	private final String appName;
	
	/** The redirect URI. */
	private final String redirectURI;
	
	/** A vfs library instance. */
	private final VFSLib vfsLib;

	/** The file capabilities. */
	final static Collection<Capability> capabilities =
    	Collections.unmodifiableCollection(Arrays.asList(
    	 Capability.CREATE,
         Capability.DELETE,
         Capability.GET_LAST_MODIFIED,
         Capability.GET_TYPE,
         Capability.LIST_CHILDREN,
         Capability.RANDOM_ACCESS_READ,
         Capability.READ_CONTENT,
         Capability.RENAME,
         Capability.SET_LAST_MODIFIED_FILE,
         Capability.SET_LAST_MODIFIED_FOLDER,
         Capability.URI,
         Capability.WRITE_CONTENT
        ));
	
	   
    /**
     * To prevent creation by empty constructor.
	 * @throws InstantiationException In any way.
     */
	public GDriveFileProvider() throws InstantiationException {
		// Unlike the other classes, this throws even at design time. A provider always needs the
		// arguments of the other constructor.
		throw new InstantiationException("Do not use this constructor!");
	}
	
	
    /**
     * Create a new provider instance.
     * 
     * @param authflow The authentication flow.
     * @param appname The name of the application as displayed by Google.
     * @param redirecturi The redirect URI
     * @param vfslib The VFS Lib instance.
     */
	public GDriveFileProvider(Object authflow, String appname, String redirecturi, VFSLib vfslib) {
		super();
		
		// The null check must come before the instanceof test. Otherwise a null flow would report
		// an IllegalArgumentException and not a NullPointerException.
		if (authflow == null) throw new NullPointerException();
		if (appname == null) throw new NullPointerException();
		if (!(authflow instanceof GoogleAuthorizationCodeFlow)) throw new IllegalArgumentException(
				"Parameter authflow must be of type GoogleAuthorizationCodeFlow");
		if (redirecturi == null) throw new NullPointerException();
		if (vfslib == null) throw new NullPointerException();
		
		// This cast cannot fail after the instanceof check above.
		this.authFlow = (GoogleAuthorizationCodeFlow)authflow;
		this.appName = appname;
		this.redirectURI = redirecturi;
	    this.vfsLib = vfslib;

	    // doCreateFileSystem casts root names to GenericFileName, so the parser set here must
	    // produce that type.
	    setFileNameParser(GDriveFileNameParser.getSharedInstance());
	}
	
	
	/**
	 * Getter.
	 * @return The authorization flow.
	 */
	public GoogleAuthorizationCodeFlow getAuthFlow() {
		return authFlow;
	}
	
	
	/**
	 * Getter.
	 * @return As what appname Google should see the application.
	 */
	public String getApplicationName() {
		return appName;
	}
	
	/**
	 * Getter.
	 * @return The redirect URI for this provider.
	 */
	public String getRedirectURI() {
		return redirectURI;
	}
	
    /**
     * Creates a file system.
     *
     * @param rootName Root of the file system.
     * @param fileSystemOptions The file system options for Google Drive.
     * @return The GDriveFileSystem.
     */
    protected FileSystem doCreateFileSystem(final FileName rootName, final FileSystemOptions fileSystemOptions)
        throws FileSystemException{
    	GenericFileName fileName = (GenericFileName) rootName;
    	
    	// Connecting here checks the token before any file system exists. A failure aborts
    	// creation with a FileSystemException.
    	GDriveClientWrapper gdriveClient = GDriveClientWrapper.getGDriveClientWrapper(
    			fileName, fileSystemOptions, vfsLib, this);
        // The wrapper is released at once, so the file system can take the pooled connection by
        // its key.
        GDriveClientWrapper.unlockGDriveClientWrapper(gdriveClient);
        return new GDriveFileSystem(fileName, fileSystemOptions, vfsLib, this);
    }


	@Override
	public FileSystemConfigBuilder getConfigBuilder() {
		return GDriveFileSystemConfigBuilder.getSharedInstance();
	}


	@Override
	public Collection<Capability> getCapabilities() {
		// This is one shared unmodifiable collection for every provider instance.
		return capabilities;
	}

}
