package com.example.mymod.trident.client;

import com.example.mymod.MyMod;
import com.example.mymod.trident.JudgmentMelee;
import com.example.mymod.trident.JudgmentRules;
import com.example.mymod.trident.appearance.JudgmentAppearanceDefinition;
import com.example.mymod.trident.appearance.JudgmentLook;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Scripted visual preview of the Judgment trident. It does nothing unless {@code FW_JUDGMENT_PREVIEW=<dir>} is set:
 * then, from the title screen, it creates a scratch world, spawns targets around the player, plays a fixed sequence
 * of inputs while a floating camera views the player from fixed offsets, writes a screenshot per named step into the
 * directory, deletes the world again and stops the game.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class JudgmentPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_JUDGMENT_PREVIEW";
    private static final String WORLD = "zz_fw_judgment_preview";
    private static final int CAMERA_ID = -434392; // arbitrary id - must not collide with a real spawned entity

    private static boolean started;
    private static Path out;
    private static List<Step> steps;

    /** One unit of playback: a camera offset from the player (null for first person), an optional action to start,
     *  the ticks to wait, and an optional screenshot name written afterwards. */
    private record Step(@Nullable String shot, @Nullable Vec3 camera, @Nullable String action, int delay) {}

    private static int index = -1;
    private static int wait, stage, timeout;
    private static ArmorStand camera;
    private static Vec3 lastCamera; // to wait for the camera to actually render before a shot

    private JudgmentPreview() {}

    /** Index into {@link JudgmentLook#KEYS} named by {@code FW_JUDGMENT_PREVIEW_FAMILY}, or -1 when it is unset or
     *  unknown. */
    private static int family() {
        String name = System.getenv("FW_JUDGMENT_PREVIEW_FAMILY");
        if (name == null || name.isBlank()) return -1;
        for (int i = 0; i < JudgmentLook.KEYS.length; i++) {
            // The name is trimmed and then matched exactly, with case counting.
            if (JudgmentLook.KEYS[i].equals(name.trim())) return i;
        }
        return -1;
    }

    /** {@code FW_JUDGMENT_PREVIEW_ONLY} restricts which part of the sequence plays (default: all of it). */
    private static boolean part(String name) {
        String only = System.getenv("FW_JUDGMENT_PREVIEW_ONLY");
        // This is a substring test, so "rest,storm" plays both of those parts, and an empty value
        // plays every part.
        return only == null || only.isBlank() || only.contains(name);
    }

    private static List<Step> steps() {
        Vec3 side = new Vec3(-4.2, 1.6, 1.4), front = new Vec3(0.8, 1.7, 4.6), high = new Vec3(10.0, 12.0, -10.0),
                close = new Vec3(-2.8, 1.5, 1.0), back = new Vec3(-1.4, 2.2, -3.8), field = new Vec3(-9.0, 5.0, 11.0),
                far = new Vec3(-15.0, 7.0, 14.0);
        List<Step> s = new ArrayList<>();
        // A 20-tick settle before the first shot.
        s.add(new Step(null, side, null, 20));
        // -- rest pose from several angles, then in first person --
        if (part("rest")) {
            s.add(new Step("rest_side", side, null, 4));
            s.add(new Step("rest_close", close, null, 3));
            s.add(new Step("rest_front", front, null, 3));
            s.add(new Step("rest_back", back, null, 3));
            s.add(new Step("rest_fp", null, null, 4));
        }

        // -- melee: the four combo steps seen from outside, a shot at each listed tick of each swing --
        if (part("combo")) {
            int[][] t0 = {{1, 2, 3, 5}, {2, 3, 4, 5, 7}, {3, 4, 5, 6, 8}, {3, 5, 7, 8, 9, 10, 12, 16}};
            for (int i = 0; i < 4; i++) {
                s.add(new Step(null, i == 3 ? side : close, "press", 1));
                int from = 0;
                for (int t : t0[i]) {
                    // The delay is the gap to the previous listed tick, so the shot lands that
                    // many ticks after the press step. For {1, 2, 3, 5} the waits are 1, 1, 1 and
                    // 2.
                    s.add(new Step("s" + (i + 1) + "_t" + t, i == 1 ? front : i == 3 ? side : close, null, t - from));
                    from = t;
                }
                // wait out the rest of the step's recovery before the next press
                int tail = JudgmentRules.RECOVERY[i];
                // Counts from the last shot's tick. For a recovery of 10 after a last shot at tick
                // 5, this waits 5 more ticks. If the recovery is shorter than the last shot's
                // tick, it still waits one tick.
                s.add(new Step(null, close, null, Math.max(1, tail - from)));
            }
            s.add(new Step(null, null, null, 30)); // idle before the first-person combo

            // -- the same combo in first person --
            int[][] t1 = {{2, 3, 5}, {3, 4, 5, 7}, {4, 5, 6, 9}, {5, 8, 9, 10, 13}};
            for (int i = 0; i < 4; i++) {
                s.add(new Step(null, null, "press", 1));
                int from = 0;
                for (int t : t1[i]) {
                    s.add(new Step("fp_s" + (i + 1) + "_t" + t, null, null, t - from));
                    from = t;
                }
                // wait out the rest of the step's recovery
                s.add(new Step(null, null, null, Math.max(1, JudgmentRules.RECOVERY[i] - from)));
            }
            s.add(new Step(null, side, null, 30)); // back to the side view before the storm
        }

        // -- storm charge, shots at fixed ticks --
        if (part("storm")) {
        s.add(new Step(null, side, "charge", 1));
        int from = 0;
        for (int t : new int[]{3, 8, 16, 26, 40, 48}) {
            s.add(new Step("charge_" + t, t == 26 ? field : t == 40 ? front : side, null, t - from));
            from = t;
        }

        // -- release, shots at fixed ticks from several angles --
        s.add(new Step(null, field, "release", 1));
        from = 0;
        // Listed ticks must ascend, since each delay is the gap to the previous one. 140, 141 and
        // 143 give gaps of 1 and 2.
        for (int t : new int[]{2, 4, 7, 12, 17, 26, 37, 50, 66, 80, 110, 138, 140, 141, 143, 146, 152, 160}) {
            Vec3 cam = t == 7 || t == 37 || t == 141 ? high : t == 26 || t == 80 ? far : t == 50 ? side : field;
            s.add(new Step("storm_" + t, cam, null, t - from));
            from = t;
        }

        // -- clear the cooldown --
        s.add(new Step(null, side, "cooldown", 20));

        // -- the charge again in first person --
        s.add(new Step(null, null, "charge", 1));
        // The delays 6, 14 and 24 add up to the ticks in the names: 6, 20 and 44 after the charge
        // step.
        s.add(new Step("charge_fp_6", null, null, 6));
        s.add(new Step("charge_fp_20", null, null, 14));
        s.add(new Step("charge_fp_44", null, null, 24));

        // -- the release in first person --
        s.add(new Step(null, null, "release", 1));
        from = 0;
        for (int t : new int[]{3, 10, 30, 60, 100, 140, 142, 146}) {
            s.add(new Step("storm_fp_" + t, null, null, t - from));
            from = t;
        }

        // -- the HUD while cooling down, then once the cooldown is cleared --
        s.add(new Step("hud_cooling", null, null, 20));
        s.add(new Step(null, null, "cooldown", 4));
        s.add(new Step("hud_ready", null, null, 3));
        s.add(new Step(null, side, null, 10));        // back to the side view
        }

        // -- ranged aim: hold use, shots from outside and in first person, then let go to throw --
        if (part("aim")) {
            s.add(new Step(null, side, "aim", 6));
            s.add(new Step("aim_side", side, null, 4));
            s.add(new Step("aim_front", front, null, 3));
            s.add(new Step("aim_fp", null, null, 3));
            s.add(new Step(null, null, "drop", 2));
            s.add(new Step("throw_fp_2", null, null, 1));
            s.add(new Step(null, side, null, 20));
        }

        return s;
    }

    /** A persistent, slowed mob with 2000 health at {@code distance} along bearing {@code deg} from the player. */
    private static void target(ServerPlayer p, double distance, double deg) {
        ServerLevel level = p.m_284548_();
        Mob mob = EntityType.f_20458_.m_20615_(level);
        if (mob == null) return;
        double rad = Math.toRadians(deg);
        Vec3 at = p.m_20182_().m_82520_(Math.sin(rad) * distance, 0, Math.cos(rad) * distance);
        mob.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180f, 0f);
        mob.m_21530_();
        // 2000 health keeps the targets standing through the whole sequence.
        mob.m_21051_(Attributes.f_22276_).m_22100_(2000);
        mob.m_21153_(2000);
        // 18,000 ticks is 15 minutes, well past the 8-minute timeout.
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 18000, 9, false, false));
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 18000, 9, false, false));
        level.m_7967_(mob);
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String env = System.getenv(ENV);
        if (env == null || env.isBlank()) return;
        // Set before anything else, so title screens shown later in the same game never start a
        // second run.
        started = true;
        out = Path.of(env);
        steps = steps();
        Minecraft mc = Minecraft.m_91087_();
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Removes a world left over from an earlier run, so each run starts from the same
                // fixed seed.
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false, Difficulty.PEACEFUL,
                        true, new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20261021L, false, false),
                        registries -> registries.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception e) {
                LOGGER.error("Judgment preview could not create its world", e);
                // The same call that ends a finished run at stage 3.
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // out is only set once the environment variable is present, so without it this handler
        // does nothing. Stage 4 is the final state after the world has been deleted.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        if (mc.f_91080_ instanceof PauseScreen) mc.m_91152_(null);
        // 9,600 ticks at 20 per second is 480 seconds. The count starts with world creation. On
        // timeout, the same leave path runs as after the last step.
        if (stage < 3 && ++timeout > 9_600) {                          // 8 minutes of client ticks
            LOGGER.error("Judgment preview timed out at stage {}", stage);
            leave(mc);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Polled every tick until the world has loaded and no screen is open.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) return;
                // server-side staging: fixed time and rules, the trident in hand, targets around the player
                onServer(mc, p -> {
                    ServerLevel level = p.m_284548_();
                    // Only the presence of the variable matters. Any value, even an empty one,
                    // selects 18,000.
                    level.m_8615_(System.getenv("FW_JUDGMENT_PREVIEW_NIGHT") != null ? 18_000 : 6_000);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, level.m_7654_());
                    level.m_7654_().m_129827_(Difficulty.EASY, true);
                    p.m_8999_(level, 8.5, p.m_20186_(), 8.5, 0, 0);
                    // family() is read again for each use. Below 0 gives the plain trident.
                    p.m_150109_().m_6836_(0, family() < 0
                            ? new ItemStack(MyMod.THUNDER_TRIDENT.get())
                            : JudgmentAppearanceDefinition.stack(family(), family(), family()));
                    // The same slot 0 the trident was placed in.
                    p.m_150109_().f_35977_ = 0;
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 18_000, 4, false, false));
                    // Seven targets at distances between 2.3 and 6.5, spread over bearings in
                    // front of and behind the player.
                    target(p, 3.2, -30); target(p, 3.6, 35); target(p, 5.5, 0);
                    target(p, 6.0, -70); target(p, 6.5, 75);
                    target(p, 4.5, 150); target(p, 2.3, -150);
                });
                // The staging above is queued to run on the server. The 60-tick wait gives it time
                // before the camera is placed.
                stage = 1;
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) return;
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                // The fixed negative id keeps this client-side stand apart from entity ids handed
                // out by the server.
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                next(mc);
            }
            case 2 -> {
                // Runs every tick of playback, so the pose stays pinned between steps. When the
                // view has just changed and at most one tick is left, the wait is raised to 2,
                // which leaves one more tick for the new view to be drawn before the shot.
                if (index < steps.size() && frame(mc, steps.get(index)) && wait <= 1) {
                    wait = 2; // the camera just moved: give the new frame time to reach the screen
                }
                // A step's shot is taken, and the next step started, only once its wait has
                // counted down to zero.
                if (--wait > 0) return;
                Step step = steps.get(index);
                if (step.shot != null) capture(mc, step.shot);
                next(mc);
            }
            case 3 -> {
                // Counts down the 40 ticks set in leave() before the world is deleted.
                if (--wait > 0) return;
                stage = 4;
                deleteWorld(mc);
                LOGGER.info("Judgment preview done: {}", out.toAbsolutePath());
                mc.m_91395_();
            }
            default -> { }
        }
    }

    private static void next(Minecraft mc) {
        // Stepping past the last step ends playback.
        if (++index >= steps.size()) {
            leave(mc);
            return;
        }
        Step step = steps.get(index);
        if (step.action != null) {
            LOGGER.info("Judgment preview {}", step.action);
            switch (step.action) {
                case "press" -> JudgmentInput.previewPress();
                case "charge" -> JudgmentInput.previewCharge();
                case "release" -> JudgmentInput.previewRelease();
                case "cooldown" -> {
                    JudgmentClient.readyAt = Double.NEGATIVE_INFINITY; // ready again on the client and the server
                    onServer(mc, p -> JudgmentMelee.previewReady(p));
                }
                case "aim" -> {
                    mc.f_91066_.f_92095_.m_7249_(true);
                    if (mc.f_91072_ != null && mc.f_91074_ != null) {
                        mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
                    }
                }
                case "drop" -> {
                    mc.f_91066_.f_92095_.m_7249_(false);
                    if (mc.f_91072_ != null && mc.f_91074_ != null) {
                        mc.f_91072_.m_105277_(mc.f_91074_);
                    }
                }
                default -> { }
            }
        }
        // Zero or negative delays become 1, so every step lasts at least one tick. A repeated tick
        // in one of the lists would give a delay of 0 and still wait one tick.
        wait = Math.max(1, step.delay);
    }

    /** Freeze the player's facing and either park the fly-cam at the step's offset or return to first person.
     *  Returns true when the view changed (it needs a render's worth of time before a shot is honest). */
    private static boolean frame(Minecraft mc, Step step) {
        if (mc.f_91074_ == null) return false;
        // Pinned to a yaw of 0 and a pitch of 8 on every call, so every shot sees the player in
        // the same pose.
        mc.f_91074_.m_146922_(0);
        mc.f_91074_.m_146926_(8);
        mc.f_91074_.f_19859_ = 0;
        mc.f_91074_.f_19860_ = 8;
        mc.f_91074_.m_5616_(0);
        mc.f_91074_.f_20883_ = 0;
        mc.f_91074_.f_20884_ = 0;
        if (step.camera == null) {
            // first person, from the player's own eyes
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            if (mc.m_91288_() != mc.f_91074_) {
                mc.m_91118_(mc.f_91074_);
                return true;
            }
            return false;
        }
        mc.f_91066_.f_92062_ = true;
        // aim the view at a point above the player, lower and nearer for close shots
        Vec3 target = mc.f_91074_.m_20182_().m_82549_(step.camera.m_82553_() < 6 ? new Vec3(0, 1.2, 0.6) : new Vec3(0, 2.5, 1.5));
        Vec3 pos = mc.f_91074_.m_20182_().m_82549_(step.camera);
        Vec3 dir = target.m_82546_(pos);
        // With side, dir is (4.2, -0.4, -0.8). That gives a yaw of about -100.8 degrees and a
        // pitch of about +5.3, looking slightly down.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(dir.f_82480_, Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)));
        camera.m_7678_(pos.f_82479_, pos.f_82480_ - camera.m_20192_(), pos.f_82481_, yaw, pitch);
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        if (mc.m_91288_() != camera) {
            mc.m_91118_(camera);
            return true;
        }
        // Vec3 equality is by value, so two steps with the same offset count as unmoved.
        // lastCamera is kept through first-person steps. Coming back to an outside view is caught
        // above, when the camera entity becomes the view again.
        boolean moved = lastCamera == null || !lastCamera.equals(step.camera);
        lastCamera = step.camera;
        return moved;
    }

    private static void capture(Minecraft mc, String name) {
        // A failed capture is only logged, and playback goes on. An existing file with the same
        // name is overwritten.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Judgment preview captured {}", name);
        } catch (Exception e) {
            LOGGER.error("Judgment preview capture failed: {}", name, e);
        }
    }

    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) return;
        UUID id = mc.f_91074_.m_20148_();
        // The action runs later on the server thread. If no player with this id is found there, it
        // is skipped without notice.
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) action.accept(player);
        });
    }

    private static void leave(Minecraft mc) {
        stage = 3;
        // Time for the world to be saved before deleteWorld runs.
        wait = 40;
        mc.f_91066_.f_92095_.m_7249_(false);
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource source = mc.m_91392_();
        if (!source.m_78255_(WORLD)) return;
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception e) {
            LOGGER.warn("Judgment preview could not delete {}", WORLD, e);
        }
    }
}
