/**
 * Short-lived animated sprites, such as sparks, smoke and flares, kept in a static pool of 64
 * slots. A factory method passes a list of frame corners to create, the constructor registers the
 * effect in the first free slot, and render, called once per frame, advances elapsed by
 * SceneObject.frameTime, picks the frame for the elapsed share of lifetime and draws it with a
 * growing scale. When the frames run out a non-looping effect kills itself and frees its slot;
 * clearAll kills every pooled effect. With SceneObject.optimizeAnimate false, effects are killed
 * as soon as they are made and render returns at once.
 */
public final class Effect 
{
	/**
	 * A null entry is a free slot; a live effect's poolSlot is its index here.
	 */
	public static Effect[] pool = new Effect[64];	  
	
	private ResourceCache source;
    /**
     * -1 while the effect holds no slot.
     */
    private int poolSlot = -1;
	private int width;
	private int height;     
	/**
	 * The x and y of each frame's top-left corner in the sheet, stored as pairs.
	 */
	private short[] frameBounds;    	
	public long elapsed;
	public long lifetime;
	public Vector3 position = new Vector3();
	/**
	 * Fixed point with 20 fraction bits: 10*0x100000 is 10.0.
	 */
	private long scale;
	private long growthRate;
	private boolean looping;
	public boolean dead = false;      
    private boolean paused = false;
    private boolean hidden = false;
    private boolean visible = true;
    private static Effect[] activePool = new Effect[64];
    /**
     * Three frames side by side in one row, 32 pixels apart to match 32-by-32 frames.
     */
    private static final short[] sparkFrames = {128,0, 160,0, 192,0};
    private static final short[] smokeFrames = {128,32, 160,32, 192,32};
    private static final short[] flareFrames = {128,64, 160,64, 192,64};  
    	
	private  Effect(ResourceCache source, short[] frames, int fw, int fh, long lifetime, Vector3 position, long scale, long growthRate, boolean looping)	
	{
		width 	   = fw;
		height 		= fh;    
		this.source = source;
		this.frameBounds = frames;
		this.position.set(position);
		this.lifetime	 = lifetime;
		this.scale = scale;
		this.growthRate = growthRate;
		this.looping = looping;

		register(this);
	}
	
	/**
	 * Scans from slot 0 for the first null entry; when all 64 are taken the new effect is marked
	 * dead and holds no slot.
	 */
	private static void register(Effect p)
	{
		if (SceneObject.optimizeAnimate)
		{
			// An effect that already holds a slot is left where it is.
			if (p.poolSlot >= 0) 
			{
				return;
			}
			p.poolSlot = 0;
			int cap = pool.length;
			while (p.poolSlot < cap && pool[p.poolSlot] != null) 
			{
				p.poolSlot++;
			}
			if (p.poolSlot < cap) 
			{
				pool[p.poolSlot] = p;
			}
			else 
			{
				p.kill();
			}
		} 
		else 
		{
			p.kill();
		}
	}
	
	/**
	 * Every effect it builds has 32-by-32 frames and does not loop, whatever is passed for those.
	 */
	private static Effect create(ResourceCache source, short[] frames, int fw, int fh, long lifetime, Vector3 position, long scale, long growthRate, boolean looping)
	{    		
		return new Effect(source, frames, 32, 32, lifetime, position, scale, growthRate, false);
	}
	
	public final void render(Renderer r) 
	{
		if (!SceneObject.optimizeAnimate) return;
		
		int sheetW = width;
		int sheetH = height;

		elapsed += SceneObject.frameTime;

		// With 3 frames and lifetime 0x80000, elapsed 0x30000 gives 0x90000 / 0x80000 = 1, the
		// second frame; once elapsed reaches 0x80000 the index is 3, out of range.
		int idx = (int)(elapsed * (frameBounds.length / 2) / lifetime);
		int count = frameBounds.length >> 1;

		if (idx < 0 || idx >= count) 
		{
			// A looping effect steps back one lifetime and starts over on the next call; a
			// non-looping one frees its slot.
			if (looping) {elapsed -= lifetime;}
			else kill();
			return;
		}

		short bx = frameBounds[idx << 1];
		short by = frameBounds[(idx << 1) + 1];

		// Fixed point with 20 fraction bits: scale grows by growthRate per unit of elapsed time, and
		// 0x100000 stands for 1.0.
		long scl = scale * ((elapsed * growthRate >> 20) + 0x100000L) >> 20;
		// With scale 10.0 and growthRate 1.0, elapsed 0x40000 (0.25) gives a factor of 0x140000
		// (1.25) and scl 0xC80000, that is 12.5.
		r.drawSprite(source, bx, by, sheetW, sheetH, position, scl, visible);
	}	

	/**
	 * Calling it again leaves the pool unchanged, because poolSlot is already -1.
	 */
	private void kill()
	{
		dead = true;
		if (poolSlot >= 0 && poolSlot < pool.length) 
		{
			pool[poolSlot] = null;
		}
		poolSlot = -1;
	}
	
    /**
     * Each kill clears its own slot, so the pool ends up empty.
     */
    public static void clearAll() 
    {
        int cap = pool.length;
        for (int i = 0; i < cap; i++) 
        {
            if (pool[i] != null)
            {
                pool[i].kill();
            }
        }
    }
    
    public static void fadeAll(long amount) 
    {
        for (int i = 0; i < activePool.length; i++) 
        {
            Effect e;
            if ((e = activePool[i]) != null) 
            {
                // Dead effects are dropped from activePool.
                if (e.dead) 
                {
                    activePool[i] = null;
                } 
                else 
                {
                    e.position.x += (amount * 0 >> 20);
                    e.position.y += (amount * 0 >> 20);
                    e.position.z += (amount * 0 >> 20);
                }
            }
        }
    }

	/**
	 * Empties activePool only; the effects are not marked dead and keep their slots in pool.
	 */
	public static void clearActive()
    {
        int len = activePool.length;
        for (int i = 0; i < len; i++)
        {
            activePool[i] = null;
        }
    }
	
	/**
	 * Lifetime 0x80000 is 0.5 in the 20-bit fixed point; the effect starts at scale 10.0 and grows
	 * by 1.0 per unit of elapsed time.
	 */
	public static Effect createSpark(Vector3 position) 
	{
		return Effect.create(ResourceCache.get("/effects"), sparkFrames,32,32,0x80000, position, 10*0x100000, 0x100000, false);    		
	}
	
	public static Effect createSmoke(Vector3 position) 
	{
		return Effect.create(ResourceCache.get("/effects"), smokeFrames,32,32,0x80000, position, 10*0x100000, 0x100000, false);    		
	}		
	
	public static Effect createFlare(Vector3 position) 
	{
		return Effect.create(ResourceCache.get("/effects"), flareFrames,32,32,0x80000, position, 10*0x100000, 0x100000, false);    		
	}

}
