// Stand-in for NeoForge 21.1's FMLCommonSetupEvent, posted on the mod bus before client setup.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
}
