package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.DungeonMeteorFallAbility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The war council of a king's legion leaders: it keeps one shared focus (the last foe a Huguan
 * leader exposed), paces their great arts so two never open at once, and keeps the ground a
 * running art has claimed clear of the others. Each leader also has a temperament (patience and
 * lean toward the charge) read from its id, so leaders differ but stay the same.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionWarCouncil {
    /** After a leader opens an art, the next may open this long after (plus jitter). */
    static final long OPEN_GAP = 80L;
    static final long FOCUS_TICKS = 200L;
    /** Foes with at least this much health are great quarry. */
    static final float GREAT_HEALTH = 100.0F;

    private record Claim(UUID leaderId, Vec3 at, double radius, long until) {}

    private static final class Council {
        long nextOpen;
        UUID focusId;
        long focusUntil;
        final List<Claim> claims = new ArrayList<>();
    }

    private static final Map<UUID, Council> COUNCILS = new HashMap<>();

    private LegionWarCouncil() {}

    /** Councils keep the stopped world's game times: the next world starts without them. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        COUNCILS.clear();
    }

    private static Council council(UUID owner) {
        return COUNCILS.computeIfAbsent(owner, id -> new Council());
    }

    /** The king a leader serves, or null. */
    public static UUID ownerOf(Skeleton leader) {
        return LegionRelations.ownerId(leader).orElse(null);
    }

    /** Whether this tick is the leader's beat: leaders act every period ticks, each on its own offset. */
    public static boolean onBeat(Skeleton leader, long tick, int period) {
        return Math.floorMod(tick + (leader.m_20148_().hashCode() & 0x7FFF), period) == 0;
    }

    /** 0..1: how long a leader waits before its first arts. */
    public static double patience(Skeleton leader) {
        return (leader.m_20148_().getLeastSignificantBits() & 0xFFFF) / 65535.0;
    }

    /** 0..1: how much a leader favours the cavalry charge over the meteor. */
    public static double charge(Skeleton leader) {
        return (leader.m_20148_().getMostSignificantBits() & 0xFFFF) / 65535.0;
    }

    /** A leader not busy with a mounted ultimate. */
    public static boolean free(Skeleton leader) {
        return !IronCavalryHandler.isActive(leader) && !DungeonMeteorFallAbility.isActive(leader) && !leader.m_20159_();
    }

    /** No other leader of this owner is riding a charge. */
    public static boolean riderFree(UUID owner) {
        for (Skeleton leader : com.example.mymod.kingarmor.KingGuardTracker.ownedLeaders(owner)) {
            if (IronCavalryHandler.isActive(leader)) return false;
        }
        return true;
    }

    /** A leader's iron cavalry charge at a target, for its owner. */
    public static boolean charge(UUID owner, ServerLevel level, Skeleton leader, LivingEntity target) {
        return leader.m_9236_() == level && IronCavalryHandler.tryStartLegion(owner, leader, target);
    }

    public static boolean mayOpen(UUID owner, long now) {
        return now >= council(owner).nextOpen;
    }

    public static void opened(UUID owner, long now, RandomSource random) {
        council(owner).nextOpen = now + jitter(random, OPEN_GAP);
    }

    /** The base plus or minus a fifth, at random. */
    public static long jitter(RandomSource random, long base) {
        long spread = Math.max(1L, base / 5L);
        return base - spread + random.m_188503_((int) (2 * spread + 1));
    }

    /** Foes worth a great art: the New King, champions, and anything with a lot of health. */
    public static boolean great(LivingEntity target) {
        return target instanceof NewKingBossEntity
                || target instanceof OldKingdomLegionEntity legion && legion.isChampion()
                || target.m_21233_() >= GREAT_HEALTH;
    }

    /** A Huguan leader exposed this foe: it becomes the council's focus for a while. */
    public static void expose(UUID owner, LivingEntity target, long now) {
        Council council = council(owner);
        council.focusId = target.m_20148_();
        council.focusUntil = now + FOCUS_TICKS;
    }

    /** The council's focus, while it lives and the focus lasts; null otherwise. */
    public static LivingEntity focus(UUID owner, ServerLevel level, long now) {
        Council council = COUNCILS.get(owner);
        if (council == null || council.focusId == null || now > council.focusUntil) return null;
        Entity entity = level.m_8791_(council.focusId);
        return entity instanceof LivingEntity living && living.m_6084_() ? living : null;
    }

    /** Claims the ground around a point for a leader's art until the given tick. */
    public static void claim(UUID owner, UUID leaderId, Vec3 at, double radius, long until) {
        Council council = council(owner);
        council.claims.removeIf(claim -> claim.leaderId().equals(leaderId));
        council.claims.add(new Claim(leaderId, at, radius, until));
    }

    /** An art will land here in some ticks: its ground is claimed until then. */
    public static void warn(UUID owner, ServerLevel level, UUID actorId, Vec3 at, double radius, int inTicks) {
        claim(owner, actorId, at, radius, level.m_46467_() + Math.max(1, inTicks));
    }

    /** The art landed: its claim is released. */
    public static void landed(UUID owner, ServerLevel level, UUID actorId, Vec3 at, double radius) {
        Council council = COUNCILS.get(owner);
        if (council != null) council.claims.removeIf(claim -> claim.leaderId().equals(actorId));
    }

    /** Whether the ground round a target is free of another leader's running art. */
    public static boolean openGround(UUID owner, UUID leaderId, LivingEntity target, long now) {
        Council council = COUNCILS.get(owner);
        if (council == null) return true;
        council.claims.removeIf(claim -> now > claim.until());
        for (Claim claim : council.claims) {
            if (!claim.leaderId().equals(leaderId)
                    && claim.at().m_82557_(target.m_20182_()) <= (claim.radius() + 3.0) * (claim.radius() + 3.0)) return false;
        }
        return true;
    }

    /** A leader standing inside ground another leader's art has claimed waits it out. */
    public static boolean standingBy(Skeleton leader, long now) {
        UUID owner = ownerOf(leader);
        Council council = owner == null ? null : COUNCILS.get(owner);
        if (council == null) return false;
        for (Claim claim : council.claims) {
            if (now <= claim.until() && !claim.leaderId().equals(leader.m_20148_())
                    && claim.at().m_82557_(leader.m_20182_()) <= claim.radius() * claim.radius()) return true;
        }
        return false;
    }
}
