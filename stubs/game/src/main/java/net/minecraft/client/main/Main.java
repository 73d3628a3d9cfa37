// Stand-in for the host: what Minecraft 1.21.1 and NeoForge 21.1's loader do for a client mod, and no more.
// In the game folder (the working directory) it creates config/, builds the mod bus and the game bus,
// finds the mod by its META-INF/neoforge.mods.toml, constructs its @Mod class, registers its client
// @EventBusSubscriber classes, posts the registration and setup events and lets a player join.
// Then each typed line is the player's: "/..." runs a client command, "key <code>" presses a key.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.json.JSONObject;
import org.slf4j.Logger;

public class Main {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String PLAYER_NAME = "Player";

    public final IEventBus modBus = BusBuilder.builder().build();
    public final ChatComponent chat = new ChatComponent();
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static void main(String[] args) throws Exception {
        Main game = new Main();
        game.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            game.type(line);
        }
        System.exit(0);
    }

    /** Loads the mod, sets the client up and lets the player join. */
    public void start() throws Exception {
        new File("config").mkdirs();
        loadMod();
        modBus.post(new RegisterKeyMappingsEvent(keyMappings));
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());

        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
        Minecraft.getInstance().player = new LocalPlayer(uuid, chat);
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
        LOGGER.info("{} joined the game", PLAYER_NAME);
    }

    /** A line the player types: a client command, or a key press as "key <code>". */
    public void type(String line) {
        if (line.startsWith("/")) {
            try {
                dispatcher.execute(line.substring(1), new CommandSourceStack());
            } catch (CommandSyntaxException e) {
                chat.addMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
            } catch (RuntimeException e) {
                LOGGER.error("Command failed: {}", line, e);
                chat.addMessage(Component.literal("An unexpected error occurred trying to execute that command").withStyle(ChatFormatting.RED));
            }
        } else if (line.startsWith("key ")) {
            int key = Integer.parseInt(line.substring(4).trim());
            keyMappings.stream().filter(mapping -> mapping.matches(key, 0)).forEach(mapping -> mapping.setDown(true));
            // The InputEvent.Key here carries only the key code, and matching mappings are down
            // only while it is posted, not for as long as the key is held as in the game.
            NeoForge.EVENT_BUS.post(new InputEvent.Key(key));
            keyMappings.forEach(mapping -> mapping.setDown(false));
        }
    }

    private void loadMod() throws Exception {
        Path root = Path.of(Main.class.getClassLoader().getResource("META-INF/neoforge.mods.toml").toURI()).getParent().getParent();
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, Main.class.getClassLoader()));
            }
        }
        Class<?> modClass = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class)).findFirst().orElseThrow();
        String modId = modClass.getAnnotation(Mod.class).value();

        // The language holds only this mod's en_us.json, so Minecraft's own keys show their
        // fallback or key, and a mod without that file stops the start here with an exception.
        try (InputStream lang = Main.class.getClassLoader().getResourceAsStream("assets/" + modId + "/lang/en_us.json")) {
            JSONObject translations = new JSONObject(new String(lang.readAllBytes(), StandardCharsets.UTF_8));
            Map<String, String> storage = new HashMap<>();
            translations.keySet().forEach(key -> storage.put(key, translations.getString(key)));
            Language.inject(new Language(storage));
        }

        // Only a constructor taking (IEventBus, ModContainer) is looked up, so any other signature
        // fails here; NeoForge also accepts other parameter lists, such as a no-argument
        // constructor.
        modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, new ModContainer());
        for (Class<?> c : classes) {
            EventBusSubscriber subscriber = c.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && List.of(subscriber.value()).contains(Dist.CLIENT)
                    && (subscriber.modid().isEmpty() || subscriber.modid().equals(modId))) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
            }
        }
        LOGGER.info("Loaded mod {}", modId);
    }
}
