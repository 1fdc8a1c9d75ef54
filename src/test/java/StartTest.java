import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class StartTest
{
	@Test
	public void splashHandsOverToTheRootMenu() throws Exception
	{
		Host.start(null);
		GameMenuScreen menu = Host.menu();
		assertEquals(0, Host.canvas.roundIndex);
		assertEquals(6, ((Vector) Host.field(menu, "items")).size());
	}
}
