/*
 * Registers one client key mapping with NeoForge during the key-mapping registration event, then
 * stores the registered array in a static field of TwitchIntegration.
 */
package ca.valnotia.twitchintegration.controls;

import ca.valnotia.twitchintegration.TwitchIntegration;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * Listens on the mod bus, and only on the client distribution.
 */
@EventBusSubscriber(modid = "twitchintegration", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class KeyRegisterEventHandler  {

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent e){
        TwitchIntegration.LOGGER.info("Registering keys");
        KeyMapping[] keyBindings = new KeyMapping[]{
                new KeyMapping("Turn twitch chat on/off", 67, "key.twitchintegration.category")
        };
        for (int i = 0; i < keyBindings.length; i++) {
            e.register(keyBindings[i]);
        }
        // The static field stays unset until this event has fired.
        TwitchIntegration.keyBindings = keyBindings;
    }
}
