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
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps each emote name to the single character that draws it in the resource pack's bitmap font.
 * The map is persisted in config/twitchIntegrationEmotes.json.
 */
public class EmoteManager extends ImageManager {
    String path = "config/twitchIntegrationEmotes.json";
    /**
     * Static, so all instances share one map, and every new EmoteManager reloads and replaces it.
     */
    static JSONObject emoteMap;

    /**
     * Initializes emote manager. Automatically populates the json file if the file does not exist already, otherwise reads in the file
     */
    public EmoteManager() {
        loadMap();
    }

    /**
     * Loads in json file containing emote map. Creates file if the file does not exist
     */
    @Override
    protected void loadMap() {
        // A missing file (IOException) and unparsable JSON are handled alike: the map is rebuilt
        // from the resource pack font file and saved.
        try (FileInputStream file = new FileInputStream(path);
             InputStreamReader fileReader = new InputStreamReader(file, StandardCharsets.UTF_8);
        ) {
            JsonObject deserialize = (JsonObject) Jsoner.deserialize(fileReader);
            emoteMap = new JSONObject(deserialize);
        } catch (IOException e) {
            TwitchIntegration.LOGGER.info("twitchIntegrationEmotes.json file not created yet");

            emoteMap = new JSONObject();
            populateEmoteMap();
        } catch (JsonException e) {
            TwitchIntegration.LOGGER.info("Failed to parse json object");
            TwitchIntegration.LOGGER.error(String.valueOf(e));

            emoteMap = new JSONObject();
            populateEmoteMap();
        }
    }

    /**
     * Updated the JSON map with corresponding values and saves it to file
     * @param name name of emote / badge
     * @param val char code of value associated with emote / badge
     */
    @Override
    public void updateMap(String name, String val) {
        emoteMap.put(name, val);

        saveMap();
    }

    /**
     * Saves map to file
     */
    @Override
    protected void saveMap() {
        // FileOutputStream truncates, so the file is replaced by the current map, not merged with
        // it.
        try (FileOutputStream file = new FileOutputStream(path);
             OutputStreamWriter fileWriter = new OutputStreamWriter(file, StandardCharsets.UTF_8);
        ) {
            emoteMap.write(fileWriter);

            TwitchIntegration.LOGGER.info("Saved file");
        } catch (IOException e) {
            TwitchIntegration.LOGGER.info("Failed to save emote map");
            TwitchIntegration.LOGGER.error(String.valueOf(e));
        }
    }

    /**
     * Reset function that clears map values and calls to reinitialize the map
     */
    public void resetMap() {
        emoteMap = new JSONObject();
        populateEmoteMap();
    }

