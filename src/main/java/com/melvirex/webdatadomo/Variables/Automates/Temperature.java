/*
 * Shows a numeric reading over its image: values from ApplyReadValue are divided by ten, values
 * from ApplyServerReadValue are shown as they come.
 */
package com.melvirex.webdatadomo.Variables.Automates;

import android.app.Activity;

import com.melvirex.webdatadomo.R;

public class Temperature extends ComponentBase_TextView
{
	public Temperature(Activity c, String nom, String voie, String zone, String visible)
	{
		super(c, nom, voie, zone, visible, R.drawable.temperature);
	}
	
	/**
	 * "215" shows as "21.5"; text that is no number leaves the display unchanged.
	 */
	public void ApplyReadValue(final String s)
	{
		try
    	{
			// parsed here, where a reading that is no number is caught, not on the UI thread
			final String valeur = Double.toString(Double.parseDouble(s) / 10);
	       	c.runOnUiThread
	    	(
	    		new Runnable()
	    		{
	    			public void run()
	    			{
	    				tv.setText(valeur);
	    			}
	    		}
	    	);
    	}
    	catch (Exception ex)
    	{
    		
    	}
	}

	/**
	 * Displays the text as given.
	 */
	public void ApplyServerReadValue(final String s)
	{
		try
    	{
	       	// Posted to the UI thread, as in ApplyReadValue.
	       	c.runOnUiThread
	    	(
	    		new Runnable()
	    		{
	    			public void run()
	    			{
	    				tv.setText(s);
	    			}
	    		}
	    	);
    	}
    	catch (Exception ex)
    	{
    		
    	}
	}
}
