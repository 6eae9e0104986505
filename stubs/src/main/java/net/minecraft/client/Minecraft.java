// Stand-in for Minecraft's Minecraft: the client's level, player, options, renderer, screen and window.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelStorageSource;

public class Minecraft {
    private static Minecraft instance;

    /** level */ public ClientLevel f_91073_;
    /** player */ public LocalPlayer f_91074_;
    /** The same level as f_91073_, under its Mojang name; kept in step wherever the level is set. */
    public ClientLevel level;
    /** The same player as f_91074_, under its Mojang name; kept in step wherever the player is set. */
    public LocalPlayer player;
    private final net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher = new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher();
    private final net.minecraft.client.model.geom.EntityModelSet entityModels = new net.minecraft.client.model.geom.EntityModelSet();
    /** getBlockEntityRenderDispatcher */ public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher m_167982_() { return blockEntityRenderDispatcher; }
    /** getEntityModels */ public net.minecraft.client.model.geom.EntityModelSet m_167973_() { return entityModels; }
    private final net.minecraft.client.renderer.entity.ItemRenderer itemRenderer = new net.minecraft.client.renderer.entity.ItemRenderer();
    public net.minecraft.client.renderer.entity.ItemRenderer getItemRenderer() { return itemRenderer; }
    /** options */ public final Options f_91066_ = new Options();
    /** The same options as f_91066_, under their Mojang name. */
    public final Options options = f_91066_;
    /** gameRenderer */ public final GameRenderer f_91063_ = new GameRenderer(this);
    /** screen */ public Screen f_91080_;
    /** The same screen as f_91080_, under its Mojang name; kept in step wherever the screen is set. */
    public Screen screen;
    /** gameMode */ public MultiPlayerGameMode f_91072_;
    private final net.minecraft.client.renderer.RenderBuffers renderBuffers = new net.minecraft.client.renderer.RenderBuffers();
    private final Window window = new Window();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final WorldOpenFlows worldOpenFlows = new WorldOpenFlows();
    private final LevelStorageSource levelSource = new LevelStorageSource(Path.of("run", "saves"));
    private IntegratedServer singleplayerServer;
    private Entity cameraEntity;
    private float partialTick;
    private int fps;
    private boolean running = true;

    /** ON_OSX */ public static final boolean f_91002_ = false;
    /** gui */ public final net.minecraft.client.gui.Gui f_91065_ = new net.minecraft.client.gui.Gui();
    /** font */ public final net.minecraft.client.gui.Font f_91062_ = new net.minecraft.client.gui.Font();
    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
    /** The signed-in player; the host sets it. */
    public User user = new User("Player");
    /** The connection to the server; the host sets it when the player joins. */
    public net.minecraft.client.multiplayer.ClientPacketListener connection;

    public static Minecraft getInstance() { return m_91087_(); }
    public net.minecraft.client.sounds.SoundManager getSoundManager() { return m_91106_(); }
    private final net.minecraft.server.packs.resources.ResourceManager resourceManager = new net.minecraft.server.packs.resources.ResourceManager("assets");
    /** getResourceManager */ public net.minecraft.server.packs.resources.ResourceManager m_91098_() { return resourceManager; }
    private net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher;
    /** getEntityRenderDispatcher: sees through the main camera */
    public net.minecraft.client.renderer.entity.EntityRenderDispatcher m_91290_() {
        if (entityRenderDispatcher == null) entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher(f_91063_.m_109153_());
        return entityRenderDispatcher;
    }
    /** renderNames: name tags show unless the GUI is hidden */ public static boolean m_91404_() { return !m_91087_().f_91066_.f_92062_; }
    /** getOverlay: the loading overlay over the screen, null when none */ public net.minecraft.client.gui.screens.Overlay m_91265_() { return overlay; }
    private net.minecraft.client.gui.screens.Overlay overlay;
    /** getConnection: null outside a world */ public net.minecraft.client.multiplayer.ClientPacketListener getConnection() { return connection; }
    /** getConnection */ public net.minecraft.client.multiplayer.ClientPacketListener m_91403_() { return connection; }
    /** getSoundManager */ public net.minecraft.client.sounds.SoundManager m_91106_() { return soundManager; }
    /** getUser */ public User m_91094_() { return user; }

