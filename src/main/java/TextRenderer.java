/*
 * Lays out and draws game text on a MIDP Graphics: a string table read from a resource archive,
 * plain wrapped text, bracket-markup text and numbers built from sprite glyphs. In markup, "[n"
 * starts a new line, "[" plus a digit selects a palette color, and "]" ends the color. All state
 * is static and shared. initFont must run before any wrapping or centering, because lineHeight and
 * cjkWidth start at zero. Every markup segment goes through drawOutlinedText and then drawAligned.
 * Paged text moves runStart and runEnd forward with startTextRun and advanceTextRun, and
 * drawMarkupLinesClipped draws from runStart.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextRenderer implements GameData
{
    // Layout defaults.
    private static int lineHeight;

    /**
     * Written by measureGlyphs and read by drawGlyphText right afterwards to shift x for RIGHT or
     * HCENTER anchors.
     */
    private static int textWidth;

    /**
     * Glyph height written by measureGlyphs for BOTTOM or VCENTER shifts in drawGlyphText.
     */
    private static int digitHeight;

    private static Font baseFont;

    /**
     * Font used for every width measurement; starts as the device default until initFont replaces
     * it.
     */
    public static Font font = Font.getDefaultFont();

    // Simple run colors mapped from bracket tags.
    private static int[] palette = {16777215, 6674541, 4044011, 11689977, 16359727, 15348043};

    /**
     * Color carried over to the next page: advanceTextRun copies currentColor here when a color
     * tag was still open.
     */
    static int activeColor;

    /**
     * Last palette color set by drawMarkupLinesClipped, or -1 after ']' or resetColor, meaning no
     * color is open.
     */
    private static int currentColor;



    /**
     * Text offset where the current page starts.
     */
    private static int runStart;

    /**
     * Offset where the next page begins, or -1 when the text ends within the current page.
     */
    static int runEnd;

    // Scrolling text state.
    private static int scrollFrame;

    /**
     * Fill value that advanceProgress raises, clamped to the count it is given.
     */
    static int progress;

    private static int progressTick;

    /**
     * Horizontal offset of drawScrollingRichText, zero or negative, lowered by the speed on each
     * moving frame.
     */
    private static int scrollX;

    /**
     * Counts frames shown at rest; scrolling starts once it reaches 20.
     */
    private static int scrollPause;

    // String table loaded from resource "/57".
    private static String[] strings;


    /**
     * Width of one wide glyph, which drawWrappedLines uses to get a fixed number of characters per
     * line.
     */
    public static int cjkWidth;

    static {
        int[] glyphOffsets = {0, -3, -2, -5, 2, -3, 8, 3, 8, -3, 8, -6, 8, -8, 8, -9, 8, -10};
    }


    /**
     * Sums font widths but skips markup: a '[' skips itself and the following character, and ']'
     * adds nothing, so "[1ab]" measures only 'a' and 'b'.
     */
    private static int measureText(String s) { int w=0;
        for(int i=0;i<s.length();i++) {
            if(s.charAt(i)=='[') { i++; }
            else if(s.charAt(i)!=']') { w += font.charWidth(s.charAt(i)); } }
        return w; }
    /**
     * Uses the same skipping, but counts every visible character as one wide glyph, so 10 visible
     * characters measure 10 times cjkCharWidth().
     */
    private static int measureRichText(String s) { int w=0;
        for(int i=0;i<s.length();i++) {
            char c=s.charAt(i);
            if(c=='[') { i++; }
            else if(c!=']') { w += cjkCharWidth(); } }
        return w; }






    /**
     * Parses entry 0 of archive "/57": a 6-byte header, then a big-endian short count, then that
     * many strings in DataInputStream's modified UTF-8 form. Any exception while parsing is
     * swallowed, which can leave the table null or partly filled. The archive is closed after the
     * try whether or not parsing failed.
     */
    public static void loadStrings()
        throws IOException
    {
        try {
            ResourceArchive.open("/57");
            byte[] archivePayload = ResourceArchive.readEntry(0);
            InputStream input = new ByteArrayInputStream(archivePayload);
            DataInputStream reader = new DataInputStream(input);
            reader.skip(6L); // Skip the 6-byte header.
            // The count is a signed short, so a value above 32767 reads as negative and the array
            // allocation throws, which the catch below absorbs.
            short stringCount = reader.readShort();
            strings = new String[stringCount];

            for (int i = 0; i < stringCount; i++) {
                strings[i] = reader.readUTF();
            }

            reader.close();
            input.close();
        } catch (Exception ignored) {
        }

        ResourceArchive.close();
    }

    /**
     * Returns the rendered width of a CJK glyph in the current Small font.
     */
    private static int cjkCharWidth() {
        return font.charWidth('\u65e5');
    }

     /**
      * Sets both the active Graphics font and color.
      */
    static void setFontAndColor(Graphics g, Font f, int color) {
        g.setFont(f);
        g.setColor(color);
    }

     /**
      * Initializes the base text font and common metrics.
      */
    public static void initFont() {
            // font and baseFont both get the small plain system font. cjkWidth and lineHeight are
            // derived from it, so drawWrappedLines divides by zero if this has not run.
            font = baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            cjkWidth = cjkCharWidth();
            lineHeight = font.getHeight();
    }

     /**
      * Convenience wrapper for setting a Graphics font.
      */
    public static void setFont(Graphics g, Font f) { g.setFont(f); }

     /**
      * Replaces the first occurrence of a substring.
      */
    static String replaceFirst(String source, String target, String replacement) {
        // Only the first match is replaced: replaceFirst("a%b%", "%", "1") gives "a1b%". When the
        // target is absent, the source comes back unchanged.
        int idx = source.indexOf(target);
        if (idx >= 0) {
            source = source.substring(0, idx) + replacement + source.substring(idx + target.length());
        }
        return source;
    }

     /**
      * Draws aligned text with an extra vertical centering mode.
      */
    static void drawAligned(Graphics g, String text, int x, int y, int anchor) {
        // MIDP drawString rejects VCENTER for text, so the flag becomes TOP and y moves up half a
        // line; with lineHeight 14, y 100 draws from the top at 93.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= lineHeight >> 1;
        }
        g.drawString(text, x, y, anchor);
    }

     /**
      * Draws a wrapped block of text without markup processing.
      */
    static int drawWrappedLines(Graphics g, String text, int x, int y, int anchor, int width) {
        int maxLines = 100;
        // Line length is a fixed character count, not a measured width: width 120 with cjkWidth 12
        // gives 10 characters per line.
        int charsPerLine = width / cjkWidth;
        int pos = 0;
        int lineIdx = 0;
        int len = text.length();
        int charCount = charsPerLine;

        // The first pass only counts lines so the block can be centred: 25 characters at 10 per
        // line give lines of 10, 10 and 5, so lineIdx is 3 and y moves up 1.5 lines.
        if ((anchor & Graphics.VCENTER) != 0) {
            for (int i = 0; i < maxLines; i++) {
                if (pos >= len) {
                    lineIdx = i;
                    break;
                }
                if (pos + charsPerLine >= len) {
                    charCount = len - pos;
                }
                pos += charCount;
            }
            // lineIdx stays 0 both for empty text and for text that fills all 100 lines, so both
            // cases centre as if there were 100 lines.
            if (lineIdx == 0)
                lineIdx = maxLines;

            y -= lineHeight * lineIdx / 2;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }

        // The second pass restarts the counters and draws each chunk outlined; its return value is
        // the number of lines drawn.
        lineIdx = 0;
        pos = 0;
        charCount = charsPerLine;

        while (lineIdx < maxLines && pos < len) {
            if (pos + charsPerLine >= len) {
                charCount = len - pos;
            }
            drawOutlinedText(g, text.substring(pos, pos + charCount), x, y + lineIdx * lineHeight, 16777215, 0, anchor);
            pos += charCount;
            lineIdx++;
        }

        return lineIdx;
    }

     /**
      * Draws wrapped text with inline color/newline markup tags.
      */
    static int drawMarkupLines(Graphics g, String text, int x, int y, int anchor, int width, int visibleLines, int startPos) {
        // Returns -1 when the whole text was drawn, or the offset to resume from when visibleLines
        // ran out first.
        if (text == null || text.equals("")) {
            return -1;
        }

        // A ']' restores the color the Graphics had on entry, not a fixed color.
        int defaultColor = g.getColor();

        if (startPos < 0)
            startPos = 0;

        // startPos marks the start of the segment not yet drawn. Segments between tags are drawn
        // side by side, and drawX advances by each segment's measured width.
        int pos = startPos;
        int textLen = text.length();
        int lineOffset = 0;
        int i = 0;
        int drawX = x;

        while (i < visibleLines) {
            boolean lineBreakNeeded = false;

            // Stops at a tag, or before a character that would reach the width: with width 100 and
            // lineOffset 95, a 6-pixel character breaks because 95 >= 94.
            while (pos < textLen && text.charAt(pos) != '[' && text.charAt(pos) != ']') {
                if (lineOffset >= width - font.charWidth(text.charAt(pos))) {
                    lineBreakNeeded = true;
                    break;
                }
                lineOffset += font.charWidth(text.charAt(pos));
                pos++;
            }

            // Drawn in the current Graphics color, which an earlier tag in this call may have set.
            drawOutlinedText(g, text.substring(startPos, pos), drawX, y + i * lineHeight, g.getColor(),
                    0, anchor);
            drawX += measureText(text.substring(startPos, pos));

            if (pos >= textLen) {
                return -1;
            }

            if (text.charAt(pos) == '[') {
                // A '[' within the last two characters cannot hold a whole tag, so its offset is
                // returned for the caller to resume from.
                if (pos >= text.length() - 2)
                    return pos;

                // "[n" takes three characters; the third is skipped without being drawn.
                if (text.charAt(pos + 1) == 'n') {
                    lineOffset = 0;
                    i++;
                    drawX = x;
                    pos += 3;
                    startPos = pos;
                    continue;
                }
                g.setColor(palette[text.charAt(pos + 1) - 48]);
                pos += 2;

            } else if (text.charAt(pos) == ']') {
                g.setColor(defaultColor);
                pos++;
            }

            // A width break happens only before an ordinary character, and that character stays at
            // pos to begin the next line.
            if (lineBreakNeeded) {
                lineOffset = 0;
                i++;
                drawX = x;
            }

            startPos = pos;
        }

        return pos;
    }

     /**
      * Draws markup text of the current render run, starting at runStart.
      */
    static int drawMarkupLinesClipped(Graphics g, String text, int x, int y, int anchor, int u1, int u2, int width, int visibleLines) {
        if (text == null || text.equals("")) {
            return -1;
        }

        int segmentStart = runStart;
        int pos = segmentStart;
        int textLen = text.length();
        int lineWidth = 0;
        int i = 0;
        int drawX = x;

        while (i < visibleLines) {
            boolean lineBreakNeeded = false;

            while (pos < textLen && text.charAt(pos) != '[' && text.charAt(pos) != ']') {
                if (lineWidth >= width - font.charWidth(text.charAt(pos))) {
                    lineBreakNeeded = true;
                    break;
                }
                lineWidth += font.charWidth(text.charAt(pos));
                pos++;
            }

            // Empty segments, such as two tags in a row, draw nothing.
            if (pos > segmentStart)
                drawOutlinedText(g, text.substring(segmentStart, pos), drawX, y + i * lineHeight, 16777215,
                        g.getColor(), Graphics.TOP | Graphics.LEFT);
            drawX += measureText(text.substring(segmentStart, pos));

            if (pos >= textLen) {
                return -1;
            }

            if (text.charAt(pos) == '[') {
                if (pos >= text.length() - 2) {
                    // An incomplete trailing tag returns the offset just before the '['.
                    return pos - 1;
                }

                if (text.charAt(pos + 1) == 'n') {
                    pos += 3;
                    lineWidth = 0;
                    i++;
                    drawX = x;
                } else {
                    // An index past the palette prints a message and leaves the color unchanged;
                    // the two tag characters are consumed either way.
                    int colorIndex = text.charAt(pos + 1) - 48;
                    if (colorIndex >= palette.length) {
                        System.out.println(new StringBuffer("String error!!!").append(text).toString());
                    } else {
                        currentColor = palette[colorIndex];
                        g.setColor(currentColor);
                    }
                    pos += 2;
                }

            } else if (text.charAt(pos) == ']') {
                // ']' sets the color to 0 and clears currentColor, so no color carries to the next
                // page.
                g.setColor(0);
                currentColor = -1;
                pos++;
            }

            if (lineBreakNeeded) {
                lineWidth = 0;
                i++;
                drawX = x;
            }

            segmentStart = pos;
        }

        return pos;
    }

    /**
     * Returns the text offset reached after laying out the given number of wrapped lines
     * from start, or -1 when the text ends first.
     */
    private static int measureWrappedOffset(String s, int width, int maxLines, int start) {
        // Applies the same wrap and tag rules as the markup drawers but draws nothing, counting
        // wrapped lines and "[n" breaks toward maxLines.
        int pos = start;
        int len = s.length();
        int lineWidth = 0;
        int line = 0;

        while (line < maxLines) {
            boolean lineBreakNeeded = false;

            while (pos < len && s.charAt(pos) != '[' && s.charAt(pos) != ']') {
                if (lineWidth >= width - font.charWidth(s.charAt(pos))) {
                    lineBreakNeeded = true;
                    break;
                }
                lineWidth += font.charWidth(s.charAt(pos));
                pos++;
            }

            if (pos >= len) {
                return -1;
            }

            if (s.charAt(pos) == '[') {
                // An incomplete trailing tag stops the loop and returns start, the beginning of
                // the segment being scanned, instead of -1.
                if (pos >= s.length() - 2)
                    break;

                if (s.charAt(pos + 1) == 'n') {
                    lineWidth = 0;
                    line++;
                    pos += 3;
                    start = pos;
                    continue;
                }
                pos += 2;

            } else if (s.charAt(pos) == ']') {
                pos++;
            }

            if (lineBreakNeeded) {
                lineWidth = 0;
                line++;
            }

            // start follows pos after every tag or break, so the value returned sits on a segment
            // boundary.
            start = pos;
        }

        return start;
    }



    /**
     * Only ASCII letters and digits count as word characters; any other character, CJK included,
     * can be broken before.
     */
    private static boolean isAlphanumeric(char c) {
        return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
                .indexOf(c) != -1;
    }

     /**
      * Finds the last safe text offset before the given width is exceeded.
      */
    private static int findLineBreak(String text, int offset, int width) {
        // Adds widths from index 0. At the first character where the sum reaches width, that
        // character's index is the break. If it is inside an ASCII word, the break moves back to
        // the word's first character, so in "go home" a break at 'm' returns 3. Returns -1 when
        // everything fits and 0 when the first word alone is too wide.
        int fullWidth = 0;
        int breakPos = 0;

        if (text == null)
            return -1;

        int length = text.length();

        for (int i = 0; i < length; i++) {
            fullWidth += font.charWidth(text.charAt(i));

            if (fullWidth >= width) {
                breakPos = i;

                if (isAlphanumeric(text.charAt(breakPos))) {
                    breakPos--;

                    while (breakPos >= 0 && isAlphanumeric(text.charAt(breakPos))) {
                        breakPos--;
                    }

                    breakPos++;
                }

                return breakPos;
            }
        }

        return -1;
    }

     /**
      * Resets the scrolling text animation state.
      */
    static void resetScrollFrame() {
        scrollFrame = 0;
    }

     /**
      * Draws wrapped markup text in a clipped box, scrolling it upwards when it is taller than the box.
      */
    static void drawScrollingText(Graphics g, String text, int x, int y, int width, int height, int anchor) {
        int frame = scrollFrame;
        String remaining = text;
        int lines = 0;

        // Count the wrapped lines of the text.
        while (remaining.length() > 0) {
            // Cuts the text at each positive break. A result of 0 (one word wider than the box) or
            // -1 stops cutting, and the rest counts as one more line.
            int breakPos = findLineBreak(remaining, 0, width);
            while (breakPos > 0) {
                remaining.substring(0, breakPos);
                remaining = remaining.substring(breakPos, remaining.length());
                breakPos = findLineBreak(remaining, 0, width);
                lines++;
            }
            remaining = "";
            lines++;
        }

        int textHeight = lines * font.getHeight();

        // VCENTER here centres the box, not a line: y moves up by half the box height.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }

        // The clip extends 10 pixels left and right of the box but not above or below it.
        g.setClip(x - 10, y, width + 20, height);

        if ((anchor & Graphics.HCENTER) != 0) {
            anchor = (anchor & ~Graphics.HCENTER) | Graphics.LEFT;
        }

        g.setColor(16777215);

        // A tall text cycles every textHeight frames. For the first 15 frames of each cycle it
        // rests at the top, then it rises a pixel per frame: with textHeight 60, frame 40 draws at
        // y minus 25.
        if (textHeight >= height) {
            if (frame % textHeight < 15) {
                drawMarkupLines(g, text, x, y, anchor, width, 100, -1);
            } else {
                drawMarkupLines(g, text, x, y - frame % textHeight + 15, anchor, width, 100, -1);
            }
        } else {
            drawMarkupLines(g, text, x, y, anchor, width, 100, -1);
        }

        // The clip returns to a fixed 240 by 320 area. Each call advances the frame, so call once
        // per frame and use resetScrollFrame to restart.
        g.setClip(0, 0, 240, 320);
        scrollFrame++;
    }

     /**
      * Draws text with a one-pixel outline offset to the lower right.
      */
    static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
        // The outline is drawn at offsets (0,1), (1,0) and (1,1) before the fill at (x,y). The
        // previous color is restored afterwards, which the markup drawers rely on to keep a tag's
        // color between segments.
        int previousColor = g.getColor();
        g.setColor(outlineColor);
        drawAligned(g, text, x, y + 1, anchor);
        drawAligned(g, text, x + 1, y, anchor);
        drawAligned(g, text, x + 1, y + 1, anchor);
        g.setColor(color);
        drawAligned(g, text, x, y, anchor);
        g.setColor(previousColor);
    }

     /**
      * Draws a number using title-sprite glyphs.
      */
    static void drawGlyphText(Graphics g, String text, int x, int y, int anchor, int mode, int minDigits) {
        // mode picks the first sprite frame of a glyph set; modes 5 and 6 use 21-pixel height
        // instead of 8, and any other mode uses start 0.
        int width = 5;
        int height = 8;
        int spacing = 0;
        // Left-pads with '0' up to minDigits, so "7" with minDigits 3 becomes "007".
        while (text.length() < minDigits) {
            text = new StringBuffer("0").append(text).toString();
        }
        int start = 0;
        switch (mode) {
            case 0:
                start = 0;
                break;
            case 1:
                start = 10;
                break;
            case 2:
                start = 21;
                break;
            case 3:
                start = 31;
                break;
            case 4:
                start = 46;
                break;
            case 5:
                start = 61;
                width = 20;
                height = 21;
                spacing = 0;
                break;
            case 6:
                start = 71;
                width = 20;
                height = 21;
                spacing = 0;
                break;
        }
        // Measuring is needed only for anchors other than LEFT and TOP.
        if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
            measureGlyphs(text, new int[]{start, width, height, spacing});

            if ((anchor & Graphics.RIGHT) != 0) {
                x -= textWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= textWidth >> 1;
            }

            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= digitHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= digitHeight >> 1;
            }
        }

        int drawX = x;
        int drawY = y;

        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            // Digits map to start+0 to start+9, and '/', '+', '-', '(' and ')' map to start+10 to
            // start+14; in mode 5, '5' is frame 66.
            int index = c - 48 + start;

            if (c == '/') {
                index = start + 10;
            } else if (c == '+') {
                index = start + 11;
            } else if (c == '-') {
                index = start + 12;
            } else if (c == '(') {
                index = start + 13;
            } else if (c == ')') {
                index = start + 14;
            }

            int moduleId = GameScreen2.titleSprite.getModuleId(GameScreen2.titleSprite.getFrameModule(index, 0), 0);

            GameScreen2.titleSprite.paintFrame(g, index, drawX, drawY, 0, 0, 0, true);
            // Advances by the low byte of the frame's first module width plus the spacing.
            drawX += (GameScreen2.titleSprite.moduleWidths[moduleId] & 255) + spacing;
        }
    }

    /**
     * Measures the pixel width of glyph text using the active title sprite.
     */
    private static void measureGlyphs(String s, int[] layout) {
        // layout holds start, width, height and spacing. Each character adds the low byte of its
        // frame's first module width plus spacing, read through the sprite's raw arrays.
        textWidth = 0;
        digitHeight = layout[2];
        int totalWidth = 0;

        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);

            int index = c - 48 + layout[0];
            if (c == '/')
                index = layout[0] + 10;
            else if (c == '+')
                index = layout[0] + 11;
            else if (c == '-')
                index = layout[0] + 12;
            else if (c == '(')
                index = layout[0] + 13;
            else if (c == ')') {
                index = layout[0] + 14;
            }

            int moduleId = GameScreen2.titleSprite.frameModules[GameScreen2.titleSprite.frameModuleOffsets[index] << 2];
            int moduleWidth = GameScreen2.titleSprite.moduleWidths[moduleId & 255];
            totalWidth += (moduleWidth & 255) + layout[3];
        }

        if (totalWidth > textWidth) {
            textWidth = totalWidth;
        }
    }

     /**
      * Initializes the fill progress tracker.
      */
    static void startProgress(int value) {
        progress = value;
        progressTick = 0;
    }

     /**
      * Advances the fill progress animation.
      */
    static boolean advanceProgress(int count, int divisor) {
        // Adds 100 to the tick on each call until it reaches divisor; the next call adds
        // tick/divisor to progress. With divisor 250, the ticks go 100, 200, 300, then progress
        // gains 1, so it rises once every 4 calls. Returns true once progress is clamped at count.
        if (progressTick >= divisor) {
            progress += progressTick / divisor;
            progressTick = 0;
            if (progress >= count) {
                progress = count;
                return true;
            }
        } else {
            progressTick += 100;
        }
        return false;
    }

     /**
      * Initializes the text render run with the given width and line limits.
      */
    static void startTextRun(String allText, int wrapLength, int wrapHeight) {
        // runEnd is -1 when the whole text fits within wrapHeight lines.
        runStart = 0;
        runEnd = measureWrappedOffset(allText, wrapLength, wrapHeight, runStart);
    }

     /**
      * Advances the text render run and records the current color.
      */
    static boolean advanceTextRun(String allText, int wrapLength, int wrapHeight) {
        // Returns true when no page follows; otherwise it moves to the next page. Call it after
        // the page is drawn, since drawMarkupLinesClipped sets the currentColor it copies.
        if (runEnd == -1)
            return true;

        runStart = runEnd;
        runEnd = measureWrappedOffset(allText, wrapLength, wrapHeight, runStart);

        if (currentColor != -1)
            activeColor = currentColor;

        return false;
    }

     /**
      * Resets markup color tracking state.
      */
    static void resetColor(int value) {
        // Clears both colors so no tag color carries into a new run.
        activeColor = 0;
        currentColor = -1;
    }

    public static void drawNumber(Graphics g, int value, int x, int y, int anchor, int mode, int minDigits) {
        // The value is written in decimal, so a negative number uses the '-' glyph.
        drawGlyphText(g, String.valueOf(value), x, y, anchor, mode, minDigits);
    }



     /**
      * Resets horizontal scroll state for long markup strings.
      */
    static void resetScrollState() {
        scrollX = 0;
        scrollPause = 0;
    }

    /**
     * Valid only after loadStrings has filled the table, and only for an index inside it.
     */
    static String getString(int index) { return strings[index]; }

     /**
      * Draws markup text with teletype-style scrolling when it exceeds frame width.
      */
    static void drawScrollingRichText(Graphics g, String text, int x, int y, int width, int height, int speed, int anchor) {
        // Width 10000 keeps drawMarkupLines on one line; the clip hides whatever falls outside the
        // box.
        g.setClip(x, y, width, height);

        // Scrolls only when the wide-glyph estimate from measureRichText exceeds the box width.
        if (width < measureRichText(text)) {
            if (scrollPause < 20) {

                drawMarkupLines(g, text, x, y, Graphics.LEFT | Graphics.TOP, 10000, 100, -1);
                scrollPause++;

            } else {
                // Moves left by speed until the text has travelled its width plus 20, then resets
                // and pauses again: a 200-pixel text at speed 2 moves for 110 frames.
                if (-scrollX < measureRichText(text) + 20) {
                    scrollX -= speed;
                } else {
                    scrollX = 0;
                    scrollPause = 0;
                }

                drawMarkupLines(g, text, x + scrollX, y, Graphics.LEFT | Graphics.TOP, 10000, 100, -1);
            }
        } else {
            drawMarkupLines(g, text, x, y, Graphics.LEFT | Graphics.TOP, 10000, 100, -1);
        }

        // Restores the same fixed 240 by 320 clip as drawScrollingText.
        g.setClip(0, 0, 240, 320);
    }
}
