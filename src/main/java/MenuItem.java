/*
 * Describes one menu entry and draws it according to its kind. The kinds are a button, a disabled
 * label, a selector that cycles text options, small text, a value field, a masked input field, and
 * an icon button that cycles values. Each constructor chooses the kind and sets the fields that
 * kind uses. next and previous change selectedIndex only for selectors and icons, wrapping at both
 * ends, and draw then renders the current choice through UiCanvas helpers. draw reads itemHeight
 * only for icon items.
 */
import javax.microedition.lcdui.Graphics;

import game.FrameSprite;
import game.UiCanvas;

public final class MenuItem
{
  public String label;
  public String value = null;
  
  public byte itemId;
  public byte kind;
  
  public boolean highlighted;
  public boolean enabled;
  
  public boolean valueItem;
  public boolean showValue = false;
  
  /**
   * For selectors and icons this is the index into options or optionValues. The constructor that
   * takes an int stores that int here instead.
   */
  public int selectedIndex = -1;
  
  public byte layoutMode;
  
  public int itemWidth;
  
  public int itemHeight;
  
  private String[] options = null;
  
  private int[] optionValues = null;
  
  private FrameSprite icon = null;
  
  /**
   * This is the highest selectedIndex that next and previous allow before wrapping. It stays 0
   * when no option array was given.
   */
  private int lastIndex;
  
  public int numericValue;
  
  public static final byte ITEM_KIND_BUTTON = 0;
  
  public static final byte ITEM_KIND_LABEL = 1;
  
  public static final byte ITEM_KIND_TEXT = 2;
  
  public static final byte ITEM_KIND_SELECTOR = 3;
  
  public static final byte ITEM_KIND_VALUE = 4;
  
  public static final byte ITEM_KIND_INPUT = 5;
  
  public static final byte ITEM_KIND_ICON = 6;
  
  public static final byte ITEM_LAYOUT_CENTER = 0;
  
  public static final byte ITEM_LAYOUT_LEFT = 1;
  
  public static final byte ITEM_LAYOUT_AUTO = 2;
    
  public MenuItem(byte id, String lbl, boolean enabled)
  {
    // With a null label no field is set, so kind stays 0 (ITEM_KIND_BUTTON), enabled stays false
    // and label stays null.
    if (lbl != null)
    {
      itemId = id;
      label = lbl;
      valueItem = false;
      highlighted = false;
      itemWidth = UiCanvas.buttonHeight;
      itemHeight = 160;
      layoutMode = ITEM_LAYOUT_AUTO;
      // A disabled entry becomes a label, which draw renders with drawLabel and without highlight.
      if (enabled)
      {
        kind = ITEM_KIND_BUTTON;
        this.enabled = true;
      }
      else
      {
        kind = ITEM_KIND_LABEL;
        this.enabled = false;
      }
    }
  }
  
  public MenuItem(byte id, String lbl, String[] opts, int selected)
  {
    if ((lbl != null) && (opts != null))
    {
      itemId = id;
      label = lbl;
      kind = ITEM_KIND_SELECTOR;
      highlighted = false;
      enabled = true;
      itemWidth = UiCanvas.buttonHeight;
      itemHeight = 160;
      layoutMode = ITEM_LAYOUT_AUTO;
      options = opts;
      selectedIndex = selected;
      // Wrapping works like this: with three options, next from 2 goes to 0 and previous from 0
      // goes to 2.
      lastIndex = options.length - 1;
    }
  }
  
  public MenuItem(byte id, String lbl, int width)
  {
    itemId = id;
    label = lbl;
    valueItem = false;
    highlighted = false;
    itemWidth = UiCanvas.buttonHeight;
    itemHeight = 160;
    layoutMode = ITEM_LAYOUT_AUTO;
    kind = ITEM_KIND_BUTTON;
    enabled = true;
    selectedIndex = width;
  }
  
  public MenuItem(byte id, String lbl)
  {
    itemId = id;
    label = lbl;
    valueItem = false;
    highlighted = false;
    // A text item is one small-font line tall, plus 1 pixel.
    itemWidth = UiCanvas.smallFont.getHeight() + 1;
    itemHeight = 160;
    layoutMode = ITEM_LAYOUT_AUTO;
    kind = ITEM_KIND_TEXT;
    enabled = true;
  }
  
  public MenuItem(byte id, String lbl, String val, int align, int level, byte layout, boolean behindValue)
  {
    if (lbl != null)
    {
      itemId = id;
      label = lbl;
      valueItem = true;
      enabled = true;
      highlighted = false;
      itemWidth = UiCanvas.buttonHeight;
      itemHeight = 160;
      layoutMode = layout;
      numericValue = level;
      if (val != null)
      {
        value = new String(val);
      }
      else
      {
        value = new String("");
      }
      // behindValue makes an input item. draw masks a non-empty value as "*****" unless showValue
      // is set, whereas a value item shows the value itself.
      if (behindValue)
      {
        kind = ITEM_KIND_INPUT;
      }
      else
      {
        kind = ITEM_KIND_VALUE;
      }
    }
  }
  
