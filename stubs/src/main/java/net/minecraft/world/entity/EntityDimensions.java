// Stand-in for Minecraft's EntityDimensions: a width and a height.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record EntityDimensions(float width, float height) {
    /** scale */ public EntityDimensions m_20388_(float s) { return new EntityDimensions(width * s, height * s); }
    /** fixed */ public static EntityDimensions m_20398_(float width, float height) { return new EntityDimensions(width, height); }

    /** makeBoundingBox: centred on the feet */
    public AABB m_20393_(Vec3 feet) {
        double w = width / 2.0;
        return new AABB(feet.f_82479_ - w, feet.f_82480_, feet.f_82481_ - w, feet.f_82479_ + w, feet.f_82480_ + height, feet.f_82481_ + w);
    }
}
