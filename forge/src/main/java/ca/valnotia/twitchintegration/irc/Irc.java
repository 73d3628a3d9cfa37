/*
 * Owns one Client aimed at Twitch's IRC WebSocket endpoint and starts it with the access token
 * from TokenManager and the account name from ConfigManager. connected reflects only calls to
 * connect and close, not the real socket state. actionPerformed only logs the events it receives.
 */
package ca.valnotia.twitchintegration.irc;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.config.ConfigManager;
import ca.valnotia.twitchintegration.server.TokenManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URISyntaxException;

public class Irc implements ActionListener {

    Client client;
    boolean connected = false;
    TokenManager tokenManager;

    public Irc(TokenManager tokenManager){
        this.tokenManager = tokenManager;
        try {
            URI uri = new URI("wss://irc-ws.chat.twitch.tv:443");
            // If the URI is rejected, client stays null.
            this.client = new Client(uri);
        } catch (URISyntaxException e) {
            TwitchIntegration.LOGGER.info("Failed to connect to twitch");
            TwitchIntegration.LOGGER.error(e);
        }

    }
    public void connect() {
        ConfigManager cm = new ConfigManager();
        String password = tokenManager.getAccessToken();
        String username = cm.getAccount();
        // Both values must be set before connect, because Client.onOpen sends them when the socket
        // opens.
        client.setPassword(password);
        client.setAccount(username);
        this.client.connect();
        // The java_websocket connect call returns without waiting for the handshake, so this flag
        // is set before the socket is actually open.
        this.connected = true;
    }
    public void close(){
        this.client.close();
        this.connected = false;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        TwitchIntegration.LOGGER.info("Event received");
        TwitchIntegration.LOGGER.info(e);
    }
}
