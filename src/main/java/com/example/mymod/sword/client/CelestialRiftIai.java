package com.example.mymod.sword.client;

import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.networking.CelestialRiftIaiPacket;
import com.example.mymod.sword.CelestialRiftIaiTimeline;
import com.example.mymod.sword.CustomSword;
import com.example.mymod.sword.appearance.CelestialRiftAppearanceResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Every cast of the Celestial Rift sword, as the client sees it.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CelestialRiftIai {

    /** One cut as it lands. */
    public record Cut(Vec3 at, float yaw, float tilt, float length, int index, double landed) {}

    /** One hit, with the cut index the packet carried. */
    public record Hit(Vec3 at, int carried, double when) {}

    /** Everything one cast is drawn from, gathered as the packets arrive. */
    public static final class Cast {
        /** Who cast it. */
        public final int caster;
        /** The cast's identity. Zero until its packet arrives. */
        public long seed;
        /** The local tick clock (level game time, plus the frame fraction) the cast began on. */
        public double start;
        /** The energy committed to the cast. */
        public int energy;
        /**
         * Cut count, ticks between cuts and appearance profile; cuts and interval together fix the
         * sheathe and resolve ticks.
         */
        public int cuts;
        public int interval;
        public int profile;
        public boolean perfect;
        public boolean empowered;
        /** Shown from the release, before any packet; the confirmation replaces it. */
        public boolean predicted;
        /**
         * Where the cast began, which way it faced and how far its cuts reach; a stub cast leaves
         * yaw at 0 and range at 6.
         */
        public Vec3 origin;
        public float yaw;
        public float range;
        /**
         * Cuts and hits in arrival order, each carrying the index its packet gave.
         */
        public final List<Cut> cutList = new ArrayList<>();
        public final List<Hit> hits = new ArrayList<>();
        /** The local tick it resolved on, or NaN. */
        public double resolvedAt = Double.NaN;
        /**
         * Local tick the burst is due on, or NaN until a burst packet arrives; it can stretch how
         * long the cast stays showing.
         */
        public double burstAt = Double.NaN;

        Cast(int caster) {
            this.caster = caster;
        }

        public int sheatheFrom() {
            return CelestialRiftIaiTimeline.sheatheFrom(cuts, interval);
        }

        public int resolveAt() {
            return CelestialRiftIaiTimeline.resolveAt(cuts, interval);
        }

        public double age(double now) {
            return now - start;
        }

        public boolean resolved() {
            return !Double.isNaN(resolvedAt);
        }
    }

    /**
     * The latest cast per caster id. A newer cast replaces the entry, while the older one may stay
     * in SHOWING until it expires.
     */
    private static final Map<Integer, Cast> CASTS = new HashMap<>();
    /** The casts still worth drawing, in the order they began. */
    private static final List<Cast> SHOWING = new ArrayList<>();

    /** A predicted cast this close to its confirmation is the same cast. */
    private static final double SAME_DRAW = 8.0;
    /** How long the cast lingers once it resolves. */
    public static final double AFTERMATH = 24.0;
    /**
     * Ticks after burstAt the cast keeps showing, if that ends later than its normal end.
     */
    public static final double BURST_LIFE = 34.0;

    private CelestialRiftIai() {
    }

    /** The time the renderer and the packet stream share. */
    public static double now(float partial) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level the clock reads 0.
        return level == null ? 0 : level.m_46467_() + partial;
    }

    /** The cast a body is performing, if any. */
    public static Cast active(int entityId, double now) {
        Cast c = CASTS.get(entityId);
        if (c == null) {
            return null;
        }
        // A cast stays in CASTS after its body stops performing it; it is returned only while the
        // choreography is unfinished.
        return CelestialRiftChoreo.iaiFinished(c.age(now), c.resolveAt()) ? null : c;
    }

    public static List<Cast> showing() {
        return SHOWING;
    }

    /// ==================== Packets ====================

    /**
     * Called the frame the local player releases. The cast exists now, so the blade
     * moves now; the confirmation only fills in the rest.
     */
    public static void predictRelease(LivingEntity entity, int held) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player's release is predicted; other bodies wait for the release packet.
        if (entity != mc.f_91074_) {
            return;
        }
        if (!(entity instanceof Player player) || !(player.m_21205_().m_41720_() instanceof CustomSword)) {
            return;
        }
        ItemStack stack = player.m_21205_();
        int energy = CustomSword.getRiftEnergy(stack);
        if (energy <= 0) {
            return;
        }
        boolean flash = ConceptDeconstructionService.active(player, "fantasyweapons:custom_sword", 4);
        // Energy caps at 3 with 4 cuts per point, or at 5 with 5 per point while the concept is
        // active: 3 energy gives 12 cuts, 5 flashed gives 25.
        energy = Math.min(energy, flash ? 5 : 3);

        Cast c = new Cast(entity.m_19879_());
        c.predicted = true;
        c.start = now(mc.m_91296_());
        c.energy = energy;
        c.cuts = energy * (flash ? 5 : 4);
        c.interval = CelestialRiftIaiTimeline.interval(energy);
        c.perfect = CelestialRiftIaiTimeline.perfect(held);
        c.profile = CelestialRiftAppearanceResolver.visualProfile(stack);
        c.origin = entity.m_20182_();
        c.yaw = entity.m_146908_();
        // Range grows by 2 per energy from 3.5, so energy 3 reaches 9.5.
        c.range = (float) (3.5 + energy * 2.0);
        // The prediction has seed 0 and replaces any earlier cast of this player in CASTS.
        put(c);
        CelestialRiftIaiFx.released(c, entity);
    }

    public static void receive(CelestialRiftIaiPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        double now = now(mc.m_91296_());
        Cast c = CASTS.get(packet.caster());

        switch (packet.kind()) {
            case 0 -> {
                // A predicted cast and its confirmation are the same cast; the
                // prediction has no seed to match against.
                boolean same = c != null && c.predicted && now - c.start <= SAME_DRAW && !c.resolved();
                // Outside the SAME_DRAW window, or once the earlier cast has resolved, a fresh
                // cast starts at the packet's arrival time.
                if (!same) {
                    c = new Cast(packet.caster());
                    c.start = now;
                    put(c);
                }
                c.predicted = false;
                c.seed = packet.seed();
                c.energy = packet.energy();
                c.cuts = packet.cuts();
                // Interval is kept at least 1, so this packet never hands the timeline a zero
                // spacing.
                c.interval = Math.max(1, packet.interval());
                c.perfect = packet.perfect();
                c.empowered = packet.empowered();
                c.profile = packet.profile();
                c.origin = new Vec3(packet.x(), packet.y(), packet.z());
                c.yaw = packet.yaw();
                c.range = packet.range();
                // A confirmed prediction already played its release effects in predictRelease;
                // playing them here would double them.
                if (!same) {
                    CelestialRiftIaiFx.released(c, mc.f_91073_.m_6815_(packet.caster()));
                }
            }
            case 1 -> {
                // A predicted cast still has seed 0, so its cuts are taken without a seed match.
                if (c == null || (c.seed != packet.seed() && !c.predicted)) {
                    // A cut of a cast whose release was never received. Build the
                    // cast from what the cut packet itself says.
                    c = stub(packet, now);
                }
                Cut cut = new Cut(new Vec3(packet.x(), packet.y(), packet.z()), packet.yaw(),
                        packet.tilt(), packet.length(), packet.index(), now);
                c.cutList.add(cut);
                CelestialRiftIaiFx.cutFell(c, cut);
            }
            case 2 -> {
                // Resolve, hit and burst packets need the current cast's seed; unlike cuts, they
                // never build a stub.
                if (c == null || c.seed != packet.seed()) {
                    return;
                }
                c.resolvedAt = now;
                CelestialRiftIaiFx.resolved(c);
            }
            case 3 -> {
                if (c == null || c.seed != packet.seed()) {
                    return;
                }
                Hit hit = new Hit(new Vec3(packet.x(), packet.y(), packet.z()), packet.index(), now);
                c.hits.add(hit);
                CelestialRiftIaiFx.hit(c, hit);
            }
            case 4 -> {
                // The cast was refused: stop the local player's use of the sword.
                if (mc.f_91074_ != null && mc.f_91074_.m_19879_() == packet.caster()) {
                    if (mc.f_91074_.m_6117_() && mc.f_91074_.m_21211_().m_41720_() instanceof CustomSword) {
                        mc.f_91074_.m_5810_();
                    }
                    // A refused cast may leave a predicted ghost; drop it.
                    if (c != null && c.predicted) {
                        CASTS.remove(packet.caster());
                        SHOWING.remove(c);
                    }
                }
            }
            case 5 -> {
                if (c == null || c.seed != packet.seed()) {
                    return;
                }
                // Here the index field carries a delay in ticks, not a cut index.
                c.burstAt = now + packet.index();
            }
            default -> {
            }
        }
    }

    private static Cast stub(CelestialRiftIaiPacket packet, double now) {
        Cast c = new Cast(packet.caster());
        c.seed = packet.seed();
        // At least one cut is kept, so the resolve tick is taken from a positive count.
        c.cuts = Math.max(1, packet.cuts());
        c.interval = 1;
        c.energy = packet.energy();
        c.profile = packet.profile();
        c.perfect = packet.perfect();
        // Interval 1 is assumed, and start is set back by this cut's time so its index lines up
        // with now.
        c.start = now - CelestialRiftIaiTimeline.cutAt(packet.index(), 1);
        c.origin = new Vec3(packet.x(), packet.y(), packet.z());
        // A cut packet carries no range or facing, so range is fixed at 6 and yaw left at 0.
        c.range = 6;
        put(c);
        return c;
    }

    private static void put(Cast c) {
        // The map entry is replaced but SHOWING always grows, so one caster can have several casts
        // showing at once.
        CASTS.put(c.caster, c);
        SHOWING.add(c);
    }

    /// ==================== Upkeep ====================

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Expiry runs once per tick, in the end phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // Without a level every cast is dropped; their start ticks belong to that level's
            // clock.
            CASTS.clear();
            SHOWING.clear();
            return;
        }
        // Whole ticks here, without the frame fraction.
        double now = mc.f_91073_.m_46467_();
        Iterator<Cast> it = SHOWING.iterator();
        while (it.hasNext()) {
            Cast c = it.next();
            // An unresolved cast goes 40 ticks after it should have resolved; a resolved one
            // AFTERMATH ticks after it did.
            double end = c.resolved() ? c.resolvedAt + AFTERMATH : c.start + c.resolveAt() + 40;
            if (!Double.isNaN(c.burstAt)) {
                end = Math.max(end, c.burstAt + BURST_LIFE);
            }
            if (now > end) {
                it.remove();
            }
        }
        // A cast leaves CASTS only once it has left SHOWING and is 90 ticks past its resolve tick,
        // so late packets can still find it by seed until then.
        CASTS.values().removeIf(c -> !SHOWING.contains(c) && now - c.start > c.resolveAt() + 90);
    }
}
