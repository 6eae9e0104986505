/*
 * A stationary target mob for the training ground that hands most decisions to
 * TrainingGroundManager. Away from the f_46443_ side, each tick calls maintainEntity, and each hit
 * passes through canReceiveDamage, prepareForHit, beginHit/endHit and restoreDisplayedHealth.
 * Reported health is passed through healthFor. The court the dummy belongs to is kept in courtId
 * and saved with the entity, while the training-active flag is synced entity data. Hits are also
 * reported through the replaceable STRUCK callback, and m_6667_ does not call its super.
 */
package com.example.mymod.kingarmor.boss.training;

import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TrainingDummyEntity extends PathfinderMob implements Enemy {
    private static final String COURT_ID = "TrainingCourtId";
    /**
     * Synced flag; it is registered with default false in m_8097_, which has to happen before set
     * or get touches it.
     */
    private static final EntityDataAccessor<Boolean> TRAINING_ACTIVE =
            SynchedEntityData.m_135353_(TrainingDummyEntity.class, EntityDataSerializers.f_135035_);

    public static final float DEFAULT_HEALTH = 20.0f;
    /**
     * A public, mutable hook that does nothing until replaced. It is called once per m_269138_
     * with the dummy and the hit position, and that position can be null.
     */
    public static BiConsumer<TrainingDummyEntity, Vec3> STRUCK = (dummy, from) -> {};

    /**
     * Null until assigned or loaded; saved only when set.
     */
    private UUID courtId;

    public TrainingDummyEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_21557_(true);
        m_6593_(Component.m_237115_("entity.fantasyweapons.training_dummy"));
        m_20340_(true);
    }

    /**
     * f_22276_ is set to DEFAULT_HEALTH (20); the other listed attributes are pinned to 0.0 or
     * 1.0.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, DEFAULT_HEALTH)
                .m_22268_(Attributes.f_22284_, 0.0)
                .m_22268_(Attributes.f_22285_, 0.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22279_, 0.0);
    }

    public void setCourtId(UUID courtId) {
        this.courtId = courtId;
    }

    public UUID getCourtId() {
        return courtId;
    }

    public void setTrainingActive(boolean active) {
        f_19804_.m_135381_(TRAINING_ACTIVE, active);
    }

    public boolean trainingActive() {
        return f_19804_.m_135370_(TRAINING_ACTIVE);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(TRAINING_ACTIVE, false);
    }

    @Override
    public float m_21223_() {
        float stored = super.m_21223_();
        // On the f_46443_ side the stored value is returned as is; elsewhere healthFor may replace
        // it.
        return m_9236_().f_46443_ ? stored : TrainingGroundManager.healthFor(this, stored);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Cancel horizontal movement while keeping the vertical component.
        m_20334_(0.0, m_20184_().f_82480_, 0.0);
        // Lock head and body rotation to the entity's yaw.
        float yaw = m_146908_();
        f_20886_ = yaw;
        f_20885_ = yaw;
        f_20884_ = yaw;
        f_20883_ = yaw;
        // Manager upkeep runs after super.m_8119_ on every tick on this side.
        if (!m_9236_().f_46443_) {
            TrainingGroundManager.maintainEntity(this);
            // No invulnerability window between hits.
            f_19802_ = 0;
        } else {
            m_21203_();
        }
    }

    @Override
    public void m_269138_(DamageSource source) {
        super.m_269138_(source);
        f_20916_ = 0;
        // Report where the hit came from, falling back to the attacker's position.
        Vec3 from = source.m_7270_();
        if (from == null && source.m_7639_() != null) {
            from = source.m_7639_().m_20182_();
        }
        // from stays null when the source has no position and no m_7639_ entity, so STRUCK
        // handlers must accept null.
        STRUCK.accept(this, from);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Order matters here. beginHit comes before super.m_6469_, and endHit runs in finally, so
        // it is reached even if damage handling throws. restoreDisplayedHealth runs only after a
        // normal return. Refused hits, and every call on the f_46443_ side, return false without
        // reaching super.
        if (!m_9236_().f_46443_ && TrainingGroundManager.canReceiveDamage(this, source)) {
            TrainingGroundManager.prepareForHit(this);
            f_19802_ = 0;
            TrainingGroundManager.beginHit(this, amount);
            boolean damaged;
            try {
                damaged = super.m_6469_(source, amount);
            } finally {
                TrainingGroundManager.endHit(this);
            }
            TrainingGroundManager.restoreDisplayedHealth(this);
            // Both fields are zeroed after the hit, whatever super left in them.
            f_19802_ = 0;
            f_20919_ = 0;
            return damaged;
        }
        return false;
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Dummies never die; restore the displayed health instead.
        TrainingGroundManager.restoreDisplayedHealth(this);
        f_20919_ = 0;
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Only the main hand acts. An owner stop (m_6144_ plus ownerStop) is tried before the lock
        // check, so it still works while interaction is locked. open then decides between CONSUME
        // and PASS.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer serverPlayer) {
            if (player.m_6144_() && TrainingGroundManager.ownerStop(serverPlayer, this)) {
                return InteractionResult.CONSUME;
            }
            if (TrainingGroundManager.interactionLocked(this)) return InteractionResult.PASS;
            return TrainingGroundManager.open(serverPlayer, this)
                    ? InteractionResult.CONSUME : InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_6097_() {
        // Always true on the f_46443_ side; otherwise true only while training is active.
        return m_9236_().f_46443_ || f_19804_.m_135370_(TRAINING_ACTIVE);
    }
    @Override public boolean m_6573_(Player player) { return false; }
    @Override public MobType m_6336_() { return TrainingGroundManager.mobType(this); }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (courtId != null) tag.m_128362_(COURT_ID, courtId);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A tag without the key resets courtId to null rather than keeping an earlier value.
        courtId = tag.m_128403_(COURT_ID) ? tag.m_128342_(COURT_ID) : null;
        // Applied again after super.m_7378_, so the flag set in the constructor holds once the
        // saved data has been read.
        m_21557_(true);
    }
}
