/**
 * Scene entity with mode-specific meshes and update behaviour.
 */
public final class Prop extends Frame {

    /**
     * Both arrays are indexed by prop kind, and kinds 10, 20 and 21 read them.
     */
    public static String[] resourceKeys = new String[30];  // Resource-table keys mapped by car kind
    public static String[] resourceNames = new String[30];  // Resource-table value keys mapped by car kind
    private int tickCounter = 0;
    private AnimatedMesh primaryMesh;  // Primary visible mesh instance for this entity
    private AnimatedMesh secondaryMesh;  // Optional second mesh rotated along with the primary one
    private Vector3 offset = new Vector3();  // Scratch translation or paired model offset
    private long rollAngle = 0;  // Accumulated roll angle of the secondary mesh
    private boolean meshesRegistered = false;  // Whether the meshes have been attached to the track
    private long lastTime;  // Projected track time used by the checkpoint/lap detector
    private long bonusTime;  // Checkpoint bonus "tm" loaded from the prop's config
    private boolean armed = true;  // Track-flow direction state used by checkpoint detection
    /**
     * This is static and shared by every prop, and each kind-10 prop creation resets it to 0.
     */
    private static int bonusCount = 0;  // Number of adjustments applied so far; each one shrinks the next
    private int countdown;  // Flicker timer; the meshes are hidden while it is above one

