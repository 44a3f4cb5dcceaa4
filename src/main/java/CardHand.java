/*
 * Analyses a list of card values into groups and runs, and removes a played pattern from that
 * list. computeResult turns the pattern field into the values it needs, removes them from
 * inputCards into result, then calls classify on result. With a null pattern, the constructor has
 * already copied every input card into result. classify fills countGroups by how often each value
 * repeats. It then builds sorted lists of values held once or more, twice or more, and three
 * times, and scans them for runs kept in straightGroups, pairStraightGroups and
 * tripleStraightGroups. classify only appends to these vectors.
 */
import java.util.Vector;

public final class CardHand {
    /**
     * Indexed by repeat count: entry n holds each value that occurs n times in a row, and entry 5
     * also gets 16 when 16 and 17 each occur once; entry 0 stays empty.
     */
    public Vector[] countGroups = new Vector[6];
    /**
     * Entry i holds the lowest value of each run of 5 + i consecutive values, so run lengths 5 to
     * 12.
     */
    public Vector[] straightGroups = new Vector[8];
    /**
     * Entry i holds the lowest value of each run of 3 + i consecutive values that each have at
     * least two cards.
     */
    public Vector[] pairStraightGroups = new Vector[8];
    /**
     * Entry i holds the lowest value of each run of 2 + i consecutive values that each have three
     * cards.
     */
    public Vector[] tripleStraightGroups = new Vector[5];
    public Card pattern = null;
    /**
     * Values the pattern consumes; computeResult builds it and removes entries as matching input
     * cards are found.
     */
    public Vector cards = new Vector();
    public Vector inputCards = new Vector();
    /**
     * Integer values left after computeResult has taken out the pattern's cards.
     */
    public Vector result = new Vector();

    public CardHand(Card pattern, Vector inputCards) {
        for (int i = 0; i < countGroups.length; i++) {
            countGroups[i] = new Vector();
        }
        for (int i = 0; i < straightGroups.length; i++) {
            straightGroups[i] = new Vector();
        }
        for (int i = 0; i < pairStraightGroups.length; i++) {
            pairStraightGroups[i] = new Vector();
        }
        for (int i = 0; i < tripleStraightGroups.length; i++) {
            tripleStraightGroups[i] = new Vector();
        }
        cards = new Vector();
        this.inputCards = new Vector();
        result = new Vector();
        this.pattern = pattern;
        // Keeps the caller's vector itself, so later changes to it show up here.
        this.inputCards = inputCards;
        // Without a pattern nothing is removed, so result starts as every input card and
        // computeResult only classifies it.
        if (pattern == null) {
            for (int i = 0; i < inputCards.size(); i++) {
                result.addElement(inputCards.elementAt(i));
            }
        }
    }

    public CardHand() {
        for (int i = 0; i < countGroups.length; i++) {
            countGroups[i] = new Vector();
        }
        for (int i = 0; i < straightGroups.length; i++) {
            straightGroups[i] = new Vector();
        }
        for (int i = 0; i < pairStraightGroups.length; i++) {
            pairStraightGroups[i] = new Vector();
        }
        for (int i = 0; i < tripleStraightGroups.length; i++) {
            tripleStraightGroups[i] = new Vector();
        }
    }

