/*
 * Turns sponsor-god events from the arena feed into client-side show effects: a named banner, the
 * Father's spear with its camera path, the Mother's roots and the Perfect's fire worn by a unit.
 * receive() decodes each event into shared static state (banner, spear, roots window, glow list)
 * and calls the other arena client classes that react to the same god. onClientTick then spawns
 * particles from that state each tick, render() paints the banner on the HUD and shot() builds
 * camera positions from the spear. All of it is cleared through forget() once the arena stops
 * showing or the world is gone.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.ArenaSponsorShow;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaFeedPacket;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.trident.ThunderTridentImpactRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client effects for the arena's sponsor gods: the banner naming the
 * called god, the Father's spear and its camera shots, the Mother's
 * roots and the Perfect's fire worn by its bearer.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaSponsorFx {

    /**
     * Private constructor, so the class is used only through its static members.
     */
    private ArenaSponsorFx() {
    }

    /**
     * One shared random source for every particle spread and every one-in-N chance below.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /** The called god's banner, shown for a few seconds. */
    private static Banner banner;

    /**
     * The spear currently in flight; shot() clears it after it lands, a gaze meeting takes it
     * over, and forget() drops it.
     */
    private static Spear spear;
    /**
     * Clock time in milliseconds until the Mother's roots end; -1 means no roots, and any past
     * value acts the same way.
     */
    private static long rootsUntil = -1L;
    private static EmberArenaKinds.Side rootsSide;
    /**
     * Entity ids with a particle kind and an expiry time; the tick loop drops expired entries
     * before drawing.
     */
    private static final List<Glow> GLOWS = new ArrayList<>();

    /**
     * Gates receive, render and the tick loop alike, so nothing here runs outside an active arena
     * series.
     */
    static boolean showing() {
        return ArenaSeries.active();
    }

    static void receive(final EmberArenaFeedPacket.Event event) {
        if (!showing()) {
            return;
        }
        // The amount is rounded and wrapped into the sponsor table with floorMod, so any value
        // picks a god. With the four sponsors, 5.2 rounds to 5 and picks index 1, and -1 picks
        // index 3.
        final int raw = java.lang.Math.floorMod(Math.round(event.amount()),
                EmberArenaKinds.Sponsor.values().length);
        final EmberArenaKinds.Sponsor god = EmberArenaKinds.Sponsor.values()[raw];
        // Only 1 means the right side; 0 and any other value fall to the left.
        final EmberArenaKinds.Side side =
                event.side() == 1 ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT;
        final Minecraft mc = Minecraft.m_91087_();
        // A negative subject id, or a missing world, leaves the subject null, and every branch
        // below checks for that before using it.
        final Entity about = event.subject() >= 0 && mc.f_91073_ != null
                ? mc.f_91073_.m_6815_(event.subject()) : null;
        final long now = Util.m_137550_();
        god.name().toLowerCase(Locale.ROOT);

        // The event's other field selects the phase (called, landed, end, strike and the three
        // gaze steps); unknown values do nothing.
        switch (event.other()) {
            case 0 -> { // CALLED
                banner = new Banner(side, god, now);
                ArenaTrend.god(side, god);
                ArenaDirector.god(god, about);
                ArenaCoaches.sponsor(side);
                ArenaCrowdAudio.gasp();
                ArenaCast.sponsor(side, god, about);
                if (ArenaAscendant.present()) {
                    ArenaAscendant.godCalled(god);
                    ArenaCast.ascendantHides();
                }
                switch (god) {
                    case FATHER -> {
                        // Without a subject, the spear aims at the middle of the venue.
                        final Vec3 mark = about != null
                                ? about.m_20182_() : ArenaVenue.middle();
                        final UUID cast = UUID.randomUUID();
                        final Vec3 origin = ArenaSponsorShow.origin(mark);
                        // The judgment effect reaches 30 blocks past the distance from origin to
                        // mark.
                        GrandJudgmentClientState.start(cast, origin,
                                ArenaSponsorShow.direction(mark), mark,
                                origin.m_82554_(mark) + 30);
                        // The landing value is kept in 50 ms steps; shot() compares elapsed steps
                        // with it.
                        spear = new Spear(cast, mark, now, ArenaSponsorShow.landing(mark));
                        // Multiplying by 50 turns the landing time from 50 ms steps into
                        // milliseconds for the crowd's look.
                        ArenaCrowd.look(ArenaSponsorShow.thrower(mark),
                                ArenaSponsorShow.landing(mark) * 50L);
                    }
                    case MOTHER -> {
                        // Roots last ten seconds from now unless an END event for the Mother cuts
                        // them short.
                        rootsUntil = now + 10_000L;
                        rootsSide = side;
                        ArenaBroadcast.play(SoundEvents.f_144206_, 0.6F, 1.0F);
                        ArenaGodFx.mother(side);
                    }
                    case WATCHER -> ArenaGazeFx.begin(side);
                    case PERFECT -> {
                        if (about != null) {
                            // Kind 2 marks the Perfect's fire; it is worn for ten seconds unless
                            // an END or STRIKE event replaces it.
                            GLOWS.add(new Glow(about.m_19879_(), 2, now + 10_000L));
                        }
                        ArenaBroadcast.play(SoundEvents.f_11874_, 0.5F, 0.6F);
                        ArenaBroadcast.play(SoundEvents.f_11739_, 0.45F, 1.6F);
                        ArenaGodFx.ash(about);
                    }
                    default -> { }
                }
            }
            case 1 -> { // LANDED
                // A landing with no stored spear does nothing. The spear is kept here, so the
                // camera can hold on the impact until shot() expires it.
                if (god == EmberArenaKinds.Sponsor.FATHER && spear != null) {
                    final Vec3 dir = ArenaSponsorShow.direction(spear.mark);
                    GrandJudgmentClientState.end(spear.cast, spear.mark, dir, true);
                    ThunderTridentImpactRenderer.start(spear.mark, dir);
                    ArenaCrowdAudio.roar(0.8F);
                    ArenaCast.landed(side);
                }
            }
            case 2 -> { // END
                if (god == EmberArenaKinds.Sponsor.MOTHER) {
                    rootsUntil = -1L;
                    ArenaGodFx.motherGone();
                }
                if (god == EmberArenaKinds.Sponsor.PERFECT) {
                    // Removes every kind-2 glow, whoever wears it.
                    GLOWS.removeIf(g -> g.kind == 2);
                    ArenaGodFx.ashGone();
                    // The burnt line is cast only when the subject is a living entity that is no
                    // longer alive.
                    if (about instanceof final LivingEntity dead && !dead.m_6084_()) {
                        ArenaCast.burnt(about);
                    }
                }
            }
            case 3 -> { // STRIKE
                if (god == EmberArenaKinds.Sponsor.PERFECT && about != null) {
                    // The previous bearer, read before the fire moves on.
                    final Entity fallen = ArenaGodFx.ashBearer();
                    // Clearing before adding leaves exactly one kind-2 glow in the list, on the
                    // new bearer.
                    GLOWS.removeIf(g -> g.kind == 2);
                    GLOWS.add(new Glow(about.m_19879_(), 2, now + 10_000L));
                    ArenaGodFx.ashPasses(about);
                    ArenaCrowdAudio.gasp();
                    ArenaCast.ashPasses(side, fallen, about);
                }
                if (god == EmberArenaKinds.Sponsor.MOTHER && about != null) {
                    ArenaGodFx.torn(about.m_19879_());
                    for (int i = 0; i < 30; i++) {
                        // Thirty block particles burst from just above the subject's feet, each
                        // rising at 0.3 and spreading up to 0.3 sideways on each axis.
                        mc.f_91073_.m_7106_(
                                new BlockParticleOption(
                                        ParticleTypes.f_123794_,
                                        Blocks.f_220833_.m_49966_()),
                                about.m_20185_(), about.m_20186_() + 0.3, about.m_20189_(),
                                (RANDOM.m_188500_() - 0.5) * 0.6, 0.3,
                                (RANDOM.m_188500_() - 0.5) * 0.6);
                    }
                    ArenaCast.stomped();
                }
            }
            case 4 -> { // GAZE FALLS
                if (god == EmberArenaKinds.Sponsor.WATCHER) {
                    ArenaGazeFx.fall(side);
                    // Holds the side opposite the one that called the Watcher, for 7.5 seconds.
                    ArenaTimeStopClient.hold(side.other().ordinal(), 7_500L);
                    ArenaCast.gazeFalls(side);
                }
            }
            case 5 -> { // GAZE MEETS
                if (god == EmberArenaKinds.Sponsor.WATCHER) {
                    // The spear is handed to the gaze and cleared, so shot() stops following it;
                    // without a spear the gaze receives null cast and mark.
                    final Spear taken = spear;
                    spear = null;
                    ArenaGazeFx.meet(side, taken == null ? null : taken.cast,
                            taken == null ? null : taken.mark);
                    // Passes -1 instead of a side index, for nine seconds.
                    ArenaTimeStopClient.hold(-1, 9_000L);
                    ArenaCast.gazeMeets(side);
                }
            }
            case 6 -> { // GAZE WEAKENS
                if (god == EmberArenaKinds.Sponsor.WATCHER) {
                    ArenaCast.gazeWeakens(side);
                }
            }
            default -> { }
        }
    }

    /** True while the mother's roots, called by this side, are active. */
    static boolean rootsOf(final EmberArenaKinds.Side side) {
        // Both checks are needed: the roots must belong to this side and must not have expired
        // yet.
        return rootsSide == side && rootsUntil > Util.m_137550_();
    }

    /**
     * rootsSide is kept, but rootsUntil of -1 makes rootsOf false for every side.
     */
    static void forget() {
        banner = null;
        spear = null;
        ArenaGazeFx.forget();
        ArenaGodFx.forget();
        rootsUntil = -1L;
        GLOWS.clear();
    }

    /** A camera shot for whichever god has something to point at right
     *  now: the gaze first, then the falling spear; null when there is
     *  nothing to show. */
    static net.minecraft.world.phys.Vec3[] shot() {
        // A gaze shot, when there is one, wins over the spear.
        final net.minecraft.world.phys.Vec3[] gaze = ArenaGazeFx.shot();
        if (gaze != null) {
            return gaze;
        }
        if (spear != null && showing()) {
            // Elapsed time in 50 ms steps: 3,500 ms after the call gives t = 70.
            final double t = (Util.m_137550_() - spear.at) / 50.0;
            // Fifty steps after landing the spear is dropped and the shot ends.
            if (t > spear.lands + 50) {
                spear = null;
                return null;
            }
            final Vec3 mark = spear.mark;
            final Vec3 thrower = ArenaSponsorShow.thrower(mark);
            // The first 70 steps: a camera offset from the mark at (6, 2.5, 22), aimed 40 blocks
            // along the line toward the thrower.
            if (t < 70) {
                final net.minecraft.world.phys.Vec3 cam = mark.m_82520_(6, 2.5, 22);
                return new net.minecraft.world.phys.Vec3[] {
                        cam, cam.m_82549_(thrower.m_82546_(cam).m_82541_().m_82490_(40)) };
            }
            // Until four steps after landing, a second camera's aim slides from the thrower toward
            // two blocks above the mark. k runs from 0 at t = 70 and is squared, so the aim starts
            // slowly. With lands = 100, t = 87 gives k = 17/34 = 0.5 and a blend of 0.25.
            if (t < spear.lands + 4) {
                final net.minecraft.world.phys.Vec3 cam = mark.m_82520_(30, 9, -38);
                final double k = Mth.m_14008_(
                        (t - 80 + 10) / (spear.lands - 80 + 14), 0, 1);
                return new net.minecraft.world.phys.Vec3[] {
                        cam,
                        cam.m_82549_(thrower.m_82546_(cam).m_82541_().m_82490_(40))
                                .m_165921_(mark.m_82520_(0, 2, 0), k * k) };
            }
            // After the landing window, a wide shot from high and far back, aimed four blocks
            // above the mark.
            return new net.minecraft.world.phys.Vec3[] {
                    mark.m_82520_(42, 26, -58), mark.m_82520_(0, 4, 0) };
        }
        return null;
    }

    /** Particles for every live glow and, while they last, the mother's
     *  roots around each unit. */
    private static void emberParticles(final Minecraft mc, final long now) {
        // Expired glows are removed before drawing, so the loop never draws past a glow's end
        // time.
        GLOWS.removeIf(g -> now > g.until);
        for (final Glow g : GLOWS) {
            final Entity e = mc.f_91073_.m_6815_(g.entity);
            // A missing or dead wearer is skipped, but its glow stays until it expires.
            if (!(e instanceof LivingEntity) || !e.m_6084_()) {
                continue;
            }
            final double h = e.m_20206_();
            switch (g.kind) {
                // Per tick: six motes in a 2.2-block square, 1.5 to 2.5 blocks above the head,
                // drifting down, and two in a 0.9-block square rising along the body.
                case 2 -> {
                    // Falling motes above the head, a few rising along the body.
                    for (int i = 0; i < 6; i++) {
                        mc.f_91073_.m_7106_(
                                ParticleTypes.f_123790_,
                                e.m_20185_() + (RANDOM.m_188500_() - 0.5) * 2.2,
                                e.m_20186_() + h + 1.5 + RANDOM.m_188500_(),
                                e.m_20189_() + (RANDOM.m_188500_() - 0.5) * 2.2,
                                0, -0.05, 0);
                    }
                    for (int i = 0; i < 2; i++) {
                        mc.f_91073_.m_7106_(
                                ParticleTypes.f_123810_,
                                e.m_20185_() + (RANDOM.m_188500_() - 0.5) * 0.9,
                                e.m_20186_() + RANDOM.m_188500_() * h,
                                e.m_20189_() + (RANDOM.m_188500_() - 0.5) * 0.9,
                                0, 0.03, 0);
                    }
                }
                // Kind 1 draws one particle per tick somewhere on the body, rising at 0.15.
                case 1 -> mc.f_91073_.m_7106_(
                        ParticleTypes.f_123767_,
                        e.m_20185_() + (RANDOM.m_188500_() - 0.5),
                        e.m_20186_() + RANDOM.m_188500_() * h,
                        e.m_20189_() + (RANDOM.m_188500_() - 0.5),
                        0, 0.15, 0);
                // Kind 0 draws three slow particles per tick on the body, plus a one-in-three
                // chance of one falling from above the head.
                case 0 -> {
                    for (int i = 0; i < 3; i++) {
                        mc.f_91073_.m_7106_(
                                ParticleTypes.f_123789_,
                                e.m_20185_() + (RANDOM.m_188500_() - 0.5) * 1.2,
                                e.m_20186_() + RANDOM.m_188500_() * h,
                                e.m_20189_() + (RANDOM.m_188500_() - 0.5) * 1.2,
                                0, 0.02, 0);
                    }
                    if (RANDOM.m_188503_(3) == 0) {
                        mc.f_91073_.m_7106_(
                                ParticleTypes.f_123809_,
                                e.m_20185_(), e.m_20186_() + h + 0.4, e.m_20189_(),
                                (RANDOM.m_188500_() - 0.5) * 2.0, -0.6,
                                (RANDOM.m_188500_() - 0.5) * 2.0);
                    }
                }
                default -> { }
            }
        }
        // The mother's roots: the other side is held, her own side blossoms.
        if (rootsUntil > now && rootsSide != null && EmberArenaClient.state != null) {
            for (final EmberArenaStatePacket.UnitView v : EmberArenaClient.state.units()) {
                final Entity e = mc.f_91073_.m_6815_(v.entityId());
                if (!(e instanceof LivingEntity) || !e.m_6084_()) {
                    continue;
                }
                final boolean foe = v.side() != rootsSide.ordinal();
                if (foe) {
                    for (int i = 0; i < 2; i++) {
                        // Two block particles per foe per tick on a ring of radius 0.5 to 1 block
                        // around the unit.
                        final double a = RANDOM.m_188500_() * Math.PI * 2;
                        final double r = 0.5 + RANDOM.m_188500_() * 0.5;
                        mc.f_91073_.m_7106_(
                                new BlockParticleOption(
                                        ParticleTypes.f_123794_,
                                        Blocks.f_220833_.m_49966_()),
                                e.m_20185_() + Math.cos(a) * r,
                                e.m_20186_() + RANDOM.m_188500_() * 1.2,
                                e.m_20189_() + Math.sin(a) * r,
                                0, 0.05, 0);
                    }
                    // A further particle at the feet, with a one-in-four chance each tick.
                    if (RANDOM.m_188503_(4) == 0) {
                        mc.f_91073_.m_7106_(
                                ParticleTypes.f_175833_,
                                e.m_20185_(), e.m_20186_() + 0.2, e.m_20189_(), 0, 0, 0);
                    }
                } else if (RANDOM.m_188503_(3) == 0) {
                    mc.f_91073_.m_7106_(
                            ParticleTypes.f_123748_,
                            e.m_20185_() + (RANDOM.m_188500_() - 0.5),
                            e.m_20186_() + RANDOM.m_188500_() * 2,
                            e.m_20189_() + (RANDOM.m_188500_() - 0.5),
                            0, 0.05, 0);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event) {
        // Only the END phase is used, so the work runs once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        // Leaving the arena or losing the world clears state once; later ticks find it empty and
        // skip the call.
        if (!showing() || mc.f_91073_ == null) {
            if (banner != null || spear != null || !GLOWS.isEmpty()) {
                forget();
            }
            return;
        }
        // No particles while the game is paused.
        if (mc.m_91104_()) {
            return;
        }
        final long now = Util.m_137550_();
        emberParticles(mc, now);
    }

    /**
     * The time is in milliseconds; render() measures the banner's age from it.
     */
    private record Banner(EmberArenaKinds.Side side, EmberArenaKinds.Sponsor god, long at) {
    }

    /**
     * at is a clock time in milliseconds, while lands is in 50 ms steps.
     */
    private record Spear(UUID cast, Vec3 mark, long at, int lands) {
    }

    /** A particle effect worn by an entity until a given time; kind 2 is
     *  the Perfect's fire. */
    private record Glow(int entity, int kind, long until) {
    }

    // --- painting ---

    static void render(final GuiGraphics g, final int width, final int height) {
        // Each frame the banner's age is checked, and it is cleared here after 3.2 seconds.
        if (!showing()) {
            return;
        }
        final long now = Util.m_137550_();

        if (banner == null) {
            return;
        }
        final long age = now - banner.at;
        if (age > 3_200) {
            banner = null;
            return;
        }
        // Fades and slides in from its own edge, holds, then fades out.
        final float a = ease(age / 260F) * (age > 2_700
                ? Mth.m_14036_((3_200 - age) / 500F, 0F, 1F) : 1F);
        final boolean left = banner.side == EmberArenaKinds.Side.LEFT;
        final Component name = Component.m_237110_(
                "gui.fantasyweapons.ember_arena.sponsor.called",
                Component.m_237115_(banner.god.key()));
        final Component word = Component.m_237115_(
                "gui.fantasyweapons.ember_arena.sponsor.word."
                        + banner.god.name().toLowerCase(Locale.ROOT));
        final Component who = Component.m_237110_(
                "gui.fantasyweapons.ember_arena.sponsor.for",
                ArenaBroadcast.sideName(banner.side));

        // Text scale follows screen height and is clamped: 315 px gives 1.5, and anything at or
        // below 273 px stays at 1.3.
        final float big = Mth.m_14036_(height / 210F, 1.3F, 2.0F);
        // The banner is as wide as its widest line at that line's scale, plus 34 px of padding.
        final float w = Math.max(ArenaInk.width(name, big),
                Math.max(ArenaInk.width(word, 0.8F), ArenaInk.width(who, 0.7F))) + 34F;
        final float h = big * 9F + 26F;
        final float margin = Math.max(10F, width * 0.03F);
        // The banner starts 40 px further out toward its own edge and eases into place over 320
        // ms.
        final float slide = (1F - ease(age / 320F)) * 40F;
        final float x0 = left ? margin - slide : width - margin - w + slide;
        final float x1 = x0 + w;
        // The banner's top edge sits at 60% of the screen height.
        final float y = height * 0.60F;
        final int ink = godInk(banner.god);

        // Fill fading toward the centre, a bright strip on the outer
        // edge and a rim gradient along the bottom.
        var p = HudPainter.begin(g, false);
        // The fill is darkest (0.9 of alpha) at the outer edge and fades to clear toward the
        // centre.
        if (left) {
            p.rectH(x0, y, x1, y + h, 0x1A140A, 0.90F * a, 0x0D0B0A, 0F);
        } else {
            p.rectH(x0, y, x1, y + h, 0x0D0B0A, 0F, 0x1A140A, 0.90F * a);
        }
        // A two-pixel strip in the god's colour on the outer edge.
        p.rect(left ? x0 : x1 - 2, y, left ? x0 + 2 : x1, y + h, ink, a);
        if (left) {
            p.rectH(x0, y + h - 1, x1, y + h, ink, a, ink, 0F);
        } else {
            p.rectH(x0, y + h - 1, x1, y + h, ink, 0F, ink, a);
        }
        p.end();

        // The entrance: a glow that fades over 600 ms.
        p = HudPainter.begin(g, true);
        // The flash falls from 1 to 0 over 600 ms, shrinking the glow's width from 60 to 30.
        final float flash = 1F - Mth.m_14036_(age / 600F, 0F, 1F);
        p.glow(left ? x0 + 6 : x1 - 6, y + h / 2F, 30F + 30F * flash, h * 0.6F, ink,
                0.15F * a + 0.35F * flash, 0F);
        p.end();

        // -1 aligns text from the left edge, 1 from the right.
        final int align = left ? -1 : 1;
        final float tx = left ? x0 + 12 : x1 - 12;
        ArenaInk.outlined(g, name, tx, y + 5, big, ink, 0x120A06, a, align);
        ArenaInk.text(g, word, tx, y + 8 + big * 9F, 0.8F, 0xF1E6D2, a, align, true);
        ArenaInk.text(g, who, tx, y + 17 + big * 9F, 0.7F, ArenaInk.bright(banner.side), a, align, true);
    }

    /**
     * The switch covers every sponsor with no default, so each god has a colour.
     */
    static int godInk(final EmberArenaKinds.Sponsor god) {
        return switch (god) {
            case FATHER -> 0xF2C66A;   // gold
            case WATCHER -> 0xE5413A;  // red
            case MOTHER -> 0x8FD07A;   // green
            case PERFECT -> 0xF4F1EA;  // pale white
        };
    }

    /**
     * Cubic ease-out clamped to 0..1: 0.5 gives 1 - 0.125 = 0.875.
     */
    private static float ease(final float x) {
        final float c = Mth.m_14036_(x, 0F, 1F);
        return 1F - (1F - c) * (1F - c) * (1F - c);
    }

    /**
     * Returns an empty immutable map.
     */
    static Map<String, String> none() {
        return Map.of();
    }
}
