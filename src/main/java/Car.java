/**
 * Simulates and draws one race car in 20-bit fixed point, where 1048576 is 1.0. tick drives the
 * car one step: mode 0 reads the controller keys and mode 1 steers itself toward a look-ahead
 * point. It then calls applyPhysics, which feeds a target acceleration and steering to the Engine
 * and moves the position. Next it projects the car onto the RoadTrack in updateTrackState, keeps
 * it inside the barriers, and registers its box with the shared CollisionWorld. resolveCollision
 * and updatePose, called separately, rewind the car on contact, settle height, ground contact and
 * body tilt, and place the body, wheels, taillights, shadow, skid marks and dust through the
 * renderer. position is kept at 1/20 of world scale with x and z swapped relative to the Frame
 * location, and the static scratch vectors are shared by every Car, so their contents last only
 * within one call.
 */
public final class Car extends Frame
{
  /**
   * When false, applyPhysics zeroes the drive and steering sent to the Engine, and
   * updateShiftTimer keeps resetting its stuck check.
   */
  public static boolean physicsEnabled = false;
  private RoadTrack track;
  private Controller controller = null;
  /**
   * Captured once from CarState.current when the object is built; the renderer, collision world,
   * player car and gravity settings are all read through it.
   */
  private CarState state = CarState.current;
  public int rank;
  public int lap;
  public boolean finished;
  public boolean crashed = false;
  public Car leader;
  public Car rival;
  /**
   * 0 takes input from controller.keys and plays sound, vibration and dust; 1 steers itself with
   * the turnCounter logic in tick. Any other value makes tick do nothing.
   */
  private int mode = 0;
  private int autoShift = 1;
  public int gearCount = 6;
  public int gearStep = 1;
  public boolean clutchEngaged = true;
  /**
   * Car-space position: x holds world z / 20, z holds world x / 20, and y holds world y / 20.
   * lastPosition keeps the previous step's value for rewinds.
   */
  private Vector3 position = new Vector3();
  private Vector3 lastPosition = new Vector3();
  private long heading, lastHeading;
  private Quad bounds;
  public int segment = 0;
  /**
   * Distance along the track at world scale, as returned by RoadTrack.projectOntoSegment;
   * lastTrackPos is the value from the step before.
   */
  public long trackPos = 0, lastTrackPos = 0;
  private long lateralOffset = 0;
  public long speed = 0;
  /**
   * Despite their names, these four fields and the sample fields below hold indices into the
   * track's surface and light tables, plus the values read from them, and the indices also serve
   * as search hints.
   */
  private int shiftTimerA = 0, shiftTimerB = 0;
  private int gearFrontA = 0, gearFrontB = 0;
  private int sampleIndex = 0;
  private int sampleCount = 0;
  private int sampleCountB = 0;
  private int sampleCountC = 0;
  private int segmentIndex;
  public long segmentFraction;
  public int segmentMask;
  private int searchHint = 0;
  private static Vector2 rearCorner = new Vector2();
  private static Vector2 frontCorner = new Vector2();
  /**
   * Eight dust slots. A slot is null until updatePose spawns an effect into it, and it is cleared
   * again once that effect reports dead.
   */
  private Effect[] particles = new Effect[8];
  private long[] particleYaws = new long[8];
  private static Vector3 tmpVector = new Vector3();
  private boolean drifting, hardDrift;
  private boolean shadowVisible = true;
  private static Vector2 tmpVec2;
  private long slopeAngle = 0;
  private long lastLateral = 0;
  private long pushOffset = 0;
  private long pushDistance = 0;
  private long wheelPush = 0;
  private long trackLimit = 0;
  private long angleSign = 0;
  public long signedYaw = 0;
  /**
   * Cosine of the signed slope angle; updatePose divides by it when it is non-zero.
   */
  public long rotationScale = 1048576L;
  private long trackAngle = 0;
  private long slipSpeed = 0;
  private long axisSpeed = 1048576L;
  private long verticalSpeed = 0;
  /**
   * Starts as the up vector and is overwritten each pose with the track's perpendicular.
   */
  private Vector3 tmpVec = new Vector3(0L, 1048576L, 0L);
  /**
   * Unit track direction near the car, refreshed in updatePose; wheelAxis is its x/z part,
   * normalized.
   */
  private Vector3 trackPoint = new Vector3(0L, 0L, -1048576L);
  public Vector2 wheelAxis = new Vector2(0L, -1048576L);
  public boolean reversing;
  private static Vector2 tmpCameraVec;
  private Transform2 bodyTransform = new Transform2();
  private Transform2 taillightTransform = new Transform2();
  /**
   * Landing rock angle and the value it swings toward; a target of zero means no rocking.
   */
  private long pushYaw, pushYawTarget;
  private long slipAmount = 0;
  private boolean upShiftLatch = false, downShiftLatch = false;
  public Engine engine;
  private long steerAngle = 0;
  private long tyreGrip;
  private boolean braking = false, reverseDrive = false;
  private boolean onGround = true, wasOnGround = true;
  public long topSpeed;
  private long acceleration;
  private long wheelBase;
  private long bodyWidth, bodyHeight, bodyLength;
  private long tread;
  private long[] torqueTable = null;
  private long slipLimit;
  private long[] steerCurve;
  private long counterSteer, steerDeadzone;
  /**
   * Percent of top speed that getMaxSpeed eases toward; it starts at 100 and moves 1/8 of the gap
   * each call.
   */
  private int catchUpPercent = 100;
  private boolean catchUpEnabled = true;
  private static Vector2 tmpBrake;
  private static Vector2 tmpDelta;
  private boolean collided;
  private Vector2 collisionVelocity = new Vector2();
  public AnimatedMesh[] models = new AnimatedMesh[5];
  private Vector3[] wheelOffsets = new Vector3[5];
  private long shakeTimer;
  private long shakeDuration;
  private long shakeOffset, shakeSign = 1;
  private int renderMode = 0;
  private long wheelAngle;
  private long wheelRadius;
  private Vector3[] taillightOffsets = new Vector3[2];
  private AnimatedMesh leftTaillight;
  private AnimatedMesh rightTaillight;
  private boolean pushLeft = false, pushRight = false, offRoad = false;
  private Vector3 renderPosition = new Vector3();
  private SkidMarks leftTyreMark;
  private SkidMarks rightTyreMark;
  private boolean modelsAttached;
  private static Vector3 tmpOffset;
  private static Vector3 tmpCamera;
  private static Vector3 tmpFocus;
  private static Vector2 tmpDirection;
  private static Vector2 tmpRelative;
  private int turnCounter = 0;
  /**
   * Scales top speed in getMaxSpeed's non-zero mode path only; set through setTopSpeedIndex.
   */
  public long topSpeedScale = 1048576L;
  /**
   * Multiplier for laneOffsetAt, from 0 to 1.0 in steps of 0.2, set by setDamping.
   */
  private long damping = 1048576L;
  private static final int[] topSpeedPercents;
  private Vector3 collisionPosition = new Vector3();
  private long lookAheadPos = 0, laneTarget = 0;
  private static Vector2 tmpCollisionVec;
  private long shiftTime = 0;
  private Vector3 savedPos = new Vector3();
  private AnimatedMesh shadow;
  private static Transform2 tmpTransform;

  /**
   * Allocates the shared scratch objects and the six-entry top-speed percentage table once, when
   * the class is loaded.
   */
  static
  {
    new Vector3();
    tmpVec2 = new Vector2();
    tmpCameraVec = new Vector2();
    new Transform2();
    tmpBrake = new Vector2();
    tmpDelta = new Vector2();
    new Vector2();
    new Vector2();
    new Vector2();
    tmpOffset = new Vector3();
    new Vector3(0L, -2097152L, 0L);
    new Vector3();
    tmpCamera = new Vector3();
    tmpFocus = new Vector3();
    tmpDirection = new Vector2();
    tmpRelative = new Vector2();
    topSpeedPercents = new int[] { 50, 60, 70, 80, 90, 100 };
    tmpCollisionVec = new Vector2();
    tmpTransform = new Transform2();
  }

