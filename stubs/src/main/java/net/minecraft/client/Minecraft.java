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
    /** level */ public net.minecraft.client.multiplayer.ClientLevel f_91073_;
    /** options */ public final net.minecraft.client.Options f_91066_ = new net.minecraft.client.Options();
    /** gameRenderer */ public final net.minecraft.client.renderer.GameRenderer f_91063_ = new net.minecraft.client.renderer.GameRenderer();
    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher();
    private final net.minecraft.client.renderer.entity.ItemRenderer itemRenderer = new net.minecraft.client.renderer.entity.ItemRenderer();
    private final com.mojang.blaze3d.pipeline.TextureTarget mainRenderTarget = new com.mojang.blaze3d.pipeline.TextureTarget(854, 480, true, false);
    private float frameTime;

    /** getInstance */ public static Minecraft m_91087_() { return INSTANCE; }
    /** getFrameTime: the part of a tick passed since the last one */ public float m_91296_() { return frameTime; }
    public void setFrameTime(float partial) { frameTime = partial; }
    /** getCameraEntity */ public net.minecraft.world.entity.Entity m_91288_() { return f_91074_; }
    /** getSoundManager */ public net.minecraft.client.sounds.SoundManager m_91106_() { return soundManager; }
    /** getEntityRenderDispatcher */ public net.minecraft.client.renderer.entity.EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    /** getItemRenderer */ public net.minecraft.client.renderer.entity.ItemRenderer m_91291_() { return itemRenderer; }
    /** getMainRenderTarget */ public com.mojang.blaze3d.pipeline.RenderTarget m_91385_() { return mainRenderTarget; }
    /** getResourceManager: resources are read from the classpath */ public Object m_91098_() { return Minecraft.class.getClassLoader(); }
    /** getBlockEntityRenderDispatcher: block entities aren't drawn */ public Object m_167982_() { return null; }
    /** getEntityModels: models aren't baked */ public Object m_167973_() { return null; }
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
