/*
 * Starts a game whose folder already holds what an earlier session would have left: the bot, the
 * streamer's account and UUID in the config, and a pair of tokens. It does not extend TestGame, so
 * it starts the stub, cleans the folder, writes those files and only then launches. With no
 * command typed, the mod's start must refresh the tokens, join the channel and fetch the channel
 * badges.
 */
package ca.valnotia.twitchintegration;

import static ca.valnotia.twitchintegration.TestGame.awaitTwitch;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.valnotia.twitchintegration.config.Config;
import ca.valnotia.twitchintegration.config.ConfigManager;
import ca.valnotia.twitchintegration.server.TokenManager;

import com.moandjiezana.toml.TomlWriter;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import net.querz.nbt.io.NBTUtil;
import net.querz.nbt.tag.CompoundTag;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import twitch.stub.TwitchStub;

class StartWithTokensTest {

    @Test
    void startRefreshesSavedTokensJoinsTheChatAndFetchesChannelBadges() throws Exception {
        TwitchStub twitch = TestGame.twitch();
        TestGame.clean();

        // what an earlier session left: the bot, the streamer's account and uuid, and tokens
        Config config = new Config();
        config.botId = "testbot";
        config.botSecret = "testsecret";
        config.account = "twitchdev";
        config.uuid = UUID.randomUUID().toString();
        // Written before launch so the game reads it on start.
        new TomlWriter().write(config, new File("config/twitchIntegration.toml"));

        HttpClient http = HttpClient.newHttpClient();
        // HttpClient does not follow redirects by default, so the authorize response's Location
        // header still holds the code.
        String location = http.send(HttpRequest.newBuilder(URI.create("https://id.twitch.tv/oauth2/authorize?client_id=testbot&redirect_uri=http://localhost:3000/redirect")).build(),
                HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
        // Keeps only the code parameter's value, e.g. "...redirect?code=abc&scope=x" gives "abc".
        String code = location.replaceAll(".*code=([^&]*).*", "$1");
        // Exchanges the code at the stub's token endpoint for a pair of tokens.
        JSONObject tokens = new JSONObject(http.send(HttpRequest.newBuilder(URI.create("https://id.twitch.tv/oauth2/token"))
                .POST(HttpRequest.BodyPublishers.ofString("client_id=testbot&client_secret=testsecret&grant_type=authorization_code&code=" + code))
                .header("Content-Type", "application/x-www-form-urlencoded").build(), HttpResponse.BodyHandlers.ofString()).body());
        CompoundTag saved = new CompoundTag();
        saved.putString("accessToken", tokens.getString("access_token"));
        saved.putString("refreshToken", tokens.getString("refresh_token"));
        // The keys accessToken and refreshToken in twitchIntegration.dat are read back by
        // TokenManager, and clean deletes this file before each run.
        NBTUtil.write(saved, "twitchIntegration.dat");

        TestGame.launch();

        awaitTwitch(twitch, "POST /oauth2/token refresh_token", 1);
        // The refresh replaced the saved refresh token, so the new one was written to the file.
        assertNotEquals(tokens.getString("refresh_token"), new TokenManager().getRefreshToken());
        awaitTwitch(twitch, "JOIN #twitchdev", 1);
        awaitTwitch(twitch, "GET /helix/chat/badges", 1);
        assertTrue(new ConfigManager().getHasChannelBadges());
    }
}
