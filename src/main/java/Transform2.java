/**
 * 3x4 affine transformation matrix with fixed-point arithmetic.
 * <p>
 * Holds a 3x3 rotation part and a translation column. All components
 * are stored in fixed-point format with 20 fractional bits.
 */
public final class Transform2 {

    /** Rotation matrix row 0, column 0 (fixed-point). */
    public long m00;
    /** Rotation matrix row 0, column 1 (fixed-point). */
    public long m01;
    /** Rotation matrix row 0, column 2 (fixed-point). */
    public long m02;
    /** Rotation matrix row 0, column 3 (fixed-point, translation X). */
    public long m03;
    /** Rotation matrix row 1, column 0 (fixed-point). */
    public long m10;
    /** Rotation matrix row 1, column 1 (fixed-point). */
    public long m11;
    /** Rotation matrix row 1, column 2 (fixed-point). */
    public long m12;
    /** Rotation matrix row 1, column 3 (fixed-point, translation Y). */
    public long m13;
    /** Rotation matrix row 2, column 0 (fixed-point). */
    public long m20;
    /** Rotation matrix row 2, column 1 (fixed-point). */
    public long m21;
    /** Rotation matrix row 2, column 2 (fixed-point). */
    public long m22;
    /** Rotation matrix row 2, column 3 (fixed-point, translation Z). */
    public long m23;

    static {
        // Creating one Vector3 and one Transform2 here makes both classes load and initialise when
        // this class loads.
        new Vector3();
        new Transform2();
    }

    /**
     * Creates a new identity transform.
     */
    public Transform2() {
        // 1048576 is 1.0 with 20 fractional bits; new fields start at zero, so only the diagonal
        // needs setting.
        m00 = 1048576L;
        m11 = 1048576L;
        m22 = 1048576L;
    }

    /**
     * Sets this transform's values directly from an 12-element array.
     *
     * @param m the matrix values as {m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23}
     */
    public final void setFromArray(long[] m) {
        // The array is read in row-major order and needs at least 12 elements.
        m00 = m[0];
        m01 = m[1];
        m02 = m[2];
        m03 = m[3];
        m10 = m[4];
        m11 = m[5];
        m12 = m[6];
        m13 = m[7];
        m20 = m[8];
        m21 = m[9];
        m22 = m[10];
        m23 = m[11];
    }

    /**
     * Copies all values from another transform into this one.
     *
     * @param src the source transform
     */
    public final void set(Transform2 src) {
        m00 = src.m00;
        m01 = src.m01;
        m02 = src.m02;
        m03 = src.m03;
        m10 = src.m10;
        m11 = src.m11;
        m12 = src.m12;
        m13 = src.m13;
        m20 = src.m20;
        m21 = src.m21;
        m22 = src.m22;
        m23 = src.m23;
    }

    /**
     * Rotates this transform around the X axis (mixes rows 1 and 2).
     *
     * @param angle rotation angle in fixed-point radians
     */
    public final void rotateX(long angle) {
        // All three axis rotations use the negated angle, so each turns the opposite way to a
        // plain rotation matrix with a positive angle.
        long ca = FixedMath.cos(-angle);
        long sa = FixedMath.sin(-angle);
        // New rows are built in temporaries before any field is written, since each result reads
        // both old rows.
        long na00 = m10 * ca + m20 * sa >> 20;
        long na01 = m11 * ca + m21 * sa >> 20;
        long na02 = m12 * ca + m22 * sa >> 20;
        // The translation column is rotated too, so this is a rotation applied on the left, around
        // the origin.
        long na03 = m13 * ca + m23 * sa >> 20;
        long na10 = m20 * ca - m10 * sa >> 20;
        long na11 = m21 * ca - m11 * sa >> 20;
        long na12 = m22 * ca - m12 * sa >> 20;
        long na13 = m23 * ca - m13 * sa >> 20;
        m10 = na00;
        m11 = na01;
        m12 = na02;
        m13 = na03;
        m20 = na10;
        m21 = na11;
        m22 = na12;
        m23 = na13;
    }

    /**
     * Rotates this transform around the Y axis.
     *
     * @param angle rotation angle in fixed-point radians
     */
    public final void rotatePitch(long angle) {
        long ca = FixedMath.cos(-angle);
        long sa = FixedMath.sin(-angle);
        // This mixes rows 0 and 2 with the same sign pattern as rotateX, and row 1 is left as it
        // is.
        long na00 = m00 * ca + m20 * sa >> 20;
        long na01 = m01 * ca + m21 * sa >> 20;
        long na02 = m02 * ca + m22 * sa >> 20;
        long na03 = m03 * ca + m23 * sa >> 20;
        long na20 = m20 * ca - m00 * sa >> 20;
        long na21 = m21 * ca - m01 * sa >> 20;
        long na22 = m22 * ca - m02 * sa >> 20;
        long na23 = m23 * ca - m03 * sa >> 20;
        m00 = na00;
        m01 = na01;
        m02 = na02;
        m03 = na03;
        m20 = na20;
        m21 = na21;
        m22 = na22;
        m23 = na23;
    }

