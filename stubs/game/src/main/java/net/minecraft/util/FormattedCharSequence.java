// Stand-in for Minecraft 1.21.1's FormattedCharSequence: text laid out for drawing. Nothing is drawn here,
// so it holds the text as the chat shows it.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    String text();
}
