// Stand-in for Minecraft 1.21.1's ComponentContents: the own text of a component, plain or translated.
package net.minecraft.network.chat;

public interface ComponentContents {
}
