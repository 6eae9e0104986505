/*
 * Runs an unattended screenshot script on the client once the title screen first initializes with
 * FW_RIFT_PREVIEW naming an output folder: it recreates a world with a fixed folder name, then
 * plays a list of steps that aim the view, press inputs and save PNG captures. onClientTick walks
 * a stage counter: 0 prepares the player and five targets on the server thread, 1 adds a hidden
 * armor stand used as a camera, 2 plays the steps, and 3 waits, then calls deleteWorld and
 * m_91395_. Every field is static and shared by the event handlers: wait counts down ticks within
 * a stage, index points into steps, and started keeps the run to one per game session.
 */
package com.example.mymod.sword.client;

import com.example.mymod.MyMod;
import com.example.mymod.client.CelestialRiftInputHandler;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.sword.CustomSword;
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;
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
 * Forge registers the static SubscribeEvent methods below for this mod id on the client dist only.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CelestialRiftPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Name of the variable holding the output folder; while it is unset or blank, out stays null
     * and every tick returns at once.
     */
    private static final String ENV = "FW_RIFT_PREVIEW";
    /**
     * Folder name of the preview world, passed to deleteWorld both before creation and after the
     * run, so no run reuses a previous one.
     */
    private static final String WORLD = "zz_fw_rift_preview";
    /**
     * Entity id under which stage 1 adds the camera stand to the client level.
     */
    private static final int CAMERA_ID = -434377;
    /**
     * A step's family is an index into this array; FW_RIFT_PREVIEW_FAMILY is matched against that
     * decimal index, so "2" keeps only prismatic_fault.
     */
    private static final String[] FAMILIES = {
        "clear_boundary", "riven_silk", "prismatic_fault",
        "astral_vein", "heavenly_disjunction", "abyssal_descent"
    };
    /**
     * dress writes one Results entry per slot, pairing the slot with the step's family.
     */
    private static final String[] SLOTS = {
        "rift_style", "boundary_instrument", "void_echo", "sever_space"
    };

    /**
     * shot is the PNG name without extension, or null for no capture; camera is an offset from the
     * player's position, or null for first person; action is dress, attack, hold, release or null;
     * delay is the ticks spent on the step before its shot.
     */
    private record Step(@Nullable String shot, @Nullable Vec3 camera,
                        @Nullable String action, int delay, int family) {
    }

    /**
     * Null until a run starts; onClientTick treats null as inactive.
     */
    private static Path out;
    /**
     * Set once and not cleared, so returning to the title screen after the run does not start
     * another.
     */
    private static boolean started;
    private static List<Step> steps;
    /**
     * Starts at -1 so that the first next call lands on step 0.
     */
    private static int index = -1;
    /**
     * Tick countdown shared by stages 1, 2 and 3; each stage decrements it and proceeds only once
     * it reaches zero.
     */
    private static int wait;
    /**
     * 0 world setup, 1 camera, 2 script, 3 leave, 4 done; above 3 the tick handler stops doing
     * anything.
     */
    private static int stage;
    /**
     * Counts ticks across stages 0 to 2 together and is never reset, so 7200 bounds the whole run
     * (six minutes at 20 ticks a second).
     */
    private static int timeout;
    private static ArmorStand camera;
    /**
     * Offset used by the previous framed step, compared in frame to detect a moved view.
     */
    private static Vec3 lastCamera;

    private CelestialRiftPreview() {
    }

    // Builds the capture script; environment variables select the variant and the family.
    private static List<Step> steps() {
        // Offsets are added to the player's position in frame; near (length about 3.65) and close
        // (about 3.76) are under 5 and aim at the chest point, the other four at the point ahead
        // of the player.
        Vec3 near = new Vec3(3.0, 1.7, 1.2);
        Vec3 side = new Vec3(5.5, 2.0, 2.5);
        Vec3 front = new Vec3(-2.5, 2.4, 6.5);
        Vec3 high = new Vec3(7.0, 9.0, -7.0);
        Vec3 close = new Vec3(2.6, 1.6, 2.2);
        Vec3 back = new Vec3(-1.5, 2.3, -4.5);
        List<Step> list = new ArrayList<>();
        // Null or blank keeps every family; otherwise only the family whose index equals the
        // trimmed value, and a value matching no index leaves the list empty, which ends the run
        // as soon as stage 1 calls next.
        String only = System.getenv("FW_RIFT_PREVIEW_FAMILY");
        // Only presence matters: SCAB wins over FP, FP over ATTUNE, and ATTUNE over the default
        // script; SCAB uses fixed offsets and family 0 and ignores the family filter.
        if (System.getenv("FW_RIFT_PREVIEW_SCAB") != null) {
            list.add(new Step(null, new Vec3(-2.6, 1.0, 0.2), "dress", 12, 0));
            list.add(new Step(null, new Vec3(-2.6, 1.0, 0.2), "hold", 1, 0));
            list.add(new Step("scab_east", new Vec3(2.4, 1.0, 0.0), null, 10, 0));
            list.add(new Step("scab_west", new Vec3(-2.4, 1.0, 0.0), null, 4, 0));
            list.add(new Step("scab_back", new Vec3(0.0, 1.2, -2.6), null, 4, 0));
            list.add(new Step("scab_top", new Vec3(0.3, 3.2, 0.1), null, 4, 0));
            list.add(new Step("scab_front", new Vec3(0.0, 1.1, 2.6), null, 4, 0));
            list.add(new Step(null, new Vec3(0.0, 1.1, 2.6), "release", 1, 0));
            list.add(new Step(null, new Vec3(0.0, 1.1, 2.6), null, 40, 0));
            return list;
        }
        // Every step here has no camera, so all shots are first person; each number after the
        // letter is the running sum of delays since the hold, release or attack step, e.g. d1, d2,
        // d3, d6 from delays 1, 1, 1, 3.
        if (System.getenv("FW_RIFT_PREVIEW_FP") != null) {
            for (int f = 0; f < FAMILIES.length; f++) {
                if (only != null && !only.isBlank() && !only.trim().equals(Integer.toString(f))) {
                    continue;
                }
                String n = "f" + f + "_";
                list.add(new Step(null, null, "dress", 12, f));
                list.add(new Step(null, null, "hold", 1, f));
                list.add(new Step(n + "s06", null, null, 6, f));
                list.add(new Step(n + "s12", null, null, 6, f));
                list.add(new Step(n + "s17", null, null, 5, f));
                list.add(new Step(null, null, "release", 1, f));
                list.add(new Step(n + "d1", null, null, 1, f));
                list.add(new Step(n + "d2", null, null, 1, f));
                list.add(new Step(n + "d3", null, null, 1, f));
                list.add(new Step(n + "d6", null, null, 3, f));
                list.add(new Step(n + "z12", null, null, 6, f));
                list.add(new Step(n + "h20", null, null, 8, f));
                list.add(new Step(n + "h25", null, null, 5, f));
                list.add(new Step(n + "h29", null, null, 4, f));
                list.add(new Step(n + "r31", null, null, 2, f));
                list.add(new Step(n + "r34", null, null, 3, f));
                list.add(new Step(n + "r40", null, null, 6, f));
                list.add(new Step(null, null, null, 25, f));
                // Without FW_RIFT_PREVIEW_FAMILY only family 0 records the attack shots; with it
                // set, even blank, every kept family does.
                if (f != 0 && only == null) {
                    continue;
                }
                list.add(new Step(null, null, "attack", 1, f));
                list.add(new Step(n + "c1", null, null, 1, f));
                list.add(new Step(n + "c2", null, null, 1, f));
                list.add(new Step(n + "c4", null, null, 2, f));
                list.add(new Step(n + "c5", null, null, 1, f));
                list.add(new Step(n + "c7", null, null, 2, f));
                list.add(new Step(n + "c8", null, null, 1, f));
                list.add(new Step(n + "c11", null, null, 3, f));
                list.add(new Step(n + "c12", null, null, 1, f));
                list.add(new Step(n + "c14", null, null, 2, f));
                list.add(new Step(null, null, null, 25, f));
            }
            return list;
        }
        // The same variable makes stage 0 raise the sword's attunement, so these shots include
        // that state.
        if (System.getenv("FW_RIFT_PREVIEW_ATTUNE") != null) {
            for (int f = 0; f < FAMILIES.length; f++) {
                if (only != null && !only.isBlank() && !only.trim().equals(Integer.toString(f))) {
                    continue;
                }
                // Names carry the family name; mark_12, shadow_18 and shadow_22 follow delays 12,
                // 6, 4 after the attack step.
                String n = "a" + f + "_" + FAMILIES[f] + "_";
                list.add(new Step(null, front, "dress", 12, f));
                list.add(new Step(null, front, "attack", 1, f));
                list.add(new Step(n + "mark_12", front, null, 12, f));
                list.add(new Step(n + "shadow_18", front, null, 6, f));
                list.add(new Step(n + "shadow_22", front, null, 4, f));
                list.add(new Step(null, side, null, 20, f));
                list.add(new Step(null, side, "hold", 1, f));
                list.add(new Step(null, side, null, 17, f));
                list.add(new Step(null, high, "release", 1, f));
                list.add(new Step(n + "cuts_20", high, null, 20, f));
                list.add(new Step(n + "resolve_44", high, null, 24, f));
                list.add(new Step(n + "burst_49", high, null, 5, f));
                list.add(new Step(n + "burst_53", high, null, 4, f));
                list.add(new Step(n + "burst_56f", front, null, 3, f));
                list.add(new Step(n + "burst_60", high, null, 4, f));
                list.add(new Step(n + "burst_66", front, null, 6, f));
                list.add(new Step(null, side, null, 30, f));
            }
            return list;
        }
        // first marks the first family that survives the filter, so with FAMILY set to 3, family 3
        // receives the attack combo and draw_fp.
        boolean first = true;
        for (int f = 0; f < FAMILIES.length; f++) {
            if (only != null && !only.isBlank() && !only.trim().equals(Integer.toString(f))) {
                continue;
            }
            String n = f + "_" + FAMILIES[f] + "_";
            list.add(new Step(null, side, "dress", 12, f));
            if (first) {
                // Only the first family captures the attack combo.
                list.add(new Step(null, near, null, 3, f));
                list.add(new Step(null, near, "attack", 1, f));
                list.add(new Step("c_1", near, null, 1, f));
                list.add(new Step("c_2", near, null, 3, f));
                list.add(new Step("c_3", near, null, 3, f));
                list.add(new Step("c_4", near, null, 4, f));
                list.add(new Step("c_5", near, null, 3, f));
                list.add(new Step(null, side, null, 20, f));
            }
            list.add(new Step(null, side, "hold", 1, f));
            list.add(new Step(n + "stance_04", close, null, 4, f));
            list.add(new Step(n + "stance_fp", null, null, 6, f));
            list.add(new Step(n + "stance_ring", high, null, 4, f));
            list.add(new Step(n + "stance_17", side, null, 2, f));
            list.add(new Step(null, side, "release", 1, f));
            list.add(new Step(n + "draw_02", close, null, 2, f));
            if (first) {
                list.add(new Step(n + "draw_fp", null, null, 1, f));
            }
            list.add(new Step(n + "cuts_06", front, null, 3, f));
            list.add(new Step(n + "cuts_10", high, null, 4, f));
            list.add(new Step(n + "zanshin_15", side, null, 5, f));
            list.add(new Step(n + "sheathe_22", close, null, 7, f));
            list.add(new Step(n + "sheathe_27", back, null, 5, f));
            list.add(new Step(n + "resolve_31", high, null, 4, f));
            list.add(new Step(n + "resolve_33", front, null, 2, f));
            list.add(new Step(n + "resolve_37", high, null, 4, f));
            list.add(new Step(n + "after_44", front, null, 7, f));
            list.add(new Step(null, side, null, 30, f));
            first = false;
        }
        return list;
    }

    /**
     * Spawns one zombie at the given distance and compass angle from the player, at the player's
     * height; for distance 4 and angle -20 the offset is about (-1.37, 0, 3.76). Nothing spawns
     * when m_20615_ returns null.
     */
    private static void target(ServerPlayer player, double distance, double angle) {
        ServerLevel level = player.m_284548_();
        Zombie z = EntityType.f_20458_.m_20615_(level);

        if (z == null) {
            return;
        }

        double a = Math.toRadians(angle);
        Vec3 at = player.m_20182_().m_82520_(Math.sin(a) * distance, 0.0, Math.cos(a) * distance);
        z.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180.0F, 0.0F);
        z.m_21557_(true);
        z.m_21530_();
        // The attribute base and the value from m_21153_ are both set to 2000.
        z.m_21051_(Attributes.f_22276_).m_22100_(2000.0);
        z.m_21153_(2000.0F);
        level.m_7967_(z);
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only the first title screen with the variable set starts a run; started is set after the
        // variable check, so without the variable the check repeats on each title screen.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }

        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) {
            return;
        }

        started = true;
        out = Path.of(dir);
        steps = steps();
        Minecraft mc = Minecraft.m_91087_();
        // The world work runs as a task through m_6937_; any exception is logged and m_91395_ is
        // called, the same call stage 3 ends with.
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Removing a leftover world first keeps creation from meeting an existing folder.
                deleteWorld(mc);
                // Created peaceful with commands allowed; stage 0 raises difficulty to EASY before
                // spawning the zombies.
                LevelSettings settings = new LevelSettings(
                    WORLD,
                    GameType.SURVIVAL,
                    false,
                    Difficulty.PEACEFUL,
                    true,
                    new GameRules(),
                    WorldDataConfiguration.f_244649_
                );
                mc.m_231466_().m_233157_(
                    WORLD,
                    settings,
                    new WorldOptions(20_261_020L, false, false),
                    registries -> registries.m_175515_(Registries.f_256729_)
                        .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_()
                );
            } catch (Exception exception) {
                LOGGER.error("Rift preview could not create its world", exception);
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Works only at the end of a tick and only between out being set and stage 4.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // Closing a pause screen matters because stage 0 waits for no screen at all.
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }

        // Stage 3 is excluded so leaving cannot time out again.
        if (stage < 3 && ++timeout > 7200) {
            LOGGER.error("Rift preview timed out at stage {}", stage);
            leave(mc);
            return;
        }

        switch (stage) {
            case 0 -> {
                // Waits until the local player and integrated server exist and the loading screen
                // has gone.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) {
                    return;
                }

                // The setup is queued on the server thread, so stage 1 starts at once and the
                // 60-tick wait is the only gap before the camera is placed.
                onServer(mc, player -> {
                    ServerLevel level = player.m_284548_();
                    // FW_RIFT_PREVIEW_NIGHT picks 18000 instead of 6000.
                    level.m_8615_(System.getenv("FW_RIFT_PREVIEW_NIGHT") != null ? 18000L : 6000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
                    level.m_7654_().m_129827_(Difficulty.EASY, true);
                    player.m_8999_(level, 8.5, player.m_20186_(), 8.5, 0.0F, 0.0F);
                    // Puts the sword in slot 0 and selects that slot, so the main-hand check in
                    // next's dress action finds it.
                    player.m_150109_().m_6836_(0, new ItemStack(MyMod.CUSTOM_SWORD.get()));
                    player.m_150109_().f_35977_ = 0;
                    // Lasts 12000 ticks, longer than the 7200-tick timeout.
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 12_000, 4, false, false));
                    if (System.getenv("FW_RIFT_PREVIEW_ATTUNE") != null) {
                        // Only in attune mode: level 6 and each attunement index 1 through 6
                        // enabled for the sword.
                        PlayerDataAccess.update(player, data -> {
                            data.setConceptAttunementLevel("fantasyweapons:custom_sword", 6);
                            for (int attune = 1; attune <= 6; attune++) {
                                data.setConceptAttunementEnabled("fantasyweapons:custom_sword", attune, true);
                            }
                        }, true);
                    }
                    // Five targets at distances 4 to 8 and angles -50 to 70, measured from where
                    // the player now stands.
                    target(player, 4.0, -20.0);
                    target(player, 5.5, 25.0);
                    target(player, 7.0, -50.0);
                    target(player, 6.5, 70.0);
                    target(player, 8.0, 5.0);
                });
                stage = 1;
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) {
                    return;
                }

                // The stand exists only in the client level; it is the entity frame aims and
                // switches the view to.
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                // Enters step 0 in the same tick, so stage 2 first runs on the next tick.
                next(mc);
            }
            case 2 -> {
                // frame runs every tick of a step, not only the first, keeping the player's values
                // pinned and the stand placed.
                if (index < steps.size() && frame(mc, steps.get(index)) && wait <= 1) {
                    // A viewpoint change and a capture never share a frame: let the render
                    // settle from the new angle before shooting.
                    wait = 2;
                }
                if (--wait > 0) {
                    return;
                }

                // The shot is taken after the countdown ends, so a step with delay 6 captures on
                // the sixth tick after next entered it, unless a view change added the settle
                // tick.
                Step step = steps.get(index);
                if (step.shot != null) {
                    capture(mc, step.shot);
                }

                next(mc);
            }
            case 3 -> {
                // Waits out the 40 ticks set by leave so the level can finish the saving screen
                // before the folder is deleted.
                if (--wait > 0) {
                    return;
                }

                stage = 4;
                deleteWorld(mc);
                LOGGER.info("Rift preview done: {}", out.toAbsolutePath());
                mc.m_91395_();
            }
            default -> {
            }
        }
    }

    /**
     * Moves to the next step, runs its action once, and sets the countdown; past the end it calls
     * leave, which moves to stage 3 so stage 2 never reads beyond the list.
     */
    private static void next(Minecraft mc) {
        index++;
        if (index >= steps.size()) {
            leave(mc);
            return;
        }

        Step step = steps.get(index);
        if ("dress".equals(step.action)) {
            // Copied to a local so the server-thread task uses this step's family.
            int family = step.family;
            onServer(mc, player -> {
                ItemStack sword = player.m_21205_();
                if (!(sword.m_41720_() instanceof CustomSword)) {
                    return;
                }
                dress(sword, family);
                // Fills rift energy to the player's maximum after changing the appearance, then
                // calls m_6596_ on the inventory.
                CustomSword.setRiftEnergy(sword, CustomSword.getMaxRiftEnergy(player));
                player.m_150109_().m_6596_();
            });
        } else if ("attack".equals(step.action)) {
            // Clears key f_92096_ before calling previewAttack.
            mc.f_91066_.f_92096_.m_7249_(false);
            CelestialRiftInputHandler.previewAttack(mc);
        } else if ("hold".equals(step.action)) {
            // The key stays down across following steps until a release step clears it; m_233721_
            // is called once, with the main hand, when the step begins.
            mc.f_91066_.f_92095_.m_7249_(true);
            if (mc.f_91072_ != null && mc.f_91074_ != null) {
                mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
            }
            LOGGER.info("Rift preview hold");
        } else if ("release".equals(step.action)) {
            mc.f_91066_.f_92095_.m_7249_(false);
            LOGGER.info("Rift preview release");
        }

        // Zero or negative delays still take one tick.
        wait = Math.max(1, step.delay);
    }

    /**
     * Replaces the sword's whole FantasyWeaponAppearance compound with a fixed form entry plus one
     * entry per slot; e.g. family 1 with slot void_echo gives
     * "fantasyweapons:celestial_rift/void_echo/riven_silk". A new random Instance UUID is written
     * on each call.
     */
    private static void dress(ItemStack sword, int family) {
        CompoundTag root = new CompoundTag();
        root.m_128405_("Version", 2);
        root.m_128359_("Definition", "fantasyweapons:custom_sword");
        root.m_128362_("Instance", UUID.randomUUID());
        root.m_128405_("Unlocked", 5);
        root.m_128405_("Progress", 0);
        root.m_128405_("Locks", 0);
        root.m_128385_("JiMisses", new int[5]);
        ListTag results = new ListTag();

        CompoundTag form = new CompoundTag();
        form.m_128359_("Option", "fantasyweapons:celestial_rift/form/original_rift");
        form.m_128359_("Rarity", "ming");
        results.add(form);

        for (String slot : SLOTS) {
            CompoundTag r = new CompoundTag();
            r.m_128359_("Option", "fantasyweapons:celestial_rift/" + slot + "/" + FAMILIES[family]);
            r.m_128359_("Rarity", "ming");
            results.add(r);
        }

        root.m_128365_("Results", results);
        sword.m_41784_().m_128365_("FantasyWeaponAppearance", root);
    }

    // Aims the view for a step: first person when the step has no camera offset, otherwise
    // the armor stand placed at the offset and looking at the player. Returns true when the
    // viewpoint changed.
    private static boolean frame(Minecraft mc, Step step) {
        // Without a local player nothing is aimed and no change is reported.
        if (mc.f_91074_ == null) {
            return false;
        }

        // Writes the same constants, 0 and 8, into these player values on every call before either
        // branch, so every shot starts from the same player state.
        mc.f_91074_.m_146922_(0.0F);
        mc.f_91074_.m_146926_(8.0F);
        mc.f_91074_.f_19859_ = 0.0F;
        mc.f_91074_.f_19860_ = 8.0F;
        mc.f_91074_.m_5616_(0.0F);
        mc.f_91074_.f_20883_ = 0.0F;
        mc.f_91074_.f_20884_ = 0.0F;

        // First person: the view returns to the player, and true is reported only on that switch;
        // lastCamera is left untouched here.
        if (step.camera == null) {
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            if (mc.m_91288_() != mc.f_91074_) {
                mc.m_91118_(mc.f_91074_);
                return true;
            }
            return false;
        }

        mc.f_91066_.f_92062_ = true;
        // Offsets under length 5 aim at a point 1.2 up and 0.4 ahead of the player, longer ones at
        // a point 1.0 up and 3.5 ahead.
        Vec3 target = mc.f_91074_.m_20182_().m_82549_(step.camera.m_82553_() < 5.0 ? new Vec3(0.0, 1.2, 0.4) : new Vec3(0.0, 1.0, 3.5));
        Vec3 eye = mc.f_91074_.m_20182_().m_82549_(step.camera);
        Vec3 look = target.m_82546_(eye);
        // For side (5.5, 2.0, 2.5) aimed at (0, 1, 3.5): look is (-5.5, -1.0, 1.0), yaw =
        // atan2(5.5, 1.0) ≈ 79.7, and pitch = -atan2(-1.0, 5.59) ≈ 10.1.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_, Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        camera.m_7678_(eye.f_82479_, eye.f_82480_ - camera.m_20192_(), eye.f_82481_, yaw, pitch);
        // The current position goes into six more fields and the angles into three more, so the
        // stand's stored values all agree after the move.
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        // Switching to the stand returns before lastCamera is updated, so the following tick
        // compares with the older offset.
        if (mc.m_91288_() != camera) {
            mc.m_91118_(camera);
            return true;
        }

        // Vec3 equality compares coordinates, so reusing the same offset across steps reports no
        // change.
        boolean moved = lastCamera == null || !lastCamera.equals(step.camera);
        lastCamera = step.camera;
        return moved;
    }

    /**
     * Writes the current frame from m_91385_ to out as name.png; the image is closed on both
     * paths, and a failure is logged while the script carries on.
     */
    private static void capture(Minecraft mc, String name) {
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Rift preview captured {}", name);
        } catch (Exception exception) {
            LOGGER.error("Rift preview capture failed: {}", name, exception);
        }
    }

    /**
     * The action runs later on the server thread, not before this returns; it is skipped when the
     * server or local player is missing, or the server has no player with the local player's UUID.
     */
    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) {
            return;
        }
        UUID uuid = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) {
                action.accept(player);
            }
        });
    }

    /**
     * Reached from the timeout and from the end of the script; it sets a 40-tick wait, returns the
     * view to the player, and shows the saving screen only when a level is present.
     */
    private static void leave(Minecraft mc) {
        stage = 3;
        wait = 40;
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Returns early when m_78255_ reports no WORLD folder; failures are only logged as warnings,
     * so setup continues.
     */
    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource source = mc.m_91392_();
        if (!source.m_78255_(WORLD)) {
            return;
        }

        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception exception) {
            LOGGER.warn("Rift preview could not delete {}", WORLD, exception);
        }
    }
}
