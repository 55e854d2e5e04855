/*
 * Shows the main control screen once the splash screen has loaded everything into the shared
 * application object. On creation it registers itself as the application's UI context, gives each
 * server lock this activity for its dialog, and stacks the application's zone layouts in the
 * vertical container. Resume and stop are passed on to the application, and the menu can force a
 * reconnection or open the preferences. The first BACK press is swallowed, so the activity cannot
 * be left with that key.
 */
package com.melvirex.webdatadomo.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.melvirex.webdatadomo.Custom_Controls.ZoneLayout;
import com.melvirex.webdatadomo.R;
import com.melvirex.webdatadomo.Variables.Serveur.Verrouillage;
import com.melvirex.webdatadomo.myApp;

public class IHM_Activity extends ActionBarActivity {

    private myApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null is passed instead of the saved bundle, so the base class restores nothing and the
        // screen is always rebuilt from the application's zones.
        super.onCreate(null);
        setContentView(R.layout.ihm_activity);

        this.app = ((myApp) getApplication());
        // Must run before the locks prepare their dialogs and before the zones are shown, so the
        // application already knows which activity is on screen.
        this.app.setIHMContext(this);

        // Préparation des verrous du serveur si le serveur est différent de null
        if(this.app.getServeur() != null) {
            for(Verrouillage ver : app.getServeur().getVerrous()) {
                // Each lock builds its dialog against this activity, which is the visible window.
                ver.PrepareDialog(IHM_Activity.this);
            }
        }

        LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.ihm_layout);

        for (ZoneLayout zone : this.app.getZones()) {
            // The zone views are owned by the application and reused as they are; a view can only
            // have one parent, so they must not still be attached to another layout here.
            mLinearLayout.addView(zone);
        }
    }
    /**
     * ActivityOnPause is tied to onStop, not onPause, so the application is only paused once the
     * screen is fully hidden.
     */
    @Override public void onResume() { super.onResume(); this.app.ActivityOnResume(); }
    @Override public void onStop() { super.onStop(); this.app.ActivityOnPause(); }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return(super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.Connexion:
                // Force la reconnexion aux périphériques
                this.app.ActivityOnPause();
                this.app.ActivityOnResume();
                break;

            case R.id.Preferences:
                overridePendingTransition(0,0);
                // The extra tells Preferences_Activity it was opened from this screen, so it can
                // simply close when the credentials are unchanged.
                startActivity(new Intent(this, Preferences_Activity.class).putExtra("from", "IHM_Activity").addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // Désactive le bouton return à la base
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for the first BACK press so it is consumed; only auto-repeated BACK events
        // reach the default handler.
        return (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) ? true : super.onKeyDown(keyCode, event);
    }
}
