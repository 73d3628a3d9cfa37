/*
 * Listens for client key input and, when the first registered key binding is down, flips the
 * stored chat-visible setting and tells the local player the new state in aqua system text. The
 * setting goes through ConfigManager, so Client picks up the change on its next chat message.
 */
package ca.valnotia.twitchintegration.controls;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.config.ConfigManager;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;

// Toggles showing twitch chat in game when the key binding is pressed
@EventBusSubscriber(modid = "twitchintegration", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public class KeyBoardEventHandler {
    @SubscribeEvent
    public static void onEvent(InputEvent.Key event) {
        // InputEvent.Key fires for every key event, so isDown is what limits the toggle to the
        // binding.
        if (TwitchIntegration.keyBindings[0].isDown()) {
            ConfigManager configManager = new ConfigManager();
            boolean on = configManager.getChatOn();
            configManager.storeChatOn(!on);

            final Minecraft minecraft = Minecraft.getInstance();
            final LocalPlayer player = minecraft.player;
            Object[] emptyArgs = new Object[0];

            // on holds the value from before the toggle, so true means chat was just turned off.
            if (on) {
                MutableComponent msg = MutableComponent.create(new TranslatableContents("chat.twitch.chat.off", null, emptyArgs))
                        .withStyle(ChatFormatting.AQUA);
                player.sendSystemMessage(msg);
            } else {
                MutableComponent msg = MutableComponent.create(new TranslatableContents("chat.twitch.chat.on", null, emptyArgs))
                        .withStyle(ChatFormatting.AQUA);
                player.sendSystemMessage(msg);
            }
            
        }
    }
}
