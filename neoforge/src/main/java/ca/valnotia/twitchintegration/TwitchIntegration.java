package ca.valnotia.twitchintegration;

import ca.valnotia.twitchintegration.commands.RegisterCommandEvent;
import ca.valnotia.twitchintegration.config.Config;
import ca.valnotia.twitchintegration.config.ConfigManager;
import ca.valnotia.twitchintegration.irc.Irc;
import ca.valnotia.twitchintegration.server.Server;
import ca.valnotia.twitchintegration.server.TokenManager;
import ca.valnotia.twitchintegration.twitchapiinterface.TwitchApiInterface;

import com.moandjiezana.toml.TomlWriter;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * The constructor does no work; all setup happens in the event subscribers below.
 */
@Mod(TwitchIntegration.MODID)
// This class is the main entry point of the mod. It is registered as a mod using the @Mod annotation.
public class TwitchIntegration {
    // The mod id
    public static final String MODID = "twitchintegration";
    // Directly reference a slf4j logger
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Folder under resourcepacks/ whose font JSON files BadgeManager and EmoteManager read and
     * rewrite.
     */
    public static final String RESOURCE_PACK = "emotePack1.21";

    public static KeyMapping[] keyBindings = new KeyMapping[0];
    /**
     * Stays null unless the token file check and the token refresh both succeed during client
     * setup.
     */
    public static Irc irc = null;
    public static TwitchApiInterface twitchApiInterface = new TwitchApiInterface();
    public static TokenManager tokenManager = new TokenManager();

    /**
     * The constructor of the mod class is the first code that is run when your mod is loaded.
     * FML will recognize some parameter types like IEventBus or ModContainer and pass them in automatically.
     *
     * @param modEventBus The mod event bus
     * @param modContainer The ModContainer for this mod
     */
    public TwitchIntegration(IEventBus modEventBus, ModContainer modContainer) {

    }

    /**
     * Creates default config file for mod
     */
    private static void createConfig() {
        // Defaults are written only when the file is missing, so an existing file is never
        // overwritten, whatever it holds. The path must match ConfigManager.path.
        File f = new File("config/twitchIntegration.toml");
        if(!f.exists()) {
            try {
                Config config = new Config();
                TomlWriter tomlWriter = new TomlWriter();

                tomlWriter.write(config, new File("config/twitchIntegration.toml"));

                LOGGER.info("Config file created!");
            } catch (IOException e) {
                LOGGER.info("Failed to create initial config file");
                LOGGER.error(String.valueOf(e));
            }
        }
    }

    /**
     * Registration class for Registering in game events (for client components)
     */
    @EventBusSubscriber(modid = MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ClientModEvents {
        /**
         * Runs on client setup.
         * @param event The client setup event
         */
        @SubscribeEvent
        private static void doClientStuff(final FMLClientSetupEvent event) {
            // handles initilization for auth server
            try {
                // An IOException anywhere in this block jumps to the second catch, so every step
                // after the failing one is skipped, including the chat connection.
                Server server = new Server(3000);

                // check if config exists, create it if not
                createConfig();

                server.start();

                // Must come after createConfig, because every ConfigManager call reads the file.
                ConfigManager configManager = new ConfigManager();

                // if bot id and bot secret are set, log in to the twitch client
                if(!"".equals(configManager.getBotId()) && !"".equals(configManager.getBotSecret())) {
                    // Bot login is attempted only when both the id and the secret are non-empty.
                    boolean botCorrect = twitchApiInterface.login();
                    if(botCorrect) {
                        LOGGER.info("Successfully logged in to twitch client");
                    }
                }

                LOGGER.info("Successfully logged in to twitch client");

                // if no tokens are initialized, do not run the below steps
                boolean correctConfig = tokenManager.checkTokenFile();
                // Chat connects only after the refresh succeeds, so connect sends a fresh access
                // token.
                if(correctConfig) {
                    LOGGER.info("Refreshing access tokens");
                    boolean tokensRefreshed = tokenManager.refreshTokens();

                    if(tokensRefreshed) {
                        LOGGER.info("Connecting to twitch chat");
                        irc = new Irc(tokenManager);

                        irc.connect();

                        // Channel badges are fetched only while hasChannelBadges in config is
                        // false.
                        if(!configManager.getHasChannelBadges()) {
                            String token = tokenManager.getAccessToken();
                            twitchApiInterface.getChannelBadges(token);
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                LOGGER.info("Failed to log in to twitch client");
                LOGGER.error(String.valueOf(e));
            } catch (IOException e) {
                LOGGER.info("Failed to start local running server");
                LOGGER.error(String.valueOf(e));
            }
        }
    }

    /**
     * Registration class for Registering in game events (for client and server components)
     */
    @EventBusSubscriber(modid = MODID, bus = EventBusSubscriber.Bus.MOD)
    public static class RegistryEvents {
        @SubscribeEvent
        public static void onCommonSetupEvent(FMLCommonSetupEvent event) {
            // Commands are registered on the game event bus, not on the mod bus this class listens
            // to.
            NeoForge.EVENT_BUS.register(RegisterCommandEvent.class);
        }
    }
}
