// Stand-in for Minecraft's Goal: only what this mod calls. Goals are registered but vanilla AI is not run.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
}
