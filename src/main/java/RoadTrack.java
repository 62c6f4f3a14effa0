import java.util.Vector;

/** Road track built from a line of points, with position lookups by distance along it. */
public final class RoadTrack extends TerrainTiles
{
    private static final int RAD_SHIFT  = 20;
    private static final int BYTE_MASK  = 255;
    
    /** Road width read from the settings. */
    public long roadWidth;
    
    public long sideWidth;
public long sideAngle;
public long sideFactor = 0L;
public long sideAtt;
public long sideAttMin;
    
    /** Track point coordinates (flat: x1,y1,z1, x2,y2,z2, ...). */
    public short[] trackPoints;
    public long[] segmentStarts;
    private static Vector3 tmpPoint = new Vector3();
    
    /** Cumulative distance along spline. */
    public long totalLength;
    
    /** Half the total spline length for wrapping. */
    public long halfLength;
    
    private static boolean loaded = false;
    
    private int[] zeroCrossings;
    private long[] sectionValues;
    
    public long[] sectionStarts;
    
    /** Start distance of each section along the track. */
    public long[] sectionDistances;
    
    /** Lateral offset of each section. */
    public long[] sectionOffsets;
    
    // Parsed surface polylines
    /** Distance values for surface 1 polyline vertices. */
    public long[] surface1Distances = null;
    /** Byte values for surface 1 polyline vertices. */
    public byte[] surface1Values = null;
    /** Distance values for surface 2 polyline vertices. */
    public long[] surface2Distances = null;
    /** Byte values for surface 2 polyline vertices. */
    public byte[] surface2Values = null;
    /** Distance values for light line 1 vertices. */
    public long[] lightLine1Distances = null;
    /** Byte values for light line 1 vertices. */
    public byte[] lightLine1Values = null;
    /** Distance values for light line 2 vertices. */
    public long[] lightLine2Distances = null;
    /** Byte values for light line 2 vertices. */
    public byte[] lightLine2Values = null;
    /** Distance values for show-line vertices. */
    public long[] showLineDistances = null;
    /** Byte values for show-line vertices. */
    public byte[] showLineValues = null;
    /** Distance values for indicator polyline vertices. */
    public long[] indicatorDistances = null;
    /** Byte values for indicator polyline vertices. */
    public byte[] indicatorValues = null;
    
    /** Temporary buffers for parsing surface data. */
    private static long[] parsedDistances;
    private static byte[] parsedValues;
    
    /** Curve direction per segment: -1, 0 or 1. */
    private byte[] sectionFlags;
    
    /** Reusable vector for perpendicular queries. */
    private Vector3 tmpFrame = new Vector3();
    
    /** Result position buffer for segment vector queries. */
    private Vector3 resultPoint = new Vector3();
    
    /** Second reference position for span vector queries. */
    private Vector3 tmpPoint2 = new Vector3();
    
    /** Cached last matched segment index. */
    private int lastSegment;
    
    /** Cached segment start distance boundary. */
    private long segmentStartDist;
    
    /** Cached segment end distance boundary. */
    private long segmentEndDist;
    
    private int currentSegment = 0;
    
    /**
     * Applies configuration properties.
     * @param target scene object to configure
     * @param params property table with settings
     */
    public final void applySettings(SceneObject target, BinaryPropertyTable params)
    {
        target.skyScrollPercent = params.getInt("moveSpd");
        target.skyOffsetY = params.getInt("loc");
        
        String sky;
        if((sky = params.getString("skyfn")) != null)
        {
            target.setImage("/" + sky + ".png");
        }
        
        target.backgroundColor = params.getInt("bgcolor");
        // -911 stands for an unset value here and becomes -1.
        if(target.backgroundColor == -911)
        {
            target.backgroundColor = -1;
        }
        
        // The road width setting is divided by 20 and then doubled; for example, 400 becomes 20,
        // then 40.
        roadWidth = params.getLong("roadwidth") / 20L << 1;
        sideWidth = params.getLong("sidewidth") / 20L;
        sideAngle = params.getLong("sideangle");
        // An unset side angle (-911) is treated as zero, so sideFactor becomes cos(0).
        if(sideAngle == -911L)
        {
            sideAngle = 0L;
        }
        sideFactor = FixedMath.cos(sideAngle);
        sideAtt = params.getLong("sideatt");
        sideAttMin = params.getLong("sideattmin");
        System.gc();
    }
    
