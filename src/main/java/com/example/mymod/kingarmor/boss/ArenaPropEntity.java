package com.example.mymod.kingarmor.boss;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * arena scenery tied to a host champion. it has no AI of its own and is removed once its host
 * is gone.
 **/
public class ArenaPropEntity extends Mob implements BossFactionEntity {

    /**
     * Enum order is part of the synched state: KIND stores the ordinal, so reordering or inserting
     * constants changes what existing values mean.
     */
    public enum Kind {
        // the dais is a substantial pedestal in its own right; the pillars are slimmer posts
        DAIS(3.0f, 2.0f),
        VALOR(0.9f, 2.0f),
        CONSTANCY(0.9f, 2.0f);

        final float width;
        final float height;

        Kind(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Holds the Kind ordinal. It starts at 0, so a prop reads as DAIS until setup runs.
     */
    private static final EntityDataAccessor<Byte> KIND =
        SynchedEntityData.m_135353_(ArenaPropEntity.class, EntityDataSerializers.f_135027_);

    // synched entity id of the host champion this prop belongs to; -1 until set up
    private static final EntityDataAccessor<Integer> OWNER =
        SynchedEntityData.m_135353_(ArenaPropEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Both ids stay null until setup. A prop whose ownerId is still null is removed on its first
     * server tick.
     */
    private UUID encounterId;
    private UUID ownerId;

    // set while a hit is forwarded from the host, so that pillars can take damage too
    private boolean passing;

    public ArenaPropEntity(EntityType<? extends ArenaPropEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        // the prop never moves on its own: no gravity, no collision, no AI, no experience
        this.f_19794_ = true;
        this.m_21557_(true);
        this.f_21364_ = 0;
    }

    /**
     * Defaults only. Setup replaces the first value with the health the host passes in.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
            .m_22268_(Attributes.f_22276_, 50.0d)
            .m_22268_(Attributes.f_22284_, 0.0d)
            .m_22268_(Attributes.f_22278_, 1.0d);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(KIND, (byte) 0);
        this.f_19804_.m_135372_(OWNER, -1);
    }

    public Kind kind() {
        // floorMod keeps any stray byte in range. For example, -1 gives 2 (CONSTANCY) and 4 gives
        // 1 (VALOR).
        return Kind.values()[Math.floorMod(this.f_19804_.m_135370_(KIND), Kind.values().length)];
    }

    public int ownerEntityId() {
        return this.f_19804_.m_135370_(OWNER);
    }

    void setup(Kind kind, ArenaKnightEntity owner, float health) {
        this.f_19804_.m_135381_(KIND, (byte) kind.ordinal());
        this.f_19804_.m_135381_(OWNER, owner.m_19879_());
        this.ownerId = owner.m_20148_();
        this.encounterId = owner.getEncounterId();

        // Raise the maximum before setting current health, because health is clamped to the
        // maximum. Otherwise a 200 health prop would start at 50.
        AttributeInstance max = this.m_21051_(Attributes.f_22276_);
        if (max != null) {
            max.m_22100_(health);
        }
        this.m_21153_(health);
        // resize the bounding box to the kind just set
        this.m_6210_();
    }

    UUID ownerId() {
        return this.ownerId;
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        // Let the base class handle the key first, then react only to the kind changing.
        super.m_7350_(key);
        // the client resizes once the synched kind arrives
        if (KIND.equals(key)) {
            this.m_6210_();
        }
    }

    // size comes from the synched kind so the client matches the server's bounding box
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        Kind kind = this.kind();
        return EntityDimensions.m_20398_(kind.width, kind.height);
    }

    @Override
    public UUID getEncounterId() {
        return this.encounterId;
    }

    @Override
    public void setEncounterId(UUID encounterId) {
        this.encounterId = encounterId;
    }

    // standing stones do not walk; the arena plants them where the choreography says
    void place(Vec3 at) {
        this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Previous positions match the new one, so the client draws no slide from the old spot.
        this.f_19854_ = this.f_19790_ = at.f_82479_;
        this.f_19855_ = this.f_19791_ = at.f_82480_;
        this.f_19856_ = this.f_19792_ = at.f_82481_;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Velocity is cleared every tick on both sides, so nothing can push the prop along.
        this.m_20256_(Vec3.f_82478_);

        if (this.m_9236_().f_46443_) {
            return;
        }

        // the prop stays only while its host is present and alive, and at most 7200 ticks
        if (this.ownerId != null
            && ((ServerLevel) this.m_9236_()).m_8791_(this.ownerId) instanceof ArenaKnightEntity owner
            && owner.m_6084_()
            && this.f_19797_ <= 7200) {
            return;
        }
        this.m_146870_();
    }

    /**
     * forwards a hit the host took onto this prop.
     **/
    void mirrored(DamageSource source, float amount) {
        this.passing = true;
        // The finally block clears the flag even if the hit throws. A flag left set would let
        // pillars take direct hits.
        try {
            this.m_6469_(source, amount);
        } finally {
            this.passing = false;
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // This one damage type skips every check below, including the pillar gate.
        if (source.m_276093_(DamageTypes.f_268724_)) {
            return super.m_6469_(source, amount);
        }
        // pillars only take damage forwarded from their host; the dais can be hit directly
        if ((this.kind() != Kind.DAIS && !this.passing)) {
            return false;
        }
        Entity by = source.m_7639_();
        // a faction attacker only lands a hit if it is a sandbox foe of this encounter
        if (by instanceof BossFactionEntity faction
            && faction.getEncounterId() != null && this.encounterId != null) {
            NewKingEncounter own = NewKingEncounterManager.encounter(this.encounterId).orElse(null);
            if (own != null && !own.isSandboxFoe(by)) {
                return false;
            }
        }
        // Clear invulnerability frames so mirrored hits arriving in quick succession each count.
        this.f_19802_ = 0;
        // faction hits on the dais are scaled down by the arena factor of the attacker
        if (this.kind() == Kind.DAIS && by instanceof BossFactionEntity) {
            // max(1, ...) means a factor below 1 never increases damage, and a zero factor never
            // divides by zero. For example, factor 2 turns 10 into 5.
            amount /= Math.max(1.0f, EmberArena.factor(by));
        }
        // and scaled by what the host's brain lets its dais take
        if (this.kind() == Kind.DAIS && this.ownerId != null
            && this.m_9236_() instanceof ServerLevel level) {
            // This multiplier is applied after the faction division.
            amount *= ArenaKnightBrain.daisTaken(level, this.ownerId, source);
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Immune to these six types in addition to whatever the base class already refuses.
        return source.m_276093_(DamageTypes.f_268671_) || source.m_276093_(DamageTypes.f_268612_)
            || source.m_276093_(DamageTypes.f_268722_) || source.m_276093_(DamageTypes.f_268631_)
            || source.m_276093_(DamageTypes.f_268468_) || source.m_276093_(DamageTypes.f_268546_)
            || super.m_6673_(source);
    }

    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        // No effect can ever apply to a prop.
        return false;
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
        // roots in the ground
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    protected void m_7324_(Entity entity) {
    }

    @Override
    public boolean m_6087_() {
        // Only a living prop can be targeted.
        return this.m_6084_();
    }

    @Override
    protected void m_8099_() {
    }

    @Override
    public boolean m_6785_(double distance) {
        // an arena prop is never despawned for distance
        return false;
    }

    @Override
    protected boolean m_6125_() {
        return false;
    }

    @Override
    public boolean m_6149_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // The owner and encounter ids live only in fields, so a reloaded prop would have no host.
        super.m_7378_(tag);
        // props do not survive a reload
        this.m_146870_();
    }
}
