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

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_7417;
import net.minecraft.class_746;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Client is the hands that make IRC happen. Responsible for receiving 
 * messages from the  Twitch IRC client and interfacing with  Minecraft
 * for render in in-game.
 * 
 * - Uses specific flags from the "Tags" passed along by the IRC client
 * from Twitch to format and display messages in the ingame chat.
 * - Responsible for sorting and interpreting emotes/badges that are 
 * emebded into the messages
 * 
 * Twitch IRC messaages have a strict format:
 * @key=value;key2=value2;key3=value3;etc :user!account@account IRC_CMD PARAMS :MESSAGE
 */

public class Client extends WebSocketClient {

    /**
     * password and account must both be set before the socket opens, because onOpen sends them
     * straight away. Irc.connect sets them in that order.
     */
    String password;
    String account;
    class_746 player;
    UUID uuid;
    EmoteManager emoteManager;
    BadgeManager badgeManager;
    
    /**
     * The managers are built here, so their map files load once per Client. player may still be
     * null at this point, and onMessage fills it in later.
     */
    public Client( URI serverUri ) {
        super( serverUri );
        // get player object for sending chat messages
        final class_310 minecraft = class_310.method_1551();
        this.player = minecraft.field_1724;
        ConfigManager configManager = new ConfigManager();
        // UUID.fromString throws IllegalArgumentException when the configured value is not a valid
        // UUID, so the constructor fails.
        this.uuid = UUID.fromString(configManager.getUuid());

        this.emoteManager = new EmoteManager();
        this.badgeManager = new BadgeManager();

        TwitchIntegration.LOGGER.info("Created Client instance");
    }

