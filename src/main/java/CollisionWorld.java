/**
 * Collision and contact helper for registered bodies.
 */
public final class CollisionWorld {

    /**
     * All these scratch vectors are static, so every CollisionWorld shares them, and a value holds
     * only until the next call that writes it.
     */
    private static Vector2 scratchA = new Vector2();  // Displacement of the second body over the tick in the mixed pair test
    private static Vector2 scratchB = new Vector2();  // Contact position returned by the solver in the mixed pair test
    private static Vector2 scratchC = new Vector2();  // Contact normal returned by the solver in the mixed pair test
    private static Vector2 scratchD = new Vector2();  // Contact position returned by the solver in the moving/fixed pair test
    private static Vector2 scratchE = new Vector2();  // Contact normal returned by the solver in the moving/fixed pair test
    private static Vector2 scratchF = new Vector2();  // Unit direction of the candidate edge in the contact solver
    private static Vector2 scratchG = new Vector2();  // Vector from edge start to the corner in the contact solver
    private static Vector2 scratchH = new Vector2();  // Previous-to-current corner displacement in intersection math
    private static Vector2 scratchI = new Vector2();  // Previous-corner-to-edge-start vector in intersection math
    private static Vector2 scratchJ = new Vector2();  // Corner position at collision time
    private static Vector2 scratchK = new Vector2();  // Collision point relative to the candidate edge start
    private static Vector2 scratchL = new Vector2();  // Copy of the contact normal used for projection
    /**
     * Bodies must stay packed from slot 0, because the pair scan stops at the first empty slot.
     * Capacity is 64 and extra bodies are ignored.
     */
    private Quad[] bodies = new Quad[64];  // Registered collision bodies participating in the pair scan
    /**
     * Same length as bodies, so a pass stores at most 64 contacts and drops any further ones.
     */
    private Contact[] contacts = new Contact[bodies.length];  // Polled contact records consumed by gameplay code
    private int nextFreeSlot = 0;  // First known available slot for registering collision bodies
    private boolean[] contactActive = new boolean[contacts.length];  // Whether the matching contact slot was written this tick
    private int contactCount = 0;  // Number of active contact records for the current collision pass

    /** Register a physics body so every pass includes it in pair checks. */
    public final void addBody(Quad body) {
        // slot holds the body's slot index while it is registered and -1 otherwise, so a
        // registered body is never added twice.
        if (body.slot >= 0) {
            return;
        }

        // When every slot from nextFreeSlot on is taken, the body is not registered and nothing
        // reports it.
        for (int index = nextFreeSlot; index < bodies.length; index++) {
            if (bodies[index] == null) {
                bodies[index] = body;
                body.slot = index;
                nextFreeSlot = index + 1;
                return;
            }
        }
    }

    /** Clear the registered body list. */
    public final void clearBodies() {
        int index = 0;

        for (int limit = bodies.length; index < limit; index++) {
            if (bodies[index] != null) {
                // Reset to -1 so that addBody accepts the body again.
                bodies[index].slot = -1;
                bodies[index] = null;
            }
        }
        nextFreeSlot = 0;
    }

    /** Store one contact result in the first free contact slot for this tick. */
    private void addContact(Contact snap) {
        if (snap == null) {
            return;
        }

        int index = 0;

        for (int limit = contacts.length; index < limit; index++) {
            Contact target = contacts[index];
            // Active slots fill from index 0 upward, and findContact relies on this when it stops
            // at the first inactive slot.
            if (contactActive[index]) {
                continue;
            }

            contactActive[index] = true;
            contactCount++;
            // Each slot allocates its Contact once and reuses it on later passes, overwriting
            // only its fields.
            if (target == null) {
                target = new Contact(this);
                contacts[index] = target;
            }

            Contact src = snap;
            Contact dst = target;

            // Body references are shared, but both buffers are copied by value, so the caller may
            // reuse snap afterwards.
            dst.time = src.time;
            dst.body = src.body;
            dst.other = src.other;
            dst.localPoint.copyFrom(src.localPoint);
            dst.push.copyFrom(src.push);
            dst.ready = src.ready;
            return;
        }
    }

    /** Return the earliest contact associated with one polled body. */
    public final Contact findContact(Quad body) {
        Contact best = null;
        int index = 0;

        for (int limit = contacts.length; index < limit; index++) {
            // Active slots are contiguous from 0, so the first inactive one ends the list.
            if (!contactActive[index]) {
                break;
            }

            Contact candidate;
            // The strict comparison keeps the earlier-stored contact when two times are equal.
            if (((candidate = contacts[index]).body == body) && ((best == null) || (best.time > candidate.time))) {
                best = candidate;
            }
        }

        return best;
    }