    /**
     * Returns spline point at given segment index.
     * @param segmentIndex zero-based segment index
     * @return position vector
     */
    public final Vector3 pointAt(int segmentIndex)
    {
        // Stored points are shorts; shifting left by 20 turns them into the 20-bit fixed-point
        // world units used everywhere else. The returned vector is shared and overwritten by the
        // next call.
        tmpPoint.set((long)trackPoints[segmentIndex * 3] << RAD_SHIFT, 
             (long)trackPoints[segmentIndex * 3 + 1] << RAD_SHIFT, 
             (long)trackPoints[segmentIndex * 3 + 2] << RAD_SHIFT);
        return tmpPoint;
    }
    
    private long xAt(int i) 
    {
        return (long)trackPoints[i * 3] << RAD_SHIFT;
    }
    
    private long yAt(int i) 
    {
        return (long)trackPoints[i * 3 + 1] << RAD_SHIFT;
    }
    
    private long zAt(int i) 
    {
        return (long)trackPoints[i * 3 + 2] << RAD_SHIFT;
    }
    
    private static int readShort(byte[] data, int offset)
    {
        return (short)((data[offset] & BYTE_MASK) | 
                       ((data[offset + 1] & BYTE_MASK) << 8));
    }
    
    /**
     * Loads spline line data from properties.
     * @param params property table with line data
     */
    public final void loadLines(BinaryPropertyTable params)
    {
        short[] input = params.getShortArray("lines");
        int write = 0;
        trackPoints = new short[input.length];
        // One start distance per point; segmentStarts[0] is left at zero.
        segmentStarts = new long[input.length / 3];
        
        int read = 0;
        while(read < input.length)
        {
            trackPoints[write * 3] = input[read];
            trackPoints[write * 3 + 1] = input[read + 1];
            trackPoints[write * 3 + 2] = input[read + 2];
            
            if(write >= 1)
            {
                // pointAt returns one shared vector, so the previous point has to be copied before
                // the second call overwrites it.
                Vector3 prev = new Vector3(pointAt(write - 1));
                // The segment length is added to the running length, so segmentStarts[k] holds the
                // cumulative length up to point k.
                long len = prev.distance(new Vector3(pointAt(write)));
                totalLength += len;
                segmentStarts[write] = totalLength;
            }
            
            write++;
            read += 3;
        }
        
        Vector3 first = new Vector3(pointAt(0));
        Vector3 last = new Vector3(pointAt(trackPoints.length / 3 - 1));
        // The distance between the first and last points is subtracted from the total length
        // before halfLength is taken.
        totalLength -= first.distance(last);
        halfLength = totalLength / 2L;
    }
    
    /**
     * Loads surface and line features from binary data.
     * @param params property table with surface references
     */
    public final void loadSurfaces(BinaryPropertyTable params)
    {
        // loadSurface leaves its result in the static parse buffers. Each result is moved into its
        // own field and the buffers are cleared, so the next key cannot pick up the previous one's
        // data. A missing key or resource leaves that pair null.
        loadSurface(params, "surface1");
        surface1Distances = parsedDistances;
        surface1Values = parsedValues;
        parsedDistances = null;
        parsedValues = null;
        
        loadSurface(params, "surface2");
        surface2Distances = parsedDistances;
        surface2Values = parsedValues;
        parsedDistances = null;
        parsedValues = null;
        
        loadSurface(params, "lightline1");
        lightLine1Distances = parsedDistances;
        lightLine1Values = parsedValues;
        parsedDistances = null;
        parsedValues = null;
        
        loadSurface(params, "lightline2");
        lightLine2Distances = parsedDistances;
        lightLine2Values = parsedValues;
        parsedDistances = null;
        parsedValues = null;
        
        loadSurface(params, "showline");
        showLineDistances = parsedDistances;
        showLineValues = parsedValues;
        parsedDistances = null;
        parsedValues = null;
        
        loadSurface(params, "indicator");
        indicatorDistances = parsedDistances;
        indicatorValues = parsedValues;
        parsedDistances = null;
        parsedValues = null;
    }
    
