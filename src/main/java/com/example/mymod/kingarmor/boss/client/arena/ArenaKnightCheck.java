/*
 * Drives an unattended test session from client event hooks. The title-screen hook creates and
 * loads a throwaway survival world, and the end-of-tick hook then walks a numbered step machine
 * that joins the arena, places units, starts the bout and photographs the knight. Steps advance
 * through next(), which also sets how many ticks to skip, while a global tick budget ends the run
 * if any step stalls. During the bout, watch() reads the knight's phase, move and riding state and
 * queues Planned shots through plan(); the bout step then moves the camera with look() and
 * onServer() and saves each shot with capture(). finish() tears everything down.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.gentleman.entity.KnightMove;
import com.example.mymod.kingarmor.boss.ArenaKnightEntity;
import com.example.mymod.kingarmor.boss.ArenaPropEntity;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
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
 * Automated visual check of the arena knight, run only when
 * {@code FW_ARENA_KNIGHT_CHECK} names an output directory.
 *
 * <p>Creates a fresh world, joins the arena, places the units, starts the bout and
 * saves screenshots of the knight at planned moments of its moves, logging phases,
 * moves and health along the way. Afterwards the world is deleted and the game stops.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaKnightCheck {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_ARENA_KNIGHT_CHECK";
    private static final String WORLD = "fw_arena_knight_check";
    /** Longer bout: intensity 0 and no YUESHEN unit. */
    private static final boolean LONG = System.getenv("FW_ARENA_KNIGHT_CHECK_LONG") != null;

    /** Centre of the arena in slot -2. */
    private static final Vec3 CENTER = Vec3.m_82539_(NewKingArena.centerForSlot(-2));

    /**
     * Output directory. It stays null unless the environment variable is set, and a null value
     * keeps the tick handler idle.
     */
    private static Path out;
    /**
     * Set the first time the title screen initialises with the variable present, so a rebuilt or
     * revisited title screen never creates a second world.
     */
    private static boolean started;
    /** step: 0 enter world, 1 join arena and place, 2 start, 3 intro, 4 bout, 5 result, -1 done */
    private static int step;
    /**
     * Ticks still to skip before the current step runs again; set by next() and by the arena
     * retry.
     */
    private static int wait;
    /**
     * Counts every end-of-tick call, including waiting ones, toward the run's overall limit.
     */
    private static int timeout;
    /**
     * Per-step counter: retries in step 1, ticks since start in step 3 and bout ticks in step 4,
     * where plans and file names are keyed to it.
     */
    private static int ticks;
    /**
     * Ticks since the bout ended, which drive the timed actions of step 5.
     */
    private static int endedTicks;
    /** A screenshot planned for bout tick {@code at}; the camera is placed
        {@link #LEAD} ticks earlier. */
    private record Planned(int at, String name, double distance, double height, double lift) {}
    /**
     * Pending shots. Entries leave only when their tick is reached, so any still queued when the
     * bout ends are never taken.
     */
    private static final List<Planned> PLAN = new ArrayList<>();
    /**
     * Occurrence counts per move name, plus a RIDING key. A TreeMap is used so the final log lists
     * them sorted.
     */
    private static final Map<String, Integer> SEEN = new TreeMap<>();
    /**
     * Names from the previous tick, compared to detect changes. They start empty so the first
     * reading always differs.
     */
    private static String lastMove = "";
    private static String lastPhase = "";
    /**
     * Riding state from the previous tick, so only the transition into a ride plans shots.
     */
    private static boolean riding;
    /** Turns the camera angle a step for every shot taken. */
    private static int shotIndex;

    private ArenaKnightCheck() {
    }

    /**
     * Once the title screen shows and the output directory is set, replaces any old
     * test world with a fresh one and loads it.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post e) {
        if (started || !(e.getScreen() instanceof TitleScreen)) {
            return;
        }
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) {
            return;
        }
        // Marked before the world work is queued, so another init event arriving in between cannot
        // start a second run.
        started = true;
        out = Path.of(dir);
        Minecraft mc = Minecraft.m_91087_();
        // Stop the game if the world cannot be created.
        mc.m_6937_(() -> {
            try {
                // Runs on the game thread. Any old world of the same name is removed first so each
                // run begins from a fresh save, and the fixed seed gives the same terrain every
                // time.
                Files.createDirectories(out);
                deleteWorld(mc);
                LevelSettings ls = new LevelSettings(WORLD, GameType.SURVIVAL, false,
                        Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, ls, new WorldOptions(20261012L, false, false),
                        ra -> ra.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
            } catch (Exception ex) {
                mc.m_91395_();
            }
        });
    }

    /**
     * Every message gets a fixed prefix so the run's lines can be picked out of the game log.
     */
    private static void log(String msg, Object... args) {
        LOGGER.info("ARENA KNIGHT CHECK " + msg, args);
    }

    /**
     * Asks the server to place a unit for a side at an offset from the arena centre.
     */
    private static void place(EmberArenaKinds.Side side, EmberArenaKinds.Unit unit, double dx, double dz) {
        // Side and unit travel as enum ordinals, and the position is CENTER shifted in x and z;
        // the trailing 0f is the same for every unit.
        EmberArenaClient.send(EmberArenaActionPacket.place(side.ordinal(), unit.ordinal(),
                CENTER.m_82520_(dx, 0, dz), 0f));
    }

    private static ArenaKnightEntity knight(Minecraft mc) {
        if (mc.f_91073_ == null) {
            return null;
        }
        // Returns the first knight among the client's entities, or null when there is no world or
        // no knight. With several knights, the one returned depends on iteration order.
        for (Entity en : mc.f_91073_.m_104735_()) {
            if (en instanceof ArenaKnightEntity k) {
                return k;
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // Works only at the end of a client tick and only once an output directory exists. It
        // stops for good once finish() sets step to -1.
        if (e.phase != TickEvent.Phase.END || out == null || step < 0) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // Keep the game unpaused so it keeps ticking.
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        // At 20 ticks a second this is 10800 ticks, or 540 seconds. It is counted before the wait
        // check, so a step stuck waiting still times out.
        if (++timeout > 20 * 540) {
            log("TIMEOUT at step {}", step);
            finish(mc);
            return;
        }
        // While waiting, no step runs, and neither the bout counter nor the knight is sampled.
        if (wait > 0) {
            wait--;
            return;
        }
        // Null until the arena has sent its state; the steps compare it against FIGHT and ENDED.
        EmberArenaKinds.State st = EmberArenaClient.state == null ? null : EmberArenaClient.state.state();

        switch (step) {
            case 0 -> {
                // Waits for the local player and the integrated server, then 60 more ticks (three
                // seconds), before asking to join the arena.
                if (mc.f_91074_ == null || mc.m_91092_() == null) {
                    return;
                }
                if (++ticks < 60) {
                    return;
                }
                mc.m_91268_().m_166447_(1600, 900);
                EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
                ticks = 0;
                // 80 ticks pass before step 1 checks whether the request took effect.
                next(80);
            }

            case 1 -> {
                if (!EmberArenaClient.inArena()) {
                    // ticks was reset in step 0, so values 1 to 3 each resend the request and wait
                    // 80 ticks; the fourth failed check gives up.
                    if (++ticks < 4) {
                        EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
                        wait = 80;
                        return;
                    }
                    log("not in the arena");
                    finish(mc);
                    return;
                }
                ticks = 0;
                mc.m_91152_(null);
                // One knight on the left faces a knight and support units on the right. Offsets
                // are in blocks from CENTER along x and z.
                place(EmberArenaKinds.Side.LEFT, EmberArenaKinds.Unit.KNIGHT, -8, 0);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.KNIGHT, 8, 8);
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.JINJUN, 10, -4);
                // The king variable takes precedence over LONG; without it, a long run leaves out
                // the fourth unit.
                if (System.getenv("FW_ARENA_KNIGHT_CHECK_KING") != null) {
                    place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.KING, 14, 4);
                } else if (!LONG) {
                    place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.YUESHEN, 14, 4);
                }
                place(EmberArenaKinds.Side.RIGHT, EmberArenaKinds.Unit.HUGUAN, 16, 0);
                // Intensity 0 for long runs, 1 otherwise.
                EmberArenaClient.send(EmberArenaActionPacket.of(
                        EmberArenaActionPacket.Action.INTENSITY, LONG ? 0 : 1, 0));
                // Overview of the arena from above and to one side, looking at the centre.
                look(mc, CENTER.m_82520_(0, 10, 24), CENTER);
                next(40);
            }

            case 2 -> {
                // A count of -1 in the log means no arena state had arrived yet.
                long knights = EmberArenaClient.state == null ? -1
                        : EmberArenaClient.state.units().stream()
                                .filter(u -> u.unit() == EmberArenaKinds.Unit.KNIGHT.ordinal()).count();
                log("knights placed: {} (one expected)", knights);
                capture(mc, "a_placed");
                EmberArenaClient.send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.START));
                ticks = 0;
                // A wait of 0 lets the next step run on the following tick.
                next(0);
            }

            case 3 -> {
                ticks++;
                // Two seconds after START. If the fight begins sooner, step 3 is left first and
                // the intro shot is skipped.
                if (ticks == 40) {
                    capture(mc, "b_intro");
                }
                if (st == EmberArenaKinds.State.FIGHT) {
                    log("fight began");
                    ticks = 0;
                    next(0);
                }
            }

            case 4 -> {
                ticks++;
                ArenaKnightEntity k = knight(mc);
                watch(mc, k);
                // Place the camera around the knight LEAD ticks before each planned
                // shot, then take the shot at its planned tick.
                for (Planned p : new ArrayList<>(PLAN)) {
                    // Only the camera move needs the knight. The shot at p.at is taken regardless,
                    // so a missing knight yields a shot from the previous view.
                    if (p.at - LEAD == ticks && k != null) {
                        double a = shotIndex * 1.1;
                        Vec3 feet = k.m_20182_();
                        Vec3 eye = feet.m_82520_(Math.cos(a) * p.distance, p.height,
                                Math.sin(a) * p.distance);
                        look(mc, eye, feet.m_82520_(0, p.lift, 0));
                    }
                    if (p.at == ticks) {
                        PLAN.remove(p);
                        // Advancing the index with each shot turns the next view by 1.1 radians,
                        // so consecutive shots circle the knight.
                        shotIndex++;
                        // File names carry whole seconds; for example, tick 1234 with ride_mount
                        // gives c_061s_ride_mount.
                        capture(mc, String.format("c_%03ds_%s", ticks / 20, p.name));
                    }
                }
                // A status line every 100 ticks, which is five seconds.
                if (ticks % 100 == 0 && k != null) {
                    log("t={}s phase={} hp={}/{} move={} riding={} props={} size={} box={}",
                            ticks / 20, k.phase(), Math.round(k.m_21223_()), Math.round(k.m_21233_()),
                            k.move(), k.m_20159_(),
                            props(mc), String.format("%.2f", k.size(0f)), String.format("%.2f", k.m_20206_()));
                }
                // The bout ends on ENDED or after 300 seconds of fighting (6000 ticks), whichever
                // comes first.
                if (st == EmberArenaKinds.State.ENDED || ticks > 20 * 300) {
                    log("bout over at {}s state={} winner={}", ticks / 20, st,
                            EmberArenaClient.state == null ? "-" : EmberArenaClient.state.winner());
                    log("knight moves seen: {}", SEEN);
                    endedTicks = 0;
                    next(0);
                }
            }

            case 5 -> {
                endedTicks++;
                // At tick 3 the camera returns to the overview, leaving time to settle before the
                // result shot at tick 40; the run ends at tick 60.
                if (endedTicks == 3) {
                    look(mc, CENTER.m_82520_(0, 10, 24), CENTER);
                }
                if (endedTicks == 40) {
                    capture(mc, "d_result");
                }
                if (endedTicks == 60) {
                    finish(mc);
                }
            }
            default -> {
            }
        }
    }

    private static String props(Minecraft mc) {
        StringBuilder s = new StringBuilder();
        // Called only when a knight was found, so the world is non-null here. Each living prop
        // adds the first letter of its kind followed by its rounded health, and entries are
        // separated by spaces.
        for (Entity en : mc.f_91073_.m_104735_()) {
            if (en instanceof ArenaPropEntity p && p.m_6084_()) {
                s.append(p.kind().name().charAt(0)).append(Math.round(p.m_21223_())).append(' ');
            }
        }
        return s.toString().trim();
    }

    /** Move the camera this many ticks before a planned shot. */
    private static final int LEAD = 3;

    /**
     * Logs phase and move changes of the knight and plans screenshots when a move
     * or a ride begins (only for its first two occurrences).
     */
    private static void watch(Minecraft mc, ArenaKnightEntity k) {
        if (k == null) {
            return;
        }
        String ph = k.phase().name();
        if (!ph.equals(lastPhase)) {
            log("phase {} at {}s (hp {}/{}, size {} box {})", ph, String.format("%.1f", ticks / 20.0),
                    Math.round(k.m_21223_()), Math.round(k.m_21233_()),
                    String.format("%.2f", k.size(0f)), String.format("%.2f", k.m_20206_()));
            lastPhase = ph;
        }
        boolean rode = k.m_20159_();
        if (rode != riding) {
            riding = rode;
            if (rode) {
                // Shots of mounting, leaping and landing for the first two rides.
                if (SEEN.merge("RIDING", 1, Integer::sum) <= 2) {
                    plan(12, "ride_mount", 12, 5, 1.5);
                    plan(34, "ride_leap", 16, 6, 3.0);
                    plan(60, "ride_land", 14, 5, 1.0);
                }
            }
        }
        String mv = k.move().name();
        if (mv.equals(lastMove)) {
            return;
        }
        // lastMove is updated even for NONE, so a move repeated after a pause counts as a new
        // occurrence.
        lastMove = mv;
        if (mv.equals("NONE")) {
            return;
        }
        int n = SEEN.merge(mv, 1, Integer::sum);
        log("move {} at {}s (phase {}, hp {}/{})", mv, String.format("%.1f", ticks / 20.0), ph,
                Math.round(k.m_21223_()), Math.round(k.m_21233_()));
        // Every change is logged, but only the first two occurrences of a move plan shots; some
        // cases below narrow this to the first.
        if (n > 2) {
            return;
        }
        // Each plan call gives the ticks since the move began, the camera distance, the camera
        // height above the feet and the lift of the aimed-at point.
        switch (k.move()) {
            case SUMMON -> {
                plan(22, "statues_rise", 7, 2.5, 1.2);
                plan(60, "statues_orbit", 9, 3.5, 1.2);
            }
            case FLURRY -> {
                plan(14, "flurry_jabs", 7, 2.2, 1.4);
                plan(50, "flurry_flick", 8, 2.5, 1.4);
            }
            case COURT_TWIRL -> {
                if (n == 1) {
                    plan(14, "court_call", 22, 9, 6.0);
                }
            }
            case COURT_LEAP -> {
                if (n == 1) {
                    plan(8, "court_leap", 16, 5, 2.0);
                    plan(40, "court_dais", 18, 7, 2.0);
                }
            }
            case COURT_SWING -> plan(4, "court_wave", 24, 12, 1.0);
            case DAZED -> plan(6, "court_broken", 12, 4, 1.0);
            case ASCEND -> {
                plan(20, "ascend_kneel", 14, 4, 2.0);
                plan(50, "ascend_light", 20, 6, 8.0);
                plan(64, "ascend_word", 18, 5, 6.0);
                plan(92, "ascend_grow", 16, 5, 3.0);
                plan(118, "ascend_chosen", 14, 4, 3.0);
            }
            case PLUNGE_AIR -> {
                plan(16, "plunge_apex", 20, 8, 10.0);
                plan(24, "plunge_mark", 18, 10, 2.0);
            }
            case PLUNGE -> {
                plan(3, "plunge_impact", 18, 6, 1.0);
                plan(12, "plunge_bloom", 20, 9, 1.0);
                plan(24, "plunge_open", 22, 11, 1.0);
            }
            case CHALLENGE -> plan(16, "noble_named", 16, 5, 2.0);
            case INVOKE -> {
                // A far, high view and several low views close to the ground.
                plan(50, "radiance_hand", 70, 16, 40);
                // A height of 0.35 puts the eye just above the knight's feet, giving ground-level
                // views.
                plan(80, "radiance_low_reach", 15, 0.35, 14);
                plan(91, "radiance_low_touch", 15, 0.35, 14);
                plan(96, "radiance_low_bloom", 15, 0.35, 14);
                plan(100, "radiance_bloom_wide", 50, 10, 16);
                plan(108, "radiance_dissolve", 15, 0.35, 14);
                plan(118, "radiance_gone", 15, 0.35, 10);
            }
            default -> {
                // Other moves except GUARD: one close shot at the first beat,
                // the first time the move is seen.
                if (n != 1 || k.move() == KnightMove.GUARD) {
                    return;
                }
                plan(firstBeat(k.move()), "lance_" + mv.toLowerCase(), 6, 2, 1.3);
            }
        }
    }

    /** Ticks after a ground move starts at which its shot is taken. */
    private static int firstBeat(KnightMove m) {
        // Fixed beats apply to the named moves. Other moves use their hitFrom value, but never
        // less than 4.
        return switch (m) {
            case FLICK, BACKHAND -> 5;
            case TWIRL -> 6;
            case GRAND_SPIN, PLANT -> 11;
            default -> Math.max(4, m.hitFrom);
        };
    }

    /** Plans a screenshot {@code tip} ticks from now (at least 4). {@code lift} raises
        the point the camera looks at above the knight's feet. */
    private static void plan(int tip, String name, double distance, double height, double lift) {
        // The minimum of 4 keeps the camera tick (at minus LEAD) after the current tick. For
        // example, at tick 100, plan(2, …) moves the camera at 101 and takes the shot at 104.
        PLAN.add(new Planned(ticks + Math.max(4, tip), name, distance, height, lift));
    }

    /** Puts the flying player's eye at {@code eye}, facing {@code at}. */
    private static void look(Minecraft mc, Vec3 eye, Vec3 at) {
        // Yaw comes from atan2(-dx, dz) and pitch from the negated vertical angle. For example,
        // the overview eye 10 up and 24 out gives a yaw of magnitude 180 and a pitch of about
        // 22.6, looking down.
        Vec3 d = at.m_82546_(eye);
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_,
                Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        // The angles are computed on the client thread, and the move is applied on the server
        // thread.
        onServer(player -> {
            player.m_150110_().f_35935_ = true;
            player.m_6885_();
            // The eye height is subtracted because the position being set is the player's feet.
            player.m_8999_(player.m_284548_(), eye.f_82479_, eye.f_82480_ - player.m_20192_(),
                    eye.f_82481_, yaw, pitch);
        });
    }

    private static void next(int t) {
        step++;
        wait = t;
    }

    /** Saves a screenshot into the output directory. */
    private static void capture(Minecraft mc, String name) {
        // Reads the current frame. A failure is logged and the run goes on.
        try (NativeImage img = Screenshot.m_92279_(mc.m_91385_())) {
            img.m_85066_(out.resolve(name + ".png"));
        } catch (Exception e) {
            log("screenshot {} failed: {}", name, e.toString());
        }
    }

    /** Runs the action on the integrated server thread for this client's player. */
    private static void onServer(Consumer<ServerPlayer> action) {
        Minecraft mc = Minecraft.m_91087_();
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) {
            return;
        }
        // The player is looked up by UUID on the server thread, and the action is dropped if that
        // player is gone.
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            if (sp != null) {
                action.accept(sp);
            }
        });
    }

    private static void finish(Minecraft mc) {
        // A step of -1 makes the tick handler ignore all later ticks.
        step = -1;
        log("done");
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
        // Waits three seconds on a separate thread so the client thread is not blocked; an
        // interrupt only shortens the wait. Deletion and stopping are then handed back to the
        // client thread.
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
        LevelStorageSource src = mc.m_91392_();
        // Nothing is done when no world of this name exists. Errors during deletion are ignored,
        // so cleanup never interrupts the run.
        if (!src.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess a = src.m_78260_(WORLD)) {
            a.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
