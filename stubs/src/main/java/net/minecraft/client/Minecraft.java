// Stand-in for Minecraft's Minecraft (the client): its level, player, screen, options, font, window and renderers.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelStorageSource;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** ON_OSX */ public static final boolean f_91002_ = false;

    /** level */ public ClientLevel f_91073_;
    /** player */ public LocalPlayer f_91074_;
    /** screen */ public Screen f_91080_;
    /** font */ public final Font f_91062_ = new Font();
    /** options */ public final Options f_91066_ = new Options();
    /** gameRenderer */ public final GameRenderer f_91063_ = new GameRenderer(this);
    /** gameMode */ public MultiPlayerGameMode f_91072_;

    private final Window window = new Window(854, 480);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(f_91063_.m_109153_());
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, false);
    private final LevelStorageSource levelSource = new LevelStorageSource();
    private final net.minecraft.client.renderer.texture.TextureManager textureManager = new net.minecraft.client.renderer.texture.TextureManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private IntegratedServer singleplayerServer;
    private Entity cameraEntity;
    private boolean paused;
    private float frameTime;
    private boolean running = true;

    /** getInstance */ public static Minecraft m_91087_() { return INSTANCE; }

    /** setScreen: the old screen is told it is removed, the new one is laid out for the window. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** clearLevel(screen): leaves the world and shows the screen */
    public void m_91320_(Screen screen) {
        f_91073_ = null;
        f_91074_ = null;
        cameraEntity = null;
        m_91152_(screen);
    }

    /** execute */ public void execute(Runnable task) { tasks.add(task); }
    /** tell */ public void m_6937_(Runnable task) { tasks.add(task); }
    /** Runs the queued tasks, as the client does at the start of a tick. */
    public void runTasks() { for (Runnable r; (r = tasks.poll()) != null; ) r.run(); }

    /** getTextureManager */ public net.minecraft.client.renderer.texture.TextureManager m_91097_() { return textureManager; }
    private final net.minecraft.server.packs.resources.ResourceManager resourceManager = new net.minecraft.server.packs.resources.ResourceManager();
    /** gameDirectory */ public final java.io.File f_91069_ = new java.io.File(System.getProperty("user.dir"));
    /** getResourceManager */ public net.minecraft.server.packs.resources.ResourceManager m_91098_() { return resourceManager; }
    private final net.minecraft.client.resources.language.LanguageManager languageManager = new net.minecraft.client.resources.language.LanguageManager();
    /** getLanguageManager */ public net.minecraft.client.resources.language.LanguageManager m_91102_() { return languageManager; }
    /** resizeDisplay: the GUI scale from the option (0 picks the largest that keeps 320 x 240), and the screen laid out again */
    public void m_5741_() {
        int want = f_91066_.m_231928_().m_231551_();
        int scale = 1;
        while (scale != want && window.m_85441_() / (scale + 1) >= 320 && window.m_85442_() / (scale + 1) >= 240) scale++;
        window.m_85378_(scale);
        if (f_91080_ != null) f_91080_.m_6575_(this, window.m_85445_(), window.m_85446_());
    }
    private final net.minecraft.client.gui.screens.worldselection.WorldOpenFlows worldOpenFlows = new net.minecraft.client.gui.screens.worldselection.WorldOpenFlows();
    /** createWorldOpenFlows */ public net.minecraft.client.gui.screens.worldselection.WorldOpenFlows m_231466_() { return worldOpenFlows; }
    /** getWindow */ public Window m_91268_() { return window; }
    /** renderBuffers */ public RenderBuffers m_91269_() { return renderBuffers; }
    /** getEntityRenderDispatcher */ public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    /** getItemRenderer */ public ItemRenderer m_91291_() { return itemRenderer; }
    /** getSoundManager */ public SoundManager m_91106_() { return soundManager; }
    /** getMusicManager */ public MusicManager m_91397_() { return musicManager; }
    /** getMainRenderTarget */ public RenderTarget m_91385_() { return mainRenderTarget; }
    /** getLevelSource */ public LevelStorageSource m_91392_() { return levelSource; }
    /** getSingleplayerServer */ public IntegratedServer m_91092_() { return singleplayerServer; }
    public void setSingleplayerServer(IntegratedServer server) { singleplayerServer = server; }
    /** getOverlay */ public Object m_91265_() { return null; }
    /** isPaused */ public boolean m_91104_() { return paused; }
    public void setPaused(boolean paused) { this.paused = paused; }
    /** getFrameTime */ public float m_91296_() { return frameTime; }
    public void setFrameTime(float partialTick) { frameTime = partialTick; }
    /** getFps */ public int m_260875_() { return 20; }
    /** getCameraEntity */ public Entity m_91288_() { return cameraEntity != null ? cameraEntity : f_91074_; }
    /** setCameraEntity */ public void m_91118_(Entity entity) { cameraEntity = entity; }
    /** stop */ public void m_91395_() { running = false; }
    public boolean isRunning() { return running; }
}
