// Stand-in for Minecraft's User: the signed-in player's name.
package net.minecraft.client;

public class User {
    private final String name;

    public User(String name) { this.name = name; }

    /** getName */ public String m_92546_() { return name; }
}
