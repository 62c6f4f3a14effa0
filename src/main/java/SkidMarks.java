/**
 * Lays down skid marks as textured quads kept in a ring of 16 meshes per instance. Each
 * addSkidSegment() call takes a center point and heading and ignores the call if the point moved
 * less than minDistance since the last accepted call. If the point moved more than maxDistance, it
 * starts a new mark instead. While a mark is running, every second accepted call builds a quad
 * from the previous and current edge points, swaps it into the scene in place of the mesh in the
 * current slot, and moves on to the next slot. The static vectors and vertex buffer are scratch
 * space shared by every instance.
 */
public final class SkidMarks
{
    /**
     * A slot's old mesh is removed from the scene before the slot is rebuilt, so one instance
     * keeps at most 16 marks in the scene.
     */
    private AnimatedMesh[] skidMarks = new AnimatedMesh[16];
    /**
     * -1 means no mark is running; the next accepted call only records its edges and sets this to
     * 0.
     */
    private int currentMarkIndex = -1;
    
    private ResourceCache texture;
    private short[] markColors = new short[12];
    
    /**
     * Center and edge offsets of the last accepted call; they become the far end of the next quad.
     */
    private Vector3 lastCenter = new Vector3();
    private Vector2 prevLeftEdge = new Vector2();
    private Vector2 prevRightEdge = new Vector2();
    
    // Quantity : 1M = 1m
    private static long maxDistance = 100 << 20;
    private static long minDistance = 20 << 20;
    /**
     * The squares are shifted right by 20 to stay in the same 20-bit fixed-point scale, for
     * example (100<<20) squared then >>20 gives 10000<<20, the square of 100 units.
     */
    private static long maxDistanceSq = (maxDistance * maxDistance) >> 20;
    private static long minDistanceSq = (minDistance * minDistance) >> 20;

    /**
     * Scratch vectors shared by every instance; offset also carries the center's movement from the
     * distance check into the quad build in the same call.
     */
    private static Vector2 offset = new Vector2();
    private static Vector2 halfWidth = new Vector2();
    private static Vector2 leftEdge = new Vector2();
    private static Vector2 rightEdge = new Vector2();
    
    private static Vector2 quadLeftNear = new Vector2();
    private static Vector2 quadRightNear = new Vector2();
    private static Vector2 quadLeftFar = new Vector2();
    private static Vector2 quadRightFar = new Vector2();
    /**
     * Six vertices of three shorts each, making two triangles.
     */
    private static short[] quadVertices = new short[18];
    
    /**
     * Counts calls made while a mark is running and is never reset; its low bit decides whether a
     * quad is built and whether the slot advances.
     */
    private int segmentCounter;

    public SkidMarks(String file, int r, int g, int b, int a)
    {
        currentMarkIndex = -1;
        
        // Load skidmark texture
        texture = ResourceCache.get(file);

        // Create colors
        
        markColors[0] = 0xFF;
        markColors[1] = 0xFF;
        markColors[2] = 0xFF;
        
        markColors[3] = 0xE0;
        markColors[4] = 0xE0;
        markColors[5] = 0xE0;

        markColors[6] = 0xFF;
        markColors[7] = 0xFF;
        markColors[8] = 0xE0;

        markColors[9] = 0xE0;
        markColors[10] = 0xE0;
        markColors[11] = 0xFF;
    }

