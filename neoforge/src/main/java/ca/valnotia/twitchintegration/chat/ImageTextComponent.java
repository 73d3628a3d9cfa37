/*
 * Builds a client-only chat component that shows a Twitch emote or badge as one glyph in a custom
 * bitmap font, or as the italic label text when no glyph can be used. The constructor picks a path
 * by the runtime class of the given ImageManager. Badges only look up an existing glyph. Emotes
 * with no glyph yet are downloaded as PNG into a resource pack and added as a new bitmap provider
 * in that pack's font JSON. The visible glyph or label is stored as a literal sibling, while
 * contents stays empty.
 */
package ca.valnotia.twitchintegration.chat;

import ca.valnotia.twitchintegration.TwitchIntegration;

import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.json.JSONArray;
import org.json.JSONObject;

@OnlyIn(Dist.CLIENT)
public class ImageTextComponent implements Component {
    private final String imgLabel;
    /**
     * The glyph character or fallback label this component renders, returned by getText; it stays
     * empty when the manager class is unhandled.
     */
    private String text;
    /**
     * Format string for the emote image request; its single %s is filled with the emote ID passed
     * to the constructor.
     */
    private String template = "https://static-cdn.jtvnw.net/emoticons/v2/%s/static/light/1.0";
    ImageManager imageManager;
    private Style style;
    /**
     * Only ever set to the contents of an empty component, so all visible text lives in siblings.
     */
    private ComponentContents contents;
    private final List<Component> siblings;
    /**
     * Cached visual-order text and the Language it was computed with; decomposedWith starts null,
     * so the first getVisualOrderText call computes the value.
     */
    private FormattedCharSequence visualOrderText = FormattedCharSequence.EMPTY;
    @Nullable private Language decomposedWith;

