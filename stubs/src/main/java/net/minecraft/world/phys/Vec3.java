// Stand-in for Minecraft's Vec3: an immutable double vector.
package net.minecraft.world.phys;

import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;

public class Vec3 implements Position {
    /** ZERO */
    public static final Vec3 f_82478_ = new Vec3(0, 0, 0);
    public final double f_82479_, f_82480_, f_82481_;

    /** The same coordinates under Mojang's names, as some of this mod's files read them. */
    public final double x, y, z;

    public Vec3(double x, double y, double z) { f_82479_ = x; f_82480_ = y; f_82481_ = z; this.x = x; this.y = y; this.z = z; }
    public Vec3(org.joml.Vector3f v) { this(v.x, v.y, v.z); }

    /** atCenterOf */ public static Vec3 m_82512_(Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5); }
    /** atBottomCenterOf */ public static Vec3 m_82539_(Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5); }
    /** directionFromRotation(pitch, yaw) */
    public static Vec3 m_82498_(float pitch, float yaw) {
        float cy = (float) Math.cos(-yaw * 0.017453292F - (float) Math.PI), sy = (float) Math.sin(-yaw * 0.017453292F - (float) Math.PI);
        float cp = (float) -Math.cos(-pitch * 0.017453292F), sp = (float) Math.sin(-pitch * 0.017453292F);
        return new Vec3(sy * cp, sp, cy * cp);
    }

    @Override public double m_7096_() { return f_82479_; }
    @Override public double m_7098_() { return f_82480_; }
    @Override public double m_7094_() { return f_82481_; }
    public double lengthSqr() { return m_82556_(); }
    public Vec3 multiply(double x, double y, double z) { return m_82542_(x, y, z); }
    public double distanceToSqr(double x, double y, double z) { return m_82531_(x, y, z); }
    public Vec3 normalize() { return m_82541_(); }
    public Vec3 scale(double s) { return m_82490_(s); }
    public Vec3 subtract(Vec3 o) { return m_82546_(o); }
    public double x() { return f_82479_; }
    public double y() { return f_82480_; }
    public double z() { return f_82481_; }

    /** scale */ public Vec3 m_82490_(double s) { return new Vec3(f_82479_ * s, f_82480_ * s, f_82481_ * s); }
    /** add */ public Vec3 m_82549_(Vec3 o) { return new Vec3(f_82479_ + o.f_82479_, f_82480_ + o.f_82480_, f_82481_ + o.f_82481_); }
    public Vec3 add(Vec3 o) { return m_82549_(o); }
    /** add */ public Vec3 m_82520_(double x, double y, double z) { return new Vec3(f_82479_ + x, f_82480_ + y, f_82481_ + z); }
    public Vec3 add(double x, double y, double z) { return m_82520_(x, y, z); }
    /** subtract */ public Vec3 m_82546_(Vec3 o) { return new Vec3(f_82479_ - o.f_82479_, f_82480_ - o.f_82480_, f_82481_ - o.f_82481_); }
    /** subtract */ public Vec3 m_82492_(double x, double y, double z) { return m_82520_(-x, -y, -z); }
    /** multiply */ public Vec3 m_82542_(double x, double y, double z) { return new Vec3(f_82479_ * x, f_82480_ * y, f_82481_ * z); }
    /** lerp */ public Vec3 m_165921_(Vec3 to, double t) { return new Vec3(f_82479_ + (to.f_82479_ - f_82479_) * t, f_82480_ + (to.f_82480_ - f_82480_) * t, f_82481_ + (to.f_82481_ - f_82481_) * t); }
    /** lengthSqr */ public double m_82556_() { return f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_; }
    /** length */ public double m_82553_() { return Math.sqrt(m_82556_()); }
    /** horizontalDistance */ public double m_165924_() { return Math.sqrt(m_165925_()); }
    /** horizontalDistanceSqr */ public double m_165925_() { return f_82479_ * f_82479_ + f_82481_ * f_82481_; }
    /** normalize */ public Vec3 m_82541_() { double l = m_82553_(); return l < 1.0E-4 ? f_82478_ : new Vec3(f_82479_ / l, f_82480_ / l, f_82481_ / l); }
    /** dot */ public double m_82526_(Vec3 o) { return f_82479_ * o.f_82479_ + f_82480_ * o.f_82480_ + f_82481_ * o.f_82481_; }
    /** cross */ public Vec3 m_82537_(Vec3 o) { return new Vec3(f_82480_ * o.f_82481_ - f_82481_ * o.f_82480_, f_82481_ * o.f_82479_ - f_82479_ * o.f_82481_, f_82479_ * o.f_82480_ - f_82480_ * o.f_82479_); }
    /** distanceTo */ public double m_82554_(Vec3 o) { return Math.sqrt(m_82557_(o)); }
    /** distanceToSqr */ public double m_82557_(Vec3 o) { return m_82531_(o.f_82479_, o.f_82480_, o.f_82481_); }
    /** distanceToSqr */ public double m_82531_(double x, double y, double z) { double dx = f_82479_ - x, dy = f_82480_ - y, dz = f_82481_ - z; return dx * dx + dy * dy + dz * dz; }
    /** reverse */ public Vec3 m_82548_() { return m_82490_(-1); }
    /** yRot */ public Vec3 m_82524_(float a) { double c = Math.cos(a), s = Math.sin(a); return new Vec3(f_82479_ * c + f_82481_ * s, f_82480_, f_82481_ * c - f_82479_ * s); }

    @Override public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.f_82479_, f_82479_) == 0 && Double.compare(v.f_82480_, f_82480_) == 0 && Double.compare(v.f_82481_, f_82481_) == 0;
    }
    @Override public int hashCode() { return java.util.Objects.hash(f_82479_, f_82480_, f_82481_); }
    /**
     * Rounds each coordinate to two decimals, unlike Minecraft's Vec3, which prints the full
     * double values.
     */
    @Override public String toString() { return String.format("(%.2f, %.2f, %.2f)", f_82479_, f_82480_, f_82481_); }
}
