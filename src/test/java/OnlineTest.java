/*
 * Tests the online menus, joining, hosting and status display against a GameServer on a free
 * loopback port. The MIDlet is started from a temporary JAD whose URL property points at that
 * server. The methods run in name order because they share the server, its tables and the one
 * MIDlet: tables made earlier stay listed, and z_ stops the server last. get sends raw queries,
 * acting as a second client beside the MIDlet. Tracker's list and reply parsing is also tested
 * directly, the latter against a small echo server.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import game.SaveData;
import server.GameServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest
{
	static int port;
	static GameServer server;

	@BeforeClass
	public static void startServerAndMidlet() throws Exception
	{
		// Binding port 0 lets the system pick a free port. The socket is closed at once so
		// GameServer can bind that port.
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		port = free.getLocalPort();
		free.close();
		server = new GameServer(port);
		File jad = File.createTempFile("online", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		// The URL property names the server; the MIDlet- lines are the attributes a MIDP
		// descriptor carries.
		out.write("MIDlet-1: Card game, , main\nMIDlet-Name: Card game\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\nURL: http://localhost:" + port + "/\n");
		out.close();
		Host.start(jad.getPath());
	}

	/** A request to the server, as a second player would send it. */
	static String get(String query) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/?" + query).openConnection();
		// The \A delimiter makes the whole body one token; an empty body yields an empty string.
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		String body = in.hasNext() ? in.next() : "";
		in.close();
		return body;
	}

	static void toRootMenu() throws Exception
	{
		if (Host.screen() instanceof CardGameScreen)
		{
			Host.code(-7);
			Host.action(Canvas.FIRE);
		}
		Host.menu();
		while (Host.canvas.menuPage != 0)
		{
			Host.code(-7);
			Host.menu();
		}
	}

	static MenuItem row(int i) throws Exception
	{
		return (MenuItem) ((Vector) Host.field(Host.menu(), "items")).elementAt(i);
	}

	/**
	 * Root row 0 opens Play, and its row 3 the Online page, menuPage 5.
	 */
	static void openOnlinePage() throws Exception
	{
		toRootMenu();
		Host.open(0);
		Host.open(3);
	}

	static GameTable table() throws Exception
	{
		Host.waitFor(new Host.Condition() { public boolean holds() throws Exception { return Host.screen() instanceof CardGameScreen && !Screen.transitionActive; } }, 10000);
		return ((CardGameScreen) Host.screen()).table;
	}

	@Test
	public void a_onlinePageListsTheServersTables() throws Exception
	{
		// Everything after the reply's first two characters is the new table's id, as the parseInt
		// below expects.
		String id = get("a=2&tn=listed&tt=51&uic=3&un=Ann&uph=a1&gt=0&gw=0&gl=0").substring(2);
		openOnlinePage();
		assertEquals(5, Host.canvas.menuPage);
		Host.waitFor(new Host.Condition() { public boolean holds() throws Exception { return "listed".equals(row(1).label); } }, 10000);
		// On the Online page a table row keeps its id in selectedIndex and its limit as value.
		assertEquals(Integer.parseInt(id), row(1).selectedIndex);
		assertEquals("51", row(1).value);
		// The seat page shows who sits where.
		Host.open(1);
		assertEquals(7, Host.canvas.menuPage);
		Host.waitFor(new Host.Condition() { public boolean holds() throws Exception { return "Ann".equals(row(0).label); } }, 10000);
		// The second seat, which no query filled, reads -1.
		assertEquals(-1, row(1).selectedIndex);
	}

	@Test
	public void b_createdTableStartedAloneGetsBotsAndDeals() throws Exception
	{
		SaveData.playerName = "Ann Lee";
		openOnlinePage();
		// Row 0 opens Create table, page 6, whose row 3 is Create. playerName is set only for the
		// creation and cleared afterwards.
		Host.open(0);
		assertEquals(6, Host.canvas.menuPage);
		Host.open(3);
		SaveData.playerName = "";
		final GameTable table = table();
		assertEquals(0, table.state);
		final GameServer.Table onServer = server.tables.get(new Integer(table.tableId));
		assertEquals("game", onServer.name);
		assertEquals("Ann Lee", onServer.seats[0][0]);
		Host.waitFor(new Host.Condition() { public boolean holds() { return !table.isBusy(); } }, 10000);
		// With the table idle, FIRE starts it as host. Bots take the three empty seats, so none
		// keeps level -1.
		Host.action(Canvas.FIRE);
		Host.waitFor(new Host.Condition() { public boolean holds() { return onServer.commands.size() > 0; } }, 30000);
		assertTrue(onServer.started);
		for (int i = 1; i < 4; i++)
			assertTrue(table.players[i].level != -1);
		// The first command sent is "1" with a 52-character value, the same form as the host's
		// deal in c_.
		assertEquals("1", onServer.commands.get(0)[0]);
		assertEquals(52, onServer.commands.get(0)[2].length());
	}

	@Test
	public void c_joinsATableAndFollowsTheHost() throws Exception
	{
		final String id = get("a=2&tn=hosted&tt=31&uic=1&un=Hosty&uph=&gt=0&gw=0&gl=0").substring(2);
		openOnlinePage();
		// The table from a_ may still be listed first, so the new one is row 1 or 2.
		Host.waitFor(new Host.Condition() { public boolean holds() throws Exception { return "hosted".equals(row(1).label) || "hosted".equals(row(2).label); } }, 10000);
		Host.open("hosted".equals(row(1).label) ? 1 : 2);
		Host.waitFor(new Host.Condition() { public boolean holds() throws Exception { return "Hosty".equals(row(0).label); } }, 10000);
		// Row 1 of the seat page puts the player in seat 1 on the server.
		Host.open(1);
		final GameTable table = table();
		assertEquals("player", server.tables.get(Integer.valueOf(id)).seats[1][0]);
		// The host starts the game by query and the reply "1" is asserted; the MIDlet then waits
		// for the deal in state 3.
		assertEquals("1", get("a=5&tid=" + id + "&hid=0"));
		Host.waitFor(new Host.Condition() { public boolean holds() { return table.state == 3; } }, 15000);
		// The host's deal is a 52-character deck sent as command 1, after which the MIDlet reaches
		// state 7.
		String deck = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		get("a=8&tid=" + id + "&hid=0&cmd=1&val=" + deck);
		Host.waitFor(new Host.Condition() { public boolean holds() { return table.state == 7; } }, 30000);
		// The host's badge and caption paint.
		Host.screen().paint(Image.createImage(176, 208).getGraphics());
		// The local seat is dealt the first thirteen cards: all of suit 0.
		Vector hand = table.players[1].cards;
		assertEquals(13, hand.size());
		for (int i = 0; i < 13; i++)
			assertEquals(i, ((Card) hand.elementAt(i)).getCode());
		get("a=8&tid=" + id + "&hid=0&cmd=2&val=" + GameTable.cardIndex(8, 4));
		// After the host's bid, sent as command 2 with cardIndex(8, 4), the table shows that bid
		// and turn 0.
		Host.waitFor(new Host.Condition() { public boolean holds() { return table.state == 8; } }, 15000);
		assertEquals(GameTable.cardIndex(8, 4), table.bid);
		assertEquals(0, table.turn);
	}

	@Test
	public void d_statusPingFillsTheHudOnlyWhenSwitchedOn() throws Exception
	{
		toRootMenu();
		SaveData.serverStatusOn = true;
		Host.open(0);
		Host.open(0);
		final GameTable table = table();
		// With status on, the HUD text becomes the server's table count followed by " tables".
		Host.waitFor(new Host.Condition() { public boolean holds() { return (server.tables.size() + " tables").equals(table.statusText); } }, 15000);
		toRootMenu();
		SaveData.serverStatusOn = false;
		Host.open(0);
		Host.open(0);
		// With status off the game opens no Tracker session at all.
		assertNull(table().session);
	}

	@Test
	public void e_listParsing() throws Exception
	{
		// parseList splits on top-level commas and strips one level of brackets from a field. It
		// gives null for an empty field or a trailing comma. It returns null for the whole list
		// when a ] has no opening [ or the input is blank.
		Tracker tracker = new Tracker(null);
		assertArrayEquals(new String[] {"a", "b,c", null, "d"}, tracker.parseList("a,[b,c],,d"));
		assertArrayEquals(new String[] {null}, tracker.parseList("[]"));
		assertArrayEquals("trailing comma", new String[] {"a", null}, tracker.parseList("a,"));
		assertArrayEquals("nested", new String[] {"x,[y,z]", "w"}, tracker.parseList("[x,[y,z]],w"));
		assertNull("stray ]", tracker.parseList("a],b"));
		assertNull(tracker.parseList("  "));
	}

	@Test
	public void f_replyParsing() throws Exception
	{
		// A server that answers with the body it is asked for.
		HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		echo.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				// Replies with the query minus its first two characters, so b=3,ok,more comes back
				// as 3,ok,more.
				byte[] body = exchange.getRequestURI().getQuery().substring(2).getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		echo.start();
		// baseUrl is static, hence set on null. The finally block points it back at the game
		// server so later tests still reach it.
		Field base = Tracker.class.getDeclaredField("baseUrl");
		base.setAccessible(true);
		Tracker tracker = new Tracker(null);
		base.set(null, "http://localhost:" + echo.getAddress().getPort() + "/");
		try
		{
			// A numeric head becomes result, and the rest after the first comma becomes message.
			// With no comma message stays null, and a head that is no number gives result -2.
			tracker.sendQuery("b=3,ok,more");
			assertEquals(3, tracker.result);
			assertEquals("ok,more", tracker.message);
			tracker.sendQuery("b=7");
			assertEquals(7, tracker.result);
			assertNull(tracker.message);
			tracker.sendQuery("b=x");
			assertEquals(-2, tracker.result);
			// A stage answered without a count stays pending; an error code ends it and the
			// query goes next.
			tracker.query = "b=3,sent";
			tracker.staged = true;
			tracker.stageDone = false;
			tracker.stageQuery = "b=1";
			// process sends the stage query first; each further pass needs ready set to true
			// again.
			tracker.process();
			assertFalse(tracker.stageDone);
			tracker.ready = true;
			tracker.stageQuery = "b=2";
			tracker.process();
			assertEquals(2, tracker.result);
			tracker.ready = true;
			tracker.process();
			assertEquals("sent", tracker.message);
		}
		finally
		{
			echo.stop(0);
			base.set(null, "http://localhost:" + port + "/");
		}
	}

	@Test
	public void z_withoutServerTheMenuReturnsAndStatusIsNA() throws Exception
	{
		// With the server stopped, the Online page shows the error dialog, state 4, and FIRE
		// returns to the root page.
		server.stop();
		openOnlinePage();
		Host.waitFor(new Host.Condition() { public boolean holds() { return Host.canvas.getState() == 4; } }, 10000);
		assertEquals(Strings.getInstance().errorTitle, Host.canvas.title);
		Host.action(Canvas.FIRE);
		Host.menu();
		assertEquals(0, Host.canvas.menuPage);
		SaveData.serverStatusOn = true;
		Host.open(0);
		Host.open(0);
		final Tracker session = table().session;
		// The status Tracker gives up, its thread field becomes null, and the HUD shows NA.
		Host.waitFor(new Host.Condition() { public boolean holds() throws Exception { return Host.field(session, "thread") == null; } }, 15000);
		assertEquals("NA", table().statusText);
	}
}