    /**
     * Rotates this transform around the Z axis.
     *
     * @param angle rotation angle in fixed-point radians
     */
    public final void rotateRoll(long angle) {
        long ca = FixedMath.cos(-angle);
        long sa = FixedMath.sin(-angle);
        // The sign pattern is the reverse of the other two: row 0 subtracts and row 1 adds.
        long na00 = m00 * ca - m10 * sa >> 20;
        long na01 = m01 * ca - m11 * sa >> 20;
        long na02 = m02 * ca - m12 * sa >> 20;
        long na03 = m03 * ca - m13 * sa >> 20;
        long na10 = m10 * ca + m00 * sa >> 20;
        long na11 = m11 * ca + m01 * sa >> 20;
        long na12 = m12 * ca + m02 * sa >> 20;
        long na13 = m13 * ca + m03 * sa >> 20;
        m00 = na00;
        m01 = na01;
        m02 = na02;
        m03 = na03;
        m10 = na10;
        m11 = na11;
        m12 = na12;
        m13 = na13;
    }

    /**
     * Sets this transform to a projection built from the given values.
     * Does nothing if {@code halfHeight} is zero.
     *
     * @param halfWidth  numerator of the first ratio
     * @param halfHeight common divisor of both ratios
     * @param aspect     numerator of the second ratio
     * @param focal      offset stored in row 1 and scaled into rows 0 and 2
     */
    public final void setProjection(long halfWidth, long halfHeight, long aspect, long focal) {
        // A zero halfHeight would divide by zero, so the matrix is left unchanged instead.
        if (halfHeight != 0) {
            // Both ratios are in 20-bit fixed point; for example halfWidth 160 and halfHeight 120
            // give fx = 1398101, about 1.333.
            long fx = (halfWidth << 20) / halfHeight;
            long fy = (aspect << 20) / halfHeight;
            m00 = 1048576L;
            m01 = -fx;
            m02 = 0;
            // With a translation of fx times focal, row 0 gives x minus fx times y plus fx times
            // focal, which is zero at y equal to focal.
            m03 = fx * focal >> 20;
            m10 = 0;
            // Row 1 has no linear terms, so every point maps to the same y: focal.
            m11 = 0;
            m12 = 0;
            m13 = focal;
            m20 = 0;
            m21 = -fy;
            m22 = 1048576L;
            m23 = fy * focal >> 20;
        }
    }

    /**
     * Rotates this transform around an arbitrary axis.
     *
     * @param angle rotation angle in fixed-point radians
     * @param ax    axis X component
     * @param ay    axis Y component
     * @param az    axis Z component
     */
    public final void rotateAxis(long angle, long ax, long ay, long az) {
        long ca = FixedMath.cos(-angle);
        long sa = FixedMath.sin(-angle);
        // The axis should have unit length in 20-bit fixed point; otherwise the matrix both scales
        // and rotates.
        long ixx = ax * ax >> 20;
        long iyy = ay * ay >> 20;
        long izz = az * az >> 20;
        long ixy = ax * ay >> 20;
        long ixz = ax * az >> 20;
        long iyz = ay * az >> 20;

        // Build the rotation matrix.
        long col0x = ixx + ((1048576L - ixx) * ca >> 20);
        // Products of two 20-bit values are shifted once at the end of each expression, so
        // precision is lost only once.
        long col0y = ixy * (1048576L - ca) - az * sa >> 20;
        long col0z = ixz * (1048576L - ca) + ay * sa >> 20;

        long col1x = ixy * (1048576L - ca) + az * sa >> 20;
        long col1y = iyy + ((1048576L - iyy) * ca >> 20);
        long col1z = iyz * (1048576L - ca) - ax * sa >> 20;

        long col2x = ixz * (1048576L - ca) - ay * sa >> 20;
        long col2y = iyz * (1048576L - ca) + ax * sa >> 20;
        long col2z = izz + ((1048576L - izz) * ca >> 20);

        // Multiply the rotation with the current matrix.
        long n00 = col0x * m00 + col0y * m10 + col0z * m20 >> 20;
        long n01 = col0x * m01 + col0y * m11 + col0z * m21 >> 20;
        long n02 = col0x * m02 + col0y * m12 + col0z * m22 >> 20;
        long n03 = col0x * m03 + col0y * m13 + col0z * m23 >> 20;
        long n10 = col1x * m00 + col1y * m10 + col1z * m20 >> 20;
        long n11 = col1x * m01 + col1y * m11 + col1z * m21 >> 20;
        long n12 = col1x * m02 + col1y * m12 + col1z * m22 >> 20;
        long n13 = col1x * m03 + col1y * m13 + col1z * m23 >> 20;
        long n20 = col2x * m00 + col2y * m10 + col2z * m20 >> 20;
        long n21 = col2x * m01 + col2y * m11 + col2z * m21 >> 20;
        long n22 = col2x * m02 + col2y * m12 + col2z * m22 >> 20;
        long n23 = col2x * m03 + col2y * m13 + col2z * m23 >> 20;

        m00 = n00;
        m01 = n01;
        m02 = n02;
        m03 = n03;
        m10 = n10;
        m11 = n11;
        m12 = n12;
        m13 = n13;
        m20 = n20;
        m21 = n21;
        m22 = n22;
        m23 = n23;
    }

