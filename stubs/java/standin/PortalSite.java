// Stand-in for the portal's web site, which can't be had here: an HTTPS server on this machine
// (the hosts file of the test JVM points the portal's host name at 127.0.0.1) that serves the files
// of a folder by request path; a folder's path serves its index.html or index.xml.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalSite {

    // Kept in the system properties: each Robolectric sandbox loads this class anew, but the JVM
    // has one port 443.
    private static final Properties SHARED = System.getProperties();

    /**
     * Serves the folder given, starting the server on port 443 when it is not running.
     */
    public static void start(File folder) throws Exception {
        SHARED.put("standin.root", folder);
        if (SHARED.get("standin.server") != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("site.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", PortalSite::serve);
        server.start();
        SHARED.put("standin.server", server);
    }

    public static void stop() {
        HttpsServer server = (HttpsServer) SHARED.remove("standin.server");
        if (server != null) {
            server.stop(0);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        File root = (File) SHARED.get("standin.root");
        File file = new File(root, exchange.getRequestURI().getPath());
        if (file.isDirectory()) {
            File html = new File(file, "index.html");
            file = html.isFile() ? html : new File(file, "index.xml");
        }
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String name = file.getName();
        String type = name.endsWith(".xml") ? "application/rss+xml; charset=UTF-8"
                : name.endsWith(".html") ? "text/html; charset=UTF-8"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
