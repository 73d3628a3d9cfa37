/*
 * Keeps a JSON map from emote names to the single font character that draws each emote, saved as a
 * file under config. Loading, saving, lookup and the fallback rebuild from the resource pack's
 * emojiset.json all follow the same steps as for badges. resetEmotes also renames emote textures
 * whose names contain punctuation to a letters-only form. It then rewrites the font file with the
 * new names and renumbered characters, and rebuilds the map from that file.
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
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class EmoteManager extends ImageManager{
    /**
     * Relative to the game's working directory; loadMap reads this file and saveMap overwrites it.
     */
    String path = "config/twitchIntegrationEmotes.json";

    /**
     * Maps an emote name to a one-character string. resetMap replaces it as a whole, and so does
     * loadMap when loading fails.
     */
    JSONObject emoteMap;

    public EmoteManager() {
        this.loadMap();
    }

    @Override
    protected void loadMap() {
        // A missing or unreadable file and malformed JSON both fall back to an empty map rebuilt
        // from emojiset.json, whose save creates this file for the next start. A top-level value
        // that is not an object throws ClassCastException, which neither branch catches.
        try (FileInputStream file = new FileInputStream(path)) {
            // Read file
            try (InputStreamReader fileReader = new InputStreamReader(file, StandardCharsets.UTF_8)) {
                // Deserialize json from json file
                JsonObject deserialize = (JsonObject) Jsoner.deserialize(fileReader);

                this.emoteMap = new JSONObject(deserialize);
            }
        } catch (IOException e) {
            TwitchIntegration.LOGGER.info("twitchIntegrationEmotes.json file not created yet");
            this.emoteMap = new JSONObject();
            this.populateEmoteMap();
        } catch (JsonException e) {
            TwitchIntegration.LOGGER.info("Failed to parse json object");
            TwitchIntegration.LOGGER.error(e);
            this.emoteMap = new JSONObject();
            this.populateEmoteMap();
        }
    }

    /**
     * Every call rewrites the whole file, so a batch of changes costs one full save per entry.
     */
    @Override
    public void updateMap(String name, String val) {
        this.emoteMap.put(name, val);
        this.saveMap();
    }

    @Override
    protected void saveMap() {
        // FileOutputStream truncates the file first. On failure the in-memory map is kept and only
        // a log entry is written.
        try (FileOutputStream file = new FileOutputStream(this.path)) {
            try (OutputStreamWriter fileWriter = new OutputStreamWriter(file, StandardCharsets.UTF_8)) {
                this.emoteMap.write(fileWriter);
                TwitchIntegration.LOGGER.info("Saved file");
            }
        } catch (IOException e) {
            TwitchIntegration.LOGGER.info("Failed to save emote map");
            TwitchIntegration.LOGGER.error(e);
        }
    }

    /**
     * The map is cleared first, because populateEmoteMap only adds keys and would otherwise keep
     * emotes that were removed from the font file.
     */
    public void resetMap() {
        this.emoteMap = new JSONObject();
        this.populateEmoteMap();
    }

    /**
     * Maps each entry of the font file's providers array to the first string of its chars array,
     * then saves. If the file is missing or unreadable, the stack trace is printed, the map keeps
     * what it held and nothing is saved.
     */
    public void populateEmoteMap() {
        String basePath = new File("").getAbsolutePath();

        String filePath = basePath.concat("/resourcepacks/emotePack1.20/assets/twitchintegration/font/emojiset.json");

        try (FileInputStream file = new FileInputStream(filePath)) {
            // Read file
            try (InputStreamReader fileReader = new InputStreamReader(file, StandardCharsets.UTF_8)) {
                // Deserialize json from json file
                JsonObject deserialize = (JsonObject) Jsoner.deserialize(fileReader);
                TwitchIntegration.LOGGER.info("Successfully loaded file!");

                JSONObject obj = new JSONObject(deserialize);

                JSONArray providers = obj.getJSONArray("providers");

                for (int i=0; i < providers.length(); i++) {
                    JSONObject curObj = providers.getJSONObject(i);

                    // Takes the second slash-separated segment, and the key drops '.png'. For
                    // example, 'ns:emotes/Kappa.png' gives 'Kappa'. A value with no slash throws
                    // ArrayIndexOutOfBoundsException, which is not caught here.
                    String curName = curObj.getString("file").split("/")[1];

                    JSONArray chars = curObj.getJSONArray("chars");

                    this.emoteMap.put(curName.replace(".png", ""), chars.getString(0));
                }

                // Save file
                this.saveMap();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

//    Method to remap emotes if index changes
    public void resetEmotes() {
        // Works through emojiset.json one provider at a time: it gives each texture a formatted
        // file name and a new character code, writes the rebuilt providers back over the same
        // file, and then reloads the map from it.
        String basePath = new File("").getAbsolutePath();

        String filePath = basePath.concat("/resourcepacks/emotePack1.20/assets/twitchintegration/font/emojiset.json");

        try (FileInputStream file = new FileInputStream(filePath)) {
            // Read file
            try (InputStreamReader fileReader = new InputStreamReader(file, StandardCharsets.UTF_8)) {
                // Deserialize json from json file
                JsonObject deserialize = (JsonObject) Jsoner.deserialize(fileReader);

                JSONObject obj = new JSONObject(deserialize);

                JSONArray providers = obj.getJSONArray("providers");

                JSONArray correctedProviders = new JSONArray();

                int counter = 0;
                for (int i=0; i < providers.length(); i++) {
                    JSONObject curObj = providers.getJSONObject(i);
                    JSONObject newObj = new JSONObject();
//                    Correct renamed emote images
                    String oldName = curObj.getString("file");
                    
//                    Split only at the first colon so names containing colons stay intact
                    String[]  parts = oldName.split(":", 2);

                    // For 'twitchintegration:a:b.png' this leaves 'a:b.png', which formatName
                    // turns into 'acolb.png'. A value with no colon has no second part and throws
                    // ArrayIndexOutOfBoundsException, which is not caught here.
                    oldName = parts[1];

                    String newName = formatName(oldName);

                    if (newName != oldName) {
                        String orgImgPath = basePath.concat(String.format("/resourcepacks/emotePack1.20/assets/twitchintegration/textures/%s",
                                oldName));
                        String newImgPath = basePath.concat(String.format("/resourcepacks/emotePack1.20/assets/twitchintegration/textures/%s",
                                newName));

                        File originalImg = new File(orgImgPath);
                        try {
                            // The image is decoded and written again as PNG under the new name,
                            // and the original is deleted only after that write returns.
                            // ImageIO.read returns null for a file it cannot decode, and writing
                            // null throws IllegalArgumentException, which is why that type is
                            // caught too.
                            BufferedImage img = ImageIO.read(originalImg);

                            ImageIO.write(img, "png", new File(newImgPath));
                            originalImg.delete();
                        } catch (IOException | IllegalArgumentException e) {
                            // keep the image where it is and go on with the others
                            TwitchIntegration.LOGGER.info("Failed to rename emote image {}", oldName);
                            TwitchIntegration.LOGGER.error(e);
                            // Falling back to the old name keeps the font entry pointing at the
                            // texture that still exists.
                            newName = oldName;
                        }
                    }

                    // The entry is always written under the twitchintegration namespace, whatever
                    // namespace it had before.
                    newObj.put("file", String.format("%s:%s", "twitchintegration", newName));
                    newObj.put("type", "bitmap");
                    newObj.put("ascent",7);

                    JSONArray newChars = new JSONArray();
                    // Codes start at 1. Indexes 9, 12 and 31 would produce line feed, carriage
                    // return and space.
                    String newChar = Character.toString((char) (i + 1));
                    if (newChar.equals(" ") || newChar.equals("\n") || newChar.equals("\r")){
                        TwitchIntegration.LOGGER.info("Skipping character");
                        // Those whitespace slots take codes counting down from END_INDEX, one
                        // lower for each slot already skipped.
                        newChar = Character.toString((char) (END_INDEX - counter));
                        counter += 1;
                    }
                    newChars.put(newChar);
                    newObj.put("chars", newChars);
                    correctedProviders.put(newObj);
                }

                JSONObject updatedJson = new JSONObject();
                updatedJson.put("providers", correctedProviders);

                // Save file
                try (FileOutputStream outputfile = new FileOutputStream(filePath)) {
                    // This writer is closed before resetMap runs, so the rebuilt map reads the
                    // renamed and renumbered entries.
                    try (OutputStreamWriter fileWriter = new OutputStreamWriter(outputfile, StandardCharsets.UTF_8)) {
                        updatedJson.write(fileWriter);
                        TwitchIntegration.LOGGER.debug("Saved file");
                    }
                }

//        Reset emote map
                this.resetMap();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * The result becomes a texture file name in resetEmotes. For example, 'Kappa!?' becomes
     * 'Kappaexcque'. Each replacement is made of letters only, so the rules never act on one
     * another's output.
     */
    @Override
    protected String formatName(String name) {
        name = name.replaceAll("<", "lt");
        name = name.replaceAll(">", "gt");
        name = name.replaceAll(":", "col");
        name = name.replaceAll("\\(", "lb");
        name = name.replaceAll("\\)", "rb");
        name = name.replaceAll(";", "semi");
        name = name.replaceAll(" ", "spa");
        name = name.replaceAll("'", "app");
        name = name.replaceAll("`", "tick");
        name = name.replaceAll("~", "til");
        name = name.replaceAll("\\!", "exc");
        name = name.replaceAll("@", "at");
        name = name.replaceAll("#", "hash");
        name = name.replaceAll("\\$", "dol");
        name = name.replaceAll("%", "perc");
        name = name.replaceAll("\\^", "hat");
        name = name.replaceAll("&", "amp");
        name = name.replaceAll("\\*", "ast");
        name = name.replaceAll("\\+", "plus");
        name = name.replaceAll("=", "equ");
        name = name.replaceAll("\\?", "que");
        name = name.replaceAll("\\{", "lc");
        name = name.replaceAll("\\}", "rc");
        name = name.replaceAll("\\[", "ls");
        name = name.replaceAll("\\]", "rs");
        return name;
    }

    @Override
    public String getChar(String name) {
        // An unknown name yields an empty string instead of null, so callers can append the result
        // directly.
        return this.emoteMap.has(name) ? this.emoteMap.getString(name) : "";
    }
}