    /**
     * Finds the curved sections of the track and builds per-section lateral offsets.
     * @param viewRange range used to scale the section offsets
     */
    public final void buildSections(long viewRange)
    {
        int maxSegments = trackPoints.length / 3;
        int[] crossings = new int[maxSegments << 1];
        long[] values = new long[maxSegments];
        int lastCrossing = 0;
        int valueCount = 0;
        // Curvature magnitudes at or above this bound count as straight; a run of curvature below
        // it marks a curved section.
        long MAX_CURVATURE = 6291456000L;
        long prevCurv = MAX_CURVATURE;
        int segmentCount = 0;
        long segmentSum = 0;
        
        int i = 1;
        while(i < maxSegments - 1)
        {
            int im1 = i - 1;
            int ip1 = i + 1;
            Vector3 p0 = new Vector3(pointAt(im1));
            Vector3 p1 = new Vector3(pointAt(i));
            Vector3 p2 = new Vector3(pointAt(ip1));
            
            Vector2 a = new Vector2(p0.x, p0.z);
            Vector2 b = new Vector2(p1.x, p1.z);
            Vector2 c = new Vector2(p2.x, p2.z);
            
            Vector2 ab = new Vector2(b);
            ab.subtract(a);
            Vector2 midAB = new Vector2(a);
            midAB.add(b);
            midAB.scale(512L << 10);
            Vector2 bisectAB = new Vector2(midAB);
            bisectAB.add(ab.perpendicular());
            
            Vector2 bc = new Vector2(c);
            bc.subtract(b);
            Vector2 midBC = new Vector2(b);
            midBC.add(c);
            midBC.scale(512L << 10);
            Vector2 bisectBC = new Vector2(midBC);
            bisectBC.add(bc.perpendicular());
            
            Vector2 diff2 = new Vector2(bisectAB);
            diff2.subtract(midAB);
            Vector2 diff1 = new Vector2(midBC);
            diff1.subtract(midAB);
            Vector2 cross = bc;
            bc.normalize();
            long dot1 = diff2.dot(cross);
            long dot2 = diff1.dot(cross);
            long curvature;
            
            // Parallel bisectors mean collinear points, so the value is set above the straight
            // bound to mark a straight piece.
            if(dot1 == 0L)
            {
                curvature = 62914560000L;
            }
            else
            {
                // The ratio is in 20-bit fixed point and scales the bisector direction to reach
                // the circle centre; its sign gives the turn direction through the sign of the
                // distance.
                long ratio = (dot2 << RAD_SHIFT) / dot1;
                Vector2 center = new Vector2(diff2);
                center.scale(ratio);
                center.add(midAB);
                center.subtract(a);
                long dist = center.length();
                if(ratio > 0L)
                {
                    dist = -dist;
                }
                curvature = dist;
            }
            
            long next = curvature;
            // Crossings are recorded in start/end pairs. Leaving a curve closes a section with its
            // average curvature, entering one opens a new section, and a sign flip inside a curve
            // closes the current section.
            if(Math.abs(curvature) >= MAX_CURVATURE)
            {
                if(Math.abs(prevCurv) < MAX_CURVATURE)
                {
                    crossings[lastCrossing++] = i;
                    // segmentCount is only set when a curve is entered, so this averages over a
                    // started curve. segmentSum and segmentCount are not updated for later points,
                    // so the stored value is the first curvature of the section.
                    values[valueCount++] = segmentSum / segmentCount;
                }
            }
            else if(Math.abs(prevCurv) >= MAX_CURVATURE)
            {
                crossings[lastCrossing++] = i - 1;
                segmentCount = 1;
                segmentSum = curvature;
            }
            else if((prevCurv > 0L && next < 0L) || (prevCurv < 0L && next > 0L))
            {
                crossings[lastCrossing++] = i;
                values[valueCount++] = segmentSum / segmentCount;
                // After a sign flip, prevCurv is set to the straight bound so the next curved
                // point opens a new section.
                next = MAX_CURVATURE;
            }
            
            prevCurv = next;
            i++;
        }
        
        zeroCrossings = new int[lastCrossing];
        i = 0;
        while(i < lastCrossing)
        {
            zeroCrossings[i] = crossings[i];
            i++;
        }
        
        sectionValues = new long[valueCount];
        i = 0;
        while(i < valueCount)
        {
            sectionValues[i] = values[i];
            i++;
        }
        
        System.gc();
        
        maxSegments = lastCrossing;
        i = 0;
        while(i < zeroCrossings.length / 2 - 1)
        {
            int left = zeroCrossings[(i << 1) + 1];
            long leftVal = sectionValues[i];
            int j = i + 1;
            int right = zeroCrossings[j << 1];
            long rightVal = sectionValues[j];
            
            // When one section ends where the next one starts with the same sign, both boundaries
            // are set to -1 so the two sections merge into one.
            if(left == right
               && ((leftVal < 0L && rightVal < 0L) 
                   || (leftVal > 0L && rightVal > 0L)))
            {
                zeroCrossings[(i << 1) + 1] = -1;
                zeroCrossings[j << 1] = -1;
            }
            
            i++;
        }
        
        sectionFlags = new byte[trackPoints.length / 3];
        i = 0;
        while(i < sectionFlags.length)
        {
            sectionFlags[i] = 0;
            i++;
        }
        
        Vector track = new Vector();
        
        i = 0;
        while(i < zeroCrossings.length - 1)
        {
            long tilt = sectionValues[i / 2];
            int start = zeroCrossings[i++];
            int end = -1;
            
            // Skips the -1 markers left by merging so the section runs to the next real boundary.
            while(end < 0)
            {
                end = zeroCrossings[i++];
            }
            
            int seg = start;
            while(seg < end)
            {
                if(tilt < 0L)
                {
                    sectionFlags[seg] = -1;
                }
                if(tilt > 0L)
                {
                    sectionFlags[seg] = 1;
                }
                seg++;
            }
            
            // The section bounds are collected here, but this local vector is not used after the
            // loop.
            track.addElement(new Integer(start));
            track.addElement(new Integer(end));
        }
        
        sectionValues = null;
        zeroCrossings = null;
        System.gc();
        initLookup(viewRange);
    }
    
