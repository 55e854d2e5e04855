/*
 * Shows an analog input as a voltage. It replaces the base text view with a centered one that
 * starts at "0 V".
 */
package com.melvirex.webdatadomo.Variables.Automates;

import android.app.Activity;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvirex.webdatadomo.R;

public class E_Analog extends ComponentBase_TextView
{
    public E_Analog(Activity c, String nom, String voie, String zone, String visible)
    {
		// An image resource of 0 leaves the image area with no background drawable.
		super(c, nom, voie, zone, visible, 0);
		
		// The base view is removed before its replacement is added, so only one text view sits in
		// the image area.
		layout_image.removeView(tv);
		tv = new TextView(c);
		tv.setText("0 V");
	    tv.setTextSize(18);
	    tv.setTextColor(c.getResources().getColor(R.color.light_blue));
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    tv.setLayoutParams(lp);
	    tv.setGravity(Gravity.CENTER);
	    layout_image.addView(tv);
	}
    
    /**
     * Divides by 100, so "1234" shows as "12.34 V". Text that is no number leaves the display
     * unchanged.
     */
    public void ApplyReadValue(final String s)
	{
    	try
    	{
    		// parsed here, where a reading that is no number is caught, not on the UI thread
    		final String valeur = Double.toString(Double.parseDouble(s) / 100) + " V";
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
	 * Appends the unit to the text as given, with no scaling.
	 */
	public void ApplyServerReadValue(final String s)
	{
		try
    	{
	       	c.runOnUiThread
	    	(
	    		new Runnable()
	    		{
	    			public void run()
	    			{
	    				tv.setText(s + " V");
	    			}
	    	    }
	    	);
    	}
    	catch (Exception ex)
    	{
    		
    	}
	}
}
