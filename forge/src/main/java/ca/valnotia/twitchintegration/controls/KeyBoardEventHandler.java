/*
 * Flips the stored chat-on flag when a key input event arrives and the first entry of
 * TwitchIntegration.keyBindings passes its check, then shows the local player an aqua translated
 * notice. The flag lives in the config file through ConfigManager, so each toggle reads the file
 * twice and writes it once.
 */
package ca.valnotia.twitchintegration.controls;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.config.ConfigManager;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public class KeyBoardEventHandler {
    @SubscribeEvent
    public static void onEvent(InputEvent.Key event) {
        if (TwitchIntegration.keyBindings[0].m_90857_()) {
            ConfigManager configManager = new ConfigManager();
            boolean chatOn = configManager.getChatOn();
            // The new value is written before the notice is built, and ConfigManager logs a failed
            // write rather than throwing, so the notice still appears.
            configManager.storeChatOn(!chatOn);

            Minecraft mc = Minecraft.m_91087_();
            LocalPlayer player = mc.f_91074_;
            Object[] emptyArgs = new Object[0];
            MutableComponent outMsg;
            // chatOn still holds the value read before the toggle, so true here means chat has
            // just been switched off.
            if (chatOn) {
                outMsg = MutableComponent.m_237204_(new TranslatableContents("chat.twitch.chat.off", null, emptyArgs)).m_130940_(ChatFormatting.AQUA);
                player.m_213846_(outMsg);
            } else {
                outMsg = MutableComponent.m_237204_(new TranslatableContents("chat.twitch.chat.on", null, emptyArgs)).m_130940_(ChatFormatting.AQUA);
                player.m_213846_(outMsg);
            }
        }
    }
}