  /**
   * Builds a drivable car: it reads handling and body sizes from the property table, loads every
   * mesh, and creates the Engine with its slip and steering settings.
   */
  public Car(
    RoadTrack track,
    String parameters,
    Controller controller,
    String indicatorMesh,
    int mode)
  {
    renderer = state.renderer;
    physics = new Transform2();
    this.mode = mode;
    this.track = track;
    this.controller = controller;
    BinaryPropertyTable prop = new BinaryPropertyTable(parameters);

    // Worked: an mv of 180.0 gives 180.0 * 10 / 36 = 50.0.
    topSpeed = (prop.getLong("mv") * 10 / 36);
    acceleration = prop.getLong("acc");

    wheelBase = prop.getLong("wb");
    tread = prop.getLong("tread");
    tyreGrip = prop.getLong("tretk");
    torqueTable = prop.getLongArray("td");
    gearCount = prop.getInt("gearLevel");
    // A gearLevel of -911 is replaced by the default of six gears, so the gear ratio in
    // computeSpeedLimit never divides by that value.
    if (gearCount == -911)
    {
      gearCount = 6;
    }
    slipLimit = prop.getLong("dsdk");
    steerCurve = prop.getLongArray("sfk");
    counterSteer = prop.getLong("sfbk");
    steerDeadzone = prop.getLong("sfbd");
    bodyWidth = prop.getLong("bw");
    bodyHeight = prop.getLong("bh");
    bodyLength = prop.getLong("be");
    // The collision box uses the body sizes divided by 20, which matches the car-space scale.
    bounds = new Quad(bodyWidth / 20, bodyHeight / 20, bodyLength / 20);

    loadModels(prop, true);

    // engine is still null when first constructed, so this always builds the Engine at the current
    // position, facing (-1.0, 0).
    if (engine == null)
    {
      engine = new Engine(wheelBase, tread);
      engine.setPosition(position.x, -position.z);
      engine.setDirection(-1048576L, 0L);
      engine.setSlipLimit(slipLimit);
      engine.setSteerCurve(steerCurve);
      engine.setSteerDeadzone(steerDeadzone);
      engine.setCounterSteer(counterSteer);
    }
  }

  /**
   * Builds a display-only car: only the meshes are loaded. track, controller and engine stay
   * unset, so the driving methods that use them cannot run on this object.
   */
  public Car(String parameters)
  {
    renderer = state.renderer;
    physics = new Transform2();

    BinaryPropertyTable prop = new BinaryPropertyTable(parameters);
    loadModels(prop, false);
  }

  /**
   * Snapshot taken before each move. handleCollision and updatePose(crash) interpolate or restore
   * from it.
   */
  private void syncLastPosition()
  {
    lastPosition.set(position);
    lastHeading = heading;
  }

  /**
   * Walks forward from the hint to the first section whose distance is not less than target. It
   * restarts from 0 when target lies before the hint, and returns 0 when target is past the last
   * entry. Worked: with distances {0, 100, 250}, target 120 and hint 0, it steps 0 → 1 → 2 and
   * returns 2.
   */
  private int findIndex(long target, int lastKnownIndex)
  {
    int result = lastKnownIndex;
    long distance = track.sectionDistances[result];
    if (target < distance)
    {
      result = 0;
      distance = track.sectionDistances[result];
    }

    int count = track.sectionDistances.length;
    while (target > distance)
    {
      result++;
      if (result >= count)
      {
        result = 0;
        break;
      }

      distance = track.sectionDistances[result];
    }

    return result;
  }

  /**
   * Distance at which section index starts; laneOffsetAt uses it as a blend endpoint.
   */
  private long segmentStart(int index)
  {
    return track.sectionDistances[index];
  }

  /**
   * Lateral offset stored for section index, blended by laneOffsetAt.
   */
  private long segmentWidth(int index)
  {
    return track.sectionOffsets[index];
  }

  /**
   * Refreshes everything derived from the position after a move: track distance, segment, signed
   * lateral offset, speed, the surface and light table values on each side, and, depending on
   * mode, the indicator run fraction or the section search hint.
   */
  private void updateTrackState()
  {
    lastTrackPos = trackPos;
    // Converts back to world scale with x and z swapped, and seeds the projection with the
    // previous segment so the search starts nearby.
    trackPos = track.projectOntoSegment(position.z * 20, position.x * 20, segment);
    segment = track.findSegment(trackPos, segment);
    lateralOffset = track.segmentDistance(position.z * 20, position.x * 20, segment);
    speed = engine.getSpeed();

    // Each findIndex call takes the previous index as its hint, so these lookups stay cheap while
    // trackPos advances smoothly.
    shiftTimerA = RoadTrack.findIndex(track.surface1Distances, trackPos, shiftTimerA);
    shiftTimerB = RoadTrack.findIndex(track.surface2Distances, trackPos, shiftTimerB);
    gearFrontA = RoadTrack.valueAt(track.surface1Values, shiftTimerA);
    gearFrontB = RoadTrack.valueAt(track.surface2Values, shiftTimerB);

    sampleIndex = RoadTrack.findIndex(track.lightLine1Distances, trackPos, sampleIndex);
    sampleCount = RoadTrack.valueAt(track.lightLine1Values, sampleIndex);

    sampleCountB = RoadTrack.findIndex(track.lightLine2Distances, trackPos, sampleCountB);
    sampleCountC = RoadTrack.valueAt(track.lightLine2Values, sampleCountB);

    // segmentFraction reports how far the car is through the run of consecutive indicator entries
    // that share the current non-zero mask; with no mask, or a zero-length run, it stays at 1.0.
    if (mode == 0)
    {
      segmentIndex = RoadTrack.findIndex(track.indicatorDistances, trackPos, segmentIndex);
      segmentMask = RoadTrack.valueAt(track.indicatorValues, segmentIndex);
      segmentFraction = 1048576L;
      if (segmentMask > 0)
      {
        // Walk back and forward to the ends of the run sharing this mask.
        int prevIndex = segmentIndex;
        // Both walks stop once they come round to segmentIndex, so a run of one mask on every
        // entry ends.
        while (true)
        {
          int test = (prevIndex - 1 + track.indicatorDistances.length)
            % track.indicatorDistances.length;

          if (test != segmentIndex && RoadTrack.valueAt(track.indicatorValues, test) == segmentMask)
          {
            prevIndex = test;
          }
          else
          {
            break;
          }
        }

        int nextIndex = segmentIndex + 1;
        while (true)
        {
          nextIndex = nextIndex % track.indicatorDistances.length;
          if (nextIndex != segmentIndex && RoadTrack.valueAt(track.indicatorValues, nextIndex) == segmentMask)
          {
            nextIndex++;
          }
          else
          {
            break;
          }
        }

        long startDistance = track.indicatorDistances[prevIndex];
        long endDistance = track.indicatorDistances[nextIndex];
        // Worked: a run from 100.0 to 300.0 with trackPos at 150.0 gives 50.0 / 200.0, so
        // segmentFraction is 0.25 (262144). Adding totalLength before the modulus keeps runs that
        // cross the start line positive.
        if (startDistance != endDistance)
        {
          long segmentLength = (endDistance - startDistance + track.totalLength)
            % track.totalLength;

          long offsetInSegment = (trackPos - startDistance + track.totalLength)
            % track.totalLength;

          segmentFraction = (offsetInSegment << 20) / segmentLength;
        }
      }
    }

    // The AI keeps searchHint current so that laneOffsetAt starts its section search near the car.
    if (mode == 1)
    {
      searchHint = findIndex(trackPos, searchHint);
    }
  }

