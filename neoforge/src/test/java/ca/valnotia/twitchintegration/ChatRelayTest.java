package ca.valnotia.twitchintegration;

import static ca.valnotia.twitchintegration.TestGame.awaitTwitch;
import static net.minecraft.client.gui.components.ChatComponent.render;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.valnotia.twitchintegration.chat.BadgeManager;
import ca.valnotia.twitchintegration.config.ConfigManager;
import ca.valnotia.twitchintegration.irc.Client;

import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatRelayTest extends TestGame {
    static int pings;

    @BeforeAll
    static void signIn() throws Exception {
        TestGame.signIn(game, twitch);
    }

    /** The viewer's line goes through the chat; the PING after it is answered once the mod has handled it */
    static List<Component> say(String viewer, String text) throws InterruptedException {
        int count = game.chat.messages.size();
        twitch.say(viewer, text);
        twitch.ping();
        awaitTwitch(twitch, "PONG :tmi.twitch.tv", ++pings);
        return game.chat.messages.subList(count, game.chat.messages.size());
    }

    @Test
    @Order(1)
    void aViewersLineShowsWithBadgesNameColourTextAndEmotes() throws Exception {
        Component message = say("alice", "hi Kappa").get(0);

        String badge = String.format("[badgeset U+%04X]", (int) new BadgeManager().getChar("bsubscriber3").charAt(0));
        assertEquals(badge + "Alice: hi [emojiset U+0001]", render(message));
        assertEquals(TextColor.parseColor("#FF4500").getOrThrow(), message.getSiblings().get(2).getStyle().color());

        assertTrue(Files.exists(TestGame.PACK.resolve("textures/font/kappa.png")));
        JSONArray emotes = new JSONObject(Files.readString(TestGame.PACK.resolve("font/emojiset.json"))).getJSONArray("providers");
        assertEquals("twitchintegration:font/kappa.png", emotes.getJSONObject(0).getString("file"));
        assertEquals("\u0001", emotes.getJSONObject(0).getJSONArray("chars").getString(0));
    }

    @Test
    @Order(2)
    void emotesAreOrderedSplitFromTheTextAndKeepTheirGlyph() throws Exception {
        // the tag lists Kappa's two places before LUL's one
        assertEquals("carol: [emojiset U+0001] and [emojiset U+0002] [emojiset U+0001] ok", render(say("carol", "Kappa and LUL Kappa ok").get(0)));
        awaitTwitch(twitch, "GET /emoticons/v2/25/static/light/1.0", 1);
        JSONArray emotes = new JSONObject(Files.readString(TestGame.PACK.resolve("font/emojiset.json"))).getJSONArray("providers");
        assertEquals(2, emotes.length());

        // Twitch counts the positions in code points, an emoji takes two chars of a Java string
        assertEquals("carol: \uD83D\uDE00 [emojiset U+0001]", render(say("carol", "\uD83D\uDE00 Kappa").get(0)));
    }

    @Test
    @Order(3)
    void commandsPausedLinesAndLinesWhileChatIsOffAreNotShown() throws Exception {
        assertEquals(List.of(), say("carol", "!uptime"));

        ConfigManager configManager = new ConfigManager();
        configManager.storePause(true);
        assertEquals(List.of(), say("carol", "paused"));
        configManager.storePause(false);

        game.type("key 67");
        assertEquals(List.of(), say("carol", "hidden"));
        game.type("key 67");
        assertEquals("carol: shown", render(say("carol", "shown").get(0)));
    }

    @Test
    @Order(4)
    void linesTwitchSendsInOneMessageShowEachOnItsOwn() throws Exception {
        String line = "@badge-info=;badges=;color=#00FF7F;display-name=carol;emotes=;id=1;room-id=141981764;tmi-sent-ts=1;user-id=1003"
                + " :carol!carol@carol.tmi.twitch.tv PRIVMSG #twitchdev :%s\r\n";
        int count = game.chat.messages.size();
        new Client(new URI("wss://irc-ws.chat.twitch.tv:443")).onMessage(String.format(line, "one") + String.format(line, "two"));
        assertEquals("carol: one", render(message(game, count)));
        assertEquals("carol: two", render(message(game, count + 1)));
    }
}
