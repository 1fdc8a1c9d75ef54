/*
 * Holds the game's screen texts as public fields of one shared instance, and lays out longer texts
 * for small screens. getLines maps a key to fixed help paragraphs or About lines. wrapText breaks
 * one paragraph into lines that fit a pixel width in a given Font. It appends them to a Vector the
 * caller may pass back in, so several paragraphs collect in one list. The fields are plain mutable
 * Strings, so a change made through getInstance is seen by every later reader.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The texts of every screen. getLines gives the paragraphs of the help pages and the lines of the
 * About screen.
 */
public final class Strings
{
	/**
	 * Null until the first getInstance call; from then on every caller shares this one object.
	 */
	private static Strings instance = null;

	public String title = "Trick-taking card game";

	// Menu pages
	public String pageLabel0 = "Play";
	public String pageLabel1 = "Options";
	public String pageLabel2 = "Stats";
	public String pageLabel3 = "Help";
	public String pageLabel4 = "About";
	public String pageLabel5 = "Menu";
	public String pageLabel6 = "Quick game (31)";
	public String pageLabel7 = "Long game (51)";
	public String pageLabel8 = "Tournament";
	public String pageLabel9 = "Online";
	public String pageLabel10 = "Profile";
	public String pageLabel14 = "Levels";
	public String pageLabel19 = "Create table";
	public String pageLabel24 = "Create";
	public String seatLabel = "Pick a free seat";

	// Options
	public String playerNameLabel = "Your name";
	public String playerTagLabel = "Your tag";
	public String tableNameLabel = "Table name";
	public String limitLabel = "Play to";
	public String limit31Option = "31 points";
	public String limit51Option = "51 points";
	public String rightLevelLabel = "Right";
	public String partnerLevelLabel = "Partner";
	public String leftLevelLabel = "Left";
	public String optionLow = "Easy";
	public String optionMid = "Medium";
	public String optionHigh = "Hard";
	public String soundLabel = "Sound";
	public String serverStatusLabel = "Server status";
	public String optionOn = "On";
	public String optionOff = "Off";

	// Help topics
	public String helpGeneralTitle = "The game";
	public String helpDealingTitle = "Dealing";
	public String helpBiddingTitle = "Bidding";
	public String helpPlayingTitle = "Playing";
	public String helpScoringTitle = "Scoring";
	public String helpTypesTitle = "Game types";
	public String helpOnlineTitle = "Online";
	public String helpControlsTitle = "Keys";
	public String helpGetGameTitle = "Get the game";

	// Dialogs
	public String backMessage = "Quit the game?";
	public String leavePrompt = "Leave this game?";
	public String resetPrompt = "Reset these stats to zero?";
	public String errorTitle = "Error";
	public String retryMessage = "No connection to the server. Try again later.";
	public String refusedMessage = "The server could not do that.";
	public String seatTakenTitle = "Seat taken";
	public String seatTakenMessage = "Someone else took that seat. Pick another one.";
	public String connectionTitle = "Connection";
	public String connectionLostText = "The connection to the server was lost.";
	public String refusedText = "The server could not do that.";
	public String tableClosedTitle = "Table closed";
	public String tableClosedText = "This table is no longer open.";

	// The table
	public String playerName1 = "Right";
	public String playerName2 = "Partner";
	public String playerName3 = "Left";
	public String rivalName0 = "Rookie";
	public String rivalName1 = "Regular";
	public String rivalName2 = "Champion";
	public String botName0 = "Bot right";
	public String botName1 = "Bot partner";
	public String botName2 = "Bot left";
	public String levelTitle = "Level";
	public String levelLabel = "Level";
	/**
	 * Match the two game limits, 31 and 51, that the quick and long games use.
	 */
	public String limit31Subtitle = "Play to 31 points";
	public String limit51Subtitle = "Play to 51 points";
	public String passText = "Pass";
	public String tricksLabel = "tricks";
	/**
	 * Indexed 0 to 4 in the order the Bidding help ranks bids of the same trick count, clubs
	 * lowest and no trump highest.
	 */
	public String suitName0 = "Clubs";
	public String suitName1 = "Diamonds";
	public String suitName2 = "Hearts";
	public String suitName3 = "Spades";
	public String suitName4 = "No trump";
	public String winCaption = "You win!";
	public String loseCaption = "You lose";
	public String hostStatusText = "FIRE starts the game";
	public String waitingStatusText = "Waiting for players";
	public String syncStatusText = "Waiting for a move";
	public String sendingStatusText = "Sending your move";

