package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.legion.LegionBannerFactory;
import com.example.mymod.kingarmor.legion.LegionType;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A soldier, banner officer or champion of one of the old kingdom's three armies. The encounter
 * that spawned it drives it (NewKingCombatAi); on its own it only counts down its entrance and
 * its officer cooldowns.
 */
public class OldKingdomLegionEntity extends Skeleton implements BossFactionEntity {
    // kind ordinal, champion flag and the alternate (right side / banner) look are synched
    private static final EntityDataAccessor<Byte> KIND =
        SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> CHAMPION =
        SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> LOOK =
        SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135035_);

    private static final int OFFICER_LEAP_COOLDOWN = 120;
    private static final int RALLY_COOLDOWN = 400;
    private static final int DISSOLVE_TICKS = 60;

    private UUID encounterId;
    private int entranceTicks;
    private boolean bannerOfficer;
    private boolean dropsSuppressed;
    private long nextLeapAt;
    private long nextRallyAt;
    // ticks left while the soldier fades away after its King's fall; -1 while it stands
    private int dissolveTicks = -1;

    public OldKingdomLegionEntity(EntityType<? extends OldKingdomLegionEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(KIND, (byte) 0);
        this.f_19804_.m_135372_(CHAMPION, false);
        this.f_19804_.m_135372_(LOOK, false);
    }

    @Override
    public UUID getEncounterId() {
        return encounterId;
    }

    @Override
    public void setEncounterId(UUID encounterId) {
        this.encounterId = encounterId;
    }

    public OldKingdomLegionKind getLegionKind() {
        return OldKingdomLegionKind.byIndex(this.f_19804_.m_135370_(KIND));
    }

    public void setLegionKind(OldKingdomLegionKind kind) {
        this.f_19804_.m_135381_(KIND, (byte) kind.ordinal());
    }

    public boolean isChampion() {
        return this.f_19804_.m_135370_(CHAMPION);
    }

    public void setChampion(boolean champion) {
        this.f_19804_.m_135381_(CHAMPION, champion);
    }

    public boolean hasLegionLook() {
        return this.f_19804_.m_135370_(LOOK);
    }

    public void setLegionLook(boolean look) {
        this.f_19804_.m_135381_(LOOK, look);
    }

    public int getEntranceTicks() {
        return entranceTicks;
    }

    public void setEntranceTicks(int entranceTicks) {
        this.entranceTicks = Math.max(0, entranceTicks);
    }

    /** Equipment this unit wears is never dropped on death. */
    public void suppressEquipmentDrops() {
        this.dropsSuppressed = true;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.m_21409_(slot, 0.0F);
        }
    }

    public boolean isBannerOfficer() {
        return bannerOfficer;
    }

    /** Turns a plain soldier into the banner officer of its wave: banner, look and more health. */
    public void initializeBannerOfficer() {
        this.bannerOfficer = true;
        setLegionLook(true);
        this.m_8061_(EquipmentSlot.HEAD, LegionBannerFactory.create(LegionType.fromId(getLegionKind().m_7912_())));
        if (dropsSuppressed) this.m_21409_(EquipmentSlot.HEAD, 0.0F);
        this.m_21051_(Attributes.f_22276_).m_22100_(60.0D);
        this.m_21153_(60.0F);
    }

    /** The officer's rally: soldiers of its army nearby are hastened and strengthened. */
    public void triggerRallyNow() {
        long now = this.m_9236_().m_46467_();
        this.nextRallyAt = now + RALLY_COOLDOWN;
        for (OldKingdomLegionEntity ally : this.m_9236_().m_6443_(OldKingdomLegionEntity.class,
                this.m_20191_().m_82400_(12.0D), unit -> unit.m_6084_() && unit.getLegionKind() == getLegionKind()
                        && (encounterId == null || encounterId.equals(unit.getEncounterId())))) {
            ally.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 100, 0));
            ally.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 100, 0));
        }
    }

    /**
     * Leaps at a target 5 to 14 blocks away when the officer's cooldown is over. Returns whether
     * a leap started.
     */
    public boolean tryOfficerLeap(LivingEntity target) {
        long now = this.m_9236_().m_46467_();
        if (target == null || now < nextLeapAt || !this.m_20096_()) return false;
        double distance = this.m_20270_(target);
        if (distance < 5.0D || distance > 14.0D) return false;
        Vec3 toward = target.m_20182_().m_82546_(this.m_20182_());
        Vec3 flat = new Vec3(toward.f_82479_, 0.0D, toward.f_82481_).m_82541_();
        this.m_20256_(new Vec3(flat.f_82479_ * distance * 0.11D, 0.55D, flat.f_82481_ * distance * 0.11D));
        this.nextLeapAt = now + OFFICER_LEAP_COOLDOWN;
        if (now >= nextRallyAt) triggerRallyNow();
        return true;
    }

    /** With its King fallen, the soldier fades to ash and is gone after DISSOLVE_TICKS. */
    public void startDissolving() {
        if (dissolveTicks < 0) dissolveTicks = DISSOLVE_TICKS;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) return;
        if (entranceTicks > 0) entranceTicks--;
        if (dissolveTicks > 0 && --dissolveTicks == 0) this.m_146870_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128344_("LegionKind", (byte) getLegionKind().ordinal());
        tag.m_128379_("Champion", isChampion());
        tag.m_128379_("LegionLook", hasLegionLook());
        tag.m_128379_("BannerOfficer", bannerOfficer);
        if (encounterId != null) tag.m_128362_("EncounterId", encounterId);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setLegionKind(OldKingdomLegionKind.byIndex(tag.m_128445_("LegionKind")));
        setChampion(tag.m_128471_("Champion"));
        setLegionLook(tag.m_128471_("LegionLook"));
        bannerOfficer = tag.m_128471_("BannerOfficer");
        encounterId = tag.m_128403_("EncounterId") ? tag.m_128342_("EncounterId") : null;
    }
}
