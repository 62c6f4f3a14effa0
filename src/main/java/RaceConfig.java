/**
 * Holds one race's setup (level and configuration tables, car configuration strings, race
 * parameters, lap end times, standings, mode and track) and formats millisecond times for display.
 */
public final class RaceConfig
{
	private static  String[][] menuLabels = {{"Resume Race"},{"Restart Race"},{"Sound", "OFF", "ON"},{"Abort Race"},{"Exit To Main menu"},{"Exit Game"}};

	private static  String[][] sigLines = {{"Are you sure?","No","Yes"}};

	public BinaryPropertyTable levelTable;
	public BinaryPropertyTable configTable;
	public int finishTime;

	public String[] carConfigs;
	public int[] raceParams;
	public int[] lapEndTimes = new int[100];
	public int[][] standings;
	public int gameMode = -1;
	public int trackIndex;

	public RaceConfig(BinaryPropertyTable levelTable, BinaryPropertyTable back, String[] opts, int[] raceParams)
    {
		this.levelTable = levelTable;
		this.configTable = back;
		this.carConfigs = opts;
		this.raceParams = raceParams;
	}

	/**
	 * Builds "minutes:seconds:hundredths": 83450 ms gives "01:23:45".
	 */
	public final String formatTime(int ms)
    {
		String min   = twoDigits(ms / 1000 / 60);
		String sec = twoDigits((ms / 1000) % 60);
		String cs  = twoDigits((ms / 10) % 100);

		return min + ":" + sec + ":" + cs;
	}

	/**
	 * Pads single digits with a zero and drops any minus sign; 125 stays "125".
	 */
	private static String twoDigits(int val)
    {
		boolean neg = val < 0;
		if (neg) {
			val = -val;
		}
		if (val < 10) {
			return "0" + val;
		} else {
			return "" + val;
		}
	}
}
