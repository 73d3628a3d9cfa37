/*
 * Wraps the Helix web API calls and turns chat badge images into a bitmap font inside a resource
 * pack. login fetches an app access token through client_credentials and keeps it in apiToken,
 * which getUserData, getGlobalBadges and getGlobalCheermotes send as their bearer token, so login
 * has to succeed before those calls. The remaining calls take a user token instead and resolve
 * that token's own user id or login from the users endpoint. getGlobalBadges writes a fresh
 * badgeset.json, getChannelBadges appends to that same file, and each stores a done flag in
 * config.
 */
package ca.valnotia.twitchintegration.twitchapiinterface;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.chat.BadgeManager;
import ca.valnotia.twitchintegration.config.ConfigManager;

import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TwitchApiInterface {

    /**
     * Stays empty until login succeeds; calls made before that send a Bearer header with no token
     * after it.
     */
    private String apiToken = "";
    /**
     * One client per instance, shared by every request method here.
     */
    private CloseableHttpClient httpclient = HttpClients.createDefault();
    private ConfigManager configManager = new ConfigManager();

    /**
     * Returns true once an access_token has been parsed. Any exception, including a body without
     * access_token, returns false and leaves apiToken as it was.
     */
    public boolean login() throws UnsupportedEncodingException {
        // Login and obtain an OAuth 2.0 access token
        HttpPost oauth = new HttpPost("https://id.twitch.tv/oauth2/token");

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("client_id", configManager.getBotId()));
        nvps.add(new BasicNameValuePair("client_secret", configManager.getBotSecret()));
        nvps.add(new BasicNameValuePair("grant_type", "client_credentials"));
        oauth.setEntity(new UrlEncodedFormEntity(nvps));

        try (CloseableHttpResponse res = httpclient.execute(oauth)) {

            TwitchIntegration.LOGGER.info("code {}", res.getStatusLine());
            HttpEntity entity = res.getEntity();
            String body = EntityUtils.toString(entity);

            JSONObject obj = new JSONObject(body);
            apiToken = obj.getString("access_token");
            EntityUtils.consume(entity);
            return true;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only logs the data array from the users lookup for the given login; nothing is returned or
     * stored.
     */
    public void getUserData(String login) {
        // Create get request
        HttpGet twitchUserReq = new HttpGet(String.format("https://api.twitch.tv/helix/users?login=%s", login));
        twitchUserReq.setHeader("Authorization", "Bearer "+ apiToken);
        twitchUserReq.setHeader("Client-Id", configManager.getBotId());

        try (CloseableHttpResponse res = httpclient.execute(twitchUserReq)) {

            TwitchIntegration.LOGGER.info("code {}", res.getStatusLine());
            HttpEntity entity = res.getEntity();
            String body = EntityUtils.toString(entity);

            JSONObject obj = new JSONObject(body);
            TwitchIntegration.LOGGER.info("{}", obj.get("data"));
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a user token and no query parameters, the users endpoint describes the token's own
     * user, so the first data entry is that user. An empty string comes back when the request or
     * the body read fails.
     */
    public String getLoginFromToken (String token) {

        HttpGet twitchUserReq = new HttpGet("https://api.twitch.tv/helix/users");
        twitchUserReq.setHeader("Authorization", "Bearer "+ token);
        twitchUserReq.setHeader("Client-Id", configManager.getBotId());
        String login = "";

        try (CloseableHttpResponse res = httpclient.execute(twitchUserReq)) {

            TwitchIntegration.LOGGER.info("code {}", res.getStatusLine());
            HttpEntity entity = res.getEntity();
            String body = EntityUtils.toString(entity);

            JSONObject obj = new JSONObject(body);
            JSONArray data = obj.getJSONArray("data");
            JSONObject user = data.getJSONObject(0);

            login = user.getString("login");

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return login;
    }

    /**
     * Same lookup as getLoginFromToken but returns the id field. When the request or body read
     * fails the result is an empty string, and that string then goes into the broadcaster_id query
     * of the channel calls.
     */
    public String getIdFromToken (String token) {

        HttpGet twitchUserReq = new HttpGet("https://api.twitch.tv/helix/users");
        twitchUserReq.setHeader("Authorization", "Bearer "+ token);
        twitchUserReq.setHeader("Client-Id", configManager.getBotId());
        String id = "";

        try (CloseableHttpResponse res = httpclient.execute(twitchUserReq)) {

            TwitchIntegration.LOGGER.info("Id from token res {}", res.getStatusLine());
            HttpEntity entity = res.getEntity();
            String body = EntityUtils.toString(entity);

            JSONObject obj = new JSONObject(body);
            JSONArray data = obj.getJSONArray("data");
            JSONObject user = data.getJSONObject(0);

            id = user.getString("id");

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return id;
    }


    /**
     * Rebuilds badgeset.json from the global badge list alone. The providers array starts empty,
     * each version with a readable 1x image becomes one bitmap provider, the file is written once
     * after all badges are processed, and then storeHasGlobalBadges(true) is recorded.
     */
    public void getGlobalBadges() {
        // Create get request
        HttpGet twitchBadgeReq = new HttpGet("https://api.twitch.tv/helix/chat/badges/global");
        twitchBadgeReq.setHeader("Authorization", "Bearer "+ apiToken);
        twitchBadgeReq.setHeader("Client-Id", configManager.getBotId());

        try (CloseableHttpResponse res = httpclient.execute(twitchBadgeReq)) {
            
            TwitchIntegration.LOGGER.info("get Global Badges res {}", res.getStatusLine());
            HttpEntity entity = res.getEntity();
            String body = EntityUtils.toString(entity);

            JSONObject obj = new JSONObject(body);
            JSONArray data = obj.getJSONArray("data");

            JSONArray providers = new JSONArray();
            // Paths are resolved against the process working directory, so the resource pack
            // folder has to sit under it.
            String basePath = new File("").getAbsolutePath();
            String filePath = basePath.concat(String.format("/resourcepacks/%s/assets/twitchintegration/font/badgeset.json", "emotePack1.21"));

            // Loop over Badges
            for (int i=0; i < data.length(); i++) {
                JSONObject curBadge = data.getJSONObject(i);
                // Set ids are lowercased and their underscores removed, so Sub_Gifter becomes
                // subgifter and its version 1 image is named bsubgifter1.png. The same name is
                // used for both the texture path and the font file reference.
                String setId = curBadge.getString("set_id").toLowerCase().replace("_", "");

                JSONArray versions = curBadge.getJSONArray("versions");

                // Loop over versions
                for (int j =0; j < versions.length(); j++) {
                    JSONObject curVersion = versions.getJSONObject(j);
                    String id = curVersion.getString("id");
                    String url = curVersion.getString("image_url_1x");

                    // Get and save image from twitch, then update json file
                    TwitchIntegration.LOGGER.info("Get and save image from twitch, then update json file");

                    String imgPath = basePath.concat(String.format("/resourcepacks/%s/assets/twitchintegration/textures/font/b%s%s.png", "emotePack1.21", setId, id));
                    // ImageIO returns null when no installed reader understands the data, and such
                    // versions are skipped without taking a character.
                    BufferedImage img = ImageIO.read(new URL(url));
                    if (img == null) {
                        TwitchIntegration.LOGGER.info("Skipping {} {}", setId, url);
                        continue;
                    }
                    // An IOException here stops the remaining badges through the outer catch, so
                    // neither the json file nor the config flag gets written.
                    ImageIO.write(img, "png", new File(imgPath));

                    TwitchIntegration.LOGGER.info("Successfully saved badge image");
                    
                    JSONObject newBadge = new JSONObject();
                    newBadge.put("type", "bitmap");
                    newBadge.put("file", String.format("%s:font/b%s%s.png", "twitchintegration", setId, id));
                    // The ascent value positions the glyph vertically against the text baseline.
                    newBadge.put("ascent", 7);
                    
                    JSONArray newChars = new JSONArray();
                    // Each glyph gets the code point one above the number of providers collected
                    // so far. The first saved badge therefore maps to U+0001 and the second to
                    // U+0002, and skipped images leave no gaps in the numbering.
                    String newChar = Character.toString((char) (providers.length()+1));
                    newChars.put(newChar);

                    newBadge.put("chars", newChars);
                    providers.put(newBadge);



                }
            }

            JSONObject updatedJson = new JSONObject();
            updatedJson.put("providers", providers);

            // The file is replaced, not merged, so any channel entries written earlier by
            // getChannelBadges are dropped by this run.
            try(FileOutputStream outputfile = new FileOutputStream(filePath); OutputStreamWriter fileWriter = new OutputStreamWriter(outputfile, StandardCharsets.UTF_8)) {
                updatedJson.write(fileWriter);
                TwitchIntegration.LOGGER.debug("Saved file");
            }

            configManager.storeHasGlobalBadges(true);

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the global cheermote list with the app token and only logs each entry; nothing is
     * saved or returned.
     */
    public void getGlobalCheermotes() {
        HttpGet twitchBadgeReq = new HttpGet("https://api.twitch.tv/helix/bits/cheermotes");
        twitchBadgeReq.setHeader("Authorization", "Bearer "+ apiToken);
        twitchBadgeReq.setHeader("Client-Id", configManager.getBotId());

        try (CloseableHttpResponse res = httpclient.execute(twitchBadgeReq)) {
            TwitchIntegration.LOGGER.info("Get Global Cheermotes res {}", res.getStatusLine());
            HttpEntity entity = res.getEntity();
            String body = EntityUtils.toString(entity);

            JSONObject obj = new JSONObject(body);
            JSONArray data = obj.getJSONArray("data");

            for (int i = 0; i < data.length(); i++) {
                JSONObject curCheermote = data.getJSONObject(i);

                TwitchIntegration.LOGGER.info("cheermote: {}", curCheermote.toString());

            }


        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Adds the channel's own badges to the font. It resolves the broadcaster id from the user
     * token, loads the providers already in badgeset.json, and appends one bitmap provider per
     * readable badge version. Each texture name and character pairing is recorded in BadgeManager,
     * and the done flag is stored at the end.
     */
    public void getChannelBadges(String token) {

        String id = getIdFromToken(token);

        HttpGet twitchBadgeReq = new HttpGet(String.format("https://api.twitch.tv/helix/chat/badges?broadcaster_id=%s", id));
        twitchBadgeReq.setHeader("Authorization", "Bearer "+ token);
        twitchBadgeReq.setHeader("Client-Id", configManager.getBotId());

        try (CloseableHttpResponse res = httpclient.execute(twitchBadgeReq)) {
            
            TwitchIntegration.LOGGER.info("channel badge res code {}", res.getStatusLine());
            HttpEntity entity = res.getEntity();
            String body = EntityUtils.toString(entity);

            JSONObject obj = new JSONObject(body);
            JSONArray data = obj.getJSONArray("data");

            JSONArray providers = new JSONArray();
            BadgeManager badgeManager = new BadgeManager();
            // Load existing obj if exists
            String basePath = new File("").getAbsolutePath();
            String filePath = basePath.concat(String.format("/resourcepacks/%s/assets/twitchintegration/font/badgeset.json", "emotePack1.21"));
            
            // The existing file is loaded only when the channel has badges. A missing file throws
            // FileNotFoundException, which the outer IOException catch handles, so nothing is
            // saved and the flag stays unset.
            if (data.length() > 0) {
                try (FileReader fileReader = new FileReader(filePath)) {

                    // The file is parsed with json_simple and then wrapped in an org.json object,
                    // so the providers array can be extended with the same API used below. A
                    // JsonException is printed and leaves providers empty, so character numbering
                    // then starts at U+0001.
                    JsonObject deserialize = (JsonObject) Jsoner.deserialize(fileReader);
                    TwitchIntegration.LOGGER.info("Successfully loaded file!");
                    JSONObject fontObj = new JSONObject(deserialize);
                    providers = fontObj.getJSONArray("providers");
    
                } catch (JsonException e) {
                    e.printStackTrace();
                }

            }

            // Loop over Badges
            for (int i=0; i < data.length(); i++) {
                JSONObject curBadge = data.getJSONObject(i);

                String setId = curBadge.getString("set_id").toLowerCase().replace("_", "");

                JSONArray versions = curBadge.getJSONArray("versions");

                // Loop over versions
                for (int j =0; j < versions.length(); j++) {
                    JSONObject curVersion = versions.getJSONObject(j);
                    String badgeId = curVersion.getString("id");
                    String url = curVersion.getString("image_url_1x");

                    // Get and save image from twitch, then update json file
                    TwitchIntegration.LOGGER.info("Get and save image from twitch, then update json file");

                    String imgPath = basePath.concat(String.format("/resourcepacks/%s/assets/twitchintegration/textures/font/b%s%s.png", "emotePack1.21", setId, badgeId));
                    BufferedImage img = ImageIO.read(new URL(url));
                    if (img == null) {
                        TwitchIntegration.LOGGER.info("Skipping {} {}", setId, url);
                        continue;
                    }
                    ImageIO.write(img, "png", new File(imgPath));

                    TwitchIntegration.LOGGER.info("Successfully saved badge image");
                    
                    JSONObject newBadge = new JSONObject();
                    newBadge.put("type", "bitmap");
                    newBadge.put("file", String.format("%s:font/b%s%s.png", "twitchintegration", setId, badgeId));
                    newBadge.put("ascent", 7);
                    
                    JSONArray newChars = new JSONArray();
                    // Numbering continues from the loaded providers. With 40 entries already in
                    // the file, the first channel badge gets 40 + 1 = 41, which is U+0029.
                    String newChar = Character.toString((char) (providers.length()+1));
                    newChars.put(newChar);

                    newBadge.put("chars", newChars);
                    providers.put(newBadge);

                    // The key is the texture name without .png, for example bsubscriber0 for set
                    // subscriber version 0, paired with the character just assigned.
                    badgeManager.updateMap(String.format("b%s%s", setId, badgeId), newChar);

                }

                // The file is rewritten after each badge set instead of once at the end, so a
                // failure partway through keeps the sets already finished.
                JSONObject updatedJson = new JSONObject();
                updatedJson.put("providers", providers);

                try(FileOutputStream outputfile = new FileOutputStream(filePath); OutputStreamWriter fileWriter = new OutputStreamWriter(outputfile, StandardCharsets.UTF_8)) {
                    updatedJson.write(fileWriter);
                    TwitchIntegration.LOGGER.debug("Saved file");
                }


            }

            // This is also reached when the channel has no badges, in which case the file is left
            // untouched.
            configManager.storeHasChannelBadges(true);
            
            

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Works like getGlobalCheermotes but is scoped to the token owner's channel through
     * broadcaster_id and sent with the user token; entries are only logged.
     */
    public void getChannelCheermotes (String token) {
        String id = getIdFromToken(token);

        HttpGet twitchBadgeReq = new HttpGet(String.format("https://api.twitch.tv/helix/bits/cheermotes?broadcaster_id=%s", id));
        twitchBadgeReq.setHeader("Authorization", "Bearer "+ token);
        twitchBadgeReq.setHeader("Client-Id", configManager.getBotId());

        try (CloseableHttpResponse res = httpclient.execute(twitchBadgeReq)) {
            TwitchIntegration.LOGGER.info("channel badge res code {}", res.getStatusLine());
            HttpEntity entity = res.getEntity();
            String body = EntityUtils.toString(entity);

            JSONObject obj = new JSONObject(body);
            JSONArray data = obj.getJSONArray("data");

            for (int i = 0; i < data.length(); i++) {
                JSONObject curCheermote = data.getJSONObject(i);

                TwitchIntegration.LOGGER.info("cheermote: {}", curCheermote.toString());

            }


        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
