/*
 * Splits text into lines that fit a pixel width, then draws or measures them. wrapLines serves
 * both public methods: it honours newline characters, fits as many characters as the font allows,
 * and prefers to break just after a space, comma, question mark or exclamation mark.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtil {
    public static void drawWrappedText(Graphics g, String text, int x, int y, int width, int anchor, int color, Font font) {
        g.setFont(font);
        g.setColor(color);
        Vector lines = wrapLines(text, g.getFont(), width, " ,?!");
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Lines are stacked one font height apart from y, each with the caller's anchor.
            int yPos = y + g.getFont().getHeight() * i;
            g.drawString(line, x, yPos, anchor);
        }
    }

    public static int measureHeight(String text, Font font, int width) {
        Vector lines = wrapLines(text, font, width, " ,?!");
        // Empty text gives no lines and so a height of 0.
        return lines.size() * font.getHeight();
    }

    private static Vector wrapLines(String text, Font font, int maxWidth, String breakChars) {
        Vector result = new Vector();
        String remaining = text;
        int lastBreak = 1;
        try {
            while (!remaining.equals("")) {
                int breakPos = remaining.indexOf("\n");
                // A newline is used only if the text before it fits; otherwise the width search
                // runs. A newline at position 0 yields an empty line.
                if (breakPos > 0 && font.stringWidth(remaining.substring(0, breakPos)) > maxWidth) {
                    breakPos = -1;
                }
                if (breakPos == -1) {
                    // lastBreak seeds the search from the previous line's length, so similar lines
                    // need fewer steps; a remainder that fits is taken whole.
                    if (lastBreak >= remaining.length() && font.stringWidth(remaining) <= maxWidth) {
                        breakPos = remaining.length();
                    } else {
                        breakPos = lastBreak < remaining.length() ? lastBreak : remaining.length() - 1;
                        // Steps one character at a time, down while the prefix is too wide and up
                        // while one more character would still fit, stopping at the end of the
                        // text.
                        int direction = font.stringWidth(remaining.substring(0, breakPos)) > maxWidth ? -1 : 1;
                        if (breakPos < remaining.length()) {
                            while (font.stringWidth(remaining.substring(0, breakPos)) > maxWidth ||
                                    font.stringWidth(remaining.substring(0, breakPos + 1)) <= maxWidth) {
                                breakPos += direction;
                                if (breakPos == remaining.length()) {
                                    break;
                                }
                            }
                        }
                    }
                    if (!breakChars.equals("")) {
                        int originalPos = breakPos;
                        if (breakPos < remaining.length()) {
                            do {
                                // Moves back to just after the nearest break character, which
                                // stays at the end of the current line.
                                if (breakChars.indexOf(remaining.substring(breakPos - 1, breakPos)) != -1) {
                                    break;
                                }
                                breakPos--;
                            } while (breakPos != 0);
                            // No break character found: keep the width-based position
                            if (breakPos == 0) {
                                breakPos = originalPos;
                            }
                        }
                    }
                }
                lastBreak = breakPos;
                result.addElement(remaining.substring(0, breakPos));
                if (breakPos == remaining.length()) {
                    remaining = "";
                } else {
                    remaining = remaining.substring(breakPos);
                    // A newline at the break point is dropped so that it does not start the next
                    // line.
                    if (remaining.substring(0, 1).equals("\n")) {
                        remaining = remaining.substring(1);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the wrapping, and the lines gathered so far are returned.
            System.out.println("getSubsection:" + e);
        }
        return result;
    }
}