    /**
     * Populates emote map json file from resource pack json
     */
    public void populateEmoteMap() {
        String basePath = new File("").getAbsolutePath();
        String filePath = basePath.concat(String.format("/resourcepacks/%s/assets/twitchintegration/font/emojiset.json", TwitchIntegration.RESOURCE_PACK));

        try (FileInputStream file = new FileInputStream(filePath);
             InputStreamReader fileReader = new InputStreamReader(file, StandardCharsets.UTF_8);
        ) {
            JsonObject deserialize = (JsonObject) Jsoner.deserialize(fileReader);

            TwitchIntegration.LOGGER.info("Successfully loaded file!");
            JSONObject obj = new JSONObject(deserialize);
            JSONArray providers = obj.getJSONArray("providers");
            for(int i = 0; i < providers.length(); i++) {
                JSONObject curObj = providers.getJSONObject(i);
                // A "file" value like "ns:dir/name.png" gives the key "name". The value must
                // contain a '/', and only the first entry of "chars" is used.
                String curName = curObj.getString("file").split("/")[1];
                JSONArray chars = curObj.getJSONArray("chars");
                emoteMap.put(curName.replace(".png", ""), chars.getString(0));
            }

            saveMap();
        } catch (JsonException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Assigns new char codes to the emotes
     */
    public void resetEmotes() {
        // Like resetBadges, but it also renames emote images whose names contain characters
        // formatName rewrites, so each font entry points at the renamed file.
        String basePath = new File("").getAbsolutePath();
        String filePath = basePath.concat(String.format("/resourcepacks/%s/assets/twitchintegration/font/emojiset.json", TwitchIntegration.RESOURCE_PACK));

        try (FileInputStream file = new FileInputStream(filePath);
             InputStreamReader fileReader = new InputStreamReader(file, StandardCharsets.UTF_8);
        ) {
            JsonObject deserialize = (JsonObject) Jsoner.deserialize(fileReader);

            JSONObject obj = new JSONObject(deserialize);
            JSONArray providers = obj.getJSONArray("providers");
            JSONArray correctedProviders = new JSONArray();

            int counter = 0;

            for(int i = 0; i < providers.length(); i++) {
                JSONObject curObj = providers.getJSONObject(i);
                JSONObject newObj = new JSONObject();
                String oldName = curObj.getString("file");

                // The limit of 2 keeps any later ':' in the path part, where formatName turns it
                // into "col". A value with no ':' throws ArrayIndexOutOfBoundsException, which is
                // not caught here and ends the whole reset.
                String[] parts = oldName.split(":", 2);

                oldName = parts[1];
                String newName = formatName(oldName);

                if(newName != oldName) {
                    String orgImgPath = basePath.concat(String.format("/resourcepacks/%s/assets/twitchintegration/textures/%s", TwitchIntegration.RESOURCE_PACK, oldName));
                    String newImgPath = basePath.concat(String.format("/resourcepacks/%s/assets/twitchintegration/textures/%s", TwitchIntegration.RESOURCE_PACK, newName));
                    File originalImg = new File(orgImgPath);
                    try {
                        // The image is renamed by re-encoding it as PNG under the new name and
                        // then deleting the original. ImageIO.read returns null for an unreadable
                        // image, and ImageIO.write then throws IllegalArgumentException, which is
                        // why that exception is caught.
                        BufferedImage img = ImageIO.read(originalImg);

                        ImageIO.write(img, "png", new File(newImgPath));
                        originalImg.delete();
                    } catch (IOException | IllegalArgumentException e) {
                        // keep the image where it is and go on with the others
                        TwitchIntegration.LOGGER.info("Failed to rename emote image {}", oldName);
                        TwitchIntegration.LOGGER.error(String.valueOf(e));
                        newName = oldName;
                    }
                }

                // The namespace is always rewritten to MODID, whatever prefix the entry had.
                newObj.put("file", String.format("%s:%s", TwitchIntegration.MODID, newName));
                newObj.put("type", "bitmap");
                newObj.put("ascent", 7);

                JSONArray newChars = new JSONArray();
                // Provider i gets the char with code i + 1. Codes 10, 13 and 32 are swapped for
                // codes counted down from END_INDEX, for example, i = 31 gives code 32, which is
                // replaced by END_INDEX - counter.
                String newChar = Character.toString((char) (i + 1));

                // whitespace chars cannot be used as glyphs, take one from the top of the range instead
                if(newChar.equals(" ") || newChar.equals("\n") || newChar.equals("\r")) {
                    TwitchIntegration.LOGGER.info("Skipping character");
                    newChar = Character.toString((char) (END_INDEX - counter));
                    counter++;
                }
                newChars.put(newChar);

                newObj.put("chars", newChars);

                correctedProviders.put(newObj);
            }

            JSONObject updatedJson = new JSONObject();
            updatedJson.put("providers", correctedProviders);

            // Overwrites the resource pack's emojiset.json in place. If this write fails, the
            // image renames already done stay on disk.
            try (FileOutputStream outputfile = new FileOutputStream(filePath);
                 OutputStreamWriter fileWriter = new OutputStreamWriter(outputfile, StandardCharsets.UTF_8);
            ) {
                updatedJson.write(fileWriter);

                TwitchIntegration.LOGGER.debug("Saved file");
            }

            // Must run after the write above, because populateEmoteMap reads the file just
            // written.
            resetMap();

        } catch (JsonException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts invalid characters in image names for bitmap font sheet so it can be read in game
     * @param name Name of image file
     * @return image name with invalid characters (spaces or some special characters) formatted into readable names
     */
    @Override
    protected String formatName(String name) {
        // Every replacement is made of letters only, so no later rule matches text an earlier rule
        // produced. For example, "a:b (c)" becomes "acolbspalbcrb".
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
        name = name.replaceAll("!", "exc");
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
        name = name.replaceAll("}", "rc");
        name = name.replaceAll("\\[", "ls");
        name = name.replaceAll("]", "rs");
        return name;
    }

    /**
     * Returns corresponding bitmap char code based on image name.
     * If one does not exist, return empty char.
     * @param name name of emote / badge
     * @return corresponding char code from json file
     */
    @Override
    public String getChar(String name) {
        // An unknown name yields "", so nothing is drawn instead of an exception being thrown.
        return emoteMap.has(name) ? emoteMap.getString(name) : "";
    }
}