    private void loadSurface(BinaryPropertyTable params, String key)
    {
        // Cleared first, so a missing key or resource yields null arrays and not stale data.
        parsedDistances = null;
        parsedValues = null;
        
        String path;
        byte[] fileData;
        
        if((path = params.getString(key)) != null 
           && (fileData = ResourceLoader.loadResource("/" + path)) != null)
        {
            int idx = 0;
            int i = 4;
            idx += 4;
            
            i = 4;
            // The vertex count is a little-endian 32-bit int at byte offset 4; each vertex then
            // takes 6 bytes, which are three little-endian signed shorts.
            int vertexCount = fileData[i] & BYTE_MASK 
                | ((fileData[i + 1] & BYTE_MASK) << 8) 
                | ((fileData[i + 2] & BYTE_MASK) << 16) 
                | ((fileData[i + 3] & BYTE_MASK) << 24);
            idx += 4;
            
            int lastSeg = 0;
            parsedDistances = new long[vertexCount];
            parsedValues = new byte[vertexCount];
            i = 0;
            
            while(i < vertexCount)
            {
                long x = readShort(fileData, idx);
                idx += 2;
                long y = readShort(fileData, idx);
                idx += 2;
                long z = readShort(fileData, idx);
                idx += 2;
                
                byte val;
                // The height is divided by 100 and clamped to 0..20; a y of 1234 gives 12, and
                // 2500 would give 25, which is capped at 20.
                val = (byte)Math.min(Math.max(y / 100L, 0L), 20L);
                
                if(val < 0)
                {
                    val = 0;
                }
                if(val > 20)
                {
                    val = 20;
                }
                
                parsedValues[i] = val;
                // The previous vertex's segment is used as the hint, so consecutive vertices along
                // the line search locally and not over the whole track.
                lastSeg = nearestSegment(x << RAD_SHIFT, z << RAD_SHIFT, lastSeg);
                parsedDistances[i] = projectOntoSegment(x << RAD_SHIFT, z << RAD_SHIFT, lastSeg);
                
                i++;
            }
        }
    }
    
