import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Assert;

/**
 * Starts the MIDlet `main` in this JVM under headless MicroEmulator, once per JVM, and drives
 * its canvas with keys.
 */
final class Host
{
	interface Condition
	{
		boolean holds() throws Exception;
	}

	static GameCanvas canvas;

	/**
	 * Starts the MIDlet with its app properties read from jad (none when null) and waits for the
	 * splash to hand over to the menu.
	 */
	static GameCanvas start(String jad) throws Exception
	{
		if (canvas == null)
		{
			String[] args = jad == null
				? new String[] {"--rms", "memory", "--appclassloader", "system", "main"}
				: new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "main"};
			org.microemu.app.Headless.main(args);
			canvas = GameCanvas.getInstance();
			waitFor(new Condition() { public boolean holds() throws Exception { return screen() instanceof GameMenuScreen; } }, 15000);
		}
		return canvas;
	}

	static Object field(Object owner, String name) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static Screen screen() throws Exception
	{
		return (Screen) field(canvas, "screen");
	}

	/** Presses the key of a game action such as Canvas.FIRE. */
	static void action(int gameAction) throws Exception
	{
		code(canvas.getKeyCode(gameAction));
	}

	static void code(int keyCode) throws Exception
	{
		canvas.keyPressed(keyCode);
		Thread.sleep(20);
	}

	/** Highlights row of the menu page shown and presses FIRE. */
	static void open(int row) throws Exception
	{
		menu();
		while (canvas.menuRow < row)
			action(Canvas.DOWN);
		while (canvas.menuRow > row)
			action(Canvas.UP);
		action(Canvas.FIRE);
	}

	/** Waits for the menu to load and its page animation to end: keys are taken only then. */
	static GameMenuScreen menu() throws Exception
	{
		final GameMenuScreen menu = (GameMenuScreen) screen();
		waitFor(new Condition() { public boolean holds() throws Exception { return !Screen.transitionActive && field(menu, "items") != null && ((Byte) field(menu, "animState")).byteValue() == 0; } }, 5000);
		return menu;
	}

	static void waitFor(Condition condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				Assert.fail("timed out");
			Thread.sleep(20);
		}
	}
}
