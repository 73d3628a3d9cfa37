// Stand-in for Minecraft 1.21.1's LocalPlayer: the player's UUID and the system messages sent to their chat.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    private final UUID uuid;
    private final ChatComponent chat;

    public LocalPlayer(UUID uuid, ChatComponent chat) {
        this.uuid = uuid;
        this.chat = chat;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public void sendSystemMessage(Component message) {
        chat.addMessage(message);
    }
}
