package ca.valnotia.twitchintegration.chat;

import ca.valnotia.twitchintegration.TwitchIntegration;

import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps each badge name to the single character that draws it in the resource pack's bitmap font.
 * The map is persisted in config/twitchIntegrationBadges.json.
 */
public class BadgeManager extends ImageManager{

    String path = "config/twitchIntegrationBadges.json";
    /**
     * Static, so all instances share one map. Each Client builds its own BadgeManager, and every
     * construction reloads and replaces this map.
     */
    static JSONObject badgeMap;

    /**
     * Initializes badge manager. Automatically populates the json file if the file does not exist already, otherwise reads in the file
     */
    public BadgeManager() {
        loadMap();
    }

    /**
     * Loads in json file containing badge map. Calls to populate json file if the file does not exist
     */
    @Override
    protected void loadMap() {
        // A missing file (IOException) and unparsable JSON are handled alike: the map is rebuilt
        // from the resource pack font file and saved.
        try (FileInputStream file = new FileInputStream(path);
             InputStreamReader fileReader = new InputStreamReader(file, StandardCharsets.UTF_8);
        ) {
            JsonObject deserialize = (JsonObject) Jsoner.deserialize(fileReader);
            badgeMap = new JSONObject(deserialize);
        } catch (IOException e) {
            TwitchIntegration.LOGGER.info("twitchIntegrationEmotes.json file not created yet");

            badgeMap = new JSONObject();
            populateBadgeMap();
        } catch (JsonException e) {
            TwitchIntegration.LOGGER.info("Failed to parse json object");
            TwitchIntegration.LOGGER.error(String.valueOf(e));

            badgeMap = new JSONObject();
            populateBadgeMap();
        }
    }

    /**
     * Reset function that clears map values and calls to reinitialize the map
     */
    public void resetMap() {
        badgeMap = new JSONObject();
        populateBadgeMap();
    }

        /**
     * Populates badge map json file from resource pack json
     */
    public void populateBadgeMap() {
        // new File("").getAbsolutePath() is the working directory, so the resource pack is looked
        // up relative to where the game runs.
        String basePath = new File("").getAbsolutePath();
        String filePath = basePath.concat(String.format("/resourcepacks/%s/assets/twitchintegration/font/badgeset.json", TwitchIntegration.RESOURCE_PACK));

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
                badgeMap.put(curName.replace(".png", ""), chars.getString(0));
            }

            // Entries are added to whatever is in the map already; resetMap and loadMap clear it
            // first. The file is saved once, after all providers are read.
            saveMap();
        } catch (JsonException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updated the JSON map with corresponding values and saves it to file
     * @param name name of emote / badge
     * @param val char code of value associated with emote / badge
     */
    @Override
    public void updateMap(String name, String val) {
        // Every single update rewrites the whole file.
        badgeMap.put(name, val);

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
            badgeMap.write(fileWriter);

            TwitchIntegration.LOGGER.info("Saved file");
        } catch (IOException e) {
            TwitchIntegration.LOGGER.info("Failed to save badge map");
            TwitchIntegration.LOGGER.error(String.valueOf(e));
        }
    }

    /**
     * Assigns new char codes to the channel badges
     */
    public void resetBadges() {
        // Rewrites the badge font JSON in place. Each provider keeps its file, gets type bitmap
        // and ascent 7, and any other fields are dropped. The badge map is then rebuilt from the
        // rewritten file.
        String basePath = new File("").getAbsolutePath();
        String filePath = basePath.concat(String.format("/resourcepacks/%s/assets/twitchintegration/font/badgeset.json", TwitchIntegration.RESOURCE_PACK));

        try (FileInputStream file = new FileInputStream(filePath);
             InputStreamReader fileReader = new InputStreamReader(file, StandardCharsets.UTF_8);
        ) {
            JsonObject deserialize = (JsonObject) Jsoner.deserialize(fileReader);

            TwitchIntegration.LOGGER.info("Successfully loaded file!");
            JSONObject obj = new JSONObject(deserialize);
            JSONArray providers = obj.getJSONArray("providers");
            JSONArray correctedProviders = new JSONArray();

            int counter = 0;

            for(int i = 0; i < providers.length(); i++) {
                JSONObject curObj = providers.getJSONObject(i);
                JSONObject newObj = new JSONObject();

                newObj.put("file", curObj.getString("file"));
                newObj.put("type", "bitmap");
                newObj.put("ascent", 7);

                JSONArray newChars = new JSONArray();
                // Provider i gets the char with code i + 1. Codes 10, 13 and 32 are swapped for
                // codes counted down from END_INDEX: the first swap uses END_INDEX, the next
                // END_INDEX - 1. For example, i = 9 gives code 10, which is replaced by END_INDEX.
                String newChar = Character.toString((char) (i + 1));

                // whitespace chars cannot be used as glyphs, take one from the top of the range instead
                if(newChar.equals(" ") || newChar.equals("\n") || newChar.equals("\r")) {
                    newChar = Character.toString((char) (END_INDEX - counter));
                    counter++;
                }
                newChars.put(newChar);

                newObj.put("chars", newChars);

                correctedProviders.put(newObj);
            }

            JSONObject updatedJson = new JSONObject();
            updatedJson.put("providers", correctedProviders);

            try (FileOutputStream outputfile = new FileOutputStream(filePath);
                 OutputStreamWriter fileWriter = new OutputStreamWriter(outputfile, StandardCharsets.UTF_8);
            ) {
                updatedJson.write(fileWriter);

                TwitchIntegration.LOGGER.debug("Saved file");
            }

            // Must run after the write above, because populateBadgeMap reads the file just
            // written.
            resetMap();

        } catch (JsonException | IOException e) {
            e.printStackTrace();
        }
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
        return badgeMap.has(name) ? badgeMap.getString(name) : "";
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
}
