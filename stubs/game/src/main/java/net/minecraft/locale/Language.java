// Stand-in for Minecraft 1.21.1's Language: the translations the game has loaded.
package net.minecraft.locale;

import java.util.Map;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    /**
     * Empty until inject, unlike Minecraft, whose default instance holds its built-in English
     * strings.
     */
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> storage;

    public Language(Map<String, String> storage) {
        this.storage = storage;
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public String getOrDefault(String key, String fallback) {
        return storage.getOrDefault(key, fallback);
    }

    public FormattedCharSequence getVisualOrder(Component text) {
        String shown = ChatComponent.render(text);
        return () -> shown;
    }
}
