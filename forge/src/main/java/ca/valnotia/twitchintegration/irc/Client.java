/*
 * Connects to Twitch chat over a WebSocket and turns each chat line into a Minecraft chat
 * component shown to the local player. setPassword and setAccount must be called before
 * connecting, because onOpen sends both values as soon as the socket opens. onMessage splits
 * multi-line frames, answers PING with PONG, and for PRIVMSG lines parses the tag block with
 * tagParser, builds badge components, splits the text around emote ranges and prints the result.
 * The pause and chat-on flags are re-read from ConfigManager for every chat line, so changes made
 * elsewhere take effect on the next message.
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
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.MutableComponent;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class Client extends WebSocketClient {

    /**
     * Holds the full "PASS oauth:<token>" line, not the bare token; null until setPassword is
     * called.
     */
    String password;
    String account;
    /**
     * May be null if the client is built before a player exists; onMessage fills it in on demand.
     */
    LocalPlayer player;
    UUID uuid;
    EmoteManager emoteManager;
    BadgeManager badgeManager;
    public Client(URI serverUri){
        super(serverUri);
        Minecraft mc = Minecraft.m_91087_();
        this.player = mc.f_91074_;

        ConfigManager cm = new ConfigManager();
        // Construction fails unless the config holds a valid UUID string.
        this.uuid = UUID.fromString(cm.getUuid());
        this.emoteManager = new EmoteManager();
        this.badgeManager = new BadgeManager();
        TwitchIntegration.LOGGER.info("Created Client instance");

    }

    public void setPassword(String token){
        // For example, a token of "abc" becomes the line "PASS oauth:abc".
        password = String.format("PASS oauth:%s", token);
    }

    public void setAccount(String accountName){
        account = accountName;
    }
    /**
     * Splits the tag token on ';' and each tag on '='. For "badges=;color=#FF0000", split drops
     * the trailing empty piece, giving a one-element array, so badges maps to "" and color to
     * "#FF0000". The first key keeps whatever leading character the tag token had, such as '@'. A
     * repeated key keeps its last value.
     */
    private HashMap<String, String> tagParser(String tags) {
        HashMap<String, String> tagMap = new HashMap<>();
        String[] parsedTags = tags.split(";");
        for (int i = 0; i < parsedTags.length; i++){
            String[] curTag = parsedTags[i].split("=");
            if (curTag.length == 1){
                tagMap.put(curTag[0], "");
            } else{
                tagMap.put(curTag[0], curTag[1]);
            }
        }
        return tagMap;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        // The tags capability supplies the badges, emotes, display-name and color values that
        // onMessage reads, so it is requested before logging in.
        send("CAP REQ :twitch.tv/commands twitch.tv/tags");
        send(password);
        send(String.format("NICK %s", account));
        // Joins the channel named after the account itself.
        send(String.format("JOIN #%s", account));
    }

    @Override
    public void onMessage(String message) {
        TwitchIntegration.LOGGER.debug("Inside onMessage");
        TwitchIntegration.LOGGER.debug(message);

        // Twitch can send several lines in one message, handle each on its own
        String[] lines = message.split("\r\n");
        // Each line re-enters onMessage alone. A single line ending in "\r\n" splits to one
        // element and falls through unchanged, which is why CR and LF are stripped from the text
        // below.
        if (lines.length > 1) {
            for (String line : lines) {
                onMessage(line);
            }
            return;
        }

        if (message.contains("PRIVMSG")) {
            // The player is looked up lazily; without one there is nowhere to show the line, so it
            // is dropped.
            if (player == null) {
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91074_ == null) {
                    return;
                }
                player = mc.f_91074_;
            }
            ConfigManager cm = new ConfigManager();
            if (cm.getPause()){
                return;
            }
            String[] parsedMsg = message.split(" ");
            String tags = parsedMsg[0];
            String[] msgArr = Arrays.copyOfRange(parsedMsg, 4, parsedMsg.length);
            String msgStr = String.join(" ", msgArr);
            msgStr = msgStr.replaceAll("(\\r|\\n)", "");
            // Removes the ':' that begins the trailing IRC parameter.
            msgStr = msgStr.substring(1);
            // Skip chat commands
            if (msgStr.charAt(0) == '!') {
                return;
            }

            HashMap<String, String> tagMap = tagParser(tags);


            TwitchIntegration.LOGGER.debug("tagMap: {}", tagMap);

            if ("".equals(tagMap.get("emotes"))) {
                TwitchIntegration.LOGGER.debug("no emotes");
            }


            List<Component> msgEntries = new ArrayList<>();

            List<ImageTextComponent> userBadges = new ArrayList<>();

            // The badges tag is a comma list of set/version pairs. "moderator/1,subscriber/12"
            // yields two components, the first built from "moderator" and "1".
            if (tagMap.get("badges").length() > 0){
                // Handle badges here
                String[] rawBadges = tagMap.get("badges").split(",");
                for(int i=0; i < rawBadges.length; i++){
                    String[] badgeParts = rawBadges[i].split("/");
                    ImageTextComponent badge = new ImageTextComponent(badgeParts[0], badgeParts[1], badgeManager);
                    userBadges.add(badge);
                }
            }
            if(tagMap.get("emotes").length() > 0) {
                String[] emotes = tagMap.get("emotes").split("/");
                List<EmoteObj> emoteObjs = new ArrayList<>();

                // Build the EmoteObjs, Twitch counts the positions in code points
                for (int j = 0; j < emotes.length; j++) {
                    // The emotes tag has the form "id:start-end,start-end/id:start-end", with
                    // inclusive end positions.
                    String[] emote = emotes[j].split(":");
                    if (emote[1].contains(",")) {
                        String[] appearances = emote[1].split(",");
                        for (int k = 0; k < appearances.length; k++) {
                            // offsetByCodePoints turns Twitch's code-point positions into char
                            // indexes so substring works past emoji. In "😀 Kappa", Kappa at code
                            // points 2-6 becomes chars 3-7, because the emoji takes two chars.
                            int start = msgStr.offsetByCodePoints(0, Integer.parseInt(appearances[k].split("-")[0]));
                            int end = msgStr.offsetByCodePoints(0, Integer.parseInt(appearances[k].split("-")[1]));
                            emoteObjs.add(new EmoteObj(emote[0], start, end));
                        }
                    }else {
                        int start = msgStr.offsetByCodePoints(0, Integer.parseInt(emote[1].split("-")[0]));
                        int end = msgStr.offsetByCodePoints(0, Integer.parseInt(emote[1].split("-")[1]));
                        emoteObjs.add(new EmoteObj(emote[0], start, end));
                    }

                }
                // Sort the emotes
                List<EmoteObj> emoteObjsSorted = new ArrayList<>();

                // A selection sort on startPos: each pass takes the smallest remaining start and
                // removes it from emoteObjs. Starts 6, 0 and 12 come out as 0, 6, 12.
                int min = 10000;
                int minIndex = 0;
                int emoteCount = emoteObjs.size();
                while (0 < emoteCount) {
                    for (int l = 0; l < emoteObjs.size(); l++) {
                        int start = emoteObjs.get(l).startPos;
                        if (start < min) {
                            minIndex = l;
                            min = start;
                        }
                    }
                    emoteObjsSorted.add(emoteObjs.get(minIndex));
                    emoteObjs.remove(minIndex);
                    minIndex = 0;
                    min = 10000;
                    emoteCount -= 1;

                }
                // assemble the final emote list
                int idx = 0;
                int last = 0;
                // last is the char index just after the previous emote. For "hi Kappa x" with
                // Kappa at 3-7, this emits gray "hi ", the Kappa image, then gray " x".
                while (idx < emoteObjsSorted.size()) {
                    EmoteObj currEmote = emoteObjsSorted.get(idx);
                    // endPos is inclusive, hence the +1.
                    String emoteText = msgStr.substring(currEmote.startPos, currEmote.endPos + 1);
                    ImageTextComponent emoteObj = new ImageTextComponent(emoteText, currEmote.id, emoteManager);
                    if (currEmote.startPos > last) {
                        Component beginMsg = MutableComponent.m_237204_(ComponentContents.f_237124_).m_130946_(msgStr.substring(last, currEmote.startPos)).m_130940_(ChatFormatting.GRAY);
                        msgEntries.add(beginMsg);
                        msgEntries.add(emoteObj);
                    } else {
                        msgEntries.add(emoteObj);
                    }
                    // Trailing text is added only after the final emote, and only if characters
                    // remain past it.
                    if ((idx + 1) == emoteObjsSorted.size() && currEmote.endPos + 1 < msgStr.length()) {
                        Component endMsg = MutableComponent.m_237204_(ComponentContents.f_237124_).m_130946_(msgStr.substring(currEmote.endPos + 1)).m_130940_(ChatFormatting.GRAY);
                        msgEntries.add(endMsg);
                    }

                    idx += 1;
                    last = currEmote.endPos + 1;

                }
            } else {
                // Without emotes, the whole text becomes a single gray component.
                msgEntries.add(MutableComponent.m_237204_(ComponentContents.f_237124_).m_130946_(msgStr).m_130940_(ChatFormatting.GRAY));

            }

            // The chat-on flag gates only the display. Parsing still runs while chat is off.
            if (cm.getChatOn()){
                // The name is shown in the sender's color taken from the tags.
                String userStr = String.format("{\"text\":\"%s\",\"color\":\"%s\"}}", tagMap.get("display-name"), tagMap.get("color"));

                //sends message

                Component user = Component.Serializer.m_130701_(userStr);

                // The line is assembled as the badges, the user name, ": ", then the message
                // parts, in that order.
                MutableComponent chatMessage = MutableComponent.m_237204_(ComponentContents.f_237124_);
                for (int m = 0; m < userBadges.size(); m++){
                    chatMessage.m_7220_(userBadges.get(m));
                }
                chatMessage.m_7220_(user);

                chatMessage.m_7220_(MutableComponent.m_237204_(ComponentContents.f_237124_).m_130946_(": "));

                for (int n = 0; n < msgEntries.size(); n++){
                    chatMessage.m_7220_(msgEntries.get(n));
                }

                player.m_213846_(chatMessage);}

        }
        else if (message.contains("PING")){
            // "PING :tmi.twitch.tv" is answered with "PONG :tmi.twitch.tv". PRIVMSG is tested
            // first, so chat text that contains "PING" never reaches this branch.
            String[] splitMsg = message.split(" ");
            send(String.format("PONG %s", splitMsg[1].trim()));
        }

    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Closing is only logged; nothing here reconnects.
        TwitchIntegration.LOGGER.info("Inside onClose");
        TwitchIntegration.LOGGER.info(code);
        TwitchIntegration.LOGGER.info(reason);
    }

    @Override
    public void onError(Exception ex) {
        TwitchIntegration.LOGGER.info("Inside onError");
        TwitchIntegration.LOGGER.error(ex);

    }
}
