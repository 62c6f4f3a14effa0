/**
 * Simulates a car in the plane with 1 << 20 fixed-point vectors, keeping the body heading (facing)
 * apart from the direction of motion (travelDir) so the car can slide. Each step method snapshots
 * position and facing, turns facing by the steer input within a slip angle that grows with speed,
 * turns travelDir by a steerCurve amount and charges speed for that turn, adds the acceleration
 * input to speed and moves the position. clampYaw then derives yawRate from the remaining slip.
 * The drive methods later report how a point offset on the body moved, using the pre-step
 * snapshot.
 */
public final class Engine {
   /**
    * 0 after stop, 1 from update and updateCoastSteer, 2 from startCoast, 4 from updateBrake.
    */
   public int state = 0;

   private Vector2 facing = new Vector2(0, 0x100000);
   private Vector2 prevFacing = new Vector2(0, 0x100000);
   private Vector2 posVec = new Vector2();
   private Vector2 prevPos = new Vector2();
   /**
    * Direction the position actually moves in; its angle to facing is the slip.
    */
   private Vector2 travelDir = new Vector2(0, 0x100000);

   private long speed;
   private long yawRate;
   private long wheelBase;
   private long tread;
   private int pivot;

   /**
    * Scratch vectors shared by every Engine.
    */
   private static Vector2 tmpA = new Vector2();
   private static Vector2 tmpB = new Vector2();
   private static Vector2 tmpC = new Vector2();
   private static Vector2 tmpD = new Vector2();
   private static Vector2 tmpE = new Vector2();

   /**
    * Slip limit per unit of speed; slipLimitScaled multiplies it by |speed|, so a stopped car
    * allows no slip angle.
    */
   private long slipLimit = 0x100000;
   /**
    * Indexed by steerAccum in steps of 0.1, capped at the last entry.
    */
   private long[] steerCurve = {40L << 20, 50L << 20, 60L << 20, 70L << 20, 80L << 20};
   /**
    * Signed time spent turning travelDir one way; resets to 0 when that direction changes or the
    * angle is 0.
    */
   private long steerAccum;
   private long steerDeadzone = 0xA00000;
   private long counterSteer = 0x2300000;

   private static Vector2 tmpF = new Vector2();
   private static Vector2 tmpG = new Vector2();

   public final Vector2 getHeading() {
      return this.facing;
   }

   public final void setPosition(long x, long y) {
      // prevPos follows, so a computeDrive before the next step sees no displacement from the
      // jump.
      this.posVec.set(x, y);
      this.prevPos.copyFrom(this.posVec);
   }

   public final void setDirection(long x, long y) {
      this.facing.set(x, y);
      this.facing.normalize();
      this.prevFacing.copyFrom(this.facing);
   }

   /**
    * prevPos and prevFacing snapshot position and steering before a step. computeDrive uses posVec
    * minus prevPos as the last step's displacement.
    */
   private void savePosition() {
      this.prevPos.copyFrom(this.posVec);
   }

   private void saveFacing() {
      this.prevFacing.copyFrom(this.facing);
   }

   public final Vector2 getTravelDir() {
      return this.travelDir;
   }

   public final long getSpeed() {
      return this.speed;
   }

   public final void stop() {
      this.state = 0;
      this.speed = 0;
   }

   public final void setSpeed(long speed) {
      this.speed = speed;
   }

   public final long getYawRate() {
      return this.yawRate;
   }

   private void clampYaw() {
      // The cross product grows with the slip, so yawRate is 0 when travelDir and facing agree or
      // speed is 0, and stays within ±58254 however fast the slide.
      this.yawRate = -this.travelDir.cross(this.facing);
      this.yawRate = (this.yawRate * this.speed >> 20) * 5825L >> 20;
      this.yawRate = Math.min(this.yawRate, 58254L);
      this.yawRate = Math.max(this.yawRate, -58254L);
   }

   public final long getWheelBase() {
      return this.wheelBase;
   }

   public Engine(long wheelBase, long tread) {
      this.wheelBase = wheelBase;
      this.tread = tread;
   }

   public final int getPivot() {
      return this.pivot;
   }