  /**
   * Advances the car one step. It derives a target speed change from the brake, reverse and gear
   * state, turns it into an acceleration for the Engine, applies gravity, then adds the Engine's
   * displacement to position. While airborne it coasts and returns early, and braking also returns
   * early through its own drive.
   */
  private void applyPhysics(long deltaTime)
  {
    // Reverse speed is capped at 13.0.
    if (speed < -13631488L)
    {
      engine.setSpeed(-13631488L);
    }

    // A crashed car bleeds speed with extra drag and is stopped outright below 1.0, skipping the
    // rest of the step.
    if (crashed)
    {
      if (Math.abs(speed) < 1048576L)
      {
        engine.stop();
        return;
      }
      engine.addDrag(deltaTime * 8);
    }

    syncLastPosition();

    // When the car faces against the track, a steer whose sign disagrees with the slip side and
    // travel direction is forced to full lock (10.0) the other way.
    if (reversing)
    {
      if (slipSpeed > 0)
      {
        if (speed > 0 && steerAngle < 0)
        {
          steerAngle = 10485760L;
        }
        if (speed < 0 && steerAngle > 0)
        {
          steerAngle = -10485760L;
        }
      }
      if (slipSpeed < 0)
      {
        if (speed > 0 && steerAngle > 0)
        {
          steerAngle = -10485760L;
        }
        if (speed < 0 && steerAngle < 0)
        {
          steerAngle = 10485760L;
        }
      }
    }

    // Both stay zero while airborne, so the Engine gets no drive or steering from the ground
    // branch.
    long targetSpeed = 0;
    long controlAngle = 0;

    if (wasOnGround)
    {
      if (reverseDrive)
      {
        // Reverse: the limit is taken with a negative time step from a non-positive speed, so the
        // change pulls toward more reverse speed.
        long currentSpeed = Math.min(speed, 0);
        long segmentLimit = computeSpeedLimit(currentSpeed, -deltaTime);
        targetSpeed = segmentLimit - currentSpeed;
      }
      else
      {
        if (braking)
        {
          long currentSpeed = Math.max(speed, 0);
          // Braking: eight times the time step backwards, halved, gives a stronger slowdown than
          // coasting.
          long segmentLimit = computeSpeedLimit(currentSpeed, -deltaTime * 8);
          targetSpeed = (segmentLimit - currentSpeed) / 2;
        }
        else
        {
          long currentSpeed = Math.max(speed, 0);
          long segmentLimit = computeSpeedLimit(currentSpeed, deltaTime);
          targetSpeed = segmentLimit - currentSpeed;
          // Mode 0 boosts low gears. Gear 1 doubles the speed gain and gear 2 multiplies it by
          // 1.5.
          if (mode == 0)
          {
            if (gearStep == 1)
            {
              targetSpeed = (targetSpeed * 4) / 2;
            }

            if (gearStep == 2)
            {
              targetSpeed = (targetSpeed * 3) / 2;
            }
          }
        }
      }
      controlAngle = steerAngle;
    }

    // Turns the speed change over this step into a fixed-point rate per unit time; deltaTime must
    // be non-zero.
    long physicsSpeed = (targetSpeed * 1048576L) / deltaTime;
    if (!physicsEnabled)
    {
      physicsSpeed = 0;
      controlAngle = 0;
    }

    if (!onGround)
    {
      // Gravity of 9.8, scaled by airGravityScale while airborne, taken off verticalSpeed, the
      // vertical velocity.
      verticalSpeed -= (deltaTime * 98) / 10 * state.airGravityScale >> 20;
    }
    else
    {
      verticalSpeed -= (deltaTime * 98) / 10;
    }

    // Vertical position integrates verticalSpeed even on the ground; updatePose then clamps y to
    // the track height.
    position.y += (verticalSpeed * deltaTime) >> 20;

    if (!onGround)
    {
      engine.startCoast(deltaTime);
      Vector2 drive = engine.sportDrive();
      position.x += drive.x;
      position.z -= drive.y;
      updateAngle();

      long weight = engine.airPitchStep(deltaTime);
      wheelPush += weight;
      return;
    }

    // Reverse and mode 0 forward use Engine.update, braking uses updateBrake with its own
    // displacement, and the AI uses updateCoastSteer.
    if (reverseDrive)
    {
      engine.update(physicsSpeed, controlAngle, deltaTime);
    }
    else
    {
      if (braking)
      {
        engine.updateBrake(physicsSpeed, controlAngle, deltaTime);
        Vector2 displacement = engine.brakeDrive();
        position.x += displacement.x;
        position.z -= displacement.y;
        updateAngle();

        return;
      }

      if (mode == 0)
      {
        engine.update(physicsSpeed, controlAngle, deltaTime);
      }
      else
      {
        engine.updateCoastSteer(physicsSpeed, controlAngle, deltaTime);
      }
    }

    Vector2 displacement = engine.autoDrive();
    position.x += displacement.x;
    position.z -= displacement.y;
    updateAngle();
  }

  /**
   * Places the car at a Frame's pose: location is scaled and axis-swapped into car space, and
   * heading comes from the Frame's right vector. The Engine, collision box and track state are
   * then rebuilt to match.
   */
  public final void loadState(Frame it)
  {
    position.set(it.location.z / 20, it.location.y / 20, it.location.x / 20);
    heading = -(FixedMath.atan2(
      it.right.x,
      it.right.z) - 1647099L);

    syncLastPosition();
    syncWheelPhysics();
    updateBounds();
    updateTrackState();
  }

  /**
   * Resets the Engine to the car-space position and to the direction (-1.0, 0), then rotates it by
   * an angle derived from heading. The Engine's facing therefore depends only on heading, not on
   * its previous state.
   */
  private void syncWheelPhysics()
  {
    engine.setPosition(position.x, -position.z);
    engine.setDirection(-1048576L, 0L);
    engine.getHeading().rotate(-(((heading * 60078991L) >> 20) + 94371840L));
  }

  /**
   * Reads the heading back from the Engine's heading vector after it has moved the car, so that
   * bounds, orientation and any rewind use the Engine's angle.
   */
  private void updateAngle()
  {
    heading = -(FixedMath.atan2(
      -engine.getHeading().y,
      engine.getHeading().x) - FixedMath.atan2(1L, 0L));
  }

  /**
   * Passes the 2-D position (x, -z) and the converted heading to the collision box;
   * handleCollision relies on bounds.rewind to undo this.
   */
  private void updateBounds()
  {
    tmpVec2.set(position.x, -position.z);
    long angle = (heading * 60078991L) >> 20;
    bounds.pushState(tmpVec2, -angle);
  }

  /**
   * Registers this step's box with the shared world, so other cars' resolveCollision calls can
   * find it.
   */
  private void submitBounds()
  {
    updateBounds();
    CollisionWorld world = state.collisionWorld;
    world.addBody(bounds);
  }

  /**
   * Turns slipAmount into a table index equal to floor(slipAmount × 10), first capping slipAmount
   * just below length / 10 so the index stays within the table. Worked: with eight entries the cap
   * is 0.8 minus one unit, and a slipAmount of 0.35 gives index 3.
   */
  private int computeStep(long[] torque)
  {
    long maxSpeed = (torque.length * 1048576L) / 10 - 1;
    if (slipAmount > maxSpeed)
    {
      slipAmount = maxSpeed;
    }

    int integerPart = (int) ((slipAmount * 10) >> 20);
    return integerPart;
  }

  /**
   * Mode 0 always gets the raw topSpeed. Other cars get topSpeed scaled by topSpeedScale and by
   * catchUpPercent, which slides each call toward a target percent. That target is set by the rank
   * gap to the player car and by the distance between them, counted in whole laps.
   */
  public final long getMaxSpeed()
  {
    if (mode == 0)
    {
      return topSpeed;
    }

    int maxDiff = 100;

    // A positive diff raises the target percent and a negative one lowers it, by 60, 30 or 15
    // divided by diff depending on distance. The condition below means diff is never zero in those
    // divisions.
    int diff = rank - state.playerCar.rank;
    long trackDiff =
      state.playerCar.trackPos +
        state.playerCar.lap * track.totalLength -
        (trackPos + lap * track.totalLength);
    trackDiff = Math.abs(trackDiff);

    if ((diff > 0) || (diff < 0 && catchUpEnabled))
    {
      // More than one lap apart with diff below zero switches catch-up off; nothing in this class
      // sets it back to true.
      if (trackDiff > track.totalLength && diff < 0)
      {
        catchUpEnabled = false;
      }
      else
      {
        // Thresholds are 4000.0 and 1000.0 in trackPos units. Worked: diff 2 at 2000.0 apart gives
        // 100 + 30 / 2 = 115.
        if (trackDiff > 4194304000L)
        {
          maxDiff += 60 / diff;
        }
        else
        {
          if (trackDiff > 1048576000L)
          {
            maxDiff += 30 / diff;
          }
          else
          {
            maxDiff += 15 / diff;
          }
        }
      }
    }

    // With catch-up off, a positive diff gets +60, and other cars get +30 within 1000.0 or +15
    // within 4000.0.
    if (!catchUpEnabled)
    {
      if (diff > 0)
      {
        maxDiff += 60;
      }
      else
      {
        if (trackDiff < 1048576000L)
        {
          maxDiff += 30;
        }
        else
        {
          if (trackDiff < 4194304000L)
          {
            maxDiff += 15;
          }
        }
      }
    }

    // Worked: from 100 toward 115 it moves (115 - 100) / 8 = 1 in integer division, giving 101.
    catchUpPercent += (maxDiff - catchUpPercent) / 8;

    // topSpeedScale is 50..100% from setTopSpeedIndex.
    long scaled = (topSpeedScale * topSpeed) >> 20;
    return (scaled * catchUpPercent) / 100;
  }