	// Stats
	public String statsTitle = "Stats";
	/**
	 * Same order as the stats categories; the tests expect category 1 to read Long, both after one
	 * RIGHT on the Stats screen and after a finished long game.
	 */
	public String category0Name = "Quick";
	public String category1Name = "Long";
	public String category2Name = "Tournament";
	public String category3Name = "Online";
	public String rowLabel0 = "Completed";
	public String rowLabel1 = "Won";
	public String rowLabel2 = "Lost";
	public String rowLabel3 = "Time";

	/**
	 * Builds the instance on the first call only and returns that same object on every later call.
	 */
	public static final Strings getInstance()
	{
		if (instance == null)
			instance = new Strings();

		return instance;
	}

	/**
	 * Returns a new array on each call, chosen by exact, case-sensitive key. Help entries are
	 * whole paragraphs, wider than a screen line, so they need wrapping before display. A null key
	 * throws NullPointerException from key.equals.
	 */
	public final String[] getLines(String key)
	{
		if (key.equals("HLP_GENERAL"))
			return new String[] {
				"Four players in two teams: you and your partner, who sits across the table, against the players on your left and right.",
				"Each round all cards are dealt, the players bid for the number of tricks their team will take, the highest bidder names the trump, and thirteen tricks are played.",
				"The scores change with the tricks taken. The first team to reach the game's limit wins." };
		if (key.equals("HLP_DEALING"))
			return new String[] {
				"The 52 cards are dealt, thirteen to each player. Your hand is sorted and shown at the bottom.",
				"The dealer bids first. Each new round is dealt by the next player. When all players pass, the cards are dealt again." };
		if (key.equals("HLP_BIDDING"))
			return new String[] {
				"A bid is the number of tricks, 7 to 13, that the bidder's team promises to take. Each bid must be higher than the last one; you may also pass.",
				"For the same number of tricks, a bid in clubs is lowest, then diamonds, hearts, spades and no trump.",
				"Bidding goes round the table. Players who passed drop out when it comes round, until one bid is left.",
				"Choose your bid or Pass with UP and DOWN and press FIRE. The highest bidder then names the trump suit or no trump the same way." };
		if (key.equals("HLP_PLAYING"))
			return new String[] {
				"The highest bidder leads the first trick. Each player plays one card in turn, and must follow the suit led when able; otherwise any card may be played.",
				"The highest card of the suit led wins the trick, unless trumps were played: then the highest trump wins. The winner leads the next trick.",
				"Choose your card with LEFT and RIGHT and play it with FIRE." };
		if (key.equals("HLP_SCORING"))
			return new String[] {
				"After thirteen tricks the bidding team scores the tricks it took if it made its bid.",
				"If it took fewer, it loses the number it bid, and the other team scores the tricks it took.",
				"Taking all 13 tricks without bidding 13 scores 16. A bid of 13 scores 26 when made; when it fails, the bidding team loses 16 and the other team scores 26." };
		if (key.equals("HLP_TYPES"))
			return new String[] {
				"Quick game: the first team to 31 points wins. Long game: the first team to 51 points wins.",
				"Tournament: 21 levels against ever stronger rivals. A won level leads to the next one, a lost level is played again. Winning the 21st completes the tournament.",
				"Options, Levels sets how well the three computer players play." };
		if (key.equals("HLP_ONLINE"))
			return new String[] {
				"Online lists the open tables of the game server. Pick a table, then a free seat, to join it.",
				"Create table: type a name with the number keys, choose 31 or 51 points, then Create. You take the first seat and start the game with FIRE; the computer plays the empty seats.",
				"With Options, Server status on, quick and long games show the server's status beside the clock." };
		if (key.equals("HLP_CONTROLS"))
			return new String[] {
				"UP and DOWN move through menus and bids. LEFT and RIGHT change options and choose cards. FIRE or the left soft key selects.",
				"The right soft key goes back; in a game it asks whether to leave. The # key turns the sound on or off.",
				"To type, press a number key again and again to step through its letters. The left soft key ends typing, the right soft key deletes." };
		if (key.equals("HLP_GETGAME"))
			return new String[] {
				"The game runs on phones with MIDP 2.0. Copy its JAD and JAR files to your phone to install it, and share them with your friends to play online together." };
		// Already split into short lines by hand, unlike the help paragraphs above.
		if (key.equals("TXT_ABOUT1"))
			return new String[] { "A card game for", "four players", "in two teams." };
		if (key.equals("TXT_ABOUT2"))
			return new String[] { "Bid, name the trump", "and take", "your tricks." };

		// Reached for any unknown key, so callers must check for null before using the result.
		return null;
	}

