/*
 * Builds a grid of terrain tile meshes from a property table and streams them into a scene around
 * the viewer. loadConfig reads the tile sources and turns each one into either a model-bearing
 * record or a Prop registry slot. It then reads each grid cell's placed objects into per-cell
 * arrays. refreshArea later removes the meshes it added last time and adds every cell within one
 * tile of a world rectangle, farthest rings first, using worldToTile to turn 20-bit fixed-point
 * positions into tile indices. loadConfig must run before refreshArea, since the grid fields are
 * filled there.
 */
import java.util.Vector;

public class TerrainTiles {
    /**
     * Side length of one tile in whole world units; world positions are divided by it after their
     * 20 fractional bits are dropped.
     */
    public int tileSize;

    /**
     * Grid width and depth in tiles; minX and minZ are the tile indices of the first column and
     * row, so grid cell (x,z) holds tile (minX+x, minZ+z).
     */
    private int tilesX;
    private int tilesZ;
    private int minX;
    private int minZ;

    /**
     * One array of placed tile records per grid cell, row-major by z; a cell with no placed model
     * stays null.
     */
    private StringTools[][] tileBuckets;
    /**
     * Placed instance of the last source whose model name starts with "/start", or null if there
     * is none.
     */
    public AnimatedMesh startObject = null;

    /**
     * Scratch result of worldToTile, overwritten by every call.
     */
    private int[] tileCoords = new int[2];

    /**
     * Meshes added to the scene by the last refreshArea, removed at the start of the next one.
     */
    private AnimatedMesh[] activeObjects = new AnimatedMesh[128];
    private int activeCount = 0;


    /*---------------------------------------------------------------------------*\
     - Load texture tiles
    \*---------------------------------------------------------------------------*/

