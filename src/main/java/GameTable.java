
/*
 * Runs one card game for four seats as a tick-driven state machine: updateFrame() moves the byte
 * state through waiting, dealing, bidding, trump choice, trick play and score boards, and paint()
 * draws the cached table buffer plus an overlay picked by the same state. Seat positions are
 * relative, with 0 the local player; seatOrder maps them to absolute slots in players, and seats 0
 * and 2 form team 0 against 1 and 3. In a networked game, replies reach onDone(), which feeds
 * handleSessionEvent() and applyMessage(); these call the same startDeal(), playCardAt() and
 * setTrump() steps the state machine uses. Bid codes pack a trick count and a suit into one
 * number, and the phase animations hold progress back through isBusy().
 */
import javax.microedition.lcdui.Graphics;

import game.Assets;
import game.SaveData;
import game.SoundManager;
import game.UiCanvas;

// Card table for four seats that bid for trump and then play thirteen tricks,
// either locally against bots or over the network.
public final class GameTable implements Listener
{
    // Table state that drives updateFrame() and paint().
    public byte state;

    // Running animation: 0 none, 1 deal, 2 card move, 3 score board slide.
    private static final byte PHASE_IDLE = 0;

    /**
     * Any value other than PHASE_IDLE makes isBusy() true, which holds back the timed steps of
     * updateFrame().
     */
    public byte phase = PHASE_IDLE;

    /**
     * Shown under the table by paint() in state 0 and while waiting in state 3.
     */
    public String name = null;

    public String subtitle = null;

    /**
     * Table number sent with every session report.
     */
    public int tableId;

    /**
     * The elapsed game time in the HUD is measured from here.
     */
    public long startTime;

    public long lastTick;

    /**
     * When false, updateFrame() moves on timers alone; when true, most steps also wait until the
     * session has no work.
     */
    public boolean networked;

    /**
     * Created once by openTable() for a networked table; onDone() and handleSessionEvent() read
     * its result, requestType and message.
     */
    public Tracker session = null;

    /**
     * True until the deal starts or the server confirms the start; while true in state 3, paint()
     * shows the table name instead of the table overlay.
     */
    public boolean waiting;

    /**
     * Indexed by absolute seat; relative positions go through seatOrder to reach it.
     */
    public Seat[] players = new Seat[4];

    // Cards on the table in the current trick, by seat.
    public Card[] trick = new Card[4];

    /**
     * Relative seat that led the current trick; findWinner starts from it and paint() draws trick
     * cards in order from it.
     */
    int leader;

    /**
     * Highest bid code so far, 0 when nobody has bid; after the bidding it holds the code that
     * setTrump() decodes.
     */
    int bid = 0;

    /**
     * Relative seat that dealt and opened the bidding; the next round is dealt by the seat after
     * it, a redeal by the seat two after it.
     */
    int dealer = 0;

    /**
     * Relative seat holding the highest bid, -1 before any bid.
     */
    int bidder = -1;

    /**
     * Turns taken since passLimit was last reset by advanceTurn().
     */
    int passCount;

    /**
     * Seats still in the bidding; it starts at 4 so the whole first round is counted before anyone
     * is removed.
     */
    int passLimit;

    /**
     * Suit from suitOrder, or -1 until the bid is settled; drawContract() shows 4 as a dash
     * instead of a suit icon.
     */
    public int trump;

    /**
     * Tricks the bidding team must take, computed as (bid - 1) / 5 + 7.
     */
    public int contract;

    /**
     * Indexed by bid position (code - 1) % 5, not by suit, so an entry lines up with the suit that
     * suitOrder gives for the same position.
     */
    String[] suitNames = {
        Strings.getInstance().suitName0, Strings.getInstance().suitName1, Strings.getInstance().suitName2, Strings.getInstance().suitName3,
        Strings.getInstance().suitName4
    };

    // Suit for each position of a bid value.
    static int[] suitOrder = {
        2, 1, 3, 0, 4
    };

    /**
     * Built on this device or parsed from a remote seat's message; dealCard() draws from it one
     * card per landing.
     */
    Deck deck = null;

    // Which seat of the table is the local player.
    public int seatOffset = 0;

    /**
     * seatOrder[relative] is the absolute slot; filled by setSeatOffset().
     */
    public int[] seatOrder = new int[4];

    /**
     * Relative seat whose move it is; 0 is the local player.
     */
    public int turn;
    /**
     * The game ends once either team's score reaches this value.
     */
    public int limit;

    // Game score of each team.
    private int[] scores = { 0, 0 };

    // Tricks won by each team in the current round.
    private int[] tricks = { 0, 0 };

    // Team that won the game.
    public int winner;

    // Deal animation.
    private int baseX;
    private int baseY;
    /**
     * trailX[seat][step] and trailY hold three positions per relative seat, the last one at the
     * seat itself.
     */
    private int[][] trailX;
    private int[][] trailY;
    /**
     * Frame of the card in flight, 0 to 2; reaching 3 lands it.
     */
    private int stepIndex;
    /**
     * Relative seat currently receiving cards.
     */
    private int targetSeat;

    // Card move animation.
    private int[] startXs;
    private int[] startYs;
    /**
     * Five positions per relative seat from its hand to its trick spot; the last equals startXs
     * and startYs.
     */
    private int[][] arcX;
    private int[][] arcY;
    /**
     * Step of the flying card, 0 to 4.
     */
    private int arcStep;
    private int movingSeat;
    private Card movingCard = null;
    /**
     * Top of the score board clip; counts down by 4 per tick from 102.
     */
    private int slideY;

    /**
     * Set whenever something drawn by render() changes; paint() rebuilds the offscreen buffer only
     * then.
     */
    public boolean dirty;

    /**
     * Start of the current pause; updateFrame() compares it against delays from 250 ms to 5 s.
     */
    long timer;

    /**
     * Counts 0 to 7 on each paint in states 8 and 11; the arrows show for the first half.
     */
    int blinkFrame = 0;

    int tickCount = 0;

    /**
     * 0 shows the elapsed time, 1 the status text; drawHud() cycles through them.
     */
    int hintMode = 0;

    /**
     * Last status message from a type 55 request, reset to "NA" when that request fails.
     */
    String statusText = "NA";

    /**
     * Starts in state 0 with no seats and no deck; every seat and seatOrder must be set before
     * beginGame(), since layoutArc() and startDeal() read all four seats.
     */
    public GameTable(String name, int x, int limit, boolean networked)
    {
        this.name = name;
        this.subtitle = "";
        this.tableId = x;
        this.limit = limit;

        this.state = 0;

        this.networked = networked;

        waiting = true;

        phase = PHASE_IDLE;
    }

    /**
     * Prepares the lobby view: shows seats already present, starts the tracker only once for a
     * networked table, and stays in state 0 so updateFrame() keeps polling the seat list.
     */
    final void openTable(int turn)
    {
        this.turn = turn;

        tricks[0] = 0;

        tricks[1] = 0;

        this.startTime = System.currentTimeMillis();

        lastTick = System.currentTimeMillis();

        trick = new Card[4];

        for (int i = 0; i < 4; i ++)
        {
        	if (players[seatOrder[i]] != null)
        		players[seatOrder[i]].show();
        }

        if (networked && session == null)
        {
        	session = new Tracker(this);

        	session.start();
        }

        dirty = true;

        state = 0;
    }

