/*
 * Fabric entry point whose onInitialize only logs a startup line. The class mainly holds shared
 * static state: the mod id used in resource identifiers, the logger every other class writes to,
 * an Irc slot that starts null, and a TwitchApiInterface and TokenManager built when the class
 * loads.
 */
package ca.valnotia.twitchintegration;

import ca.valnotia.twitchintegration.irc.Irc;
import ca.valnotia.twitchintegration.server.TokenManager;
import ca.valnotia.twitchintegration.twitchapiinterface.TwitchApiInterface;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwitchIntegration implements ModInitializer {
	public static final String MODID = "twitchintegration";
	public static final Logger LOGGER = LoggerFactory.getLogger("twitchintegration");

	/**
	 * Starts null and onInitialize does not set it, so readers must handle null.
	 */
	public static Irc irc = null;


	public static TwitchApiInterface twitchApiInterface = new TwitchApiInterface();
	public static TokenManager tokenManager = new TokenManager();

	@Override
	public void onInitialize() {
		LOGGER.info("Running main entrypoint scripts");
	}


}
