/*
 * Runs everything outside the race itself, one frame per onRender call. Each frame it either waits
 * on a StartupTask thread, draws one of the numbered menu states through drawCurrentState, or
 * builds and runs a race in a CarState view. A race is built in steps tracked by
 * transitionProgress: 0 creates the RaceConfig in startRace, 10 to 100 feed raceView.build, 100 to
 * 199 wait for a key, and 200 and above play. Screen changes go through changeState, which
 * remembers one previous screen mode, state and selection for restoreState. Confirmations take two
 * frames: confirmAction sets pendingAction to -1 and the state branch acts on the next frame.
 * Progress, records, settings and the player name live in the shared Database and are written with
 * ResourceLoader.saveRecord under "RALLY_DATA" after each change.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas: a state machine driven once per frame from onRender. screenMode 0 runs the
 * loader thread, mode 1 draws the menu state held in `state`, and mode 2 loads and runs a race.
 */
public final class RallyScreen extends AudioPlayer {
	
	/**
	 * Values for gameMode. Main-menu items 0, 1 and 2 map to these in the same order, and
	 * startRace, computeResults and the results state (11) all branch on them.
	 */
	private static final byte MODE_QUICK_RACE = 0;
	private static final byte MODE_CHAMPIONSHIP = 1;
	private static final byte MODE_ENDURANCE = 2;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Cursor of whatever list the current state shows: carousel item, car, track, championship,
	 * option row, yes/no answer or help page. changeState resets it to 0, to 1 for state 5, or to
	 * the current championship for states 9 and 11 in championship mode. restoreState puts back
	 * the saved value.
	 */
	public int selectedIndex;
	private Database gameData = null;
	private String selectedCarName;
	/**
	 * Track name of the race to build. startRace loads "/" + currentLevel + ".level" and ".cfg",
	 * so "beach1" gives "/beach1.level". In championship mode startRace first replaces it with the
	 * Database's current track.
	 */
	private String currentLevel;
	/**
	 * Internal name of a car unlocked by the last finished championship; unlockedCarLabel holds
	 * its display name. computeResults turns both into the unlock message, and drawSlideInPanel
	 * clears the name when that panel closes.
	 */
	private String pendingCarName;
	private String unlockedCarLabel;
	/**
	 * The same pair for an unlocked championship. pendingItems holds the comma-split track targets
	 * of a type 2 event, and pendingItemList holds the display names of the tracks that event
	 * actually unlocked, each one followed by a comma.
	 */
	private String pendingItemName;
	private String pendingItemLabel;
	private String[] pendingItems;
	private String pendingItemList = null;
	/**
	 * Set by startRace and cleared at the end of computeResults. State 11 calls computeResults
	 * every frame, so this flag makes the points, records and save happen once per race.
	 */
	private boolean needsReload;
	private int animFrame = 0;
	/**
	 * Action confirmed by the yes/no screen (state 5): 22 restarts the race, 24 leaves it for the
	 * main menu, and -1 means none, in which case "yes" exits the application.
	 */
	private int pauseAction;
	/**
	 * 23 turns state 5 into the reset-progress confirmation instead of the exit question; -1 or
	 * any other value leaves the exit question.
	 */
	private int pendingScreen;
	/**
	 * State the settings screen (2) returns to: 1 when opened from the main menu, 8 when opened
	 * from the pause menu. It is set back to -1 on leaving.
	 */
	private int nextState = -1;
	private byte gameMode;
	/**
	 * Menu state number that drawCurrentState switches on while screenMode is 1.
	 */
	private int state;
	private boolean spareFlag = false;
	private boolean hintsEnabled = false;
	private CarState raceView;
	private RaceConfig raceConfig;
	private Image eaLogo;
	private Image sbLogo;
	private Image upArrow;
	private Image downArrow;
	private Image titleBg2;
	private Image titleFrame;
	private Image[] spareImages = new Image[5];
	private Image[] spareImageArray = new Image[9];
	private AnimatedSprite loadingAnim;
	private AnimatedSprite trackAnim;
	private AnimatedSprite arrowAnim;
	private int screenMode = 0;
	private boolean wasMusicOn = false;
	private boolean wasVibrateOn = false;
	private int panelHeight;
	private String panelText;
	/**
	 * -1 while a slide-in panel is shown; the state branches then run drawSlideInPanel and skip
	 * their own input. 0 and 1 both mean no panel; drawSlideInPanel sets 1 when a panel closes,
	 * and the main menu sets 0 when a mode is chosen.
	 */
	private int dialogState;
	/**
	 * Current height in pixels of the sliding panel body. It grows or shrinks by 25 per frame, so
	 * a panel 90 high takes four frames to open (0, 25, 50, 75, 100).
	 */
	private int slideOffset = 0;
	/**
	 * Set when the player closes an open panel or prompt; while it is set the panel shrinks and
	 * takes no input.
	 */
	private boolean slidingOut = false;
	/**
	 * When set on entering car selection, state 3 opens the game-mode information panel. The main
	 * menu copies hintsEnabled into it when a mode is chosen, and drawSlideInPanel clears it as
	 * the panel closes.
	 */
	private boolean modeInfoPending = false;
	private boolean showHintsTitle = false;
	/**
	 * Lets the track screen clear all text layouts once when a panel opens, so the panel's layout
	 * is built fresh at id 0. drawSlideInPanel sets it again on close.
	 */
	private boolean firstEntry = true;
	private int menuIndex = 0;
	/**
	 * Championship prompt flags. waitingChoice blocks the championship list's own input while a
	 * yes/no prompt is up. askRestart picks the restart prompt over the continue prompt. pickState
	 * 1 marks a prompt opened by confirming a championship whose championshipHasOver is 0.
	 * selectionMade keeps the prompt drawn. promptOpen blocks arrow and confirm keys.
	 */
	private boolean waitingChoice = false;
	private boolean askRestart = false;
	private int pickState;
	private boolean selectionMade = false;
	private boolean promptOpen = false;
	private boolean promptsDeclined = false;
	public String language;
	private String previousLanguage = "";
	/**
	 * Race build and run phase. 0 means startRace has not run. 10 to 100 are build steps. 100 to
	 * 199 wait for a key on the loading screen. 200 and above the race runs. releaseRaceView sets
	 * it back to 0.
	 */
	private int transitionProgress = 0;
	private boolean hintShown = false;
	private int loadingTipIndex = 0;
	private Font smallFont;
	private Font mediumFont;
	private Font largeFont;
	private TextLayout plainText;
	private TextLayout yellowText;
	private TextLayout whiteText;
	private TextLayout bodyText;
	private TextLayout highlightText;
	private int textColor = 0x780E;
	private MainMidlet midlet = null;
	public static boolean moreGamesEnabled;
	private static boolean showMoreGamesOnExit;
	private static boolean exitAppOnOvi;
	private static String moreGamesUrl;
	/**
	 * Set by sizeChanged. rotationPending makes the next onRender switch to the view-mode notice
	 * (state 29), and sizeRestored makes state 29 return to the previous screen.
	 */
	private boolean rotationPending = false;
	private boolean sizeRestored = false;
	private Image cloud1;
	private Image cloud2;
	private Image cloud3;
	/**
	 * Scroll counters of the three cloud layers in drawMenuBackground. They grow by 3, 2 and 1
	 * pixels per frame and are reduced by one image width once they pass it.
	 */
	private int cloud1Offset;
	private int cloud2Offset;
	private int cloud3Offset;
	private Image[] mainMenuImages = null;
	private Image[] mainMenuImagesAlt = null;
	private Image beachBg;
	private AnimatedSprite seaAnim;
	private boolean choiceMade = false;
	private Image titleBg;
	/**
	 * Height of the title bar image; screen titles are drawn at this y. It stays 0 until
	 * drawTitleBar has loaded the image.
	 */
	private int titleBgHeight = 0;
	private Image bottomBg;
	private Image backgroundImage;
	private String currentBgPath;
	private int backgroundWidth = 0;
	private int backgroundTiles = 0;
	private boolean carouselMoving = false;
	/**
	 * Degrees added to every carousel item angle while the carousel is moving. drawCarousel resets
	 * it to 0 once its size passes 22.
	 */
	private int carouselOffset = 0;
	/**
	 * Offsets that slide the four car stat bars in from x = offset - 100, in steps of 80 per
	 * frame; all are reset to 0 when the last bar is in place.
	 */
	private int columnScroll0;
	private int columnScroll1;
	private int columnScroll2;
	private int columnScroll3;
	private int columnScroll4;
	private boolean columnsScrolling = false;
	private Image greyBar;
	private Image snowBar;
	/**
	 * Direction of the last left/right step on the car, track or championship screens: 0 for
	 * previous, 1 for next.
	 */
	private int moveDirection;
	private boolean slideInProgress = false;
	/**
	 * Track-slide phases in drawSelectScreen. slideInProgress moves the old track out to the left,
	 * slideBack brings the new one in, and slideStep counts 40-pixel steps within the current
	 * phase.
	 */
	private boolean slideBack = false;
	private int slideStep = 0;
	private CarState carSelectView = null;
	private CarState trackView = null;
	private Transform2 selectedCarInfo = null;
	private Image lockImage = null;
	private Image beachImage;
	private Image cityImage;
	private Image forestImage;
	/**
	 * Still frames (idle left and right) and animations (after a left or right step) for the
	 * shared arrowAnim sprite.
	 */
	private int arrowLeftIdleFrame = 1;
	private int arrowRightIdleFrame = 0;
	private int arrowLeftFrame = 3;
	private int arrowRightFrame = 2;
	private Image championLine;
	private Image smallCarImage;
	private Image smallFlagImage;
	private AnimatedSprite[] cupAnims = null;
	private String[][] resultRows = null;
	/**
	 * y of the first pixel below the top bar of the last dialog drawn by drawDialogBox. Callers
	 * pass it to drawOptionList or use it to place text inside the box.
	 */
	private int panelTop = 0;
	/**
	 * Id of the TextLayout used for scrolling text. It is set to 0 whenever all layouts are
	 * cleared, and incremented to force a new layout when the text changes, such as a new help
	 * page or track description.
	 */
	private int layoutId = 0;
	private AnimatedSprite arrowPointer;
	private int arrowLeftId = 1;
	private int arrowRightId = 0;
	private int arrowUpId = 2;
	private int arrowDownId = 3;
	private int dialogWidth;
	private Image blueBar;
	private Image blueBarCopy;
	private Image softKeyLeft;
	private Image softKeyRight;
	private Image exitIcon;
	/**
	 * One level of history written by changeState and read back by restoreState; a second
	 * changeState overwrites it.
	 */
	private int savedScreenMode;
	private int savedState;
	private int savedChoice;
	private boolean carouselRight = false;
	private boolean leftArrowActive = false;
	private boolean rightArrowActive = false;
	private boolean inSelection = false;
	private String slideTitle;
	/**
	 * Flags of the main-menu key sequence that unlocks everything; each is set by its own key bit
	 * and all are cleared by changeState.
	 */
	private boolean upgradeEngine = false;
	private boolean upgradeTires = false;
	private boolean upgradeBrakes = false;
	private boolean upgradeSuspension = false;
	private boolean upgradeBody = false;
	private Image titleImage = null;
	/**
	 * introStartTime is taken on the first frame of a logo screen while introStartPending is set;
	 * introNow is compared against it each frame.
	 */
	private long introStartTime;
	private long introNow;
	private boolean introStartPending = true;
	private Thread loaderThread;
	public StringBuffer playerName;
	private StringBuffer nameBuffer;
	private int pendingIndex;
	/**
	 * Frame counter whose bit 3 blinks "press any key" on the loading screen: 8 frames shown, 8
	 * frames hidden.
	 */
	private int blinkCounter;
	private boolean shouldInit;
	private boolean inputLocked;
	/**
	 * Confirmation handshake: 0 means idle and -1 means confirmAction ran. The state branch acts
	 * on the next frame and sets it back to 0; the main menu also uses 0 after a confirm to wait
	 * for that frame.
	 */
	private int pendingAction;
	
	/**
	 * Only stores the text and height. dialogState -1 makes the caller's state branch run
	 * drawSlideInPanel on the following frames; the position arguments and the last height are not
	 * read.
	 */
	private void openPanel(String text, int centerX, int centerY, int panelH, int unusedHeight) {
		dialogState = -1;
		panelHeight = panelH;
		panelText = text;
	}
	
	/**
	 * Draws and animates the panel opened by openPanel. While opening it returns early after each
	 * 25-pixel step, so text, soft keys and input only appear once slideOffset reaches
	 * panelHeight. When open, the 0x400000 key bit starts closing, and the 0x1000 and 0x2000 bits
	 * page the newest text layout back or forward. Closing shrinks the panel by 25 per frame, and
	 * once slideOffset is negative it resets the panel and unlock fields.
	 */
	private void drawSlideInPanel(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (showHintsTitle) {
			// The empty box is drawn first at the current height; the second drawDialogBox call
			// with panelText repeats it with text only once the panel is fully open.
			drawDialogBox(graphics, Strings.hintsLabel, slideOffset, null, false, true);
		} else {
			drawDialogBox(graphics, null, slideOffset, null, false, true);
		}
		if (!slidingOut) {
			if (slideOffset < panelHeight) {
				slideOffset += 25;
				return;
			}
			drawSoftKeys(graphics, "image", "");
			if ((getKeyStates() & 0x400000) != 0) {
				clearInput();
				slidingOut = true;
			}
			if ((getKeyStates() & 0x1000) != 0) {
				clearInput();
				TextLayout.scrollPage(TextLayout.layoutCount() - 1, false);
			} else if ((getKeyStates() & 0x2000) != 0) {
				clearInput();
				TextLayout.scrollPage(TextLayout.layoutCount() - 1, true);
			}
			if (showHintsTitle) {
				drawDialogBox(graphics, Strings.hintsLabel, slideOffset, panelText, false, true);
			} else {
				drawDialogBox(graphics, null, slideOffset, panelText, false, true);
			}
		} else {
			// The offset is left negative on close, e.g. 100, 75, 50, 25, 0, then -25 ends the
			// panel.
			slideOffset -= 25;
			if (slideOffset < 0) {
				slidingOut = false;
				dialogState = 1;
				modeInfoPending = false;
				pendingCarName = null;
				pendingItemName = null;
				pendingItemList = null;
				showHintsTitle = false;
				firstEntry = true;
				// Dropping all layouts with the panel means the next panel or description lays out
				// its own text at layoutId 0 instead of reusing this one.
				TextLayout.clearAll();
				layoutId = 0;
			}
		}
	}
	
	/**
	 * Yes/no confirmation panel for a championship. promptKind 0 means "continue the saved
	 * championship" and promptKind 1 means "start it fresh". Choosing yes with promptKind 1 resets the
	 * current points to 0 and every cup slot to 3 before the race starts.
	 */
	private void drawChampionshipPrompt(Graphics graphics, String text, int targetHeight, int promptKind) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawDialogBox(graphics, null, slideOffset, null, false, false);
		if (!slidingOut) {
			if (slideOffset < targetHeight) {
				slideOffset += 25;
			} else {
				int centerX = screenWidth >> 1;
				int centerY = screenHeight >> 1;
				// The prompt text is clipped to a box 2 * innerWidth wide and 2 * targetHeight
				// high, centred on the screen. With targetHeight 60 on a 240x320 screen,
				// innerWidth is 56 and the clip spans x 64 to 176 and y 100 to 220.
				int innerWidth = targetHeight - 4;
				graphics.setClip(centerX - innerWidth, centerY - targetHeight, innerWidth << 1, targetHeight << 1);
				bodyText.drawLines(graphics, innerWidth, innerWidth - 15, text, 1 | 1024);
				// Answer rows are 15 pixels apart, starting 10 pixels below the screen centre; the
				// row at menuIndex uses the highlight colour.
				for (int i = 0; i < Strings.yesNo.length; i++) {
					if (i == menuIndex) {
						highlightText.drawLines(graphics, innerWidth, centerY + 10 + i * 15, Strings.yesNo[i], 1);
					} else {
						bodyText.drawLines(graphics, innerWidth, centerY + 10 + i * 15, Strings.yesNo[i], 1);
					}
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawSoftKeys(graphics, "image", "");
				if ((getKeyStates() & 0x1000) != 0) {
					clearInput();
					// Adding the length before the modulo keeps the index non-negative: with two
					// answers, index 0 moves back to (0 - 1 + 2) % 2 = 1.
					menuIndex = (menuIndex - 1 + Strings.yesNo.length) % Strings.yesNo.length;
				} else if ((getKeyStates() & 0x2000) != 0) {
					clearInput();
					menuIndex = (menuIndex + 1) % Strings.yesNo.length;
				} else if ((getKeyStates() & 0x410000) != 0) {
					clearInput();
					promptOpen = false;
					if (menuIndex == 0) {
						if (promptKind != 0) {
							// A fresh start also makes the selected championship the current one
							// and points its current track at the first race.
							gameData.curChampionshipName = gameData.championshipNames[selectedIndex];
							gameData.currentTrackName = gameData.championshipTrackNames[selectedIndex][0];
							gameData.championshipCurPoints[selectedIndex] = 0;
							for (int i = 0; i < gameData.championshipCupTypes[selectedIndex].length; i++) {
								gameData.championshipCupTypes[selectedIndex][i] = 3;
							}
						}
						promptsDeclined = false;
					} else if (menuIndex == 1) {
						// A "no" to the continue prompt sets askRestart, so state 9 reopens the
						// panel as the restart prompt; a "no" to the restart prompt clears it.
						if (promptKind == 0) {
							askRestart = true;
						} else {
							askRestart = false;
						}
						// promptsDeclined hides the soft keys on the championship screen after a "no".
						// It is not set when the panel was opened by pickState 1.
						if (pickState != 1) {
							promptsDeclined = true;
						}
					}
					slidingOut = true;
				}
			}
		} else {
			// Unlike drawSlideInPanel, closing here clamps slideOffset to 0, so the next prompt
			// opens from zero height.
			slideOffset -= 25;
			if (slideOffset < 0) {
				slideOffset = 0;
				waitingChoice = false;
				slidingOut = false;
				// A "yes" clears pendingAction to -1, so on the next frame state 9 calls
				// startChampionship and the race starts.
				if ((promptKind == 0 || pickState == 1) && menuIndex == 0) {
					selectionMade = false;
					pendingAction = -1;
				}
				// selectionMade stays set only after a "no" to the continue prompt, which keeps
				// state 9 drawing the prompt so the restart question follows on the next frame.
				if (promptKind == 1 || !askRestart) {
					selectionMade = false;
				}
				// Returning pickState to 0 lets state 9 clear waitingChoice again and accept list
				// input.
				pickState = 0;
			}
		}
	}
	
