package melvavo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Führt einen vollständigen Scan aller lokalen IPv4-Subnetze durch,
 * findet im WLAN/LAN Geräte mit offenem Port 80, liest deren HTML-Title
 * und filtert über spezielle Keywords (z. B. "velobox" oder "smartcube").
 *
 * Der Scan läuft multithreaded mit 80 Threads.
 */
public class NetworkScanner {

    // Keywords, nach denen im Title gesucht wird.
    private static final String[] KEYWORDS = {
        "velobox",
        "smartcube"
    };

    // Anzahl paralleler Threads für das IP-Scannen.
    private static final int THREADS = 80;

    /**
     * Repräsentiert ein IPv4-Subnetz (z. B. 192.168.1.) inkl. Interface-Name.
     */
    private static class Subnet {
        /**
         * For example, "192.168.1." with the trailing dot, so appending 1 to 254 gives complete
         * addresses.
         */
        final String base;    // Basis-IP ohne letzte Ziffer
        final String ifName;  // Name des Netzwerk-Interfaces

        Subnet(String base, String ifName) {
            this.base = base;
            this.ifName = ifName;
        }
    }

    /**
     * Startet einen vollständigen Scan aller im System verfügbaren
     * lokalen IPv4-Subnetze. Jede IP wird auf Port 80 geprüft,
     * anschließend wird der HTML-Title ausgelesen und auf Keywords gefiltert.
     *
     * @return Liste aller gefundenen DeviceInfo-Objekte
     * @throws Exception wenn während des Scans schwere Fehler auftreten
     */
    public List<DeviceInfo> scan() throws Exception {
        // Results arrive in whatever order the worker threads finish, not in address order.
        List<DeviceInfo> results = Collections.synchronizedList(new ArrayList<>());              //  Synchronized, weil mehrere Threads gleichzeitig Treffer hinzufügen

        List<Subnet> subnets = getSubnets();
        if (subnets.isEmpty()) {
            // This exception reaches the GUI through SwingWorker.get() and shows up there as a
            // scan error.
            throw new IllegalStateException("Keine geeigneten IPv4 Subnetze gefunden");
        }

        System.out.println("Gefundene Subnetze:");
        for (Subnet s : subnets) {
            System.out.println("  " + s.base + "1-254 (Interface " + s.ifName + ")");
        }

        ExecutorService exec = Executors.newFixedThreadPool(THREADS);

        for (Subnet subnet : subnets) {
            System.out.println("Suche im Subnetz " + subnet.base + "1 bis 254 (Interface " + subnet.ifName + ")");
            // Every subnet is treated as a /24: hosts 1 to 254, skipping .0 and .255, whatever the
            // real prefix length of the interface is.
            for (int i = 1; i < 255; i++) {
                String ip = subnet.base + i;
                exec.submit(() -> scanIp(ip, results));
            }
        }

        exec.shutdown();
        // Scans still running after three minutes are not cancelled, and results can still be
        // added after the list is returned.
        exec.awaitTermination(3, TimeUnit.MINUTES);

        System.out.println("Scanner: fertig, gefunden " + results.size() + " Veloboxen gesamt");
        return results;
    }

    /**
     * Testet eine IP auf offenen Port 80 und filtert anschließend den HTML-Title.
     *
     * @param ip einzelne IP, die gescannt werden soll
     * @param results gemeinsame Ergebnis-Liste
     */
    private void scanIp(String ip, List<DeviceInfo> results) {
        // A 500 ms connect check weeds out most dead addresses before the slower HTTP request with
        // its 800 ms timeouts.
        if (!isPortOpen(ip, 80, 500)) {
            return;
        }

        // Title mit bis zu zwei Versuchen abrufen
        String title = getTitle(ip, 2);
        if (title == null) {
            return;
        }

        // Locale.ROOT keeps lowercasing independent of the system language, for example the
        // Turkish dotless i.
        String lower = title.toLowerCase(Locale.ROOT);
        for (String key : KEYWORDS) {
            if (lower.contains(key)) {
                System.out.println("Scanner: Treffer \"" + title + "\" auf " + ip);
                results.add(new DeviceInfo(ip, title));
                // break stops a title that contains both keywords from being added twice.
                break;
            }
        }
    }

