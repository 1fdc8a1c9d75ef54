/*
 * Tests of the card game's rules, run against the real game classes: round scoring, trick winners,
 * which cards a seat may play, bidding turns and bid codes, the computer's bid choice, deck text
 * round trips and time formatting. Helpers build a four-seat table with given hands, or set
 * bidder, contract and tricks directly. Private fields are reached through Host.field and private
 * methods by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest
{
	@BeforeClass
	public static void startHost() throws Exception
	{
		// Seats load their art, which needs the emulator's display.
		Host.start(null);
	}

	/**
	 * Packs the suit above a four-bit rank, so c(2, 5) gives code 0x25; a rank over 15 would spill
	 * into the suit bits.
	 */
	static Card c(int suit, int rank)
	{
		return new Card(suit << 4 | rank);
	}

	/**
	 * Each row of hands is a flat list of suit/rank pairs for one seat, so {2, 5, 0, 3} deals c(2,
	 * 5) then c(0, 3). Rows must have even length and there must be four of them; null leaves
	 * every hand empty.
	 */
	static GameTable table(int[][] hands)
	{
		GameTable table = new GameTable("t", -1, 31, false);
		for (int i = 0; i < 4; i++)
		{
			table.setPlayer(new Seat("p", i, 0, i, ""), i);
			for (int j = 0; hands != null && j < hands[i].length; j += 2)
				table.players[i].cards.addElement(c(hands[i][j], hands[i][j + 1]));
		}
		table.setSeatOffset(0);
		return table;
	}

	/**
	 * Works on a fresh table that has no seats; only bidder, contract and the two trick counts
	 * feed updateScores.
	 */
	static int[] score(int bidder, int contract, int tricks0, int tricks1) throws Exception
	{
		GameTable table = new GameTable("t", -1, 31, false);
		table.bidder = bidder;
		table.contract = contract;
		// Writes go into the array Host.field returns, so the asserts hold only if that is the
		// table's own array.
		int[] tricks = (int[]) Host.field(table, "tricks");
		tricks[0] = tricks0;
		tricks[1] = tricks1;
		table.updateScores();
		return (int[]) Host.field(table, "scores");
	}

	@Test
	public void roundScoring() throws Exception
	{
		assertArrayEquals("made", new int[] {9, 0}, score(0, 8, 9, 4));
		assertArrayEquals("made by the other team", new int[] {0, 8}, score(3, 7, 5, 8));
		// Bidder 2 plays with seat 0 as team 0: 8 of 9 tricks loses the contract, 9, while the
		// defenders keep their 5.
		assertArrayEquals("set", new int[] {-9, 5}, score(2, 9, 8, 5));
		// Taking all 13 on a smaller contract is worth 16; bidding 13 and making it is worth 26;
		// failing it costs 16 and gives the defenders 26.
		assertArrayEquals("all 13 without bidding 13", new int[] {16, 0}, score(0, 10, 13, 0));
		assertArrayEquals("13 bid and made", new int[] {26, 0}, score(0, 13, 13, 0));
		assertArrayEquals("13 bid and set", new int[] {-16, 26}, score(0, 13, 12, 1));
	}

	@Test
	public void trickWinner()
	{
		GameTable table = new GameTable("t", -1, 31, false);
		// Suit 4 is the no-trump code, so no card in this trick is a trump.
		table.trump = 4;
		// Led by seat 1: the highest of the led suit wins, an off-suit ace does not.
		Card[] trick = {c(2, 3), c(2, 5), c(2, 10), c(1, 12)};
		assertEquals(2, table.findWinner(trick, 1));
		table.trump = 1;
		assertEquals(3, table.findWinner(trick, 1));
		trick[0] = c(1, 4);
		trick[3] = c(1, 0);
		// Both trumps are suit 1, and rank 4 beats rank 0.
		assertEquals("the higher trump", 0, table.findWinner(trick, 1));
		trick[0] = null;
		// With an empty place the checked form returns Integer.MIN_VALUE, while findWinner skips
		// seat 0 and seat 3's trump wins.
		assertEquals(Integer.MIN_VALUE, table.findWinnerChecked(trick, 1));
		assertEquals(3, table.findWinner(trick, 1));
	}

	@Test
	public void legalCardsFollowSuitWhenAble() throws Exception
	{
		// Seat 1 holds two cards of suit 2 and one of suit 0; seat 2 holds none of suit 2.
		GameTable table = table(new int[][] {{2, 7}, {2, 5, 0, 3, 2, 9}, {0, 3, 1, 4}, {}});
		CardGameScreen screen = new CardGameScreen(null, table);
		Method legal = CardGameScreen.class.getDeclaredMethod("legalIndices", int.class, int.class, Card[].class);
		legal.setAccessible(true);
		Card[] trick = {c(2, 7), null, null, null};
		assertArrayEquals(new int[] {0, 2}, (int[]) legal.invoke(screen, 1, 0, trick));
		assertArrayEquals("void in the led suit", new int[] {0, 1}, (int[]) legal.invoke(screen, 2, 0, trick));
		assertArrayEquals("the leader", new int[] {0}, (int[]) legal.invoke(screen, 0, 0, new Card[4]));
	}

	/**
	 * A value only becomes the high bid when strictly higher, so 0 acts as a pass.
	 */
	static void bid(GameTable table, int value)
	{
		table.players[table.turn].bid = value;
		if (value > table.bid)
		{
			table.bid = value;
			table.bidder = table.turn;
		}
		table.advanceTurn();
	}

	@Test
	public void bidding()
	{
		GameTable table = table(null);
		table.turn = 0;
		table.startBidding();
		for (int i = 0; i < 4; i++)
			bid(table, 0);
		assertEquals("all passed: deal again", 6, table.state);
		assertEquals(2, table.turn);

		table.turn = 0;
		table.startBidding();
		bid(table, 0);
		bid(table, GameTable.cardIndex(8, 2));
		bid(table, 0);
		bid(table, 0);
		// The turn passes over seat 0, which already passed, back to the high bidder.
		assertEquals(1, table.turn);
		bid(table, 0);
		assertEquals("the last bidder names trump", 12, table.state);
		assertEquals(1, table.turn);
		assertEquals(8, table.contract);

		for (int rank = 7; rank <= 13; rank++)
			for (int suit = 0; suit <= 4; suit++)
			{
				assertEquals(rank, GameTable.rankOf(GameTable.cardIndex(rank, suit)));
				assertEquals(suit, GameTable.suitOf(GameTable.cardIndex(rank, suit)));
			}
		// Rank 6 maps to 0, the pass value.
		assertEquals(0, GameTable.cardIndex(6, 0));
		assertTrue("clubs below no trump", GameTable.cardIndex(9, 2) < GameTable.cardIndex(9, 4));
	}

	static Vector cards(int... ranks)
	{
		Vector v = new Vector();
		for (int i = 0; i < ranks.length; i++)
			v.addElement(c(0, ranks[i]));
		return v;
	}

	static Vector[] shape(int... sizes)
	{
		Vector[] groups = new Vector[sizes.length];
		for (int i = 0; i < sizes.length; i++)
			groups[i] = cards(new int[sizes[i]]);
		return groups;
	}

	@Test
	public void computerBid()
	{
		// Built with no display or table, since only its hand-scoring methods are called.
		CardGameScreen ai = new CardGameScreen(null, null);
		assertEquals(1, ai.evaluateShape(shape(4, 3, 3, 3)));
		assertEquals(2, ai.evaluateShape(shape(7, 2, 2, 2)));
		assertEquals("the last matching suit decides", 0, ai.evaluateShape(shape(7, 1, 3, 2)));

		assertEquals(45, ai.countPoints(cards(8, 12, 7, 0)));
		assertEquals(30, ai.lengthBonus(cards()));
		assertEquals(20, ai.lengthBonus(cards(5)));
		assertEquals(10, ai.lengthBonus(cards(5, 6)));
		// The bonus does not fall steadily with length: five cards earn nothing, six earn 50.
		assertEquals(0, ai.lengthBonus(cards(3, 4, 5, 6, 7)));
		assertEquals(50, ai.lengthBonus(cards(2, 3, 4, 5, 6, 7)));

		int[] points = {50, 0, 0, 0};
		Vector[] groups = shape(5, 3, 3, 2);
		assertEquals(GameTable.cardIndex(9, 0), ai.pickBid(0, 205, points, (byte) 0, groups));
		assertEquals("the upper bound is in the band", GameTable.cardIndex(7, 0), ai.pickBid(0, 160, points, (byte) 0, groups));
		assertEquals(GameTable.cardIndex(8, 4), ai.pickBid(0, 200, points, (byte) 1, groups));
		assertEquals("below every band: pass", 0, ai.pickBid(0, 100, points, (byte) 1, groups));
		assertEquals("the longest suit", GameTable.cardIndex(8, 1), ai.pickBid(0, 0, points, (byte) 2, shape(3, 8, 1, 1)));
		// With every suit at 40 points the bid goes to suit 4, no trump.
		assertEquals("no suit over 40 points: no trump", GameTable.cardIndex(9, 4), ai.pickBid(0, 205, new int[] {40, 40, 40, 40}, (byte) 0, groups));
	}

	@Test
	public void deckAndCardCodesRoundTrip()
	{
		String text = Deck.create().toText();
		assertEquals(52, text.length());
		for (int i = 0; i < 52; i++)
			assertEquals("each card once", i, text.indexOf(text.charAt(i)));
		assertEquals(text, Deck.parse(text).toText());
		// Text one card short is rejected with null.
		assertNull(Deck.parse(text.substring(1)));
		assertEquals(0x20, new Card('A').getCode());
		assertTrue(new Card('0').isHidden());
		assertEquals('0', new Card('0').toChar());
	}

	@Test
	public void timeFormat()
	{
		// 3725000 ms is 1 h 2 min 5 s; the second flag drops the seconds.
		assertEquals("1:02:05", GameCanvas.formatTime(3725000, true, false));
		assertEquals("1:02", GameCanvas.formatTime(3725000, false, false));
		// 90005000 ms is 25 h 0 min 5 s, shown as 1 when the third flag is set.
		assertEquals("1:00:05", GameCanvas.formatTime(90005000, true, true));
	}
}
