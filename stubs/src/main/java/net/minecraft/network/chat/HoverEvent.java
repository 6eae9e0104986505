// Stand-in for Minecraft's HoverEvent: what hovering over a piece of chat shows.
package net.minecraft.network.chat;

public class HoverEvent {
    public static final class Action<T> {
        /** SHOW_TEXT */ public static final Action<Component> f_130831_ = new Action<>("show_text");

        private final String name;
        private Action(String name) { this.name = name; }

        @Override public String toString() { return name; }
    }

    public <T> HoverEvent(Action<T> action, T value) { }

}
