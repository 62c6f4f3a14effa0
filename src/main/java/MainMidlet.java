import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point of the application.
 * <p>
 * Starts the game screen, manages the display lifecycle,
 * and provides a text box for entering the player's name.
 */
public class MainMidlet extends MIDlet implements CommandListener {

    /** The main game screen. */
    private RallyScreen gameScreen;

    /** Text box for entering the player's name. */
    private TextBox textBox;

    /** OK command for the text box. */
    private Command okCommand = null;

    /** Previously entered player name, used when the new input is empty. */
    private StringBuffer previousText;

    /** The display reference. */
    private Display display = Display.getDisplay(this);

    /**
     * Creates the MIDlet and starts the game screen's thread.
     */
    public MainMidlet() {
        // The game screen's thread starts in the constructor, before startApp shows the screen, so
        // the loop may already run while nothing is displayed.
        gameScreen = new RallyScreen(this);
        Thread thread = new Thread(gameScreen);
        thread.start();
    }

    /**
     * Displays the game screen when the application starts.
     */
    public void startApp() {
        display.setCurrent(gameScreen);
    }

    /**
     * Mutes all sounds when the application is paused.
     */
    public void pauseApp() {
        // Muting first makes any play call that arrives during the pause return at once; stopAll
        // then halts what is already running.
        SoundPlayer.setMuted(true);
        SoundPlayer.stopAll();
    }

    /**
     * Shuts down the game screen and drops the reference to it.
     *
     * @param unconditional true if cleanup is mandatory
     */
    public void destroyApp(boolean unconditional) {
        // exitApp is called on the class, not on the instance, so it still runs when gameScreen
        // is already null.
        RallyScreen.exitApp();
        gameScreen = null;
    }

    /**
     * Opens a text input box for the player to enter their name.
     */
    public final void showTextBox() {
        // The text box holds at least 10 characters, or the current name's length if that is
        // longer, so the existing name always fits as the initial text.
        int maxLen = Math.max(10, gameScreen.playerName.length());
        textBox = new TextBox(Strings.enterNameTitle, gameScreen.playerName.toString(), maxLen, TextField.ANY);
        // This keeps the buffer object itself, not a copy, so a blank entry restores the very same
        // StringBuffer.
        previousText = gameScreen.playerName;
        okCommand = new Command(Strings.yesNo[0], Command.OK, 1);
        textBox.addCommand(okCommand);
        textBox.setCommandListener(this);
        display.setCurrent(textBox);
    }

    /**
     * Handles the OK command to apply the entered player name.
     *
     * @param c the command that was triggered
     * @param d the displayable that triggered the command
     */
    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            String text = textBox.getString();
            // Input that is empty or only whitespace keeps the previous name, so the player name
            // is never left blank by this path.
            if (text.trim().length() > 0) {
                gameScreen.playerName = new StringBuffer(text);
            } else {
                gameScreen.playerName = previousText;
            }
            // The key state is cleared before the game screen is shown again, so the press that
            // closed the text box does not reach it.
            RallyScreen.clearInput();
            display.setCurrent(gameScreen);
        }
    }
}
