/*
 * Serves as the common base for screen components. It stores the name, voie, zone and visibility
 * it is given, then builds a vertical container, a square image area sized from app settings, and
 * a centered name label. Subclasses add the image area and label to the container, and getView
 * hands the container out.
 */
package com.melvirex.webdatadomo.Variables.Automates;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvirex.webdatadomo.R;
import com.melvirex.webdatadomo.myApp;

public abstract class ComponentBase
{
	protected String name;
	protected String voie;
	protected String zone;
	protected boolean visible;
	protected Activity c;
	protected myApp app;
	protected LinearLayout.LayoutParams params;
	
	protected LinearLayout layout_parent;
	protected LinearLayout layout_image;
	protected TextView label;
	
	public String getName()
	{
		return name;
	}
	
	public String getVoie()
	{
		return voie;
	}
	
	public String getZone()
	{
		return zone;
	}
	
	public boolean isVisible()
	{
		return visible;
	}
	
	public String getType()
	{
		String type = this.getClass().toString();
		// The class's simple name keeps its leading dot, so Chauffage gives
		// "WebDataSystem.Chauffage".
		return "WebDataSystem" + type.substring(type.lastIndexOf("."), type.length());
	}
	
    public ComponentBase(Activity a, String name, String voie, String zone, String visible)
    {
    	this.name = name;
    	this.voie = voie;
    	this.zone = zone;
    	// Only "true", in any letter case, gives true; null or any other text gives false.
    	this.visible = Boolean.valueOf(visible);
    	
    	c = a;
		app = (myApp)a.getApplication();
		
    	// Width and height both come from getComponentWidth, so the image area is square.
    	params = new LinearLayout.LayoutParams(app.getComponentWidth(), app.getComponentWidth());
        params.setMargins(app.getComponentMargin(), app.getComponentMargin(), app.getComponentMargin(), app.getComponentMargin());
        
		layout_parent = new LinearLayout(c);
        layout_parent.setBackgroundResource(android.R.color.transparent);
        layout_parent.setOrientation(LinearLayout.VERTICAL);
		
        layout_image = new LinearLayout(c);
        layout_image.setLayoutParams(params);
        
        label = new TextView(c);
        label.setText(name);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(c.getResources().getColor(R.color.light_blue));
        label.setTextSize(app.getComponentNameFontSize());
    }
    
    public View getView()
    {
    	return layout_parent;
    }
}
