/*
 * Starts the emulated app and drives it by key codes, checking the root menu after the splash and
 * the quit path. The fixed name order makes a_ run before b_, and each test starts the host again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	@Test
	public void a_splashHandsOverToTheRootMenu() throws Exception
	{
		Host.start(null);
		GameMenuScreen menu = Host.menu();
		assertEquals(0, Host.canvas.menuPage);
		assertEquals(6, ((Vector) Host.field(menu, "items")).size());
	}

	@Test
	public void b_backOnTheRootPageAsksToQuit() throws Exception
	{
		Host.start(null);
		Host.menu();
		// The right soft key on the root page moves the canvas to state 2, a second press returns
		// to 0, and a third press followed by FIRE clears the app instance.
		Host.code(-7);
		assertEquals(2, Host.canvas.getState());
		Host.code(-7);
		assertEquals(0, Host.canvas.getState());
		Host.code(-7);
		Host.action(Canvas.FIRE);
		assertNull(main.getInstance());
	}
}
