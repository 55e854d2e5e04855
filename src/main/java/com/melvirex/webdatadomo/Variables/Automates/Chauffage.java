/*
 * Displays one reading for a zone and holds five setpoint values for it, read from the server and
 * edited by the user in a dialog. The constructor finds the zone's position in the controller's
 * zone list and derives the indexes of the five values from it. The getNum methods turn those
 * indexes into hex codes. Tapping the component opens the dialog, where each OK button stores the
 * edited value and raises a flag that stays set until the matching setter clears it. The Apply
 * methods post incoming values to the UI thread.
 */
package com.melvirex.webdatadomo.Variables.Automates;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvirex.webdatadomo.Custom_Controls.OnContinuousTouchListener;
import com.melvirex.webdatadomo.IMO.AutomateIMO;
import com.melvirex.webdatadomo.R;

public class Chauffage extends ComponentBase_TextView
{
	/**
	 * Indexes into the server's value array. numScn1 is the zone's list position, and the others
	 * follow at offsets of 4, 8, 12 and 16.
	 */
	private Integer numScn1;
    private Integer numScn2;
    private Integer numScn3;
    private Integer numAct;
    private Integer numFor;
    
    /**
     * Set by the dialog's OK buttons; they stay true until the matching set_ method clears them.
     */
    private boolean aChangerScn1 = false;
    private boolean aChangerScn2 = false;
    private boolean aChangerScn3 = false;
    private boolean aForcer = false;

    private String valScn1;
    private String valScn2;
    private String valScn3;
    private String valAct;
    private String valFor;
    
    public String getNumScn1()
    {
        // Two-digit uppercase hex of the index plus one. Zone index 1 gives "02", and its numFor
        // of 13 gives "0E" in getNumForcage.
        return String.format("%02X", numScn1 + 1);
    }

    public String getValScn1()
    {
        return valScn1;
    }
    
    public Chauffage(Activity c, String nom, String voie, String zone, String visible, AutomateIMO autom)
    {
        super(c, nom, voie, zone, visible, R.drawable.chauffage);
        
        // indexOf gives -1 for a zone not in the list, so getNumScn1 then returns "00". For a zone
        // at index 1 the indexes are 1, 5, 9, 13 and 17.
        numScn1 = autom.getZones().indexOf(zone);
        numScn2 = numScn1 + 4;
        numScn3 = numScn1 + 8;
        numFor = numScn1 + 12;
        numAct = numScn1 + 16;
        
        // Tapping anywhere on the component opens the dialog.
        layout_parent.setOnClickListener
        (
			new View.OnClickListener()
			{
				@Override
	            public void onClick(View v)
	            {
					/* Afficher une boîte de dialogue pour saisir les valeurs des consignes */
	                final Dialog dialog = new Dialog(app.getIHMContext());
	                dialog.setTitle("Consignes");
	                // A tap outside the dialog closes it, and any edits not confirmed with an OK
	                // button are dropped.
	                dialog.setCanceledOnTouchOutside(true);
	                dialog.getWindow().setBackgroundDrawableResource(R.drawable.round_border_dialog);
	                dialog.setContentView(R.layout.temp_consignes);
	                
	                final TextView tv_act = (TextView)dialog.findViewById(R.id.tv_act);
	                final TextView tv_scn1 = (TextView)dialog.findViewById(R.id.tv_scn1);
	                final TextView tv_scn2 = (TextView)dialog.findViewById(R.id.tv_scn2);
	                final TextView tv_scn3 = (TextView)dialog.findViewById(R.id.tv_scn3);
	                final TextView tv_for = (TextView)dialog.findViewById(R.id.tv_for);
	                
	                // The dialog opens on the last stored values; tv_act is only displayed and has
	                // no buttons to change it.
	                tv_act.setText(valAct);
	                tv_scn1.setText(valScn1);
	                tv_scn2.setText(valScn2);
	                tv_scn3.setText(valScn3);
	                tv_for.setText(valFor);
	                
	                Button bt_scn1_moins = (Button)dialog.findViewById(R.id.bt_scn1_moins);
	                // Each minus and plus button hands OnContinuousTouchListener the matching
	                // field and a step of -0.5 or 0.5.
	                bt_scn1_moins.setOnTouchListener(new OnContinuousTouchListener(c, tv_scn1, -0.5) {});
	                Button bt_scn1_plus = (Button)dialog.findViewById(R.id.bt_scn1_plus);
	                bt_scn1_plus.setOnTouchListener(new OnContinuousTouchListener(c, tv_scn1, 0.5) {});
	                Button bt_scn1_ok = (Button)dialog.findViewById(R.id.bt_scn1_ok);
	                bt_scn1_ok.setOnClickListener(new View.OnClickListener()
	                {
	                    @Override
	                    public void onClick(View v) 
	                    {
	                    	// Only an OK press copies the edited text back into the stored value.
	                    	valScn1 = tv_scn1.getText().toString();
	                    	aChangerScn1 = true;
	                    	dialog.dismiss();
	                    }
	                });
	                
	                Button bt_scn2_moins = (Button)dialog.findViewById(R.id.bt_scn2_moins);
	                bt_scn2_moins.setOnTouchListener(new OnContinuousTouchListener(c, tv_scn2, -0.5) {});
	                Button bt_scn2_plus = (Button)dialog.findViewById(R.id.bt_scn2_plus);
	                bt_scn2_plus.setOnTouchListener(new OnContinuousTouchListener(c, tv_scn2, 0.5) {});
	                Button bt_scn2_ok = (Button)dialog.findViewById(R.id.bt_scn2_ok);
	                bt_scn2_ok.setOnClickListener(new View.OnClickListener()
	                {
	                    @Override
	                    public void onClick(View v) 
	                    {
	                    	valScn2 = tv_scn2.getText().toString();
	                    	aChangerScn2 = true;
	                    	dialog.dismiss();
	                    }
	                });
	                
	                Button bt_scn3_moins = (Button)dialog.findViewById(R.id.bt_scn3_moins);
	                bt_scn3_moins.setOnTouchListener(new OnContinuousTouchListener(c, tv_scn3, -0.5) {});
	                Button bt_scn3_plus = (Button)dialog.findViewById(R.id.bt_scn3_plus);
	                bt_scn3_plus.setOnTouchListener(new OnContinuousTouchListener(c, tv_scn3, 0.5) {});
	                Button bt_scn3_ok = (Button)dialog.findViewById(R.id.bt_scn3_ok);
	                bt_scn3_ok.setOnClickListener(new View.OnClickListener()
	                {
	                    @Override
	                    public void onClick(View v) 
	                    {
	                    	valScn3 = tv_scn3.getText().toString();
	                    	aChangerScn3 = true;
	                    	dialog.dismiss();
	                    }
	                });

	                Button bt_for_moins = (Button)dialog.findViewById(R.id.bt_for_moins);
	                bt_for_moins.setOnTouchListener(new OnContinuousTouchListener(c, tv_for, -0.5) {});
	                Button bt_for_plus = (Button)dialog.findViewById(R.id.bt_for_plus);
	                bt_for_plus.setOnTouchListener(new OnContinuousTouchListener(c, tv_for, 0.5) {});
	                Button bt_for = (Button)dialog.findViewById(R.id.bt_for);
	                bt_for.setOnClickListener(new View.OnClickListener()
	                {
	                    @Override
	                    public void onClick(View v) 
	                    {
	                    	valFor = tv_for.getText().toString();
	                    	// The forcing value has its own flag, aForcer, separate from the
	                    	// setpoint flags.
	                    	aForcer = true;
	                    	dialog.dismiss();
	                    }
	                });

	                dialog.show();
	            }
			}
		);
    }
    
