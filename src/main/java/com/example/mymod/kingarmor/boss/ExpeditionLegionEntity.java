package com.example.mymod.kingarmor.boss;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A soldier of the expedition army that comes to the players' aid during the throne fight. It
 * belongs to an encounter but not to the boss's faction; once retreating it is left alone and
 * leaves the field.
 */
public class ExpeditionLegionEntity extends Skeleton {
    private static final EntityDataAccessor<Boolean> CAPTAIN =
        SynchedEntityData.m_135353_(ExpeditionLegionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> ARCHER =
        SynchedEntityData.m_135353_(ExpeditionLegionEntity.class, EntityDataSerializers.f_135035_);

    // a retreating unit is removed after this many ticks
    private static final int RETREAT_TICKS = 100;
    private static final int ARRIVAL_LEAP_TICKS = 20;

    private UUID encounterId;
    private int entranceTicks;
    private int retreatTicks = -1;
    // the arrival leap: from, to and the ticks flown so far (-1 when not leaping)
    private Vec3 leapFrom;
    private Vec3 leapTo;
    private int leapTick = -1;

    public ExpeditionLegionEntity(EntityType<? extends ExpeditionLegionEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(CAPTAIN, false);
        this.f_19804_.m_135372_(ARCHER, false);
    }

    public UUID getEncounterId() {
        return encounterId;
    }

    public void setEncounterId(UUID encounterId) {
        this.encounterId = encounterId;
    }

    public boolean isCaptain() {
        return this.f_19804_.m_135370_(CAPTAIN);
    }

    public void setCaptain(boolean captain) {
        this.f_19804_.m_135381_(CAPTAIN, captain);
    }

    public boolean isArcher() {
        return this.f_19804_.m_135370_(ARCHER);
    }

    public void setArcher(boolean archer) {
        this.f_19804_.m_135381_(ARCHER, archer);
    }

    public int getEntranceTicks() {
        return entranceTicks;
    }

    public void setEntranceTicks(int entranceTicks) {
        this.entranceTicks = Math.max(0, entranceTicks);
    }

    public void suppressEquipmentDrops() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.m_21409_(slot, 0.0F);
        }
    }

    /** The captain's arrival: a leap onto the field, landing at the given point. */
    public void startArrivalLeap(Vec3 landing) {
        leapFrom = this.m_20182_();
        leapTo = landing;
        leapTick = 0;
    }

    public boolean isRetreating() {
        return retreatTicks >= 0;
    }

    /** Stops fighting and leaves the field; the unit is removed when the retreat ends. */
    public void beginRetreat() {
        if (retreatTicks >= 0) return;
        retreatTicks = RETREAT_TICKS;
        this.m_6710_(null);
        this.m_20331_(true);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) return;
        if (entranceTicks > 0) entranceTicks--;
        if (leapTick >= 0) {
            double progress = Math.min(1.0, ++leapTick / (double) ARRIVAL_LEAP_TICKS);
            Vec3 at = leapFrom.m_165921_(leapTo, progress).m_82520_(0, Math.sin(progress * Math.PI) * 4.0, 0);
            this.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
            if (progress >= 1.0) leapTick = -1;
        }
        if (retreatTicks > 0 && --retreatTicks == 0) this.m_146870_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Captain", isCaptain());
        tag.m_128379_("Archer", isArcher());
        if (encounterId != null) tag.m_128362_("EncounterId", encounterId);
        if (retreatTicks >= 0) tag.m_128405_("RetreatTicks", retreatTicks);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setCaptain(tag.m_128471_("Captain"));
        setArcher(tag.m_128471_("Archer"));
        encounterId = tag.m_128403_("EncounterId") ? tag.m_128342_("EncounterId") : null;
        retreatTicks = tag.m_128441_("RetreatTicks") ? tag.m_128451_("RetreatTicks") : -1;
    }
}
