package ca.valnotia.twitchintegration.config;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.com.moandjiezana.toml.Toml;
import ca.valnotia.twitchintegration.com.moandjiezana.toml.TomlWriter;

import java.io.File;
import java.io.IOException;

/**
 * Keeps no state between calls: every getter and setter reads config/twitchIntegration.toml again,
 * so edits made on disk are picked up at once, and each setter rewrites the whole file.
 */
public class ConfigManager {
    /**
     * Relative to the working directory. createConfig in TwitchIntegration writes the defaults to
     * this same path, so the two must stay in step.
     */
    String path = "config/twitchIntegration.toml";
    TomlWriter tomlWriter = new TomlWriter();

    /**
     * Load the config file into memory
     * @return a Config object
     */
    private Config loadConfig() {
        // Open the file
        File configFile = new File(path);

        // Parse it
        return new Toml().read(configFile).to(Config.class);

    }

    /**
     * Run methods to write to this when making changes to the Config object to keep everything synced
     * @param config instance of the Config object to write to file
     */
    private void writeConfig(Config config) {
        // A failed write is only logged and the caller is not told. Nothing keeps the changed
        // Config, so the change is lost.
        try{
            tomlWriter.write(config, new File(path));
        }
        catch(IOException e){
            TwitchIntegration.LOGGER.info("Failed to write changes to config file");
            TwitchIntegration.LOGGER.error(e);
        }
    }

    /**
     * Stores the user's UUID
     * @param uuid string representation of a users uuid
     */
    public void storeUuid(String uuid){
        // Load, modify, write: the other fields survive only because the full Config is read
        // before this one field is replaced. Every setter below follows the same pattern.
        Config config = loadConfig();
        config.uuid = uuid;
        writeConfig(config);
    }

    public void storeAccount(String account){
        Config config = loadConfig();
        config.account = account;
        writeConfig(config);
    }


    public String getAccount(){
        Config config = loadConfig();
        return config.account;
    }

    /**
     * Gets the user's UUID that is stored in the config file, this does not check on Minecraft's end
     * @return the UUID as a string
     */
    public String getUuid(){
        Config config = loadConfig();
        return config.uuid;
    }

    public void setReauthorize(boolean reauthorize){
        Config config = loadConfig();
        config.reauthorize = reauthorize;
        writeConfig(config);
    }

    public boolean getReauthorize(){
        Config config = loadConfig();
        return config.reauthorize;
    }

    public boolean getHasGlobalBadges(){
        Config config = loadConfig();
        return config.hasGlobalBadges;
    }

    public void storeHasGlobalBadges(boolean hasBadges){
        Config config = loadConfig();
        config.hasGlobalBadges = hasBadges;
        writeConfig(config);
    }

    public boolean getHasChannelBadges(){
        Config config = loadConfig();
        return config.hasChannelBadges;
    }

    public void storeHasChannelBadges(boolean hasBadges){
        Config config = loadConfig();
        config.hasChannelBadges = hasBadges;
        writeConfig(config);
    }

    public boolean getChatOn(){
        Config config = loadConfig();
        return config.chatOn;
    }

    public void storeChatOn(boolean chatOn){
        Config config = loadConfig();
        config.chatOn = chatOn;
        writeConfig(config);
    }

    public boolean getPause() {
        Config config = loadConfig();
        return config.pause;
    }
    public void storePause(boolean pause) {
        Config config = loadConfig();
        config.pause = pause;
        writeConfig(config);
    }

    public void storeBotId(String botId) {
        Config config = loadConfig();
        config.botId = botId;
        writeConfig(config);
    }

    public String getBotId(){
        Config config = loadConfig();
        return config.botId;
    }

    public void storeBotSecret(String botSecret) {
        Config config = loadConfig();
        config.botSecret = botSecret;
        writeConfig(config);
    }

    public String getBotSecret(){
        Config config = loadConfig();
        return config.botSecret;
    }
}