    public static Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** getFrameTime: the partial tick of the frame being drawn */ public float m_91296_() { return partialTick; }
    public void setFrameTime(float partialTick) { this.partialTick = partialTick; }
    /** getFps */ public int m_260875_() { return fps; }
    /** renderBuffers */ public net.minecraft.client.renderer.RenderBuffers m_91269_() { return renderBuffers; }
    /** getWindow */ public Window m_91268_() { return window; }
    public Window getWindow() { return m_91268_(); }
    /** getMainRenderTarget */ public RenderTarget m_91385_() { return new RenderTarget(window.m_85441_(), window.m_85442_()); }
    public RenderTarget getMainRenderTarget() { return m_91385_(); }
    /** getCameraEntity */ public Entity m_91288_() { return cameraEntity != null ? cameraEntity : f_91074_; }
    public Entity getCameraEntity() { return m_91288_(); }
    /** setCameraEntity */ public void m_91118_(Entity entity) { cameraEntity = entity; }
    public void setCameraEntity(Entity entity) { m_91118_(entity); }
    /** getSingleplayerServer */ public IntegratedServer m_91092_() { return singleplayerServer; }
    public IntegratedServer getSingleplayerServer() { return m_91092_(); }
    public void setSingleplayerServer(IntegratedServer server) { singleplayerServer = server; }
    /** getLevelSource */ public LevelStorageSource m_91392_() { return levelSource; }
    public LevelStorageSource getLevelSource() { return m_91392_(); }
    /** createWorldOpenFlows */ public WorldOpenFlows m_231466_() { return worldOpenFlows; }
    public WorldOpenFlows createWorldOpenFlows() { return m_231466_(); }
    /** stop */ public void m_91395_() { running = false; }
    public void stop() { m_91395_(); }
    public boolean isRunning() { return running; }
    /** tell: the work runs on the next client tick */ public void m_6937_(Runnable task) { tasks.add(task); }
    public void tell(Runnable task) { m_6937_(task); }
    public boolean hasTasks() { return !tasks.isEmpty(); }
    /** Runs the work handed over since the last tick. */
    public void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    /** setScreen */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        this.screen = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }
    public void setScreen(Screen screen) { m_91152_(screen); }
    /** forceSetScreen: shows the screen at once */ public void forceSetScreen(Screen screen) { m_91152_(screen); }

    /** clearLevel(screen): leaves the world and shows the screen */
    public void m_91320_(Screen screen) {
        f_91073_ = null;
        level = null;
        f_91074_ = null;
        player = null;
        cameraEntity = null;
        m_91152_(screen);
    }
    public void clearLevel(Screen screen) { m_91320_(screen); }

    private final net.minecraft.client.renderer.texture.TextureManager textureManager = new net.minecraft.client.renderer.texture.TextureManager();
    /** getTextureManager */ public net.minecraft.client.renderer.texture.TextureManager m_91097_() { return textureManager; }
    /** execute: like tell, the work runs on the next client tick */ public void execute(Runnable task) { tasks.add(task); }
    /** isPaused: a single-player world with a pause screen open */ public boolean m_91104_() { return singleplayerServer != null && f_91080_ != null && f_91080_.m_7043_(); }
    /** getItemRenderer */ public net.minecraft.client.renderer.entity.ItemRenderer m_91291_() { return itemRenderer; }
    private final net.minecraft.client.sounds.MusicManager musicManager = new net.minecraft.client.sounds.MusicManager();
    /** getMusicManager */ public net.minecraft.client.sounds.MusicManager m_91397_() { return musicManager; }
    private final net.minecraft.client.resources.language.LanguageManager languageManager = new net.minecraft.client.resources.language.LanguageManager();
    /** getLanguageManager */ public net.minecraft.client.resources.language.LanguageManager m_91102_() { return languageManager; }
    /** gameDirectory: run/, where the config folder is too */ public final java.io.File f_91069_ = new java.io.File("run");
    /** resizeDisplay: the GUI scale from the option (0 picks the largest that keeps 320 x 240), and the screen laid out again */
    public void m_5741_() {
        int want = f_91066_.m_231928_().m_231551_();
        int scale = 1;
        while (scale != want && window.m_85441_() / (scale + 1) >= 320 && window.m_85442_() / (scale + 1) >= 240) scale++;
        window.m_85378_(scale);
        if (f_91080_ != null) f_91080_.m_6575_(this, window.m_85445_(), window.m_85446_());
    }
}
