// Stand-in for Minecraft's IronGolem: only what this mod calls.
package net.minecraft.world.entity.animal;

public class IronGolem extends AbstractGolem {
    private boolean playerCreated;

    public IronGolem(net.minecraft.world.entity.EntityType<? extends IronGolem> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** isPlayerCreated */ public boolean m_28876_() { return playerCreated; }
}
