package com.example.mymod.gentleman.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** A pilgrim, a puppet of the grail, in the Gentleman's court. */
public class GentlemanPilgrimEntity extends Monster {

    public GentlemanPilgrimEntity(EntityType<? extends GentlemanPilgrimEntity> type, Level level) {
        super(type, level);
    }
}
