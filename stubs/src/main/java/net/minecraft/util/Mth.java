// Stand-in for Minecraft's Mth: the math helpers this mod calls.
package net.minecraft.util;

/**
 * Sine and cosine here come straight from Math, unlike the game's Mth, which reads them from a
 * 65536-entry lookup table, so results can differ slightly from the game's.
 */
public class Mth {
    /** PI */ public static final float f_13994_ = (float) Math.PI;
    /** PI (float) */ public static final float f_14117_ = (float) Math.PI;
    /** DEG_TO_RAD */ public static final float f_14130_ = (float) Math.PI / 180F;

    /** sin */ public static float m_14031_(float v) { return (float) Math.sin(v); }
    /** cos */ public static float m_14089_(float v) { return (float) Math.cos(v); }
    /** sqrt */ public static float m_14116_(float v) { return (float) Math.sqrt(v); }
    public static float sqrt(float v) { return m_14116_(v); }
    /** floor(float) */ public static int m_14143_(float v) { return (int) Math.floor(v); }
    /** floor(double) */ public static int m_14107_(double v) { return (int) Math.floor(v); }
    public static int floor(double v) { return m_14107_(v); }
    /** ceil(float) */ public static int m_14167_(float v) { return (int) Math.ceil(v); }
    /** ceil(double) */ public static int m_14165_(double v) { return (int) Math.ceil(v); }
    /** clamp(int) */ public static int m_14045_(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
    /** clamp(float) */ public static float m_14036_(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    /** clamp(double) */ public static double m_14008_(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    /** lerp(float) */ public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    /** lerp(double) */ public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return m_14139_(t, a, b); }
    public static float lerp(float t, float a, float b) { return m_14179_(t, a, b); }
    /** atan2 */ public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
    /** wrapDegrees(float) */ public static float m_14177_(float v) { float f = v % 360F; if (f >= 180F) f -= 360F; if (f < -180F) f += 360F; return f; }
    /** wrapDegrees(double) */ public static double m_14175_(double v) { double f = v % 360D; if (f >= 180D) f -= 360D; if (f < -180D) f += 360D; return f; }
    /** rotLerp */ public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }
    /** approachDegrees */ public static float m_14148_(float from, float to, float step) { float d = m_14177_(to - from); return from + m_14036_(d, -step, step); }
    /** frac */ public static float m_14187_(float v) { return v - (float) Math.floor(v); }
    /** positiveModulo */ public static float m_14091_(float a, float b) { return (a % b + b) % b; }
}
