package com.example.mymod.gentleman.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** A stone statue of the Gentleman; like the knight it cannot be executed. */
public class GentlemanStatueEntity extends PathfinderMob {

    public GentlemanStatueEntity(EntityType<? extends GentlemanStatueEntity> type, Level level) {
        super(type, level);
    }
}
