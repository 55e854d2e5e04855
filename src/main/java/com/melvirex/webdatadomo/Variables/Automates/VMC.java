/*
 * A two-state output shown with the high-speed drawable when checked and the low-speed one
 * otherwise.
 */
package com.melvirex.webdatadomo.Variables.Automates;

import android.app.Activity;

import com.melvirex.webdatadomo.R;

public class VMC extends S_TOR
{
	public VMC(Activity c, String nom, String voie, String zone, String visible) 
	{
		super(c, nom, voie, zone, visible, R.drawable.vmc_grande_vitesse, R.drawable.vmc_petite_vitesse);
	}
}
