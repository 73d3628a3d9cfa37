/*
 * Sets up the client side of the Twitch integration at game start. onInitializeClient registers
 * the /twitch command tree and adds a per-tick check of a C-key binding that flips the stored
 * chat-on setting. It then starts a local server on port 3000, writes a default TOML config if
 * none exists, and logs in and opens the IRC connection when credentials and tokens are stored.
 * The keyDown flag is shared between the tick callback and a single-thread scheduler that clears
 * it two seconds after each toggle.
 */
package ca.valnotia.twitchintegration.client;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.commands.TwitchCommand;
import ca.valnotia.twitchintegration.config.Config;
import ca.valnotia.twitchintegration.config.ConfigManager;
import ca.valnotia.twitchintegration.irc.Irc;
import ca.valnotia.twitchintegration.server.Server;

import com.moandjiezana.toml.TomlWriter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_2588;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_5250;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;

public class ClientEntryPoint implements ClientModInitializer {
	/**
	 * Written on the scheduler thread and read on the tick thread, so it is volatile; while it is
	 * true, further presses are ignored.
	 */
	private volatile boolean keyDown = false;
	ScheduledExecutorService delayKeyPress = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Registered once when the class loads, with GLFW_KEY_C as the default key; the two strings
	 * are translation keys for the binding and its category.
	 */
	private static class_304 keyBindingChatVisible = KeyBindingHelper.registerKeyBinding(new class_304(
		"key.twitchintegration.chaton",
		class_3675.class_307.field_1668,
		GLFW.GLFW_KEY_C,
		"key.twitchintegration.category"
	));
	private void createConfig() {
		File configFile = new File("config/twitchIntegration.toml");
		// An existing file is left untouched, so defaults from a new Config are written only on
		// first run; a write failure is logged and startup continues.
		if (!configFile.exists()) {
			try {
				Config config = new Config();
				TomlWriter tomlWriter = new TomlWriter();
				tomlWriter.write(config, new File("config/twitchIntegration.toml"));
				TwitchIntegration.LOGGER.info("Config file created!");
			} catch (IOException err) {
				TwitchIntegration.LOGGER.info("Failed to create initial config file");
				TwitchIntegration.LOGGER.error(err.toString());
			}
		}
	}
	
	@Override
	public void onInitializeClient() {
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			TwitchCommand.register(dispatcher);
		});

		
		Object[] emptyArgs = {};
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			if(keyBindingChatVisible.method_1434() && !keyDown) {
				keyDown = true;
				ConfigManager configManager = new ConfigManager();
				boolean on = configManager.getChatOn();
				configManager.storeChatOn(!on);
				class_310 minecraftClient = class_310.method_1551();
				class_746 player = minecraftClient.field_1724;
				
				// on holds the value before the toggle, so true means chat has just been turned
				// off and the off message is shown.
				if(on) {
					class_5250 msg = class_5250.method_43477(new class_2588("chat.twitch.chat.off", null, emptyArgs)).method_27692(class_124.field_1075);
					player.method_43496(msg);
				} else {
					class_5250 msg = class_5250.method_43477(new class_2588("chat.twitch.chat.on", null, emptyArgs)).method_27692(class_124.field_1075);
					player.method_43496(msg);
				}
				
				// Clearing keyDown two seconds later allows at most one toggle every two seconds,
				// even if the key is held.
				delayKeyPress.schedule(this::releaseKeyPressed, 2, TimeUnit.SECONDS);
			}
		});
		
		try {
			// The server is built before createConfig but started only after it; an IOException
			// from any of these steps skips every login step below.
			Server server = new Server(3000);
			createConfig();
			server.start();

			// Log in to the bot API only if the config file has a bot id and secret
			ConfigManager configManager = new ConfigManager();
			// Both the bot id and the secret must be non-empty; if either is empty, the bot login
			// is skipped.
			if (!"".equals(configManager.getBotId()) && !"".equals(configManager.getBotSecret())) {
				boolean botCorrect = TwitchIntegration.twitchApiInterface.login();
				if (botCorrect) {
					TwitchIntegration.LOGGER.info("Successfully logged in to twitch client");
				}
			}
			TwitchIntegration.LOGGER.info("Successfully logged in to twitch client");
			// Chat connects only when a token file exists and the refresh succeeds; channel badges
			// are fetched until the config records that it has them.
			if (TwitchIntegration.tokenManager.checkTokenFile()) {
				TwitchIntegration.LOGGER.info("Refreshing access tokens");
				boolean tokensRefreshed = TwitchIntegration.tokenManager.refreshTokens();
				if (tokensRefreshed) {
					TwitchIntegration.LOGGER.info("Connecting to twitch chat");
					TwitchIntegration.irc = new Irc(TwitchIntegration.tokenManager);
					TwitchIntegration.irc.connect();

					if (configManager.getHasChannelBadges() == false) {
						String token = TwitchIntegration.tokenManager.getAccessToken();
						TwitchIntegration.twitchApiInterface.getChannelBadges(token);
					}
				}
			}
		} catch (UnsupportedEncodingException err) {
			TwitchIntegration.LOGGER.info("Failed to log in to twitch client");
			TwitchIntegration.LOGGER.error(err.toString());
		} catch (IOException err) {
			TwitchIntegration.LOGGER.info("Failed to start local running server");
			TwitchIntegration.LOGGER.error(err.toString());
		}

	}
	
	private void releaseKeyPressed() {
		keyDown = false;
	}
}
