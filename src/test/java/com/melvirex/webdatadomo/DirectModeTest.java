/*
 * Drives the whole app through Host in direct mode and compares its screen with a second
 * AutomateIMO connection, probe, that reads the same controller service. Host.services runs once
 * for the class. Before each test, the app signs in as the maison customer and Host steps the main
 * looper until the IHM screen shows controller values. After each test, the probe disconnects and
 * the activity goes to the background so the app's read loop stops. Most expected values are read
 * back through probe rather than fixed, so the checks hold whatever state the controller is in.
 */
package com.melvirex.webdatadomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melvirex.webdatadomo.Activities.IHM_Activity;
import com.melvirex.webdatadomo.IMO.AutomateIMO;
import com.melvirex.webdatadomo.Variables.Automates.ComponentBase_Checkbox;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

// Jobs 5, 6 and 10: the direct-mode customer's tiles follow the IMO controller stand-in.
@RunWith(RobolectricTestRunner.class)
public class DirectModeTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own Host and its own
     * launched activity.
     */
    private final Host host = new Host();
    // reads the stand-in's state as the app does
    private final AutomateIMO probe = new AutomateIMO("probe", "127.0.0.1", "10001", "8", "2", "4", "8");

    /**
     * The services start once for all tests in the class, not before each one.
     */
    @BeforeClass
    public static void services() throws Exception {
        Host.services();
    }

    @Before
    public void signIn() throws Exception {
        // Host commits Login, Password and Adresse to the default preferences before it launches
        // the manifest's launcher activity.
        host.start("maison", "maison123", "127.0.0.1");
        // Host.until steps the main looper and launches each activity the app asks for, so the
        // splash screen can hand over to IHM_Activity. Volet salon showing volet_ouvert marks the
        // first controller read reaching the screen. The wait gives up after 20 seconds and prints
        // the screen.
        host.until("the stand-in's values", () -> host.activity() instanceof IHM_Activity
                && host.value(host.tile("Volet salon")).equals("volet_ouvert"));
        // Connecting only after the app is up means a refused link fails here, before any test
        // reads through probe.
        assertTrue(probe.Connect());
    }

    @After
    public void background() {
        probe.Disconnect();
        host.stop();
    }

    /**
     * Maps a channel's Q output to the tile's picture name, e.g. light("01") is "lumiere_allumee"
     * while Q01 is set.
     */
    private String light(String channel) throws Exception {
        return probe.ReadQ(channel) ? "lumiere_allumee" : "lumiere_eteinte";
    }

    private static boolean checked(ComponentBase_Checkbox component) throws Exception {
        // The checkbox is a private field read by reflection, so renaming cb makes this throw
        // NoSuchFieldException.
        Field cb = ComponentBase_Checkbox.class.getDeclaredField("cb");
        cb.setAccessible(true);
        return ((CheckBox) cb.get(component)).isChecked();
    }

    @Test
    public void tilesShowTheControllerUntilTheAppGoesToTheBackground() throws Exception {
        assertEquals("Automates connectés", ShadowToast.getTextOfLatestToast());
        // The analog tile appends " V" to the reading, while the temperature tile shows the bare
        // number.
        assertEquals("12.34 V", host.value(host.tile("Luminosite")));
        assertEquals("21.5", host.value(host.tile("Temp salon")));
        assertEquals(light("01"), host.value(host.tile("Plafonnier")));
        assertEquals(light("02"), host.value(host.tile("Lampe")));
        assertEquals("volet_ouvert", host.value(host.tile("Volet salon")));
        assertEquals("volet_ferme", host.value(host.tile("Volet chambre")));
        assertEquals(probe.ReadQ("03") ? "vmc_grande_vitesse" : "vmc_petite_vitesse", host.value(host.tile("VMC")));
        AutomateIMO automate = ((myApp) host.app).getAutomates().get(0);
        assertEquals(probe.ReadAllI()[0], checked(automate.getListETOR().get(0)));

        // menu Connexion: the loops stop, then the controller is connected again
        int toasts = shadowOf(host.app).getShownToasts().size();
        // No looper step runs between the click and the toast checks, so the reconnection and its
        // toast must complete inside the menu handler.
        shadowOf(host.activity()).clickMenuItem(R.id.Connexion);
        assertEquals(toasts + 1, shadowOf(host.app).getShownToasts().size());
        assertEquals("Automates connectés", ShadowToast.getTextOfLatestToast());

        // in the background the loop stops and disconnects: a light switched in the stand-in stays as it was
        host.stop();
        // until keeps stepping the main looper, which lets the pause and stop callbacks drive the
        // disconnection.
        host.until("the disconnection", () -> !automate.isConnected());
        String before = host.value(host.tile("Lampe"));
        // Flips channel 02 in the controller. The 3 seconds of idling then give a running loop
        // time to show it, so an unchanged tile proves the loop stopped.
        assertTrue(probe.WriteN("02", !probe.ReadN("02")));
        Host.idle(3000);
        assertEquals(before, host.value(host.tile("Lampe")));
    }

    @Test
    public void tilesFollowTheControllerAgainAfterItsLinkDrops() throws Exception {
        // Restarting the service drops both the app's link and probe's link, so probe connects
        // again here. The app must reconnect by itself for the tile to change.
        Host.kill("AutomateIMO_StandIn");
        Host.services();
        assertTrue(probe.Connect());
        String shown = host.value(host.tile("Lampe"));
        // Writes the opposite of what the tile shows: if Lampe shows lumiere_eteinte, this writes
        // true.
        assertTrue(probe.WriteN("02", shown.equals("lumiere_eteinte")));
        host.until("Lampe to follow the controller", () -> !host.value(host.tile("Lampe")).equals(shown));
    }

    @Test
    public void aSecondControllerKeepsItsOwnChannelCounts() throws Exception {
        // Only constructs a second AutomateIMO with smaller counts. The app's own controller must
        // still read and show Luminosite afterwards.
        new AutomateIMO("Automate garage", "127.0.0.1", "10001", "4", "1", "1", "4");
        long mark = Host.mark("imo");
        // split with limit -1 yields one more piece than there are matches, so a length above 2
        // means at least two occurrences since mark.
        host.until("two readings of the analog inputs", () -> Host.log("imo", mark).split("BRG0F", -1).length > 2);
        // Runs the view updates that the loop posted to the main thread before the tile is read.
        ShadowLooper.idleMainLooper();
        assertEquals("12.34 V", host.value(host.tile("Luminosite")));
    }

    @Test
    public void readingsThatAreNoNumbersLeaveTheTiles() throws Exception {
        AutomateIMO automate = ((myApp) host.app).getAutomates().get(0);
        // applied from another thread than the main one, as the loop does
        Thread loop = new Thread(() -> {
            automate.getListEAnalog().get(0).ApplyReadValue("--------");
            automate.getListTemperature().get(0).ApplyReadValue("------");
            automate.getListChauffage().get(0).ApplyReadValue("");
        });
        loop.start();
        loop.join();
        // Any update the rejected readings posted runs here, and both tiles must still show their
        // earlier numbers.
        ShadowLooper.idleMainLooper();
        assertEquals("12.34 V", host.value(host.tile("Luminosite")));
        assertEquals("21.5", host.value(host.tile("Temp salon")));
    }

    @Test
    public void tappedLightToggles() throws Exception {
        String before = light("01");
        host.tile("Plafonnier").performClick();
        host.until("the light to toggle", () -> !host.value(host.tile("Plafonnier")).equals(before));
        // The tile must match the controller after the tap, and the controller's light must differ
        // from before, so the tap really wrote to the controller.
        assertEquals(light("01"), host.value(host.tile("Plafonnier")));
        assertFalse(before.equals(light("01")));
    }

    @Test
    public void shutterTapWritesDescenteWhenOpenMonteeWhenClosed() throws Exception {
        long mark = Host.mark("imo");
        host.tile("Volet salon").performClick();
        host.tile("Volet chambre").performClick();
        host.until("the shutter commands", () -> {
            String log = Host.log("imo", mark);
            return log.contains("?011CWN051") && log.contains("?011CWN061");
        });
        String log = Host.log("imo", mark);
        assertFalse(log, log.contains("?011CWN041") || log.contains("?011CWN071"));
    }

    private Dialog heating() throws Exception {
        host.tile("Radiateur").performClick();
        Dialog dialog = Host.dialog();
        assertTrue(dialog.isShowing());
        assertEquals("Consignes", shadowOf(dialog).getTitle());
        return dialog;
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the
     * dialog lacks it.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String register(String number) throws Exception {
        // Registers hold tenths: a ReadDR of "205" gives 20.5, then "20.5", the same form the
        // dialog shows.
        return Double.toString(Integer.parseInt(probe.ReadDR(number)) / 10.0);
    }

    @Test
    public void heatingDialogWritesSetPointsAndForcing() throws Exception {
        Dialog dialog = heating();
        assertEquals(register("12"), text(dialog, R.id.tv_act));
        assertEquals(register("06"), text(dialog, R.id.tv_scn2));
        assertEquals(register("0A"), text(dialog, R.id.tv_scn3));
        String scn1 = text(dialog, R.id.tv_scn1);
        assertEquals(register("02"), scn1);

        long mark = Host.mark("imo");
        ((TextView) dialog.findViewById(R.id.tv_scn1)).setText(Double.toString(Double.parseDouble(scn1) + 0.5));
        dialog.findViewById(R.id.bt_scn1_ok).performClick();
        assertFalse(dialog.isShowing());
        // await polls the log without running the main looper, so reads queued earlier cannot
        // overwrite the new value before register("02") is checked.
        Host.await("the set point", () -> Host.log("imo", mark).contains("?011HWDR0201"));
        assertEquals(Double.toString(Double.parseDouble(scn1) + 0.5), register("02"));

        dialog = heating();
        String forcing = text(dialog, R.id.tv_for);
        assertEquals(register("0E"), forcing);
        long mark2 = Host.mark("imo");
        dialog.findViewById(R.id.bt_for).performClick();
        host.until("the forcing", () -> Host.log("imo", mark2).contains("?011CWN251"));
        String log = Host.log("imo", mark2);
        // The forcing writes register 0E with its current value before it sends the channel-25
        // command, so the register ends unchanged and N25 ends set.
        assertTrue(log, log.indexOf("?011HWDR0E01" + probe.ReadDR("0E")) < log.indexOf("?011CWN251"));
        assertEquals(forcing, register("0E"));
        assertTrue(probe.ReadN("25"));
    }

    private static void touch(View view, int action) {
        // Builds a touch at (1, 1) with no meta state, down and event times both now, then idles
        // so the handler's posted work runs.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void holdingPlusStepsByHalfWhileHeld() throws Exception {
        Dialog dialog = heating();
        TextView tv = (TextView) dialog.findViewById(R.id.tv_scn3);
        double start = Double.parseDouble(tv.getText().toString());
        View plus = dialog.findViewById(R.id.bt_scn3_plus);
        touch(plus, MotionEvent.ACTION_DOWN);
        // Waits for at least two half-degree steps, e.g. from 20.0 until the field shows 21.0 or
        // more.
        host.until("two steps", () -> Double.parseDouble(tv.getText().toString()) >= start + 1.0);
        touch(plus, MotionEvent.ACTION_UP);
        // Lets a step already posted finish. Each step adds exactly 0.5, so the total gain is a
        // whole number of halves, and 800 ms more shows no further change.
        Host.idle(400);
        String released = tv.getText().toString();
        assertEquals(0, (Double.parseDouble(released) - start) % 0.5, 0);
        Host.idle(800);
        assertEquals(released, tv.getText().toString());

        // a set point not read yet shows nothing, and stays so
        tv.setText("");
        // Holding plus for 500 ms on an empty field must add nothing rather than start from a
        // parsed value.
        touch(plus, MotionEvent.ACTION_DOWN);
        Host.idle(500);
        touch(plus, MotionEvent.ACTION_UP);
        assertEquals("", tv.getText().toString());
    }
}
