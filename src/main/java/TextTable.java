import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * The game's text in Settings.language, read from the resource "/text_<language>.txt": UTF-8,
 * one string per line, line n (from 0) holding text id n.
 */
public final class TextTable {
    private static String[] texts;

    /**
     * Reads the text of the current language. Strings.initStrings calls it first, so a language
     * change takes effect when the strings are rebuilt.
     */
    static void load() {
        String text;
        try {
            text = new String(ResourceLoader.loadResource("/text_" + Settings.language + ".txt"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(e.getMessage());
        }
        Vector lines = new Vector();
        int start = 0;
        // Each '\n' ends one line, so "a\nb\n" gives "a" and "b". A final newline adds no empty
        // line, and empty text gives no lines.
        for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            // A line ending in "\r\n" loses its '\r' too.
            lines.addElement(text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end));
        }
        // Text after the last newline is a line of its own.
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    static String get(int id) {
        // Throws if load has not run yet or if id is past the last line.
        return texts[id];
    }
}
