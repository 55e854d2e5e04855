/*
 * Opens Preferences_Activity on its own through Robolectric, with the maison credentials already
 * saved, and checks what its Valider button does. In each case shown the activity finishes. It
 * starts SplashScreen_Activity to sign in again when the credentials changed after it opened, or
 * when it was opened from the splash screen. Otherwise it starts nothing.
 */
package com.melvirex.webdatadomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.melvirex.webdatadomo.Activities.Preferences_Activity;
import com.melvirex.webdatadomo.Activities.SplashScreen_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Job 4: Preferences_Activity's "Valider" returns, or signs in again when something changed.
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private SharedPreferences prefs;

    @Before
    public void signedIn() {
        // Robolectric gives each test a fresh application, so these preferences start empty before
        // the credentials are written.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("Login", "maison").putString("Password", "maison123").commit();
    }

    private Preferences_Activity open(String from) {
        // The "from" extra names the caller: "IHM_Activity" in the ordinary case, "SplashScreen"
        // when coming from sign-in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Preferences_Activity.class).putExtra("from", from);
        return Robolectric.buildActivity(Preferences_Activity.class, intent).setup().get();
    }

    private Intent valider(Preferences_Activity activity) {
        ((Button) activity.findViewById(R.id.bt_valider)).performClick();
        assertTrue(activity.isFinishing());
        // Returns null when Valider only finishes without starting another activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void validerWithUnchangedCredentialsOnlyReturns() {
        Preferences_Activity activity = open("IHM_Activity");
        assertEquals(3, activity.getListView().getCount());
        assertNull(valider(activity));
    }

    @Test
    public void changedCredentialsOrComingFromSignInSignInAgain() {
        Preferences_Activity activity = open("IHM_Activity");
        // The password changes after the activity opened, so the activity must compare against
        // values it read when it opened.
        prefs.edit().putString("Password", "autre").commit();
        assertEquals(SplashScreen_Activity.class.getName(), valider(activity).getComponent().getClassName());

        // Even with unchanged credentials, an activity opened from the splash screen signs in
        // again.
        assertEquals(SplashScreen_Activity.class.getName(), valider(open("SplashScreen")).getComponent().getClassName());
    }
}
