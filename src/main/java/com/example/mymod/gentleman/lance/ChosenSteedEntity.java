package com.example.mymod.gentleman.lance;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** The chosen steed (圣座) that carries a lance bearer in the Court of Honor. */
public class ChosenSteedEntity extends PathfinderMob {

    public ChosenSteedEntity(EntityType<? extends ChosenSteedEntity> type, Level level) {
        super(type, level);
    }
}