    /** Advance this prop by one simulation tick using mode-specific behavior. */
    public final void tick(long dt) {
        // kind holds the value passed to createCar, and other kinds do nothing here.
        switch (kind) {
            case 20: {
                registerMeshes();
                syncVisibility();
                // visible comes from Frame; while it is clear, the mesh transforms are left as
                // they were.
                if (visible) {
                    if (secondaryMesh != null) {
                        // renderState must hold the physics transform before the offset below is
                        // transformed through it.
                        primaryMesh.renderState.set(physics);
                        primaryMesh.transform.set(location);
                        // This is the secondary mesh's offset in the primary mesh's frame.
                        offset.set(5762973L, 941744979L, -1330118656L);
                        primaryMesh.renderState.transformVector(offset);
                        secondaryMesh.transform.set(primaryMesh.transform);
                        secondaryMesh.transform.add(offset);
                        // The roll starts from identity every tick, so rollAngle alone holds the
                        // whole spin.
                        secondaryMesh.renderState.setIdentity();
                        // The roll advances at half the tick length, so dt = 1048576 adds 524288.
                        rollAngle += (524288L * dt) >> 20;
                        secondaryMesh.renderState.rotateRoll(rollAngle);
                        secondaryMesh.renderState.multiply(primaryMesh.renderState);
                    }
                }
                return;
            }
            case 21: {
                // countdown starts at 0, so the first tick restarts it. A restart at 15 keeps the
                // meshes hidden for 14 ticks as it counts down to 2, then shows them for two.
                countdown--;
                // The timer counts down each tick and restarts at 10 plus FixedMath.random(10)
                // once it falls below zero.
                if (countdown < 0) {
                    countdown = 10 + FixedMath.random(10);
                }
                // Clearing visible before syncVisibility hides both meshes, so they can show only on
                // ticks where countdown is 1 or 0.
                if (countdown > 1) {
                    visible = false;
                }
                registerMeshes();
                syncVisibility();

                primaryMesh.transform.set(location);
                primaryMesh.renderState.set(physics);
                break;
            }
            case 10: {
                registerMeshes();
                syncVisibility();
                primaryMesh.transform.set(location);
                primaryMesh.renderState.set(physics);

                CarState state;
                // Crossing checks run only while the shared timer is not positive.
                if ((state = CarState.current).timer <= 0) {
                    // lastTime is set only in createCar, so it is the gate's own track position;
                    // the three tests place it against the player's step from startPoint to
                    // endPoint.
                    boolean firstCross = state.track.isAhead(state.segment.endPoint, state.segment.startPoint);
                    boolean secondCross = state.track.isAhead(lastTime, state.segment.startPoint);
                    boolean thirdCross = state.track.isAhead(lastTime, state.segment.endPoint);

                    // A backward crossing disarms the gate.
                    if (thirdCross && (!secondCross) && (!firstCross)) {
                        armed = false;
                    }

                    int trigger = 0;
                    // The trigger fires only if armed was still set when this pattern appears,
                    // and armed is then set again. Since it starts true, the first such pattern
                    // also fires.
                    if ((!thirdCross) && (secondCross) && (firstCross)) {
                        if (armed) {
                            trigger = 1;
                        }

                        armed = true;
                    }

                    // No adjustment is made while a penalty is pending.
                    if ((trigger != 0) && (CarState.current.penalty == 0)) {
                        // checkpointBonus is in ms and is set from tm when a kind-10 prop is
                        // built.
                        int bonus = CarState.current.checkpointBonus;
                        int k = 0;

                        // Each earlier adjustment scales the amount by 8/10. For example, bonus 1000
                        // after two adjustments gives 800, then 640.
                        while (k < bonusCount) {
                            // (bonus << 3) / 10 truncates: 999 becomes 799.
                            bonus = (bonus << 3) / 10;
                            k++;
                        }

                        // The floor is one tenth of the original bonus, for example 100 for bonus
                        // 1000.
                        int max = Math.max(bonus, (CarState.current.checkpointBonus) / 10);

                        bonusCount++;
                        // addTime only raises timeLimit, which the race reads only when laps is 0.
                        CarState.current.addTime(max);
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
        Prop car;
        (car = new Prop()).kind = kind;
        if (startPos != null) {
            // Integer start coordinates become 20-bit fixed point.
            car.location.set((long) startPos[0] << 20, (long) startPos[1] << 20, (long) startPos[2] << 20);
        } else {
            // spawn must be non-null when startPos is null.
            car.setPosition(spawn.x, spawn.y, spawn.z);
        }

        car.physics = new Transform2();
        int rot;
        if (startRot != null) {
            // Only the fourth entry of startRot is read, and it is scaled by the same 18301 factor
            // that Vector2.rotate applies.
            rot = startRot[3];
            long angle = (long) rot * 18301L;
            car.orient(0L, angle, 0L);
            // physics gets the same yaw and tick copies it into renderState, so the meshes face
            // the way the prop does.
            car.physics.rotatePitch(angle);
        }
        switch (car.kind) {
            case 20: {
                String trackName = table.getString(resourceKeys[car.kind]);
                String[] names = table.getStringArray(resourceNames[car.kind]);
                // Only the first name from the array is used.
                car.primaryMesh = new AnimatedMesh(trackName, names[0]);
                car.primaryMesh.renderState = new Transform2();

                car.secondaryMesh = new AnimatedMesh("/mtl01", names[0]);
                car.secondaryMesh.renderState = new Transform2();

                break;
            }
            case 21: {
                String trackName = table.getString(resourceKeys[car.kind]);
                String[] names = table.getStringArray(resourceNames[car.kind]);
                car.primaryMesh = new AnimatedMesh(trackName, names[0]);
                car.primaryMesh.renderState = new Transform2();
                car.primaryMesh.setBlendMode(2);
                car.primaryMesh.renderFlags |= 256;

                break;
            }
            case 10: {
                String trackName = table.getString(resourceKeys[car.kind]);
                String[] names = table.getStringArray(resourceNames[car.kind]);
                car.primaryMesh = new AnimatedMesh(trackName, names[0]);
                car.primaryMesh.renderState = new Transform2();

                // Any failure while reading the cfg leaves bonusTime at 0.
                try {
                    String cfgName = new StringBuffer().append(trackName).append(".cfg").toString();
                    // tm is read as 20.20, so 2.5 s is stored as 2621440 and becomes 2500 ms
                    // below.
                    car.bonusTime = new BinaryPropertyTable(cfgName).getLong("tm");
                } catch (Exception localException) {
                }
                // tm is in seconds; in ms it is the session's checkpointBonus, which tick shrinks.
                CarState.current.checkpointBonus = (int) ((car.bonusTime * 1000) >> 20);
                // This is the starting value for the checkpoint detector in tick.
                car.lastTime = CarState.current.track.projectOntoSegment(car.location.x, car.location.z, 0);

                // checkpointBonus and bonusCount are shared by all gates: the last kind-10 prop
                // created sets the bonus, and each creation restarts the shrinking.
                bonusCount = 0;
                break;
            }
            // Other kinds get no mesh, so tick and syncVisibility change nothing visible for
            // them.
            default:
                break;
        }

        // The shared scene is used when no renderer was set.
        if (car.renderer == null) {
            // registerMeshes needs a renderer, and this one is set before the first tick.
            car.renderer = CarState.current.renderer;
        }
        // The race ticks the prop every frame, after the cars.
        CarState.current.addProp(car);
    }

    /** Register this entity's render meshes with the track pipeline once. */
    private void registerMeshes() {
        // Without a renderer nothing is registered and the call repeats on the next tick. Once
        // registration is done, later calls return at once.
        if ((renderer == null) || (meshesRegistered)) {
            return;
        }

        if (primaryMesh != null) {
            renderer.addMesh(primaryMesh);
        }

        if (secondaryMesh != null) {
            renderer.addMesh(secondaryMesh);
        }

        meshesRegistered = true;
    }

    /** Mirror supporting-surface state onto any visible track meshes. */
    private void syncVisibility() {
        if (primaryMesh != null) {
            primaryMesh.visible = visible;
        }

        if (secondaryMesh != null) {
            secondaryMesh.visible = visible;
        }
    }
}
