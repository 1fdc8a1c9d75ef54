/*
 * Turns each page's layout row into a Vector of MenuItem rows, animates the screen in through
 * update, and routes keys from handleKey into row movement, option changes, activation and
 * multi-tap editing. init must run before paint, update or handleKey, because those read items,
 * the images and game.menuRow. Page changes go through openPage, which pushes the current page,
 * row and title onto the three stacks together, and goBack, which pops all three and rebuilds. The
 * fields index, selected, itemY and found are scratch values that many methods overwrite. The
 * online pages create a Tracker whose replies arrive in onDone. onDone checks them against the
 * current page and passes them to applyTrackerResult or handleTrackerError.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.Assets;
import game.FrameSprite;
import game.SaveData;
import game.SoundManager;
import game.UiCanvas;

/**
 * Menu screen: builds pages of MenuItem rows from layoutTable, draws header, footer, arrows and
 * the keypad preview, and handles navigation and multi-tap text entry. It also receives Tracker
 * results through onDone. game.menuPage is the current page and game.menuRow the highlighted
 * row; the three stacks hold the pages to return to.
 */
public final class GameMenuScreen extends Screen implements Listener {
    /**
     * Header y offsets, indexed by slideOffset. They move the header from y -26 to its resting y 0
     * in five steps.
     */
    public static final int[] slideTable;
    /**
     * Extra y added to the footer's base y of 196, indexed by fadeIndex. It starts the footer 12
     * pixels low, at 208, and settles it at 196.
     */
    public static final int[] fadeTable;
    /**
     * Title x centres, indexed by titleOffset while animState is 2. The title enters from x -176,
     * passes 88 to reach 92, and settles on 88, the same centre used once the page is idle.
     */
    public static final int[] shakeTable;
    // item types shown on each menu page
    private static final byte[][] layoutTable;
    /**
     * Canvas that owns menuPage, menuRow, roundInfo and mode. release sets it to null.
     */
    private GameCanvas game;
    private Image headerImage;
    private Image footerImage;
    private Image backgroundImage;
    private FrameSprite arrowSprite;
    /**
     * Time of the last accepted digit press. Both update and handleKey compare it with a 750 ms
     * window.
     */
    private long lastKeyTime;
    /**
     * Digit whose characters are pending in multi-tap entry, or -1 when none is pending. It
     * indexes GameCanvas.keypadChars.
     */
    private int lastDigit;
    /**
     * Position in keypadChars[lastDigit] of the character that is now last in inputBuffer.
     */
    private int digitCycle;
    /**
     * Digit decoded from the current key press, or -1 for a key that types nothing.
     */
    private int digitPressed;
    /**
     * 0 means idle, so rows are drawn and keys are accepted. 1 runs the header slide and footer
     * fade. 2 runs the title sweep, during which no rows are drawn.
     */
    private byte animState;
    private int slideOffset;
    private int fadeIndex;
    private int titleOffset;
    /**
     * Counts 0 to 3 on each full paint. The digit hint arrows are drawn only on counts 0 and 1, so
     * they blink.
     */
    private int animFrame;
    /**
     * Editing copy of the highlighted row's value. Each edit writes the whole buffer back to
     * selected.value, so the two stay equal.
     */
    private StringBuffer inputBuffer;
    /**
     * First row index that paint draws. lastVisible is exclusive.
     */
    private int firstVisible;
    private int lastVisible;
    /**
     * Working values for computeVisibleRange. No other method in this class reads them.
     */
    private int paddingTop;
    private int paddingBottom;
    /**
     * Heading of the current page. A non-null title takes one row of space, so computeVisibleRange
     * shows one item fewer.
     */
    private String title;
    /**
     * Page numbers to return to. indexStack and titleStack are pushed and popped in the same
     * calls, so all three always have the same depth.
     */
    private Stack screenStack;
    private Stack indexStack;
    private Stack titleStack;
    /**
     * Rows of the current page. A null entry is skipped by paint but not by handleKey, which reads
     * fields of the highlighted row.
     */
    private Vector items;
    /**
     * Shared loop counter. buildMenu, loadItems, paint and activateItem all overwrite it.
     */
    private int index;
    /**
     * Scratch reference reused by most methods. Between calls it need not point at the highlighted
     * row.
     */
    private MenuItem selected;
    private boolean found;
    /**
     * Running y while paint lays out rows. handleKey also uses it as the row cursor when searching
     * up or down.
     */
    private int itemY;
    private boolean showRightArrow;
    private boolean showLeftArrow;
    private boolean showFarLeft;
    private boolean showUpArrow;
    private boolean showFarRight;
    private boolean showDownArrow;
    /**
     * Set only for ICON rows. It makes paint draw frames 5 and 4 beside the highlighted row.
     */
    private boolean showDigitHints;
    private boolean showRightCorner;
    private boolean showLeftCorner;
    /**
     * Created when item 9 is activated. goBack to page 1 and release stop it and set it to null,
     * and item 19 stops it without clearing it.
     */
    public Tracker tracker = null;

    static {
        // slideTable and fadeTable both hold six entries. update advances their indices in the
        // same tick, so both animations end together.
        slideTable = new int[]{-26, -13, -6, -3, -1, 0};
        fadeTable = new int[]{12, 6, 3, 1, 1, 0};
        shakeTable = new int[]{-176, -88, 0, 44, 66, 77, 83, 92, 89, 88};
        
        // One row per page, indexed by game.menuPage; each entry is an item type that buildMenu
        // turns into a MenuItem, and -1 makes an empty row. Page 5 is one entry followed by 20
        // type-20 rows that applyTrackerResult fills from a list. Page 7 holds four type-25 rows
        // whose row index is the seat position.
        layoutTable = new byte[][]{
            {0, 1, 2, 34, 3, 4},
            {6, 7, 8, 9},
            {10, 14, 18, 35},
            {11, 12, 13},
            {15, 17, 16},
            {19, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20},
            {22, 23, -1, 24},
            {25, 25, 25, 25},
            {26, 27, 28, 29, 30, 31, 32, 33}
        };
    }

    /**
     * Only the stacks are created here. Images, items and the sprite stay null until init and
     * paint fill them in.
     */
    public GameMenuScreen(GameCanvas game) {
        this.paddingBottom = 0;
        this.paddingTop = 0;
        this.items = null;
        this.screenStack = null;
        this.indexStack = null;
        this.titleStack = null;
        this.selected = null;
        this.title = null;
        this.lastKeyTime = 0L;
        this.game = game;
        this.screenStack = new Stack();
        this.indexStack = new Stack();
        this.titleStack = new Stack();
    }

