package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.ArenaSounds;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaFeedPacket;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberTournamentPacket;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The client broadcast layer: hit numbers, a scoreboard, the countdown intro and
 * the result, drawn over the arena.
 *
 * <p>The fight clock runs locally from the last packet and holds while
 * {@link ArenaTimeStopClient} reports a full stop.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaBroadcast {
    /** Env flag that narrates broadcast events in the log. */
    static final boolean CHECK = System.getenv("FW_ARENA_BROADCAST_CHECK") != null;
    /** Master switch. Default on. */
    static boolean shown = true;
    /** The most recently received field state, for edge detection. */
    private static EmberArenaKinds.State last;
    /** The countdown length (game-time ticks) — 170 for the broadcast intro. */
    private static int countdownTotal = 60;
    /** Server ticks-left from the last packet + when that was received (game ticks). */
    private static int countdownLeft;
    private static double countdownAt;
    /** Server clock base + when it was received (game ticks), for the fight stopwatch. */
    private static int clockBase;
    private static double clockAt;
    /** Accumulated full-stop game-ticks since the fight started — the stopwatch's holds. */
    private static double heldTicks;
    private static double heldFrom = Double.NaN;
    /** Wall-clock times the fight started and the round ended. */
    static long fightAt, endedAt;

    private ArenaBroadcast() {
    }

    /** True while the broadcast layer may draw — switch on AND actually on stage. */
    public static boolean shown() {
        return shown && EmberArenaClient.inArena();
    }

    // ------------------------------------------------------ the packet feed

    /** Called from the packet handler on the client thread. */
    static void onState(EmberArenaStatePacket packet) {
        // One time reading is shared by the countdown and clock timestamps for this packet.
        double now = gameTime(0f);
        EmberArenaKinds.State s = packet.state();
        if (s == EmberArenaKinds.State.COUNTDOWN) {
            // The countdown length IS the intro flag: a broadcast session ships a
            // 170-tick countdown, a plain one 60 ticks.
            countdownTotal = packet.option(EmberArenaKinds.Option.INTRO)
                    ? 170 : 60;
            // The countdown field means ticks left here, but it is the clock base in FIGHT and
            // ENDED.
            countdownLeft = packet.countdown();
            countdownAt = now;
            // Repeated COUNTDOWN packets only retime the countdown. The per-round resets run once,
            // on entry.
            if (last != EmberArenaKinds.State.COUNTDOWN) {
                ArenaNumbers.clear();
                ArenaFeedView.clear(); // per-round reel: no stale events
                ArenaCalls.reset();
                ArenaIntro.begin();
                ArenaCast.countdown();
                // a broadcast intro that is just starting gets its own fanfare
                if (countdownTotal > 60
                        && countdownLeft > countdownTotal - 10) {
                    play(ArenaSounds.INTRO.get(), 1f, 1f);
                    ArenaCrowdAudio.lineups();
                }
            }
        } else if (s == EmberArenaKinds.State.FIGHT) {
            clockBase = packet.countdown();
            clockAt = now;
            heldTicks = 0;
            // Each FIGHT packet rebases the stopwatch on the server count, so earlier holds are
            // dropped. A packet that lands during a full stop opens the hold right away instead of
            // waiting for the next clock() call.
            heldFrom = ArenaTimeStopClient.fullStop() ? now : Double.NaN; // opened in a hold
            if (last != EmberArenaKinds.State.FIGHT) {
                fightAt = Util.m_137550_();
                // The trend and the fight cue need a COUNTDOWN before this FIGHT. A FIGHT seen
                // first after joining or after forget() (last is null) gets neither.
                if (last == EmberArenaKinds.State.COUNTDOWN) ArenaTrend.begin();
                if (last == EmberArenaKinds.State.COUNTDOWN) {
                    play(ArenaSounds.FIGHT.get(), 1f, 1f);
                    if (ArenaSeries.active()) ArenaCrowdAudio.horn(false); // a new map begins
                    ArenaCast.fight();
                }
            }
        } else if (s == EmberArenaKinds.State.ENDED) {
            clockBase = packet.countdown();
            clockAt = Double.NaN; // frozen at the summary
            if (last != EmberArenaKinds.State.ENDED) {
                endedAt = Util.m_137550_();
                ArenaSummary.reset();
                play(ArenaSounds.RESULT.get(), 1f, 1f);
                // Only winner values 0 and 1 add the roar. Any other value still gets the result
                // cue.
                if (packet.winner() == 0 || packet.winner() == 1) {
                    ArenaCrowdAudio.roar(0.55f); // a winner took the floor
                }
            }
        } else {
            // EDIT: whatever was on screen leaves.
            ArenaNumbers.clear();
            ArenaFeedView.clear();
            ArenaTimeClient.stop();
        }
        // This is updated only after all branches, so the edge checks above compare against the
        // previous state.
        last = s;
    }

    /** Wipe all broadcast state. */
    static void forget() {
        // Clearing the last state makes the next packet of any state count as an entry.
        last = null;
        ArenaNumbers.clear();
        ArenaFeedView.clear();
        ArenaTimeClient.stop();
        ArenaDirector.stop();
        ArenaReplay.stop();
        ArenaReplay.free();
        ArenaCrowdAudio.stop(); // the crowd mustn't ring on a dead field
    }

    /** One broadcast cue, played as a UI sound. */
    static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    // --------------------------------------------------------------- clock

    /** The world tick + the frame's partial, or 0 when there is no world. */
    static double gameTime(float partialTicks) {
        Minecraft mc = Minecraft.m_91087_();
        // With no world, every timestamp and reading becomes 0, so local countdowns stop moving.
        return mc.f_91073_ == null ? 0 : (double) mc.f_91073_.m_46467_() + partialTicks;
    }

    /** Ticks left on the countdown, counted down locally from the last packet. */
    static double countdownLeft(float partialTicks) {
        double now = gameTime(partialTicks);
        // Example: 170 left received at tick 1000, now 1050.5, gives 119.5. The count holds at 0
        // if packets stop.
        return Math.max(0, countdownLeft - (now - countdownAt));
    }

    /** How far into the opening montage the round is, or -1 when it has passed. */
    static double introAge(float partialTicks) {
        EmberArenaStatePacket s = EmberArenaClient.state;
        // A plain 60-tick countdown has no montage, so it always reports -1.
        if (s == null || s.state() != EmberArenaKinds.State.COUNTDOWN || countdownTotal <= 60) return -1;
        // Example: 170 total with 100 left gives an age of 70.
        double age = countdownTotal - countdownLeft(partialTicks);
        // The montage is over 118 ticks in.
        return age < 118.0 ? age : -1;
    }

    /** Elapsed fight ticks on the server clock, held under a Time Stop. */
    static double clock(float partialTicks) {
        EmberArenaStatePacket s = EmberArenaClient.state;
        if (s == null || s.state() == EmberArenaKinds.State.EDIT
                || s.state() == EmberArenaKinds.State.COUNTDOWN) return 0;
        // A NaN receive time, set on ENDED, freezes the clock at the server's final value.
        if (Double.isNaN(clockAt)) return clockBase;
        double now = gameTime(partialTicks);
        // Fold the stops into a closed total whenever the freeze flips.
        boolean frozen = ArenaTimeStopClient.fullStop();
        // clock() also updates the hold state, so a stop is only noticed when clock() runs. A stop
        // that starts between calls is dated at the first call that sees it.
        if (frozen && Double.isNaN(heldFrom)) heldFrom = now;
        if (!frozen && !Double.isNaN(heldFrom)) {
            heldTicks += Math.max(0, now - heldFrom);
            heldFrom = Double.NaN;
        }
        // The held time includes any hold still open. Example: base 200, rebased at tick 1000, a
        // stop from 1040 to 1060, now 1100 gives held 20 and a clock of 200 + (100 - 20) = 280.
        double held = heldTicks + (Double.isNaN(heldFrom) ? 0 : Math.max(0, now - heldFrom));
        // The clamp keeps the clock from ever reading below the packet's base, even if held time
        // exceeds the elapsed time.
        return clockBase + Math.max(0, now - clockAt - held);
    }

    // ------------------------------------------------------------- network

    /** Route one feed batch to its sub-layers. */
    public static void receive(EmberArenaFeedPacket packet) {
        if (!EmberArenaClient.inArena()) return;
        for (EmberArenaFeedPacket.Event e : packet.events()) {
            switch (e.type()) {
                case HIT -> {
                    ArenaNumbers.add(e.subject(), e.amount(), e.side(), e.skill());
                    ArenaDirector.hit(e.subject(), e.other(), e.amount());
                    ArenaScoreboard.struck(e.subject());
                    // A blow big enough for the current multiplier gets a crowd reaction.
                    if (e.amount() > 60.0f * Math.max(1f, blowMultiplier() / 2f)) {
                        ArenaCrowdAudio.blow();
                    }
                    ArenaCast.hit(e.amount());
                }
                case FALL -> {
                    if (CHECK) LogUtils.getLogger().info("ARENA BROADCAST fall victim={} killer={} side={} skill={} views={}/{}",
                            e.subject(), e.other(), e.side(), e.skill(), view(e.subject()) != null, view(e.other()) != null);
                    ArenaFeedView.fall(e.subject(), e.other(), e.side(), e.skill());
                    ArenaDirector.fall(e.subject(), e.other());
                    // With no view for the victim, for example before spawn, the unit-specific
                    // crowd call is skipped.
                    EmberArenaStatePacket.UnitView fallen = view(e.subject());
                    // A unique unit's fall gets its own crowd reaction, flagged for the king.
                    if (fallen != null && unit(fallen).unique) {
                        ArenaCrowdAudio.fall(unit(fallen) == EmberArenaKinds.Unit.KING);
                    }
                    // The crowd reacts at the fallen body, one block up.
                    Entity body = Minecraft.m_91087_().f_91073_ == null ? null
                            : Minecraft.m_91087_().f_91073_.m_6815_(e.subject());
                    if (body != null) ArenaCrowd.strike(e.side(), body.m_20182_().m_82520_(0.0, 1.0, 0.0));
                    ArenaEchoes.fall(e.subject());
                    ArenaCast.fall(e.subject(), e.other());
                }
                case ART -> {
                    // Counters and clashes ride the same event, told apart by the skill tag.
                    if (e.skill().startsWith("counter:")) {
                        ArenaCrowdAudio.ooh(0.65f);
                        ArenaCast.counter(e.subject(), e.other(), e.skill().substring("counter:".length()));
                    } else if (e.skill().equals("clash")) {
                        ArenaCrowdAudio.ooh(0.5f);
                        ArenaCast.clash(e.subject(), e.other());
                    } else {
                        ArenaDirector.art(e.subject(), e.skill());
                        ArenaCast.art(e.subject(), e.skill());
                    }
                }
                case SLOW -> {
                    ArenaTimeClient.start(e.subject());
                }
                case REPLAY -> {
                    // The replay takes a whole number, so the amount is rounded.
                    ArenaReplay.start(e.subject(), e.other(), Math.round(e.amount()));
                    ArenaCast.replay();
                }
                case HOT -> {
                    if (CHECK) LogUtils.getLogger().info("ARENA BROADCAST best moment {} score {}", e.subject(), e.amount());
                    ArenaReplay.hot(e.subject());
                }
                case SHIELD -> {
                    ArenaScoreboard.shield(e.subject(), e.amount());
                }
                case SPONSOR -> ArenaSponsorFx.receive(e);
                default -> {
                }
            }
        }
    }

    /** The current damage multiplier — 2.0 when unknown. */
    static float blowMultiplier() {
        EmberTournamentPacket series = ArenaSeries.state();
        if (ArenaSeries.active() && series != null) {
            return ArenaSeries.rule(series, series.round()).damage();
        }
        EmberArenaStatePacket s = EmberArenaClient.state;
        return s == null ? 2.0f
                : EmberArenaKinds.INTENSITY[Math.floorMod(s.intensity(), EmberArenaKinds.INTENSITY.length)];
    }

    /** The shared-field view for an entity id, or null off stage / before spawn. */
    static EmberArenaStatePacket.UnitView view(int entityId) {
        EmberArenaStatePacket s = EmberArenaClient.state;
        if (s == null || entityId < 0) return null;
        for (EmberArenaStatePacket.UnitView v : s.units()) {
            if (v.entityId() == entityId) return v;
        }
        return null;
    }

    /** A view's unit ordinal as the enum (wrapped). */
    static EmberArenaKinds.Unit unit(EmberArenaStatePacket.UnitView v) {
        // Out-of-range ordinals wrap the same way instead of throwing.
        return EmberArenaKinds.Unit.values()[Math.floorMod(v.unit(), EmberArenaKinds.Unit.values().length)];
    }

    static EmberArenaKinds.Side side(EmberArenaStatePacket.UnitView v) {
        return EmberArenaKinds.Side.values()[Math.floorMod(v.side(), EmberArenaKinds.Side.values().length)];
    }

    /** The unit's type name, with the roster slot appended when the type is doubled. */
    static Component name(EmberArenaStatePacket.UnitView v) {
        Component base = Component.m_237115_(unit(v).key());
        // Only unique types get a slot number. Other types always show the bare name.
        if (!unit(v).unique) return base;
        // Index the slot the way cast lists do when a type appears twice.
        int index = 0;
        int count = 0;
        for (EmberArenaStatePacket.UnitView o : EmberArenaClient.state.units()) {
            // Slots are counted per side in the order of the state list and start at 1. Example:
            // the second matching unit on that side reads "#2".
            if (o.side() == v.side() && o.unit() == v.unit()) {
                count++;
                // A match by entity id covers a view that is equal to v but is a different object.
                if (o == v || o.entityId() == v.entityId()) index = count;
            }
        }
        int total = (int) EmberArenaClient.state.units().stream()
                .filter(o -> o.side() == v.side() && o.unit() == v.unit()).count();
        // A lone unit of its type keeps the bare name.
        return total > 1 ? Component.m_237119_().m_7220_(base).m_130946_(" #" + index) : base;
    }

    /** The translated side name. */
    static Component sideName(EmberArenaKinds.Side s) {
        return Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.team."
                + s.name().toLowerCase(Locale.ROOT));
    }

    // --------------------------------------------------------------- draw

    /** The overlay entry point. */
    static void render(ForgeGui gui, GuiGraphics graphics, float partialTicks, int width, int height) {
        draw(graphics, width, height);
    }

    /**
     * While the vanilla GUI is hidden, draws the broadcast on its own at the end
     * of each render frame, with a GUI projection set up here.
     */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // This path runs only when all of these hold; otherwise the HUD overlay entry point does
        // the drawing.
        if (event.phase == TickEvent.Phase.END && mc.f_91066_.f_92062_ && mc.f_91080_ == null
                && mc.m_91265_() == null && mc.f_91073_ != null && EmberArenaClient.inArena()) {
            Window window = mc.m_91268_();
            float far = ForgeHooksClient.getGuiFarPlane();
            RenderSystem.clear(256, Minecraft.f_91002_);
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0F,
                    (float) (window.m_85441_() / window.m_85449_()),
                    (float) (window.m_85442_() / window.m_85449_()), 0.0F, 1000.0F, far),
                    VertexSorting.f_276633_);
            PoseStack view = RenderSystem.getModelViewStack();
            // This push is matched by the pop below. The matrix is reapplied after the pop so
            // later rendering gets the prior model-view back.
            view.m_85836_();
            view.m_166856_();
            view.m_85837_(0.0D, 0.0D, 1000.0F - far);
            RenderSystem.applyModelViewMatrix();
            Lighting.m_84931_();
            GuiGraphics graphics = new GuiGraphics(mc, mc.m_91269_().m_110104_());
            draw(graphics, window.m_85445_(), window.m_85446_());
            graphics.m_280262_();
            view.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** The one full frame of broadcast drawing — shared by the HUD overlay and the render-tick path. */
    static void draw(GuiGraphics graphics, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // An open arena screen hides the whole broadcast layer.
        if (!EmberArenaClient.inArena() || mc.f_91080_ instanceof EmberArenaScreen) return;
            EmberArenaStatePacket s = EmberArenaClient.state;
            float partialTicks = mc.m_91296_();

            // The highlight reel and the replay are full-screen broadcasts of
            // their own: while either draws, the normal overlay stands down.
            if (ArenaReel.render(graphics, width, height)
                    || ArenaReplay.render(graphics, width, height)) {
                // Commentary still draws over the reel and the replay before the early return.
                ArenaCommentary.render(graphics, width, height);
                return;
            }

            // Time-Stop + Gaze screen feedback, drawn while the vanilla GUI is hidden.
            if (mc.f_91066_.f_92062_) {
                // The tint and gaze effects draw even when the master switch is off.
                ArenaTimeStopClient.renderTint(null, graphics, partialTicks, width, height);
                ArenaGazeFx.renderScreen(null, graphics, partialTicks, width, height);
            }

            if (!shown) {
                // HUD off: only the calls still draw, during the countdown and the fight.
                if (s.state() == EmberArenaKinds.State.COUNTDOWN
                        || s.state() == EmberArenaKinds.State.FIGHT) {
                    ArenaCalls.render(graphics, width, height, partialTicks);
                }
                return;
            }

            ArenaDirector.renderFrame(graphics, width, height);

            double intro = introAge(partialTicks); // >=0 while the montage plays
            // The result summary and a series takeover cover the field; the bar stays off under them.
            boolean summary = (s.state() == EmberArenaKinds.State.ENDED && ArenaResult.summaryShowing())
                    || ArenaSeries.coversField();
            // The bar returns 104 ticks in, so it shows for the last 14 ticks of the 118-tick
            // montage, under the opener.
            if (s.state() != EmberArenaKinds.State.EDIT && !summary
                    && (intro < 0 || intro > 104.0)) {
                ArenaScoreboard.render(graphics, width, height, partialTicks);
                ArenaSeries.band(graphics, width);
                ArenaFeedView.render(graphics, width, height);
            }

            ArenaCalls.render(graphics, width, height, partialTicks);
            // A series takeover also hides the result card, not just the bar.
            if (s.state() == EmberArenaKinds.State.ENDED && !ArenaSeries.coversField()) {
                ArenaResult.render(graphics, width, height, partialTicks);
            }
            // The opener paints over the HUD.
            if (intro >= 0) ArenaIntro.render(graphics, width, height, intro);
            // The series takeover draws over everything beneath it.
            ArenaSeries.render(graphics, width, height);
            ArenaSponsorFx.render(graphics, width, height);
            // Commentary draws last, so it sits on top of everything.
            ArenaCommentary.render(graphics, width, height);
    }
}