  /**
   * Adds a step inversely proportional to acceleration to currentSpeed and caps the result at
   * getMaxSpeed. A negative deltaTime makes the step negative, and acceleration must be non-zero.
   */
  private long computeSpeedLimit(long currentSpeed, long deltaTime)
  {
    long delta = ((30541989543936L / acceleration) * deltaTime) >> 20;
    long clampedSpeed = currentSpeed + delta;
    long mza = getMaxSpeed();
    // With the clutch out under auto shift, the cap becomes the gear's share of top speed. Worked:
    // a 60.0 cap in gear 2 of 6 gives 20.0.
    if (autoShift == 1 && !clutchEngaged)
    {
      mza = (mza * gearStep) / gearCount;
    }
    if (clampedSpeed > mza)
    {
      clampedSpeed = mza;
    }
    return clampedSpeed;
  }

  /**
   * Queries the shared collision world with this car's box and handles the first contact returned,
   * if any.
   */
  public final void resolveCollision(long deltaTime)
  {
    CollisionWorld world = state.collisionWorld;

    Contact hit = world.findContact(bounds);
    if (hit != null)
    {
      handleCollision(deltaTime, hit);
    }
  }

  /**
   * Adds drag proportional to the Engine's travel direction projected onto direction, multiplied
   * by strength and negated.
   */
  private void applyBrake(Vector2 direction, int strength)
  {
    long speedAlongDirection = direction.dot(engine.getTravelDir());
    engine.addDrag(-strength * speedAlongDirection);
  }

  /**
   * Rewinds position and heading to the contact fraction of the last step, adds back the part of
   * the leftover motion that runs along the surface, nudges the car 0.125 out along the contact
   * normal, brakes against that normal, and resyncs the Engine and box. collided is set for
   * updatePose's feedback.
   */
  private void handleCollision(long deltaTime, Contact hit)
  {
    collided = true;

    // Keeps the pre-rewind 2-D position; after the rewind, subtracting the new position leaves the
    // motion that was cut off.
    collisionVelocity.set(position.x, -position.z);
    bounds.rewind();

    // hit.time is used as a 0..1.0 fraction for both position and heading interpolation.
    long p1 = hit.time;
    long p2 = hit.time;

    // Move back along the last step to the point of contact.
    position.sub(lastPosition);
    position.scaleBy(p1);
    position.add(lastPosition);

    heading -= lastHeading;
    heading = (heading * p2) >> 20;
    heading += lastHeading;

    // Keep only the part of the remaining motion that slides along the obstacle.
    collisionVelocity.x -= position.x;
    collisionVelocity.y += position.z;
    collisionVelocity.copyFrom(
      collisionVelocity.projectOnto(hit.push.perpendicular()));

    position.x += collisionVelocity.x;
    position.z -= collisionVelocity.y;

    // The push is normalized to 1.0 before taking 1/8, so the nudge does not depend on penetration
    // depth.
    tmpDelta.copyFrom(hit.push);
    tmpDelta.setLength(1048576L);
    position.x += tmpDelta.x / 8;
    position.z -= tmpDelta.y / 8;

    applyBrake(tmpDelta, 8 * 64);
    syncWheelPhysics();
    updateBounds();
  }

