/*
 * A two-state output shown open when checked and closed otherwise, which also keeps short up and
 * down codes.
 */
package com.melvirex.webdatadomo.Variables.Automates;

import android.app.Activity;

import com.melvirex.webdatadomo.R;

public class Volet extends S_TOR
{
	String up;
	String down;
	
	public Volet(Activity c, String nom, String voie, String zone, String visible, String up, String down)
	{
		super(c, nom, voie, zone, visible, R.drawable.volet_ouvert, R.drawable.volet_ferme);
		// Keeps only the last two characters, so "AB12" gives "12". A string shorter than two
		// characters makes the constructor throw.
		this.up = up.substring(up.length() - 2, up.length());
		this.down = down.substring(down.length() - 2, down.length());
	}
	
	public boolean get_value()
	{
		return cb.isChecked();
	}
	
	public String get_up()
	{
		return up;
	}
	
	public String get_down()
	{
		return down;
	}
}
