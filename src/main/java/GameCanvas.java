import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.FrameSprite;
import game.SaveData;
import game.UiCanvas;

/**
 * Singleton canvas that owns the current screen and runs its update and repaint loop. The state
 * field selects a modal dialog drawn on top.
 */
public final class GameCanvas extends UiCanvas implements Runnable
{
	private long elapsed;
	private static GameCanvas instance = null;

	private volatile Thread thread = null;
	public int menuPage = 0;
	public int menuRow = 0;

	/**
	 * One row per mode 2 level. SaveData.tournamentLevel indexes the rows, and the first column is
	 * passed to GameTable. The mode ends once all 21 rows are won.
	 */
	public static int[][] levelTable = {
        
        {31, 0, 2, 0},
        {31, 0, 1, 0},
        {31, 0, 0, 0},
        
        {31, 1, 2, 0},
        {31, 1, 1, 0},
        {31, 1, 0, 0},
        
        {31, 0, 2, 1},
        {51, 0, 1, 1},
        {51, 0, 0, 1},
        
        {31, 1, 2, 1},
        {51, 1, 1, 1},
        {51, 1, 0, 1},
        
        {31, 2, 2, 1},
        {51, 2, 1, 1},
        {51, 2, 0, 1},
        
        {51, 1, 2, 2},
        {51, 1, 1, 2},
        {51, 1, 0, 2},
        
        {51, 2, 2, 2},
        {51, 2, 1, 2},
        {51, 2, 0, 2},
    };

	public GameTable roundInfo;
  	public byte mode;

	public static FrameSprite arrowSprite;
	/**
	 * x of the menu rows, which MenuItem draws at 8.
	 */
	public static final int menuX = 8;
  	/**
  	 * Parallel to iconColors; both have 22 entries.
  	 */
  	public static final int iconFrames[] =
	{
		0x00, 0x01, 0x02, 0x03,
		0x00, 0x01, 0x02, 0x03,
		0x00, 0x01, 0x02, 0x03,
		0x00, 0x01, 0x02, 0x03,
		0x00, 0x01, 0x02, 0x03,
		0x04, 0x05
	};
	public static final int iconColors[] =
	{
		0xffffff, 0xffffff, 0xffffff, 0xffffff,
		0xf5f8a0, 0xf5f8a0, 0xf5f8a0, 0xf5f8a0,
		0x81daf4, 0x81daf4, 0x81daf4, 0x81daf4,
		0xbd81f4, 0xbd81f4, 0xbd81f4, 0xbd81f4,
		0xf4b281, 0xf4b281, 0xf4b281, 0xf4b281,
		0xd1ebd2, 0xaefc68
	};

	/**
	 * Row n holds the characters cycled by digit key n. Each row ends with the digit itself.
	 */
	public static final char[][] keypadChars =
	{
		{'0'},
		{'-', '_', '!', '$', '@', '(', ')', '1'},
		{'A', 'B', 'C', 'a', 'b', 'c', '2'},
		{'D', 'E', 'F', 'd', 'e', 'f', '3'},
		{'G', 'H', 'I', 'g', 'h', 'i', '4'},
		{'J', 'K', 'L', 'j', 'k', 'l', '5'},
		{'M', 'N', 'O', 'm', 'n', 'o', '6'},
		{'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7'},
		{'T', 'U', 'V', 't', 'u', 'v', '8'},
		{'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'},
	};

	private Screen screen;
	private Image backBuffer = null;

	private byte state = 0;
	public static Random random = new Random();

	String[] textLines;
	String title;

	/**
	 * A back buffer only exists when the platform does not double-buffer.
	 */
	public GameCanvas()
	{
		// Attempt to get a back buffer if needed
		if (!isDoubleBuffered())
			backBuffer = Image.createImage(getWidth(), getHeight());

		elapsed = 0;
	}
    public static final GameCanvas getInstance()
	{
		if (instance == null)
		{
			instance = new GameCanvas();
		}

		return instance;
	}
    
