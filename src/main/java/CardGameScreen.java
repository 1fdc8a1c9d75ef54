/*
 * Runs the card-table screen of the game. init loads the card images and sprites into the shared
 * static Assets fields while advancing a progress transition, then seats the players for view.mode
 * and starts or opens the table; release stops the session and drops those references again.
 * update drives every seat whose turn is not 0 (automatic bidding, trump and card play), and
 * handleKey turns key presses into moves for turn 0. paint draws the table, the seats and the
 * network status. The automatic moves use splitBySuit, countPoints, lengthBonus, evaluateShape and
 * pickBid to bid, and legalIndices, countOutcomes and bestCardIndex to pick a card, all reading
 * and writing the shared table.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.Assets;
import game.FrameSprite;
import game.SaveData;
import game.UiCanvas;

public final class CardGameScreen extends Screen {
	private GameCanvas view = null;
	/**
	 * Returned by getDelay; it is public, so other code can change the frame pace at run time.
	 */
	public long frameDelay = 60L;
	
	public GameTable table;
	
	/**
	 * Indexed as [level][band][low, high], used by pickBid when evaluateShape gives 0. A total
	 * falls in a band when low < total <= high. Bands 0 to 6 give ranks 7 to 13. For example,
	 * level 0 with a total of 170 hits band 1, (160, 200], so the rank is 8. Band 7, (50, 100],
	 * gives rank 9 only when some suit holds more than 7 cards.
	 */
	static int[][][] playRanges = {{{110, 160}, {160, 200}, {200, 220}, {220, 260}, {260, 310}, {310, 350}, {350, 400},
			{50, 100}}, {{120, 170}, {170, 210}, {210, 230}, {230, 260}, {260, 320}, {320, 350}, {350, 400}, {50, 100}},
			{{130, 180}, {180, 220}, {220, 240}, {240, 270}, {270, 330}, {330, 360}, {360, 400}, {50, 100}}};
	/**
	 * Used by pickBid when evaluateShape gives 1. All three level rows hold the same bands, and
	 * bands 0 to 6 give ranks 7 to 13. A total of 120 or less, or above 400, matches no band and
	 * leaves the rank at 0. Both tables are indexed by the seat's level, so that level must be 0,
	 * 1 or 2.
	 */
	static int[][][] bidRanges = {{{120, 180}, {180, 210}, {210, 240}, {240, 270}, {270, 330}, {330, 360}, {360, 400}},
			{{120, 180}, {180, 210}, {210, 240}, {240, 270}, {270, 330}, {330, 360}, {360, 400}},
			{{120, 180}, {180, 210}, {210, 240}, {240, 270}, {270, 330}, {330, 360}, {360, 400}}};
	
	public CardGameScreen(GameCanvas view, GameTable table) {
		this.view = view;
		this.table = table;
	}
	
	/**
	 * Every load step is followed by stepTransition, so the progress bar that paint draws while
	 * transitionActive is set keeps moving during the slow image loads. The images must be in
	 * Assets before the mode switch seats the players and starts the game, which then draws with
	 * them.
	 */
	final void init() {
		this.startTransition(100, 10);
		Image tile_sprite = null;
		Image wheel_sprite = null;
		Image border_sprite = null;
		Assets.reset();
		// Off-screen buffer of 176 by 208 pixels, the same size that paint uses for its centered
		// status text (x 88) and bottom edge (y 208).
		Assets.buffer = Image.createImage(176, 208);
		Assets.bufferGraphics = Assets.buffer.getGraphics();
		this.stepTransition();
		Assets.cardImage = Assets.loadImage((byte) 15);
		this.stepTransition();
		Assets.frameImage = Assets.loadImage((byte) 9);
		this.stepTransition();
		Assets.normalBackground = Assets.loadImage((byte) 10);
		this.stepTransition();
		Assets.leaderBackground = Assets.loadImage((byte) 11);
		this.stepTransition();
		tile_sprite = Assets.loadImage((byte) 12);
		// The tile image is cut into 4 frames side by side, so a 200-pixel-wide sheet gives
		// 50-pixel frames. The frame size is cached in tileWidth and tileHeight.
		Assets.tileSprite = new FrameSprite(tile_sprite, tile_sprite.getWidth() / 4, tile_sprite.getHeight());
		Assets.tileWidth = Assets.tileSprite.getWidth();
		Assets.tileHeight = Assets.tileSprite.getHeight();
		this.stepTransition();
		wheel_sprite = Assets.loadImage((byte) 13);
		// The wheel image holds 4 frames stacked vertically, so each frame keeps the full width
		// and a quarter of the height.
		Assets.wheelSprite = new FrameSprite(wheel_sprite, wheel_sprite.getWidth(), wheel_sprite.getHeight() / 4);
		Assets.wheelWidth = Assets.wheelSprite.getWidth();
		Assets.wheelHeight = Assets.wheelSprite.getHeight();
		this.stepTransition();
		border_sprite = Assets.loadImage((byte) 14);
		// The border image is a grid of 2 columns by 13 rows. Its frame order comes from
		// Assets.rankSequence and not from the natural frame order.
		Assets.borderSprite = new FrameSprite(border_sprite, border_sprite.getWidth() / 2, border_sprite.getHeight() / 13);
		Assets.borderSprite.setFrameSequence(Assets.rankSequence);
		Assets.borderWidth = Assets.borderSprite.getWidth();
		Assets.borderHeight = Assets.borderSprite.getHeight();
		this.stepTransition();
		// Modes 0 and 1 run the same steps. Seats 1 to 3 take their names and levels from the
		// stored settings, and beginGame gets the seat index of nextRandom() & 3, one of 0 to 3,
		// as its starting seat.
		switch (this.view.mode) {
			case 0: {
				this.table.setPlayer(new Seat(Strings.getInstance().playerName1, 0x1, SaveData.getInstance().rightLevel, 0x1, ""), 0x1);
				this.table.setPlayer(new Seat(Strings.getInstance().playerName2, 0x2, SaveData.getInstance().partnerLevel, 0x2, ""), 0x2);
				this.table.setPlayer(new Seat(Strings.getInstance().playerName3, 0x3, SaveData.getInstance().leftLevel, 0x3, ""), 0x3);
				this.table.setSeatOffset(0x0);
				this.table.beginGame(this.table.seatIndexOf(this.view.nextRandom() & 0x3));
				break;
			}
			case 1: {
				this.table.setPlayer(new Seat(Strings.getInstance().playerName1, 0x1, SaveData.getInstance().rightLevel, 0x1, ""), 0x1);
				this.table.setPlayer(new Seat(Strings.getInstance().playerName2, 0x2, SaveData.getInstance().partnerLevel, 0x2, ""), 0x2);
				this.table.setPlayer(new Seat(Strings.getInstance().playerName3, 0x3, SaveData.getInstance().leftLevel, 0x3, ""), 0x3);
				this.table.setSeatOffset(0x0);
				this.table.beginGame(this.table.seatIndexOf(this.view.nextRandom() & 0x3));
				break;
			}
			case 2: {
				final String[] names = new String[] { Strings.getInstance().rivalName0, Strings.getInstance().rivalName1, Strings.getInstance().rivalName2 };
				// In mode 2, levelTable row tournamentLevel chooses the rival names and levels. Seat
				// numbers rotate with tournamentLevel modulo iconFrames.length.
				this.table.setPlayer(new Seat(names[GameCanvas.levelTable[SaveData.getInstance().tournamentLevel][1]],
					(SaveData.getInstance().tournamentLevel + 0x1) % GameCanvas.iconFrames.length,
					GameCanvas.levelTable[SaveData.getInstance().tournamentLevel][1], 0x1, ""),
					0x1);
				this.table.setPlayer(new Seat(names[GameCanvas.levelTable[SaveData.getInstance().tournamentLevel][2]],
					(SaveData.getInstance().tournamentLevel + 0x2) % GameCanvas.iconFrames.length,
					GameCanvas.levelTable[SaveData.getInstance().tournamentLevel][2], 0x2, ""),
					0x2);
				this.table.setPlayer(new Seat(names[GameCanvas.levelTable[SaveData.getInstance().tournamentLevel][3]],
					(SaveData.getInstance().tournamentLevel + 0x3) % GameCanvas.iconFrames.length,
					GameCanvas.levelTable[SaveData.getInstance().tournamentLevel][3], 0x3, ""),
					0x3);
				// A limit of 0x1F (31) selects the 31-point subtitle.
				this.table.subtitle = this.table.limit == 0x1F ? Strings.getInstance().limit31Subtitle : Strings.getInstance().limit51Subtitle;
				this.table.setSeatOffset(0x0);
				this.table.beginGame(this.table.seatIndexOf(this.view.nextRandom() & 0x3));
				break;
			}
			case 0x3:
				this.table.subtitle = this.table.limit == 0x1F ? Strings.getInstance().limit31Subtitle : Strings.getInstance().limit51Subtitle;
				// Mode 3 seats nobody here and opens the table from seat index 0 rather than
				// beginning the game.
				this.table.openTable(this.table.seatIndexOf(0x0));
				break;
		}
		this.stepTransition();
		// A Tracker session is started only for games that are not networked and only when
		// serverStatusOn is set. release stops it before the table is dropped.
		if (!this.table.networked && SaveData.getInstance().serverStatusOn) {
			this.table.session = new Tracker(this.table);
			this.table.session.start();
		}
		this.stepTransition();
		this.endTransition();
	}
	
	/**
	 * Must come after the last update or paint call, because it sets table to null and both of
	 * those dereference it. The session is stopped first, while table still refers to it.
	 */
	final void release() {
		if (this.table.session != null) {
			this.table.session.stop();
			this.table.session = null;
		}
		this.table = null;
		this.view.roundInfo = null;
		Assets.reset();
		Assets.buffer = null;
		Assets.bufferGraphics = null;
		Assets.cardImage = null;
		Assets.frameImage = null;
		Assets.normalBackground = null;
		Assets.leaderBackground = null;
		Assets.tileSprite = null;
		Assets.wheelSprite = null;
		Assets.borderSprite = null;
	}
	
	/**
	 * Acts only on seats other than turn 0 and only while the table is not busy. State 7 bids, 12
	 * sets trump and 14 plays a card. When networked, nothing happens until the session has no
	 * pending work. A seat with level -1 is then only polled for its move, and any other seat
	 * moves here and reports the move. updateFrame and the seat ticks run on every call, whatever
	 * the turn.
	 */
	public final synchronized void update() {
		if (this.table.turn != 0x0 && !this.table.isBusy())
			switch (this.table.state) {
				// Bidding state: makeBid picks the bid from the seat's level and moves the table
				// to state 9.
				case 7:
					if (!this.table.networked) {
						this.makeBid(this.table.turn, this.table.players[this.table.seatOrder[this.table.turn]].level);
					} else if (!this.table.session.hasWork()) {
						if (this.table.players[this.table.seatOrder[this.table.turn]].level != -0x1)
							this.makeBid(this.table.turn, this.table.players[this.table.seatOrder[this.table.turn]].level);
						else
							this.table.session.reportPoll(this.table.tableId, this.table.seatOffset);
					}
					break;
				// Trump state: the winning bid is reported as command 4 before setTrump, so it is
				// sent while the table still shows this seat's turn.
				case 12:
					if (!this.table.networked) {
						this.table.setTrump();
					} else if (!this.table.session.hasWork()) {
						if (this.table.players[this.table.seatOrder[this.table.turn]].level != -0x1) {
							this.table.session.reportCommand(this.table.tableId, this.table.seatOrder[this.table.turn], 0x4,
								Integer.toString(this.table.players[this.table.seatOrder[this.table.turn]].bid));
							this.table.setTrump();
						} else
							this.table.session.reportPoll(this.table.tableId, this.table.seatOffset);
					}
					break;
				// Play state: applyChosenCard stores the chosen hand index in selected, and
				// playCardAt plays that index.
				case 14:
					if (!this.table.networked) {
						Seat current_player = this.table.players[this.table.seatOrder[this.table.turn]];
						this.applyChosenCard();
						this.table.playCardAt(current_player.selected);
					} else if (!this.table.session.hasWork()) {
						Seat current_player = this.table.players[this.table.seatOrder[this.table.turn]];
						if (this.table.players[this.table.seatOrder[this.table.turn]].level != -0x1) {
							this.applyChosenCard();
							// The index is reported as command 3 before playCardAt, so the value
							// sent is the card's position in the hand before it is removed.
							this.table.session.reportCommand(this.table.tableId, this.table.seatOrder[this.table.turn], 0x3,
								Integer.toString(current_player.selected));
							this.table.playCardAt(current_player.selected);
						} else
							this.table.session.reportPoll(this.table.tableId, this.table.seatOffset);
					}
					break;
			}
		// Advances table animation and each seated player every frame, including frames where turn
		// 0 is waiting for a key.
		this.table.updateFrame();
		for (int i = 0; i < 0x4; i++)
			if (this.table.players[this.table.seatOrder[i]] != null)
				this.table.players[this.table.seatOrder[i]].tick();
	}
	
	// frame counter; the network status text is shown for 10 of every 16 frames
	int blinkCounter = 0x0;
	
	/**
	 * While the load transition is running, only the progress bar is drawn and the table is not
	 * touched.
	 */
	public final synchronized void paint(Graphics g) {
		if (this.transitionActive) {
			UiCanvas.drawProgressBar(g, this.transitionProgress);
			return;
		}
		this.table.paint(g);
		for (int i = 0; i < 0x4; i++)
			if (this.table.players[this.table.seatOrder[i]] != null)
				this.table.players[this.table.seatOrder[i]].paint(g, this.table.state);
		// Addition binds tighter than &, so the counter wraps from 15 to (15 + 1) & 15 = 0.
		this.blinkCounter = this.blinkCounter + 0x1 & 0xF;
		if (this.table.networked && this.blinkCounter < 0xA)
			switch (this.table.session.requestType) {
				case 0x3:
					g.setFont(UiCanvas.smallFontAlt);
					g.setColor(0xDCE483);
					if (this.table.seatOffset == 0x0)
						g.drawString(Strings.getInstance().hostStatusText, 88, 0xD0, Graphics.BOTTOM | Graphics.HCENTER);
					else
						g.drawString(Strings.getInstance().waitingStatusText, 88, 0xD0, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 0x5:
					g.setFont(UiCanvas.smallFontAlt);
					g.setColor(0xDCE483);
					g.drawString(Strings.getInstance().waitingStatusText, 88, 0xD0, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 0x7:
					g.setFont(UiCanvas.smallFontAlt);
					g.setColor(0xDCE483);
					g.drawString(Strings.getInstance().syncStatusText, 88, 0xD0, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 0x8:
					g.setFont(UiCanvas.smallFontAlt);
					g.setColor(0xDCE483);
					g.drawString(Strings.getInstance().sendingStatusText, 88, 0xD0, Graphics.BOTTOM | Graphics.HCENTER);
					break;
			}
		// The arrow frame sits in the bottom-right corner, one pixel in from x 176 and y 208.
		GameCanvas.arrowSprite.drawFrame(g, 175 - GameCanvas.arrowSprite.getWidth(), 0xCF - GameCanvas.arrowSprite.getHeight(),
			0);
	}
	
	/**
	 * Raw code -7 opens the leave prompt, but only when the view is in state 0. Raw code -6 is
	 * remapped to the FIRE key code, so the getGameAction checks below treat it as FIRE. Game keys
	 * count only when turn is 0 and the table is not busy.
	 */
	final synchronized void handleKey(int key) {
		if (key == -7) {
			if (this.view.getState() == 0x0) {
				this.view.setPage((byte) 3, "", Strings.getInstance().leavePrompt);
				return;
			}
			return;
		} else if (key == Canvas.KEY_POUND) {
			// The '#' key toggles sound in any state.
			SaveData.soundOn = !SaveData.soundOn;
			return;
		} else if (key == -6)
			key = this.view.getKeyCode(Canvas.FIRE);
		if (this.table.turn == 0x0 && !this.table.isBusy())
			switch (this.table.state) {
				// Only the seat with offset 0, the host, can start play from state 0, by moving
				// the table to state 1.
				case 0:
					if (this.table.seatOffset == 0x0)
						if (this.view.getGameAction(key) == Canvas.FIRE ||
							key == -6) {
							this.table.state = 1;
							return;
						}
					break;
				// States 1 and 4 ignore every key.
				case 1:
				case 4:
					return;
				// Trump choice: UP and DOWN cycle the bid's suit through the five values 0 to 4
				// and keep its rank. Adding 4 modulo 5 steps back by one, so DOWN from suit 0
				// gives suit 4. FIRE makes this seat's bid the table bid with this seat as bidder,
				// reports it as command 4 and calls setTrump.
				case 11: {
					Seat current_player = this.table.players[this.table.seatOrder[this.table.turn]];
					switch (this.view.getGameAction(key)) {
						case Canvas.UP:
							current_player.bid = GameTable.cardIndex(GameTable.rankOf(current_player.bid), (GameTable
									.suitOf(current_player.bid) + 0x1) %
								0x5);
							break;
						case Canvas.DOWN:
							current_player.bid = GameTable.cardIndex(GameTable.rankOf(current_player.bid), (GameTable
									.suitOf(current_player.bid) + 0x4) %
								0x5);
							break;
						case Canvas.FIRE:
							this.table.bid = current_player.bid;
							this.table.bidder = this.table.turn;
							if (this.table.networked)
								this.table.session.reportCommand(this.table.tableId, this.table.seatOrder[this.table.turn], 0x4,
									Integer.toString(this.table.players[this.table.seatOrder[this.table.turn]].bid));
							this.table.setTrump();
							break;
					}
					break;
				}
				case 3:
					// The && binds tighter than ||, so the test reads (not networked and FIRE) or
					// key == -6.
					if (!this.table.networked && this.view.getGameAction(key) == Canvas.FIRE || key == -6)
						this.table.startDeal();
					
					break;
				// Bidding: UP and DOWN set this seat's bid in suit 4, and FIRE commits it. The
				// table bid changes only when this seat's bid is strictly higher, so a pass (0)
				// never replaces it. The bid is then reported as command 2, and state 9 moves play
				// on.
				case 8: {
					Seat current_player = this.table.players[this.table.seatOrder[this.table.turn]];
					switch (this.view.getGameAction(key)) {
						case Canvas.UP:
							// Bid 0 means pass. UP raises the rank in suit 4, starting one above
							// the bid and never past the rank of 0x23.
							if (current_player.bid == 0x0 && GameTable.rankOf(this.table.bid) < GameTable.rankOf(0x23)) {
								current_player.bid = GameTable.cardIndex(GameTable.rankOf(this.table.bid) + 0x1, 0x4);
								break;
							} else if (GameTable.rankOf(current_player.bid) < GameTable.rankOf(0x23) && GameTable
								.rankOf(this.table.bid) <
								GameTable.rankOf(0x23)) {
								current_player.bid = GameTable.cardIndex(GameTable.rankOf(current_player.bid) +
									0x1, 0x4);
								break;
							} else
								break;
						case Canvas.DOWN:
							// DOWN cannot go to the table bid's rank or below it, and falls back
							// to a pass. For example, with the table bid at rank 8, rank 10 steps
							// down to 9, but rank 9 turns into 0.
							if (GameTable.rankOf(current_player.bid) > GameTable.rankOf(this.table.bid) + 0x1)
								current_player.bid = GameTable.cardIndex(GameTable.rankOf(current_player.bid) - 0x1,
									0x4);
							else
								current_player.bid = 0x0;
							break;
						case Canvas.FIRE:
							if (current_player.bid > this.table.bid) {
								this.table.bid = current_player.bid;
								this.table.bidder = this.table.turn;
							}
							if (this.table.networked)
								this.table.session.reportCommand(this.table.tableId, this.table.seatOrder[this.table.turn], 0x2,
									Integer.toString(this.table.players[this.table.seatOrder[this.table.turn]].bid));
							this.table.state = 0x9;
							break;
					}
					break;
				}
				// Card choice: LEFT and RIGHT move selected around the hand with wrap-around, so
				// in a 5-card hand LEFT from 0 gives 4. FIRE plays the card only when containsCard
				// accepts it under the follow-suit rule.
				case 13: {
					Seat current_player = this.table.players[this.table.seatOrder[this.table.turn]];
					switch (this.view.getGameAction(key)) {
						case Canvas.LEFT:
							if (current_player.selected > 0x0)
								current_player.selected--;
							else
								current_player.selected = current_player.cards.size() - 0x1;
							break;
						case Canvas.RIGHT:
							if (current_player.selected < current_player.cards.size() - 0x1)
								current_player.selected++;
							else
								current_player.selected = 0x0;
							break;
						case Canvas.FIRE:
							if (this.containsCard(current_player.selected, this.table.turn, this.table.leader, this.table.trick)) {
								if (this.table.networked)
									this.table.session.reportCommand(this.table.tableId, this.table.seatOrder[this.table.turn], 0x3,
										Integer.toString(current_player.selected));
								this.table.playCardAt(current_player.selected);
							}
							
							break;
					}
					break;
				}
				// State 17 ends the game through the view, and state 16 deals the next hand.
				case 17:
					if (this.view.getGameAction(key) == Canvas.FIRE ||
						key == -6) {
						this.view.onGameEnd();
						return;
					}
					break;
				case 16:
					if (this.view.getGameAction(key) == Canvas.FIRE ||
						key == -6) {
						this.table.startDeal();
						return;
					}
			}
	}
	
	final long getDelay() {
		return this.frameDelay;
	}
	
	/**
	 * Bubble-sorts the cards' codes in ascending order and builds a new Vector of new Card objects
	 * from those codes, so the result holds none of the input's Card objects. For example, codes
	 * 30, 5, 12 come back as 5, 12, 30. temp is read before the comparison and is used only when a
	 * swap is made.
	 */
	public static final Vector sortCards(Vector vector) {
		int[] values = new int[vector.size()];
		for (int i = 0; i < vector.size(); i++)
			values[i] = ((Card) vector.elementAt(i)).getCode();
		for (int i = 0; i < values.length - 1; i++) {
			for (int j = 0; j < values.length - i - 1; j++) {
				int temp = values[j];
				if (values[j] > values[j + 1]) {
					values[j] = values[j + 1];
					values[j + 1] = temp;
				}
			}
		}
		Vector sorted_vector = new Vector(vector.size());
		for (int i = 0; i < values.length; i++)
			sorted_vector.addElement(new Card(values[i]));
		return sorted_vector;
	}
	
	/**
	 * Groups the hand of the seat at seat_order into four vectors indexed by getSuit, so every
	 * suit must be 0 to 3. The vectors hold the hand's own Card objects and are trimmed after
	 * filling.
	 */
	final Vector[] splitBySuit(int seat_order) {
		Vector[] group_table = new Vector[0x4];
		for (int i = 0; i < 0x4; i++)
			group_table[i] = new Vector(0xD);
		Vector cards = this.table.players[this.table.seatOrder[seat_order]].cards;
		for (int i = 0; i < cards.size(); i++) {
			Card card = (Card) cards.elementAt(i);
			group_table[card.getSuit()].addElement(card);
		}
		for (int i = 0; i < 0x4; i++)
			group_table[i].trimToSize();
		Runtime.getRuntime().gc();
		return group_table;
	}
	
	/**
	 * Scores high cards by rank: 8 gives 5, 9 gives 10, 10 gives 20, 11 gives 30 and 12 gives 40,
	 * and any other rank gives 0. For example, a rank-12 card and a rank-9 card together give 50.
	 */
	final int countPoints(Vector cards) {
		int total_points = 0;
		if (cards.size() == 0)
			return 0;
		for (int i = 0; i < cards.size(); i++) {
			Card card = (Card) cards.elementAt(i);
			switch (card.getRank()) {
				case 0x8:
					total_points += 0x5;
					break;
				case 0x9:
					total_points += 0xA;
					break;
				case 0xA:
					total_points += 0x14;
					break;
				case 0xB:
					total_points += 0x1E;
					break;
				case 0xC:
					total_points += 0x28;
					break;
			}
		}
		return total_points;
	}
	
	/**
	 * Scores one suit's length. A missing suit gives 30, a single card 20 and two cards 10. Three
	 * to five cards give nothing. Above five, each card ranked above 2 adds 10, so 7 cards with
	 * two of rank 2 or lower give 50.
	 */
	final int lengthBonus(Vector cards) {
		int bonus = 0x0;
		switch (cards.size()) {
			case 0x0:
				bonus += 0x1E;
				break;
			case 0x1:
				bonus += 0x14;
				break;
			case 0x2:
				bonus += 0xA;
				break;
			default:
				if (cards.size() > 0x5) {
					for (int i = 0; i < cards.size(); i++) {
						Card card = (Card) cards.elementAt(i);
						if (card.getRank() > 0x2)
							bonus += 0xA;
					}
				}
				break;
		}
		return bonus;
	}
	
	/**
	 * Starts at 1 and checks the suits in order, and each match overwrites the value, so the last
	 * suit that matches a rule decides. A suit of 7 or more gives 2, and a suit of 5 or 6, or of
	 * exactly 1, gives 0. Lengths 0, 2, 3 and 4 leave the value as it is. For example, sizes 7, 3,
	 * 2, 1 end at 0 because of the last suit, while 2, 3, 1, 7 end at 2.
	 */
	final byte evaluateShape(Vector[] group_table) {
		byte balance = 1;
		for (int i = 0; i < group_table.length; i++)
			if (group_table[i].size() >= 0x7)
				balance = 0x2;
			else if (group_table[i].size() >= 0x5)
				balance = 0x0;
			else if (group_table[i].size() == 0x1)
				balance = 0x0;
		return balance;
	}
	
	/**
	 * Turns the hand score into a bid built by GameTable.cardIndex(rank, suit). A shape of 0 uses
	 * playRanges and may pick a strong suit. A shape of 1 uses bidRanges and stays in suit 4. Any
	 * other shape bids the longest suit, with its length as the rank; ties keep the first suit.
	 * For example, sizes 2, 3, 1, 7 give rank 7 in suit 3.
	 */
	final int pickBid(int level, int total_points, int[] group_points, byte balance, Vector[] group_table) {
		int suit = 0x4;
		int rank = 0x0;
		if (balance == 0) {
			// For example, level 1 with a total of 215 falls in (210, 230], band 2, so the rank is
			// 9.
			if (total_points > playRanges[level][0x0][0x0] && total_points <= playRanges[level][0x0][0x1])
				rank = 0x7;
			else if (total_points > playRanges[level][0x1][0x0] && total_points <= playRanges[level][0x1][0x1])
				rank = 0x8;
			else if (total_points > playRanges[level][0x2][0x0] && total_points <= playRanges[level][0x2][0x1])
				rank = 0x9;
			else if (total_points > playRanges[level][0x3][0x0] && total_points <= playRanges[level][0x3][0x1])
				rank = 0xA;
			else if (total_points > playRanges[level][0x4][0x0] && total_points <= playRanges[level][0x4][0x1])
				rank = 0xB;
			else if (total_points > playRanges[level][0x5][0x0] && total_points <= playRanges[level][0x5][0x1])
				rank = 0xC;
			else if (total_points > playRanges[level][0x6][0x0] && total_points <= playRanges[level][0x6][0x1])
				rank = 0xD;
			else if (total_points > playRanges[level][0x7][0x0] && total_points <= playRanges[level][0x7][0x1]) {
				// The last band needs a suit holding more than 7 cards; without one the rank stays
				// 0.
				int max_group = -0x1;
				for (int k = 0; k < group_table.length; k++)
					if (group_table[k].size() > 0x7)
						max_group = k;
				if (max_group != -0x1)
					rank = 0x9;
			}
			if (rank > 0x0) {
				// The first suit with more than 40 points is taken. A later one replaces it only
				// when it also has more than 40 points and is strictly longer. With no such suit
				// the bid stays in suit 4.
				int max_points = -0x1;
				for (int i = 0; i < group_table.length; i++)
					if (max_points != -0x1) {
						if (group_table[i].size() > group_table[max_points].size() &&
							group_points[i] > 0x28)
							max_points = i;
					} else if (group_points[i] > 0x28)
						max_points = i;
				if (max_points != -0x1)
					suit = max_points;
			} else
				suit = 0x4;
		} else if (balance == 0x1) {
			// Same banding as above, but with bidRanges. A total outside every band leaves the
			// rank at 0.
			if (total_points > bidRanges[level][0x0][0x0] && total_points <= bidRanges[level][0x0][0x1])
				rank = 0x7;
			else if (total_points > bidRanges[level][0x1][0x0] && total_points <= bidRanges[level][0x1][0x1])
				rank = 0x8;
			else if (total_points > bidRanges[level][0x2][0x0] && total_points <= bidRanges[level][0x2][0x1])
				rank = 0x9;
			else if (total_points > bidRanges[level][0x3][0x0] && total_points <= bidRanges[level][0x3][0x1])
				rank = 0xA;
			else if (total_points > bidRanges[level][0x4][0x0] && total_points <= bidRanges[level][0x4][0x1])
				rank = 0xB;
			else if (total_points > bidRanges[level][0x5][0x0] && total_points <= bidRanges[level][0x5][0x1])
				rank = 0xC;
			else if (total_points > bidRanges[level][0x6][0x0] && total_points <= bidRanges[level][0x6][0x1])
				rank = 0xD;
			suit = 0x4;
		} else {
			suit = 0x0;
			for (int i = 0; i < group_table.length; i++)
				if (group_table[i].size() > group_table[suit].size())
					suit = i;
			rank = group_table[suit].size();
		}
		return GameTable.cardIndex(rank, suit);
	}
	
	/**
	 * Splits the hand, adds up the high-card points of each suit and judges the shape. Only levels
	 * 0 and 1 add the length bonus, so level 2 bids from high-card points alone. The seat never
	 * bids the picked rank itself, only one rank above the current table bid in the picked suit.
	 * For example, with the table bid at rank 8 and a pick of rank 10 in suit 2, the bid becomes
	 * cardIndex(9, 2). The seat then animates out, and the table moves to state 9.
	 */
	final void makeBid(int seat_order, int level) {
		Vector[] group_table = this.splitBySuit(seat_order);
		int[] group_points = new int[0x4];
		int total_points = 0;
		int highest_rank;
		int chosen_index;
		byte balance = evaluateShape(group_table);
		for (int x = 0; x < 0x4; x++) {
			group_points[x] = countPoints(group_table[x]);
			total_points += group_points[x];
		}
		switch (level) {
			case 0:
				for (int x = 0; x < 0x4; x++)
					total_points += lengthBonus(group_table[x]);
				break;
			case 0x1:
				for (int x = 0; x < 0x4; x++)
					total_points += lengthBonus(group_table[x]);
				break;
		}
		chosen_index = this.pickBid(level, total_points, group_points, balance, group_table);
		highest_rank = GameTable.rankOf(chosen_index);
		// The table bid's rank is the floor that any new bid must beat.
		int min_rank = GameTable.rankOf(this.table.bid);
		// Pass (bid 0) when nothing was picked, or when this seat or its partner
		// (seat_order + 2 & 3) already holds the bid.
		if (chosen_index == 0x0 || this.table.bidder == seat_order || this.table.bidder == (seat_order + 0x2 &
			0x3)) {
			this.table.players[this.table.seatOrder[seat_order]].bid = 0x0;
		} else if (highest_rank > min_rank) {
			this.table.players[this.table.seatOrder[seat_order]].bid = GameTable.cardIndex(min_rank + 0x1,
				GameTable.suitOf(chosen_index));
			this.table.bid = this.table.players[this.table.seatOrder[seat_order]].bid;
			this.table.bidder = seat_order;
		} else
			this.table.players[this.table.seatOrder[seat_order]].bid = 0x0;
		// The report and the animation use table.turn, not seat_order. update passes table.turn as
		// seat_order, so both name the same seat.
		if (this.table.networked)
			this.table.session.reportCommand(this.table.tableId, this.table.seatOrder[this.table.turn], 0x2,
				Integer.toString(this.table.players[this.table.seatOrder[this.table.turn]].bid));
		this.table.players[this.table.seatOrder[this.table.turn]].refreshActive();
		this.table.players[this.table.seatOrder[this.table.turn]].startAnimation(Seat.STATE_OUT);
		this.table.state = 0x9;
	}
	
	/**
	 * The leader may play any card held. Other seats must hold the index and, with check_suit,
	 * follow the suit of trick[leader_order], which must then be set.
	 */
	public final boolean isCardPlayable(int player_order, int leader_order,
		Card[] trick, int card_index, boolean check_suit) {
		// An index at or past the end of the hand is always rejected, which lets callers probe
		// indices 0 to 12 whatever the hand size. With check_suit false, any held index is
		// accepted for every seat.
		boolean playable = true;
		Seat player = this.table.players[this.table.seatOrder[player_order]];
		if (player_order != leader_order) {
			if (card_index < player.cards.size()) {
				Card card = (Card) player.cards.elementAt(card_index);
				if (check_suit && card.getSuit() != trick[leader_order].getSuit())
					playable = false;
			} else
				playable = false;
		} else if (card_index >= player.cards.size())
			playable = false;
		return playable;
	}
	
	/**
	 * Linear search of the legal positions. handleKey uses it so that FIRE plays a card only when
	 * that card follows the led suit, or when the seat holds none of it.
	 */
	private boolean containsCard(int target_index, int player_order, int leader_order, Card[] trick) {
		int[] valid_indices = this.legalIndices(player_order, leader_order, trick);
		boolean found = false;
		for (int n = 0; n < valid_indices.length; n++)
			if (valid_indices[n] == target_index) {
				found = true;
				break;
			}
		return found;
	}
	
	// indices of cards that follow the led suit; if none do, every card held
	private int[] legalIndices(int player_order, int leader_order, Card[] trick) {
		// Tries indices 0 to 12, first with the suit check and then without it, and keeps their
		// order. An empty hand leaves the list empty and returns null rather than an empty array.
		Vector valid_indices = new Vector(0xD);
		int[] result = null;
		for (int j = 0; j < 0xD; j++)
			if (this.isCardPlayable(player_order, leader_order, trick, j, true))
				valid_indices.addElement(new Integer(j));
		if (valid_indices.size() == 0) {
			for (int j = 0; j < 0xD; j++)
				if (this.isCardPlayable(player_order, leader_order, trick, j, false))
					valid_indices.addElement(new Integer(j));
		}
		valid_indices.trimToSize();
		if (valid_indices.size() > 0) {
			result = new int[valid_indices.size()];
			for (int p = 0; p < valid_indices.size(); p++)
				result[p] = ((Integer) valid_indices.elementAt(p)).intValue();
		}
		return result;
	}
	
	// for each legal card, counts how often each seat wins the trick over all continuations
	private int[][] countOutcomes(int player_order, int leader_order, Card[] trick, int level) {
		int[][] results = null;
		Card[] simulated_trick = new Card[0x4];
		// The trick is copied so that trying each candidate in this seat's slot never changes the
		// caller's array. Every recursion level makes its own copy.
		for (int j = 0; j < 0x4; j++)
			simulated_trick[j] = trick[j];
		int[] card_indices = this.legalIndices(player_order, leader_order, simulated_trick);
		results = new int[card_indices.length][0x4];
		for (int k = 0; k < card_indices.length; k++) {
			int round_winner;
			// Each candidate overwrites this seat's slot in the copy, so the next candidate
			// replaces the previous one.
			simulated_trick[player_order] = (Card) this.table.players[this.table.seatOrder[player_order]].cards.elementAt(card_indices[k]);
			if ((round_winner = this.table.findWinnerChecked(simulated_trick, leader_order)) != Integer.MIN_VALUE) {
				results[k][round_winner]++;
			} else {
				int[][] sub_range = this.countOutcomes(player_order + 0x1 & 0x3, leader_order, simulated_trick, level);
				for (int sub = 0; sub < sub_range.length; sub++) {
					results[k][0] += sub_range[sub][0x0];
					results[k][0x1] += sub_range[sub][0x1];
					results[k][0x2] += sub_range[sub][0x2];
					results[k][0x3] += sub_range[sub][0x3];
				}
			}
		}
		return results;
	}
	
	/**
	 * Returns a position in the legalIndices list, not a hand index. Rules, in order: first, when
	 * the level is not 0 and the other three trick cards are set, a partner who already wins gets a
	 * card that is both lower in rank and wins fewer outcomes. This step starts at 0, so it always
	 * settles the choice. Next comes the card won most often by this seat alone. Then comes a card
	 * won only by the partner. Last comes the lowest card with fewer own wins.
	 */
	private int bestCardIndex(int player_order, int leader_order, Card[] cards) {
		int[][] rate_range = this.countOutcomes(player_order, leader_order, cards,
			this.table.players[this.table.seatOrder[player_order]].level);
		int[] card_indices = this.legalIndices(player_order, leader_order, cards);
		int best_index = -0x1;
		int best_points = -0x1;
		if (this.table.players[this.table.seatOrder[player_order]].level != 0x0 &&
			cards[player_order + 0x1 & 0x3] != null &&
			cards[player_order + 0x2 & 0x3] != null &&
			cards[player_order + 0x3 & 0x3] != null) {
			// The partner is (player_order + 2) & 3.
			int winner = this.table.findWinner(cards, leader_order);
			if (winner == (player_order + 0x2 & 0x3)) {
				best_index = 0x0;
				for (int n = 0; n < rate_range.length; n++)
					if (rate_range[n][player_order] < rate_range[best_index][player_order] &&
						((Card) this.table.players[this.table.seatOrder[player_order]].cards.elementAt(card_indices[n])).getRank() <
								((Card) this.table.players[this.table.seatOrder[player_order]].cards.elementAt(card_indices[best_index])).getRank())
						best_index = n;
			}
		}
		if (best_index == -0x1) {
			// Keeps the card with the most wins for this seat among cards that no other seat ever
			// wins. Ties keep the earlier card.
			for (int i = 0; i < rate_range.length; i++)
				if (rate_range[i][player_order] > 0x0 &&
					rate_range[i][player_order + 0x1 & 0x3] == 0x0 &&
					rate_range[i][player_order + 0x2 & 0x3] == 0x0 &&
					rate_range[i][player_order + 0x3 & 0x3] == 0x0 &&
					rate_range[i][player_order] > best_points) {
					best_index = i;
					best_points = rate_range[i][player_order];
				}
		}
		if (best_index == -0x1) {
			best_points = -0x1;
			// Looks for a card won only by the partner. Such a card has 0 own wins, and 0 > -1
			// holds only for the first match, so the earliest partner-only card is taken.
			for (int i = 0; i < rate_range.length; i++)
				if (rate_range[i][player_order + 0x2 & 0x3] > 0x0 &&
					rate_range[i][player_order + 0x1 & 0x3] == 0x0 &&
					rate_range[i][player_order] == 0x0 &&
					rate_range[i][player_order + 0x3 & 0x3] == 0x0 &&
					rate_range[i][player_order] > best_points) {
					best_index = i;
					best_points = rate_range[i][player_order];
				}
		}
		if (best_index == -0x1) {
			// Fallback: starts at position 0 and moves only to a card that has strictly fewer own
			// wins and also strictly lower rank than the current choice. Otherwise position 0
			// stays.
			best_index = 0x0;
			for (int i = 0; i < rate_range.length; i++)
				if (rate_range[i][player_order] < rate_range[best_index][player_order] &&
					((Card) this.table.players[this.table.seatOrder[player_order]].cards.elementAt(card_indices[i])).getRank() <
							((Card) this.table.players[this.table.seatOrder[player_order]].cards.elementAt(card_indices[best_index])).getRank())
					best_index = i;
		}
		return best_index;
	}
	
	/**
	 * Maps the position returned by bestCardIndex back to a hand index through legalIndices and
	 * stores it in the current seat's selected, which the caller then passes to playCardAt.
	 */
	protected final void applyChosenCard() {
		int card_index;
		// Both calls see the same turn, leader and trick, so card_index lines up with
		// card_indices.
		int[] card_indices = this.legalIndices(this.table.turn, this.table.leader, this.table.trick);
		card_index = this.bestCardIndex(this.table.turn, this.table.leader, this.table.trick);
		Seat computer_player = this.table.players[this.table.seatOrder[this.table.turn]];
		computer_player.selected = card_indices[card_index];
	}
}
