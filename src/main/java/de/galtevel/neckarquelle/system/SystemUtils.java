package de.galtevel.neckarquelle.system;

import android.util.TypedValue;

import de.galtevel.neckarquelle.application.P2PApplication;

/**
 * Systemspezifische Konstanten und triviale Berechnungsmethoden
 */
public class SystemUtils
{
	/** Geräte-spezifische Pixel-Konvertierung
	*/
	public static int toPX(float dp) 
	{
		// Converts density-independent pixels to device pixels; the cast truncates the fractional
		// part. Example: at a density of 1.5, 10dp gives 15px and 25dp gives 37px.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, P2PApplication.ressources().getDisplayMetrics());
	}
	
	public static String getGMail()
	{
		return "alpha1";
	}
	
	private SystemUtils()
	{
		// Statische Klasse. Keine Instantiierung
	}
}
