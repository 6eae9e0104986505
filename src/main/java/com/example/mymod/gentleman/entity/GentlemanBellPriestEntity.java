package com.example.mymod.gentleman.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** The bell priest, a puppet of the grail, in the Gentleman's court. */
public class GentlemanBellPriestEntity extends Monster {

    public GentlemanBellPriestEntity(EntityType<? extends GentlemanBellPriestEntity> type, Level level) {
        super(type, level);
    }
}