    /**
     * Pre-multiplies this transform by another (this = other * this).
     *
     * @param other the transform to multiply with
     */
    public final void multiply(Transform2 other) {
        long n00 = other.m00 * m00 + other.m01 * m10 + other.m02 * m20 >> 20;
        long n01 = other.m00 * m01 + other.m01 * m11 + other.m02 * m21 >> 20;
        long n02 = other.m00 * m02 + other.m01 * m12 + other.m02 * m22 >> 20;
        // The other transform's translation is added after its rotation has acted on ours, which
        // gives other times this.
        long n03 = (other.m00 * m03 + other.m01 * m13 + other.m02 * m23 >> 20) + other.m03;
        long n10 = other.m10 * m00 + other.m11 * m10 + other.m12 * m20 >> 20;
        long n11 = other.m10 * m01 + other.m11 * m11 + other.m12 * m21 >> 20;
        long n12 = other.m10 * m02 + other.m11 * m12 + other.m12 * m22 >> 20;
        long n13 = (other.m10 * m03 + other.m11 * m13 + other.m12 * m23 >> 20) + other.m13;
        long n20 = other.m20 * m00 + other.m21 * m10 + other.m22 * m20 >> 20;
        long n21 = other.m20 * m01 + other.m21 * m11 + other.m22 * m21 >> 20;
        long n22 = other.m20 * m02 + other.m21 * m12 + other.m22 * m22 >> 20;
        long n23 = (other.m20 * m03 + other.m21 * m13 + other.m22 * m23 >> 20) + other.m23;

        m00 = n00;
        m01 = n01;
        m02 = n02;
        m03 = n03;
        m10 = n10;
        m11 = n11;
        m12 = n12;
        m13 = n13;
        m20 = n20;
        m21 = n21;
        m22 = n22;
        m23 = n23;
    }

    /**
     * Negates rows 0 and 2 of this transform.
     */
    public final void negate() {
        // Negating rows 0 and 2 is a half-turn around the y axis, applied to translation as well.
        m00 = -m00;
        m01 = -m01;
        m02 = -m02;
        m03 = -m03;
        m20 = -m20;
        m21 = -m21;
        m22 = -m22;
        m23 = -m23;
    }

    /**
     * Resets this transform to the identity matrix.
     */
    public final void setIdentity() {
        m00 = 1048576L;
        m01 = 0;
        m02 = 0;
        m03 = 0;
        m10 = 0;
        m11 = 1048576L;
        m12 = 0;
        m13 = 0;
        m20 = 0;
        m21 = 0;
        m22 = 1048576L;
        m23 = 0;
    }

    /**
     * Transforms a vector in-place by this transform.
     *
     * @param v the vector to transform (modified in-place)
     */
    public final void transformVector(Vector3 v) {
        long vx = v.x; long vy = v.y; long vz = v.z;
        // The whole transform, translation included, acts on the vector as a point.
        v.x = (vx * m00 + vy * m01 + vz * m02 >> 20) + m03;
        v.y = (vx * m10 + vy * m11 + vz * m12 >> 20) + m13;
        v.z = (vx * m20 + vy * m21 + vz * m22 >> 20) + m23;
    }

    /**
     * Returns a debug string representation of this transform.
     *
     * @return bracket-delimited string of all 12 elements
     */
    public final String toString() {
        return new StringBuffer().append("[").append(m00).append(",")
            .append(m01).append(",").append(m02).append(",")
            .append(m03).append(";").append(m10).append(",")
            .append(m11).append(",").append(m12).append(",")
            .append(m13).append(";").append(m20).append(",")
            .append(m21).append(",").append(m22).append(",")
            .append(m23).append("]").toString();
    }
}
