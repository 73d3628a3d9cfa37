// Stand-in for Minecraft 1.21.1's TextColor: an RGB colour, parsed from "#RRGGBB".
package net.minecraft.network.chat;

import com.mojang.serialization.DataResult;

public record TextColor(int value) {
    public static DataResult<TextColor> parseColor(String color) {
        if (color.startsWith("#")) {
            try {
                return DataResult.success(new TextColor(Integer.parseInt(color.substring(1), 16)));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Invalid color value: " + color);
            }
        }
        // Names such as red fail here; Minecraft accepts them.
        return DataResult.error(() -> "Invalid color name: " + color);
    }

    @Override
    public String toString() {
        return String.format("#%06X", value);
    }
}
