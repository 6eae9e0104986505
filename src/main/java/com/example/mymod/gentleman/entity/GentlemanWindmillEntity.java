/*
 * Declares the windmill as a hostile mob type; its constructor only passes the entity type and
 * level on to Monster and adds no behaviour.
 */
package com.example.mymod.gentleman.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** The giant windmill of the Gentleman's court. */
public class GentlemanWindmillEntity extends Monster {

    public GentlemanWindmillEntity(EntityType<? extends GentlemanWindmillEntity> type, Level level) {
        super(type, level);
    }
}
