/*
 * Shows a text value on top of the component's image, right-aligned and vertically centered, with
 * the name label added below it.
 */
package com.melvirex.webdatadomo.Variables.Automates;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

import com.melvirex.webdatadomo.R;

public class ComponentBase_TextView extends ComponentBase
{
	protected TextView tv;
	
    public ComponentBase_TextView(Activity a, String name, String voie, String zone, String visible, int img)
    {
    	super(a, name, voie, zone, visible);
		layout_image.setBackgroundResource(img);
        
        tv = new TextView(c);
        // Shows "0" until a subclass applies a value.
        tv.setText("0");
        tv.setTextSize(app.getComponentValueFontSize());
        tv.setTextColor(c.getResources().getColor(R.color.light_blue));
        
        layout_image.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Right padding taken from app settings keeps the text off the image's right edge.
        layout_image.setPadding(0, 0, app.getComponentValuePadding(), 0); 
        layout_image.addView(tv);
        
        layout_parent.addView(layout_image);
        layout_parent.addView(label);
    }
}
