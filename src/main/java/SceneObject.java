import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene graph node representing a renderable object in the 3D world.
 * <p>
 * Holds a growable set of {@link AnimatedMesh} parts, a world position
 * and an optional image, and delegates its draw call to the current
 * {@link Renderer} engine.
 */
public final class SceneObject {

    public static long frameTime;

    /** Number of occupied slots in {@link #slots}. */
    private int count;

    /** Current rendering engine. */
    public static Renderer engine = new SceneRenderer();

    public static int polyCount = 0;

    public static int drawCount = 0;

    public static int cullCount = 0;

    /** Set from the "onanimate" option. */
    public static boolean optimizeAnimate = false;

    /** Set from the "oncarlt" option. */
    public static boolean optimizeCarLight = false;

    /** Set from the "oncarShd" option. */
    public static boolean optimizeCarShadow = false;

    /** Set from the "oncarTypt" option. */
    public static boolean optimizeCarType = false;

    /** Set from the "onblackcar" option. */
    public static boolean optimizeBlackCar = false;

    /** Set from the "ondirt" option. */
    public static boolean optimizeDirt = false;

    /** Set from the "onsand" option. */
    public static boolean optimizeSand = false;

    /** Set from the "onsnow" option. */
    public static boolean optimizeSnow = false;

    /** Set from the "onfog" option. */
    public static boolean optimizeFog = false;

    /** Names listed under "billboard". */
    public static String[] billboardNames = null;

    /** Names listed under "transparent". */
    public static String[] transparentNames = null;

    /** Names listed under "tops". */
    public static String[] topNames = null;

    /** Shadow direction, set through {@link #setShadowLight(int, int, int)}. */
    public static int shadowLightX = 1000;
    public static int shadowLightY = -2000;
    public static int shadowLightZ = 1000;

    public int skyOffsetY;

    /** Associated mesh part. */
    public AnimatedMesh partModel;

    /** Image loaded for {@link #imageName}. */
    public Image image;

    public int skyScrollPercent;

    /** Background colour, -1 by default (the colour buffer is not cleared). */
    public int backgroundColor;

    /** Lowest occupied slot index. */
    public int lowIndex;

    /** Highest occupied slot index. */
    public int highIndex;

    /** Next free slot index for scanning. */
    private int nextFree;

    /** Registered parts, indexed by their slot. */
    public AnimatedMesh[] slots = new AnimatedMesh[32];

    /** World transform. */
    public MotionController position = new MotionController(0L, 0L, 1048576000L);

    /** Texture image name, or null if no texture. */
    public String imageName;

    /**
     * Creates a new scene object with default state.
     */
    public SceneObject() {
        image = null;
        imageName = null;
        backgroundColor = -1;
    }

    /**
     * Resets this scene object to its default state.
     */
    public final void reset() {
        partModel = null;
        image = null;
        imageName = null;
    }

    /**
     * Loads the optimization configuration from {@link ResourceLoader#loadResource(String)}.
     * <p>
     * Parses boolean flags and arrays of part names from the embedded
     * resource file.
     */
    public static void loadOptimizeConfig() {
        BinaryPropertyTable props = new BinaryPropertyTable(
            ResourceLoader.loadResource("/optimize.cfg"));
        // Each flag is on only when its value is exactly 1; any other value leaves it off.
        optimizeAnimate = props.getInt("onanimate") == 1;
        // onblur and onhalo are read, but their values are thrown away.
        props.getInt("onblur");
        props.getInt("onhalo");
        optimizeCarLight = props.getInt("oncarlt") == 1;
        optimizeCarType = props.getInt("oncarTypt") == 1;
        optimizeCarShadow = props.getInt("oncarShd") == 1;
        optimizeFog = props.getInt("onfog") == 1;
        optimizeDirt = props.getInt("ondirt") == 1;
        optimizeSand = props.getInt("onsand") == 1;
        optimizeSnow = props.getInt("onsnow") == 1;
        optimizeBlackCar = props.getInt("onblackcar") == 1;
        billboardNames = props.getStringArray("billboard");
        transparentNames = props.getStringArray("transparent");
        topNames = props.getStringArray("tops");
    }

    /**
     * Sets the direction the car shadows are cast along.
     *
     * @param x      x of the direction
     * @param y      y of the direction
     * @param z      z of the direction
     */
    public static void setShadowLight(int x, int y, int z) {
        shadowLightX = x;
        shadowLightY = y;
        shadowLightZ = z;
    }

    /**
     * Sets the renderer's field of view.
     *
     * @param fieldOfView the new field of view
     */
    public static void setFieldOfView(long fieldOfView) {
        engine.setFieldOfView(fieldOfView);
    }

    /**
     * Computes the bounding sphere radius from an array of vertex coordinates.
     *
     * @param coords flat array of (x, y, z) shorts
     * @return bounding radius in fixed-point units
     */
    public static long computeRadius(short[] coords) {
        long bestSq = 0;
        for (int i = 0; i < coords.length; i += 3) {
            long cx = coords[i], cy = coords[i + 1], cz = coords[i + 2];
            long sq = cx * cx + cy * cy + cz * cz;
            if (sq > bestSq) {
                bestSq = sq;
            }
        }
        // Squared lengths are compared so only one square root is taken. The result is shifted
        // left 20 bits into fixed point; for a farthest vertex (3,4,0) it returns 5 << 20.
        return FixedMath.sqrt(bestSq) << 20;
    }

