// Stand-in for NeoForge 21.1's FMLClientSetupEvent, posted on the mod bus while the client sets up.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
}
