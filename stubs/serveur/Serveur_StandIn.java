// Stand-in for the WebDataSystem server (a server that commands other machines, not rebuilt here):
// a small TCP program that holds one value for each tile and lock of an installation's config.xml
// and answers the messages that the app's Serveur sends, each ending in character 3.
// Usage: java stubs/serveur/Serveur_StandIn.java <port> <config.xml> <starting values> <lock code>
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Serveur_StandIn {

    private static final char ETX = 3;
    private static final String[] KINDS = {"E_TOR", "E_Analog", "Temperature", "Chauffage", "Lumiere", "Volet", "VMC"};

    // the names of the tiles and locks in the order of the "update" reply; "" stands for the
    // leading value of a controller, that the app skips
    private static final List<String> order = new ArrayList<>();
    private static final Map<String, String> values = new HashMap<>();
    private static String code;

    public static void main(String[] args) throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(args[1]).getDocumentElement().getChildNodes();
        List<Element> locks = new ArrayList<>();
        List<List<Element>> controllers = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                Element e = (Element) nodes.item(i);
                if (e.getTagName().equals("Verrouillage")) {
                    locks.add(e);
                }
                else if (e.getTagName().equals("cPeriphIMO")) {
                    controllers.add(new ArrayList<>());
                }
                else if (!controllers.isEmpty()) {
                    controllers.get(controllers.size() - 1).add(e);
                }
            }
        }
        for (List<Element> components : controllers) {
            order.add("");
            // each kind ordered by channel, as ListComposants orders it
            components.sort(Comparator.comparingInt(e -> Integer.parseInt(e.getAttribute("Voie"))));
            for (String kind : KINDS) {
                for (Element e : components) {
                    if (e.getTagName().equals(kind)) {
                        order.add(e.getAttribute("Nom"));
                        if (kind.equals("Chauffage")) {
                            order.add(e.getAttribute("Nom") + ".consignes");
                        }
                    }
                }
            }
            // after the first controller, the locks, two slots each
            for (Element lock : (components == controllers.get(0)) ? locks : new ArrayList<Element>()) {
                order.add(lock.getAttribute("Nom"));
                order.add("");
            }
        }
        for (String name : order) {
            values.put(name, name.endsWith(".consignes") ? "0-0-0-0-0" : "0");
        }
        for (String line : Files.readAllLines(Paths.get(args[2]))) {
            if (!line.startsWith("#") && line.contains("=")) {
                values.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
            }
        }
        values.put("", "1");
        code = args[3];

        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("WebDataSystem server stand-in on port " + args[0]);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != -1; ) {
                if (c != ETX) {
                    message.write(c);
                    continue;
                }
                String reply = answer(message.toString(StandardCharsets.UTF_8));
                message.reset();
                if (reply != null) {
                    out.write((reply + ETX).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        }
        catch (Exception e) {
            System.out.println("connection closed: " + e);
        }
    }

    static synchronized String answer(String message) {
        System.out.println("received " + message);
        String[] m = message.split(";");
        switch (m[0]) {
            case "update":
                StringBuilder sb = new StringBuilder();
                for (String name : order) {
                    sb.append(values.get(name)).append(';');
                }
                return sb.toString();
            case "aEcrireComposantAutomate": // controller;type;name;channel
                switchValue(m[3]);
                return null;
            case "aEcrireConsigneChauffage": // controller;name;variable;value;flag
                String[] consignes = values.get(m[2] + ".consignes").split("-");
                int index = m[3].equals("valAForcer") ? 1 : 1 + Integer.parseInt(m[3].substring("valAChangerScn".length()));
                consignes[index] = Long.toString(Math.round(Double.parseDouble(m[4]) * 10));
                values.put(m[2] + ".consignes", String.join("-", consignes));
                return null;
            case "verifierCodeVerrou": // name;code
                return (values.containsKey(m[1]) ? Boolean.toString(code.equals(m[2])) : "Error") + ";";
            case "aEcrireVerrou": // name
                switchValue(m[1]);
                return null;
            default:
                return null;
        }
    }

    private static void switchValue(String name) {
        values.put(name, "1".equals(values.get(name)) ? "0" : "1");
    }
}