   /**
    * n picks the longitudinal term: 3 pushes along the directions by wheelBase/2, 1 by -wheelBase/2, and any
    * other value leaves the unscaled copies. The result is the static tmpE, shared by all engines
    * and overwritten by the next call.
    */
   private Vector2 computeDrive(int n) {
      tmpA.copyFrom(this.facing);
      tmpB.copyFrom(this.prevFacing);
      if (n == 3) {
         tmpA.scale(this.wheelBase >> 1);
         tmpB.scale(this.wheelBase >> 1);
      } else if (n == 1) {
         tmpA.scale(-this.wheelBase >> 1);
         tmpB.scale(-this.wheelBase >> 1);
      }

      tmpC.copyFrom(this.facing.perpendicular());
      tmpD.copyFrom(this.prevFacing.perpendicular());
      tmpC.scale(this.tread >> 1);
      tmpD.scale(this.tread >> 1);
      // The sign of the turn since the snapshot times speed picks which side the tread/2 offset
      // lies on.
      if (this.prevFacing.cross(this.facing) * this.speed > 0L) {
         tmpA.subtract(tmpC);
         tmpB.subtract(tmpD);
      } else {
         tmpA.add(tmpC);
         tmpB.add(tmpD);
      }

      // Step displacement plus offset at the new facing minus offset at the old facing: the
      // movement of a point fixed to the body at that offset.
      tmpE.copyFrom(this.posVec);
      tmpE.subtract(this.prevPos);
      tmpE.add(tmpA);
      tmpE.subtract(tmpB);
      return tmpE;
   }

   // Signed angle between two directions, wrapped into (-pi, pi] before scaling
   private static long angleDiff(Vector2 first, Vector2 second) {
      long diff;
      if ((diff = FixedMath.atan2(-first.y, first.x) - FixedMath.atan2(-second.y, second.x)) > 3294198L) {
         diff -= 6588396L;
      }

      if (diff < -3294198L) {
         diff += 6588396L;
      }

      long result;
      result = (diff * 60078991L >> 20);
      return result;
   }

   public final void update(long yaw, long drive, long dt) {
      this.state = 1;
      this.savePosition();
      this.saveFacing();
      // Reversing mirrors the steer input.
      if (this.speed < 0L) {
         drive = -drive;
      }

      long scaled = scale(drive, dt);
      long raw = angleDiff(this.facing, this.travelDir);
      // clampSteer turns facing first; applyCounterSteer then moves travelDir using the clamped
      // angle, and only after that do speed and position change.
      long clamped = this.clampSteer(scaled, raw);
      this.applyCounterSteer(scaled, dt, clamped);
      this.addYaw(yaw, dt);
      this.advance(dt);
      this.clampYaw();
   }

   private static long scale(long a, long b) {
      return a * b >> 20;
   }

   public final void setSlipLimit(long v) {
      this.slipLimit = v;
   }

   private long slipLimitScaled() {
      long lim;
      lim = (this.slipLimit * Math.abs(this.speed) >> 20);
      return lim;
   }

   /**
    * Beyond ±limit, input that widens the angle is dropped and input that narrows it may reach the
    * opposite limit; inside, the sum is clamped. Example: limit 10, val 4, value 8 gives 10, so
    * facing turns by 6.
    */
   private long clampSteer(long value, long val) {
      long limit = this.slipLimitScaled();
      long result;
      if (val > limit) {
         if (value < 0L) {
            result = Math.max(val + value, -limit);
         } else {
            result = val;
         }
      } else if (val < -limit) {
         if (value > 0L) {
            result = Math.min(val + value, limit);
         } else {
            result = val;
         }
      } else {
         long sum = val + value;
         result = sum < -limit ? -limit : (sum > limit ? limit : sum);
      }

      this.facing.rotate(result - val);
      this.facing.normalize();
      return result;
   }

   public final void setSteerCurve(long[] arr) {
      // The array must not be empty, because steerCurveLookup always reads an entry.
      if (arr != null) {
         this.steerCurve = arr;
      }
   }

   public final void setSteerDeadzone(long v) {
      this.steerDeadzone = v;
   }

   public final void setCounterSteer(long v) {
      this.counterSteer = v;
   }

   private long steerCurveLookup(long value) {
      // Example: |steerAccum| 0.25 gives index 2, so the default curve multiplies value by 60.0.
      int index = (int)(Math.abs(this.steerAccum) * 10L >> 20);
      long result = this.steerCurve[index] * value >> 20;
      return result;
   }

   private long applyCounterSteer(long mag, long dt, long steer) {
      long limit = this.slipLimitScaled();
      long neg = -steer;
      long limitedTarget;
      if (neg > 0L) {
         if (this.steerAccum < 0L) {
            this.steerAccum = 0L;
         }

         this.steerAccum += dt;
         // Largest accumulator whose index stays in range: with 5 entries it is 524287, and 524287
         // * 10 >> 20 is 4.
         long maxSteer = (long)this.steerCurve.length * 1048576L / 10L - 1L;
         this.steerAccum = Math.min(this.steerAccum, maxSteer);
         long tmp;
         // Moves the target toward 0 by the curve amount, never past 0.
         limitedTarget = Math.max(tmp = neg - this.steerCurveLookup(dt), 0L);
      } else if (neg < 0L) {
         if (this.steerAccum > 0L) {
            this.steerAccum = 0L;
         }

         this.steerAccum -= dt;
         long maxSteer = (long)this.steerCurve.length * 1048576L / 10L - 1L;
         this.steerAccum = Math.max(this.steerAccum, -maxSteer);
         long tmp;
         limitedTarget = Math.min(tmp = neg + this.steerCurveLookup(dt), 0L);
      } else {
         limitedTarget = 0L;
         this.steerAccum = 0L;
      }

      long min;
      // Clamped to ±limit; travelDir then turns by the gap between this and neg.
      long max = Math.max(min = Math.min(limitedTarget, limit), -limit);
      tmpF.copyFrom(this.travelDir);
      this.tmpF.rotate(max - neg);
      this.applyVec(tmpF);
      long corrected = -max;
      // Extra counter-steer applies only beyond steerDeadzone and only
      // when mag is zero or opposes steer.
      if (Math.abs(steer) > this.steerDeadzone) {
         long tmp = this.counterSteer * dt >> 20;
         if (steer > 0L) {
            if (mag <= 0L) {
               corrected = this.clampSteer(tmp, corrected);
            }
         } else if (mag >= 0L) {
            corrected = this.clampSteer(-tmp, corrected);
         }
      }

      return corrected;
   }

