package ca.valnotia.twitchintegration;

import static ca.valnotia.twitchintegration.TestGame.assertTranslated;
import static ca.valnotia.twitchintegration.TestGame.message;
import static net.minecraft.client.gui.components.ChatComponent.render;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.valnotia.twitchintegration.config.ConfigManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpkeepTest extends TestGame {
    static final Path EMOJISET = TestGame.PACK.resolve("font/emojiset.json");
    static final Path BADGESET = TestGame.PACK.resolve("font/badgeset.json");
    static final Path EMOTE_MAP = Path.of("config/twitchIntegrationEmotes.json");
    static final Path BADGE_MAP = Path.of("config/twitchIntegrationBadges.json");

    @BeforeAll
    static void signIn() throws Exception {
        TestGame.signIn(game, twitch);

        // thirteen new emotes: the mod gives them the glyphs 1 to 13, but U+FFFF for LF and U+FFFE for CR
        int count = game.chat.messages.size();
        twitch.say("carol", "Kappa LUL PogChamp VoHiYo SeemsGood NotLikeThis BibleThump ResidentSleeper Kreygasm 4Head DansGame SMOrc CoolCat");
        message(game, count);
    }

    static JSONArray providers(Path font) throws Exception {
        return new JSONObject(Files.readString(font)).getJSONArray("providers");
    }

    /** The font's glyphs are all different and none is a space, LF or CR; the map names each image */
    static void assertGlyphs(JSONArray providers, Path map) throws Exception {
        Set<String> glyphs = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (int i = 0; i < providers.length(); i++) {
            String glyph = providers.getJSONObject(i).getJSONArray("chars").getString(0);
            assertFalse(List.of(" ", "\n", "\r").contains(glyph), "space, LF or CR as a glyph");
            assertTrue(glyphs.add(glyph), "glyph given twice");
            names.add(providers.getJSONObject(i).getString("file").replaceAll(".*/(.*)\\.png", "$1"));
        }
        assertEquals(names, new JSONObject(Files.readString(map)).keySet());
    }

    @Test
    @Order(1)
    void fixEmotesRenamesUnreadableImagesAndGivesFreshGlyphs() throws Exception {
        assertGlyphs(providers(EMOJISET), EMOTE_MAP);

        // a pack from an older version: an image whose name a font can't load, and one whose image is gone
        Files.copy(TestGame.PACK.resolve("textures/font/kappa.png"), TestGame.PACK.resolve("textures/font/;p.png"));
        JSONArray providers = providers(EMOJISET).put(new JSONObject().put("type", "bitmap").put("ascent", 7)
                .put("file", "twitchintegration:font/;p.png").put("chars", new JSONArray().put("\u000e")))
                .put(new JSONObject().put("type", "bitmap").put("ascent", 7)
                .put("file", "twitchintegration:font/:o.png").put("chars", new JSONArray().put("\u000f")));
        Files.writeString(EMOJISET, new JSONObject().put("providers", providers).toString());

        int count = game.chat.messages.size();
        game.type("/twitch fix emotes");
        assertTranslated("chat.twitch.emotes.fixStart", ChatFormatting.GOLD, message(game, count));
        assertTranslated("chat.twitch.emotes.fixComplete", ChatFormatting.GOLD, message(game, count + 1));
        assertFalse(new ConfigManager().getPause());

        assertTrue(Files.exists(TestGame.PACK.resolve("textures/font/semip.png")));
        assertFalse(Files.exists(TestGame.PACK.resolve("textures/font/;p.png")));
        providers = providers(EMOJISET);
        assertEquals(15, providers.length());
        assertEquals("twitchintegration:font/semip.png", providers.getJSONObject(13).getString("file"));
        assertEquals("twitchintegration:font/:o.png", providers.getJSONObject(14).getString("file"));
        assertEquals("\uffff", providers.getJSONObject(9).getJSONArray("chars").getString(0));
        assertEquals("\ufffe", providers.getJSONObject(12).getJSONArray("chars").getString(0));
        assertGlyphs(providers, EMOTE_MAP);
    }

    @Test
    @Order(2)
    void resetMapsRebuildsBothMapsFromThePack() throws Exception {
        Files.writeString(EMOTE_MAP, "{}");
        Files.writeString(BADGE_MAP, "{}");

        int count = game.chat.messages.size();
        game.type("/twitch fix resetMaps");
        assertTranslated("chat.twitch.emotes.resetComplete", ChatFormatting.GOLD, message(game, count + 1));

        assertGlyphs(providers(EMOJISET), EMOTE_MAP);
        assertGlyphs(providers(BADGESET), BADGE_MAP);
    }

    @Test
    @Order(3)
    void fixBadgesFetchesGlobalAndChannelBadges() throws Exception {
        int count = game.chat.messages.size();
        game.type("/twitch fix badges");
        assertTranslated("chat.twitch.badges.reset.complete", ChatFormatting.GOLD, message(game, count + 1));

        assertEquals(10, providers(BADGESET).length());
        assertTrue(Files.exists(TestGame.PACK.resolve("textures/font/bmoderator1.png")));
        assertGlyphs(providers(BADGESET), BADGE_MAP);

        // chat lines show them: bob_builds has the global moderator badge and the channel's bits badge
        JSONObject badges = new JSONObject(Files.readString(BADGE_MAP));
        twitch.say("bob_builds", "hi");
        assertEquals(String.format("[badgeset U+%04X][badgeset U+%04X]Bob_Builds: hi", (int) badges.getString("bmoderator1").charAt(0),
                (int) badges.getString("bbits100").charAt(0)), render(message(game, count + 2)));
    }
}
