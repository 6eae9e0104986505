// Stand-in for Minecraft's Mob: only what this mod calls (vanilla AI is not simulated).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    private final net.minecraft.world.entity.ai.navigation.PathNavigation navigation = new net.minecraft.world.entity.ai.navigation.PathNavigation(this);

    /** createMobAttributes */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_21552_() {
        return new net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder()
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_)
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_)
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_)
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22278_)
                .m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_, 16.0);
    }

    /** getNavigation */ public net.minecraft.world.entity.ai.navigation.PathNavigation m_21573_() { return navigation; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().m_5776_() && !noAi) navigation.tick();
    }

    private boolean noAi;
    /** setNoAi */ public void m_21557_(boolean noAi) { this.noAi = noAi; }
    /** isNoAi */ public boolean m_21525_() { return noAi; }
    /** setPersistenceRequired */ public void m_21530_() { persistenceRequired = true; }
}
