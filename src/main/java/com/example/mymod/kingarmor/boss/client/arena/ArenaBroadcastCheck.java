/*
 * Runs a scripted client check when an environment variable names an output directory. On the
 * first title screen it creates a fresh world, and a client tick state machine then steps through
 * joining the arena, placing two teams, running two bouts and saving PNG captures at fixed tick
 * counts. A render tick handler measures the director camera's turn rate and cut count, and
 * captures replay playback at fixed millisecond offsets. All state is held in static fields:
 * next() advances the step and sets a wait, and finish() sets the step to -1, which stops both
 * handlers. The world is deleted before the run and again after it.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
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
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Scripted client check of the arena broadcast: it builds a fresh world,
 * stages two bouts and saves screenshots of the intro, the fight, the result,
 * the replay and the crowd along the way.
 *
 * <p>Armed by {@code FW_ARENA_BROADCAST_CHECK=<directory>} and inert otherwise.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaBroadcastCheck {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_ARENA_BROADCAST_CHECK";
    private static final String WORLD = "fw_arena_broadcast_check";
    /**
     * Every offset given to place() and look() is relative to this point, the arena centre for
     * slot -2.
     */
    private static final Vec3 CENTER = Vec3.m_82539_(NewKingArena.centerForSlot(-2));

    /**
     * Stays null until the check is armed, and both tick handlers return while it is null, so this
     * field is what keeps the class inert.
     */
    private static Path out;
    /**
     * Makes setup run at most once, even though the title screen can be initialised again.
     */
    private static boolean started;
    /**
     * The current script step, which finish() sets to -1 so that both tick handlers stop.
     */
    private static int step;
    /**
     * The number of client ticks to skip before the current step's body runs again.
     */
    private static int wait;
    /**
     * Counts every client tick, waits included; past 20 * 480 = 9600 ticks the run finishes
     * wherever it is.
     */
    private static int timeout;
    /**
     * A per-step counter that each step resets to 0 where it begins counting.
     */
    private static int ticks;
    private static int endedTicks;

    /**
     * One-shot flags, so each of these captures is taken at most once per run; fallAt holds the
     * tick of the first FALL shot, and 0 means none has been seen yet.
     */
    private static boolean numbersShot;
    private static boolean slowShot;
    private static boolean fallShot;
    private static int fallAt;
    /**
     * Starts empty so that the first real shot name differs from it and gets logged.
     */
    private static String lastShot = "";

    private ArenaBroadcastCheck() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String dir = System.getenv(ENV);
        // If the variable is absent or blank, nothing happens and the out field stays null.
        if (dir == null || dir.isBlank()) return;
        started = true;
        out = Path.of(dir);
        Minecraft mc = Minecraft.m_91087_();
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // The world name is fixed, so any world left by an earlier run is removed before a
                // new one is created under the same name.
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                // A fixed seed, 20261011, is used so that each run starts from the same world.
                mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20261011L, false, false),
                        registries -> registries.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception exception) {
                // If setup fails, the error is logged and the client is given the same final call
                // that finish() ends with.
                LOGGER.error("ARENA BROADCAST setup failed", exception);
                mc.m_91395_();
            }
        });
    }

    private static void log(String text, Object... args) {
        LOGGER.info("ARENA BROADCAST " + text, args);
    }

    /**
     * Sends a place action carrying the side and unit ordinals and the position CENTER plus (dx,
     * 0, dz); for example, LEFT KING at (-8, 0) lands 8 blocks toward negative x from the centre.
     */
    private static void place(EmberArenaKinds.Side side, EmberArenaKinds.Unit unit, double dx, double dz) {
        EmberArenaClient.send(EmberArenaActionPacket.place(side.ordinal(), unit.ordinal(),
                CENTER.m_82520_(dx, 0, dz), 0));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, and nothing runs before the check is armed or after finish().
        if (event.phase != TickEvent.Phase.END || out == null || step < 0) return;
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // When a pause screen is showing, it is cleared by setting a null screen, so the script
        // keeps advancing.
        if (mc.f_91080_ instanceof PauseScreen) mc.m_91152_(null);
        // The timeout is counted before the wait check, so ticks spent waiting still count toward
        // the limit.
        if (++timeout > 20 * 480) { log("TIMEOUT at step {}", step); finish(mc); return; }
        if (wait > 0) { wait--; return; }

        // The state is null until an arena state arrives; the steps compare it with ==, which is
        // fine with null.
        EmberArenaKinds.State state = EmberArenaClient.state == null ? null : EmberArenaClient.state.state();
        switch (step) {
            case 0 -> {
                // Waits for both a local player and an integrated server, then 60 more ticks,
                // before asking to join.
                if (mc.f_91074_ == null || mc.m_91092_() == null) return;
                if (++ticks < 60) return;
                com.mojang.blaze3d.platform.Window win = mc.m_91268_();
                win.m_166447_(1600, 900);
                EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
                ticks = 0;
                next(80);
            }
            case 1 -> {
                // When the player is not in the arena, the check sends REQUEST again on ticks 1, 2
                // and 3, with 80 ticks between tries; on the fourth failed check the run ends.
                if (!EmberArenaClient.inArena()) {
                    if (++ticks < 4) {
                        log("not in yet (state={}), knocking again",
                                EmberArenaClient.state == null ? "-" : EmberArenaClient.state.role());
                        EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
                        wait = 80;
                        return;
                    }
                    log("not in the arena"); finish(mc); return;
                }
                ticks = 0;
                mc.m_91152_(null);
                // The left team is a king, three named units, three JINJUN_SOLDIER at x -16 with z
                // -4, 0 and 4, and two YUESHEN_SOLDIER at x -18 with z -2 and 2. The right team
                // mirrors it, with four HUGUAN_SOLDIER at x 16 with z -6, -2, 2 and 6.
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.KING, -8, 0);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.YUESHEN, -12, -5);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.HUGUAN, -14, 3);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.JINJUN, -10, 5);
                for (int i = 0; i < 3; i++) place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.JINJUN_SOLDIER, -16, -4 + i * 4);
                for (int i = 0; i < 2; i++) place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.YUESHEN_SOLDIER, -18, -2 + i * 4);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.KING, 8, 0);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.YUESHEN, 12, 5);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.HUGUAN, 14, -3);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.JINJUN, 10, -5);
                for (int i = 0; i < 4; i++) place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.HUGUAN_SOLDIER, 16, -6 + i * 4);
                EmberArenaClient.send(EmberArenaActionPacket.of(
                        EmberArenaActionPacket.Action.INTENSITY, 1, 0));
                // The player is moved 10 blocks up and 26 blocks along z from the centre, facing
                // it.
                look(mc, CENTER.m_82520_(0, 10, 26), CENTER);
                next(40);
            }
            case 2 -> {
                // Hide the HUD for the captures.
                mc.f_91066_.f_92062_ = true;
                // START begins the bout, and step 3 counts intro ticks from 0.
                EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.START));
                ticks = 0;
                next(0);
            }
            case 3 -> {
                // The intro, captured at fixed ticks until the fight begins.
                ticks++;
                // Capture names are zero-padded to three digits, so tick 6 is saved as
                // a_intro_006.
                for (int t : new int[]{3, 6, 10, 14, 20, 30, 60, 96, 104, 112, 125, 150, 168})
                    if (ticks == t) capture(mc, "a_intro_%03d".formatted(t));
                if (state == EmberArenaKinds.State.FIGHT) {
                    // The expected 170 is only logged next to the real count; nothing checks it.
                    log("fight began after {} ticks (expected {})", ticks, 170);
                    capture(mc, "b_fight_call");
                    // The director is toggled here and again at endedTicks 280, so the two calls
                    // bracket the first bout.
                    ArenaDirector.toggle();
                    ticks = 0;
                    next(0);
                }
            }
            case 4 -> {
                // The fight: camera cuts, numbers, slow motion, the fall shots
                // and the king's moves, with periodic camera statistics.
                ticks++;
                countKingMoves(mc);
                String shot = ArenaDirector.shotName();
                // Each change of shot name is logged with its time in seconds, computed as ticks /
                // 20.0.
                if (!shot.equals(lastShot)) {
                    log("shot {} at {}s", shot, "%.1f".formatted(ticks / 20.0));
                    lastShot = shot;
                }
                // Captures every 50 ticks, using whole seconds and replacing colons with dashes;
                // at tick 150 with shot A:B the name is c_cam_007s_A-B.
                if (ticks % 50 == 0)
                    capture(mc, "c_cam_%03ds_%s".formatted(ticks / 20, shot.replace(':', '-')));
                // Waits until more than 40 ticks have passed and at least two numbers are showing.
                if (!numbersShot && ArenaNumbers.showing() >= 2 && ticks > 40) {
                    numbersShot = true;
                    capture(mc, "d_numbers");
                }
                if (!slowShot && ArenaTimeClient.depth() > 0.6f) {
                    slowShot = true;
                    log("slow motion: factor {} stretch {}",
                            "%.2f".formatted(ArenaTimeClient.factor()),
                            "%.2f".formatted(ArenaTimeClient.stretch()));
                    capture(mc, "e_slow");
                }
                // The first shot whose name starts with FALL sets fallAt, and the two fall
                // captures follow 5 and 12 ticks later.
                if (!fallShot && shot.startsWith("FALL")) { fallShot = true; fallAt = ticks; }
                if (fallAt > 0 && ticks == fallAt + 5) capture(mc, "f_fall_band");
                if (fallAt > 0 && ticks == fallAt + 12) capture(mc, "f_fall_orbit");
                // Every 200 ticks (10 seconds) the statistics are logged; the turn sum, count and
                // maximum are then reset, while jumps keeps its running total.
                if (ticks % 200 == 0) {
                    // The camera's turn rate and cut count since the last report.
                    log("bout at {}s: numbers={} slow={} turn avg={} max={} deg/s cuts={} body-camera={} frames kept={} made={}",
                            ticks / 20, ArenaNumbers.showing(), "%.2f".formatted(ArenaTimeClient.factor()),
                            "%.1f".formatted(turnFrames == 0 ? 0 : turnSum / turnFrames),
                            "%.1f".formatted(turnMax), jumps,
                            ArenaDirector.last == null ? "-" : "%.2f".formatted(mc.f_91074_.m_146892_().m_82554_(ArenaDirector.last.pos())), ArenaReplay.keptCount(), ArenaReplay.frameCount());
                    turnSum = 0; turnFrames = 0; turnMax = 0;
                }
                // The bout ends on ENDED or, failing that, after 4000 ticks (200 seconds).
                if (state == EmberArenaKinds.State.ENDED || ticks > 20 * 200) {
                    log("bout over at {}s state={} winner={}", ticks / 20, state,
                            EmberArenaClient.state == null ? "-" : EmberArenaClient.state.winner());
                    log("king moves: {}", KING_MOVES);
                    endedTicks = 0;
                    next(0);
                }
            }
            case 5 -> {
                // Counts ticks after the bout, with the result and summary captures at 30, 80,
                // 196, 250 and 280 ticks.
                endedTicks++;
                if (endedTicks == 30) capture(mc, "g_result_1s");
                if (endedTicks == 80) capture(mc, "g_result_4s");
                if (endedTicks == 196) capture(mc, "s_summary_landing");
                if (endedTicks == 250) capture(mc, "s_summary");
                // Passes the current summaryShowing() value to the summary toggle, between the
                // s_summary capture and the strip capture.
                if (endedTicks == 260) ArenaSummary.toggle(ArenaResult.summaryShowing());
                if (endedTicks == 280) {
                    capture(mc, "g_result_strip");
                    ArenaDirector.toggle();
                    // CLEAR empties the field, and the 10-tick wait comes before the second field
                    // is placed.
                    EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.CLEAR));
                    next(10);
                }
            }
            case 6 -> {
                // A bigger field for the crowd pass.
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.KING, -8, -3);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.KING, -8, 3);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.YUESHEN, -12, -6);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.YUESHEN, -12, 6);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.HUGUAN, -14, 0);
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.JINJUN, -10, 0);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.KING, 8, 0);
                // Ten soldiers alternate JINJUN_SOLDIER for even i and YUESHEN_SOLDIER for odd i,
                // in columns x 12 for i 0 to 4 and x 15 for i 5 to 9, with z at -8, -4, 0, 4, 8; i
                // = 7 gives a YUESHEN_SOLDIER at (15, 0).
                for (int i = 0; i < 10; i++)
                    place(EmberArenaKinds.Side.RIGHT, i % 2 == 0 ? EmberArenaKinds.Unit.JINJUN_SOLDIER
                            : EmberArenaKinds.Unit.YUESHEN_SOLDIER, 12 + (i / 5) * 3, -8 + (i % 5) * 4);
                EmberArenaClient.send(EmberArenaActionPacket.of(
                        EmberArenaActionPacket.Action.INTENSITY, 1, 0));
                next(30);
            }
            case 7 -> {
                EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.START));
                ticks = 0;
                next(0);
            }
            case 8 -> {
                // The crowd during the intro.
                ticks++;
                if (ticks == 40) capture(mc, "h_crowd_intro");
                // Step 9 starts counting from 0 once the second bout reaches FIGHT.
                if (state == EmberArenaKinds.State.FIGHT) { ticks = 0; next(0); }
            }
            case 9 -> {
                // The crowd during the fight, seen from a raised spot.
                ticks++;
                // At 200 ticks into the fight the player is moved to a higher spot, and the final
                // capture comes 40 ticks later.
                if (ticks == 200) look(mc, CENTER.m_82520_(0, 14, 28), CENTER);
                if (ticks == 240) { capture(mc, "h_crowd_board"); finish(mc); }
            }
            default -> {}
        }
    }

    // How often each king switches to each move during the bout.
    private static final Map<String, Integer> KING_MOVES = new TreeMap<>();
    /**
     * Holds the last move seen for each entity id, so a move is counted only when it changes.
     */
    private static final Map<Integer, String> KING_LAST = new HashMap<>();
    private static long replaySeen;
    private static int replayShots;

    /**
     * Walks the arena units, looks each one up in the client level and tallies move changes into
     * KING_MOVES.
     */
    private static void countKingMoves(Minecraft mc) {
        if (EmberArenaClient.state == null) return;
        for (var v : EmberArenaClient.state.units()) {
            // Units whose entity is missing or is not a NewKingBossEntity are skipped.
            if (!(mc.f_91073_.m_6815_(v.entityId()) instanceof NewKingBossEntity king)) continue;
            String move = king.duelMove().name();
            String before = KING_LAST.put(v.entityId(), move);
            // At the first sighting the previous move is null, so the current move is counted,
            // unless it is NONE, which is never counted.
            if (!move.equals(before) && !move.equals("NONE")) KING_MOVES.merge(move, 1, Integer::sum);
        }
    }

    // Milliseconds into a replay's playback at which it is captured.
    private static final long[] REPLAY_AT = {250, 480, 1500, 3200, 5000, 6400};

    /**
     * The previous director frame; f != prevFrame is a reference check, so a measurement is taken
     * only when a new frame object appears.
     */
    private static ArenaDirector.Frame prevFrame;
    private static long prevFrameNs;
    private static double turnSum, turnMax; private static int turnFrames;
    /**
     * The number of cuts seen across the whole run.
     */
    private static int jumps;

    /** Runs on the render clock to measure the director camera's turn rate and to capture replays. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Stops with the client handler, because both check out and step.
        if (event.phase != TickEvent.Phase.END || out == null || step < 0) return;
        ArenaDirector.Frame f = ArenaDirector.last;
        long ns = Util.m_137569_();
        // Measures only while the director is active, a new frame exists and no replay is playing,
        // so replay playback never counts toward turn rate.
        if (ArenaDirector.active() && f != null && prevFrame != null && f != prevFrame && !ArenaReplay.playing()) {
            // Converts nanoseconds to seconds.
            double dt = (ns - prevFrameNs) / 1_000_000_000.0;
            double turn = Math.abs(Mth.m_14177_(f.yaw() - prevFrame.yaw())) + Math.abs(f.pitch() - prevFrame.pitch());
            // A large jump in position or angle counts as a cut; anything else
            // adds to the turn rate.
            if (f.pos().m_82554_(prevFrame.pos()) > 3.0 || turn > 25.0) {
                jumps++;
            } else if (dt > 0.001 && dt < 0.2) {
                double rate = turn / dt;
                turnSum += rate; turnFrames++; turnMax = Math.max(turnMax, rate);
            }
        }
        // Updated on every render tick, even when nothing was measured, so the next interval
        // starts from this frame.
        prevFrame = f; prevFrameNs = ns;
        // When playback stops after a replay has been seen, one end capture is taken and
        // replaySeen is cleared for the next replay.
        if (!ArenaReplay.playing()) { if (replaySeen != 0) { capture(Minecraft.m_91087_(), "r_" + replayShots + "_end"); replaySeen = 0; } return; }
        long now = Util.m_137550_();
        // Records the start time of a replay and numbers it; the replay number appears in its
        // capture names.
        if (replaySeen == 0) { replaySeen = now; replayShots++; log("replay {} began (clip frames {})", replayShots, ArenaReplay.clipCount()); }
        // Each offset is captured within a 40 ms window, only for the first two replays; several
        // frames in one window write the same file name.
        long t = now - replaySeen;
        for (long at : REPLAY_AT)
            if (t >= at && t < at + 40 && replayShots <= 2) capture(Minecraft.m_91087_(), "r_" + replayShots + "_" + at);
    }

    /**
     * Yaw is atan2(-dx, dz) and pitch is -atan2(dy, horizontal distance); from centre plus (0, 10,
     * 26) toward the centre this gives yaw 180 and pitch about 21 degrees.
     */
    private static void look(Minecraft mc, Vec3 eye, Vec3 at) {
        Vec3 d = at.m_82546_(eye);
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_,
                Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        // Runs on the server thread against the server-side player found by UUID.
        onServer(player -> {
            player.m_150110_().f_35935_ = true;
            player.m_6885_();
            player.m_8999_(player.m_284548_(), eye.f_82479_, eye.f_82480_ - player.m_20192_(), eye.f_82481_, yaw, pitch);
        });
    }

    /**
     * With a zero wait, the new step's body runs on the next client tick.
     */
    private static void next(int t) { step++; wait = t; }

    /**
     * A failed screenshot is logged instead of thrown, so the script keeps going.
     */
    private static void capture(Minecraft mc, String name) {
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception exception) {
            log("screenshot {} failed: {}", name, exception.toString());
        }
    }

    /**
     * Does nothing when the server, the local player or the matching server player is absent.
     */
    private static void onServer(Consumer<ServerPlayer> action) {
        Minecraft mc = Minecraft.m_91087_();
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) return;
        UUID uuid = mc.f_91074_.m_20148_();
        server.execute(() -> { ServerPlayer player = server.m_6846_().m_11259_(uuid); if (player != null) action.accept(player); });
    }

    /**
     * The step is set to -1 first, so neither tick handler runs again; the HUD flag is then
     * restored.
     */
    private static void finish(Minecraft mc) {
        step = -1;
        mc.f_91066_.f_92062_ = false;
        log("done");
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
        new Thread(() -> {
            // Sleeps for 3 seconds on a separate thread, leaving the client thread free, then
            // queues deletion and the final call back onto the client.
            try { Thread.sleep(3000); } catch (InterruptedException ignored) {}
            mc.execute(() -> { deleteWorld(mc); mc.m_91395_(); });
        }).start();
    }

    /**
     * Returns early when the storage source check on the world name fails, and ignores any error
     * during deletion.
     */
    private static void deleteWorld(Minecraft mc) {
        var source = mc.m_91392_();
        if (!source.m_78255_(WORLD)) return;
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {}
    }
}