    // Starts the game with the given seat to deal.
    final void beginGame(int turn)
    {
    	this.turn = turn;

    	startTime = System.currentTimeMillis();

        lastTick = System.currentTimeMillis();

        tricks[0] = 0;

        tricks[1] = 0;

    	trick = new Card[4];

        // Trick positions depend on each seat's layout, so every seat must already be set.
        layoutArc();

        for (int i = 0; i < 4; i ++)
        {
        	if (players[seatOrder[i]] != null)
        		players[seatOrder[i]].show();
        }

        // For a dealer other than the local player, the pause checked in state 3 is measured from
        // here.
        if (turn != 0)
        {
            timer = System.currentTimeMillis();
        }

        // Asks at once for the deck that the remote dealer will send.
        if (networked && turn != 0)
        {
        	session.reportPoll(this.tableId, this.seatOffset);
        }

        dirty = true;

        state = 3;
    }

    /**
     * Clears the hands, gets the deck and enters state 4 with the deal animation; for a remote
     * dealer the deck must already have been stored by applyMessage().
     */
    final void startDeal()
    {
        // Frees memory and yields briefly before the hands are rebuilt.
        Runtime.getRuntime().gc();

        try
        {
            Thread.sleep(50L);
        }
        catch (InterruptedException e)
        {
            // ignore
        }

        waiting = false;

        trump = -1;

        tricks[0] = 0;

        tricks[1] = 0;

		for (int i = 0; i < 4; i ++)
		{
			// Only the dealer's seat is reset with true.
			if (i == turn)
			{
				players[seatOrder[i]].reset(true);
			}
			else
			{
			    players[seatOrder[i]].reset(false);
            }
        }

		// A remote dealer's deck was stored by applyMessage() before it called this method, so it
		// is not replaced here.
		if (networked)
		{
			// The local player or a bot seat shuffles and sends the deck.
			if ((turn == 0) || (players[seatOrder[turn]].level != -1))
			{
	            deck = Deck.create();

	            // Type 1 command with the absolute dealer slot, matching case 1 of applyMessage()
	            // on the other devices.
	            session.reportCommand(tableId, seatOrder[turn], 1, deck.toText());
			}
        }
        else
        {
        	deck = Deck.create();
        }

        layoutTrail();

        dirty = true;

        phase = 1;

        state = 4;

        SoundManager.getInstance().playSound((byte) 2);
    }

    final void clearTrail()
    {
        // The deal paths are not needed once bidding starts.
        trailX = null;

        trailY = null;
    }

    final void startSlide()
    {
        // The board opens from its middle line at y 104 over 26 ticks: slideY goes 102, 98 and so
        // on until it passes 0 at -2.
        slideY = 2 * 51;

        phase = 3;
    }

    final void slideStep()
    {
        slideY -= 4;

        if (slideY <= 0)
        {
            phase = PHASE_IDLE;
        }
    }

    // Paths of the cards from the dealer's deck to each seat.
    final void layoutTrail()
    {
        trailX = new int[4][3];

        trailY = new int[4][3];

        // The deck pile sits by the dealer, placed by that seat's screen side (layout 0 to 3).
        switch (players[seatOrder[turn]].layout)
        {
        case 0:
        	baseX = 132 - Assets.load().cardWidth / 2;
        	baseY = 144 - Assets.load().cardHeight / 2;
        	break;
        case 1:
        	baseX = 132;
        	baseY = 52 - Assets.load().cardHeight / 2;
        	break;
        case 2:
        	baseX = 44 - Assets.load().cardWidth / 2;
        	baseY = 52 - Assets.load().cardHeight / 2;
        	break;
        case 3:
        	baseX = 44 - Assets.load().cardWidth / 2;
        	baseY = 144 - Assets.load().cardHeight;
        	break;
        default:
        	break;
        }

        for (int seat = 0; seat < 4; seat ++)
        {
            int endX = players[seatOrder[seat]].centerX - Assets.load().cardWidth / 2;
            int endY = players[seatOrder[seat]].centerY - Assets.load().cardHeight / 2;
            // Steps are kept in 1/256 units so the thirds stay even: a gap of 30 px gives dx 2560
            // and positions 10, 20 and 30 px from the deck, the last one on the seat.
            int dx = (endX - baseX) * 256 / 3;
            int dy = (endY - baseY) * 256 / 3;

            for (int s = 0; s < 3; s ++)
            {
                trailX[seat][s] = baseX + dx * (s + 1) / 256;
                trailY[seat][s] = baseY + dy * (s + 1) / 256;
            }
        }

        // Cards go first to the seat after the dealer, wrapping with & 3.
        targetSeat = turn + 1 & 3;

        stepIndex = 0;
    }

    // Paths of a played card from each seat to its place on the table.
    final void layoutArc()
    {
        arcX = new int[4][5];

        arcY = new int[4][5];

        startXs = new int[4];

        startYs = new int[4];

        for (int seat = 0; seat < 4; seat ++)
        {
        	// startXs and startYs are where each seat's card lies in the trick, around the point
        	// 88, 92; the side depends on the seat's layout.
        	switch (players[seatOrder[seat]].layout)
            {
            case 0:
            	startXs[seat] = 88 - Assets.load().cardWidth / 2;
            	startYs[seat] = 92;
            	break;
            case 1:
            	startXs[seat] = 88;
            	startYs[seat] = 92 - Assets.load().cardHeight / 2;
            	break;
            case 2:
            	startXs[seat] = 88 - Assets.load().cardWidth / 2;
            	startYs[seat] = 92 - Assets.load().cardHeight;
            	break;
            case 3:
            	startXs[seat] = 88 - Assets.load().cardWidth;
            	startYs[seat] = 92 - Assets.load().cardHeight / 2;
            	break;
            default:
            	break;
            }

            int endX = players[seatOrder[seat]].centerX - Assets.load().cardWidth / 2;
            int endY = players[seatOrder[seat]].centerY - Assets.load().cardHeight / 2;
            // Same 1/256 stepping as layoutTrail(), but from the seat's hand toward its trick
            // spot, so step 4 lands exactly on startXs and startYs.
            int dx = (startXs[seat] - endX) * 256 / 5;
            int dy = (startYs[seat] - endY) * 256 / 5;

            for (int s = 0; s < 5; s ++)
            {
                arcX[seat][s] = endX + dx * (s + 1) / 256;
                arcY[seat][s] = endY + dy * (s + 1) / 256;
            }
        }

        arcStep = 0;
    }

    /**
     * Clears the trick and gives the turn to the leading seat: state 13 if that is the local
     * player, 14 otherwise.
     */
    final void startPlay()
    {
		for (int i = 0; i < 4; i ++)
            trick[i] = null;

    	players[seatOrder[turn]].refreshActive();
		players[seatOrder[turn]].startAnimation(Seat.STATE_IN);

        dirty = true;

        if (turn == 0)
        {
            state = 13;
        }
        else
        {
            state = 14;
        }

    	players[seatOrder[turn]].refreshActive();
		players[seatOrder[turn]].startAnimation(Seat.STATE_IN);
    }

    // Starts the bidding with the current seat.
    final void startBidding()
    {
        clearTrail();

        // The first full round of four turns passes before advanceTurn() removes anyone.
        passCount = 0;

        passLimit = 4;

		for (int i = 0; i < 4; i ++)
		{
			// -1 hides a seat's bubble in paint(); 0 is a pass and -2 means out of the bidding.
			players[seatOrder[i]].bid = -1;

            if (i == turn)
            {
	            players[seatOrder[i]].clearBid();
            }
            else
            {
            	players[seatOrder[i]].clearBid();
            }
        }

        bid = 0;
        bidder = -1;

        // The seat that dealt also opens the bidding.
        dealer = turn;

        dirty = true;

        if (turn == 0)
        {
        	// The local player's selector starts at 0, shown as a pass.
        	players[seatOrder[turn]].bid = 0;
            state = 8;
        }
        else
        {
	        state = 7;
        }
    }

