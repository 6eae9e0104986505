// Stand-in for Minecraft's WalkAnimationState: how far and how fast a living entity's legs have swung, from its movement.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld, speed, position;

    /** Eases the speed toward the distance moved this tick and advances the swing by it. */
    void update(Entity entity) {
        double dx = entity.m_20185_() - entity.f_19854_, dz = entity.m_20189_() - entity.f_19856_;
        float target = Math.min((float) Math.sqrt(dx * dx + dz * dz) * 4.0F, 1.0F);
        speedOld = speed;
        speed += (target - speed) * 0.4F;
        position += speed;
    }

    /** speed(partialTick) */ public float m_267711_(float partialTick) { return speedOld + (speed - speedOld) * partialTick; }
    /** position(partialTick) */ public float m_267590_(float partialTick) { return position - speed * (1.0F - partialTick); }
    /** update: the speed eases toward the target by the factor and the limbs move on */
    public void m_267566_(float targetSpeed, float factor) {
        speedOld = speed;
        speed += (targetSpeed - speed) * factor;
        position += speed;
    }
}
