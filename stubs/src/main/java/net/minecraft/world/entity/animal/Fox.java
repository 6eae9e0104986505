// Stand-in for Minecraft's Fox: only what this mod calls.
package net.minecraft.world.entity.animal;

public class Fox extends net.minecraft.world.entity.animal.Animal {
    public enum Type { RED, SNOW }

    public Fox(net.minecraft.world.entity.EntityType<? extends Fox> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** setVariant */ public void m_28464_(Type type) { }
}