  /**
   * Per-frame pose pass after movement and collision. It restores the last pose on crash, works
   * out how the car sits against the track direction and slope, decides ground contact, builds the
   * body tilt and rock transforms, and then updates meshes, dust and the lighting material.
   */
  public final void updatePose(long deltaTime, boolean crash)
  {
    // A crash puts back the pose saved at the start of the last applyPhysics.
    if (crash)
    {
      position.set(lastPosition);
      heading = lastHeading;

      syncWheelPhysics();
      updateBounds();
    }

    // collided is raised by handleCollision and by the barrier clamps in tick; it is cleared here,
    // and feedback plays only in mode 0.
    if (collided)
    {
      if (mode == 0)
      {
        AudioPlayer.vibrate(100);
        AudioPlayer.playMidi("collision.mid", "audio/midi", false);
      }
      collided = false;
    }

    long frameDelta = deltaTime;

    // Samples the track span one wheelbase long at the car's place, giving the local track
    // direction.
    trackPoint.set(
      track.spanVector(
        trackPos,
        segment,
        engine.getWheelBase() * 20));

    trackPoint.normalize();

    tmpVec.set(track.perpendicular(trackPoint));

    tmpCameraVec.set(right.x, right.z);
    wheelAxis.set(trackPoint.x, trackPoint.z);
    wheelAxis.normalize();
    // Dot and cross of the car's right vector with the track direction act as the cosine and sine
    // of the car-to-track angle; trackAngle takes its magnitude from acos and its sign from the
    // cross.
    axisSpeed = tmpCameraVec.dot(wheelAxis);
    trackAngle = 0;
    if (axisSpeed < 1048576L)
    {
      trackAngle = (FixedMath.acos(axisSpeed) * 60078991L) >> 20;
    }
    slipSpeed = tmpCameraVec.cross(wheelAxis);
    if (slipSpeed < 0)
    {
      trackAngle = -trackAngle;
    }

    // A negative dot means the car faces against the track direction, which flips the slope and
    // side logic below.
    reversing = axisSpeed < 0;

    // lastLateral is the vertical part of the unit track direction; slopeAngle is derived from it
    // through acos.
    lastLateral = trackPoint.y;
    slopeAngle = 1647099L -
      FixedMath.acos(lastLateral);

    angleSign = reversing ? -slopeAngle : slopeAngle;
    signedYaw = reversing ? -lastLateral : lastLateral;
    rotationScale = FixedMath.cos(angleSign);
    // Ground height at the car, converted to car-space scale.
    trackLimit = track.positionAt(trackPos, segment).y / 20;

    if (state.airborneEnabled)
    {
      if (onGround)
      {
        // Hysteresis: a grounded car stays grounded until it is more than 0.5 above the track, but
        // an airborne car lands only at or below it. Worked: with the track at 2.0, take-off
        // happens above 2.5 and landing at 2.0.
        onGround = position.y <= trackLimit + 524288L;
      }
      else
      {
        onGround = position.y <= trackLimit;
      }
    }
    else
    {
      onGround = true;
    }

    if (onGround)
    {
      if (rotationScale != 0)
      {
        // On the ground, vertical speed is raised to at least the climb rate the slope implies for
        // the current speed, so cresting a ramp carries that upward speed into the air.
        long desiredVerticalSpeed = (speed * signedYaw) / rotationScale;
        verticalSpeed = Math.max(verticalSpeed, desiredVerticalSpeed);
      }

      // Landing sets the rock in the direction of tilt, and the block further down swings it back.
      if (!wasOnGround)
      {
        // Landing: start a small rocking motion.
        long yaw = (tilt > 0) ?
          137258L :
          -137258L;
        pushYaw = yaw;
        pushYawTarget = -pushYaw;
      }
    }
    else
    {
      // Leaving the ground resets the air pitch accumulator and starts the Engine's air pitch from
      // the slope cosine.
      if (wasOnGround)
      {
        wheelPush = 0;
        engine.startAirPitch(rotationScale);
      }
    }
    wasOnGround = onGround;
    position.y = Math.max(trackLimit, position.y);

    // Climbing adds drag equal to the rise this step, and descending gives a negative amount.
    engine.addDrag(position.y - lastPosition.y);
    // Writes the Frame location back at world scale, with x and z swapped again.
    location.x = position.z * 20;
    location.y = position.y * 20;
    location.z = position.x * 20;

    orient(0, heading, -engine.getYawRate());

    offRoad = false;
    pushDistance = 0;
    pushOffset = 0;
    pushLeft = false;
    pushRight = false;

    // Past half the road width the car is off the road: pushDistance grows with the distance
    // beyond the edge times sideFactor, and pushOffset leans it toward that side, mirrored when
    // reversing.
    long worldX = lateralOffset / 20;
    // Off the road past the shoulder: extra drag above sideAttMin, sink depth and a tilt
    // toward that side.
    if (Math.abs(worldX) > track.roadWidth / 2)
    {
      if (speed > track.sideAttMin)
      {
        engine.addDrag((track.sideAtt * frameDelta) >> 20);
      }

      offRoad = true;

      pushDistance = ((Math.abs(worldX) - (track.roadWidth / 2)) * track.sideFactor)
        >> 20;

      if (!reversing)
      {
        if (worldX < 0)
        {
          pushOffset = -track.sideAngle;
          pushLeft = true;
        }
        else
        {
          pushOffset = track.sideAngle;
          pushRight = true;
        }
      }
      else
      {
        if (worldX < 0)
        {
          pushOffset = -track.sideAngle;
          pushRight = true;
        }
        else
        {
          pushOffset = track.sideAngle;
          pushLeft = true;
        }
      }
    }

    bodyTransform.setIdentity();

    // The axis for the slope tilt is the cross of track direction and track perpendicular; angles
    // below 18301 in size are skipped.
    Vector3 center = trackPoint.cross(tmpVec);
    if (Math.abs(slopeAngle) > 18301L)
    {
      bodyTransform.rotateAxis(-slopeAngle, center.x, center.y, center.z);
    }

    if (Math.abs(pushOffset) > 18301L)
    {
      bodyTransform.rotateAxis(
        pushOffset,
        trackPoint.x,
        trackPoint.y,
        trackPoint.z);
    }

    // taillightTransform keeps the last grounded tilt, which the airborne branch reuses so the
    // body holds that tilt in the air.
    if (onGround)
    {
      taillightTransform.set(bodyTransform);
    }

    if (onGround)
    {
      Transform2 matrix = physics;
      matrix.setIdentity();

      if (Math.abs(tilt) > 18301L)
      {
        matrix.rotateRoll(tilt);
      }

      // Worked: the shift and multiply scale the gap by 16 per unit time, so a gap of 0.1 over a
      // step of 0.05 moves 0.08.
      if (pushYawTarget != 0)
      {
        long yawDiff = pushYawTarget - pushYaw;
        long yawDelta = (((yawDiff << 24) >> 20) * frameDelta) >> 20;
        pushYaw += yawDelta;
        if (Math.abs(pushYawTarget - pushYaw) < 18301L)
        {
          pushYaw = pushYawTarget;
          // On reaching the target it flips and shrinks to about 0.8 of its size, so the rock
          // decays until the target truncates to zero.
          pushYawTarget = -((pushYawTarget * 838860L) >> 20);
        }
      }

      matrix.rotateX(-pushYaw);
      // super.heading is Frame's field, not the private heading declared in this class.
      matrix.rotatePitch(super.heading + 1647099L);
      matrix.multiply(bodyTransform);

      renderMode = 0;
      updateRender(frameDelta);
    }
    else
    {
      Transform2 matrix = physics;
      matrix.setIdentity();

      matrix.rotateX(wheelPush);
      matrix.rotatePitch(super.heading + 1647099L);
      matrix.multiply(taillightTransform);

      renderMode = 1;
      updateRender(frameDelta);
    }

    // Dust and drift sound are for mode 0 only. The surface value comes from the table for the
    // car's side of the centre line, and an unset value becomes 9 when the car is off the road or
    // drifting.
    if (mode == 0)
    {
      // Drifting is any Engine pivot other than 1; a hard drift needs a speed above 15.0.
      drifting = engine.getPivot() != 1;

      hardDrift = Math.abs(speed) > 15728640L;
      int surfaceType = 0;
      if (onGround)
      {
        if (lateralOffset < 0)
        {
          surfaceType = gearFrontA;
        }
        else
        {
          surfaceType = gearFrontB;
        }
        if (surfaceType <= 0)
        {
          if (offRoad)
          {
            surfaceType = 9;
          }
          if (drifting)
          {
            surfaceType = 9;
          }
        }

        if (drifting)
        {
          if (hardDrift)
          {
            AudioPlayer.playMidi("drift.wav", "audio/x-wav", false);
          }
        }
      }

      // An empty slot spawns an effect only when the surface type and its SceneObject flag match;
      // types with no match leave the slot empty.
      for (int m = 0; m < particles.length; m++)
      {
        Effect smoke;
        if (particles[m] == null)
        {
          if (surfaceType == 1)
          {
            if (SceneObject.optimizeDirt)
            {
              particles[m] = Effect.createSpark(location);
            }
          }
          if (surfaceType == 2)
          {
            if (SceneObject.optimizeSand)
            {
              particles[m] = Effect.createSmoke(location);
            }
          }
          if (surfaceType == 3)
          {
            if (SceneObject.optimizeSnow)
            {
              particles[m] = Effect.createFlare(location);
            }
          }

          if (surfaceType == 9)
          {
            if (SceneObject.optimizeFog)
            {
              particles[m] = Effect.createFlare(location);
            }
          }
        }

        smoke = particles[m];

        if (smoke != null)
        {
          if (smoke.dead)
          {
            particles[m] = null;
          }
          else
          {
            // On an effect's first frame it gets a random lifetime scaled from 0.5 and a random
            // yaw offset in whole units.
            if (smoke.elapsed == 0)
            {
              smoke.lifetime = 524288L * (5 + FixedMath.random(5)) / 10;
              particleYaws[m] = (FixedMath.random(10) - 5) * 1048576L;
            }

            // The offset runs sideways to the travel direction with a small rise, grows from 20.0
            // by 80.0 per 0.5 of the effect's age, and is anchored at the rear wheels: odd slots
            // at models[3] and even slots at models[4].
            tmpVector.set(
              engine.getTravelDir().y,
              262144L,
              -engine.getTravelDir().x);

            tmpVector.scale(20971520L + 83886080L
              * smoke.elapsed / 524288L);

            tmpVector.rotateY(particleYaws[m]);
            if ((m & 1) == 1)
            {
              smoke.position.set(models[3].transform);
            }
            else
            {
              smoke.position.set(models[4].transform);
            }

            smoke.position.add(tmpVector);
          }
        }
      }
    }

    // A light value above zero for the car's side switches the body to material 1 and hides the
    // shadow; otherwise material 0 is used and the shadow is shown.
    if (SceneObject.optimizeBlackCar)
    {
      int light;
      if (lateralOffset < 0)
      {
        light = sampleCount;
      }
      else
      {
        light = sampleCountC;
      }
      if (light <= 0)
      {
        shadowVisible = true;
        models[0].setMaterial(0);
        return;
      }
      shadowVisible = false;
      models[0].setMaterial(1);
    }
  }

  /**
   * Hides the mode 0 car when the camera is in mode 1. Otherwise the car is visible only when its
   * trackPos lies ahead of the view start and the view end lies ahead of it.
   */
  public final void updateVisibility(
    MotionController camera, long deltaTime)
  {
    if (mode == 0 &&
      camera.mode == 1)
    {
      super.visible = false;
    }
    else
    {
      CarState m = CarState.current;

      if (!track.isAhead(trackPos, m.viewStart))
      {
        super.visible = false;
      }
      else
      {
        if (!track.isAhead(m.viewEnd, trackPos))
        {
          super.visible = false;
        }
        else
        {
          super.visible = true;
        }
      }
    }
  }

  /**
   * 0 adds ground offset and shake, 1 is the plain full draw, and 2 updates only the body and
   * wheels.
   */
  public final void setRenderMode(int renderMode)
  {
    this.renderMode = renderMode;
  }

  /**
   * Loads the body and four wheel meshes with their offsets. With full set, it also loads the
   * optional taillights, shadow and skid marks, each gated by its SceneObject flag. The lightp
   * array needs six entries and each wheel array needs three.
   */
  private void loadModels(
    BinaryPropertyTable prop,
    boolean full)
  {
    if (full == true)
    {
      if (SceneObject.optimizeCarLight)
      {
        long[] rec = prop.getLongArray("lightp");
        taillightOffsets[0] = new Vector3(rec[0], rec[1], rec[2]);
        taillightOffsets[1] = new Vector3(rec[3], rec[4], rec[5]);

        leftTaillight = new AnimatedMesh(prop.getString("taillightmod"), prop.getString("taillighttex"));
        leftTaillight.renderState = new Transform2();
        leftTaillight.setBlendMode(2);
        leftTaillight.renderFlags = 272;
        renderer.addMesh(leftTaillight);

        rightTaillight = new AnimatedMesh(prop.getString("taillightmod"), prop.getString("taillighttex"));
        rightTaillight.renderState = new Transform2();
        rightTaillight.setBlendMode(2);
        rightTaillight.renderFlags = 272;
        renderer.addMesh(rightTaillight);
      }
      String sm = prop.getString("shadowmod");
      String st = prop.getString("shadowtex");
      if (SceneObject.optimizeCarShadow)
      {
        shadow = new AnimatedMesh(sm, st);
        shadow.renderFlags = 280;
        shadow.renderState = new Transform2();
        shadow.setBlendMode(1);
      }
      // Skid marks need a tyretex entry, but both marks use the shared effects textures with the
      // same sizes.
      if (SceneObject.optimizeCarType && prop.getString("tyretex") != null)
      {
        leftTyreMark = new SkidMarks(
          "/effects", 224, 224, 32, 32);
        rightTyreMark = new SkidMarks(
          "/effects", 224, 224, 32, 32);
      }
    }

    // wheelRadius divides speed in updateWheels, so it must be non-zero.
    wheelRadius = prop.getLong("whr");
    models[0] = new AnimatedMesh(prop.getString("bodymod"),
      prop.getString("bodytxt"));
    models[0].renderFlags = 16;

    // Slots 1 to 4 all use the same wheel mesh and differ only in their offsets and transforms.
    for (int m = 1; m <= 4; m++)
    {
      models[m] =
        new AnimatedMesh(prop.getString("wheelmod"),
          prop.getString("wheeltxt"));
      models[m].renderFlags = 16;
    }

    for (int i = 0; i < 5; i++)
    {
      models[i].renderState = new Transform2();
    }

    // Index 0 belongs to the body, so its offset is zero; the wheel loop in updateWheels starts at
    // 1.
    wheelOffsets[0] =
      new Vector3(0L, 0L, 0L);

    long[] fl = prop.getLongArray("whfl");
    long[] fr = prop.getLongArray("whfr");
    long[] rl = prop.getLongArray("whrl");
    long[] rr = prop.getLongArray("whrr");
    wheelOffsets[1] =
      new Vector3(fl[0], fl[1], fl[2]);
    wheelOffsets[2] =
      new Vector3(fr[0], fr[1], fr[2]);
    wheelOffsets[3] =
      new Vector3(rl[0], rl[1], rl[2]);
    wheelOffsets[4] =
      new Vector3(rr[0], rr[1], rr[2]);
  }

