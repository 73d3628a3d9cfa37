package ca.valnotia.twitchintegration.config;

/**
     * Config object
     * - This is the structure for the config file used by the program
     * - This method is the one reference point for what data is stored
     * - Used by other methods as the intermediary for data storage
     * 
     */

public class Config {
    /**
     * Field names double as the TOML keys. Renaming one leaves values saved under the old key
     * unread.
     */
    public String account = "PLACEHOLDER";
    public String uuid = "PLACEHOLDER";
    public String[] sharedWith;
    public boolean reauthorize = false;
    public boolean hasGlobalBadges = false;
    public boolean hasChannelBadges = false;
    public boolean chatOn = true;
    public boolean pause = false;
    public String botId = "";
    public String botSecret = "";
}
