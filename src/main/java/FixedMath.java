import java.util.Random;

// Fixed-point maths; 1.0 is 1 << 20 and angles are radians in the same format
public final class FixedMath {
    private static final Random RANDOM = new Random();

    // a * b >> 20 without overflow for world-sized values
    public static long mul(long a, long b) {
        // a is split at bit 20 to keep the products small: mul(1.5, 2.0) is 2.0 from the high part
        // plus 1.0 from the low part.
        return (a >> 20) * b + (((a & 0xFFFFFL) * b) >> 20);
    }

    // Floor integer square root of a raw long, bit by bit
    public static long sqrt(long v) {
        long res = 0L;
        long bit = 1L << 62;
        while (bit > v) bit >>= 2;
        while (bit != 0L) {
            if (v >= res + bit) {
                v -= res + bit;
                res = (res >> 1) + bit;
            } else {
                res >>= 1;
            }
            bit >>= 2;
        }
        return res;
    }

    // Rounded to the nearest 20.20 value; Math.sin reduces any range itself
    public static long sin(long rad) {
        return (long) Math.floor(Math.sin(rad / 1048576.0) * 1048576.0 + 0.5);
    }

    public static long cos(long rad) {
        return (long) Math.floor(Math.cos(rad / 1048576.0) * 1048576.0 + 0.5);
    }

    public static long tan(long rad) {
        return (long) Math.floor(Math.tan(rad / 1048576.0) * 1048576.0 + 0.5);
    }

    // CLDC 1.1 has no Math.atan2, so the octant is reduced to |t| <= tan(15 deg) and a series is used
    public static long atan2(long y, long x) {
        double ay = Math.abs((double) y);
        double ax = Math.abs((double) x);
        double max = Math.max(ax, ay);
        if (max == 0.0) return 0L;
        double t = Math.min(ax, ay) / max;
        double a = 0.0;
        // This is tan 15 degrees; the step below uses atan t = pi/6 + atan((t*sqrt3 - 1)/(sqrt3 +
        // t)).
        if (t > 0.2679491924311227) {
            double r3 = 1.7320508075688772;
            t = (t * r3 - 1.0) / (r3 + t);
            a = Math.PI / 6.0;
        }
        double t2 = t * t;
        a += t * (1.0 - t2 * (1.0 / 3.0 - t2 * (1.0 / 5.0 - t2 * (1.0 / 7.0 - t2 * (1.0 / 9.0 - t2 / 11.0)))));
        if (ay > ax) a = Math.PI / 2.0 - a;
        if (x < 0L) a = Math.PI - a;
        if (y < 0L) a = -a;
        // Truncation keeps pi at 3294198 and pi/2 at 1647099
        return (long) (a * 1048576.0);
    }

    // The argument is clamped to [-1.0, 1.0] first
    public static long acos(long c) {
        if (c > 1048576L) c = 1048576L;
        if (c < -1048576L) c = -1048576L;
        // 1099511627776 is 2^40, the square of 1.0, so the root is the sine in 20.20; c of 0 gives
        // pi/2.
        return atan2(sqrt(1099511627776L - c * c), c);
    }

    // In [0, n)
    public static int random(int n) {
        // n must be positive; Random.nextInt throws IllegalArgumentException otherwise.
        return RANDOM.nextInt(n);
    }

    // In [0, n]; n <= 0 gives 0
    public static int randomInt(int n) {
        return n > 0 ? RANDOM.nextInt(n + 1) : 0;
    }
}
