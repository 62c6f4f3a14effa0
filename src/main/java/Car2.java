/**
 * Scene entity with mode-specific meshes and update behaviour.
 */
public final class Car2 extends Frame {

    /**
     * Both arrays are indexed by car kind (lapIndex), and kinds 10, 20 and 21 read them.
     */
    public static String[] resourceKeys = new String[30];  // Resource-table keys mapped by car kind
    public static String[] resourceNames = new String[30];  // Resource-table value keys mapped by car kind
    private int tickCounter = 0;
    private AnimatedMesh primaryTrack;  // Primary visible mesh instance for this entity
    private AnimatedMesh secondaryTrack;  // Optional second mesh rotated along with the primary one
    private Vector3 offset = new Vector3();  // Scratch translation or paired model offset
    private long distance = 0;  // Accumulated roll angle of the secondary mesh
    private boolean tracksRegistered = false;  // Whether the meshes have been attached to the track
    private long lastTime;  // Projected track time used by the checkpoint/lap detector
    private long timeLimit;  // Time limit loaded from the track config
    private boolean reversed = true;  // Track-flow direction state used by checkpoint detection
    /**
     * This is static and shared by every car, and each kind-10 car creation resets it to 0.
     */
    private static int retryCount = 0;  // Number of adjustments applied so far; each one shrinks the next
    private int countdown;  // Flicker timer; the meshes are hidden while it is above one

