/*
 * Shifts a value by (1 − cos 45°) × radius when asked, optionally after scaling the base by 1.5.
 */
package app.render;

public class ShadingMath extends android.graphics.drawable.DrawableWrapper {
    static final double cos45Degrees;

    static {
        cos45Degrees = Math.cos(Math.toRadians(45));
    }

    protected ShadingMath() {
        super(null);
    }

    public static float applyEdgeOffset(float base, float radius, boolean addOffset) {
        if (addOffset) {
            return (float) (base + ((1 - cos45Degrees) * radius));
        } else {
            return base;
        }
    }

    /**
     * Example: base 4, radius 10 and addOffset true give 6 + 0.2929 × 10 ≈ 8.93; with false the
     * result is 6.
     */
    public static float applyScaledEdgeOffset(float base, float radius, boolean addOffset) {
        float scaled = base * 1.5f;
        if (addOffset) {
            return (float) (scaled + ((1 - cos45Degrees) * radius));
        } else {
            return scaled;
        }
    }
}
