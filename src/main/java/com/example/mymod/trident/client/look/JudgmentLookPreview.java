/*
 * Runs a scripted screenshot tour of every judgment family, but only when an environment variable
 * names an output directory. On the first title screen it deletes and recreates a dedicated
 * creative world. A client-tick state machine then waits for that world and plans four views per
 * family. For each run it starts a visual cast, moves an armor stand camera through the run's
 * shots and ends the cast at the planned landing phase. It saves a PNG once each shot's phase is
 * reached and at least two frames have rendered since the camera last moved. After the last run or
 * a timeout, leave restores the player's camera, and stage 3 deletes the world and quits.
 */
package com.example.mymod.trident.client.look;

import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.trident.JudgmentfallSky;
import com.example.mymod.trident.ThunderTridentImpactRenderer;
import com.example.mymod.trident.appearance.JudgmentLook;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Env-only preview for the distant forms of a projected judgment.
 *
 * <p>It drives the feature the way it runs for real: a {@link
 * GrandJudgmentClientState.VisualCast} is started and ended, and the renderer
 * draws from it. Every family is taken from several views: from the side, from
 * the thrower, near the strike, and looking up into the sky.
 *
 * <p>It acts only when {@code FW_JUDGMENT_LOOK_PREVIEW} names a directory, and
 * then plays itself through and quits.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class JudgmentLookPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The variable must hold a nonblank path; the same name with "_FAMILY" appended optionally
     * narrows which families are shot.
     */
    private static final String ENV = "FW_JUDGMENT_LOOK_PREVIEW";
    /**
     * Folder name of the preview world; it is deleted before creation and again on exit.
     */
    private static final String WORLD = "zz_fw_judgment_look_preview";

    /**
     * Stays null when the preview is off, which makes every handler return at once.
     */
    private static Path out;
    /**
     * Set on the first qualifying title screen, so a title screen seen again later does not start
     * a second preview.
     */
    private static boolean started;
    /** 0 wait for the world, 1 place the camera, 2 run the shots, 3 leave. */
    private static int stage;
    /**
     * Ticks to hold before the next stage step; the counter drops by one each tick and may go
     * negative, which simply lets the step run.
     */
    private static int wait;
    /**
     * Counts ticks in stages 0 to 2; past 12000 the preview gives up.
     */
    private static int timeout;
    /** Rendered frames, counted at {@code AFTER_SKY} — the settle signal. */
    private static int frames;
    /**
     * Value of frames when eye or look last changed; a capture needs at least two more frames
     * after it.
     */
    private static int movedAt;

    /**
     * phase is the cast phase at which to capture; eye is the camera position and look is the
     * point it faces.
     */
    private record Shot(float phase, String name, Vec3 eye, Vec3 look) {
    }

    /**
     * landPhase is when step ends the cast as landed; origin, direction and target go to the
     * cast's start.
     */
    private record Run(int family, String view, List<Shot> shots, Vec3 origin,
            Vec3 direction, Vec3 target, float landPhase) {
    }

    /**
     * Frame count at the last capture, so two shots are never taken from one rendered frame.
     */
    private static int shotAt = -1;
    /**
     * While non-null, this stand is repositioned every tick by place.
     */
    private static ArmorStand camera;
    private static Vec3 eye = Vec3.f_82478_;
    private static Vec3 look = Vec3.f_82478_;

    /**
     * Filled by plan in family order, with four runs per family: side, thrower, near and sky.
     */
    private static final List<Run> RUNS = new ArrayList<>();
    /**
     * Starts at -1 so that the first nextRun moves it to 0.
     */
    private static int run = -1;
    private static int shot;
    private static UUID cast;
    /**
     * Whether step has already ended this run's cast.
     */
    private static boolean landed;

    private JudgmentLookPreview() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only a title screen can trigger, and only once.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) {
            return;
        }
        started = true;
        out = Path.of(dir);
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // A leftover world from an earlier preview is removed first, so creation starts
                // fresh.
                deleteWorld(minecraft);
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                        Difficulty.PEACEFUL, true, new GameRules(),
                        WorldDataConfiguration.f_244649_);
                // A fixed seed keeps the terrain the same between previews.
                minecraft.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20261021L, false, false),
                        registries -> registries.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception exception) {
                LOGGER.error("Judgment look preview could not create its world", exception);
                // If setup fails, the client quits instead of sitting on the title screen.
                minecraft.m_91395_();
            }
        });
    }

    /**
     * Without the _FAMILY variable, every family except 0 is included. With it, a family is
     * included when its key occurs anywhere in the value, so one value can name several families,
     * family 0 among them.
     */
    private static List<Integer> families() {
        String only = System.getenv(ENV + "_FAMILY");
        List<Integer> list = new ArrayList<>();
        for (int id = 0; id < JudgmentLook.FAMILIES; id++) {
            if (only != null && !only.isBlank()
                    ? only.contains(JudgmentLook.KEYS[id]) : id != 0) {
                list.add(id);
            }
        }
        return list;
    }

    /** Lays out every view of every family. */
    private static void plan(Vec3 player) {
        // Worked phase: the thrower is about 264 blocks from the target (sqrt(210² + 160²)).
        // origin lies a further approach(direction) back, so landPhase is about 80 + (264 +
        // approach) / 18, roughly 94.7 plus approach/18.
        int lead = 80;
        float release = JudgmentfallSky.release(lead);
        // The target is 120 blocks along +z from the player; the thrower is 210 up and 40 behind,
        // so the throw comes down steeply over the player.
        Vec3 target = player.m_82520_(0.0, 0.0, 120.0);
        Vec3 thrower = player.m_82520_(0.0, 210.0, -40.0);
        Vec3 direction = target.m_82546_(thrower).m_82541_();
        // origin sits back from the thrower along the throw line by approach(direction).
        Vec3 origin = thrower.m_82546_(direction.m_82490_(
                JudgmentfallSky.approach(direction)));
        float landPhase = lead + (float) (origin.m_82554_(target)
                / 18.0);

        for (int family : families()) {
            String k = JudgmentLook.KEYS[family];

            // A spectator well to the side: the whole arc, then the cast.
            Vec3 side = target.m_82520_(-560.0, 140.0, 40.0);
            Vec3 sideLook = target.m_82520_(0.0, 140.0, 180.0);
            List<Shot> wide = new ArrayList<>();
            for (float phase : new float[] {
                    6, 14, 22, 30, 38, 46, 54, 62,
                    release - 4, release + 1, release + 4,
                    landPhase - 2, landPhase + 1, landPhase + 4,
                    landPhase + 9, landPhase + 16, landPhase + 26, landPhase + 40}) {
                // Names round the phase to one decimal, so 94.73 becomes "94.7", and fractional
                // release or landing phases still give distinct files.
                wide.add(new Shot(phase, k + "_side_" + Math.round(phase * 10) / 10f,
                        side, sideLook));
            }
            RUNS.add(new Run(family, "side", wide, origin, direction, target, landPhase));

            // From the thrower's own eye, toward the target.
            List<Shot> own = new ArrayList<>();
            Vec3 ownEye = thrower.m_82520_(0.0, 0.2, 0.0);
            for (float phase : new float[] {
                    20, 44, 62, release - 2, release + 2,
                    landPhase - 1, landPhase + 2, landPhase + 10}) {
                own.add(new Shot(phase, k + "_thrower_" + Math.round(phase * 10) / 10f,
                        ownEye, target));
            }
            // Looking up and ahead.
            for (float phase : new float[] {40, 66}) {
                // These names use whole-number phases, and "_up_" keeps them apart from the plain
                // thrower shots.
                own.add(new Shot(phase, k + "_thrower_up_" + Math.round(phase),
                        ownEye, ownEye.m_82520_(0.0, 60.0, 80.0)));
            }
            // Looking up and back over the shoulder.
            for (float phase : new float[] {16, 30, 46, 64, release + 2}) {
                own.add(new Shot(phase, k + "_thrower_back_" + Math.round(phase),
                        ownEye, ownEye.m_82520_(0.0, 70.0, -90.0)));
            }
            // step captures shots in list order, each once its phase is reached, so the three
            // merged lists must ascend by phase.
            own.sort((a, b) -> Float.compare(a.phase, b.phase));
            RUNS.add(new Run(family, "thrower", own, origin, direction, target, landPhase));

            // Close to the strike, looking at it.
            List<Shot> near = new ArrayList<>();
            Vec3 nearEye = target.m_82520_(-46.0, 8.0, -38.0);
            for (float phase : new float[] {
                    50, 66, release + 2, landPhase - 1, landPhase + 1,
                    landPhase + 3, landPhase + 6, landPhase + 12, landPhase + 22}) {
                near.add(new Shot(phase, k + "_near_" + Math.round(phase * 10) / 10f,
                        nearEye, target.m_82520_(0.0, 14.0, 0.0)));
            }
            RUNS.add(new Run(family, "near", near, origin, direction, target, landPhase));

            // From low and to the side, looking high into the sky above the strike.
            List<Shot> sky = new ArrayList<>();
            Vec3 skyEye = target.m_82520_(-300.0, 40.0, -60.0);
            // The look point is 470 blocks above the target, high in the sky over the strike.
            Vec3 skyLook = target.m_82520_(0.0, 470.0, 0.0);
            for (float phase : new float[] {
                    24, 40, 56, 66, release - 1, release + 2,
                    landPhase - 2, landPhase + 1, landPhase + 14}) {
                sky.add(new Shot(phase, k + "_sky_" + Math.round(phase * 10) / 10f,
                        skyEye, skyLook));
            }
            RUNS.add(new Run(family, "sky", sky, origin, direction, target, landPhase));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts only at the end of a tick, only while the preview is active, and never after stage
        // 4.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false;
        // A pause screen is closed every tick, so the tour keeps running.
        if (minecraft.f_91080_ instanceof PauseScreen) {
            minecraft.m_91152_(null);
        }
        // The timeout does not apply in stage 3, so leaving cannot retrigger it.
        if (stage < 3 && ++timeout > 12_000) {
            LOGGER.error("Judgment look preview timed out");
            leave(minecraft);
            return;
        }
        // Runs before the wait check, so the camera holds its pose through waits.
        if (camera != null) {
            place(minecraft);
        }
        if (--wait > 0) {
            return;
        }
        switch (stage) {
            case 0 -> {
                // Waits until a player and a level exist and no screen is open.
                if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                        || minecraft.f_91080_ != null) {
                    return;
                }
                minecraft.m_91268_().m_166447_(1600, 900);
                IntegratedServer server = minecraft.m_91092_();
                if (server != null) {
                    // World changes are queued on the integrated server's thread instead of
                    // running from the client tick.
                    server.execute(() -> {
                        ServerLevel level = server.m_129783_();
                        level.m_8615_(6_000L);
                        level.m_46469_().m_46170_(GameRules.f_46140_)
                                .m_46246_(false, server);
                        level.m_46469_().m_46170_(GameRules.f_46150_)
                                .m_46246_(false, server);
                    });
                }
                // Every view is laid out from the player's current position.
                plan(minecraft.f_91074_.m_20182_());
                stage = 1;
                wait = 40;
            }
            case 1 -> {
                camera = new ArmorStand(EntityType.f_20529_, minecraft.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                // The stand is added only to the client level, under a fixed id.
                minecraft.f_91073_.m_104627_(-621, camera);
                minecraft.f_91066_.f_92062_ = true;
                minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
                stage = 2;
                nextRun();
            }
            case 2 -> step(minecraft);
            // Stage 3 is reached only through leave, which also sets a 40-tick wait, so deletion
            // and quitting come after that delay; stage 4 stops all further ticks.
            case 3 -> {
                stage = 4;
                deleteWorld(minecraft);
                LOGGER.info("Judgment look preview done: {}", out.toAbsolutePath());
                minecraft.m_91395_();
            }
            default -> {
            }
        }
    }

    private static void nextRun() {
        // Casts and landing effects from the previous run are cleared, so no run sees another's
        // visuals.
        GrandJudgmentClientState.clear();
        LandingFx.clear();
        run++;
        shot = 0;
        landed = false;
        // Leaves once the runs are used up; RUNS is empty only when families() returned none.
        if (run >= RUNS.size()) {
            leave(Minecraft.m_91087_());
            return;
        }
        Run r = RUNS.get(run);
        eye = r.shots.get(0).eye;
        look = r.shots.get(0).look;
        // Counts as a move, so the first shot also waits two frames.
        movedAt = frames;
        // Each run gets a new cast id, so it cannot pick up an earlier cast.
        cast = UUID.randomUUID();
        GrandJudgmentClientState.start(cast, r.origin, r.direction, r.target,
                r.origin.m_82554_(r.target) + 30.0,
                r.family);
    }

    private static void step(Minecraft minecraft) {
        Run r = RUNS.get(run);
        float phase = phaseNow();
        // phaseNow returns Float.MAX_VALUE when the cast is missing, so a vanished cast also
        // triggers the landing here.
        if (!landed && phase >= r.landPhase) {
            landed = true;
            // End the cast through the system's own landing, then start the impact.
            GrandJudgmentClientState.end(cast, r.target, r.direction, true);
            ThunderTridentImpactRenderer.start(r.target, r.direction, r.family);
        }
        // Past the last shot of, say, 8, the first pass bumps shot to 9 and waits 30 ticks. The
        // next pass sees 9 ≠ 8 and moves to the next run.
        if (shot >= r.shots.size()) {
            if (shot++ == r.shots.size()) {
                wait = 30;
                return;
            }
            nextRun();
            return;
        }
        Shot s = r.shots.get(shot);
        // movedAt changes only when the pose really changes, so shots sharing a view are not
        // delayed.
        if (!s.eye.equals(eye) || !s.look.equals(look)) {
            eye = s.eye;
            look = s.look;
            movedAt = frames;
        }
        // After landing, the phase is landPhase plus time since landing: with landPhase 94.7 and 3
        // ticks since landing, now is 97.7, which meets a landPhase + 3 shot.
        float now = landed ? r.landPhase + landedFor() : phase;
        // The 0.01 margin lets float rounding still reach a shot's exact phase.
        if (now + 0.01f < s.phase) {
            // Not yet at this shot's phase.
            return;
        }
        if (frames - movedAt < 2 || frames == shotAt) {
            return;
        }
        capture(minecraft, s.name);
        shotAt = frames;
        shot++;
    }

    private static float landedFor() {
        GrandJudgmentClientState.VisualCast current =
                GrandJudgmentClientState.cast(cast);
        // Returns 999 when the cast is gone, so every remaining post-landing shot becomes due at
        // once.
        return current == null ? 999F : current.sinceLanding(0F);
    }

    private static float phaseNow() {
        GrandJudgmentClientState.VisualCast current =
                GrandJudgmentClientState.cast(cast);
        // Sampled with partial tick 0, since step runs on ticks and not frames.
        return current == null ? Float.MAX_VALUE : current.phase(0F);
    }

    @SubscribeEvent
    public static void onFrame(RenderLevelStageEvent event) {
        // Frames are counted once each, at AFTER_SKY; step uses this count as its settle signal.
        if (out != null
                && event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            frames++;
        }
    }

    private static void place(Minecraft minecraft) {
        Vec3 dir = look.m_82546_(eye);
        // Yaw is atan2(-x, z) in degrees: facing +z gives 0, and facing +x gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
        // Pitch is the negated elevation angle, so looking upward gives a negative pitch, for
        // example -45 for a 45° climb.
        float pitch = (float) -Math.toDegrees(Math.atan2(dir.f_82480_,
                Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)));
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(),
                eye.f_82481_, yaw, pitch);
        camera.f_19854_ = camera.f_19790_ = camera.m_20185_();
        camera.f_19855_ = camera.f_19791_ = camera.m_20186_();
        camera.f_19856_ = camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        // The camera entity is switched only when it is not already the stand.
        if (minecraft.m_91288_() != camera) {
            minecraft.m_91118_(camera);
        }
    }

    private static void capture(Minecraft minecraft, String name) {
        // The grab is closed by the try block, whether saving succeeds or fails.
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            // The show time is GrandShows.lastNanos in milliseconds, for example 2,350,000 ns logs
            // as "2.35".
            LOGGER.info("Judgment look preview captured {} ({} fps, show {} ms)", name,
                    minecraft.m_260875_(),
                    String.format("%.2f", GrandShows.lastNanos / 1.0e6));
        } catch (Exception exception) {
            // A failed capture is only logged; step still counts the shot as taken.
            LOGGER.error("Judgment look preview capture failed: {}", name, exception);
        }
    }

    private static void leave(Minecraft minecraft) {
        stage = 3;
        wait = 40;
        // Camera control goes back to the player before the stand is dropped.
        minecraft.m_91118_(minecraft.f_91074_);
        camera = null;
        minecraft.f_91066_.f_92062_ = false;
        GrandJudgmentClientState.clear();
        // Without a loaded level there is nothing to save, and stage 3 proceeds straight to
        // deletion and quitting.
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new GenericDirtMessageScreen(
                    Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource source = minecraft.m_91392_();
        // Returns when the source reports no such world, so the first preview's delete is a no-op.
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception exception) {
            // A failed delete is only a warning, so setup or quitting still goes ahead.
            LOGGER.warn("Judgment look preview could not delete {}", WORLD, exception);
        }
    }
}