    /**
     * Searches linearly from a start index for the entry at or before a distance.
     * @param distances sorted distance array
     * @param target target distance to find
     * @param startHint linear search starting index
     * @return found index, or -1 if the array is null
     */
    public static int findIndex(long[] distances, long target, int startHint)
    {
        int result = -1;
        
        if(distances != null)
        {
            // startHint must be a valid index; the forward branch returns the index before the
            // first entry not below target, and the backward branch returns the first entry at or
            // below target (or 0).
            long curr = distances[startHint];
            
            if(target > curr)
            {
                while(target > curr && startHint < distances.length - 1)
                {
                    startHint++;
                    curr = distances[startHint];
                }
                
                // If the loop stops at the end without passing target, this still returns one
                // before the last entry.
                result = (startHint - 1) % distances.length;
            }
            else
            {
                while(target < curr && startHint > 0)
                {
                    startHint--;
                    curr = distances[startHint];
                }
                
                result = startHint % distances.length;
            }
        }
        
        return result;
    }
    
    /**
     * Reads a byte from the array.
     * @param data byte array
     * @param index array index
     * @return byte value, or -1 if the array is null
     */
    public static int valueAt(byte[] data, int index)
    {
        int result = -1;
        
        if(data != null)
        {
            result = data[index];
        }
        
        return result;
    }
    
    /**
     * Tells whether the position lies less than half the track length ahead of the given distance.
     */
    public final boolean isAhead(long position, long distance)
    {
        // Adding totalLength before the modulo keeps the result non-negative when position is
        // behind distance, since Java's % keeps the sign of the dividend; this holds only while
        // the difference is greater than -totalLength.
        long d = (position - distance + totalLength) % totalLength;
        
        return d < halfLength;
    }
    
    private void initLookup(long viewRange)
    {
        // The lateral offset scale is half the view range minus one unit, multiplied by 20.
        long offsetMagnitude = (viewRange / 2L - (1L << 20)) * 20L;
        // There is one section for every 2097152000 units of track length (2000 << 20), plus one,
        // so a short track still has one section.
        int sectionCount = (int)(totalLength / 2097152000L) + 1;
        
        sectionStarts = new long[sectionCount];
        sectionDistances = new long[sectionCount];
        sectionOffsets = new long[sectionCount];
        
        int segment = 0;
        
        int section = 0;
        while(section < sectionCount)
        {
            long sectionDist = section * 2097152000L;
            sectionDistances[section] = sectionDist;
            segment = findSegment(sectionDist, segment);
            
            byte sign = sectionFlags[segment];
            // A random factor of 70 to 99 percent, with the sign taken from the curve direction of
            // the section's segment; straight segments get zero offset.
            long magnitude = FixedMath.random(30) + 70;
            long offset = offsetMagnitude * magnitude / 100L * sign;
            
            sectionOffsets[section] = offset;
            section++;
        }
    }
    
    /**
     * Builds the horizontal side vector (-z, 0, x) of the direction and crosses it with the direction.
     * @param direction input direction vector
     * @return resulting vector (shared)
     */
    public final Vector3 perpendicular(Vector3 direction)
    {
        tmpFrame.x = -direction.z;
        tmpFrame.y = 0L;
        tmpFrame.z = direction.x;
        return tmpFrame.cross(direction);
    }
    
