package com.melvirex.webdatadomo.Custom_Controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvirex.webdatadomo.R;
import com.melvirex.webdatadomo.myApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Built only in code from an Activity, since the application object is cast to myApp.
 */
@SuppressLint("ViewConstructor")
public class ZoneLayout extends LinearLayout {
    
    private myApp app;
    private Context c;
    private String zone;
    /**
     * Rows in display order; only the last one ever receives new components.
     */
    private List<LinearLayout> lays_variables = new ArrayList<>();
    
    public ZoneLayout(Activity activity, String _zone) {
    	
        super(activity);
        
        c=activity;
        zone=_zone;
        app = (myApp) activity.getApplication();
        
        // Create the Layout  : used to set the parameters of the layout
        LinearLayout.LayoutParams params_layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params_layout.setMargins(0, 20, 0, 20); 
        setLayoutParams(params_layout);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        
        // Define the title of the zone
        TextView tv = new TextView(c);
        tv.setTextColor(getResources().getColor (R.color.light_blue));
        tv.setText(_zone);
        // Font size comes from application settings, so zones created later pick up a changed
        // size.
        tv.setTextSize(app.getZoneFontSize());
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        
        // Add the TextView to the layout
        addView(tv);
    }
    
    /**
     * 
     * @return the current zone title
     */
    public String getZone() {
    	return zone;
    }
    
    /**
     * Adds a component to the last row, starting a new row when it is full.
     * @param variable the component view to add
     */
    public void addVariable(View variable) {
    	LinearLayout l;
    	// With no rows yet, get(-1) throws, so the first component always starts a row through the
    	// catch branch.
    	try {
    		//récupère le dernier linearlayout
    		if (lays_variables.get(lays_variables.size() - 1).getChildCount() >= app.getNumberOfComponentsPerLine()) {
    			// on arrive en fin de ligne
    			throw new Exception();
    		}
    		l = lays_variables.get(lays_variables.size() - 1);
    	}
    	catch (Exception e) {
    		// on a pas de linearlayout ou le dernier est plein: on fait une nouvelle ligne 
    		l = new LinearLayout(c);
            l.setOrientation(LinearLayout.HORIZONTAL);
    		lays_variables.add(l);
    		addView(l);
    	}
    	// Passing a view that already has a parent throws IllegalStateException.
    	l.addView(variable);
    }
}
