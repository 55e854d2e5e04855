/*
 * Shows the preference screen plus a validate button and decides where to go when it is left. The
 * stored Login and Password are read once on creation, and leaving by the button or BACK compares
 * them with the current values. If nothing changed and the screen was not opened by the splash
 * screen, it just closes; otherwise the splash screen is started again to recheck the account and
 * reload the configuration. Resume and stop are passed on to the application like the main screen.
 */
package com.melvirex.webdatadomo.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.melvirex.webdatadomo.R;
import com.melvirex.webdatadomo.myApp;

public class Preferences_Activity extends PreferenceActivity {

    private myApp app;
    private SharedPreferences prefs;
    private String login;
    private String pwd;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.addPreferencesFromResource(R.xml.preference);
        setContentView(R.layout.preferences_activity);
        this.app = (myApp) this.getApplication();

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Snapshot of the credentials at opening time; HandleClick compares against these to
        // detect an edit.
        this.login = this.prefs.getString("Login", null);
        this.pwd = this.prefs.getString("Password", null);

        Button mBouton = (Button) findViewById(R.id.bt_valider);
        mBouton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleClick();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // HandleClick already finishes the activity; the default handler still runs
            // afterwards.
            HandleClick();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void HandleClick() {
        // Example: opened from IHM_Activity and only the password edited, the second comparison
        // fails, so the else branch restarts the splash screen; opened with "from" =
        // "SplashScreen", it always takes the else branch.
        if(!("SplashScreen".equals(this.getIntent().getStringExtra("from")))
                && this.login.equals(this.prefs.getString("Login", null))
                && this.pwd.equals(this.prefs.getString("Password", null))) {
            finish();
            overridePendingTransition(0,0);
        }
        else {
            finish();
            overridePendingTransition(0,0);
            // CLEAR_TOP removes the activities above an existing splash instance so the login flow
            // starts again on a clean stack.
            startActivity(new Intent(this, SplashScreen_Activity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    /**
     * Same lifecycle hooks as IHM_Activity, so the application is paused or resumed while
     * preferences are shown.
     */
    @Override public void onResume() { super.onResume(); this.app.ActivityOnResume(); }
    @Override public void onStop() { super.onStop(); this.app.ActivityOnPause(); }

}
