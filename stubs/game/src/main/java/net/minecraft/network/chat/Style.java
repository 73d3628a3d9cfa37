// Stand-in for Minecraft 1.21.1's Style: colour, italic, underline, click event and font of a text.
package net.minecraft.network.chat;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

public record Style(@Nullable TextColor color, @Nullable Boolean italic, @Nullable Boolean underlined,
                    @Nullable ClickEvent clickEvent, @Nullable ResourceLocation font) {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    public Style withColor(@Nullable TextColor color) {
        return new Style(color, italic, underlined, clickEvent, font);
    }

    public Style withColor(ChatFormatting format) {
        return withColor(new TextColor(format.getColor()));
    }

    public Style withUnderlined(@Nullable Boolean underlined) {
        return new Style(color, italic, underlined, clickEvent, font);
    }

    public Style withClickEvent(@Nullable ClickEvent clickEvent) {
        return new Style(color, italic, underlined, clickEvent, font);
    }

    public Style withFont(@Nullable ResourceLocation font) {
        return new Style(color, italic, underlined, clickEvent, font);
    }

    public Style applyFormat(ChatFormatting format) {
        // Any non-colour format sets italic here, even BOLD, UNDERLINE or RESET; Minecraft sets
        // the matching flag and gives EMPTY for RESET.
        return format.isColor() ? withColor(format) : new Style(color, true, underlined, clickEvent, font);
    }

    /** This style's settings, with those it leaves unset taken from the given (parent) style. */
    public Style applyTo(Style style) {
        return new Style(color != null ? color : style.color, italic != null ? italic : style.italic,
                underlined != null ? underlined : style.underlined, clickEvent != null ? clickEvent : style.clickEvent,
                font != null ? font : style.font);
    }

    public boolean isEmpty() {
        return equals(EMPTY);
    }
}
