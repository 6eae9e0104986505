// Stand-in for Minecraft's WalkAnimationState: the limb swing's speed and position.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /** update: the speed eases toward the target by the factor and the limbs move on */
    public void m_267566_(float targetSpeed, float factor) {
        speedOld = speed;
        speed += (targetSpeed - speed) * factor;
        position += speed;
    }
    /** setSpeed */ public void m_267771_(float s) { speed = s; }
    /** speed(partialTick) */ public float m_267711_(float partialTick) { return speedOld + (speed - speedOld) * partialTick; }
    /** position(partialTick) */ public float m_267590_(float partialTick) { return position - speed * (1F - partialTick); }
}
