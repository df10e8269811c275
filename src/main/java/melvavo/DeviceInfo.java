package melvavo;

/**
 * Ein beim Scan gefundenes Gerät: IP-Adresse und HTML-Title seiner Seite.
 */
public class DeviceInfo {
    private final String ip;     // IP-Adresse des Geräts
    private final String title;  // HTML-Title der Seite auf Port 80

    /**
     * Both values are stored as given, without checks, and cannot change afterwards.
     */
    public DeviceInfo(String ip, String title) {
        this.ip = ip;
        this.title = title;
    }

    public String getIp() {
        return ip;
    }

    public String getTitle() {
        return title;
    }
}
