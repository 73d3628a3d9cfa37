/*
 * Binds the given port in the constructor and routes /redirect to RedirectHandler, with requests
 * run on a ThreadPerTaskExecutor. Nothing is served until start(), which also logs the port
 * actually bound.
 */
package ca.valnotia.twitchintegration.server;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.chat.ThreadPerTaskExecutor;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

// Local server that twitch redirects to once the streamer has authorized the bot
public class Server {

    HttpServer server;

    public Server(int port) throws IOException {
        // A backlog of 0 lets the system pick its default queue length for pending connections.
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/redirect", new RedirectHandler());
        server.setExecutor(new ThreadPerTaskExecutor());
    }

    public void start() {
        server.start();
        TwitchIntegration.LOGGER.info("Auth server listening on port {}", server.getAddress().getPort());
    }

}
