package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The stand-in firmware server: replaces the maker's server that OtauManager downloads images and
 * key files from (https://otau.example/firmware/NAME). It serves the files in stubs/firmware/ by
 * the last segment of the request's path (404 for a missing one) over TLS, with a certificate for
 * otau.example that keytool makes for this run. start() makes the JVM's HTTPS proxy settings point
 * at its loopback port, where it answers each CONNECT itself, and makes HTTPS connections trust
 * that certificate.
 */
public class FirmwareServer {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static SSLContext context;

    private final ServerSocket proxy;
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    private FirmwareServer(ServerSocket proxy) {
        this.proxy = proxy;
    }

    public static FirmwareServer start() throws Exception {
        if (context == null) {
            context = tlsContext();
        }
        final FirmwareServer server = new FirmwareServer(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
        Thread accept = new Thread(() -> {
            while (!server.proxy.isClosed()) {
                try {
                    final Socket socket = server.proxy.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    // Closed by stop().
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.proxy.getLocalPort()));
        return server;
    }

    public void stop() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        try {
            proxy.close();
        } catch (IOException e) {
            // Already closed.
        }
    }

    /** A key pair and certificate for otau.example, both the server's identity and the clients' trust. */
    private static SSLContext tlsContext() throws Exception {
        File store = File.createTempFile("otau", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "otau", "-keyalg", "RSA", "-dname", "CN=otau.example", "-ext", "SAN=dns:otau.example",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }

    /** Answers the CONNECT, then the one GET that comes through the tunnel over TLS. */
    private static void serve(Socket socket) {
        try (Socket plain = socket) {
            readHead(plain.getInputStream());
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            plain.getOutputStream().flush();
            try (SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(plain, null, plain.getPort(), false)) {
                tls.setUseClientMode(false);
                String path = readHead(tls.getInputStream()).split(" ")[1];
                File file = new File("stubs/firmware", path.substring(path.lastIndexOf('/') + 1));
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                OutputStream out = tls.getOutputStream();
                out.write(((file.isFile() ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    /** The request's head up to its blank line, read a byte at a time so nothing after it is taken. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("closed");
            }
            head.write(b);
        }
        return head.toString(StandardCharsets.US_ASCII);
    }
}
