/**
 * Loads the text table and copies its entries, picked by numeric index, into static fields and
 * arrays used as labels, prompts, menus and help pages. initStrings has to run before any field is
 * read, since each stays null until then; the constructor simply calls it. settingsItems,
 * helpPages and pauseMenuItems are built from fields assigned earlier in the same method, so the
 * order of the assignments matters.
 */
public final class Strings
{
	/**
	 * Six tips from table entries 39 to 44; tip 4 is also appended to championshipInfo.
	 */
	public static String[] loadingTips;
    public static String   mainMenuTitle; 
	/**
	 * Every construction reloads the table and reassigns all the static fields.
	 */
	public  Strings() {initStrings();}
	
	public static void initStrings()
    {
        // The table has to be loaded before the first get.
        TextTable.load();
        // Entry 0 is also the last item of mainMenuItems.
        moreGamesLabel   = TextTable.get(0);
        loadingTitle      = TextTable.get(38);
        menuTitleText    = TextTable.get(90);
        playerLabel      = TextTable.get(55);
        resetConfirmText     = TextTable.get(83);

        // Takes the odd entries 67 to 73, while championshipNames below takes the even entries 66
        // to 72.
        primaryLabels = new String[] {
            TextTable.get(67),
            TextTable.get(69),
            TextTable.get(71),
            TextTable.get(73)
        };
        
        championshipNames = new String[] {
        		TextTable.get(66),
        		TextTable.get(68),
        		TextTable.get(70),
        		TextTable.get(72)
        	};

        String[] shortLayoutLabels = new String[] {
            TextTable.get(74),
            TextTable.get(75),
            TextTable.get(76),
            TextTable.get(77)
        };

        pointsLabel         = TextTable.get(60);
        hintsLabel        = TextTable.get(102);
        trackUnlockedText        = TextTable.get(59);
        trackLockedText        = TextTable.get(47);
        bestDistanceLabel      = TextTable.get(6);
        loadingTips     = new String[] {
            TextTable.get(39),
            TextTable.get(40),
            TextTable.get(41),
            TextTable.get(42),
            TextTable.get(43),
            TextTable.get(44),
        };

        // Position 0 holds an empty string and positions 1 to 4 hold entries 13 to 16.
        carStatLabels    = new String[] {
            "",
            TextTable.get(13),
            TextTable.get(14),
            TextTable.get(15),
            TextTable.get(16)
        };

        exitConfirmText     = TextTable.get(63);
        championshipContinuePrompt  = TextTable.get(64);
        championshipUnlockedText      = TextTable.get(58);

        retryLabel      = TextTable.get(87);
        positionLabel        = TextTable.get(61);
        distanceLabel     = TextTable.get(62);
        carUnlockedText   = TextTable.get(57);
        championshipStartPrompt      = TextTable.get(65);

        fastestLapLabel      = TextTable.get(84);

        trackSelectTitle      = TextTable.get(89);
        quickRaceInfo     = TextTable.get(81);
        // The "~" is a line break after a summary line; helpPages later takes the text after it.
        championshipInfo     = TextTable.get(18) + "~" + loadingTips[4];
        enduranceInfo     = TextTable.get(29);
        viewModeUnsupportedText      = TextTable.get(104);

        carSelectTitle    = TextTable.get(88);
        exitGameLabel       = TextTable.get(30);
        greetingTitle        = TextTable.get(105);
        carLockedText      = TextTable.get(45);
        lapLabel        = TextTable.get(56);
    	moreGamesPrompt = TextTable.get(49);
        timeLabel      = TextTable.get(92);
        enterNameTitle	   = TextTable.get(34);
    	TextTable.get(50);
        championshipLockedText        = TextTable.get(46);
        bestLapLabel      = TextTable.get(7);
        TextTable.get(91);
        pauseTitle        = TextTable.get(78);

        // Position 0 holds entry 106 and position 1 entry 51.
        yesNo     = new String[] {
            TextTable.get(106),
            TextTable.get(51)
        };

        vibrationLabel      = TextTable.get(103);

        onText      = TextTable.get(53);
        offText      = TextTable.get(52);

        // vibrationLabel and hintsLabel must already be set above before this array is built.
        settingsItems = new String[] { vibrationLabel, hintsLabel, TextTable.get(82) };

        // Six items; the first three also title help pages 1 to 3, and items 3 and 4 reappear in
        // pauseMenuItems.
        mainMenuItems       = new String[]
            {
                TextTable.get(80),
                TextTable.get(17),
                TextTable.get(28),
                TextTable.get(54),
                TextTable.get(35),
                TextTable.get(0)
            };

        // Uses mainMenuItems, quickRaceInfo, championshipInfo and enduranceInfo, so it must follow
        // their assignments.
        helpPages     = new String[][]
            {
        		{TextTable.get(36),TextTable.get(37)},
                { mainMenuItems[0], quickRaceInfo.substring(quickRaceInfo.indexOf('~') + 1)},
                { mainMenuItems[1], championshipInfo.substring(championshipInfo.indexOf('~') + 1)},
                { mainMenuItems[2], enduranceInfo.substring(enduranceInfo.indexOf('~') + 1)},
            };

        // Assigned before pauseMenuItems, which places it at position 3.
        mainMenuTitle     = TextTable.get(48);

        // Two entries of its own, then main menu item 3, mainMenuTitle, main menu item 4 and
        // exitGameLabel, all set earlier in this method.
        pauseMenuItems      = new String[]
            {
                TextTable.get(86),
                TextTable.get(85),
                mainMenuItems[3],
                mainMenuTitle,
                mainMenuItems[4],
                exitGameLabel
            };

        // The entries are not in table order: position 0 is entry 12, and positions 1 to 4 are
        // entries 9, 8, 10 and 11.
        carNames  = new String[]
            {
                TextTable.get(12),
                TextTable.get(9),
                TextTable.get(8),
                TextTable.get(10),
                TextTable.get(11)
            };

        // Nine descriptions, one per track, from entries 93 to 101.
        trackDescriptions          = new String[]
            {
                TextTable.get(93),
                TextTable.get(94),
                TextTable.get(95),
                TextTable.get(96),
                TextTable.get(97),
                TextTable.get(98),
                TextTable.get(99),
                TextTable.get(100),
                TextTable.get(101)
            };

        // Six labels from entries 22 to 27.
        bannerLabels = new String[] {
                TextTable.get(22),
                TextTable.get(23),
                TextTable.get(24),
                TextTable.get(25),
                TextTable.get(26),
                TextTable.get(27)
        };

        pressAnyKey          = TextTable.get(79);

        // Nine names taken in rows of three: positions 0 to 2 are entries 3, 19 and 31, so
        // trackNames[4] is entry 20.
        trackNames          = new String[]
        {
                TextTable.get(3), TextTable.get(19), TextTable.get(31),
                TextTable.get(4), TextTable.get(20), TextTable.get(32),
                TextTable.get(5), TextTable.get(21), TextTable.get(33)
        };
    }    
   
