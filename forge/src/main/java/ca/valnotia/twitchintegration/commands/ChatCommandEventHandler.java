package ca.valnotia.twitchintegration.commands;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.chat.BadgeManager;
import ca.valnotia.twitchintegration.chat.EmoteManager;
import ca.valnotia.twitchintegration.config.ConfigManager;
import ca.valnotia.twitchintegration.irc.Irc;
import ca.valnotia.twitchintegration.server.TokenManager;
import ca.valnotia.twitchintegration.twitchapiinterface.TwitchApiInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.json.JSONObject;

/**
 * Only exact matches of the player's own chat line are handled. Canceling keeps the command from
 * going out as chat. Anything else, including different case or extra spaces, passes through
 * unchanged.
 */
@Mod.EventBusSubscriber(Dist.CLIENT) //Client side
public class ChatCommandEventHandler {

    @SubscribeEvent
    public static void onChatCommandEventHandler(ClientChatEvent event) {

        // Listen to commands here
        String message = event.getOriginalMessage();

        // "/twitch connect"
        if( message.contentEquals("/twitch connect")) {
            postUrlCommand();
            event.setCanceled(true);
    
        // "/twitch emotes removeDuplicates" - swallowed without action
        } else if( message.contentEquals("/twitch emotes removeDuplicates")) {
            event.setCanceled(true);

        // "/twitch emotes resetMaps"
        } else if( message.contentEquals("/twitch emotes resetMaps")) {
            resetMaps();
            event.setCanceled(true);
        
        // "/twitch emotes fix"
        } else if( message.contentEquals("/twitch emotes fix")) {
            fix();
            event.setCanceled(true);

        // "/twitch resetConnection" - reset the IRC connection
        } else if( message.contentEquals("/twitch resetConnection")) {
            resetConnection();
            event.setCanceled(true);

        // "/twitch badges reset" - reload global and channel badges
        } else if ( message.contentEquals("/twitch badges reset")) {
            badgeReset();
            event.setCanceled(true);
        }
    }