    /**
     * Loads the page art and builds the page for game.menuPage. Only the progress bar is painted
     * until endTransition, since paint returns early while transitionActive is set.
     */
    final void init() {
        // Paint shows only the progress bar from this call until endTransition, so the loading
        // below is never drawn half-done.
        startTransition(100, 4);
        // Makes sure the asset holder is loaded before images are read from it.
        Assets.load();
        // Assets.menuIconStrip must be set before buildMenu, because a type 11 item builds its
        // FrameSprite from it.
        Assets.menuIconStrip = Assets.loadImage((byte)8);
        this.headerImage = Assets.loadImage((byte)4);
        stepTransition();
        this.footerImage = Assets.loadImage((byte)6);
        stepTransition();
        this.backgroundImage = Assets.loadImage((byte)7);
        stepTransition();
        this.buildMenu(this.game.menuPage, this.game.menuRow);
        stepTransition();
        // Row 0 is treated as a fresh entry and gets the header slide and footer fade. Any other
        // row means returning to a saved row. That case skips straight to the last slide and fade
        // entries and only sweeps the title in.
        if (this.game.menuRow == 0) {
            this.animState = 1;
            this.slideOffset = 0;
            this.fadeIndex = 0;
        } else {
            this.animState = 2;
            this.titleOffset = 0;
            this.slideOffset = slideTable.length - 1;
            this.fadeIndex = fadeTable.length - 1;
        }
        // These run after buildMenu's applyItemState and set both arrows to true regardless of the
        // first row's kind.
        this.showRightArrow = true;
        this.showLeftArrow = true;
        this.animFrame = 0;
        this.showRightCorner = false;
        this.showLeftCorner = false;
        this.endTransition();
    }

    /**
     * Stops and drops any tracker first, then clears the references this screen holds. The screen
     * cannot paint again until init runs, because paint reads game and the images.
     */
    final void release() {
        if (this.tracker != null) {
            this.tracker.stop();
            this.tracker = null;
        }
        this.game = null;
        this.headerImage = null;
        this.footerImage = null;
        this.backgroundImage = null;
        this.items = null;
        this.selected = null;
    }

    /**
     * Builds a text page with one non-selectable MenuItem per wrapped line and highlights the
     * first. lines must hold at least one entry, because elementAt(0) throws on an empty Vector.
     * Up to 8 rows show, or 7 when a title is set. this.title here is still the previous page's
     * title, because callers run openPage after this method. Such pages use page number -1 and
     * must be opened with rebuild false, because buildMenu would index layoutTable with -1.
     */
    final void loadItems(Vector lines) {
        this.items = null;
        this.items = new Vector(lines.size());
        String text = null;
        for (this.index = 0; this.index < lines.size(); ++this.index) {
            text = (String) lines.elementAt(this.index);
            this.selected = new MenuItem((byte) -1, text);
            this.items.addElement(this.selected);
        }
        this.selected = (MenuItem) this.items.elementAt(0);
        this.selected.highlighted = true;
        this.applyItemState(this.selected);
        this.computeVisibleRange(this.items.size(), 0, 8);
    }

