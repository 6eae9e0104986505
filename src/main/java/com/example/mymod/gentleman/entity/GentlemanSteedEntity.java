package com.example.mymod.gentleman.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Gentleman's steed. It is steered by script, not by AI: it stands, runs or gallops toward a
 * point at a pace (blocks per tick) while turning at most a set number of degrees per tick, or is
 * placed each tick during a leap. Its look and action (0 idle, 1 walk, 2 gallop, 3 rear, 4 leap)
 * are synced for the renderer.
 */
public class GentlemanSteedEntity extends PathfinderMob {

    public enum Look { WANDERER, BLESSED }

    private static final EntityDataAccessor<Byte> LOOK =
            SynchedEntityData.m_135353_(GentlemanSteedEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> ACTION =
            SynchedEntityData.m_135353_(GentlemanSteedEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Long> ACTION_START =
            SynchedEntityData.m_135353_(GentlemanSteedEntity.class, EntityDataSerializers.f_244073_);

    /** Within this distance of its goal the steed has arrived. */
    static final double ARRIVE = 1.5;

    private Vec3 goal;
    private double pace;
    private float turn = 360F;
    private Vec3 aim;

    public GentlemanSteedEntity(EntityType<? extends GentlemanSteedEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(LOOK, (byte) Look.WANDERER.ordinal());
        f_19804_.m_135372_(ACTION, (byte) 0);
        f_19804_.m_135372_(ACTION_START, 0L);
    }

    public Look look() {
        return Look.values()[Math.floorMod(f_19804_.m_135370_(LOOK), Look.values().length)];
    }

    public void setLook(Look look) {
        f_19804_.m_135381_(LOOK, (byte) look.ordinal());
    }

    public int action() {
        return f_19804_.m_135370_(ACTION);
    }

    /** Changing the action restarts its clock; setting the same action keeps it running. */
    public void setAction(int action) {
        if (action() == action && f_19804_.m_135370_(ACTION_START) != 0L) return;
        f_19804_.m_135381_(ACTION, (byte) action);
        f_19804_.m_135381_(ACTION_START, m_9236_().m_46467_());
    }

    public float actionSeconds(float partialTick) {
        long start = f_19804_.m_135370_(ACTION_START);
        return start == 0L ? 0F : Math.max(0F, (m_9236_().m_46467_() - start + partialTick) / 20F);
    }

    /** The rider's body scale, so a grown knight rides a grown steed. */
    public float riderScale(float partialTick) {
        Entity rider = m_146895_();
        return rider instanceof GentlemanKnightEntity knight ? knight.bodyScale(partialTick) : 1F;
    }

    /** Unit vector of the facing on the ground. */
    public Vec3 heading() {
        double rad = Math.toRadians(m_146908_());
        return new Vec3(-Math.sin(rad), 0, Math.cos(rad));
    }

    public void standAt(Vec3 at, float yaw) {
        goal = null;
        m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        face(yaw);
        setAction(0);
    }

    public void gallopTo(Vec3 to, float yaw, double pace) {
        face(yaw);
        runToward(to, pace, 360F);
        setAction(2);
    }

    public void runToward(Vec3 to, double pace, float maxTurn) {
        this.goal = to;
        this.pace = pace;
        this.turn = maxTurn;
    }

    public boolean arrived() {
        return goal == null || m_20182_().m_82554_(goal) <= ARRIVE;
    }

    /** Being mounted ends whatever the steed was running to. */
    public void ridden() {
        goal = null;
    }

    public void aim(Vec3 at) {
        this.aim = at;
    }

    public void clearAim() {
        this.aim = null;
    }

    /** Placed by script (a leap): position and motion set directly, no running. */
    public void flyTo(Vec3 at, Vec3 motion) {
        goal = null;
        m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        m_20256_(motion);
    }

    /** Turns toward dir by at most maxTurn degrees. */
    public void steer(Vec3 dir, float maxTurn) {
        if (dir.m_165925_() < 1.0E-6) return;
        float want = (float) (Math.toDegrees(Math.atan2(dir.f_82481_, dir.f_82479_)) - 90);
        float delta = wrap(want - m_146908_());
        face(m_146908_() + Math.max(-maxTurn, Math.min(maxTurn, delta)));
    }

    private void face(float yaw) {
        m_146922_(yaw);
        m_5618_(yaw);
        m_5616_(yaw);
    }

    private static float wrap(float degrees) {
        float d = degrees % 360F;
        if (d >= 180F) d -= 360F;
        if (d < -180F) d += 360F;
        return d;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        if (aim != null) steer(aim.m_82546_(m_20182_()), 30F);
        if (goal == null) return;
        Vec3 to = goal.m_82546_(m_20182_());
        if (to.m_165925_() <= ARRIVE * ARRIVE) {
            goal = null;
            return;
        }
        steer(to, turn);
        double step = Math.min(pace, Math.sqrt(to.m_165925_()));
        Vec3 at = m_20182_().m_82549_(heading().m_82490_(step));
        m_6034_(at.f_82479_, goal.f_82480_, at.f_82481_);
    }
}