	/**
	 * Appends text to lines, broken between words into lines no wider than width. A word wider
	 * than width is broken between characters.
	 */
	public final Vector wrapText(Vector lines, String text, int width, Font font)
	{
		// A null list starts a fresh Vector; a given one keeps its contents and gets the new lines
		// appended after them.
		if (lines == null)
			lines = new Vector();

		// line collects the words of the line being built; start is the index where the next word
		// begins.
		String line = "";
		int start = 0;

		// Each pass takes one word, the text up to the next space or the end. start then jumps one
		// past that space, so once the last word is taken start exceeds the length and the loop
		// ends.
		while (start < text.length())
		{
			int end = text.indexOf(' ', start);
			if (end < 0)
				end = text.length();

			String word = text.substring(start, end);
			start = end + 1;

			// Two spaces in a row, or a leading space, yield an empty word, which is skipped so no
			// empty line or doubled space appears.
			if (word.length() == 0)
				continue;

			String joined = (line.length() == 0) ? word : line + " " + word;
			// The whole joined string is measured, so the space counts too. Example at 6 pixels
			// per character and width 60: "Bid, name" (54 px) fits, but "Bid, name the" (78 px)
			// does not, so "Bid, name" is emitted and "the" starts the next line.
			if (font.stringWidth(joined) <= width)
			{
				line = joined;
				continue;
			}

			// The full line goes out only if it holds something, which avoids an empty first line
			// when the very first word is already too wide.
			if (line.length() > 0)
				lines.addElement(line);

			// A word still too wide on its own is cut into pieces. A one-character word is never
			// cut, so a single glyph wider than width is kept whole.
			while (word.length() > 1 && font.stringWidth(word) > width)
			{
				// The cut starts one short of the whole word, so each pass moves at least one
				// character into the rest and the loop ends. It then shrinks until the head fits
				// or is one character. At 6 px per character and width 60, a 56-character word
				// gives five 10-character pieces and leaves 6 characters.
				int cut = word.length() - 1;
				while (cut > 1 && font.stringWidth(word.substring(0, cut)) > width)
					cut--;

				lines.addElement(word.substring(0, cut));
				word = word.substring(cut);
			}
			// The remainder, which fits, becomes the start of the new line so the next word can
			// still join it.
			line = word;
		}

		// The last line is only added here, after the loop; empty or all-space text adds nothing.
		if (line.length() > 0)
			lines.addElement(line);

		// The same Vector that was passed in, or the new one, so a caller can pass it to the next
		// call.
		return lines;
	}
}
