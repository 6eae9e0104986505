// Stand-in for Minecraft's ChatComponent: the lines the chat shows, newest last.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    /** addMessage */ public void m_93785_(Component message) { messages.add(message); }
    /** clearMessages */ public void m_93795_(boolean clearSentHistory) { messages.clear(); }
    public List<Component> messages() { return List.copyOf(messages); }
}