    /**
     * Post the Twitch link for authentication
     */
    private static void postUrlCommand() {
        // Managers
        TokenManager tokenManager = new TokenManager();

        // Player objects
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;

        // Language
        String langLookup = "chat.twitch.connect";

        // Check config file
        ConfigManager configManager = new ConfigManager();
        // Both-empty is tested first so the combined message is shown instead of only the
        // missing-id one.
        if ("".equals(configManager.getBotId()) && "".equals(configManager.getBotSecret())) {
            // Bot vars not set
            Component msg = new TranslatableComponent("chat.twitch.connect.missingbotvars").m_130940_(ChatFormatting.RED);
            player.m_6352_(msg, Util.f_137441_);
            return;
        } else if ("".equals(configManager.getBotId())) {
            // Bot id not set
            Component msg = new TranslatableComponent("chat.twitch.connect.missingbotid").m_130940_(ChatFormatting.RED);
            player.m_6352_(msg, Util.f_137441_);
            return;
        } else if ("".equals(configManager.getBotSecret())) {
            // Bot secret not set
            Component msg = new TranslatableComponent("chat.twitch.connect.missingbotsecret").m_130940_(ChatFormatting.RED);
            player.m_6352_(msg, Util.f_137441_);
            return;
        }

        // Check if bot credentials work
        boolean botCorrect;
        try {
            // If login throws UnsupportedEncodingException, the error is logged and the flow goes
            // on to the token check.
            botCorrect = TwitchIntegration.twitchApiInterface.login();
            if (!botCorrect) {
                Component msg = new TranslatableComponent("chat.twitch.connect.errorBot").m_130940_(ChatFormatting.RED);
                player.m_6352_(msg, Util.f_137441_);
                return;
            }
        } catch (UnsupportedEncodingException e) {

            TwitchIntegration.LOGGER.error(e);
        }

        // Check if you already have the token
        if (tokenManager.checkTokenFile() && !configManager.getReauthorize()) {
            // Already have tokens
            Component msg = new TranslatableComponent("chat.twitch.connect.completed");
            // Existing tokens end the command unless reauthorize is set. In that case the link is
            // sent again with the reauth text.
            player.m_6352_(msg, Util.f_137441_);

            return;
        } else if (configManager.getReauthorize()) {
            // Re-authorizing - use a different key
            langLookup = "chat.twitch.reauth";
        }

        // URL part 1
        String url = String.format("https://id.twitch.tv/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=http://localhost:3000/redirect&scope=", configManager.getBotId());

        // Scopes
        String[] scopes = {"chat:read", "chat:edit", "channel:manage:polls", "channel:manage:predictions", "channel:read:hype_train", "channel:read:subscriptions", "channel:read:polls", "channel:read:predictions", "channel:read:redemptions", "moderator:manage:banned_users", "moderator:read:chat_settings", "moderator:manage:chat_settings", "channel:moderate"};
        // Scopes are joined with '+' and colons become %3A. For example, "chat:read" and
        // "chat:edit" become "chat%3Aread+chat%3Aedit".
        String scopeStr = String.join("+", scopes).replace(":", "%3A");

        // Add scopes
        String json = String.format("{\"text\":\"Click\",\"clickEvent\":{\"action\":\"open_url\",\"value\":\"%s%s\"}}", url, scopeStr);

        // Build text
        Component twitchLink = Component.Serializer.m_130701_(json).m_130940_(ChatFormatting.BLUE).m_130940_(ChatFormatting.UNDERLINE);
        // The link is passed as a translation argument, so the language file decides where the
        // clickable text sits in the sentence.
        Component finalText = new TranslatableComponent(langLookup, twitchLink);

        // Send chat
        player.m_6352_(finalText, Util.f_137441_);

        // Store UUID
        configManager.storeUuid(player.m_20149_());

    }

