package com.lf.vfslib;

/**
 * Entry point of the library: names the schemes under which a program registers the providers,
 * e.g. manager.addProvider(vfsLib.getSchemeDropbox(), new DbxFileProvider(appinfo, reqconfig, vfsLib)).
 */
public class VFSLib
{
	/**
	 * Created lazily by getSharedInstance().
	 */
	protected static VFSLib sharedInstance;

	/**
	 * Creates the shared instance on first use.
	 */
	public static synchronized VFSLib getSharedInstance()
	{
		if (sharedInstance == null)
			sharedInstance = new VFSLib();
		return sharedInstance;
	}

	/**
	 * @return The scheme of the Dropbox provider, as in dropbox://host/path.
	 */
	public String getSchemeDropbox()
	{
		return "dropbox";
	}

	/**
	 * @return The scheme of the Google Drive provider, as in gdrive://host/path.
	 */
	public String getSchemeGoogleDrive()
	{
		return "gdrive";
	}

	/**
	 * @return The scheme of the Amazon S3 provider, as in s3://endpoint[:port]/path.
	 */
	public String getSchemeAmazonS3()
	{
		return "s3";
	}

}
