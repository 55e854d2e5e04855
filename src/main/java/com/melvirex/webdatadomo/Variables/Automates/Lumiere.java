/*
 * A switchable output whose image shows the lit drawable when checked and the unlit one otherwise.
 */
package com.melvirex.webdatadomo.Variables.Automates;

import android.app.Activity;

import com.melvirex.webdatadomo.R;

public class Lumiere extends S_TOR
{
    public Lumiere(Activity c, String nom, String voie, String zone, String visible)
    {
        super(c, nom, voie, zone, visible, R.drawable.lumiere_allumee,  R.drawable.lumiere_eteinte);
    }
}