    public static String   moreGamesLabel;       
    public static String   loadingTitle;
    public static String   menuTitleText;
    public static String   playerLabel;
    public static String   resetConfirmText;    
    public static String   pressAnyKey;    
    public static String   pointsLabel;
    public static String	 hintsLabel;	     
    public static String   trackUnlockedText;
    public static String   trackLockedText;
    public static String   bestDistanceLabel;
    public static String[] carStatLabels;
    public static String   exitConfirmText;
	public static String   championshipContinuePrompt;
    public static String   championshipUnlockedText;
    public static String   retryLabel;         
    public static String   positionLabel; 
    public static String   distanceLabel;
    public static String   carUnlockedText;
    public static String[] bannerLabels;
    public static String   fastestLapLabel; 
    public static String   trackSelectTitle;
    public static String   quickRaceInfo;
    public static String   championshipInfo;
    public static String   enduranceInfo;
    public static String   viewModeUnsupportedText;
    public static String   carSelectTitle;
    public static String   exitGameLabel;
    public static String   greetingTitle;
    public static String   carLockedText;
    public static String   lapLabel;
   	public static String   moreGamesPrompt;
    public static String   timeLabel;
    public static String   enterNameTitle;     
    public static String   championshipLockedText;   
    public static String   bestLapLabel; 
    public static String   pauseTitle;
    public static String[] yesNo;
    /**
     * Private; other code reaches it only as settingsItems[0].
     */
    private static String   vibrationLabel;       
    public static String   onText;
    public static String   offText;
    /**
     * Three items: vibrationLabel, hintsLabel and entry 82.
     */
    public static String[] settingsItems; 
    public static String[] mainMenuItems;    
	public static String[] primaryLabels;
	public static String[] championshipNames;	
	public static String   championshipStartPrompt;    
    /**
     * Four pages, each a title and a body; page 0 is entries 36 and 37, and pages 1 to 3 take the
     * text after the first "~" of their info string. With no "~", indexOf gives -1 and
     * substring(0) keeps the whole string.
     */
    public static String[][] helpPages;
  
    public static String[] trackDescriptions;
    public static String[] carNames;
    
    /**
     * Nine track names in the row order set by initStrings.
     */
    public static String[] trackNames;
    public static String[] pauseMenuItems;
}
