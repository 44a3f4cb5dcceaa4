/*
 * Draws one line of white text clipped to a rectangle and, on each paint call, moves it sideways
 * by speed pixels, wrapping it round so it scrolls without end. params gives the clip's x, y,
 * width and height, the text offsets within the clip, the mode and the speed.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText {
    private int clipX;
    public int clipY;
    private int clipWidth;
    private int clipHeight;
    private int mode = 0;
    public String text;
    private int textX;
    private int textY;
    private int textWidth;
    private int speed;
    private int offset = 0;
    private int[] params = null;

    public ScrollText(String incText, int[] incParams) {
        text = incText;
        params = incParams;
        clipX = params[0];
        clipY = params[1];
        clipWidth = params[2];
        clipHeight = params[3];
        textX = params[0] + params[4];
        textY = params[1] + params[5];
        textWidth = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).charsWidth(text.toCharArray(), 0, text.length());
        // Mode 0 never draws, 1 scrolls left and 2 scrolls right; mode 2 starts with the text's
        // right edge at the offset.
        mode = params[6];
        speed = params[7];
        if (mode == 2) {
            textX -= textWidth;
        }
    }

    public final void paint(Graphics g) {
        if (mode == 0) return;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The width is measured again with the system font that is actually drawn, replacing the
        // constructor's proportional-font width.
        textWidth = font.charsWidth(text.toCharArray(), 0, text.length());
        g.setFont(font);
        g.setColor(0xffffff);
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        // Draw main text
        g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);

        // Update position based on scroll mode
        if (mode == 1) {
            textX -= speed;
        } else if (mode == 2) {
            textX += speed;
        }

        // Handle seamless scrolling
        switch (mode) {
            case 1: // Scroll left
                // Once the text's right edge passes the clip's middle and over half the text has
                // left on the left, a second copy enters from the right edge and advances by speed
                // each paint.
                if (textX + textWidth < clipX + clipWidth / 2 && (clipX - textX) * 2 > textWidth) {
                    offset += speed;
                    g.drawString(text, clipX + clipWidth - offset, textY, Graphics.TOP | Graphics.LEFT);
                }
                if (textX + textWidth < clipX) {
                    // The copy has reached clipX + clipWidth - offset, so the main text jumps
                    // there and offset restarts, keeping the motion continuous.
                    textX = clipX + clipWidth - offset;
                    offset = 0;
                }
                break;
            case 2: // Scroll right
                if ((textX - clipX) * 2 > clipWidth && (clipX + clipWidth - textX) * 2 < textWidth) {
                    offset += speed;
                    g.drawString(text, clipX - textWidth + offset, textY, Graphics.TOP | Graphics.LEFT);
                }
                if (textX > clipX + clipWidth) {
                    textX = clipX - textWidth + offset;
                    offset = 0;
                }
                break;
        }
    }

    public final void setText(String newText) {
        // Resets the x origin and the copy's offset; textY, mode and the mode 2 left shift are not
        // reapplied.
        textX = params[0] + params[4];
        offset = 0;
        text = newText;
    }
}
