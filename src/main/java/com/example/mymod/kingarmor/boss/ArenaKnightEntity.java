/*
 * Defines a boss knight whose size, wave attack, ground mark, motes and phase live in synced
 * entity data, so the client can read them and animate from game-time start stamps. Server code in
 * the same package sets these through package-private setters such as growTo, setWave, mark,
 * setPhase and setMotes, while public getters serve rendering. Damage, lethal health changes,
 * effects, knockback and pushes are each checked against ArenaKnightBrain before the inherited
 * behaviour runs. A knight the brain does not know is discarded after its first 40 ticks, and one
 * loaded from disk is discarded at once, so knights exist only while an encounter tracks them.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.gentleman.entity.GentlemanKnightEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;

/**
 * Arena variant of the gentleman knight. Carries synced state for growth,
 * wave attacks, ground marks and motes; its damage, death, effects and
 * knockback are routed through {@link ArenaKnightBrain}.
 */
public class ArenaKnightEntity extends GentlemanKnightEntity implements BossFactionEntity {

    /** A knight's arena beat. */
    public enum Phase {
        KNIGHT,
        ASCENDING,
        CHOSEN,
        DEPARTING;
    }

    /**
     * SIZE is the target scale, SIZE_FROM the scale a growth starts from, and SIZE_START the game
     * time it began, where 0 means no growth is running.
     */
    private static final EntityDataAccessor<Float> SIZE =
        SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> SIZE_FROM =
        SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Long> SIZE_START =
        SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_244073_);
    /**
     * A zero WAVE_START means no wave is active, because clearWave writes only 0 there and leaves
     * ray and flags as they were.
     */
    private static final EntityDataAccessor<Long> WAVE_START =
        SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> WAVE_RAY =
        SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Byte> WAVE_FLAGS =
        SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> PHASE =
        SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Mark coordinates are stored as floats with no Y, because markPoint takes Y from the knight's
     * own position.
     */
    private static final EntityDataAccessor<Float> MARK_X =
        SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> MARK_Z =
        SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> MARK_RADIUS =
        SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Long> MARK_START =
        SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Byte> MOTES =
        SynchedEntityData.m_135353_(ArenaKnightEntity.class, EntityDataSerializers.f_135027_);

    /**
     * Low flag bits carried in WAVE_FLAGS, below the haste steps that start at bit
     * WAVE_HASTE_SHIFT.
     */
    public static final int WAVE_COUNTER = 1;
    public static final int WAVE_FINALE = 2;

    /**
     * Haste steps carried in the wave flags' bits above this shift: 5% more
     * pace per step, up to seven steps.
     */
    public static final int WAVE_HASTE_SHIFT = 2;
    /**
     * Example: flags 13 (0b01101) shifted right by 2 is 3, and 3 masked to three bits is 3, giving
     * 1.15.
     */
    public float waveHaste() {
        return 1.0F + 0.05F * ((waveFlags() >> WAVE_HASTE_SHIFT) & 0b111);
    }

    /**
     * Length of a size transition in ticks, used both for interpolation and for the hitbox refresh
     * window in m_8119_.
     */
    public static final int GROW_TICKS = 40;

    /**
     * Used by m_7307_ to decide alliance; it stays null until setEncounterId is called, and a null
     * id makes the knight allied with nobody.
     */
    private UUID encounterId;
    /**
     * Set only by release, so the interception in m_21153_ lets the final zero-health write
     * through.
     */
    private boolean released;

    public ArenaKnightEntity(EntityType<? extends ArenaKnightEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected boolean arenaRules() {
        return true;
    }

    @Override
    protected void m_8097_() {
        // Each accessor needs a registered default before it is read; a size of 1.0 means
        // unscaled, and zero start stamps mean nothing is running.
        super.m_8097_();
        f_19804_.m_135372_(SIZE, 1.0F);
        f_19804_.m_135372_(SIZE_FROM, 1.0F);
        f_19804_.m_135372_(SIZE_START, 0L);
        f_19804_.m_135372_(WAVE_START, 0L);
        f_19804_.m_135372_(WAVE_RAY, 0.0F);
        f_19804_.m_135372_(WAVE_FLAGS, (byte) 0);
        f_19804_.m_135372_(PHASE, (byte) 0);
        f_19804_.m_135372_(MARK_X, 0.0F);
        f_19804_.m_135372_(MARK_Z, 0.0F);
        f_19804_.m_135372_(MARK_RADIUS, 0.0F);
        f_19804_.m_135372_(MARK_START, 0L);
        f_19804_.m_135372_(MOTES, (byte) 0);
    }

    public int motes() {
        return f_19804_.m_135370_(MOTES);
    }

    /** Capped at 100. */
    void setMotes(int motes) {
        // The value is clamped before the narrowing cast so counts above 100 cannot wrap the byte.
        f_19804_.m_135381_(MOTES, (byte) Math.min(motes, 100));
    }

    @Override
    public UUID getEncounterId() {
        return encounterId;
    }

    @Override
    public void setEncounterId(UUID encounterId) {
        this.encounterId = encounterId;
    }

    public Phase phase() {
        int order = Phase.values().length;
        // floorMod keeps any stored byte within range, so a stored 5 maps to index 1, ASCENDING.
        return Phase.values()[Math.floorMod(f_19804_.m_135370_(PHASE), order)];
    }

    void setPhase(Phase phase) {
        f_19804_.m_135381_(PHASE, (byte) phase.ordinal());
    }

    // Smoothstep from the previous size to the target over GROW_TICKS
    public float size(float partialTick) {
        float target = f_19804_.m_135370_(SIZE);
        float from = f_19804_.m_135370_(SIZE_FROM);
        long start = f_19804_.m_135370_(SIZE_START);
        // A zero start or an unchanged target returns the target directly and skips the time
        // arithmetic.
        if (start == 0L || from == target) {
            return target;
        }
        // Example: from 1.0 to 2.0 with 10 ticks elapsed gives k = 0.25, which smoothstep turns
        // into 0.15625, so the size is about 1.156; at 20 ticks k is 0.5 and the size is 1.5.
        float k = Mth.m_14036_((m_9236_().m_46467_() - start + partialTick) / (float) GROW_TICKS, 0.0F, 1.0F);
        k = k * k * (3.0F - 2.0F * k);
        return Mth.m_14179_(k, from, target);
    }

    void growTo(float size) {
        // The start size is the current interpolated size, so retargeting in the middle of a
        // growth continues from where the knight visibly is, with no jump.
        f_19804_.m_135381_(SIZE_FROM, size(0.0F));
        f_19804_.m_135381_(SIZE, size);
        f_19804_.m_135381_(SIZE_START, m_9236_().m_46467_());
    }

    /**
     * Refreshes the hitbox when the synced size changes.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // SIZE_FROM is not checked, because growTo writes SIZE and SIZE_START in the same call.
        if (SIZE.equals(key) || SIZE_START.equals(key)) {
            m_6210_();
        }
    }

    public long waveStart() {
        return f_19804_.m_135370_(WAVE_START);
    }

    public float waveRay() {
        return f_19804_.m_135370_(WAVE_RAY);
    }

    public int waveFlags() {
        return f_19804_.m_135370_(WAVE_FLAGS);
    }

    void setWave(long start, float ray, int flags) {
        f_19804_.m_135381_(WAVE_RAY, ray);
        f_19804_.m_135381_(WAVE_FLAGS, (byte) flags);
        // The start stamp is written after ray and flags, so the wave only counts as started once
        // its parameters are in place.
        f_19804_.m_135381_(WAVE_START, start);
    }

    void clearWave() {
        f_19804_.m_135381_(WAVE_START, 0L);
    }

    public long markStart() {
        return f_19804_.m_135370_(MARK_START);
    }

    public Vec3 markPoint() {
        return new Vec3(f_19804_.m_135370_(MARK_X), m_20186_(), f_19804_.m_135370_(MARK_Z));
    }

    public float markRadius() {
        return f_19804_.m_135370_(MARK_RADIUS);
    }

    void mark(Vec3 at, float radius) {
        f_19804_.m_135381_(MARK_X, (float) at.f_82479_);
        f_19804_.m_135381_(MARK_Z, (float) at.f_82481_);
        f_19804_.m_135381_(MARK_RADIUS, radius);
        f_19804_.m_135381_(MARK_START, m_9236_().m_46467_());
    }

    void clearMark() {
        f_19804_.m_135381_(MARK_START, 0L);
    }

    @Override
    public float bodyScale(float partialTick) {
        return size(partialTick);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only on the server, and only after a 40-tick grace period, is a living knight that the
        // brain does not recognise discarded.
        if (!m_9236_().f_46443_ && f_19797_ > 40 && m_6084_() && !ArenaKnightBrain.known(this)) {
            m_146870_();
            return;
        }
        // Keep refreshing the hitbox while a growth is running, plus one tick
        if (f_19804_.m_135370_(SIZE_START) != 0L
            && m_9236_().m_46467_() - f_19804_.m_135370_(SIZE_START) <= GROW_TICKS + 1L) {
            m_6210_();
        }
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // size(0.0F) is used because dimensions are computed from tick state, not from a render
        // frame.
        float s = size(0.0F);
        return super.m_6972_(pose).m_20388_(s);
    }

    /**
     * Server only. Untouchable knights ignore everything but bypass-invulnerability
     * damage; otherwise the brain scales the incoming amount.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_) return false;
        // This one damage type skips both the untouchable check and the brain's scaling.
        if (source.m_276093_(DamageTypes.f_268724_)) return super.m_6469_(source, amount);
        if (ArenaKnightBrain.untouchable(this) && !source.m_269533_(DamageTypeTags.f_268738_))
            return false;
        // Example: a multiplier of 0.5 on 8 damage passes 4 to the inherited hurt; a multiplier of
        // zero or below rejects the hit.
        float multiplier = ArenaKnightBrain.incoming(this, source, amount);
        if (multiplier <= 0.0F)
            return false;
        return super.m_6469_(source, amount * multiplier);
    }

    /**
     * A lethal health change the brain intercepts leaves the knight at 1 health instead.
     */
    @Override
    public void m_21153_(float health) {
        // Interception applies only on the server, to an entity added to the world, still alive,
        // not released, and only when the brain agrees; otherwise the value is written unchanged.
        if (!m_9236_().f_46443_ && isAddedToWorld() && health <= 0.0F && !released && m_6084_()
                && ArenaKnightBrain.intercept(this)) {
            super.m_21153_(1.0F);
            return;
        }
        super.m_21153_(health);
    }

    /** Lets the knight actually die, bypassing the interception. */
    void release(DamageSource source) {
        released = true;
        super.m_21153_(0.0F);
        // With no source given, the fallback source from m_269291_() is used for the death call.
        m_6667_(source == null ? m_269291_().m_269264_() : source);
    }

    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        // The brain is asked first, and the inherited check runs only if the brain allows the
        // effect.
        return ArenaKnightBrain.affected(this, effect) && super.m_7301_(effect);
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
        if (ArenaKnightBrain.steadfast(this)) return;
        LivingKnockBackEvent event = ForgeHooks.onLivingKnockBack(this, (float) strength, x, z);
        if (event.isCanceled()) {
            return;
        }

        // Example: an event strength of 0.4 with an attribute value of 0.25 leaves 0.3; an
        // attribute value of 1 or more stops the knockback.
        strength = event.getStrength() * (1.0 - this.m_21133_(Attributes.f_22278_));
        if (strength <= 0.0) {
            return;
        }

        this.f_19812_ = true;
        Vec3 v = this.m_20184_();
        // The horizontal ratio is normalised and scaled by strength, then subtracted from half the
        // current velocity; with ratio (1, 0), strength 0.3 and x velocity 0.2, the new x velocity
        // is -0.2.
        Vec3 d = new Vec3(event.getRatioX(), 0.0, event.getRatioZ()).m_82541_().m_82490_(strength);
        // Vertical lift is added only on the ground and is capped at 0.4; in the air the vertical
        // velocity is kept as it is.
        this.m_20334_(v.f_82479_ / 2.0 - d.f_82479_, this.m_20096_() ? Math.min(0.4, v.f_82480_ / 2.0 + strength) : v.f_82480_, v.f_82481_ / 2.0 - d.f_82481_);
    }

    @Override
    public void m_5997_(double x, double y, double z) {
        // Pushes are ignored on the client and while the brain marks the knight steadfast.
        if (m_9236_().f_46443_ || ArenaKnightBrain.steadfast(this)) return;
        m_20256_(m_20184_().m_82520_(x, y, z));
        this.f_19812_ = true;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // The four listed damage types always miss; otherwise invulnerability applies only when
        // the entity flag is set and the source lacks the bypass tag.
        return source.m_276093_(DamageTypes.f_268671_) || source.m_276093_(DamageTypes.f_268612_)
            || source.m_276093_(DamageTypes.f_268722_)
            || source.m_276093_(DamageTypes.f_268576_)
            || m_20147_() && !source.m_269533_(DamageTypeTags.f_268738_);
    }

    /**
     * Allied with faction entities of the same encounter, or of encounters on the
     * same sandbox side.
     */
    @Override
    public boolean m_7307_(Entity other) {
        // Both sides need an encounter id, so faction entities that were never assigned one are
        // never allies.
        if (!(other instanceof BossFactionEntity faction) || encounterId == null || faction.getEncounterId() == null)
            return false;
        if (faction.getEncounterId().equals(encounterId))
            return true;
        NewKingEncounter own = NewKingEncounterManager.encounter(encounterId).orElse(null);
        NewKingEncounter theirs = NewKingEncounterManager.encounter(faction.getEncounterId()).orElse(null);
        // A missing encounter or a null sandbox side on the knight's own encounter means no
        // alliance across encounters.
        return own != null && theirs != null && own.sandboxSide() != null
                && own.sandboxSide().equals(theirs.sandboxSide());
    }

    /** Not pickable while untouchable. */
    @Override
    public boolean m_6087_() {
        return !ArenaKnightBrain.untouchable(this) && super.m_6087_();
    }

    /* Removed immediately on death instead of playing the death animation. */
    @Override
    protected void m_6153_() {
        // The removal runs once, on the server; later ticks see m_213877_ already true and do
        // nothing.
        if (!m_9236_().f_46443_ && !this.m_213877_()) {
            this.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Knights do not survive being loaded from disk
        m_146870_();
    }
}
