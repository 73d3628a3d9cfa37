// Stand-in for Minecraft 1.21.1's TranslatableContents: a language key with its %s arguments.
package net.minecraft.network.chat.contents;

import javax.annotation.Nullable;

import net.minecraft.network.chat.ComponentContents;

public record TranslatableContents(String key, @Nullable String fallback, Object[] args) implements ComponentContents {
}
