/*
 * Runs an arena tournament unattended on a freshly created world, films it to PNG files and writes
 * a pass/fail report. onScreenInit starts the run from the title screen when the environment
 * variable is set, and onClientTick then walks a step counter. Step 0 waits for the world, step 1
 * confirms entry to the arena and requests a series, and step 2 films every tick. Filming records
 * what was seen and takes screenshots at fixed tick marks per stage. It ends through finish on
 * series end, on timeout, after the fixed views, or on failure to enter the arena. finish writes
 * the report, leaves the level and deletes the world. All state lives in static fields shared
 * across these calls.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.EmberArenaFansPacket;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberTournamentPacket;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Runs a full arena tournament on a fresh world and films it. {@code FW_ARENA_TOURNAMENT_CHECK}
 * must name an output directory.
 *
 * It asks the server to start a series, takes screenshots at set points of each stage, checks
 * that every stage was shown, that the hall recorded an edition, that replay clips were kept,
 * that the trend was sampled and that the entrance stances ran, and writes a pass report at the end.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaSeriesCheck {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_ARENA_TOURNAMENT_CHECK";
    private static final String WORLD = "fw_arena_tournament_check";
    /**
     * out stays null until the environment variable is read; running() also needs step to be
     * non-negative.
     */
    private static Path out;
    private static boolean started;
    /**
     * step is 0 while waiting for the world, 1 while confirming the arena, 2 while filming and -1
     * once finished.
     */
    private static int step;
    /**
     * wait is the number of ticks to skip before the step logic runs again.
     */
    private static int wait;
    private static int timeout;
    /**
     * ticks is reused. It counts warm-up ticks in step 0 and request retries in step 1. During
     * bouts it counts ticks spent in the fight state.
     */
    private static int ticks;
    /**
     * key labels the current stage and round, for example "DRAW_2". keyTicks counts ticks since
     * key last changed.
     */
    private static String key = "";
    private static int keyTicks;
    private static boolean seenSeries;

    private ArenaSeriesCheck() {
    }

    static boolean running() {
        return out != null && step >= 0;
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // started limits the run to the first title screen, so returning to the title after finish
        // does not begin again.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String env = System.getenv(ENV);
        if (env == null || env.isBlank()) {
            return;
        }
        started = true;
        out = Path.of(env);
        Minecraft mc = Minecraft.m_91087_();
        // World creation is queued as a task on the client rather than run inside the screen
        // event.
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Any world left from an earlier run is removed. The new one uses a fixed seed and
                // a fixed preset so every run films the same terrain.
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20261012L, false, false),
                        registries -> registries.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception exception) {
                // If directory or world creation throws, the client is stopped instead of waiting
                // on a run that cannot start.
                mc.m_91395_();
            }
        });
    }

    private static void log(String text, Object... args) {
        LOGGER.info("ARENA SERIES CHECK " + text, args);
    }

    // ---- what was seen on the way ----

    private static final EnumSet<EmberArenaKinds.Stage> STAGES = EnumSet.noneOf(EmberArenaKinds.Stage.class);
    private static boolean sawTrend;
    private static boolean sawStance;
    private static int editionsAtStart = -1;
    private static int clipsSeen;
    private static double fpsSum;
    private static int fpsCount;

    /**
     * observe is called on every filming tick. Stages are only counted while a series is active.
     * The edition count is captured once, on the first tick that fans state exists, and stays -1
     * until then.
     */
    private static void observe(Minecraft mc) {
        EmberTournamentPacket s = ArenaSeries.state();
        if (s != null && ArenaSeries.active()) {
            STAGES.add(s.stage());
        }
        EmberArenaFansPacket fans = ArenaFans.state();
        if (fans != null && editionsAtStart < 0) {
            editionsAtStart = fans.editions().size();
        }
        if (ArenaTrend.has()) {
            sawTrend = true;
        }
        // The highest clip count ever seen is kept, so a later drop in the reel's count does not
        // turn a pass into a fail.
        clipsSeen = Math.max(clipsSeen, ArenaReel.clips());
        EmberArenaStatePacket st = EmberArenaClient.state;
        if (st != null && st.state() == EmberArenaKinds.State.COUNTDOWN) {
            sawStance = true;
        }
        fpsSum += mc.m_260875_();
        fpsCount++;
    }

    private static void report() {
        List<String> lines = new ArrayList<>();
        // When the opening is skipped, its line is left out so its absence cannot fail the run.
        boolean skipOpening = System.getenv("FW_ARENA_TOURNAMENT_CHECK_SKIP_OPENING") != null;
        for (EmberArenaKinds.Stage stage : EmberArenaKinds.Stage.values()) {
            if (stage == EmberArenaKinds.Stage.OPENING && skipOpening) {
                continue;
            }
            lines.add((STAGES.contains(stage) ? "PASS" : "FAIL") + " stage " + stage);
        }
        EmberArenaFansPacket fans = ArenaFans.state();
        // With no fans state, editions is -1. If the start count was also never captured, -1
        // against -1 fails the check.
        int editions = fans == null ? -1 : fans.editions().size();
        lines.add((editions > editionsAtStart ? "PASS" : "FAIL")
                + " hall recorded an edition (" + editionsAtStart + " -> " + editions + ")");
        lines.add((clipsSeen > 0 ? "PASS" : "FAIL") + " replay clips kept for the reel: " + clipsSeen);
        lines.add((sawTrend ? "PASS" : "FAIL") + " trend sampled");
        lines.add((sawStance ? "PASS" : "FAIL") + " entrance stances");
        lines.add("INFO average fps " + (fpsCount == 0 ? 0 : Math.round(fpsSum / fpsCount)));
        // The verdict is computed before the header is inserted at index 0, so the header line is
        // not part of the scan.
        boolean ok = lines.stream().noneMatch(l -> l.startsWith("FAIL"));
        lines.add(0, ok ? "ARENA FULL CHECK: PASS" : "ARENA FULL CHECK: FAIL");
        lines.forEach(l -> log("REPORT {}", l));
        try {
            // A write failure is only logged; the report lines are already in the log.
            Files.write(out.resolve("report.txt"), lines);
        } catch (IOException exception) {
            log("REPORT could not be written: {}", exception.getMessage());
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Work only happens at the end of a tick, after the run has started and before finish sets
        // step to -1.
        if (event.phase != TickEvent.Phase.END || out == null || step < 0) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // Any pause screen is closed each tick, so the run keeps going.
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        // 20 * 60 * 16 = 19200 ticks, which is 16 minutes at 20 ticks per second. The counter
        // advances even while waiting.
        if (++timeout > 20 * 60 * 16) {
            log("TIMEOUT at step {} key {}", step, key);
            finish(mc);
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        switch (step) {
            case 0 -> {
                // Waits for both the local player and the integrated server, then 60 more ticks.
                if (mc.f_91074_ == null || mc.m_91092_() == null || ++ticks < 60) {
                    return;
                }
                // The window is set to 1600 by 900 before any screenshots are taken.
                mc.m_91268_().m_166447_(1600, 900);
                EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
                ticks = 0;
                step = 1;
                wait = 80;
            }
            case 1 -> {
                if (!EmberArenaClient.inArena()) {
                    // ticks was reset to 0 in step 0. Ticks 1 to 3 resend the request, 80 ticks
                    // apart, and the fourth miss gives up.
                    if (++ticks < 4) {
                        EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
                        wait = 80;
                        return;
                    }
                    log("not in the arena");
                    finish(mc);
                    return;
                }
                mc.m_91152_(null);
                // The same option flag is cleared again in finish.
                mc.f_91066_.f_92062_ = true;
                if (!ArenaDirector.active()) {
                    ArenaDirector.toggle();
                }
                // director marks the director as handled, so the bout branch of film does not
                // toggle it a second time.
                director = true;
                EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.SERIES, 0, 1));
                step = 2;
                wait = 5;
            }
            case 2 -> film(mc);
            default -> {
            }
        }
    }

    private static final boolean SHORT = System.getenv("FW_ARENA_TOURNAMENT_CHECK_SHORT") != null;
    private static final boolean SPONSOR = System.getenv("FW_ARENA_TOURNAMENT_CHECK_SPONSOR") != null;
    private static boolean director;
    private static int views = -1;
    private static int viewTicks;

    private static void film(Minecraft mc) {
        observe(mc);
        EmberTournamentPacket s = ArenaSeries.state();
        // Ticks before the first series state simply wait. The run only ends once a series has
        // been seen and then goes away.
        if (s == null || !ArenaSeries.active()) {
            if (seenSeries) {
                log("series over");
                finish(mc);
            }
            return;
        }
        seenSeries = true;
        // Round index 1 in the draw gives "DRAW_2". A new key resets keyTicks, so the marks count
        // from the start of each stage in each round.
        String now = s.stage() + "_" + (s.round() + 1);
        if (!now.equals(key)) {
            key = now;
            keyTicks = 0;
            log("stage {} round {} score {}:{} picks {} / {} sponsors {}/{} limit {}s",
                    s.stage(), s.round() + 1, s.winsLeft(), s.winsRight(), s.left(), s.right(),
                    s.sponsorLeft(), s.sponsorRight(), s.limitTicks() / 20);
        }
        keyTicks++;
        // Marks are keyTicks values. Bouts have none because their shots follow fight ticks
        // further down.
        int[] marks = switch (s.stage()) {
            case OPENING -> new int[]{40, 300, 365, 395, 450, 620, 900, 1100, 1350, 1600, 1720, 1880};
            case DRAW -> new int[]{20, 60, 100, 130, 160, 200, 240, 270, 300, 330, 360, 400};
            case BOUT -> new int[]{};
            case AFTER -> new int[]{30, 120, 240, 400, 545, 600, 660};
            case INTERMISSION -> new int[]{30, 70, 110};
            case CLOSING -> new int[]{40, 120, 200, 300, 420, 600, 760, 860};
            case HIGHLIGHTS -> new int[]{20, 45, 75, 110, 150, 190, 240, 290};
        };
        // FW_ARENA_TOURNAMENT_CHECK_DRAW films every tenth tick of the draw.
        if (System.getenv("FW_ARENA_TOURNAMENT_CHECK_DRAW") != null
                && s.stage() == EmberArenaKinds.Stage.DRAW) {
            // With that variable set, keyTicks 30 becomes the single mark {30} and is captured.
            // Ticks that are not multiples of 10 get no marks.
            marks = keyTicks % 10 == 0 ? new int[]{keyTicks} : new int[]{};
        }
        for (int t : marks) {
            if (keyTicks == t) {
                // Round 2 of the draw at tick 60 is saved as "2_draw_060".
                capture(mc, String.format("%s_%s_%03d", s.round() + 1, s.stage().name().toLowerCase(), t));
            }
        }
        // Once the fixed views have begun, they replace all other filming until finish.
        if (SHORT && views >= 0) {
            stands(mc);
            return;
        }
        // Film the replay once a second while it plays.
        if (ArenaReplay.playing()) {
            // replayTicks counts ticks while a replay plays. Shots fall at 10, 30, 50 and so on,
            // named with index 0, 1, 2.
            if (++replayTicks % 20 == 10) {
                capture(mc, String.format("%s_replay_%02d", s.round() + 1, replayTicks / 20));
            }
        } else {
            replayTicks = 0;
        }
        if (s.stage() == EmberArenaKinds.Stage.BOUT) {
            EmberArenaKinds.State arena = EmberArenaClient.state == null ? null : EmberArenaClient.state.state();
            // ticks holds consecutive fight ticks here, reset whenever the arena leaves the fight
            // state. A short run switches to the fixed views after 200 of them, or 900 with
            // sponsor filming.
            if (SHORT && arena == EmberArenaKinds.State.FIGHT
                    && ticks >= (SPONSOR ? 900 : 200)) {
                // The director is switched off before the fixed views start.
                if (ArenaDirector.active()) {
                    ArenaDirector.toggle();
                }
                // Setting views to 0 makes the check at the top of this method route every later
                // tick to stands.
                views = 0;
                keyTicks = 0;
                return;
            }
            if (arena == EmberArenaKinds.State.COUNTDOWN && keyTicks == 60) {
                capture(mc, s.round() + 1 + "_bout_intro");
            }
            if (arena == EmberArenaKinds.State.FIGHT) {
                if (!director && !ArenaDirector.active()) {
                    ArenaDirector.toggle();
                    director = true;
                }
                ticks++;
                // Shots fall at fight ticks 40, 240, 440 and so on, named by whole seconds: 2, 12,
                // 22.
                if (ticks % 200 == 40) {
                    capture(mc, String.format("%s_bout_%03ds", s.round() + 1, ticks / 20));
                }
                // Sponsor check: a shot every twelve ticks once the bout is underway.
                if (SPONSOR && ticks >= 150 && ticks % 12 == 0) {
                    capture(mc, String.format("%s_sp_%03d", s.round() + 1, ticks));
                }
            } else {
                ticks = 0;
            }
            // Overtime: a shot every five seconds.
            if (ArenaSeries.overtime() && keyTicks % 100 == 0) {
                capture(mc, s.round() + 1 + "_overtime_" + keyTicks);
            }
        }
    }

    private static int replayTicks;

    /** Fixed views around the stands and the ascendant, one screenshot each. */
    private static void stands(Minecraft mc) {
        // Goes through 8 views. On a view's first tick the player is moved; on its thirtieth tick
        // a screenshot is taken and the next view begins. Once all 8 are done, finish runs.
        Vec3 mid = ArenaVenue.middle();
        Vec3[][] cams = {
                {mid.m_82520_(0, 6, 10), mid.m_82520_(0, 9, -58)},
                {mid.m_82520_(0, 9, -40), mid.m_82520_(0, 12, -62)},
                {mid.m_82520_(-20, 5, 4), mid.m_82520_(-56, 5, 0)},
                {mid.m_82520_(22, 5, -2), mid.m_82520_(56, 5, 0)},
                {mid.m_82520_(-22, 3, -2), mid.m_82520_(-29, 2, -8)},
                {mid.m_82520_(0, 30, 70), mid.m_82520_(0, 0, 0)},
                {ArenaAscendant.spot().m_82520_(0, -0.6, 4.8), ArenaAscendant.spot().m_82520_(0, 0.4, 0)},
                {ArenaAscendant.spot().m_82520_(4.6, 0.2, 0.6), ArenaAscendant.spot().m_82520_(0, 0.3, 0)},
        };
        viewTicks++;
        if (views >= cams.length) {
            finish(mc);
            return;
        }
        if (viewTicks == 1) {
            look(mc, cams[views][0], cams[views][1]);
        }
        // The flag is set again every tick while the views run.
        mc.f_91066_.f_92062_ = true;
        if (viewTicks == 30) {
            // The actual camera position is logged next to the wanted eye point so any mismatch
            // after the move shows in the log.
            log("view {} camera at {} wanted {}", views, mc.f_91063_.m_109153_().m_90583_(), cams[views][0]);
            capture(mc, "v_" + views);
            views++;
            viewTicks = 0;
        }
    }

    /** Moves the server-side player, flying, to the eye point facing the target. */
    private static void look(Minecraft mc, Vec3 eye, Vec3 target) {
        Vec3 d = target.m_82546_(eye);
        // Yaw comes from atan2(-dx, dz): a target along +z gives 0 and one along +x gives -90.
        // Pitch is the negated elevation, so a target above gives a negative pitch.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_,
                Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) {
            return;
        }
        UUID uuid = mc.f_91074_.m_20148_();
        // The move runs on the server thread, looking the player up by UUID, and does nothing if
        // the player is gone.
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player == null) {
                return;
            }
            // Flying is turned on and the abilities are pushed out before the move, so the player
            // holds position over the 30 ticks before the shot.
            player.m_150110_().f_35935_ = true;
            player.m_6885_();
            // The eye height is subtracted so the player's eyes, not their feet, land on the eye
            // point.
            player.m_8999_(player.m_284548_(), eye.f_82479_, eye.f_82480_ - player.m_20192_(),
                    eye.f_82481_, yaw, pitch);
        });
    }

    private static void capture(Minecraft mc, String name) {
        log("shot {} fps {}", name, mc.m_260875_());
        // The image is closed by try-with-resources. A failed shot is only logged and filming goes
        // on.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception exception) {
            log("screenshot {} failed: {}", name, exception.toString());
        }
    }

    /**
     * The report is written first. Setting step to -1 then stops all further tick work. If a level
     * is loaded, it is disconnected and a saving screen is shown.
     */
    private static void finish(Minecraft mc) {
        report();
        step = -1;
        mc.f_91066_.f_92062_ = false;
        log("done");
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
        // A background thread waits 3000 ms, then queues world deletion and client shutdown back
        // on the client.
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
        // A world that does not exist is skipped, and deletion errors are ignored.
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
