// Stand-in for Minecraft's Camera: a position and a yaw/pitch turned into JOML vectors.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float xRot;
    private float yRot;
    private Entity entity;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0F, 0F, 1F);
    private final Vector3f up = new Vector3f(0F, 1F, 0F);
    private final Vector3f left = new Vector3f(1F, 0F, 0F);

    /** Places the camera at the entity's eyes, looking where it looks. */
    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        position = new Vec3(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
        setRotation(entity.m_146908_(), entity.m_146909_());
    }

    /** setPosition */ public void m_90584_(Vec3 at) { position = at; }
    /** setRotation */
    public void setRotation(float yaw, float pitch) {
        xRot = pitch;
        yRot = yaw;
        rotation.rotationYXZ(-yaw * ((float) Math.PI / 180F), pitch * ((float) Math.PI / 180F), 0F);
        forwards.set(0F, 0F, 1F).rotate(rotation);
        up.set(0F, 1F, 0F).rotate(rotation);
        left.set(1F, 0F, 0F).rotate(rotation);
    }

    /** getPosition */ public Vec3 m_90583_() { return position; }
    /** getXRot */ public float m_90589_() { return xRot; }
    /** getYRot */ public float m_90590_() { return yRot; }
    /** rotation */ public Quaternionf m_253121_() { return rotation; }
    /** getLookVector */ public Vector3f m_253058_() { return forwards; }
    /** getUpVector */ public Vector3f m_253028_() { return up; }
    /** getLeftVector */ public Vector3f m_252775_() { return left; }
    /** getEntity */ public Entity m_90592_() { return entity; }
}
