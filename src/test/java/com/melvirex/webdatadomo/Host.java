package com.melvirex.webdatadomo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * The host's part that Robolectric leaves to the tests and to Start: the machine's services, the
 * app's start from its launcher activity, the activities that the app starts, and what its screen
 * shows.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<? extends Activity> controller;

    // scripts/services.sh: packages, sample config.xml files afresh, services started once
    public static void services() throws Exception {
        Process p = new ProcessBuilder("bash", "scripts/services.sh").redirectErrorStream(true)
                .redirectOutput(new File("target/services.log")).start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("scripts/services.sh failed: see target/services.log");
        }
    }

    // a stand-in stops (services() starts it again, its state as at first): the app's link with it is lost
    public static void kill(String standIn) throws Exception {
        String pattern = "stubs/.*/" + standIn + "[.]java";
        new ProcessBuilder("pkill", "-f", pattern).start().waitFor();
        while (new ProcessBuilder("pgrep", "-f", pattern).start().waitFor() == 0) {
            Thread.sleep(100);
        }
    }

    // launches the manifest's launcher activity with these preferences (no Login when login is null)
    public Activity start(String login, String password, String address) throws Exception {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (login != null) {
            prefs.putString("Login", login).putString("Password", password);
        }
        prefs.putString("Adresse", address).commit();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return activity();
    }

    public Activity activity() {
        return controller.get();
    }

    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> previous = controller;
        if (previous != null) {
            previous.pause();
        }
        controller = Robolectric.buildActivity(type, intent).setup();
        if (previous != null) {
            previous.stop();
        }
    }

    // runs the main thread once, starting the activity that the app asked for
    public void step() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            launch(next);
            ShadowLooper.idleMainLooper();
        }
    }

    public void until(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen:\n" + screen());
            }
            step();
        }
    }

    // waits on the app's own threads alone, the main thread held as while it handles a tap: a value
    // that a tap set is not yet overwritten by reads queued before it
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    // runs the main thread for a while
    public static void idle(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
    }

    // the app goes to the background
    public void stop() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop();
        }
    }

    public AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return (dialog != null && dialog.isShowing()) ? dialog : null;
    }

    // the error dialog's message, or the zones of the IHM screen with each tile's name and value
    public String screen() {
        AlertDialog alert = alert();
        if (alert != null) {
            return shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage() + "\n";
        }
        View root = activity().findViewById(R.id.ihm_layout);
        StringBuilder sb = new StringBuilder();
        for (int z = 0; root instanceof ViewGroup && z < ((ViewGroup) root).getChildCount(); z++) {
            ViewGroup zone = (ViewGroup) ((ViewGroup) root).getChildAt(z);
            sb.append("[").append(((TextView) zone.getChildAt(0)).getText()).append("]\n");
            for (int r = 1; r < zone.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) zone.getChildAt(r);
                for (int t = 0; t < row.getChildCount(); t++) {
                    sb.append("  ").append(name(row.getChildAt(t))).append(" = ").append(value(row.getChildAt(t))).append("\n");
                }
            }
        }
        return sb.toString();
    }

    public static String name(View tile) {
        return ((TextView) ((ViewGroup) tile).getChildAt(1)).getText().toString();
    }

    // a tile's text, or the name of the picture that shows its state
    public String value(View tile) {
        LinearLayout image = (LinearLayout) ((ViewGroup) tile).getChildAt(0);
        if (image.getChildCount() > 0) {
            return ((TextView) image.getChildAt(0)).getText().toString();
        }
        Drawable background = image.getBackground();
        return (background == null) ? "-" : app.getResources().getResourceEntryName(shadowOf(background).getCreatedFromResId());
    }

    public View tile(String name) {
        View found = find(activity().findViewById(R.id.ihm_layout), name);
        if (found == null) {
            throw new AssertionError("no tile " + name + " on the screen:\n" + screen());
        }
        return found;
    }

    private static View find(View view, String name) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            if (group.getChildCount() == 2 && group.getChildAt(0) instanceof LinearLayout
                    && group.getChildAt(1) instanceof TextView && name.equals(name(group))) {
                return group;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // what a stand-in printed since mark, its log's length then
    public static long mark(String standIn) {
        return new File("/tmp/webdatadomo/" + standIn + ".log").length();
    }

    public static String log(String standIn, long mark) throws Exception {
        byte[] all = Files.readAllBytes(Paths.get("/tmp/webdatadomo/" + standIn + ".log"));
        return new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }
}