    /**
     * Bid and card codes from 1 upward cycle through five suit positions, so (code - 1) % 5 picks
     * the position and suitOrder maps it to a suit: code 12 gives position 1 and suit 1.
     */
    static final int suitOf(int code) { return suitOrder[(code - 1) % 5]; }

    /**
     * Each run of five codes is one rank from 7: code 12 gives 11 / 5 + 7 = 9, and code 0 maps to
     * 6, below every coded rank.
     */
    static final int rankOf(int code)
    {

    	if (code == 0) { return 6; }

        return (code - 1) / 5 + 7;
    }

    /**
     * Scores the round from the bidding team's tricks: a made contract earns the tricks taken
     * (contract 9, 10 tricks adds 10); a failed one costs the contract and gives the other team
     * its tricks (8 tricks subtract 9 and add 5 to the other side). A bid of 13 gains 26 or, if
     * missed, costs 16 and gives the other team 26; taking all 13 on a lower bid gains 16.
     */
    final void updateScores()
    {
    	int sum = contract;
    	int bidTeam;
    	int otherTeam;

    	// bidder is relative, so seats 0 and 2 are team 0.
    	if (bidder == 0 || bidder == 2)
    	{
    		bidTeam = 0;
    		otherTeam = 1;
    	}
    	else
    	{
    		bidTeam = 1;
    		otherTeam = 0;
    	}

    	if (tricks[bidTeam] != 13)

    		if (sum != 13)
    		{
    			if (tricks[bidTeam] >= sum)
    			{
    				scores[bidTeam] += tricks[bidTeam];
    			}
    			else
    			{
    				scores[bidTeam] -= sum;
				    scores[otherTeam] += tricks[otherTeam];
    			}
    		}
    		else
    		{
    			scores[bidTeam] -= 16;
    			scores[otherTeam] += 26;
    		}
    	else
    	{
    		if (sum != 13)
			{
				scores[bidTeam] += 16;
			}
			else
			{
				scores[bidTeam] += 26;
			}
    	}
    }

    // Seat of the highest card played so far; a trump beats the other suits.
    public final int findWinner(Card[] cards, int start)
    {
        // Stays Integer.MIN_VALUE when no card is on the table.
        int best = Integer.MIN_VALUE;

        Card winner = null;

        // Walks the seats in play order from start; a later card takes the lead only by being the
        // same suit and higher, or a trump when the leading card is another suit. With trump 1 and
        // start 0, the 10 and 12 of suit 2 then the 7 and 9 of suit 1 end with seat 3. Indices
        // wrap with & 3, so cards must hold four slots.
        for (int shift = 0; shift < cards.length; shift ++)
        {
        	if (cards[start + shift & 3] != null)
        	{
        		if (winner != null)
        		{
        			if (cards[start + shift & 3].getSuit() == winner.getSuit())
        			{
        				if (cards[start + shift & 3].getRank() > winner.getRank())
                        {
                            winner = cards[start + shift & 3];

                            best = start + shift & 3;
                        }
        			}
        			else if (cards[start + shift & 3].getSuit() == this.trump)
        			{
        				winner = cards[start + shift & 3];

                        best = start + shift & 3;
        			}
        		}
        		else
                {
                    winner = cards[start + shift & 3];

                    best = start + shift & 3;
                }
        	}
        }

        return best;
    }

    // Like findWinner, but only once all four cards are on the table.
    public final int findWinnerChecked(Card[] cards, int start)
    {
        int best = Integer.MIN_VALUE;

        Card winner = null;

        for (int shift = 0; shift < cards.length; shift ++)
        {
        	// Any empty slot gives Integer.MIN_VALUE, which resolveTrick() reads as a trick still
        	// in progress.
        	if (cards[start + shift & 3] == null)
        	{
        		best = Integer.MIN_VALUE;
        		break;
        	}
        	if (winner != null)
    		{
    			if (cards[start + shift & 3].getSuit() == winner.getSuit())
    			{
    				if (cards[start + shift & 3].getRank() > winner.getRank())
                    {
                        winner = cards[start + shift & 3];

                        best = start + shift & 3;
                    }
    			}
    			else if (cards[start + shift & 3].getSuit() == this.trump)
    			{
    				winner = cards[start + shift & 3];

                    best = start + shift & 3;
    			}
    		}
    		else
            {
                winner = cards[start + shift & 3];

                best = start + shift & 3;
            }
        }

        return best;
    }

    /**
     * Does nothing until four cards are down; then counts the trick for the winner's team and lets
     * the winner lead, and after the last trick scores the round and moves to state 16 or, once a
     * team reaches limit, to 17.
     */
    final void resolveTrick()
    {
    	int winner;

        if ( (winner = findWinnerChecked(trick, leader)) != Integer.MIN_VALUE)
        {
        	if (winner == 0 || winner == 2)
        		tricks[0]++;
        	else
        		tricks[1]++;

        	for (int i = 0; i < 4; i ++)
        	{
        		trick[i] = null;
        		this.players[seatOrder[i]].selected = 0;
        	}

            turn = winner;
            leader = winner;

        	SoundManager.getInstance().playSound((byte) 1);

        	// An empty hand at the winner means the round's last trick was played.
        	if (players[seatOrder[turn]].cards.size() > 0)
        	{
                if (turn == 0)
                {
                    state = 13;
                }
                else
                {
                    state = 14;
                }
            }
        	else
        	{
        		updateScores();

        		if (this.scores[0] < limit && this.scores[1] < limit)
        		{
        			startSlide();

        			// The next deal is made by the seat after this round's dealer.
        			turn = (dealer + 1) & 3;

        			SoundManager.getInstance().playSound((byte) 3);

            		for (int i = 0; i < 4; i ++)
            		{
            			// Hides the bid bubbles for the next round.
            			players[seatOrder[i]].bid = -1;
            		}

        			state = 16;
        		}
        		else
        		{
        			startSlide();

        			turn = 0;

        			lastTick = System.currentTimeMillis();

        			// A tie goes to team 1.
        			if (this.scores[0] > this.scores[1]) this.winner = 0;
        			else this.winner = 1;

        			SoundManager.getInstance().playSound((byte) 3);

        			state = 17;
        		}
        	}
            dirty = true;
        }
    }

    // The winning bid sets the trump and the bidder leads.
    final void setTrump()
    {
    	// Same decoding as suitOf(), applied to the winning bid code.
    	trump = suitOrder[(bid - 1) % 5];

    	// The trump chooser leads the first trick, and turn stays on it for startPlay().
    	leader = turn;

    	timer = System.currentTimeMillis();

    	players[seatOrder[turn]].refreshActive();
		players[seatOrder[turn]].startAnimation(Seat.STATE_OUT);

		state = 10;
    }

