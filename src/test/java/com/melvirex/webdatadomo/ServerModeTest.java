/*
 * Drives the app through Host in server mode and compares its screen with a Serveur probe on the
 * same server service. Before each test, the app signs in as the immeuble customer and waits until
 * Tension shows the server's value. After each test, the probe disconnects and the activity goes
 * to the background. Taps on light, heating and lock tiles must reach the server's log and state.
 * The tiles then follow the server on the app's later polls, so most checks wait rather than
 * assert at once.
 */
package com.melvirex.webdatadomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.melvirex.webdatadomo.Activities.IHM_Activity;
import com.melvirex.webdatadomo.IMO.Serveur;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

// Jobs 7, 8 and 9: the server-mode customer's tiles and lock follow the WebDataSystem server stand-in.
@RunWith(RobolectricTestRunner.class)
public class ServerModeTest {

    private final Host host = new Host();
    // asks the stand-in for its values as the app does
    private final Serveur probe = new Serveur("127.0.0.1", "10100");

    @BeforeClass
    public static void services() throws Exception {
        Host.services();
    }

    @Before
    public void signIn() throws Exception {
        // The same address is used as in direct mode. The signed-in customer decides whether the
        // app talks to a controller or to the server.
        host.start("immeuble", "immeuble123", "127.0.0.1");
        host.until("the stand-in's values", () -> host.activity() instanceof IHM_Activity
                && host.value(host.tile("Tension")).equals("12.3 V"));
        assertTrue(probe.Connect());
    }

    @After
    public void background() {
        probe.Disconnect();
        host.stop();
    }

    // the stand-in's values: the controller's leading value, Porte hall, Tension, Temp hall,
    // Chauffage bureau and its set points, Eclairage hall, Lampe bureau, Store bureau, VMC bureau, Porte garage
    private String value(int index) {
        // Each call sends a fresh request, so two calls may see different states. A reply with
        // fewer fields throws ArrayIndexOutOfBoundsException.
        return probe.AskForUpdate()[index];
    }

    private String picture(int index, String on, String off) {
        // Only "1" selects the on picture; "0" or any other text gives the off one.
        return "1".equals(value(index)) ? on : off;
    }

    private void tileFollows(String tile, int index, String on, String off) throws Exception {
        // Waits rather than asserts, because the tile changes only after the app's next poll
        // reaches the screen.
        host.until(tile + " to follow the stand-in", () -> host.value(host.tile(tile)).equals(picture(index, on, off)));
    }

    @Test
    public void tilesAndLockShowTheServer() throws Exception {
        assertEquals("Serveur connecté", ShadowToast.getTextOfLatestToast());
        assertEquals(value(2) + " V", host.value(host.tile("Tension")));
        assertEquals(value(3), host.value(host.tile("Temp hall")));
        assertEquals(value(4), host.value(host.tile("Chauffage bureau")));
        tileFollows("VMC bureau", 9, "vmc_grande_vitesse", "vmc_petite_vitesse");
        assertEquals(picture(6, "lumiere_allumee", "lumiere_eteinte"), host.value(host.tile("Eclairage hall")));
        assertEquals(picture(8, "volet_ouvert", "volet_ferme"), host.value(host.tile("Store bureau")));
        assertEquals(picture(10, "verrou_ferme", "verrou_ouvert"), host.value(host.tile("Porte garage")));
    }

    @Test
    public void tappedLightAndHeatingSetPointReachTheServer() throws Exception {
        String before = value(7);
        host.tile("Lampe bureau").performClick();
        // Waits for the server's own value to change before the tile, so the tap is shown to reach
        // the server and not just the screen.
        host.until("the switched light", () -> !value(7).equals(before));
        tileFollows("Lampe bureau", 7, "lumiere_allumee", "lumiere_eteinte");

        host.tile("Chauffage bureau").performClick();
        Dialog dialog = Host.dialog();
        TextView scn2 = (TextView) dialog.findViewById(R.id.tv_scn2);
        // The fourth dash-separated part of field 5 holds tenths, e.g. "205" shows as "20.5".
        assertEquals(Double.toString(Integer.parseInt(value(5).split("-")[3]) / 10.0), scn2.getText().toString());
        String set = Double.toString(Double.parseDouble(scn2.getText().toString()) + 0.5);
        scn2.setText(set);
        long mark = Host.mark("serveur");
        dialog.findViewById(R.id.bt_scn2_ok).performClick();
        Host.await("the set point's message", () -> Host.log("serveur", mark).contains("aEcrireConsigneChauffage"));
        // The server must store the new value in tenths, e.g. "21.0" becomes 210.
        host.until("the set point", () -> value(5).split("-")[3].equals(Long.toString(Math.round(Double.parseDouble(set) * 10))));
        // Reopens and dismisses the dialog until it shows the new value, because the dialog is
        // filled from the latest poll. Host.dialog still returns the dismissed dialog, whose field
        // is read.
        host.until("the dialog's new value", () -> {
            host.tile("Chauffage bureau").performClick();
            Host.dialog().dismiss();
            return set.equals(((TextView) Host.dialog().findViewById(R.id.tv_scn2)).getText().toString());
        });
    }

    private void code(Dialog dialog, String digits) {
        for (char digit : digits.toCharArray()) {
            // Looks up the digit buttons bt0 to bt9 by name. A missing name gives id 0, so
            // findViewById returns null and the click throws.
            dialog.findViewById(getId("bt" + digit)).performClick();
        }
    }

    private int getId(String name) {
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }

    @Test
    public void lockCode() throws Exception {
        String before = value(10);
        host.tile("Porte garage").performClick();
        Dialog dialog = Host.dialog();
        assertTrue(dialog.isShowing());
        ShadowLooper.idleMainLooper();
        long paused = Host.mark("serveur");
        Thread.sleep(300);
        // While the code dialog is open, the app must send no update requests to the server.
        assertFalse(Host.log("serveur", paused).contains("update"));

        long mark = Host.mark("serveur");
        code(dialog, "1111");
        host.until("Code faux", () -> "Code faux".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code is checked by the server, then both the first and last digit fields are
        // cleared and the dialog stays open.
        assertTrue(Host.log("serveur", mark).contains("verifierCodeVerrou;Porte garage;1111;"));
        assertEquals("", ((EditText) dialog.findViewById(R.id.et1)).getText().toString());
        assertEquals("", ((EditText) dialog.findViewById(R.id.et4)).getText().toString());
        assertTrue(dialog.isShowing());

        code(dialog, "1234");
        // With the right code the dialog closes, and the lock write reaches the server and flips
        // its value.
        host.until("the dialog to close", () -> !dialog.isShowing());
        assertTrue(Host.log("serveur", mark).contains("aEcrireVerrou;Porte garage;"));
        assertFalse(before.equals(value(10)));
        tileFollows("Porte garage", 10, "verrou_ferme", "verrou_ouvert");
    }

    @Test
    public void lockCodeWithTheServerDownShowsProbleme() throws Exception {
        // With the server stopped, the code check fails and the toast reads "Problème" while the
        // dialog stays open.
        Host.kill("Serveur_StandIn");
        try {
            host.tile("Porte garage").performClick();
            Dialog dialog = Host.dialog();
            ShadowLooper.idleMainLooper();
            code(dialog, "1234");
            host.until("Problème", () -> "Problème".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(dialog.isShowing());
        }
        finally {
            // Services start only once for the class, so the server is started again here for the
            // tests that follow.
            Host.services();
        }
    }
}