	public final void resetState()
	{
		state = 0;
	}
    
	public final byte getState()
	{
		return state;
	}

	/**
	 * A null itemText keeps the previous textLines. Text wraps at 144 px.
	 */
	public final void setPage(byte type, String header, String itemText)
	{
		state = type;
        
		if (header != null)
			title = header;
		else
			title = "";

		// Wrap the text into lines
		if (itemText != null)
		{
			Vector v = Strings.getInstance().wrapText(null, itemText, 144, smallFontAlt);
			
			textLines = new String[v.size()];
			for (int i = 0; i < v.size(); i++)
				textLines[i] = (String)v.elementAt(i);
		}
	}
	
	public final void paint(Graphics g)
	{
		Graphics d = g;

		// Draw into the back buffer when the display is not double buffered
		if (!isDoubleBuffered() && backBuffer != null)
			d = backBuffer.getGraphics();

		// Clip rectangle
		d.setClip(0, 0, 176, 208);

		// State 0 means no dialog, and 1-5 draw a dialog over the screen. Frame 1 goes at the
		// left, plus frame 8 at the right for yes/no dialogs.
		switch (state)
		{
			case 0:
				if (screen != null)
					screen.paint(d);
				break;

			case 1: // OK dialog
				if (screen != null)
					screen.paint(d);

				drawDialog(d, title, textLines);

				arrowSprite.drawFrame(d,
						14,
						dialogTop + dialogHeight - 2 - arrowSprite.getHeight(),
						1);
				break;

			case 2: // Yes/no dialog
				if (screen != null)
					screen.paint(d);

				drawDialog(d, title, textLines);
                
				arrowSprite.drawFrame(d,
						14,
						dialogTop + dialogHeight - 2 - arrowSprite.getHeight(),
						1);
				arrowSprite.drawFrame(d,
						163 - arrowSprite.getWidth(),
						dialogTop + dialogHeight - 2 - arrowSprite.getHeight(),
						8);
				break;

			case 3: // Yes/no dialog returning to the menu
				if (screen != null)
					screen.paint(d);

				drawDialog(d, title, textLines);
                
				arrowSprite.drawFrame(d,
						14,
						dialogTop + dialogHeight - 2 - arrowSprite.getHeight(),
						1);
				arrowSprite.drawFrame(d,
						163 - arrowSprite.getWidth(),
						dialogTop + dialogHeight - 2 - arrowSprite.getHeight(),
						8);
				break;

			case 4: // OK dialog returning to the menu
				if (screen != null)
					screen.paint(d);

				drawDialog(d, title, textLines);
                
				arrowSprite.drawFrame(d,
						14,
						dialogTop + dialogHeight - 2 - arrowSprite.getHeight(),
						1);
				break;

			case 5: // Yes/no dialog forwarded to the screen
				if (screen != null)
					screen.paint(d);

				drawDialog(d, title, textLines);
                
				arrowSprite.drawFrame(d,
						14,
						dialogTop + dialogHeight - 2 - arrowSprite.getHeight(),
						1);
				arrowSprite.drawFrame(d,
						163 - arrowSprite.getWidth(),
						dialogTop + dialogHeight - 2 - arrowSprite.getHeight(),
						8);
				break;

			default:
				if (screen != null)
					screen.paint(d);
				break;
		}

		// Finish off the drawing, copy the back buffer to the video
		if (!isDoubleBuffered() && backBuffer != null)
			g.drawImage(backBuffer, 0, 0, 0);
	}

