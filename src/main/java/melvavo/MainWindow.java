package melvavo;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.net.URI;
import java.util.List;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * Main window that lists scan hits as round buttons; each button opens the device's web page in
 * the default browser.
 */
public class MainWindow extends JFrame {
    private DefaultTableModel tableModel;

    /**
     * Hauptfenster:
     * - Baut die GUI auf
     * - Enthält das Geräte-Panel und die Statuszeile
     * - Startet beim Öffnen sofort einen Netzwerk-Scan
     */
    public MainWindow() {
        initComponents();								// GUI-Komponenten aufbauen
        setSize(1024, 768);								// Fenstergröße setzen
        setLocationRelativeTo(null);					// Fenster mittig positionieren
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);	// Programm beim Schließen beenden
        // The scan starts last so that devicesPanel and statusLabel already exist when the
        // worker's done() uses them.
        startScan();									// Netzwerk-Scan sofort starten
    }

    /**
     * Startet das Programm: erzeugt das Hauptfenster im Swing-Event-Thread und zeigt es an.
     */
    public static void main(String[] args) {
        java.awt.EventQueue.invokeLater(() -> new MainWindow().setVisible(true));
    }

    /**
     * Füllt das Geräte-Panel mit einem runden Button je gefundenem Gerät.
     * Wurde kein Gerät gefunden, wird stattdessen ein Hinweistext angezeigt.
     */
    private void fillDeviceButtons(List<DeviceInfo> devices) {
        // Called from done() on the event thread, so changing components here is allowed; every
        // call replaces the whole previous result.
        devicesPanel.removeAll();							// vorherige Geräte-Buttons entfernen

        if (devices.isEmpty()) {								// wenn keine Geräte gefunden → Hinweis anzeigen
            JLabel noDevices = new JLabel(												// Fehlermeldung direkt im devicesPanel anzeigen
                    "<html>"
                    + "<div style='width:160px;'>"
                    + "Sorry, no Velobox or SmartCube found."
                    + " Please check whether the Velobox is powered on and connected to your network or your PC."
                    + "</div>"
                    + "</html>"
            );
            devicesPanel.add(noDevices);					// Label hinzufügen
        } else {											// Buttons für jede Velobox anlegen
            // Title plus IP keeps the tooltips of devices with the same title apart.
            for (DeviceInfo d : devices) {					// mehrere Veloboxes können identische Namen haben. Daher nach Titel und Geräteadresse unterscheidbar
                String label = d.getTitle() + "  (" + d.getIp() + ")";
                // The icon is loaded and scaled again for each device; 120x120 matches the fixed
                // button size set below.
                ImageIcon rawIcon = new ImageIcon(getClass().getResource("/melvavo/images/velobox.png"));
                Image scaled = rawIcon.getImage().getScaledInstance(120,120,Image.SCALE_SMOOTH);
                ImageIcon icon = new ImageIcon(scaled);
                RoundButton btn = new RoundButton(icon, 250);			// runder Geräte-Button
                btn.setToolTipText(label);												// Tooltip zeigt den vollständigen Namen
                btn.setPreferredSize(new Dimension(120, 120));							// Größe aller Buttons gleich halten
                btn.setMaximumSize(new Dimension(120, 120));
                btn.setMinimumSize(new Dimension(120, 120));
                btn.setBorderPainted(false);											// keine Standardumrandung
                btn.setFocusPainted(false);												// kein Fokus-Rahmen
                btn.setContentAreaFilled(false);										// hintergrund transparent
                btn.setOpaque(false);													// Swing-Lookverbessern
                // The lambda captures d, so each button opens the IP of its own device.
                btn.addActionListener(e -> openInBrowser(d.getIp()));
                btn.setMargin(new Insets(5, 10, 5, 10));
                btn.setFocusable(false);
                devicesPanel.add(btn);
                // In a left-aligned FlowLayout this strut adds 5 pixels of horizontal gap between
                // buttons, not vertical space.
                devicesPanel.add(Box.createVerticalStrut(5));
            }
        }

        // Without revalidate the panel keeps its old layout after removeAll and add, and new
        // children stay invisible until the next resize.
        devicesPanel.revalidate();						// Panel neu berechnen → neue Buttons/Label anzeigen
        devicesPanel.repaint();							// Panel neu zeichnen
    }

    /**
     * Öffnet die Weboberfläche der ausgewählten Velobox in einem Browserfenster.
     * @param ip IP-Adresse der Velobox.
     */
    private void openInBrowser(String ip) {
        // Desktop.getDesktop() and browse() throw on platforms without desktop or browse support;
        // every failure ends up in this single dialog.
        try {
            // Standard-HTTP-Seite öffnen (Port 80). Leicht anpassbar.
            String url = "http://" + ip + "/";

            // Open the standard browser.
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(
                    this,
                    "Could not open browser",
                    "Error",
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }
    /**
     * Startet einen SwingWorker, der im Hintergrund den Netzwerk-Scanner ausführt,
     * damit die GUI nicht blockiert wird (UI-Responsiveness bleibt erhalten).
     * Nach Abschluss wird die Ergebnisliste an fillDeviceButtons übergeben
     * und die Statusleiste aktualisiert.
     */
    private void startScan() {
        statusLabel.setText("Scan network");

        // The scan can take up to about three minutes, so it runs off the event thread; done() is
        // called back on the event thread.
        SwingWorker<List<DeviceInfo>, Void> worker = new SwingWorker<>() {
            @Override
            protected List<DeviceInfo> doInBackground() throws Exception {
                NetworkScanner scanner = new NetworkScanner();  	// Netzwerkscan im Hintergrund ausführen (blockiert GUI nicht)
                return scanner.scan();
            }

            @Override
            protected void done() {
                try {
                    // get() throws ExecutionException if scan() failed, for example when no subnet
                    // was found, so that case shows the error status.
                    List<DeviceInfo> devices = get();
                    System.out.println("GUI: Scan liefert " + devices.size() + " Velobox(n)");
                    fillDeviceButtons(devices);		 					// Geräte-Buttons erzeugen und hinzufügen
                    statusLabel.setText("Found Veloboxes: " + devices.size());
                } catch (Exception ex) {							// Falls Fehler im DoInBackground-Thread auftreten
                    statusLabel.setText("Scaning error");
                    ex.printStackTrace();
                }
            }
        };
        worker.execute();
    }

    private JPanel devicesPanel;
    private JLabel statusLabel;
    private JLabel background;

    /**
     * Erstellt alle GUI-Komponenten des Hauptfensters, legt Layout und Größen fest
     * und setzt nur das statische Layout zusammen – keinerlei Monitoring.
     */
    private void initComponents() {

        devicesPanel = new javax.swing.JPanel();
        statusLabel = new javax.swing.JLabel();
        background = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Search for Veloboxes in the local network");
        // AbsoluteLayout positions each child by x, y, width and height, and paint order follows
        // add order, so background is added last to stay behind the others.
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        devicesPanel.setBackground(new java.awt.Color(255, 255, 255));
        devicesPanel.setMaximumSize(new java.awt.Dimension(300, 600));
        devicesPanel.setMinimumSize(new java.awt.Dimension(300, 600));
        devicesPanel.setOpaque(false);
        devicesPanel.setPreferredSize(new java.awt.Dimension(300, 600));
        devicesPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        // The constraints give 210x540, which overrides the 300x600 size hints for the actual
        // bounds.
        getContentPane().add(devicesPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(70, 90, 210, 540));

        statusLabel.setBackground(new java.awt.Color(255, 255, 255));
        // The text is white on a non-opaque label, so it is only readable over the background
        // image.
        statusLabel.setForeground(new java.awt.Color(255, 255, 255));
        statusLabel.setText("Ready for scanning");
        getContentPane().add(statusLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 650, 1010, 30));

        background.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melvavo/images/background.png"))); // NOI18N
        // A width of -1 lets the image decide the width, and the height is fixed at 690.
        getContentPane().add(background, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, -1, 690));

        // pack() sizes the window to fit its content, but the constructor's setSize(1024, 768)
        // runs afterwards and wins.
        pack();
    }
}
