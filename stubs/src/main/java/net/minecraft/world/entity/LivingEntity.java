// Stand-in for Minecraft's LivingEntity: health, attributes, effects, equipment and the hurt/heal/death path with Forge's events.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean dead;
    private float lastHurt;
    private ItemStack useItem = ItemStack.f_41583_;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    /** What each slot held when last looked at: the entity carries its stack's attribute modifiers. */
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private int useItemRemaining;
    private LivingEntity lastHurtByMob;

    /** yBodyRot, yBodyRotO, yHeadRot, yHeadRotO */ public float f_20883_, f_20884_, f_20885_, f_20886_;
    /** The same four under their Mojang names; kept in step wherever the stand-in sets them. */
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    /** hurtDuration */ public int f_20917_ = 10;
    /** hurtTime */ public int f_20916_;
    /** attackAnim, oAttackAnim */ public float f_20921_, f_20920_;
    /** walkAnimation */ public final WalkAnimationState f_267362_ = new WalkAnimationState();
    /** deathTime */ public int f_20919_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // As in the game, a living entity's type must have been given its attributes.
        if (type.defaultAttributes() == null) throw new IllegalStateException("no attributes for the entity type " + type.m_20675_());
        this.attributes = new AttributeMap(type.defaultAttributes());
        this.health = m_21233_();
    }

    /** getAttribute */ public AttributeInstance m_21051_(Attribute a) { return attributes.m_22146_(a); }
    public AttributeInstance getAttribute(Attribute a) { return m_21051_(a); }
    /** getAttributeValue */ public double m_21133_(Attribute a) { return attributes.m_22181_(a); }

    /** getHealth */ public float m_21223_() { return health; }
    private float absorption;
    /** getAbsorptionAmount */ public float m_6103_() { return absorption; }
    /** setAbsorptionAmount */ public void m_7911_(float amount) { absorption = Math.max(0F, amount); }
    /** setHealth */ public void m_21153_(float v) { health = Math.max(0F, Math.min(v, m_21233_())); }
    public void setHealth(float v) { m_21153_(v); }
    /** getMaxHealth */ public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    @Override public boolean m_6087_() { return !m_213877_(); }
    /** getMainArm */ public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    /** swing */ public void m_21011_(InteractionHand hand, boolean updateSelf) {}
    /** hasLineOfSight: none across levels (the host's client shows the server level's own entities: the same dimension is one level), else no blocks in between */
    public boolean m_142582_(Entity other) {
        if (!other.m_9236_().m_46472_().equals(m_9236_().m_46472_())) return false;
        return m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(m_146892_(), other.m_146892_(),
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this))
                .m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
    }
    /** knockback: pushed away from (x, z) by the strength */
    public void m_147240_(double strength, double x, double z) {
        if (strength <= 0) return;
        f_19812_ = true;
        net.minecraft.world.phys.Vec3 v = m_20184_();
        net.minecraft.world.phys.Vec3 push = new net.minecraft.world.phys.Vec3(x, 0.0, z).m_82541_().m_82490_(strength);
        m_20334_(v.f_82479_ / 2.0 - push.f_82479_, m_20096_() ? Math.min(0.4, v.f_82480_ / 2.0 + strength) : v.f_82480_, v.f_82481_ / 2.0 - push.f_82481_);
    }
    @Override public boolean m_6084_() { return super.m_6084_() && health > 0F; }
    /** getLastHurtByMob */ public LivingEntity m_21188_() { return lastHurtByMob; }
    /** attackable */ public boolean m_6097_() { return true; }
    /** getMobType */ public MobType m_6336_() { return MobType.f_21640_; }
    /** setLastHurtMob */ public void m_21335_(Entity target) { }
    /** getRandom */ public RandomSource m_217043_() { return f_19796_; }
    /** setYBodyRot */ public void m_5618_(float yaw) { f_20883_ = yaw; yBodyRot = yaw; }
    /** setYHeadRot */ public void m_5616_(float yaw) { f_20885_ = yaw; yHeadRot = yaw; }
    /** getYHeadRot */ public float m_6080_() { return f_20885_; }

    /** heal: LivingHealEvent may change or cancel the amount */
    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        if (event.getAmount() > 0 && health > 0) m_21153_(health + event.getAmount());
    }

    /** hurt: attack, hurt and damage events, armour is not modelled; zero health fires the death event */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_() == null || m_9236_().m_5776_() || !m_6084_() || m_6673_(source)) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (amount > 0 && blocks(source)) {
            net.minecraftforge.event.entity.living.ShieldBlockEvent block = new net.minecraftforge.event.entity.living.ShieldBlockEvent(this, source, amount);
            if (!MinecraftForge.EVENT_BUS.post(block)) {
                amount -= block.getBlockedDamage();
                if (amount <= 0) return false;
            }
        }
        // Within the invulnerable window only the part above the last hit lands.
        boolean window = f_19802_ > 10;
        if (window && amount <= lastHurt) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        amount = hurt.getAmount();
        if (amount <= 0) return false;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(damage)) return false;
        amount = damage.getAmount();
        float landed = window ? amount - lastHurt : amount;
        lastHurt = Math.max(amount, window ? lastHurt : 0F);
        amount = landed;
        if (source.m_7639_() instanceof LivingEntity attacker) lastHurtByMob = attacker;
        f_19802_ = 20;
        m_269138_(source);
        float before = health;
        m_21153_(health - amount);
        if (m_9236_() != null) m_9236_().hurtLogged(this, source, before - health);
        if (health <= 0F) m_6667_(source);
        return true;
    }

    /** die */
    public void m_6667_(DamageSource source) {
        if (dead) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            if (health <= 0F) health = Math.min(1F, m_21233_());
            return;
        }
        dead = true;
        if (m_9236_() != null) m_9236_().deathLogged(this, source);
        m_6153_();
    }

    /** isDamageSourceBlocked: a shield raised 5 ticks, facing where the hit comes from */
    private boolean blocks(DamageSource source) {
        net.minecraft.world.phys.Vec3 from = source.m_7270_();
        if (!m_21254_() || m_21252_() < 5 || from == null) return false;
        net.minecraft.world.phys.Vec3 to = from.m_82546_(m_20182_());
        return new net.minecraft.world.phys.Vec3(to.f_82479_, 0, to.f_82481_).m_82526_(m_20154_()) > 0;
    }

    /** collectEquipmentChanges: a slot whose stack changed trades the old stack's attribute modifiers for the new one's */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack old = lastEquipment.getOrDefault(slot, ItemStack.f_41583_), now = m_6844_(slot);
            if (ItemStack.m_41728_(old, now)) continue;
            old.m_41638_(slot).forEach((a, m) -> { if (m_21051_(a) != null) m_21051_(a).m_22120_(m.m_22209_()); });
            now.m_41638_(slot).forEach((a, m) -> { if (m_21051_(a) != null) { m_21051_(a).m_22120_(m.m_22209_()); m_21051_(a).m_22118_(m); } });
            lastEquipment.put(slot, now.m_41777_());
        }
    }

    /** canBeAffected */ public boolean m_7301_(MobEffectInstance e) { return true; }
    /** handleDamageEvent: the hurt flash when a hit lands */ public void m_269138_(DamageSource source) { f_20916_ = 10; }
    /** doPush: the stand-in has no collisions */ protected void m_7324_(Entity other) {}
    /** updateSwingTime */ protected void m_21203_() {}
    /** tickDeath: removed once dead */ protected void m_6153_() { if (!m_213877_()) m_142687_(RemovalReason.KILLED); }
    /** A hook the mod's arena props turn off; the stand-in never asks it. */ protected boolean m_6125_() { return true; }
    /** addEffect */ public boolean m_7292_(MobEffectInstance e) { return m_147207_(e, null); }
    public boolean addEffect(MobEffectInstance e) { return m_7292_(e); }
    /** addEffect(effect, source) */
    public boolean m_147207_(MobEffectInstance e, Entity source) {
        if (!m_7301_(e)) return false;
        MobEffectInstance old = effects.get(e.m_19544_());
        if (old != null && (old.m_19564_() > e.m_19564_() || (old.m_19564_() == e.m_19564_() && old.m_19557_() >= e.m_19557_()))) return false;
        effects.put(e.m_19544_(), e);
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.MobEffectEvent.Added(this, old, e, source));
        return true;
    }
    /** hasEffect */ public boolean m_21023_(MobEffect e) { return effects.containsKey(e); }
    /** getEffect */ public MobEffectInstance m_21124_(MobEffect e) { return effects.get(e); }
    /** removeEffect */ public boolean m_21195_(MobEffect e) { return effects.remove(e) != null; }
    /** getActiveEffects */ public Collection<MobEffectInstance> m_21220_() { return effects.values(); }
    /** removeAllEffects */ public boolean m_21219_() { boolean any = !effects.isEmpty(); effects.clear(); return any; }

    /** getItemBySlot */ public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    /** setItemSlot: a change of what the slot holds is announced */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { m_8061_(slot, stack); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack old = equipment.put(slot, stack);
        if (old == null) old = ItemStack.f_41583_;
        if (old != stack && m_9236_() != null && !m_9236_().m_5776_())
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent(this, slot, old, stack));
    }
    /** getItemInHand */ public ItemStack m_21120_(InteractionHand hand) { return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    /** setItemInHand */ public void m_21008_(InteractionHand hand, ItemStack stack) { m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    /** getMainHandItem */ public ItemStack m_21205_() { return m_21120_(InteractionHand.MAIN_HAND); }
    /** getOffhandItem */ public ItemStack m_21206_() { return m_21120_(InteractionHand.OFF_HAND); }

    /** startUsingItem */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        useItem = stack;
        usedHand = hand;
        useItemRemaining = stack.m_41720_().m_8105_(stack);
    }
    /** isUsingItem */ public boolean m_6117_() { return !useItem.m_41619_(); }
    /** getUseItem */ public ItemStack m_21211_() { return useItem; }
    /** getUseItemRemainingTicks */ public int m_21212_() { return useItemRemaining; }
    /** getTicksUsingItem */ public int m_21252_() { return m_6117_() ? useItem.m_41720_().m_8105_(useItem) - useItemRemaining : 0; }
    /** releaseUsingItem */
    public void m_21253_() {
        if (m_6117_()) useItem.m_41720_().m_5551_(useItem, m_9236_(), this, useItemRemaining);
        m_5584_();
    }
    /** stopUsingItem: the use ends without the release hook */ public void m_5810_() { m_5584_(); }
    /** isBlocking: raising a shield */ public boolean m_21254_() { return m_6117_() && useItem.m_41720_().m_6164_(useItem) == net.minecraft.world.item.UseAnim.BLOCK; }
    /** stopUsingItem */ public void m_5584_() { useItem = ItemStack.f_41583_; useItemRemaining = 0; }

    /** tick: the used item ticks, effects run and count down */
    @Override
    public void m_8119_() {
        // Forge's living tick event comes first; a cancelled one skips the whole tick (the level
        // has already counted the tick, as Minecraft's does before it ticks an entity).
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(this))) { f_19797_++; return; }
        // Movement since the last tick began (the positions before it are remembered at its start).
        f_267362_.update(this);
        super.m_8119_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        yBodyRotO = f_20884_;
        yHeadRotO = f_20886_;
        if (f_19802_ > 0) f_19802_--;
        if (f_20916_ > 0) f_20916_--;
        if (m_6117_()) {
            // The hand still holding the same item goes on using its stack, as the game's does.
            if (!ItemStack.m_41656_(m_21120_(usedHand), useItem)) m_5584_();
            else {
                useItem = m_21120_(usedHand);
                useItem.m_41720_().m_5929_(m_9236_(), this, useItem, useItemRemaining);
                if (--useItemRemaining <= 0) {
                    // completeUsingItem: the item finishes (food is eaten) and Forge hears of it
                    ItemStack used = useItem.m_41777_();
                    ItemStack result = useItem.m_41720_().m_5922_(useItem, m_9236_(), this);
                    MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Finish(this, used, 0, result));
                    m_5584_();
                }
            }
        }
        if (m_9236_() == null || m_9236_().m_5776_()) return;
        detectEquipmentUpdates();
        for (MobEffectInstance e : effects.values().toArray(new MobEffectInstance[0])) {
            if (!e.m_19552_(this)) effects.remove(e.m_19544_());
        }
    }

    /** swing: the arm swing starts over */ public void m_6674_(InteractionHand hand) { }
    /** getAttackAnim */ public float m_21324_(float partialTick) { return f_20920_ + (f_20921_ - f_20920_) * partialTick; }
}
