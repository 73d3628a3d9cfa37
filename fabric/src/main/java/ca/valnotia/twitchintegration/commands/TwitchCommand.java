/*
 * Defines the client /twitch command tree and its handlers, each of which returns 1 to Brigadier.
 * connect checks the bot id and secret, tries a bot login and, when no usable token exists, sends
 * a clickable authorization link. The emotes and badges handlers store a pause flag in the config
 * while they rebuild emote or badge data. resetConnection refreshes tokens and replaces the shared
 * IRC connection.
 */
package ca.valnotia.twitchintegration.commands;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.chat.BadgeManager;
import ca.valnotia.twitchintegration.chat.EmoteManager;
import ca.valnotia.twitchintegration.config.ConfigManager;
import ca.valnotia.twitchintegration.irc.Irc;
import ca.valnotia.twitchintegration.server.TokenManager;
import ca.valnotia.twitchintegration.twitchapiinterface.TwitchApiInterface;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.io.UnsupportedEncodingException;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_746;

public final class TwitchCommand {
	/**
	 * Only leaf literals have executes, so a bare /twitch or /twitch emotes runs no handler.
	 */
	public static void register(CommandDispatcher<class_2168> dispatcher) {
		dispatcher.register(class_2170.method_9247("twitch")
			.then(class_2170.method_9247("connect").executes(c -> postUrlCommand(c)))
			.then(class_2170.method_9247("emotes").then(class_2170.method_9247("removeDuplicates").executes(c -> removeDuplicates(c)))
								   .then(class_2170.method_9247("resetMaps").executes(c -> resetMaps(c)))
								   .then(class_2170.method_9247("fix").executes(c -> fix(c)))
			)
			.then(class_2170.method_9247("resetConnection").executes(c -> resetConnection(c)))
			.then(class_2170.method_9247("badges").then(class_2170.method_9247("reset").executes(c -> badgeReset(c))))
		);
	}
	
	
	public static int postUrlCommand(CommandContext<class_2168> c) {
		TokenManager tokenManager = new TokenManager();
		class_310 minecraftClient = class_310.method_1551();
		class_746 player = minecraftClient.field_1724;
		String langLookup = "chat.twitch.connect";
		ConfigManager configManager = new ConfigManager();
		Object[] emptyArgs = {};
		// The combined check runs first so that a config missing both values gets one message
		// naming both, rather than only the missing-id message.
		if("".equals(configManager.getBotId()) && "".equals(configManager.getBotSecret())) {
			class_5250 msg = class_5250.method_43477(new class_2588("chat.twitch.connect.missingbotvars", null, emptyArgs)).method_27692(class_124.field_1061);
			player.method_43496(msg);
			return 1;
		}
		if("".equals(configManager.getBotId())) {
			class_5250 msg = class_5250.method_43477(new class_2588("chat.twitch.connect.missingbotid", null, emptyArgs)).method_27692(class_124.field_1061);
			player.method_43496(msg);
			return 1;
		}
		if("".equals(configManager.getBotSecret())) {
			class_5250 msg = class_5250.method_43477(new class_2588("chat.twitch.connect.missingbotsecret", null, emptyArgs)).method_27692(class_124.field_1061);
			player.method_43496(msg);
			return 1;
		}

		// Check to see if the bot is hooked up
		try {
			// A false login stops the command with an error message, but an
			// UnsupportedEncodingException is only logged and the command goes on to the token
			// check.
			boolean botCorrect = TwitchIntegration.twitchApiInterface.login();
			if (!botCorrect) {
				class_5250 msg = class_5250.method_43477(new class_2588("chat.twitch.connect.errorBot", null, emptyArgs)).method_27692(class_124.field_1061);
				player.method_43496(msg);
				return 1;
			}
		} catch (UnsupportedEncodingException err) {
			TwitchIntegration.LOGGER.error(err.toString());
		}
		

		// An existing token file counts as already connected unless reauthorize is set; in that
		// case the link is sent again under the chat.twitch.reauth text.
		if(tokenManager.checkTokenFile() && !configManager.getReauthorize()) {
			class_5250 msg = class_5250.method_43477(new class_2588("chat.twitch.connect.completed", null, emptyArgs));
			player.method_43496(msg);
			return 1;
		}
		
		if(configManager.getReauthorize()) {
			langLookup = "chat.twitch.reauth";
		}
		
		// The redirect target uses port 3000, the same port as the Server started in
		// ClientEntryPoint, so the authorization code comes back to this client.
		String url = String.format("https://id.twitch.tv/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=http://localhost:3000/redirect&scope=", configManager.getBotId());
		String[] scopes = new String[]
			{"chat:read",
			"chat:edit",
			"channel:manage:polls",
			"channel:manage:predictions",
			"channel:read:hype_train",
			"channel:read:subscriptions",
			"channel:read:polls",
			"channel:read:predictions",
			"channel:read:redemptions",
			"moderator:manage:banned_users",
			"moderator:read:chat_settings",
			"moderator:manage:chat_settings",
			"channel:moderate"};
		// Scopes are joined with + and each colon is percent-encoded, so chat:read and chat:edit
		// become chat%3Aread+chat%3Aedit.
		String scopeStr = String.join("+", scopes).replace(":", "%3A");
		// The URL is placed unescaped inside a JSON text component whose clickEvent opens it, and
		// the word Click is what shows in chat.
		String json = String.format("{\"text\":\"Click\",\"clickEvent\":{\"action\":\"open_url\",\"value\":\"%s%s\"}}", url, scopeStr);
		
		class_2561 twitchLink = class_2561.class_2562.method_10877(json).method_27692(class_124.field_1078).method_27692(class_124.field_1073);
		
		// The link is passed as the translation argument, so the lang entry decides where it
		// appears in the sentence.
		Object[] textArgs = {twitchLink};
		
		class_5250 finalText = class_5250.method_43477(new class_2588(langLookup, null, textArgs)).method_27692(class_124.field_1075);
		player.method_43496(finalText);
		
		// The player's UUID is stored after the link is sent, both on first connect and on
		// reauthorization.
		configManager.storeUuid(player.method_5667().toString());
		return 1;
	}
	