    /**
     * Expects equal values to sit next to each other in cards, as after sorting; a value split
     * across two places is counted as two separate groups.
     */
    public final void classify(Vector cards) {
        int count = 1;
        int value;
        // i advances by the size of the group just counted, so each group is visited once.
        for (int i = 0; i < cards.size(); i += count) {
            value = CardUtil.valueAt(cards, i);
            count = 1;
            if (i + 1 < cards.size()) {
                // Counts how many following entries repeat value, stopping at the end of the list.
                // Example: for 5,5,5,9, the value 5 gets count 3, i jumps to 3, and 9 gets count
                // 1.
                while (value == CardUtil.valueAt(cards, i + count)) {
                    if (++count + i >= cards.size()) break;
                }
            }
            countGroups[count].addElement(new Integer(value));
        }

        // Both 16 and 17 must appear as singles for the pair to be recorded, under 16, in
        // countGroups[5].
        int cardCount = 0;
        for (int i = 0; i < countGroups[1].size(); i++) {
            value = CardUtil.valueAt(countGroups[1], i);
            if (value == 16 || value == 17) {
                cardCount++;
            }
        }
        if (cardCount == 2) {
            countGroups[5].addElement(new Integer(16));
        }

        // classified[i] gathers the values with more than i copies from countGroups 1 to 3, sorted
        // ascending; values 15, 16, 17 and four-of-a-kind values are left out, so no run includes
        // them.
        Vector[] classified = new Vector[3];
        for (int i = 0; i < 3; i++) {
            classified[i] = new Vector();
            for (int j = i + 1; j < 4; j++) {
                if (countGroups[j].size() > 0) {
                    for (int k = 0; k < countGroups[j].size(); k++) {
                        value = CardUtil.valueAt(countGroups[j], k);
                        if (value != 15 && value != 16 && value != 17) {
                            int pos = 0;
                            // Insertion sort: the new value goes after every entry not greater
                            // than it.
                            while (pos < classified[i].size() && value >= CardUtil.valueAt(classified[i], pos)) {
                                pos++;
                            }
                            classified[i].insertElementAt(countGroups[j].elementAt(k), pos);
                        }
                    }
                }
            }
        }

        if (classified[0].size() > 0) {
            for (int i = 0; i < straightGroups.length; i++) {
                // Run length is 5 + i, so j stops where fewer values than that remain. Example:
                // the list 3,4,5,6,7,9 gives start 3 at length 5; length 6 finds nothing, so the
                // outer loop ends.
                for (int j = 0; j < classified[0].size() - 4 - i; j++) {
                    value = CardUtil.valueAt(classified[0], j);
                    boolean straight = true;
                    for (int k = 1; k < 5 + i; k++) {
                        if (CardUtil.valueAt(classified[0], j + k) - value != k) {
                            straight = false;
                            // On a gap at offset k, j lands on the gap's position after the loop
                            // increment, since every window starting before it would contain the
                            // same gap.
                            j = j + k - 1;
                            break;
                        }
                    }
                    if (straight) {
                        straightGroups[i].addElement(new Integer(value));
                    }
                }
                // No run of this length means no longer run either, so the search ends.
                if (straightGroups[i].size() == 0) {
                    break;
                }
            }
        }

        if (classified[1].size() > 0) {
            for (int i = 0; i < pairStraightGroups.length; i++) {
                // Same scan over values with two or more copies; the shortest pair run is three
                // values.
                for (int j = 0; j < classified[1].size() - 2 - i; j++) {
                    value = CardUtil.valueAt(classified[1], j);
                    boolean pairStraight = true;
                    for (int k = 1; k < 3 + i; k++) {
                        if (CardUtil.valueAt(classified[1], j + k) - value != k) {
                            pairStraight = false;
                            j = j + k - 1;
                            break;
                        }
                    }
                    if (pairStraight) {
                        pairStraightGroups[i].addElement(new Integer(value));
                    }
                }
                if (pairStraightGroups[i].size() == 0) {
                    break;
                }
            }
        }

        if (classified[2].size() > 0) {
            for (int i = 0; i < tripleStraightGroups.length; i++) {
                // Triple runs start at two consecutive values, so for the shortest length j stops
                // one before the end.
                for (int j = 0; j < classified[2].size() - 1 - i; j++) {
                    value = CardUtil.valueAt(classified[2], j);
                    boolean tripleStraight = true;
                    for (int k = 1; k < 2 + i; k++) {
                        if (CardUtil.valueAt(classified[2], j + k) - value != k) {
                            tripleStraight = false;
                            j = j + k - 1;
                            break;
                        }
                    }
                    if (tripleStraight) {
                        tripleStraightGroups[i].addElement(new Integer(value));
                    }
                }
                if (tripleStraightGroups[i].size() == 0) {
                    break;
                }
            }
        }
    }