    // Passes the bid to the next seat still in the bidding; when no one is left,
    // the highest bidder picks the trump, or the cards are dealt again.
    final void advanceTurn()
    {
		// Once every seat still in has taken a turn, those whose last turn was a pass (bid 0) are
		// marked -2 and passLimit becomes the count of seats left, so the next round is counted
		// over those seats only.
		passCount++;
		if (passCount == passLimit)
		{
			passLimit = 0;

			passCount = 0;

			for (int i = 0; i < 4; i ++)
				if (players[seatOrder[(turn + i) & 3]].bid == 0)
	                players[seatOrder[(turn + i) & 3]].bid = -2;
				else
					passLimit ++;
		}

        int next = -1;
		// Looks at the three other seats in order; the current seat itself is never a candidate.
		for (int i = 1; i < 4; i ++)
		{
			if (players[seatOrder[(turn + i) & 3]].bid != -2)
			{
				next = (turn + i) & 3;
				break;
			}
		}
        // No other seat is left in the bidding.
        if (next == -1)
        {
			if (bid != 0)
			{
				// Bid code 12 gives a contract of 9.
				contract = ((bid - 1) / 5 + 7);

				turn = bidder;

				// Puts the winning code on the bidder, so the trump selector in state 11 starts
				// from it.
				players[seatOrder[turn]].bid = bid;

				if (turn == 0)
	            {
					state = 11;
	            }
	            else
	            {
	            	state = 12;
	            }
			}
			else
			{
				// Everyone passed: deal again.
				turn = (dealer + 2) & 3;

				// In a networked game, state 5 deals again from this device and state 6 polls for
				// the deck of a remote dealer (level -1); a local game uses state 6, which deals
				// after 1 s.
				timer = System.currentTimeMillis();

				if (networked) {
					if (turn != 0 && players[seatOrder[turn]].level == -1) {
						state = 6;
					} else {
						state = 5;
					}
				} else {
					state = 6;
				}
			}
        }
        else
        {
        	turn = next;

        	if (turn == 0)
        	{
		    	// The local selector starts at pass; other seats show no bubble until their bid
		    	// arrives.
		    	players[seatOrder[turn]].bid = 0;
		        state = 8;
		    }
		    else
		    {
		    	players[seatOrder[turn]].bid = -1;
		        state = 7;
		    }
        }
    }

    /**
     * Takes the card at index out of the current seat's hand and starts its flight to the trick;
     * finishMove() later stores it in trick and passes the turn.
     */
    final void playCardAt(int index)
    {
        Seat seat = players[seatOrder[turn]];

        seat.refreshActive();
        seat.startAnimation(Seat.STATE_OUT);

        movingSeat = turn;

        arcStep = 0;
        movingCard = (Card) seat.cards.elementAt(index);

        seat.cards.removeElementAt(index);
        // -1 removes the selection highlight while the card flies.
        seat.selected = -1;

        dirty = true;

        SoundManager.getInstance().playSound((byte) 0);

        phase = 2;

        state = 15;
    }

    /**
     * With offset 2, seatOrder becomes {2, 3, 0, 1}, so relative seat 0 is absolute slot 2.
     */
    final void setSeatOffset(int offset)
    {
    	seatOffset = offset;

    	for (int i = 0; i < 4; i ++)

    		seatOrder[i] = ((seatOffset + i) & 3);
    }

    /**
     * True while the table animates or any present seat has a non-zero state; empty slots count as
     * idle.
     */
    final boolean isBusy()
    {
    	return (phase != PHASE_IDLE) | ((players[0] != null) ? (players[0].state != 0) : false)    | ((players[1] != null) ?(players[1].state != 0) : false)
    				| ((players[2] != null) ?(players[2].state != 0) : false)    | ((players[3] != null) ? (players[3].state != 0) : false);
    }

    /**
     * Reverses seatOrder: with offset 2, absolute slot 0 gives 2. A slot not found gives 4, which
     * never equals a turn from 0 to 3.
     */
    final int seatIndexOf(int seat)
    {
    	int i = 0;

    	for (; i < this.seatOrder.length; i ++)
    		if (this.seatOrder[i] == seat) break;

    	return i;
    }

    final void setPlayer(Seat player, int seat)
    {
    	players[seat] = player;
	}

    // Redraws the table, the seats and the trick count into the offscreen buffer.
    final void render()
    {
		Assets.load();

		Graphics g = Assets.bufferGraphics;

		g.drawImage(Assets.load().tableImage, 0, 0, 0);

		// Seats are drawn through seatOrder so each lands on its relative side.
		for (int i = 0; i < 4; i ++)

			if (players[seatOrder[i]] != null) { players[seatOrder[i]].drawItems(g, trump); }

		drawTricks(g);

		// The contract badge is drawn only while tricks are played.
		switch (state) {
		case 13: case 14: case 15: {
			drawContract(g, bidder);
			break;
		}
		default:
			break;
		}

        dirty = false;
    }

    /**
     * Called once per tick in state 4, so each card takes three ticks. A seat takes cards until it
     * holds 13, then the next seat follows, ending with the dealer; only then does the phase
     * return to idle.
     */
    final void dealCard()
    {
        stepIndex++;

        if (stepIndex >= 3)
        {
            players[seatOrder[targetSeat]].cards.addElement(deck.draw());

            // The local hand is re-sorted after every card so it stays in order while dealt; the
            // others are sorted once at the end.
            if (targetSeat == 0) {
                players[seatOrder[targetSeat]].cards = CardGameScreen.sortCards(players[seatOrder[targetSeat]].cards);
            }

            dirty = true;

            if (players[seatOrder[targetSeat]].cards.size() == 13)
            {
                if (targetSeat == turn)
                {
            		for (int i = 1; i < 4; i ++)
            		{
            			players[seatOrder[i]].cards = CardGameScreen.sortCards(players[seatOrder[i]].cards);
            		}
                	phase = PHASE_IDLE;
                	trailX = null;
                	trailY = null;
                }
                else
                {
                	targetSeat = targetSeat + 1 & 3;
                	stepIndex = 0;
                }
            }
            else
            {
            	stepIndex = 0;
            }
        }
    }

    /**
     * Moves the flight one step per tick; the tick after step 4 places the card, passes the turn
     * to the next seat with & 3 and starts the 250 ms pause checked in state 15.
     */
    final void finishMove()
    {
    	if (arcStep >= 4)
    	{
    		trick[movingSeat] = movingCard;
    		players[seatOrder[movingSeat]].selected = 0;

    		turn = (turn + 1) & 3;

    		timer = System.currentTimeMillis();

    		phase = PHASE_IDLE;
    	}
        else
        {
        	arcStep++;
        }
    }

    // Applies a move from another seat: 1 deck dealt, 2 bid, 3 card played, 4 trump chosen.
    final void applyMessage(int request, int seat, String message)
    {
    	switch (request)
    	{
    	case 1:
    		// Each case acts only when the sending absolute seat is the one whose turn it is, so
    		// messages for another turn are ignored.
    		if (this.seatIndexOf(seat) == this.turn)
    		{
    			// The parsed deck stays, because startDeal() does not rebuild it for a remote
    			// dealer.
    			deck = Deck.parse(message);
        		startDeal();
    		}
    		break;
    	case 2:
    		if (this.seatIndexOf(seat) == this.turn)
	    	{
    			int selected = Integer.parseInt(message);

    			// A bid not above the current highest counts as a pass (0).
    			if (selected > this.bid)
    			{
    				players[seatOrder[turn]].bid = selected;
        	        this.bid = players[seatOrder[turn]].bid;
	        	    this.bidder = turn;
    			}
    			else
    				players[seatOrder[turn]].bid = 0;

    			players[seatOrder[turn]].refreshActive();
        		players[seatOrder[turn]].startAnimation(Seat.STATE_OUT);

            	// State 9 waits 500 ms before advanceTurn().
            	this.state = 9;
	    	}
	    	break;
    	case 3:
    		if (this.seatIndexOf(seat) == this.turn)
	    	{
    			int index = Integer.parseInt(message);

    			// An index outside the hand is ignored.
    			if (index >= 0 && index < players[seatOrder[turn]].cards.size())
    				playCardAt(index);
	    	}
    	    break;
    	case 4:
    		if (this.seatIndexOf(seat) == this.turn)
	    	{
    			// The message carries the chosen bid code, which setTrump() decodes into the
    			// trump.
    			bid = Integer.parseInt(message);
        	    bidder = turn;
    			setTrump();
	    	}
    	    break;
    	default:
    		break;
    	}
    }

