/*
 * Plays a push message through the app as a device would. The message is broadcast, the service
 * that GcmBroadcastReceiver asked for is started by hand, and the test waits for the wake lock to
 * be released before checking the notification manager. The notif_enabled preference decides
 * whether any notification appears. An ordinary message opens SplashScreen_Activity. The "update"
 * message opens the store page instead.
 */
package com.melvirex.webdatadomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.melvirex.webdatadomo.Activities.SplashScreen_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

// Job 11: a push message reaches GcmBroadcastReceiver, which hands it to GcmIntentService.
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    // broadcasts the message, then starts the service that the receiver asked for, as the device would
    private Notification push(boolean notifications, String message) throws Exception {
        // The preference is committed before the broadcast so the service reads the intended
        // value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notif_enabled", notifications).commit();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "678866466478").putExtra("message", message));
        // Robolectric delivers the broadcast on the main looper, so the receiver runs only when it
        // is idled here.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric records startWakefulService without running it, so the test builds the
        // service and calls onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        // The release can come after startCommand returns, so this polls up to 100 times at 50 ms,
        // about 5 seconds.
        for (int i = 0; i < 100 && ShadowPowerManager.getLatestWakeLock().isHeld(); i++) {
            Thread.sleep(50);
        }
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The service posts its notification under id 1, and null comes back when nothing was
        // posted.
        return shadowOf(manager).getNotification(1);
    }

    private Intent opened(Notification notification) {
        // The content intent's saved Intent is the one the notification opens when tapped.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void messageShowsNotificationOpeningTheApp() throws Exception {
        Notification notification = push(true, "Alarme maison");
        assertNotNull(notification);
        assertEquals("Alarme maison", shadowOf(notification).getContentText());
        assertEquals(SplashScreen_Activity.class.getName(), opened(notification).getComponent().getClassName());
    }

    @Test
    public void updateOpensTheStorePage() throws Exception {
        Notification notification = push(true, "update");
        assertEquals("Une mise à jour est disponible.", shadowOf(notification).getContentText());
        assertEquals("market://details?id=com.melvirex.webdatadomo", opened(notification).getData().toString());
    }

    @Test
    public void nothingShowsWithNotificationsOff() throws Exception {
        push(false, "Alarme maison");
        // With notifications off the message still reaches the service, which posts nothing.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
