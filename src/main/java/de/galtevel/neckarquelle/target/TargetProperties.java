/*
 * Reads target-specific settings from a properties file in the app's assets and serves them as
 * strings by key. The file name is the string resource R.string.target plus ".properties", and it
 * is opened through the assets of the activity behind the current fragment. The file is loaded
 * once, when the class is initialized. If no fragment or activity is available at that moment, or
 * loading fails, every lookup returns an empty string and logs an error.
 */
package de.galtevel.neckarquelle.target;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.ui.root.AbstractBaseFragment;

import java.io.InputStream;
import java.util.Properties;

/**
 * fragt Tagret-Eigenschaften aus der jeweiligen Properties-Datei der Assets ab
 */
public abstract class TargetProperties
{
	// von der jeweiligen Target-Eigenschaftsdatei (<target>.properties) verwendete Schlüssel
	public static final String FILTER = "Filter";
	
	public static final String MinDate = "IssuesMinDate";
	
	public static final String MaxDate = "IssueMaxDate";
	
	public static final String OS = "OS";
	
	public static final String VERSION = "Version";
			
	public static final String TARGET = "TARGET";
	
	// URL-Wurzel für entfernte Inhalte
	public static final String ROOT_URL = "ROOT_URL";
	
	private TargetProperties()
	{
		// Statische Klasse. Keine Instantiierung
	}
	
	/**
	 * Filled by the static initializer on first use of the class and never reloaded, so it stays
	 * null if the first load fails.
	 */
	private static Properties properties = loadTargetProperties();
	
	private static Properties loadTargetProperties()
	{
		
		final String targetFile = P2PApplication.ressources().getString(R.string.target);
		
		Properties props = null;

		try 
		{
			final String filename = String.format("%s.properties", targetFile);
			AbstractBaseFragment f = P2PApplication.getCurrentFragment();
			if (f != null)
			{
				Activity a = f.getActivity();
				if (a != null)
				{
					AssetManager assetManager = a.getAssets();
					if (assetManager != null)
					{
						InputStream inputStream = assetManager.open(filename);
						Properties loaded = new Properties();
						try {
							loaded.load(inputStream);
						} finally {
							inputStream.close();
						}
						// Assigned only after load returns, so a stream that fails partway leaves
						// props null instead of half-filled.
						props = loaded;
					}
				}
			}
		}
		catch (Exception e)		
		{
		    Log.e("TargetProperties.loadTargetProperties", String.format("%s", e.getLocalizedMessage()), e);
		}
		
		return props; 
		
	}
	
	public static String getTargetValue(String property)
	{
		String result = "";
		
		// A missing key and a null properties object both give "".
		if (properties != null)
	    	result = properties.getProperty(property, "");
		
		
		// A key that is present with an empty value is logged the same way as a missing one.
		if (result.equals(""))
	    	Log.e("TargetProperties.getTargetValue", String.format("target property %s is currently not set", property));  
		
		return result;
	}
}