  /**
   * Per-frame draw. It attaches the meshes on first use, hides the taillights and detaches the
   * shadow, then, if the car is visible, places the wheels and body, taillights, skid marks and
   * shadow according to renderMode.
   */
  public final void updateRender(long deltaTime)
  {
    Car it = this;
    int i;

    // Wheels are added before the body, and only once per car.
    if (it.renderer != null && it.modelsAttached == false)
    {
      for (i = 1; i <= 4; i++)
      {
        it.renderer.addMesh(it.models[i]);
      }

      it.renderer.addMesh(it.models[0]);
      it.modelsAttached = true;
    }

    for (i = 0; i < models.length; i++)
    {
      models[i].visible = super.visible;
    }

    if (leftTaillight != null)
    {
      leftTaillight.visible = false;
    }
    if (rightTaillight != null)
    {
      rightTaillight.visible = false;
    }

    // The shadow is taken off every frame, and updateShadow adds it back only when it is drawn.
    if (shadow != null)
    {
      it.renderer.removeMesh(it.shadow);
    }

    if (super.visible == false)
    {
      return;
    }

    renderPosition.set(location);
    // Mode 0 lifts the drawn body by the off-road sink depth, scaled back to world units.
    if (renderMode == 0)
    {
      renderPosition.y += pushDistance * 20;
    }

    switch (renderMode)
    {
    // Off the road the shake timer restarts for 0.1; there is no break, so execution continues
    // into case 1.
    case 0:

      if (offRoad)
      {
        shakeTimer = 0;
        shakeDuration = 104857L;
      }

    case 1:

      it.updateWheels(deltaTime);

      // Taillights show while braking or reversing, each placed at its offset rotated by the body
      // transform.
      if (it.braking || it.reverseDrive)
      {
        if (it.leftTaillight != null)
        {
          tmpOffset.set(it.taillightOffsets[0]);
          it.physics.transformVector(tmpOffset);

          it.leftTaillight.transform.set(it.renderPosition);
          it.leftTaillight.transform.add(tmpOffset);
          it.leftTaillight.renderState = it.physics;
          it.leftTaillight.visible = true;
        }

        if (it.rightTaillight != null)
        {
          tmpOffset.set(it.taillightOffsets[1]);
          it.physics.transformVector(tmpOffset);

          it.rightTaillight.transform.set(it.renderPosition);
          it.rightTaillight.transform.add(tmpOffset);
          it.rightTaillight.renderState = it.physics;
          it.rightTaillight.visible = true;
        }
      }

      if (SceneObject.optimizeCarType && it.onGround)
      {
        // Both tyres mark during drifts or hard braking, and each side also marks when it is
        // pushed off the road on that side.
        boolean lf = (it.braking && it.hardDrift) || it.drifting;
        boolean rf = lf;
        lf = (lf | it.pushLeft);
        rf = (rf | it.pushRight);
        if (lf == true && it.leftTyreMark != null)
        {
          it.leftTyreMark.addSkidSegment(
            it.models[1].transform,
            it.right,
            4194304L,
            it.renderer);
        }
        if (rf == true && it.rightTyreMark != null)
        {
          it.rightTyreMark.addSkidSegment(
            it.models[2].transform,
            it.right,
            4194304L,
            it.renderer);
        }
      }

      if (SceneObject.optimizeCarShadow && it.shadowVisible == true)
      {
        it.updateShadow(deltaTime);
      }

      return;

    // Case 2 skips the taillights, skid marks and shadow.
    case 2:
      it.updateWheels(deltaTime);
      break;
    }
  }

  /**
   * Re-adds the shadow mesh and flattens the body transform onto the ground along the SceneObject
   * light direction, with the plane height taken from the car's height above the shadow point. The
   * shadow is placed at the ground point raised by 5.0.
   */
  private void updateShadow(long deltaTime)
  {
    if (shadow != null)
    {
      renderer.addMesh(shadow);
    }

    // The ground height includes the off-road sink, so the shadow follows the sunk body.
    long shadowHeight = trackLimit + pushDistance;
    tmpCamera.set(location.x, shadowHeight * 20, location.z);
    tmpFocus.set(
      SceneObject.shadowLightX,
      SceneObject.shadowLightY,
      SceneObject.shadowLightZ);

    Vector3 world = tmpCamera;
    Vector3 camera = location;
    Vector3 screen = tmpFocus;
    Transform2 caTransform = physics;
    Transform2 bodyTransform = this.bodyTransform;
    Vector3 range = screen;
    Vector3 trackPos = camera;
    Vector3 carPos = world;

    if (shadow != null)
    {
      // Flatten the body onto the ground plane.
      tmpTransform.setProjection(
        range.x,
        range.y,
        range.z,
        trackPos.y - carPos.y);

      shadow.renderState.set(caTransform);
      shadow.renderState.multiply(tmpTransform);
      shadow.renderState.multiply(bodyTransform);

      shadow.transform.set(carPos);
      shadow.transform.y += 5242880L;
    }
  }

  /**
   * Places the body and wheels for this frame. Steering sets the front wheel yaw, speed over
   * wheelRadius spins all wheels, a short shake jiggles the body, and each wheel's offset is
   * rotated by the body transform.
   */
  private void updateWheels(long deltaTime)
  {
    long pushStep = 0;
    long turnAngle = 0;

    // Worked: a steer of 5.0 over a step of 0.05 gives -2.0, within the ±50.0 clamp, and the
    // product with 18301 then gives the wheel turn angle.
    pushStep = (-8 * steerAngle * deltaTime) >> 20;
    if (pushStep > 52428800L)
    {
      pushStep = 52428800L;
    }
    if (pushStep < -52428800L)
    {
      pushStep = -52428800L;
    }
    turnAngle = (pushStep * 18301L) >> 20;

    long wheelStep = (speed << 20) / wheelRadius;

    // While the shake lasts, the body offset alternates direction each frame by |speed| / 75.
    if (shakeTimer < shakeDuration)
    {
      shakeTimer += deltaTime;

      long shakeStep = Math.abs(speed) / 75;
      shakeOffset += shakeSign * shakeStep;
      shakeSign = -shakeSign;
    }
    else
    {
      shakeOffset = 0;
    }

    models[0].renderState.set(physics);
    models[0].transform.set(renderPosition);
    models[0].transform.y += shakeOffset;

    wheelAngle += wheelStep;

    // Rear wheels spin about X; the right one is negated first so a single mesh serves both sides.
    models[3].renderState.setIdentity();
    models[3].renderState.rotateX(-wheelAngle);

    models[4].renderState.setIdentity();
    models[4].renderState.negate();
    models[4].renderState.rotateX(-wheelAngle);

    // Front wheels copy the rear spin and add the steering turn.
    models[1].renderState.set(models[3].renderState);
    models[1].renderState.rotatePitch(turnAngle);
    models[2].renderState.set(models[4].renderState);
    models[2].renderState.rotatePitch(turnAngle);

    for (int w = 1; w <= 4; w++)
    {
      tmpOffset.set(wheelOffsets[w]);
      physics.transformVector(tmpOffset);

      models[w].transform.set(renderPosition);
      models[w].transform.add(tmpOffset);
      models[w].renderState.multiply(
        physics);
    }
  }

