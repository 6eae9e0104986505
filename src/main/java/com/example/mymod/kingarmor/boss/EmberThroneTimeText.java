package com.example.mymod.kingarmor.boss;

/** The combat clock as shown: m:ss.cc, with hours (h:mm:ss.cc) once a run passes an hour. */
public final class EmberThroneTimeText {
    private EmberThroneTimeText() {}

    public static String format(long ticks) {
        long clamped = Math.max(0L, ticks);
        long centis = clamped * 5L;
        long hundredths = centis % 100L;
        long totalSeconds = centis / 100L;
        long seconds = totalSeconds % 60L;
        long minutes = totalSeconds / 60L % 60L;
        long hours = totalSeconds / 3600L;
        return hours > 0
                ? String.format(java.util.Locale.ROOT, "%d:%02d:%02d.%02d", hours, minutes, seconds, hundredths)
                : String.format(java.util.Locale.ROOT, "%d:%02d.%02d", minutes, seconds, hundredths);
    }
}
