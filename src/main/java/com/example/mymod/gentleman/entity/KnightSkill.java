package com.example.mymod.gentleman.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;

/** A scripted knight action that runs tick by tick on the server until it reports done. */
interface KnightSkill {
    void tick(ServerLevel level);

    boolean done();

    /** Factor applied to damage the knight takes while this skill runs. */
    float incoming(DamageSource source, float amount, long now);

    /** Stops the skill at once and undoes what it holds. */
    void abort();
}
