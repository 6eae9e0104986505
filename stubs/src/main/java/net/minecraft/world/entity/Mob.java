// Stand-in for Minecraft's Mob: only what this mod calls (vanilla AI is not simulated).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean persistenceRequired;

    /** xpReward */ protected int f_21364_;
    private final net.minecraft.world.entity.ai.navigation.PathNavigation navigation = new net.minecraft.world.entity.ai.navigation.PathNavigation(this);
    private LivingEntity target;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        m_8099_();
    }

    /** createMobAttributes */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_21552_() {
        return new net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder()
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_)
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_)
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_)
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22285_)
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22278_)
                .m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_, 16.0);
    }

    /** registerGoals: goals are kept, vanilla AI is not run */ protected void m_8099_() {}
    /** getTarget */ public LivingEntity m_5448_() { return target; }
    /** setTarget: LivingChangeTargetEvent may change or refuse the new target */
    public void m_6710_(LivingEntity target) {
        net.minecraftforge.event.entity.living.LivingChangeTargetEvent event = new net.minecraftforge.event.entity.living.LivingChangeTargetEvent(this, target);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) return;
        this.target = event.getNewTarget();
    }
    /** getNavigation: walks straight at its goal */ public net.minecraft.world.entity.ai.navigation.PathNavigation m_21573_() { return navigation; }
    private final net.minecraft.world.entity.ai.control.LookControl lookControl = new net.minecraft.world.entity.ai.control.LookControl(this);
    /** getLookControl */ public net.minecraft.world.entity.ai.control.LookControl m_21563_() { return lookControl; }
    /** setNoAi */ public void m_21557_(boolean v) { noAi = v; }
    public void setNoAi(boolean v) { m_21557_(v); }
    /** isNoAi */ public boolean m_21525_() { return noAi; }
    /** setAggressive */ public void m_21561_(boolean v) { }
    /** setCanPickUpLoot */ public void m_21553_(boolean v) { }
    /** setDropChance */ public void m_21409_(EquipmentSlot slot, float chance) { }
    /** removeWhenFarAway */ public boolean m_6785_(double distance) { return !persistenceRequired; }

    /** doHurtTarget: a mob hits with its attack damage */
    public boolean m_7327_(Entity target) {
        return target.m_6469_(m_269291_().m_269333_(this), (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_));
    }

    /** tick: with AI on, the navigation takes its step */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!noAi && m_9236_() != null && !m_9236_().m_5776_()) navigation.m_7638_();
    }




    /** interact: a mob hands it to its own mobInteract */
    @Override public final net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return m_6071_(player, hand); }
    /** mobInteract: a plain mob does nothing when a player uses it */
    protected net.minecraft.world.InteractionResult m_6071_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }
    /** canBeLeashed */ public boolean m_6573_(net.minecraft.world.entity.player.Player player) { return !(this instanceof net.minecraft.world.entity.monster.Enemy); }
    /** shouldDespawnInPeaceful */ public boolean m_6149_() { return false; }
    private final net.minecraft.world.entity.ai.sensing.Sensing sensing = new net.minecraft.world.entity.ai.sensing.Sensing(this);
    /** getSensing */ public net.minecraft.world.entity.ai.sensing.Sensing m_21574_() { return sensing; }
    /** setPersistenceRequired */ public void m_21530_() { persistenceRequired = true; }
    public void setPersistenceRequired() { m_21530_(); }


}
