import java.util.Random;
import java.util.Vector;

/**
 * Cards, the deal, the hand order and the combinations. A card is suit * 100 + rank: ranks 3 to
 * 14 (A), 15 for the 2, and 16 and 17 for the jokers, which take suit 4. A hand keeps its ranks
 * highest first, with the suits in step.
 */
public final class CardUtil {
    private static Random random = new Random();

    public static int valueAt(Vector values, int index) {
        return ((Integer) values.elementAt(index)).intValue();
    }

    /**
     * Both ends are included.
     */
    public static int randomInRange(int lo, int hi) {
        // hi must not be below lo. randomInRange(0, 3) gives 0, 1, 2 or 3, and equal ends always
        // give lo.
        return lo + random.nextInt(hi - lo + 1);
    }

    /**
     * Inserts the card after every card of the same or a higher rank, so the hand stays ordered.
     */
    public static void addCard(HandRenderer seat, int card) {
        int pos = 0;
        // Only ranks are compared. The >= puts a new card after the cards of its rank, so equal
        // ranks keep the order they came in.
        while (pos < seat.ranks.size() && valueAt(seat.ranks, pos) >= card % 100) {
            pos++;
        }
        // Rank and suit go in at the same index, so the two vectors stay in step.
        seat.ranks.insertElementAt(new Integer(card % 100), pos);
        seat.suits.insertElementAt(new Integer(card / 100), pos);
    }

