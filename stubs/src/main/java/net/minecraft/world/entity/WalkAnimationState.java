// Stand-in for Minecraft's WalkAnimationState: limb swing position and speed.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld, speed, position;

    /** update */ public void m_267566_(float target, float rate) { speedOld = speed; speed += (target - speed) * rate; position += speed; }
    /** speed(partial) */ public float m_267711_(float partial) { return speedOld + (speed - speedOld) * partial; }
    /** position(partial) */ public float m_267590_(float partial) { return position - speed * (1.0F - partial); }
}
