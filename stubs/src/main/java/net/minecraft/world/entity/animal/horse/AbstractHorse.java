// Stand-in for Minecraft's AbstractHorse: only what this mod calls.
package net.minecraft.world.entity.animal.horse;

public abstract class AbstractHorse extends net.minecraft.world.entity.animal.Animal {
    protected AbstractHorse(net.minecraft.world.entity.EntityType<? extends AbstractHorse> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
    /** setTamed */ public void m_30651_(boolean v) { }
    /** setStanding: rears up on its hind legs */ public void m_30665_(boolean v) { }
}
