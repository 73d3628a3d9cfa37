/*
 * Client-only chat component that shows a Twitch emote or badge as one glyph in a custom font, and
 * falls back to italic label text when no glyph can be produced. All of the work happens in the
 * constructor. It looks up a character through the supplied ImageManager. For emotes with no
 * character yet, it downloads the image, adds a bitmap provider to the resource pack's
 * emojiset.json and records the new character in the manager. Visible text lives only in the
 * siblings list, while contents stays ComponentContents.f_237124_. m_7532_ caches the reordered
 * text for each Language instance.
 */
package ca.valnotia.twitchintegration.chat;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.com.github.cliftonlabs.json_simple.JsonException;
import ca.valnotia.twitchintegration.com.github.cliftonlabs.json_simple.JsonObject;
import ca.valnotia.twitchintegration.com.github.cliftonlabs.json_simple.Jsoner;
import ca.valnotia.twitchintegration.org.json.JSONArray;
import ca.valnotia.twitchintegration.org.json.JSONObject;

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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ImageTextComponent implements Component {
  /**
   * Formatted emote or badge name, kept so it can be shown as italic fallback text whenever a
   * glyph cannot be assigned.
   */
  private final String imgLabel;
  /**
   * Glyph character that was assigned, or the label in the fallback cases, or empty when the
   * manager type is unhandled; returned by getText but ignored by equals and hashCode.
   */
  private String text;
  /**
   * The %s is filled with the emote id passed to the constructor to build the image download URL.
   */
  private String template = "https://static-cdn.jtvnw.net/emoticons/v2/%s/static/light/1.0";
  ImageManager imageManager;
  private Style style;
  private ComponentContents contents;
  /**
   * Holds every piece of visible text; each append call adds one more component here.
   */
  private final List<Component> siblings;
  private FormattedCharSequence visualOrderText = FormattedCharSequence.f_13691_;
  /**
   * Applies to decomposedWith, which stays null until the first m_7532_ call, so that call always
   * computes the sequence.
   */
  @Nullable

  private Language decomposedWith;

  /**
   * The name is reformatted before anything else, so imgLabel, map keys and file names all derive
   * from the same form; the map keys and png names use its lowercase variant.
   */
  public ImageTextComponent(String name, String id, ImageManager imageManager) {
    name = imageManager.formatName(name);
    imgLabel = name;
    text = "";
    this.imageManager = imageManager;
    this.contents = ComponentContents.f_237124_;
    this.siblings = new ArrayList<>();
    this.style = Style.f_131099_;
    TwitchIntegration.LOGGER.debug(imageManager.getClass().getName());
    TwitchIntegration.LOGGER.debug(name);
    TwitchIntegration.LOGGER.debug(name.toLowerCase());
    // Dispatch is on the exact runtime class name, so a subclass or any other manager reaches
    // default, which appends nothing and leaves text empty.
    switch(this.imageManager.getClass().getName()) {
      case "ca.valnotia.twitchintegration.chat.EmoteManager":
        ResourceLocation emojiFont = new ResourceLocation("twitchintegration", "emojiset");
        setStyle(m_7383_().m_131150_(emojiFont));
        // Both the font JSON and the texture folder are resolved under the absolute path of the
        // process working directory.
        String basePath = (new File("")).getAbsolutePath();
        String filePath = basePath.concat("/resourcepacks/emotePack1.20/assets/twitchintegration/font/emojiset.json");
        String emoteChar = this.imageManager.getChar(name.toLowerCase());
        text = emoteChar;
        append(emoteChar);
        // A non-empty character means the emote already has a glyph, so the break skips all file
        // and network work.
        if (!"".equals(text)) {
          break;
        }

        try {
          try (
                  FileInputStream file = new FileInputStream(filePath);
                  InputStreamReader fileReader = new InputStreamReader(file, StandardCharsets.UTF_8);
          ) {
            // The file is parsed with json_simple and rewrapped as an org.json object so that its
            // providers array can be edited and written back.
            JsonObject deserialize = (JsonObject) Jsoner.deserialize(fileReader);
            TwitchIntegration.LOGGER.debug("Successfully loaded file!");
            JSONObject obj = new JSONObject(deserialize);
            JSONArray providers = obj.getJSONArray("providers");
            TwitchIntegration.LOGGER.debug("Get and save image from twitch, then update json file");
            String imgPath = basePath.concat(String.format("/resourcepacks/emotePack1.20/assets/twitchintegration/textures/font/%s.png", name.toLowerCase()));

            try {
              // Each new provider is mapped to the next free char code
              if ((providers.length() + 1) <= ImageManager.END_INDEX) {
                // ImageIO.read returns null when no reader fits the data, and ImageIO.write then
                // throws IllegalArgumentException, which the catch below handles.
                BufferedImage img = ImageIO.read(new URL(String.format(template, id)));
                ImageIO.write(img, "png", new File(imgPath));
                TwitchIntegration.LOGGER.debug("Successfully saved image");
                JSONObject newEmoji = new JSONObject();
                newEmoji.put("type", "bitmap");
                // The namespaced file value points at the png just saved under textures/font;
                // every new emote gets a fixed ascent of 7.
                newEmoji.put("file", String.format("%s:font/%s.png", "twitchintegration", name.toLowerCase()));
                newEmoji.put("ascent", 7);
                JSONArray newChars = new JSONArray();
                String newChar = Character.toString((char) (providers.length() + 1));
                // whitespace chars cannot be used as glyphs, take the one from the top of the range that resetEmotes gives
                if (newChar.equals(" ") || newChar.equals("\n") || newChar.equals("\r")) {
                  // Worked values: 9 providers gives code 10 (newline, index 0), so END_INDEX is
                  // used; 12 gives 13 (carriage return), so END_INDEX - 1; 31 gives 32 (space), so
                  // END_INDEX - 2.
                  newChar = Character.toString((char) (ImageManager.END_INDEX - "\n\r ".indexOf(newChar)));
                }
                newChars.put(newChar);
                newEmoji.put("chars", newChars);
                providers.put(newEmoji);
                // The rewritten file contains only the providers key, so any other top-level keys
                // in the loaded JSON are dropped.
                JSONObject updatedJson = new JSONObject();
                updatedJson.put("providers", providers);

                // The JSON is written before the map is updated, so a failed write leaves the
                // manager unchanged and falls through to the label fallback.
                try (
                        FileOutputStream outputfile = new FileOutputStream(filePath);
                        OutputStreamWriter fileWriter = new OutputStreamWriter(outputfile, StandardCharsets.UTF_8);
                ) {
                  updatedJson.write(fileWriter);
                  TwitchIntegration.LOGGER.debug("Saved file");
                }

                text = newChar;
                append(newChar);
                // Once recorded, later components with the same lowercase name take the early
                // break instead of downloading again.
                this.imageManager.updateMap(name.toLowerCase(), newChar);
              } else {
                TwitchIntegration.LOGGER.info("Ran out of hex counters for UTF-8, need to create multi-file solution");
                // Replacing the whole style drops the emoji font, so the label renders as ordinary
                // italic text.
                setStyle(Style.f_131099_.m_131157_(ChatFormatting.ITALIC));
                text = imgLabel;
                append(imgLabel);
              }
            } catch (IOException | IllegalArgumentException e) {
              TwitchIntegration.LOGGER.info("Failed to save image");
              TwitchIntegration.LOGGER.error(e);
              setStyle(Style.f_131099_.m_131157_(ChatFormatting.ITALIC));
              text = imgLabel;
              append(imgLabel);
            }
          }
        } catch (FileNotFoundException e) {
          TwitchIntegration.LOGGER.info("Failed to load json file");
          TwitchIntegration.LOGGER.error(e);
          e.printStackTrace();
          setStyle(Style.f_131099_.m_131157_(ChatFormatting.ITALIC));
          text = imgLabel;
          append(imgLabel);
        } catch (IOException e) {
          TwitchIntegration.LOGGER.info("Failed to load json file");
          TwitchIntegration.LOGGER.error(e);
          e.printStackTrace();
          setStyle(Style.f_131099_.m_131157_(ChatFormatting.ITALIC));
          text = imgLabel;
          append(imgLabel);
        } catch (JsonException e) {
          TwitchIntegration.LOGGER.info("Failed, JsonException");
          TwitchIntegration.LOGGER.error(e);
          e.printStackTrace();
          setStyle(Style.f_131099_.m_131157_(ChatFormatting.ITALIC));
          text = imgLabel;
          append(imgLabel);
        }
        break;
      case "ca.valnotia.twitchintegration.chat.BadgeManager":
        ResourceLocation badgeFont = new ResourceLocation("twitchintegration", "badgeset");
        setStyle(m_7383_().m_131150_(badgeFont));
        // For a formatted name Sub_Gifter and id 5, the key is bsubgifter5, so badges with the
        // same name but different ids map separately.
        String uniqueName = String.format("b%s%s", name.toLowerCase().replace("_", ""), id);
        // Badges never download anything; whatever getChar returns is shown as is.
        String badgeChar = this.imageManager.getChar(uniqueName);
        append(badgeChar);
        text = badgeChar;
        break;
      default:
        TwitchIntegration.LOGGER.info("Unhandled imageType provided: {}", this.imageManager.getClass().getName());
        break;
    }
  }

  /**
   * Wraps the string with Component.m_237113_ and delegates to the Component overload.
   */
  public ImageTextComponent append(String text) {
    return append(Component.m_237113_(text));
  }

  /**
   * Adds the component without deduplication and returns this for chaining.
   */
  public ImageTextComponent append(Component component) {
    this.siblings.add(component);
    return this;
  }

  public String getText() {
    return text;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof ImageTextComponent)) {
      return false;
    } else {
      ImageTextComponent other = (ImageTextComponent)obj;
      return this.contents.equals(other.contents) && this.style.equals(other.style) && this.siblings.equals(other.siblings);
    }
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.contents, this.style, this.siblings);
  }

  /**
   * Replaces the style outright, unlike withStyle, which merges with the current one.
   */
  private void setStyle(Style style) {
    this.style = style;
  }

  /**
   * Combines the given style with the current one via m_131146_ and returns this for chaining.
   */
  public ImageTextComponent withStyle(Style style) {
    setStyle(style.m_131146_(this.m_7383_()));
    return this;
  }

  /**
   * Builds a new MutableComponent from this component's contents alone.
   */
  public MutableComponent m_6879_() {
    return MutableComponent.m_237204_(this.m_214077_());
  }

  @Override
  public String toString() {
    // Produces contents, then an optional bracket with style and siblings, such as X[style=S,
    // siblings=[...]]; without either, only the contents string is returned.
    StringBuilder builder = new StringBuilder(this.contents.toString());
    boolean hasStyle = !this.style.m_131179_();
    boolean hasSiblings = !this.siblings.isEmpty();
    if (hasStyle || hasSiblings) {
      builder.append('[');
      if (hasStyle) {
        builder.append("style=");
        builder.append(this.style);
      }

      if (hasStyle && hasSiblings) {
        builder.append(", ");
      }

      if (hasSiblings) {
        builder.append("siblings=");
        builder.append(this.siblings);
      }

      builder.append(']');
    }

    return builder.toString();
  }

  public Style m_7383_() {
    return this.style;
  }

  public ComponentContents m_214077_() {
    return this.contents;
  }

  public List<Component> m_7360_() {
    return this.siblings;
  }

  public FormattedCharSequence m_7532_() {
    Language language = Language.m_128107_();
    // Compared by identity, so the sequence is recomputed only when a different Language object is
    // returned.
    if (this.decomposedWith != language) {
      this.visualOrderText = language.m_5536_(this);
      this.decomposedWith = language;
    }

    return this.visualOrderText;
  }
}
