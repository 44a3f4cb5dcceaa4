/**
 * Holds a pattern that CardHand.computeResult reads: value picks the kind, lowRank the lowest
 * value, size the card count, and extras, used only when count is nonzero, adds further values.
 */
public final class Card {
    public int value;
    public int lowRank;
    public int size;
    public int count = 0;
    public int[] extras = null;

    public Card(int incValue, int incLowRank, int incSize) {
        value = incValue;
        lowRank = incLowRank;
        size = incSize;
        count = 0;
    }

    public Card(int incValue, int incLowRank, int incSize, int incRef) {
        value = incValue;
        lowRank = incLowRank;
        size = incSize;
        count = incRef;
    }
}
