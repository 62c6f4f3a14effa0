// Fixed-point 3D vector; 1.0 is 1 << 20
public final class Vector3 {
    public long x;
    public long y;
    public long z;

    public Vector3() {
    }

    public Vector3(long x, long y, long z) {
        this.x = x; this.y = y; this.z = z;
    }

    public Vector3(Vector3 src) {
        this.x = src.x; this.y = src.y; this.z = src.z;
    }

    public final void set(Vector3 src) {
        this.x = src.x; this.y = src.y; this.z = src.z;
    }

    public final void set(long x, long y, long z) {
        this.x = x; this.y = y; this.z = z;
    }

    public final void rotateY(long deltaYaw) {
        // Rotates in the XZ plane, with z as the 2D y; y is untouched. Uses the shared tmpVec2.
        tmpVec2.set(this.x, this.z);
        tmpVec2.rotate(deltaYaw);
        this.x = tmpVec2.x;
        this.z = tmpVec2.y;
    }

    public final void normalize() {
        // A zero vector is left as is. Example: (3.0, 4.0, 0) has length 5.0 and becomes (0.6,
        // 0.8, 0).
        long len = this.length();
        if (len == 0L) return;

        long maxXZ = Math.abs(this.x) > Math.abs(this.z) ? Math.abs(this.x) : Math.abs(this.z);
        long maxAll = maxXZ > Math.abs(this.y) ? maxXZ : Math.abs(this.y);

        // Large components would overflow when shifted, so divide by the length's integer part instead
        if (maxAll > 0x80000000000L) {
            long nx = this.x, nz = this.z, ny = this.y;
            len >>= 20;
            this.x = nx / len;
            this.z = nz / len;
            this.y = ny / len;
        } else {
            long nx = this.x << 20, nz = this.z << 20, ny = this.y << 20;
            this.x = nx / len;
            this.z = nz / len;
            this.y = ny / len;
        }
    }

    public final long length() {
        // For components whose absolute sum is under 2^31 the divisor below is 1; larger vectors
        // are divided by (sum >> 31) + 1 before squaring, and the root is multiplied back by it.
        // Example: a sum of 3 * 2^31 gives divisor 4.
        long mag = Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z);
        long ret;

        if (mag > Integer.MIN_VALUE) {
            mag = (mag >> 31) + 1L;
            long xs = this.x / mag;
            long zs = this.z / mag;
            long ys = this.y / mag;
            ret = FixedMath.sqrt(xs * xs + zs * zs + ys * ys) * mag;
        } else {
            ret = FixedMath.sqrt(this.x * this.x + this.z * this.z + this.y * this.y);
        }
        return ret;
    }

    public final long distance(Vector3 other) {
        // Uses the static tmpVec3 shared by every Vector3.
        tmpVec3.set(other.x - this.x, other.y - this.y, other.z - this.z);
        return tmpVec3.length();
    }

    public final long distanceSq(Vector3 other) {
        tmpVec3.set(other.x - this.x, other.y - this.y, other.z - this.z);
        long mag = Math.abs(tmpVec3.x) + Math.abs(tmpVec3.y) + Math.abs(tmpVec3.z);
        long ret;

        if (mag > Integer.MIN_VALUE) {
            mag = (mag >> 31) + 1L;
            long xs = tmpVec3.x / mag;
            long zs = tmpVec3.z / mag;
            long ys = tmpVec3.y / mag;
            // >> 20 keeps the square in fixed point and the divisor comes back squared; a gap of
            // 2.0 gives 4.0.
            ret = (xs * xs + zs * zs + ys * ys >> 20) * mag * mag;
        } else {
            ret = tmpVec3.x * tmpVec3.x + tmpVec3.z * tmpVec3.z + tmpVec3.y * tmpVec3.y >> 20;
        }
        return ret;
    }

    public final void scale(long targetLen) {
        long len = this.length();
        if (len == 0L) return;
        // Sets the length to targetLen keeping direction. Example: (3.0, 4.0, 0) with targetLen
        // 10.0 gives factor 2.0 and (6.0, 8.0, 0).
        long factor = (targetLen << 20) / len;
        this.x = this.x * factor >> 20;
        this.y = this.y * factor >> 20;
        this.z = this.z * factor >> 20;
    }

    public final void scaleBy(long s) {
        // Multiplies each component by s; unlike scale, no length is targeted.
        long mag = Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z) + Math.abs(s);

        if (mag > Integer.MIN_VALUE) {
            this.x = FixedMath.mul(this.x, s);
            this.y = FixedMath.mul(this.y, s);
            this.z = FixedMath.mul(this.z, s);
        } else {
            this.x *= s;
            this.y *= s;
            this.z *= s;
            this.x >>= 20;
            this.y >>= 20;
            this.z >>= 20;
        }
    }

    public final long dot(Vector3 other) {
        long mag = Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z)
                + Math.abs(other.x) + Math.abs(other.y) + Math.abs(other.z);
        long ret;

        if (mag > Integer.MIN_VALUE) {
            ret = FixedMath.mul(this.x, other.x) + FixedMath.mul(this.y, other.y) + FixedMath.mul(this.z, other.z);
        } else {
            ret = this.x * other.x + this.y * other.y + this.z * other.z >> 20;
        }
        return ret;
    }

    public final void add(Vector3 other) {
        this.x += other.x;
        this.y += other.y;
        this.z += other.z;
    }

    public final void sub(Vector3 other) {
        this.x -= other.x;
        this.y -= other.y;
        this.z -= other.z;
    }

    public final Vector3 cross(Vector3 other) {
        long mag = Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z)
                + Math.abs(other.x) + Math.abs(other.y) + Math.abs(other.z);
        Vector3 ret;

        if (mag > Integer.MIN_VALUE) {
            long rx = FixedMath.mul(this.y, other.z) - FixedMath.mul(this.z, other.y);
            long ry = FixedMath.mul(this.z, other.x) - FixedMath.mul(this.x, other.z);
            long rz = FixedMath.mul(this.x, other.y) - FixedMath.mul(this.y, other.x);
            // Returns the shared static tmpResult, which the next cross on any Vector3 overwrites,
            // so callers copy it at once, as Frame.orient does with forward.set.
            tmpResult.set(rx, ry, rz);
            ret = tmpResult;
        } else {
            long rx = (this.y * other.z - this.z * other.y) >> 20;
            long ry = (this.z * other.x - this.x * other.z) >> 20;
            long rz = (this.x * other.y - this.y * other.x) >> 20;
            tmpResult.set(rx, ry, rz);
            ret = tmpResult;
        }
        return ret;
    }

    /**
     * Scratch objects shared by every instance.
     */
    private static Vector3 tmpResult = new Vector3();
    private static Vector3 tmpVec3 = new Vector3();
    private static Vector2 tmpVec2 = new Vector2();
}