	public final synchronized void startThread()
	{
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * The loop notices this on its next check. The thread is not interrupted.
	 */
	public final synchronized void stopThread()
	{
		thread = null;
	}

	public final void run()
	{
		Thread thisThread = Thread.currentThread();

		try
		{
			// switchScreen and onGameEnd restart the thread from inside this loop. The old loop
			// then ends after its pass, because thread no longer matches it.
			while (thisThread == thread)
			{
				// Get current time
				long time = System.currentTimeMillis();
				long sleep = 100;

				// While a dialog is open the screen is not updated, but it is still repainted.
				if (screen != null)
				{
					// Update the screen if no dialog is open
					if (state == 0)
						screen.update();

					// Now paint the contents
					repaint();

					sleep = screen.getDelay();
					// elapsed sums the nominal delays, not measured time. setBacklight runs about
					// once per 14000 ms of them.
					elapsed += sleep;
					if (elapsed >= 14000)
					{
						setBacklight();
						elapsed = 0;
					}
				}

				// Calculate time difference
				time = System.currentTimeMillis() - time;
				// Pads the pass to the screen's delay. An overrun only yields.
				if (time < sleep)
           		{
					Thread.sleep(sleep - time);
			   	}
				else
				{
					Thread.yield();
				}
			}
		}
		catch (InterruptedException e)
		{
		}
	}

    /**
     * A winner of 0 increments the Won stat, and any other winner increments the Lost stat. In
     * mode 2 a win also advances to the next levelTable level.
     */
    final synchronized void onGameEnd()
    {
		SaveData settings = SaveData.getInstance();
		
		switch (mode)
		{
				///////////////////////////////////////
			case 0:
				SaveData.category0Completed++;

				SaveData.category0Time += roundInfo.lastTick - roundInfo.startTime;

				// Count the outcome
				if (roundInfo.winner == 0)
					++SaveData.category0Won;
				else
					++SaveData.category0Lost;
						
				settings.saveStats();
				
				switchScreen((byte)2, (byte)6);
				break;

				///////////////////////////////////////
			case 1:
				SaveData.category1Completed++;

				SaveData.category1Time += roundInfo.lastTick - roundInfo.startTime;

				// Count the outcome
				if (roundInfo.winner == 0)
					++SaveData.category1Won;
				else
					++SaveData.category1Lost;

				settings.saveStats();
				
				switchScreen((byte)2, (byte)6);
				break;

				///////////////////////////////////////
			case 2:
				// Other stats
				SaveData.category2Time += roundInfo.lastTick - roundInfo.startTime;

				// Count the outcome
				if (roundInfo.winner == 0)
					++SaveData.category2Won;
				else
					++SaveData.category2Lost;

				// Advance to the next game on a win
				if (roundInfo.winner == 0)
					++SaveData.tournamentLevel;

				settings.saveStats();
						
				// Mode 2 swaps the screen itself to stay on the game screen. After 3 wins the
				// title reads "... 4/21" and the table uses levelTable[3][0], which is 31.
				if (SaveData.tournamentLevel < levelTable.length)
				{
					stopThread();
					screen.release();

					Seat p = new Seat(SaveData.playerName, SaveData.getInstance().playerIcon, -1, 0, "");
					roundInfo = new GameTable(Strings.getInstance().levelTitle + " "
							+ Integer.toString(SaveData.getInstance().tournamentLevel + 1)
							+ "/" + Integer.toString(levelTable.length),
							-1, levelTable[SaveData.tournamentLevel][0], false);

					roundInfo.setPlayer(p, 0);

					screen = new CardGameScreen(instance, roundInfo);
					screen.init();
					startThread();
				}
				else
				{
					++SaveData.category2Completed;

					// The next tournament starts again from the first level
					SaveData.tournamentLevel = 0;
					
					settings.saveStats();
					
					// End game in a win case
					switchScreen((byte)2, (byte)6);
				}
				break;

				///////////////////////////////////////
			case 3:
				SaveData.category3Completed++;

				SaveData.category3Time += roundInfo.lastTick - roundInfo.startTime;

				// Count the outcome
				if (roundInfo.winner == 0)
					++SaveData.category3Won;
				else
					++SaveData.category3Lost;

				settings.saveStats();

				switchScreen((byte)2, (byte)6);
				break;
		}
    }

	final synchronized void switchScreen(byte type, byte id)
	{
		// An id without a case keeps the current screen but still restarts the thread.
		stopThread();

		switch (id)
		{
			case 0:
				screen = new SplashScreen(instance);
				screen.init();
				break;

			case 1:
				mode = 0;
				screen = new GameMenuScreen(instance);
				screen.init();
				break;

			case 2:
				menuPage = 0;
				menuRow = 0;
                
				screen = new CardGameScreen(instance, roundInfo);
				screen.init();
				break;
                
			case 5:
				screen = new AboutScreen(instance);
				screen.init();
				break;
                
			case 6:
				screen = new StatsScreen(instance, mode);
				screen.init();
				break;
		}
    
		// Try to smooth this out
		Runtime.getRuntime().gc();
        
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e)
		{
        
		}
    
		startThread();
	}
    
