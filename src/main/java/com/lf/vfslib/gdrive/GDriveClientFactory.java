package com.lf.vfslib.gdrive;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.services.drive.Drive;
import com.lf.vfslib.VFSLib;

import java.beans.Beans;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.GenericFileName;

/** 
 * Factory for Google Drive API clients.<br>
 * <br>
 * <b>Important:</b> Always use the default constructor. Enclosed is no guarantee for compatibility
 * with future version.
 */
public class GDriveClientFactory {
    
    /** 
     * Design pattern.
     * @throws InstantiationException In case not in design-mode.
     */
    public GDriveClientFactory() throws InstantiationException {
        // Only bean builders at design time may instantiate this class. Clients are created
        // through the static createClient method.
        if (!Beans.isDesignTime()) {
            throw new InstantiationException("Do not use this constructor!");
        }
    }
    
    
    /** 
     * Create an Google Drive API ready client.<br>
     *
     * @param root The root file name with account and server.
     * @param options The file system options.
     * @param appname The application name.
     * @param authflow The authorization flow.
     * @param vfslib The VFS library instance.
     * @return A ready to use API client for Google Drive.
     */
    public static Drive createClient(
    		GenericFileName root, 
    		FileSystemOptions options, 
    		String appname, 
    		GoogleAuthorizationCodeFlow authflow, 
    		VFSLib vfslib) {
    	GDriveFileSystemConfigBuilder builder = GDriveFileSystemConfigBuilder.getSharedInstance();
    	// The token comes only from the options. No refresh token is supplied, so the credential
    	// carries this token exactly as it was set.
    	String accesstoken = builder.getAccessToken(options);
    	GoogleCredential credential = new GoogleCredential().setAccessToken(accesstoken);

        // Reusing the transport and JSON factory of the authorization flow makes the client use
        // the same HTTP and JSON stack as the flow.
        Drive.Builder drivebuilder = new Drive.Builder(
        		authflow.getTransport(), 
        		authflow.getJsonFactory(), 
        		credential);
        // With no application name, the builder keeps its own default.
        if (appname != null) drivebuilder.setApplicationName(appname);
        
        return drivebuilder.build();
    }
    
}