    /**
     * Developer command that writes the list of valid characters to a file
     */
    private static void removeDuplicates() {
        // 65535 is the highest char value, and starting at 1 skips code 0. Only code 63 equals
        // "?", so the logged count is 65534.
        int lastIndex = 65535;

        // Build the list of characters
        List<String> validChars = new ArrayList<String>();
        for (int counter = 1; counter <= lastIndex; counter++) {

            // Get the current char
            String curChar = Character.toString((char)counter);

            // Check if it is a valid character
            if (!"?".equals(curChar)) {
                // Not the replacement char
                validChars.add(curChar);
            }
        }

        TwitchIntegration.LOGGER.info("Valid char count: {}", validChars.size());


        JSONObject obj = new JSONObject();
        obj.put("chars", validChars);

        // The path is relative to the working directory and the file is overwritten on each run. A
        // failure only prints a stack trace and sends the player nothing.
        try ( FileOutputStream fileWriter = new FileOutputStream("config/validChars.json");
              OutputStreamWriter osw = new OutputStreamWriter(fileWriter, StandardCharsets.UTF_8);) {
            obj.write(osw);
            TwitchIntegration.LOGGER.debug("Saved file");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reset emote and badge maps
     */
    private static void resetMaps() {

        // Player objects
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;

        // Config manager
        ConfigManager configManager = new ConfigManager();

        // Emote manager
        EmoteManager emoteManager = new EmoteManager();

        // Badge manager
        BadgeManager badgeManager = new BadgeManager();

        // Pause processing
        configManager.storePause(true);

        // Notify start
        Component msgStart = new TranslatableComponent("chat.twitch.emotes.resetStart").m_130940_(ChatFormatting.GOLD);
        // The pause flag brackets both map resets. It is cleared only when the resets return
        // normally.
        player.m_6352_(msgStart, Util.f_137441_);

        // Reset maps
        emoteManager.resetMap();

        // Reset badges
        badgeManager.resetMap();

        // Notify complete
        Component msgComplete = new TranslatableComponent("chat.twitch.emotes.resetComplete").m_130940_(ChatFormatting.GOLD);
        player.m_6352_(msgComplete, Util.f_137441_);

        // Unpause
        configManager.storePause(false);
    }

    /**
     * Reset the emote objects
     */
    private static void fix() {

        // Player objects
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;

        // Config manager
        ConfigManager configManager = new ConfigManager();

        // Emote manager
        EmoteManager emoteManager = new EmoteManager();

        // Pause processing
        configManager.storePause(true);

        // Notify start
        Component msgStart = new TranslatableComponent("chat.twitch.emotes.fixStart").m_130940_(ChatFormatting.GOLD);
        player.m_6352_(msgStart, Util.f_137441_);

        // Reset emotes
        emoteManager.resetEmotes();

        // Notify complete
        Component msgComplete = new TranslatableComponent("chat.twitch.emotes.fixComplete").m_130940_(ChatFormatting.GOLD);
        player.m_6352_(msgComplete, Util.f_137441_);

        // Unpause
        configManager.storePause(false);
    }

    /**
     * Reset IRC connection
     */
    private static void resetConnection() {

        // Token manager
        TokenManager tokenManager = new TokenManager();

        // Config manager
        ConfigManager configManager = new ConfigManager();

        // Without a token file the command does nothing and sends no message.
        if (tokenManager.checkTokenFile()) {

            TwitchIntegration.LOGGER.info("Refreshing access tokens");

            // Refresh tokens
            boolean tokensRefreshed;
            try {
                tokensRefreshed = tokenManager.refreshTokens();

                // The old connection is closed only after the refresh succeeds, so a failed
                // refresh keeps the current one running.
                if (tokensRefreshed) {

                    // Kill irc if needed
                    if (TwitchIntegration.irc != null) {
                        // Closed before the static field is overwritten, since that field holds
                        // the only reference shown here.
                        TwitchIntegration.irc.close();
                    }

                    // Restart irc
                    TwitchIntegration.irc = new Irc(tokenManager);

                    // Start receiving messages
                    TwitchIntegration.irc.connect();

                    // Download channel badges if needed
                    if (!configManager.getHasChannelBadges()) {

                        // Twitch Client
                        TwitchApiInterface client = new TwitchApiInterface();
                        // A separate client is created and logged in here, and its login result is
                        // not checked.
                        client.login();

                        // Get channel badges - requires access token
                        String token = tokenManager.getAccessToken();
                        // Channel badges are requested only when the config reports none, and only
                        // after the new connection has been started.
                        client.getChannelBadges(token);
                    }
                }
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Reset badges from Twitch
     */
    private static void badgeReset() {

        // Player objects
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;

        // Config manager
        ConfigManager configManager = new ConfigManager();

        // Badge manager
        BadgeManager badgeManager = new BadgeManager();

        // Token manager
        TokenManager tokenManager = new TokenManager();

        // Pause while the badges are reset
        configManager.storePause(true);

        // Notify start
        Component msgStart = new TranslatableComponent("chat.twitch.badges.reset.start").m_130940_(ChatFormatting.GOLD);
        player.m_6352_(msgStart, Util.f_137441_);

        // Twitch Client
        TwitchApiInterface client = TwitchIntegration.twitchApiInterface;
        // This uses the shared client without calling login here. Global badges are requested
        // before channel badges, and resetBadges runs after both.
        client.getGlobalBadges();

        // Get channel badges - requires access token
        String token = tokenManager.getAccessToken();
        client.getChannelBadges(token);

        // Load badges
        badgeManager.resetBadges();

        // Notify complete
        Component msgComplete = new TranslatableComponent("chat.twitch.badges.reset.complete").m_130940_(ChatFormatting.GOLD);
        player.m_6352_(msgComplete, Util.f_137441_);

        // Unpause
        configManager.storePause(false);
    }

}