	public boolean get_aChangerScn1()
	{
		return aChangerScn1;
	}
	public void set_aChangerScn1(boolean value)
	{
		aChangerScn1 = value;
	}
	
	public String getNumScn2()
    {
        return String.format("%02X", numScn2 + 1);
    }

	public String getValScn2()
	{
		return valScn2;
	}
	
	public boolean get_aChangerScn2()
	{
		return aChangerScn2;
	}
	public void set_aChangerScn2(boolean value)
	{
		aChangerScn2 = value;
	}
	
	public String getNumScn3()
    {
        return String.format("%02X", numScn3 + 1);
    }
	
	public String getValScn3()
	{
		return valScn3;
	}
	
	public boolean get_aChangerScn3()
	{
		return aChangerScn3;
	}
	public void set_aChangerScn3(boolean value)
	{
		aChangerScn3 = value;
	}

	public String getNumForcage()
    {
        return String.format("%02X", numFor + 1);
    }
	
	public String getValForcage()
	{
		return valFor;
	}
	
	public boolean get_aForcer()
	{
		return aForcer;
	}
	public void set_aForcer(boolean value)
	{
		aForcer = value;
	}

	/**
	 * Returns the displayed reading, which is "0" until a value has been applied.
	 */
	public String get_value()
	{
		return tv.getText().toString();
	}

	/**
	 * Divides by ten before display, so "215" shows as 21.5. Text that is no number leaves the
	 * display unchanged.
	 */
	public void ApplyReadValue(final String value)
	{
		try
		{
			// parsed here, where a reading that is no number is caught, not on the UI thread
			final String valeur = Double.toString(Double.parseDouble(value) / 10);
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
	 * Reads the five values from the full array by this zone's indexes, without scaling. For zone
	 * index 0, values[16] is the actual value and values[12] the forcing one. Double.toString
	 * turns "20" into "20.0".
	 */
	public void ApplyReadValueConsigne(final String[] values)
	{
		try
		{
			c.runOnUiThread
			(
				new Runnable()
				{
					public void run()
					{
						valAct = Double.toString(Double.parseDouble(values[numAct]));
						valFor = Double.toString(Double.parseDouble(values[numFor]));
						valScn1 = Double.toString(Double.parseDouble(values[numScn1]));
						valScn2 = Double.toString(Double.parseDouble(values[numScn2]));
						valScn3 = Double.toString(Double.parseDouble(values[numScn3]));
					}
				}
			);
		}
		catch (Exception ex)
		{
			
		}
	}

	/**
	 * Displays the text as given, with no scaling.
	 */
	public void ApplyServerReadValue(final String value)
	{
		try
		{
			c.runOnUiThread
			(
				new Runnable()
				{
					public void run()
					{
						tv.setText(value);
					}
				}
			);
		}
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * Expects five values in the order actual, forcing, setpoint 1, setpoint 2, setpoint 3, each
	 * divided by ten, so "195" becomes "19.5".
	 */
	public void ApplyServerReadValueConsigne(final String[] values)
	{
		try
		{
			c.runOnUiThread
			(
				new Runnable()
				{
					public void run()
					{
						try
						{
							valAct = Double.toString(Double.parseDouble(values[0]) / 10);
							valFor = Double.toString(Double.parseDouble(values[1]) / 10);
							valScn1 = Double.toString(Double.parseDouble(values[2]) / 10);
							valScn2 = Double.toString(Double.parseDouble(values[3]) / 10);
							valScn3 = Double.toString(Double.parseDouble(values[4]) / 10);
						}
						catch (Exception e)
						{
						}
					}
				}
			);
		}
		catch (Exception ex)
		{
			
		}
	}
}