    /**
     * Computes direction vector between two points.
     * @param startDistance position along spline
     * @param hint search hint index
     * @return direction vector (mutable)
     */
    public final Vector3 segmentVector(long startDistance, int hint)
    {
        int index = findSegment(startDistance, 0);
        // Wraps to point 0 past the last point, so the final direction points back to the start.
        // The hint parameter is not used here.
        int next = (index + 1) % (trackPoints.length / 3);
        
        resultPoint.set(pointAt(next));
        resultPoint.sub(pointAt(index));
        
        return resultPoint;
    }
    
    /**
     * Computes direction vector from start to offset end.
     */
    public final Vector3 spanVector(long startDistance, int hint, long offset)
    {
        // interpolatePoint returns the shared static sampledPoint, and positionAt overwrites it.
        // That is why the start coordinates are copied into locals before the end is computed.
        Vector3 start = interpolatePoint(startDistance, hint);
        
        tmpPoint2.set(start);
        long sx = start.x;
        long sy = start.y;
        long sz = start.z;
        
        Vector3 end = positionAt(startDistance + offset, hint);
        
        long ex = end.x;
        long ey = end.y;
        long ez = end.z;
        
        resultPoint.x = ex - sx;
        resultPoint.y = ey - sy;
        resultPoint.z = ez - sz;
        
        return resultPoint;
    }
    
    /**
     * Finds segment index containing a given distance.
     * @param distance position along spline
     * @param hint search hint
     * @return segment index
     */
    public final int findSegment(long distance, int hint)
    {
        // Wraps distance into [0, totalLength); adding totalLength first keeps a single negative
        // lap from producing a negative remainder.
        long d = (distance + totalLength) % totalLength;
        int segmentCount = trackPoints.length / 3;
        
        // Cache hit shortcut
        if(d >= segmentStartDist && d < segmentEndDist)
        {
            return lastSegment;
        }
        
        // Clamp hint to valid range
        if(segmentCount - 1 <= hint)
        {
            hint = segmentCount - 2;
        }
        if(hint < 0)
        {
            hint = 0;
        }
        
        long start = segmentStarts[hint];
        
        // Find highest matching segment
        if(start <= d)
        {
            boolean found;
            // Stops at segmentStarts.length - 2 so the cache update can still read
            // segmentStarts[hint + 1].
            while(hint < segmentStarts.length - 2 
                  && (found = d > segmentStarts[hint + 1]))
            {
                hint++;
            }
        }
        else
        {
            // Find lowest matching segment
            while(start - (1L << 20) > d && hint > 0)
            {
                hint--;
                start = segmentStarts[hint];
            }
        }
        
        lastSegment = hint;
        segmentStartDist = segmentStarts[hint];
        segmentEndDist = segmentStarts[hint + 1];
        
        return hint;
    }
    
    /**
     * Gets world position at distance along spline.
     * @param distance position along spline
     * @param hint search hint for segment
     * @return interpolated position vector
     */
    public final Vector3 positionAt(long distance, int hint)
    {
        currentSegment = findSegment(distance, hint);
        return interpolatePoint(distance, currentSegment);
    }
    
    public final Vector3 interpolatePoint(long distance, int segmentIndex)
    {
        currentSegment = segmentIndex;
        // Distances outside one lap are wrapped, so the same spot is found on every lap.
        long d = (distance + totalLength) % totalLength;
        
        long segmentLen = segmentStarts[currentSegment + 1] 
                          - segmentStarts[currentSegment];
        // t is the fraction through the segment in 20-bit fixed point, where 1 << 20 is the far
        // end; halfway gives t = 524288. A zero-length segment gives t = 0.
        long t = (segmentLen == 0L) ? 0L : ((d - segmentStarts[currentSegment]) << RAD_SHIFT) / segmentLen;
        
        // Each axis is a + (b - a) * t >> 20; with a = 0, b = 10 << 20 and t = 524288 this gives 5
        // << 20.
        int i = currentSegment;
        sampledPoint.x = xAt(i) + 
            ((xAt(i + 1) - xAt(i)) * t >> RAD_SHIFT);
        sampledPoint.y = yAt(i) + 
            ((yAt(i + 1) - yAt(i)) * t >> RAD_SHIFT);
        sampledPoint.z = zAt(i) + 
            ((zAt(i + 1) - zAt(i)) * t >> RAD_SHIFT);
        
        // Returns a shared static vector, so the next call overwrites this result; callers that
        // keep it must copy it.
        return sampledPoint;
    }
    
