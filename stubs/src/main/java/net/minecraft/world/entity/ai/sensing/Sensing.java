// Stand-in for Minecraft's Sensing: what a mob can see.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) { this.mob = mob; }

    /** hasLineOfSight */ public boolean m_148306_(Entity other) { return mob.m_142582_(other); }
}
