/*
 * Drives a one-off, unattended preview run on the client, taken as a chain of steps. The
 * title-screen hook sets up a fresh world. A client-tick state machine then spawns four mannequins
 * and a camera stand, steps through a fixed list of shots and tears everything down. A render hook
 * draws a halo behind each mannequin every frame. The hooks share only the static fields below:
 * out gates all of them, stage and wait pace the tick machine, shot picks the next view, and
 * STANDS decides whether halos are drawn.
 */
package com.example.mymod.Divine;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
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
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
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
 * Screenshot harness for the godform halo renderer. When the environment variable
 * names a directory, it creates a temporary creative world, spawns four player
 * mannequins, renders their halos, frames them with an invisible camera stand,
 * writes screenshots to that directory, then deletes the world and quits.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GodformHaloPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_GODFORM_HALO_PREVIEW";
    private static final String WORLD = "zz_fw_halo_preview";

    /**
     * Null until the environment variable is read, so every event handler stays idle in a normal
     * game.
     */
    private static Path out;
    /**
     * Set once so the setup runs only on the first title-screen init, even if the title screen
     * opens again later.
     */
    private static boolean started;
    /**
     * Tick state: 0 waits for a playable world, 1 spawns, 2 takes shots, 3 counts down to
     * shutdown, 4 and above do nothing.
     */
    private static int stage;
    /**
     * Countdown in client ticks; each stage returns early until it reaches zero.
     */
    private static int wait;
    /**
     * Counts every tick before stage 3, so a run that never reaches the end is stopped after 2400
     * ticks.
     */
    private static int timeout;
    /**
     * Index into the shot switch in stage 2; values past 9 end the run.
     */
    private static int shot;
    private static final List<RemotePlayer> STANDS = new ArrayList<>();
    private static ArmorStand camera;
    /**
     * Selects a viewpoint in place: 0 frames the whole row, 1 frames the fourth mannequin up
     * close, 2 frames the second to fourth.
     */
    private static int cameraMode;

    private GodformHaloPreview() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // The title screen is the first point where a world can be created; anything else, or a
        // second init, is ignored.
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) return;
        started = true;
        out = Path.of(dir);
        Minecraft mc = Minecraft.m_91087_();
        // The world setup is handed to the Minecraft instance as a task instead of running inside
        // the screen-init event.
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // A leftover world from an earlier run would clash with the fixed name, so it is
                // removed first.
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                        Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                // A fixed seed makes the terrain behind the shots the same on each run.
                mc.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20261001L, false, false),
                        registries -> registries.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_()
                                .m_247748_());
            } catch (Exception exception) {
                LOGGER.error("Halo preview could not create its world", exception);
                // On failure this makes the same call that stage 3 uses to end the run, so a
                // broken setup does not leave the client waiting.
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Halos are drawn only once the mannequins exist and only in one stage per frame, so each
        // halo is drawn once per frame.
        if (out == null || STANDS.isEmpty()
                || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        PoseStack pose = event.getPoseStack();
        Vec3 cam = event.getCamera().m_90583_();
        // World time plus the partial tick gives a smooth time value for the halo animation
        // between ticks.
        double time = mc.f_91073_.m_46467_() + event.getPartialTick();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        for (int i = 0; i < STANDS.size(); i++) {
            RemotePlayer p = STANDS.get(i);
            pose.m_85836_();
            // The pose is moved by the mannequin's offset from the camera, because the level
            // renders relative to the camera position.
            pose.m_85837_(p.m_20185_() - cam.f_82479_, p.m_20186_() - cam.f_82480_, p.m_20189_() - cam.f_82481_);
            // The index is passed as i + 1, so the four mannequins get the values 1 to 4, one per
            // halo variant.
            GodformHaloRenderer.renderBehindHalo(pose, buffers, p, time, p.f_20883_, i + 1);
            pose.m_85849_();
        }
        // Called once after the loop, on the buffer source that all four halos share.
        buffers.m_109911_();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;
        Minecraft mc = Minecraft.m_91087_();
        // This option is forced off and any pause screen is closed on every tick, so the sequence
        // keeps advancing without input.
        mc.f_91066_.f_92126_ = false;
        if (mc.f_91080_ instanceof PauseScreen) mc.m_91152_(null);
        if (stage < 3 && ++timeout > 2400) {
            LOGGER.error("Halo preview timed out");
            leave(mc);
            return;
        }

        switch (stage) {
            case 0 -> {
                // Waits until a player and level exist and no screen is open, which means the new
                // world has finished loading.
                if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) return;
                // A fixed 1600 by 900 window gives every screenshot the same size.
                mc.m_91268_().m_166447_(1600, 900);
                day(mc, 6000L);
                stage = 1;
                // Forty ticks let the world settle before anything is spawned.
                wait = 40;
            }
            case 1 -> {
                if (--wait > 0) return;
                Vec3 base = mc.f_91074_.m_20182_().m_82520_(0.0D, 0.0D, 6.0D);
                for (int i = 0; i < 4; i++) {
                    RemotePlayer p = new RemotePlayer(mc.f_91073_, new GameProfile(UUID.randomUUID(), "god" + i));
                    // (i - 1.5) * 3.2 places the mannequins at x offsets of -4.8, -1.6, 1.6 and
                    // 4.8, centred on a point six blocks along +z from the player.
                    p.m_7678_(base.f_82479_ + (i - 1.5D) * 3.2D, base.f_82480_ + 0.6D, base.f_82481_, 0.0F, 0.0F);
                    p.f_20884_ = 0.0F;
                    p.f_20883_ = 0.0F;
                    p.m_5616_(0.0F);
                    // Each mannequin is added under its own negative number, -600 to -603, and the
                    // stand under -610.
                    mc.f_91073_.m_104630_(-600 - i, p);
                    STANDS.add(p);
                }
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                mc.f_91073_.m_104627_(-610, camera);
                // This option flag is set while shots are taken and cleared again in leave.
                mc.f_91066_.f_92062_ = true;
                mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
                stage = 2;
                wait = 20;
            }
            case 2 -> {
                // Runs every tick, not just on shot ticks, so the camera and the mannequins stay
                // fixed while the countdown runs.
                place(mc);
                if (--wait > 0) return;
                // Shots 4-7 wait for a window of the 60-tick halo cycle
                double beat = mc.f_91073_.m_46467_() % 60.0D;
                switch (shot) {
                    case 0 -> next(mc, "a_row_day", 0, 30);
                    case 1 -> {
                        // Switching to night uses an empty shot with a 40-tick wait, so the change
                        // in time has settled before b_row_night is taken.
                        day(mc, 18000L);
                        next(mc, null, 0, 40);
                    }
                    case 2 -> next(mc, "b_row_night", 0, 5);
                    case 3 -> { cameraMode = 1; next(mc, null, 1, 10); }
                    case 4 -> {
                        if (beat < 12.0D || beat > 14.0D) return;
                        next(mc, "c_mother_climb", 1, 1);
                    }
                    case 5 -> {
                        if (beat < 26.0D || beat > 28.0D) return;
                        next(mc, "d_mother_bloom", 1, 1);
                    }
                    case 6 -> {
                        if (beat < 36.0D || beat > 38.0D) return;
                        next(mc, "e_mother_seeds", 1, 1);
                    }
                    case 7 -> {
                        if (beat < 50.0D || beat > 52.0D) return;
                        next(mc, "f_mother_rest", 1, 1);
                    }
                    case 8 -> { cameraMode = 2; day(mc, 6000L); next(mc, null, 2, 30); }
                    case 9 -> next(mc, "g_mother_father_day", 2, 5);
                    // Shot index 10 falls through to here once g_mother_father_day has been taken.
                    default -> leave(mc);
                }
            }
            case 3 -> {
                if (--wait > 0) return;
                // Moving to stage 4 makes the guard at the top return on every later tick, so
                // shutdown happens only once.
                stage = 4;
                deleteWorld(mc);
                LOGGER.info("Halo preview done: {}", out.toAbsolutePath());
                mc.m_91395_();
            }
            default -> {
            }
        }
    }

    private static void next(Minecraft mc, String name, int mode, int delay) {
        // A null name means a shot that only changes settings and waits, without taking a
        // screenshot.
        if (name != null) capture(mc, name);
        cameraMode = mode;
        shot++;
        wait = delay;
    }

    private static void day(Minecraft mc, long time) {
        IntegratedServer server = mc.m_91092_();
        // With no integrated server there is nothing to change, so the call does nothing.
        if (server == null) return;
        // The world change is queued on the server thread, not run on the client thread that
        // called it.
        server.execute(() -> {
            server.m_129783_().m_8615_(time);
            // Turns off the game rule selected here, so the time just set is not changed by that
            // rule during the shots.
            server.m_129783_().m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, server);
        });
    }

    /** Moves the camera stand to the current shot's viewpoint and keeps the mannequins still. */
    private static void place(Minecraft mc) {
        // The early return covers the ticks before stage 1 has spawned the camera stand and all
        // four mannequins.
        if (camera == null || STANDS.size() < 4) return;
        Vec3 eye;
        Vec3 target;
        if (cameraMode == 0) {
            Vec3 mid = STANDS.get(0).m_20182_().m_82549_(STANDS.get(3).m_20182_()).m_82490_(0.5D);
            target = mid.m_82520_(0.0D, 1.4D, 0.0D);
            eye = mid.m_82520_(0.0D, 1.9D, -8.5D);
        } else if (cameraMode == 1) {
            target = STANDS.get(3).m_20182_().m_82520_(0.0D, 1.2D, 0.0D);
            eye = target.m_82520_(0.6D, 0.3D, -3.2D);
        } else {
            Vec3 mid = STANDS.get(1).m_20182_().m_82549_(STANDS.get(3).m_20182_()).m_82490_(0.5D);
            target = mid.m_82520_(0.0D, 1.3D, 0.0D);
            eye = mid.m_82520_(0.0D, 1.6D, -6.0D);
        }
        Vec3 look = target.m_82546_(eye);
        // Yaw and pitch come from the look vector; in mode 1, look is (-0.6, -0.3, 3.2), giving a
        // yaw of about 10.6 degrees and a pitch of about +5.3, which in Minecraft means a slight
        // downward tilt.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_, Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        // The stand's eye height is taken off, so its viewpoint, not its feet, lands on eye.
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
        // The other position fields are set to the same values, so the stand shows no movement
        // between ticks.
        camera.f_19854_ = camera.f_19790_ = camera.m_20185_();
        camera.f_19855_ = camera.f_19791_ = camera.m_20186_();
        camera.f_19856_ = camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        // The camera entity is switched only when it differs, so this runs once and not on every
        // tick.
        if (mc.m_91288_() != camera) mc.m_91118_(camera);
        for (RemotePlayer p : STANDS) {
            // Motion and body yaw are reset every tick, so the mannequins do not drift or turn
            // between shots.
            p.m_20256_(Vec3.f_82478_);
            p.f_20884_ = 0.0F;
            p.f_20883_ = 0.0F;
        }
    }

    private static void capture(Minecraft mc, String name) {
        // The image is closed by the try block; any failure is only logged, so the shot sequence
        // goes on.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Halo preview captured {}", name);
        } catch (Exception exception) {
            LOGGER.error("Halo preview capture failed: {}", name, exception);
        }
    }

    /**
     * Called at the end of the run and on timeout; after it, the tick machine waits 40 ticks in
     * stage 3 before shutting down.
     */
    private static void leave(Minecraft mc) {
        stage = 3;
        wait = 40;
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        // Clearing the list stops onRender from drawing halos and makes place return early.
        STANDS.clear();
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource source = mc.m_91392_();
        // If no level with this name exists, there is nothing to delete.
        if (!source.m_78255_(WORLD)) return;
        // The access object is closed by the try block even if the delete fails; a failure is only
        // logged.
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception exception) {
            LOGGER.warn("Halo preview could not delete {}", WORLD, exception);
        }
    }
}
