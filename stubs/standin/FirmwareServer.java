package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The stand-in firmware server: replaces the maker's server that OtauManager downloads images and
 * key files from (http://otau.example/firmware/NAME). It serves the files in stubs/firmware/ by
 * the last segment of the request's path (404 for a missing one) on a loopback port, and start()
 * makes the JVM's HTTP proxy settings point at it, so every http URL lands here.
 */
public class FirmwareServer {
    private final HttpServer server;

    private FirmwareServer(HttpServer server) {
        this.server = server;
    }

    public static FirmwareServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File("stubs/firmware", path.substring(path.lastIndexOf('/') + 1));
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return new FirmwareServer(server);
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
