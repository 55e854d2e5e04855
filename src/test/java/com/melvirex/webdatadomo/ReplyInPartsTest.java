package com.melvirex.webdatadomo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.melvirex.webdatadomo.IMO.AutomateIMO;
import com.melvirex.webdatadomo.IMO.Serveur;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

// Jobs 5 and 7: a controller's or the server's reply that comes in two parts is read whole.
@RunWith(RobolectricTestRunner.class)
public class ReplyInPartsTest {

    // a peer on this machine that answers the first message with the reply in two parts, the second
    // later than the app waits before it reads
    private static String peer(String reply) throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = server; Socket link = s.accept(); OutputStream out = link.getOutputStream()) {
                byte[] message = new byte[4096];
                link.getInputStream().read(message);
                out.write(reply.substring(0, reply.length() / 2).getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(300);
                out.write(reply.substring(reply.length() / 2).getBytes(StandardCharsets.US_ASCII));
                out.flush();
                link.getInputStream().read(message);
            }
            catch (Exception e) {
            }
        }).start();
        return Integer.toString(server.getLocalPort());
    }

    @Test
    public void repliesInTwoPartsAreReadWhole() throws Exception {
        // outputs Q: STX '#' data, checksum A6, ETX
        AutomateIMO automate = new AutomateIMO("Automate", "127.0.0.1", peer("\u0002#01000000A6\u0003"), "8", "2", "4", "8");
        assertTrue(automate.Connect());
        assertArrayEquals(new boolean[] {false, true, false, false, false, false, false, false}, automate.ReadAllQ());
        automate.Disconnect();

        Serveur serveur = new Serveur("127.0.0.1", peer("1;0;12.3;20.5;\u0003"));
        assertTrue(serveur.Connect());
        assertArrayEquals(new String[] {"1", "0", "12.3", "20.5", "\u0003"}, serveur.AskForUpdate());
        serveur.Disconnect();
    }
}
