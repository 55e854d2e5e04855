// Stand-in for an IMO controller (a device, not rebuilt here): a small TCP program that answers the
// frames that AutomateIMO.Send writes, from a state that starts from a file and that writes change.
// Usage: java stubs/imo/AutomateIMO_StandIn.java <port> <state file>
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

public class AutomateIMO_StandIn {

    private static final char STX = 2, ETX = 3;

    // inputs, outputs Q, shutters M (63 bits), N bits: one '0' or '1' each, from channel 1
    private static char[] inputs, q, m = new char[63], n = new char[63];
    // analog inputs (8 digits, hundredths of a volt), temperatures and data registers (6 digits, tenths)
    private static String[] analogs, temperatures, registers = new String[255];

    public static void main(String[] args) throws Exception {
        Properties state = new Properties();
        state.load(Files.newBufferedReader(Paths.get(args[1])));
        inputs = state.getProperty("I", "").toCharArray();
        q = state.getProperty("Q", "").toCharArray();
        bits(m, state.getProperty("M", ""));
        bits(n, state.getProperty("N", ""));
        analogs = state.getProperty("A", "").trim().split("\\s+");
        temperatures = state.getProperty("T", "").trim().split("\\s+");
        Arrays.fill(registers, "000000");
        String[] dr = state.getProperty("DR", "").trim().split("\\s+");
        System.arraycopy(dr, 0, registers, 0, dr[0].isEmpty() ? 0 : dr.length);

        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("IMO controller stand-in on port " + args[0]);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void bits(char[] to, String from) {
        Arrays.fill(to, '0');
        from.getChars(0, Math.min(from.length(), to.length), to, 0);
    }

    // reads frames STX ... ETX and answers each in one write
    private static void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            StringBuilder frame = new StringBuilder();
            for (int c; (c = in.read()) != -1; ) {
                if (c == STX) {
                    frame.setLength(0);
                }
                frame.append((char) c);
                if (c == ETX) {
                    String reply = answer(frame.toString());
                    if (reply != null) {
                        out.write(reply.getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                }
            }
        }
        catch (Exception e) {
            System.out.println("connection closed: " + e);
        }
    }

    private static String checksum(String s) {
        int sum = 0;
        for (char c : s.toCharArray()) {
            sum += c;
        }
        return String.format("%02X", sum % 256);
    }

    // STX "?011" command channel [1|0] checksum ETX; the reply: STX '#' data checksum ETX
    static synchronized String answer(String frame) {
        System.out.println("received " + frame.substring(1, frame.length() - 1));
        String body = frame.substring(0, frame.length() - 3);
        if (frame.charAt(0) != STX || !body.startsWith(STX + "?011")
                || !checksum(body).equals(frame.substring(frame.length() - 3, frame.length() - 1))) {
            return null;
        }
        String cmd = body.substring(5);
        String data;
        if (cmd.equals("CRIFF")) {
            data = new String(inputs);
        }
        else if (cmd.equals("BRG0F")) {
            data = String.join("", analogs);
        }
        else if (cmd.equals("HRAT0104")) {
            data = String.join("", temperatures);
        }
        else if (cmd.matches("HRDR\\p{XDigit}{4}")) {
            int first = hex(cmd, 4);
            data = String.join("", Arrays.copyOfRange(registers, first - 1, first - 1 + hex(cmd, 6)));
        }
        else if (cmd.matches("HWDR\\p{XDigit}{2}01\\d{6}")) {
            registers[hex(cmd, 4) - 1] = cmd.substring(8);
            data = "";
        }
        else if (cmd.matches("CR[QM]FF")) {
            data = new String(cmd.charAt(2) == 'Q' ? q : m);
        }
        else if (cmd.matches("CR[QMN]\\p{XDigit}{2}")) {
            char[] bits = (cmd.charAt(2) == 'Q') ? q : (cmd.charAt(2) == 'M') ? m : n;
            data = String.valueOf(bits[hex(cmd, 3) - 1]);
        }
        else if (cmd.matches("CWN\\p{XDigit}{2}[01]")) {
            // as the controller's own program does for a light, a written N bit goes to its Q output
            int channel = hex(cmd, 3);
            n[channel - 1] = cmd.charAt(5);
            if (channel <= q.length) {
                q[channel - 1] = cmd.charAt(5);
            }
            data = "";
        }
        else {
            return null;
        }
        String reply = STX + "#" + data;
        return reply + checksum(reply) + ETX;
    }

    private static int hex(String s, int from) {
        return Integer.parseInt(s.substring(from, from + 2), 16);
    }
}
