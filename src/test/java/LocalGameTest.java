/*
 * Plays local quick, long and tournament games end to end through the headless MIDlet, pressing
 * keys as a player would. startGame brings whatever screen an earlier test left back to the menu
 * and opens a game. play answers each of the local seat's turns until a condition holds. The game
 * tests shorten a match by writing team scores through reflection. SaveData's static fields and
 * the single MIDlet carry over from test to test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import game.SaveData;

public class LocalGameTest
{
	/** Opens Play and starts the game of the given row. */
	static CardGameScreen startGame(int row) throws Exception
	{
		Host.start(null);
		// A game left running by an earlier test: -7 brings up the leave prompt and FIRE confirms
		// it, as inGameDialogLeavesForTheMenu also shows.
		if (Host.screen() instanceof CardGameScreen)
		{
			Host.code(-7);
			Host.action(Canvas.FIRE);
		}
		else if (Host.screen() instanceof StatsScreen)
			Host.code(-7);
		Host.menu();
		// FIRE on root row 0 opens Play. Its rows 0, 1 and 2 are the quick, long and tournament
		// games, as the tests' limits and level names confirm.
		Host.action(Canvas.FIRE);
		Host.menu();
		for (int i = 0; i < row; i++)
			Host.action(Canvas.DOWN);
		Host.action(Canvas.FIRE);
		Host.waitFor(new Host.Condition() { public boolean holds() throws Exception { return Host.screen() instanceof CardGameScreen && !Screen.transitionActive; } }, 5000);
		CardGameScreen game = (CardGameScreen) Host.screen();
		game.frameDelay = 5;
		return game;
	}

	/** Plays the local seat with keys until done holds: passes, names trump, plays legal cards. */
	static void play(GameTable table, Host.Condition done, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!done.holds())
		{
			assertTrue("timed out in state " + table.state, System.currentTimeMillis() < end);
			// Keys are pressed only on the local seat's turn 0, while the table is idle and the
			// canvas is in state 0, which the dialog test shows is its state with no dialog open;
			// other turns are left to the game.
			if (table.turn == 0 && !table.isBusy() && Host.canvas.getState() == 0)
			{
				switch (table.state)
				{
				case 8:
				case 11:
				case 17:
					Host.action(Canvas.FIRE);
					break;
				case 13:
					// FIRE plays the highlighted card. If the state is still 13 the card was not
					// taken, so RIGHT moves to another one before the next pass.
					Host.action(Canvas.FIRE);
					if (table.state == 13)
						Host.action(Canvas.RIGHT);
					break;
				}
			}
			Thread.sleep(10);
		}
	}

	@Test
	public void quickGamePlaysARoundToTheScoreBoard() throws Exception
	{
		final GameTable table = startGame(0).table;
		assertEquals(31, table.limit);
		play(table, new Host.Condition() { public boolean holds() { return table.state == 16 || table.state == 17; } }, 120000);
		int[] tricks = (int[]) Host.field(table, "tricks");
		// Both teams' tricks add up to thirteen after a full round.
		assertEquals(13, tricks[0] + tricks[1]);
	}

	@Test
	public void longGameEndsAndCountsInStats() throws Exception
	{
		final GameTable table = startGame(1).table;
		assertEquals(51, table.limit);
		// One round from the end: any result takes a team to 51.
		((int[]) Host.field(table, "scores"))[0] = 50;
		((int[]) Host.field(table, "scores"))[1] = 50;
		play(table, new Host.Condition() { public boolean holds() throws Exception { return Host.screen() instanceof StatsScreen; } }, 120000);
		assertEquals(1, SaveData.category1Completed);
		assertEquals(1, SaveData.category1Won + SaveData.category1Lost);
		assertEquals("Long", Host.field(Host.screen(), "categoryName"));
	}

	@Test
	public void tournamentWinMovesToTheNextLevel() throws Exception
	{
		final GameTable table = startGame(2).table;
		assertEquals("Level 1/21", table.name);
		// Past the limit by more than a round can take away: the next round ends in a win.
		((int[]) Host.field(table, "scores"))[0] = 100;
		play(table, new Host.Condition() { public boolean holds() throws Exception { return ((CardGameScreen) Host.screen()).table != table; } }, 120000);
		// tournamentLevel counts from 0, so index 1 is shown as Level 2/21 and takes its limit
		// from levelTable[1].
		assertEquals(1, SaveData.tournamentLevel);
		assertEquals("Level 2/21", ((CardGameScreen) Host.screen()).table.name);
		assertEquals(GameCanvas.levelTable[1][0], ((CardGameScreen) Host.screen()).table.limit);
	}

	@Test
	public void tournamentEndsAfterTheLastLevelAndStartsAgain() throws Exception
	{
		// Set to the last level index so that one won game completes the tournament.
		SaveData.tournamentLevel = GameCanvas.levelTable.length - 1;
		final GameTable table = startGame(2).table;
		((int[]) Host.field(table, "scores"))[0] = 100;
		play(table, new Host.Condition() { public boolean holds() throws Exception { return Host.screen() instanceof StatsScreen; } }, 120000);
		assertEquals(1, SaveData.category2Completed);
		// Once completed, the next tournament starts from the first level again.
		assertEquals("Level 1/21", startGame(2).table.name);
	}

	@Test
	public void inGameDialogLeavesForTheMenu() throws Exception
	{
		startGame(0);
		boolean sound = SaveData.soundOn;
		Host.code('#');
		assertEquals(!sound, SaveData.soundOn);
		Host.code(-7);
		// -7 in a game opens dialog state 3, a second -7 closes it, and -7 followed by FIRE leaves
		// the game.
		assertEquals(3, Host.canvas.getState());
		Host.code(-7);
		assertEquals(0, Host.canvas.getState());
		Host.code(-7);
		Host.action(Canvas.FIRE);
		assertTrue(Host.screen() instanceof GameMenuScreen);
	}
}
