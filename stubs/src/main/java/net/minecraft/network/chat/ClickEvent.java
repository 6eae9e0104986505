// Stand-in for Minecraft's ClickEvent: only what this mod calls. What clicking a chat text does.
package net.minecraft.network.chat;

public class ClickEvent {
    public enum Action { OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) { this.action = action; this.value = value; }

    /** getAction */ public Action m_130622_() { return action; }
    /** getValue */ public String m_130623_() { return value; }
}
