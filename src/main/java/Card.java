/*
 * Packs a playing card into one int code. Bits 0 to 3 hold the rank (0 to 12), bits 4 and 5 hold
 * the suit (0 to 3), and bit 6 (value 64) marks a card that is shown face down. A card can be
 * built from one character of a 53-character alphabet or from a raw code, and toChar turns it back
 * into a character. draw renders the card with shared Assets sprites.
 */
import javax.microedition.lcdui.Graphics;

import game.Assets;

public final class Card
{
  private int code = 64;
  
  public Card(char id)
  {
    // The character '0' gives index 0, and a character not in the alphabet gives -1; both make a
    // hidden card. Otherwise the index is reduced by one and split by 13. For example, 'n' at
    // index 14 gives 13, which is suit 1, rank 0, code 16. 'Z' at index 52 gives 51, which is suit
    // 3, rank 12, code 60.
    int index = "0abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(id);
    if (index > 0)
    {
      index--;
      code = (((index / 13) << 4) | (index % 13));
    }
    else
    {
      code = 64;
    }
  }

  public Card(int cd)
  {
    code = cd;
  }
  
  public final int getCode()
  {
    return code;
  }
  
  public final boolean isHidden()
  {
    if ((code & 64) != 0)
    {
      return true;
    }
    return false;
  }
  
  public final int getSuit()
  {
    if (isHidden())
    {
      return -1;
    }
    return (code >> 4) & 3;
  }
  
  public final int getRank()
  {
    if (isHidden())
    {
      return -1;
    }
    return code & 15;
  }
  
  public final void draw(Graphics g, int x, int y)
  {
    Assets.load();
    if (isHidden())
    {
      g.setClip(x, y, Assets.cardWidth, Assets.cardHeight);
      g.drawImage(Assets.cardBack, x, y, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      // A face-up card uses the suit frame as its base. It adds rank frame suit*13+rank in the
      // top-left and bottom-right corners and the suit pip in the other two corners, each inset 2
      // pixels.
      Assets.suitSprite.drawFrame(g, x, y, getSuit());
      Assets.rankSprite.drawFrame(g, x + 2, y + 2, (getSuit() * 13) + getRank());
      Assets.rankSprite.drawFrame(g, (x + Assets.cardWidth) - Assets.rankWidth - 2, (y + Assets.cardHeight) - Assets.rankHeight - 2, (getSuit() * 13) + getRank());
      Assets.pipSprite.drawFrame(g, (x + Assets.cardWidth) - Assets.pipWidth - 2, y + 2, getSuit());
      Assets.pipSprite.drawFrame(g, x + 2, (y + Assets.cardHeight) - Assets.pipHeight - 2, getSuit());
    }
  }
  
  public final char toChar()
  {
    // A hidden card gives the first character, '0', which the constructor reads back as hidden.
    int index = 0;
    if (!isHidden())
    {
      // This reverses the character constructor: code 16 gives 1*13+0+1 = 14, which is 'n'.
      index = getSuit() * 13 + getRank() + 1;
    }
    return "0abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(index);
  }
}