	private static int removeDuplicates(CommandContext<class_2168> c) {
		return 1;
	}
	
	private static int resetMaps(CommandContext<class_2168> c) {
		class_310 minecraftClient = class_310.method_1551();
		class_746 player = minecraftClient.field_1724;
		ConfigManager configManager = new ConfigManager();
		EmoteManager emoteManager = new EmoteManager();
		BadgeManager badgeManager = new BadgeManager();
		Object[] emptyArgs = {};
		// The pause flag brackets the reset without a try/finally, so an exception from either
		// resetMap call leaves pause stored as true.
		configManager.storePause(true);
		class_5250 msgStart = class_5250.method_43477(new class_2588("chat.twitch.emotes.resetStart", null, emptyArgs)).method_27692(class_124.field_1065);
		player.method_43496(msgStart);
		emoteManager.resetMap();
		badgeManager.resetMap();
		class_5250 msgComplete = class_5250.method_43477(new class_2588("chat.twitch.emotes.resetComplete", null, emptyArgs)).method_27692(class_124.field_1065);
		player.method_43496(msgComplete);
		configManager.storePause(false);
		return 1;
	}
	
	private static int fix(CommandContext<class_2168> c) {
		class_310 minecraftClient = class_310.method_1551();
		class_746 player = minecraftClient.field_1724;
		ConfigManager configManager = new ConfigManager();
		EmoteManager emoteManager = new EmoteManager();
		Object[] emptyArgs = {};
		configManager.storePause(true);
		class_5250 msgStart = class_5250.method_43477(new class_2588("chat.twitch.emotes.fixStart", null, emptyArgs)).method_27692(class_124.field_1065);
		player.method_43496(msgStart);
		emoteManager.resetEmotes();
		class_5250 msgComplete = class_5250.method_43477(new class_2588("chat.twitch.emotes.fixComplete", null, emptyArgs)).method_27692(class_124.field_1065);
		player.method_43496(msgComplete);
		configManager.storePause(false);
		return 1;
	}
	
	private static int resetConnection(CommandContext<class_2168> c) {
		TokenManager tokenManager = new TokenManager();
		ConfigManager configManager = new ConfigManager();
		// Without a token file, or when the refresh fails, the command changes nothing and tells
		// the player nothing, yet still returns 1.
		if(tokenManager.checkTokenFile()) {
			TwitchIntegration.LOGGER.info("Refreshing access tokens");
			try {
				boolean tokensRefreshed = tokenManager.refreshTokens();
				if(tokensRefreshed) {
					// The old connection is closed before the field is replaced, so two IRC
					// connections are not left open.
					if (TwitchIntegration.irc != null) {
						TwitchIntegration.irc.close(); // Close the existing connection
					}
					TwitchIntegration.irc = new Irc(tokenManager);
					TwitchIntegration.irc.connect();

					if (configManager.getHasChannelBadges() == false) {
						// A new TwitchApiInterface is created and logged in here instead of the
						// shared TwitchIntegration.twitchApiInterface.
						TwitchApiInterface client = new TwitchApiInterface();
						client.login();
						String token = tokenManager.getAccessToken();
						client.getChannelBadges(token);
					}
				}
			} catch(UnsupportedEncodingException err) {
				err.printStackTrace();
			}
		}
		return 1;
	}

	private static int badgeReset(CommandContext<class_2168> c) {
		class_310 minecraftClient = class_310.method_1551();
		class_746 player = minecraftClient.field_1724;
		ConfigManager configManager = new ConfigManager();
		BadgeManager badgeManager = new BadgeManager();
		TokenManager tokenManager = new TokenManager();
		Object[] emptyArgs = {};
		// pause while the badges are reset
		configManager.storePause(true);
		class_5250 msgStart = class_5250.method_43477(new class_2588("chat.twitch.badges.reset.start", null, emptyArgs)).method_27692(class_124.field_1065);
		player.method_43496(msgStart);
		// Global badges are fetched, then channel badges with the current access token, before
		// resetBadges runs; the token file is not checked first.
		TwitchIntegration.twitchApiInterface.getGlobalBadges();
		String token = tokenManager.getAccessToken();
		TwitchIntegration.twitchApiInterface.getChannelBadges(token);
		badgeManager.resetBadges();
		class_5250 msgComplete = class_5250.method_43477(new class_2588("chat.twitch.badges.reset.complete", null, emptyArgs)).method_27692(class_124.field_1065);
		player.method_43496(msgComplete);
		configManager.storePause(false);

		return 1;
	}

	
}
