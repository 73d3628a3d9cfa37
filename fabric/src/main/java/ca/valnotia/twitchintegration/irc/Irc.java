/*
 * Keeps one Client websocket aimed at Twitch's secure chat endpoint and drives its lifecycle.
 * Calling connect hands the Client the token from the TokenManager and the account name from the
 * config file, then opens the socket; close shuts it. The connected flag follows those two calls.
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

    public Irc(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
        
        URI uri;
        try {
            uri = new URI( "wss://irc-ws.chat.twitch.tv:443" );
            client = new Client( uri );

        } catch (URISyntaxException e) {
            TwitchIntegration.LOGGER.info("Failed to connect to twitch");
            TwitchIntegration.LOGGER.error(e.toString());
        }
    }

    public void connect() {
        // Set client oauth and account
        ConfigManager configManager = new ConfigManager();

        String accessToken = this.tokenManager.getAccessToken();
        String account = configManager.getAccount();

        // Credentials must be set before connecting, because Client.onOpen sends the PASS, NICK
        // and JOIN lines built from them.
        client.setPassword(accessToken);
        client.setAccount(account);

        client.connect();
        // WebSocketClient.connect starts connecting on a background thread, so this flag marks
        // that a connection was started, not that it opened.
        connected = true;
    }

    public void close() {
        client.close();
        connected = false;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      TwitchIntegration.LOGGER.info("Event received");
      TwitchIntegration.LOGGER.info(e.toString());
    }
    
}
