/*
 * Stand-in for the servers the app reaches over HTTPS, which can't be had here: one server on
 * 127.0.0.1:443 (the hosts file maps dns.google and the panel host names to it) serving the
 * DNS-over-HTTPS JSON API at /resolve and the provider's PIN panel (PinPanel) at /cairns/barrier/.
 * Its certificate, for dns.google and 127.0.0.1, comes from the stand-in CA in stubs/.
 */
package app.openconnect.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class StandInServer {
    private static HttpsServer server;
    // Names a test has taken out of DNS: the lookup answers them with no Answer section.
    public static final Set<String> removed = ConcurrentHashMap.newKeySet();

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context()));
        server.createContext("/resolve", StandInServer::resolve);
        server.createContext("/cairns/barrier/", new PinPanel());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }
    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }
    // The stand-ins' TLS: the stand-in certificate, trusting the stand-in CA for client certificates.
    static SSLContext context() throws Exception {
        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("stubs/server.p12"), password);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(new FileInputStream("stubs/truststore.p12"), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }
    // GET /resolve?name=&type=A: the A record of the name as this machine resolves it; Status 3 when unknown.
    private static void resolve(HttpExchange exchange) throws IOException {
        String name = params(exchange.getRequestURI().getRawQuery()).get("name");
        String answer;
        try {
            if (removed.contains(name)) {
                throw new UnknownHostException(name);
            }
            String address = InetAddress.getByName(name).getHostAddress();
            // In this stub the requested type is ignored and the TTL is fixed at 300. The
            // dns.google JSON API answers with the requested type and the record's own TTL.
            answer = "{\"Status\":0,\"Answer\":[{\"name\":" + JSONObject.quote(name + ".") + ",\"type\":1,\"TTL\":300,\"data\":\"" + address + "\"}]}";
        } catch (UnknownHostException e) {
            answer = "{\"Status\":3}";
        }
        send(exchange, 200, answer);
    }
    static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : (encoded == null ? "" : encoded).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
