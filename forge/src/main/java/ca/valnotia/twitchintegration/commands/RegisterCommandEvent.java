/*
 * A static Forge event handler that passes the client command dispatcher to
 * TwitchCommand.register, so that the /twitch tree exists only on the client side.
 */
package ca.valnotia.twitchintegration.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class RegisterCommandEvent {
  @SubscribeEvent
  public static void onRegisterCommandEvent(RegisterClientCommandsEvent event) {
    CommandDispatcher<CommandSourceStack> commandDispatcher = event.getDispatcher();
    TwitchCommand.register(commandDispatcher);
  }
}
