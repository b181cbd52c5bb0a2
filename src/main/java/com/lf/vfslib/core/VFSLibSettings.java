package com.lf.vfslib.core;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging and user texts of the library.
 */
public class VFSLibSettings
{
	private static final Logger logger = Logger.getLogger("com.lf.vfslib");

	/**
	 * Texts keyed as SomeClass.class + "_SUFFIX", loaded once from usertext.properties.
	 */
	private static Properties userTexts;

	public static void log(Level level, Throwable thrown)
	{
		logger.log(level, String.valueOf(thrown), thrown);
	}

	/**
	 * @return The user's text for the key; the key itself if the resource does not hold it.
	 */
	public static synchronized String getUserText(String key)
	{
		if (userTexts == null)
		{
			userTexts = new Properties();
			try (InputStream in = VFSLibSettings.class.getResourceAsStream("usertext.properties"))
			{
				userTexts.load(in);
			}
			catch (Exception e)
			{
				log(Level.WARNING, e);
			}
		}
		return userTexts.getProperty(key, key);
	}

}
