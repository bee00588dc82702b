/*
 * Stand-in for the provider's PIN panel (a server that can't be had here), served by StandInServer
 * under /cairns/barrier/. It is a purchase check: every PIN is answered as not valid unless a test's
 * own call to register() has recorded it as paid. Requests are the form field "data" holding the
 * Base64 of a JSON object; every string of an answer is Base64 text.
 */
package app.openconnect.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinPanel implements HttpHandler {
    private static final String REFUSAL = "Invalid Pin, Please contact your provider";
    private static final Map<String, JSONObject> paid = new ConcurrentHashMap<>();
    private static final Map<String, String> inUseBy = new ConcurrentHashMap<>();
    private static final Map<String, Integer> verifications = new ConcurrentHashMap<>();

    // Records a paid PIN: its expiry day, re-check interval in minutes and gateways ("host:port").
    public static void register(String pin, LocalDate expiry, String servicetime, String... gateways) throws Exception {
        JSONArray servers = new JSONArray();
        for (String gateway : gateways) {
            servers.put(new JSONObject().put("serverip", gateway).put("ca_cert", read("stubs/ca.pem"))
                    .put("client_cert", read("stubs/client.pem")).put("private_cert", read("stubs/client.key")));
        }
        paid.put(pin, new JSONObject().put("expirydate", expiry.toString()).put("servicetime", servicetime).put("servers", servers.toString()));
    }
    public static void revoke(String pin) {
        paid.remove(pin);
    }
    // The device that reported the PIN in use, or null.
    public static String inUseBy(String pin) {
        return inUseBy.get(pin);
    }
    public static int verifications(String pin) {
        return verifications.getOrDefault(pin, 0);
    }
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject request = new JSONObject(new String(Base64.getMimeDecoder().decode(StandInServer.params(form).get("data")), StandardCharsets.UTF_8));
        String pin = request.getString("pin");
        JSONObject details = paid.get(pin);
        JSONObject answer = new JSONObject();
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/verifypin")) {
            verifications.merge(pin, 1, Integer::sum);
            answer.put("authenticated", base64(details == null ? REFUSAL : "Authenticated"));
            if (details != null) {
                LocalDate expiry = LocalDate.parse(details.getString("expirydate"));
                long daysLeft = Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), expiry));
                answer.put("expirydate", base64(expiry.toString())).put("diffdays", base64(String.valueOf(daysLeft)))
                        .put("servicetime", base64(details.getString("servicetime"))).put("servers", base64(details.getString("servers")));
            }
        } else if (path.endsWith("/updateinuse")) {
            if (details != null) {
                inUseBy.put(pin, request.getString("unique_no"));
            }
            answer.put("result", base64(details == null ? REFUSAL : "Success"));
        } else {
            StandInServer.send(exchange, 404, "{}");
            return;
        }
        StandInServer.send(exchange, 200, answer.toString());
    }
    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }
}
