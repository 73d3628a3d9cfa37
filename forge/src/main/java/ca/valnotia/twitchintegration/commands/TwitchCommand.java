/*
 * Builds the client-side /twitch command tree and implements its handlers. Each handler creates
 * its own ConfigManager, TokenManager or chat managers, reports progress to the local player
 * through translatable messages, and returns SINGLE_SUCCESS even when it stops early. The emote
 * and badge maintenance handlers store pause as true before their work and false after it. The
 * connect handler checks the bot credentials and logs in through the shared
 * TwitchIntegration.twitchApiInterface, then either reports an existing token or posts an OAuth
 * link.
 */
package ca.valnotia.twitchintegration.commands;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.chat.BadgeManager;
import ca.valnotia.twitchintegration.chat.EmoteManager;
import ca.valnotia.twitchintegration.config.ConfigManager;
import ca.valnotia.twitchintegration.irc.Irc;
import ca.valnotia.twitchintegration.server.TokenManager;
import ca.valnotia.twitchintegration.twitchapiinterface.TwitchApiInterface;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.UnsupportedEncodingException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

public class TwitchCommand {
  /**
   * Each literal is a word players type after /twitch, such as /twitch emotes fix, and each
   * executes call binds a leaf to its handler.
   */
  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    LiteralArgumentBuilder<CommandSourceStack> twitchCommand = Commands.m_82127_("twitch")
      .then(Commands.m_82127_("connect")
        .executes(c -> postUrlCommand(c)))
      .then(Commands.m_82127_("emotes")
        .then(Commands.m_82127_("removeDuplicates")
          .executes(c -> removeDuplicates(c)))
        .then(Commands.m_82127_("resetMaps")
          .executes(c -> resetMaps(c)))
        .then(Commands.m_82127_("fix")
          .executes(c -> fix(c))))
      .then(Commands.m_82127_("resetConnection")
        .executes(c -> resetConnection(c)))
      .then(Commands.m_82127_("badges")
        .then(Commands.m_82127_("reset")
          .executes(c -> badgeReset(c))));
    dispatcher.register(twitchCommand);
  }

  /**
   * Validates the configured bot id and secret, logs the bot in, then reports that the connection
   * is done or posts an authorization link for the player to click.
   */
  public static int postUrlCommand(CommandContext<CommandSourceStack> c) {
    TokenManager tokenManager = new TokenManager();
    Minecraft minecraft = Minecraft.m_91087_();
    LocalPlayer player = minecraft.f_91074_;
    String langLookup = "chat.twitch.connect";

    ConfigManager configManager = new ConfigManager();
    Object[] emptyArgs = {};

    // The combined check runs first, so an empty id and an empty secret produce one missingbotvars
    // message instead of two separate errors.
    if ("".equals(configManager.getBotId()) && "".equals(configManager.getBotSecret())) {
      MutableComponent msg = MutableComponent.m_237204_(new TranslatableContents("chat.twitch.connect.missingbotvars", null, emptyArgs))
        .m_130940_(ChatFormatting.RED);
      player.m_213846_(msg);
      return Command.SINGLE_SUCCESS;
    } else if ("".equals(configManager.getBotId())) {
      MutableComponent msg = MutableComponent.m_237204_(new TranslatableContents("chat.twitch.connect.missingbotid", null, emptyArgs))
        .m_130940_(ChatFormatting.RED);
      player.m_213846_(msg);
      return Command.SINGLE_SUCCESS;
    } else if ("".equals(configManager.getBotSecret())) {
      MutableComponent msg = MutableComponent.m_237204_(new TranslatableContents("chat.twitch.connect.missingbotsecret", null, emptyArgs))
        .m_130940_(ChatFormatting.RED);
      player.m_213846_(msg);
      return Command.SINGLE_SUCCESS;
    } else {
      try {
        // A false login ends the command with errorBot; an UnsupportedEncodingException is only
        // logged, and the flow continues to the token check.
        boolean botCorrect = TwitchIntegration.twitchApiInterface.login();
        if (!botCorrect) {
          MutableComponent msg = MutableComponent.m_237204_(new TranslatableContents("chat.twitch.connect.errorBot", null, emptyArgs))
            .m_130940_(ChatFormatting.RED);
          player.m_213846_(msg);
          return Command.SINGLE_SUCCESS;
        }
      } catch (UnsupportedEncodingException e) {
        TwitchIntegration.LOGGER.error(e);
      }
    }

    // An existing token file with reauthorize off counts as already connected, so no link is sent.
    if (tokenManager.checkTokenFile() && !configManager.getReauthorize()) {
      MutableComponent msg = MutableComponent.m_237204_(new TranslatableContents("chat.twitch.connect.completed", null, emptyArgs));
      player.m_213846_(msg);
      return Command.SINGLE_SUCCESS;
    }
    if (configManager.getReauthorize()) {
      // Reauthorizing changes only the message key; the link itself stays the same.
      langLookup = "chat.twitch.reauth";
    }
    // The bot id becomes the OAuth client_id, and the scope list is appended after scope= below.
    String url = String.format("https://id.twitch.tv/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=http://localhost:3000/redirect&scope=", configManager.getBotId());
    String[] scopes = {
      "chat:read",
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
      "channel:moderate"
    };
    // Scopes are joined with plus signs and their colons percent-encoded, so chat:read and
    // chat:edit become chat%3Aread+chat%3Aedit.
    String scopeStr = String.join("+", scopes).replace(":", "%3A");
    // A raw JSON text component whose clickEvent opens the full authorization URL when the word
    // Click is clicked.
    String json = String.format("{\"text\":\"Click\",\"clickEvent\":{\"action\":\"open_url\",\"value\":\"%s%s\"}}", url, scopeStr);
    Component twitchLink = Component.Serializer.m_130701_(json).m_130940_(ChatFormatting.BLUE).m_130940_(ChatFormatting.UNDERLINE);

    // The link is passed as the translation argument, so the language entry decides where it
    // appears in the sentence.
    Object[] textArgs = {twitchLink};
    MutableComponent finalText = MutableComponent.m_237204_(new TranslatableContents(langLookup, null, textArgs)).m_130940_(ChatFormatting.AQUA);
    player.m_213846_(finalText);
    // Runs only after the link is posted, passing the player's m_20149_ value to storeUuid.
    configManager.storeUuid(player.m_20149_());
    return Command.SINGLE_SUCCESS;
  }

  private static int removeDuplicates(CommandContext<CommandSourceStack> c) {
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Resets the emote and badge maps together, with the pause flag set around the work and start
   * and completion messages on either side.
   */
  private static int resetMaps(CommandContext<CommandSourceStack> c) {
    Minecraft minecraft = Minecraft.m_91087_();
    LocalPlayer player = minecraft.f_91074_;
    ConfigManager configManager = new ConfigManager();
    EmoteManager emoteManager = new EmoteManager();
    BadgeManager badgeManager = new BadgeManager();
    Object[] emptyArgs = {};

    configManager.storePause(true);

    MutableComponent msgStart = MutableComponent.m_237204_(new TranslatableContents("chat.twitch.emotes.resetStart", null, emptyArgs))
      .m_130940_(ChatFormatting.GOLD);
    player.m_213846_(msgStart);

    emoteManager.resetMap();
    badgeManager.resetMap();

    MutableComponent msgComplete = MutableComponent.m_237204_(new TranslatableContents("chat.twitch.emotes.resetComplete", null, emptyArgs))
      .m_130940_(ChatFormatting.GOLD);
    player.m_213846_(msgComplete);

    configManager.storePause(false);
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Rebuilds emotes only, through resetEmotes; badge data is left untouched.
   */
  private static int fix(CommandContext<CommandSourceStack> c) {
    Minecraft minecraft = Minecraft.m_91087_();
    LocalPlayer player = minecraft.f_91074_;
    ConfigManager configManager = new ConfigManager();
    EmoteManager emoteManager = new EmoteManager();
    Object[] emptyArgs = {};

    configManager.storePause(true);

    MutableComponent msgStart = MutableComponent.m_237204_(new TranslatableContents("chat.twitch.emotes.fixStart", null, emptyArgs))
      .m_130940_(ChatFormatting.GOLD);
    player.m_213846_(msgStart);

    emoteManager.resetEmotes();

    MutableComponent msgComplete = MutableComponent.m_237204_(new TranslatableContents("chat.twitch.emotes.fixComplete", null, emptyArgs))
    .m_130940_(ChatFormatting.GOLD);
    player.m_213846_(msgComplete);

    configManager.storePause(false);
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Without a token file, nothing happens; otherwise the tokens are refreshed, and only a
   * successful refresh replaces the IRC connection. No chat message is sent either way.
   */
  private static int resetConnection(CommandContext<CommandSourceStack> c) {
    TokenManager tokenManager = new TokenManager();
    ConfigManager configManager = new ConfigManager();
    if (tokenManager.checkTokenFile()) {
      TwitchIntegration.LOGGER.info("Refreshing access tokens");
      try {
        boolean tokensRefreshed = tokenManager.refreshTokens();
        if (tokensRefreshed) {
          // The field is null before any connection exists, so close is skipped then.
          if (TwitchIntegration.irc != null) {
            TwitchIntegration.irc.close();
          }
          // The new connection is built from the same TokenManager that just refreshed the tokens.
          TwitchIntegration.irc = new Irc(tokenManager);
          TwitchIntegration.irc.connect();
          if (!configManager.getHasChannelBadges()) {
            // Uses a separate TwitchApiInterface instance, logged in here, rather than the shared
            // one, and runs only while the config reports no channel badges.
            TwitchApiInterface client = new TwitchApiInterface();
            client.login();
            String token = tokenManager.getAccessToken();
            client.getChannelBadges(token);
          }
        }
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Refetches global and channel badges through the shared API interface and then calls
   * resetBadges, all while the pause flag is stored as true.
   */
  private static int badgeReset(CommandContext<CommandSourceStack> c) {
    Minecraft minecraft = Minecraft.m_91087_();
    LocalPlayer player = minecraft.f_91074_;
    ConfigManager configManager = new ConfigManager();
    BadgeManager badgeManager = new BadgeManager();
    TokenManager tokenManager = new TokenManager();
    Object[] emptyArgs = {};

    // pause while the badges are reset
    configManager.storePause(true);

    MutableComponent msgStart = MutableComponent.m_237204_(new TranslatableContents("chat.twitch.badges.reset.start", null, emptyArgs))
      .m_130940_(ChatFormatting.GOLD);
    player.m_213846_(msgStart);

    // Both badge fetches run before resetBadges, and the channel request uses the stored access
    // token.
    TwitchIntegration.twitchApiInterface.getGlobalBadges();
    String token = tokenManager.getAccessToken();
    TwitchIntegration.twitchApiInterface.getChannelBadges(token);

    badgeManager.resetBadges();

    MutableComponent msgComplete = MutableComponent.m_237204_(
      new TranslatableContents("chat.twitch.badges.reset.complete", null, emptyArgs)
    ).m_130940_(ChatFormatting.GOLD);
    player.m_213846_(msgComplete);

    configManager.storePause(false);
    return Command.SINGLE_SUCCESS;
  }
}