    private static Vector3 sampledPoint = new Vector3();
    
    /**
     * Gets signed distance from position to segment.
     */
    public final long segmentDistance(long distance, long distanceOffset, int segmentIndex)
    {
        return signedDistance(distance, distanceOffset, 
            xAt(segmentIndex), zAt(segmentIndex), 
            xAt(segmentIndex + 1), zAt(segmentIndex + 1));
    }
    
    /**
     * Projects point onto nearest spline segment.
     * @param px world X coordinate
     * @param pz world Z coordinate
     * @param hint starting segment
     * @return distance along spline to projected point
     */
    public final long projectOntoSegment(long px, long pz, int hint)
    {
        int segment = nearestSegment(px, pz, hint);
        lastSegment = segment;
        segmentStartDist = segmentStarts[segment];
        segmentEndDist = segmentStarts[segment + 1];
        
        long segDx = xAt(segment + 1) - xAt(segment);
        long segDz = zAt(segment + 1) - zAt(segment);
        long ox = px - xAt(segment);
        long oz = pz - zAt(segment);
        
        tmpVec.set(ox, oz);
        
        long segmentLen = segmentStarts[segment + 1] 
                          - segmentStarts[segment];
        // Repeated points give a zero-length segment; returning early avoids dividing by zero in
        // the factor.
        if(segmentLen == 0L)
        {
            return segmentStarts[segment + 1];
        }
        
        // 1 << 40 divided by the length gives the inverse length with 20 fractional bits, so the
        // product below approximates dot(seg, offset) / length in world units.
        long factor = (1L << (RAD_SHIFT * 2)) / segmentLen;
        long magnitude;
        if((magnitude = tmpVec.length()) == 0L)
        {
            return segmentStarts[segment];
        }
        
        long dot = ((segDx * factor >> RAD_SHIFT) * tmpVec.x 
                    >> RAD_SHIFT) 
                   + ((segDz * factor >> RAD_SHIFT) * tmpVec.y 
                      >> RAD_SHIFT);
        // Adding totalLength before the modulo keeps a negative projection (a point behind the
        // segment start) inside [0, totalLength).
        return (segmentStarts[segment] + dot + totalLength) % totalLength;
    }
    
    private static Vector2 tmpVec = new Vector2();
    
    private Vector2 normalAt(int index)
    {
        int nextIdx = index + 1;
        // The last point wraps to point 0, which treats the track as a closed loop.
        if(nextIdx >= trackPoints.length / 3)
        {
            nextIdx = 0;
        }
        
        normalVec.set(xAt(nextIdx) - xAt(index), zAt(nextIdx) - zAt(index));
        // The direction is rotated into its perpendicular, and setLength later scales it to the
        // requested offset.
        normalVec.copyFrom(normalVec.perpendicular());
        
        return normalVec;
    }
    
    /**
     * Gets world position offset from spline.
     * @param distance position along spline
     * @param lateralOffset lateral offset in world units
     * @param hint search hint
     * @return offset position vector
     */
    public final Vector3 offsetPoint(long distance, long lateralOffset, int hint)
    {
        int index = findSegment(distance, hint);
        Vector2 normal = normalAt(index);
        // findSegment and positionAt both search; the second call hits the cache that the first
        // one filled.
        Vector3 point = positionAt(distance, hint);
        
        normal.setLength(lateralOffset);
        point.x += normal.x;
        point.z += normal.y;
        
        return point;
    }
    
    public final Vector3 offsetPointAt(long distance, long lateralOffset, int hint)
    {
        Vector2 normal = normalAt(hint);
        Vector3 point = interpolatePoint(distance, hint);
        
        normal.setLength(lateralOffset);
        point.x += normal.x;
        point.z += normal.y;
        
        return point;
    }
    
    private Vector2 normalVec = new Vector2();
    
