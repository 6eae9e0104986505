package com.example.mymod.gentleman.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** The red knight (Elite) of the Gentleman's court. */
public class GentlemanEliteEntity extends Monster {

    public GentlemanEliteEntity(EntityType<? extends GentlemanEliteEntity> type, Level level) {
        super(type, level);
    }
}
