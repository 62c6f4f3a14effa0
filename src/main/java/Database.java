/*
 * Keeps the game's car, track and championship tables and the player profile in parallel arrays on
 * one shared instance, reached through getInstance(). On first access the instance is restored
 * from the stored record "RALLY_DATA" by deserialize(). It is filled from /gameconfig.cfg by
 * loadConfig() instead when no record exists or the record cannot be read. serialize() writes the
 * same fields to a byte array in the fixed order deserialize() reads them, with each count placed
 * ahead of the arrays it sizes. The lookup methods scan the name arrays to turn a name into the
 * index that addresses every other parallel array.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Database
{

    /**
     * serialize() writes this first and deserialize() rejects any record whose first string
     * differs, so a change to the stored layout needs a new value here or old records will be
     * misread.
     */
    private static String formatVersion = "011";
	// car infos
	public int carCount;
	/**
	 * Index i in every car array describes the same car; allocateCarArrays() sizes all of them to
	 * carCount.
	 */
	public String[] carNames;
	private String[] carDisplayNames;
	public int[] carStatus;
	public int[] carTopSpeed;
	public int[] carAcceleration;
	public int[] carSteerWheel;
	public int[] carGrip;
	//track infos
	public int trackCount;
	public String[] trackNames; // track names
	private String[] trackDisplayNames;
	public int[] trackStatus;
	
	
	public int[] trackCycleNum;
	public int[] trackCycleTime;
	public int[] trackBestLap;
	public int[] trackBestDistance;
	public int[] trackQuickCarNum;
	/**
	 * Per-track rows of varying length; when stored, each row carries its own length prefix,
	 * unlike the flat per-track arrays.
	 */
	public String[][] trackQuickCarNames;
	public int[][] trackQuickCarSkills;
	public int[] trackEnduranceCarNum;
	public String[][] trackEnduranceCarNames;
	public int[][] trackEnduranceCarSkills;
	//championship infos
	public int championshipCount;
	public String[] championshipNames;
	public int[] championshipCarNum;
	public int[][] championshipPoints;
	public int[] championshipTrackNum;
	public String[][] championshipTrackNames;
	public int[] championshipStatus;
	public String[][] championshipCarNames;
	public int[][] championshipCarSkills;	
	public int[][] championshipCupTypes;
	
	public int[] championshipCurPoints;
	public int[] championshipHasOver;
	
		// event content infos
			// event conditions
			public int[] championshipEventNum;
			/**
			 * Row i belongs to championship i and holds one entry per event; entry j lines up with
			 * eventTypes[i][j] and eventTargets[i][j].
			 */
			public int[][] eventConditions;
			// event types
			public int[][] eventTypes;
			// event targets
			public String[][] eventTargets;


	/**
	 * Held with real spaces; the stored form has spaces turned into '*'.
	 */
	public String playerName;
	/**
	 * Null when there is none; stored as the text "null" and turned back into null on load.
	 */
	public String curChampionshipName;
	public String currentTrackName;
	
	public int vibrationOff;
	public String profileTag;
	public int extraValue=0;
	
	
	
    // ----------------------------------------------------------------
    // Methods
     
    
    // Singleton	     
    private static Database instance = null;
    
    

    /**
     * Linear scan that returns the first matching index, so with duplicate names the lower index
     * wins; name must not be null because name.equals is called on it.
     */
    public final int indexOfCar(String name)
    {
        for(int i = 0; i < carCount; i++)
            if(name.equals(carNames[i]))
            {
                return i;
            }

        return -1;
    }
    
    public final int indexOfTrack(String name)
    {
        for(int i = 0; i < trackCount; i++)
            if(name.equals(trackNames[i]))            
            {
                return i;
            }
            
        return -1;
    }
    
    /**
     * A null name gives -1, while champID must be a valid championship index. The local trackNames
     * hides the field of the same name and holds only this championship's track list.
     */
    public final int indexOfChampionshipTrack(String name, int champID)
    {
        if (name == null)
            return -1;
            
        String[] trackNames = championshipTrackNames[champID];
        for(int i = 0; i < trackNames.length; i++)
            if(name.equals(trackNames[i]))            
                return i;        
            
        return -1;
    }    
    
    public final int indexOfChampionship(String name)
    {
        for(int i = 0; i < championshipCount; i++)
            if(name.equals(championshipNames[i]))            
                return i;
            
        return -1;
    }
    
    /**
     * The stored name is the receiver of equals, so a null argument finds no match and returns
     * null instead of throwing; the result comes from the parallel carDisplayNames entry.
     */
    public final String getCarDisplayName(String name)
    {
        for(int i = 0; i < carCount; i++)
            if(carNames[i].equals(name))
                return carDisplayNames[i];
            
        return null;
    }

    
    public final String getTrackDisplayName(String name)
    {
        for(int i = 0; i < trackCount; i++)
            if(trackNames[i].equals(name))            
                return trackDisplayNames[i];
            
        return null;
    }
    
    
    /**
     * champName must name a loaded championship, because the -1 that indexOfChampionship returns
     * for an unknown name is used directly as an array index.
     */
    public final int indexOfTrackInChampionship(String champName, String trackName)
    {
		int champID = indexOfChampionship(champName);
		int i;
		for (i=0;i<championshipTrackNames[champID].length;i++)
		{
			if (championshipTrackNames[champID][i].equals(trackName))
				return i;
		}
		return -1;
    }
    
    /**
     * Returns the index just before the first championship whose status is 1; for statuses {2, 2,
     * 1, 0} the result is 1. It returns -1 both when championship 0 has status 1 and when no
     * championship does.
     */
    public final int getLastOpenChampionship()
    {
		int i;
		for (i=0;i<championshipCount;i++)
		{
			if (championshipStatus[i] == 1)
				return i-1;
		}
    	return -1;		
    }
    
    /**
     * carCount must be set first; every car array is replaced by a new zero-filled or null-filled
     * array of that length.
     */
    private void allocateCarArrays()
    {
        carNames = new String[carCount];
        carDisplayNames = new String[carCount];
        carStatus = new int[carCount];
        carTopSpeed = new int[carCount];
        carAcceleration = new int[carCount];
        carSteerWheel = new int[carCount];
        carGrip = new int[carCount];        
    }
    
    /**
     * trackCount must be set first; the per-track tables get only their outer arrays here, so
     * their rows stay null until deserialize() or loadConfig() fills them.
     */
    private void allocateTrackArrays()
    {
        trackNames = new String[trackCount];
        trackDisplayNames = new String[trackCount];
        trackStatus = new int[trackCount];
        trackCycleNum = new int[trackCount];
        trackCycleTime = new int[trackCount];
        trackBestLap = new int[trackCount];
        	// 180000 is the default best lap for every track. loadConfig() never sets
        	// trackBestLap, so config-loaded tracks keep this value.
        	for (int i=0;i<trackCount;i++)
        		trackBestLap[i] = 180000;
        trackBestDistance = new int[trackCount];
        trackQuickCarNum = new int[trackCount];
        trackQuickCarNames = new String[trackCount][];
        trackQuickCarSkills = new int[trackCount][];
        trackEnduranceCarNum = new int[trackCount];
        trackEnduranceCarNames = new String[trackCount][];
        trackEnduranceCarSkills = new int[trackCount][];
    }
    
    /**
     * championshipCount must be set first; all row arrays, including the event rows, stay null
     * until they are filled.
     */
    private void allocateChampionshipArrays()
    {
        championshipNames = new String[championshipCount];
        championshipCarNum = new int[championshipCount];
        championshipPoints = new int[championshipCount][];
        championshipTrackNum = new int[championshipCount];
        championshipTrackNames = new String[championshipCount][];
        championshipStatus = new int[championshipCount];
        championshipCarNames = new String[championshipCount][];
        championshipCarSkills = new int[championshipCount][];	
        championshipCupTypes = new int[championshipCount][];
		championshipCurPoints = new int[championshipCount];	
		championshipHasOver = new int[championshipCount];
		championshipEventNum = new int[championshipCount];		
		// define event data arrays
		eventConditions = new int[championshipCount][];	
		eventTypes = new int[championshipCount][];	
		eventTargets = new String[championshipCount][];	
    }
    
    
    /**
     * Creates and fills the instance on the first call only; later calls return the same object
     * without reading anything again. A record that fails to read is handled inside deserialize(),
     * which falls back to the config file itself.
     */
    public static Database getInstance()
    {
        if(instance == null)
        {
            instance = new Database();

            // try to load database
            byte[] data = ResourceLoader.loadRecord("RALLY_DATA", null); 
                
			if (data == null)
			{
                instance.loadConfig("/gameconfig.cfg");
            }
    		else
    		{
    			instance.deserialize(data);
    		}
        }

        return instance;
    }
    
    /**
     * Uses instance directly, so getInstance() must have run first. It overwrites every table and
     * resets the profile fields to their config defaults.
     */
    public static void reloadConfig()
    {
        instance.loadConfig("/gameconfig.cfg");
    }
    
    // Constructor is private so that it can be called only by the Singleton
    private Database()
    {
    }
    
    /**
     * Field order here must mirror serialize() exactly, since the stream has no field tags. Any
     * exception is printed and the config defaults are loaded in place of the partly read record.
     */
    private final void deserialize(byte[] data)
    {    	
        System.out.println("Database.deserialize()");

        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

			// format version: a record of another format is not read
			if (!in.readUTF().equals(formatVersion))
				throw new IOException("format " + formatVersion + " expected");

            // Each count is read and its arrays allocated before the values, because the flat
            // arrays have no stored length; each read helper fills exactly arr.length entries.
            carCount = in.readInt();
            allocateCarArrays();
            
            readStrings(carNames, in);
            readStrings(carDisplayNames, in);
            readInts(carStatus, in);
            readInts(carTopSpeed, in);
            readInts(carAcceleration, in);
            readInts(carSteerWheel, in);
            readInts(carGrip, in);
            
            trackCount = in.readInt();
            allocateTrackArrays();
            

            readStrings(trackNames, in);
            readStrings(trackDisplayNames, in);
            readInts(trackStatus, in);
            readInts(trackCycleNum, in);
            readInts(trackCycleTime, in);            
            readInts(trackBestLap, in);                        
            readInts(trackBestDistance, in);
            readInts(trackQuickCarNum, in);
            // Table rows are read with their own length prefix, so rows for different tracks may
            // differ in length.
            readStringTables(trackQuickCarNames, in);
            readIntTables(trackQuickCarSkills, in);
            readInts(trackEnduranceCarNum, in);            
            readStringTables(trackEnduranceCarNames, in);
            readIntTables(trackEnduranceCarSkills, in);
            
            championshipCount = in.readInt();
            allocateChampionshipArrays();
            
            readStrings(championshipNames, in);

            readInts(championshipCarNum, in);
            readIntTables(championshipPoints, in);
            readInts(championshipTrackNum, in);
            readStringTables(championshipTrackNames, in);
            readInts(championshipStatus, in);
            readStringTables(championshipCarNames, in);
            readIntTables(championshipCarSkills, in);
            readIntTables(championshipCupTypes, in);
            readInts(championshipCurPoints, in);
            readInts(championshipHasOver, in);
            
            readInts(championshipEventNum, in);
            readIntTables(eventConditions, in);
            readIntTables(eventTypes, in);
            readStringTables(eventTargets, in);
            
            
            
            
            playerName = in.readUTF();
            System.out.println("db.playerName = " + playerName);
            // Reverses the '*' substitution made by serialize(), so a name saved as "A B" and a
            // name that really contained '*', such as "A*B", both load as "A B".
            playerName = playerName.replace('*', ' ');
            curChampionshipName = in.readUTF();
            // The text "null" means no championship, so a championship actually named "null" would
            // also load as null.
            if (curChampionshipName.equals("null"))
               curChampionshipName = null;
            System.out.println("db.curChampionshipName = " + curChampionshipName);
            currentTrackName = in.readUTF();
            if (currentTrackName.equals("null"))
                currentTrackName = null;
            vibrationOff = in.readInt();
            profileTag = in.readUTF();   
            extraValue = in.readInt();      
            in.close();

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            loadConfig("/gameconfig.cfg");
        }
    }
    
    /**
     * No length is written; the reader must already know arr.length from a count written earlier.
     * writeUTF throws on a null entry, and serialize() then returns null.
     */
    private static void writeStrings(DataOutputStream out, String[] arr) throws IOException
    {
        for(int i = 0; i < arr.length; i++)
            out.writeUTF(arr[i]);
    }
    
    private static void writeInts(DataOutputStream out, int[] arr) throws IOException
    {
        for(int i = 0; i < arr.length; i++)
            out.writeInt(arr[i]);
    }
    
    /**
     * Each row starts with its length as a 16-bit value that readStringTables reads back unsigned,
     * so only rows of 0 to 65535 entries read back intact.
     */
    private static void writeStringTables(DataOutputStream out, String[][] arr) throws IOException 
    {
        for(int i = 0; i < arr.length; i++)
        {        
            out.writeShort(arr[i].length);
            for(int j = 0; j < arr[i].length; j++)
                out.writeUTF(arr[i][j]);
        }
    }
    
    private static void writeIntTables(DataOutputStream out, int[][] arr) throws IOException 
    {
        for(int i = 0; i < arr.length; i++)
        {        
            out.writeShort(arr[i].length);
            for(int j = 0; j < arr[i].length; j++)
                out.writeInt(arr[i][j]);
        }
    }
 
    /**
     * Returns the whole database as bytes, or null if any write throws, for example when a string
     * passed to writeUTF is null; callers must handle the null.
     */
    public final byte[] serialize()
    {
        System.out.println("Database.serialize()");
        
        // convert objects to bytes
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);

            out.writeUTF(formatVersion);
            
            out.writeInt(carCount);
            
            writeStrings(out, carNames);
            writeStrings(out, carDisplayNames);
            writeInts(out, carStatus);
            writeInts(out, carTopSpeed);
            writeInts(out, carAcceleration);            
            writeInts(out, carSteerWheel);
            writeInts(out, carGrip);
            
            out.writeInt(trackCount);
            writeStrings(out, trackNames);
            writeStrings(out, trackDisplayNames);
            writeInts(out, trackStatus);
            writeInts(out, trackCycleNum);
            writeInts(out, trackCycleTime);
            writeInts(out, trackBestLap);            
            writeInts(out, trackBestDistance);
            writeInts(out, trackQuickCarNum);            
            writeStringTables(out, trackQuickCarNames);
            writeIntTables(out, trackQuickCarSkills);
            writeInts(out, trackEnduranceCarNum);            
            writeStringTables(out, trackEnduranceCarNames);
            writeIntTables(out, trackEnduranceCarSkills);
            
            out.writeInt(championshipCount);
            writeStrings(out, championshipNames);
            
            writeInts(out, championshipCarNum);
            writeIntTables(out, championshipPoints);
            writeInts(out, championshipTrackNum);
            writeStringTables(out, championshipTrackNames);
            writeInts(out, championshipStatus);
            writeStringTables(out, championshipCarNames);
            writeIntTables(out, championshipCarSkills);
            writeIntTables(out, championshipCupTypes);
            writeInts(out, championshipCurPoints);
            writeInts(out, championshipHasOver);
            
            writeInts(out, championshipEventNum);
            writeIntTables(out, eventConditions);
            writeIntTables(out, eventTypes);
            writeStringTables(out, eventTargets);
            
            // Spaces become '*' in the stored form, and deserialize() turns them back into spaces.
            String storedName = playerName.replace(' ', '*');
            System.out.println("db.playerName = " + playerName);
            out.writeUTF(storedName);
            // A null name is written as the text "null", which deserialize() maps back to null.
            out.writeUTF(curChampionshipName == null ? "null" : curChampionshipName);
            out.writeUTF(currentTrackName == null ? "null" : currentTrackName);
            out.writeInt(vibrationOff);
            out.writeUTF(profileTag);
            out.writeInt(extraValue);
            
            byte[] data = byteStream.toByteArray();

            byteStream.close();
            
            return data;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }
    
    /**
     * Fills the given array in place; its length must already equal the count read earlier in the
     * stream.
     */
    private static void readInts(int[] arr, DataInputStream in) throws IOException
    {
        for(int i = 0; i < arr.length; i++)
            arr[i] = in.readInt();
    }
    
    private static void readStrings(String[] arr, DataInputStream in) throws IOException
    {
        for(int i = 0; i < arr.length; i++)
            arr[i] = in.readUTF();
    }
    
    /**
     * Replaces each row with a new array whose length is the unsigned 16-bit prefix written by
     * writeIntTables.
     */
    private static void readIntTables(int[][] arr, DataInputStream in) throws IOException
    {
        for(int i = 0; i < arr.length; i++)
        {
            arr[i] = new int[in.readUnsignedShort()];
            for(int j = 0; j < arr[i].length; j++)
                arr[i][j] = in.readInt();
        }
    }
    
    private static void readStringTables(String[][] arr, DataInputStream in) throws IOException
    {
        for(int i = 0; i < arr.length; i++)
        {
            arr[i] = new String[in.readUnsignedShort()];
            for(int j = 0; j < arr[i].length; j++)
                arr[i][j] = in.readUTF();
        }
    }    
    
    /**
     * Fills every table from the property file and resets the profile, discarding any loaded
     * record. Keys are a prefix, an index and a field, for example car 3's grip comes from
     * "car.car3.grip" and championship 1's second event type from
     * "championship.championship1.event.event1.type".
     */
    private void loadConfig(String name)
    {
        BinaryPropertyTable props = new BinaryPropertyTable(name);

        // counts
        carCount = props.getInt("car.number");
        trackCount = props.getInt("track.number");
        championshipCount = props.getInt("championship.number");
        allocateCarArrays();
        allocateTrackArrays();
        allocateChampionshipArrays();

        // profile        
        playerName = " ";
        // A fresh profile has a one-space player name and profileTag "empty"; the current
        // championship and track stay null only until the end of this method.
        curChampionshipName = null;
        currentTrackName = null;
        vibrationOff = 0;	
        profileTag = "empty";	
        extraValue = 0;
        // car values
        String itemName = "car.";
        for(int i = 0; i < carCount; i++)
        {
            carNames[i] = props.getString(itemName + "car" + (i) + ".name");
            carDisplayNames[i] = props.getString(itemName + "car" + (i) + ".displayname");
            carStatus[i] = props.getInt(itemName + "car" + (i) + ".status");
            carTopSpeed[i] = props.getInt(itemName + "car" + (i) + ".topspeed");
            carAcceleration[i] = props.getInt(itemName + "car" + (i) + ".acceleration");
            carSteerWheel[i] = props.getInt(itemName + "car" + (i) + ".steerwheel");
            carGrip[i] = props.getInt(itemName + "car" + (i) + ".grip");
        }

        // track values
        itemName = "track.";        
        
        // trackBestDistance is not read from the config, so it keeps the 0 it was allocated with.
        for(int i = 0; i < trackCount; i++)
        {
            trackNames[i] = props.getString(itemName + "track" + (i) + ".name");
            trackDisplayNames[i] = props.getString(itemName + "track" + (i) + ".displayname");
            trackStatus[i] = props.getInt(itemName + "track" + (i) + ".status");
            
            trackQuickCarNum[i] = props.getInt(itemName + "track" + (i) + ".quickcarnum");
            trackQuickCarNames[i] = new String[trackQuickCarNum[i]];
            trackQuickCarNames[i] = props.getStringArray(itemName + "track" + (i) + ".quickcarname");
            trackQuickCarSkills[i] = new int[trackQuickCarNum[i]];
            trackQuickCarSkills[i] = props.getIntArray(itemName + "track" + (i) + ".quickcarskill");
            
            trackEnduranceCarNum[i] = props.getInt(itemName + "track" + (i) + ".endurancecarnum");
            trackEnduranceCarNames[i] = new String[trackEnduranceCarNum[i]];
            trackEnduranceCarNames[i] = props.getStringArray(itemName + "track" + (i) + ".endurancecarname");
            trackEnduranceCarSkills[i] = new int[trackEnduranceCarNum[i]];
            trackEnduranceCarSkills[i] = props.getIntArray(itemName + "track" + (i) + ".endurancecarskill");
            
            
            trackCycleNum[i] = props.getInt(itemName + "track" + (i) + ".cyclenum");
            trackCycleTime[i] = props.getInt(itemName + "track" + (i) + ".cycletime");            
        }
        
        // championship values
        itemName = "championship.championship";
        for(int i = 0; i < championshipCount; i++)
        {
            championshipNames[i] = props.getString(itemName + (i) + ".name");
			
			championshipCarNum[i] = props.getInt(itemName + (i) + ".carnum");
            championshipCarNames[i] = new String[championshipCarNum[i]];
            championshipCarNames[i] = props.getStringArray(itemName + (i) + ".carname");
            championshipCarSkills[i] = new int[championshipCarNum[i]];
            championshipCarSkills[i] = props.getIntArray(itemName + (i) + ".carskill");
            championshipPoints[i] = new int[championshipCarNum[i]];
            championshipPoints[i] = props.getIntArray(itemName + (i) + ".getpoints");            
            championshipTrackNum[i] = props.getInt(itemName + (i) + ".tracknum");
            championshipTrackNames[i] = new String[championshipTrackNum[i]];
            championshipTrackNames[i] = props.getStringArray(itemName + (i) + ".trackname");
            championshipStatus[i] = props.getInt(itemName + (i) + ".status");
            
            championshipCupTypes[i] = new int[championshipTrackNum[i]];
            championshipCupTypes[i] = props.getIntArray(itemName + (i) + ".cuptype");
			championshipCurPoints[i] = props.getInt(itemName + (i) + ".curpoints");
			championshipHasOver[i] = props.getInt(itemName + (i) + ".hasover");
			
            // The event count sizes all three event rows, and events are read by index from 0 to
            // count minus 1.
            championshipEventNum[i] = props.getInt(itemName + (i) + ".event.eventnum");
            eventConditions[i] = new int[championshipEventNum[i]];
            for(int j = 0; j < championshipEventNum[i]; j++)
            	eventConditions[i][j] = props.getInt(itemName + (i) + ".event.event" + j + ".condition");
            eventTypes[i] = new int[championshipEventNum[i]];
            for(int j = 0; j < championshipEventNum[i]; j++)
            	eventTypes[i][j] = props.getInt(itemName + (i) + ".event.event" + j + ".type");
            eventTargets[i] = new String[championshipEventNum[i]];
            for(int j = 0; j < championshipEventNum[i]; j++)
            	eventTargets[i][j] = props.getString(itemName + (i) + ".event.event" + j + ".target");
						
        }
        
        // The profile starts on the first track of the first championship, so the config needs at
        // least one championship with at least one track, or this line throws.
        currentTrackName = championshipTrackNames[0][0];
        curChampionshipName = championshipNames[0];
       
    }
     
}
