// Stand-in for Minecraft's LightningBolt: strikes once on its first tick (5 damage to what stands within 3 blocks) and fades after 2.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private ServerPlayer cause;
    private final float damage = 5.0F;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    /** setCause */ public void m_20879_(ServerPlayer player) { cause = player; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_() == null || m_9236_().f_46443_) return;
        if (f_19797_ == 1) {
            m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), net.minecraft.sounds.SoundEvents.f_12090_,
                    net.minecraft.sounds.SoundSource.WEATHER, 10000.0F, 0.8F);
            for (Entity e : m_9236_().m_6249_(this, m_20191_().m_82377_(3.0, 3.0, 3.0), Entity::m_6084_)) {
                // This hurts each entity directly, whereas Minecraft's bolt calls thunderHit,
                // which also sets the entity on fire.
                e.m_6469_(m_269291_().m_269299_(net.minecraft.resources.ResourceKey.m_135785_(
                        net.minecraft.core.registries.Registries.f_268580_, new net.minecraft.resources.ResourceLocation("lightning_bolt")), this, cause), damage);
            }
        }
        if (f_19797_ >= 2) m_146870_();
    }
}