	/**
	 * Creates the shared arrow sprite on first use. drawArrows and the select screens call methods
	 * on it without a null check, so callers run this before entering states that draw arrows.
	 */
	private void ensureArrowAnim() {
		if (arrowAnim == null) {
			arrowAnim = new AnimatedSprite("arrow0");
		}
	}
	
	/**
	 * Loading screen shown while a race is built. loadingTipIndex picks the tip text, and startRace
	 * advances it once per race.
	 */
	private void drawLoadingScreen(Graphics graphics) {
		graphics.setColor(0x74C2FF);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		whiteText.drawLines(graphics, screenWidth >> 1, screenHeight >> 2, Strings.loadingTitle, 1);
		if (loadingAnim == null) {
			loadingAnim = new AnimatedSprite("loading");
			loadingAnim.setAnimation(0);
		}
		loadingAnim.advanceAndDraw(graphics, screenWidth >> 1, (screenHeight >> 2) - 10);
		// Animation 0 plays first; once it reports ended, animation 1 is selected, and it is
		// selected again on every frame its ended flag is set.
		if (loadingAnim.ended) {
			loadingAnim.setAnimation(1);
		}
		graphics.setClip(5, 0, screenWidth - 10, screenHeight);
		// The tip is drawn inside a clip 5 pixels in from each side, at x = (screenWidth - 10) /
		// 2, which is 115 on a 240-wide screen.
		whiteText.drawLines(graphics, screenWidth - 10 >> 1, (screenHeight >> 1) - 5, Strings.loadingTips[loadingTipIndex], 1);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * Drops the main-menu carousel images, arrow lines and stat bars when a game mode is chosen,
	 * so they can be collected; their lazy loaders reload them on the next use.
	 */
	private void releaseImages() {
		mainMenuImages = null;
		mainMenuImagesAlt = null;
		greyBar = null;
		snowBar = null;
		upArrow = null;
		downArrow = null;
		titleBg2 = null;
		titleFrame = null;
	}
	
	/**
	 * transitionProgress is reset even when there is no view, so the next frame in screenMode 2
	 * starts a new build from startRace.
	 */
	private void releaseRaceView() {
		if (raceView != null) {
			raceView.release();
			raceView = null;
			System.gc();
		}
		transitionProgress = 0;
	}
	
	/**
	 * Builds the RaceConfig and an empty race view for currentLevel. Opponent cars and skills come
	 * from the quick-race, championship or endurance tables in the Database. onRender then calls
	 * raceView.build with this config over ten frames.
	 */
	private void startRace() {
		// Advancing the tip here means each race's loading screen shows the next tip, wrapping at
		// the end of Strings.loadingTips.
		loadingTipIndex = (loadingTipIndex + 1) % Strings.loadingTips.length;
		// Arms computeResults for this race.
		needsReload = true;
		releaseRaceView();
		if (gameMode == MODE_CHAMPIONSHIP) {
			currentLevel = gameData.currentTrackName;
		}
		int trackIndex = gameData.indexOfTrack(currentLevel);
		int dataIndex = gameData.indexOfTrack(currentLevel);
		BinaryPropertyTable levelTable = new BinaryPropertyTable(ResourceLoader.loadResource(new StringBuffer().append("/").append(currentLevel).append(".level").toString()));
		BinaryPropertyTable configTable = new BinaryPropertyTable(ResourceLoader.loadResource(new StringBuffer().append("/").append(currentLevel).append(".cfg").toString()));
		SceneObject.loadOptimizeConfig();
		System.gc();
		String[] carConfigs = null;
		int[] skills = null;
		int opponentCount = 0;
		// Each mode fills carConfigs with "/" + car name + ".cfg" for every car of the race. Slot
		// 0 is replaced by the player's car below, so opponentCount is carNum - 1.
		switch (gameMode) {
			case MODE_QUICK_RACE: {
				int carNum;
				carConfigs = new String[carNum = gameData.trackQuickCarNum[dataIndex]];
				for (int i = 0; i < carNum; i++) {
					carConfigs[i] = new StringBuffer().append("/").append(gameData.trackQuickCarNames[dataIndex][i]).append(".cfg").toString();
				}
				skills = gameData.trackQuickCarSkills[dataIndex];
				opponentCount = carNum - 1;
				break;
			}
			case MODE_CHAMPIONSHIP: {
				int championship = gameData.indexOfChampionship(gameData.curChampionshipName);
				int carNum;
				carConfigs = new String[carNum = gameData.championshipCarNum[championship]];
				for (int i = 0; i < carNum; i++) {
					carConfigs[i] = new StringBuffer().append("/").append(gameData.championshipCarNames[championship][i]).append(".cfg").toString();
				}
				skills = gameData.championshipCarSkills[championship];
				opponentCount = carNum - 1;
				break;
			}
			case MODE_ENDURANCE: {
				int carNum;
				carConfigs = new String[carNum = gameData.trackEnduranceCarNum[dataIndex]];
				for (int i = 0; i < carNum; i++) {
					carConfigs[i] = new StringBuffer().append("/").append(gameData.trackEnduranceCarNames[dataIndex][i]).append(".cfg").toString();
				}
				skills = gameData.trackEnduranceCarSkills[dataIndex];
				opponentCount = carNum - 1;
				break;
			}
			default:
				break;
		}
		// raceParams layout: [0] lap count (0 for endurance), [1] the track's cycle time, then
		// three ints per opponent: car slot i + 1, skill from skills[i + 1], and
		// FixedMath.randomInt(5). For three cars this is 8 ints: laps, time, 1, skill1, r1, 2,
		// skill2, r2.
		int[] raceParams = new int[2 + opponentCount * 3];
		switch (gameMode) {
			case MODE_QUICK_RACE:
				raceParams[0] = gameData.trackCycleNum[dataIndex];
				raceParams[1] = gameData.trackCycleTime[dataIndex];
				break;
			case MODE_CHAMPIONSHIP:
				raceParams[0] = gameData.trackCycleNum[dataIndex];
				raceParams[1] = gameData.trackCycleTime[dataIndex];
				break;
			case MODE_ENDURANCE:
				raceParams[0] = 0;
				raceParams[1] = gameData.trackCycleTime[dataIndex];
				break;
			default:
				break;
		}
		for (int i = 0; i < opponentCount; i++) {
			raceParams[2 + i * 3] = i + 1;
			raceParams[2 + i * 3 + 1] = skills[i + 1];
			raceParams[2 + i * 3 + 2] = FixedMath.randomInt(5);
		}
		if (opponentCount > 0) {
			// One opponent, picked with FixedMath.randomInt(opponentCount - 1), has its skill
			// value raised by one.
			raceParams[2 + FixedMath.randomInt(opponentCount - 1) * 3 + 1]++;
		}
		// The player always drives car slot 0; computeResults depends on this when it finds the
		// row whose first value is 0.
		carConfigs[0] = new StringBuffer().append("/").append(selectedCarName).append(".cfg").toString();
		raceConfig = new RaceConfig(levelTable, configTable, carConfigs, raceParams);
		raceConfig.gameMode = gameMode;
		raceConfig.trackIndex = trackIndex;
		// The view is created empty here; its content comes from the repeated build calls in
		// onRender.
		raceView = new CarState(whiteText, plainText);
		System.gc();
	}
	
	public RallyScreen(MIDlet midlet) {
		super(midlet);
		new Vector();
		playerName = null;
		nameBuffer = null;
		pendingIndex = -1;
		blinkCounter = 0;
		shouldInit = true;
		char[][] keypadChars = {{'0'}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
				{'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
				{'W', 'X', 'Y', 'Z', '9'}};
		inputLocked = false;
		char[][] letterGrid = {{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M'},
				{'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'},
				{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', ' ', ' '}};
		this.midlet = (MainMidlet) midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
		midlet.getAppProperty("MIDlet-Version");
		midlet.getAppProperty("MIDlet-Name");
		String moreGamesStatus;
		// The more-games settings come from application properties and count as on only when the
		// value is "on" in any letter case. The two exit options are read only when more games is
		// on, so otherwise they keep false.
		if (moreGamesEnabled = (moreGamesStatus = midlet.getAppProperty("more_games_status")) != null
				&& moreGamesStatus.toLowerCase().equals("on")) {
			moreGamesUrl = midlet.getAppProperty("more_games_url");
			String showOnExit;
			showMoreGamesOnExit = (showOnExit = midlet.getAppProperty("show_moregames_on_exit")) != null
					&& showOnExit.toLowerCase().equals("on");
			String exitOnOvi;
			exitAppOnOvi = (exitOnOvi = midlet.getAppProperty("exitApp_on_linkingOvi")) != null
					&& exitOnOvi.toLowerCase().equals("on");
		}
		// All three fonts request the same system face, plain style and small size.
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Text styles pair a colour with a font: black plain text, yellow, white, red highlight
		// and the body colour 0x780E also kept in textColor.
		plainText = new TextLayout(0, mediumFont);
		yellowText = new TextLayout(0xFFFF07, mediumFont);
		new TextLayout(0, largeFont);
		whiteText = new TextLayout(0xFFFFFF, largeFont);
		highlightText = new TextLayout(0xFF0000, largeFont);
		bodyText = new TextLayout(0x780E, largeFont);
		// The race view class reads the screen size from these static fields.
		CarState.screenWidth = getWidth();
		CarState.screenHeight = getHeight();
	}
	
	/**
	 * Loads "/" + name + ".png", so "cloud1" becomes "/cloud1.png"; the second argument to
	 * ResourceLoader.loadImage is -1 here.
	 */
	private static Image loadPngImage(String name) {
		String path;
		return ResourceLoader.loadImage(path = new StringBuffer().append("/").append(name).append(".png").toString(), -1);
	}
	
	/**
	 * Passes the path through unchanged with argument 0 and returns null on any exception, so
	 * callers may receive a null image.
	 */
	private static Image loadImageSafe(String path, int unused) {
		try {
			return ResourceLoader.loadImage(path, 0);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Drops the references to the race view and its config without calling release on the view,
	 * unlike releaseRaceView.
	 */
	protected final void clearViews() {
		raceView = null;
		raceConfig = null;
	}
	
	/**
	 * Square sizes are ignored. A size with width and height swapped from the stored dimensions
	 * counts as a rotation: sound stops and the next paint shows the view-mode notice (state 29).
	 * Any other non-square size sets sizeRestored, which makes state 29 restore the previous
	 * screen.
	 */
	protected final void sizeChanged(int width, int height) {
		// With a stored size of 240x320, a call with 320x240 counts as a rotation, while 240x320
		// sets sizeRestored.
		if (width != height) {
			if (width != screenHeight || height != screenWidth) {
				rotationPending = false;
				sizeRestored = true;
				return;
			}
			rotationPending = true;
			sizeRestored = false;
			SoundPlayer.stopAll();
		}
	}
	
	public final void onRender(Graphics graphics) {
		// A race in progress (200 or more) is paused first. changeState then records the current
		// screen mode, so state 29 can later return to the race through the pause menu.
		if (rotationPending) {
			if (screenMode == 2 && transitionProgress >= 200) {
				clearInput();
				raceView.setPaused(true);
			}
			changeState(29);
			rotationPending = false;
		}
		pausedGame = false;
		graphics.getClipY();
		graphics.setClip(0, 0, screenWidth, screenHeight);
		switch (screenMode) {
			case 0:
				// Loader phase. The first frame starts a StartupTask thread and returns. While it
				// runs, each frame draws 0 to 4 squares that cycle with animFrame and sleeps 300
				// ms; on a 240-wide screen the squares sit at x 108, 116, 124 and 132. After the
				// thread ends, one frame sleeps 100 ms and forgets it. The mode changes when
				// changeState runs, since that sets screenMode to 1, as showIntro does.
				if (loaderThread != null) {
					if (loaderThread.isAlive()) {
						graphics.setColor(0x1FADFF);
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						graphics.setColor(0x0D14D0);
						for (int i = 1; i <= animFrame; i++) {
							graphics.fillRect((screenWidth - 40) / 2 + (i << 3), screenHeight - 20, 5, 5);
						}
						animFrame = (animFrame + 1) % 5;
						try {
							Thread.sleep(300L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						break;
					}
					try {
						Thread.yield();
						Thread.sleep(100L);
					} catch (InterruptedException e) {
					}
					loaderThread = null;
					return;
				}
				loaderThread = new Thread(new StartupTask(this));
				loaderThread.start();
				return;
			case 1:
				drawCurrentState(graphics);
				return;
			case 2:
				if (transitionProgress >= 200) {
					if (!raceView.finished) {
						// The 0x800000 key bit pauses only when no panel is showing; the race is
						// paused, sound stopped and the pause menu (state 8) entered.
						if ((dialogState == 0 || dialogState == 1) && (getKeyStates() & 0x800000) != 0) {
							clearInput();
							ensureArrowAnim();
							changeState(8);
							raceView.setPaused(true);
							SoundPlayer.stopAll();
						}
						raceView.draw(graphics, getKeyStates());
						return;
					}
					// When the race ends, the view is released but raceConfig is kept, because the
					// results state (11) reads standings and lap times from it.
					clearInput();
					transitionProgress = 0;
					releaseRaceView();
					switch (gameMode) {
						case MODE_QUICK_RACE:
						case MODE_CHAMPIONSHIP:
						case MODE_ENDURANCE:
							ensureArrowAnim();
							changeState(11);
							break;
						default:
							break;
					}
					return;
				}
				// Waiting phase after the build. Any key jumps to 200 and drops loadingAnim, so
				// the next loading screen starts its animation from 0.
				if (transitionProgress >= 100) {
					drawLoadingScreen(graphics);
					int textY = screenHeight - 25;
					if ((++blinkCounter & 8) != 0) {
						highlightText.drawLines(graphics, screenWidth >> 1, textY, Strings.pressAnyKey, 1);
					}
					if (getKeyStates() != 0) {
						clearInput();
						transitionProgress = 200;
						loadingAnim = null;
					}
					return;
				}
				// First frame of a build: the selection previews are dropped to free memory before
				// startRace creates the new race.
				if (transitionProgress == 0) {
					carSelectView = null;
					trackView = null;
					startRace();
				}
				drawLoadingScreen(graphics);
				// raceView.build is called with 10, 20, ... up to 100, so a race takes ten frames
				// to build; at 100 the cached background is dropped and reloaded on later menu
				// use.
				transitionProgress += 10;
				raceView.build(raceConfig, transitionProgress, screenWidth, screenHeight);
				if (transitionProgress == 100) {
					backgroundImage = null;
					System.gc();
					clearInput();
				}
				clearInput();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Places one carousel item on an ellipse around (centerX, centerY) and draws it. angleDeg is
	 * scaled by 3294198 / 180 for FixedMath.sin and cos, and the products with 221 and 120 are
	 * shifted right 20 bits. radiusX and radiusY are not read. The selected item gets the framed
	 * title backdrop at the right edge and its own image. The others use mainMenuImagesAlt.
	 */
	private void drawCarouselItem(Graphics graphics, int angleDeg, TextLayout style, String label, int radiusX, int radiusY, int centerX, int centerY, int index) {
		long sin = FixedMath.sin(angleDeg * 3294198L / 180L);
		int x = (int) (221 * FixedMath.cos(angleDeg * 3294198L / 180L) >> 20) + centerX;
		int y = (int) (120 * sin >> 20) + centerY;
		// Both image arrays are filled on first use. Item 4 uses "main5" and item 5 uses "main6"
		// only when more games is on, so slot 5 stays null otherwise.
		if (mainMenuImages == null) {
			mainMenuImages = new Image[Strings.mainMenuItems.length];
			System.out.println(Strings.mainMenuItems.length);
			for (int i = 0; i < mainMenuImages.length; i++) {
				switch (i) {
					case 0:
						mainMenuImages[i] = loadPngImage("main0");
						break;
					case 1:
						mainMenuImages[i] = loadPngImage("main1");
						break;
					case 2:
						mainMenuImages[i] = loadPngImage("main2");
						break;
					case 3:
						mainMenuImages[i] = loadPngImage("main3");
						break;
					case 4:
						mainMenuImages[i] = loadPngImage("main5");
						break;
					case 5:
						if (moreGamesEnabled) {
							mainMenuImages[i] = loadPngImage("main6");
						}
						break;
					default:
						break;
				}
			}
		}
		if (mainMenuImagesAlt == null) {
			mainMenuImagesAlt = new Image[Strings.mainMenuItems.length];
			for (int i = 0; i < mainMenuImagesAlt.length; i++) {
				switch (i) {
					case 0:
						mainMenuImagesAlt[i] = loadImageSafe("main0", 0);
						break;
					case 1:
						mainMenuImagesAlt[i] = loadImageSafe("main1", 0);
						break;
					case 2:
						mainMenuImagesAlt[i] = loadImageSafe("main2", 0);
						break;
					case 3:
						mainMenuImagesAlt[i] = loadImageSafe("main3", 0);
						break;
					case 4:
						mainMenuImagesAlt[i] = loadImageSafe("main5", 0);
						break;
					case 5:
						if (moreGamesEnabled) {
							mainMenuImagesAlt[i] = loadImageSafe("main6", 0);
						}
						break;
					default:
						break;
				}
			}
		}
		int width = mainMenuImages[index].getWidth();
		int height = mainMenuImages[index].getHeight();
		if (index == selectedIndex) {
			if (titleBg2 == null) {
				titleBg2 = loadPngImage("title_bg2");
			}
			if (titleFrame == null) {
				titleFrame = loadPngImage("title_frame");
			}
			int frameY = titleBg2.getHeight() - 3;
			// Anchor 8 | 16 is Graphics.RIGHT | Graphics.TOP, so both backdrop images hang from
			// the right screen edge, vertically centred.
			graphics.drawImage(titleBg2, screenWidth, screenHeight - frameY >> 1, 8 | 16);
			graphics.drawImage(titleFrame, screenWidth, screenHeight - frameY >> 1, 8 | 16);
			graphics.drawImage(mainMenuImages[index], x, y + height / 2 + 5, 32 | 4);
			style.drawLinesClipped(graphics, x + width, screenHeight / 2 + 2, label, 2 | 1024);
			return;
		}
		graphics.drawImage(mainMenuImagesAlt[index], x + width / 2, y + height / 2, 32 | 4);
		style.drawLinesClipped(graphics, x + width * 3 / 2, y - 5, label, 2);
	}
	
	/**
	 * Draws the main menu scene in layers: tiled sky, beach image at y 133, two copies of the sea
	 * animation, three cloud layers, then the title and bottom bars. The clouds move left at 3, 2
	 * and 1 pixels per frame.
	 */
	private void drawMenuBackground(Graphics graphics) {
		drawTiledBackground(graphics, "/background.png");
		if (seaAnim == null) {
			seaAnim = new AnimatedSprite("sea");
		}
		if (beachBg == null) {
			beachBg = loadPngImage("beach_bg");
		}
		graphics.drawImage(beachBg, 0, 133, 16 | 4);
		seaAnim.advanceAndDraw(graphics, 0, screenHeight - 19);
		seaAnim.advanceAndDraw(graphics, screenWidth >> 1, screenHeight - 19);
		if (cloud1 == null) {
			cloud1 = loadPngImage("cloud1");
		}
		if (cloud2 == null) {
			cloud2 = loadPngImage("cloud2");
		}
		if (cloud3 == null) {
			cloud3 = loadPngImage("cloud3");
		}
		int width = cloud1.getWidth();
		int width1 = cloud2.getWidth();
		int width2 = cloud3.getWidth();
		int offset1 = 0 - cloud1Offset;
		int offset2 = 0 - cloud2Offset;
		int offset3 = 0 - cloud3Offset;
		// Each layer starts one tile off-screen and covers the width. Java's remainder keeps the
		// sign of a negative offset. With width 100 and cloud1Offset 30, offset1 is -30, so tiles
		// start at -(100 - (-30)) = -130 and continue at -30, 70, and so on.
		for (int x = -(width2 - offset3 % width2); x < screenWidth; x += width2) {
			graphics.drawImage(cloud3, x, 143, 0);
		}
		for (int x = -(width1 - offset2 % width1); x < screenWidth; x += width1) {
			graphics.drawImage(cloud2, x, 113, 0);
		}
		for (int x = -(width - offset1 % width); x < screenWidth; x += width) {
			graphics.drawImage(cloud1, x, 53, 0);
		}
		cloud1Offset += 3;
		cloud2Offset += 2;
		cloud3Offset++;
		// Once a counter has moved more than one tile width, one width is taken off; the picture
		// looks the same and the counter stays small.
		if (offset1 < -width) {
			cloud1Offset -= width;
		}
		if (offset2 < -width1) {
			cloud2Offset -= width1;
		}
		if (offset3 < -width2) {
			cloud3Offset -= width2;
		}
		drawTitleBar(graphics);
		drawBottomBar(graphics);
	}
	
	/**
	 * The menu scene without clouds, used behind the pause menu; the cloud offsets do not advance
	 * while it is shown.
	 */
	private void drawPauseBackground(Graphics graphics) {
		drawTiledBackground(graphics, "/background.png");
		if (seaAnim == null) {
			seaAnim = new AnimatedSprite("sea");
		}
		if (beachBg == null) {
			beachBg = loadPngImage("beach_bg");
		}
		graphics.drawImage(beachBg, 0, 133, 16 | 4);
		seaAnim.advanceAndDraw(graphics, 0, screenHeight - 19);
		seaAnim.advanceAndDraw(graphics, screenWidth >> 1, screenHeight - 19);
		drawTitleBar(graphics);
		drawBottomBar(graphics);
	}
	
	private void drawTitleBar(Graphics graphics) {
		if (titleBg == null) {
			titleBg = loadPngImage("title_bg");
			// The height is recorded once, with the image, for titles drawn on other screens.
			titleBgHeight = titleBg.getHeight();
		}
		graphics.drawImage(titleBg, 0, 0, 0);
	}
	
	private void drawBottomBar(Graphics graphics) {
		if (bottomBg == null) {
			bottomBg = loadPngImage("bottom_bg");
		}
		int width = bottomBg.getWidth();
		// One extra tile covers the remainder: a 64-pixel tile on a 240-wide screen gives 240 / 64
		// + 1 = 4 tiles covering 256 pixels. Anchor 32 | 4 is Graphics.BOTTOM | Graphics.LEFT.
		int count = screenWidth / width + 1;
		for (int i = 0; i < count; i++) {
			graphics.drawImage(bottomBg, i * width, screenHeight, 32 | 4);
		}
	}
	
	private void drawTiledBackground(Graphics graphics, String path) {
		// The image is reloaded only when the path differs from the cached one, so alternating
		// between "/background.png" and "/background1.png" reloads it each time.
		if (backgroundImage == null || currentBgPath == null || !path.equals(currentBgPath)) {
			backgroundImage = ResourceLoader.loadImage(path, -1);
			backgroundWidth = backgroundImage.getWidth();
			backgroundTiles = screenWidth / backgroundWidth + 1;
			currentBgPath = path;
			System.gc();
		}
		graphics.setColor(0xFFFFFF);
		for (int i = 0; i < backgroundTiles; i++) {
			graphics.drawImage(backgroundImage, i * backgroundWidth, 0, 16 | 4);
		}
	}
	
	/**
	 * Draws five carousel items, starting at selectedIndex + 2 and counting backwards, at angles
	 * 135, 157, 179, 201 and 223 plus carouselOffset, on an ellipse centred on the right edge. The
	 * selected item is the third; it gets 2 extra degrees while still.
	 */
	private void drawCarousel(Graphics graphics, String title, String[] labels) {
		int width = screenWidth;
		plainText.drawLinesClipped(graphics, screenWidth - 5, titleBgHeight - 4, title, 4100);
		int index = (selectedIndex + 2 + labels.length) % labels.length;
		for (int i = 0; i < 5; i++) {
			int angle = i * 22 + 135;
			if (index == selectedIndex && !carouselMoving) {
				drawCarouselItem(graphics, angle + carouselOffset + 2, plainText, labels[index], 221, 120, width, screenHeight >> 1, index);
			} else {
				drawCarouselItem(graphics, angle + carouselOffset, plainText, labels[index], 221, 120, width, screenHeight >> 1, index);
			}
			index = (index - 1 + labels.length) % labels.length;
		}
		// A step takes a single frame: the offset becomes 25 or -25, which is already past 22. It
		// then resets and selectedIndex moves, wrapping by the main menu length.
		if (carouselMoving) {
			if (carouselRight) {
				carouselOffset += 25;
			} else {
				carouselOffset -= 25;
			}
			if (Math.abs(carouselOffset) > 22) {
				carouselOffset = 0;
				selectedIndex = !carouselRight ? (selectedIndex - 1 + Strings.mainMenuItems.length) % Strings.mainMenuItems.length : (selectedIndex + 1) % Strings.mainMenuItems.length;
				carouselMoving = false;
			}
		}
	}
	
	/**
	 * Picks the backdrop by the selected track's name: "beach", "city" or "jungle" in the name
	 * selects the beach, city or forest image. The other two images are dropped so only one stays
	 * loaded. The y argument is not read; the image is drawn at y 39.
	 */
	private void drawTrackPreview(Graphics graphics, int x, int y) {
		gameData.indexOfTrack(gameData.trackNames[selectedIndex]);
		if (gameData.trackNames[selectedIndex].indexOf("beach") != -1) {
			if (beachImage == null) {
				beachImage = loadPngImage("beach");
			}
			graphics.drawImage(beachImage, x, 39, 0);
			cityImage = null;
			forestImage = null;
		}
		if (gameData.trackNames[selectedIndex].indexOf("city") != -1) {
			if (cityImage == null) {
				cityImage = loadPngImage("city");
			}
			graphics.drawImage(cityImage, x, 39, 0);
			beachImage = null;
			forestImage = null;
		}
		if (gameData.trackNames[selectedIndex].indexOf("jungle") != -1) {
			if (forestImage == null) {
				forestImage = loadPngImage("forest");
			}
			graphics.drawImage(forestImage, x, 39, 0);
			beachImage = null;
			cityImage = null;
		}
	}
	
	/**
	 * Car (mode 0) or track (mode 1) selection. Mode 0 shows the rotating car model, lock, arrows
	 * and four stat bars. Mode 1 shows the track backdrop, preview, lock, arrows and a scrolling
	 * description box. Left and right steps start the slide or bar animations here; state 3 or 4
	 * sets the flags.
	 */
	private void drawSelectScreen(Graphics graphics, String title, String[] labels, int mode) {
		plainText.drawLinesClipped(graphics, screenWidth - 5, titleBgHeight, title, 4100);
		if (mode == 1) {
			// The old track slides left 40 pixels per frame until slideStep * 40 exceeds half the
			// width. Then the index steps, trackView and the description layout are replaced, and
			// the new track slides in from -screenWidth / 2. On a 240-wide screen each half takes
			// four frames.
			if (slideInProgress) {
				drawTrackPreview(graphics, -slideStep * 40, 39);
				yellowText.drawLinesClipped(graphics, -slideStep++ * 40, 49, labels[selectedIndex], 2);
				if (slideStep * 40 > screenWidth / 2) {
					if (moveDirection == 0) {
						selectedIndex = (selectedIndex - 1 + gameData.trackCount) % gameData.trackCount;
					} else if (moveDirection == 1) {
						selectedIndex = (selectedIndex + 1) % gameData.trackCount;
					}
					trackView = null;
					slideInProgress = false;
					slideBack = true;
					slideStep = 0;
					layoutId++;
				}
			} else if (slideBack) {
				drawTrackPreview(graphics, -screenWidth / 2 + slideStep++ * 40, 39);
				yellowText.drawLinesClipped(graphics, -screenWidth / 2 + slideStep * 40, 49, labels[selectedIndex], 2);
				if (-screenWidth / 2 + slideStep * 40 > 0) {
					slideBack = false;
					slideStep = 0;
				}
			} else {
				drawTrackPreview(graphics, 0, 39);
				yellowText.drawLinesClipped(graphics, 5, 49, labels[selectedIndex], 2);
			}
		}
		if (mode == 0) {
			int x = screenWidth >> 4;
			yellowText.drawLinesClipped(graphics, x, 39, labels[selectedIndex], 2);
		}
		if (mode == 0) {
			carSelectView.selectItem(selectedIndex);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			carSelectView.draw(graphics, getKeyStates());
			// The car's transform is kept so state 3 can give a recreated selection view the same
			// orientation.
			selectedCarInfo = carSelectView.items[selectedIndex].transform;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// Status 1 draws the lock image; unlock code sets statuses to 0.
			if (gameData.carStatus[selectedIndex] == 1) {
				if (lockImage == null) {
					lockImage = loadPngImage("suo");
				}
				int width = lockImage.getWidth();
				graphics.drawImage(lockImage, screenWidth - width >> 1, screenHeight * 3 >> 2, 16 | 4);
			}
		} else if (mode == 1) {
			// The preview view is built once per track, using a car model string chosen by track
			// name; names not listed get "".
			if (trackView == null) {
				String trackName = gameData.trackNames[selectedIndex];
				String carModel = "";
				if (trackName.equals("beach1")) {
					carModel = "car2";
				}
				if (trackName.equals("beach2")) {
					carModel = "car2";
				}
				if (trackName.equals("city1")) {
					carModel = "car2";
				}
				if (trackName.equals("beach3")) {
					carModel = "car2#1";
				}
				if (trackName.equals("city2")) {
					carModel = "car2#1";
				}
				if (trackName.equals("city3")) {
					carModel = "car2#1";
				}
				if (trackName.equals("jungle1")) {
					carModel = "1";
				}
				if (trackName.equals("jungle2")) {
					carModel = "1";
				}
				if (trackName.equals("jungle3")) {
					carModel = "1";
				}
				trackView = new CarState(trackName, carModel, 0, screenHeight >> 3, screenHeight / 2, screenWidth, -200, 120, -10);
			}
			trackView.draw(graphics, getKeyStates());
			graphics.setClip(0, 0, screenWidth, screenHeight);
			if (gameData.trackStatus[selectedIndex] == 1) {
				if (lockImage == null) {
					lockImage = loadPngImage("suo");
				}
				int width = lockImage.getWidth();
				graphics.drawImage(lockImage, screenWidth - width >> 1, (screenHeight >> 3) * 3, 16 | 4);
			}
		}
		if (mode == 0) {
			drawArrows(graphics, screenWidth >> 3, screenHeight * 3 >> 2);
		} else {
			drawArrows(graphics, screenWidth >> 3, (screenHeight >> 3) * 3);
		}
		if (mode == 0) {
			if (greyBar == null) {
				greyBar = loadPngImage("huitiao");
			}
			if (snowBar == null) {
				snowBar = loadPngImage("xuecao");
			}
			// Each stat bar is a full snowBar with greyBar segments covering the part above the
			// value. 10 - 2 * stat segments start at segment 2 * stat, 9 pixels apart. For stat 3
			// that is four grey segments at left + 55, 64, 73 and 82.
			int[] stats = {gameData.carTopSpeed[selectedIndex], gameData.carAcceleration[selectedIndex], gameData.carSteerWheel[selectedIndex], gameData.carGrip[selectedIndex]};
			int top = screenHeight / 5;
			int left = screenWidth / 5;
			int x1 = columnScroll1 - 100;
			int x2 = columnScroll2 - 100;
			int x3 = columnScroll3 - 100;
			int x4 = columnScroll4 - 100;
			int lineHeight = mediumFont.getHeight() - 3;
			int height = snowBar.getHeight();
			// The four stat bars slide in one after another while columnsScrolling is set
			if (!columnsScrolling) {
				plainText.drawLinesClipped(graphics, left, top + 0 + 0, Strings.carStatLabels[1], 2050);
				graphics.drawImage(snowBar, left, top + lineHeight + 0 + 4, 0);
				for (int i = 0; i < 10 - (stats[0] << 1); i++) {
					graphics.drawImage(greyBar, left + ((stats[0] << 1) + i) * 9 + 1, top + lineHeight + 0 + 4, 0);
				}
				plainText.drawLinesClipped(graphics, left, top + lineHeight + height + 8, Strings.carStatLabels[2], 2050);
				graphics.drawImage(snowBar, left, top + (lineHeight << 1) + height + 12, 0);
				for (int i = 0; i < 10 - (stats[1] << 1); i++) {
					graphics.drawImage(greyBar, left + ((stats[1] << 1) + i) * 9 + 1, top + (lineHeight << 1) + height + 12, 0);
				}
				plainText.drawLinesClipped(graphics, left, top + (lineHeight << 1) + (height << 1) + 16, Strings.carStatLabels[3], 2050);
				graphics.drawImage(snowBar, left, top + lineHeight * 3 + (height << 1) + 20, 0);
				for (int i = 0; i < 10 - (stats[2] << 1); i++) {
					graphics.drawImage(greyBar, left + ((stats[2] << 1) + i) * 9 + 1, top + lineHeight * 3 + (height << 1) + 20, 0);
				}
				plainText.drawLinesClipped(graphics, left, top + lineHeight * 3 + height * 3 + 24, Strings.carStatLabels[4], 2050);
				graphics.drawImage(snowBar, left, top + (lineHeight << 2) + height * 3 + 28, 0);
				for (int i = 0; i < 10 - (stats[3] << 1); i++) {
					graphics.drawImage(greyBar, left + ((stats[3] << 1) + i) * 9 + 1, top + (lineHeight << 2) + height * 3 + 28, 0);
				}
			} else if (x1 < left) {
				plainText.drawLinesClipped(graphics, x1, top + 0 + 0, Strings.carStatLabels[1], 2);
				graphics.drawImage(snowBar, x1, top + lineHeight + 0 + 4, 0);
				for (int i = 0; i < 10 - (stats[0] << 1); i++) {
					graphics.drawImage(greyBar, x1 + ((stats[0] << 1) + i) * 9 + 1, top + lineHeight + 0 + 4, 0);
				}
				columnScroll1 += 80;
			} else {
				plainText.drawLinesClipped(graphics, left, top + 0 + 0, Strings.carStatLabels[1], 2);
				graphics.drawImage(snowBar, left, top + lineHeight + 0 + 4, 0);
				for (int i = 0; i < 10 - (stats[0] << 1); i++) {
					graphics.drawImage(greyBar, left + ((stats[0] << 1) + i) * 9 + 1, top + lineHeight + 0 + 4, 0);
				}
				if (x2 < left) {
					plainText.drawLinesClipped(graphics, x2, top + lineHeight + height + 8, Strings.carStatLabels[2], 2);
					graphics.drawImage(snowBar, x2, top + (lineHeight << 1) + height + 12, 0);
					for (int i = 0; i < 10 - (stats[1] << 1); i++) {
						graphics.drawImage(greyBar, x2 + ((stats[1] << 1) + i) * 9 + 1, top + (lineHeight << 1) + height + 12, 0);
					}
					columnScroll2 += 80;
				} else {
					plainText.drawLinesClipped(graphics, left, top + lineHeight + height + 8, Strings.carStatLabels[2], 2);
					graphics.drawImage(snowBar, left, top + (lineHeight << 1) + height + 12, 0);
					for (int i = 0; i < 10 - (stats[1] << 1); i++) {
						graphics.drawImage(greyBar, left + ((stats[1] << 1) + i) * 9 + 1, top + (lineHeight << 1) + height + 12, 0);
					}
					if (x3 < left) {
						plainText.drawLinesClipped(graphics, x3, top + (lineHeight << 1) + (height << 1) + 16, Strings.carStatLabels[3], 2);
						graphics.drawImage(snowBar, x3, top + lineHeight * 3 + (height << 1) + 20, 0);
						for (int i = 0; i < 10 - (stats[2] << 1); i++) {
							graphics.drawImage(greyBar, x3 + ((stats[2] << 1) + i) * 9 + 1, top + lineHeight * 3 + (height << 1) + 20, 0);
						}
						columnScroll3 += 80;
					} else {
						plainText.drawLinesClipped(graphics, left, top + (lineHeight << 1) + (height << 1) + 16, Strings.carStatLabels[3], 2);
						graphics.drawImage(snowBar, left, top + lineHeight * 3 + (height << 1) + 20, 0);
						for (int i = 0; i < 10 - (stats[2] << 1); i++) {
							graphics.drawImage(greyBar, left + ((stats[2] << 1) + i) * 9 + 1, top + lineHeight * 3 + (height << 1) + 20, 0);
						}
						if (x4 < left) {
							plainText.drawLinesClipped(graphics, x4, top + lineHeight * 3 + height * 3 + 24, Strings.carStatLabels[4], 2);
							graphics.drawImage(snowBar, x4, top + (lineHeight << 2) + height * 3 + 28, 0);
							for (int i = 0; i < 10 - (stats[3] << 1); i++) {
								graphics.drawImage(greyBar, x4 + ((stats[3] << 1) + i) * 9 + 1, top + (lineHeight << 2) + height * 3 + 28, 0);
							}
							columnScroll4 += 80;
						} else {
							plainText.drawLinesClipped(graphics, left, top + lineHeight * 3 + height * 3 + 24, Strings.carStatLabels[4], 2);
							graphics.drawImage(snowBar, left, top + (lineHeight << 2) + height * 3 + 28, 0);
							for (int i = 0; i < 10 - (stats[3] << 1); i++) {
								graphics.drawImage(greyBar, left + ((stats[3] << 1) + i) * 9 + 1, top + (lineHeight << 2) + height * 3 + 28, 0);
							}
							// The last bar in place ends the animation; the car screen ignores its
							// keys while columnsScrolling is set.
							columnScroll4 = 0;
							columnScroll3 = 0;
							columnScroll2 = 0;
							columnScroll1 = 0;
							columnScroll0 = 0;
							columnsScrolling = false;
						}
					}
				}
			}
		} else if (mode == 1) {
			int boxX = screenWidth >> 4;
			int boxY = screenHeight * 7 / 12;
			int boxWidth = screenWidth * 7 / 8;
			int boxHeight = screenHeight >> 2;
			graphics.setColor(0xFFFFFF);
			graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 10, 10);
			graphics.setColor(0xCCE8EA);
			graphics.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 10, 10);
			short[] layout;
			// The description layout is created only when none exists at layoutId, so layoutId
			// must change (as the slide does) for a new track's text to appear.
			if ((layout = TextLayout.getLayout(layoutId)) == null) {
				int textX = boxX + 6;
				int textY = boxY + 6;
				int textWidth = boxWidth - 12;
				int textHeight = boxHeight - 12;
				int halfWidth = textWidth / 2;
				TextLayout style = bodyText;
				TextLayout.createLayout(Strings.trackDescriptions[selectedIndex], textX, textY, textWidth, textHeight, halfWidth, 0, 2049, 2, 0, 10000, style, false);
				layout = TextLayout.getLayout(layoutId);
			}
			layout[11] = 1;
			TextLayout.drawLayout(graphics, layoutId);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			if (arrowPointer == null) {
				arrowPointer = new AnimatedSprite("arrow_p");
			}
			// Layout flags 1, 2 and 3 decide whether an up arrow, a down arrow or both are drawn
			// at the box edges.
			if (TextLayout.getLayoutFlags(layoutId) == 1) {
				arrowPointer.drawFrame(graphics, screenWidth >> 1, boxY + 6, arrowUpId);
				return;
			}
			if (TextLayout.getLayoutFlags(layoutId) == 2) {
				arrowPointer.drawFrame(graphics, screenWidth >> 1, boxY + boxHeight - 6, arrowDownId);
				return;
			}
			if (TextLayout.getLayoutFlags(layoutId) == 3) {
				arrowPointer.drawFrame(graphics, screenWidth >> 1, boxY + 6, arrowUpId);
				arrowPointer.drawFrame(graphics, screenWidth >> 1, boxY + boxHeight - 6, arrowDownId);
			}
		}
	}
	
	/**
	 * Draws the left arrow at x and its mirror at screenWidth - x, both from the one arrowAnim
	 * sprite. An active side plays the current animation until it reports ended. The animation is
	 * then set to -1 and the flag cleared, so later frames show the idle frames again. arrowAnim
	 * must already exist.
	 */
	private void drawArrows(Graphics graphics, int x, int y) {
		if (leftArrowActive) {
			if (!arrowAnim.ended) {
				arrowAnim.advanceAndDraw(graphics, x, y);
			} else {
				arrowAnim.setAnimation(-1);
				leftArrowActive = false;
			}
		} else {
			arrowAnim.drawFrame(graphics, x, y, arrowLeftIdleFrame);
		}
		if (rightArrowActive) {
			if (!arrowAnim.ended) {
				arrowAnim.advanceAndDraw(graphics, screenWidth - x, y);
				return;
			}
			arrowAnim.setAnimation(-1);
			rightArrowActive = false;
			return;
		}
		arrowAnim.drawFrame(graphics, screenWidth - x, y, arrowRightIdleFrame);
	}
	
	/**
	 * Draws one championship: its name, a row per track with preview frame, lock, name, best lap
	 * and cup, the goal line, and the rewards still locked with points against the required
	 * points. The three cup sprites are built from the first one, so trackIds must have at most
	 * three entries.
	 */
	private void drawChampionship(Graphics graphics, String title, String[] labels, int[] cupTypes, int[] statuses, String[] trackIds, String[] targets, int[] conditions, int[] types) {
		if (cupAnims == null) {
			cupAnims = new AnimatedSprite[3];
			cupAnims[0] = new AnimatedSprite("cup");
			cupAnims[1] = new AnimatedSprite(cupAnims[0]);
			cupAnims[2] = new AnimatedSprite(cupAnims[0]);
		}
		if (trackAnim == null) {
			trackAnim = new AnimatedSprite("track");
		}
		if (lockImage == null) {
			lockImage = loadPngImage("suo");
		}
		if (smallCarImage == null) {
			smallCarImage = loadPngImage("smallcar");
		}
		if (smallFlagImage == null) {
			smallFlagImage = loadPngImage("smallflag");
		}
		int status = statuses[selectedIndex];
		plainText.drawLinesClipped(graphics, screenWidth - 3, titleBgHeight, title, 4100);
		plainText.drawLinesClipped(graphics, screenWidth >> 4, (screenHeight >> 3) + 10, labels[selectedIndex], 2);
		// Rows start at 5/16 of the height and are 3/16 apart; on a 320-high screen rows sit at y
		// 100, 160 and 220.
		int y0 = screenHeight * 5 >> 4;
		int rowH = screenHeight * 3 >> 4;
		for (int row = 0; row < trackIds.length; row++) {
			int track = gameData.indexOfTrack(trackIds[row]);
			String trackName = Strings.trackNames[track];
			trackAnim.drawFrame(graphics, (screenWidth >> 3) + 10, y0 + rowH * row + 10, track);
			int current = gameData.indexOfChampionship(gameData.curChampionshipName);
			int lastOpen = gameData.getLastOpenChampionship();
			int race = gameData.indexOfTrackInChampionship(gameData.curChampionshipName, gameData.currentTrackName);
			// A row is locked when the whole championship is locked. It is also locked when the
			// championship is in progress (championshipHasOver 1) and either the row lies past the
			// current race of the last open championship, or the championship is not the last open
			// one and the row is past the first.
			if (status == 1 || gameData.championshipHasOver[selectedIndex] == 1 && current == lastOpen && row > race || gameData.championshipHasOver[selectedIndex] == 1 && current != lastOpen && row > 0) {
				graphics.drawImage(lockImage, screenWidth >> 3, y0 + rowH * row, 0);
			}
			// The playable race is shown in yellow: the first row for a championship that is not
			// current, or the current race row for the current one.
			if (status == 0 && (current != selectedIndex && row == 0 || current == selectedIndex && row == race)) {
				yellowText.drawLinesClipped(graphics, screenWidth / 3 - 4, y0 + rowH * row, trackName, 2);
			} else {
				plainText.drawLinesClipped(graphics, screenWidth / 3 - 4, y0 + rowH * row, trackName, 2);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
			plainText.drawLinesClipped(graphics, screenWidth / 3 - 15 + 10, y0 + rowH * row + 17,
					new StringBuffer().append("   ").append(formatTime(gameData.trackBestLap[track])).toString(), 2);
			// The cup animation number is the stored cup type of that race; computeResults stores
			// the finishing position there.
			cupAnims[row].setAnimation(cupTypes[row]);
			cupAnims[row].advanceAndDraw(graphics, (screenWidth << 3 >> 3) - 15 + 2, y0 + 35 + rowH * row);
		}
		if (championLine == null) {
			championLine = loadPngImage("championline");
		}
		int width = championLine.getWidth();
		int height = championLine.getHeight();
		int lineWidth = screenWidth * 3 >> 2;
		int lineX = screenWidth >> 3;
		int lineY = screenHeight * 7 >> 3;
		int tiles = lineWidth / width + 1;
		for (int i = 0; i < tiles; i++) {
			graphics.drawImage(championLine, lineX + i * width, lineY - height / 2, 0);
		}
		drawArrows(graphics, (screenWidth * 3 >> 5) - 6, lineY);
		// A car reward (type 0) or championship reward (type 1) is shown only while still locked,
		// at fixed icon positions with text such as "12/30" (current points / required points).
		for (int i = 0; i < targets.length; i++) {
			if (types[i] == 0 && gameData.carStatus[gameData.indexOfCar(targets[i])] == 1) {
				int iconX = screenWidth / 6 - 10;
				int iconY = lineY;
				int iconWidth = smallCarImage.getWidth();
				int iconHeight = smallCarImage.getHeight();
				graphics.drawImage(smallCarImage, iconX, iconY - iconHeight / 2, 0);
				plainText.drawLinesClipped(graphics, iconX + iconWidth, iconY - iconHeight / 4,
						new StringBuffer().append("").append(gameData.championshipCurPoints[selectedIndex]).append("/").append(conditions[i]).toString(), 2);
			}
			if (types[i] == 1 && gameData.championshipStatus[gameData.indexOfChampionship(targets[i])] == 1) {
				int iconX = (screenWidth >> 1) + 2;
				int iconY = lineY;
				int iconWidth = smallFlagImage.getWidth();
				int iconHeight = smallFlagImage.getHeight();
				graphics.drawImage(smallFlagImage, iconX, iconY - iconHeight / 2, 0);
				plainText.drawLinesClipped(graphics, iconX + iconWidth, iconY - iconHeight / 4,
						new StringBuffer().append("").append(gameData.championshipCurPoints[selectedIndex]).append("/").append(conditions[i]).toString(), 2);
			}
		}
	}
	
	/**
	 * Draws a centred list with optional title, 24 pixels per row, centred vertically in the band
	 * from top of the given height. With top 80, height 160 and three rows without a title, rows
	 * start at 80 + (160 - 72) / 2 = 124. With hasToggles, rows 0 and 1 show "label on/off" and
	 * highlight the word matching vibrateOn or hintsEnabled when selected.
	 */
	private void drawOptionList(Graphics graphics, String title, String[] labels, boolean hasToggles, TextLayout style, int top, int height) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int y;
		if (title != null) {
			y = top + (height - (labels.length + 1) * 24) / 2;
		} else {
			y = top + (height - labels.length * 24) / 2;
		}
		if (title != null) {
			style.drawLines(graphics, screenWidth / 2, y, title, 1);
			y += 24;
		}
		for (int i = 0; i < labels.length; i++) {
			String label = labels[i];
			int labelWidth = style.textWidth(label);
			int spaceWidth = style.textWidth(" ");
			String onText = Strings.onText;
			int onWidth = style.textWidth(onText);
			int slashWidth = style.textWidth("/");
			String offText = Strings.offText;
			int offWidth = style.textWidth(offText);
			if (TextLayout.rightToLeft) {
				new StringBuffer().append(offText).append("/").append(onText).append(" ").append(label).toString();
			} else {
				new StringBuffer().append(label).append(" ").append(onText).append("/").append(offText).toString();
			}
			if (hasToggles) {
				// For right-to-left layouts (rightToLeft), the row is laid out mirrored from
				// the centre, starting at the right edge.
				int x = screenWidth / 2 + (TextLayout.rightToLeft ? 1 : -1) * (labelWidth + spaceWidth + onWidth + slashWidth + offWidth) / 2;
				// Only rows 0 and 1 are toggles; rows 2 and 3 are highlighted as whole labels when
				// selected.
				if (i > -1 && i < 2) {
					if (TextLayout.rightToLeft) {
						x -= labelWidth + spaceWidth;
					}
					style.drawLinesClipped(graphics, x, y,
							TextLayout.rightToLeft ? new StringBuffer().append(" ").append(label).toString()
							: new StringBuffer().append(label).append(" ").toString(), 2);
					// Each part's x follows the previous part's width, moving right for
					// left-to-right text and left for right-to-left text.
					int onX = x + (TextLayout.rightToLeft ? -onWidth : labelWidth + spaceWidth);
					if (i == selectedIndex && (selectedIndex == 0 && vibrateOn || selectedIndex == 1 && hintsEnabled)) {
						highlightText.drawLinesClipped(graphics, onX, y, onText, 2);
					} else {
						style.drawLinesClipped(graphics, onX, y, onText, 2);
					}
					int slashX = onX + (TextLayout.rightToLeft ? -slashWidth : onWidth);
					style.drawLinesClipped(graphics, slashX, y, "/", 2);
					int offX = slashX + (TextLayout.rightToLeft ? -offWidth : slashWidth);
					if (i == selectedIndex && (selectedIndex == 0 && !vibrateOn || selectedIndex == 1 && !hintsEnabled)) {
						highlightText.drawLinesClipped(graphics, offX, y, offText, 2);
					} else {
						style.drawLinesClipped(graphics, offX, y, offText, 2);
					}
				} else if (i == selectedIndex && i > 1 && i < 4) {
					highlightText.drawLinesClipped(graphics, screenWidth / 2, y, labels[selectedIndex], 1);
				} else {
					style.drawLines(graphics, screenWidth >> 1, y, labels[i], 1);
				}
			} else if (i == selectedIndex) {
				highlightText.drawLinesClipped(graphics, screenWidth / 2, y, labels[i], 1);
			} else {
				style.drawLines(graphics, screenWidth >> 1, y, labels[i], 1);
			}
			y += 24;
		}
	}
	
	/**
	 * Lists the current championship's tracks, highlighting the current race, then each reward
	 * with current points against the target. The block starts at two thirds of the free space:
	 * with clip height 320 and three tracks, (320 - 144) * 2 / 3 = 117.
	 */
	private void drawChampionshipTracks(Graphics graphics, String title, String[] trackIds, String[] targets, int[] conditions, int[] types) {
		int y = (graphics.getClipHeight() - 24 * (trackIds.length + 3) << 1) / 3;
		bodyText.drawLines(graphics, graphics.getClipWidth() / 2, y, title, 1);
		y += 48;
		for (int i = 0; i < trackIds.length; i++) {
			if (gameData.currentTrackName.equals(trackIds[i])) {
				highlightText.drawLines(graphics, graphics.getClipWidth() / 2, y, gameData.getTrackDisplayName(trackIds[i]), 1);
			} else {
				bodyText.drawLines(graphics, graphics.getClipWidth() / 2, y, gameData.getTrackDisplayName(trackIds[i]), 1);
			}
			y += 24;
		}
		for (int i = 0; i < targets.length; i++) {
			if (types[i] == 0) {
				bodyText.drawLines(graphics, graphics.getClipWidth() / 2, y,
						new StringBuffer().append(gameData.getCarDisplayName(targets[i])).append("  ").append(gameData.championshipCurPoints[gameData.indexOfChampionship(gameData.curChampionshipName)]).append("/")
						.append(conditions[i]).toString(), 1);
			}
			if (types[i] == 1) {
				bodyText.drawLines(graphics, graphics.getClipWidth() / 2, y,
						new StringBuffer().append(targets[i]).append("  ").append(gameData.championshipCurPoints[gameData.indexOfChampionship(gameData.curChampionshipName)]).append("/").append(conditions[i])
						.toString(), 1);
			}
			y += 24;
		}
	}
	
	/**
	 * Adds a colon to a label unless its last character is already one; for an empty label indexOf
	 * searches from 0, finds nothing and returns ":".
	 */
	private static String colonSuffix(String label) {
		if (label.indexOf(":", label.length() - 1) != -1) {
			return "";
		}
		return ":";
	}
	
	/**
	 * Turns the finished race in raceConfig into resultRows and updates records, championship
	 * points, cups, the current race and unlocks, then saves. The body is guarded by needsReload,
	 * so repeated calls from state 11 do the work once.
	 */
	private void computeResults(Graphics graphics) {
		if (needsReload) {
			int playerValue = 0;
			int position;
			// The player is car slot 0, so the row whose first value is 0 gives the finishing
			// position (index from 0) and the player's value. If no row matches, position ends
			// equal to the number of rows.
			for (position = 0; position < raceConfig.standings.length; position++) {
				if (raceConfig.standings[position][0] == 0) {
					playerValue = raceConfig.standings[position][1];
					break;
				}
			}
			if (gameMode == MODE_QUICK_RACE) {
				int track = gameData.indexOfTrack(currentLevel);
				int lapCount;
				int[] lapTimes = new int[lapCount = gameData.trackCycleNum[track]];
				// raceConfig.lapEndTimes holds cumulative times. The inner loop ends with previous =
				// lap - 1, so each entry becomes that lap's split. For example, cumulative times
				// 30000 and 61000 give laps of 30000 and 31000.
				for (int lap = 0; lap < lapCount; lap++) {
					if (lap == 0) {
						lapTimes[0] = raceConfig.lapEndTimes[0];
					} else {
						for (int previous = 0; previous < lap; previous++) {
							lapTimes[lap] = raceConfig.lapEndTimes[lap] - raceConfig.lapEndTimes[previous];
						}
					}
				}
				for (int lap = 0; lap < lapTimes.length; lap++) {
					// trackBestLap holds the best lap recorded for the track, and a faster lap
					// replaces it.
					if (lapTimes[lap] < gameData.trackBestLap[track]) {
						gameData.trackBestLap[track] = lapTimes[lap];
					}
				}
				// The quick-race table has lapCount + 3 rows: track name, position, one row per
				// lap and the track's best lap.
				resultRows = new String[lapCount + 3][2];
				resultRows[0][0] = Strings.trackNames[track];
				resultRows[0][1] = "";
				resultRows[1][0] = new StringBuffer().append(Strings.positionLabel).append(colonSuffix(Strings.positionLabel)).toString();
				resultRows[1][1] = new StringBuffer().append("").append(position + 1).toString();
				for (int lap = 0; lap < lapCount; lap++) {
					resultRows[lap + 2][0] = new StringBuffer().append(Strings.lapLabel).append(lap + 1).append(colonSuffix(Strings.lapLabel)).toString();
					resultRows[lap + 2][1] = formatTime(lapTimes[lap]);
				}
				resultRows[lapCount + 2][0] = new StringBuffer().append(Strings.bestLapLabel).append(colonSuffix(Strings.bestLapLabel)).toString();
				resultRows[lapCount + 2][1] = formatTime(gameData.trackBestLap[track]);
			} else if (gameMode == MODE_ENDURANCE) {
				int track = gameData.indexOfTrack(currentLevel);
				if (playerValue > gameData.trackBestDistance[track]) {
					gameData.trackBestDistance[track] = playerValue;
				}
				// The value is shown with one decimal: 12345 gives "12.3KM".
				String distance = new StringBuffer().append("").append(playerValue / 1000).append(".").append(playerValue / 100 % 10)
						.append("KM").toString();
				String bestDistance = new StringBuffer().append("").append(gameData.trackBestDistance[track] / 1000).append(".")
						.append(gameData.trackBestDistance[track] / 100 % 10).append("KM").toString();
				resultRows = new String[5][2];
				resultRows[0][0] = Strings.trackNames[track];
				resultRows[0][1] = "";
				resultRows[1][0] = new StringBuffer().append(Strings.playerLabel).append(colonSuffix(Strings.playerLabel)).toString();
				resultRows[1][1] = gameData.playerName.toUpperCase();
				resultRows[2][0] = new StringBuffer().append(Strings.timeLabel).append(colonSuffix(Strings.timeLabel)).toString();
				resultRows[2][1] = raceConfig.formatTime(raceConfig.finishTime);
				resultRows[3][0] = new StringBuffer().append(Strings.distanceLabel).append(colonSuffix(Strings.distanceLabel)).toString();
				resultRows[3][1] = distance;
				resultRows[4][0] = new StringBuffer().append(Strings.bestDistanceLabel).append(colonSuffix(Strings.bestDistanceLabel)).toString();
				resultRows[4][1] = bestDistance;
			} else if (gameMode == MODE_CHAMPIONSHIP) {
				int championship = gameData.indexOfChampionship(gameData.curChampionshipName);
				int race = gameData.indexOfChampionshipTrack(gameData.currentTrackName, championship);
				// Points for the finishing position are added, and the position is stored as this
				// race's cup type, which drawChampionship uses as the cup animation.
				gameData.championshipCurPoints[championship] += gameData.championshipPoints[championship][position];
				gameData.championshipCupTypes[championship][race] = position;
				int track = gameData.indexOfTrack(currentLevel);
				int lapCount;
				int[] lapTimes = new int[lapCount = gameData.trackCycleNum[track]];
				for (int lap = 0; lap < lapCount; lap++) {
					if (lap == 0) {
						lapTimes[0] = raceConfig.lapEndTimes[0];
					} else {
						for (int previous = 0; previous < lap; previous++) {
							lapTimes[lap] = raceConfig.lapEndTimes[lap] - raceConfig.lapEndTimes[previous];
						}
					}
				}
				// The fastest lap starts at 180000 and is lowered by any faster lap.
				int fastestLap = 180000;
				for (int lap = 0; lap < lapTimes.length; lap++) {
					if (lapTimes[lap] < gameData.trackBestLap[track]) {
						gameData.trackBestLap[track] = lapTimes[lap];
					}
					if (lapTimes[lap] < fastestLap) {
						fastestLap = lapTimes[lap];
					}
				}
				resultRows = new String[5][2];
				resultRows[0][0] = Strings.trackNames[track];
				resultRows[0][1] = "";
				resultRows[1][0] = new StringBuffer().append(Strings.playerLabel).append(colonSuffix(Strings.playerLabel)).toString();
				resultRows[1][1] = gameData.playerName.toUpperCase();
				resultRows[2][0] = new StringBuffer().append(Strings.positionLabel).append(colonSuffix(Strings.positionLabel)).toString();
				resultRows[2][1] = new StringBuffer().append("").append(position + 1).toString();
				resultRows[3][0] = new StringBuffer().append(Strings.pointsLabel).append(colonSuffix(Strings.pointsLabel)).toString();
				resultRows[3][1] = new StringBuffer().append("").append(gameData.championshipPoints[championship][position]).toString();
				resultRows[4][0] = new StringBuffer().append(Strings.fastestLapLabel).append(colonSuffix(Strings.fastestLapLabel)).toString();
				resultRows[4][1] = raceConfig.formatTime(fastestLap);
				// Races 0 and 1 move the current track to the next race. Race index 2 ends the
				// championship, clears championshipHasOver and applies the unlocks.
				if (race < 2) {
					gameData.currentTrackName = gameData.championshipTrackNames[championship][race + 1];
				} else {
					gameData.championshipHasOver[championship] = 0;
					applyChampionshipUnlocks();
					if (gameMode == MODE_CHAMPIONSHIP) {
						String message = null;
						// The message joins car, championship and track unlock lines with "~ ~"
						// between them and shows them in a slide-in panel whose first frame is
						// drawn right away.
						if (pendingCarName != null || pendingItemName != null) {
							if (pendingCarName != null) {
								message = fillPlaceholder(Strings.carUnlockedText, '*', unlockedCarLabel);
							}
							if (pendingItemName != null) {
								if (message != null) {
									message = new StringBuffer().append(message).append("~").append(" ").append("~")
											.append(fillPlaceholder(Strings.championshipUnlockedText, '*', pendingItemLabel)).toString();
								} else {
									message = fillPlaceholder(Strings.championshipUnlockedText, '*', pendingItemLabel);
								}
								if (pendingItemList != null) {
									String[] unlockedTracks = StringTools.split(pendingItemList, ',');
									for (int i = 0; i < unlockedTracks.length; i++) {
										message = new StringBuffer().append(message).append("~").append(" ").append("~")
												.append(fillPlaceholder(Strings.trackUnlockedText, '*', unlockedTracks[i])).toString();
									}
								}
							}
							openPanel(message, screenWidth >> 1, screenHeight >> 1, screenWidth * 3 >> 3, screenWidth * 3 >> 3);
							if (dialogState < 0) {
								drawSlideInPanel(graphics);
							}
						}
					}
				}
			}
			ResourceLoader.saveRecord("RALLY_DATA", gameData.serialize());
			needsReload = false;
		}
	}
	
	/**
	 * Width of the dialog bar image, loading it on first use; prompts and panels use half of it as
	 * their height.
	 */
	private int blueBarWidth() {
		if (blueBar == null) {
			blueBar = loadPngImage("bluetiao");
		}
		return blueBar.getWidth();
	}
	
	/**
	 * Draws a dialog box centred on the screen: top bar with optional title, a white body of the
	 * given height, and a flipped bar below. It sets dialogWidth and panelTop for callers.
	 * Optional left/right and scroll arrows are drawn, and text is shown through a TextLayout
	 * created once per layoutId.
	 */
	private void drawDialogBox(Graphics graphics, String title, int height, String text, boolean showArrows, boolean showScrollArrows) {
		if (blueBar == null) {
			blueBar = loadPngImage("bluetiao");
		}
		if (blueBarCopy == null) {
			// The bottom bar is made with transform 1, which in MIDP is
			// Sprite.TRANS_MIRROR_ROT180, a vertically flipped copy.
			blueBarCopy = Image.createImage(blueBar, 0, 0, blueBar.getWidth(), blueBar.getHeight(), 1);
		}
		ensureArrowAnim();
		int width = blueBar.getWidth();
		int barH = blueBar.getHeight();
		dialogWidth = width;
		int x = screenWidth - width >> 1;
		// Centres bars plus body: on a 320-high screen with body 160 and bar 20, the top bar is at
		// y 60, panelTop 80 and the bottom bar at 240.
		int y = screenHeight - height - (barH << 1) >> 1;
		panelTop = y + barH;
		graphics.drawImage(blueBar, x, y, 0);
		if (title != null) {
			plainText.layoutAndDraw(graphics, (screenWidth + 40) / 2 - 2, y + barH / 2, title, 1 | 1024, -20, 0, screenWidth + 40, screenHeight);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(x, y + barH, width, height);
		graphics.drawImage(blueBarCopy, x, y + barH + height, 0);
		if (showArrows) {
			if (arrowPointer == null) {
				arrowPointer = new AnimatedSprite("arrow_p");
			}
			arrowPointer.drawFrame(graphics, x + 10, y + barH * 3 / 4, arrowLeftId);
			arrowPointer.drawFrame(graphics, x + width - 10, y + barH * 3 / 4, arrowRightId);
		}
		if (showScrollArrows && !slidingOut) {
			if (arrowPointer == null) {
				arrowPointer = new AnimatedSprite("arrow_p");
			}
			if (TextLayout.getLayoutFlags(layoutId) == 1) {
				arrowPointer.drawFrame(graphics, screenWidth >> 1, y + height + barH * 3 / 2 - 2, arrowUpId);
			}
			if (TextLayout.getLayoutFlags(layoutId) == 2) {
				arrowPointer.drawFrame(graphics, screenWidth >> 1, y + height + barH * 3 / 2 + 2, arrowDownId);
			}
			if (TextLayout.getLayoutFlags(layoutId) == 3) {
				arrowPointer.drawFrame(graphics, screenWidth >> 1, y + height + barH * 3 / 2 - 2, arrowUpId);
				arrowPointer.drawFrame(graphics, screenWidth >> 1, y + height + barH * 3 / 2 + 2, arrowDownId);
			}
		}
		// In the greeting state the text is drawn directly at the screen centre instead of through
		// a layout.
		if (state == 20) {
			bodyText.drawLines(graphics, screenWidth >> 1, screenHeight >> 1, text, 1 | 1024);
			return;
		}
		if (text != null) {
			short[] layout;
			if ((layout = TextLayout.getLayout(layoutId)) == null) {
				int textX = x + 8;
				int textY = y + barH + 8;
				int textWidth = width - 16;
				TextLayout.createLayout(text, textX, textY, textWidth, height - 8, textWidth / 2, 0, 2049, 2, 0, 5, bodyText, false);
				layout = TextLayout.getLayout(layoutId);
			}
			layout[11] = 1;
			TextLayout.drawLayout(graphics, layoutId);
		}
	}
	
	/**
	 * Draws the result rows as a table under the title: a header bar with rows[0][0], then one
	 * body row per further entry with a 2-pixel grey line above it and alternating backgrounds. A
	 * flipped bar closes the table. With bar height 20, row i starts at y + i * 22, and the whole
	 * table is centred vertically.
	 */
	private void drawResultTable(Graphics graphics, String[][] rows, String title) {
		int rowCount = rows.length + 1;
		plainText.drawLinesClipped(graphics, screenWidth - 5 + 2, titleBgHeight, title, 4100);
		if (blueBar == null) {
			blueBar = loadPngImage("bluetiao");
		}
		if (blueBarCopy == null) {
			blueBarCopy = Image.createImage(blueBar, 0, 0, blueBar.getWidth(), blueBar.getHeight(), 1);
		}
		int width = blueBar.getWidth();
		int height;
		int tableH = (height = blueBar.getHeight()) * rowCount;
		int x = screenWidth - width >> 1;
		int y = screenHeight - tableH >> 1;
		graphics.drawImage(blueBar, x, y, 0);
		yellowText.drawLinesClipped(graphics, x + 2, y + height / 4, rows[0][0], 2);
		for (int i = 1; i < rowCount - 1; i++) {
			graphics.setColor(0xCBCBCB);
			graphics.fillRect(x, y + i * height + (i - 1 << 1), width, 2);
			if (i % 2 == 1) {
				graphics.setColor(0xFFFFFF);
			} else {
				graphics.setColor(0xDBDBE8);
			}
			graphics.fillRect(x, y + i * (height + 2), width, height);
			plainText.drawLinesClipped(graphics, x + 2, y + i * (height + 2) + 4, rows[i][0], 2);
			// With language "ru", distance values and the player name row are drawn with the
			// system font anchored Graphics.TOP | Graphics.RIGHT (24), not through the text style.
			if (rows[i][1].indexOf("KM") != -1) {
				if (language.equals("ru")) {
					graphics.setColor(0);
					graphics.setFont(largeFont);
					graphics.drawString(rows[i][1], screenWidth - (screenWidth - width) / 2 - 10, y + i * (height + 2) + 4, 24);
				} else {
					plainText.drawLinesClipped(graphics, screenWidth - (screenWidth - width) / 2 - 10, y + i * (height + 2) + 4, rows[i][1], 4);
				}
			} else if (i == 1 && language.equals("ru") && (gameMode == MODE_CHAMPIONSHIP || gameMode == MODE_ENDURANCE)) {
				graphics.setColor(0);
				graphics.setFont(largeFont);
				graphics.drawString(gameData.playerName, screenWidth - (screenWidth - width) / 2 - 10, y + i * (height + 2) + 4, 24);
			} else {
				plainText.drawLinesClipped(graphics, screenWidth - (screenWidth - width) / 2 - 5, y + i * (height + 2) + 4, rows[i][1], 4);
			}
		}
		graphics.setColor(0xCBCBCB);
		graphics.fillRect(x, y + (rowCount - 1) * height + (rowCount - 2 << 1), width, 2);
		graphics.drawImage(blueBarCopy, x, y + (rowCount - 1) * (height + 2), 0);
	}
	
	/**
	 * For each side, "image" draws that side's soft key icon, "exit" on the right draws the exit
	 * icon, "" draws nothing, and any other string is drawn as text.
	 */
	private void drawSoftKeys(Graphics graphics, String left, String right) {
		if (softKeyLeft == null) {
			softKeyLeft = loadPngImage("soft1");
		}
		if (softKeyRight == null) {
			softKeyRight = loadPngImage("soft2");
		}
		if (exitIcon == null) {
			exitIcon = loadPngImage("exit");
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (left.equals("image")) {
			graphics.drawImage(softKeyLeft, 5, screenHeight - 20, 0);
		} else if (!left.equals("")) {
			plainText.drawLinesClipped(graphics, 5, screenHeight - 18, left, 2);
		}
		if (right.equals("image")) {
			graphics.drawImage(softKeyRight, screenWidth - 5, screenHeight - 18, 8 | 16);
		} else if (right.equals("exit")) {
			graphics.drawImage(exitIcon, screenWidth - 5, screenHeight - 19, 8 | 16);
		} else if (!right.equals("")) {
			plainText.drawLinesClipped(graphics, screenWidth - 5, graphics.getClipHeight() - 18, right, 4);
		}
	}
	
	/**
	 * Switches to a menu state, remembering the old mode, state and selection for restoreState. It
	 * also sets screenMode to 1, so it ends the loader or race display. It clears input, text
	 * layouts, the key-sequence flags and the championship prompt flags.
	 */
	private void changeState(int newState) {
		savedScreenMode = screenMode;
		savedState = state;
		savedChoice = selectedIndex;
		screenMode = 1;
		state = newState;
		// A large counter for the name-entry state.
		if (newState == 19) {
			blinkCounter = 999;
		}
		// In championship mode the championship screen and results open on the current
		// championship, and state 5 opens with the cursor on its second answer.
		if (gameMode == MODE_CHAMPIONSHIP && (state == 9 || state == 11)) {
			selectedIndex = gameData.indexOfChampionship(gameData.curChampionshipName);
		} else {
			selectedIndex = 0;
		}
		if (newState == 5) {
			selectedIndex = 1;
		}
		animFrame = 0;
		clearInput();
		TextLayout.clearAll();
		layoutId = 0;
		upgradeEngine = false;
		upgradeTires = false;
		upgradeBrakes = false;
		upgradeSuspension = false;
		upgradeBody = false;
		promptsDeclined = false;
		askRestart = false;
		promptOpen = false;
	}
	
	/**
	 * Returns to the screen saved by the last changeState. Text layouts are cleared but layoutId
	 * is left as it was.
	 */
	private void restoreState() {
		screenMode = savedScreenMode;
		state = savedState;
		selectedIndex = savedChoice;
		animFrame = 0;
		clearInput();
		TextLayout.clearAll();
	}

	private void drawTextList(Graphics graphics, Font font, int top, String[] labels, int color, int highlightColor) {
		int listHeight;
		int rowH = (listHeight = screenHeight - (top << 1)) / labels.length;
		graphics.setFont(font);
		for (int i = 0; i < ((Object[]) null).length; i++) {
			graphics.setColor(color);
			if (i == selectedIndex) {
				graphics.setColor(highlightColor);
			}
			graphics.drawString(null, screenWidth >> 1, top + (rowH - font.getHeight() >> 1) + rowH * i, 17);
		}
	}

	/**
	 * One frame of the current menu state. Each case draws its screen, then reads the key bits
	 * from getKeyStates or pressedKeys. After handling a key it calls clearInput, so one press
	 * acts once. Most cases return after handling a key.
	 */
	private void drawCurrentState(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		stateSwitch: switch (state) {
		// First-run sound question: the first answer turns music on and unmutes, and either answer
		// moves on to the hints question (state 28).
		case 0:
			drawTiledBackground(graphics, "/background1.png");
			System.out.println(new StringBuffer().append("===============Language.YES_NO").append(Strings.yesNo).toString());
			drawOptionList(graphics, null, Strings.yesNo, false, whiteText, 0, screenHeight);
			drawSoftKeys(graphics, "image", "");
			if ((getKeyStates() & 0x1000) != 0) {
				selectedIndex = (selectedIndex - 1 + Strings.yesNo.length) % Strings.yesNo.length;
				clearInput();
				return;
			}
			if ((getKeyStates() & 0x2000) != 0) {
				selectedIndex = (selectedIndex + 1) % Strings.yesNo.length;
				clearInput();
				return;
			}
			if ((getKeyStates() & 0x410000) != 0) {
				clearInput();
				switch (selectedIndex) {
				case 0:
					SoundPlayer.setMuted(false);
					musicEnabled = true;
					break;
				case 1:
					musicEnabled = false;
					break;
				default:
					break;
				}
				changeState(28);
				return;
			}
			break;
		case 1:
			if (!inSelection) {
				drawMenuBackground(graphics);
				if (upArrow == null) {
					upArrow = loadPngImage("upline");
				}
				if (downArrow == null) {
					downArrow = loadPngImage("downline");
				}
				graphics.drawImage(upArrow, screenWidth, screenHeight >> 1, 8 | 32);
				graphics.drawImage(downArrow, screenWidth, screenHeight >> 1, 8 | 16);
				drawCarousel(graphics, Strings.mainMenuTitle, Strings.mainMenuItems);
				drawSoftKeys(graphics, "image", "exit");
				AudioPlayer.playMidi("bgm_mm.mid", "audio/midi", false);
				// Confirming a menu item does not switch screens immediately: it sets inSelection,
				// and the next frames set pendingAction to -1 through confirmAction. Only then is
				// the choice acted on below.
				if ((getKeyStates() & 0x410000) != 0) {
					System.out.println(new StringBuffer().append("============================activeItem=").append(selectedIndex).toString());
					SoundPlayer.stopAll();
					clearInput();
					modeInfoPending = true;
					inSelection = true;
					pendingAction = 0;
					return;
				}
				// The 0x800000 or 0x200000 key bits open the exit confirmation.
				if ((getKeyStates() & 0xa00000) != 0) {
					SoundPlayer.stopAll();
					clearInput();
					changeState(5);
					return;
				}
				if ((getKeyStates() & 0x1000) != 0) {
					clearInput();
					carouselMoving = true;
					carouselRight = false;
					return;
				}
				if ((getKeyStates() & 0x2000) != 0) {
					clearInput();
					carouselMoving = true;
					carouselRight = true;
					return;
				}
				// Key sequence that unlocks every car, track and championship
				if ((pressedKeys() & 2) != 0) {
					clearInput();
					upgradeEngine = true;
					return;
				}
				if ((pressedKeys() & 8) != 0) {
					clearInput();
					upgradeTires = true;
					return;
				}
				if ((pressedKeys() & 0x80) != 0) {
					clearInput();
					upgradeBrakes = true;
					return;
				}
				if ((pressedKeys() & 0x200) != 0) {
					clearInput();
					upgradeSuspension = true;
					return;
				}
				if ((pressedKeys() & 0x400) != 0) {
					clearInput();
					upgradeBody = true;
					return;
				}
				if ((pressedKeys() & 0x800) != 0) {
					clearInput();
					// The final key works only after all five earlier keys were pressed since the
					// last changeState. It sets every car, track and championship status to 0,
					// which is the unlocked value.
					if (upgradeEngine && upgradeTires && upgradeBrakes && upgradeSuspension && upgradeBody) {
						for (int i = 0; i < gameData.carCount; i++) {
							gameData.carStatus[i] = 0;
						}
						for (int i = 0; i < gameData.trackCount; i++) {
							gameData.trackStatus[i] = 0;
						}
						for (int i = 0; i < gameData.championshipCount; i++) {
							gameData.championshipStatus[i] = 0;
						}
						return;
					}
				}
				break;
			}
			if (pendingAction == 0) {
				confirmAction(0);
				return;
			}
			// Second frame of a confirm. The chosen mode's information text is stored for the car
			// screen, and the selected item is acted on.
			if (pendingAction < 0) {
				dialogState = 0;
				pendingAction = 0;
				if (selectedIndex == 0) {
					slideTitle = Strings.quickRaceInfo;
				} else if (selectedIndex == 1) {
					slideTitle = Strings.championshipInfo;
				} else if (selectedIndex == 2) {
					slideTitle = Strings.enduranceInfo;
				}
				modeInfoPending = hintsEnabled;
				inSelection = false;
				switch (selectedIndex) {
				case 0:
					gameMode = MODE_QUICK_RACE;
					changeState(3);
					releaseImages();
					break stateSwitch;
				case 1:
					gameMode = MODE_CHAMPIONSHIP;
					changeState(3);
					releaseImages();
					break stateSwitch;
				case 2:
					gameMode = MODE_ENDURANCE;
					changeState(3);
					releaseImages();
					break stateSwitch;
				// Settings return to the main menu through nextState.
				case 3:
					nextState = 1;
					changeState(2);
					break stateSwitch;
				case 4:
					changeState(17);
					break stateSwitch;
				// The more-games item opens the configured address; when exitAppOnOvi is set, the
				// vibration setting and data are saved and the application exits.
				case 5:
					if (moreGamesEnabled) {
						try {
							midlet.platformRequest(moreGamesUrl);
							Thread.sleep(25L);
						} catch (Exception e) {
						}
						if (exitAppOnOvi) {
							// vibrationOff stores the inverse of the vibration setting (0 means on) and
							// is saved before the app exits.
							gameData.vibrationOff = vibrateOn ? 0 : 1;
							ResourceLoader.saveRecord("RALLY_DATA", gameData.serialize());
							exitApp();
						}
					}
					break;
				default:
					break;
				}
				return;
			}
			break;
		case 2:
			drawMenuBackground(graphics);
			drawDialogBox(graphics, Strings.mainMenuItems[3], screenHeight >> 1, null, false, false);
			drawOptionList(graphics, null, Strings.settingsItems, true, bodyText, panelTop, screenHeight >> 1);
			drawSoftKeys(graphics, "image", "image");
			if ((getKeyStates() & 0x410000) != 0) {
				clearInput();
				switch (selectedIndex) {
				case 0:
				case 1:
					// The first two settings rows return to the calling screen on confirm; row 2
					// opens the reset confirmation through pendingScreen 23.
					changeState(nextState);
					nextState = -1;
					break stateSwitch;
				case 2:
					pendingScreen = 23;
					changeState(5);
					break;
				default:
					break;
				}
				return;
			}
			if ((getKeyStates() & 0xa00000) != 0) {
				clearInput();
				changeState(nextState);
				nextState = -1;
				return;
			}
			if ((getKeyStates() & 0x1000) != 0) {
				clearInput();
				selectedIndex = (selectedIndex - 1 + Strings.settingsItems.length) % Strings.settingsItems.length;
				return;
			}
			if ((getKeyStates() & 0x2000) != 0) {
				clearInput();
				selectedIndex = (selectedIndex + 1) % Strings.settingsItems.length;
				return;
			}
			// The 0x4000 key bit turns the selected setting on and 0x8000 turns it off. Vibration
			// gives a 50 ms buzz when newly switched on. Each change is saved at once, with
			// vibration stored inverted in vibrationOff.
			if ((getKeyStates() & 0x4000) != 0) {
				clearInput();
				if (selectedIndex == -1) {
					wasMusicOn = musicEnabled;
					musicEnabled = true;
					SoundPlayer.setMuted(false);
					if (!wasMusicOn) {
						AudioPlayer.playMidi("confirm.mid", "audio/midi", false);
					}
				} else if (selectedIndex == 0) {
					wasVibrateOn = vibrateOn;
					vibrateOn = true;
					if (!wasVibrateOn) {
						AudioPlayer.vibrate(50);
					}
				} else if (selectedIndex == 1) {
					hintsEnabled = true;
				}
				gameData.vibrationOff = vibrateOn ? 0 : 1;
				ResourceLoader.saveRecord("RALLY_DATA", gameData.serialize());
				return;
			}
			if ((getKeyStates() & 0x8000) != 0) {
				clearInput();
				if (selectedIndex == -1) {
					musicEnabled = false;
					SoundPlayer.stopAll();
				} else if (selectedIndex == 0) {
					vibrateOn = false;
				} else if (selectedIndex == 1) {
					hintsEnabled = false;
				}
				gameData.vibrationOff = vibrateOn ? 0 : 1;
				ResourceLoader.saveRecord("RALLY_DATA", gameData.serialize());
				return;
			}
			break;
		case 3:
			// The selection view is rebuilt when missing, for example after a race has dropped it,
			// and keeps the last car's orientation.
			if (carSelectView == null || carSelectView.items == null) {
				carSelectView = new CarState(gameData.carNames, 0, (screenHeight >> 1) + 10, screenHeight / 2, screenWidth, -120, 60, -80, gameData.carCount);
				if (selectedCarInfo != null) {
					carSelectView.items[selectedIndex].transform = selectedCarInfo;
				}
			}
			if (pendingAction == 0) {
				drawMenuBackground(graphics);
				drawSelectScreen(graphics, Strings.carSelectTitle, Strings.carNames, 0);
			}
			if (modeInfoPending) {
				showHintsTitle = true;
				openPanel(slideTitle, screenWidth >> 1, screenHeight >> 1, blueBarWidth() >> 1, screenHeight >> 2);
				drawSlideInPanel(graphics);
				if ((getKeyStates() & 0x400000) != 0) {
					clearInput();
					slidingOut = true;
				}
			}
			if (dialogState == 0 || dialogState == 1) {
				if (pendingAction == 0) {
					drawSoftKeys(graphics, "image", "image");
					if (!columnsScrolling) {
						if ((getKeyStates() & 0x410000) != 0) {
							clearInput();
							confirmAction(1);
						} else if ((getKeyStates() & 0xa00000) != 0) {
							clearInput();
							changeState(1);
							carSelectView.reset();
						} else if ((getKeyStates() & 0x4000) != 0) {
							clearInput();
							moveDirection = 0;
							columnsScrolling = true;
							leftArrowActive = true;
							arrowAnim.setAnimation(arrowLeftFrame);
							carSelectView.reset();
							// While the last car is locked, stepping wraps over the other cars
							// only: with six cars and car 5 locked, the index cycles 0 to 4.
							if (gameData.carStatus[gameData.carCount - 1] == 1) {
								selectedIndex = (selectedIndex - 1 + (gameData.carCount - 1)) % (gameData.carCount - 1);
							} else {
								selectedIndex = (selectedIndex - 1 + gameData.carCount) % gameData.carCount;
							}
						} else if ((getKeyStates() & 0x8000) != 0) {
							clearInput();
							moveDirection = 1;
							columnsScrolling = true;
							rightArrowActive = true;
							arrowAnim.setAnimation(arrowRightFrame);
							carSelectView.reset();
							if (gameData.carStatus[gameData.carCount - 1] == 1) {
								selectedIndex = (selectedIndex + 1) % (gameData.carCount - 1);
							} else {
								selectedIndex = (selectedIndex + 1) % gameData.carCount;
							}
						}
					}
				} else if (pendingAction < 0) {
					// On the second frame of a confirm, an unlocked car is taken and the screen
					// moves on: quick race and endurance go to track selection, championship to
					// the championship screen with waitingChoice set. A locked car shows the
					// locked panel instead.
					if (gameData.carStatus[selectedIndex] == 0) {
						selectedCarName = gameData.carNames[selectedIndex];
						switch (gameMode) {
						case MODE_QUICK_RACE:
							changeState(4);
							break;
						case MODE_CHAMPIONSHIP:
							changeState(9);
							waitingChoice = true;
							break;
						case MODE_ENDURANCE:
							changeState(4);
							break;
						default:
							break;
						}
						carSelectView.reset();
					} else {
						TextLayout.clearAll();
						openPanel(Strings.carLockedText, screenWidth >> 1, screenHeight >> 1, screenWidth * 3 >> 3, screenWidth * 3 >> 3);
					}
					pendingAction = 0;
				}
			}
			if (dialogState < 0) {
				drawSlideInPanel(graphics);
				return;
			}
			break;
		case 4:
			if (pendingAction == 0 && dialogState >= 0) {
				drawMenuBackground(graphics);
				drawSelectScreen(graphics, Strings.trackSelectTitle, Strings.trackNames, 1);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawSoftKeys(graphics, "image", "image");
			}
			if (dialogState == 0 || dialogState == 1) {
				if (pendingAction == 0) {
					// Keys are ignored while an arrow animation plays, so a step cannot start
					// before the previous slide ends.
					if (!leftArrowActive && !rightArrowActive) {
						if ((getKeyStates() & 0x410000) != 0) {
							clearInput();
							confirmAction(1);
						} else if ((getKeyStates() & 0xa00000) != 0) {
							clearInput();
							changeState(3);
							trackView = null;
						} else if ((getKeyStates() & 0x1000) != 0) {
							clearInput();
							TextLayout.scrollPage(TextLayout.layoutCount() - 1, false);
						} else if ((getKeyStates() & 0x2000) != 0) {
							clearInput();
							TextLayout.scrollPage(TextLayout.layoutCount() - 1, true);
						} else if ((getKeyStates() & 0x4000) != 0) {
							clearInput();
							moveDirection = 0;
							leftArrowActive = true;
							slideInProgress = true;
							arrowAnim.setAnimation(arrowLeftFrame);
						} else if ((getKeyStates() & 0x8000) != 0) {
							clearInput();
							moveDirection = 1;
							rightArrowActive = true;
							slideInProgress = true;
							arrowAnim.setAnimation(arrowRightFrame);
						}
					}
				} else if (pendingAction < 0) {
					// An unlocked track becomes currentLevel, and setting screenMode to 2 starts
					// the race build on the next frame; a locked one shows a panel.
					if (gameData.trackStatus[selectedIndex] == 0) {
						currentLevel = gameData.trackNames[selectedIndex];
						screenMode = 2;
					} else {
						openPanel(Strings.trackLockedText, screenWidth >> 1, screenHeight >> 1, screenWidth * 3 >> 3, screenHeight >> 2);
					}
					pendingAction = 0;
				}
			}
			if (dialogState < 0) {
				if (firstEntry) {
					TextLayout.clearAll();
					layoutId = 0;
					firstEntry = false;
				}
				drawSlideInPanel(graphics);
				drawBottomBar(graphics);
				drawSoftKeys(graphics, "image", "");
				return;
			}
			break;
		case 5:
			drawMenuBackground(graphics);
			// Shared yes/no screen. With pendingScreen 23 it shows the scrollable reset warning.
			// Otherwise it shows the exit question, whose result depends on pauseAction.
			if (pendingScreen == 23) {
				drawDialogBox(graphics, null, screenHeight >> 2, Strings.resetConfirmText, false, true);
				drawSoftKeys(graphics, "image", "image");
				if ((getKeyStates() & 0x1000) != 0) {
					clearInput();
					TextLayout.scrollPage(TextLayout.layoutCount() - 1, false);
				} else if ((getKeyStates() & 0x2000) != 0) {
					clearInput();
					TextLayout.scrollPage(TextLayout.layoutCount() - 1, true);
				}
			} else {
				drawDialogBox(graphics, null, screenHeight * 3 / 8, null, false, false);
				drawOptionList(graphics, Strings.exitConfirmText, Strings.yesNo, false, bodyText, panelTop, (screenHeight >> 2) + 15);
				drawSoftKeys(graphics, "image", "");
				if ((getKeyStates() & 0x1000) != 0) {
					selectedIndex = (selectedIndex - 1 + Strings.yesNo.length) % Strings.yesNo.length;
					clearInput();
				} else if ((getKeyStates() & 0x2000) != 0) {
					selectedIndex = (selectedIndex + 1) % Strings.yesNo.length;
					clearInput();
				}
			}
			if ((getKeyStates() & 0x410000) != 0) {
				clearInput();
				// Reset reloads the stored configuration, turns music, vibration and hints on,
				// drops any race and asks for a new player name.
				if (pendingScreen == 23) {
					pendingScreen = -1;
					Database.reloadConfig();
					musicEnabled = true;
					vibrateOn = true;
					hintsEnabled = true;
					gameData.profileTag = language;
					releaseRaceView();
					ensureArrowAnim();
					changeState(19);
					return;
				}
				switch (selectedIndex) {
				case 0:
					// "Yes" to restart rebuilds the current race from transitionProgress 0. "Yes"
					// to quit records results of a race in phase 2 before returning to the menu.
					// Otherwise the app exits, through the more-games prompt (state 25) when
					// configured.
					if (pauseAction == 22) {
						pauseAction = -1;
						screenMode = 2;
						transitionProgress = 0;
					} else if (pauseAction == 24) {
						pauseAction = -1;
						if (raceView != null && raceView.phase == 2) {
							computeResults(graphics);
						}
						releaseRaceView();
						ensureArrowAnim();
						changeState(1);
					} else if (moreGamesEnabled && showMoreGamesOnExit) {
						changeState(25);
					} else {
						if (raceView != null && raceView.phase == 2) {
							computeResults(graphics);
						}
						gameData.vibrationOff = vibrateOn ? 0 : 1;
						ResourceLoader.saveRecord("RALLY_DATA", gameData.serialize());
						exitApp();
					}
					choiceMade = false;
					break stateSwitch;
				// "No" returns to the screen that opened this one.
				case 1:
					restoreState();
					pauseAction = -1;
					pendingScreen = -1;
					break;
				default:
					break;
				}
				return;
			}
			if ((getKeyStates() & 0xa00000) != 0 && pendingScreen == 23) {
				restoreState();
				pendingScreen = -1;
				return;
			}
			break;
		case 8:
			drawPauseBackground(graphics);
			drawDialogBox(graphics, Strings.pauseTitle, screenHeight >> 1, null, false, false);
			drawOptionList(graphics, null, Strings.pauseMenuItems, false, bodyText, panelTop, screenHeight >> 1);
			drawSoftKeys(graphics, "image", "");
			if ((getKeyStates() & 0x410000) != 0) {
				clearInput();
				// Pause menu items: 0 resumes, 1 and 3 ask to restart or quit through state 5, 2
				// opens settings returning here, 4 opens help. Item 5 also goes to state 5,
				// leaving pauseAction as it is.
				switch (selectedIndex) {
				case 0:
					// Resuming hands control back to the race view. setPaused(true) is used when
					// pausing, and false when resuming.
					raceView.setPaused(false);
					screenMode = 2;
					choiceMade = false;
					break stateSwitch;
				case 1:
					pauseAction = 22;
					break;
				case 2:
					nextState = 8;
					changeState(2);
					break stateSwitch;
				case 3:
					pauseAction = 24;
					break;
				case 4:
					changeState(17);
					break stateSwitch;
				case 5:
					break;
				default:
					return;
				}
				changeState(5);
				return;
			}
			if ((getKeyStates() & 0x1000) != 0) {
				clearInput();
				selectedIndex = (selectedIndex - 1 + Strings.pauseMenuItems.length) % Strings.pauseMenuItems.length;
				return;
			}
			if ((getKeyStates() & 0x2000) != 0) {
				clearInput();
				selectedIndex = (selectedIndex + 1) % Strings.pauseMenuItems.length;
			}
			break;
		case 9:
			if (pendingAction == 0) {
				drawMenuBackground(graphics);
				drawChampionship(graphics, Strings.mainMenuItems[1], Strings.championshipNames, gameData.championshipCupTypes[selectedIndex],
						gameData.championshipStatus, gameData.championshipTrackNames[selectedIndex], gameData.eventTargets[selectedIndex],
						gameData.eventConditions[selectedIndex], gameData.eventTypes[selectedIndex]);
				// Once the current championship has passed its first race, selecting it asks
				// whether to continue, and after a "no" whether to restart; a second "no" ends it.
				if ((!promptsDeclined || askRestart) && gameData.indexOfTrackInChampionship(gameData.curChampionshipName, gameData.currentTrackName) > 0) {
					selectionMade = true;
				}
				if (selectionMade) {
					waitingChoice = true;
					if (!askRestart) {
						if (!slidingOut) {
							promptOpen = true;
						}
						drawChampionshipPrompt(graphics, Strings.championshipContinuePrompt, blueBarWidth() / 2, 0);
					} else {
						if (!slidingOut) {
							promptOpen = true;
						}
						drawChampionshipPrompt(graphics, fillPlaceholder(Strings.championshipStartPrompt, '*', Strings.championshipNames[selectedIndex]), blueBarWidth() / 2, 1);
					}
				} else if (pickState == 0) {
					waitingChoice = false;
				}
			}
			if (dialogState == 0 || dialogState == 1) {
				if (pendingAction == 0) {
					if (!waitingChoice) {
						if (!promptsDeclined) {
							drawSoftKeys(graphics, "image", "image");
						}
						if (!rightArrowActive && !leftArrowActive && !promptOpen) {
							if ((getKeyStates() & 0x410000) != 0) {
								// A championship with championshipHasOver 0 is started through the
								// restart prompt (pickState 1). Others go through the confirm
								// handshake to startChampionship.
								clearInput();
								if (gameData.championshipHasOver[selectedIndex] == 0) {
									pickState = 1;
									waitingChoice = true;
								} else {
									confirmAction(1);
								}
							} else if ((getKeyStates() & 0xa00000) != 0) {
								clearInput();
								changeState(3);
							} else if ((getKeyStates() & 0x4000) != 0) {
								clearInput();
								moveDirection = 0;
								leftArrowActive = true;
								arrowAnim.setAnimation(arrowLeftFrame);
								// Stepping to another championship clears the text layouts so
								// nothing from the previous one is reused.
								selectedIndex = (selectedIndex - 1 + gameData.championshipCount) % gameData.championshipCount;
								TextLayout.clearAll();
								layoutId = 0;
							} else if ((getKeyStates() & 0x8000) != 0) {
								clearInput();
								moveDirection = 1;
								rightArrowActive = true;
								arrowAnim.setAnimation(arrowRightFrame);
								selectedIndex = (selectedIndex + 1) % gameData.championshipCount;
								TextLayout.clearAll();
								layoutId = 0;
							}
						}
					} else if (pickState == 1) {
						drawChampionshipPrompt(graphics, fillPlaceholder(Strings.championshipStartPrompt, '*', Strings.championshipNames[selectedIndex]), blueBarWidth() / 2, 1);
					}
				} else if (pendingAction < 0) {
					startChampionship();
					pendingAction = 0;
				}
			}
			if (dialogState < 0) {
				drawSlideInPanel(graphics);
				return;
			}
			break;
		// Current championship track list: confirm starts the current track's race, and back
		// returns to the championship screen. Key bits 2 and 0x40 move selectedIndex within the
		// championship's track count.
		case 10: {
			drawTiledBackground(graphics, "/background.png");
			int championship = gameData.indexOfChampionship(gameData.curChampionshipName);
			drawChampionshipTracks(graphics, gameData.curChampionshipName, gameData.championshipTrackNames[championship], gameData.eventTargets[championship], gameData.eventConditions[championship], gameData.eventTypes[championship]);
			drawSoftKeys(graphics, "image", "image");
			if ((getKeyStates() & 0x410000) != 0) {
				clearInput();
				currentLevel = gameData.currentTrackName;
				screenMode = 2;
				return;
			}
			if ((getKeyStates() & 0xa00000) != 0) {
				clearInput();
				changeState(9);
				return;
			}
			if ((getKeyStates() & 2) != 0) {
				clearInput();
				selectedIndex = (selectedIndex - 1 + gameData.championshipTrackNum[gameData.indexOfChampionship(gameData.curChampionshipName)]) % gameData.championshipTrackNum[gameData.indexOfChampionship(gameData.curChampionshipName)];
				return;
			}
			if ((getKeyStates() & 0x40) != 0) {
				clearInput();
				selectedIndex = (selectedIndex + 1) % gameData.championshipTrackNum[gameData.indexOfChampionship(gameData.curChampionshipName)];
				return;
			}
			break;
		}
		case 11:
			// computeResults runs each frame but works only once per race.
			computeResults(graphics);
			if (dialogState >= 0) {
				if ((getKeyStates() & 0x410000) != 0) {
					clearInput();
					switch (gameMode) {
					case MODE_QUICK_RACE:
						changeState(1);
						break;
					case MODE_CHAMPIONSHIP: {
						int championship = gameData.indexOfChampionship(gameData.curChampionshipName);
						int race;
						// computeResults has already moved to the next race, so an index of 1 or
						// more means races remain and the next one starts at once. After the final
						// race the unlocks put the current track back to index 0, which leads to
						// the championship screen.
						if ((race = gameData.indexOfChampionshipTrack(gameData.currentTrackName, championship)) >= 1) {
							screenMode = 2;
							break;
						}
						changeState(9);
						break;
					}
					case MODE_ENDURANCE:
						changeState(1);
						break;
					default:
						break;
					}
				} else if ((getKeyStates() & 0xa00000) != 0) {
					clearInput();
					switch (gameMode) {
					case MODE_QUICK_RACE:
					case MODE_ENDURANCE:
						screenMode = 2;
						break;
					case MODE_CHAMPIONSHIP:
						pauseAction = 24;
						changeState(5);
						break;
					default:
						break;
					}
				}
				drawMenuBackground(graphics);
				switch (gameMode) {
				case MODE_QUICK_RACE:
					if (resultRows != null) {
						if (language.equals("ru")) {
							drawResultTable(graphics, resultRows, "");
						} else {
							drawResultTable(graphics, resultRows, Strings.mainMenuItems[0]);
						}
					}
					drawSoftKeys(graphics, "image", Strings.retryLabel);
					break;
				case MODE_CHAMPIONSHIP:
					if (resultRows != null) {
						drawResultTable(graphics, resultRows, Strings.mainMenuItems[1]);
					}
					drawSoftKeys(graphics, "image", "image");
					break;
				case MODE_ENDURANCE:
					if (resultRows != null) {
						drawResultTable(graphics, resultRows, Strings.mainMenuItems[2]);
					}
					drawSoftKeys(graphics, "image", Strings.retryLabel);
					break;
				default:
					break;
				}
			}
			// While the unlock panel from the final championship race is showing, only the
			// background, soft keys and panel are drawn.
			if (dialogState < 0) {
				drawMenuBackground(graphics);
				drawSoftKeys(graphics, "image", "");
				drawSlideInPanel(graphics);
				return;
			}
			break;
		// Text notices for an unlocked car and an unlocked championship; from the car notice,
		// confirm shows the championship notice only when one was unlocked.
		case 12: {
			if ((getKeyStates() & 0x410000) != 0) {
				clearInput();
				if (pendingItemName != null) {
					changeState(13);
				} else {
					changeState(9);
				}
			}
			drawTiledBackground(graphics, "/background.png");
			bodyText.drawLines(graphics, graphics.getClipWidth() / 2, graphics.getClipHeight() / 2, Strings.carUnlockedText, 1);
			drawSoftKeys(graphics, "image", "");
			return;
		}
		case 13: {
			if ((getKeyStates() & 0x410000) != 0) {
				clearInput();
				changeState(9);
			}
			drawTiledBackground(graphics, "/background.png");
			bodyText.drawLines(graphics, 0, screenHeight >> 1, Strings.championshipUnlockedText, 1);
			if (pendingItems != null) {
				bodyText.drawLines(graphics, 0, (screenHeight >> 1) + 30, Strings.trackUnlockedText, 1);
			}
			drawSoftKeys(graphics, "image", "");
			return;
		}
		// Logo screen held for 3.5 seconds, or until the 0x10000 key bit, then the title screen.
		// introStartPending re-arms the timer for the next logo.
		case 14:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (eaLogo == null) {
				eaLogo = loadPngImage("ea_logo");
			}
			graphics.drawImage(eaLogo, screenWidth >> 1, screenHeight >> 1, 2 | 1);
			if (introStartPending) {
				introStartTime = System.currentTimeMillis();
				introStartPending = false;
			}
			introNow = System.currentTimeMillis();
			if (introNow - introStartTime > 3500L) {
				eaLogo = null;
				changeState(21);
				introStartPending = true;
			}
			if ((getKeyStates() & 0x10000) != 0) {
				clearInput();
				eaLogo = null;
				changeState(21);
				introStartPending = true;
				return;
			}
			break;
		// Second logo, held for 3 seconds, with no key skip, then the title screen.
		case 15:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (sbLogo == null) {
				sbLogo = loadPngImage("sb_logo");
			}
			graphics.drawImage(sbLogo, screenWidth >> 1, screenHeight >> 1, 2 | 1);
			if (introStartPending) {
				introStartTime = System.currentTimeMillis();
				introStartPending = false;
			}
			introNow = System.currentTimeMillis();
			if (introNow - introStartTime > 3000L) {
				sbLogo = null;
				changeState(21);
				introStartPending = true;
				return;
			}
			break;
		case 16:
		// Help pages from Strings.helpPages, each a title and a body. Back returns to the state
		// saved when help was opened. Left and right change page and bump layoutId, so the new
		// body gets its own layout.
		case 17: {
			drawMenuBackground(graphics);
			plainText.drawLinesClipped(graphics, screenWidth - 5, 32, Strings.mainMenuItems[4], 4100);
			drawDialogBox(graphics, Strings.helpPages[selectedIndex][0], screenHeight >> 1, Strings.helpPages[selectedIndex][1], true, true);
			drawSoftKeys(graphics, "", "image");
			if ((getKeyStates() & 0x410000) != 0) {
				clearInput();
				return;
			}
			if ((getKeyStates() & 0xa00000) != 0) {
				clearInput();
				changeState(savedState);
				return;
			}
			if ((getKeyStates() & 0x1000) != 0) {
				clearInput();
				TextLayout.scrollPage(TextLayout.layoutCount() - 1, false);
				return;
			}
			if ((getKeyStates() & 0x2000) != 0) {
				clearInput();
				TextLayout.scrollPage(TextLayout.layoutCount() - 1, true);
				return;
			}
			if ((getKeyStates() & 0x4000) != 0) {
				clearInput();
				layoutId++;
				selectedIndex = (selectedIndex - 1 + Strings.helpPages.length) % Strings.helpPages.length;
				return;
			}
			if ((getKeyStates() & 0x8000) != 0) {
				clearInput();
				layoutId++;
				selectedIndex = (selectedIndex + 1) % Strings.helpPages.length;
				return;
			}
			break;
		}
		// Name entry. Any key other than the 0x400000 and 0x800000 bits opens the MIDlet's text
		// box. Confirm saves a non-blank name, dropping one trailing '_', and shows the greeting.
		// The 0x800000 or 0x200000 bits go to the exit question.
		case 19: {
			drawMenuBackground(graphics);
			if (blueBar == null) {
				blueBar = loadPngImage("bluetiao");
			}
			int width = blueBar.getWidth();
			int height = blueBar.getHeight();
			int x = screenWidth - width >> 1;
			int y = screenHeight / 3 - 6;
			graphics.drawImage(blueBar, x, y, 0);
			plainText.layoutAndDraw(graphics, (screenWidth + 40) / 2, y + height / 2, Strings.enterNameTitle, 1 | 1024, -20, 0, screenWidth + 40, screenHeight);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(x, y + height, width, height + 4);
			graphics.setColor(textColor);
			graphics.setFont(largeFont);
			graphics.drawString(playerName.toString(), screenWidth >> 1, y + height + (height - largeFont.getHeight() >> 1) + 2, 17);
			String hint = Strings.pressAnyKey;
			bodyText.drawLines(graphics, screenWidth >> 1, (screenHeight * 3 >> 2) - 30 * screenHeight / 208, hint, 1);
			if ((pressedKeys() & 0x400000) == 0 && (pressedKeys() & 0x800000) == 0 && pressedKeys() != 0) {
				midlet.showTextBox();
				clearInput();
			}
			if ((pressedKeys() & 0x410000) != 0) {
				clearInput();
				if (playerName.toString().trim().length() > 0) {
					if (playerName.charAt(playerName.length() - 1) == '_') {
						gameData.playerName = playerName.deleteCharAt(playerName.length() - 1).toString();
					} else {
						gameData.playerName = playerName.toString();
					}
					ResourceLoader.saveRecord("RALLY_DATA", gameData.serialize());
					changeState(20);
				}
			}
			drawSoftKeys(graphics, "image", "exit");
			if ((pressedKeys() & 0x800000) == 0 && (pressedKeys() & 0x200000) == 0) {
				break;
			}
			clearInput();
			changeState(5);
			return;
		}
		// Greeting with the player's name inside a dialog; confirm opens the main menu.
		case 20: {
			drawMenuBackground(graphics);
			language.equals("ru");
			drawDialogBox(graphics, Strings.greetingTitle, screenHeight >> 3, null, false, false);
			graphics.setColor(textColor);
			graphics.setFont(largeFont);
			graphics.drawString(playerName.toString(), screenWidth >> 1, panelTop + ((screenHeight >> 3) - largeFont.getHeight() >> 1), 17);
			drawSoftKeys(graphics, "image", "exit");
			if ((getKeyStates() & 0x410000) != 0) {
				clearInput();
				changeState(1);
			}
			if ((pressedKeys() & 0xa00000) != 0) {
				clearInput();
				changeState(5);
				return;
			}
			break;
		}
		// Title screen with music. The prompt blinks from animFrame: it is drawn while the counter
		// is 0 to 20, then the counter advances by two per frame through 21 to 26 and resets, so
		// it shows 21 frames and hides 3.
		case 21:
			if (titleImage == null) {
				titleImage = loadPngImage("title");
			}
			graphics.drawImage(titleImage, 0, 0, 0);
			AudioPlayer.playMidi("title.mid", "audio/midi", false);
			if (animFrame++ > 20) {
				if (animFrame++ > 25) {
					animFrame = 0;
				}
			} else {
				whiteText.layoutAndDraw(graphics, screenWidth >> 1, screenHeight * 7 >> 3, Strings.pressAnyKey, 1 | 1024, 0, 0, screenWidth, screenHeight);
			}
			if (getKeyStates() != 0) {
				clearInput();
				SoundPlayer.stopAll();
				// A stored name of a single space sends the player to name entry; any other name
				// goes straight to the greeting.
				if (gameData.playerName.equals(" ")) {
					changeState(19);
				} else {
					changeState(20);
				}
				titleImage = null;
				return;
			}
			break;
		// More-games prompt shown on exit. "Yes" opens the configured address. Either answer
		// records a race in phase 2, saves the data and exits.
		case 25:
			drawMenuBackground(graphics);
			drawDialogBox(graphics, null, screenHeight * 3 / 8, null, false, false);
			drawOptionList(graphics, Strings.moreGamesPrompt, Strings.yesNo, false, bodyText, panelTop, (screenHeight >> 2) + 15);
			drawSoftKeys(graphics, "image", "");
			if ((getKeyStates() & 0x1000) != 0) {
				selectedIndex = (selectedIndex - 1 + Strings.yesNo.length) % Strings.yesNo.length;
				clearInput();
			} else if ((getKeyStates() & 0x2000) != 0) {
				selectedIndex = (selectedIndex + 1) % Strings.yesNo.length;
				clearInput();
			}
			if ((getKeyStates() & 0x410000) != 0) {
				clearInput();
				switch (selectedIndex) {
				case 0:
					try {
						midlet.platformRequest(moreGamesUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
				if (raceView != null && raceView.phase == 2) {
					computeResults(graphics);
				}
				gameData.vibrationOff = vibrateOn ? 0 : 1;
				ResourceLoader.saveRecord("RALLY_DATA", gameData.serialize());
				exitApp();
				return;
			}
			break;
		case 26: {
			if ((getKeyStates() & 0x1000) != 0) {
				selectedIndex = (selectedIndex - 1 + ((Object[]) null).length) % ((Object[]) null).length;
				clearInput();
			} else if ((getKeyStates() & 0x2000) != 0) {
				selectedIndex = (selectedIndex + 1) % ((Object[]) null).length;
				clearInput();
			} else if ((getKeyStates() & 0x410000) != 0) {
				clearInput();
				if (!language.equals(null)) {
					language = null;
					language.equals("ru");
					previousLanguage.equals("ru");
					previousLanguage = language;
					System.gc();
					new Strings();
					ensureArrowAnim();
					gameData.profileTag = language;
					ResourceLoader.saveRecord("RALLY_DATA", gameData.serialize());
					if (raceView != null) {
						raceView.itemsStyle = whiteText;
						raceView.titleStyle = plainText;
					}
					changeState(2);
				}
			} else if ((getKeyStates() & 0xa00000) != 0) {
				clearInput();
				changeState(2);
			}
			drawMenuBackground(graphics);
			drawDialogBox(graphics, null, screenHeight >> 1, null, false, false);
			drawTextList(graphics, largeFont, panelTop, null, textColor, 0xFF0000);
			drawSoftKeys(graphics, "image", "image");
			return;
		}
		case 27:
			drawTiledBackground(graphics, "/background1.png");
			drawTextList(graphics, largeFont, screenHeight >> 3, null, 0xFFFFFF, 0xFF0000);
			if ((getKeyStates() & 0x1000) != 0) {
				selectedIndex = (selectedIndex - 1 + ((Object[]) null).length) % ((Object[]) null).length;
				clearInput();
			} else if ((getKeyStates() & 0x2000) != 0) {
				selectedIndex = (selectedIndex + 1) % ((Object[]) null).length;
				clearInput();
			} else if ((getKeyStates() & 0x410000) != 0) {
				clearInput();
				language = null;
				language.equals("ru");
				previousLanguage.equals("ru");
				previousLanguage = language;
				new Strings();
				ensureArrowAnim();
				gameData.profileTag = language;
				ResourceLoader.saveRecord("RALLY_DATA", gameData.serialize());
				changeState(0);
			}
			if (softKeyLeft == null) {
				softKeyLeft = loadPngImage("soft1");
			}
			graphics.drawImage(softKeyLeft, 5, screenHeight - 20, 0);
			return;
		// First-run hints question; the answer sets hintsEnabled and leads to the first logo
		// screen.
		case 28:
			drawTiledBackground(graphics, "/background1.png");
			drawOptionList(graphics, null, Strings.yesNo, false, whiteText, 0, screenHeight);
			drawSoftKeys(graphics, "image", "");
			if ((getKeyStates() & 0x1000) != 0) {
				selectedIndex = (selectedIndex - 1 + Strings.yesNo.length) % Strings.yesNo.length;
				clearInput();
				return;
			}
			if ((getKeyStates() & 0x2000) != 0) {
				selectedIndex = (selectedIndex + 1) % Strings.yesNo.length;
				clearInput();
				return;
			}
			if ((getKeyStates() & 0x410000) != 0) {
				clearInput();
				switch (selectedIndex) {
				case 0:
					hintsEnabled = true;
					break;
				case 1:
					hintsEnabled = false;
					break;
				default:
					break;
				}
				changeState(14);
				return;
			}
			break;
		// Notice shown while the screen is rotated, drawn with width and height swapped to match
		// the rotated canvas. The text comes from Strings unless the previous state was 27. The
		// fixed English sentence is used when no text is available.
		case 29: {
			String message = null;
			if (savedState != 27) {
				message = Strings.viewModeUnsupportedText;
			}
			if (message == null || message.equals("")) {
				message = "This game does not support this view mode, please switch to default view mode to have the best game experience.";
			}
			graphics.setClip(0, 0, screenHeight, screenWidth);
			graphics.setColor(255);
			graphics.fillRect(0, 0, screenHeight, screenWidth);
			graphics.setClip(0, 0, screenHeight, screenWidth);
			int maxWidth = screenHeight * 7 >> 3;
			String remaining = message;
			String line = "";
			int lineWidth = 0;
			// Word-wrap the message; "~!" forces a line break
			if (!remaining.endsWith("~!")) {
				remaining = new StringBuffer().append(remaining).append("~!").toString();
			}
			Vector lines = new Vector();
			if (remaining != null && !remaining.equals("")) {
				while (remaining != null) {
					// Words are taken up to and including their space and appended until the
					// line's width reaches 7/8 of the stored screen height. A "~!" marker ends the
					// line at once, and a line too long for the limit is kept when it is the first
					// word of a line.
					boolean lineBreak = false;
					if (remaining.indexOf(32) == -1 && remaining.indexOf("~!") == -1) {
						lineBreak = true;
						if (remaining.trim().equals("")) {
							remaining = null;
						} else if (line.equals("")) {
							line = remaining;
							remaining = null;
						}
					} else {
						String word;
						if (remaining.indexOf(32) != -1) {
							word = remaining.substring(0, remaining.indexOf(32) + 1);
						} else {
							word = remaining;
						}
						if (word.indexOf("~!") != -1) {
							String segment = remaining.substring(0, remaining.indexOf("~!"));
							if ((lineWidth += largeFont.stringWidth(segment)) < maxWidth || line.equals("")) {
								line = new StringBuffer().append(line).append(segment).toString();
								remaining = remaining.substring(remaining.indexOf("~!") + 2);
							}
							lineBreak = true;
						} else if ((lineWidth += largeFont.stringWidth(word)) >= maxWidth && !line.equals("")) {
							if (remaining.trim().equals("")) {
								lineBreak = true;
								remaining = null;
							} else {
								lineBreak = true;
							}
						} else {
							line = new StringBuffer().append(line).append(word).toString();
							remaining = remaining.substring(remaining.indexOf(32) + 1);
						}
					}
					if (lineBreak && (!line.equals("") || remaining != null)) {
						lines.addElement(line);
						line = "";
						lineWidth = 0;
					}
				}
			}
			int top = screenWidth - lines.size() * smallFont.getHeight() >> 1;
			if (lines != null) {
				for (int i = 0; i < lines.size(); i++) {
					graphics.setColor(0);
					graphics.drawString((String) lines.elementAt(i), screenHeight >> 1, top + smallFont.getHeight() * i, 17);
				}
			}
			// When the size is restored, a race that was running returns through the pause menu;
			// any other screen is restored directly.
			if (sizeRestored) {
				if (savedScreenMode == 2 && transitionProgress >= 200) {
					changeState(8);
				} else {
					restoreState();
				}
				sizeRestored = false;
				return;
			}
			break;
		}
		// Alternative more-games screen: confirm opens the address, records any race in phase 2,
		// saves and exits, while back restores the previous screen.
		case 40:
			if (moreGamesEnabled) {
				drawMenuBackground(graphics);
				drawDialogBox(graphics, null, screenHeight * 3 / 8, null, false, false);
				bodyText.layoutAndDraw(graphics, screenWidth >> 1, screenHeight >> 1, null, 1 | 1024, 0, 0, dialogWidth, screenHeight);
				drawSoftKeys(graphics, "image", "image");
				if ((getKeyStates() & 0x410000) != 0) {
					clearInput();
					try {
						midlet.platformRequest(moreGamesUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (raceView != null && raceView.phase == 2) {
						computeResults(graphics);
					}
					gameData.vibrationOff = vibrateOn ? 0 : 1;
					ResourceLoader.saveRecord("RALLY_DATA", gameData.serialize());
					exitApp();
					return;
				}
				if ((getKeyStates() & 0xa00000) != 0) {
					restoreState();
					return;
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * First half of the confirm handshake; the argument is not read.
	 */
	private void confirmAction(int unused) {
		pendingAction = -1;
	}
	
	/**
	 * Starts the selected championship if it is unlocked. Switching to a different championship
	 * starts it from its first track. Reselecting the current one keeps its current race. A locked
	 * one shows a panel instead.
	 */
	private void startChampionship() {
		if (gameData.championshipStatus[selectedIndex] == 0) {
			if (!gameData.curChampionshipName.equals(gameData.championshipNames[selectedIndex])) {
				gameData.curChampionshipName = gameData.championshipNames[selectedIndex];
				int championship = gameData.indexOfChampionship(gameData.curChampionshipName);
				gameData.currentTrackName = gameData.championshipTrackNames[championship][0];
			}
			screenMode = 2;
			return;
		}
		openPanel(Strings.championshipLockedText, screenWidth >> 1, screenHeight >> 1, screenWidth * 3 >> 3, screenWidth * 3 >> 3);
	}
	
	/**
	 * Checks each reward event of the current championship against its points. Type 0 unlocks a
	 * car. Type 1 unlocks a championship and makes it current, starting at its first track. Type 2
	 * unlocks a comma-separated list of tracks, only when a championship was unlocked earlier in
	 * the loop. The data is saved at the end.
	 */
	private void applyChampionshipUnlocks() {
		int championship = gameData.indexOfChampionship(gameData.curChampionshipName);
		for (int event = 0; event < gameData.championshipEventNum[championship]; event++) {
			switch (gameData.eventTypes[championship][event]) {
			case 0:
				if (gameData.championshipCurPoints[championship] >= gameData.eventConditions[championship][event] && gameData.carStatus[gameData.indexOfCar(gameData.eventTargets[championship][event])] == 1) {
					gameData.carStatus[gameData.indexOfCar(gameData.eventTargets[championship][event])] = 0;
					pendingCarName = gameData.eventTargets[championship][event];
					int car = gameData.indexOfCar(pendingCarName);
					unlockedCarLabel = Strings.carNames[car];
				}
				else {
					pendingCarName = null;
				}
				break;
			case 1:
				if (gameData.championshipCurPoints[championship] >= gameData.eventConditions[championship][event] && gameData.championshipStatus[gameData.indexOfChampionship(gameData.eventTargets[championship][event])] == 1) {
					gameData.championshipStatus[gameData.indexOfChampionship(gameData.eventTargets[championship][event])] = 0;
					pendingItemName = gameData.eventTargets[championship][event];
					int unlocked = gameData.indexOfChampionship(pendingItemName);
					pendingItemLabel = Strings.championshipNames[unlocked];
					gameData.curChampionshipName = pendingItemName;
					gameData.currentTrackName = gameData.championshipTrackNames[unlocked][0];
				}
				else {
					// Without a championship unlock, the current championship's track goes back to
					// its first race, so replaying it starts again from race one.
					pendingItemName = null;
					gameData.currentTrackName = gameData.championshipTrackNames[championship][0];
				}
				break;
			case 2:
				if (pendingItemName != null) {
					pendingItems = StringTools.split(gameData.eventTargets[championship][event], ',');
					if (pendingItems != null) {
						int unlockedCount = 0;
						for (int i = 0; i < pendingItems.length; i++) {
							int track = gameData.indexOfTrack(pendingItems[i]);
							// Only tracks still locked are unlocked and named; for targets
							// "beach2,city1" with only beach2 locked, the list becomes beach2's
							// display name followed by a comma.
							if (gameData.trackStatus[track] == 1) {
								if (++unlockedCount == 1) {
									pendingItemList = new StringBuffer().append(Strings.trackNames[track]).append(",").toString();
								} else if (unlockedCount > 1) {
									pendingItemList = new StringBuffer().append(pendingItemList).append(Strings.trackNames[track]).append(",").toString();
								}
								gameData.trackStatus[track] = 0;
							}
						}
					}
				}
				else {
					pendingItems = null;
				}
				break;
			default:
				break;
			}
		}
		// The last championship always restarts from its first track after finishing.
		if (gameData.indexOfChampionship(gameData.curChampionshipName) == gameData.championshipCount - 1) {
			gameData.currentTrackName = gameData.championshipTrackNames[gameData.championshipCount - 1][0];
		}
		ResourceLoader.saveRecord("RALLY_DATA", gameData.serialize());
	}
	
	/**
	 * Formats milliseconds as minutes:seconds:hundredths. For 83456 it gives 1 minute, 23 seconds
	 * and 45 hundredths, "01:23:45".
	 */
	private String formatTime(int millis) {
		String minutes = padTwoDigits(millis / 1000 / 60);
		String seconds = padTwoDigits(millis / 1000 % 60);
		String hundredths = padTwoDigits(millis / 10 % 100);
		return new StringBuffer().append(minutes).append(":").append(seconds).append(":").append(hundredths).toString();
	}
	
	/**
	 * Negative values are made positive and values of 100 or more keep all their digits, so 7
	 * gives "07" and 125 gives "125".
	 */
	private static String padTwoDigits(int value) {
		if (value < 0) {
			value = -value;
		}
		if (value < 10) {
			return new StringBuffer().append("0").append(value).toString();
		}
		return new StringBuffer().append("").append(value).toString();
	}
	
	/**
	 * When the canvas is shown again, a race in progress is paused into the pause menu and sound
	 * is unmuted.
	 */
	protected final void showNotify() {
		super.showNotify();
		if (screenMode == 2 && transitionProgress >= 200) {
			clearInput();
			changeState(8);
			raceView.setPaused(true);
		}
		SoundPlayer.setMuted(false);
	}
	
	/**
	 * Replaces only the first '*' with value and copies the rest unchanged, so "Won *!" with "Cup"
	 * gives "Won Cup!". The marker argument is not read, and a template without '*' is returned as
	 * it is.
	 */
	private static String fillPlaceholder(String template, char marker, String value) {
		StringBuffer buffer = new StringBuffer("");
		for (int i = 0; i < template.length(); i++) {
			char ch;
			if ((ch = template.charAt(i)) == '*') {
				buffer.append(value);
				buffer.append(template.substring(i + 1));
				break;
			}
			buffer.append(ch);
		}
		return buffer.toString();
	}

	/**
	 * Static accessors give other classes in the package access to private fields of a screen;
	 * setters return the value they store.
	 */
	static Database setGameData(RallyScreen screen, Database gameData) {
		screen.gameData = gameData;
		return gameData;
	}

	static void initArrowAnim(RallyScreen screen) {
		screen.ensureArrowAnim();
	}

	static boolean setVibrateOn(boolean enabled) {
		vibrateOn = enabled;
		return enabled;
	}

	static Database getGameData(RallyScreen screen) {
		return screen.gameData;
	}

	static StringBuffer setNameBuffer(RallyScreen screen, StringBuffer nameBuffer) {
		screen.nameBuffer = nameBuffer;
		return nameBuffer;
	}

	static CarState getCarSelectView(RallyScreen screen) {
		return screen.carSelectView;
	}

	static CarState setCarSelectView(RallyScreen screen, CarState carSelectView) {
		screen.carSelectView = carSelectView;
		return carSelectView;
	}

	static int getScreenHeight(RallyScreen screen) {
		return screen.screenHeight;
	}

	static int getScreenWidth(RallyScreen screen) {
		return screen.screenWidth;
	}

	static Transform2 getSelectedCarInfo(RallyScreen screen) {
		return screen.selectedCarInfo;
	}

	/**
	 * Sets musicEnabled to true whatever the argument and returns true.
	 */
	static boolean enableMusic(boolean enabled) {
		musicEnabled = true;
		return true;
	}

	/**
	 * Sets hintsEnabled to true whatever the argument and returns true.
	 */
	static boolean enableHints(RallyScreen screen, boolean enabled) {
		screen.hintsEnabled = true;
		return true;
	}

	/**
	 * Enters the first logo screen (state 14); changeState also sets screenMode to 1, which ends
	 * the loader display.
	 */
	static void showIntro(RallyScreen screen, int unused) {
		screen.changeState(14);
	}
}
