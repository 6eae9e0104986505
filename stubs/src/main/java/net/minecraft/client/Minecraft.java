// Stand-in for Minecraft's Minecraft: the client's player, level, screen, font and window; tasks run on its tick.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** ON_OSX */ public static final boolean f_91002_ = false;

    private final Window window = new Window();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    /** player */ public LocalPlayer f_91074_;
    /** screen */ public Screen f_91080_;
    /** font */ public final Font f_91062_ = new Font();

    /** getInstance */ public static Minecraft m_91087_() { return INSTANCE; }
    /** getWindow */ public Window m_91268_() { return window; }

    /** setScreen: the old screen is removed, the new one laid out at the window's GUI size */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null && f_91080_ != screen) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** execute: queued for the next client tick */
    public void m_6937_(Runnable task) { tasks.add(task); }
    /** Runs the queued tasks; the host calls this on each client tick. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
