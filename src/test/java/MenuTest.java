/*
 * Checks the menu pages, options, stats, help and About screens by driving the shared MIDlet with
 * keys. It also unit-tests MenuItem wrapping, SaveData's record store round trip and wrapText.
 * Before each test toRootMenu backs out to page 0, so tests open rows by their index from the
 * root: 1 Options, 2 Stats, 4 Help, 5 About. Several tests prove a change was stored by
 * overwriting the static field and reading it back with loadPrefs or loadStats.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import game.FrameSprite;
import game.SaveData;
import game.UiCanvas;

public class MenuTest
{
	@Before
	public void toRootMenu() throws Exception
	{
		Host.start(null);
		if (!(Host.screen() instanceof GameMenuScreen))
			Host.code(-7);
		Host.menu();
		// Sub pages are left one -7 at a time, waiting for each page animation to end before the
		// next key.
		while (Host.canvas.menuPage != 0)
		{
			Host.code(-7);
			Host.menu();
		}
	}

	static Vector items() throws Exception
	{
		return (Vector) Host.field(Host.menu(), "items");
	}

	@Test
	public void optionIsSavedAtOnceAndReadBack() throws Exception
	{
		Host.open(1);
		Host.open(2);
		boolean sound = SaveData.soundOn;
		Host.action(Canvas.RIGHT);
		assertEquals(!sound, SaveData.soundOn);
		// Putting back the old value and reloading proves the RIGHT press itself wrote the toggle
		// to storage.
		SaveData.soundOn = sound;
		SaveData.getInstance().loadPrefs();
		assertEquals(!sound, SaveData.soundOn);
		assertEquals(Host.canvas.menuRow, 2);
	}

	@Test
	public void multiTapTypesANameAndSoftKeySavesIt() throws Exception
	{
		Host.open(1);
		Host.open(0);
		Host.open(1);
		// '2' twice gives B; after the pause '2' gives A. The two '3' presses build a third letter
		// that -7 removes, leaving BA, which stays unsaved until -6.
		Host.code('2');
		Host.code('2');
		// Past 750 ms the same key starts a new letter; a key that is no digit types nothing.
		Thread.sleep(800);
		Host.code('#');
		Host.code('2');
		Host.code('3');
		Host.code('3');
		Host.code(-7);
		assertEquals("", SaveData.playerName);
		Host.code(-6);
		assertEquals("BA", SaveData.playerName);
		SaveData.playerName = "";
		SaveData.getInstance().loadPrefs();
		assertEquals("BA", SaveData.playerName);
	}

	@Test
	public void statsResetZeroesOnlyTheShownCategory() throws Exception
	{
		SaveData.category0Completed = 5;
		SaveData.category1Completed = 7;
		Host.open(2);
		assertTrue(Host.screen() instanceof StatsScreen);
		// RIGHT moves from the first category to Long. The first FIRE opens the reset prompt,
		// state 5, and the second confirms it.
		Host.action(Canvas.RIGHT);
		assertEquals("Long", Host.field(Host.screen(), "categoryName"));
		Host.action(Canvas.FIRE);
		assertEquals(5, Host.canvas.getState());
		Host.action(Canvas.FIRE);
		assertEquals(0, SaveData.category1Completed);
		assertEquals(5, SaveData.category0Completed);
		SaveData.category1Completed = 7;
		SaveData.getInstance().loadStats();
		assertEquals(0, SaveData.category1Completed);
		Host.code(-7);
		assertTrue(Host.screen() instanceof GameMenuScreen);
	}

	@Test
	public void helpTopicOpensWrappedLinesAndBackReturns() throws Exception
	{
		Host.open(4);
		Host.open(2);
		// The topic text page reports menuPage -1; each of its rows is one wrapped line no wider
		// than 160 pixels.
		assertEquals(-1, Host.canvas.menuPage);
		Vector lines = items();
		for (int i = 0; i < lines.size(); i++)
			assertTrue(UiCanvas.smallFont.stringWidth(((MenuItem) lines.elementAt(i)).label) <= 160);
		// Scrolled to its last line and back.
		for (int i = 0; i < lines.size(); i++)
			Host.action(Canvas.DOWN);
		assertEquals(lines.size() - 1, Host.canvas.menuRow);
		// lastVisible is one past the last shown row, so it equals the row count once scrolled to
		// the end.
		assertEquals(lines.size(), Host.field(Host.screen(), "lastVisible"));
		for (int i = 0; i < lines.size(); i++)
			Host.action(Canvas.UP);
		assertEquals(0, Host.field(Host.screen(), "firstVisible"));
		Host.code(-7);
		// Back returns to the Help page, numbered 8, with the topic row still highlighted.
		assertEquals(8, Host.canvas.menuPage);
		assertEquals(2, Host.canvas.menuRow);
	}

	@Test
	public void aboutOpensAndBackReturns() throws Exception
	{
		Host.open(5);
		assertTrue(Host.screen() instanceof AboutScreen);
		Host.waitFor(new Host.Condition() { public boolean holds() throws Exception { return ((Byte) Host.field(Host.screen(), "state")).byteValue() == 0; } }, 5000);
		Host.code(-7);
		assertTrue(Host.screen() instanceof GameMenuScreen);
	}

	@Test
	public void optionValuesWrapBothWays()
	{
		// Three values starting at index 2: next wraps to 0, and previous from 0 wraps back to 2.
		// A single-frame icon item wraps onto its only frame.
		MenuItem item = new MenuItem((byte) 15, "x", new String[] {"a", "b", "c"}, 2);
		item.next();
		assertEquals(0, item.selectedIndex);
		item.previous();
		assertEquals(2, item.selectedIndex);
		MenuItem icon = new MenuItem((byte) 11, null, new FrameSprite(Image.createImage(8, 8), 8, 8), null, 0);
		icon.next();
		assertEquals(0, icon.selectedIndex);
	}

	@Test
	public void prefsAndStatsRoundTripThroughRms()
	{
		SaveData data = SaveData.getInstance();
		SaveData.serverStatusOn = false;
		SaveData.playerIcon = 7;
		SaveData.playerTag = "t1";
		SaveData.leftLevel = 0;
		SaveData.tournamentLevel = 3;
		SaveData.category3Lost = 4;
		SaveData.category2Time = 5000L;
		// Values are saved, overwritten with different ones, then loaded, so each assertion sees
		// only what came back from storage.
		data.savePrefs();
		data.saveStats();
		SaveData.serverStatusOn = true;
		SaveData.playerIcon = 0;
		SaveData.playerTag = "";
		SaveData.leftLevel = 2;
		SaveData.tournamentLevel = 0;
		SaveData.category3Lost = 0;
		SaveData.category2Time = 0L;
		data.loadPrefs();
		data.loadStats();
		assertEquals(false, SaveData.serverStatusOn);
		assertEquals(7, SaveData.playerIcon);
		assertEquals("t1", SaveData.playerTag);
		assertEquals(0, SaveData.leftLevel);
		assertEquals(3, SaveData.tournamentLevel);
		assertEquals(4, SaveData.category3Lost);
		assertEquals(5000L, SaveData.category2Time);
	}

	static void assertWrapped(String text, int width)
	{
		// Every line must fit width. The text and the joined lines must match once all spaces are
		// removed, so no character is lost, added or reordered, even where a word was split.
		Vector lines = Strings.getInstance().wrapText(null, text, width, UiCanvas.smallFont);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.size(); i++)
		{
			String line = (String) lines.elementAt(i);
			assertTrue(line, UiCanvas.smallFont.stringWidth(line) <= width);
			joined.append(line);
		}
		assertEquals(text.replace(" ", ""), joined.toString().replace(" ", ""));
	}

	@Test
	public void wrapTextKeepsWidthAndEveryWord()
	{
		// The long scoring paragraph at 160 pixels, and a word far wider than 60 pixels that
		// forces breaks between characters.
		String[] help = Strings.getInstance().getLines("HLP_SCORING");
		assertWrapped(help[help.length - 1], 160);
		assertWrapped("a Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww b", 60);
	}
}
