/*
 * Holds one player's place at the table: name, caption, level, a hand of Card objects, a bid, and
 * an avatar sprite with its colour. The layout sets the seat's position. The bottom seat draws
 * each card through Card.draw and never shows the avatar box. The right, top and left seats draw a
 * fixed image per card, and their avatar box slides in from off screen through eight precomputed
 * positions. show and reset start the slide in or out, tick moves it one step per call, and paint
 * draws the box for a given command, blinking for some commands. cursor is the index into those
 * position arrays and is shared by the animation and the drawing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.Assets;
import game.FrameSprite;
import game.UiCanvas;

final class Seat
{
  public String name = null;
  
  public String caption = "";
  
  public int level = 0;
  
  public Vector cards = null;
  
  int centerX;
  
  int centerY;
  
  int layout;
  
  private FrameSprite sprite;
  
  int color;
  
  private boolean active;
  
  public byte state = 0;
  
  private int[] labelX;
  private int[] labelY;
  private int[] cellX;
  private int[] cellY;
  private int cursor;
  private int labelAlign;
  
  int bid = -1;
  
  public int selected = 0;
  
  public int[] itemX;
  
  public int[] itemY;
  
  int blinkCounter = 0;
  
  public static final byte LAYOUT_BOTTOM = 0;
  
  public static final byte LAYOUT_RIGHT = 1;
  
  public static final byte LAYOUT_TOP = 2;
  
  public static final byte LAYOUT_LEFT = 3;
  
  public static final byte STATE_NORMAL = 0;
  
  public static final byte STATE_IN = 1;
  
  public static final byte STATE_OUT = 2;
  
  public Seat(String n, int st, int l, int lay, String cap)
  {
    // A null or empty name falls back to "player".
    if ((n != null) && (n.compareTo("") != 0))
    {
      name = n;
    }
    else
    {
      name = "player";
    }
    caption = cap;
    level = l;
    layout = lay;
    cards = new Vector(13);
    
    Assets.load();
    // Frames are squares as tall as the seat image, which is why drawSelected uses the sprite
    // width for both sides of the box.
    sprite = new FrameSprite(Assets.seatImage, Assets.seatImage.getHeight(), Assets.seatImage.getHeight());
    sprite.setFrameSequence(GameCanvas.iconFrames);
    sprite.setFrame(st);
    // st indexes both the sprite frame and GameCanvas.iconColors, so it must be valid for both.
    color = GameCanvas.iconColors[st];

    switch (lay)
    {
      case LAYOUT_BOTTOM:
      {
        // The bottom seat is never active, so its position arrays stay null; startAnimation and
        // paint check active before any use of cursor.
        active = false;
        centerX = 88;
        centerY = 196 - Assets.cardHeight / 2;
        break;
      }
      case LAYOUT_RIGHT:
      {
        active = true;
        centerX = 176;
        centerY = 92;
        cursor = 0;
        int startX = 176 - sprite.getWidth() - 4;
        int endX = 176 + UiCanvas.smallBoldFontAlt.stringWidth(name);
        int startY = 104 - sprite.getHeight();
        int endY = 104 - sprite.getHeight();
        
        // Positions use 8.8 fixed point, stepping from endX, which is off screen, to startX. For
        // example, with a sprite width of 16 and a name width of 40, startX is 156, endX is 216
        // and stepX is -1920. Then cellX[0] is 216 - 7 = 209 and cellX[7] is 156, the resting
        // spot.
        int stepX = ((startX - endX) << 8) / 8;
        int stepY = ((startY - endY) << 8) / 8;
        
        cellX = new int[8];
        cellY = new int[8];
        labelX = new int[8];
        labelY = new int[8];
        
        labelAlign = Graphics.TOP | Graphics.RIGHT;
        
        for (int i = 0; i < 8; i++)
        {
          cellX[i] = endX + (stepX * (i + 1) / 256);
          cellY[i] = endY + (stepY * (i + 1) / 256);
          // With the TOP|RIGHT anchor, the name's right edge lines up with the sprite's right
          // edge, 4 pixels below the sprite.
          labelX[i] = cellX[i] + sprite.getWidth();
          labelY[i] = (cellY[i] + sprite.getHeight()) + 4;
        }
        break;
      }
      case LAYOUT_TOP:
      {
        active = true;
        centerX = 88;
        centerY = 0;
        cursor = 0;
        int startX = 88 - (sprite.getHeight() / 2);
        int endX = 88 - (sprite.getHeight() / 2);
        int startY = 0;
        // endY lifts the box and its label fully above the screen. The step aims at y 4 rather
        // than startY, so the resting cellY[7] is 4.
        int endY = -sprite.getHeight() - UiCanvas.smallBoldFontAlt.getHeight() - 4;
        
        int stepX = ((startX - endX) << 8) / 8;
        int stepY = ((4 - endY) << 8) / 8;
        
        cellX = new int[8];
        cellY = new int[8];
        labelX = new int[8];
        labelY = new int[8];
        
        labelAlign = Graphics.TOP | Graphics.HCENTER;
        
        for (int i = 0; i < 8; i++)
        {
          cellX[i] = endX + (stepX * (i + 1) / 256);
          cellY[i] = endY + (stepY * (i + 1) / 256);
          labelX[i] = cellX[i] + sprite.getHeight() / 2;
          labelY[i] = (cellY[i] + sprite.getHeight()) + 4;
        }
        break;
      }
      case LAYOUT_LEFT:
      {
        active = true;
        centerX = 0;
        centerY = 92;
        cursor = 0;
        int startX = 0;
        // The left seat starts one name width plus one sprite width off the left edge and slides
        // to x 4.
        int endX = -UiCanvas.smallBoldFontAlt.stringWidth(name) - sprite.getWidth();
        int startY = 104 - sprite.getHeight();
        int endY = 104 - sprite.getHeight();
        
        int stepX = ((4 - endX) << 8) / 8;
        int stepY = ((startY - endY) << 8) / 8;
        
        cellX = new int[8];
        cellY = new int[8];
        labelX = new int[8];
        labelY = new int[8];
        
        labelAlign = Graphics.TOP | Graphics.LEFT;
        
        for (int i = 0; i < 8; i++)
        {
          cellX[i] = endX + (stepX * (i + 1) / 256);
          cellY[i] = endY + (stepY * (i + 1) / 256);
          labelX[i] = cellX[i];
          labelY[i] = (cellY[i] + sprite.getHeight()) + 4;
        }
        break;
      }
    }
  }
  
  final void show()
  {
    refreshActive();
    if (active)
    {
      startAnimation(STATE_IN);
    }
  }
  
  final void reset(boolean anim)
  {
    cards = new Vector(13);
    // cursor is non-zero only after a slide-in has begun moving. Only such a seat slides out, and
    // only when anim is false.
    if (cursor != 0)
    {
      refreshActive();
      if ((active) && (!anim))
      {
        startAnimation(STATE_OUT);
      }
    }
  }
  
  final void clearBid()
  {
    bid = -1;
  }
  
  final void refreshActive()
  {
    switch (layout)
    {
      case LAYOUT_BOTTOM:
      {
        active = false;
        return;
      }
      case LAYOUT_RIGHT:
      {
        active = true;
        return;
      }
      case LAYOUT_TOP:
      {
        active = true;
        return;
      }
      case LAYOUT_LEFT:
      {
        active = true;
        return;
      }
    }
  }
  

  /**
   * A slide-in starts at index 0, off screen, and a slide-out starts at the last index, the
   * resting spot. Inactive seats ignore the call.
   */
  final void startAnimation(byte mode)
  {
    if (!active)
    {
      return;
    }
    switch (mode)
    {
      case STATE_NORMAL:
      {
        return;
      }
      case STATE_IN:
      {
        cursor = 0;
        state = 1;
        return;
      }
      case STATE_OUT:
      {
        cursor = cellX.length - 1;
        state = 2;
        return;
      }
    }
  }
  
  private void stepAnimation()
  {
    switch (state)
    {
      case STATE_NORMAL: 
      {
        return;
      }
      case STATE_IN: 
      {
        // Going from 0 to 7 takes seven ticks. The eighth tick ends the slide and restarts the
        // blink count.
        if (cursor < cellX.length - 1)
        {
          cursor++;
        }
        else
        {
          blinkCounter = 0;
          state = STATE_NORMAL;
        }
        return;
      }
      case STATE_OUT: 
      {
        if (cursor > 0)
        {
          cursor--;
        }
        else
        {
          // When a slide-out reaches index 0, the seat becomes inactive, so paint stops drawing
          // its box.
          active = false;
          blinkCounter = 0;
          state = STATE_NORMAL;
        }
        break;
      }
    }
  }
  
  final void tick()
  {
    stepAnimation();
  }
  
  final Card getItem(int index)
  {
    return (Card) cards.elementAt(index);
  }
  
  /**
   * Only LAYOUT_BOTTOM draws card faces and records itemX/itemY. Other layouts draw one fixed image
   * per card.
   */
  final void drawItems(Graphics g, int justDealed)
  {
    int noRevealed = 0;
    
    int x = 0;
    int y = 0;
    
    int stepX = 0;
    int stepY = 0;
    
    int w = 0;
    int h = 0;
    
    boolean noImage = false;
    Image img = null;
    
    if (cards.size() > 0)
    {
      switch (layout)
      {
        case LAYOUT_BOTTOM:
        {
          noImage = true;
          
          Assets.load();
          stepX = Assets.cardWidth / 2;
          stepY = 0;
          
          // Bottom cards overlap by half a card and are centred on centerX. For example, with 5
          // cards of width 20, stepX is 10, width is 40 and x starts at 88 - 20 - 10 = 58. The
          // cards then sit at 58 through 98, and the span 58..118 is centred on 88.
          int width = stepX * (cards.size() - 1);
          
          x = centerX - (width / 2) - (Assets.cardWidth / 2);
          y = centerY - (Assets.cardHeight / 2);
          
          // These arrays are rebuilt on every call, one entry per card, and hold the spot where
          // each card was drawn.
          itemX = new int[cards.size()];
          itemY = new int[cards.size()];
          break;
        }
        case LAYOUT_RIGHT:
        {
          noImage = false;
          Assets.load();
          img = Assets.rightSeatImage;
          stepX = 1;
          // Side seats stack their card images down by a quarter of the image height. A step of 1
          // to the right here, or -1 on the left seat, slants the stack.
          stepY = img.getHeight() / 4;
          
          int width = img.getWidth();
          int height = stepY * (cards.size() - 1);
          
          x = centerX - (img.getWidth() / 2) - (stepX * cards.size() / 2);
          y = centerY - (height / 2) - (img.getHeight() / 2);
          break;
        }
        case LAYOUT_TOP:
        {
          noImage = false;
          Assets.load();
          img = Assets.cardBack;
          stepX = img.getWidth() / 4;
          stepY = 0;
          
          int width = stepX * (cards.size() - 1);
          int height = img.getHeight();
          
          x = centerX - (width / 2) - (img.getWidth() / 2);
          y = centerY - (img.getHeight() / 2);
          break;
        }
        case LAYOUT_LEFT:
        {
          noImage = false;
          Assets.load();
          img = Assets.leftSeatImage;
          stepX = -1;
          stepY = img.getHeight() / 4;
          
          int width = img.getWidth();
          int height = stepY * (cards.size() - 1);
          
          x = centerX - (img.getWidth() / 2) - (stepX * cards.size() / 2);
          y = centerY - (height / 2) - (img.getHeight() / 2);
          break;
        }
      }
      for (int i = 0; i < cards.size(); i++)
      {
        if (noImage)
        {
          itemX[i] = x;
          itemY[i] = y;
          // Cards whose suit equals justDealed are drawn 2 pixels higher.
          if (getItem(i).getSuit() == justDealed)
          {
            getItem(i).draw(g, x, y - 2);
          }
          else
          {
            getItem(i).draw(g, x, y);
          }
        }
        else
        {
          g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
        x += stepX;
        y += stepY;
      }
    }
  }
  
  final void drawSelected(Graphics g)
    {
    int lx, ly;
    
    lx = cellX[cursor];
    ly = cellY[cursor];
    
    g.setFont(UiCanvas.smallBoldFontAlt);
    g.setColor(0);
    // A black outline sits one pixel outside the square, which is filled with the seat colour
    // behind the avatar frame.
    g.drawRect(lx - 1, ly - 1, sprite.getWidth() + 1, sprite.getWidth() + 1);
    g.setColor(color);
    g.fillRect(lx, ly, sprite.getWidth(), sprite.getWidth());
    sprite.drawFrame(g, lx, ly, sprite.getFrame());
    UiCanvas.drawOutlinedText(g, 0x000000, color, name, labelX[cursor], labelY[cursor], labelAlign);
    
    g.setFont(UiCanvas.smallFontAlt);
    // The caption goes one small-font height below the name, using the same anchor.
    UiCanvas.drawOutlinedText(g, 0x000000, color, caption, labelX[cursor], labelY[cursor] + UiCanvas.smallFontAlt.getHeight(), labelAlign);
  }
  
  final void paint(Graphics g, byte command)
  {
    switch (command)
    {
      // Commands not listed here, such as 2, draw nothing.
      case 0:
      case 1:
      {
        if (active)
        {
          drawSelected(g);
        }
        break;
      }
      case 3:
      {
        if (active)
        {
          drawSelected(g);
        }
        break;
      }
      case 4:
      case 7:
      case 12:
      case 14:
      {
        // blinkCounter runs from 0 to 15 and advances only for these commands. A settled box shows
        // while the counter is below 12, which is 12 of every 16 paints, and a sliding box always
        // shows.
        blinkCounter = (blinkCounter + 1) & 0x0F;
        if ((active) && (state != STATE_NORMAL))
        {
          drawSelected(g);
        }
        else if ((active) && (blinkCounter < 12))
        {
          drawSelected(g);
        }
        break;
      }
      case 5:
      case 6:
      case 8:
      case 9:
      case 10:
      case 11:
      case 13:
      case 15:
      {
        if (active)
        {
          drawSelected(g);
        }
        break;
      }
    }
  }
}
