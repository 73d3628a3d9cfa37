/*
 * Builds a chat text component that shows one emote or badge as a single character drawn by a
 * resource-pack bitmap font, falling back to the formatted name as text when no glyph can be had.
 * The constructor does all the work. It formats the name through the given ImageManager and
 * branches on that manager's exact class name. For an emote with no glyph yet, it downloads the
 * image, appends a provider to emojiset.json and records the new character through updateMap. The
 * other methods hold the style, content and sibling list behind the class_2561 accessors, and
 * cache the ordered form for each language instance.
 */
package ca.valnotia.twitchintegration.chat;

import ca.valnotia.twitchintegration.TwitchIntegration;

import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import javax.imageio.ImageIO;

import net.minecraft.class_124;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_5481;
import net.minecraft.class_7417;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageTextComponent implements class_2561 {
    /**
     * Formatted name; it becomes the visible text whenever no glyph is available.
     */
    private final String imgLabel;
    /**
     * Holds the glyph character, the fallback label, or the empty string; getText returns it.
     */
    private String text;
    /**
     * String.format fills in the emote id to build the download URL.
     */
    private String template = "https://static-cdn.jtvnw.net/emoticons/v2/%s/static/light/1.0";
    ImageManager imageManager;
    private class_2583 style;
    private class_7417 content;
    private final List<class_2561> siblings;
    /**
     * Cache for method_30937; it is valid only for the instance held in language.
     */
    private class_5481 ordered = class_5481.field_26385;
    /**
     * Null until the first method_30937 call, so that call always computes ordered.
     */
    private class_2477 language;

    /**
     * The id fills the download template for emotes and is appended to the lookup key for badges.
     * Anything is appended only when imageManager is exactly an EmoteManager or a BadgeManager.
     */
    public ImageTextComponent(String name, String id, ImageManager imageManager) {
        // convert name to be compatible with filename (no special characters that have a meaning to the filesystem
        name = imageManager.formatName(name);
        // Formatted before any lookup so that map keys and texture file names use the same
        // spelling.
        imgLabel = name;
        text = "";
        this.imageManager = imageManager;
        this.content = class_7417.field_39004;
        this.siblings = new ArrayList<>();
        this.style = class_2583.field_24360;

        TwitchIntegration.LOGGER.debug(imageManager.getClass().getName());
        TwitchIntegration.LOGGER.debug(name);
        TwitchIntegration.LOGGER.debug(name.toLowerCase());

        // Set Style
        switch(this.imageManager.getClass().getName()) {
            case "ca.valnotia.twitchintegration.chat.EmoteManager":
                class_2960 emojiFont = new class_2960(TwitchIntegration.MODID, "emojiset");
                // Derives a new style from the current one using the emojiset identifier; the
                // fallback paths below replace it again.
                setStyle(this.method_10866().method_27704(emojiFont));
                String basePath = new File("").getAbsolutePath();
                String filePath = basePath.concat("/resourcepacks/emotePack1.20/assets/twitchintegration/font/emojiset.json");
                // Lowercased because the texture files and updateMap keys below are written in
                // lowercase.
                String emoteChar = this.imageManager.getChar(name.toLowerCase());
                this.text = emoteChar;
                this.append(emoteChar);
                // An empty result means no glyph is mapped yet, so the font file is read to add
                // this emote as the next provider.
                if(this.text == ""){
                    // failed to find char, need to render the thing
                    try(FileInputStream file = new FileInputStream(filePath);
                        InputStreamReader fileReader = new InputStreamReader(file, StandardCharsets.UTF_8)
                    ) {
                        JsonObject deserialize = (JsonObject) Jsoner.deserialize(fileReader);
                        TwitchIntegration.LOGGER.debug("Successfully loaded file!");
                        JSONObject obj = new JSONObject(deserialize);
                        // ASSUMUPTION CHECK -> Assume that the str in providers[sometNum]["chars"] has only one character in it
                        JSONArray providers = obj.getJSONArray("providers");
                        TwitchIntegration.LOGGER.debug("Get and save image from twitch, then update json file");
                        // Saved under textures/font, matching the file value written below (mod id
                        // plus font/<name>.png).
                        String imgPath = basePath.concat(String.format("/resourcepacks/emotePack1.20/assets/twitchintegration/textures/font/%s.png", name.toLowerCase()));
                        try {
                            File fontDir = new File(basePath.concat("/resourcepacks/emotePack1.20/assets/twitchintegration/textures/font"));
                            File imgFile = new File(imgPath);
                            // Canonical paths resolve any ".." or slashes left in the formatted
                            // name, since formatName keeps both. A name that leads outside the
                            // font folder is refused and drops to the fallback label.
                            if (!imgFile.getCanonicalPath().startsWith(fontDir.getCanonicalPath() + File.separator)) {
                                throw new IOException("Emote name does not resolve to a file in the font textures folder: " + name);
                            }
                            // Have to do this to avoid a max utf-8 character problems
                            if(providers.length() + 1 <= ImageManager.END_INDEX) {
                                // Blocks the constructor until the download finishes. A null
                                // decode makes ImageIO.write throw IllegalArgumentException, which
                                // is caught below.
                                BufferedImage img = ImageIO.read(new URL(String.format(template, id)));
                                ImageIO.write(img, "png", imgFile);
                                TwitchIntegration.LOGGER.debug("Successfully saved image");

                                JSONObject newEmoji = new JSONObject();
                                newEmoji.put("type", "bitmap");
                                newEmoji.put("file", String.format("%s:font/%s.png", TwitchIntegration.MODID, name.toLowerCase()));
                                newEmoji.put("ascent", 7);
                                JSONArray newChars = new JSONArray();
                                // Same numbering as resetEmotes: provider n, counting from one,
                                // gets code n.
                                String newChar = Character.toString((char)(providers.length() + 1));
                                // whitespace chars cannot be used as glyphs, take the one from the top of the range that resetEmotes gives
                                if(newChar.equals(" ") || newChar.equals("\n") || newChar.equals("\r")) {
                                    // indexOf gives 0, 1 or 2 for newline, carriage return and
                                    // space, mapping them to 65535, 65534 and 65533, the same
                                    // codes resetEmotes assigns to them.
                                    newChar = Character.toString((char)(ImageManager.END_INDEX - "\n\r ".indexOf(newChar)));
                                }
                                newChars.put(newChar);
                                newEmoji.put("chars", newChars);

                                // Appended to the array read from disk; the rewritten file keeps
                                // only the providers key.
                                providers.put(newEmoji);
                                JSONObject updatedJson = new JSONObject();
                                updatedJson.put("providers", providers);
                                try (
                                         FileOutputStream outputfile = new FileOutputStream(filePath);
                                         OutputStreamWriter fileWriter = new OutputStreamWriter(outputfile, StandardCharsets.UTF_8);
                                ) {
                                    updatedJson.write(fileWriter);
                                    TwitchIntegration.LOGGER.debug("Saved file");
                                }

                                // The map is updated only after the font file is written, so a
                                // failed write adds no map entry.
                                this.text = newChar;
                                this.append(newChar);
                                this.imageManager.updateMap(name.toLowerCase(), newChar);
                            }
                            else {
                                // Ran out of possible symbols to map new emotes to, need to create new file solution
                                TwitchIntegration.LOGGER.info("Ran out of hex counters for UTF-8, need to create multi-file solution");
                                // Replaces the whole style, dropping the emojiset font, with
                                // field_24360 modified by class_124.field_1056, and shows the
                                // label instead.
                                setStyle(class_2583.field_24360.method_27706(class_124.field_1056));
                                this.text = imgLabel;
                                append(imgLabel);
                            }
                        } catch (IOException | IllegalArgumentException e) {
                            TwitchIntegration.LOGGER.info("Failed to save image");
                            TwitchIntegration.LOGGER.error(e.toString());
                            setStyle(class_2583.field_24360.method_27706(class_124.field_1056));
                            this.text = imgLabel;
                            append(imgLabel);
                        }

                    } catch (FileNotFoundException e) {
                        TwitchIntegration.LOGGER.info("Failed to load json file");
                        TwitchIntegration.LOGGER.error(e.toString());
                        e.printStackTrace();
                        setStyle(class_2583.field_24360.method_27706(class_124.field_1056));
                        this.text = imgLabel;
                        append(imgLabel);
                    } catch (IOException e) {
                        TwitchIntegration.LOGGER.info("Failed to load json file");
                        TwitchIntegration.LOGGER.error(e.toString());
                        e.printStackTrace();
                        setStyle(class_2583.field_24360.method_27706(class_124.field_1056));
                        this.text = imgLabel;
                        append(imgLabel);
                    }  catch (JsonException e) {
                        TwitchIntegration.LOGGER.info("Failed, JsonException");
                        TwitchIntegration.LOGGER.error(e.toString());
                        e.printStackTrace();
                        setStyle(class_2583.field_24360.method_27706(class_124.field_1056));
                        this.text = imgLabel;
                        append(imgLabel);
                    }
                }
                break;
            case "ca.valnotia.twitchintegration.chat.BadgeManager":
                // Set style, only get image from file, and json, never from twitch touch wood
                class_2960 badgeFont = new class_2960(TwitchIntegration.MODID, "badgeset");
                setStyle(this.method_10866().method_27704(badgeFont));
                // The lookup key is "b", then the lowercased name without underscores, then id:
                // name "Sub_Gifter" with id "3" gives "bsubgifter3". Badges are never downloaded,
                // and an unknown key appends an empty string.
                String lookupName = String.format("b%s%s", name.toLowerCase().replace("_", ""), id);
                String badgeChar = this.imageManager.getChar(lookupName);
                this.append(badgeChar);
                this.text = badgeChar;
                break;
            default:
                // Leaves the default style and no siblings.
                TwitchIntegration.LOGGER.info("Unhandled imageType provided: {}", this.imageManager.getClass().getName());
                break;
        }
    }

    /**
     * Appends the given String as a literal text sibling.
     */
    public ImageTextComponent append(String text) {
        // Returns this so calls can be chained.
        return append(class_2561.method_43470(text));
    }

    /**
     * Appends the given text as a sibling.
     */
    public ImageTextComponent append(class_2561 component) {
        this.siblings.add(component);
        return this;
    }

    /**
     * Gets the chat component text
     */
    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof ImageTextComponent imageText) {
            // Assuming MutableText implements equals() properly for content
            return content.equals(imageText.content)
                    && style.equals(imageText.style)
                    && siblings.equals(imageText.siblings);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Assuming MutableText implements hashCode() properly for content
        return Objects.hash(content, style, siblings);
    }

    private void setStyle(class_2583 style) {
        this.style = style;
    }

    /**
     * Applies the updater to the current style, keeps the result and returns this for chaining.
     */
    public ImageTextComponent styled(UnaryOperator<class_2583> styleUpdater) {
        setStyle(styleUpdater.apply(this.method_10866()));
        return this;
    }


    /**
     * Gives content's string, followed by a bracketed part only when something is set: with both
     * set, "content[style=..., siblings=[...]]"; with neither, just content's string. The style
     * counts as set when method_10967 returns false.
     */
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder(this.content.toString());
        boolean hasStyle = !this.style.method_10967();
        boolean hasSiblings = !this.siblings.isEmpty();
        if (hasStyle || hasSiblings) {
            stringBuilder.append('[');
            if (hasStyle) {
                stringBuilder.append("style=");
                stringBuilder.append(this.style);
            }
            if (hasStyle && hasSiblings) {
                stringBuilder.append(", ");
            }
            if (hasSiblings) {
                stringBuilder.append("siblings=");
                stringBuilder.append(this.siblings);
            }
            stringBuilder.append(']');
        }
        return stringBuilder.toString();
    }

    public class_2583 method_10866() {
        return this.style;
    }

    public class_7417 method_10851() {
        return this.content;
    }

    public List<class_2561> method_10855() {
        return this.siblings;
    }

    /**
     * Recomputes ordered only when class_2477.method_10517() returns a different instance than the
     * cached language, compared by reference.
     */
    public class_5481 method_30937() {
        class_2477 language = class_2477.method_10517();
        if (this.language != language) {
            this.ordered = language.method_30934(this);
            this.language = language;
        }

        return this.ordered;
    }

}
