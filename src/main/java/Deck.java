/*
 * Builds a deck from a 52-character string, one Card per character, or as a fresh random shuffle.
 * draw then deals from the front until the deck is empty. toText writes the remaining cards back
 * as one character each.
 */
import java.util.Random;
import java.util.Vector;

final class Deck
{
	public static final Random random = new Random();
	private Vector cards = null;

    public static final Deck parse(String deck)
	{
		if (deck == null || deck.length() != 52)
		{
			return null;
		}

		return new Deck(deck);
	}
    
	public static final Deck create()
	{
		return new Deck();
	}

	private Deck(String deck)
	{
		cards = new Vector(52);

		for (int i = 0; i < deck.length(); i++)
			cards.addElement(new Card(deck.charAt(i)));
	}

	private Deck()
	{
		Vector backup = new Vector(52);
        
		for (int i = 0; i < 52; i++)
			backup.addElement(new Card((i / 13) << 4 | (i % 13)));

		cards = new Vector(52);
		for (int i = 0; i < 52; i++)
		{
			// The remainder can be negative, so abs keeps the index within 0 to size-1 of the
			// shrinking list.
			int index = Math.abs(random.nextInt() % backup.size());

			// Take the card
			cards.addElement(backup.elementAt(index));

			// It cannot be taken again
			backup.removeElementAt(index);
		}
	}

	final int size()
	{
		return cards.size();
	}

    public final Card draw()
	{
		if (cards.size() > 0)
		{
            Card card = (Card)cards.elementAt(0);
            cards.removeElementAt(0);
            return card;
		}

        return null;
	}

	public final String toText()
	{
		String text = "";
        
		for (int i = 0; i < cards.size(); i++)
		{
			Card c = (Card)cards.elementAt(i);
			text += c.toChar();
		}

		return text;
	}
}
