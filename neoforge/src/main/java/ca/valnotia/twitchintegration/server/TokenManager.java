/*
 * Holds the current access and refresh token pair. The pair is persisted in an NBT file named
 * twitchIntegration.dat, resolved against the working directory, and is reloaded from that file
 * when the manager is constructed. saveTokens writes the file and updates memory. refreshTokens
 * trades the stored refresh token for a new pair, saving it through saveTokens, or flags the
 * account for reauthorization in config when the endpoint answers 401.
 */
package ca.valnotia.twitchintegration.server;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.config.ConfigManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.querz.nbt.io.NBTUtil;
import net.querz.nbt.io.NamedTag;
import net.querz.nbt.tag.CompoundTag;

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

public class TokenManager {


    /**
     * Both tokens stay null until a file is loaded or saveTokens runs.
     */
    String accessToken;
    String refreshToken;
    String path = "twitchIntegration.dat";
    CloseableHttpClient httpclient = HttpClients.createDefault();

    public TokenManager() {
        loadTokens();
    }

    /**
     * The compound's valueToString text is parsed as JSON. Each token is then read from the value
     * field of the object stored under its tag name, which matches the two string tags that
     * saveTokens writes.
     */
    private void loadTokens() {
        try {
            NamedTag tokens = NBTUtil.read(path);

            String tokenString = tokens.getTag().valueToString();
            JSONObject tokenObj = new JSONObject(tokenString);
            JSONObject accessTokenObj = tokenObj.getJSONObject("accessToken");
            JSONObject refreshTokenObj = tokenObj.getJSONObject("refreshToken");

            String accessToken = accessTokenObj.getString("value");
            String refreshToken = refreshTokenObj.getString("value");

            setAccessToken(accessToken);
            setRefreshToken(refreshToken);
            
        } catch (IOException e) {
            // A missing or unreadable file leaves both tokens null; only IOException is caught
            // here.
            TwitchIntegration.LOGGER.info("twitchIntegration.dat file not created yet");
        }
    }

    
    /**
     * The in-memory pair is updated even when writing the file fails, so the running session keeps
     * tokens that will not be there after a restart.
     */
    public void saveTokens(String accessToken, String refreshToken) {

        CompoundTag ct = new CompoundTag();
        ct.putString("accessToken", accessToken);
        ct.putString("refreshToken", refreshToken);
        
        try {
            NBTUtil.write(ct, path);
        } catch (IOException e) {
            TwitchIntegration.LOGGER.info("Failed to save tokens to NBT file");
            TwitchIntegration.LOGGER.error(String.valueOf(e));
        }

        setAccessToken(accessToken);
        setRefreshToken(refreshToken);
    }

    /**
     * Reads the whole file just to test it. True means the file could be read as NBT, not that it
     * holds both tokens.
     */
    public boolean checkTokenFile() {
        try {
            NBTUtil.read(path);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    private void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

     public String getRefreshToken() {
        return this.refreshToken;
    }


    /**
     * Builds a fresh ConfigManager on each call for the client id, the secret and the reauthorize
     * flag. Returns true only when a new pair was parsed and saved; a 401 or a caught exception
     * returns false.
     */
    public boolean refreshTokens() throws UnsupportedEncodingException {
        TwitchIntegration.LOGGER.debug("Inside refreshTokens");
        
        ConfigManager configManager = new ConfigManager();
        HttpPost refreshReq = new HttpPost("https://id.twitch.tv/oauth2/token");

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("client_id", configManager.getBotId()));
        nvps.add(new BasicNameValuePair("client_secret", configManager.getBotSecret()));
        nvps.add(new BasicNameValuePair("grant_type", "refresh_token"));
        nvps.add(new BasicNameValuePair("refresh_token", this.refreshToken));
        refreshReq.setEntity(new UrlEncodedFormEntity(nvps));
        
        String accessToken = "";
        String refreshToken = "";


        try (CloseableHttpResponse res = httpclient.execute(refreshReq)) {
            TwitchIntegration.LOGGER.debug("Refresh Token Res code {}", res.getStatusLine());

            // The status is matched as text, so a line such as HTTP/1.1 401 Unauthorized sets
            // reauthorize and returns before the body is read.
            if (res.getStatusLine().toString().contains("401")) {
                configManager.setReauthorize(true);
                return false;
            }

            HttpEntity entity = res.getEntity();
            String body = EntityUtils.toString(entity);

            JSONObject obj = new JSONObject(body);
            accessToken = obj.getString("access_token");
            refreshToken = obj.getString("refresh_token");
            EntityUtils.consume(entity);
            // The response carries a new refresh token as well, and both tokens replace the stored
            // pair, so the previous refresh token is not kept.
            saveTokens(accessToken, refreshToken);
            return true;
        } catch (ClientProtocolException e) {
            TwitchIntegration.LOGGER.info("Failed refresh token request");
            TwitchIntegration.LOGGER.error(String.valueOf(e));
        } catch (IOException e) {
            TwitchIntegration.LOGGER.info("Failed to unpack body");
            TwitchIntegration.LOGGER.error(String.valueOf(e));
        }

        return false;

    }

}
