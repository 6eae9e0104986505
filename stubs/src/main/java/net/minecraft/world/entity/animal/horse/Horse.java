// Stand-in for Minecraft's Horse: only what this mod calls.
package net.minecraft.world.entity.animal.horse;

public class Horse extends net.minecraft.world.entity.animal.horse.AbstractHorse {
    public Horse(net.minecraft.world.entity.EntityType<? extends Horse> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** setVariant */ public void m_28464_(Variant v) { }
}
