/*
 * Wraps strings to a width with an MIDP Font and draws them line by line inside clip rectangles.
 * wrapText measures the text and fills static line and character buffers through pushLine.
 * renderLines copies those buffers into a cached table, one header row plus one row per line,
 * draws the rows that fit the clip and restores the caller's clip. A static registry of parallel
 * vectors, holding a record, a text and an owning instance per index, backs scrolling text boxes.
 * createLayout adds an entry, drawLayout advances its scroll and draws it, and getLayoutFlags and
 * scrollPage read and move its first shown line.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {

    private int color;
    private Font font;
    /**
     * All instances share the wrap output: a width, a height and the cumulative character count at
     * the end of each line, plus the characters themselves. The buffers hold at most 256 lines and
     * 2048 characters. Each wrapText call overwrites them, so a caller must copy the results out
     * before the next wrap.
     */
    private static short[] lineWidths;
    private static short[] lineHeights;
    private static short[] lineOffsets;
    private static int lineCount;
    private static short[] chars;
    private static int charCount;
    private static final char[] punctuation;
    public static boolean rightToLeft;
    public static boolean cjkWrap;
    /**
     * Wrapped tables keyed by text; renderLines reuses an entry only while its stored wrap width
     * matches the one requested.
     */
    private Hashtable layoutCache;
    private static Vector layouts;
    private static Vector texts;
    private static Vector owners;

    /**
     * The static rightToLeft flag is re-read from setting 2 on every construction and applies to
     * all instances.
     */
    public TextLayout(int color, Font font) {
        this.font = null;
        layoutCache = new Hashtable();
        this.color = color;
        this.font = font;
        final String value = Settings.get(2);
        TextLayout.rightToLeft = (value != null && value.equals("1"));
    }

    public final int textWidth(final String text) {
        return this.font.stringWidth(text);
    }

    public final int lineHeight() {
        return this.font.getHeight();
    }

    // Records a finished line; the last droppedChars buffered characters move on to the next line.
    private static void pushLine(final int width, final int height, final int droppedChars) {
        // Because lineOffsets holds the running count, a line's characters are those between the
        // previous offset and this one.
        TextLayout.charCount -= droppedChars;
        TextLayout.lineOffsets[TextLayout.lineCount] = (short)TextLayout.charCount;
        TextLayout.lineWidths[TextLayout.lineCount] = (short)width;
        TextLayout.lineHeights[TextLayout.lineCount] = (short)height;
        ++TextLayout.lineCount;
    }

    // Splits the text into lines no wider than maxWidth, filling the static line buffers.
    private void wrapText(final String text, final int maxWidth) {
        TextLayout.lineCount = 0;
        TextLayout.charCount = 0;
        int breakIndex = 0;
        int breakWidth = 0;
        int breakHeight = 0;
        int charsSinceBreak = 0;
        int width = 0;
        int height = 0;
        int i = 0;
        final int length = text.length();
        while (true) {
            // A rewind below restarts the scan at the break point, so the line is measured from there.
            int lineStart = i;
            for (; i < length; ++i) {
                final char c = text.charAt(i);
                final boolean isSpace = (c == ' ');
                boolean isPunctuation = false;
                for (int k = 0; k < TextLayout.punctuation.length; ++k) {
                    if (TextLayout.punctuation[k] == c) {
                        isPunctuation = true;
                        break;
                    }
                }
                boolean isBreak = (c == '\n' || c == '~' || c == '\u00ad');
                final boolean isLast = (i == text.length() - 1);
                // A break can only happen at a candidate character: a space, listed punctuation,
                // the last character, a forced or soft break, or any character in CJK mode. Width
                // at this point is the line measured before the current character.
                if (isSpace || isPunctuation || isLast || isBreak || TextLayout.cjkWrap) {
                    boolean overflow = false;
                    if (TextLayout.cjkWrap) {
                        // Characters from this set are measured together with the preceding character.
                        if ("\uff0c\u3002\uff01\u00819\u3001\uff01\uff1f\u201d".indexOf(text.charAt(i)) != -1) {
                            final int charWidth = this.font.charWidth(c);
                            overflow = (maxWidth - (width + this.font.stringWidth(text.substring(Math.max(0, i - 1), i + 1))) < charWidth);
                        }
                        else {
                            overflow = (width + this.font.charWidth(c) >= maxWidth);
                        }
                    }
                    if (width >= maxWidth || overflow) {
                        // A break point was recorded earlier, so the line ends there: the
                        // characters buffered since it are dropped and the scan rewinds to it. For
                        // "ab cde" at one unit per character and maxWidth 4, the space at index 2
                        // is recorded with width 2. At index 5 the width 5 overflows, so a line of
                        // width 2 holding "ab" is pushed, three characters are dropped and
                        // scanning resumes at index 3.
                        if (breakWidth != 0) {
                            pushLine(breakWidth, breakHeight, charsSinceBreak);
                            i = breakIndex;
                        }
                        else {
                            // This line has no break point, so everything buffered so far is
                            // pushed even though it overflows.
                            pushLine(width, height, 0);
                            breakIndex = i;
                            // The character that overflowed is not stored yet, so unless it is a
                            // space or a line break it starts the next line.
                            if (!TextLayout.cjkWrap && !isSpace && !isBreak) {
                                --i;
                            }
                        }
                        // In CJK mode the rewind lands one character earlier, so the character at
                        // the break point is read again instead of being skipped.
                        if (TextLayout.cjkWrap) {
                            --i;
                        }
                        breakWidth = 0;
                        breakHeight = 0;
                        charsSinceBreak = 0;
                        width = 0;
                        height = 0;
                        lineStart = i;
                        continue;
                    }
                    // The fitting candidate becomes the new break point, with the width and height
                    // the line would have if it ended before this character.
                    breakIndex = i;
                    breakWidth = width;
                    breakHeight = height;
                    charsSinceBreak = 0;
                    // A soft hyphen only marks a break point; after that it is stored like an
                    // ordinary character rather than forcing a new line.
                    if (c == '\u00ad') {
                        isBreak = false;
                    }
                }
                // A forced break pushes the current line and gives an empty line the font height;
                // the break character itself is not stored.
                if (isBreak) {
                    if (height == 0) {
                        height = this.font.getHeight();
                    }
                    pushLine(width, height, 0);
                    breakIndex = i;
                    breakWidth = 0;
                    breakHeight = 0;
                    charsSinceBreak = 0;
                    width = 0;
                    height = 0;
                    lineStart = i;
                }
                else {
                    final int charHeight = this.font.getHeight();
                    width = this.font.stringWidth(text.substring(lineStart, i + 1));
                    height = Math.max(height, charHeight);
                    TextLayout.chars[TextLayout.charCount++] = (short)c;
                    ++charsSinceBreak;
                }
            }
            // After the scan, the wrap ends if nothing is left to place, so empty text yields no
            // lines and a trailing forced break adds no empty line. A fitting remainder is pushed
            // after the loop. An overflowing remainder is pushed whole, or split at its break
            // point and scanned again.
            if (width <= 0) {
                return;
            }
            if (width < maxWidth) {
                break;
            }
            if (breakWidth == 0) {
                pushLine(width, height, 0);
                return;
            }
            pushLine(breakWidth, breakHeight, charsSinceBreak);
            i = breakIndex;
            breakWidth = 0;
            breakHeight = 0;
            charsSinceBreak = 0;
            width = 0;
            height = 0;
        }
        pushLine(width, height, 0);
    }

    public final void drawText(final Graphics graphics, final int x, final int y, final String text) {
        this.drawAligned(graphics, x, y, text, 0);
    }

    /**
     * Anchor bits: 0x2 left, 0x4 right, 0x1 horizontal centre, 0x800 top, 0x1000 bottom, 0x400
     * vertical centre. Where bits conflict the later test wins, so 0x1 overrides 0x4. Example: a
     * string 60 wide with anchor 0x1 is drawn from x - 30.
     */
    public final void drawAligned(final Graphics graphics, final int x, final int y, final String text, final int anchor) {
        graphics.setColor(this.color);
        graphics.setFont(this.font);
        int dx = 0;
        int dy = 0;
        final int stringWidth = this.font.stringWidth(text);
        final int height = this.font.getHeight();
        if (anchor != 0) {
            if ((anchor & 0x2) == 0x2) {
                dx = 0;
            }
            if ((anchor & 0x4) == 0x4) {
                dx = stringWidth;
            }
            if ((anchor & 0x1) == 0x1) {
                dx = stringWidth >> 1;
            }
            if ((anchor & 0x800) == 0x800) {
                dy = 0;
            }
            if ((anchor & 0x1000) == 0x1000) {
                dy = height;
            }
            if ((anchor & 0x400) == 0x400) {
                dy = (height >> 1);
            }
        }
        graphics.drawString(text, x - dx, y - dy, 0);
    }

    public final short[][] drawLines(final Graphics graphics, final int x, final int y, final String text, final int anchor) {
        return this.layoutAndDraw(graphics, x, y, text, anchor, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    public final short[][] drawLinesClipped(final Graphics graphics, final int x, final int y, final String text, final int anchor) {
        return this.layoutAndDraw(graphics, x, y, text, anchor, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    public final short[][] layoutAndDraw(final Graphics graphics, final int x, final int y, final String text, final int anchor, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        return this.renderLines(graphics, x, y, text, anchor, clipX, clipY, clipWidth, clipHeight, 0);
    }

    private short[][] getCachedLines(final String text) {
        return (short[][])this.layoutCache.get(text);
    }

    private short[][] renderLines(final Graphics graphics, final int x, final int y, final String text, final int anchor, final int clipX, final int clipY, final int clipWidth, final int clipHeight, final int firstLine) {
        int charIndex = 0;
        if (text == null) {
            return null;
        }
        graphics.setColor(this.color);
        graphics.setFont(this.font);
        final int priorClipX = graphics.getClipX();
        final int priorClipY = graphics.getClipY();
        final int priorClipWidth = graphics.getClipWidth();
        final int priorClipHeight = graphics.getClipHeight();
        short[][] lines = this.getCachedLines(text);
        // A cached table is thrown away when it was wrapped to a different width than this clip
        // width.
        if (lines != null && (lines[0][3] & 0xFFFF) != clipWidth) {
            lines = null;
        }
        if (lines == null) {
            int totalHeight = 0;
            int maxWidth = 0;
            this.wrapText(text, clipWidth);
            final short[][] built = new short[TextLayout.lineCount + 1][];
            for (int line = 0; line < TextLayout.lineCount; ++line) {
                // Line offsets are cumulative, so the count is this end minus the previous end,
                // and charIndex walks the character buffer in step.
                final int end = TextLayout.lineOffsets[line] & 0xFFFF;
                final int count = (line > 0) ? (end - (TextLayout.lineOffsets[line - 1] & 0xFFFF)) : end;
                final int width = TextLayout.lineWidths[line] & 0xFFFF;
                final int height = TextLayout.lineHeights[line] & 0xFFFF;
                maxWidth = Math.max(maxWidth, width);
                totalHeight += height;
                (built[line + 1] = new short[count + 2])[0] = (short)width;
                built[line + 1][1] = (short)height;
                for (int k = 0; k < count; ++k) {
                    built[line + 1][k + 2] = TextLayout.chars[charIndex++];
                }
            }
            // Header row: widest line, total height, line count, wrap width, clip height.
            built[0] = new short[] { (short)maxWidth, (short)totalHeight, (short)TextLayout.lineCount, (short)clipWidth, (short)clipHeight };
            lines = built;
            // Texts that change every frame would fill the cache, so it is emptied once it holds 64.
            if (this.layoutCache.size() >= 64) {
                this.layoutCache.clear();
            }
            this.layoutCache.put(text, built);
        }
        int lineY = y;
        final int blockHeight = lines[0][1] & 0xFFFF;
        // Vertical placement is relative to clipY. For example, y 0, clipY 20 and a block 60 high
        // with 0x400 start at 20 - 30 = -10.
        if ((anchor & 0x400) != 0x0) {
            lineY += clipY - blockHeight / 2;
        }
        else if ((anchor & 0x800) != 0x0) {
            lineY += clipY;
        }
        else if ((anchor & 0x1000) != 0x0) {
            lineY += clipY - blockHeight;
        }
        for (int rows = lines.length, j = firstLine + 1; j < rows; ++j) {
            final int rowWidth = lines[j][0] & 0xFFFF;
            final int rowHeight = lines[j][1] & 0xFFFF;
            // Drawing stops at the first line whose bottom reaches the clip bottom, so a line that
            // exactly touches it is not drawn. Lines above clipY are skipped but still advance
            // lineY.
            if (lineY + rowHeight >= clipY + clipHeight) {
                break;
            }
            if (lineY >= clipY) {
                int lineX = x;
                if ((anchor & 0x1) != 0x0) {
                    lineX += clipX - rowWidth / 2;
                }
                else if ((anchor & 0x2) != 0x0) {
                    lineX += clipX;
                }
                else if ((anchor & 0x4) != 0x0) {
                    lineX += clipX - rowWidth;
                }
                final short[] row = lines[j];
                final int length = row.length;
                if (TextLayout.rightToLeft) {
                    final StringBuffer sb = new StringBuffer();
                    for (int k = 2; k < length; ++k) {
                        sb.append((char)lines[j][k]);
                    }
                    graphics.drawString(sb.toString(), lineX, lineY, 0);
                }
                else {
                    final StringBuffer sb = new StringBuffer();
                    for (int k = 2; k < length; ++k) {
                        final int code = lines[j][k] & 0xFFFF;
                        if (code >= 0) {
                            sb.append((char)code);
                        }
                    }
                    // Each line is clipped to its own bounds before drawing.
                    graphics.setClip(lineX, lineY, graphics.getFont().stringWidth(sb.toString()), graphics.getFont().getHeight());
                    graphics.drawString(sb.toString(), lineX, lineY, 0);
                }
            }
            lineY += rowHeight;
        }
        graphics.setClip(priorClipX, priorClipY, priorClipWidth, priorClipHeight);
        return lines;
    }

    /**
     * Empties the registry, so every index handed out earlier becomes invalid; the per-instance
     * wrap caches are left as they are.
     */
    public static void clearAll() {
        TextLayout.layouts.removeAllElements();
        TextLayout.texts.removeAllElements();
        TextLayout.owners.removeAllElements();
    }

    public static short[] getLayout(final int index) {
        if (index >= 0 && index < TextLayout.layouts.size()) {
            return (short[])TextLayout.layouts.elementAt(index);
        }
        return null;
    }

    public static int layoutCount() {
        return TextLayout.layouts.size();
    }

    /**
     * Returns -1 for a null text or owner, and otherwise the new registry index. It wraps the text
     * to clipWidth to size the record but does not fill the owner's cache, so getLayoutFlags and
     * scrollPage do nothing until drawLayout has rendered the text once. The stored anchor 2049 is
     * 0x800 | 0x1, which renderLines reads as top placement with horizontal centring.
     */
    public static int createLayout(final String text, final int clipX, final int clipY, final int clipWidth, final int clipHeight, final int x, final int y, final int anchor, final int scrollStep, final int scrollMode, final int delay, final TextLayout textLayout, final boolean paused) {
        if (text == null || textLayout == null) {
            return -1;
        }
        TextLayout.texts.addElement(text);
        TextLayout.owners.addElement(textLayout);
        textLayout.wrapText(text, clipWidth);
        int maxWidth = 0;
        int totalHeight = 0;
        final int count = TextLayout.lineCount;
        for (int i = 0; i < count; ++i) {
            maxWidth = Math.max(maxWidth, TextLayout.lineWidths[i]);
            totalHeight += TextLayout.lineHeights[i];
        }
        // Record: clip x, y, width, height, text x, y, anchor, scroll step, scroll mode,
        // scroll offset, delay, paused, first line, width, height, line count, 1.
        final short[] layout = { (short)clipX, (short)clipY, (short)clipWidth, (short)clipHeight, (short)x, 0, 2049, 0, 2, 0, (short)delay, 0, 0, (short)maxWidth, (short)totalHeight, (short)count, 1 };
        TextLayout.layouts.addElement(layout);
        return TextLayout.layouts.size() - 1;
    }

    /**
     * Ignores out-of-range indices. While the layout is not paused, each call decrements the delay
     * counter in slot 10. Once that counter's old value is below zero, the call moves the scroll
     * offset in slot 9 by the step, but only when the content is larger than the clip.
     */
    public static void drawLayout(final Graphics graphics, final int index) {
        final int size = TextLayout.layouts.size();
        if (index < 0 || index >= size) {
            return;
        }
        final short[] layout = (short[])TextLayout.layouts.elementAt(index);
        final String text = (String)TextLayout.texts.elementAt(index);
        final TextLayout textLayout = (TextLayout)TextLayout.owners.elementAt(index);
        final int clipX = layout[0] & 0xFFFF;
        final int clipY = layout[1] & 0xFFFF;
        final int clipWidth = layout[2] & 0xFFFF;
        final int clipHeight = layout[3] & 0xFFFF;
        final int textX = layout[4] & 0xFFFF;
        final int textY = layout[5] & 0xFFFF;
        final int anchor = layout[6] & 0xFFFF;
        final int scrollStep = layout[7] & 0xFFFF;
        final int scrollMode = layout[8] & 0xFFFF;
        final int paused = layout[11] & 0xFFFF;
        final int firstLine = layout[12] & 0xFFFF;
        final int contentWidth = layout[13] & 0xFFFF;
        final int contentHeight = layout[14] & 0xFFFF;
        final int lines = layout[15] & 0xFFFF;
        int x = textX;
        int y = textY;
        if (scrollMode == 1) {
            if (paused == 0 && layout[10]-- < 0 && contentWidth > clipWidth) {
                layout[9] -= scrollStep;
                if (layout[9] < -(contentWidth - 10)) {
                    layout[9] = (short)(contentWidth - 10);
                }
            }
            x = textX + layout[9];
        }
        else if (scrollMode == 2) {
            if (paused == 0 && layout[10]-- < 0 && contentHeight > clipHeight) {
                layout[9] -= scrollStep;
                // Example: content 200 high in a clip 80 high wraps once the offset drops below
                // -(200 + 40) = -240, and restarts at 80 - 10 = 70.
                if (layout[9] < -(contentHeight + clipHeight / 2)) {
                    layout[9] = (short)(clipHeight - 10);
                }
            }
            y = textY + layout[9];
        }
        if (lines == 0) {
            return;
        }
        textLayout.renderLines(graphics, x, y, text, anchor, clipX, clipY, clipWidth, clipHeight, firstLine);
    }

    // Bit 1: lines above the first shown line; bit 2: more lines below.
    public static int getLayoutFlags(final int index) {
        final short[] layout = getLayout(index);
        if (layout == null) {
            return 0;
        }
        final String text = (String)TextLayout.texts.elementAt(index);
        final TextLayout textLayout = (TextLayout)TextLayout.owners.elementAt(index);
        final short[][] cachedLines = textLayout.getCachedLines(text);
        if (cachedLines == null) {
            return 0;
        }
        final int viewHeight = layout[3] & 0xFFFF;
        final int scrollMode = layout[8] & 0xFFFF;
        final int firstLine = layout[12] & 0xFFFF;
        int flags = 0;
        if (scrollMode == 2) {
            if (firstLine > 0) {
                flags = 1;
            }
            int total = 0;
            int line;
            int lastStart = line = cachedLines.length - 1 - 1;
            for (; line >= 0 && (total += cachedLines[line + 1][1]) < viewHeight; --line) {
                lastStart = line;
            }
            if (firstLine < lastStart) {
                flags |= 2;
            }
        }
        return flags;
    }

    /**
     * Moves the first shown line of a scroll-mode-2 layout by one page; other modes, unknown
     * indices and unrendered texts are ignored.
     */
    public static void scrollPage(final int index, final boolean down) {
        final short[] layout = getLayout(index);
        if (layout == null) {
            return;
        }
        final String text = (String)TextLayout.texts.elementAt(index);
        final TextLayout textLayout = (TextLayout)TextLayout.owners.elementAt(index);
        final short[][] cachedLines = textLayout.getCachedLines(text);
        if (cachedLines == null) {
            return;
        }
        final int viewHeight = layout[3] & 0xFFFF;
        final int scrollMode = layout[8] & 0xFFFF;
        int line = layout[12] & 0xFFFF;
        if (scrollMode == 2) {
            int target;
            if (down) {
                int total = 0;
                int reached = line;
                for (; line < cachedLines.length - 1 && (total += cachedLines[line + 1][1]) < viewHeight; ++line) {
                    reached = line;
                }
                final int pageEnd = reached;
                int tailTotal = 0;
                int tail;
                int lastStart = tail = cachedLines.length - 1 - 1;
                for (; tail >= 0 && (tailTotal += cachedLines[tail + 1][1]) < viewHeight; --tail) {
                    lastStart = tail;
                }
                target = Math.min(pageEnd, lastStart);
            }
            else {
                int total = 0;
                int reached = line;
                for (; line >= 0 && (total += cachedLines[line + 1][1]) < viewHeight; --line) {
                    reached = line;
                }
                target = reached;
            }
            layout[12] = (short)target;
        }
    }

    static {
        TextLayout.lineWidths = new short[256];
        TextLayout.lineHeights = new short[256];
        TextLayout.lineOffsets = new short[256];
        TextLayout.chars = new short[2048];
        punctuation = new char[] { ',', '.', '?', '!' };
        TextLayout.rightToLeft = false;
        TextLayout.cjkWrap = false;
        TextLayout.layouts = new Vector();
        TextLayout.texts = new Vector();
        TextLayout.owners = new Vector();
    }
}
