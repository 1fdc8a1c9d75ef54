import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.Assets;
import game.FrameSprite;
import game.SaveData;

/**
 * Shows the logo on white for 2000 ms, then the fade image on black for 2000 ms, then switches to
 * the game menu.
 */
public final class SplashScreen extends Screen
{
	private GameCanvas canvas = null;
    
	// When the phases switch
	private long[] durations = {2000, 2000};
    
	// Current phase
	private int phase;
    private long time;
    
	Image logoImage;
	Image fadeImage;
    
    public SplashScreen(GameCanvas canvas)
     {
        this.canvas = canvas;
     }
    
	final void init()
	{
		Assets.load();
		logoImage = Assets.loadImage((byte)2);
		fadeImage = Assets.loadImage((byte)3);

		// Load the strings
		Strings.getInstance();

		// Get the settings
		SaveData.getInstance().loadPrefs();

		// Load other information
		SaveData.getInstance().loadStats();

		// Arrows and soft-key icons
		Image source = Assets.loadImage((byte)0);
		// Frames are square, each as wide as the source image is tall.
		GameCanvas.arrowSprite = new FrameSprite(source, source.getHeight(), source.getHeight());

        // Reset
		phase = 0;
        time = System.currentTimeMillis();
	}
    
	final void release()
	{
		// Dereference
		logoImage = null;
		fadeImage = null;
	}

	public final void paint(Graphics g)
	{
		switch(phase)
		{		   
			case 0:
				// Clear the rectangle behind the logo
				g.setColor(0xffffff);
				// 176x208 is the fixed drawing area, and 88,104 is its center.
				g.fillRect(0, 0, 176, 208);

				// And then the logo
				g.drawImage(logoImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
				break;
				
			case 1:
				// Clear the rectangle behind the logo
				g.setColor(0x000000);
				g.fillRect(0, 0, 176, 208);

				// And then the faded logo
				g.drawImage(fadeImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
				break;
		}
	}
        
	final void update()
	{
		long elapsed = System.currentTimeMillis() - time;
		
		switch(phase)
		{
			case 0:
				// Each phase is timed from when it began, because time is reset on every advance.
				if (elapsed >= durations[phase])
				{
					// Advance
					time = System.currentTimeMillis();
					phase = 1;
				}

				break;
				
			case 1:
				if (elapsed >= durations[phase])
				{
					// Switch to the game menu
					time = System.currentTimeMillis();
					// Screen id 1 builds the game menu and resets the canvas mode to 0.
					canvas.switchScreen((byte)0, (byte)1);
				}

				break;
		}
	}
	
	final long getDelay()
	{
        // Frame period in ms, used by the canvas loop.
        return 50;
	}
    
	final void handleKey(int keyCode)
	{
	}
}