    /** Reset contact storage and scan all overlapping body pairs for collisions. */
    public final void detectContacts() {
        int index = 0;

        // Only the active flags are cleared here, and Contact objects from earlier passes stay
        // for reuse.
        for (int limit = contacts.length; index < limit; index++) {
            contactActive[index] = false;
        }
        contactCount = 0;

        int limit = bodies.length;

        for (int left = 0; left < limit - 1; left++) {
            Quad bodyA;
            // A null slot means there are no more bodies, and it ends the whole pass.
            if ((bodyA = bodies[left]) == null) {
                return;
            }

            int[] boundsA = bodyA.getBounds();
            Quad bodyB;

            for (int right = left + 1; (right < limit) && ((bodyB = bodies[right]) != null); right++) {
                int[] boundsB = bodyB.getBounds();

                // Inclusive box overlap: indices 0 and 2 are the low and high edge on one axis, 1
                // and 3 on the other, so boxes that only touch still count.
                if ((boundsA[0] <= boundsB[2]) && (boundsA[2] >= boundsB[0]) && (boundsA[1] <= boundsB[3]) && (boundsA[3] >= boundsB[1])) {
                    // Both orders are tested because the combined == 1 branch treats its first
                    // argument as fixed and checks only its corners against the second body's
                    // edges.
                    computeContacts(bodyA, bodyB);
                    computeContacts(bodyB, bodyA);
                }
            }
        }
    }

    /** Report whether the current pass found any collisions. */
    public final boolean hasContacts() {
        if (contactCount > 0) {
            return true;
        }
        return false;
    }

    /** Run the continuous collision test for one ordered pair of overlapping bodies. */
    private void computeContacts(Quad bodyA, Quad bodyB) {
        int combined;
        // Only state unions of 3 and 1 produce contacts, and any other combination returns without
        // a test.
        if ((combined = bodyA.state | bodyB.state) == 3) {
            Quad moving;
            Quad fixed;
            // Bit 2 marks the fixed body, and the other body is swept.
            if ((bodyA.state & 2) != 0) {
                fixed = bodyA;
                moving = bodyB;
            } else {
                moving = bodyA;
                fixed = bodyB;
            }

            moving.restoreCorners();

            Vector2[] movingCorners = moving.renderCorners;
            Vector2[] movingPrevious = moving.prevCorners;
            Vector2[] movingOrigin = moving.corners;
            Vector2[] fixedPrevious = fixed.prevCorners;
            // This is 1 << 40, above any accepted time, so the first hit in [0, 1048576] always
            // replaces it. Times use 20 fractional bits, where 1048576 is one whole tick.
            long bestT = 1099511627776L;
            Contact snap = new Contact(this);
            int lenMoving = movingCorners.length;
            int index = 0;

            while (index < lenMoving) {
                // Each moving corner is tested against every edge of the fixed body's outline, the
                // last corner closing it back to the first one.
                for (int edge = 0; edge < fixedPrevious.length; edge++) {
                    long t;
                    if (((t = solveContactTime(fixedPrevious[edge], fixedPrevious[(edge + 1) % fixedPrevious.length], movingCorners[index], movingPrevious[index], scratchD, scratchE)) >= 0L) && (t <= 1048576L) && (t < bestT)) {
                        bestT = t;
                        snap.time = t;
                        snap.body = moving;
                        snap.other = fixed;
                        snap.localPoint.copyFrom(movingOrigin[index]);
                        snap.ready = true;
                        // A scale of 0 leaves the recorded delta unrotated.
                        recordContactState(index, t, moving, scratchE, snap.push, 0L);
                    }
                }

                index++;
            }

            if ((bestT >= 0L) && (bestT <= 1048576L)) {
                addContact(snap);
            }
            return;
        }

        if ((combined == 1)) {
            Quad fixed = bodyA;
            Quad moving = bodyB;

            scratchA.copyFrom(moving.curPos);
            scratchA.subtract(moving.prevPos);
            long dt = moving.curAngle - moving.prevAngle;
            // This must run before the corner arrays below are read, since it is passed the moving
            // body's start position, its displacement and the elapsed time.
            fixed.updateCorners(moving.prevPos, scratchA, dt);

            Vector2[] renderCorners = fixed.renderCorners;
            Vector2[] fixedPrevious = fixed.prevCorners;
            Vector2[] fixedLocal = fixed.corners;
            Vector2[] movingPrevious = moving.prevCorners;
            long bestT = 1099511627776L;
            Contact snapStart = new Contact(this);
            Contact snapEnd = new Contact(this);
            int num = renderCorners.length;
            int index = 0;

            while (index < num) {
                // Every corner of fixed is tested against every edge of moving's previous outline,
                // and only the earliest hit is kept.
                for (int otherIndex = 0; otherIndex < num; otherIndex++) {
                    int edgeStart = otherIndex;
                    // The last corner closes the outline back to the first one
                    int edgeEnd = otherIndex < num - 1 ? otherIndex + 1 : 0;

                    long t;
                    if (((t = solveContactTime(movingPrevious[edgeStart], movingPrevious[edgeEnd], renderCorners[index], fixedPrevious[index], scratchB, scratchC)) >= 0L) && (t <= 1048576L) && (t < bestT)) {
                        bestT = t;

                        snapEnd.time = t;
                        snapEnd.body = moving;
                        snapEnd.other = fixed;
                        snapEnd.localPoint.copyFrom(Quad.offsetCorner(scratchB, moving.prevPos, moving.prevAngle));
                        snapEnd.ready = false;

                        snapStart.time = t;
                        snapStart.body = fixed;
                        snapStart.other = moving;

                        snapStart.localPoint.copyFrom(fixedLocal[index]);
                        snapStart.ready = true;
                        // This fills snapStart.push, which snapEnd then copies and negates, so
                        // the two bodies get equal and opposite deltas.
                        recordContactState(index, t, fixed, scratchC, snapStart.push, dt);

                        snapEnd.push.copyFrom(snapStart.push);
                        snapEnd.push.negate();
                    }
                }

                index++;
            }

            if ((bestT >= 0L) && (bestT <= 1048576L)) {
                // snapEnd is stored first, so it takes the lower slot.
                addContact(snapEnd);
                addContact(snapStart);
            }
        }
    }

