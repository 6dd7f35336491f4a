/**
 * 8.8 fixed point. Angles are degrees in 8.8, and sin and cos answer in 8.8.
 */
public final class FixedMath {
    public static final int fromInt(int n) {
        return n << 8;
    }

    public static final int toPixels(int v) {
        return v >> 8;
    }

    public static final int mul(int a, int b) {
        return (int) ((long) a * b >> 8);
    }

    public static final int div(int a, int b) {
        return (int) (((long) a << 8) / b);
    }

    public static final int sin(int angle) {
        return (int) Math.floor(Math.sin(Math.toRadians(angle / 256.0)) * 256 + 0.5);
    }

    public static final int cos(int angle) {
        return (int) Math.floor(Math.cos(Math.toRadians(angle / 256.0)) * 256 + 0.5);
    }

    /**
     * The angle of (x, y) in 8.8 degrees, from -90 up to 270: right is 0, up 90, left 180.
     */
    public static final int atan2(int y, int x) {
        if (x == 0 && y == 0) {
            return 0;
        }
        double ax = Math.abs((double) x);
        double ay = Math.abs((double) y);
        double z = Math.min(ax, ay) / Math.max(ax, ay);
        // atan on 0..1 in radians, within a few hundredths of a degree
        double a = Math.toDegrees(Math.PI / 4 * z - z * (z - 1) * (0.2447 + 0.0663 * z));
        if (ay > ax) {
            a = 90 - a;
        }
        if (x < 0) {
            a = 180 - a;
        }
        if (y < 0) {
            a = x < 0 ? 360 - a : -a;
        }
        return (int) Math.floor(a * 256 + 0.5);
    }

    /**
     * A random value from lo to hi inclusive.
     */
    public static final int random(int lo, int hi) {
        return GameApp.randomRange(lo, hi);
    }
}
