/*
 * Stand-in for the spreadsheet and token services that analytics talks to, which can't be reached here:
 * an HTTP server on loopback. POST /token issues a random access token for a well-formed RS256 assertion
 * (jwt-bearer grant) signed by the key pair whose public key it is given. POST
 * /sheets/{id}/values/{range}:append accepts {"values":[[...]]} only with an issued Bearer token and keeps
 * the rows, which rows(id) hands back. GoogleSheetsAnalytics' settings point at tokenUri() and sheetsUri().
 */
package standin.sheets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SheetsStandIn implements AutoCloseable {
    private final PublicKey publicKey;
    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, List<List<String>>> sheets = new ConcurrentHashMap<>();

    public SheetsStandIn(PublicKey publicKey) throws IOException {
        this.publicKey = publicKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/token", this::token);
        server.createContext("/sheets/", this::append);
        server.start();
    }

    public String tokenUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
    }

    public String sheetsUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sheets";
    }

    /** The rows appended to sheet id so far, in order. */
    public List<List<String>> rows(String id) {
        return sheets.getOrDefault(id, List.of());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String[] jwt = form.getOrDefault("assertion", "").split("\\.");
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) || jwt.length != 3 || !signedAndCurrent(jwt)) {
            reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        // Tokens here stay valid until close, whereas Google's expire after the expires_in given
        // in the reply.
        tokens.add(token);
        reply(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }

    private boolean signedAndCurrent(String[] jwt) {
        try {
            Base64.Decoder base64 = Base64.getUrlDecoder();
            JSONObject header = new JSONObject(new String(base64.decode(jwt[0]), StandardCharsets.UTF_8));
            JSONObject claims = new JSONObject(new String(base64.decode(jwt[1]), StandardCharsets.UTF_8));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
            long now = System.currentTimeMillis() / 1000;
            // Google's token endpoint also requires aud to be its own token URL and exp to be at
            // most an hour after iat; here any non-empty aud and any later exp pass.
            return "RS256".equals(header.optString("alg")) && verifier.verify(base64.decode(jwt[2]))
                    && !claims.optString("iss").isEmpty() && !claims.optString("scope").isEmpty()
                    && !claims.optString("aud").isEmpty() && claims.optLong("iat") <= now && now < claims.optLong("exp");
        } catch (Exception e) {
            return false;
        }
    }

    private void append(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // The range segment and the query string are ignored, and rows for every range of a sheet
        // share one list; the Sheets API requires a valueInputOption parameter and writes rows
        // within the given range.
        if (!"POST".equals(exchange.getRequestMethod()) || path.length != 5 || !"values".equals(path[3]) || !path[4].endsWith(":append")) {
            reply(exchange, 404, "{}");
            return;
        }
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            reply(exchange, 401, "{}");
            return;
        }
        List<List<String>> added = new ArrayList<>();
        try {
            JSONArray values = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("values");
            for (int i = 0; i < values.length(); i++) {
                JSONArray cells = values.getJSONArray(i);
                List<String> row = new ArrayList<>();
                for (int j = 0; j < cells.length(); j++) {
                    row.add(cells.getString(j));
                }
                added.add(row);
            }
        } catch (JSONException e) {
            reply(exchange, 400, "{}");
            return;
        }
        sheets.computeIfAbsent(path[2], id -> new CopyOnWriteArrayList<>()).addAll(added);
        reply(exchange, 200, "{\"updates\":{\"updatedRows\":" + added.size() + "}}");
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
