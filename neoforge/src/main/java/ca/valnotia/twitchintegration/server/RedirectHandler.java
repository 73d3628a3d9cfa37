/*
 * Serves the OAuth redirect. The handler takes the authorization code from the request's query
 * parameters and answers the browser with a small JSON message. When a code is present, it first
 * trades that code at the token endpoint for an access and refresh token pair. A successful trade
 * then works through static state on TwitchIntegration: the account login is looked up and stored
 * in config, the tokens are saved through tokenManager, a new Irc is built over that manager and
 * connected, and channel badges are fetched if config reports them missing.
 */
package ca.valnotia.twitchintegration.server;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.config.ConfigManager;
import ca.valnotia.twitchintegration.irc.Irc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RedirectHandler implements HttpHandler {

    Utils utils = new Utils();
    /**
     * One HTTP client is kept for the handler's lifetime and reused by every code exchange.
     */
    CloseableHttpClient httpclient = HttpClients.createDefault();
    ConfigManager configManager = new ConfigManager();
    Executor executor;

    @Override
    public void handle(final HttpExchange exchange) throws IOException {

        TwitchIntegration.LOGGER.debug("Inside /redirect");
        // Each entry is split at its first equals sign only, so a value such as abc=def survives
        // whole. The value kept is the one from the last entry whose text contains code.
        String[] requestParams = utils.handleQueryParams(exchange);
        String code = "";

        for (int i = 0; i < requestParams.length; i++) {
            if (requestParams[i].contains("code")) {
                code = requestParams[i].split("=", 2)[1];
            }
        }

        String htmlResponse = "{\"msg\":\"Successfully authorized\"}";

        // The exchange runs before any header is sent, so the browser gets its reply only after
        // the token trade and its follow-up API and chat steps have returned. Failures that
        // exchangeCode catches and logs still produce the 200 reply.
        if (code != "") {
            exchangeCode(code);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The length passed is the character count, which equals the byte count because both
            // messages are plain ASCII.
            exchange.sendResponseHeaders(200, htmlResponse.length());
        } else {
            htmlResponse = "{\"msg\":\"Failed to authorize, something went wrong\"}";
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(500, htmlResponse.length());
        }

        OutputStream outputStream = exchange.getResponseBody();
        outputStream.write(htmlResponse.getBytes());
        outputStream.flush();
        // Closing the response body stream completes the exchange.
        outputStream.close();
    }

    /**
     * Posts the authorization_code grant as a form body. The redirect_uri sent here is fixed to
     * localhost port 3000 at /redirect and has to match the one the code was issued for.
     */
    public void exchangeCode(String code) throws UnsupportedEncodingException {
        
        HttpPost codeExchange = new HttpPost("https://id.twitch.tv/oauth2/token");

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("client_id", configManager.getBotId()));
        nvps.add(new BasicNameValuePair("client_secret", configManager.getBotSecret()));
        nvps.add(new BasicNameValuePair("grant_type", "authorization_code"));
        nvps.add(new BasicNameValuePair("redirect_uri", "http://localhost:3000/redirect"));
        nvps.add(new BasicNameValuePair("code", code));
        codeExchange.setEntity(new UrlEncodedFormEntity(nvps));
        
        String accessToken = "";
        String refreshToken = "";

        try (CloseableHttpResponse res = httpclient.execute(codeExchange)) {
            TwitchIntegration.LOGGER.info("exchange code res {}", res.getStatusLine());
            HttpEntity entity = res.getEntity();
            String body = EntityUtils.toString(entity);
            JSONObject obj = new JSONObject(body);
            accessToken = obj.getString("access_token");
            refreshToken = obj.getString("refresh_token");
            EntityUtils.consume(entity);
            // Reauthorize is cleared as soon as both tokens are parsed from the body, before the
            // login lookup and the token save that follow.
            configManager.setReauthorize(false);

            String login = TwitchIntegration.twitchApiInterface.getLoginFromToken(accessToken);
            configManager.storeAccount(login);

            // Saving first means tokenManager already holds the new pair in memory when it is
            // handed to the new Irc.
            TwitchIntegration.tokenManager.saveTokens(accessToken, refreshToken);
            TwitchIntegration.irc = new Irc(TwitchIntegration.tokenManager);
            TwitchIntegration.irc.connect();

            // This check reads the config flag that getChannelBadges stores once it finishes a
            // run, so a stored flag stops badges from being fetched on later authorizations.
            if (!configManager.getHasChannelBadges()) {
                TwitchIntegration.twitchApiInterface.getChannelBadges(accessToken);
                
            }

        } catch (ClientProtocolException e) {
            TwitchIntegration.LOGGER.info("Failed code exchange request");
            TwitchIntegration.LOGGER.error(String.valueOf(e));
        } catch (IOException e) {
            TwitchIntegration.LOGGER.info("Failed to store config");
            TwitchIntegration.LOGGER.error(String.valueOf(e));
        }

    }

}