    /**
     * Restores the order after the vectors were moved by hand. Cards of one rank keep their
     * relative order, suits included, because addCard keeps arrival order.
     */
    public static void sortHand(HandRenderer seat) {
        // The cards are read out before the vectors are cleared, since addCard refills those same
        // vectors.
        int[] cards = new int[seat.ranks.size()];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = valueAt(seat.suits, i) * 100 + valueAt(seat.ranks, i);
        }
        seat.ranks.removeAllElements();
        seat.suits.removeAllElements();
        for (int i = 0; i < cards.length; i++) {
            addCard(seat, cards[i]);
        }
    }

    /**
     * Shuffles the 54 cards, deals 17 to each seat in turn and keeps the last 3 as the bottom
     * cards.
     */
    public static void buildDeck() {
        int[] deck = new int[54];
        for (int i = 0; i < 52; i++) {
            // i / 13 is the suit and i % 13 + 3 the rank, 3 to 15: i = 25 gives 115.
            deck[i] = (i / 13) * 100 + i % 13 + 3;
        }
        deck[52] = 416;
        deck[53] = 417;
        // Each step swaps position i with one from 0 to i, i included, so every order of the deck
        // can come out.
        for (int i = deck.length - 1; i > 0; i--) {
            int j = randomInRange(0, i);
            int card = deck[i];
            deck[i] = deck[j];
            deck[j] = card;
        }
        // Cards are added to what the seats already hold, so the hands must be empty before the
        // deal. The 51 cards go round the three seats, 17 each.
        for (int i = 0; i < 51; i++) {
            addCard(CardGameCanvas.players[i % 3], deck[i]);
        }
        for (int i = 0; i < 3; i++) {
            CardGameCanvas.bottomCards[i] = deck[51 + i];
        }
    }

    /**
     * Reads the selected ranks, lowest first, as a combination, or gives null. value is the kind,
     * lowRank the lowest rank of the main part, size its number of cards, count the number of
     * kicker cards and extras their ranks.
     */
    public static Card findCombo(Vector ranks) {
        int size = ranks.size();
        CardHand hand = new CardHand();
        hand.classify(ranks);
        Vector[] groups = hand.countGroups;
        // Only a selection of exactly two cards can be the rocket.
        if (size == 2 && groups[5].size() > 0) {
            return new Card(6, 16, 2);
        }
        if (groups[4].size() > 0) {
            // A quad goes alone as a bomb, or with two singles or two pairs.
            if (groups[4].size() > 1) {
                return null;
            }
            if (size == 4) {
                return new Card(5, valueAt(groups[4], 0), 4);
            }
            // && binds before ||. Six cards take any two kickers, even a pair, while eight need
            // exactly two pairs. count is size - 4, so 2 or 4.
            if (size == 6 || size == 8 && groups[2].size() == 2) {
                return kicked(new Card(4, valueAt(groups[4], 0), 4, size - 4), ranks);
            }
            return null;
        }
        int triples = groups[3].size();
        if (triples > 0) {
            // Triples in a row, bare or with one single or one pair for each triple.
            int low;
            if (triples == 1) {
                low = valueAt(groups[3], 0);
            } else if (hand.tripleStraightGroups[triples - 2].size() > 0) {
                low = valueAt(hand.tripleStraightGroups[triples - 2], 0);
            } else {
                return null;
            }
            // rest is the cards beyond the triples. 3,7,7,7,8,8,8,16 has rest 2: one single for
            // each of two triples.
            int rest = size - 3 * triples;
            if (rest == 0 || rest == triples && groups[1].size() == triples
                || rest == 2 * triples && groups[2].size() == triples) {
                return kicked(new Card(3, low, 3 * triples, rest), ranks);
            }
            return null;
        }
        int pairs = groups[2].size();
        if (pairs > 0) {
            // A pair takes no single, so pairs mixed with singles give null.
            if (groups[1].size() > 0) {
                return null;
            }
            if (pairs == 1) {
                return new Card(2, valueAt(groups[2], 0), 2);
            }
            // pairStraightGroups[k] lists runs of k + 3 pairs, so two pairs alone are no
            // combination.
            if (pairs >= 3 && hand.pairStraightGroups[pairs - 3].size() > 0) {
                return new Card(2, valueAt(hand.pairStraightGroups[pairs - 3], 0), size);
            }
            return null;
        }
        if (size == 1) {
            return new Card(1, valueAt(ranks, 0), 1);
        }
        // straightGroups[k] lists runs of k + 5 singles. 12 is the longest, 3 to the A.
        if (size >= 5 && size <= 12 && hand.straightGroups[size - 5].size() > 0) {
            return new Card(1, valueAt(hand.straightGroups[size - 5], 0), size);
        }
        return null;
    }

    /**
     * Card(0, 0, 0) on the table lets any play lead. The rocket beats all, and a bomb beats all
     * but a higher bomb or the rocket. Otherwise the play needs the same kind, length and kickers,
     * and a higher main part.
     */
    public static boolean beats(Card table, Card play) {
        if (table.value == 0 || play.value == 6) {
            return true;
        }
        if (table.value == 6) {
            return false;
        }
        if (play.value == 5) {
            // A bomb beats any non-bomb, four with two included. Between two bombs only the rank
            // counts.
            return table.value != 5 || play.lowRank > table.lowRank;
        }
        // Kicker ranks are never compared. count alone tells one single from one pair, or two
        // singles from two pairs.
        return play.value == table.value && play.size == table.size
               && play.count == table.count && play.lowRank > table.lowRank;
    }

    /**
     * Moves the combination's cards, kickers included, from the hand to the seat's table cards.
     */
    public static void removeCards(Card combo, HandRenderer seat) {
        // Earlier table cards are cleared first, so the seat shows only this combination.
        seat.playedRanks.removeAllElements();
        seat.playedSuits.removeAllElements();
        CardHand left = new CardHand(combo, seat.ranks);
        left.computeResult();
        // What is left stands in the hand's order, so every card it skips is played.
        int kept = 0;
        // i moves on only when a card stays, since removing a card shifts the next one into i.
        for (int i = 0; i < seat.ranks.size();) {
            if (kept < left.result.size() && valueAt(seat.ranks, i) == valueAt(left.result, kept)) {
                kept++;
                i++;
            } else {
                seat.playedRanks.addElement(seat.ranks.elementAt(i));
                seat.playedSuits.addElement(seat.suits.elementAt(i));
                seat.ranks.removeElementAt(i);
                seat.suits.removeElementAt(i);
            }
        }
    }

    /**
     * Sets a computer seat's bid from its hand: a point for each 2, two for each joker and three
     * for each bomb. 3, 5 and 7 points bid 1, 2 and 3; fewer pass with -1.
     */
    public static void chooseBid(int seatIndex) {
        HandRenderer seat = CardGameCanvas.players[seatIndex];
        CardHand hand = new CardHand();
        hand.classify(seat.ranks);
        // A quad of 2s scores 3 + 4 = 7 and bids 3 by itself.
        int points = 3 * hand.countGroups[4].size();
        for (int i = 0; i < seat.ranks.size(); i++) {
            int rank = valueAt(seat.ranks, i);
            if (rank == 15) {
                points++;
            } else if (rank > 15) {
                points += 2;
            }
        }
        // Three 2s and a joker score 3 + 2 = 5, so the seat bids 2.
        seat.bid = points < 3 ? -1 : points < 5 ? 1 : points < 7 ? 2 : 3;
    }

    /**
     * The lead of a computer seat that played last: the longest run from its lowest rank, else
     * that rank's single, pair or triple. Bombs and the rocket go only when nothing else is left.
     */
    public static Card bestLead(HandRenderer seat) {
        CardHand hand = new CardHand();
        hand.classify(seat.ranks);
        int[] counts = countRanks(hand);
        if (hand.countGroups[5].size() > 0) {
            // The rocket's jokers are kept out of every other combination.
            counts[16] = 0;
            counts[17] = 0;
        }
        int low = 3;
        // Ranks held four times are skipped as bombs. low reaches 18 when only bombs or the rocket
        // remain.
        while (low < 18 && (counts[low] == 0 || counts[low] == 4)) {
            low++;
        }
        if (low == 18) {
            // The lowest bomb goes before higher ones and before the rocket.
            for (low = 3; low < 16; low++) {
                if (counts[low] == 4) {
                    return new Card(5, low, 4);
                }
            }
            return new Card(6, 16, 2);
        }
        int width = counts[low];
        Vector[] runs = width == 1 ? hand.straightGroups
                : width == 2 ? hand.pairStraightGroups : hand.tripleStraightGroups;
        // The shortest run of each width is 5 singles, 3 pairs or 2 triples, so runs[i] holds runs
        // of shortest + i ranks.
        int shortest = width == 1 ? 5 : width == 2 ? 3 : 2;
        // Searching from the longest plays the longest run starting at low. 3 to 8 held singly
        // gives Card(1, 3, 6).
        for (int i = runs.length - 1; i >= 0; i--) {
            if (runs[i].contains(new Integer(low))) {
                return new Card(width, low, (shortest + i) * width);
            }
        }
        if (width == 3) {
            // A triple takes the lowest single, else the lowest pair.
            for (int kick = 1; kick < 3; kick++) {
                Card triple = new Card(3, low, 3, kick);
                if (addKickers(triple, counts, 1, kick, kick)) {
                    return triple;
                }
            }
        }
        return new Card(width, low, width);
    }

    /**
     * A computer seat's answer to the table: the lowest combination of its kind that beats it,
     * else the lowest bomb that does, else the rocket. null passes, and so does a farmer whose
     * partner played last. The landlord is CardGameCanvas.instance.landlordIndex.
     */
    public static CardHand findResponse(Card table, HandRenderer seat, int lastPlayerIndex) {
        int landlord = CardGameCanvas.instance.landlordIndex;
        // A farmer passes on every play that is not the landlord's, while the landlord always
        // looks for an answer.
        if (seat != CardGameCanvas.players[landlord] && lastPlayerIndex != landlord) {
            return null;
        }
        CardHand hand = new CardHand();
        hand.classify(seat.ranks);
        int[] counts = countRanks(hand);
        Card play = null;
        // Only kinds 1 to 4 are matched by kind. A bomb on the table goes straight to the
        // higher-bomb search.
        if (table.value >= 1 && table.value <= 4) {
            play = sameKind(table, counts);
        }
        // beats rules out bombs at or below a bomb on the table. Jokers are not held back here, so
        // one joker of the rocket may answer a single.
        for (int rank = 3; play == null && rank < 16; rank++) {
            if (counts[rank] == 4 && beats(table, new Card(5, rank, 4))) {
                play = new Card(5, rank, 4);
            }
        }
        if (play == null && hand.countGroups[5].size() > 0) {
            play = new Card(6, 16, 2);
        }
        return play == null ? null : new CardHand(play, seat.ranks);
    }

    // The lowest combination of the table's kind, length and kickers above it, breaking no bomb
    // unless it is four with two.
    private static Card sameKind(Card table, int[] counts) {
        int width = width(table);
        // length is the ranks in the main part. 7,7,7,8,8,8 gives 6 / 3 = 2, and four with two
        // gives 1.
        int length = table.size / width;
        // Runs stop at the A; a lone single, pair or triple may go up to the jokers.
        int top = length > 1 ? 14 : 17;
        for (int low = table.lowRank + 1; low + length - 1 <= top; low++) {
            boolean held = true;
            for (int rank = low; rank < low + length; rank++) {
                // A rank held four times is never used for a narrower play.
                held = held && counts[rank] >= width && (counts[rank] < 4 || width == 4);
            }
            if (held) {
                Card play = new Card(table.value, low, table.size, table.count);
                // number is the kicker groups: two for four with two, else one per rank. count /
                // number is the cards in each group, so two triples with count 4 take two pairs.
                int number = table.value == 4 ? 2 : length;
                // most 3 lets a kicker split a triple but never a bomb. When kickers run short,
                // the next higher low is tried.
                if (play.count == 0 || addKickers(play, counts, number, play.count / number, 3)) {
                    return play;
                }
            }
        }
        return null;
    }

    // Puts the lowest ranks outside the main part that the hand holds kick to most times into
    // extras, kick cards of each, number of them; false when too few are there.
    private static boolean addKickers(Card combo, int[] counts, int number, int kick, int most) {
        combo.extras = new int[number * kick];
        // top is the main part's highest rank: lowRank 7, size 6 and width 3 give 8.
        int top = combo.lowRank + combo.size / width(combo) - 1;
        int found = 0;
        // Ranks go lowest first, and each fitting rank gives kick cards until extras is full.
        for (int rank = 3; rank < 18 && found < combo.extras.length; rank++) {
            if ((rank < combo.lowRank || rank > top) && counts[rank] >= kick
                && counts[rank] <= most) {
                for (int i = 0; i < kick; i++) {
                    combo.extras[found++] = rank;
                }
            }
        }
        // A false result leaves extras only part filled.
        return found == combo.extras.length;
    }

    // Gives findCombo's selection its kickers: the ranks outside the main part.
    private static Card kicked(Card combo, Vector ranks) {
        int top = combo.lowRank + combo.size / width(combo) - 1;
        combo.extras = new int[combo.count];
        int found = 0;
        for (int i = 0; i < ranks.size(); i++) {
            int rank = valueAt(ranks, i);
            // Every selected card outside the main part is a kicker, in selection order. findCombo
            // has already checked that there are exactly count of them.
            if (rank < combo.lowRank || rank > top) {
                combo.extras[found++] = rank;
            }
        }
        return combo;
    }

    // Cards of each rank in the main part: the rocket is two ranks of one card.
    private static int width(Card combo) {
        // The rocket has width 1, so its top is 16 + 2 / 1 - 1 = 17. Four with two and the bomb
        // have width 4, and the rest their value.
        return combo.value == 6 ? 1 : combo.value >= 4 ? 4 : combo.value;
    }

    // How many cards of each rank, 3 to 17, the classified hand holds.
    private static int[] countRanks(CardHand hand) {
        // 18 entries give rank 17 a slot. Entries 0 to 2 stay 0.
        int[] counts = new int[18];
        // countGroups[5] is not read here.
        for (int times = 1; times < 5; times++) {
            for (int i = 0; i < hand.countGroups[times].size(); i++) {
                counts[valueAt(hand.countGroups[times], i)] = times;
            }
        }
        return counts;
    }
}
