package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loads the images shipped in the jar as /img/<id>.png. The ids:
 * 0 arrow and soft-key strip, 9 square frames (GameCanvas.arrowSprite);
 * 2 logo; 3 faded logo; 4 header, also the About background; 6 footer; 7 menu background;
 * 8 icon strip, 6 square frames (player icons, seat badges);
 * 9 HUD icons, square frames: 0 clock, 1 status, 2 score;
 * 10 table background; 11 leader background;
 * 12 card faces, one per suit, four frames side by side;
 * 13 suit pips, four frames stacked (pips, trump icon, busy spinner);
 * 14 ranks, a grid of 2 columns (black, red) by 13 rows; 15 card back.
 * load() loads the table art once, until reset() drops it.
 */
public final class Assets {
    private static Assets instance = null;

    public static Image cardBack;
    public static int cardWidth;
    public static int cardHeight;
    public static FrameSprite suitSprite;
    public static FrameSprite rankSprite;
    public static int rankWidth;
    public static int rankHeight;
    public static FrameSprite pipSprite;
    public static int pipWidth;
    public static int pipHeight;
    public static Image seatImage;
    public static Image rightSeatImage;
    public static Image leftSeatImage;
    public static Image tableImage;
    public static FrameSprite hudIcon;
    public static FrameSprite suitIcons;
    public static FrameSprite cursor;

    public static Image buffer;
    public static Graphics bufferGraphics;
    public static Image cardImage;
    public static Image frameImage;
    public static Image normalBackground;
    public static Image leaderBackground;
    public static FrameSprite tileSprite;
    public static int tileWidth;
    public static int tileHeight;
    public static FrameSprite wheelSprite;
    public static int wheelWidth;
    public static int wheelHeight;
    public static FrameSprite borderSprite;
    public static int borderWidth;
    public static int borderHeight;
    public static Image menuIconStrip;
    public static Image statsIconStrip;
    /**
     * Frame of the rank grid for each card code suit * 13 + rank: the row is the rank, the column
     * the colour (odd suits are red).
     */
    public static int[] rankSequence = new int[52];

    static {
        for (int i = 0; i < 52; i++) {
            rankSequence[i] = (i % 13) * 2 + ((i / 13) & 1);
        }
    }

    public static final synchronized Assets load() {
        if (instance == null) {
            cardBack = loadImage((byte) 15);
            cardWidth = cardBack.getWidth();
            cardHeight = cardBack.getHeight();
            rightSeatImage = Image.createImage(cardBack, 0, 0, cardWidth, cardHeight, Sprite.TRANS_ROT90);
            leftSeatImage = Image.createImage(cardBack, 0, 0, cardWidth, cardHeight, Sprite.TRANS_ROT270);
            Image image = loadImage((byte) 12);
            suitSprite = new FrameSprite(image, image.getWidth() / 4, image.getHeight());
            image = loadImage((byte) 14);
            rankSprite = new FrameSprite(image, image.getWidth() / 2, image.getHeight() / 13);
            rankSprite.setFrameSequence(rankSequence);
            rankWidth = rankSprite.getWidth();
            rankHeight = rankSprite.getHeight();
            image = loadImage((byte) 13);
            pipSprite = new FrameSprite(image, image.getWidth(), image.getHeight() / 4);
            pipWidth = pipSprite.getWidth();
            pipHeight = pipSprite.getHeight();
            suitIcons = new FrameSprite(image, pipWidth, pipHeight);
            cursor = new FrameSprite(image, pipWidth, pipHeight);
            seatImage = loadImage((byte) 8);
            tableImage = loadImage((byte) 10);
            image = loadImage((byte) 9);
            hudIcon = new FrameSprite(image, image.getHeight(), image.getHeight());
            instance = new Assets();
        }
        return instance;
    }

    public static final synchronized void reset() {
        instance = null;
    }

    /**
     * Returns null when the image is missing.
     */
    public static final Image loadImage(byte id) {
        try {
            return Image.createImage("/img/" + id + ".png");
        } catch (IOException ex) {
            return null;
        }
    }
}
