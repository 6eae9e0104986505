package com.example.mymod.gentleman.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Gentleman, a lance knight. Its look, stance, current move, court and skill target are synced
 * so the renderer can pose it; the running KnightSkill (such as the court) drives it on the server.
 * While an anchor is set the knight is held on that spot.
 */
public class GentlemanKnightEntity extends PathfinderMob {

    public enum Look { WANDERER, BLESSED }

    public enum Stance { STAND }

    private static final EntityDataAccessor<Byte> LOOK =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> STANCE =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> MOVE =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135027_);
    /** Game time the move started; 0 while no move runs. */
    private static final EntityDataAccessor<Long> MOVE_START =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_244073_);
    /** Game time the court began; 0 while no court runs. */
    private static final EntityDataAccessor<Long> COURT_START =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> COURT_ANGLE =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> COURT_COUNT =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SKILL_TARGET =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> CHOSEN =
            SynchedEntityData.m_135353_(GentlemanKnightEntity.class, EntityDataSerializers.f_135035_);

    /** Each challenge stack adds this much to the knight's damage. */
    public static final float DAMAGE_PER_CHALLENGE = 0.1F;

    /** A foe within this many blocks calls the court, as the arena knight's court is called. */
    private static final double COURT_CALL = 16.0;
    /** Ticks from a court's end until the next, the arena knight's court cooldown. */
    private static final int COURT_COOLDOWN = 680;

    private Vec3 anchor;
    private int challengeStacks;
    private KnightSkill skill;
    /** Where the knight stood when he first met a foe: the dais his courts are held on. */
    private Vec3 dais;
    private long courtReady;

    public GentlemanKnightEntity(EntityType<? extends GentlemanKnightEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 600.0)
                .m_22268_(Attributes.f_22281_, 12.0)
                .m_22268_(Attributes.f_22284_, 12.0)
                .m_22268_(Attributes.f_22278_, 0.9)
                .m_22268_(Attributes.f_22279_, 0.3);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(LOOK, (byte) Look.WANDERER.ordinal());
        f_19804_.m_135372_(STANCE, (byte) Stance.STAND.ordinal());
        f_19804_.m_135372_(MOVE, (byte) KnightMove.NONE.ordinal());
        f_19804_.m_135372_(MOVE_START, 0L);
        f_19804_.m_135372_(COURT_START, 0L);
        f_19804_.m_135372_(COURT_ANGLE, 0.0F);
        f_19804_.m_135372_(COURT_COUNT, 0);
        f_19804_.m_135372_(SKILL_TARGET, -1);
        f_19804_.m_135372_(CHOSEN, false);
    }

    /** The arena variant plays by the arena's rules; the wandering knight does not. */
    protected boolean arenaRules() {
        return false;
    }

    public Look look() {
        return Look.values()[Math.floorMod(f_19804_.m_135370_(LOOK), Look.values().length)];
    }

    public void setLook(Look look) {
        f_19804_.m_135381_(LOOK, (byte) look.ordinal());
    }

    public Stance stance() {
        return Stance.values()[Math.floorMod(f_19804_.m_135370_(STANCE), Stance.values().length)];
    }

    public void setStance(Stance stance) {
        f_19804_.m_135381_(STANCE, (byte) stance.ordinal());
    }

    public KnightMove move() {
        return KnightMove.values()[Math.floorMod(f_19804_.m_135370_(MOVE), KnightMove.values().length)];
    }

    /** Starts a move now; NONE clears it. */
    public void setMove(KnightMove move) {
        f_19804_.m_135381_(MOVE, (byte) move.ordinal());
        f_19804_.m_135381_(MOVE_START, move == KnightMove.NONE ? 0L : m_9236_().m_46467_());
    }

    /** Seconds since the current move started, 0 while none runs. */
    public float moveSeconds(float partialTick) {
        long start = f_19804_.m_135370_(MOVE_START);
        if (start == 0L) return 0F;
        return Math.max(0F, (m_9236_().m_46467_() - start + partialTick) / 20F);
    }

    public boolean chosen() {
        return f_19804_.m_135370_(CHOSEN);
    }

    public void setChosen(boolean chosen) {
        f_19804_.m_135381_(CHOSEN, chosen);
    }

    public void setCourt(long start, float angle, int count) {
        f_19804_.m_135381_(COURT_START, start);
        f_19804_.m_135381_(COURT_ANGLE, angle);
        f_19804_.m_135381_(COURT_COUNT, count);
    }

    public void clearCourt() {
        f_19804_.m_135381_(COURT_START, 0L);
        f_19804_.m_135381_(COURT_COUNT, 0);
    }

    public boolean courtRunning() {
        return f_19804_.m_135370_(COURT_START) != 0L;
    }

    public float courtTicks(float partialTick) {
        return courtRunning() ? m_9236_().m_46467_() - f_19804_.m_135370_(COURT_START) + partialTick : 0F;
    }

    public float courtAngle() {
        return f_19804_.m_135370_(COURT_ANGLE);
    }

    public int courtCount() {
        return f_19804_.m_135370_(COURT_COUNT);
    }

    public int skillTarget() {
        return f_19804_.m_135370_(SKILL_TARGET);
    }

    public void setSkillTarget(int entityId) {
        f_19804_.m_135381_(SKILL_TARGET, entityId);
    }

    /** Holds the knight on this spot; null lets it move again. */
    public void setAnchor(Vec3 anchor) {
        this.anchor = anchor;
    }

    public void setChallengeStacks(int stacks) {
        this.challengeStacks = Math.max(0, stacks);
    }

    public float damageBonus() {
        return 1.0F + DAMAGE_PER_CHALLENGE * challengeStacks;
    }

    /** Render scale of the body; the arena knight grows and shrinks. */
    public float bodyScale(float partialTick) {
        return 1.0F;
    }

    /** Starts the court set-piece on the dais (the base angle is drawn when theta0 is NaN). */
    void court(ServerLevel level, Vec3 dais, boolean razing, double theta0) {
        if (skill != null) skill.abort();
        skill = new KnightCourt(this, level, dais, razing, theta0);
    }

    /** The running skill scales the damage the knight takes (the chosen knight halves it in court). */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (skill != null) amount *= skill.incoming(source, amount, m_9236_().m_46467_());
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (anchor != null) {
            m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
            m_20256_(Vec3.f_82478_);
        }
        if (m_9236_().f_46443_ || !(m_9236_() instanceof ServerLevel level)) return;
        if (skill == null && !arenaRules()) fight(level);
        if (skill != null) {
            skill.tick(level);
            if (skill.done()) {
                skill = null;
                clearCourt();
                courtReady = level.m_46467_() + COURT_COOLDOWN;
            }
        }
    }

    /**
     * Fights the nearest player within the court's call: the court on his dais when it is ready,
     * else a lance move whose shape holds the foe, closing in while none does.
     */
    private void fight(ServerLevel level) {
        long now = level.m_46467_();
        Player foe = level.m_45930_(this, COURT_CALL);
        if (foe != null && (foe.m_7500_() || foe.m_5833_() || !foe.m_6084_())) foe = null;
        KnightMove move = move();
        if (move != KnightMove.NONE) {
            int t = (int) (now - f_19804_.m_135370_(MOVE_START));
            if (foe != null && move.hits(t) && inShape(move, foe))
                foe.m_6469_(m_269291_().m_269333_(this), move.damage * damageBonus());
            if (t >= move.length) setMove(KnightMove.NONE);
            return;
        }
        if (foe == null) return;
        if (dais == null) dais = m_20182_();
        if (now >= courtReady) {
            court(level, dais, false, Double.NaN);
            return;
        }
        float yaw = (float) Math.toDegrees(Math.atan2(foe.m_20189_() - m_20189_(), foe.m_20185_() - m_20185_())) - 90F;
        m_146922_(yaw);
        m_5618_(yaw);
        m_5616_(yaw);
        List<KnightMove> fit = new ArrayList<>();
        for (KnightMove m : KnightMove.values())
            if (!m.pose() && m != KnightMove.RIDE_CLEAVE && m.damage > 0 && inShape(m, foe)) fit.add(m);
        if (fit.isEmpty()) {
            m_21573_().m_5624_(foe, 1.0);
        } else {
            m_21573_().m_26573_();
            setMove(fit.get(m_217043_().m_188503_(fit.size())));
        }
    }

    private boolean inShape(KnightMove move, Player foe) {
        double yaw = Math.toRadians(m_146908_());
        return move.inShape(foe.m_20185_() - m_20185_(), foe.m_20189_() - m_20189_(), -Math.sin(yaw), Math.cos(yaw), 0);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128344_("Look", f_19804_.m_135370_(LOOK));
        tag.m_128379_("Chosen", chosen());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        f_19804_.m_135381_(LOOK, tag.m_128445_("Look"));
        setChosen(tag.m_128471_("Chosen"));
    }
}
