/*
 * Defines the client-side /twitch command tree and its handlers. connect checks the bot
 * credentials in config, verifies them with a bot login, and then, unless a token file exists and
 * no reauthorization is requested, posts a clickable authorization link. restartBot refreshes
 * tokens and rebuilds the IRC connection. The fix subcommands rebuild emote glyphs, badge glyphs
 * or both lookup maps. Handlers create fresh manager objects on each run, report through
 * translated system messages to the local player, and each returns 1.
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
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.UnsupportedEncodingException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;

public class TwitchCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Resulting paths are /twitch connect, /twitch fix emotes, /twitch fix badges, /twitch fix
        // resetMaps and /twitch restartBot; none takes arguments, and bare /twitch or /twitch fix
        // has no executor.
        LiteralArgumentBuilder<CommandSourceStack> twitchCommand = Commands.literal("twitch")
                .then(Commands.literal("connect")
                        .executes(TwitchCommand::postUrlCommand))
                .then(Commands.literal("fix")
                        .then(Commands.literal("emotes")
                                .executes(TwitchCommand::fix))
                        .then(Commands.literal("badges")
                                .executes(TwitchCommand::badgeReset))
                        .then(Commands.literal("resetMaps")
                                .executes(TwitchCommand::resetMaps)))
                .then(Commands.literal("restartBot")
                        .executes(TwitchCommand::resetConnection));
        dispatcher.register(twitchCommand);
    }

    public static int postUrlCommand(CommandContext<CommandSourceStack> context) {
        TokenManager tokenManager = new TokenManager();

        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;

        String langLookup = "chat.twitch.connect";

        ConfigManager configManager = new ConfigManager();

        // Empty argument array for the translations that have no placeholders.
        Object[] arguments = {};

        // First check if bot vars are there, needed for all of the following.
        if ("".equals(configManager.getBotId()) && "".equals(configManager.getBotSecret())){
            // both vars are missing
            MutableComponent msg = MutableComponent.create(new TranslatableContents(
                            "chat.twitch.connect.missingbotvars", null, arguments))
                    .withStyle(ChatFormatting.RED);

            player.sendSystemMessage(msg);
            return 1;
        } else if ("".equals(configManager.getBotId())) {
            // id var missing
            MutableComponent msg = MutableComponent.create(new TranslatableContents(
                            "chat.twitch.connect.missingbotid", null, arguments))
                    .withStyle(ChatFormatting.RED);

            player.sendSystemMessage(msg);
            return 1;
        } else if ("".equals(configManager.getBotSecret())) {
            // secret var missing
            MutableComponent msg = MutableComponent.create(new TranslatableContents(
                            "chat.twitch.connect.missingbotsecret", null, arguments))
                    .withStyle(ChatFormatting.RED);

            player.sendSystemMessage(msg);
            return 1;
        }

        // give the bot a check, if this fails the bot auth is wrong.
        try {
            // A false login result stops the command with the bot error; an
            // UnsupportedEncodingException is only logged, and the command goes on to the token
            // check.
            boolean botCorrect = TwitchIntegration.twitchApiInterface.login();
            if (!botCorrect){
                MutableComponent msg = MutableComponent.create(new TranslatableContents(
                                "chat.twitch.connect.errorBot", null, arguments))
                        .withStyle(ChatFormatting.RED);

                player.sendSystemMessage(msg);
                return 1;
            }
        } catch (UnsupportedEncodingException e) {
            TwitchIntegration.LOGGER.error(String.valueOf(e));
        }

        // An existing token file ends the command with the completed message unless config asks
        // for reauthorization, in which case a new link is offered under the reauth translation.
        if (tokenManager.checkTokenFile() && !configManager.getReauthorize()) {
            MutableComponent msg = MutableComponent.create(new TranslatableContents(
                            "chat.twitch.connect.completed", null, arguments));

            player.sendSystemMessage(msg);
            return 1;
        }

        if (configManager.getReauthorize()) {
            // Update translation to show reauthorization
            langLookup = "chat.twitch.reauth";
        }

        // The bot ID is used as the OAuth client ID, and the redirect points at a local endpoint
        // on port 3000.
        String url = String.format("https://id.twitch.tv/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=http://localhost:3000/redirect&scope=", configManager.getBotId());
        String[] scopes = {"chat:read","chat:edit","channel:manage:polls","channel:manage:predictions","channel:read:hype_train","channel:read:subscriptions","channel:read:polls","channel:read:predictions","channel:read:redemptions","moderator:manage:banned_users","moderator:read:chat_settings","moderator:manage:chat_settings","channel:moderate"};
        // Scopes are joined with plus signs and their colons percent-encoded, so chat:read and
        // chat:edit become chat%3Aread+chat%3Aedit.
        String scopeStr = String.join("+", scopes).replace(":", "%3A");
        String fullUrl = String.format("%s%s", url, scopeStr);

        ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.OPEN_URL, fullUrl);

        Style clickable = Style.EMPTY
                .withClickEvent(clickEvent)
                .withColor(ChatFormatting.BLUE)
                .withUnderlined(true);

        // The Click literal is the translation's only argument, so the translated text decides
        // where the link appears.
        Component twitchLink = Component.literal("Click").setStyle(clickable);

        Object[] textArgs = { twitchLink };

        MutableComponent finalText = MutableComponent.create(new TranslatableContents(
                        langLookup, null, textArgs))
                .withStyle(ChatFormatting.AQUA);

        player.sendSystemMessage(finalText);
        // The player UUID is stored only on this path, after the link has been sent.
        configManager.storeUuid(player.getStringUUID());

        return 1;
    }

    private static int resetMaps(CommandContext<CommandSourceStack> context) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;

        ConfigManager configManager = new ConfigManager();
        EmoteManager emoteManager = new EmoteManager();
        BadgeManager badgeManager = new BadgeManager();

        Object[] arguments = {};

        // pause while the maps are reset
        configManager.storePause(true);

        MutableComponent msgStart = MutableComponent.create(new TranslatableContents(
                "chat.twitch.emotes.resetStart", null, arguments))
                .withStyle(ChatFormatting.GOLD);

        player.sendSystemMessage(msgStart);

        // The emote map is reset before the badge map, and both steps report under the emotes
        // translation keys.
        emoteManager.resetMap();
        badgeManager.resetMap();

        MutableComponent msgComplete = MutableComponent.create(new TranslatableContents(
                        "chat.twitch.emotes.resetComplete", null, arguments))
                .withStyle(ChatFormatting.GOLD);

        player.sendSystemMessage(msgComplete);

        // Reached only when both resets return normally; if either throws, the pause flag stays
        // set.
        configManager.storePause(false);

        return 1;
    }

    private static int fix(CommandContext<CommandSourceStack> context){
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;

        ConfigManager configManager = new ConfigManager();
        EmoteManager emoteManager = new EmoteManager();

        Object[] arguments = {};

        // pause while the emotes are reset
        configManager.storePause(true);

        MutableComponent msgStart = MutableComponent.create(new TranslatableContents(
                        "chat.twitch.emotes.fixStart", null, arguments))
                .withStyle(ChatFormatting.GOLD);

        player.sendSystemMessage(msgStart);

        // resetEmotes runs on the command's own thread, between the start and complete messages.
        emoteManager.resetEmotes();

        MutableComponent msgComplete = MutableComponent.create(new TranslatableContents(
                        "chat.twitch.emotes.fixComplete", null, arguments))
                .withStyle(ChatFormatting.GOLD);

        player.sendSystemMessage(msgComplete);

        // As in resetMaps, the pause is cleared only if resetEmotes returns normally.
        configManager.storePause(false);

        return 1;
    }

    private static int resetConnection(CommandContext<CommandSourceStack> context) {
        TokenManager tokenManager = new TokenManager();
        ConfigManager configManager = new ConfigManager();
        // Without a token file, or when refreshTokens returns false, restartBot does nothing and
        // gives the player no feedback.
        if (tokenManager.checkTokenFile()) {
            TwitchIntegration.LOGGER.info("Refreshing access tokens");
            try {
                boolean tokensRefreshed = tokenManager.refreshTokens();

                if (tokensRefreshed) {
                    // Any existing IRC connection is closed before the shared field is replaced
                    // and the new connection is opened.
                    if (TwitchIntegration.irc != null) {
                        TwitchIntegration.irc.close();
                    }

                    TwitchIntegration.irc = new Irc(tokenManager);
                    TwitchIntegration.irc.connect();

                    // Re-login with the bot user, then grab the channel badges with the new token.
                    if (!configManager.getHasChannelBadges()) {
                        // Channel badges are fetched through a new API client logged in as the
                        // bot, using the refreshed user access token, and only while config
                        // reports no channel badges yet.
                        TwitchApiInterface client = new TwitchApiInterface();
                        client.login();
                        String token = tokenManager.getAccessToken();
                        client.getChannelBadges(token);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // Encoding errors are printed and the command still returns 1.
                e.printStackTrace();
            }
        }
        return 1;
    }

    private static int badgeReset(CommandContext<CommandSourceStack> context) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;

        ConfigManager configManager = new ConfigManager();
        BadgeManager badgeManager = new BadgeManager();
        TokenManager tokenManager = new TokenManager();

        Object[] arguments = {};

        // pause while the badges are reset
        configManager.storePause(true);

        MutableComponent msgStart = MutableComponent.create(new TranslatableContents(
                        "chat.twitch.badges.reset.start", null, arguments))
                .withStyle(ChatFormatting.GOLD);

        player.sendSystemMessage(msgStart);

        // Global badges, then channel badges with the user's access token, are fetched through the
        // shared API client before resetBadges runs.
        TwitchIntegration.twitchApiInterface.getGlobalBadges();
        String token = tokenManager.getAccessToken();
        TwitchIntegration.twitchApiInterface.getChannelBadges(token);
        badgeManager.resetBadges();

        MutableComponent msgComplete = MutableComponent.create(new TranslatableContents(
                        "chat.twitch.badges.reset.complete", null, arguments))
                .withStyle(ChatFormatting.GOLD);

        player.sendSystemMessage(msgComplete);

        // Cleared only if the fetches and resetBadges all return normally.
        configManager.storePause(false);

        return 1;
    }
}