    /** Solve the continuous point-vs-edge intersection for one corner pair. */
    private static long solveContactTime(Vector2 edgeA, Vector2 edgeB, Vector2 point, Vector2 pointPrev, Vector2 outPos, Vector2 outNormal) {
        // The method returns the hit time in [0, 1048576] or -1048576 for no hit. pointPrev serves
        // as the corner's earlier position, so the corner travels from pointPrev to point.
        scratchF.copyFrom(edgeB);
        scratchF.subtract(edgeA);
        // The length is taken before normalizing because the edge parameter u below needs it.
        long edgeLen = scratchF.length();
        scratchF.normalize();
        // perpendicular returns a shared scratch vector, so its value is copied out at once.
        outNormal.copyFrom(scratchF.perpendicular());

        scratchG.copyFrom(point);
        scratchG.subtract(edgeA);
        long cross;
        // The test is one-sided: a point on the positive cross side of the edge is rejected.
        if ((cross = scratchG.cross(scratchF)) > 0L) {
            return -1048576L;
        }

        scratchH.copyFrom(point);
        scratchH.subtract(pointPrev);
        scratchI.copyFrom(edgeA);
        scratchI.subtract(pointPrev);

        long hDot = scratchH.dot(outNormal);
        long iDot = scratchI.dot(outNormal);
        long t;
        // A zero hDot means the motion runs parallel to the edge and counts as no hit. For
        // example, iDot 524288 (0.5) over hDot 1048576 (1.0) gives t = 524288, halfway through the
        // tick.
        if ((t = (hDot != 0L) ? ((iDot << 20) / hDot) : -1048576L) >= 0L && (t <= 1048576L)) {
            // This is the corner position at time t, the start position plus t times the
            // displacement.
            scratchJ.copyFrom(scratchH);
            scratchJ.scaleChecked(t);
            scratchJ.add(pointPrev);

            scratchK.copyFrom(scratchJ);
            scratchK.subtract(edgeA);

            long kDot = scratchK.dot(scratchF);
            long u;
            // u is the hit's position along the edge as a fraction of its length, and outside [0,
            // 1.0] the corner misses the segment. A zero-length edge never hits.
            if ((u = (edgeLen != 0L) ? ((kDot << 20) / edgeLen) : -1048576L) >= 0L && (u <= 1048576L)) {
                outPos.copyFrom(scratchJ);
                return t;
            }
            return -1048576L;
        }
        return -1048576L;
    }

    /** Persist the rendered contact-point delta used by response logic. */
    private static void recordContactState(int index, long t, Quad body, Vector2 normal, Vector2 out, long scale) {
        // The corner's displacement over the tick is cut to its component along the normal,
        // negated, scaled by the part of the tick left after t, then rotated by scale * t.
        out.copyFrom(body.renderCorners[index]);
        out.subtract(body.prevCorners[index]);
        scratchL.copyFrom(normal);
        // projectOnto does not normalize, so this relies on normal being unit length as
        // solveContactTime produces it. Its result is a shared scratch vector, so it is copied
        // out.
        out.copyFrom(out.projectOnto(scratchL));
        // For example, t = 262144 (0.25) gives a factor of -786432 (-0.75).
        out.scaleChecked(-(1048576L - t));
        out.rotate((scale * t) >> 20);
    }
}
