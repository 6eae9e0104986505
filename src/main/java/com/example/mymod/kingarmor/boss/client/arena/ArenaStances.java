package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.client.ArenaPoses;
import com.example.mymod.networking.EmberArenaStatePacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Stages the poses of the arena's units outside the fight: an entrance
 * pose timed from when each unit was first seen, and a result pose once
 * the match has ended. Roles come from {@link ArenaFigure#role}; the
 * poses themselves live in
 * {@link com.example.mymod.kingarmor.boss.client.ArenaPoses}.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaStances {

    private ArenaStances() {
    }

    /**
     * This maps an entity id to the level time at which the unit was first seen outside a fight.
     */
    private static final Map<Integer, Long> SEEN = new HashMap<>();
    private static EmberArenaKinds.State last;
    private static long endedAt;

    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        final EmberArenaStatePacket s = EmberArenaClient.state;
        // The pose cleanup runs once, on the tick the arena is left, because last is then reset to
        // null.
        if (s == null || mc.f_91073_ == null || !EmberArenaClient.inArena()) {
            if (last != null) {
                ArenaPoses.clearWorld();
                SEEN.clear();
                last = null;
            }
            return;
        }
        // Times here come from the level, not from the millisecond clock ArenaSponsorFx uses.
        final long now = mc.f_91073_.m_46467_();
        final EmberArenaKinds.State state = s.state();
        // The work below happens only on a state change, not every tick.
        if (state != last) {
            // Poses reset when a fight starts, or when an ended match
            // goes back to editing.
            if (state == EmberArenaKinds.State.FIGHT
                    || (state == EmberArenaKinds.State.EDIT
                        && last == EmberArenaKinds.State.ENDED)) {
                ArenaPoses.clearWorld();
            }
            if (state == EmberArenaKinds.State.ENDED) {
                endedAt = now;
            }
            if (state == EmberArenaKinds.State.COUNTDOWN
                    && last == EmberArenaKinds.State.ENDED) {
                // Only ENDED to COUNTDOWN restarts entrances. Other changes keep each unit's
                // first-seen time.
                SEEN.clear();    // after a finished match every unit enters anew
            }
            last = state;
        }
        // In a fight SEEN is cleared every tick, so units seen after a fight enter from zero.
        if (state == EmberArenaKinds.State.FIGHT) {
            SEEN.clear();
            return;
        }
        for (final EmberArenaStatePacket.UnitView v : s.units()) {
            final Entity e = mc.f_91073_.m_6815_(v.entityId());
            if (!(e instanceof LivingEntity) || !e.m_6084_()) {
                continue;
            }
            // floorMod keeps the side at 0 or 1 for any packet value, including negatives.
            final int side = Math.floorMod(v.side(), 2);
            final ArenaPoses.Role role = ArenaFigure.role((LivingEntity) e);
            if (state == EmberArenaKinds.State.ENDED) {
                // The winner is compared with the same 0 or 1 side index.
                final boolean won = s.winner() == side;
                ArenaPoses.stageResult((LivingEntity) e, side, role, won, now - endedAt);
                continue;
            }
            // The first sighting fixes the start, and later ticks pass the time elapsed since
            // then.
            final long seen = SEEN.computeIfAbsent(v.entityId(), id -> now);
            ArenaPoses.stageEntrance((LivingEntity) e, side, role, now - seen);
        }
    }
}
