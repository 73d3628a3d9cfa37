package ca.valnotia.twitchintegration.config;

import ca.valnotia.twitchintegration.TwitchIntegration;

import com.moandjiezana.toml.Toml;
import com.moandjiezana.toml.TomlWriter;

import java.io.File;
import java.io.IOException;

/**
 * Keeps no Config in memory. Every getter reads the file anew, and every store loads it, changes
 * one field and rewrites the whole file, so the other values survive.
 */
public class ConfigManager {

    /**
     * Relative path, resolved against the process working directory.
     */
    String path = "config/twitchIntegration.toml";
    TomlWriter tomlWriter = new TomlWriter();

    /**
     * 
     * Load/read from config file
     * Input: none
     * Output: config of type Config
     * 
     * @return object of type config
     */
    private Config loadConfig() {
        // Values come from TOML keys that match Config field names, so an edit to the file shows
        // up on the next call.
        return new Toml().read(new File("config/twitchIntegration.toml")).to(Config.class);
    }

    /**
     * Write changes to object and save to config file
     * Should only be used by these methods when needed.
     * 
     * Input: object of type config
     * Output: none
     * 
     * @param config of type Config
     */
    private void writeConfig(Config config) {
        try {
            // Writes every field of config, replacing the file's previous content.
            tomlWriter.write(config, new File(path));
        } catch (IOException e) {
            // Failure is only logged. The caller gets no exception, so a store method returns
            // normally even when nothing was saved.
            TwitchIntegration.LOGGER.info("Failed to write changes to config file");
            TwitchIntegration.LOGGER.error(e.toString());
        }
    }

    /**
     * Save/set the account UUID in the config file
     * 
     * Input: uuid
     * Output: none
     * 
     * @param uuid
     */
    public void storeUuid(String uuid) {
        // Loading first means the rewrite carries over all other fields unchanged. Every store
        // method below follows the same load, set, write order.
        Config config = loadConfig();
        config.uuid = uuid;
        writeConfig(config);
    }

    /**
     * Save/set the account name in the config file
     * 
     * Input: account
     * Output: none
     *  
     * @param account
     */
    public void storeAccount(String account) {
        Config config = loadConfig();
        config.account = account;
        writeConfig(config);
    }

    /**
     * Get account name from config file
     * 
     * Input: none
     * Output: account as a string
     * 
     * @return account name string
     */
    public String getAccount() {
        Config config = loadConfig();
        return config.account;
    }

    /**
     * Get account UUID from config file
     * 
     * Input: none
     * Output: uuid as a string
     * 
     * @return uuid string
     */
    public String getUuid() {
        Config config = loadConfig();
        return config.uuid;
    }

    /**
     * Set if player wants to reauthorize with Twitch
     * 
     * Input: true/false
     * Output: none
     * 
     * @param value
     */
    public void setReauthorize(boolean value) {
        Config config = loadConfig();
        config.reauthorize = value;
        writeConfig(config);
    }

    /**
     * Get if player wants to reauthorize with Twitch
     * 
     * Input: none
     * Output: if reauthorize is true/false
     * 
     * @return true/false
     */
    public boolean getReauthorize() {
        Config config = loadConfig();
        return config.reauthorize;
    }

    /**
     * Get if Player can access global badges
     * 
     * Input: none
     * Output: if player can access the global twitch badges
     * 
     * @return true/false
     */
    public boolean getHasGlobalBadges() {
        Config config = loadConfig();
        return config.hasGlobalBadges;
    }

    /**
     * Store if player can access the global twitch badges
     * 
     * @param bool
     */
    public void storeHasGlobalBadges(boolean bool) {
        Config config = loadConfig();
        config.hasGlobalBadges = bool;
        writeConfig(config);
    }

    /**
     * Get if a player can access channel badges
     * 
     * Input: none
     * Output: boolean value for channel access
     *  
     * @return true/false
     */
    public boolean getHasChannelBadges() {
        Config config = loadConfig();
        return config.hasChannelBadges;
    }

    /**
     * Store if player can access channel badges
     * 
     * Input: boolean value
     * Output: none
     * 
     * @param bool True/False value
     */
    public void storeHasChannelBadges(boolean bool) {
        Config config = loadConfig();
        config.hasChannelBadges = bool;
        writeConfig(config);
    }

    /**
     * Get if player has chat on
     * 
     * Input: none
     * Output: if chat is on
     * 
     * @return boolean value of chatOn
     */
    public boolean getChatOn() {
        Config config = loadConfig();
        return config.chatOn;
    }

    /**
     * Save if chat is turned on or off
     * 
     * Input: boolean value of true/false
     * Output: none
     * 
     * @param bool
     */
    public void storeChatOn(boolean bool) {
        Config config = loadConfig();
        config.chatOn = bool;
        writeConfig(config);
    }

    /**
     * Get pause state
     * 
     * Input: none
     * Output: pause state
     * 
     * @return true/false value
     */
    public boolean getPause() {
        Config config = loadConfig();
        return config.pause;
    }
    /**
     * Store pause state
     * 
     * @param pause
     */
    public void storePause(boolean pause) {
        Config config = loadConfig();
        config.pause = pause;
        writeConfig(config);
    }


    public void storeBotId(String id) {
        Config config = loadConfig();
        config.botId = id;
        writeConfig(config);
    }

    public  String getBotId() {
        Config config = loadConfig();

        return config.botId;
    }

    /**
     * The secret goes into the same file as every other field, as a plain TOML string.
     */
    public void storeBotSecret(String secret) {
        Config config = loadConfig();
        config.botSecret = secret;
        writeConfig(config);
    }

    public String getBotSecret() {
        Config config = loadConfig();
        return config.botSecret;
    }

}
