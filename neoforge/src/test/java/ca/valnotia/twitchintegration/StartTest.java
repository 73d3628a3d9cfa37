/*
 * Checks a freshly cleaned game right after launch. It covers the config file the mod creates with
 * its defaults, the local auth server already answering on port 3000, key C toggling the chat, and
 * connect naming which bot setting is missing. The tests run in order on the same launch, so the
 * third one starts with the empty bot id and secret from the defaults.
 */
package ca.valnotia.twitchintegration;

import static ca.valnotia.twitchintegration.TestGame.assertTranslated;
import static ca.valnotia.twitchintegration.TestGame.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.valnotia.twitchintegration.config.Config;
import ca.valnotia.twitchintegration.config.ConfigManager;

import com.moandjiezana.toml.Toml;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import net.minecraft.ChatFormatting;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest extends TestGame {

    @Test
    @Order(1)
    void startCreatesTheConfigAndTheAuthServerAnswers() throws Exception {
        // Reads the TOML file the mod wrote at start straight into Config, so these are the stored
        // defaults.
        Config config = new Toml().read(new File("config/twitchIntegration.toml")).to(Config.class);
        assertEquals("", config.botId);
        assertEquals("", config.botSecret);
        assertEquals("PLACEHOLDER", config.account);
        assertTrue(config.chatOn);
        assertFalse(config.pause);
        // with no bot id and secret, nothing is sent to Twitch
        assertEquals(List.of(), twitch.requests);

        // without a code the redirect fails
        HttpResponse<String> res = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:3000/redirect")).build(), HttpResponse.BodyHandlers.ofString());
        // A bare /redirect has no code, so the handler answers 500 with the failure message.
        assertEquals(500, res.statusCode());
        assertEquals("{\"msg\":\"Failed to authorize, something went wrong\"}", res.body());
    }

    @Test
    @Order(2)
    void keyCTogglesTheChat() throws Exception {
        ConfigManager configManager = new ConfigManager();
        assertTrue(configManager.getChatOn());

        // Key 67 is C in GLFW; each press flips chatOn and answers with the new state.
        assertTranslated("chat.twitch.chat.off", ChatFormatting.AQUA, reply(game, "key 67"));
        assertFalse(configManager.getChatOn());
        assertTranslated("chat.twitch.chat.on", ChatFormatting.AQUA, reply(game, "key 67"));
        assertTrue(configManager.getChatOn());

        int count = game.chat.messages.size();
        // 68 is D, a key the mod does not bind: no chat line comes and chatOn stays true.
        game.type("key 68");
        assertEquals(count, game.chat.messages.size());
        assertTrue(configManager.getChatOn());
    }

    @Test
    @Order(3)
    void connectNamesTheMissingBotSettings() throws Exception {
        ConfigManager configManager = new ConfigManager();
        // Both settings are still the empty defaults, so the message names them together.
        assertTranslated("chat.twitch.connect.missingbotvars", ChatFormatting.RED, reply(game, "/twitch connect"));

        configManager.storeBotId("bot");
        assertTranslated("chat.twitch.connect.missingbotsecret", ChatFormatting.RED, reply(game, "/twitch connect"));

        // Clearing the id again while setting the secret leaves only the id missing.
        configManager.storeBotId("");
        configManager.storeBotSecret("secret");
        assertTranslated("chat.twitch.connect.missingbotid", ChatFormatting.RED, reply(game, "/twitch connect"));
    }
}
