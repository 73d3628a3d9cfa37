/*
 * Keeps the mod's settings in a TOML file under config, with a getter and a setter for each
 * setting. No values are cached. Every getter parses the file afresh into a Config. Every setter
 * loads the whole Config, changes one field and writes every field back, so the other settings
 * survive and the change is on disk when the call returns. The instance holds no setting state, so
 * callers create a new one whenever they need it.
 */
package ca.valnotia.twitchintegration.config;

import ca.valnotia.twitchintegration.TwitchIntegration;

import com.moandjiezana.toml.Toml;
import com.moandjiezana.toml.TomlWriter;

import java.io.File;
import java.io.IOException;

// Class to manage config file
public class ConfigManager {

    /**
     * Relative path, so it resolves against the process working directory; writeConfig uses this
     * field while loadConfig spells the same path out.
     */
    String path = "config/twitchIntegration.toml";

    TomlWriter tomlWriter = new TomlWriter();

    /**
     * Parses the file and maps its keys onto Config fields by name; this runs on every get and
     * store call.
     */
    private Config loadConfig() {
        return new Toml().read(new File("config/twitchIntegration.toml"))
                .to(Config.class);
    }

    /**
     * A failed write is logged and swallowed, so the caller is not told; the next load returns
     * whatever the file still holds.
     */
    private void writeConfig(Config config) {
        try {
            tomlWriter.write(config, new File(path));
        } catch (IOException e) {
            TwitchIntegration.LOGGER.info("Failed to write changes to config file");
            TwitchIntegration.LOGGER.error(String.valueOf(e));
        }
    }

    /**
     * Each store method follows the same load, set one field, write cycle, so two stores in a row
     * cost two full reads and two full writes.
     */
    public void storeUuid(String uuid) {
        Config config = loadConfig();
        config.uuid = uuid;
        writeConfig(config);
    }

    public void storeAccount(String account) {
        Config config = loadConfig();
        config.account = account;
        writeConfig(config);
    }

    public String getAccount() {
        Config config = loadConfig();
        return config.account;
    }

    public String getUuid() {
        Config config = loadConfig();
        return config.uuid;
    }

    public void setReauthorize(boolean reauthorize) {
        Config config = loadConfig();
        config.reauthorize = reauthorize;
        writeConfig(config);
    }

    public boolean getReauthorize() {
        Config config = loadConfig();
        return config.reauthorize;
    }

    public boolean getHasGlobalBadges() {
        Config config = loadConfig();
        return config.hasGlobalBadges;
    }

    public void storeHasGlobalBadges(boolean badges) {
        Config config = loadConfig();
        config.hasGlobalBadges = badges;
        writeConfig(config);
    }

    public boolean getHasChannelBadges() {
        Config config = loadConfig();
        return config.hasChannelBadges;
    }

    public void storeHasChannelBadges(boolean badges) {
        Config config = loadConfig();
        config.hasChannelBadges = badges;
        writeConfig(config);
    }

    public boolean getChatOn() {
        Config config = loadConfig();
        return config.chatOn;
    }

    public void storeChatOn(boolean on) {
        Config config = loadConfig();
        config.chatOn = on;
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

    public String getBotId() {
        Config config = loadConfig();
        return config.botId;
    }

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
