/*
 * Connects to Twitch chat over a WebSocket as an IRC client and turns chat lines into Minecraft
 * chat for the local player. onOpen logs in with the password and account set beforehand.
 * onMessage answers PING with PONG. For PRIVMSG it parses the tags, builds badge components and
 * splits the text around emotes. It then puts the badges and the colored display name in front.
 * Pause and chat-on are reread from the config for every message, so toggling them needs no
 * reconnect.
 */
package ca.valnotia.twitchintegration.irc;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.chat.BadgeManager;
import ca.valnotia.twitchintegration.chat.EmoteManager;
import ca.valnotia.twitchintegration.chat.EmoteObj;
import ca.valnotia.twitchintegration.chat.ImageTextComponent;
import ca.valnotia.twitchintegration.config.ConfigManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class Client extends WebSocketClient {

    String password;
    String account;

    LocalPlayer player;

    UUID uuid;

    EmoteManager emoteManager;
    BadgeManager badgeManager;

    /**
     * The player may still be null here before a world is loaded; onMessage fetches it again.
     * UUID.fromString throws if the stored uuid is not a valid UUID string.
     */
    public Client(URI serverUri) {
        super(serverUri);
        final Minecraft minecraft = Minecraft.getInstance();
        player = minecraft.player;
        ConfigManager configManager = new ConfigManager();
        uuid = UUID.fromString(configManager.getUuid());
        emoteManager = new EmoteManager();
        badgeManager = new BadgeManager();
        TwitchIntegration.LOGGER.info("Created Client instance");
    }

    public void setPassword(String accessToken) {
        // Stores the whole IRC PASS line, e.g. token abc123 gives PASS oauth:abc123, which onOpen
        // sends as is.
        password = String.format("PASS oauth:%s", accessToken);
    }

    public void setAccount(String account) {
        this.account = account;
    }


    private HashMap<String, String> tagParser(String tags) {
        HashMap<String, String> map = new HashMap<String, String>();
        String[] strTags = tags.split(";");
        for (int i = 0; i < strTags.length; i++) {
            String[] curTag = strTags[i].split("=");
            if (curTag.length == 1) {
                map.put(curTag[0], "");
            } else {
                map.put(curTag[0], curTag[1]);
            }
        }
        return map;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        // The tags capability must come first so PRIVMSG lines carry the badges, emotes, color and
        // display-name tags read below; JOIN uses the account name, so the account's own channel
        // is read.
        send("CAP REQ :twitch.tv/commands twitch.tv/tags");
        send(password);
        send(String.format("NICK %s", account));
        send(String.format("JOIN #%s", account));
    }

    @Override
    public void onMessage(String message) {
        TwitchIntegration.LOGGER.debug("Inside onMessage");
        TwitchIntegration.LOGGER.debug(message);
        // Twitch can send several lines in one message, handle each on its own
        String[] lines = message.split("\r\n");
        // A lone line with a trailing CRLF still splits into one element and falls through; the
        // CRLF is removed later by replaceAll or trim.
        if (lines.length > 1) {
            for (String line : lines) {
                onMessage(line);
            }
            return;
        }
        // Checked before PING, so chat text containing PING is still treated as chat.
        if (message.contains("PRIVMSG")) {
            if (player==null) {
                final Minecraft minecraft = Minecraft.getInstance();
                if (minecraft.player==null) {
                    return;
                } else {
                    player = minecraft.player;
                }
            }

            ConfigManager configManager = new ConfigManager();

            // Pause drops the message before parsing; chat-off below still builds components but
            // does not show them.
            if (configManager.getPause()) {
                return;
            }

            // The line reads @tags :nick!nick@host PRIVMSG #channel :text, so index 0 is the tags
            // and the text starts at index 4; substring(1) drops the leading colon.
            String[] parts = message.split(" ");
            String tags = parts[0];
            String[] msgArr = Arrays.copyOfRange(parts, 4, parts.length);
            String msg = String.join(" ", msgArr);
            msg = msg.replaceAll("(\\r|\\n)", "");
            msg = msg.substring(1);
            
            if (msg.charAt(0)=='!') {
                return;
            }

            HashMap<String,String> tagMap = tagParser(tags);
            TwitchIntegration.LOGGER.debug("tagMap: {}", tagMap);
            if (tagMap.get("emotes") == "") {
                TwitchIntegration.LOGGER.debug("no emotes");
            }

            // Create Components

            // Twitch msg components
            List<Component> twitchMsg = new ArrayList<Component>();

            // Badges components
            List<ImageTextComponent> userBadges = new ArrayList<ImageTextComponent>();

            // Badges
            if (tagMap.get("badges").length() > 0) {
                // Each badge is name/version, e.g. subscriber/12.
                String[] badges = tagMap.get("badges").split(",");
                for (int i = 0; i < badges.length; i++) {
                    String[] badgeParts = badges[i].split("/");
                    ImageTextComponent curBadge = new ImageTextComponent(badgeParts[0], badgeParts[1], badgeManager);
                    userBadges.add(curBadge);
                }
            }

            // Emotes
            if (tagMap.get("emotes").length() > 0) {
                // Get Emote data, Twitch counts the positions in code points
                String[] emotes = tagMap.get("emotes").split("/");
                // E.g. 25:0-4,10-14 gives two EmoteObj entries with id 25. Ends are inclusive code
                // point indexes; offsetByCodePoints turns them into char indexes for substring.
                List<EmoteObj> fullEmotes = new ArrayList<>();
                for (int j = 0; j < emotes.length; j++) {
                    String[] curParts = emotes[j].split(":");
                    if (curParts[1].contains(",")) {
                        String[] copies = curParts[1].split(",");
                        for (int k = 0; k < copies.length; k++) {
                            fullEmotes.add(new EmoteObj(curParts[0], msg.offsetByCodePoints(0, Integer.parseInt(copies[k].split("-")[0])), msg.offsetByCodePoints(0, Integer.parseInt(copies[k].split("-")[1]))));
                        }
                    } else {
                        fullEmotes.add(new EmoteObj(curParts[0], msg.offsetByCodePoints(0, Integer.parseInt(curParts[1].split("-")[0])), msg.offsetByCodePoints(0, Integer.parseInt(curParts[1].split("-")[1]))));
                    }

                }

                // Order them from first encountered to last
                List<EmoteObj> sortedEmotes = new ArrayList<>();
                // Selection sort: each pass moves the entry with the smallest start into
                // sortedEmotes, so starts 10, 0, 6 come out as 0, 6, 10.
                int lowestPos = 10000;
                int lowestIndex = 0;
                int numEmotes = fullEmotes.size();
                for (int l = 0; l < numEmotes; l++) {
                    for (int m = 0; m < fullEmotes.size(); m++) {
                        int curStart = fullEmotes.get(m).startPos;
                        if (curStart<lowestPos) {
                            lowestIndex = m;
                            lowestPos = curStart;
                        }
                    }
                    sortedEmotes.add(fullEmotes.get(lowestIndex));
                    fullEmotes.remove(lowestIndex);
                    lowestPos = 10000;
                    lowestIndex = 0;
                }

                // Split message + emotes into components
                int emoteCount = 0;
                // For Kappa hi Kappa with emotes 0-4 and 9-13: the first emote starts at textStart
                // 0, so no text is added before it. textStart then becomes 5, so the second emote
                // adds gray text " hi " and then the emote. Its end plus 1 equals the length, 14,
                // so no tail is added.
                int textStart = 0;
                while (emoteCount < sortedEmotes.size()) {
                    EmoteObj curEmote = sortedEmotes.get(emoteCount);
                    String name = msg.substring(curEmote.startPos, curEmote.endPos+1);
                    ImageTextComponent curEmoji = new ImageTextComponent(name, curEmote.id, emoteManager);
                    if (curEmote.startPos > textStart) {
                        Component beginMsg = Component.empty().append(msg.substring(textStart, curEmote.startPos)).withStyle(ChatFormatting.GRAY);
                        twitchMsg.add(beginMsg);
                        twitchMsg.add(curEmoji);
                    } else {
                        twitchMsg.add(curEmoji);
                    }
                    if (emoteCount + 1 == sortedEmotes.size()) {
                        if (curEmote.endPos + 1 < msg.length()) {
                            Component endMsg = Component.empty().append(msg.substring(curEmote.endPos + 1)).withStyle(ChatFormatting.GRAY);
                            twitchMsg.add(endMsg);
                        }
                    }
                    textStart = curEmote.endPos + 1;
                    emoteCount++;
                }
            } else {
                twitchMsg.add(Component.empty().append(msg).withStyle(ChatFormatting.GRAY));
            }

            if(configManager.getChatOn()) {
                // Construct full chat Msg
                TextColor nameColor = TextColor.parseColor(tagMap.get("color")).getOrThrow();
                Component userComponent = Component.literal(tagMap.get("display-name")).withStyle(Style.EMPTY.withColor(nameColor));
                MutableComponent chatMessage = Component.empty();
                for (int n = 0; n < userBadges.size(); n++) {
                    chatMessage.append(userBadges.get(n));
                }
                chatMessage.append(userComponent);
                chatMessage.append(Component.empty().append(": "));
                for (int o = 0; o < twitchMsg.size(); o++) {
                    chatMessage.append(twitchMsg.get(o));
                }
            
                // Show chat message in game
                player.sendSystemMessage(chatMessage);
            }



        } else if (message.contains("PING")) {
            // It's time to PONG!!!
            String[] parts = message.split(" ");
            // PING :tmi.twitch.tv becomes PONG :tmi.twitch.tv; trim strips the trailing CRLF.
            send(String.format("PONG %s",parts[1].trim()));
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        TwitchIntegration.LOGGER.info("Inside onClose");
        TwitchIntegration.LOGGER.info(String.format("%d",code));
        TwitchIntegration.LOGGER.info(reason);
    }

    @Override
    public void onError(Exception ex) {
        TwitchIntegration.LOGGER.info("Inside onError");
        TwitchIntegration.LOGGER.error(String.valueOf(ex));
    }

}