    public final void loadConfig(BinaryPropertyTable config) {

        int nSources;
        StringTools[] tileSources;
        Vector[] buckets;
        // Maps each of the 30 registry slots to the source index that claimed it, or -1 when
        // unclaimed.
        int[] modelSource = new int[30];
        for (int i=0; i<30; i++)
            modelSource[i] = -1;

        int startNo = -1;

        // With no sources the method returns before any field is set, leaving the grid fields as
        // they were.
        if ((nSources = config.getInt("nSources"))<=0) return;
      
        tileSize = config.getInt("tileSize");
        int[] ints = config.getIntArray("tilesXZ");
        tilesX=ints[0]; tilesZ=ints[1]; 
        ints = config.getIntArray("minXZ");
        minX=ints[0];   minZ=ints[1];

        tileSources = new StringTools[nSources];

        for (int i=0; i<tileSources.length; i++) {
            String sourceId = "source"+i+".";
            String modelName = config.getString(sourceId+"3D");
            String textureNames[] = config.getStringArray(sourceId+"texture");
            int topoXYZ[] = config.getIntArray(sourceId+"topoY");
            String name = config.getString(sourceId+"comment");

            int modelIndex = -1;
            // indexOf(...)==0 is a prefix test, and later tests override earlier ones; only these
            // names become registry slots, and every other source gets a loaded model.
            if (modelName.indexOf("/c_")==0) modelIndex=10;
            if (modelName.indexOf("/flash_")==0) modelIndex=21;
            if (modelName.equals("/mtl02")) modelIndex=20;
            if (modelName.equals("/mtl01")) modelIndex=65535; // disables this source
      
            if (modelIndex>=0) {
                if (modelIndex!=65535) {
                    // Registry slots store the config key names rather than paths; modelSource
                    // maps each slot back to its source index so tiles can be routed to
                    // Prop.createCar.
                    Prop.resourceKeys[modelIndex] = "source"+i+".3D";
                    Prop.resourceNames[modelIndex] = "source"+i+".texture"; 
                    modelSource[modelIndex] = i;
                }
                // Registry-slot sources keep a null model, so their tiles are never bucketed and
                // reach the game only through Prop.createCar.
                tileSources[i] = new StringTools(null, topoXYZ, name);
            } else {
                AnimatedMesh model = new AnimatedMesh(modelName, textureNames[0]);
                model.renderState = new Transform2();

                // Each name list is optional; a match against any entry sets the flag.
                if (SceneObject.topNames!=null) {
                    for (int k=0; k<SceneObject.topNames.length; k++)
                        if (SceneObject.topNames[k].equals(modelName))
                            model.renderFlags |= 0x10;
                }

                if (SceneObject.transparentNames!=null) {
                    for (int k=0; k<SceneObject.transparentNames.length; k++)
                        if (SceneObject.transparentNames[k].equals(modelName))
                            model.renderFlags |= 0x100;
                }

                if (SceneObject.billboardNames!=null) {
                    for (int k=0; k<SceneObject.billboardNames.length; k++)
                        if (SceneObject.billboardNames[k].equals(modelName))
                            model.mirrored = true;
                }

                tileSources[i] = new StringTools(model, topoXYZ, name);

                if (modelName.indexOf("/start") == 0) {
                    // This assignment replaces any flags set above, so a start model loses the
                    // 0x100 bit.
                    model.renderFlags = 16;
                    // If several sources match, the last one's index is kept.
                    startNo = i;
                }
            }
        }
      
        System.gc();

        buckets = new Vector[tilesX*tilesZ];

        for (int z = minZ; z < minZ+tilesZ; z++)
            for (int x = minX; x < minX+tilesX; x++) {
                // Row-major cell index: with minX -2, minZ 0 and tilesX 5, tile (0,1) lands in
                // 2+1*5 = 7.
                int bucketIndex = x-minX+(z-minZ)*tilesX;
                // Objects are read by consecutive number until a "tile" key is missing, so a gap
                // in the numbering hides later objects.
                for (int objNo = 0; ; objNo++) {
                    String prefix = "tile("+x+","+z+")"+".object"+objNo+".";
                    String tileName = config.getString(prefix+"tile");
                    if (tileName==null) break;
                    int[] translation = config.getIntArray(prefix+"translation");
                    int[] rotation    = config.getIntArray(prefix+"rotate");
                    // Drops the first six characters and parses the rest, so a name like "source3"
                    // selects source 3.
                    int sourceNo = Integer.parseInt(tileName.substring(6));
                    short surfaceId = config.getShort(prefix+"id");

                    int k;
                    StringTools tileSource = tileSources[sourceNo];
	
                    // Only the first slot mapped to this source gets createCar, given the tile
                    // centre as a fixed-point position.
                    for (k=0; k<30; k++) {
                        if (modelSource[k]==sourceNo) {
                            Prop.createCar(config, k, surfaceId,
                                                    config.getIntArray(prefix+"translation"),
                                                    config.getIntArray(prefix+"rotate"),
                                                    new Vector3((long)(x*tileSize+tileSize/2)<<20, 0L, (long)(z*tileSize+tileSize/2)<<20));
                            break;
                        }
                    }
	
                    if (tileSource.model != null) {
                        // Each placement gets its own mesh object and its own Transform2 built
                        // from the source's model, so positioning one placement does not move the
                        // others.
                        AnimatedMesh model = new AnimatedMesh(tileSource.model);
                        model.renderState = new Transform2();
                        if (translation!=null) {
                            // Translation is in whole world units, shifted to 20-bit fixed point;
                            // without it the object sits at its tile's centre at height 0, e.g.
                            // tileSize 100 and tile x 2 give 250<<20.
                            model.transform.set((long)translation[0]<<20, (long)translation[1]<<20, (long)translation[2]<<20);
                        } else {
                            model.transform.set((long)(x*tileSize+tileSize/2)<<20, 0L, (long)(z*tileSize+tileSize/2)<<20);
                        }
                        // Only rotation[3] is read, so a present rotate array needs at least four
                        // entries.
                        if (rotation!=null) {
                            // degrees to 20-bit fixed-point radians
                            model.renderState.rotatePitch(rotation[3]*18301L);
                        }
                        StringTools tls = new StringTools(model, tileSource.topology, tileSource.sourceFile);
		  
                        if (buckets[bucketIndex]==null)
                            buckets[bucketIndex] = new Vector();

                        buckets[bucketIndex].addElement(tls);

                        if (startNo == sourceNo) {
                            // Placement runs z then x, so the last start placement in that order
                            // wins.
                            startObject = model;
                        }
                    }
                }
            }

        // Converts each cell's Vector into a fixed array; cells left null are skipped by
        // refreshArea.
        tileBuckets = new StringTools[buckets.length][];
        for (int i=0; i<buckets.length; i++) {
            Vector b = buckets[i];
            if (b != null) {
                tileBuckets[i] = new StringTools[b.size()];
                for (int k=0; k<b.size(); k++)
                    tileBuckets[i][k] = (StringTools)b.elementAt(k);
            }
        }

        System.gc();
    }

  
    /*---------------------------------------------------------------------------*\
     - find texture tile number for 3D position
    \*---------------------------------------------------------------------------*/

