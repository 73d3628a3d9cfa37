package ca.valnotia.twitchintegration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import ca.valnotia.twitchintegration.config.ConfigManager;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.junit.jupiter.api.BeforeAll;

import twitch.stub.TwitchStub;

/**
 * Starts the game with the mod in the test's game folder (the working directory), emptied first.
 * A test class that extends it is one run of the game, beside the Twitch stand-in.
 */
public abstract class TestGame {
    /**
     * The mod writes emote and badge fonts and textures here, relative to the working directory.
     */
    static final Path PACK = Path.of("resourcepacks/emotePack1.21/assets/twitchintegration");

    static TwitchStub twitch;
    static Main game;

    /**
     * The stub is up before launch so the mod's first calls find it.
     */
    @BeforeAll
    static void startGame() throws Exception {
        twitch = twitch();
        game = start();
    }

    public static Main start() throws Exception {
        // Cleaning before launch keeps one class's config and tokens out of the next class's run.
        clean();
        return launch();
    }

    /** Empties the game folder but for the resource pack skeleton and the config folder */
    public static void clean() throws IOException {
        // twitchIntegration.dat holds the saved tokens.
        for (String file : List.of("config", "resourcepacks", "twitchIntegration.dat")) {
            delete(Path.of(file));
        }
        // Files.walk yields the root first and parents before children. The root relativizes to
        // "", so "resourcepacks" is made before anything is copied into it.
        Path skeleton = Path.of(System.getProperty("basedir"), "resourcepacks");
        try (Stream<Path> files = Files.walk(skeleton)) {
            for (Path from : files.toList()) {
                Files.copy(from, Path.of("resourcepacks").resolve(skeleton.relativize(from).toString()));
            }
        }
        Files.createDirectories(Path.of("config"));
    }

    public static Main launch() throws Exception {
        Main game = new Main();
        game.start();
        return game;
    }

    /** The Twitch stand-in, for the bot testbot/testsecret and the streamer twitchdev */
    public static TwitchStub twitch() throws Exception {
        // The folder of the jdk.net.hosts.file is handed to the stub as its TLS folder.
        Path tls = Path.of(System.getProperty("jdk.net.hosts.file")).getParent();
        return TwitchStub.start(tls, "testbot", "testsecret", "twitchdev");
    }

    /** Sets the bot up, connects and opens the authorize link as the browser would: the mod joins the chat */
    public static void signIn(Main game, TwitchStub twitch) throws Exception {
        ConfigManager configManager = new ConfigManager();
        configManager.storeBotId("testbot");
        configManager.storeBotSecret("testsecret");
        // The link comes from the connect message's first argument. open follows the redirect back
        // to localhost:3000.
        HttpResponse<String> res = open(link(reply(game, "/twitch connect")));
        assertEquals("{\"msg\":\"Successfully authorized\"}", res.body());
        awaitTwitch(twitch, "JOIN #twitchdev", 1);
    }

    /** The URL behind the "Click" of a connect message */
    public static String link(Component message) {
        // The message must be translatable, with the clickable component as its first argument;
        // anything else throws ClassCastException.
        Component click = (Component) ((TranslatableContents) message.getContents()).args()[0];
        return click.getStyle().clickEvent().value();
    }

    public static HttpResponse<String> open(String url) throws Exception {
        HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();
        return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Waits until the Twitch stand-in has been asked or told the line as often as given */
    public static void awaitTwitch(TwitchStub twitch, String line, int times) throws InterruptedException {
        // This tries up to 100 times, 100 ms apart, so about 10 s. Only exact line matches count,
        // and more than times also fails the assert.
        for (int tries = 0; tries < 100 && twitch.requests.stream().filter(line::equals).count() < times; tries++) {
            Thread.sleep(100);
        }
        assertEquals(times, twitch.requests.stream().filter(line::equals).count(), line);
    }

    static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                // Reverse order deletes children before their parent, so each directory is empty
                // when it is removed.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
    }

    /** Waits for the player's chat to hold a message at the given index, and returns it. */
    public static Component message(Main game, int index) throws InterruptedException {
        // This waits about 10 s, like awaitTwitch.
        for (int tries = 0; tries < 100 && game.chat.messages.size() <= index; tries++) {
            Thread.sleep(100);
        }
        if (game.chat.messages.size() <= index) {
            fail("No chat message " + index + " came");
        }
        return game.chat.messages.get(index);
    }

    /** What the player receives on typing the line. */
    public static Component reply(Main game, String line) throws InterruptedException {
        // The size is taken before typing, so the reply is the first message after the line even
        // if more follow.
        int index = game.chat.messages.size();
        game.type(line);
        return message(game, index);
    }

    public static void assertTranslated(String key, ChatFormatting color, Component message) {
        assertEquals(key, ((TranslatableContents) message.getContents()).key());
        // A null colour asserts that the style has no colour at all.
        assertEquals(color == null ? null : Style.EMPTY.withColor(color).color(), message.getStyle().color());
    }
}
