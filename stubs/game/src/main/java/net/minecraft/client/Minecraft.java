// Stand-in for Minecraft 1.21.1's client: holds the player once one has joined.
package net.minecraft.client;

import javax.annotation.Nullable;

import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft instance = new Minecraft();

    @Nullable public volatile LocalPlayer player;

    public static Minecraft getInstance() {
        return instance;
    }
}