	public final void showNotify()
	{
		startThread();
	}

	public final void hideNotify()
	{
		stopThread();
	}

	/**
	 * A new colour on every call, so the win and lose caption flashes.
	 */
	public final int getFlashColor()
	{
		return random.nextInt() & 0xFFFFFF;
	}

	public final int nextRandom()
	{
		// Masking the sign bit gives 0 to 2^31-1, never a negative value.
		return random.nextInt() & 0x7fFFffFF;
	}

	/**
	 * Formats milliseconds as h:mm or h:mm:ss, with hours unpadded. 3,725,000 gives "1:02:05" or
	 * "1:02". With modulus, whole days are dropped first.
	 */
	public static final String formatTime(long time, boolean fullLength, boolean modulus)
	{
		long h, m, s;
		
		StringBuffer t = new StringBuffer();
		
		if (modulus)
			time %= (24 * 60 * 60 * 1000);		
		
		h = time / (60 * 60 * 1000);
		time -= h * (60 * 60 * 1000);
			
		m = time / (60 * 1000);
		time -= m * (60 * 1000);
		
		t.append(h).append(":");
		
		if (m < 10)
			t.append("0").append(m);
		else
			t.append(m);
			
		if (fullLength)
		{
			s = time / 1000;
			t.append(":");
				
			if (s < 10)
				t.append("0").append(s);
			else
				t.append(s);
		}
					
		return t.toString();		
	}
    
    protected final void keyPressed(int keyCode)
    {
        switch(state)
        {
            case 0:
                if (screen != null)
                    screen.handleKey(keyCode);
                break;

            case 1:
                // In every dialog, -6 or FIRE confirms and -7 cancels.
                if(keyCode == -6 || getGameAction(keyCode) == FIRE)
                    resetState();
                break;

            case 2:
                if(keyCode == -7)
                    resetState();
                else if(keyCode == -6 || getGameAction(keyCode) == FIRE)
                {
                    resetState();
                    // Confirming the state 2 dialog quits the application.
                    main.quit();
                }
                break;

            case 3:
                if(keyCode == -7)
                    resetState();
                else if(keyCode == -6 || getGameAction(keyCode) == FIRE)
                {
                    resetState();
                    
                    menuPage = 0;
                    menuRow = 0;
                    
                    // Returns to the game menu, which is screen id 1.
                    switchScreen((byte)2, (byte)1);
                }
                break;

            case 4:
                    if(keyCode == -6 || getGameAction(keyCode) == FIRE)
                    {
                        resetState();
                    
                        menuPage = 0;
                        menuRow = 0;
                    
                        switchScreen((byte)2, (byte)1);
                    }
                break;

            case 5:
                if(keyCode == -7)
                    resetState();
                else if(keyCode == -6 || getGameAction(keyCode) == FIRE)
                {
                    // 65535 tells the screen its dialog was confirmed. The state is reset
                    // afterwards.
                    screen.handleKey(65535);
                    resetState();
                }
                
                break;
        }
    }

	/**
	 * Repeated keys reach the screen only when no dialog is open.
	 */
	protected final void keyRepeated(int keyCode)
	{
		if (screen != null && state == 0)
			screen.handleKey(keyCode);
	}

	protected final void keyReleased(int keyCode)
	{
	}
}
