/**
 * Drives this frame from two bound reference frames. The parent's stored local offset, carried
 * into world space by loadFrame, gives the point passed to moveTo, and the origin's offset gives
 * the point passed to turnToward. setFrame must bind both frames before update runs in modes 0 to
 * 3. update applies the following behaviour chosen by mode, then places the frame on the road
 * track from CarState.current. clampOffset runs afterwards on those track results to hold the
 * frame beside the road, halve vertical motion and add shake.
 */
public final class MotionController extends Frame {

    public int mode;
    private Frame parent;
    private long parentX;
    private long parentY;
    private long parentZ;
    private Frame origin;
    private long originX;
    private long originY;
    private long originZ;
    private Transform2 frameMatrix;
    private Vector3 position;
    private Vector3 lookTarget;
    /**
     * Static scratch vectors and buffers are shared by every instance, so their contents mean
     * something only inside the call that fills them.
     */
    private static Vector3 tmpVec;
    private long phase;
    private long orbitRate;
    private static Vector3 tmpVec2;
    public long trackDistance;
    public int segmentIndex;
    private long offset;
    private int showLineIndex;
    public int maxLevel;
    private static Vector2 axisXZ;
    private long roadAlignment;
    public boolean reversed;
    public Vector3 smoothed;
    /**
     * Counts the remaining clampOffset calls that add random shake; the count is decremented on
     * every call.
     */
    private int shakeFrames;
    private Vector3 deltaVec;
    private Vector3 dirA;
    private Vector3 dirB;
    /**
     * Twelve entries read by setFromArray as three rows of four: the x, y or z components of the
     * three axes, followed by a translation entry.
     */
    private static long[] stateBuffer;

    public MotionController() {
        mode = 0;
        frameMatrix = new Transform2();
        position = new Vector3();
        lookTarget = new Vector3();
        phase = 0L;
        // orbitRate is the angular rate for mode 2, in 20-bit fixed point per millisecond.
        orbitRate = 823549L;
        showLineIndex = 0;
        maxLevel = 6;
        smoothed = new Vector3();
        deltaVec = new Vector3();
        dirA = new Vector3();
        dirB = new Vector3();
        location.set(0L, 0L, 0L);
    }

