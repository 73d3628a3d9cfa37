/*
 * Sets up the mod and, on client setup, runs the whole Twitch start-up chain: it writes a default
 * config if none exists, starts a local server on port 3000, logs the bot in when credentials are
 * set, refreshes stored tokens and then connects to chat. The static fields hold the API client,
 * token manager and chat connection that other code shares, and irc stays null until that chain
 * succeeds. Command handlers reach the game event bus during common setup through the nested
 * subscriber class.
 */
package ca.valnotia.twitchintegration;

import ca.valnotia.twitchintegration.com.moandjiezana.toml.TomlWriter;
import ca.valnotia.twitchintegration.commands.RegisterCommandEvent;
import ca.valnotia.twitchintegration.config.Config;
import ca.valnotia.twitchintegration.config.ConfigManager;
import ca.valnotia.twitchintegration.irc.Irc;
import ca.valnotia.twitchintegration.server.Server;
import ca.valnotia.twitchintegration.server.TokenManager;
import ca.valnotia.twitchintegration.twitchapiinterface.TwitchApiInterface;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.event.lifecycle.InterModProcessEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod("twitchintegration")
public class TwitchIntegration
{
    // Directly reference a log4j logger.
    public static final String MODID = "twitchintegration";
    public static final Logger LOGGER = LogManager.getLogger(MODID);

    public static KeyMapping[] keyBindings = new KeyMapping[0];

    /**
     * Stays null until doClientStuff has refreshed the tokens and built the chat connection, so
     * readers must handle null before then and whenever the refresh fails.
     */
    public static Irc irc = null;

    /**
     * Both are created once when the class loads and are shared by every caller; doClientStuff
     * uses them for the bot login, the token refresh and the badge fetch.
     */
    public static TwitchApiInterface twitchApiInterface = new TwitchApiInterface();
    public static TokenManager tokenManager = new TokenManager();

    /**
     * Forge builds this instance at mod load. The four method references go on the mod event bus,
     * so each runs at its own lifecycle stage, while register(this) puts the instance on the game
     * event bus.
     */
    public TwitchIntegration() {
        // Register the setup method for modloading
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::setup);
        // Register the enqueueIMC method for modloading
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::enqueueIMC);
        // Register the processIMC method for modloading
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::processIMC);
        // Register the doClientStuff method for modloading
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::doClientStuff);

        MinecraftForge.EVENT_BUS.register(this);

    }

    private void setup(final FMLCommonSetupEvent event)
    {
    }

    // Registers the command event handlers once common setup runs
    @Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class RegistryEvents {
        @SubscribeEvent
        public static void onCommonSetupEvent(FMLCommonSetupEvent event) {
            // Passing the Class rather than an instance registers its static event handlers on the
            // game bus.
            MinecraftForge.EVENT_BUS.register(RegisterCommandEvent.class);
        }
    }

    /**
     * Writes a default Config as TOML only when the file is absent, so existing settings are never
     * overwritten. The path is relative to the working directory, and a failed write is only
     * logged, so start-up carries on without the file.
     */
    private void createConfig() {
        File f = new File("config/twitchIntegration.toml");

        if (!f.exists()) {
            try {
                Config config = new Config();
                TomlWriter tomlWriter = new TomlWriter();
                tomlWriter.write(config, new File("config/twitchIntegration.toml"));
                LOGGER.info("Config file created!");
            } catch (IOException e) {
                LOGGER.info("Failed to create initial config file");
                LOGGER.error(e);
            }
        }
    }

    /**
     * The order matters: the config must exist before ConfigManager reads it, and chat is only
     * joined after the tokens refresh. An exception from any step skips every step after it.
     */
    private void doClientStuff(final FMLClientSetupEvent event)
    {
        try {
            Server server = new Server(3000);

            createConfig();

            server.start();

            ConfigManager configManager = new ConfigManager();

            // Login is tried only when both values are non-empty. A null value also passes this
            // check, since "".equals(null) is false.
            if (!"".equals(configManager.getBotId()) && !"".equals(configManager.getBotSecret())) {
                boolean botCorrect = twitchApiInterface.login();

                if (botCorrect) {
                    LOGGER.info("Successfully logged in to twitch client");
                }
            }

            LOGGER.info("Successfully logged in to twitch client");

            if (tokenManager.checkTokenFile()) {
                LOGGER.info("Refreshing access tokens");
                boolean tokensRefreshed = tokenManager.refreshTokens();

                if (tokensRefreshed) {
                    LOGGER.info("Connecting to twitch chat");
                    irc = new Irc(tokenManager);
                    irc.connect();

                    // Badges are fetched only while the config reports that they are not yet
                    // present, and the fetch uses the freshly refreshed access token.
                    if (!configManager.getHasChannelBadges()) {
                        String token = tokenManager.getAccessToken();
                        twitchApiInterface.getChannelBadges(token);
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("Failed to log in to twitch client");
            LOGGER.error(e);
        } catch (IOException e) {
            LOGGER.info("Failed to start local running server");
            LOGGER.error(e);
        }
    }

    private void enqueueIMC(final InterModEnqueueEvent event)
    {
    }

    private void processIMC(final InterModProcessEvent event)
    {
    }
}
