package com.melvirex.webdatadomo;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (README), not part of the test run: Robolectric, the Android host, launches the
 * manifest's launcher activity with -Dlogin and -Dpassword, the address setting pointing at this
 * machine, and runs the app for -Dseconds, printing what the screen shows as it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Host.services();
        Host host = new Host();
        host.start(System.getProperty("login"), System.getProperty("password"), "127.0.0.1");
        String shown = "";
        int toasts = 0;
        for (long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 30); System.currentTimeMillis() < end; Thread.sleep(100)) {
            host.step();
            if (shadowOf(host.app).getShownToasts().size() > toasts) {
                toasts = shadowOf(host.app).getShownToasts().size();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast().replace("\n", " "));
            }
            String screen = host.activity().getClass().getSimpleName() + "\n" + host.screen();
            if (!screen.equals(shown)) {
                System.out.print(screen);
                shown = screen;
            }
        }
        host.stop();
    }
}
