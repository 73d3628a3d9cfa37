// Stand-in for Twitch chat (irc-ws.chat.twitch.tv): IRC lines over a secure WebSocket. It logs a client
// in by the token in PASS, lets it JOIN a channel, and sends it the viewers' lines as PRIVMSG with the
// tags Twitch computes: badges, colour, display name and the positions of known emotes.
package twitch.stub;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

class ChatServer extends WebSocketServer {
    /** What Twitch knows of a connection: its token, its user once logged in and the channel it joined */
    private static class Session {
        String token;
        String login;
        String channel;
    }

    private final TwitchStub twitch;

    ChatServer(TwitchStub twitch, InetSocketAddress address, SSLContext ssl) {
        super(address);
        this.twitch = twitch;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Session session = conn.getAttachment();
        for (String line : message.split("\r\n")) {
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "CAP" -> conn.send(":tmi.twitch.tv CAP * ACK " + rest.substring(rest.indexOf(':')));
                case "PASS" -> session.token = rest.replaceFirst("^oauth:", "");
                case "NICK" -> {
                    String login = twitch.accessTokens.get(String.valueOf(session.token));
                    if (login == null || login.isEmpty()) {
                        conn.send(":tmi.twitch.tv NOTICE * :Login authentication failed");
                        conn.close();
                    } else {
                        session.login = login;
                        // Sends only the 001 welcome; Twitch follows it with further numerics (002
                        // to 004 and the 375, 372, 376 message of the day).
                        conn.send(String.format(":tmi.twitch.tv 001 %s :Welcome, GLHF!", login));
                    }
                }
                case "JOIN" -> {
                    if (session.login != null) {
                        session.channel = rest.substring(1);
                        // Only the JOIN is echoed; Twitch also sends the 353 and 366 name list
                        // lines.
                        conn.send(String.format(":%1$s!%1$s@%1$s.tmi.twitch.tv JOIN %2$s", session.login, rest));
                        log("JOIN " + rest);
                    }
                }
                case "PONG" -> log(line);
                // A client PING or PRIVMSG ends up here; Twitch answers PING with PONG and passes
                // PRIVMSG on to the channel's other users.
                default -> TwitchStub.LOGGER.info("Unhandled: {}", line);
            }
        }
    }

    /** Sends the viewer's text as a PRIVMSG to each client that joined the streamer's channel */
    void relay(JSONObject viewer, String text) {
        Map<String, List<String>> emotes = new LinkedHashMap<>();
        int start = 0;
        for (String word : text.split(" ", -1)) {
            // Twitch counts positions in code points
            int length = word.codePointCount(0, word.length());
            String id = twitch.data.getJSONObject("emotes").optString(word, null);
            if (id != null) {
                emotes.computeIfAbsent(id, key -> new ArrayList<>()).add(start + "-" + (start + length - 1));
            }
            start += length + 1;
        }
        String emotesTag = emotes.entrySet().stream()
                .map(emote -> emote.getKey() + ":" + String.join(",", emote.getValue()))
                .collect(Collectors.joining("/"));
        String channel = twitch.streamer.getString("login");
        // Tags are sent whether or not the client asked for the twitch.tv/tags capability, and
        // fewer of them than Twitch sends.
        String privmsg = String.format("@badge-info=;badges=%s;color=%s;display-name=%s;emotes=%s;id=%s;room-id=%s;tmi-sent-ts=%d;user-id=%s"
                        + " :%9$s!%9$s@%9$s.tmi.twitch.tv PRIVMSG #%10$s :%11$s",
                viewer.getString("badges"), viewer.getString("color"), viewer.getString("display_name"), emotesTag,
                UUID.randomUUID(), twitch.streamer.getString("id"), System.currentTimeMillis(), viewer.getString("id"),
                viewer.getString("login"), channel, text);
        for (WebSocket conn : getConnections()) {
            if (channel.equals(((Session) conn.getAttachment()).channel)) {
                conn.send(privmsg);
            }
        }
        TwitchStub.LOGGER.info("#{} {}: {}", channel, viewer.getString("display_name"), text);
    }

    private void log(String line) {
        twitch.requests.add(line);
        TwitchStub.LOGGER.info(line);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        TwitchStub.LOGGER.info("Chat connection closed: {} {}", code, reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        TwitchStub.LOGGER.error("Chat error", ex);
    }

    @Override
    public void onStart() {
        TwitchStub.LOGGER.info("Chat listening on {}", getAddress());
    }
}
