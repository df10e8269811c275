/*
 * Runs the program through its main entry and checks its Swing window against devices started as
 * separate processes that serve a page on port 80. Each test starts its devices, then calls
 * startAndScan, and reads the window's component tree through find and status. Because the scan
 * and the dialogs finish on other threads, showing and await poll until a result appears. The
 * devices list is filled by startDevice and drained by tearDown, which kills each process.
 */
package melvavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs on the stand-in LAN (stubs/lan/bin/java, Surefire's jvm): the devices are stubs/lan/Device.java.
 */
class MainWindowTest {
    private final List<Process> devices = new ArrayList<>();

    @AfterEach
    void tearDown() throws InterruptedException {
        // Disposing every window keeps showing() in the next test from returning this test's
        // window or dialog, since a disposed window no longer counts as showing.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
        for (Process device : devices) {
            device.destroy();
            device.waitFor();   // frees the address for the next test's device
        }
    }

    @Test
    void scanShowsOneRoundButtonPerMatchingDevice() throws Exception {
        startDevice("192.168.77.10", "Velobox Garage");
        startDevice("192.168.77.11", "SMARTCUBE lab");
        // The printer's title matches neither name, so it must be left out of both the count and
        // the buttons.
        startDevice("192.168.77.12", "Printer");

        MainWindow window = startAndScan();

        assertEquals("Found Veloboxes: 2", status(window));
        Set<String> tooltips = find(window, RoundButton.class).stream()
                .map(RoundButton::getToolTipText).collect(Collectors.toSet());
        // Each tooltip is the page title, then two spaces, then the address in parentheses.
        assertEquals(Set.of("Velobox Garage  (192.168.77.10)", "SMARTCUBE lab  (192.168.77.11)"), tooltips);
    }

    @Test
    void noDeviceShowsHint() throws Exception {
        MainWindow window = startAndScan();

        assertEquals("Found Veloboxes: 0", status(window));
        assertTrue(find(window, JLabel.class).stream()
                .anyMatch(l -> l.getText().contains("Sorry, no Velobox or SmartCube found")));
    }

    @Test
    void clickOnDeviceOpensBrowserOrShowsError() throws Exception {
        startDevice("192.168.77.10", "Velobox Garage");
        RoundButton button = find(startAndScan(), RoundButton.class).get(0);

        // A real mouse click in the button's middle, inside its round shape.
        Point p = button.getLocationOnScreen();
        Robot robot = new Robot();
        robot.mouseMove(p.x + button.getWidth() / 2, p.y + button.getHeight() / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);

        // Plain Xvfb has no browser for Java to call, so the error dialog comes up.
        JDialog dialog = showing(JDialog.class);
        assertEquals("Could not open browser", find(dialog, JOptionPane.class).get(0).getMessage());
        dialog.dispose();
    }

    private void startDevice(String ip, String title) throws Exception {
        // Launches the device with the same java command as this JVM, so the device source file
        // runs on the same runtime.
        String java = ProcessHandle.current().info().command().orElseThrow();
        devices.add(new ProcessBuilder(java, "stubs/lan/Device.java", ip, title)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start());
        // Returns once port 80 at the address accepts a connection. Each failed try costs up to
        // 200 ms of connect timeout plus await's 100 ms sleep.
        await(() -> {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(ip, 80), 200);
                return true;
            } catch (Exception e) {
                return null;
            }
        });
    }

    /** Starts the program as its main does and waits until the scan has ended. */
    private static MainWindow startAndScan() throws Exception {
        MainWindow.main(new String[0]);
        MainWindow window = showing(MainWindow.class);
        // A status starting with Found marks the end of the scan. Until then the check yields
        // null, and await keeps polling.
        await(() -> status(window).startsWith("Found") ? true : null);
        return window;
    }

    private static String status(MainWindow window) {
        // Takes the first label beginning with Found or Scan. It gives an empty string while none
        // exists, which startAndScan treats as not finished.
        return find(window, JLabel.class).stream().map(JLabel::getText)
                .filter(t -> t.startsWith("Found") || t.startsWith("Scan"))
                .findFirst().orElse("");
    }

    private static <T extends Window> T showing(Class<T> type) throws Exception {
        return await(() -> Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing())
                .map(type::cast).findFirst().orElse(null));
    }

    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            // Depth-first search in which a matching component that is also a container is both
            // added and searched. This is how a JOptionPane nested in a dialog's panes is reached.
            if (c instanceof Container child) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    private static <T> T await(Callable<T> check) throws Exception {
        // Makes at most 600 tries with 100 ms sleeps, about 60 seconds plus time spent in the
        // checks, before failing. Null means try again, so null can never be a real result.
        for (int i = 0; i < 600; i++) {
            T result = check.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
