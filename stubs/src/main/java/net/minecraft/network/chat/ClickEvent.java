// Stand-in for Minecraft's ClickEvent: what clicking chat text does.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    public enum Action {
        /**
         * Lacks Minecraft's OPEN_FILE and CHANGE_PAGE actions.
         */
        OPEN_URL, RUN_COMMAND, SUGGEST_COMMAND, COPY_TO_CLIPBOARD
    }
}
