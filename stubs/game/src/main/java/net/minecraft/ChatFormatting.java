// Stand-in for Minecraft 1.21.1's ChatFormatting: the colours and formats the mod uses.
package net.minecraft;

import javax.annotation.Nullable;

/**
 * This holds only six of Minecraft's twenty-two values.
 */
public enum ChatFormatting {
    AQUA(0x55FFFF),
    BLUE(0x5555FF),
    GOLD(0xFFAA00),
    GRAY(0xAAAAAA),
    RED(0xFF5555),
    ITALIC(null);

    @Nullable private final Integer color;

    ChatFormatting(@Nullable Integer color) {
        this.color = color;
    }

    public boolean isColor() {
        return color != null;
    }

    @Nullable
    public Integer getColor() {
        return color;
    }
}
