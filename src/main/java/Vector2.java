/**
 * Mutable two-component fixed-point vector.
 */
public final class Vector2 {

    /**
     * Components use 20 fractional bits, so 1048576 (0x100000) is 1.0.
     */
    public long x;  // X component
    public long y;  // Y component
    /**
     * Results returned through these shared scratch vectors are overwritten by the next such call
     * on any Vector2.
     */
    private static Vector2 scratchDot = new Vector2();  // Reusable projection helper for `orthogonalComponent` and `projectOnto`
    private static Vector2 scratchPerp = new Vector2();  // Reusable perpendicular helper for `perpendicular`

    public Vector2() {
        x = 0;
        y = 0;
    }

    public Vector2(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public Vector2(Vector2 other) {
        y = other.y;
        x = other.x;
    }

    /** Set X and Y components. */
    public final void set(long x, long y) {
        this.x = x;
        this.y = y;
    }

    /** Copy vector values. */
    public final void copyFrom(Vector2 other) {
        this.x = other.x;
        this.y = other.y;
    }

    /** Add another vector in-place. */
    public final void add(Vector2 other) {
        this.x += other.x;
        this.y += other.y;
    }

    /** Subtract another vector in-place. */
    public final void subtract(Vector2 other) {
        this.x -= other.x;
        this.y -= other.y;
    }

    /** Return the length in fixed point, scaling down large components first. */
    public final long length() {
        long lScale = 1;
        long sum = Math.abs(this.x) + Math.abs(this.y);

        // The test fails only when the abs sum wraps negative.
        if (sum > -2147483648L) {
            // Components are divided down before squaring so the squares fit in 64 bits, and the
            // root is multiplied back. A component sum under 2^31 keeps scale 1, and a sum of 2^32
            // gives scale 3.
            lScale = (sum >> 0x1F) + 1;

            long sx = this.x / lScale;
            long sy = this.y / lScale;
            long sq = sx * sx + sy * sy;

            return FixedMath.sqrt(sq) * lScale;
        }
        lScale = FixedMath.sqrt(this.x * this.x + this.y * this.y);
        return lScale;
    }

    /** Return squared length in 20.20 fixed point. */
    public final long lengthSquared() {
        long sum = Math.abs(this.x) + Math.abs(this.y);

        if (sum > -2147483648L) {
            long shift = (sum >> 0x1F) + 1;

            long sx = this.x / shift;
            long sy = this.y / shift;

            // The scale comes back squared because a squared length is being rebuilt.
            return (sx * sx + sy * sy >> 20) * shift * shift;
        }

        return (x * x + y * y) >> 20;
    }

    /** Return the dot product in fixed point. */
    public final long dot(Vector2 other) {
        long mag;
        long result;

        if ((mag = Math.abs(this.x) + Math.abs(this.y) + Math.abs(other.x) + Math.abs(other.y)) > -2147483648L) {
            return (result = FixedMath.mul(this.x, other.x) + FixedMath.mul(this.y, other.y));
        }

        result = ((this.x * other.x) + (this.y * other.y));
        result >>= 20;

        return result;
    }

    /** Return the 2D cross product `(y * v.x) - (x * v.y)`. */
    public final long cross(Vector2 v) {
        long mag;
        long result;
        if ((mag = Math.abs(this.x) + Math.abs(this.y) + Math.abs(v.x) + Math.abs(v.y)) > -2147483648L) {
            return (result = FixedMath.mul(y, v.x) - FixedMath.mul(x, v.y));
        }

        result = ((v.x * y) - (v.y * x));
        result >>= 20;

        return result;
    }

    /** Normalize this vector in-place when its length is non-zero. */
    public final void normalize() {
        long len = this.length();
        long mag;
        if (len != 0) {
            // Above 2^43, shifting a component left by 20 bits would pass 63 bits, so the length
            // is shifted down instead. A zero-length vector stays unchanged.
            if ((mag = Math.abs(this.x) > Math.abs(this.y) ? Math.abs(this.x) : Math.abs(this.y)) > 0x80000000000L) {
                long ax = this.x;
                long by = this.y;

                this.x = ax / (len >> 0x14);
                this.y = by / (len >> 0x14);
            } else {
                long xs = this.x << 0x14;
                long ys = this.y << 0x14;

                this.x = xs / len;
                this.y = ys / len;
            }
        }
    }

    /** Scale this vector so that its length matches the requested value. */
    public final void setLength(long scale) {
        long len = this.length();

        if (len != 0) {
            long s;
            long factor;

            // factor is scale / len with 20 fractional bits, and a zero vector stays unchanged.
            factor = (s = scale << 0x14) / len;
            x = x * factor >> 20;
            y = y * factor >> 20;
        }
    }

    /** Scale this vector by one fixed-point scalar without overflow checks. */
    public final void scale(long s) {
        // Products that pass 64 bits wrap around.
        x = (x * s) >> 20;
        y = (y * s) >> 20;
    }

    /** Scale this vector by one scalar in-place. */
    public final void scaleChecked(long s) {
        long mag;

        if ((mag = Math.abs(this.x) + Math.abs(this.y) + Math.abs(s)) > -2147483648L) {
            x = FixedMath.mul(x, s);
            y = FixedMath.mul(y, s);
        } else {
            x = (x * s) >> 20;
            y = (y * s) >> 20;
        }
    }

    /** Negate this vector in-place. */
    public final void negate() {
        x = -x;
        y = -y;
    }

    /** Rotate this vector around Z by one fixed-point angle. */
    public final void rotate(long angle) {
        long angleRad;
        long cos;
        long sin;

        // The angle is negated before use, so positive values turn opposite to the raw matrix
        // below. A zero angle returns without change.
        if ((angle = -angle) == 0) {
            return;
        }

        cos = FixedMath.cos(angleRad = (angle * 18301L) >> 20);
        sin = FixedMath.sin(angleRad);

        long nx = ((x * cos) - (y * sin)) >> 20;
        long ny = ((x * sin) + (y * cos)) >> 20;

        x = nx;
        y = ny;
    }

    /** Rotate this vector using one precomputed Z-axis rotation matrix. */
    public final void rotate(long cos, long sin) {
        // The rotation is skipped only for the identity, sin 0 and cos exactly 1.0.
        if ((sin != 0) || (cos != 0x100000)) {
            // cos is overwritten below, so its old value is kept for the y term.
            long cosCopy = cos;
            cos = x * cos + y * -sin >> 20;
            sin = x * sin + y * cosCopy >> 20;
            x = cos;
            y = sin;
        }
    }

    /** Project this vector onto the unit direction of another vector. */
    public final Vector2 orthogonalComponent(Vector2 other) {
        scratchDot.copyFrom(other);
        scratchDot.normalize();

        long projection = dot(scratchDot);
        scratchDot.scaleChecked(projection);

        return scratchDot;
    }

    /**
     * other is not normalized here, so the result is a projection only when other has unit length.
     * The result is the shared scratchDot.
     */
    public final Vector2 projectOnto(Vector2 other) {
        scratchDot.copyFrom(other);

        long projection = dot(scratchDot);
        scratchDot.scale(projection);

        return scratchDot;
    }

    /** Return a perpendicular scratch vector (`y, -x`). */
    public final Vector2 perpendicular() {
        // The result is a shared vector, so copy it before the next perpendicular call.
        scratchPerp.set(y, -x);
        return scratchPerp;
    }

}
