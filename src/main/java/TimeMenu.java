public final class TimeMenu
{
	private static  String[][] menuLabels = {{"Resume Race"},{"Restart Race"},{"Sound", "OFF", "ON"},{"Abort Race"},{"Exit To Main menu"},{"Exit Game"}};

	private static  String[][] sigLines = {{"Are you sure?","No","Yes"}};

	public BinaryPropertyTable owner;
	public BinaryPropertyTable backScreen;
	public int cursor;

	public String[] options;
	public int[] times;
	public int[] scores = new int[100];
	public int[][] splitTimes;
	public int selected = -1;
	public int count;

	public TimeMenu(BinaryPropertyTable owner, BinaryPropertyTable back, String[] opts, int[] times)
    {
		this.owner = owner;
		this.backScreen = back;
		this.options = opts;
		this.times = times;
	}

	/**
	 * Formats milliseconds as mm:ss:cc; 83450 gives "01:23:45".
	 */
	public final String formatTime(int ms)
    {
		String min   = twoDigits(ms / 1000 / 60);
		String sec = twoDigits((ms / 1000) % 60);
		String cs  = twoDigits((ms / 10) % 100);

		return min + ":" + sec + ":" + cs;
	}

	/**
	 * Pads to two digits; the sign of a negative value is dropped.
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
