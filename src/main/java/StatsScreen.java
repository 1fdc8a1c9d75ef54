/*
 * Shows the saved game statistics for one of four categories and lets the player browse, reset or
 * leave them. init loads the screen images while stepping the transition progress bar, builds the
 * player icon sprite, fills the four value strings through loadCategory and starts an intro.
 * During the intro, update walks tipIndex through GameMenuScreen.shakeTable to move the title's x
 * position, and paint draws only the title until update sets state to 0. handleKey changes the
 * category with left and right, passes the reset prompt text to host.setPage on fire, and on key
 * code 65535 zeroes the current category's counters, saves them and reloads the strings. update,
 * handleKey and paint are synchronized on the screen, so a key press cannot change the category or
 * strings in the middle of a paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.Assets;
import game.FrameSprite;
import game.SaveData;
import game.SoundManager;
import game.UiCanvas;

public final class StatsScreen extends Screen {
    private Image headerImage;
    private Image footerImage;
    private Image backgroundImage;

    private FrameSprite navSprite;
    private FrameSprite categoryIcon;

    private GameCanvas host = null;
    /**
     * Category index 0 to 3; handleKey wraps it at both ends, and loadCategory leaves the strings
     * as they were for any other value.
     */
    private byte category;

    /**
     * Counts painted frames modulo 4; the navigation arrows are drawn only while it is 0 or 1.
     */
    private int blinkCounter;
    /**
     * Position in GameMenuScreen.shakeTable that gives the title's x coordinate during the intro.
     */
    private int tipIndex;
    /**
     * 1 while the intro runs and only the title is painted; 0 once update has passed the table's
     * last entry, after which the full page is drawn.
     */
    private byte state;
    private int centerX;

    /**
     * Value text for the four stat rows, written only by loadCategory; they stay null until it
     * first runs.
     */
    String statLine0;
    String statLine1;
    String statLine2;
    String statLine3;
    String categoryName;

    public StatsScreen(GameCanvas canvas, byte category) {
        this.host = canvas;
        this.category = category;
    }

    /**
     * Called once per tick. During the intro each call advances one table entry, so a table of n
     * entries is shown over n - 1 steps, and one more call ends the intro.
     */
    final synchronized void update() {
        switch (this.state) {
            case 1:
                if (this.tipIndex < GameMenuScreen.shakeTable.length - 1) {
                    this.tipIndex++;
                } else {
                    this.state = 0;
                }
                break;
        }
    }

    /**
     * Copies the chosen category's completed, won and lost counters and its time from SaveData's
     * static fields into display strings; the time goes through GameCanvas.formatTime with the
     * flags true and false. Each branch reads only its own category's fields.
     */
    final void loadCategory() {
        switch (this.category) {
            case 0:
                categoryName = Strings.getInstance().category0Name;
                statLine0 = Integer.toString(SaveData.category0Completed);
                statLine1 = Integer.toString(SaveData.category0Won);
                statLine2 = Integer.toString(SaveData.category0Lost);
                statLine3 = GameCanvas.formatTime(SaveData.category0Time, true, false);
                break;
            case 1:
                categoryName = Strings.getInstance().category1Name;
                statLine0 = Integer.toString(SaveData.category1Completed);
                statLine1 = Integer.toString(SaveData.category1Won);
                statLine2 = Integer.toString(SaveData.category1Lost);
                statLine3 = GameCanvas.formatTime(SaveData.category1Time, true, false);
                break;
            case 2:
                categoryName = Strings.getInstance().category2Name;
                statLine0 = Integer.toString(SaveData.category2Completed);
                statLine1 = Integer.toString(SaveData.category2Won);
                statLine2 = Integer.toString(SaveData.category2Lost);
                statLine3 = GameCanvas.formatTime(SaveData.category2Time, true, false);
                break;
            case 3:
                categoryName = Strings.getInstance().category3Name;
                statLine0 = Integer.toString(SaveData.category3Completed);
                statLine1 = Integer.toString(SaveData.category3Won);
                statLine2 = Integer.toString(SaveData.category3Lost);
                statLine3 = GameCanvas.formatTime(SaveData.category3Time, true, false);
                break;
        }
    }

    /**
     * Image loads alternate with stepTransition calls, so the progress bar that paint shows while
     * transitionActive is set advances as loading goes on; the strings and the intro state are set
     * only after endTransition.
     */
    final void init() {
        startTransition(100, 4);
        this.navSprite = GameCanvas.arrowSprite;
        Assets.load();
        // The strip has to be loaded before the sprite is built from it on the next line.
        Assets.statsIconStrip = Assets.loadImage((byte) 8);

        // Frames are square, each as wide as the strip is tall, so the strip's width must be a
        // multiple of its height or FrameSprite throws IllegalArgumentException; a 64x16 strip
        // gives four 16x16 icons.
        this.categoryIcon = new FrameSprite(Assets.statsIconStrip, Assets.statsIconStrip.getHeight(), Assets.statsIconStrip.getHeight());

        this.categoryIcon.setFrameSequence(GameCanvas.iconFrames);
        // After setFrameSequence, the valid range is the length of GameCanvas.iconFrames. An
        // icon outside it throws IndexOutOfBoundsException.
        this.categoryIcon.setFrame(SaveData.playerIcon);

        // Centre for the name and category text: 88, half of the 176-pixel width that
        // FrameSprite.drawFrame restores its clip to, shifted right by half of the icon width plus
        // 8. For example, a 16-pixel icon gives 88 + 24 / 2 = 100.
        this.centerX = 88 + (8 + this.categoryIcon.getWidth()) / 2;
        this.headerImage = Assets.loadImage((byte) 4);
        stepTransition();
        this.footerImage = Assets.loadImage((byte) 6);
        stepTransition();
        this.backgroundImage = Assets.loadImage((byte) 7);
        stepTransition();
        endTransition();
        this.loadCategory();

        // Starts the intro from the table's first entry.
        this.state = 1;
        this.tipIndex = 0;
    }

    /**
     * Drops only the host and the three images. After this call handleKey would dereference a null
     * host, so the screen must not receive keys again.
     */
    final void release() {
        this.host = null;
        this.headerImage = null;
        this.footerImage = null;
        this.backgroundImage = null;
    }

    final synchronized void handleKey(int keyCode) {
        // Key code -7 leaves this screen through host.switchScreen without changing the category.
        if (keyCode == -7) {
            this.host.switchScreen((byte) 6, (byte) 1);
            return;
        } else if (keyCode == 65535) {
            SaveData saveData = SaveData.getInstance();
            switch (this.category) {
                case 0:
                    SaveData.category0Completed = 0;
                    SaveData.category0Won = 0;
                    SaveData.category0Lost = 0;
                    SaveData.category0Time = 0L;
                    break;
                case 1:
                    SaveData.category1Completed = 0;
                    SaveData.category1Won = 0;
                    SaveData.category1Lost = 0;
                    SaveData.category1Time = 0L;
                    break;
                case 2:
                    SaveData.tournamentLevel = 0;
                    SaveData.category2Completed = 0;
                    SaveData.category2Won = 0;
                    SaveData.category2Lost = 0;
                    SaveData.category2Time = 0L;
                    break;
                case 3:
                    SaveData.category3Completed = 0;
                    SaveData.category3Won = 0;
                    SaveData.category3Lost = 0;
                    SaveData.category3Time = 0L;
                    break;
            }
            saveData.saveStats();
            // Reloads the strings so the zeros appear on the next paint.
            this.loadCategory();
            return;
        } else if (keyCode == -6) {
            // Key code -6 is replaced by the device's FIRE key code so that it reaches the FIRE
            // case below.
            keyCode = this.host.getKeyCode(Canvas.FIRE);
        }

        switch (this.host.getGameAction(keyCode)) {
            case Canvas.LEFT:
                // Left wraps 0 to 3 and right wraps 3 to 0; both reload the strings and play sound
                // 4.
                if (this.category > 0) {
                    this.category--;
                    this.loadCategory();
                } else {
                    this.category = 3;
                    this.loadCategory();
                }
                SoundManager.getInstance().playSound((byte) 4);
                break;
            case Canvas.RIGHT:
                if (this.category < 3) {
                    this.category++;
                    this.loadCategory();
                } else {
                    this.category = 0;
                    this.loadCategory();
                }
                SoundManager.getInstance().playSound((byte) 4);
                break;
            case Canvas.FIRE:
                // The reset prompt opens only when the host state is 0; otherwise FIRE has no
                // effect.
                if (this.host.getState() == 0) {
                    this.host.setPage((byte) 5, "", Strings.getInstance().resetPrompt);
                }
            default:
                break;
        }
    }

    final long getDelay() {
        return 60;
    }

    public final synchronized void paint(Graphics g) {
        if (super.transitionActive) {
            UiCanvas.drawProgressBar(g, super.transitionProgress);
            return;
        }

        // The background is drawn first at y 26, then the header at the top and the footer at y
        // 196 over it.
        g.drawImage(backgroundImage, 0, 26, 0);
        g.drawImage(headerImage, 0, 0, 0);
        g.drawImage(footerImage, 0, 196, 0);
        // In the intro only the title is drawn, at the x coordinate taken from the table entry.
        if (state == 1) {
            g.setFont(UiCanvas.smallBoldFont);
            UiCanvas.drawOutlinedText(g, 0x333333, 0xffffff, Strings.getInstance().statsTitle, GameMenuScreen.shakeTable[tipIndex], 40, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.setFont(UiCanvas.smallBoldFont);
            UiCanvas.drawOutlinedText(g, 0x333333, 0xffffff, Strings.getInstance().statsTitle, 88, 40, Graphics.TOP | Graphics.HCENTER);
            // The icon button and the player name use the colour that iconColors gives for the
            // icon's current frame, which init set from SaveData.playerIcon.
            UiCanvas.drawIconButton(g, categoryIcon, GameCanvas.iconColors[categoryIcon.getFrame()], 12, 40 + UiCanvas.buttonHeight, categoryIcon.getWidth(), categoryIcon.getHeight(), true);
            g.setFont(UiCanvas.smallBoldFont);
            UiCanvas.drawOutlinedText(g, 0, GameCanvas.iconColors[categoryIcon.getFrame()], SaveData.getInstance().playerName, centerX, 40 + UiCanvas.buttonHeight, Graphics.TOP | Graphics.HCENTER);
            g.setFont(UiCanvas.smallBoldFont);
            UiCanvas.drawOutlinedText(g, 0x6c6d14, 0xffe400, this.categoryName, centerX, 40 + UiCanvas.buttonHeight + this.categoryIcon.getHeight() + 2, Graphics.BOTTOM | Graphics.HCENTER);
            // Here + binds tighter than &, so this is (blinkCounter + 1) & 3, which cycles 0, 1,
            // 2, 3; the arrows show on two of every four paints.
            blinkCounter = blinkCounter + 1 & 3;
            if (blinkCounter < 2) {
                // The left arrow's right edge sits half an arrow width left of the category name,
                // and the right arrow starts at the name's right edge. The bottoms of both arrows
                // are at 40 + buttonHeight + the icon height.
                this.navSprite.drawFrame(g, centerX - UiCanvas.smallBoldFont.stringWidth(this.categoryName) / 2 - this.navSprite.getWidth() / 2 - this.navSprite.getWidth(), 40 + UiCanvas.buttonHeight + this.categoryIcon.getHeight() - this.navSprite.getHeight(), 5);
                this.navSprite.drawFrame(g, centerX + UiCanvas.smallBoldFont.stringWidth(this.categoryName) / 2, 40 + UiCanvas.buttonHeight + this.categoryIcon.getHeight() - this.navSprite.getHeight(), 4);
            }

            // The rows share the space from 12 pixels below the icon down to the footer at 196.
            // For example, with buttonHeight 26 and a 16-pixel icon, y is 94 and the spacing is
            // (196 - 94) / 4 = 25; after the increment the rows start at 95, 120, 145 and 170.
            // Labels are left-aligned at x 8 and values right-aligned at x 168.
            int y = 40 + UiCanvas.buttonHeight + this.categoryIcon.getHeight() + 12;
            int valueX = 168;
            int rowSpacing = (196 - y) / 4;
            y++;
            UiCanvas.drawOutlinedText(g, 0, 0xdce483, Strings.getInstance().rowLabel0, 8, y, Graphics.TOP | Graphics.LEFT);
            UiCanvas.drawOutlinedText(g, 0, 0xdce483, Strings.getInstance().rowLabel1, 8, y + rowSpacing, Graphics.TOP | Graphics.LEFT);
            UiCanvas.drawOutlinedText(g, 0, 0xdce483, Strings.getInstance().rowLabel2, 8, y + rowSpacing * 2, Graphics.TOP | Graphics.LEFT);
            UiCanvas.drawOutlinedText(g, 0, 0xdce483, Strings.getInstance().rowLabel3, 8, y + rowSpacing * 3, Graphics.TOP | Graphics.LEFT);
            g.setFont(UiCanvas.smallFont);
            UiCanvas.drawOutlinedText(g, 0, 0xffffff, statLine0, valueX, y, Graphics.TOP | Graphics.RIGHT);
            UiCanvas.drawOutlinedText(g, 0, 0xffffff, statLine1, valueX, y + rowSpacing, Graphics.TOP | Graphics.RIGHT);
            UiCanvas.drawOutlinedText(g, 0, 0xffffff, statLine2, valueX, y + rowSpacing * 2, Graphics.TOP | Graphics.RIGHT);
            UiCanvas.drawOutlinedText(g, 0, 0xffffff, statLine3, valueX, y + rowSpacing * 3, Graphics.TOP | Graphics.RIGHT);
        }

        // Drawn in both states: frame 0 ends at the bottom-right corner (x 175, y 207), and frame
        // 7 starts at x 1 in the bottom-left corner.
        GameCanvas.arrowSprite.drawFrame(g, 175 - GameCanvas.arrowSprite.getWidth(), 207 - GameCanvas.arrowSprite.getHeight(), 0);
        GameCanvas.arrowSprite.drawFrame(g, 1, 207 - GameCanvas.arrowSprite.getHeight(), 7);
    }
}
