// Stand-in for Minecraft 1.21.1's chat window: keeps each message and prints it as one line of text,
// translations resolved, click URLs shown and glyphs of a non-default font written as [font U+XXXX].
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public class ChatComponent {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?s");

    public final List<Component> messages = new CopyOnWriteArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
        // Each message is also printed with its click URLs and font glyphs written out, which the
        // game's own chat log leaves out.
        System.out.println("[CHAT] " + render(message));
    }

    public static String render(Component component) {
        return render(component, Style.EMPTY);
    }

    private static String render(Component component, Style parent) {
        Style style = component.getStyle().applyTo(parent);
        StringBuilder text = new StringBuilder();
        if (component.getContents() instanceof TranslatableContents translatable) {
            String fallback = translatable.fallback() != null ? translatable.fallback() : translatable.key();
            Matcher matcher = ARGUMENT.matcher(Language.getInstance().getOrDefault(translatable.key(), fallback));
            int next = 0;
            // Only %s and %n$s are replaced; Minecraft also turns %% into %, which stays as
            // written here.
            while (matcher.find()) {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                Object argument = translatable.args()[index];
                String argumentText = argument instanceof Component argumentComponent ? render(argumentComponent, style) : String.valueOf(argument);
                matcher.appendReplacement(text, Matcher.quoteReplacement(argumentText));
            }
            matcher.appendTail(text);
        } else if (style.font() != null) {
            ((PlainTextContents) component.getContents()).text().chars()
                    .forEach(glyph -> text.append(String.format("[%s U+%04X]", style.font().path(), glyph)));
        } else {
            text.append(((PlainTextContents) component.getContents()).text());
        }
        for (Component sibling : component.getSiblings()) {
            text.append(render(sibling, style));
        }
        if (component.getStyle().clickEvent() != null) {
            text.append(" <").append(component.getStyle().clickEvent().value()).append('>');
        }
        return text.toString();
    }
}
