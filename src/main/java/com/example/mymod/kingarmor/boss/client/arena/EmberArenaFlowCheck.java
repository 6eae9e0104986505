/*
 * Runs a scripted, tick-by-tick pass through the ember arena on the client, but only when an
 * environment variable names an output folder. The title-screen hook creates a throwaway world.
 * From then on, the end phase of each client tick drives a numbered step machine. Each next() call
 * moves to the following step and sets a delay in ticks that must run out first. Steps send arena
 * action packets, read the client-side arena state, move the viewer through tasks queued on the
 * server thread by onServer, and save screenshots into the folder. finish() stops the machine by
 * setting the step to -1, then deletes the world after a short pause.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.BossFactionEntity;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.EmberArenaStatsPacket;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Scripted client-side run through the ember arena flow.
 *
 * <p>When the {@code FW_EMBER_ARENA_CHECK} environment variable names a directory, the title
 * screen starts a fresh throwaway world, knocks for the arena, places sets, runs several bouts
 * (with reset, preset load, spectate, option and intensity changes in between), leaves, and
 * captures screenshots into that directory along the way. The throwaway world is deleted at
 * the end.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class EmberArenaFlowCheck {
    /**
     * Holds only static event handlers and static state, so no instance is ever made.
     */
    private EmberArenaFlowCheck() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * A non-blank value is taken as the screenshot directory; if the variable is unset or blank,
     * nothing here ever runs.
     */
    private static final String ENV = "FW_EMBER_ARENA_CHECK";
    /** Throwaway world, deleted before and after the run. */
    private static final String WORLD = "fw_ember_arena_check";

    /** Arena center: {@code NewKingArena.centerForSlot(-2)}. */
    private static final Vec3 CENTER = Vec3.m_82539_(NewKingArena.centerForSlot(-2));

    /**
     * Stays null until the title-screen hook runs, and the tick handler does nothing while it is
     * null.
     */
    private static Path out;
    /**
     * Keeps later title screens, such as the one reached after finish(), from starting a second
     * run.
     */
    private static boolean started;
    /**
     * Index of the current script step; finish() sets it to -1, which stops the tick handler.
     */
    private static int step;
    /**
     * Ticks left before the current step runs again; while it is positive, each tick only
     * decrements it.
     */
    private static int wait;
    /**
     * Counts every handled tick, waits included, from the moment out is set.
     */
    private static int timeout;
    /**
     * Ticks spent in the current bout; each START step resets it to 0 and every fight() call adds
     * one.
     */
    private static int fightTicks;
    /**
     * Player position just before knocking, logged again after leaving so the two can be compared.
     */
    private static Vec3 home;
    /**
     * Splits step 0 into two passes: the first opens the password screen, the second captures it.
     */
    private static boolean askedOnce;
    /**
     * Splits step 3 into two passes in the same way: the first arms placement, the second captures
     * the preview.
     */
    private static boolean placingShot;

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only the first title-screen init after launch can start the run, because started is set
        // before the world is created.
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String env = System.getenv(ENV);
        if (env == null || env.isBlank()) return;
        started = true;
        out = Path.of(env);
        Minecraft mc = Minecraft.m_91087_();
        // World setup is queued on the Minecraft instance rather than run inside the screen init
        // event.
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // A world left over from an earlier run is removed first, so the fixed seed below
                // always starts from a fresh save.
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20261008L, false, false),
                        registries -> registries.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception e) {
                // If creating the directory or the world throws, no retry happens, since started
                // is already true.
                mc.m_91395_();
            }
        });
    }

    private static void log(String message, Object... args) {
        // Every line carries the same prefix so the run's output can be picked out of the log; the
        // arguments fill SLF4J {} placeholders.
        LOGGER.info("ARENA CHECK " + message, args);
    }

    private static void send(EmberArenaActionPacket packet) {
        EmberArenaClient.send(packet);
    }

    /**
     * Offsets shift CENTER along X and Z only. For example, LEFT KING at (-10, 0) lands ten blocks
     * toward -X. Side and unit travel as enum ordinals.
     */
    private static void place(EmberArenaKinds.Side side, EmberArenaKinds.Unit unit, double beyondX, double beyondZ) {
        send(EmberArenaActionPacket.place(side.ordinal(), unit.ordinal(),
                CENTER.m_82520_(beyondX, 0, beyondZ), 0));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per client tick, in the END phase, and returns at once before the run starts
        // and after finish().
        if (event.phase != TickEvent.Phase.END || out == null || step < 0) return;
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false; // the recording never pauses

        // Closes a pause menu if one appears, so the script keeps ticking.
        if (mc.f_91080_ instanceof PauseScreen) mc.m_91152_(null);

        // Waiting ticks count too, so a step that stalls still ends the run through finish().
        if (++timeout > 14400) { // 12 minutes of ticks
            log("TIMEOUT at step {}", step);
            finish(mc);
            return;
        }
        // A delay of 80 from next() means the following step runs on the 81st tick after it was
        // set.
        if (wait > 0) {
            wait--;
            return;
        }

        switch (step) {
            case 0 -> {
                // Waits until both the client player and the integrated server exist, that is,
                // until the world has loaded.
                if (mc.f_91074_ == null || mc.m_91092_() == null) return;
                if (!askedOnce) {
                    // Opens the password screen only when no other screen is showing.
                    if (mc.f_91080_ != null) return;
                    askedOnce = true;
                    // Sets the 1600x900 frame size used for the early shots.
                    mc.m_91268_().m_166447_(1600, 900);
                    mc.m_91152_(new EmberArenaPasswordScreen());
                    // Returning here without next() keeps step 0, so the pass 20 ticks later takes
                    // the capture branch.
                    wait = 20;
                    return;
                }
                capture(mc, "00_password", false);
                mc.m_91152_(null);

                // Knock from the overworld and remember where we stood.
                home = mc.f_91074_.m_20182_();
                log("knocking from {} (overworld), mode {}", home, mc.f_91072_.m_105295_());
                // Step 1 checks 80 ticks later whether the player is in the arena dimension, and
                // ends the run if not.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
                next(80);
            }
            case 1 -> {
                boolean inside = mc.f_91073_.m_46472_().equals(NewKingArena.DIMENSION);
                log("entered={} role={} panelOpen={} mayfly={}", inside,
                        EmberArenaClient.state == null ? "-" : EmberArenaClient.state.role(),
                        mc.f_91080_ instanceof EmberArenaScreen, mc.f_91074_.m_150110_().f_35936_);
                if (!inside) {
                    finish(mc);
                    return;
                }
                // Captured before the open screen is closed, so the shot shows the state on
                // arrival.
                capture(mc, "01_panel_on_arrival", false);
                mc.m_91152_(null);

                // A mixed set on both sides.
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.KING, -10, 0);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.YUESHEN, 10, -5);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.HUGUAN, 12, 0);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.JINJUN, 10, 5);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.KING, 14, 8);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.HUGUAN, 14, -8);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.KING, -12, 7);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.YUESHEN, -9, -5);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.HUGUAN, -9, 4);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.JINJUN_SOLDIER, -13, -3);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.JINJUN_SOLDIER, -13, 3);
                // Gives the placements 30 ticks before step 2 logs the roll from client state.
                next(30);
            }
            case 2 -> {
                log("placed: {}", roll());
                // Hide the GUI and put the viewer above the arena, looking at the center.
                mc.f_91066_.f_92062_ = true;
                // The viewer sits 9 blocks above the center and 24 blocks along +Z from it.
                look(mc, CENTER.m_82520_(0, 9, 24), CENTER);
                next(20);
            }
            case 3 -> {
                if (!placingShot) {
                    capture(mc, "02_set_out", true);
                    look(mc, CENTER.m_82520_(-2, 7, 14), CENTER.m_82520_(4, 0, 4));
                    // Arm a unit for placement so the placing preview shows in the next frame.
                    EmberArenaClient.side = EmberArenaKinds.Side.RIGHT;
                    EmberArenaClient.unit = EmberArenaKinds.Unit.YUESHEN;
                    EmberArenaClient.placing = true;
                    mc.f_91066_.f_92062_ = false;
                    placingShot = true;
                    // Sets wait directly rather than through next(), so the step stays at 3 and
                    // its second pass captures 25 ticks later.
                    wait = 25;
                    return;
                }
                capture(mc, "02b_placing", false);
                // Disarms placement and hides the GUI again before the set is saved.
                EmberArenaClient.placing = false;
                mc.f_91066_.f_92062_ = true;

                // Save the current set into preset slot 0.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.SAVE, 0, 0));

                // Small window at GUI scale 3 for the panel shot.
                mc.m_91268_().m_166447_(1280, 720);
                // Window size and GUI scale change together, and the following call applies them
                // before the panel opens; step 4 undoes both.
                mc.f_91066_.m_231928_().m_231514_(3);
                mc.m_5741_();
                mc.m_91152_(new EmberArenaScreen());
                next(20);
            }
            case 4 -> {
                capture(mc, "03_panel_small_gui", false);
                mc.m_91152_(null);
                // Back to auto scale and full-size frames for the fight.
                mc.f_91066_.m_231928_().m_231514_(0);
                mc.m_91268_().m_166447_(1600, 900);
                mc.m_5741_();
                // Read one step after the SAVE was sent, about 20 ticks later.
                log("presets after save: slot0={}", EmberArenaClient.state.preset(0));

                // Every bout uses the same pattern: START, fightTicks reset to 0, a 70-tick delay,
                // then one fight step that repeats every tick.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.START));
                fightTicks = 0;
                next(70);
            }
            // fight() leaves the step unchanged until the bout ends or reaches its limit, so this
            // case runs every tick; 900 ticks caps bout a at 45 seconds.
            case 5 -> fight(mc, "a", 900);

            case 6 -> { // reset the arena
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.RESET));
                next(30);
            }
            case 7 -> {
                log("after reset: state={} roll={}", EmberArenaClient.state.state(), roll());
                healthReport("reset");
                // Second bout: clear the set, right lone king off, health locked.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.CLEAR));
                // Options are addressed by ordinal, and the last value is 1 to turn one on or 0 to
                // turn it off; step 19 turns this same option back on.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.OPTION, EmberArenaKinds.Option.RIGHT_LONE_KING.ordinal(), 0));
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.OPTION, EmberArenaKinds.Option.LOCK_HEALTH.ordinal(), 1));
                next(10);
            }
            case 8 -> {
                // A larger set with rows of soldiers on both sides.
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.YUESHEN, -12, -6);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.HUGUAN, -14, 0);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.JINJUN, -12, 6);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.KING, 12, 0);
                // Four soldiers at X = 9 and Z = -6, -2, 2 and 6.
                for (int i = 0; i < 4; i++) {
                    place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.YUESHEN_SOLDIER, 9, -6 + i * 4);
                }
                // Three soldiers at X = -9 and Z = -4, 0 and 4.
                for (int i = 0; i < 3; i++) {
                    place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.HUGUAN_SOLDIER, -9, -4 + i * 4);
                }
                next(30);
            }
            case 9 -> {
                log("second set: {}", roll());
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.START));
                fightTicks = 0;
                next(70);
            }
            case 10 -> fight(mc, "b", 800);

            case 11 -> { // reset, then load the saved preset back
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.RESET));
                next(20);
            }
            case 12 -> {
                // Slot 0 holds the first set saved in step 3. Step 13 logs the loaded roll and
                // both options, to show what the preset brought back.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.LOAD, 0, 0));
                next(30);
            }
            case 13 -> {
                log("loaded slot 0: roll={} lockHealth={} rightLone={}", roll(),
                        EmberArenaClient.state.option(EmberArenaKinds.Option.LOCK_HEALTH),
                        EmberArenaClient.state.option(EmberArenaKinds.Option.RIGHT_LONE_KING));
                // Toggle spectating on.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.SPECTATE));
                next(20);
            }
            case 14 -> {
                // Logs the game mode while spectating, to compare with the mode logged in step 15.
                log("spectate: mode={}", mc.f_91072_.m_105295_());
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.SPECTATE)); // and off again
                next(20);
            }
            case 15 -> {
                log("back from spectate: mode={} mayfly={}", mc.f_91072_.m_105295_(),
                        mc.f_91074_.m_150110_().f_35936_);
                // Clear for a king against a single soldier.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.CLEAR));
                next(10);
            }
            case 16 -> {
                // A king and a lone soldier, 8 blocks apart across the center.
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.KING, -4, 0);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.JINJUN_SOLDIER, 4, 0);
                next(20);
            }
            case 17 -> {
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.START));
                fightTicks = 0;
                next(70);
            }
            case 18 -> fight(mc, "c", 800);

            case 19 -> { // clear, with the right lone king option on
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.CLEAR));
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.OPTION, EmberArenaKinds.Option.RIGHT_LONE_KING.ordinal(), 1));
                next(10);
            }
            case 20 -> {
                // Mirrored sets on both sides.
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.KING, -8, 0);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.YUESHEN, -12, -5);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.HUGUAN, -14, 3);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.JINJUN, -10, 5);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.KING, 8, 0);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.YUESHEN, 12, 5);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.HUGUAN, 14, -3);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.JINJUN, 10, -5);
                next(20);
            }
            case 21 -> {
                log("mirror set: {}", roll());
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.START));
                fightTicks = 0;
                next(70);
            }
            case 22 -> fight(mc, "d", 1200);

            case 23 -> { // reset, then rerun at intensity 3
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.RESET));
                next(30);
            }
            case 24 -> {
                // Intensity is sent just before START in the same tick, so bout e runs at 3; step
                // 26 sets it back to 1 before leaving.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.INTENSITY, 3, 0));
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.START));
                fightTicks = 0;
                next(70);
            }
            case 25 -> fight(mc, "e", 800);

            case 26 -> {
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.INTENSITY, 1, 0));
                // Waits 80 ticks before step 27 reads where leaving put the player.
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.LEAVE));
                next(80);
            }
            case 27 -> {
                // Report where leaving put the player, next to the recorded home position.
                log("left: dimension={} at={} home={} mayfly={} mode={} state={}",
                        mc.f_91073_.m_46472_().m_135782_(), mc.f_91074_.m_20182_(), home,
                        mc.f_91074_.m_150110_().f_35936_, mc.f_91072_.m_105295_(), EmberArenaClient.state);
                // The last step ends the run through the same path as a timeout.
                finish(mc);
            }
        }
    }

    /** Watch a live bout: sample the state, orbit the camera, shoot at fixed ticks. */
    private static void fight(Minecraft mc, String tag, int limitTicks) {
        // Each call adds one tick, so fightTicks / 20 gives whole seconds of the bout.
        fightTicks++;
        // pit is null until any state arrives, and null never equals ENDED, so only the tick limit
        // can end such a bout.
        EmberArenaKinds.State pit = EmberArenaClient.state == null ? null : EmberArenaClient.state.state();
        // Health is logged on ticks 1, 41, 81 and so on; tick 81 in bout a is labelled a@4s.
        if (fightTicks % 40 == 1) healthReport(tag + "@" + (fightTicks / 20) + "s state=" + pit);
        // The angle grows by 0.004 radians per tick; at tick 300 it is 1.2.
        double a = fightTicks / 20.0 * 0.08; // slow horizontal turn, ~78s per revolution
        // The camera moves only every 20 ticks, to a point 18 blocks from the focus horizontally
        // and 8 blocks above it.
        if (fightTicks % 20 == 0) {
            // Orbit the middle of the battle rather than the arena center.
            Vec3 focus = middleOfBattle(mc);
            double r = 18;
            look(mc, focus.m_82520_(Math.cos(a) * r, 8, Math.sin(a) * r), focus);
        }
        // One frame with the HUD shown.
        if (fightTicks == 290) mc.f_91066_.f_92062_ = false;
        if (fightTicks == 300) {
            capture(mc, "1" + tag + "_fight_hud", false);
            mc.f_91066_.f_92062_ = true;
        }
        // One frame with the slim stats view shown.
        if (fightTicks == 590) {
            mc.f_91066_.f_92062_ = false;
            EmberArenaStatsView.mode = EmberArenaStatsView.Mode.SLIM;
        }
        if (fightTicks == 600) {
            capture(mc, "1" + tag + "_stats", false);
            mc.f_91066_.f_92062_ = true;
            EmberArenaStatsView.mode = EmberArenaStatsView.Mode.OFF;
        }
        // Log how the viewer is flying.
        if (fightTicks % 100 == 0) log("viewer mayfly={} flying={} y={}",
                mc.f_91074_.m_150110_().f_35936_, mc.f_91074_.m_150110_().f_35935_,
                String.format("%.1f", mc.f_91074_.m_20186_()));
        // Timed shots at 3, 10, 20, 35 and 50 seconds; bouts capped at 800 ticks never reach the
        // 1000-tick shot.
        if (fightTicks == 60 || fightTicks == 200 || fightTicks == 400 || fightTicks == 700 || fightTicks == 1000) {
            capture(mc, "1" + tag + "_fight_" + (fightTicks / 20) + "s", true);
        }
        // Whichever comes first, ENDED or the limit, ends the bout, and next(10) moves the script
        // on.
        if (pit == EmberArenaKinds.State.ENDED || fightTicks >= limitTicks) {
            log("bout {} over after {}s: state={} winner={}", tag, fightTicks / 20, pit,
                    EmberArenaClient.state == null ? "-" : EmberArenaClient.state.winner());
            healthReport(tag + " end");
            // Per-unit stats rows of the bout.
            EmberArenaStatsPacket sheet = EmberArenaStatsView.stats();
            // row.unit() indexes into Unit by ordinal, and the #index suffix is added only when
            // the index is above 1.
            if (sheet != null) for (var row : sheet.rows()) {
                log("stats {} side={} {}{} dealt={} taken={} kills={} standing={}/{} arts={}",
                        tag, row.side(), EmberArenaKinds.Unit.values()[row.unit()],
                        row.index() > 1 ? "#" + row.index() : "",
                        Math.round(row.dealt()), Math.round(row.taken()),
                        row.kills(), row.standing(), row.members(),
                        row.skills().stream().map(k -> k.key() + ":" + Math.round(k.amount())).toList());
            }
            // Hides the HUD and the stats view before the end shot, whatever the timed shots left
            // on.
            mc.f_91066_.f_92062_ = true;
            EmberArenaStatsView.mode = EmberArenaStatsView.Mode.OFF;
            capture(mc, "1" + tag + "_end", true);
            next(10);
        }
    }

    /** The mass center of living faction fighters around the arena — where the orbit looks. */
    private static Vec3 middleOfBattle(Minecraft mc) {
        // Searches the client's level within 96 blocks of CENTER in X and Z, and 32 in Y, for
        // living faction entities.
        List<LivingEntity> units = mc.f_91073_.m_6443_(LivingEntity.class,
                new AABB(CENTER, CENTER).m_82377_(96, 32, 96),
                e -> e instanceof BossFactionEntity && e.m_6084_());
        // When no fighters remain, the orbit falls back to the arena center.
        if (units.isEmpty()) return CENTER;
        Vec3 sum = Vec3.f_82478_;
        for (LivingEntity unit : units) sum = sum.m_82549_(unit.m_20182_());
        // A plain average of positions: units at x = -10 and x = 10 give x = 0.
        return sum.m_82490_(1.0 / units.size());
    }

    /**
     * Builds a line such as "LEFT:KING RIGHT:YUESHEN " from the client's unit list, with a
     * trailing space, or "-" before any state arrives.
     */
    private static String roll() {
        if (EmberArenaClient.state == null) return "-";
        StringBuilder side = new StringBuilder();
        for (var unit : EmberArenaClient.state.units()) {
            side.append(EmberArenaKinds.Side.values()[unit.side()]).append(':')
                    .append(EmberArenaKinds.Unit.values()[unit.unit()]).append(' ');
        }
        return side.toString();
    }

    private static void healthReport(String tag) {
        // Runs on the server thread through onServer and reads the server's arena level, so it
        // reports server-side health and AI flags.
        onServer(sp -> {
            ServerLevel level = sp.f_8924_.m_129880_(NewKingArena.DIMENSION);
            if (level == null) return;
            List<String> hp = new ArrayList<>();
            // Uses a larger box than middleOfBattle: 110 blocks in X and Z and 64 in Y.
            for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(CENTER, CENTER).m_82377_(110, 64, 110),
                    e -> e instanceof BossFactionEntity)) {
                // Prints KING for the king, the legion kind for legion entities with * for
                // champions, and ? for any other faction entity.
                String name = e instanceof NewKingBossEntity ? "KING"
                        : e instanceof OldKingdomLegionEntity l
                                ? l.getLegionKind() + (l.isChampion() ? "*" : "") : "?";
                // The first four characters of the encounter UUID tell encounters apart in the
                // log.
                String side = ((BossFactionEntity) e).getEncounterId().toString().substring(0, 4);
                hp.add(String.format("%s[%s] %.0f/%.0f %s", name, side, e.m_21223_(), e.m_21233_(),
                        (e instanceof Mob m && m.m_21525_()) ? "noAI" : "AI"));
            }
            log("{} -> {}", tag, hp);
        });
    }

    /** Put the flying viewer at a seat on the server, facing the given point. */
    private static void look(Minecraft mc, Vec3 eye, Vec3 focus) {
        // Yaw and pitch point at the focus. For an eye 9 above and 24 along +Z from it, d = (0,
        // -9, -24), so yaw is ±180° and pitch is -atan2(-9, 24), about 20.6°.
        Vec3 d = focus.m_82546_(eye);
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        onServer(sp -> {
            // Sets the server player's flying flag before moving it, so the viewer stays at the
            // seat instead of falling.
            sp.m_150110_().f_35935_ = true;
            sp.m_6885_();
            // Subtracts the eye height so the eye, not the feet, ends up at the given point.
            sp.m_8999_(sp.m_284548_(), eye.f_82479_, eye.f_82480_ - sp.m_20192_(), eye.f_82481_, yaw, pitch);
        });
    }

    /**
     * Every step change goes through here except the two-pass steps 0 and 3, which set wait by
     * themselves.
     */
    private static void next(int ticks) {
        step++;
        wait = ticks;
    }

    /**
     * Saves the current framebuffer as a PNG named after the shot; a failure is only logged and
     * the run goes on.
     */
    private static void capture(Minecraft mc, String name, boolean hidePanel) {
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception e) {
            log("screenshot {} failed: {}", name, e.toString());
        }
    }

    /**
     * Queues the action on the integrated server thread and looks the player up there by UUID, so
     * it gets the server's ServerPlayer. It does nothing when the server or the client player is
     * missing.
     */
    private static void onServer(Consumer<ServerPlayer> action) {
        Minecraft mc = Minecraft.m_91087_();
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) return;
        UUID uuid = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer sp = server.m_6846_().m_11259_(uuid);
            if (sp != null) action.accept(sp);
        });
    }

    /**
     * Setting step to -1 first means no later tick runs a step, even while the world is still
     * closing.
     */
    private static void finish(Minecraft mc) {
        step = -1;
        mc.f_91066_.f_92062_ = false;
        log("done");
        // The level call and the saving-level screen happen only when a world is loaded, which a
        // timeout before loading skips.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
        // A separate thread sleeps 3 seconds and then queues deletion back on the client thread;
        // an interrupt only cuts the wait short.
        new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            mc.execute(() -> {
                deleteWorld(mc);
                mc.m_91395_();
            });
        }).start();
    }

    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource source = mc.m_91392_();
        // Returns quietly when no save by that name exists, and any failure to open or delete it
        // is ignored.
        if (!source.m_78255_(WORLD)) return;
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