    public ImageTextComponent(String label, String imgID, ImageManager imageManager){
        // TODO: investigate initial lowercase again since it might only affect when output is copied
        label = imageManager.formatName(label);
        this.imgLabel = label;
        this.text = "";
        this.imageManager = imageManager;
        this.contents = Component.empty().getContents();

        this.siblings = new ArrayList<>();

        this.style = Style.EMPTY;

        TwitchIntegration.LOGGER.debug(imageManager.getClass().getName());
        TwitchIntegration.LOGGER.debug(label);
        TwitchIntegration.LOGGER.debug(label.toLowerCase());
        // Dispatch is by fully qualified class name, so any other class, subclasses included,
        // reaches the default case and the component renders nothing.
        switch (this.imageManager.getClass().getName()) {
            case "ca.valnotia.twitchintegration.chat.EmoteManager" -> {
                // Set font
                ResourceLocation emojiFont = ResourceLocation.fromNamespaceAndPath("twitchintegration", "emojiset");
                // The emote font is applied first; each fallback branch below replaces the whole
                // style with plain italic, which drops this font.
                this.setStyle(this.getStyle().withFont(emojiFont));
                // A File with an empty path resolves to the working directory, so the resource
                // pack path depends on where the game was launched.
                String basePath = new File("").getAbsolutePath();
                //This json file gets updated by this mod so the font can load the emotes
                String filePath = basePath.concat(String.format("/resourcepacks/%s/assets/twitchintegration/font/emojiset.json", "emotePack1.21"));
                // The lowercased label is the map key, and the same lowercased form names the PNG
                // and is passed to updateMap, so later lookups find the new glyph.
                String emoteChar = this.imageManager.getChar(label.toLowerCase());
                this.text = emoteChar;
                this.append(emoteChar);

                // emote character already known
                if (this.text != "") {
                    return;
                }

                // The emoji character doesn't exist yet.
                try (FileInputStream file = new FileInputStream(filePath);
                     InputStreamReader fileReader = new InputStreamReader(file, StandardCharsets.UTF_8))
                {
                    // json_simple parses the font file, and its map is then wrapped in an org.json
                    // JSONObject so the providers array can be extended with org.json calls.
                    JsonObject data = (JsonObject) Jsoner.deserialize(fileReader);
                    TwitchIntegration.LOGGER.debug("Successfully loaded file!");
                    JSONObject obj = new JSONObject(data);
                    JSONArray newArr = obj.getJSONArray("providers");

                    TwitchIntegration.LOGGER.debug("Get and save image from twitch, then update json file");
                    String imgPath = basePath.concat(String.format("/resourcepacks/%s/assets/twitchintegration/textures/font/%s.png", "emotePack1.21", label.toLowerCase()));
                    try {
                        // TODO: look into a way of automatically creating another json file
                        if (newArr.length()+1 <= ImageManager.END_INDEX){
                            // If ImageIO has no reader for the response, read returns null, write
                            // then throws IllegalArgumentException, and control lands in the
                            // italic fallback below.
                            BufferedImage img = ImageIO.read(new URL(String.format(this.template, imgID)));
                            ImageIO.write(img, "png", new File(imgPath));
                            TwitchIntegration.LOGGER.debug("Successfully saved image");

                            // Each emote becomes its own bitmap provider with a single char, and
                            // it is added only after its PNG has been written.
                            JSONObject newEmoji = new JSONObject();
                            newEmoji.put("type","bitmap");
                            newEmoji.put("file",String.format("%s:font/%s.png", "twitchintegration", label.toLowerCase()));
                            newEmoji.put("ascent",7);
                            JSONArray newChars = new JSONArray();
                            // With 4 existing providers the new emote gets code point 5.
                            String newChar = Character.toString((char)(newArr.length()+1));
                            // whitespace chars cannot be used as glyphs, take the one from the top of the range that resetEmotes gives
                            if (newChar.equals(" ") || newChar.equals("\n") || newChar.equals("\r")) {
                                // Whitespace is remapped from the top of the range. With 9
                                // providers the code point is 10, a newline, which indexOf gives
                                // as 0, so the glyph becomes END_INDEX. A carriage return (13)
                                // maps to END_INDEX - 1 and a space (32) to END_INDEX - 2.
                                newChar = Character.toString((char)(ImageManager.END_INDEX - "\n\r ".indexOf(newChar)));
                            }
                            newChars.put(newChar);
                            newEmoji.put("chars",newChars);
                            newArr.put(newEmoji);

                            JSONObject newData = new JSONObject();
                            // The rewritten file holds only the providers key.
                            newData.put("providers", newArr);

                            try (FileOutputStream outputfile = new FileOutputStream(filePath);
                                 OutputStreamWriter fileWriter = new OutputStreamWriter(outputfile, StandardCharsets.UTF_8))
                            {
                                // The file is overwritten whole. The new char reaches this
                                // component and the manager map only after this write succeeds, so
                                // a failed write adds no map entry.
                                newData.write(fileWriter);
                                TwitchIntegration.LOGGER.debug("Saved file");
                            }
                            this.text = newChar;
                            this.append(newChar);
                            this.imageManager.updateMap(label.toLowerCase(), newChar);
                        }
                        else {
                            TwitchIntegration.LOGGER.info("Ran out of hex counters for UTF-8, need to create multi-file solution");

                            // Italicize the label as a fallback for the image
                            this.setStyle(Style.EMPTY.applyFormat(ChatFormatting.ITALIC));
                            this.text = this.imgLabel;
                            this.append(this.text);
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        TwitchIntegration.LOGGER.info("Failed to save image");
                        TwitchIntegration.LOGGER.error(String.valueOf(e));

                        // Italicize the label as a fallback for the image
                        this.setStyle(Style.EMPTY.applyFormat(ChatFormatting.ITALIC));
                        this.text = this.imgLabel;
                        this.append(this.text);
                    }
                } catch (IOException e) {
                    TwitchIntegration.LOGGER.info("Failed to load json file");
                    TwitchIntegration.LOGGER.error(String.valueOf(e));
                    e.printStackTrace();

                    // Italicize the label as a fallback for the image
                    this.setStyle(Style.EMPTY.applyFormat(ChatFormatting.ITALIC));
                    this.text = this.imgLabel;
                    this.append(this.text);
                } catch (JsonException e) {
                    TwitchIntegration.LOGGER.info("Failed, JsonException");
                    TwitchIntegration.LOGGER.error(String.valueOf(e));
                    e.printStackTrace();

                    // Italicize the label as a fallback for the image
                    this.setStyle(Style.EMPTY.applyFormat(ChatFormatting.ITALIC));
                    this.text = this.imgLabel;
                    this.append(this.text);
                }
            }
            case "ca.valnotia.twitchintegration.chat.BadgeManager" -> {
                ResourceLocation badgeFont = ResourceLocation.fromNamespaceAndPath("twitchintegration", "badgeset");
                this.setStyle(this.getStyle().withFont(badgeFont));
                // A badge key is b, then the lowercased label without underscores, then the badge
                // ID: label Sub_Gifter with ID 3 gives bsubgifter3.
                label = String.format("b%s%s", label.toLowerCase().replace("_", ""), imgID);
                // Badges are never downloaded here; whatever getChar returns is both appended and
                // kept as text.
                String badgeChar = this.imageManager.getChar(label);
                this.append(badgeChar);
                this.text = badgeChar;
            }
            default -> {
                TwitchIntegration.LOGGER.info("Unhandled imageType provided: {}", this.imageManager.getClass().getName());
            }
        }
    }

    public ImageTextComponent append(String pText) {
        // Wraps the string as a literal sibling; all of this component's visible text is added
        // this way.
        return this.append(Component.literal(pText));
    }

    public ImageTextComponent append(Component siblingArg) {
        // Mutates this component and returns it for chaining; duplicate siblings are kept.
        this.siblings.add(siblingArg);
        return this;
    }

    public String getText(){
        return this.text;
    }

    @Override
    public boolean equals(Object pOther) {
        if (this == pOther) {
            return true;
        } else if (!(pOther instanceof ImageTextComponent)) {
            return false;
        } else {
            ImageTextComponent imgComp = (ImageTextComponent)pOther;

            // Since contents never differs between instances, equality rests on style and
            // siblings; text and imgLabel are ignored.
            return this.contents.equals(imgComp.contents) && this.style.equals(imgComp.style) && this.siblings.equals(imgComp.siblings);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(contents, style, siblings);
    }

    private void setStyle(Style pStyle) {
        this.style = pStyle;
    }

    public ImageTextComponent withStyle(Style pStyle) {
        // applyTo lets fields set in the new style override and keeps this component's values for
        // unset ones, so adding a colour keeps the emote font.
        this.setStyle(pStyle.applyTo(this.getStyle()));
        return this;
    }

    public MutableComponent plainCopy() {
        // Copies only contents, which is always empty here, so the copy carries neither the style
        // nor the sibling glyph text.
        return MutableComponent.create(this.getContents());
    }

    @Override
    public String toString() {
        // Same layout as Minecraft's own components: contents, then a bracketed style and siblings
        // part only when either one is non-empty.
        StringBuilder stringbuilder = new StringBuilder(this.contents.toString());
        boolean hasStyle = !this.style.isEmpty();
        boolean hasSiblings = !this.siblings.isEmpty();
        if (hasStyle || hasSiblings) {
            stringbuilder.append('[');
            if (hasStyle) {
                stringbuilder.append("style=");
                stringbuilder.append(this.style);
            }

            if (hasStyle && hasSiblings) {
                stringbuilder.append(", ");
            }

            if (hasSiblings) {
                stringbuilder.append("siblings=");
                stringbuilder.append(this.siblings);
            }

            stringbuilder.append(']');
        }

        return stringbuilder.toString();
    }

    public Style getStyle() {
        return this.style;
    }

    public ComponentContents getContents() {
        return this.contents;
    }

    public List<Component> getSiblings() {
        return this.siblings;
    }

    public FormattedCharSequence getVisualOrderText() {
        Language language = Language.getInstance();
        // Identity comparison, so switching to another Language instance triggers a recompute on
        // the next call.
        if (this.decomposedWith != language) {
            this.visualOrderText = language.getVisualOrder(this);
            this.decomposedWith = language;
        }

        return this.visualOrderText;
    }
}
