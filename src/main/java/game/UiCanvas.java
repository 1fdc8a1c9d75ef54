/*
 * Shared drawing helpers and layout constants for the game's full-screen Nokia canvas, laid out
 * for a 176 by 208 area. The static block fetches system fonts and derives the button, dialog and
 * list heights from their line heights, centring the dialog and the list vertically. The text
 * helpers other than drawHeaderBar go through drawOutlinedText, which can reverse text for
 * right-to-left display and adds a one-pixel outline when textAnchor is top-left. textPadding,
 * textAnchor and reverseText are mutable static settings that are read on every draw call.
 */
package game;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class UiCanvas extends FullCanvas {
    public static final Font smallBoldFont;
    public static final Font smallBoldFontAlt;
    public static final Font smallFont;
    public static final Font smallFontAlt;
    public static final Font largeBoldFont;
    public static final int buttonHeight;
    public static final int dialogHeight;
    public static final int dialogTop;
    public static final int listHeight;
    public static final int listTop;
    public static int textPadding;
    public static int textAnchor;
    /**
     * When true, every string passed to drawOutlinedText is run through reverseForRtl before
     * drawing.
     */
    public static boolean reverseText;

    static {
        smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        smallBoldFontAlt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallFontAlt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // With a 14-pixel small font, buttonHeight is 26, dialogHeight is 14 + 5 * 14 = 84 and
        // dialogTop is (208 - 84) >> 1 = 62; the subtraction happens before the shift.
        buttonHeight = UiCanvas.smallBoldFont.getHeight() + 12;
        dialogHeight = UiCanvas.smallBoldFont.getHeight() + UiCanvas.smallBoldFontAlt.getHeight() * 5;
        dialogTop = 208 - UiCanvas.dialogHeight >> 1;
        // Two large-font lines plus four small-font lines, each with a 4-pixel gap; listTop
        // centres this block in 208 the same way dialogTop does.
        listHeight = UiCanvas.largeBoldFont.getHeight() * 2 + (UiCanvas.smallFontAlt.getHeight() + 4) * 4;
        listTop = 208 - UiCanvas.listHeight >> 1;
        UiCanvas.textPadding = 8;
        UiCanvas.textAnchor = Graphics.TOP | Graphics.LEFT;
        UiCanvas.reverseText = false;
    }

    public static final void setBacklight() {
        DeviceControl.setLights(0, 100);
    }

    /**
     * Reverses the string for right-to-left display, then restores the
     * original order inside each run of characters between '0' and U+05FF.
     */
    private static String reverseForRtl(String input) {
        StringBuffer buf = new StringBuffer(input).reverse();
        char[] chars = buf.toString().toCharArray();
        // -1 means no run is open; otherwise it holds the index where the current run began.
        int start = -1;
        for (int i = 0; i < chars.length; i++) {
            if (start == -1) {
                if (chars[i] < 0x05FF && chars[i] >= '0') {
                    start = i;
                }
            } else if (chars[i] > 0x05FF || chars[i] < '0' || i == chars.length - 1) {
                int extra = 0;
                // The last char joins the run only when it does not end it.
                if (i == chars.length - 1 && chars[i] <= 0x05FF && chars[i] >= '0') {
                    extra++;
                }
                // Trace: "ab 12" reverses to "21 ba". The space closes the run "21", which flips
                // back to "12", and the last character closes "ba" with extra set to 1, flipping
                // it to "ab", so the result is "12 ab".
                char[] run = new char[i - start + extra];
                for (int j = 0; j < i - start + extra; j++) {
                    run[j] = chars[start + j];
                }
                for (int j = 0; j < i - start + extra; j++) {
                    // Writes the run back in reverse: position j takes run[length - 1 - j].
                    chars[start + j] = run[i - start - 1 + extra - j];
                }
                start = -1;
            }
        }
        return new String(chars);
    }

    public static final void drawOutlinedText(Graphics g, int outlineColor, int textColor, String text, int x, int y, int anchor) {
        if (UiCanvas.reverseText) {
            text = reverseForRtl(text);
        }
        // The outline is four copies offset by one pixel in each direction, drawn only when
        // textAnchor is top-left; all copies still use the caller's anchor.
        if (UiCanvas.textAnchor == (Graphics.TOP | Graphics.LEFT)) {
            g.setColor(outlineColor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
        }
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    public static final void drawDialog(Graphics g, String title, String[] lines) {
        setColor(g, 0xcc000000);
        g.fillRect(12, dialogTop, 152, UiCanvas.dialogHeight);
        g.setColor(0xffffff);
        g.drawLine(12, dialogTop, 12, dialogTop + UiCanvas.dialogHeight - 1);
        g.drawLine(163, dialogTop, 163, dialogTop + UiCanvas.dialogHeight - 1);
        g.drawLine(12, dialogTop + UiCanvas.dialogHeight - 1, 163, dialogTop + UiCanvas.dialogHeight - 1);

        // The top border is split around the title, with each segment (152 - title width) / 2
        // long. A 60-pixel title gives 46, so the lines run from 12 to 57 and from 117 to 163.
        int notchHalfWidth = 152 - smallBoldFont.stringWidth(title) >> 1;
        g.drawLine(12, dialogTop, 12 + notchHalfWidth - 1, dialogTop);
        g.drawLine(163, dialogTop, 164 - notchHalfWidth - 1, dialogTop);
        g.setFont(smallBoldFont);
        g.setColor(0x000000);
        // The title is centred on x 88 and raised by half its height so that it straddles the top
        // edge.
        drawOutlinedText(g, 0, 0xdce483, title, 88, dialogTop - smallBoldFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        g.setFont(smallFontAlt);

        for (int i = 0; i < lines.length; i++) {
            // Lines start below a title-height band and are spaced by the small font height plus
            // 4.
            drawOutlinedText(g, 0, 0xffe400, lines[i], 88,
                    dialogTop + smallBoldFont.getHeight() + i * (smallFontAlt.getHeight() + 4),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static final void setColor(Graphics g, int color) {
        g.setColor(color);
    }

    public static final void drawMenuItem(Graphics g, String label, int x, int y, boolean selected) {
        // The bar is 160 wide and buttonHeight - 4 tall, starting 2 pixels down; the label sits 6
        // pixels down, indented by textPadding.
        setColor(g, selected ? 0xff5f7a3f : 0xff4d6333);
        g.fillRect(x, y + 2, 160, UiCanvas.buttonHeight - 4);
        g.setFont(smallBoldFont);
        drawOutlinedText(g, selected ? 0x6c6d14 : 0x6c6d14, selected ? 0xffe400 : 0xdce483,
                label, x + UiCanvas.textPadding, y + 6, UiCanvas.textAnchor);
    }

    public static final void drawLabel(Graphics g, String label, int x, int y) {
        drawOutlinedText(g, 0x6c6d14, 0xdce483, label, x + UiCanvas.textPadding, y + 6, UiCanvas.textAnchor);
    }

    public static final void drawSmallText(Graphics g, String text, int x, int y, boolean highlight) {
        g.setFont(smallFont);
        drawOutlinedText(g, 0, highlight ? 0xffe400 : 0xdce483, text, x, y + 6, UiCanvas.textAnchor);
    }

    /**
     * Fills a one-pixel frame in the highlight colour, then the background inside it, both shifted
     * 6 down like the text helpers. The icon's own current frame is drawn, not a frame passed in.
     */
    public static final void drawIconButton(Graphics g, FrameSprite icon, int bgColor, int x, int y, int w, int h, boolean selected) {
        g.setColor(selected ? 0xffe400 : 0xdce483);
        g.fillRect(x - 1, y + 6 - 1, w + 2, h + 2);
        g.setColor(bgColor);
        g.fillRect(x, y + 6, w, h);
        if (icon != null) {
            icon.drawFrame(g, x, y + 6, icon.getFrame());
        }
    }

    /**
     * Draws a bevel with darker lines on the top and left and a lighter line on the bottom and
     * right. The title uses plain drawString, so it gets no outline and no right-to-left reversal.
     */
    public static final void drawHeaderBar(Graphics g, String title, int x, int y, boolean selected) {
        g.setColor(selected ? 0x006633 : 0x004422);
        g.fillRect(x, y + 2, 160, UiCanvas.buttonHeight - 4);
        g.setColor(selected ? 0x004121 : 0x002b16);
        g.drawLine(x, y + 2, x + 160, y + 2);
        g.drawLine(x, y + 2, x, y + UiCanvas.buttonHeight - 2);
        g.setColor(selected ? 0x47916c : 0x47916c);
        g.drawLine(x, y + UiCanvas.buttonHeight - 2, x + 160 - 1, y + UiCanvas.buttonHeight - 2);
        g.drawLine(x + 160 - 1, y + 2, x + 160 - 1, y + UiCanvas.buttonHeight - 1);
        g.setFont(smallBoldFont);
        g.setColor(selected ? 0xdeea59 : 0x80ab80);
        g.drawString(title, x + UiCanvas.textPadding, y + 6, UiCanvas.textAnchor);
    }

    /**
     * Draws an outer 104x6 box, then an inner 102x4 box in the caller's colour, which is restored
     * from g first. The 2-pixel fill starts at x 38 and is progress pixels wide, so a progress of
     * 100 ends at x 137, inside the inner box that ends at 138.
     */
    public static final void drawProgressBar(Graphics g, int progress) {
        int savedColor = g.getColor();
        g.setColor(0x6c6d14);
        g.fillRect(36, 201, 104, 6);
        g.setColor(savedColor);
        g.fillRect(37, 202, 102, 4);
        g.setColor(0xdce483);
        g.fillRect(38, 203, progress, 2);
    }
}