  public MenuItem(byte id, String lbl, FrameSprite sprite, int[] value, int state)
  {
    // Either may be null; without values draw shows nothing.
    if ((sprite != null) || (value != null))
    {
      itemId = id;
      label = lbl;
      kind = ITEM_KIND_ICON;
      highlighted = false;
      enabled = true;
      layoutMode = ITEM_LAYOUT_AUTO;
      if (sprite != null)
      {
        icon = sprite;
        // The sprite frame starts at state so that nextFrame and previousFrame in next and
        // previous keep the frame in step with selectedIndex.
        icon.setFrame(state);
        // An icon item's sizes come from the sprite: itemWidth is the sprite height plus 18, and
        // itemHeight is the sprite width.
        itemWidth = sprite.getHeight() + 12 + 6;
        itemHeight = sprite.getWidth();
      }
      else
      {
        icon = null;
        itemHeight = UiCanvas.buttonHeight;
        itemWidth = UiCanvas.buttonHeight;
      }
      optionValues = value;
      selectedIndex = state;
      if (optionValues != null)
      {
        lastIndex = optionValues.length - 1;
      }
    }
  }
  
  public final void next()
  {
    switch (kind)
    {
      case ITEM_KIND_SELECTOR: 
      case ITEM_KIND_ICON: 
      {
        
        if (this.selectedIndex < lastIndex)
        {
          this.selectedIndex++;
        }
        else
        {
          this.selectedIndex = 0;
        }
        if (icon != null)
        {
          icon.nextFrame();
        }
        break;
      }
    }
  }
  
  public final void previous()
  {
    switch (kind)
    {
      case ITEM_KIND_SELECTOR:
      case ITEM_KIND_ICON:
      {
        
        if (this.selectedIndex > 0)
        {
          this.selectedIndex--;
        }
        else
        {
          this.selectedIndex = lastIndex;
        }
        if (icon != null)
        {
          icon.previousFrame();
        }
        break;
      }
    }
  }
  
  public final void draw(Graphics g, int x, int y)
  {
    switch (kind)
    {
      case ITEM_KIND_LABEL: 
      {
        UiCanvas.drawLabel(g, label, 8, y);
        break;
      }
      case ITEM_KIND_SELECTOR:
      {
        // The text is label, colon, and the chosen option, so label Sound with option On draws
        // "Sound: On".
        UiCanvas.drawMenuItem(g, new StringBuffer().append(label).append(": ").append(options[selectedIndex]).toString(), 8, y, this.highlighted);
        break;
      }
      case ITEM_KIND_BUTTON:
      {
        UiCanvas.drawMenuItem(g, label, 8, y, this.highlighted);
        break;
      }
      case ITEM_KIND_TEXT:
      {
        // A right anchor right-aligns the text at x 168.
        if (UiCanvas.textAnchor == (Graphics.TOP | Graphics.RIGHT))
        {
          
          UiCanvas.drawSmallText(g, label, 168, y, this.highlighted);
        }
        else
        {
          UiCanvas.drawSmallText(g, label, 8, y, this.highlighted);
        }
        break;
      }
      
    
      case ITEM_KIND_VALUE:
      {
        // The label serves as a placeholder while the value is empty, unless showValue forces the
        // value to be drawn.
        if (((value == null) || (value.length() == 0)) && !showValue)
        {
          UiCanvas.drawHeaderBar(g, label, 8, y, highlighted);
        }
        else
        {
          UiCanvas.drawHeaderBar(g, value, 8, y, highlighted);
        }
        break;
      }
      case ITEM_KIND_INPUT:
      {
        if (((value != null) && (value.length() != 0)) || showValue)
        {
          if (showValue)
          {
            UiCanvas.drawHeaderBar(g, value, 8, y, highlighted);
          }
          else
          {
            UiCanvas.drawHeaderBar(g, "*****", 8, y, highlighted);
          }
        }
        else
        {
          UiCanvas.drawHeaderBar(g, label, 8, y, highlighted);
        }
        break;
      }
      case ITEM_KIND_ICON:
      {
        if (optionValues != null)
        {
          // The icon is drawn in a square of side itemHeight, centred on x 88, together with the
          // value at selectedIndex.
          UiCanvas.drawIconButton(g, icon, optionValues[selectedIndex], 88 - (itemHeight / 2), y, itemHeight, itemHeight, highlighted);
        }
        break;
      }
    }
  }
}
