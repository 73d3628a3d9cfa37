/*
 * Hooks the /twitch command tree into client command registration: NeoForge supplies the client
 * dispatcher, which goes straight to TwitchCommand.register.
 */
package ca.valnotia.twitchintegration.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Game-bus subscriber limited to the client distribution.
 */
@EventBusSubscriber(modid = "twitchintegration", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public class RegisterCommandEvent {
    @SubscribeEvent
    public static void onRegisterCommandEvent(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> commandDispatcher = event.getDispatcher();
        TwitchCommand.register(commandDispatcher);
    }
}
