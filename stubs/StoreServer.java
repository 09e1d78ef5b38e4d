import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's HTTPS servers: the catalog and its assets (apps.primary.example), the
 * official release feed, its APKs and mirrors (apps.vendor.example, ru-dl./ir-dl./eu-dl./cdn.), the
 * update registry (apps.example) and the owner QA channel (updates.example). Serves GET/HEAD of
 * ROOT/HOST/PATH (HOST = Host header without port), 404 for anything else it lacks, and an open
 * "Range: bytes=N-" as 206 with Content-Range and Content-Length. No authentication.
 * Run: java stubs/StoreServer.java ROOT [PORT]   (default port 443; from the project dir)
 * Key store: -Dstub.keystore=... (default stubs/tls/server.p12), password changeit.
 */
public final class StoreServer implements Closeable {
    private static final Pattern OPEN_RANGE = Pattern.compile("bytes=(\\d+)-");

    private final Path root;
    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "StoreServer");
        t.setDaemon(true);
        return t;
    });

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/StoreServer.java ROOT [PORT]");
            System.exit(2);
        }
        StoreServer s = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("StoreServer: https port " + s.server.getAddress().getPort() + ", root " + s.root);
    }

    /** Binds the loopback interface; throws java.net.BindException if the port is taken. */
    public static StoreServer start(Path root, int port) throws Exception {
        return new StoreServer(root.toAbsolutePath().normalize(), port);
    }

    private StoreServer(Path root, int port) throws Exception {
        this.root = root;
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("stub.keystore", "stubs/tls/server.p12")))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        // Default provider on purpose: under Robolectric that is Conscrypt, and pinning SunJSSE there
        // kills the handshake thread and the client hangs.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    @Override public void close() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            boolean head = method.equals("HEAD");
            if (!head && !method.equals("GET")) { ex.sendResponseHeaders(405, -1); return; }
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            Path base = root.resolve(host).normalize();
            Path file = base.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            if (!base.startsWith(root) || base.equals(root) || !file.startsWith(base) || !Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            long size = Files.size(file), from = 0;
            int status = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : OPEN_RANGE.matcher(range.trim());
            if (m != null && m.matches()) {
                from = Long.parseLong(m.group(1));
                if (from >= size) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
            }
            long length = size - from;
            String name = file.getFileName().toString();
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                    : name.endsWith(".png") ? "image/png" : name.endsWith(".apk")
                    ? "application/vnd.android.package-archive" : "application/octet-stream");
            if (head || length == 0) { // -1 = no body; a HEAD's Content-Length is set by hand
                ex.getResponseHeaders().set("Content-Length", Long.toString(length));
                ex.sendResponseHeaders(status, -1);
                return;
            }
            ex.sendResponseHeaders(status, length); // > 0: fixed Content-Length (0 would mean chunked)
            try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
                in.skipNBytes(from);
                in.transferTo(out);
            }
        }
    }
}
