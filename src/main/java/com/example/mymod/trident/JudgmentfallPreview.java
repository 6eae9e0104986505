/*
 * Runs a scripted screenshot session from three client event handlers that share static state. The
 * title-screen handler creates the world once. The end-of-tick handler then drives a stage
 * machine: 0 spawns two spears, 1 builds a camera stand, 2 works through the shot script, and 3
 * deletes the world. In stage 2, run() performs one script step per call: a capture, a camera
 * move, or the start of a Grand Judgment cast. For a cast, shootCast captures each Shot once the
 * cast phase reaches it and onFrame's frame count shows the moved camera has rendered. The wait
 * countdown spaces every step, and leave() is the single route into stage 3.
 */
package com.example.mymod.trident;

import com.example.mymod.MyMod;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Client-side capture harness. When {@code FW_JUDGMENTFALL_PREVIEW} names an output directory,
 * it creates a throwaway creative world from the title screen, stages Thunder Tridents and
 * Grand Judgment casts, saves a screenshot of each shot into that directory, then deletes the
 * world and quits.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class JudgmentfallPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_JUDGMENTFALL_PREVIEW";
    /**
     * Deleted before creation and again at the end, so a world left over from an aborted run is
     * replaced rather than reused.
     */
    private static final String WORLD = "zz_fw_judgmentfall_preview";

    /**
     * Non-null marks the session as active; the tick and frame handlers do nothing until it is
     * set.
     */
    private static Path out;
    /**
     * Guards against starting again when the title screen reappears after the run finishes.
     */
    private static boolean started;
    /**
     * Stages 0 to 3 do work and 4 means finished, since the tick handler returns for any stage
     * above 3.
     */
    private static int stage;
    /**
     * Decremented before each stage body runs, so a value of 40 lets the body run on the 40th
     * following tick; zero or negative lets it run every tick.
     */
    private static int wait;
    /**
     * Counts only ticks spent in stages 0 to 2 and is never reset, so the whole run before leave()
     * is capped at 2400 ticks.
     */
    private static int timeout;

    /**
     * Index of the next step in run(); next, place and shootCast are what advance it.
     */
    private static int step;

    /**
     * Null until stage 1 and again after leave(), which stops the per-tick repositioning.
     */
    private static ArmorStand camera;
    /**
     * Camera position and the point it faces; place(Minecraft) turns them into a pose every tick.
     */
    private static Vec3 eye = Vec3.f_82478_;
    private static Vec3 look = Vec3.f_82478_;
    /**
     * Cast geometry handed to GrandJudgmentClientState.start: origin is set back from target along
     * the unit vector dir.
     */
    private static Vec3 target = Vec3.f_82478_;
    private static Vec3 origin = Vec3.f_82478_;
    private static Vec3 dir = Vec3.f_82478_;
    /**
     * Id of the current preview cast, which phaseNow uses to pick it out among active casts.
     */
    private static UUID cast;

    private JudgmentfallPreview() {
    }

    /**
     * Only the first title-screen init with the variable set does anything. World creation is
     * handed to mc.m_6937_ as a task rather than run inside the event.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        var dirEnv = System.getenv(ENV);
        if (dirEnv == null || dirEnv.isBlank()) {
            return;
        }
        started = true;
        out = Path.of(dirEnv);
        final var mc = Minecraft.m_91087_();
        mc.m_6937_(() -> {
            try {
                // The output directory is created before any world is touched, so failing here
                // aborts before a world is deleted or made.
                Files.createDirectories(out);
                deleteWorld(mc);
                var level = new LevelSettings(WORLD, GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
                        new GameRules(), WorldDataConfiguration.f_244649_);
                // The fixed seed makes every run generate the same terrain for comparable shots.
                mc.m_231466_().m_233157_(WORLD, level, new WorldOptions(20261001L, false, false),
                        registries -> registries.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception e) {
                // Any failure ends the session through the same m_91395_ call that stage 3 uses.
                LOGGER.error("Judgmentfall preview could not create its world", e);
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Returns for the START phase, before the env variable started a session, and after stage
        // 3 has run.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        var mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // Clearing a PauseScreen keeps stage 0's no-screen check passable and the script moving.
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        if (stage < 3 && ++timeout > 2400) {
            LOGGER.error("Judgmentfall preview timed out");
            leave(mc);
            return;
        }
        // Runs before the wait check, so the camera holds eye and look on every tick, even while
        // waiting.
        if (camera != null) {
            place(mc);
        }
        // Reasserted every tick, so once case 17 sets charging the state stays true until leave()
        // moves to stage 3.
        mc.f_91066_.f_92095_.m_7249_(stage == 2 && charging);
        if (--wait > 0) {
            return;
        }
        switch (stage) {
            case 0 -> {
                // Stage 0 waits until a player and level exist and no screen is open.
                if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) {
                    return;
                }
                mc.m_91268_().m_166447_(1600, 900);
                onServer(mc, player -> {
                    ServerLevel level = player.m_284548_();
                    level.m_8615_(6000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    // Spawns two spears 5 blocks apart: i = 0 goes to x - 2.5 with a false flag,
                    // and i = 1 goes to x + 2.5 with a true flag, both 3 up and 6 ahead.
                    for (int i = 0; i < 2; i++) {
                        var spear = new ThunderTridentEntity(level, player,
                                new ItemStack(MyMod.THUNDER_TRIDENT.get()), i == 1);
                        spear.m_6034_(player.m_20185_() - 2.5 + i * 5.0, player.m_20186_() + 3.0, player.m_20189_() + 6.0);
                        // Velocity is zeroed and the previous rotation is set equal to the current
                        // one, so the spears hang still at yaw 60 and pitch -12.
                        spear.m_20256_(Vec3.f_82478_);
                        spear.m_146922_(60.0F);
                        spear.m_146926_(-12.0F);
                        spear.f_19859_ = 60.0F;
                        spear.f_19860_ = -12.0F;
                        if (i == 1) {
                            spear.getPersistentData().m_128347_("InitialSpeed", 0.0);
                        }
                        level.m_7967_(spear);
                    }
                });
                stage = 1;
                wait = 40;
            }
            case 1 -> {
                // The stand exists only in the client level; from the next tick on,
                // place(Minecraft) moves it and makes it the view entity.
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                mc.f_91073_.m_104627_(-620, camera);
                // Reversed in leave().
                mc.f_91066_.f_92062_ = true;
                mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
                var p = mc.f_91074_.m_20182_();
                // Start framed on the left (plain) spear.
                eye = p.m_82520_(-1.0, 4.2, 1.2);
                // Aims at the i = 0 spear spawned in stage 0.
                look = p.m_82520_(-2.5, 3.0, 6.0);
                stage = 2;
                wait = 8;
            }
            case 2 -> {
                // While a cast's shot list is pending, shootCast owns every tick; run() only
                // resumes once the list is emptied.
                if (!shots.isEmpty()) {
                    shootCast(mc);
                    return;
                }
                run(mc);
            }
            // Reached only through leave(), after its 40-tick wait, so the world has had time to
            // save first.
            case 3 -> {
                stage = 4;
                deleteWorld(mc);
                LOGGER.info("Judgmentfall preview done: {}", out.toAbsolutePath());
                mc.m_91395_();
            }
            default -> {
            }
        }
    }

    /**
     * A shot is captured once the cast phase reaches phase; a null eyeAt keeps whatever camera the
     * previous shot used.
     */
    private record Shot(float phase, String name, Vec3 eyeAt, Vec3 lookAt) {
    }

    /**
     * An empty list means no cast is being sampled.
     */
    private static List<Shot> shots = List.of();

    private static int shot;
    /**
     * Phase at which case 8's cast reaches its target.
     */
    private static float landAt;

    /**
     * Frame counts used by shootCast: movedAt is the count at the last camera move, and shotAt is
     * the count at the last capture. shotAt starts at -1 so the first capture is never blocked.
     */
    private static int frames;
    private static int movedAt;
    private static int shotAt = -1;

    /** Counts real rendered frames so shots can wait for the camera move to settle. */
    @SubscribeEvent
    public static void onFrame(RenderLevelStageEvent event) {
        // Counts once per rendered frame, and only while a session is active.
        if (out != null && event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            frames++;
        }
    }

    /** The preview cast's current phase, or Float.MAX_VALUE if it is not active. */
    private static float phaseNow() {
        for (var cast : GrandJudgmentClientState.activeCasts()) {
            if (cast.castId().equals(JudgmentfallPreview.cast)) {
                return cast.phase(0.0F);
            }
        }
        // Returning MAX_VALUE makes every remaining shot's phase test pass, so a cast that has
        // ended cannot stall shootCast.
        return Float.MAX_VALUE;
    }

    private static boolean charging;

    /**
     * Each call performs one script step and sets wait. Steps 5 to 8 only load a shot list, and
     * shootCast advances step when that list is exhausted.
     */
    private static void run(Minecraft mc) {
        var p = mc.f_91074_.m_20182_();
        int s = 80; // descent start in shake frames
        // Phase of the release moment, used to place the release shots.
        var release = JudgmentfallSky.release(s);
        switch (step) {
            case 0 -> next(mc, "a_spear_plain", 6);
            // Example: the eye goes to p + (3.8, 4.4, 1.0), aimed at p + (2.5, 3, 6), the i = 1
            // spear.
            case 1 -> place(p.m_82520_(3.8, 4.4, 1.0), p.m_82520_(2.5, 3.0, 6.0), 6);
            case 2 -> next(mc, "b_spear_charged", 6);
            case 3 -> place(p.m_82520_(1.5, 3.2, 3.5), p.m_82520_(2.5, 3.0, 6.0), 6);
            case 4 -> next(mc, "c_spear_charged_close", 4);
            case 5 -> {
                target = p.m_82520_(0.0, -0.5, 60.0);
                dir = new Vec3(0.25, -1.0, 0.35).m_82541_();
                // dir normalises (0.25, -1, 0.35) to about (0.23, -0.92, 0.32), so origin sits
                // about 202 blocks above target, offset (-50.5, -70.7) horizontally.
                origin = target.m_82546_(dir.m_82490_(220.0));
                var chase = target.m_82520_(-470.0, 90.0, -400.0);
                // 430 blocks back along dir, beyond origin, so the chase camera looks up the
                // descent path.
                var low = target.m_82546_(dir.m_82490_(430.0));
                cast(List.of(
                        new Shot(8.0F, "d_rolling_in", chase, low),
                        new Shot(21.0F, "e_tiers_parting", null, null),
                        new Shot(37.0F, "f_tunnel_open", null, null),
                        new Shot(53.0F, "g_spear_forming", null, null),
                        new Shot(64.0F, "h_crown_drawn_back", null, null),
                        new Shot(release - 2.0F, "h2_breath", null, null),
                        new Shot(release + 1.0F, "i_loosed", null, null),
                        new Shot(release + 4.0F, "i2_launch", null, null),
                        new Shot(release + 10.0F, "j_diving", null, null),
                        new Shot(release + 16.0F, "j2_wake", null, null),
                        new Shot(release + 28.0F, "j3_wave", null, null),
                        new Shot(release + 44.0F, "j4_wave_late", null, null)));
            }
            // Seen from just above the player, looking up at the cast.
            case 6 -> {
                target = p.m_82520_(0.0, 0.0, 18.0);
                dir = new Vec3(0.05, -1.0, -0.12).m_82541_();
                origin = target.m_82546_(dir.m_82490_(230.0));
                // Camera 2 blocks above the player, facing a point 200 up.
                var under = p.m_82520_(0.0, 2.0, 0.0);
                var put = p.m_82520_(0.0, 200.0, 30.0);
                cast(List.of(
                        new Shot(16.0F, "k_beneath_closed", under, put),
                        new Shot(35.0F, "l_beneath_parting", null, null),
                        new Shot(56.0F, "m_beneath_forming", null, null),
                        new Shot(66.0F, "n_beneath_gathering", null, null),
                        new Shot(release - 2.0F, "n2_beneath_breath", null, null),
                        new Shot(release + 3.0F, "o_beneath_loosed", null, null),
                        new Shot(release + 14.0F, "o2_beneath_wave", null, null),
                        new Shot(release + 30.0F, "o3_beneath_wave_late", null, null)));
            }
            // Close-ups of the blade and shaft, then a camera the spear passes by.
            case 7 -> {
                target = p.m_82520_(0.0, 0.0, 40.0);
                dir = new Vec3(0.0, -0.82, 0.57).m_82541_();
                origin = target.m_82546_(dir.m_82490_(300.0));
                // Horizontal direction perpendicular to the descent.
                var nose = new Vec3(dir.f_82481_, 0.0, -dir.f_82479_).m_82541_();
                // 240 blocks further up the path than origin.
                var blade = origin.m_82546_(dir.m_82490_(240.0));
                float rel = 150.0F;
                // Point 150 blocks down the path, offset 16 to the side and 4 up, so the spear
                // passes close to the camera.
                var passAt = origin.m_82549_(dir.m_82490_(rel)).m_82549_(nose.m_82490_(16.0)).m_82520_(0.0, 4.0, 0.0);
                // Uses the same s + distance / 18 rule as landAt: 80 + 150 / 18 is about 88.33, so
                // the last three shots fall near 85.3, 88.3 and 90.8.
                var n = s + rel / 18.0F;
                cast(List.of(
                        new Shot(66.0F, "p_close_blade", blade.m_82549_(nose.m_82490_(80.0)).m_82549_(dir.m_82490_(-15.0)), blade),
                        new Shot(68.0F, "q_close_shaft", origin.m_82546_(dir.m_82490_(340.0)).m_82549_(nose.m_82490_(60.0)),
                                origin.m_82546_(dir.m_82490_(300.0))),
                        new Shot(n - 3.0F, "r_incoming", passAt, origin),
                        new Shot(n, "s_passing", passAt, passAt.m_82546_(nose.m_82490_(16.0)).m_82549_(dir.m_82490_(-40.0))),
                        new Shot(n + 2.5F, "t_away", passAt, target)));
            }
            case 8 -> {
                // Previous casts are cleared so only this cast reports a phase.
                GrandJudgmentClientState.clear();
                target = p.m_82520_(0.0, 0.0, 260.0);
                var thrower = p.m_82520_(0.0, 150.0, -10.0);
                dir = target.m_82546_(thrower).m_82541_();
                origin = thrower.m_82546_(dir.m_82490_(96.0));
                // thrower to target spans (0, -150, 270), about 308.9 blocks, and origin adds 96.
                // So landAt is about 80 + 404.9 / 18, roughly 102.5.
                landAt = s + (float) (origin.m_82554_(target) / 18.0);
                cast(List.of(
                        new Shot(landAt - 6.0F, "u0_thrower_dive", thrower, target),
                        new Shot(landAt - 0.5F, "u1_thrower_hit", null, null)));
            }
            case 9 -> {
                // This cast is still active because shootCast skips clearing once step reaches 9,
                // so it can be ended at the target here.
                if (cast != null) {
                    GrandJudgmentClientState.end(cast, target, dir, true);
                }
                ThunderTridentImpactRenderer.start(target, dir);
                wait = 3;
                step++;
            }
            case 10 -> next(mc, "u_impact", 12);
            case 11 -> next(mc, "u2_planted_from_above", 16);
            // Side view from 170 blocks west and 70 blocks north of the impact, aimed 70 blocks
            // above it.
            case 12 -> place(target.m_82520_(-170.0, 30.0, -70.0), target.m_82520_(0.0, 70.0, 0.0), 6);
            case 13 -> next(mc, "u3_planted_side", 22);
            case 14 -> next(mc, "u4_crumbling", 14);
            case 15 -> next(mc, "u5_crumbled", 4);
            // Give the player a Thunder Trident and start charging it on both sides.
            case 16 -> {
                // The hand is set on the server first; the 60-tick wait gives that time to apply
                // before case 17 starts using it.
                GrandJudgmentClientState.clear();
                onServer(mc, serverPlayer -> serverPlayer.m_21008_(InteractionHand.MAIN_HAND,
                        new ItemStack(MyMod.THUNDER_TRIDENT.get())));
                place(p.m_82520_(3.6, 2.6, 4.2), p.m_82520_(0.0, 1.0, 0.0), 60);
            }
            case 17 -> {
                // The item is also set on the client and use starts on both sides. With waits of
                // 30, 40 and 32, the v, w and x captures land about 30, 70 and 102 ticks into the
                // charge.
                mc.f_91074_.m_21008_(InteractionHand.MAIN_HAND,
                        new ItemStack(MyMod.THUNDER_TRIDENT.get()));
                mc.f_91074_.m_6672_(InteractionHand.MAIN_HAND);
                charging = true;
                mc.f_91066_.f_92095_.m_7249_(true);
                onServer(mc, serverPlayer -> serverPlayer.m_6672_(InteractionHand.MAIN_HAND));
                wait = 30;
                step++;
            }
            case 18 -> next(mc, "v_charge_30", 40);
            case 19 -> next(mc, "w_charge_70", 32);
            case 20 -> next(mc, "x_charge_full", 18);
            // Near-vertical view from 6.5 blocks above the player.
            case 21 -> place(p.m_82520_(0.8, 6.5, 2.0), p.m_82520_(0.0, 0.0, 0.4), 4);
            case 22 -> next(mc, "y_charge_held_above", 4);
            // Once step passes 22, the session ends.
            default -> {
                leave(mc);
                return;
            }
        }
    }

    /**
     * Captures immediately, then waits delay ticks before the next step.
     */
    private static void next(Minecraft mc, String name, int delay) {
        capture(mc, name);
        wait = delay;
        step++;
    }

    /**
     * Only records the new view; place(Minecraft) applies it on the next tick, and delay gives it
     * time to render before the next capture.
     */
    private static void place(Vec3 eyeAt, Vec3 lookAt, int delay) {
        eye = eyeAt;
        look = lookAt;
        wait = delay;
        step++;
    }

    /**
     * A fresh UUID for each cast keeps phaseNow from matching a cast left over from an earlier
     * step. The last argument is the origin-to-target distance plus 30.
     */
    private static void cast(List<Shot> list) {
        shots = list;
        shot = 0;
        cast = UUID.randomUUID();
        GrandJudgmentClientState.start(cast, origin, dir, target, origin.m_82554_(target) + 30.0);
    }

    private static void shootCast(Minecraft mc) {
        // The list is exhausted. Casts finishing with step still below 9 are cleared and given 40
        // ticks; case 8's cast finishes at step 9 and stays active for case 9 to end it.
        if (shot >= shots.size()) {
            shots = List.of();
            step++;
            wait = 4;
            if (step < 9) {
                GrandJudgmentClientState.clear();
                wait = 40;
            }
            return;
        }
        var s = shots.get(shot);
        // Move the camera early so a new view renders for at least two frames
        // before the shot samples it.
        if (s.eyeAt() != null && (eye != s.eyeAt() || look != s.lookAt())) {
            eye = s.eyeAt();
            look = s.lookAt();
            movedAt = frames;
        }
        float phase = phaseNow();
        // The 0.01 tolerance keeps a phase just short of the mark from delaying the shot another
        // tick.
        if (phase + 0.01F < s.phase()) {
            return;
        }
        // Needs two rendered frames since the last move, and a new frame since the previous
        // capture.
        if (frames - movedAt < 2 || frames == shotAt) {
            return;
        }
        capture(mc, s.name());
        shotAt = frames;
        shot++;
        // Retarget immediately so freshly moved frames render before the next sample point.
        if (shot < shots.size() && shots.get(shot).eyeAt() != null) {
            eye = shots.get(shot).eyeAt();
            look = shots.get(shot).lookAt();
            movedAt = frames;
        }
    }

    /**
     * Yaw and pitch come from the eye-to-look vector: looking along +z gives yaw 0, +x gives yaw
     * -90, and upward gives negative pitch.
     */
    private static void place(Minecraft mc) {
        var d = look.m_82546_(eye);
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        // Eye height is subtracted so the stand's eye, not its feet, lands on eye.
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
        // Previous and old positions match the current one, so nothing interpolates between ticks.
        camera.f_19854_ = camera.f_19790_ = camera.m_20185_();
        camera.f_19855_ = camera.f_19791_ = camera.m_20186_();
        camera.f_19856_ = camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        // The view entity is only switched when it differs from the stand.
        if (mc.m_91288_() != camera) {
            mc.m_91118_(camera);
        }
    }

    private static void capture(Minecraft mc, String name) {
        // Try-with-resources closes the image. A failed capture is logged and the script carries
        // on without that file.
        try (var image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Judgmentfall preview captured {} ({} fps, sky {} ms)", name, mc.m_260875_(),
                    String.format("%.2f", JudgmentfallSky.lastNanos / 1.0e6));
        } catch (Exception e) {
            LOGGER.error("Judgmentfall preview capture failed: {}", name, e);
        }
    }

    /**
     * The action runs later, on the integrated server's executor, against the player with the
     * client player's UUID. It is skipped silently without a server, a client player, or a
     * matching server player.
     */
    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        var server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) {
            return;
        }
        var id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            var player = server.m_6846_().m_11259_(id);
            if (player != null) {
                action.accept(player);
            }
        });
    }

    /**
     * Ends the session from any point: stage 3 then runs after 40 ticks.
     */
    private static void leave(Minecraft mc) {
        stage = 3;
        wait = 40;
        mc.m_91118_(mc.f_91074_);
        // Clearing camera stops the tick handler from re-placing the stand and reclaiming the
        // view.
        camera = null;
        mc.f_91066_.f_92062_ = false;
        GrandJudgmentClientState.clear();
        // The level call and the saving screen are skipped when no level is loaded.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * A missing world is skipped. A failed deletion only logs a warning, and try-with-resources
     * closes the access.
     */
    private static void deleteWorld(Minecraft mc) {
        var source = mc.m_91392_();
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (var access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception e) {
            LOGGER.warn("Judgmentfall preview could not delete {}", WORLD, e);
        }
    }
}