    /**
     * Renders this scene object using the current engine.
     *
     * @param g graphics context
     */
    public final void draw(Graphics g) {
        try {
            // Any exception from the engine is printed and swallowed, so one failed object does
            // not stop the frame.
            engine.render(g, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a part to this scene object.
     *
     * @param part the mesh part to add
     */
    public final void addMesh(AnimatedMesh part) {
        // A non-negative lastSequence means the part already sits in a slot, so adding it twice
        // does nothing.
        if (part.lastSequence >= 0) {
            return;
        }
        // Auto-grow array if full.
        if (count == slots.length) {
            // The array doubles when full, for example 32 to 64, so the scan below always finds a
            // free slot.
            AnimatedMesh[] newSlots = new AnimatedMesh[slots.length << 1];
            System.arraycopy(slots, 0, newSlots, 0, slots.length);
            slots = newSlots;
        }
        // The scan starts at nextFree, which removeMesh moves back to the lowest freed slot, so
        // gaps are filled before the array grows.
        for (int i = nextFree; i < slots.length; i++) {
            if (slots[i] == null) {
                part.lastSequence = i;
                slots[i] = part;
                count++;
                nextFree = i + 1;
                // Only one of highIndex and lowIndex changes per add.
                if (i > highIndex) {
                    highIndex = i;
                } else if (i < lowIndex) {
                    lowIndex = i;
                }
                return;
            }
        }
    }

    /**
     * Removes a part from this scene object.
     *
     * @param part the part to remove
     */
    public final void removeMesh(AnimatedMesh part) {
        if (part.lastSequence < 0) {
            return;
        }
        slots[part.lastSequence] = null;
        // Only an edge slot moves its bound by one step. It does not skip past empty slots, so
        // after removals the range may still cover empty slots.
        if (part.lastSequence == highIndex) {
            highIndex--;
        } else if (part.lastSequence == lowIndex) {
            lowIndex++;
        }
        if (part.lastSequence < nextFree) {
            nextFree = part.lastSequence;
        }
        count--;
        part.lastSequence = -1;
    }

    /**
     * Removes all parts from this scene object.
     */
    public final void clear() {
        for (int i = 0; i < slots.length; i++) {
            // Each stored part is marked as placed nowhere, so it can be added again.
            if (slots[i] != null) {
                slots[i].lastSequence = -1;
            }
            slots[i] = null;
        }
        nextFree = lowIndex = highIndex = count = 0;
    }

    /**
     * Sets the texture image for this scene object.
     *
     * @param name the image resource name
     */
    public final void setImage(String name) {
        try {
            if (name == null) {
                image = null;
                imageName = null;
                return;
            }
            // The image is reloaded only when the name changes, so setting the same name again
            // costs nothing.
            if (imageName == null) {
                image = ResourceLoader.loadImage(name, -1);
                imageName = name;
            } else if (!imageName.equals(name)) {
                image = ResourceLoader.loadImage(name, -1);
                imageName = name;
            }
        } catch (Exception e) {
            // Image load failed.
        }
    }

    /** Angle of the last visibility test. */
    private long cachedAngle;

    /** Sine of {@link #cachedAngle}. */
    private long cachedSin;

    /** Cosine of {@link #cachedAngle}. */
    private long cachedCos;

    /** Horizontal scale derived from the cached view width. */
    private long cachedScale;

    /** Tangent derived from the cached view width. */
    private long cachedOffset;

    /** View width used for the cached frustum values. */
    private long lastTime;

    /** Temporary vector pool to avoid allocation in culling. */
    private static Vector2 scratch = new Vector2();

    /**
     * Tests if this object is visible within the camera frustum.
     *
     * @param radius  bounding radius
     * @param scaleX  first planar coordinate of the tested point
     * @param scaleZ  second planar coordinate of the tested point
     * @return true if potentially visible
     */
    public final boolean isVisible(long radius, long scaleX, long scaleZ) {
        // A radius of zero or less skips the test and counts as visible.
        if (radius <= 0) {
            return true;
        }
        // The fixed 1647099 offset is added to the object's angle before negating, and sin and cos
        // are recomputed only when that value changes.
        long neg = -(position.heading + 1647099L);
        if (cachedAngle != neg) {
            cachedAngle = neg;
            cachedSin = FixedMath.sin(neg);
            cachedCos = FixedMath.cos(neg);
        }

        // Rotate local position into view space.
        scratch.set(scaleX, scaleZ);
        scratch.rotate(cachedCos, cachedSin);
        long vy = scratch.y;

        // Depth cull: reject when the rotated depth exceeds the radius.
        if (vy > radius) {
            return false;
        }

        // Horizontal FOV cull.
        long fov = engine.getViewWidth();
        if (lastTime != fov) {
            lastTime = fov;
            // Half the view width is scaled by 18301/2^20 to give the angle used here; the secant
            // and tangent are cached until the width changes.
            long half = fov / 2 * 18301 >> 20;
            // 2^40 divided by a 20-bit cosine gives 1/cos, also with 20 fractional bits.
            cachedScale = 1099511627776L / FixedMath.cos(half);
            cachedOffset = FixedMath.tan(half);
        }
        long s = cachedScale;
        long tan = cachedOffset;
        // The allowed sideways distance grows with depth through the tangent, plus the radius
        // widened by the secant so a sphere that touches the edge is kept.
        long maxX = (-vy * tan >> 20) + (radius * s >> 20);
        return Math.abs(scratch.x) <= maxX;
    }
}