  /**
   * One simulation step. It sets braking, reverse, gear and steering from the keys (mode 0) or
   * from the AI state (mode 1), moves the car, refreshes the track state, pulls it back inside the
   * barriers, and registers its box for collision.
   */
  public final void tick(long deltaTime)
  {
    switch (mode)
    {
    case 0:
    {
      long frameDelta = deltaTime;
      int input = controller.keys;

      // A crashed car only brakes and keeps its previous steering.
      if (crashed)
      {
        braking = true;
        reverseDrive = false;
      }
      else
      {
        if (autoShift == 1)
        {
          // Under auto shift, bit 0x2000 takes the clutch out, drops one gear per press through
          // the latch, brakes, and switches to reverse once speed is at or below 1.0; releasing it
          // clears all three.
          if ((input & 0x2000) != 0)
          {
            clutchEngaged = false;
            if (downShiftLatch == false)
            {
              downShiftLatch = true;
              gearStep = Math.max(1, gearStep - 1);
            }
            braking = true;
            if (speed <= 1048576L)
            {
              reverseDrive = true;
            }
          }
          else
          {
            downShiftLatch = false;
            braking = false;
            reverseDrive = false;
          }

          // Bit 0x1000 puts the clutch back in, which lets the gear follow speed again.
          if ((input & 0x1000) != 0)
          {
            clutchEngaged = true;
            if (upShiftLatch == false)
            {
              upShiftLatch = true;
            }
          }
          else
          {
            upShiftLatch = false;
          }

          // While the clutch is out, gearStep stays where the down-shift left it and caps speed
          // through computeSpeedLimit.
          if (clutchEngaged)
          {
            // Worked: with six gears, 25.0 of a 50.0 top speed gives 6 × 25.0 / 50.0 = 3, plus 1
            // gives gear 4. Full speed gives 7 and is clamped to 6; reverse speed gives gear 1.
            gearStep = (int)(gearCount * speed / topSpeed) + 1;
            gearStep = Math.max(gearStep, 1);
            gearStep = Math.min(gearStep, gearCount);
          }
        }
        else
        {
          if ((input & 0x2000) != 0)
          {
            braking = true;
            if (speed <= 1048576L)
            {
              reverseDrive = true;
            }
          }
          else
          {
            braking = false;
            reverseDrive = false;
          }

          gearStep = (int)(gearCount * speed / topSpeed) + 1;
          gearStep = Math.max(gearStep, 1);
          gearStep = Math.min(gearStep, gearCount);
        }

        long[] torque = torqueTable;

        // Bits 0x4000 and 0x8000 steer in opposite directions; holding either grows slipAmount,
        // which walks further up the torque table.
        if ((input & 0x4000) != 0)
        {
          slipAmount += frameDelta;
          steerAngle = torque[computeStep(torque)];
        }
        else if ((input & 0x8000) != 0)
        {
          slipAmount += frameDelta;
          steerAngle = -torque[computeStep(torque)];
        }
        else
        {
          // Released steering decays slipAmount at tyreGrip per unit time while keeping the
          // previous side. Worked: a grip of 2.0 over 0.05 removes 0.1.
          slipAmount -= (frameDelta * tyreGrip) >> 20;
          slipAmount = Math.max(slipAmount, 0);

          if (slipAmount == 0)
          {
            steerAngle = 0;
          }
          else
          {
            if (steerAngle > 0)
            {
              steerAngle = torque[computeStep(torque)];
            }
            else
            {
              steerAngle = -torque[computeStep(torque)];
            }
          }
        }
      }

      applyPhysics(frameDelta);

      updateTrackState();

      boolean outside = false;

      // The outside corners are on the car's right when its offset and facing agree, and on the
      // left otherwise.
      if ((lateralOffset > 0 &&
        !reversing) ||
        (lateralOffset < 0 &&
          reversing))
      {
        outside = true;
      }
      if (outside)
      {
        rearCorner.set(
          ((bodyWidth / 2) / 20),
          -((bodyHeight) / 20));
        frontCorner.set(
          ((bodyWidth / 2) / 20),
          ((bodyLength) / 20));
      }
      else
      {
        rearCorner.set(
          -((bodyWidth / 2) / 20),
          -((bodyHeight) / 20));
        frontCorner.set(
          -((bodyWidth / 2) / 20),
          ((bodyLength) / 20));
      }

      // Rotates the corners by the car-to-track angle, using the cosine and sine from updatePose.
      rearCorner.rotate(axisSpeed, slipSpeed);
      frontCorner.rotate(axisSpeed, slipSpeed);

      long leftRatio;
      long rightRatio;

      // Each corner's lateral distance from the centre line is the car's offset plus that corner's
      // rotated sideways part.
      long leftX = lateralOffset / 20;
      long rightX = lateralOffset / 20;

      leftX += rearCorner.x;
      rightX += frontCorner.x;

      // Keep both corners inside the barriers.
      boolean limitLeft = false;
      long leftLimit = (track.roadWidth / 2 + track.sideWidth);
      // Ratio of barrier limit to corner offset; below 1.0 means that corner is past the barrier.
      // A corner exactly on the centre line (offset 0) is taken as one unit off it.
      leftRatio = (leftLimit * 1048576L) / Math.max(1L, Math.abs(leftX));
      rightRatio = (leftLimit * 1048576L) / Math.max(1L, Math.abs(rightX));
      // Worked: a limit of 10.0 and a corner at 12.5 give a ratio of 0.8 and a clip of -12.5 × 0.2
      // = -2.5. Equal ratios leave the clip at zero and nothing happens.
      long clipFactor = 0;

      if (leftRatio < rightRatio)
      {
        if (leftRatio < 1048576L)
        {
          clipFactor = -leftX * (1048576L - leftRatio) >> 20;
          limitLeft = true;
        }
      }

      if (rightRatio < leftRatio)
      {
        if (rightRatio < 1048576L)
        {
          clipFactor = -rightX * (1048576L - rightRatio) >> 20;
          limitLeft = false;
        }
      }

      // The correction moves the car by clipFactor along the track direction and brakes against
      // that vector.
      if (clipFactor != 0)
      {
        collided = true;

        tmpDelta.copyFrom(wheelAxis);
        tmpDelta.scale(clipFactor);
        position.x += tmpDelta.x;
        position.z -= tmpDelta.y;
        applyBrake(tmpDelta, 128);

        // When the rear corner triggered the clip, the heading turns by an amount growing with
        // |speed|, with its sign opposite to the lateral offset.
        if (limitLeft)
        {
          long steer = Math.abs(speed) / 75;
          steer = (steer * 146408L) >> 20;
          if (lateralOffset > 0)
          {
            steer = -steer;
          }
          heading += steer;
        }

        syncWheelPhysics();

        // f is one sixth. The Engine's direction is set to the travel direction moved one sixth of
        // the way toward the heading.
        long f = 174762L;
        tmpBrake.copyFrom(engine.getHeading());
        tmpBrake.subtract(engine.getTravelDir());
        tmpBrake.scale(f);
        tmpBrake.add(engine.getTravelDir());

        engine.applyVec(tmpBrake);
      }

      // Mode 0 always registers its box, whether or not a clip happened.
      submitBounds();
      break;
    }
    // AI step. State 0 steers toward a look-ahead point shifted to the section's lane offset and
    // away from a rival about to be caught. State 1 reverses while steering against the track
    // angle. Each state switches to the other when updateShiftTimer reports little movement.
    case 1:
    {
      long frameDelta = deltaTime;

      if (crashed)
      {
        braking = true;
        reverseDrive = false;
      }
      else
      {
        switch (turnCounter)
        {
        case 0:
          if (updateShiftTimer(frameDelta))
          {
            turnCounter = 1;
            break;
          }

          // The look-ahead is 12.0 plus the distance covered this step, scaled ×20 to trackPos
          // units.
          lookAheadPos = trackPos + (12582912L + ((speed * frameDelta) >> 20)) * 20;
          laneTarget = laneOffsetAt(lookAheadPos);

          if (rival != null)
          {
            // Move aside when about to catch up with the rival.
            long distance = (rival.trackPos - trackPos + track.totalLength) % track.totalLength;
            // Closing speed is multiplied by 20 to match trackPos scale. Equal speeds keep the
            // very large default, so no avoidance is triggered.
            long denominator = (speed - rival.speed) * 20;
            long predicted = 2251799812636672L;
            if (denominator != 0)
            {
              // Worked: 40.0 ahead closing at 10.0 (200.0 scaled) gives 0.2, so weight is 1 - 0.2
              // / 3.0 ≈ 0.93.
              predicted = (distance << 20) / denominator;
            }
            if (predicted >= 0)
            {
              if (predicted <= 3145728L)
              {
                long weight = 1048576L - (predicted << 20) / 3145728L;
                if (weight <= 2251799812636672L)
                {
                  // weight 0..1.0 maps to -1647099..1647099, and (sin + 1) / 2 turns that into a
                  // smooth factor on the combined widths.
                  long c = ((weight * 3294198L) >> 20) - 1647099L;
                  c = (FixedMath.sin(c) + 1048576L) >> 1;

                  long widthSum = (bodyWidth + rival.bodyWidth) * c >> 20;
                  long brevity = 0;
                  long diff = laneTarget - rival.lateralOffset;
                  // A rival in the outer third on the positive side pushes the target to at least
                  // widthSum below it, and one on the negative side pushes it above. In the
                  // middle, the side is chosen by comparing the rival with the lane line at its
                  // own position.
                  if (rival.lateralOffset > track.roadWidth / 2 * 20 / 3)
                  {
                    if (diff > -widthSum)
                    {
                      brevity = -widthSum - diff;
                    }
                  }
                  else if (rival.lateralOffset < -track.roadWidth / 2 * 20 / 3)
                  {
                    if (diff < widthSum)
                    {
                      brevity = widthSum - diff;
                    }
                  }
                  else
                  {
                    long trackOffset = laneOffsetAt(rival.trackPos);
                    if (rival.lateralOffset > trackOffset)
                    {
                      if (diff > -widthSum)
                      {
                        brevity = -widthSum - diff;
                      }
                    }
                    else
                    {
                      if (diff < widthSum)
                      {
                        brevity = widthSum - diff;
                      }
                    }
                  }
                  brevity = (brevity * weight) >> 20;

                  // The shift is scaled by 1 - 4 × dt. Worked: a step of 0.05 keeps 0.8 of it, and
                  // steps of 0.25 or more apply none.
                  laneTarget += (brevity * Math.max(0L, 1048576L - (frameDelta << 2))) >> 20;
                }
              }
            }
          }
          // The target point is the track position at the look-ahead, moved sideways by laneTarget
          // along the perpendicular of the track direction.
          tmpCollisionVec.copyFrom(wheelAxis.perpendicular());
          tmpCollisionVec.scale(-laneTarget);
          collisionPosition.set(
            track.positionAt(lookAheadPos, segment));
          collisionPosition.x += tmpCollisionVec.x;
          collisionPosition.z += tmpCollisionVec.y;
          tmpDirection.set(right.x, right.z);
          tmpRelative.set(collisionPosition.x, collisionPosition.z);
          tmpRelative.x -= location.x;
          tmpRelative.y -= location.z;
          tmpRelative.normalize();

          // Steering magnitude comes from the acos of the dot with the car's right vector, its
          // sign from the cross, and the result is clamped to ±10.0.
          long side = tmpDirection.cross(tmpRelative);
          long angle = tmpDirection.dot(tmpRelative);
          angle = FixedMath.acos(angle);
          if (side < 0)
          {
            angle = -angle;
          }

          steerAngle = (angle * 60078991L) >> 20;

          steerAngle = Math.min(steerAngle, 10485760L);
          steerAngle = Math.max(steerAngle, -10485760L);

          braking = false;
          reverseDrive = false;
          break;

        case 1:
          if (updateShiftTimer(frameDelta))
          {
            turnCounter = 0;
            break;
          }

          steerAngle = -trackAngle;
          steerAngle = Math.min(steerAngle, 10485760L);
          steerAngle = Math.max(steerAngle, -10485760L);

          // Reversing stops once either the offset or the track angle is under 20.0.
          if (Math.abs(lateralOffset) < 20971520L ||
            Math.abs(trackAngle) < 20971520L)
          {
            turnCounter = 0;
          }

          braking = false;
          reverseDrive = true;
          break;

        default:
          break;
        }
      }

      applyPhysics(frameDelta);

      updateTrackState();

      long f = 1024;
      // This limit stays at world scale because lateralOffset is compared unscaled here, unlike in
      // mode 0.
      long leftLimit = (track.roadWidth / 2 + track.sideWidth) * 20;
      if (Math.abs(lateralOffset) > leftLimit)
      {
        collided = true;
        if (lateralOffset > 0)
        {
          lateralOffset = leftLimit;
        }
        else
        {
          lateralOffset = -leftLimit;
        }

        // The car is snapped to the barrier line, with the track point scaled back to car space
        // and x and z swapped, and then slowed with drag of 1024 per unit time.
        Vector3 p = track.offsetPoint(trackPos, -(lateralOffset), segment);

        position.x = p.z / 20;
        position.z = p.x / 20;

        syncWheelPhysics();

        engine.addDrag(f * frameDelta);
      }

      submitBounds();
      break;
    }
    default:
      break;
    }
  }

