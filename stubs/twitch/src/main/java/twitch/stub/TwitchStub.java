// Stand-in for Twitch: its OAuth server (id.twitch.tv), Helix API (api.twitch.tv), emote and badge CDN
// (static-cdn.jtvnw.net) and chat (irc-ws.chat.twitch.tv), for one registered app and one streamer.
// It serves TLS on port 443 of loopback addresses, which its hosts file gives Twitch's host names, with
// a self-signed certificate for them; the game's JVM takes the hosts file and the truststore.
// Console: "say <viewer> <text>" sends a viewer's chat line, "ping" pings the chat clients.
package twitch.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwitchStub {
    static final Logger LOGGER = LoggerFactory.getLogger(TwitchStub.class);
    static final String WEB_ADDRESS = "127.0.0.2";
    static final String CHAT_ADDRESS = "127.0.0.3";
    private static final String PASSWORD = "changeit";
    private static final String[] COLORS = { "#FF0000", "#0000FF", "#008000", "#B22222", "#FF7F50", "#9ACD32", "#FF4500" };

    final String clientId;
    final String clientSecret;
    final JSONObject data;
    final JSONObject streamer;
    /** Users by login, from the data file, and viewers as they first chat */
    final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** Authorization codes, access tokens and refresh tokens, each to the login it is for ("" for the app) */
    final Map<String, String> codes = new ConcurrentHashMap<>();
    final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** What the stand-in has been asked and told: "GET /helix/users", "JOIN #login", "PONG ..." */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final WebServer web;
    private final ChatServer chat;

    private TwitchStub(Path tls, String clientId, String clientSecret, String streamer) throws Exception {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        try (InputStream in = TwitchStub.class.getResourceAsStream("/twitch.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        data.getJSONArray("users").forEach(user -> users.put(((JSONObject) user).getString("login"), (JSONObject) user));
        this.streamer = user(streamer);

        SSLContext ssl = sslContext(tls);
        web = new WebServer(this, new InetSocketAddress(WEB_ADDRESS, 443), ssl);
        chat = new ChatServer(this, new InetSocketAddress(CHAT_ADDRESS, 443), ssl);
        chat.start();
        LOGGER.info("Twitch stand-in for app {} and streamer {} on {} and {}", clientId, streamer, WEB_ADDRESS, CHAT_ADDRESS);
    }

    public static TwitchStub start(Path tls, String clientId, String clientSecret, String streamer) throws Exception {
        return new TwitchStub(tls, clientId, clientSecret, streamer);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: TwitchStub <tls-dir> <client-id> <client-secret> <streamer>");
            System.exit(2);
        }
        TwitchStub twitch = start(Path.of(args[0]), args[1], args[2], args[3]);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            String[] words = line.trim().split(" ", 3);
            if (words[0].equals("say") && words.length == 3) {
                twitch.say(words[1], words[2]);
            } else if (words[0].equals("ping")) {
                twitch.ping();
            } else if (!words[0].isEmpty()) {
                System.out.println("say <viewer> <text> | ping");
            }
        }
        twitch.stop();
    }

    /** A viewer's chat line, sent to the clients that joined the streamer's channel */
    public void say(String viewer, String text) {
        chat.relay(user(viewer.toLowerCase()), text);
    }

    public void ping() {
        chat.broadcast("PING :tmi.twitch.tv");
    }

    public void stop() throws InterruptedException {
        web.stop();
        chat.stop();
    }

    /** The user with this login; one not in the data file is made, with a colour from Twitch's defaults */
    JSONObject user(String login) {
        return users.computeIfAbsent(login, name -> new JSONObject()
                .put("id", String.valueOf(Math.abs(name.hashCode())))
                .put("login", name)
                .put("display_name", name)
                .put("color", COLORS[Math.abs(name.hashCode()) % COLORS.length])
                .put("badges", ""));
    }

    /** Issues a new access and refresh token pair for the login */
    JSONObject issueTokens(String login) {
        String accessToken = newToken();
        String refreshToken = newToken();
        accessTokens.put(accessToken, login);
        refreshTokens.put(refreshToken, login);
        return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken)
                .put("expires_in", 14400).put("token_type", "bearer");
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 30);
    }

    /**
     * Makes the stand-in's certificate for Twitch's four host names (keystore.p12), a truststore that
     * holds it (truststore.p12) and a hosts file giving those names and localhost their addresses.
     */
    static void prepare(Path tls) throws IOException, InterruptedException {
        Files.createDirectories(tls);
        Files.writeString(tls.resolve("hosts"), "127.0.0.1 localhost\n"
                + WEB_ADDRESS + " id.twitch.tv api.twitch.tv static-cdn.jtvnw.net\n"
                + CHAT_ADDRESS + " irc-ws.chat.twitch.tv\n");
        if (Files.exists(tls.resolve("truststore.p12"))) {
            return;
        }
        keytool(tls, "-genkeypair", "-alias", "twitch", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=twitch.tv", "-ext", "SAN=dns:id.twitch.tv,dns:api.twitch.tv,dns:static-cdn.jtvnw.net,dns:irc-ws.chat.twitch.tv",
                "-keystore", "keystore.p12", "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool(tls, "-exportcert", "-rfc", "-alias", "twitch", "-keystore", "keystore.p12", "-storepass", PASSWORD, "-file", "twitch.crt");
        keytool(tls, "-importcert", "-noprompt", "-alias", "twitch", "-file", "twitch.crt",
                "-keystore", "truststore.p12", "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    private static void keytool(Path dir, String... args) throws IOException, InterruptedException {
        ProcessBuilder keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        keytool.command().addAll(List.of(args));
        if (keytool.directory(dir.toFile()).inheritIO().start().waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed");
        }
    }

    private static SSLContext sslContext(Path tls) throws Exception {
        prepare(tls);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(tls.resolve("keystore.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        return ssl;
    }
}
