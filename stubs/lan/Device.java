// Stand-in for a device on the LAN (a Velobox, a SmartCube, a printer): serves, on ADDRESS port 80,
// an HTML page whose <title> is TITLE. Run: java stubs/lan/Device.java ADDRESS TITLE
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Device {
    public static void main(String[] args) throws Exception {
        byte[] page = ("<html><head><title>" + args[1] + "</title></head><body>" + args[1] + "</body></html>\n")
                .getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(args[0], 80), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        server.start();
    }
}