    public final void addSkidSegment(Vector3 center, Vector3 dir, long width, SceneObject scene) 
    {   
        if(currentMarkIndex >= 0)
        {
            // Check distance to previous skid segment
            offset.set(
                center.x - lastCenter.x,
                center.z - lastCenter.z);
            
            // Squared lengths are compared with the squared thresholds, so no square root is
            // needed. A call below minDistance returns before changing anything, so the next call
            // still measures from the same last center.
            long dSq = (offset).lengthSquared();
            // old segment very close?
            if(dSq < minDistanceSq)
                return;
            
            // too far away to complete skid mark?
            if(dSq > maxDistanceSq)
                currentMarkIndex = -1;
        }
        
        // Create edge central axis
        halfWidth.set(dir.x, dir.z);
        halfWidth.scale(width / 2);
        halfWidth.copyFrom(halfWidth.perpendicular());
        
        // The two edges are opposite offsets from the center: left is +halfWidth and right is
        // -halfWidth, taken from the perpendicular of the x and z heading scaled by width/2.
        leftEdge.copyFrom(halfWidth);
        
        rightEdge.copyFrom(halfWidth);
        rightEdge.negate();

        if (currentMarkIndex >= 0)
        {
            // only every second segment creates a quad
            if((++segmentCounter & 1) == 1)
            {
                quadLeftNear.copyFrom(leftEdge);
                quadRightNear.copyFrom(rightEdge);
                
                // prevLeftEdge is relative to lastCenter; subtracting offset, which is center
                // minus lastCenter, makes it relative to the new center, matching the mesh
                // transform set to center below.
                quadLeftFar.copyFrom(prevLeftEdge);
                quadLeftFar.subtract(offset);
                
                quadRightFar.copyFrom(prevRightEdge);
                quadRightFar.subtract(offset);
            
                // Create quad as two triangles
                quadVertices[0] = (short)(quadRightFar.x >> 20);
                // Fixed-point x and z are shifted down by 20 into whole units, and y is a constant
                // 5. The triangles are (right far, right near, left near) and (right far, left
                // near, left far).
                quadVertices[1] = 5;
                quadVertices[2] = (short)(quadRightFar.y >> 20);
                
                quadVertices[3] = (short)(quadRightNear.x >> 20);
                quadVertices[4] = 5;
                quadVertices[5] = (short)(quadRightNear.y >> 20);
                
                quadVertices[6] = (short)(quadLeftNear.x >> 20);
                quadVertices[7] = 5;
                quadVertices[8] = (short)(quadLeftNear.y >> 20);
                
                quadVertices[9] = (short)(quadRightFar.x >> 20);
                quadVertices[10] = 5;
                quadVertices[11] = (short)(quadRightFar.y >> 20);
                
                quadVertices[12] = (short)(quadLeftNear.x >> 20);
                quadVertices[13] = 5;
                quadVertices[14] = (short)(quadLeftNear.y >> 20);
                
                quadVertices[15] = (short)(quadLeftFar.x >> 20);
                quadVertices[16] = 5;
                quadVertices[17] = (short)(quadLeftFar.y >> 20);

                // Removing the slot's previous mesh before adding the new one keeps a single mesh
                // per slot in the scene.
                if(skidMarks[currentMarkIndex] != null)
                    scene.removeMesh(skidMarks[currentMarkIndex]);

                skidMarks[currentMarkIndex] = new AnimatedMesh(quadVertices, markColors, texture);
                skidMarks[currentMarkIndex].renderState = new Transform2();
                
                // The vertices are relative to the center, so the mesh is placed at the center.
                skidMarks[currentMarkIndex].transform.set(center);
                skidMarks[currentMarkIndex].visible = true;
                
                skidMarks[currentMarkIndex].renderFlags = 280;
                scene.addMesh(skidMarks[currentMarkIndex]);
            }
        }
     
        // For a new mark, call 1 sets the slot to 0, call 2 (odd counter) builds a quad in slot 0
        // and moves to slot 1, and call 3 builds nothing and stays on slot 1.
        if(currentMarkIndex < 0)
        {
            currentMarkIndex = 0;
        }
        else
        {
            // Moves on after each call that built a quad (odd segmentCounter) and wraps 15 back to
            // 0, so the 16 slots are reused in order.
            currentMarkIndex = (currentMarkIndex + (segmentCounter & 1)) % 16;
        }

        // Stored for every accepted call, including the call that starts a mark, so the next quad
        // reaches back to this point.
        lastCenter.set(center);
        prevLeftEdge.copyFrom(leftEdge);
        prevRightEdge.copyFrom(rightEdge);
    }
}