    private int[] worldToTile(long x, long z) {
        // Positions are 20-bit fixed point, so x>>20 gives whole world units before dividing by
        // tileSize. Integer division rounds toward zero, so negative coordinates off a tile edge are
        // shifted down one tile; with tileSize 100, x of -50 units gives 0 then -1, and -100 gives -1.
        tileCoords[0] = ((int)(x>>20)) / tileSize;
        if (x<0 && ((int)(x>>20)) % tileSize != 0) tileCoords[0]--;
        tileCoords[1] = ((int)(z>>20)) / tileSize;
        if (z<0 && ((int)(z>>20)) % tileSize != 0) tileCoords[1]--;
        return tileCoords;
    }


    /*---------------------------------------------------------------------------*\
     - refresh tiles in 3D scene
    \*---------------------------------------------------------------------------*/

    public final void refreshArea(SceneObject scene, long minX, long minZ, long maxX, long maxZ) {
        // Counts the non-empty cells added in this refresh.
        SceneObject.cullCount = 0;

        /* remove previous              */
        for (int i=0; i<activeCount; i++)
            scene.removeMesh(activeObjects[i]);
        activeCount = 0;

        // worldToTile returns the shared tileCoords array, so each index is read right after its
        // own call, before the next call overwrites it.
        int midI = worldToTile(scene.position.location.x, scene.position.location.z)[0];
        int midJ = worldToTile(scene.position.location.x, scene.position.location.z)[1];

        // The range is widened by one tile on each side so cells touching the rectangle's edges
        // are included.
        int minI = worldToTile(minX, minZ)[0]-1;
        int minJ = worldToTile(minX, minZ)[1]-1;

        int maxI = worldToTile(maxX, maxZ)[0]+1;
        int maxJ = worldToTile(maxX, maxZ)[1]+1;

        // Largest ring distance, by the larger of the two axis offsets, from the viewer's tile to
        // any edge of the range.
        int maxRadius = Math.max(Math.max((midI-minI),(maxI-midI)), Math.max((midJ-minJ),(maxJ-midJ)));

        // Rings go from farthest to nearest, so meshes reach the scene far-to-near; each level
        // rescans the whole range and keeps only cells at exactly that distance, e.g. viewer tile
        // (3,3) and cell (5,2) are at level max(2,1) = 2.
        for (int level=maxRadius; level>=0; level--) {
            for (int i = minI;i<=maxI;i++)
                for (int j = minJ;j<=maxJ;j++) {
                    int levelT = Math.max(Math.abs(i-midI),Math.abs(j-midJ));
                    if (levelT != level) continue;
                    StringTools[] ms = null;
                    // The parameters minX and minZ shadow the fields, so this. gives the grid
                    // origin; tiles outside the grid are skipped.
                    int x = i-this.minX;
                    int z = j-this.minZ;
                    if (x>=0 && z>=0 && x<tilesX && z<tilesZ)
                        ms = tileBuckets[x+z*tilesX];
                    if (ms==null) continue;
                    SceneObject.cullCount++;
                    for (int k=0; k<ms.length; k++) {
                        AnimatedMesh mod = ms[k].model;
                        scene.addMesh(mod);
                        // activeObjects starts with room for 128 and doubles when full.
                        if (activeCount == activeObjects.length) {
                            AnimatedMesh[] grown = new AnimatedMesh[activeCount * 2];
                            System.arraycopy(activeObjects, 0, grown, 0, activeCount);
                            activeObjects = grown;
                        }
                        // Recorded so the next refresh can remove it from the scene.
                        activeObjects[activeCount++] = mod;
                    }
                }
        }
    }
}