    /**
     * Ermittelt alle aktiven lokalen IPv4-Subnetze aus allen Netzwerk-Interfaces.
     *
     * @return Liste der gefundenen Subnetze
     */
    private List<Subnet> getSubnets() throws SocketException {
        List<Subnet> list = new ArrayList<>();
        Set<String> seenBases = new HashSet<>();

        Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();

        while (nets.hasMoreElements()) {
            NetworkInterface ni = nets.nextElement();

            // Checking isUp skips disconnected adapters, which would otherwise add subnets that
            // cannot be reached.
            if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                continue;  // inaktive, Loopback- und virtuelle Interfaces ignorieren
            }

            for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                if (ia.getAddress() instanceof Inet4Address addr) {

                    String ip = addr.getHostAddress();
                    if (ip.startsWith("127.")) {
                        continue;  // loopback ignorieren
                    }

                    int dot = ip.lastIndexOf('.');
                    // If the text has no dot at all, lastIndexOf returns -1 and the address is
                    // skipped.
                    if (dot <= 0) {
                        continue;
                    }

                    String base = ip.substring(0, dot + 1);
                    // Two interfaces in the same /24 are scanned only once; the first interface's
                    // name is kept.
                    if (seenBases.add(base)) {
                        list.add(new Subnet(base, ni.getName()));
                    }
                }
            }
        }

        return list;
    }

    /**
     * Prüft, ob ein Gerät auf der IP einen offenen Port hat.
     *
     * @param ip Ziel-IP
     * @param port Port (z. B. 80)
     * @param timeoutMs Timeout in Millisekunden
     * @return true = offen, false = geschlossen
     */
    private boolean isPortOpen(String ip, int port, int timeoutMs) {
        // try-with-resources closes the probe socket even after a successful connect.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), timeoutMs);
            return true;
        } catch (Exception ignored) {
            // Timeouts, refused connections and unresolvable addresses all count as closed.
            return false;
        }
    }

    /**
     * Versucht, den HTML-<title> der Seite auf Port 80 auszulesen.
     * Führt mehrere Versuche durch, bis ein Title gefunden wurde.
     *
     * @param ip Ziel-IP
     * @param retries Anzahl der Versuche
     * @return Title der Seite oder null
     */
    private String getTitle(String ip, int retries) {
        for (int attempt = 0; attempt < retries; attempt++) {
            String title = tryGetTitleOnce(ip);
            if (title != null) {
                return title;
            }
        }
        return null;
    }

    /**
     * Versucht einmalig, den HTML-Title der Seite auf Port 80 abzurufen.
     *
     * Schritte:
     * 1. HTTP-Verbindung zu http://<ip>/ aufbauen
     * 2. Wenn Statuscode != 200 → null
     * 3. HTML Zeile für Zeile lesen
     * 4. Nach <title> und </title> suchen
     * 5. Titelinhalt extrahieren und trimmen
     *
     * @param ip Ziel-IP
     * @return Title oder null
     */
    private String tryGetTitleOnce(String ip) {
        HttpURLConnection con = null;
        try {
            // With the multi-argument URI constructor, the host string is not parsed as part of a
            // URL text.
            URI uri = new URI("http", null, ip, 80, "/", null, null);
            URL url = uri.toURL();

            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(800);
            con.setReadTimeout(800);

            int rc = con.getResponseCode();
            // Redirects that are not followed and error pages return null, and getTitle then tries
            // again.
            if (rc != 200) {
                return null;
            }

            // The body is decoded with the platform default charset, so non-ASCII titles can be
            // garbled.
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            StringBuilder html = new StringBuilder();

            String line;
            // Lines are joined without a separator, which still allows a title that is split
            // across lines; reading stops at the first line containing </title>.
            while ((line = r.readLine()) != null) {
                html.append(line);
                if (line.toLowerCase(Locale.ROOT).contains("</title>")) {
                    break;
                }
            }

            // The indexes come from the lowercased copy but are applied to the original text; this
            // only works while lowercasing keeps the length, which holds for ASCII.
            String lower = html.toString().toLowerCase(Locale.ROOT);
            // Only a bare "<title>" matches; a tag with attributes is not found and the result is
            // null.
            int start = lower.indexOf("<title>");
            int end = lower.indexOf("</title>");

            if (start >= 0 && end > start) {
                String raw = html.toString();
                return raw.substring(start + "<title>".length(), end).trim();
            }

            return null;

        } catch (Exception e) {
            return null;
        } finally {
            // disconnect closes the response stream and the socket, whether the page was read or not.
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
