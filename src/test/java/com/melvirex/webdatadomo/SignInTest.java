/*
 * Exercises the sign-in flow under Robolectric through a Host helper, which the class sets up once
 * with Host.services() and stops after every test. The error helper starts the app with a login, a
 * password and an address, then waits for the alert dialog and reads the screen. The click helper
 * presses one of that dialog's buttons. The failure tests check the dialog text and which
 * activity, if any, follows each button. The success test reaches IHM_Activity, checks the zones
 * it shows, and reads config.xml back over FTP to see that the phone's id was written once.
 */
package com.melvirex.webdatadomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.melvirex.webdatadomo.Activities.IHM_Activity;
import com.melvirex.webdatadomo.Activities.Preferences_Activity;
import com.melvirex.webdatadomo.Activities.SplashScreen_Activity;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;

// Jobs 1, 2 and 3: sign in, load the installation, register the phone.
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * JUnit 4 makes a new instance for each test method, so every test gets its own Host, and
     * background stops it afterwards.
     */
    private final Host host = new Host();

    @BeforeClass
    public static void services() throws Exception {
        Host.services();
    }

    @After
    public void background() {
        host.stop();
    }

    /**
     * The login and password may be null; they go to host.start unchanged, as the first failure
     * case needs.
     */
    private String error(String login, String password, String address) throws Exception {
        host.start(login, password, address);
        host.until("the error dialog", () -> host.alert() != null);
        return host.screen();
    }

    private void click(int button) {
        host.alert().getButton(button).performClick();
        // Idling the main looper lets the work the click posts run before the activity is checked
        // for finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(host.activity().isFinishing());
    }

    @Test
    public void eachFailureEndsInTheErrorDialog() throws Exception {
        // Each row holds the login, the password, the address and the message that follows
        // "Erreur: ". The third row differs from the working password only in letter case, so the
        // check must be case sensitive. The last row has good credentials but address 127.0.0.2.
        String[][] cases = {
            {null, null, "127.0.0.1", "Veuillez renseigner votre identifiant et votre mot de passe."},
            {"maison", "faux", "127.0.0.1", "Identifiants incorrects"},
            {"maison", "MAISON123", "127.0.0.1", "Identifiants incorrects"},
            {"bloque", "bloque123", "127.0.0.1", "Client bloqué"},
            {"maison", "maison123", "127.0.0.2", "Problème de connexion Internet"}};
        for (String[] c : cases) {
            // For the second row the screen must be exactly "Erreur: Identifiants incorrects\n".
            assertEquals("Erreur: " + c[3] + "\n", error(c[0], c[1], c[2]));
            click(AlertDialog.BUTTON_NEGATIVE);
            assertNull(host.alert());
            // The negative button only closes; no other activity may be started.
            assertNull(shadowOf(host.app).getNextStartedActivity());
        }
    }

    @Test
    public void changerOpensThePreferences() throws Exception {
        error("maison", "faux", "127.0.0.1");
        click(AlertDialog.BUTTON_POSITIVE);
        Intent next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Preferences_Activity.class.getName(), next.getComponent().getClassName());
        // The extra tells Preferences_Activity that it was opened from the splash screen.
        assertEquals("SplashScreen", next.getStringExtra("from"));
    }

    @Test
    public void installationLoadsIntoItsZonesAndRegistersThePhoneOnce() throws Exception {
        assertTrue(host.start("maison", "maison123", "127.0.0.1") instanceof SplashScreen_Activity);
        host.until("IHM_Activity", () -> host.activity() instanceof IHM_Activity);
        String screen = host.screen();
        // Porte must read "-", while the other values are matched as any text.
        assertTrue(screen, screen.startsWith("[Salon]\n  Porte = -\n  Luminosite = "));
        assertTrue(screen, screen.matches("(?s).*\n  Temp salon = .*\n  Plafonnier = .*\n  Volet salon = .*\n"
                + "\\[Chambre\\]\n  Radiateur = .*\n  Lampe = .*\n  Volet chambre = .*\n  VMC = [^\n]*\n"));

        // If no id were stored, the expected line would hold "null" and the check would fail.
        String id = PreferenceManager.getDefaultSharedPreferences(host.app).getString("registration_id", null);
        String line = "  <Telephone ID=\"" + id + "\" />\r\n</Configuration>\r\n";
        // The Telephone element must be the last child of Configuration, with CRLF line ends.
        assertTrue(config("maison").endsWith(line));

        host.stop();
        host.start("maison", "maison123", "127.0.0.1");
        host.until("IHM_Activity", () -> host.activity() instanceof IHM_Activity);
        // indexOf equal to lastIndexOf means the line occurs once, so the second sign-in must not
        // append the id again.
        assertEquals(config("maison").indexOf(line), config("maison").lastIndexOf(line));
    }

    // the customer's config.xml as the FTP server holds it
    private static String config(String login) throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1");
        ftp.login("User", "<PASSWORD>");
        // Binary mode keeps the CRLF bytes unchanged, which the endsWith check above relies on.
        ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
        ftp.enterLocalPassiveMode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ftp.retrieveFile(login + "/config.xml", out);
        ftp.disconnect();
        return out.toString("UTF-8");
    }
}
