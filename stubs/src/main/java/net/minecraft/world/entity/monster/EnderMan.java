// Stand-in for Minecraft's EnderMan: only what this mod calls.
package net.minecraft.world.entity.monster;

public class EnderMan extends Monster {
    /** setCarriedBlock */ public void m_32521_(net.minecraft.world.level.block.state.BlockState state) { }

    public EnderMan(net.minecraft.world.entity.EntityType<? extends EnderMan> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
