/*
 * A switchable output. A user tap raises aEcrire, which stays true until set_aEcrire(false) clears
 * it. The Apply methods set the shown state from read values without raising it.
 */
package com.melvirex.webdatadomo.Variables.Automates;

import android.app.Activity;
import android.view.View;

public class S_TOR extends ComponentBase_Checkbox
{
	protected boolean aEcrire = false;
	
	public boolean get_aEcrire()
	{
		return aEcrire;
	}
	
	public void set_aEcrire(boolean b)
	{
		aEcrire = b;
	}
	
	public S_TOR(Activity c, String nom, String voie, String zone, String visible, int on, int off)
	{
		super(c, nom, voie, zone, visible, on, off);
		cb.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A click on the checkbox toggles it here and marks the change for writing.
					cb.setChecked(!cb.isChecked());
					aEcrire = true;
				}
			}
		);
		
		layout_parent.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A tap on the surrounding container marks a write without changing the
					// checked state.
					aEcrire = true;
				}
			}
		);
	}
	
	public void ApplyReadValue(final boolean value)
	{
		try
    	{
	       	c.runOnUiThread
	    	(
	    		new Runnable()
	    		{
	    			public void run()
	    			{
	    				// The change goes through the base class listener, so the image follows
	    				// the value.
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