    private int nearestSegment(long px, long pz, int hint)
    {
        long segHalfLen = (segmentStarts[hint + 1] - segmentStarts[hint]) / 2L;
        tmpVecB.set((xAt(hint + 1) + xAt(hint)) / 2L - px, 
                    (zAt(hint + 1) + zAt(hint)) / 2L - pz);
        
        long distance;
        // If the midpoint of the hinted segment is more than half its length plus 2000 << 20 away,
        // a full linear scan is used instead of a local walk.
        if((distance = tmpVecB.length()) > segHalfLen + 2097152000L)
        {
            // Far from the hint: search all segments
            int bestIdx = -1;
            long bestDist = 214748364800L;
            int i = 0;
            
            while(i < trackPoints.length / 3 - 1)
            {
                long d;
                if((d = segmentDistanceRaw(px, pz, 
                                           xAt(i), zAt(i), 
                                           xAt(i + 1), zAt(i + 1))) < bestDist)
                {
                    bestDist = d;
                    bestIdx = i;
                }
                i++;
            }
            
            return bestIdx;
        }
        
        int bestSeg = hint;
        long bestDist = segmentDistanceRaw(px, pz, 
                                           xAt(hint), zAt(hint), 
                                           xAt(hint + 1), zAt(hint + 1));
        
        // The walk goes forward, then backward, while the distance keeps shrinking, and wraps at
        // both ends. Any exception from the search is swallowed and the best segment found so far
        // is kept.
        try
        {
            int fwd = hint + 1;
            boolean keepGoing;
            
            do
            {
                if(fwd >= trackPoints.length / 3 - 1)
                {
                    fwd = 0;
                }
                
                long dist;
                if((keepGoing = (dist = segmentDistanceRaw(px, pz, 
                                                            xAt(fwd), zAt(fwd), 
                                                            xAt(fwd + 1), zAt(fwd + 1))) < bestDist))
                {
                    bestDist = dist;
                    bestSeg = fwd;
                    fwd++;
                }
            }
            while(keepGoing);
            
            int back = hint - 1;
            boolean keepGoingBack;
            
            do
            {
                if(back < 0)
                {
                    back = trackPoints.length / 3 - 2;
                }
                
                long dist;
                if((keepGoingBack = (dist = segmentDistanceRaw(px, pz, 
                                                                xAt(back), zAt(back), 
                                                                xAt(back + 1), zAt(back + 1))) < bestDist))
                {
                    bestDist = dist;
                    bestSeg = back;
                    back--;
                }
            }
            while(keepGoingBack);
        }
        catch(Exception e)
        {
        }
        
        return bestSeg;
    }
    
    private long segmentDistanceRaw(
        long px, long pz, 
        long ax, long az, 
        long bx, long bz)
    {
        tmpVecC.set(bx - ax, bz - az);
        tmpVecD.set(px - ax, pz - az);
        
        long segLen = tmpVecC.length();
        tmpVecC.normalize();
        
        long projection = tmpVecC.dot(tmpVecD);
        
        // A projection before A means the nearest point is A itself; past B, it is B; otherwise it
        // is the perpendicular distance to the line.
        if(projection < 0L)
        {
            return tmpVecD.length();
        }
        else
        {
            if(projection > segLen)
            {
                tmpVecD.set(px - bx, pz - bz);
                return tmpVecD.length();
            }
            else
            {
                long signedDist = signedDistance(px, pz, ax, az, bx, bz);
                return Math.abs(signedDist);
            }
        }
    }
    
    private static Vector2 tmpVecB = new Vector2();
    private static Vector2 tmpVecC = new Vector2();
    private static Vector2 tmpVecD = new Vector2();
    
    private static long signedDistance(
        long px, long pz, 
        long ax, long az, 
        long bx, long bz)
    {
        tmpVecC.set(bx - ax, bz - az);
        tmpVecD.set(px - ax, pz - az);
        tmpVecC.normalize();
        
        // The cross product of a unit direction with the offset gives the perpendicular distance;
        // the sign tells which side of AB the point lies on, and it is negated before return.
        long crossProduct = tmpVecC.cross(tmpVecD);
        return -crossProduct;
    }
}