  /**
   * Clamps the index to 0..5 and picks 50% to 100%. Worked: index 2 gives 70%, which is 734003.
   */
  public final void setTopSpeedIndex(int value)
  {
    int index = value;
    if (index < 0)
    {
      index = 0;
    }
    if (index > topSpeedPercents.length - 1)
    {
      index = topSpeedPercents.length - 1;
    }
    topSpeedScale = (1048576L * topSpeedPercents[index]) / 100;
  }

  /**
   * Clamps the level to 0..5 and maps it to 0..1.0 in steps of 0.2. Worked: level 3 gives 629145.
   */
  public final void setDamping(int value)
  {
    int level = value;
    if (level < 0)
    {
      level = 0;
    }
    if (level > 5)
    {
      level = 5;
    }
    damping = (1048576L * level) / 5;
  }

  /**
   * Returns the AI's lane offset at a track distance. It finds the section there, takes its
   * progress from the previous section's start, eases between the two section offsets through a
   * sine, and scales the result by damping. The two section starts must differ, because their gap
   * is the divisor.
   */
  private long laneOffsetAt(long position)
  {
    int idx = findIndex(position, searchHint);
    long laneOffset = segmentStart(idx);
    long d1 = segmentWidth(idx);

    // Index 0 wraps to the last section, so the blend across the start line uses the final entry.
    idx--;
    if (idx < 0)
    {
      idx = track.sectionStarts.length - 1;
    }

    long d2 = segmentStart(idx);
    long d3 = segmentWidth(idx);
    // Adding totalLength before the modulus keeps progress positive across the start line.
    long progress = ((position - d2 + track.totalLength) % track.totalLength) << 20;
    progress = progress / ((laneOffset - d2 + track.totalLength) % track.totalLength);
    progress = (progress * 3294198L) >> 20;

    // Smooth blend between the previous and the current section offset.
    long trackWidth = FixedMath.sin(progress + -1647099L);
    // Worked: halfway progress makes the sine argument 1647099 - 1647099 = 0, so the blend is 0.5
    // and the offset is the midpoint of d3 and d1.
    trackWidth = (trackWidth + 1048576L) >> 1;
    trackWidth = d3 + ((d1 - d3) * trackWidth >> 20);

    // A damping of 0 pins the AI to the centre line.
    progress = trackWidth * damping >> 20;
    return progress;
  }

  // Reports true when the car has barely moved during the last check interval.
  private boolean updateShiftTimer(long dt)
  {
    // While physics is off, the reference point follows collisionPosition and the timer stays at
    // zero, so the check never fires.
    if (Car.physicsEnabled == false)
    {
      savedPos.set(collisionPosition);
      shiftTime = 0;
      return false;
    }

    boolean yes = false;
    shiftTime += dt;
    // Every 10.0 of accumulated time it compares collisionPosition with the saved copy; a squared
    // distance under 400.0 returns true. It then resets the copy and the timer.
    if (shiftTime >= 10485760L)
    {
      long dx = savedPos.distanceSq(collisionPosition);
      if (dx < 400L << 20)
      {
        yes = true;
      }
      savedPos.set(collisionPosition);
      shiftTime = 0;
    }
    return yes;
  }

  /**
   * Detaches the body, wheels, shadow and taillights from the renderer; meshes never created are
   * skipped.
   */
  public final void removeModels()
  {
    for (int i = 0; i < models.length; i++)
    {
      renderer.removeMesh(models[i]);
    }

    if (shadow != null)
    {
      renderer.removeMesh(shadow);
    }
    if (leftTaillight != null)
    {
      renderer.removeMesh(leftTaillight);
    }
    if (rightTaillight != null)
    {
      renderer.removeMesh(rightTaillight);
    }
  }
}
