package ca.valnotia.twitchintegration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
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

/** Starts the game with the mod in the test's game folder (the working directory), emptied first. */
public final class TestGame {
    static final Path PACK = Path.of("resourcepacks/emotePack1.21/assets/twitchintegration");

    public static Main start() throws Exception {
        for (String file : List.of("config", "resourcepacks", "twitchIntegration.dat")) {
            delete(Path.of(file));
        }
        Path skeleton = Path.of(System.getProperty("basedir"), "resourcepacks");
        try (Stream<Path> files = Files.walk(skeleton)) {
            for (Path from : files.toList()) {
                Files.copy(from, Path.of("resourcepacks").resolve(skeleton.relativize(from).toString()));
            }
        }
        Main game = new Main();
        game.start();
        return game;
    }

    static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
    }

    /** Waits for the player's chat to hold a message at the given index, and returns it. */
    public static Component message(Main game, int index) throws InterruptedException {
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
        int index = game.chat.messages.size();
        game.type(line);
        return message(game, index);
    }

    public static void assertTranslated(String key, ChatFormatting color, Component message) {
        assertEquals(key, ((TranslatableContents) message.getContents()).key());
        assertEquals(Style.EMPTY.withColor(color).color(), message.getStyle().color());
    }
}
