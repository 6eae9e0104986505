// Stand-in for Minecraft's Camera: a position and a rotation with its look, up and left vectors.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds a view position and rotation, with look, up and left vectors rotated from the unit axes.
 * Setup here ignores partialTick and detached placement, unlike Minecraft, which interpolates and
 * pulls a detached camera back.
 */
public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private Entity entity;
    private boolean detached;

    /** setup: eyes of the entity it follows */
    public void m_90575_(Entity entity, boolean detached, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        if (entity != null) {
            m_90572_(entity.m_146908_(), entity.m_146909_());
            m_90584_(entity.m_146892_());
        }
    }
    /** setRotation */
    protected void m_90572_(float yRot, float xRot) {
        this.yRot = yRot;
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0.0F);
        forwards.set(0.0F, 0.0F, 1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(1.0F, 0.0F, 0.0F).rotate(rotation);
    }
    /** setPosition */ protected void m_90584_(Vec3 position) { this.position = position; }
    /** getPosition */ public Vec3 m_90583_() { return position; }
    /** getYRot */ public float m_90590_() { return yRot; }
    /** rotation */ public Quaternionf m_253121_() { return rotation; }
    /** getLookVector */ public Vector3f m_253058_() { return forwards; }
    /** getUpVector */ public Vector3f m_253028_() { return up; }
    /** getLeftVector */ public Vector3f m_252775_() { return left; }
    /** getEntity */ public Entity m_90592_() { return entity; }
    /** isDetached */ public boolean m_90594_() { return detached; }
}
