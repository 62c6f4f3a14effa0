public class Frame {
    public Vector3 forward = new Vector3(0x100000, 0, 0);
    public Vector3 right = new Vector3(0, 0, -0x100000);
    public static final Vector3 up = new Vector3(0, 0x100000, 0);
    public Transform2 physics;
    public Vector3 location = new Vector3();
    public long heading;
    public long tilt;
    public int kind = -1;
    public int sectorIndex = -1;
    public SceneObject renderer = null;
    protected boolean visible = true;

    private static Vector2 tmpVec2 = new Vector2();
    private static Vector3 tmpVec3 = new Vector3();

    public void tick(long val) {
    }

    public void resolveCollision(long val) {
    }

    public void updatePose(long val, boolean flag) {
    }

    /**
     * visible is true when obj lies within angle of this frame; only the XZ offset counts, so
     * height is ignored.
     */
    public void updateVisibility(MotionController obj, long angle) {
        tmpVec2.set(obj.location.x - this.location.x, obj.location.z - this.location.z);
        long dist = tmpVec2.lengthSquared() >> 20;
        angle >>= 20;
        visible = dist < angle * angle;
    }

    public final void orient(long x, long heading, long tilt) {
        this.heading = heading;
        this.tilt = tilt;
        this.right.x = FixedMath.cos(heading);
        this.right.y = 0;
        this.right.z = FixedMath.sin(heading);
        // forward is rebuilt from right so it stays horizontal and perpendicular to it. With
        // heading 0, right is (1.0, 0, 0) and forward becomes (0, 0, 1.0).
        this.forward.set(this.right.cross(up));
    }

    public final void setPosition(long x, long y, long z) {
        this.location.x = x;
        this.location.y = y;
        this.location.z = z;
    }

    /**
     * Example: x = 5.0, location.x = 0 and dt = 0.5 give an interpolated 2.5. The remaining gap of
     * 2.5 floors to 2, so location.x becomes 3.0.
     */
    public final void moveTo(long x, long y, long z, long dt) {
        tmpVec3.set(x, y, z);
        tmpVec3.sub(this.location);
        tmpVec3.scaleBy(dt);
        tmpVec3.add(this.location);
        // Move by the whole-unit part of the interpolated step only
        this.location.x = x - ((x - tmpVec3.x >> 20) << 20);
        this.location.y = y - ((y - tmpVec3.y >> 20) << 20);
        this.location.z = z - ((z - tmpVec3.z >> 20) << 20);
    }

    public final void turnToward(Vector3 v, long dt) {
        turnToward(v.x, v.y, v.z, dt);
    }

    /**
     * Aims right straight at the target, then derives forward and heading from it.
     */
    public final void aimAt(long x, long y, long z) {
        this.right.set(x, y, z);
        this.right.sub(this.location);
        this.right.normalize();
        updateHeading();
    }

    /**
     * Turns right toward the target direction by fraction dt of the difference, then renormalizes
     * so it stays unit length.
     */
    public final void turnToward(long x, long y, long z, long dt) {
        tmpBody.set(x, y, z);
        tmpBody.sub(this.location);
        tmpBody.normalize();
        tmpBody.sub(this.right);
        tmpBody.scaleBy(dt);
        this.right.add(tmpBody);
        this.right.normalize();
        updateHeading();
    }

    private void updateHeading() {
        this.forward.set(this.right.cross(up));
        // heading depends only on right, so it must be recomputed after every change to right.
        this.heading = FixedMath.atan2(this.right.z, this.right.x);
        tmpVel.set(this.right.x, this.right.z);
        long len = tmpVel.length();
        FixedMath.atan2(this.right.y, len);
    }

    private static Vector3 tmpBody = new Vector3();
    private static Vector2 tmpVel = new Vector2();
}