    // Shows a dialog for a failed session request.
    final void showSessionError()
    {
		// Results -2 and -1 show a dialog only when the canvas is in state 0; 2 and 3 always show
		// one.
		switch (session.result)
    	{
    	case -2:
    		if (GameCanvas.getInstance().getState() == 0)
				GameCanvas.getInstance().setPage((byte) 4, Strings.getInstance().connectionTitle, Strings.getInstance().connectionLostText);
    		break;
    	case -1:
    		if (GameCanvas.getInstance().getState() == 0)
				GameCanvas.getInstance().setPage((byte) 4, Strings.getInstance().connectionTitle, Strings.getInstance().refusedText);
    		break;

    	case 2:
    	case 3:
    		GameCanvas.getInstance().setPage((byte) 4, Strings.getInstance().tableClosedTitle, Strings.getInstance().tableClosedText);
        	break;
    	default:
    		break;
    	}
    }

    // Applies the reply to the last session request; lost seats are removed
    // instead of being filled with bots.
    final void handleSessionEvent(boolean lost)
    {
    	// Type 3 carries the seat list, 5 the game start, 7 a relayed move and 55 status text;
    	// every handled type clears the result.
    	byte type = session.requestType;

    	switch (type)
    	{
    	case 3:
    	{
    		// Each list entry is itself a list for one absolute seat, whose fields 0, 1 and 4 go
    		// into a new Seat.
    		String[] asArray = session.parseList(session.message);

            int length = 0;

            if (asArray != null)
                length = asArray.length;

            for (int i = 0; i < players.length; i ++)
            {
            	// The local slot is never overwritten, and slots beyond the list stay as they are.
            	if (i != seatOffset && i < length)
                {
                	String[] player = null;

                	if ( (player = session.parseList(asArray[i])) != null)
                	{
                		if (players[i] != null)
                		{
                			players[i].name = player[0];

                            Integer.parseInt(player[1]);
                		}
                		else
                        {
                			setPlayer(new Seat(player[0], Integer.parseInt(player[1]), -1, seatIndexOf(i), player[4]), i);

                            players[i].show();
                        }
                	}
                	else if (lost)
            		{
            			// When seats are lost, an entry that does not parse frees the slot.
            			if (players[i] != null)
                        	players[i] = null;
            		}
            		else
            		{
            			// Bot names and levels are indexed by relative seat minus one, so seats 1,
            			// 2 and 3 take the right, partner and left settings.
            			String[] descriptions = { Strings.getInstance().botName0, Strings.getInstance().botName1, Strings.getInstance().botName2 };
                		int[] levels = { SaveData.getInstance().rightLevel, SaveData.getInstance().partnerLevel, SaveData.getInstance().leftLevel };

                		// Only the device at slot 0 gives bots a level; elsewhere they get -1,
                		// which startDeal() and advanceTurn() treat as a seat whose moves come
                		// over the session.
                		if (seatOffset == 0)
                    	{
                    		setPlayer(new Seat(descriptions[seatIndexOf(i) - 1], seatIndexOf(i), levels[seatIndexOf(i) - 1], seatIndexOf(i), ""), i);
                    	}
                    	else
                    	{
                    		setPlayer(new Seat(descriptions[seatIndexOf(i) - 1], seatIndexOf(i), -1, seatIndexOf(i), ""), i);
                    	}

                    	players[i].show();
            		}
                }
            }

			session.clearResult();

			break;
    	}
        case 5:
            // State 2 keeps polling the seat list.
            state = 2;

            session.clearResult();

            break;
    	case 7:
    	{
    		String[] asString = null;

    		// Fields are request type, absolute seat and payload, in the form applyMessage()
    		// expects.
    		if ((asString = session.parseList(session.message))[0] != null && asString[2] != null) {
    			applyMessage(Integer.parseInt(asString[0]), Integer.parseInt(asString[1]), asString[2]);
    		}

    		session.clearResult();

    		break;
    	}
    	case 8:
    		session.clearResult();

            break;
        case 9:
    		session.clearResult();

    		break;
    	case 55:
    		statusText = session.message;

    		session.clearResult();

    		break;
    	default:
    		break;
        }
    }

    // Advances the table by one tick.
    final void updateFrame()
    {
    	// A local game with a session only pings for the server status that drawHud() shows.
    	if (!networked && session != null && SaveData.getInstance().serverStatusOn && !session.hasWork()) {
    		session.reportPing();
    	}

        // States: 0 and 2 poll the seat list, 1 asks to start, 3 waits to deal, 4 deals, 5 and 6
        // wait to deal again, 7 to 9 bid, 10 to 12 settle the trump, 13 to 15 play tricks, 16
        // shows the score board between rounds and 17 the final result.
        switch (state)
        {
        case 0: case 2:

        	// Reports wait until nothing animates and the session has no work.
        	if (networked && session != null && !isBusy() && !session.hasWork()) {
        		session.reportSeatList(tableId, this.seatOffset);
            }

        	break;

        case 1:

        	if (networked && session != null && !isBusy() && !session.hasWork()) {
        		session.reportStart(tableId, this.seatOffset);
            }

        	break;

        case 3:

        	if (!networked) {
                // A local game deals after 2 s; a networked one deals at once if the local player
                // deals, otherwise it polls for the remote deck.
                if (!isBusy() && System.currentTimeMillis() - timer >= 2000L)
                {
                	startDeal();
                }
            }
        	else {
        		if (turn != 0 && !isBusy()) {

        			if (session != null && !session.hasWork())
                        session.reportPoll(tableId, this.seatOffset);
        		}
        		else if (turn == 0 && !isBusy())
					startDeal();
        	}

        	break;

        case 4:

			// When the deal animation ends, bidding starts; a networked game first waits for the
			// session to go idle.
			if (phase == 1)
            	dealCard();
			else
			{
		        if (!networked)
		        {
		        	startBidding();
		        }
		        else if (session != null && !session.hasWork())
		        {
		        	startBidding();
		        }
			}

        	break;

        case 5:

            if (networked)
            {
            	if (session.hasWork())
            		break;

	            startDeal();
            }

            break;

        case 6:

        	if (!networked)
        	{
        		if (System.currentTimeMillis() - timer >= 1000L && !isBusy())
        		{
        			startDeal();
        		}
        	}
        	else if (!isBusy() && !session.hasWork() && session != null && !session.hasWork())
        	{
        		session.reportPoll(tableId, this.seatOffset);
        	}

        	break;

        case 7:
            // Waits with no timeout until the seat's bid sets state 9.
            return;

        case 8:

        	if (networked && turn == 0 && !session.hasWork())
        		return;

        	break;

        case 9:

            if (networked && session.hasWork())
                break;

        	// A bid stays on screen for 500 ms before the next seat's turn.
        	if (!isBusy() && System.currentTimeMillis() - timer >= 500L)
        	{
        		advanceTurn();

        		players[seatOrder[turn]].refreshActive();
				players[seatOrder[turn]].startAnimation(Seat.STATE_IN);
        	}

            break;

        case 10:

			if (networked && session.hasWork())
				break;

			// The trump bubble stays for 1 s before play starts.
			if (!isBusy() && System.currentTimeMillis() - timer >= 1000L)
			{
				startPlay();
			}

	        break;

        case 13:

			if (networked && turn == 0 && session.hasWork())
				return;

			break;

        case 15:
            // While phase is 2 each tick moves the card; afterwards a 250 ms pause comes before
            // resolveTrick().
            if (phase == 2)
            {
            	finishMove();

            	break;
            }

            if (networked && session.hasWork())
                break;

            if (!isBusy() && System.currentTimeMillis() - timer >= 250L)
            {
            	// The state is set before resolveTrick() so that, while the trick is incomplete,
            	// the next seat simply gets its turn; a finished trick overwrites it.
            	if (turn == 0)
                {
                    state = 13;
                }
                else
                {
                    state = 14;
                }
            	resolveTrick();

            	// turn may have changed inside resolveTrick(), so this readies whichever seat
            	// moves now.
            	players[seatOrder[turn]].selected = 0;
            	players[seatOrder[turn]].refreshActive();
				players[seatOrder[turn]].startAnimation(Seat.STATE_IN);
            }
        	break;

        case 16:

			// The board slides open, then the next deal waits until 5 s after the last timer, by
			// the seat chosen in resolveTrick().
			if (phase == 3)
			{
				slideStep();
			}
			else if (System.currentTimeMillis() - timer >= 5000L)
            {
				if (!networked)
	            	startDeal();
				else
				{
                    // As after an all-pass, a remote dealer is polled in state 6 and any other
                    // dealer deals from state 5.
                    if (turn != 0 && players[seatOrder[turn]].level == -1) {
                        state = 6;
                    }
                    else {
                        state = 5;
                    }
				}
            }
        	break;

        case 17:

			// State 17 is final: only the slide still runs.
			if (phase == 3)
			{
				slideStep();
			}

			break;

        default:
        	break;
        }
    }