    /**
     * Builds the items of page game.menuPage, so menuPage must already be set. returnIndex
     * becomes the highlighted row and must be less than the page's item count. Every type in
     * layoutTable needs a case below, because an unmatched type adds a null entry.
     */
    final void buildMenu(int index, int returnIndex) {
        // Example: page 6 is {22, 23, -1, 24}. It becomes a table-name field, a 31/51 selector, a
        // blank disabled row and the create button, in that order.
        byte itemType = 0;
        Image sprite = null;
        FrameSprite sprite2 = null;
        this.items = null;
        this.items = new Vector(layoutTable[this.game.menuPage].length);
        for (this.index = 0; this.index < layoutTable[this.game.menuPage].length; ++this.index) {
            itemType = layoutTable[this.game.menuPage][this.index];
            // Cleared on each pass so that a type with no case below adds null rather than the
            // previous row again.
            this.selected = null;
            switch (itemType) {
                case -1: {
                    this.selected = new MenuItem(itemType, "", false);
                    break;
                }
                case 0: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().pageLabel0, true);
                    break;
                }
                case 1: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().pageLabel1, true);
                    break;
                }
                case 2: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().pageLabel2, true);
                    break;
                }
                case 3: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().pageLabel3, true);
                    break;
                }
                case 4: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().pageLabel4, true);
                    break;
                }
                case 5: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().pageLabel5, true);
                    break;
                }
                case 6: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().pageLabel6, true);
                    break;
                }
                case 7: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().pageLabel7, true);
                    break;
                }
                case 8: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().pageLabel8, true);
                    break;
                }
                case 9: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().pageLabel9, true);
                    break;
                }
                case 10: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().pageLabel10, true);
                    break;
                }
                case 11: {
                    // Loads the asset holder before menuIconStrip is read. init also sets that
                    // strip before it calls this method.
                    Assets.load();
                    sprite = Assets.menuIconStrip;
                    // Frames are cut as squares whose side equals the strip's height, so the strip
                    // must be one frame high.
                    sprite2 = new FrameSprite(sprite, sprite.getHeight(), sprite.getHeight());
                    sprite2.setFrameSequence(GameCanvas.iconFrames);
                    this.selected = new MenuItem(itemType, null, sprite2, GameCanvas.iconColors, SaveData.getInstance().playerIcon);
                    break;
                }
                case 12: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().playerNameLabel, SaveData.getInstance().playerName, 3, 12, (byte)0, false);
                    break;
                }
                case 13: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().playerTagLabel, SaveData.getInstance().playerTag, 7, 14, (byte)1, false);
                    break;
                }
                case 14: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().pageLabel14, true);
                    break;
                }
                case 22: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().tableNameLabel, "", 1, 12, (byte)0, false);
                    break;
                }
                case 23: {
                    // Option 0 is the 31 limit and option 1 is the 51 limit. Item 24 maps
                    // selectedIndex 0 to 31 and any other value to 51.
                    String[] options = new String[]{Strings.getInstance().limit31Option, Strings.getInstance().limit51Option};
                    this.selected = new MenuItem(itemType, Strings.getInstance().limitLabel, options, 0);
                    break;
                }
                case 25: {
                    // The -1 marks a free seat. Item 25 lets the player sit only while
                    // selectedIndex is -1. applyTrackerResult sets an occupied seat to its row
                    // number.
                    this.selected = new MenuItem(itemType, "", -1);
                    break;
                }
                case 20: {
                    // The label is the row number, since items.size() counts the rows added before
                    // this one; on page 5 these run 1 to 20. The -1 marks the row empty until
                    // applyTrackerResult fills it.
                    this.selected = new MenuItem(itemType, Integer.toString(this.items.size()), -1);
                    break;
                }
                case 15: {
                    // Rows 15 to 17 start on the level stored in SaveData. handleItemAction writes
                    // the chosen index back under the same itemId.
                    String[] options = new String[]{Strings.getInstance().optionLow, Strings.getInstance().optionMid, Strings.getInstance().optionHigh};
                    this.selected = new MenuItem(itemType, Strings.getInstance().leftLevelLabel, options, SaveData.getInstance().leftLevel);
                    break;
                }
                case 16: {
                    String[] options = new String[]{Strings.getInstance().optionLow, Strings.getInstance().optionMid, Strings.getInstance().optionHigh};
                    this.selected = new MenuItem(itemType, Strings.getInstance().rightLevelLabel, options, SaveData.getInstance().rightLevel);
                    break;
                }
                case 17: {
                    String[] options = new String[]{Strings.getInstance().optionLow, Strings.getInstance().optionMid, Strings.getInstance().optionHigh};
                    this.selected = new MenuItem(itemType, Strings.getInstance().partnerLevelLabel, options, SaveData.getInstance().partnerLevel);
                    break;
                }
                case 18: {
                    String[] options = new String[]{Strings.getInstance().optionOn, Strings.getInstance().optionOff};
                    // Index 0 is On. handleItemAction stores soundOn as selectedIndex == 0, so the
                    // mapping holds both ways.
                    this.selected = new MenuItem(itemType, Strings.getInstance().soundLabel, options, SaveData.getInstance().soundOn ? 0 : 1);
                    break;
                }
                case 35: {
                    String[] options = new String[]{Strings.getInstance().optionOn, Strings.getInstance().optionOff};
                    this.selected = new MenuItem(itemType, Strings.getInstance().serverStatusLabel, options, SaveData.getInstance().serverStatusOn ? 0 : 1);
                    break;
                }
                case 19: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().pageLabel19, true);
                    break;
                }
                case 24: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().pageLabel24, true);
                    break;
                }
                case 26: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().helpGeneralTitle, true);
                    break;
                }
                case 27: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().helpDealingTitle, true);
                    break;
                }
                case 28: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().helpBiddingTitle, true);
                    break;
                }
                case 29: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().helpPlayingTitle, true);
                    break;
                }
                case 30: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().helpScoringTitle, true);
                    break;
                }
                case 31: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().helpTypesTitle, true);
                    break;
                }
                case 32: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().helpOnlineTitle, true);
                    break;
                }
                case 33: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().helpControlsTitle, true);
                    break;
                }
                case 34: {
                    this.selected = new MenuItem(itemType, Strings.getInstance().helpGetGameTitle, true);
                    break;
                }
            }
            this.items.addElement(this.selected);
        }
        // returnIndex must be below items.size(), or elementAt throws. When the page shrinks, the
        // row saved on a stack must still fit it.
        this.selected = (MenuItem) this.items.elementAt(returnIndex);
        this.selected.highlighted = true;
        this.applyItemState(this.selected);
        // Menu pages show 6 rows, or 5 when a title is set.
        this.computeVisibleRange(this.items.size(), returnIndex, 6);
        // Asks the VM to collect the discarded row list, then pauses 50 ms. An interrupt only ends
        // the pause early.
        Runtime.getRuntime().gc();
        try {
            Thread.sleep(50L);
        }
        catch (InterruptedException ex) {
        }
    }

    /**
     * Sets the soft-key and navigation flags for the highlighted row's kind. A kind with no case
     * leaves every flag as it was. Only the VALUE and INPUT case changes showLeftArrow. handleKey
     * allows the back key only while that flag is set, so entering edit mode blocks back and
     * leaving it restores back.
     */
    private void applyItemState(MenuItem item) {
        switch (item.kind) {
            case MenuItem.ITEM_KIND_BUTTON: {
                this.showRightArrow = true;
                this.showLeftCorner = false;
                this.showRightCorner = false;
                this.showFarLeft = false;
                this.showFarRight = false;
                this.showUpArrow = true;
                this.showDownArrow = true;
                this.showDigitHints = false;
                break;
            }
            case MenuItem.ITEM_KIND_TEXT: {
                this.showRightArrow = false;
                this.showLeftCorner = false;
                this.showRightCorner = false;
                this.showFarLeft = false;
                this.showFarRight = false;
                this.showUpArrow = true;
                this.showDownArrow = true;
                this.showDigitHints = false;
                break;
            }
            case MenuItem.ITEM_KIND_SELECTOR: {
                this.showRightArrow = true;
                this.showLeftCorner = false;
                this.showRightCorner = false;
                this.showFarLeft = true;
                this.showFarRight = true;
                this.showUpArrow = true;
                this.showDownArrow = true;
                this.showDigitHints = false;
                break;
            }
            case MenuItem.ITEM_KIND_VALUE:
            case MenuItem.ITEM_KIND_INPUT: {
                // showValue is true while the row is being edited. Corner frames 6 and 7 then
                // replace the usual soft-key arrows, and the up and down arrows are hidden.
                if (item.showValue) {
                    this.showRightArrow = false;
                    this.showLeftCorner = true;
                    this.showRightCorner = true;
                    this.showLeftArrow = false;
                    this.showFarLeft = false;
                    this.showFarRight = false;
                    this.showUpArrow = false;
                    this.showDownArrow = false;
                    this.showDigitHints = false;
                    break;
                }
                this.showRightArrow = true;
                this.showLeftCorner = false;
                this.showRightCorner = false;
                this.showLeftArrow = true;
                this.showFarLeft = false;
                this.showFarRight = false;
                this.showUpArrow = true;
                this.showDownArrow = true;
                this.showDigitHints = false;
                break;
            }
            case MenuItem.ITEM_KIND_ICON: {
                this.showRightArrow = true;
                this.showLeftCorner = false;
                this.showRightCorner = false;
                this.showFarLeft = true;
                this.showFarRight = true;
                this.showUpArrow = true;
                this.showDownArrow = true;
                this.showDigitHints = true;
                break;
            }
        }
    }

    // keeps the current row near the middle of the visible rows
    private void computeVisibleRange(int count, int current, int rows) {
        // Example: page 5 has 21 rows, a title and 6 rows to show, so rows becomes 5, above 2 and
        // below 3. At row 10 it shows 8 to 12 with row 10 in the middle.
        if (this.title != null) {
            --rows;
        }
        // With fewer items than rows, every item shows. For 3 items, rows becomes 3, above 1 and
        // below 2.
        if (rows > count) {
            rows = count;
        }
        int above = rows / 2;
        final int below = rows - above;
        this.paddingTop = 0;
        this.paddingBottom = 0;
        // At row 0, current - above is -2. firstVisible clamps to 0 and paddingTop becomes 2,
        // which adds those two rows to the bottom. The page then shows rows 0 to 4.
        if (current - above < 0) {
            this.firstVisible = 0;
            this.paddingTop = Math.abs(current - above);
        } else {
            this.firstVisible = current - above;
        }
        // At row 20 of 21, 20 + 3 is at least 21, so lastVisible is 21 and paddingBottom is 2.
        // firstVisible then moves from 18 back to 16, so the view still shows five rows, 16 to 20.
        if (current + below + this.paddingTop >= count) {
            this.lastVisible = count;
            this.paddingBottom = current + below + this.paddingTop - count;
        } else {
            this.lastVisible = current + below + this.paddingTop;
        }
        if (this.firstVisible - this.paddingBottom >= 0) {
            this.firstVisible -= this.paddingBottom;
        }
    }

    public final synchronized void paint(Graphics g) {
        // Until endTransition, only the loading bar is drawn. No animation index or frame counter
        // advances during that time.
        if (this.transitionActive) {
            UiCanvas.drawProgressBar(g, this.transitionProgress);
            return;
        }
        // Drawn first, so the header, rows and footer sit on top of it.
        g.drawImage(this.backgroundImage, 0, 26, 0);
        g.drawImage(this.headerImage, 0, slideTable[this.slideOffset], 0);
        // The sweeping title is drawn without rows, so a page's rows appear only when update
        // returns to state 0.
        if (this.animState == 2 && this.title != null) {
            g.setFont(UiCanvas.smallBoldFont);
            // The x from shakeTable is the title's centre.
            UiCanvas.drawOutlinedText(g, 0x333333, 0xffffff, this.title, shakeTable[this.titleOffset], 40, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.animState == 0) {
            if (this.title != null) {
                g.setFont(UiCanvas.smallBoldFont);
                UiCanvas.drawOutlinedText(g, 0x333333, 0xffffff, this.title, 88, 40, Graphics.TOP | Graphics.HCENTER);
                // The first row starts below the title, one smallBoldFont line lower.
                this.itemY = 40 + UiCanvas.smallBoldFont.getHeight();
            } else {
                this.itemY = 40;
            }
            for (this.index = this.firstVisible; this.index < this.lastVisible; ++this.index) {
                this.selected = (MenuItem) this.items.elementAt(this.index);
                if (this.selected != null) {
                    this.selected.draw(g, GameCanvas.menuX, this.itemY);
                    if (this.showDigitHints && this.selected.highlighted && this.animFrame < 2) {
                        // The hint arrows sit itemHeight to the left and right of x 88, at the
                        // middle of the row's itemWidth step. They use the sprite stored by an
                        // earlier paint at the assignment below.
                        this.arrowSprite.drawFrame(g, 88 - this.selected.itemHeight, this.itemY + this.selected.itemWidth / 2, 5);
                        this.arrowSprite.drawFrame(g, 88 + this.selected.itemHeight - this.arrowSprite.getWidth(), this.itemY + this.selected.itemWidth / 2, 4);
                    }
                    // Each row advances y by its own itemWidth, so rows may differ in height.
                    this.itemY += this.selected.itemWidth;
                }
            }
        }
        // Binds as (animFrame + 1) & 3, so the counter runs 0, 1, 2, 3, 0 on every full paint in
        // any state.
        this.animFrame = this.animFrame + 1 & 0x3;
        // With fadeIndex 0, the footer is drawn at y 208. It reaches 196 when fadeIndex is 5.
        g.drawImage(this.footerImage, 0, 196 + fadeTable[this.fadeIndex], 0);
        this.arrowSprite = GameCanvas.arrowSprite;
        // showRightArrow draws frame 1 in the left soft-key corner. showLeftArrow draws frame 0 in
        // the right corner, and that corner is the back key that handleKey accepts while the flag
        // is set.
        if (this.showRightArrow) {
            this.arrowSprite.drawFrame(g, 1, 207 - GameCanvas.getInstance().arrowSprite.getHeight(), 1);
        }
        if (this.showLeftArrow) {
            this.arrowSprite.drawFrame(g, 175 - GameCanvas.getInstance().arrowSprite.getWidth(), 207 - GameCanvas.getInstance().arrowSprite.getHeight(), 0);
        }
        if (this.showLeftCorner) {
            this.arrowSprite.drawFrame(g, 1, 207 - GameCanvas.getInstance().arrowSprite.getHeight(), 6);
        }
        if (this.showRightCorner) {
            this.arrowSprite.drawFrame(g, 175 - GameCanvas.getInstance().arrowSprite.getWidth(), 207 - GameCanvas.getInstance().arrowSprite.getHeight(), 7);
        }
        // Up shows only when a row exists above menuRow, and down only when one exists below.
        if (this.showUpArrow && this.game.menuRow > 0) {
            // The up arrow is drawn 4 pixels above the down arrow's place, so both can show at
            // once.
            this.arrowSprite.drawFrame(g, 88 - this.arrowSprite.getWidth() / 2, 208 - this.arrowSprite.getHeight() - 4, 3);
        }
        if (this.showDownArrow && this.game.menuRow < this.items.size() - 1) {
            this.arrowSprite.drawFrame(g, 88 - this.arrowSprite.getWidth() / 2, 208 - this.arrowSprite.getHeight(), 2);
        }
        if (this.showFarLeft) {
            // The far arrows are drawn one sprite width to each side of the centred up and down
            // arrows.
            this.arrowSprite.drawFrame(g, 88 - this.arrowSprite.getWidth() / 2 - this.arrowSprite.getWidth(), 208 - this.arrowSprite.getHeight(), 5);
        }
        if (this.showFarRight) {
            this.arrowSprite.drawFrame(g, 88 - this.arrowSprite.getWidth() / 2 + this.arrowSprite.getWidth(), 208 - this.arrowSprite.getHeight(), 4);
        }
        this.selected = (MenuItem) this.items.elementAt(this.game.menuRow);
        // Preview of the characters on the pending key, shown only in layoutMode 0, where repeats
        // cycle. The preview is centred on x 88 with 'W' as the cell width: with 3 characters and
        // a 6 pixel 'W' they sit at 79, 85 and 91. The current character takes the first colour.
        // The BOTTOM anchor puts the characters' bottom edge at y 207.
        if (this.selected.showValue && this.lastDigit != -1 && this.selected.layoutMode == 0) {
            g.setFont(UiCanvas.smallFontAlt);
            for (int i = 0; i < GameCanvas.keypadChars[this.lastDigit].length; ++i) {
                if (this.digitCycle == i) {
                    g.setColor(16777215);
                } else {
                    g.setColor(4690284);
                }
                g.drawChar(GameCanvas.keypadChars[this.lastDigit][i], 88 - GameCanvas.keypadChars[this.lastDigit].length * g.getFont().charWidth('W') / 2 + i * g.getFont().charWidth('W'), 207, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // While a request is in flight, a cursor animation is drawn at the top-left and advances
        // one frame per paint.
        if (this.tracker != null && this.tracker.busy) {
            Assets.load();
            Assets.cursor.drawFrame(g, 2, 2, Assets.cursor.getFrame());
            Assets.cursor.nextFrame();
        }
    }

    /**
     * Handles a non-success Tracker result. -2 and -1 return to the root page (page 0, row 0) and
     * call setPage with 4 and a message, but only while the canvas state is 0. 2 and 3 go back one
     * page. 4 clears the result, asks for the seat list again and calls setPage with 1. Other codes
     * are ignored.
     */
    final void handleTrackerError() {
        // Codes -2 and -1 reset menuPage and menuRow without rebuilding items. The popup page
        // shown by setPage covers the menu while those values and the row list disagree.
        switch (this.tracker.result) {
            case -2: {
                if (GameCanvas.getInstance().getState() == 0) {
                    this.game.menuRow = 0;
                    this.game.menuPage = 0;
                    this.game.setPage((byte) 4, Strings.getInstance().errorTitle, Strings.getInstance().retryMessage);
                    break;
                }
                break;
            }
            case -1: {
                if (GameCanvas.getInstance().getState() == 0) {
                    this.game.menuRow = 0;
                    this.game.menuPage = 0;
                    this.game.setPage((byte) 4, Strings.getInstance().errorTitle, Strings.getInstance().refusedMessage);
                    break;
                }
                break;
            }
            case 2:
            case 3: {
                this.goBack();
                break;
            }
            case 4: {
                // The old result is cleared before a new seat list request goes out, so onDone
                // does not handle the same error twice.
                this.tracker.clearResult();
                this.tracker.reportSeatList(this.game.roundInfo.tableId, this.game.roundInfo.seatOffset);
                if (GameCanvas.getInstance().getState() == 0) {
                    this.game.setPage((byte) 1, Strings.getInstance().seatTakenTitle, Strings.getInstance().seatTakenMessage);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Runs only after onDone has matched the reply to the page shown. Row indexes here assume that
     * the items Vector is that page's list: 21 rows on page 5 and 4 on page 7.
     */
    final void applyTrackerResult() {
        String[] fields = null;
        int length = 0;
        switch (this.tracker.requestType) {
            case 1: {
                // The reply is a list of lines, and each line is a list of fields.
                // Integer.parseInt throws NumberFormatException out of this method when a numeric
                // field does not parse.
                String[] lines = this.tracker.parseList(this.tracker.message);
                length = 0;
                if (lines != null) {
                    length = lines.length;
                }
                // Row r takes line r - 1, so lines after the twentieth are dropped. Example: with
                // 2 lines, rows 1 and 2 show tables, and rows 3 to 20 go back to the labels "3" to
                // "20" with -1, which item 20 ignores.
                for (int row = 1; row < layoutTable[5].length; ++row) {
                    fields = null;
                    MenuItem item = (MenuItem) this.items.elementAt(row);
                    if (row - 1 < length && (fields = this.tracker.parseList(lines[row - 1])) != null) {
                        // fields[0] becomes the table id kept in selectedIndex, and fields[1]
                        // becomes the value that item 20 parses as the limit for GameTable.
                        item.label = fields[2];
                        item.value = fields[1];
                        item.selectedIndex = Integer.parseInt(fields[0]);
                    } else {
                        item.label = Integer.toString(row);
                        item.selectedIndex = -1;
                    }
                }
                this.tracker.clearResult();
                // A table list reply triggers the next table list request, so page 5 keeps
                // refreshing until the tracker is stopped.
                this.tracker.reportTableList();
                break;
            }
            case 2: {
                // Answer to reportNewTable from item 24. The message is the new table's id, and
                // the creator takes seat offset 0.
                this.game.roundInfo.tableId = Integer.parseInt(this.tracker.message);
                this.game.roundInfo.setSeatOffset(0);
                this.game.mode = 3;
                this.game.switchScreen((byte) 1, (byte) 2);
                this.tracker.clearResult();
                break;
            }
            case 3: {
                String[] lines = this.tracker.parseList(this.tracker.message);
                length = 0;
                if (lines != null) {
                    length = lines.length;
                }
                for (int row = 0; row < layoutTable[7].length; ++row) {
                    fields = null;
                    MenuItem item = (MenuItem) this.items.elementAt(row);
                    // Row number equals seat position. A seat whose line does not parse is shown
                    // empty, but row 0 then gets selectedIndex 0, so item 25 never offers seat 0
                    // in that case. Seats with no line at all are free.
                    if (row < length) {
                        if ((fields = this.tracker.parseList(lines[row])) != null) {
                            item.label = fields[0];
                            item.selectedIndex = row;
                        } else {
                            item.label = "";
                            if (row != 0) {
                                item.selectedIndex = -1;
                            } else {
                                item.selectedIndex = 0;
                            }
                        }
                    } else {
                        item.label = "";
                        item.selectedIndex = -1;
                    }
                }
                this.tracker.clearResult();
                // Each seat refresh asks for the seat list again.
                this.tracker.reportSeatList(this.game.roundInfo.tableId, this.game.roundInfo.seatOffset);
                break;
            }
            case 4: {
                // Answer to reportSeated from item 25. The player is seated, so the game screen
                // starts in mode 3.
                this.game.mode = 3;
                this.game.switchScreen((byte) 1, (byte) 2);
                this.tracker.clearResult();
                break;
            }
        }
    }

    /**
     * Runs once per tick. States 1 and 2 move to 0 one tick after their last entry is reached.
     */
    final synchronized void update() {
        switch (this.animState) {
            case 0: {
                this.selected = (MenuItem) this.items.elementAt(this.game.menuRow);
                // After 750 ms without a press, the pending digit is cleared. This hides the
                // preview, and the next press of the same key appends a new character instead of
                // cycling.
                if (this.selected.showValue && this.lastDigit != -1 && System.currentTimeMillis() - this.lastKeyTime > 750L) {
                    this.lastDigit = -1;
                    break;
                }
                break;
            }
            case 1: {
                // From slideOffset and fadeIndex at 0, the footer reaches its last entry after
                // five ticks, and the sixth tick sets the idle state.
                if (this.slideOffset < slideTable.length - 1) {
                    ++this.slideOffset;
                }
                if (this.fadeIndex < fadeTable.length - 1) {
                    ++this.fadeIndex;
                    break;
                }
                this.animState = 0;
                break;
            }
            case 2: {
                // titleOffset runs from 0 to 9 over nine ticks, and the tenth tick sets the idle
                // state. Keys are ignored until then.
                if (this.titleOffset < shakeTable.length - 1) {
                    ++this.titleOffset;
                    break;
                }
                this.animState = 0;
                break;
            }
        }
    }

    /**
     * The same 60 ms is returned in every animation state.
     */
    final long getDelay() {
        return 60L;
    }

    /**
     * While page 6 is current, nothing is pushed, so a later goBack skips page 6 and returns to
     * the page before it. Row and title are set before buildMenu so that computeVisibleRange
     * counts the new title. Callers pass rebuild false when they have already filled items
     * themselves.
     */
    final void openPage(int newIndex, String newTitle, boolean rebuild) {
        if (this.game.menuPage != 6) {
            this.screenStack.push(new Integer(this.game.menuPage));
            this.indexStack.push(new Integer(this.game.menuRow));
            this.titleStack.push(this.title);
        }
        this.animState = 2;
        this.titleOffset = 0;
        this.game.menuRow = 0;
        this.game.menuPage = newIndex;
        this.title = newTitle;
        if (rebuild) {
            this.buildMenu(this.game.menuPage, this.game.menuRow);
        }
    }

    final void goBack() {
        // Leaving the seat page drops the table that was chosen on page 5.
        if (this.game.menuPage == 7) {
            this.game.roundInfo = null;
        }
        if (!this.screenStack.empty()) {
            // The Integer objects pushed in openPage are unboxed here, and the three pops match
            // the three pushes.
            this.game.menuPage = (Integer) this.screenStack.pop();
            this.game.menuRow = (Integer) this.indexStack.pop();
            this.title = (String) this.titleStack.pop();
            this.animState = 2;
            this.titleOffset = 0;
            // Returning to page 1 ends online play by stopping the tracker. Returning to page 5
            // restarts the tracker that item 19 stopped and asks for the table list again.
            if (this.game.menuPage == 1 && this.tracker != null) {
                this.tracker.stop();
                this.tracker = null;
            } else if (this.game.menuPage == 5 && this.tracker != null) {
                this.tracker.start();
                this.tracker.reportTableList();
            }
            this.buildMenu(this.game.menuPage, this.game.menuRow);
        } else if (this.game.getState() == 0) {
            this.game.setPage((byte) 2, "", Strings.getInstance().backMessage);
        }
    }

    /**
     * Saves a changed setting to SaveData as soon as it changes, keyed by the row's itemId. Ids
     * without a case, such as buttons and table rows, are ignored. new String makes SaveData keep
     * its own String object rather than the row's.
     */
    final void handleItemAction(MenuItem item) {
        switch (item.itemId) {
            case 12: {
                SaveData.getInstance().playerName = new String(item.value);
                SaveData.getInstance().savePrefs();
                break;
            }
            case 13: {
                SaveData.getInstance().playerTag = new String(item.value);
                SaveData.getInstance().savePrefs();
                break;
            }
            case 11: {
                SaveData.getInstance().playerIcon = item.selectedIndex;
                SaveData.getInstance().savePrefs();
                break;
            }
            case 15: {
                SaveData.getInstance().leftLevel = item.selectedIndex;
                SaveData.getInstance().savePrefs();
                break;
            }
            case 17: {
                SaveData.getInstance().partnerLevel = item.selectedIndex;
                SaveData.getInstance().savePrefs();
                break;
            }
            case 16: {
                SaveData.getInstance().rightLevel = item.selectedIndex;
                SaveData.getInstance().savePrefs();
                break;
            }
            case 18: {
                SaveData.getInstance().soundOn = (item.selectedIndex == 0);
                SaveData.getInstance().savePrefs();
                break;
            }
            case 35: {
                SaveData.getInstance().serverStatusOn = (item.selectedIndex == 0);
                SaveData.getInstance().savePrefs();
                break;
            }
        }
    }

    final void activateItem() {
        // Every activation plays sound 4 before the row's action runs, even for rows that do
        // nothing.
        SoundManager.getInstance().playSound((byte) 4);
        this.selected = (MenuItem) this.items.elementAt(this.game.menuRow);
        switch (this.selected.itemId) {
            case 0: {
                this.openPage(1, Strings.getInstance().pageLabel0, true);
                this.showLeftArrow = true;
                break;
            }
            case 1: {
                this.openPage(2, Strings.getInstance().pageLabel1, true);
                this.showLeftArrow = true;
                break;
            }
            case 2: {
                // Items 2 and 4 leave this screen through switchScreen without pushing anything on
                // the stacks.
                this.game.switchScreen((byte) 1, (byte) 6);
                break;
            }
            case 3: {
                this.openPage(8, Strings.getInstance().pageLabel3, true);
                this.showLeftArrow = true;
                break;
            }
            case 4: {
                this.game.switchScreen((byte) 1, (byte) 5);
                break;
            }
            case 6: {
                // Items 6, 7 and 8 start an offline table with the local player at position 0.
                // Item 6 uses limit 31 and mode 0, item 7 limit 51 and mode 1, and item 8 takes
                // its limit from the current tournament level and uses mode 2.
                Seat seat = new Seat(SaveData.getInstance().playerName, SaveData.getInstance().playerIcon, -1, 0, "");
                this.game.roundInfo = new GameTable(Strings.getInstance().pageLabel6, -1, 31, false);
                this.game.roundInfo.setPlayer(seat, 0);
                this.game.mode = 0;
                this.game.switchScreen((byte) 1, (byte) 2);
                break;
            }
            case 7: {
                Seat seat = new Seat(SaveData.getInstance().playerName, SaveData.getInstance().playerIcon, -1, 0, "");
                this.game.roundInfo = new GameTable(Strings.getInstance().pageLabel7, -1, 51, false);
                this.game.roundInfo.setPlayer(seat, 0);
                this.game.mode = 1;
                this.game.switchScreen((byte) 1, (byte) 2);
                break;
            }
            case 8: {
                Seat seat = new Seat(SaveData.getInstance().playerName, SaveData.getInstance().playerIcon, -1, 0, "");
                // tournamentLevel must be below levelTable.length because it indexes levelTable. The
                // title shows it one-based: 0 with a 10-entry table gives "1/10".
                this.game.roundInfo = new GameTable(Strings.getInstance().levelLabel + " " + Integer.toString(SaveData.getInstance().tournamentLevel + 1) + "/" + Integer.toString(GameCanvas.levelTable.length), -1, GameCanvas.levelTable[SaveData.getInstance().tournamentLevel][0], false);
                this.game.roundInfo.setPlayer(seat, 0);
                this.game.mode = 2;
                this.game.switchScreen((byte) 1, (byte) 2);
                break;
            }
            case 9: {
                // The table list request is sent before page 5 is opened. A reply counts only once
                // menuPage is 5, because onDone accepts type 1 replies on that page.
                this.tracker = new Tracker(this);
                this.tracker.start();
                this.tracker.reportTableList();
                this.openPage(5, Strings.getInstance().pageLabel9, true);
                this.showLeftArrow = true;
                break;
            }
            case 10: {
                this.openPage(3, Strings.getInstance().pageLabel10, true);
                this.showLeftArrow = true;
                break;
            }
            case 12:
            case 13:
            case 22: {
                // Enters edit mode. From here handleKey sends digits to inputBuffer until -6
                // confirms. value must not be null, because StringBuffer(String) throws on null.
                this.selected.showValue = true;
                this.inputBuffer = new StringBuffer(this.selected.value);
                this.applyItemState(this.selected);
                break;
            }
            case 14: {
                this.openPage(4, Strings.getInstance().pageLabel14, true);
                this.showLeftArrow = true;
                break;
            }
            case 19: {
                // Table list polling stops while the player is on the create-table form.
                this.tracker.stop();
                this.openPage(6, Strings.getInstance().pageLabel19, true);
                this.showLeftArrow = true;
                break;
            }
            case 20: {
                // Only rows that applyTrackerResult filled with a table id can be opened. Seat
                // offset -1 is sent with the first seat list request for that table.
                if (this.selected.selectedIndex != -1) {
                    this.game.roundInfo = new GameTable(this.selected.label, this.selected.selectedIndex, Integer.parseInt(this.selected.value), true);
                    this.game.roundInfo.seatOffset = -1;
                    this.tracker.clearResult();
                    this.tracker.reportSeatList(this.game.roundInfo.tableId, this.game.roundInfo.seatOffset);
                    this.openPage(7, Strings.getInstance().seatLabel, true);
                    break;
                }
                break;
            }
            case 25: {
                // A free seat is claimed at its row index, and the server is told. The confirming
                // reply has request type 4, which applyTrackerResult turns into the game screen.
                if (this.selected.selectedIndex == -1) {
                    int position = this.items.indexOf(this.selected);
                    Seat seat = new Seat(SaveData.getInstance().playerName, SaveData.getInstance().playerIcon, -1, 0, "");
                    this.game.roundInfo.setPlayer(seat, position);
                    this.game.roundInfo.setSeatOffset(position);
                    this.tracker.clearResult();
                    this.tracker.reportSeated(this.game.roundInfo.tableId, position, seat.name, SaveData.getInstance().playerTag, SaveData.getInstance().playerIcon, SaveData.getInstance().category3Completed, SaveData.getInstance().category3Won, SaveData.getInstance().category3Lost);
                    break;
                }
                break;
            }
            case 24: {
                // Restarts the tracker stopped at item 19. The loop then reads the name field
                // (item 22) and the limit selector (item 23), and uses "game" when the name is
                // empty. It leaves selected on the last row.
                this.tracker.start();
                String remoteName = "";
                int gameMode = 0;
                for (this.index = 0; this.index < this.items.size(); ++this.index) {
                    this.selected = (MenuItem) this.items.elementAt(this.index);
                    if (this.selected.itemId == 22) {
                        if (this.selected.value != null && this.selected.value.compareTo("") != 0) {
                            remoteName = this.selected.value;
                        } else {
                            remoteName = "game";
                        }
                    } else if (this.selected.itemId == 23) {
                        gameMode = this.selected.selectedIndex;
                    }
                }
                Seat seat = new Seat(SaveData.getInstance().playerName, SaveData.getInstance().playerIcon, -1, 0, "");
                // Limit option 0 gives 31 and a true flag to reportNewTable. Any other option
                // gives 51 and false.
                this.game.roundInfo = new GameTable(remoteName, -1, (gameMode == 0) ? 31 : 51, true);
                this.game.roundInfo.setPlayer(seat, 0);
                this.tracker.reportNewTable(remoteName, gameMode == 0, seat.name, SaveData.getInstance().playerTag, SaveData.getInstance().playerIcon, SaveData.getInstance().category3Completed, SaveData.getInstance().category3Won, SaveData.getInstance().category3Lost);
                this.showLeftArrow = true;
                break;
            }
            case 26: {
                // Each help line is wrapped to 160 pixels in smallFont. The returned Vector is
                // passed into the next call, so all wrapped lines go into one list. That list
                // becomes a title-headed text page numbered -1.
                String[] lines = Strings.getInstance().getLines("HLP_GENERAL");
                Vector v = null;
                for (this.index = 0; this.index < lines.length; ++this.index) {
                    v = Strings.getInstance().wrapText(v, lines[this.index], 160, UiCanvas.smallFont);
                }
                this.loadItems(v);
                this.openPage(-1, Strings.getInstance().helpGeneralTitle, false);
                this.showLeftArrow = true;
                break;
            }
            case 27: {
                String[] lines = Strings.getInstance().getLines("HLP_DEALING");
                Vector v = null;
                for (this.index = 0; this.index < lines.length; ++this.index) {
                    v = Strings.getInstance().wrapText(v, lines[this.index], 160, UiCanvas.smallFont);
                }
                this.loadItems(v);
                this.openPage(-1, Strings.getInstance().helpDealingTitle, false);
                this.showLeftArrow = true;
                break;
            }
            case 28: {
                String[] lines = Strings.getInstance().getLines("HLP_BIDDING");
                Vector v = null;
                for (this.index = 0; this.index < lines.length; ++this.index) {
                    v = Strings.getInstance().wrapText(v, lines[this.index], 160, UiCanvas.smallFont);
                }
                this.loadItems(v);
                this.openPage(-1, Strings.getInstance().helpBiddingTitle, false);
                this.showLeftArrow = true;
                break;
            }
            case 29: {
                String[] lines = Strings.getInstance().getLines("HLP_PLAYING");
                Vector v = null;
                for (this.index = 0; this.index < lines.length; ++this.index) {
                    v = Strings.getInstance().wrapText(v, lines[this.index], 160, UiCanvas.smallFont);
                }
                this.loadItems(v);
                this.openPage(-1, Strings.getInstance().helpPlayingTitle, false);
                this.showLeftArrow = true;
                break;
            }
            case 30: {
                String[] lines = Strings.getInstance().getLines("HLP_SCORING");
                Vector v = null;
                for (this.index = 0; this.index < lines.length; ++this.index) {
                    v = Strings.getInstance().wrapText(v, lines[this.index], 160, UiCanvas.smallFont);
                }
                this.loadItems(v);
                this.openPage(-1, Strings.getInstance().helpScoringTitle, false);
                this.showLeftArrow = true;
                break;
            }
            case 31: {
                String[] lines = Strings.getInstance().getLines("HLP_TYPES");
                Vector v = null;
                for (this.index = 0; this.index < lines.length; ++this.index) {
                    v = Strings.getInstance().wrapText(v, lines[this.index], 160, UiCanvas.smallFont);
                }
                this.loadItems(v);
                this.openPage(-1, Strings.getInstance().helpTypesTitle, false);
                this.showLeftArrow = true;
                break;
            }
            case 32: {
                String[] lines = Strings.getInstance().getLines("HLP_ONLINE");
                Vector v = null;
                for (this.index = 0; this.index < lines.length; ++this.index) {
                    v = Strings.getInstance().wrapText(v, lines[this.index], 160, UiCanvas.smallFont);
                }
                this.loadItems(v);
                this.openPage(-1, Strings.getInstance().helpOnlineTitle, false);
                this.showLeftArrow = true;
                break;
            }
            case 33: {
                String[] lines = Strings.getInstance().getLines("HLP_CONTROLS");
                Vector v = null;
                for (this.index = 0; this.index < lines.length; ++this.index) {
                    v = Strings.getInstance().wrapText(v, lines[this.index], 160, UiCanvas.smallFont);
                }
                this.loadItems(v);
                this.openPage(-1, Strings.getInstance().helpControlsTitle, false);
                this.showLeftArrow = true;
                break;
            }
            case 34: {
                String[] lines = Strings.getInstance().getLines("HLP_GETGAME");
                Vector v = null;
                for (this.index = 0; this.index < lines.length; ++this.index) {
                    v = Strings.getInstance().wrapText(v, lines[this.index], 160, UiCanvas.smallFont);
                }
                this.loadItems(v);
                this.openPage(-1, Strings.getInstance().helpGetGameTitle, false);
                this.showLeftArrow = true;
                break;
            }
        }
    }

    final synchronized void handleKey(int keyCode) {
        // Keys are ignored while any entry animation runs.
        if (this.animState != 0) {
            return;
        }
        this.selected = (MenuItem) this.items.elementAt(this.game.menuRow);
        // In edit mode every key is handled in this branch. Navigation and back are not reached
        // until -6 ends editing.
        if (this.selected.valueItem && this.selected.showValue) {
            // multi-tap text entry on the number keys
            switch (keyCode) {
                // Key codes 48 to 57 are the characters '0' to '9', which MIDP uses for the number
                // keys.
                case 48: {
                    this.digitPressed = 0;
                    break;
                }
                case 49: {
                    this.digitPressed = 1;
                    break;
                }
                case 50: {
                    this.digitPressed = 2;
                    break;
                }
                case 51: {
                    this.digitPressed = 3;
                    break;
                }
                case 52: {
                    this.digitPressed = 4;
                    break;
                }
                case 53: {
                    this.digitPressed = 5;
                    break;
                }
                case 54: {
                    this.digitPressed = 6;
                    break;
                }
                case 55: {
                    this.digitPressed = 7;
                    break;
                }
                case 56: {
                    this.digitPressed = 8;
                    break;
                }
                case 57: {
                    this.digitPressed = 9;
                    break;
                }
                // -7 and -8 delete the last character and cancel any pending cycle. The length
                // check keeps deleteCharAt from running on an empty buffer.
                case -8:
                case -7: {
                    this.digitPressed = -1;
                    this.lastDigit = -1;
                    if (this.selected.value.length() > 0) {
                        this.inputBuffer.deleteCharAt(this.inputBuffer.length() - 1);
                        this.selected.value = this.inputBuffer.toString();
                    }
                    return;
                }
                // -6 ends editing. For items 12 and 13 it saves the value through
                // handleItemAction. The table name (item 22) stays only in its row. Arrows are
                // then restored for browsing.
                case -6: {
                    this.digitPressed = -1;
                    this.lastDigit = -1;
                    this.selected.showValue = false;
                    this.handleItemAction(this.selected);
                    this.applyItemState(this.selected);
                    return;
                }
                // Any other key types nothing.
                default: {
                    this.digitPressed = -1;
                    break;
                }
            }
            // Only a digit key reaches this step. Other keys fall through and change nothing.
            if (this.digitPressed > -1) {
                // Pressing the same key again within 750 ms in layoutMode 0 replaces the last
                // character with the next one on that key. The cycle wraps, so a three-character
                // key gives positions 0, 1, 2, 0. The length does not change, so no limit check is
                // needed here.
                if (this.lastDigit == this.digitPressed && System.currentTimeMillis() - this.lastKeyTime <= 750L && this.selected.layoutMode == 0) {
                    if (this.digitCycle < GameCanvas.keypadChars[this.digitPressed].length - 1) {
                        ++this.digitCycle;
                    } else {
                        this.digitCycle = 0;
                    }
                    this.lastKeyTime = System.currentTimeMillis();
                    this.inputBuffer.deleteCharAt(this.inputBuffer.length() - 1);
                    this.inputBuffer.append(GameCanvas.keypadChars[this.digitPressed][this.digitCycle]);
                    this.selected.value = this.inputBuffer.toString();
                } else if (this.selected.value.length() < this.selected.numericValue - 1) {
                    this.lastDigit = this.digitPressed;
                    if (this.selected.layoutMode == 0) {
                        this.digitCycle = 0;
                    } else {
                        this.digitCycle = GameCanvas.keypadChars[this.digitPressed].length - 1;
                    }
                    this.lastKeyTime = System.currentTimeMillis();
                    this.inputBuffer.append(GameCanvas.keypadChars[this.digitPressed][this.digitCycle]);
                    this.selected.value = this.inputBuffer.toString();
                }
            }
        } else if (keyCode == -7) {
            // Back works only while showLeftArrow is set. In edit mode applyItemState clears it.
            if (this.showLeftArrow) {
                this.goBack();
            }
        } else {
            if (keyCode == -6) {
                // The -6 soft key is mapped to FIRE, so it activates the highlighted row.
                keyCode = this.game.getKeyCode(Canvas.FIRE);
            }
            switch (this.game.getGameAction(keyCode)) {
                case Canvas.DOWN: {
                    if (this.showDownArrow) {
                        this.found = false;
                        // Scans down for the next enabled row. Example on page 6 from row 1: row 2
                        // is the disabled blank, so the cursor moves to row 3. If none below is
                        // enabled, the scan stops on the last row even when that row is disabled.
                        for (this.itemY = this.game.menuRow; !this.found && this.itemY < this.items.size() - 1; ++this.itemY) {
                            this.selected = (MenuItem) this.items.elementAt(this.itemY + 1);
                            if (this.selected.enabled) {
                                this.found = true;
                            }
                        }
                        this.selected = (MenuItem) this.items.elementAt(this.game.menuRow);
                        this.selected.highlighted = false;
                        this.game.menuRow = this.itemY;
                        this.selected = (MenuItem) this.items.elementAt(this.game.menuRow);
                        this.selected.highlighted = true;
                        this.applyItemState(this.selected);
                        // Text pages (menuPage -1) show 8 rows, menu pages 6.
                        if (this.game.menuPage != -1) {
                            this.computeVisibleRange(this.items.size(), this.game.menuRow, 6);
                        } else {
                            this.computeVisibleRange(this.items.size(), this.game.menuRow, 8);
                        }
                        break;
                    }
                    break;
                }
                case Canvas.UP: {
                    if (this.showUpArrow) {
                        this.found = false;
                        // Mirrors the downward search. If no enabled row is above, the cursor
                        // stops on row 0.
                        for (this.itemY = this.game.menuRow; !this.found && this.itemY > 0; --this.itemY) {
                            this.selected = (MenuItem) this.items.elementAt(this.itemY - 1);
                            if (this.selected.enabled) {
                                this.found = true;
                            }
                        }
                        this.selected = (MenuItem) this.items.elementAt(this.game.menuRow);
                        this.selected.highlighted = false;
                        this.game.menuRow = this.itemY;
                        this.selected = (MenuItem) this.items.elementAt(this.game.menuRow);
                        this.selected.highlighted = true;
                        this.applyItemState(this.selected);
                        if (this.game.menuPage != -1) {
                            this.computeVisibleRange(this.items.size(), this.game.menuRow, 6);
                        } else {
                            this.computeVisibleRange(this.items.size(), this.game.menuRow, 8);
                        }
                        break;
                    }
                    break;
                }
                case Canvas.RIGHT: {
                    this.selected = (MenuItem) this.items.elementAt(this.game.menuRow);
                    // Rows with selectedIndex -1 do not cycle. handleItemAction still runs and
                    // changes nothing for them.
                    if (this.selected.selectedIndex != -1) {
                        SoundManager.getInstance().playSound((byte) 4);
                        this.selected.next();
                    }
                    this.handleItemAction(this.selected);
                    break;
                }
                case Canvas.LEFT: {
                    this.selected = (MenuItem) this.items.elementAt(this.game.menuRow);
                    if (this.selected.selectedIndex != -1) {
                        this.selected.previous();
                        SoundManager.getInstance().playSound((byte) 4);
                    }
                    this.handleItemAction(this.selected);
                    break;
                }
                case Canvas.FIRE: {
                    this.activateItem();
                    break;
                }
            }
        }
    }

    /**
     * Tracker callback. A reply whose request type does not belong to the page now shown is
     * dropped by clearing the result, such as a page 5 list arriving after moving to page 7.
     * Result 1 applies the reply, other non-zero results go to handleTrackerError, and 0 is
     * ignored.
     */
    public final void onDone() {
        // Pages 5, 6 and 7 accept only their own request types. Any other page passes every reply
        // through unchecked.
        switch (this.game.menuPage) {
            case 5: {
                if (this.tracker.requestType != 1) {
                    this.tracker.clearResult();
                    return;
                }
                break;
            }
            case 6: {
                if (this.tracker.requestType != 2) {
                    this.tracker.clearResult();
                    return;
                }
                break;
            }
            case 7: {
                if (this.tracker.requestType != 3 && this.tracker.requestType != 4) {
                    this.tracker.clearResult();
                    return;
                }
                break;
            }
        }
        if (this.tracker.result == 1) {
            this.applyTrackerResult();
        } else if (this.tracker.result != 0) {
            this.handleTrackerError();
        }
    }
}
