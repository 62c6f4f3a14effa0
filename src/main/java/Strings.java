public final class Strings
{
	public static String[] difficultyNames;
    public static String   optionText; 
	public  Strings() {initStrings();}
	
	/**
	 * Must run before any of the fields below are read, because they are only filled here.
	 */
	public static void initStrings()
    {
        backText   = TextTable.get(0);
        subtitleText      = TextTable.get(38);
        menuTitleText    = TextTable.get(90);
        okText      = TextTable.get(55);
        statusText     = TextTable.get(83);

        primaryLabels = new String[] {
            TextTable.get(67),
            TextTable.get(69),
            TextTable.get(71),
            TextTable.get(73)
        };
        
        secondaryLabels = new String[] {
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

        loadingText         = TextTable.get(60);
        welcomeText        = TextTable.get(102);
        creditsText        = TextTable.get(59);
        restartText        = TextTable.get(47);
        cancelText      = TextTable.get(6);
        difficultyNames     = new String[] {
            TextTable.get(39),
            TextTable.get(40),
            TextTable.get(41),
            TextTable.get(42),
            TextTable.get(43),
            TextTable.get(44),
        };

        emptyLabels    = new String[] {
            "",
            TextTable.get(13),
            TextTable.get(14),
            TextTable.get(15),
            TextTable.get(16)
        };

        confirmText     = TextTable.get(63);
        continueText  = TextTable.get(64);
        aboutText      = TextTable.get(58);

        nameText      = TextTable.get(87);
        brandText        = TextTable.get(61);
        sponsorText     = TextTable.get(62);
        unlockText   = TextTable.get(57);
        bannerText      = TextTable.get(65);

        coinsText      = TextTable.get(84);

        rankText      = TextTable.get(89);
        trackText     = TextTable.get(81);
        // The "~" separates a label from its value; sectionRows later takes the text after it.
        speedText     = TextTable.get(18) + "~" + difficultyNames[4];
        boostText     = TextTable.get(29);
        fuelText      = TextTable.get(104);

        damageText    = TextTable.get(88);
        titleText       = TextTable.get(30);
        carText        = TextTable.get(105);
        levelText      = TextTable.get(45);
        lapText        = TextTable.get(56);
    	timeText = TextTable.get(49);
        scoreText      = TextTable.get(92);
        soundText	   = TextTable.get(34);
    	TextTable.get(50);
        helpText        = TextTable.get(46);
        exitText      = TextTable.get(7);
        TextTable.get(91);
        pauseText        = TextTable.get(78);

        pairLabels     = new String[] {
            TextTable.get(106),
            TextTable.get(51)
        };

        defaultText      = TextTable.get(103);

        endText      = TextTable.get(53);
        startText      = TextTable.get(52);

        // defaultText and welcomeText must already be set above before this array is built.
        tertiaryLabels = new String[] { defaultText, welcomeText, TextTable.get(82) };

        itemLabels       = new String[]
            {
                TextTable.get(80),
                TextTable.get(17),
                TextTable.get(28),
                TextTable.get(54),
                TextTable.get(35),
                TextTable.get(0)
            };

        // Uses itemLabels, trackText, speedText and boostText, so it must follow their
        // assignments.
        sectionRows     = new String[][]
            {
        		{TextTable.get(36),TextTable.get(37)},
                { itemLabels[0], trackText.substring(trackText.indexOf('~') + 1)},
                { itemLabels[1], speedText.substring(speedText.indexOf('~') + 1)},
                { itemLabels[2], boostText.substring(boostText.indexOf('~') + 1)},
            };

        optionText     = TextTable.get(48);

        quaternaryLabels      = new String[]
            {
                TextTable.get(86),
                TextTable.get(85),
                itemLabels[3],
                optionText,
                itemLabels[4]
            };

        hintLabels  = new String[]
            {
                TextTable.get(12),
                TextTable.get(9),
                TextTable.get(8),
                TextTable.get(10),
                TextTable.get(11)
            };

        extraLabels          = new String[]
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

        bannerLabels = new String[] {
                TextTable.get(22),
                TextTable.get(23),
                TextTable.get(24),
                TextTable.get(25),
                TextTable.get(26),
                TextTable.get(27)
        };

        infoText          = TextTable.get(79);

        footerLabels          = new String[]
        {
                TextTable.get(3), TextTable.get(19), TextTable.get(31),
                TextTable.get(4), TextTable.get(20), TextTable.get(32),
                TextTable.get(5), TextTable.get(21), TextTable.get(33)
        };
    }    
   
    public static String   backText;       
    public static String   subtitleText;
    public static String   menuTitleText;
    public static String   okText;
    public static String   statusText;    
    public static String   infoText;    
    public static String   loadingText;
    public static String	 welcomeText;	     
    public static String   creditsText;
    public static String   restartText;
    public static String   cancelText;
    public static String[] emptyLabels;
    public static String   confirmText;
	public static String   continueText;
    public static String   aboutText;
    public static String   nameText;         
    public static String   brandText; 
    public static String   sponsorText;
    public static String   unlockText;
    public static String[] bannerLabels;
    public static String   coinsText; 
    public static String   rankText;
    public static String   trackText;
    public static String   speedText;
    public static String   boostText;
    public static String   fuelText;
    public static String   damageText;
    public static String   titleText;
    public static String   carText;
    public static String   levelText;
    public static String   lapText;
   	public static String   timeText;
    public static String   scoreText;
    public static String   soundText;     
    public static String   helpText;   
    public static String   exitText; 
    public static String   pauseText;
    public static String[] pairLabels;
    private static String   defaultText;       
    public static String   endText;
    public static String   startText;
    public static String[] tertiaryLabels; 
    public static String[] itemLabels;    
	public static String[] primaryLabels;
	public static String[] secondaryLabels;	
	public static String   bannerText;    
    public static String[][] sectionRows;
  
    public static String[] extraLabels;
    public static String[] hintLabels;
    
    public static String[] footerLabels;
    public static String[] quaternaryLabels;
}