    /** Advance this car by one simulation tick using mode-specific behavior. */
    public final void setThrottle(long dt) {
        // lapIndex holds the kind passed to createCar, and other kinds do nothing here.
        switch (lapIndex) {
            case 20: {
                Car2 car = this;
                updateHeading();
                car.syncTracks();
                if (car.onGround) {
                    if (car.secondaryTrack != null) {
                        // renderState must hold the physics transform before the offset below is
                        // transformed through it.
                        car.primaryTrack.renderState.set(car.physics);
                        car.primaryTrack.transform.set(car.location);
                        // This is the secondary mesh's offset in the primary mesh's frame.
                        car.offset.set(5762973L, 941744979L, -1330118656L);
                        car.primaryTrack.renderState.transformVector(car.offset);
                        car.secondaryTrack.transform.set(car.primaryTrack.transform);
                        car.secondaryTrack.transform.add(car.offset);
                        car.secondaryTrack.renderState.setIdentity();
                        // The roll advances at half the tick length, so dt = 1048576 adds 524288.
                        car.distance += (524288L * dt) >> 20;
                        car.secondaryTrack.renderState.rotateRoll(car.distance);
                        car.secondaryTrack.renderState.multiply(car.primaryTrack.renderState);
                    }
                }
                return;
            }
            case 21: {
                Car2 car = this;
                countdown--;
                // The timer counts down each tick and restarts at 10 plus FixedMath.random(10)
                // once it falls below zero.
                if (car.countdown < 0) {
                    car.countdown = 10 + FixedMath.random(10);
                }
                // Clearing onGround before syncTracks hides both meshes, so they can show only on
                // ticks where countdown is 1 or 0.
                if (car.countdown > 1) {
                    car.onGround = false;
                }
                car.updateHeading();
                car.syncTracks();

                car.primaryTrack.transform.set(car.location);
                car.primaryTrack.renderState.set(car.physics);
                break;
            }
            case 10: {
                Car2 car = this;
                updateHeading();
                car.syncTracks();
                car.primaryTrack.transform.set(car.location);
                car.primaryTrack.renderState.set(car.physics);

                CarState state;
                // Crossing checks run only while the shared timer is not positive.
                if ((state = CarState.current).timer <= 0) {
                    boolean firstCross = state.track.isAhead(state.segment.endPoint, state.segment.startPoint);
                    boolean secondCross = state.track.isAhead(car.lastTime, state.segment.startPoint);
                    boolean thirdCross = state.track.isAhead(car.lastTime, state.segment.endPoint);

                    // This crossing pattern arms detection by clearing reversed.
                    if (thirdCross && (!secondCross) && (!firstCross)) {
                        car.reversed = false;
                    }

                    int trigger = 0;
                    // The trigger fires only if reversed was still set when this pattern appears,
                    // and reversed is then set again. Since it starts true, the first such pattern
                    // also fires.
                    if ((!thirdCross) && (secondCross) && (firstCross)) {
                        if (car.reversed) {
                            trigger = 1;
                        }

                        car.reversed = true;
                    }

                    // No adjustment is made while a penalty is pending.
                    if ((trigger != 0) && (CarState.current.penalty == 0)) {
                        int bet = CarState.current.bet;
                        int k = 0;

                        // Each earlier adjustment scales the amount by 8/10. For example, bet 1000
                        // after two adjustments gives 800, then 640.
                        while (k < retryCount) {
                            bet = (bet << 3) / 10;
                            k++;
                        }

                        // The floor is one tenth of the original bet, for example 100 for bet
                        // 1000.
                        int max = Math.max(bet, (CarState.current.bet) / 10);

                        retryCount++;
                        CarState.current.adjust(max);
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    /** Create and register one typed car or static hazard entity. */
    public static void createCar(BinaryPropertyTable table, int kind, int extra, int[] startPos, int[] startRot, Vector3 spawn) {
        Car2 car;
        (car = new Car2()).lapIndex = kind;
        if (startPos != null) {
            // Integer start coordinates become 20-bit fixed point.
            car.location.set((long) startPos[0] << 20, (long) startPos[1] << 20, (long) startPos[2] << 20);
        } else {
            car.setPosition(spawn.x, spawn.y, spawn.z);
        }

        car.physics = new Transform2();
        int rot;
        if (startRot != null) {
            // Only the fourth entry of startRot is read, and it is scaled by the same 18301 factor
            // that Vector2.rotate applies.
            rot = startRot[3];
            long angle = (long) rot * 18301L;
            car.placeAt(0L, angle, 0L);
            car.physics.rotatePitch(angle);
        }
        switch (car.lapIndex) {
            case 20: {
                String trackName = table.getString(resourceKeys[car.lapIndex]);
                String[] names = table.getStringArray(resourceNames[car.lapIndex]);
                // Only the first name from the array is used.
                car.primaryTrack = new AnimatedMesh(trackName, names[0]);
                car.primaryTrack.renderState = new Transform2();

                car.secondaryTrack = new AnimatedMesh("/mtl01", names[0]);
                car.secondaryTrack.renderState = new Transform2();

                break;
            }
            case 21: {
                String trackName = table.getString(resourceKeys[car.lapIndex]);
                String[] names = table.getStringArray(resourceNames[car.lapIndex]);
                car.primaryTrack = new AnimatedMesh(trackName, names[0]);
                car.primaryTrack.renderState = new Transform2();
                car.primaryTrack.setLod(2);
                car.primaryTrack.renderFlags |= 256;

                break;
            }
            case 10: {
                String trackName = table.getString(resourceKeys[car.lapIndex]);
                String[] names = table.getStringArray(resourceNames[car.lapIndex]);
                car.primaryTrack = new AnimatedMesh(trackName, names[0]);
                car.primaryTrack.renderState = new Transform2();

                // Any failure while reading the cfg leaves timeLimit at 0.
                try {
                    String cfgName = new StringBuffer().append(trackName).append(".cfg").toString();
                    car.timeLimit = new BinaryPropertyTable(cfgName).getLong("tm");
                } catch (Exception localException) {
                }
                // tm is in seconds; in ms it is the session's checkpoint bonus (bet) that setThrottle shrinks.
                CarState.current.bet = (int) ((car.timeLimit * 1000) >> 20);
                // This is the starting value for the checkpoint detector in setThrottle.
                car.lastTime = CarState.current.track.projectOntoSegment(car.location.x, car.location.z, 0);

                retryCount = 0;
                break;
            }
            // Other kinds get no mesh, so setThrottle and syncTracks change nothing visible for
            // them.
            default:
                break;
        }

        // The shared scene is used when no renderer was set.
        if (car.renderer == null) {
            car.renderer = CarState.current.renderer;
        }
        CarState.current.register(car);
    }

    /** Register this entity's render meshes with the track pipeline once. */
    private void updateHeading() {
        // Without a renderer nothing is registered and the call repeats on the next tick. Once
        // registration is done, later calls return at once.
        if ((renderer == null) || (tracksRegistered)) {
            return;
        }

        if (primaryTrack != null) {
            renderer.addMesh(primaryTrack);
        }

        if (secondaryTrack != null) {
            renderer.addMesh(secondaryTrack);
        }

        tracksRegistered = true;
    }

    /** Mirror supporting-surface state onto any visible track meshes. */
    private void syncTracks() {
        if (primaryTrack != null) {
            primaryTrack.visible = onGround;
        }

        if (secondaryTrack != null) {
            secondaryTrack.visible = onGround;
        }
    }
}
