// Stand-in for the game's server at GoogleSDK's notifyUrl (not rebuilt here): an HTTP server on
// 127.0.0.1 that makes orders (POST <notifyUrl>google) and checks receipts against them
// (POST <notifyUrl>notify/google).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    private final Set<String> orders = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    /**
     * Starts on a free port and gives the notifyUrl to hand to GoogleSDK.init.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/google", exchange -> {
            read(exchange);
            answer(exchange, createOrder());
        });
        server.createContext("/notify/google", exchange -> answer(exchange, verify(read(exchange))));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private String createOrder() {
        String orderId = UUID.randomUUID().toString();
        orders.add(orderId);
        return "{\"code\":0,\"data\":\"" + orderId + "\"}";
    }

    /**
     * code 0 when the receipt's developerPayload (Base64 of JSON) names one of this server's
     * orders, 10 otherwise.
     */
    private String verify(String body) {
        try {
            JSONObject receipt = new JSONObject(new JSONObject(body).getString("signtureData"));
            String payload = new String(Base64.getMimeDecoder().decode(receipt.getString("developerPayload")), "utf-8");
            if (orders.contains(new JSONObject(payload).getString("orderid"))) {
                return "{\"code\":0}";
            }
        } catch (JSONException | IllegalArgumentException | IOException e) {
            // an unreadable receipt names no order
        }
        return "{\"code\":10}";
    }

    private static String read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(out);
        }
        return out.toString("utf-8");
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes("utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
