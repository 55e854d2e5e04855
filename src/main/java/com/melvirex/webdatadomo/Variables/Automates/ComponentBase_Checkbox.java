/*
 * Keeps a component's on/off state in a CheckBox with a transparent button and shows that state by
 * switching the image area's background between the on and off drawables.
 */
package com.melvirex.webdatadomo.Variables.Automates;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class ComponentBase_Checkbox extends ComponentBase
{
	protected CheckBox cb;
	
    public ComponentBase_Checkbox(Activity a, final String name, String voie, String zone, String visible, final int imgOn, final int imgOff)
    {
    	super(a, name, voie, zone, visible);
		
		// The box starts unchecked, so the off drawable is shown first.
		layout_image.setBackgroundResource(imgOff);
	
        cb = new CheckBox(c);
        cb.setButtonDrawable(android.R.color.transparent);
        cb.setOnCheckedChangeListener
        (
            new CheckBox.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton checkbox, boolean checked)
                {
                    // Any setChecked call, whether from the user or from read values, swaps the
                    // image.
                    layout_image.setBackgroundResource(checked ? imgOn : imgOff);
                }
            }
        );
        
        layout_parent.addView(layout_image);
        layout_parent.addView(label);
    }
}
