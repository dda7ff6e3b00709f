/*
 * Stand-in for the game data CDN, which cannot be reached here: a static file server over HTTPS
 * on localhost (the JDK's HttpsServer) with a test certificate for localhost (localhost.p12 beside
 * this file). It serves the files of one folder, answers "Range: bytes=N-" with 206 and a
 * Content-Range, and records each range it was asked for.
 */
package cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class CdnServer implements AutoCloseable {
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** The Range headers of the requests, in order. */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    private final Path root;
    private final HttpsServer server;

    public CdnServer(Path root) throws Exception {
        this.root = root;
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(certificate(), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::serve);
        server.start();
    }

    public URL url(String file) throws IOException {
        return new URL("https://localhost:" + server.getAddress().getPort() + "/" + file);
    }

    /** Sockets for a client that trusts this server's certificate. */
    public static SSLSocketFactory trustingClient() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("cdn", certificate().getCertificate("cdn"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    private static KeyStore certificate() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/cdn/localhost.p12"))) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            int from = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                ranges.add(range);
                // Only the open-ended form bytes=N- is read here; the bounded, suffix and multiple
                // ranges that HTTP also allows are not handled as such.
                from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
                if (from >= body.length) {
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            // A range starting at byte 0 gets 200 here, with the Content-Range header still set,
            // whereas an HTTP server that honours a satisfiable range answers it with 206.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