    // Tricks won by each team, in the top left corner.
    final synchronized void drawTricks(Graphics g)
    {
		// The count is drawn twice, white in full and then yellow clipped to the lower half of the
		// icon height, giving two-tone text; the clip then goes back to 176 by 208.
		Assets.load().hudIcon.drawFrame(g, 1, 2, 2);

        g.setFont(UiCanvas.smallBoldFont);

        String score = Integer.toString(tricks[0]) + "-" + Integer.toString(tricks[1]);

        UiCanvas.drawOutlinedText(g, 0, 0xFFFFFF, score, (2 + Assets.load().hudIcon.getWidth()), 2, Graphics.LEFT | Graphics.TOP);

        int baseline = 2 + Assets.load().hudIcon.getHeight() / 2;

		g.setClip(0, baseline, ((240 - 64)), (Assets.load().hudIcon.getHeight() / 2));

        score = Integer.toString(tricks[0]) + "-" + Integer.toString(tricks[1]);

        UiCanvas.drawOutlinedText(g, 0, 0xFFE400, score, (2 + Assets.load().hudIcon.getWidth()), 2, Graphics.LEFT | Graphics.TOP);

		g.setClip(0, 0, ((240 - 64)), (240 - 32));
    }

    // Trump suit and number of tricks bid, next to the given seat.
    final void drawContract(Graphics g, int seat)
    {
        // Placement: above the seat for layout 0, left of it for 1, below for 2, right for 3.
        int x = 0;
        int y = 0;

		switch (players[seatOrder[seat]].layout)
        {
        case 0:
        	x = players[seatOrder[seat]].centerX;
        	y = players[seatOrder[seat]].centerY - Assets.load().cardHeight - 6;
        	break;
        case 1:
        	x = players[seatOrder[seat]].centerX - Assets.load().cardHeight - 6;
        	y = players[seatOrder[seat]].centerY;
        	break;
        case 2:
        	x = players[seatOrder[seat]].centerX;
        	y = players[seatOrder[seat]].centerY + Assets.load().cardHeight;
            break;
        case 3:
        	x = players[seatOrder[seat]].centerX + Assets.load().cardHeight + 6;
        	y = players[seatOrder[seat]].centerY;
        	break;
        default:
        	break;
        }

        g.setFont(UiCanvas.smallBoldFont);
        // Even trump suits draw the count in black and odd ones in red; trump 4 shows a white dash
        // instead of an icon.
        if (trump != 4)
        {
			Assets.load().suitIcons.drawFrame(g, x, y, trump);
	        g.setColor((trump % 2 == 0) ? 0 : 0xFF0000);
        }
        else
        {
        	g.setColor(0xFFFFFF);
	        g.drawString("-", x, y, Graphics.TOP | Graphics.LEFT);
        }

        // The count is right-aligned on the same x that the icon or dash is drawn from.
        g.drawString(Integer.toString(contract), x, y, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Places the bid text beside a seat by its layout; width is the text plus a 4 px margin on
     * each side.
     */
    final void drawBubble(Graphics g, int seat, String text, int color)
    {
        UiCanvas.setColor(g, 0xCCFFFFFF);

		int x = 0;
		int wx = 0;
        int y = 0;
        int wy = 0;

		int width = 4 + 4 + UiCanvas.smallFontAlt.stringWidth(text);

		switch (players[seatOrder[seat]].layout)
        {
        case 0:
        	x = players[seatOrder[seat]].centerX - width / 4;
        	y = players[seatOrder[seat]].centerY - 16;
        	y = y - (UiCanvas.buttonHeight);
            break;
        case 1:
        	wx = players[seatOrder[seat]].centerX - 16;
        	x = wx - width;
        	wy = players[seatOrder[seat]].centerY - (UiCanvas.buttonHeight) / 2;
        	y = wy - 12;
            break;
        case 2:
        	x = players[seatOrder[seat]].centerX - width / 2 - 4 - 4;
        	y = players[seatOrder[seat]].centerY + 16;
            break;
        case 3:
        	x = players[seatOrder[seat]].centerX + 16;
        	wy = players[seatOrder[seat]].centerY - (UiCanvas.buttonHeight) / 2;
        	y = wy + 12;
            break;
        default:
        	break;
        }

        g.setFont(UiCanvas.smallFontAlt);
        g.setColor(color);

        // The text starts 4 px in from x and half a line below y.
        UiCanvas.drawOutlinedText(g, 0, color, text, x + 4, y + (UiCanvas.smallFontAlt.getHeight() / 2), 0);
    }

    final String bidText(int value)
    {
    	// Code 12 reads as 9 followed by the tricks label.
    	if (value == 0) return Strings.getInstance().passText;

    	return Integer.toString((value - 1) / 5 + 7) + " " + Strings.getInstance().tricksLabel;
    }

    final String suitText(int card)
    {
    	// Uses the bid position, so it names the same suit that setTrump() takes from suitOrder.
    	return this.suitNames[(card - 1) % 5];
    }

    /**
     * Reverses suitOf() and rankOf(): rank 9 of suit 1 gives (9 - 7) * 5 + 1 + 1 = 12. Ranks below
     * 7 give 0 without the +1, matching rankOf(0) = 6; the offsets 3, 1, 0, 2, 4 are the positions
     * of suits 0 to 4 in suitOrder.
     */
    public static final int cardIndex(int rank, int suit) {
		int index = 0;

		if (rank < 7) return index;

		switch (suit)
		{
		case 0:
			index = (rank - 7) * 5 + 3; break;
		case 1:
			index = (rank - 7) * 5 + 1; break;
		case 2:
			index = (rank - 7) * 5 + 0; break;
		case 3:
			index = (rank - 7) * 5 + 2; break;
		case 4:
			index = (rank - 7) * 5 + 4; break;
		default:
			break;
		}

    	return index + 1;
    }

    // Score board between rounds; when complete, also the result of the game.
    final synchronized void drawScoreBoard(Graphics g, boolean complete)
    {
		// A panel 152 wide from x 12; the line at y 104 splits team 0 (relative seats 0 and 2)
		// above from team 1 (seats 1 and 3) below, each with its names and score.
		int x = 12;
		int y = UiCanvas.listTop;
		int w = 152;
		int h = UiCanvas.listHeight;

		UiCanvas.setColor(g, 0xCC003300);
        g.fillRect(x, y, w, h);

		g.setColor(0);

		// A black line one pixel under the light one shades the divider, as the offset black
		// rectangle shades the frame.
		g.drawLine(x + 2,
            105,
            w + 10,
            105);

        g.drawRect(x + 1, y + 1, w, h);

        g.setColor(0xDCE483);
        g.drawRect(x, y, w, h);

        g.drawLine(x + 2,
            104,
            w + 10,
            104);

		g.setFont(UiCanvas.smallBoldFontAlt);
	    UiCanvas.drawOutlinedText(g,
            0,
            players[seatOrder[0]].color,
            players[seatOrder[0]].name,
            88,
	        UiCanvas.listTop + 4,
            Graphics.TOP | Graphics.HCENTER);

	    UiCanvas.drawOutlinedText(g,
            0,
            players[seatOrder[2]].color,
            players[seatOrder[2]].name,
            88,
	        UiCanvas.listTop + (UiCanvas.smallBoldFontAlt.getHeight()) + (3) + (3),
            Graphics.TOP | Graphics.HCENTER);

        g.setFont(UiCanvas.largeBoldFont);
        UiCanvas.drawOutlinedText(g,
            0,
            0xFFE400,
            Integer.toString(scores[0]),
            88,
	        UiCanvas.listTop + (UiCanvas.smallBoldFontAlt.getHeight()) * (2) + (2) + (3) + (3),
            Graphics.TOP | Graphics.HCENTER);

        g.setFont(UiCanvas.smallBoldFontAlt);

        UiCanvas.drawOutlinedText(g,
            0,
            players[seatOrder[1]].color,
            players[seatOrder[1]].name,
            88,
	        104 + 4,
            Graphics.TOP | Graphics.HCENTER);

        UiCanvas.drawOutlinedText(g,
            0,
            players[seatOrder[3]].color,
            players[seatOrder[3]].name,
            88,
	        104 + (UiCanvas.smallBoldFontAlt.getHeight()) + (3) + (3),
            Graphics.TOP | Graphics.HCENTER);

        g.setFont(UiCanvas.largeBoldFont);
        g.setColor(0);

        UiCanvas.drawOutlinedText(g,
            0,
            0xFFE400,
            Integer.toString(scores[1]),
            88,
            104 + (UiCanvas.smallBoldFontAlt.getHeight()) * (2) + (2) + (3) + (3),
            Graphics.TOP | Graphics.HCENTER);

        // winner 0 is the local player's team, since relative seat 0 is always on team 0.
        if (complete)
        {
	        if (winner == 0)
	        {
		    	g.setFont(UiCanvas.largeBoldFont);

	    		x = 88;

	    		// The low two bits of the flash colour shake the caption by 0 to 3 px.
	    		y = 104 - UiCanvas.largeBoldFont.getHeight() / 2 + (GameCanvas.getInstance().getFlashColor() & 3);

	    		UiCanvas.drawOutlinedText(g,
                    0,
                    GameCanvas.getInstance().getFlashColor(),
                    Strings.getInstance().winCaption,
                    x,
                    y,
                    Graphics.TOP | Graphics.HCENTER);
	        }
	        else
	        {
		    	g.setFont(UiCanvas.largeBoldFont);

                x = 88;

		    	y = 104 - UiCanvas.largeBoldFont.getHeight() / 2 + (GameCanvas.getInstance().getFlashColor() & 3);

		    	UiCanvas.drawOutlinedText(g,
                    0,
                    GameCanvas.getInstance().getFlashColor(),
                    Strings.getInstance().loseCaption,
                    x,
                    y,
                    Graphics.TOP | Graphics.HCENTER);
	        }
        }
    }

	// Top right corner: the game time, alternating with the server status
	// when that is enabled for a local game.
    final void drawHud(Graphics g)
    {
		String text = "";

		int iconFrame = 0;

		int hintChoices;

		int textColor = 0xFFFFFF;

		// The time alone, with a second mode for the status text in a local game that has a
		// session and the status option on.
		hintChoices = 1;

        if (!networked)
        {
        	if (session != null && SaveData.getInstance().serverStatusOn)
            {
                hintChoices += 1;
            }
        }

        switch (hintMode)
        {
        case 0:
        	text = GameCanvas.formatTime(System.currentTimeMillis() - startTime, false, false);
        	textColor = 0xDCE483;
            iconFrame = 0;
            break;
        case 1:
        	text = statusText;
        	textColor = 0xDCE483;
        	iconFrame = 1;
            break;
         default:
        	break;
        }

		Assets.load().hudIcon.drawFrame(g, (240 - 64) - Assets.load().hudIcon.getWidth() - 1, 2, iconFrame);

        g.setFont(UiCanvas.smallBoldFont);

        UiCanvas.drawOutlinedText(g, 0, 0xFFFFFF, text, (240 - 64) - Assets.load().hudIcon.getWidth() - 2, 2, Graphics.TOP | Graphics.RIGHT);

        int baseline = 2 + Assets.load().hudIcon.getHeight() / 2;

		g.setClip(0, baseline, ((240 - 64)), (Assets.load().hudIcon.getHeight() / 2));

        // Same two-tone overdraw as drawTricks(), clipped to the lower half of the icon height.
        UiCanvas.drawOutlinedText(g, 0, textColor, text, (240 - 64) - Assets.load().hudIcon.getWidth() - 2, 2, Graphics.TOP | Graphics.RIGHT);

		g.setClip(0, 0, ((240 - 64)), (240 - 32));

        // The hint switches every 200 paints; with one choice it stays on the time.
        tickCount ++;

        if (tickCount == 200)
        {
        	tickCount = 0;

        	hintMode = (hintMode + 1) % hintChoices;
        }
    }

	// Draws the table and the overlay of the current state.
    final void paint(Graphics g)
    {
    	// The table buffer is rebuilt only when dirty; the overlays below are drawn on every call.
    	if (dirty)
    		render();

        g.drawImage(Assets.load().buffer, 0, 0, 0);

		drawHud(g);

		switch (state)
		{
		case 0:
			g.setFont(UiCanvas.smallBoldFont);

	    	UiCanvas.drawOutlinedText(g,
                0,
                0xFFFFFF,
                name,
	    		88,
	    		130,
                Graphics.TOP | Graphics.HCENTER);

            UiCanvas.drawOutlinedText(g,
                0,
                0xFFE400,
                subtitle,
                88,
                130 + (UiCanvas.buttonHeight),
                Graphics.TOP | Graphics.HCENTER);

	    	return;
		case 1:
			return;
		case 3:

			// While waiting, the name and subtitle replace the table overlay.
			if (waiting)
    		{
				g.setFont(UiCanvas.smallBoldFont);

				UiCanvas.drawOutlinedText(g,
                    0,
                    0xFFFFFF,
                    name,
                    88,
	    			130,
                    Graphics.TOP | Graphics.HCENTER);

	    		UiCanvas.drawOutlinedText(g,
                    0,
                    0xFFE400,
                    subtitle,
                    88,
	    			130 + (UiCanvas.buttonHeight),
	    			Graphics.TOP | Graphics.HCENTER);

    			return;
    		}
			break;
		case 4:

			if (phase == 1)
			{
				// The rest of the deck, then the card on its way with its shadow.
				if (deck.size() > 4)
				{
					for (int i = 0; i < 4; i ++)
						g.drawImage(Assets.load().cardBack, baseX - i, baseY - i * 2, 0);
				}
				else
				{
					for (int i = 1; i < deck.size(); i ++)
						g.drawImage(Assets.load().cardBack, baseX - i, baseY - i * 2, 0);
				}

				UiCanvas.setColor(g, 0x66000000);

				// The shadow offset shrinks as the card nears its seat: step 0 gives 1 and 3 px,
				// step 2 gives 0 and 1.
				int shadowX = trailX[targetSeat][stepIndex] + (3 - stepIndex) / 2;
				int shadowY = trailY[targetSeat][stepIndex] + (3 - stepIndex);

				g.fillRoundRect(shadowX, shadowY, Assets.load().cardWidth, Assets.load().cardHeight, 8, 8);

				g.drawImage(Assets.load().cardBack, trailX[targetSeat][stepIndex] - 1, trailY[targetSeat][stepIndex] - 1, 0);

				return;
			}
			break;
		case 5:
		case 6:

        	for (int i = 0; i < 4; i ++)
        	{
        		int value;

        		// Only passes and real bids have bubbles; -1 and -2 draw nothing.
        		if ((value = players[seatOrder[i]].bid) > -1)
        		{
        			drawBubble(g, i, bidText(value), 0xFFFFFF);
        		}
        	}

            break;
        case 7:
        case 9:

        	for (int i = 0; i < 4; i ++)
        	{
        		int value;

        		if ((value = players[seatOrder[i]].bid) > -1)
        		{
		        	if (i != bidder)
		            {
		            	drawBubble(g, i, bidText(value), 0xFFFFFF);
		            }
		            else
		            {
		            	drawBubble(g, i, bidText(bid), 0xFFFFFF);
		            }
        		}
        	}

            break;
        case 8:
        {
            // Cycles 0 to 7; the arrows show on frames 0 to 3, so they blink every four paints.
            blinkFrame = blinkFrame + 1 & 7;

			int offset = 0;

			// On the local turn the selector text and arrows take the place of seat 0's bubble, so
			// the bubble loop starts at 1.
			if (turn == 0)
            {
            	offset ++;

				int arrowHeight = GameCanvas.getInstance().arrowSprite.getHeight();
				int arrowWidth = GameCanvas.getInstance().arrowSprite.getWidth();
				int y = (players[seatOrder[turn]].centerY - 16) - (UiCanvas.buttonHeight) + arrowHeight;

                g.setFont(UiCanvas.smallFontAlt);

                UiCanvas.drawOutlinedText(g,
                    0,
                    0xDCE483,
                    bidText(players[seatOrder[turn]].bid),
                    88,
                    y,
                    Graphics.TOP | Graphics.HCENTER);

                if (this.blinkFrame < 4)
				{
	                GameCanvas.getInstance().arrowSprite.drawFrame(g,
	                    88 - arrowWidth / 2,
                        y - arrowHeight,
                        3);

	                GameCanvas.getInstance().arrowSprite.drawFrame(g,
                        88 - arrowWidth / 2,
                        y + (UiCanvas.buttonHeight) - arrowHeight,
                        2);
				}
            }

        	for (int i = offset; i < 4; i ++)
        	{
        		int value;

        		if ((value = players[seatOrder[i]].bid) > -1)
        		{
		        	if (i != bidder)
		            {
		            	drawBubble(g, i, bidText(value), 0xFFFFFF);
		            }
		            else
		            {
		            	drawBubble(g, i, bidText(bid), 0xFFFFFF);
		            }
        		}
        	}

            break;
        }
        case 10:

        	// The bubble names the chosen trump from the bid code.
        	drawBubble(g, bidder, suitText(bid), 0xFFFFFF);

        	return;
        case 11:
        {
            blinkFrame = blinkFrame + 1 & 7;

			if (turn == 0)
            {
				int arrowHeight = GameCanvas.getInstance().arrowSprite.getHeight();
				int arrowWidth = GameCanvas.getInstance().arrowSprite.getWidth();
				int y = (players[seatOrder[turn]].centerY - 16) - (UiCanvas.buttonHeight) + arrowHeight;

                g.setFont(UiCanvas.smallFontAlt);

                UiCanvas.drawOutlinedText(g,
                    0,
                    0xDCE483,
                    suitText(players[seatOrder[turn]].bid),
                    88,
                    y,
                    Graphics.TOP | Graphics.HCENTER);

                if (this.blinkFrame < 4)
				{
	                GameCanvas.getInstance().arrowSprite.drawFrame(g,
	                    88 - arrowWidth / 2,
                        y - arrowHeight,
                        3);

	                GameCanvas.getInstance().arrowSprite.drawFrame(g,
                        88 - arrowWidth / 2,
                        y + (UiCanvas.buttonHeight) - arrowHeight,
                        2);

	                return;
				}
            }

            break;
        }
        case 12:

        	drawBubble(g, bidder, bidText(bid), 0xFFFFFF);

        	return;
        case 13:
        case 14:

            for (int i = 0; i < 4; i ++)
            {
                int index = leader + i & 3;

                if (trick[index] != null)
                {
                    // Drawn from the leader onward, so later cards cover earlier ones.
                    trick[index].draw(g, startXs[index], startYs[index]);
                }
            }

            // Highlights the local selection with a random colour on each paint; a trump card is
            // lifted 4 px instead of 2.
            if (turn == 0 && players[seatOrder[turn]].selected > -1)
            {
            	Seat seat = players[seatOrder[turn]];
                g.setColor(Deck.random.nextInt()&0xFFFF);

				if (seat.getItem(seat.selected).getSuit() == trump)
				{
	                g.fillRoundRect(seat.itemX[seat.selected] - 1, seat.itemY[seat.selected] - 5, (Assets.load().cardWidth + 2), Assets.load().cardHeight + 2 , 8, 8);

					seat.getItem(seat.selected).draw(g, seat.itemX[seat.selected], seat.itemY[seat.selected] - 4);
				}
				else
				{
	                g.fillRoundRect(seat.itemX[seat.selected] - 1, seat.itemY[seat.selected] - 3, (Assets.load().cardWidth + 2), Assets.load().cardHeight + 2 , 8, 8);

					seat.getItem(seat.selected).draw(g, seat.itemX[seat.selected], seat.itemY[seat.selected] - 2);
				}
            }
	        break;

        case 15:

            for (int i = 0; i < 4; i ++)
            {
                int index = leader + i & 3;

                if (trick[index] != null)
                {
                    trick[index].draw(g, startXs[index], startYs[index]);
                }
            }

        	if (phase == 2)
            {
                UiCanvas.setColor(g, 0x66000000);

        		// The shadow offset falls from 2 and 5 px at step 0 to 0 and 1 px at step 4.
        		int insetX = arcX[movingSeat][arcStep] + (5 - arcStep) / 2;
        		int insetY = arcY[movingSeat][arcStep] + (5 - arcStep);
        		int insetWidth = ((Assets.load().cardWidth));
        		int insetHeight = ((Assets.load().cardHeight));

        		g.fillRoundRect(insetX, insetY, insetWidth, insetHeight, 8, 8);

		        movingCard.draw(g, arcX[movingSeat][arcStep], arcY[movingSeat][arcStep]);
            }

        	break;

        case 16:

			// The clip is centred on y 104 and grows as slideY falls: 102 gives a band 4 px tall,
			// 2 gives 204.
			if (phase == 3)
				g.setClip(0, slideY, ((240 - 64)), ((104 - slideY) * 2));

			drawScoreBoard(g, false);

            return;
        case 17:

			if (phase == 3)
				g.setClip(0, slideY, ((240 - 64)), ((104 - slideY) * 2));

        	drawScoreBoard(g, true);

        	break;
        default:
        	break;
		}
	}

    // Called by the tracker when a request has finished.
    public final void onDone()
    {
    	// Result 1 refreshes the seats and drops lost ones; 5 starts the game with the holder of
    	// absolute slot 0 dealing; any other non-zero result is an error, except that a failed
    	// status request only resets the text and stops the session.
    	if (session.result == 1)
    	{
    		handleSessionEvent(true);
    		return;
    	}
    	else if (session.result == 5)
    	{
    		handleSessionEvent(false);

    		waiting = false;

    		beginGame(seatIndexOf(0));

    		return;
    	}

    	if (session.result != 0)
		{
	        if (session.requestType != 55)
	        {
	            showSessionError();
	        }
	        else
	        {
                statusText = "NA";

                session.stop();
            }
    	}
    }
}
