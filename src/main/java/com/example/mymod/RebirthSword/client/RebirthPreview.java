/*
 * Runs a scripted screenshot session as a small stage machine driven by client ticks. onScreenInit
 * builds the step list and creates the world once, then onClientTick walks stage 0 (server-side
 * setup), stage 1 (a 60-tick settle, then the camera entity), stage 2 (one step at a time: frame,
 * count down, capture, next) and stage 3 (a final wait, then cleanup). All progress lives in the
 * static fields, so the class supports a single run per client session. Every server-side change
 * goes through onServer, and next and frame are the only places that act on a step.
 */
package com.example.mymod.RebirthSword.client;

import com.example.mymod.MyMod;
import com.example.mymod.RebirthSword.RebirthRules;
import com.example.mymod.RebirthSword.RebirthSword;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Automated screenshot run for the Rebirth Sword. Runs only when the
 * {@code FW_REBIRTH_PREVIEW} environment variable holds an output directory, and
 * does nothing at all otherwise.
 *
 * <p>It creates a flat world, gives the player the sword, spawns a few target mobs
 * and then steps through a list of shots, from camera positions around the player
 * and in first person, firing the sword's preview hooks along the way.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class RebirthPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_REBIRTH_PREVIEW";
    private static final String WORLD = "zz_fw_rebirth_preview";
    /** Client-side entity id the camera entity is registered under. */
    private static final int CAMERA_ID = -434391;

    /**
     * Stays null until a run starts, and onClientTick treats null as "no run active", so the class
     * stays idle when the variable is unset.
     */
    private static java.nio.file.Path out;
    /**
     * Set on the first qualifying title screen, so returning to the title screen later does not
     * start a second run.
     */
    private static boolean started;

    /** One view, a hook to fire, or both. */
    private record Step(@Nullable String shot, @Nullable Vec3 camera, @Nullable String action, int delay) {}

    private static List<Step> steps;
    /**
     * Starts at -1 so the first next() call lands on step 0.
     */
    private static int index = -1;
    /**
     * A countdown in ticks shared by stages 1, 2 and 3; each of those stages decrements it before
     * acting.
     */
    private static int wait;
    /**
     * 0 means setup is pending, 1 means settling, 2 means stepping through shots, 3 means winding
     * down and 4 means finished, after which ticks are ignored.
     */
    private static int stage;
    private static int timeout;
    private static net.minecraft.world.entity.decoration.ArmorStand camera;
    /**
     * The offset of the last camera shot that was framed, used to tell whether the view moved
     * between consecutive third-person steps.
     */
    private static Vec3 lastCamera;

    private RebirthPreview() {}

    /** Whether a section should run, so a run can be limited to one part of the system. */
    private static boolean part(String name) {
        // The match is by substring, so a value such as "combo,cast" enables both sections, and an
        // unset or blank value enables all of them.
        String only = System.getenv("FW_REBIRTH_PREVIEW_ONLY");
        return only == null || only.isBlank() || only.contains(name);
    }

    /**
     * The shots taken, in order. A step with a camera offset is shot from the
     * camera entity at that offset from the player; one without is shot in first
     * person.
     */
    private static List<Step> steps() {
        // These offsets are in blocks from the player's position, read against the player's
        // facing, which frame pins to yaw 0 each tick.
        Vec3 side = new Vec3(3.0, 1.5, 1.0);
        Vec3 front = new Vec3(0.5, 1.6, 3.4);
        Vec3 high = new Vec3(9.0, 11.0, -9.0);
        Vec3 close = new Vec3(2.2, 1.3, 1.5);
        Vec3 back = new Vec3(-1.2, 1.9, -3.2);
        // No camera offset: these steps are shot in first person.
        Vec3 fp = null;
        Vec3 left = new Vec3(-2.8, 1.4, 1.4);
        Vec3 field = new Vec3(-6.5, 4.0, 9.0);
        List<Step> out = new java.util.ArrayList<>();
        // Rest pose from several angles.
        out.add(new Step(null, side, "grief0", 20));
        out.add(new Step("rest_side", side, null, 4));
        out.add(new Step("rest_left", left, null, 3));
        // Views from around the hip.
        out.add(new Step("rest_hip", new Vec3(1.9, 1.0, 0.5), null, 3));
        out.add(new Step("rest_hip_back", new Vec3(1.6, 1.2, -1.6), null, 3));
        out.add(new Step("rest_front", front, null, 3));
        out.add(new Step("rest_back", back, null, 3));
        out.add(new Step("rest_fp", fp, null, 4));
        // The four combo hits in third person, one shot per listed tick.
        if (part("combo")) {
            // Each row lists the ticks, counted from that hit's press, on which a shot is taken.
            int[][] at = {{1, 2, 4}, {1, 2, 3}, {1, 2, 3, 4, 5, 6, 8}, {2, 4, 5, 6, 7, 8, 10, 13, 16, 18}};
            for (int s = 0; s < 4; s++) {
                out.add(new Step(null, close, "press", 1));
                int prev = 0;
                for (int t : at[s]) {
                    // Delays are differences between listed ticks. For hit 1, shots at ticks 1, 2
                    // and 4 become delays 1, 1 and 2. Hits 3 and 4 use the front camera and hits 1
                    // and 2 use the close one.
                    out.add(new Step("s" + (s + 1) + "_t" + t, s >= 2 ? front : close, null, t - prev));
                    prev = t;
                }
                // Pause after each hit.
                out.add(new Step(null, close, null, Math.max(1, (s == 3 ? 2 : 4) - 0)));
            }
            // A null camera makes this a first-person step with no shot, so it only holds for 20
            // ticks.
            out.add(new Step(null, null, null, 20));

            // The same four hits in first person, three shots around each hit delay.
            int[] gaps = {5, 5, 9, 16};
            for (int s = 0; s < 4; s++) {
                out.add(new Step(null, fp, "press", 1));
                // Wait until just before the hit.
                out.add(new Step(null, fp, null, Math.max(1, RebirthRules.HIT_DELAY[s] - 1)));
                out.add(new Step("fp_s" + (s + 1) + "_a", fp, null, 1));
                out.add(new Step("fp_s" + (s + 1) + "_b", fp, null, 1));
                out.add(new Step("fp_s" + (s + 1) + "_c", fp, null, 1));
                out.add(new Step(null, fp, null, Math.max(1, gaps[s] - 3 - RebirthRules.HIT_DELAY[s])));
            }
            // First person after the combo.
            out.add(new Step("fp_after", fp, null, 6));
            out.add(new Step(null, side, null, 20));
        }

        // The HUD at several grief levels, then marks on nearby entities.
        if (part("hud")) {
            // A null camera puts these shots in first person with the GUI drawn, which is where
            // the HUD is visible. Each grief change gets time to settle before its shot.
            out.add(new Step(null, null, "grief3", 30));
            out.add(new Step("hud_3", null, null, 1));
            out.add(new Step(null, null, "grief4", 2));
            out.add(new Step("hud_gain", null, null, 2));
            out.add(new Step("hud_4", null, null, 20));
            out.add(new Step(null, null, "grief9", 30));
            out.add(new Step("hud_9", null, null, 2));
            out.add(new Step(null, null, "marks", 6));
            out.add(new Step("marks_fp", null, null, 2));
            out.add(new Step("marks_side", field, null, 3));
            out.add(new Step("marks_close", new Vec3(1.2, 1.7, 2.2), null, 3));
        }

        // The ultimate: cast at full grief and shoot it from several cameras.
        if (part("cast")) {
            out.add(new Step(null, field, "grief9", 6));
            out.add(new Step(null, field, "marks", 4));
            out.add(new Step(null, side, "cast", 1));
            // These are tick offsets from the cast hook, turned into per-step delays the same way
            // as the combo shots.
            int[] at = {3, 5, 7, 9, 12, 17, 18, 20, 27, 28, 37, 38,
                    46, 50, 55, 58, 59, 60, 62, 65, 69, 74};
            int prev = 0;
            for (int t : at) {
                // The camera is chosen per tick. For example, 17 uses field, 28 uses high, 60 uses
                // front, and 3 falls through to side.
                Vec3 cam = (t == 17 || t == 27 || t == 37 || t == 59 || t == 62 || t == 69)
                        ? field
                        : t == 28 || t == 50
                                ? high
                                : (t == 60 || t == 65) ? front : side;
                out.add(new Step("cast_" + t, cam, null, t - prev));
                prev = t;
            }
            // Back to rest, then the same cast in first person.
            out.add(new Step(null, side, null, 30));
            out.add(new Step(null, null, "grief9", 6));
            out.add(new Step(null, null, "marks", 4));
            out.add(new Step(null, null, "cast", 1));
            prev = 0;
            // The first-person pass shoots at its own list of ticks after a second cast.
            for (int t : new int[]{4, 6, 8, 10, 14, 17, 18, 27, 37, 50, 56, 58, 59, 60, 62, 66, 70, 74}) {
                out.add(new Step("cast_fp_" + t, null, null, t - prev));
                prev = t;
            }
            out.add(new Step(null, side, null, 30));
        }

        // The mirror shield: at rest, raised with the use key, parrying, and lowered.
        if (part("mirror")) {
            out.add(new Step(null, side, "mirror", 10));
            out.add(new Step("mirror_rest", side, null, 3));
            out.add(new Step("mirror_rest_front", front, null, 3));
            out.add(new Step(null, front, "raise", 3));
            out.add(new Step("mirror_raise_3", null, null, 1));
            out.add(new Step("mirror_raise_7", null, null, 4));
            out.add(new Step("mirror_raised_front", front, null, 6));
            out.add(new Step("mirror_raised_side", side, null, 3));
            out.add(new Step(null, front, "parry", 1));
            out.add(new Step("parry_2", front, null, 2));
            out.add(new Step("parry_5", field, null, 3));
            out.add(new Step(null, null, "parry", 1));
            out.add(new Step("parry_fp", null, null, 2));
            out.add(new Step(null, null, "lower", 10));
        }
        return out;
    }

    /** Spawns a persistent mob without AI at the given distance and angle from the player. */
    private static void target(ServerPlayer p, net.minecraft.world.entity.EntityType<? extends Mob> type,
                               double distance, double angle) {
        // If the mob cannot be created, nothing is spawned and setup carries on with the other
        // targets.
        ServerLevel level = p.m_284548_();
        Mob mob = type.m_20615_(level);
        if (mob == null) return;
        double radians = Math.toRadians(angle);
        // The angle is measured from +Z toward +X. For example, distance 3.0 at -38 degrees gives
        // about x -1.85 and z +2.36 from the player.
        Vec3 at = p.m_20182_().m_82520_(Math.sin(radians) * distance, 0, Math.cos(radians) * distance);
        mob.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180.0F, 0.0F);
        mob.m_21557_(true);
        mob.m_21530_();
        // The health value 2000 is applied both as the attribute and as current health, so the
        // target mobs survive every hit and cast in the script.
        mob.m_21051_(Attributes.f_22276_).m_22100_(2000.0D);
        mob.m_21153_(2000.0F);
        level.m_7967_(mob);
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // The run starts only from the title screen, only once, and only when the output directory
        // variable is set.
        if (started || !(event.getScreen() instanceof net.minecraft.client.gui.screens.TitleScreen)) return;
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) return;
        started = true;
        out = java.nio.file.Path.of(dir);
        // The whole step list is fixed here, including which sections part() allows, before any
        // world exists.
        steps = steps();

        Minecraft mc = Minecraft.m_91087_();
        mc.m_6937_(() -> {
            try {
                java.nio.file.Files.createDirectories(out);
                // Any world left over from an earlier run under the same name is removed, so each
                // run starts from a fresh world with a fixed seed.
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(
                        WORLD, settings, new WorldOptions(20261021L, false, false),
                        registries -> registries.m_175515_(Registries.f_256729_)
                                .m_246971_(net.minecraft.world.level.levelgen.presets.WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
            } catch (Exception exception) {
                // A failure to create the directory or the world is logged, and the client call
                // below is made in place of starting the run.
                LOGGER.error("Rebirth preview could not create its world", exception);
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Work happens only at the end of a tick and only while a run is active and not finished.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // An open pause screen is closed every tick, because stage 0 waits for no screen to be
        // open and a menu would otherwise cover the shots.
        if (mc.f_91080_ instanceof net.minecraft.client.gui.screens.PauseScreen) mc.m_91152_(null);
        // Stages 0 to 2 share a budget of 9600 ticks, which is 8 minutes at 20 ticks per second.
        // Stage 3 is left out so the final save wait is never cut short.
        if (stage < 3 && ++timeout > 9600) {
            LOGGER.error("Rebirth preview timed out at stage {}", stage);
            leave(mc);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Setup waits until the player, the integrated server and a screen-free view all
                // exist.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) return;
                onServer(mc, p -> {
                    ServerLevel level = p.m_284548_();
                    // Only the presence of the night variable is checked, so any value, including
                    // an empty one, selects 18000.
                    level.m_8615_(System.getenv("FW_REBIRTH_PREVIEW_NIGHT") != null ? 18000L : 6000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46150_).m_46246_(false, level.m_7654_());
                    // This replaces the PEACEFUL difficulty the world was created with.
                    level.m_7654_().m_129827_(Difficulty.EASY, true);
                    // Move the player to a fixed spot before spawning the targets around it.
                    p.m_8999_(level, 8.5, p.m_20186_(), 8.5, 0.0F, 0.0F);
                    // The sword goes into inventory slot 0, and the index field below is set to
                    // the same 0.
                    p.m_150109_().m_6836_(0, new ItemStack(MyMod.REBIRTH_SWORD.get()));
                    p.m_150109_().f_35977_ = 0;
                    // The effect runs 18000 ticks at amplifier 4 with particles off. That is
                    // longer than the whole timeout budget.
                    p.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.f_19606_, 18000, 4, false, false));
                    // Five targets of one type and one of another are spread at different ranges
                    // and angles, so the later "marks" and "parry" steps have entities within
                    // reach.
                    target(p, net.minecraft.world.entity.EntityType.f_20458_, 3.0, -38);
                    target(p, net.minecraft.world.entity.EntityType.f_20458_, 3.4, 42);
                    target(p, net.minecraft.world.entity.EntityType.f_20458_, 6.5, -62);
                    target(p, net.minecraft.world.entity.EntityType.f_20458_, 7.0, 68);
                    target(p, net.minecraft.world.entity.EntityType.f_20458_, 9.0, 12);
                    target(p, net.minecraft.world.entity.EntityType.f_20557_, 5.0, -110);
                });
                stage = 1;
                // Setup is queued onto the server thread rather than run here, so stage 1 waits 60
                // ticks for it to take effect.
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) return;
                // The camera entity exists only in the client level under CAMERA_ID. The server
                // never sees it.
                camera = new net.minecraft.world.entity.decoration.ArmorStand(
                        net.minecraft.world.entity.EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                // This fires step 0's hook and starts its countdown.
                next(mc);
            }
            case 2 -> {
                // Hold each shot before capturing it: the view has to be where it
                // will be shown, not on its way to it.
                if (index < steps.size() && frame(mc, steps.get(index))) wait = Math.max(wait, 2);
                if (--wait > 0) return;
                Step done = steps.get(index);
                // A step's shot is taken only after its hook has fired and its delay has run out,
                // and only then does the next step start.
                if (done.shot != null) capture(mc, done.shot);
                next(mc);
            }
            case 3 -> {
                // Stage 3 waits 40 ticks after leave so the world can save before it is deleted.
                if (--wait > 0) return;
                stage = 4;
                deleteWorld(mc);
                LOGGER.info("Rebirth preview done: {}", out.toAbsolutePath());
                mc.m_91395_();
            }
            default -> {
            }
        }
    }

    /** Fires the next step's hook and queues its delay. */
    private static void next(Minecraft mc) {
        // Once the steps run out, leave moves to stage 3 instead of firing anything.
        index++;
        if (index >= steps.size()) {
            leave(mc);
            return;
        }
        Step step = steps.get(index);
        if (step.action != null) {
            LOGGER.info("Rebirth preview {}", step.action);
            if (step.action.startsWith("grief")) {
                // Everything after "grief" is parsed as the level, so "grief9" sets 9 on the item
                // in the player's main hand.
                int grief = Integer.parseInt(step.action.substring(5));
                onServer(mc, p -> {
                    RebirthSword.setGrief(p.m_21205_(), grief);
                    p.m_150109_().m_6596_();
                    p.f_36095_.m_38946_();
                });
            } else switch (step.action) {
            case "press" -> RebirthInput.previewPress();
            case "cast" -> RebirthInput.previewCast();
            case "marks" -> onServer(mc, p -> {
                // Each further entity gets two more marks, capped at nine.
                int k = 1;
                for (net.minecraft.world.entity.LivingEntity e : p.m_284548_()
                        .m_6443_(net.minecraft.world.entity.LivingEntity.class,
                                p.m_20191_().m_82400_(12.0), e -> e != p)) {
                    com.example.mymod.RebirthSword.RebirthCombat.addMarks(e, Math.min(9, k));
                    k += 2;
                }
            });
            case "mirror" -> onServer(mc, p -> {
                p.m_21008_(net.minecraft.world.InteractionHand.OFF_HAND,
                        new ItemStack(MyMod.MIRROR_SHIELD.get()));
                p.f_36095_.m_38946_();
            });
            case "raise" -> {
                // The use key is held down and an off-hand use is also issued directly. It stays
                // held until a "lower" step releases it.
                mc.f_91066_.f_92095_.m_7249_(true);
                if (mc.f_91072_ != null && mc.f_91074_ != null)
                    mc.f_91072_.m_233721_(mc.f_91074_, net.minecraft.world.InteractionHand.OFF_HAND);
            }
            case "lower" -> mc.f_91066_.f_92095_.m_7249_(false);
            case "parry" -> onServer(mc, p -> {
                // Parry the nearest living entity and send the parry visual to nearby clients.
                net.minecraft.world.entity.LivingEntity husk = p.m_284548_()
                        .m_45963_(net.minecraft.world.entity.LivingEntity.class,
                                net.minecraft.world.entity.ai.targeting.TargetingConditions.m_148353_(),
                                p, p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_20191_().m_82400_(8.0));
                com.example.mymod.RebirthSword.RebirthCombat.parried(p, husk);
                // If no entity is within 8 blocks, the visual is placed 2 blocks out from the
                // player and the target id is sent as -1. Otherwise it is placed at the entity's
                // mid-height.
                net.minecraft.world.phys.Vec3 at = husk == null
                        ? p.m_146892_().m_82549_(p.m_20154_().m_82490_(2.0))
                        : husk.m_20182_().m_82520_(0, husk.m_20206_() * 0.5, 0);
                // Visual type 7 is sent to clients within 48 blocks in the player's dimension.
                com.example.mymod.networking.ModMessages.sendToAllAround(
                        new com.example.mymod.RebirthSword.RebirthPackets.Visual(
                                7,
                                p.m_19879_(), 0, p.m_284548_().m_46467_(), at.f_82479_, at.f_82480_, at.f_82481_,
                                p.m_146908_(), 0, husk == null ? -1 : husk.m_19879_(), new int[0], 0L),
                        p.m_284548_().m_46472_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), 48.0);
            });
            default -> {
            }
        }
        }
        // A delay of 0 becomes 1. Stage 2 decrements before checking, so a delay of 4 captures on
        // the fourth tick after this call unless frame extends it.
        wait = Math.max(1, step.delay);
    }

    /** Places the camera for a step. Returns true when the view changes. */
    private static boolean frame(Minecraft mc, Step step) {
        if (mc.f_91074_ == null) return false;
        // The player's facing is pinned to yaw 0 and pitch 10 on every call, stored copies
        // included. This keeps every offset in the same place relative to the body and keeps
        // first-person shots identical.
        mc.f_91074_.m_146922_(0.0F);
        mc.f_91074_.m_146926_(10.0F);
        mc.f_91074_.f_19859_ = 0.0F;
        mc.f_91074_.f_19860_ = 10.0F;
        mc.f_91074_.m_5616_(0.0F);
        mc.f_91074_.f_20883_ = 0.0F;
        mc.f_91074_.f_20884_ = 0.0F;
        if (step.camera == null) {
            // First person, viewed from the player itself with the GUI shown.
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(net.minecraft.client.CameraType.FIRST_PERSON);
            // Switching back from the camera entity counts as a view change, so the shot is held.
            if (mc.m_91288_() != mc.f_91074_) {
                mc.m_91118_(mc.f_91074_);
                return true;
            }
            return false;
        }
        mc.f_91066_.f_92062_ = true;
        // The view is rendered from the camera entity, placed at the offset and
        // aimed at the player; distant cameras aim further ahead of the player.
        Vec3 target = mc.f_91074_.m_20182_().m_82549_(step.camera.m_82553_() < 5 ? new Vec3(0, 1.0, 0.5) : new Vec3(0, 0.8, 3.0));
        Vec3 eye = mc.f_91074_.m_20182_().m_82549_(step.camera);
        Vec3 look = target.m_82546_(eye);
        // Take side as an example. The look vector is (-3, -0.5, -0.5), which gives a yaw of about
        // 99.5 and a pitch of about +9.3, tilting the view slightly downward.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_, Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        // The eye height is subtracted so the rendered view, not the entity's feet, lands on the
        // offset point.
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
        // Every stored position and rotation copy is set to the new values, so a rendered frame
        // has nothing to blend from its old spot.
        camera.f_19854_ = camera.m_20185_(); camera.f_19855_ = camera.m_20186_(); camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_(); camera.f_19791_ = camera.m_20186_(); camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw; camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        if (mc.m_91288_() != camera) {
            // Here lastCamera is not updated. The next tick compares against the older offset and
            // may hold the shot for 2 more ticks.
            mc.m_91118_(camera);
            return true;
        }
        // The view changes only when this step's camera offset differs from the last one.
        boolean moved = lastCamera == null || !lastCamera.equals(step.camera);
        lastCamera = step.camera;
        return moved;
    }

    private static void capture(Minecraft mc, String name) {
        // The image is closed by try-with-resources. A failed capture is only logged, and the run
        // continues with the next step.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Rebirth preview captured {}", name);
        } catch (Exception exception) {
            LOGGER.error("Rebirth preview capture failed: {}", name, exception);
        }
    }

    private static void onServer(Minecraft mc, java.util.function.Consumer<ServerPlayer> action) {
        net.minecraft.client.server.IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) return;
        // The player is looked up by UUID on the server thread at run time. If the server no
        // longer has that player, the action is skipped.
        java.util.UUID uuid = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) action.accept(player);
        });
    }

    private static void leave(Minecraft mc) {
        // This enters stage 3 with a 40-tick wait and puts the view back on the player. The level
        // is closed only if one is loaded.
        stage = 3;
        wait = 40;
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new net.minecraft.client.gui.screens.GenericDirtMessageScreen(
                    net.minecraft.network.chat.Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft mc) {
        net.minecraft.world.level.storage.LevelStorageSource source = mc.m_91392_();
        // If no world by this name exists, there is nothing to delete. A failed deletion only logs
        // a warning, so the run still ends.
        if (!source.m_78255_(WORLD)) return;
        try (net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess access =
                source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception exception) {
            LOGGER.warn("Rebirth preview could not delete {}", WORLD, exception);
        }
    }
}
