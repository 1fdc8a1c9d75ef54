/*
 * Runs the about screen, which draws a background, an animated fire effect, a title and one of two
 * text blocks that take turns. init loads the assets in three progress-bar steps, builds the fire
 * palette and clears the heat grid. After that, update moves the title shake forward and swaps the
 * text block every 50 calls, and paint and drawFire draw from that shared state. Only key code -7
 * is handled, and it switches the game to another screen. The fields fireX, fireY and heatSum also
 * serve as loop counters in init, paint and drawFire.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.Assets;
import game.UiCanvas;

public final class AboutScreen extends Screen
{
  private GameCanvas game = null;
  
  private Vector texts = new Vector();
  private String[] lines = null;
  private int frameCount = 0;
  private int lineIndex = 0;
  
  private byte[][] heat;
  private int[] palette;
  private Image background;
  
  private byte state;
  private int charIndex;
  
  public AboutScreen(GameCanvas g)
  {
    game = g;
  }
  
  final void init()
  {
    // A total of 100 in 3 steps gives a step of 33, so the three stepTransition calls below show
    // the bar at 33, 66 and 99 before endTransition hides it.
    startTransition(100, 3);
    background = Assets.loadImage((byte) 4);
    stepTransition();
    texts.addElement(Strings.getInstance().getLines("TXT_ABOUT1"));
    texts.addElement(Strings.getInstance().getLines("TXT_ABOUT2"));
    lines = (String[]) texts.elementAt(lineIndex);
    stepTransition();
    // The grid has 26 rows of 22 columns, and drawFire paints row 0 at the bottom. Each cell is 8
    // by 7 pixels, so the fire covers 176 by 182 pixels and ends at y 208.
    heat = new byte[26][22];
    palette = new int[255];
    // Only entries 0 to 127 are filled, which is enough because heat values stay in 0..127. Each
    // cell is seeded with 127, and averaging cannot exceed that: 127 plus three halves of 63 plus
    // 127, divided by 4, is 110. For i 0 the entry is alpha 255, red 2, green 1, blue 0.
    for (int i = 127; i >= 0; i--)
    {
      setPaletteEntry((byte) i, 255 - i, ((i + 1) * 128) >> 6, ((i + 1) * 128) >> 7, ((i + 1) * 128) >> 8);
    }
    for (fireX = 0; fireX < 22; fireX++)
    {
      for (fireY = 0; fireY < 26; fireY++)
      {
        heat[fireY][fireX] = 0;
      }
    }
    stepTransition();
    endTransition();
    // State 1 is SCR_STATE_IN: the title shakes until charIndex reaches the end of
    // GameMenuScreen.shakeTable.
    state = 1;
    charIndex = 0;
  }
  
  final void setPaletteEntry(byte index, int a, int r, int g, int b)
  {
    palette[index] = (a << 24) | (r << 16) | (g << 8) | b;
  }
  
  final void release()
  {
    game = null;
    background = null;
    texts = null;
    lines = null;
  }
  
  final void handleKey(int key)
  {
    switch (key)
    {
      case -7: 
      {
        game.switchScreen((byte) 5, (byte) 1);
        break;
      }
    }
  }
  
  final long getDelay()
  {
    return 60L;
  }
  
  final void update()
  {
    frameCount++;
    if (frameCount >= 50)
    {
      // The & 1 makes the index alternate between the two text blocks, 0, 1, 0, and so on.
      lineIndex = (lineIndex + 1) & 1;
      lines = (String[]) texts.elementAt(lineIndex);
      frameCount = 0;
    }
    switch (state)
    {
      case Screen.SCR_STATE_IN: 
      {
        // Stops on the last index, so paint's GameMenuScreen.shakeTable[charIndex] stays in range.
        if (charIndex >= GameMenuScreen.shakeTable.length - 1)
        {
          state = Screen.SCR_STATE_NORMAL;
        }
        else
        {
          charIndex++;
        }
        break;
      }
    }
  }
  
  public final void paint(Graphics g)
  {
    if (transitionActive)
    {
      UiCanvas.drawProgressBar(g, transitionProgress);
    }
    else
    {
      int y = 80;
      
      g.drawImage(background, 0, 0, 0);
      if (state == Screen.SCR_STATE_IN)
      {
        drawFire(g);
        g.setFont(UiCanvas.smallBoldFont);
        UiCanvas.drawOutlinedText(g, 0x333333, 0xFFFFFF, Strings.getInstance().title, GameMenuScreen.shakeTable[charIndex], 40, Graphics.TOP | Graphics.HCENTER);
      }
      else
      {
        drawFire(g);
        g.setFont(UiCanvas.smallBoldFont);
        UiCanvas.drawOutlinedText(g, 0x333333, 0xFFFFFF, Strings.getInstance().title, 88, 40, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFE400);
        // fireX is reused as the line counter, which works because drawFire above has already
        // finished with it. Lines start at y 80 and are 12 pixels apart.
        for (fireX = 0; fireX < lines.length; fireX++)
        {
          UiCanvas.drawOutlinedText(g, 0x6C6D14, 0xFFE400, lines[fireX], 88, y + (fireX * 12), Graphics.TOP | Graphics.HCENTER);
        }
      }
      // Frame 0 of the arrow sprite is placed so its bottom-right corner sits at 175,207.
      GameCanvas.getInstance().arrowSprite.drawFrame(g, 175 - GameCanvas.getInstance().arrowSprite.getWidth(), 207 - GameCanvas.getInstance().arrowSprite.getHeight(), 0);
    }
  }
  
  // fire effect state
  int fireY, fireX, heatSum;
  
  /**
   * Each outer pass handles one column: it plants a 127 seed at a random cell in rows 0 to 3, then
   * recomputes and paints every row of that column from the bottom up. Cells are updated in place,
   * so neighbours in earlier columns and lower rows already hold this frame's values.
   */
  final void drawFire(Graphics g)
  {
    // create a new seed for the fire
    for (fireY = 0; fireY < 22; fireY++)
    {
      heat[game.nextRandom() & 3][game.nextRandom() % 22] = 127;
      
      // draw fire
      for (fireX = 0; fireX < 26; fireX++)
      {
        // The new value is the cell plus half of its left and right neighbours, half of the cell
        // below and the cell below-left, and the whole cell below-right, all divided by 4.
        // Neighbours past the grid edges are skipped.
        heatSum = heat[fireX][fireY];
        if (fireY > 0)
        {
          heatSum += heat[fireX][fireY - 1] >> 1;
        }
        if (fireY < 21)
        {
          heatSum += heat[fireX][fireY + 1] >> 1;
        }
        if (fireX > 0)
        {
          heatSum += heat[fireX - 1][fireY] >> 1;
        }
        if ((fireY > 0) && (fireX > 0))
        {
          heatSum += heat[fireX - 1][fireY - 1] >> 1;
        }
        if ((fireY < 21) && (fireX > 0))
        {
          heatSum += heat[fireX - 1][fireY + 1];
        }
        // For example, a lone 127 cell whose neighbours are all 0 becomes 127 / 4 = 31.
        heat[fireX][fireY] = (byte) (heatSum / 4);
        
        // draw cell
        g.setColor(palette[heat[fireX][fireY]]);
        g.fillRect(fireY * 8, 208 - ((fireX + 1) * 7), 8, 7);
      }
    }
  }
}
