/*
 * Signs in step by step against one game launch and the Twitch stub that TestGame starts, which
 * knows only the bot testbot/testsecret and the streamer twitchdev. The ordered tests share the
 * config file and the saved tokens, and each relies on what the one before left. First a wrong
 * secret fails, then connect gives the authorize link, and opening it saves tokens and joins the
 * chat. A later connect reports it is already done, restartBot refreshes the tokens, and tokens
 * the stub refuses set the reauthorize flag until the link is opened again.
 */
package ca.valnotia.twitchintegration;

import static ca.valnotia.twitchintegration.TestGame.assertTranslated;
import static ca.valnotia.twitchintegration.TestGame.awaitTwitch;
import static ca.valnotia.twitchintegration.TestGame.link;
import static ca.valnotia.twitchintegration.TestGame.open;
import static ca.valnotia.twitchintegration.TestGame.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.valnotia.twitchintegration.chat.BadgeManager;
import ca.valnotia.twitchintegration.config.ConfigManager;
import ca.valnotia.twitchintegration.server.TokenManager;

import java.nio.file.Files;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignInTest extends TestGame {
    /**
     * Shared by all the tests; what it stores is the config the running game reads on the next
     * command.
     */
    static ConfigManager configManager = new ConfigManager();

    @Test
    @Order(1)
    void connectWithAWrongBotSecretReportsTheBot() throws Exception {
        configManager.storeBotId("testbot");
        configManager.storeBotSecret("wrong");
        // The stub expects testsecret, so it refuses these credentials and connect answers in red.
        assertTranslated("chat.twitch.connect.errorBot", ChatFormatting.RED, reply(game, "/twitch connect"));
    }

    @Test
    @Order(2)
    void connectGivesTheAuthorizeLinkAndStoresThePlayer() throws Exception {
        // The bot id testbot stays from the first test, so now both settings match the stub.
        configManager.storeBotSecret("testsecret");
        Component message = reply(game, "/twitch connect");

        assertTranslated("chat.twitch.connect", ChatFormatting.AQUA, message);
        // The link carries the bot id and the local redirect on port 3000 that Server listens on;
        // chat%3Aread is chat:read URL-encoded.
        assertTrue(link(message).startsWith("https://id.twitch.tv/oauth2/authorize?response_type=code&client_id=testbot&redirect_uri=http://localhost:3000/redirect&scope=chat%3Aread+"));
        // Connect records the UUID of the player who typed it.
        assertEquals(Minecraft.getInstance().player.getStringUUID(), configManager.getUuid());
    }

    @Test
    @Order(3)
    void theRedirectSavesTokensJoinsTheChatAndFetchesChannelBadges() throws Exception {
        // The newest chat line is still the connect reply from the test before, so this is its
        // authorize link; open follows the stub's redirect to the local server.
        String url = link(game.chat.messages.get(game.chat.messages.size() - 1));
        assertEquals("{\"msg\":\"Successfully authorized\"}", open(url).body());

        assertTrue(new TokenManager().checkTokenFile());
        assertEquals("twitchdev", configManager.getAccount());
        // Count 1: this is the first JOIN since the game started.
        awaitTwitch(twitch, "JOIN #twitchdev", 1);
        assertTrue(configManager.getHasChannelBadges());
        JSONObject badgeset = new JSONObject(Files.readString(TestGame.PACK.resolve("font/badgeset.json")));
        assertEquals(5, badgeset.getJSONArray("providers").length());
        assertTrue(Files.exists(TestGame.PACK.resolve("textures/font/bsubscriber3.png")));
        assertNotEquals("", new BadgeManager().getChar("bsubscriber3"));
    }

    @Test
    @Order(4)
    void connectWithSavedTokensSaysItIsDone() throws Exception {
        // A null colour means the message must carry no colour at all.
        assertTranslated("chat.twitch.connect.completed", null, reply(game, "/twitch connect"));
    }

    @Test
    @Order(5)
    void restartBotRefreshesTheTokensAndJoinsAgain() throws Exception {
        String accessToken = new TokenManager().getAccessToken();
        // Typed without waiting for a reply; the checks that follow depend on the refresh having
        // finished.
        game.type("/twitch restartBot");

        assertNotEquals(accessToken, new TokenManager().getAccessToken());
        // Count 2: one JOIN from the sign-in in the third test, one from this restart.
        awaitTwitch(twitch, "JOIN #twitchdev", 2);
    }

    @Test
    @Order(6)
    void aRefusedRefreshAsksToAuthorizeAgain() throws Exception {
        // The stub does not know these tokens, so the refresh that restartBot attempts is refused.
        new TokenManager().saveTokens("revoked", "revoked");
        game.type("/twitch restartBot");
        assertTrue(configManager.getReauthorize());

        Component message = reply(game, "/twitch connect");
        // While reauthorize is set, connect sends the reauth message with a fresh link instead of
        // the usual one.
        assertTranslated("chat.twitch.reauth", ChatFormatting.AQUA, message);

        open(link(message));
        // Completing the redirect again clears the flag.
        assertFalse(configManager.getReauthorize());
    }
}