    public void setPassword(String token) {
        // This is stored as the full IRC line so onOpen can send it as is. For example, token
        // abc123 becomes "PASS oauth:abc123".
        this.password = String.format("PASS oauth:%s",token);
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * Tokenize the Tags headers from Twitch and 
     * save them to a nice map
     * @param tags a string containing the tags
     * @return a hashmap of the tags
     */
    private HashMap<String, String> tagParser(String tags) {
        // Each tag is "key=value". "emotes=" splits to one part, because split drops trailing
        // empty strings, so it maps to "". A value that holds a second "=" keeps only the text
        // before it. "badges=subscriber/12;color=#FF0000" gives badges→subscriber/12 and
        // color→#FF0000.
        HashMap<String, String> map = new HashMap<>();
        String[] strTags = tags.split(";");
        for (int i=0; i<strTags.length; i++) {
            String[] curTag = strTags[i].split("=");
            if (curTag.length == 1) {
                map.put(curTag[0], "");
            } else {
                map.put(curTag[0], curTag[1]);
            } 
        }
        return map;
    }

    /**
     * Overrides method in the WebSocketClient when a connection has been opened
     * Sends capability request, authentication, nick and channel join.
     * @param handshakedata
     */
    @Override
    public void onOpen( ServerHandshake handshakedata ) {
        // Request Capabilitiies (Tags etc.)
        send("CAP REQ :twitch.tv/commands twitch.tv/tags");
        // Auth with oauth token
        send(password);
        // send nick as account
        send(String.format("NICK %s", account));
        // finally join the channel
        send(String.format("JOIN #%s", account));

    }

    /**
     * Overrides method in the WebSocketClient when a message is received from the client
     * @param message received message as a String
     */
    @Override
    public void onMessage( String message ) {
        TwitchIntegration.LOGGER.debug("Inside onMessage");
        TwitchIntegration.LOGGER.debug(message);

        // Twitch can send several lines in one message, handle each on its own
        String[] lines = message.split("\r\n");
        // A single line ending in \r\n still splits to one element, so it is handled below, and
        // the line ending is stripped there. Each recursive call gets one line, so the recursion
        // is only one level deep.
        if (lines.length > 1) {
            for (String line : lines) {
                onMessage(line);
            }
            return;
        }

        // break apart and handle all the messages coming from server
        if (message.contains("PRIVMSG")) {
            // player will be null if first event happens during minecraft startup (Title screen/load into world)
            if (player == null) {
                // If no player exists yet, the message is dropped, not kept for later.
                final class_310 minecraft = class_310.method_1551();
                if (minecraft.field_1724 == null) {
                    return;
                }
                this.player = minecraft.field_1724;
            }
            
            // Split at the spaces; the message text starts at the fifth part
            String[] parts = message.split(" ");
            // The expected layout is [@tags, :user!user@host, PRIVMSG, #channel, :text...].
            // Message text that contains spaces is rejoined from parts[4] on. parts[0] keeps its
            // "@", so the first tag's key carries it.
            String tags = parts[0];
            String[] msgArr = Arrays.copyOfRange(parts, 4, parts.length);
            String msg = String.join(" ", msgArr).replaceAll("(\\r|\\n)", "");
            // remove the starting ':'
            msg = msg.substring(1);
            // Emote positions from Twitch index into msg as it is after the ":" is removed.
            HashMap<String, String> tagMap = tagParser(tags);
            TwitchIntegration.LOGGER.debug("tagMap: {}", tagMap);
            if (tagMap.get("emotes") == "") {
                TwitchIntegration.LOGGER.debug("no emotes");
            }
            List<class_2561> twitchMsg = new ArrayList<>();
            List<ImageTextComponent> userBadges = new ArrayList<>();
            if (tagMap.get("badges").length() > 0) {
                // For example, "broadcaster/1,subscriber/12" yields two badge components, each
                // built from a name and a version.
                String[] badges = tagMap.get("badges").split(",");
                for (int i=0; i<badges.length; i++) {
                    String[] badgeParts = badges[i].split("/");
                    ImageTextComponent curBadge = new ImageTextComponent(badgeParts[0], badgeParts[1], this.badgeManager);
                    userBadges.add(curBadge);
                }
            }
            
            // first check if there are emotes
            if (tagMap.get("emotes").length() > 0) {
                
                // emotes are separated by '/', and their positions follow
                // a colon
                String[] emotes = tagMap.get("emotes").split("/");
                
                // save each emote into a list with their emote id and positions
                // Twitch counts the positions in code points, turn them into string indexes
                // each emote has at least a start and ending position, but popular emotes
                // can have comma seperated positions
                List<EmoteObj> fullEmotes = new ArrayList<>();
                // go through each emote and grab the id and start position
                for (int j=0; j<emotes.length; j++) {
                    // Each entry is "id:start-end[,start-end...]", so "25:0-4,12-16" adds two
                    // EmoteObj for id 25. Positions count code points. After one emoji outside the
                    // Basic Multilingual Plane (two chars), code points 2-6 become char indexes
                    // 3-7.
                    String[] curParts = emotes[j].split(":");
                    // first check if there are multiple comma-seperated positions
                    if (curParts[1].contains(",")) {
                        // get each position and save it to the fullEmotes list
                        String[] copies = curParts[1].split(",");
                        for (int k=0; k<copies.length; k++) {
                            fullEmotes.add(new EmoteObj(curParts[0], 
                                msg.offsetByCodePoints(0, Integer.parseInt(copies[k].split("-")[0])),
                                msg.offsetByCodePoints(0, Integer.parseInt(copies[k].split("-")[1]))));
                        }
                    } else {
                        // with no comma-seperated positions, create emote object and add
                        fullEmotes.add(new EmoteObj(curParts[0], 
                            msg.offsetByCodePoints(0, Integer.parseInt(curParts[1].split("-")[0])),
                            msg.offsetByCodePoints(0, Integer.parseInt(curParts[1].split("-")[1]))));
                    }
                }
                // set up a list sorted by start position, taking the lowest remaining each pass
                List<EmoteObj> sortedEmotes = new ArrayList<>();
                // This is a selection sort by startPos. Each pass moves the smallest remaining
                // start into sortedEmotes, and the strict < keeps the earliest of equal starts.
                // 10000 is the "none found yet" value and is reset after every pass.
                int lowestPos = 10000;
                int lowestIndex = 0;
                int numEmotes = fullEmotes.size();
                for (int l=0;l<numEmotes; l++) {
                    for(int m=0; m<fullEmotes.size(); m++) {
                        int curStart = fullEmotes.get(m).startPos;
                        if (curStart < lowestPos) {
                            lowestIndex = m;
                            lowestPos = curStart;
                        }
                    }
                    sortedEmotes.add(fullEmotes.get(lowestIndex));
                    fullEmotes.remove(lowestIndex);
                    lowestPos = 10000;
                    lowestIndex = 0;
                }
                // finally, let's get building the message
                int textStart = 0;
                // textStart is the char index just past the previous emote. endPos is inclusive,
                // hence every +1. For "hi Kappa there" with Kappa at 3-7, the parts are the text
                // "hi ", then the emote named by substring(3, 8), then the tail " there".
                for (int emoteCount = 0; emoteCount < sortedEmotes.size(); emoteCount++) {
                    EmoteObj curEmote = sortedEmotes.get(emoteCount);
                    // since we are using ranges, we need to add 1 to the last index!
                    String name = msg.substring(curEmote.startPos, curEmote.endPos + 1);
                    // gets added to the message
                    ImageTextComponent curEmoji = new ImageTextComponent(name, curEmote.id, emoteManager);
                    // IF the emote starts after the current text position then need to insert text first
                    if (curEmote.startPos > textStart) {
                        class_2561 beginMsg = class_5250.method_43477(class_7417.field_39004).method_27693(msg.substring(textStart,curEmote.startPos)).method_27692(class_124.field_1080);
                        twitchMsg.add(beginMsg);
                        twitchMsg.add(curEmoji);
                    } else {
                        twitchMsg.add(curEmoji);
                    }
                    // check if the last emote was added
                    if ( (emoteCount + 1) == sortedEmotes.size() ) {
                        // The tail is added only when text follows the last emote.
                        if (curEmote.endPos + 1 < msg.length()) {
                            class_2561 endMsg = class_5250.method_43477(class_7417.field_39004).method_27693(msg.substring(curEmote.endPos + 1)).method_27692(class_124.field_1080);
                            twitchMsg.add(endMsg);
                        }  
                    }
                    textStart = curEmote.endPos + 1;
                }
            } else {
                // plain ol' text message, oh boy
                twitchMsg.add(class_5250.method_43477(class_7417.field_39004).method_27693(msg).method_27692(class_124.field_1080));
            }

            // The chat toggle is read only after parsing, so a message is parsed even when it
            // won't be shown.
            ConfigManager configManager = new ConfigManager();
            if (configManager.getChatOn()) {
                String json = String.format("{\"text\":\"%s\",\"color\":\"%s\"}}", tagMap.get("display-name"), tagMap.get("color"));
                class_2561 userComponent = class_2561.class_2562.method_10877(json);
                class_5250 chatMessage = class_5250.method_43477(class_7417.field_39004);
                // The shown order is badges, then the display name in its tag color, then ": ",
                // then the message parts.
                for (int i=0; i<userBadges.size(); i++) {
                    chatMessage.method_10852(userBadges.get(i));
                }
                chatMessage.method_10852(userComponent);
                chatMessage.method_10852(class_5250.method_43477(class_7417.field_39004).method_27693(": "));
                for (int j=0; j<twitchMsg.size(); j++) {
                    chatMessage.method_10852(twitchMsg.get(j));
                }
                this.player.method_43496(chatMessage);
            }
        } else if (message.contains("PING")) {
            // Only lines without PRIVMSG reach here. "PING :tmi.twitch.tv" is answered with "PONG
            // :tmi.twitch.tv".
            String[] parts = message.split(" ");
            send(String.format("PONG %s", parts[1].trim()));
        }
    }

    /**
     * Overrides method in the WebSocketClient when a connection __is__ closed
     * @param code an int representing the close code
     * @param reason a String description of the reason for closure
     * @param remote bool representing if the client or the server closed the connection
     */
    @Override
    public void onClose( int code, String reason, boolean remote ) {
        TwitchIntegration.LOGGER.info( "Inside onClose" );
        TwitchIntegration.LOGGER.info(String.valueOf(code));
        TwitchIntegration.LOGGER.info(reason);
    }

    /**
     * Overrides method in the WebSocketClient when there is an error with the connection
     * @param ex an Exception from, well, whatever went wrong
     */
    @Override
    public void onError( Exception ex ) {
        TwitchIntegration.LOGGER.info( "Inside onError" );
        TwitchIntegration.LOGGER.error(ex.toString());
    }
}
