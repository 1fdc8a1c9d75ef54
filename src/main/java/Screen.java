/*
 * Base for the game's screens: each subclass supplies init, update, handleKey, paint, release and
 * a frame delay, and can wrap slow loading in a progress transition. The transition fields are
 * static, so all screens share one progress state. A transition is run by calling startTransition,
 * then stepTransition, then endTransition.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen
{
  final void startTransition(int total, int steps)
  {
    transitionTotal = total;
    // Integer division: 100 in 3 steps gives a step of 33. A steps value of 0 throws.
    transitionStep = total / steps;

    transitionProgress = 0;
    transitionActive = true;
  }
  
  final void stepTransition()
  {
    // The progress is clamped at the total, so a fourth step from 99 gives 100 rather than 132.
    // serviceRepaints draws the bar at once, before the caller's next loading step.
    if (transitionProgress + transitionStep < transitionTotal)
    {
      transitionProgress += transitionStep;
    }
    else
    {
      transitionProgress = transitionTotal;
    }
    GameCanvas.getInstance().repaint();
    GameCanvas.getInstance().serviceRepaints();
  }
  
  final void endTransition()
  {
    transitionActive = false;
  }
  
  abstract void update();
  
  abstract void init();
  
  abstract void release();
  
  abstract void handleKey(int key);
  
  abstract long getDelay();
  
  public abstract void paint(Graphics g);
  
  public static final byte SCR_STATE_NORMAL = 0;
  public static final byte SCR_STATE_IN = 1;
  
  static boolean transitionActive = false;
  static int transitionTotal;
  static int transitionStep;
  static int transitionProgress;
}
