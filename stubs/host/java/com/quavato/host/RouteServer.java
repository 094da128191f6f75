/*
 * Stand-in for the app's route servers: an HTTPS server on this machine's port 443 that serves
 * /api/campaigns, /api/campaign-image/<64 hex> and /api/native/runtime from the files of a data
 * folder (campaigns.json, campaign-image/<name>, runtime.json), and 404 for anything else. The run
 * maps the route host names to 127.0.0.1 and trusts its certificate (jdk.net.hosts.file and the
 * trust store that the build writes).
 */
package com.quavato.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RouteServer {
    /**
     * The data folder that requests are answered from; a run may point it elsewhere at any time.
     */
    public static volatile Path root;
    private static HttpsServer server;

    private RouteServer() {
    }

    public static synchronized void start(Path data) throws Exception {
        root = data;
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream input = new FileInputStream(System.getProperty("route.keystore", "target/route-server.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String file = path.equals("/api/campaigns") ? "campaigns.json"
                : path.equals("/api/native/runtime") ? "runtime.json"
                : path.matches("/api/campaign-image/[0-9a-f]{64}") ? path.substring(5) : null;
            Path source = file == null || root == null ? null : root.resolve(file);
            byte[] body = source != null && Files.isRegularFile(source) ? Files.readAllBytes(source) : null;
            exchange.getResponseHeaders().set("Content-Type", file != null && file.endsWith(".json") ? "application/json" : "application/octet-stream");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                if (body != null) output.write(body);
            }
        });
        server.start();
    }
}