   public final void applyVec(Vector2 v) {
      // Normalizes the caller's vector in place. speed is multiplied by |cos| of the turn, so a 90
      // degree turn stops the car and a full reversal keeps speed and its sign.
      v.normalize();
      long abs = Math.abs(this.travelDir.dot(v));
      this.speed = this.speed * abs >> 20;
      this.travelDir.copyFrom(v);
   }

   private void addYaw(long yaw, long dt) {
      // The yaw input acts on speed, not on heading.
      this.speed += yaw * dt >> 20;
   }

   private void advance(long dt) {
      tmpG.copyFrom(this.travelDir);
      long scaled = this.speed * dt >> 20;
      this.tmpG.scale(scaled);
      this.posVec.add(tmpG);
   }

   private long airPitchRate;

   public final long airPitchStep(long val) {
      return this.airPitchRate * val >> 20;
   }

   /**
    * Zero speed yields 0 instead of dividing. wheelBase must be at least 2, or wheelBase / 2 is zero.
    */
   public final void startAirPitch(long n) {
      this.airPitchRate = this.speed != 0L
              ? -(((this.wheelBase * n >> 20) << 20) / this.speed) * 10276044L / (this.wheelBase / 2L)
              : 0L;
   }

   public final void startCoast(long dt) {
      // Moves straight on at current speed; facing and travelDir are untouched.
      this.state = 2;
      this.savePosition();
      this.saveFacing();
      this.advance(dt);
      this.yawRate = 0L;
   }

   public final void updateBrake(long yaw, long drive, long dt) {
      this.state = 4;
      this.savePosition();
      this.saveFacing();
      // Unlike update, reversing flips yaw rather than drive, so a negative yaw slows the car in
      // either direction.
      if (this.speed < 0L) {
         yaw = -yaw;
      }

      long scaled = scale(drive, dt);
      long raw = angleDiff(this.facing, this.travelDir);
      long clamped = this.clampSteer(scaled, raw);
      this.applyCounterSteer(scaled, dt, clamped);
      this.addYaw(yaw, dt);
      this.advance(dt);
      this.clampYaw();
   }

   public final void updateCoastSteer(long yaw, long drive, long dt) {
      this.state = 1;
      this.savePosition();
      this.saveFacing();
      if (this.speed < 0L) {
         drive = -drive;
      }

      // facing turns by drive without dt, and applyVec aligns travelDir with it, so this path has
      // no slip.
      this.facing.rotate(drive);
      this.facing.normalize();
      this.applyVec(this.facing);
      this.addYaw(yaw, dt);
      this.advance(dt);
      this.clampYaw();
   }

   public final void addDrag(long delta) {
      // Deltas under 104857 (0.1) are ignored.
      if (Math.abs(delta) < 104857L) {
         return;
      }

      long step = 9L * delta;
      long decay = FixedMath.sqrt(Math.abs(step) << 20) / 6L;
      // The correction opposes delta; a nonzero speed never crosses zero, while a stopped car
      // takes it whole.
      long result = delta > 0L ? -decay : decay;
      if (this.speed > 0L) {
         this.speed = Math.max(0L, this.speed + result);
      } else if (this.speed < 0L) {
         this.speed = Math.min(0L, this.speed + result);
      } else {
         this.speed += result;
      }
   }

   public final Vector2 autoDrive() {
      // Pivot 1 while |cross| of travelDir and facing times |speed| stays under 10.0 (10485760),
      // otherwise pivot 2.
      this.pivot = Math.abs(this.travelDir.cross(this.facing)) * Math.abs(this.speed) >> 20 < 10485760L ? 1 : 2;
      return computeDrive(this.pivot);
   }

   public final Vector2 sportDrive() {
      this.pivot = 2;
      return computeDrive(this.pivot);
   }

   public final Vector2 brakeDrive() {
      // Mode 3 puts the offset wheelBase/2 along facing.
      this.pivot = 3;
      return computeDrive(this.pivot);
   }
}
