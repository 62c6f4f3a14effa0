/**
 * The language settings. English ("en") is the only language shipped (text_en.txt).
 */
public final class Settings {
    /**
     * Only TextTable.load reads this, to build the resource name "/text_" + language + ".txt", so
     * any value needs a matching resource.
     */
    static String language = "en";

    /**
     * Property idx of the current language. Only idx 2 is used: the right-to-left layout flag,
     * "1" for on, which is "0" for English. TextLayout reads it before anything is loaded.
     */
    static String get(int idx) {
        return idx == 2 ? "0" : null;
    }

    /**
     * Name of player n, used until the player enters one; n = 1 gives "PLAYER1".
     */
    static String defaultPlayerName(int n) {
        return "PLAYER" + n;
    }
}
