// Stand-in for Minecraft 1.21.1's ClickEvent: what clicking a text does.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    public enum Action {
        /**
         * Only OPEN_URL here; Minecraft's enum has more actions.
         */
        OPEN_URL
    }
}
