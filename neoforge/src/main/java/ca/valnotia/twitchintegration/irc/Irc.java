/*
 * Owns one Client aimed at Twitch's IRC WebSocket endpoint and connects it with the TokenManager's
 * access token and the configured account. Both are set before connect so they are ready when
 * onOpen sends them.
 */
package ca.valnotia.twitchintegration.irc;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.config.ConfigManager;
import ca.valnotia.twitchintegration.server.TokenManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URISyntaxException;

// Main class to manage the irc client and connect the auth flow with twitch
public class Irc implements ActionListener {

    Client client;
    boolean connected = false;

    TokenManager tokenManager;

    public Irc(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
        try {
            URI uri = new URI("wss://irc-ws.chat.twitch.tv:443");
            client = new Client(uri);
        } catch (URISyntaxException e) {
            TwitchIntegration.LOGGER.info("Failed to connect to twitch");
            TwitchIntegration.LOGGER.error(String.valueOf(e));
        }
    }

    public void connect() {
        ConfigManager configManager = new ConfigManager();
        String accessToken = tokenManager.getAccessToken();
        String account = configManager.getAccount();
        client.setPassword(accessToken);
        client.setAccount(account);
        client.connect();
        // Java-WebSocket's connect returns at once and opens the connection on its own thread, so
        // connected records that a connection was started, not that the handshake finished.
        connected = true;
    }

    public void close() {
        client.close();
        connected = false;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        TwitchIntegration.LOGGER.info("Event received");
        TwitchIntegration.LOGGER.info(String.valueOf(e));
    }

}