    /**
     * Removes the cards needed by pattern from inputCards and reclassifies the rest. lowRank is
     * the lowest value and size the total card count.
     */
    public final void computeResult() {
        // A null pattern leaves cards empty and result as the constructor filled it, so only
        // classify runs.
        if (pattern != null) {
            // With cards empty, a kind outside 1 to 6 and no extras leave result empty.
            result.removeAllElements();
            if (pattern.value == 1) { // Straight
                // For a straight, size is both the card count and the number of values: lowRank 3
                // with size 5 gives 3 to 7.
                for (int i = 0; i < pattern.size; i++) {
                    cards.addElement(new Integer(pattern.lowRank + i));
                }
            } else if (pattern.value == 2) { // Pair straight
                // For pairs size counts cards, so 6 cards give 3 consecutive values, each added
                // twice.
                for (int i = 0; i < pattern.size / 2; i++) {
                    for (int j = 0; j < 2; j++) {
                        cards.addElement(new Integer(pattern.lowRank + i));
                    }
                }
            } else if (pattern.value == 3) { // Triple straight
                // For example, size 6 gives two values, each added three times.
                for (int i = 0; i < pattern.size / 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        cards.addElement(new Integer(pattern.lowRank + i));
                    }
                }
            } else if (pattern.value == 4) { // Quad + extras
                // The four copies of lowRank; any extras come from pattern.extras below.
                for (int i = 0; i < 4; i++) {
                    cards.addElement(new Integer(pattern.lowRank));
                }
            } else if (pattern.value == 5) { // Four of a kind
                for (int i = 0; i < 4; i++) {
                    cards.addElement(new Integer(pattern.lowRank));
                }
            } else if (pattern.value == 6) { // Both jokers
                // The joker pair needs no rank from the pattern.
                cards.addElement(new Integer(16));
                cards.addElement(new Integer(17));
            }

            // Extras are used only when count is nonzero, which is also the only case where cards
            // is re-sorted below, since extras may be lower than the pattern's own values.
            if (pattern.count != 0 && pattern.extras != null) {
                for (int i = 0; i < pattern.extras.length; i++) {
                    cards.addElement(new Integer(pattern.extras[i]));
                }
            }
        }

        if (cards.size() > 0) {
            if (pattern.count != 0) {
                Vector sortedCards = new Vector();
                for (int i = 0; i < cards.size(); i++) {
                    int pos = 0;
                    int value = CardUtil.valueAt(cards, i);
                    // Insertion sort leaves cards ascending, so its last element is the highest
                    // value still to remove.
                    while (pos < sortedCards.size() && value >= CardUtil.valueAt(sortedCards, pos)) {
                        pos++;
                    }
                    sortedCards.insertElementAt(new Integer(value), pos);
                }
                cards = sortedCards;
            }

            // Each input card is checked only against the last remaining entry of cards, and a
            // match removes that entry instead of copying the card. All of cards is consumed when
            // inputCards runs from high to low. Example: input 9,7,7,5 with cards 7,7 keeps 9,
            // drops both 7s and keeps 5.
            for (int i = 0; i < inputCards.size(); i++) {
                int value = CardUtil.valueAt(inputCards, i);
                // -1 matches no card value, so once cards is empty every remaining input card is
                // kept.
                int lastValue = -1;
                if (cards.size() > 0) {
                    lastValue = CardUtil.valueAt(cards, cards.size() - 1);
                }
                if (value != lastValue) {
                    result.addElement(new Integer(value));
                } else {
                    cards.removeElementAt(cards.size() - 1);
                }
            }
        }
        // Classifies what remains, filling the group vectors for the caller.
        classify(result);
    }
}
