package com.lf.vfslib.gdrive;

import org.apache.commons.vfs2.provider.FileNameParser;
import org.apache.commons.vfs2.provider.HostFileNameParser;

/**
 * Parses gdrive://host[:port]/path into a GenericFileName.
 */
public class GDriveFileNameParser extends HostFileNameParser {

	/** Shared instance. */
	private static final GDriveFileNameParser sharedInstance = new GDriveFileNameParser();

	/**
	 * Constructor.
	 */
	public GDriveFileNameParser() {
		super(443);
	}

	/**
	 * Return the shared instance.
	 * @return The shared instance.
	 */
	public static FileNameParser getSharedInstance() {
		return sharedInstance;
	}

}
