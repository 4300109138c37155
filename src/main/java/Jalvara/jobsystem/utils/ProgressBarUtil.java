/*
 * Renders a percentage as a row of filled and empty squares with legacy § colour codes, followed
 * by the rounded percent.
 */
package Jalvara.jobsystem.utils;

public final class ProgressBarUtil {
    private ProgressBarUtil() {}

    public static String bar(double current, double maximum) {
        return bar(current, maximum, 10);
    }

    public static String bar(double current, double maximum, int segments) {
        // Segment count is held between 1 and 40.
        int safeSegments = Math.max(1, Math.min(40, segments));
        double percent = percent(current, maximum);
        // Example: current 3, maximum 8 and 10 segments give 37.5%, so 4 filled; output
        // "§a■■■■§7□□□□□□ §f38%". When every segment is filled, the grey code is never added.
        int filled = (int) Math.round((percent / 100.0D) * safeSegments);
        StringBuilder out = new StringBuilder("§a");
        for (int i = 0; i < safeSegments; i++) {
            if (i == filled) out.append("§7");
            out.append(i < filled ? '■' : '□');
        }
        return out.append(" §f").append(Math.round(percent)).append('%').toString();
    }

    public static double percent(double current, double maximum) {
        if (!Double.isFinite(current) || current < 0.0D) current = 0.0D;
        // A zero, negative or non-finite maximum gives 0% and avoids dividing by it; the result is
        // capped at 100.
        if (!Double.isFinite(maximum) || maximum <= 0.0D) return 0.0D;
        return Math.max(0.0D, Math.min(100.0D, (current / maximum) * 100.0D));
    }
}
