/*
 * Maps an average scan level in dBm onto a similarity threshold on a straight line.
 */
package sdk.core.engine.schedule;

public class SignalScale {
    /**
     * The score under which two scans count as different places: 0.3 at -90 dBm or weaker, rising
     * in a straight line to 0.6 at -50 dBm or stronger.
     */
    public static float fromAverageLevel(float level) {
        float clamped = Math.max(-90f, Math.min(-50f, level));
        // For -70 dBm: (-70 + 90) / 40 × 0.3 = 0.15, so the threshold is 0.45; -95 clamps to -90
        // and gives 0.3.
        return 0.3f + (clamped + 90f) / 40f * 0.3f;
    }
}
