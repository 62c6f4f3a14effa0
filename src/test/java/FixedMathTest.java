/*
 * Exercises the 20.20 fixed-point helpers in FixedMath, where a long v stands for v / 2^20, plus
 * the rotation in Vector2. Products and integer square roots are checked against exact values,
 * including operands whose plain 64-bit product would overflow. The sine, tangent, atan2 and acos
 * cases compare against Math within a few raw units, covering wrapped angles, all four quadrants
 * and out-of-range acos input. random and randomInt are sampled to check their bounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixedMathTest {
    /**
     * ONE is 2^20, so PI and HALF_PI are π and π/2 scaled by it and truncated, as the angle inputs
     * and outputs use.
     */
    private static final long ONE = 1048576L;
    private static final long PI = 3294198L;
    private static final long HALF_PI = 1647099L;
    // 0.001 rad in 20.20
    private static final long EPS = 1049L;

    /**
     * Tolerance is in raw units, so 2 means 2 / 2^20; the message shows both values when the check
     * fails.
     */
    private static void near(long expected, long actual, long tolerance) {
        assertTrue("expected " + expected + " but was " + actual, Math.abs(expected - actual) <= tolerance);
    }

    /**
     * The cast truncates toward zero, e.g. fix(0.5) = 524288 and fix(-0.5) = -524288.
     */
    private static long fix(double d) {
        return (long) (d * ONE);
    }

    @Test
    public void mulAndSqrt() {
        // 2.0 times 1.5: the raw product 2^21 · 1.5·2^20 is scaled back down by 2^20, giving
        // 3·2^20.
        assertEquals(3L * ONE, FixedMath.mul(2L * ONE, 3L * ONE / 2));
        assertEquals(-3L * ONE, FixedMath.mul(-2L * ONE, 3L * ONE / 2));
        assertEquals(-ONE / 4, FixedMath.mul(ONE / 2, -ONE / 2));
        // Both a * b and the plain product would overflow 64 bits here
        assertEquals(100000000L << 20, FixedMath.mul(10000L << 20, 10000L << 20));
        assertEquals(-(100000000L << 20), FixedMath.mul(-(10000L << 20), 10000L << 20));
        // 5 << 33 is 5·2^13 in fixed point, so times 3.0 it stays a raw value of 15·2^33.
        assertEquals((5L << 33) * 3, FixedMath.mul(5L << 33, 3L * ONE));

        // sqrt works on the raw long and rounds down: 24 gives 4, 3 gives 1.
        assertEquals(5L, FixedMath.sqrt(25L));
        assertEquals(4L, FixedMath.sqrt(24L));
        assertEquals(0L, FixedMath.sqrt(0L));
        assertEquals(1L, FixedMath.sqrt(3L));
        // A 40-fraction-bit square gives a 20.20 root
        assertEquals(3L * ONE, FixedMath.sqrt(9L << 40));
        // 3037000499 is the floor of the square root of Long.MAX_VALUE, so the largest input still
        // yields the exact floor.
        assertEquals(3037000499L, FixedMath.sqrt(Long.MAX_VALUE));
    }

    @Test
    public void sinCosTan() {
        assertEquals(0L, FixedMath.sin(0L));
        assertEquals(ONE, FixedMath.cos(0L));
        assertEquals(ONE, FixedMath.sin(HALF_PI));
        assertEquals(-ONE, FixedMath.sin(-HALF_PI));
        assertEquals(-ONE, FixedMath.cos(PI));
        near(ONE / 2, FixedMath.sin(PI / 6), 2);
        near(ONE / 2, FixedMath.cos(PI / 3), 2);
        near(ONE, FixedMath.tan(PI / 4), 2);
        near(-ONE, FixedMath.tan(-PI / 4), 2);
        near(fix(Math.sqrt(3.0)), FixedMath.tan(PI / 3), 4);

        // Large and negative angles wrap around
        for (long k = -1000L; k <= 1000L; k += 37L) {
            // k up to 1000 puts a near 6284 rad, which must reduce to 0.7 to within 2 raw units.
            long a = fix(0.7 + k * 2.0 * Math.PI);
            near(fix(Math.sin(0.7)), FixedMath.sin(a), 2);
            near(fix(Math.cos(0.7)), FixedMath.cos(a), 2);
        }
        near(fix(Math.sin(-5.0)), FixedMath.sin(-5L * ONE), 1);
        near(fix(Math.cos(-100.0)), FixedMath.cos(-100L * ONE), 1);
    }

    @Test
    public void atan2AndAcos() {
        // Axes
        assertEquals(0L, FixedMath.atan2(0L, ONE));
        // Only the signs and the ratio count, so a raw y of 1 over x = 0 still gives exactly π/2.
        assertEquals(HALF_PI, FixedMath.atan2(1L, 0L));
        assertEquals(-HALF_PI, FixedMath.atan2(-ONE, 0L));
        assertEquals(PI, FixedMath.atan2(0L, -5L));
        // Four quadrants, fixed and raw arguments alike
        near(PI / 4, FixedMath.atan2(ONE, ONE), 1);
        near(3 * PI / 4, FixedMath.atan2(3L, -3L), 1);
        near(-3 * PI / 4, FixedMath.atan2(-ONE, -ONE), 1);
        near(-PI / 4, FixedMath.atan2(-7L, 7L), 1);
        // Sweeps the circle in 0.05 rad steps at radius 3000, each result within 0.001 rad.
        for (double a = -3.1; a < 3.14; a += 0.05) {
            long y = fix(Math.sin(a) * 3000.0);
            long x = fix(Math.cos(a) * 3000.0);
            near(fix(a), FixedMath.atan2(y, x), EPS);
        }
        // World-sized values
        near(fix(Math.atan2(3.0, -4.0)), FixedMath.atan2(3L << 33, -4L << 33), 2);

        assertEquals(0L, FixedMath.acos(ONE));
        assertEquals(PI, FixedMath.acos(-ONE));
        near(HALF_PI, FixedMath.acos(0L), 1);
        near(PI / 3, FixedMath.acos(ONE / 2), 2);
        near(2 * PI / 3, FixedMath.acos(-ONE / 2), 2);
        near(fix(Math.acos(0.999)), FixedMath.acos(fix(0.999)), EPS);
        // Clamped to [-1, 1]
        assertEquals(0L, FixedMath.acos(fix(1.2)));
        assertEquals(PI, FixedMath.acos(fix(-1.5)));
    }

    @Test
    public void randomBounds() {
        boolean[] seen = new boolean[6];
        boolean lowSeen = false;
        boolean highSeen = false;
        // random(5) must stay in 0..4 and randomInt(5) in 0..5; random(1), randomInt(0) and
        // randomInt(-1) must all give 0.
        for (int i = 0; i < 2000; i++) {
            int r = FixedMath.random(5);
            assertTrue(r >= 0 && r < 5);
            lowSeen |= r == 0;
            highSeen |= r == 4;
            int q = FixedMath.randomInt(5);
            assertTrue(q >= 0 && q <= 5);
            seen[q] = true;
            assertEquals(0, FixedMath.random(1));
            assertEquals(0, FixedMath.randomInt(0));
            assertEquals(0, FixedMath.randomInt(-1));
        }
        assertTrue(lowSeen && highSeen);
        for (int i = 0; i <= 5; i++) {
            assertTrue("randomInt(5) never gave " + i, seen[i]);
        }
    }

    @Test
    public void aVectorTurnsByAGivenCosineAndSine() {
        Vector2 v = new Vector2(3L * ONE, ONE);
        // With cosine -1 and sine 0, (3, 1) becomes (-3, -1); cosine 0 and sine 1 then give (1,
        // -3), a quarter turn.
        v.rotate(-ONE, 0L);
        assertEquals(-3L * ONE, v.x);
        assertEquals(-ONE, v.y);
        v.rotate(0L, ONE);
        assertEquals(ONE, v.x);
        assertEquals(-3L * ONE, v.y);
        v.rotate(ONE, 0L);
        assertEquals(ONE, v.x);
    }
}
