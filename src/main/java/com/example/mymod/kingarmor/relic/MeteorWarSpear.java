package com.example.mymod.kingarmor.relic;

import com.example.mymod.networking.MeteorVfxPacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The war spear of the mounted meteor cast as the clients see it: each beat of the cast is a
 * cue, and a thrown spear flies, sticks in the ground and drags its victims in until discarded.
 */
public final class MeteorWarSpear {
    static final double RANGE = 160.0;

    private final ServerLevel level;
    private final Entity horse;
    private Vec3 at;
    private boolean removed;

    /** Throws the spear: it flies from the release point to the impact point over the ticks. */
    public MeteorWarSpear(ServerLevel level, Entity horse, Vec3 release, Vec3 impact, int flightTicks) {
        this.level = level;
        this.horse = horse;
        this.at = release;
        send(level, horse, MeteorVfxPacket.Phase.THROW, release, impact, 0.0F, flightTicks);
    }

    /** Sends one beat of the cast to the clients around the horse. */
    public static void cue(ServerLevel level, Entity horse, MeteorVfxPacket.Phase phase, Vec3 at, float radius) {
        send(level, horse, phase, at, at, radius, 0);
    }

    private static void send(ServerLevel level, Entity horse, MeteorVfxPacket.Phase phase, Vec3 at, Vec3 target,
                             float radius, int ticks) {
        ModMessages.sendToAllAround(new MeteorVfxPacket(horse.m_19879_(), phase, at.f_82479_, at.f_82480_, at.f_82481_,
                        target.f_82479_, target.f_82480_, target.f_82481_, radius, ticks),
                level.m_46472_(), horse.m_20185_(), horse.m_20186_(), horse.m_20189_(), RANGE);
    }

    /** Where the spear leaves the rider's hand: just above and ahead of the eyes. */
    public static Vec3 releasePoint(LivingEntity actor) {
        Vec3 look = actor.m_20154_();
        return actor.m_146892_().m_82520_(look.f_82479_ * 0.8, 0.4, look.f_82481_ * 0.8);
    }

    public void embed(Vec3 impact) {
        if (removed) return;
        at = impact;
        send(level, horse, MeteorVfxPacket.Phase.EMBED, impact, impact, 0.0F, 0);
    }

    public void pull(Vec3 center, float radius) {
        if (removed) return;
        send(level, horse, MeteorVfxPacket.Phase.PULL, at, center, radius, 0);
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }
}
