// Stand-in for Minecraft's CombatRules: only what this mod calls.
package net.minecraft.world.damagesource;

public final class CombatRules {
    private CombatRules() {}
}