    public MotionController(long parentX, long parentY, long parentZ) {
        mode = 0;
        frameMatrix = new Transform2();
        position = new Vector3();
        lookTarget = new Vector3();
        phase = 0L;
        orbitRate = 823549L;
        showLineIndex = 0;
        maxLevel = 6;
        smoothed = new Vector3();
        deltaVec = new Vector3();
        dirA = new Vector3();
        dirB = new Vector3();
        location.set(0L, 0L, parentZ);
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void update(long deltaMs) {
        switch (this.mode) {
            case 0:
                MotionController self = this;
                self.loadFrame(self.position, 1);
                self.loadFrame(self.lookTarget, 0);
                long vx = self.lookTarget.x;
                long vy = self.lookTarget.y;
                long vz = self.lookTarget.z;
                Vector3 parentB = ((Frame) self.parent).right;
                Vector3 parentA = self.parent.forward;
                // Each cap is elapsed time times a rate, shifted right by 20 and clamped to
                // 1048576 (1.0 in this fixed point). Any product of 2^40 or more yields exactly
                // 1048576.
                long capA = Math.min(1048576L, (deltaMs * CarState.current.followRate) >> 20);
                long capB = Math.min(1048576L, (deltaMs * CarState.current.sideFollowRate) >> 20);
                self.deltaVec.set(vx, vy, vz);
                self.deltaVec.sub(self.location);
                // When any component of the offset from the frame to the origin-derived target
                // exceeds this bound, the split turn is skipped and the frame turns straight at
                // the target with capA.
                long maxDelta = 0x19000000L;
                if (Math.abs(self.deltaVec.x) <= maxDelta &&
                    Math.abs(self.deltaVec.y) <= maxDelta &&
                    Math.abs(self.deltaVec.z) <= maxDelta) {
                    // Each parent axis is scaled by its dot product with that offset. dirA becomes
                    // the location shifted along right, and dirB becomes that point shifted
                    // further along forward. turnToward then gets the sideways point at capA and
                    // the combined point at capB, both at the target's height.
                    self.dirA.set(parentB);
                    self.dirB.set(parentA);
                    self.dirA.scale(self.deltaVec.dot(self.dirA));
                    self.dirB.scale(self.deltaVec.dot(self.dirB));
                    self.dirA.add(self.location);
                    self.dirB.add(self.dirA);
                    self.turnToward(self.dirA.x, vy, self.dirA.z, capA);
                    self.turnToward(self.dirB.x, vy, self.dirB.z, capB);
                } else {
                    self.turnToward(vx, vy, vz, capA);
                }
                self.moveTo(self.position.x, self.position.y, self.position.z,
                    Math.min(1048576L, (deltaMs * CarState.current.followRate) >> 20));
                // Keep the configured distance from the origin frame.
                tmpVec.set(self.originX, self.originY, self.originZ);
                long len = tmpVec.length();
                tmpVec.set(self.location.x - self.origin.location.x,
                           self.location.y - self.origin.location.y,
                           self.location.z - self.origin.location.z);
                tmpVec.scale(len);
                self.location.x = self.origin.location.x + tmpVec.x;
                self.location.y = self.origin.location.y + tmpVec.y;
                self.location.z = self.origin.location.z + tmpVec.z;
                break;

            case 1:
                MotionController self2 = this;
                self2.loadFrame(self2.position, 1);
                self2.loadFrame(self2.lookTarget, 0);
                // 0x80000 is half of 1 << 20, so this mode turns at half the full rate while it
                // moves at the full rate.
                self2.turnToward(self2.lookTarget.x, self2.lookTarget.y, self2.lookTarget.z, 0x80000L);
                self2.moveTo(self2.position.x, self2.position.y, self2.position.z, 1048576L);
                break;

            case 2:
                MotionController self3 = this;
                // Mode 2 orbits: the phase advances by orbitRate times elapsed time, and the horizontal
                // offset is rotated, keeping its length.
                self3.phase += (self3.orbitRate * deltaMs) >> 20;
                MotionController.tmpVec2.set(self3.originX, 0L, self3.originZ);
                len = MotionController.tmpVec2.length();
                // The angle is the accumulated phase itself, not a step added to the previous
                // direction. Only the horizontal length of the old offset survives, and originY is
                // never changed.
                self3.originX = (len * FixedMath.cos(self3.phase)) >> 20;
                self3.originZ = (len * FixedMath.sin(self3.phase)) >> 20;
                self3.loadFrame(self3.position, 1);
                self3.loadFrame(self3.lookTarget, 0);
                self3.turnToward(self3.lookTarget.x, self3.lookTarget.y, self3.lookTarget.z, 1048576L);
                self3.moveTo(self3.position.x, self3.position.y, self3.position.z, 1048576L);
                // Fall through to mode 3 behavior

            case 3:
                MotionController self4 = this;
                self4.loadFrame(self4.position, 1);
                self4.loadFrame(self4.lookTarget, 0);
                self4.turnToward(self4.lookTarget.x, self4.lookTarget.y, self4.lookTarget.z, 1L << 20);
                self4.moveTo(self4.position.x, self4.position.y, self4.position.z, 1L << 20);
                break;
        }
        // This runs after every mode, and for mode values outside 0 to 3 it is the only work done.
        // Order matters: projection uses the previous segment as a hint, findSegment then updates
        // it from the new distance, and the side offset is measured against that updated segment.
        RoadTrack track = CarState.current.track;
        trackDistance = track.projectOntoSegment(location.x, location.z, segmentIndex);
        segmentIndex = track.findSegment(trackDistance, segmentIndex);
        offset = track.segmentDistance(location.x, location.z, segmentIndex);
        showLineIndex = RoadTrack.findIndex(track.showLineDistances, trackDistance, showLineIndex);
        maxLevel = RoadTrack.valueAt(track.showLineValues, showLineIndex);
        MotionController.axisXZ.set(right.x, right.z);
        roadAlignment = MotionController.axisXZ.dot(CarState.current.playerCar.wheelAxis);
        // Reversed when the frame's right axis points against the road direction at the player.
        reversed = roadAlignment < 0L;
    }

    /**
     * Uses offset, trackDistance and segmentIndex from the latest update, so it must run after
     * update each frame.
     */
    public final void clampOffset() {
        RoadTrack track = CarState.current.track;
        boolean needsUpdate = false;
        long halfWidth = track.roadWidth / 2L;
        // Example: roadWidth 10 and sideWidth 3 give (5 + 3) * 20 = 160, so offsets beyond 160
        // either way are clamped.
        long maxOffset = (halfWidth + track.sideWidth) * 20L;
        // Pull the position back when it is too far to the side of the road.
        if (Math.abs(offset) > maxOffset) {
            if (offset > 0L) {
                offset = maxOffset;
            } else {
                offset = -maxOffset;
            }
            needsUpdate = true;
            // The track point is requested with the negated clamped offset. The frame is then
            // raised by the x plus z distance it was moved, so a larger correction lifts it more.
            Vector3 clampedPos = track.offsetPointAt(trackDistance, -offset, segmentIndex);
            long dist = Math.abs(clampedPos.x - location.x) + Math.abs(clampedPos.z - location.z);
            location.y += dist;
            location.x = clampedPos.x;
            location.z = clampedPos.z;
        }
        // Halve the vertical change since the last update.
        long yDiff = location.y - smoothed.y;
        // Example: smoothed.y 100 and location.y 141 give a difference of 41, which truncating
        // division halves to 20, so y becomes 120; smoothed then records that result.
        long halfYDiff = yDiff / 2L;
        location.y = smoothed.y + halfYDiff;
        smoothed.set(location);
        // The test uses the value before the decrement, so a count of 3 shakes on exactly three
        // calls.
        if (shakeFrames-- > 0) {
            needsUpdate = true;
            int scale = 10;
            location.x += (long)(FixedMath.random(0x2000) - 0x1000) << scale;
            location.y += (long)(FixedMath.random(0x2000) - 0x1000) << scale;
            location.z += (long)(FixedMath.random(0x2000) - 0x1000) << scale;
        }
        // After a clamp or shake, turnToward is called again at the full rate 1 << 20 with the
        // parent-derived position from the last update.
        if (needsUpdate) {
            turnToward(position, 1048576L);
        }
    }

    public final void setFrame(Frame frame, long x, long y, long z, int type) {
        MotionController self = this;
        if (type == 1) {
            self.parentX = x;
            self.parentY = y;
            self.parentZ = z;
            self.parent = frame;
        }
        if (type == 0) {
            self.originX = x;
            self.originY = y;
            self.originZ = z;
            self.origin = frame;
        }
    }

    /**
     * Turns the stored offset for the given type into a world point. The offset is put in out and
     * transformed by a matrix whose columns are the frame's right axis, the shared Frame.up and
     * the frame's forward axis; the frame's location is then added. Type must be 0 or 1, with that
     * frame bound; otherwise srcFrame stays null and the first axis read throws
     * NullPointerException.
     */
    private void loadFrame(Vector3 out, int type) {
        long px = 0L;
        long py = 0L;
        long pz = 0L;
        Frame frameRef = null;
        if (type == 1) {
            px = parentX;
            py = parentY;
            pz = parentZ;
            frameRef = parent;
        }
        if (type == 0) {
            px = originX;
            py = originY;
            pz = originZ;
            frameRef = origin;
        }
        out.set(px, py, pz);
        Frame srcFrame = null;
        if (type == 1) {
            srcFrame = parent;
        }
        if (type == 0) {
            srcFrame = origin;
        }
        // Rotation columns come from the frame's axes; the translation is kept.
        stateBuffer[0] = srcFrame.right.x;
        stateBuffer[1] = Frame.up.x;
        stateBuffer[2] = srcFrame.forward.x;
        stateBuffer[3] = frameMatrix.m03;
        stateBuffer[4] = srcFrame.right.y;
        stateBuffer[5] = Frame.up.y;
        stateBuffer[6] = srcFrame.forward.y;
        stateBuffer[7] = frameMatrix.m13;
        stateBuffer[8] = srcFrame.right.z;
        stateBuffer[9] = Frame.up.z;
        stateBuffer[10] = srcFrame.forward.z;
        stateBuffer[11] = frameMatrix.m23;
        frameMatrix.setFromArray(stateBuffer);
        frameMatrix.transformVector(out);
        out.add(frameRef.location);
    }

    static {
        MotionController.tmpVec = new Vector3();
        MotionController.tmpVec2 = new Vector3();
        MotionController.axisXZ = new Vector2();
        MotionController.stateBuffer = new long[12];
    }
}
