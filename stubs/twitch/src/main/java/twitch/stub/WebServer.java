// Stand-in for Twitch's web hosts: the OAuth server (id.twitch.tv), the Helix API (api.twitch.tv) and
// the emote and badge CDN (static-cdn.jtvnw.net), served by one HTTPS server.
package twitch.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

class WebServer {
    private final TwitchStub twitch;
    private final HttpsServer server;

    WebServer(TwitchStub twitch, InetSocketAddress address, SSLContext ssl) throws IOException {
        this.twitch = twitch;
        // One server answers for all three Twitch hosts and ignores the Host header, so any path
        // works on any of the names.
        server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        if (exchange.getRequestMethod().equals("POST")) {
            params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String request = exchange.getRequestMethod() + " " + path + (params.containsKey("grant_type") ? " " + params.get("grant_type") : "");
        twitch.requests.add(request);
        TwitchStub.LOGGER.info(request);
        try {
            if (path.equals("/oauth2/token") && exchange.getRequestMethod().equals("POST")) {
                token(exchange, params);
            } else if (path.equals("/oauth2/authorize")) {
                authorize(exchange, params);
            } else if (path.startsWith("/helix/")) {
                helix(exchange, path, params);
            } else if (path.matches("/emoticons/v2/[^/]+/static/light/1\\.0") && twitch.data.getJSONObject("emotes").toMap().containsValue(path.split("/")[3])) {
                image(exchange, 28);
            } else if (path.matches("/badges/v1/[0-9a-f-]+/1")) {
                // Any UUID gets an image here, including one that no badge list gave out, where
                // the CDN would answer 404.
                image(exchange, 18);
            } else {
                send(exchange, 404, error(404, "Not Found"));
            }
        } catch (RuntimeException e) {
            TwitchStub.LOGGER.error("Failed {}", request, e);
            send(exchange, 500, error(500, String.valueOf(e)));
        }
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (!twitch.clientId.equals(params.get("client_id")) || !twitch.clientSecret.equals(params.get("client_secret"))) {
            send(exchange, 403, error(403, "invalid client secret"));
            return;
        }
        switch (String.valueOf(params.get("grant_type"))) {
            case "client_credentials" -> {
                String token = TwitchStub.newToken();
                twitch.accessTokens.put(token, "");
                // App tokens always get the same fixed expires_in value, and no token here ever
                // expires.
                send(exchange, 200, new JSONObject().put("access_token", token).put("expires_in", 5000000).put("token_type", "bearer"));
            }
            case "authorization_code" -> {
                String login = twitch.codes.remove(String.valueOf(params.get("code")));
                if (login == null) {
                    send(exchange, 400, error(400, "Invalid authorization code"));
                } else {
                    send(exchange, 200, twitch.issueTokens(login));
                }
            }
            case "refresh_token" -> {
                String login = twitch.refreshTokens.remove(String.valueOf(params.get("refresh_token")));
                if (login == null) {
                    send(exchange, 401, error(401, "Invalid refresh token"));
                } else {
                    send(exchange, 200, twitch.issueTokens(login));
                }
            }
            default -> send(exchange, 400, error(400, "unsupported grant type"));
        }
    }

    /** The browser's part: the streamer signs in and is sent back to the app with a new code */
    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (!twitch.clientId.equals(params.get("client_id")) || params.get("redirect_uri") == null) {
            send(exchange, 400, error(400, "invalid client"));
            return;
        }
        String code = TwitchStub.newToken();
        twitch.codes.put(code, twitch.streamer.getString("login"));
        // Only code and scope are sent back: the state parameter is dropped, and redirect_uri is
        // not checked against the app's registered ones, unlike Twitch.
        exchange.getResponseHeaders().set("Location", params.get("redirect_uri") + "?code=" + code + "&scope=" + URLEncoder.encode(params.getOrDefault("scope", ""), StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void helix(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String login = authorization.startsWith("Bearer ") ? twitch.accessTokens.get(authorization.substring(7)) : null;
        if (login == null || !twitch.clientId.equals(exchange.getRequestHeaders().getFirst("Client-Id"))) {
            send(exchange, 401, error(401, "Invalid OAuth token"));
            return;
        }
        JSONArray data = new JSONArray();
        switch (path) {
            case "/helix/users" -> {
                // Only a single login is looked up and ids are not accepted; Twitch takes up to
                // 100 login and id values and returns more fields, such as profile_image_url.
                JSONObject user = params.containsKey("login") ? twitch.users.get(params.get("login")) : twitch.users.get(login);
                if (user != null) {
                    data.put(new JSONObject().put("id", user.getString("id")).put("login", user.getString("login"))
                            .put("display_name", user.getString("display_name")));
                }
            }
            case "/helix/chat/badges/global" -> data = badges(twitch.data.getJSONObject("global_badges"));
            case "/helix/chat/badges" -> {
                if (twitch.streamer.getString("id").equals(params.get("broadcaster_id"))) {
                    data = badges(twitch.data.getJSONObject("channel_badges"));
                }
            }
            default -> {
                send(exchange, 404, error(404, "Not Found"));
                return;
            }
        }
        send(exchange, 200, new JSONObject().put("data", data));
    }

    /** Badge sets as Helix gives them, each version with its image on the CDN */
    private JSONArray badges(JSONObject sets) {
        JSONArray data = new JSONArray();
        for (String setId : sets.keySet()) {
            JSONArray versions = new JSONArray();
            for (Object version : sets.getJSONArray(setId)) {
                UUID image = UUID.nameUUIDFromBytes((setId + "/" + version).getBytes(StandardCharsets.UTF_8));
                versions.put(new JSONObject().put("id", version)
                        .put("image_url_1x", "https://static-cdn.jtvnw.net/badges/v1/" + image + "/1"));
            }
            data.put(new JSONObject().put("set_id", setId).put("versions", versions));
        }
        return data;
    }

    /** A blank square PNG of the given size */
    private void image(HttpExchange exchange, int size) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Every emote and badge image is a fully transparent square, not real artwork.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream body = exchange.getResponseBody()) {
            png.writeTo(body);
        }
    }

    private static JSONObject error(int status, String message) {
        return new JSONObject().put("status", status).put("message", message);
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String param : query.split("&")) {
                String[] keyValue = param.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
