/*
 * Displays an on/off input as a checkbox component with no images; its state changes only through
 * its two Apply methods.
 */
package com.melvirex.webdatadomo.Variables.Automates;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

public class E_TOR extends ComponentBase_Checkbox
{
	public E_TOR(Activity c, String nom, String voie, String zone, String visible)
	{		
		super(c, nom, voie, zone, visible, 0, 0);
		cb.setOnTouchListener
        (
			new View.OnTouchListener() 
			{
			    @Override
			    public boolean onTouch(View v, MotionEvent event)
			    {
			        // Consuming every touch keeps the user from toggling the checkbox.
			        return true;
			    }
			}
		);
	}	
	
	public void ApplyReadValue(final boolean value)
	{
		try
    	{
	       	// Posted with runOnUiThread, so the view changes on the UI thread whichever thread
	       	// calls this.
	       	c.runOnUiThread
	    	(
	    		new Runnable()
	    		{
	    			public void run()
	    			{
	    				cb.setChecked(value);
	    			}
	    	    }
	    	);
    	}
    	catch (Exception ex)
    	{
    	}
	}

	public void ApplyServerReadValue(final boolean value)
	{
		try
    	{
	       	c.runOnUiThread
	    	(
	    		new Runnable()
	    		{
	    			public void run()
	    			{
	    				cb.setChecked(value);
	    			}
	    	    }
	    	);
    	}
    	catch (Exception ex)
    	{
    		
    	}
	}
}
