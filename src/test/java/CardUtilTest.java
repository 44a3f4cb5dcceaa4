/*
 * Checks CardUtil's rules on hand-built cards: how findCombo reads and refuses selections, which
 * plays beat which, the deal and the hand order, how removeCards splits a hand, and the bid, lead
 * and answer of the computer seats. Selections are rank lists turned into Vectors by
 * GameHost.ranks. Seats are the canvas's three shared players, refilled through GameHost.deal, so
 * each test sets every seat and landlordIndex it reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the jobs: combinations, what beats what, the deal and the hand order, and the
 * computer seats' bid, lead and answer. The canvas's seats need the game's host running.
 */
public class CardUtilTest {
    /**
     * GameHost.start launches the MIDlet only while CardGameCanvas.instance is null, so this class
     * and JobsTest in one JVM share one running game and its seats.
     */
    @BeforeClass
    public static void startHost() {
        GameHost.start();
    }

    static Card combo(int... ranks) {
        return CardUtil.findCombo(GameHost.ranks(ranks));
    }

    static void assertCombo(Card combo, int value, int lowRank, int size, int... extras) {
        assertEquals(value, combo.value);
        assertEquals(lowRank, combo.lowRank);
        assertEquals(size, combo.size);
        assertEquals(extras.length, combo.count);
        if (extras.length > 0) {
            assertArrayEquals(extras, combo.extras);
        }
    }

    /**
     * deal empties the seat and adds each card through addCard, so the hand ends highest first
     * whatever order the cards are given in. Clearing the table cards keeps an earlier test's play
     * off this seat.
     */
    static HandRenderer seat(int index, int... cards) {
        HandRenderer seat = CardGameCanvas.players[index];
        GameHost.deal(seat, cards);
        seat.playedRanks.removeAllElements();
        seat.playedSuits.removeAllElements();
        return seat;
    }

    @Test
    public void findComboReadsEachKind() {
        assertCombo(combo(9), 1, 9, 1);
        assertCombo(combo(3, 4, 5, 6, 7, 8), 1, 3, 6);
        assertCombo(combo(15, 15), 2, 15, 2);
        assertCombo(combo(5, 5, 6, 6, 7, 7), 2, 5, 6);
        assertCombo(combo(15, 15, 15), 3, 15, 3);
        // One triple and one single: rest is 4 - 3 = 1, equal to the triple count with one single
        // group, so kicked copies the 4 into extras.
        assertCombo(combo(4, 9, 9, 9), 3, 9, 3, 4);
        assertCombo(combo(9, 9, 9, 12, 12), 3, 9, 3, 12, 12);
        // Triples of 7 and 8 form a run from 7; rest is 8 - 6 = 2 singles, one per triple, copied
        // in selection order as 3 and 16.
        assertCombo(combo(3, 7, 7, 7, 8, 8, 8, 16), 3, 7, 6, 3, 16);
        assertCombo(combo(3, 5, 10, 10, 10, 10), 4, 10, 4, 3, 5);
        assertCombo(combo(3, 3, 6, 6, 6, 6, 14, 14), 4, 6, 4, 3, 3, 14, 14);
        assertCombo(combo(8, 8, 8, 8), 5, 8, 4);
        assertCombo(combo(16, 17), 6, 16, 2);
    }

    @Test
    public void findComboRefusesInvalidSelections() {
        assertNull(combo(3, 4));
        assertNull(combo(3, 4, 5, 6));
        // Five singles, so the null rests on classify starting no run of five at 11, that is, on
        // the 2 being kept out of runs.
        assertNull(combo(11, 12, 13, 14, 15));
        assertNull(combo(3, 3, 4, 4));
        assertNull(combo(3, 3, 5, 5, 6, 6));
        // rest is 2, which would suit one pair, but the 3 and 4 are singles, so no triple case
        // holds.
        assertNull(combo(3, 4, 5, 5, 5));
        assertNull(combo(3, 3, 3, 5, 5, 5));
        assertNull(combo(14, 14, 14, 15, 15, 15));
        assertNull(combo(4, 7, 7, 7, 7));
        assertNull(combo(3, 16, 17));
        assertNull(combo(3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16));
    }

    @Test
    public void beatsAcrossKindsBombsAndRocket() {
        Card lead = new Card(0, 0, 0);
        Card bomb = combo(8, 8, 8, 8);
        Card rocket = combo(16, 17);
        assertTrue(CardUtil.beats(lead, combo(3)));
        assertFalse(CardUtil.beats(combo(9), combo(9)));
        assertFalse(CardUtil.beats(combo(9), combo(10, 10)));
        assertFalse(CardUtil.beats(combo(3, 4, 5, 6, 7), combo(4, 5, 6, 7, 8, 9)));
        // Same triple kind and size, but the kickers differ: a pair gives count 2 against the
        // table's single, count 1.
        assertFalse(CardUtil.beats(combo(4, 9, 9, 9), combo(5, 5, 10, 10, 10)));
        assertTrue(CardUtil.beats(combo(4, 9, 9, 9), combo(3, 10, 10, 10)));
        assertTrue(CardUtil.beats(combo(15, 15, 14, 14, 14), bomb));
        assertTrue(CardUtil.beats(bomb, combo(9, 9, 9, 9)));
        assertFalse(CardUtil.beats(bomb, combo(3, 3, 3, 3)));
        assertTrue(CardUtil.beats(bomb, rocket));
        assertFalse(CardUtil.beats(rocket, combo(15, 15, 15, 15)));
    }

    @Test
    public void dealAndAddCardKeepTheHandHighestFirst() {
        for (int i = 0; i < 3; i++) {
            // buildDeck adds to whatever the seats hold, so each is emptied first; otherwise a
            // hand would end above 17 cards.
            seat(i);
        }
        CardUtil.buildDeck();
        for (int i = 0; i < 3; i++) {
            Vector ranks = CardGameCanvas.players[i].ranks;
            assertEquals(17, ranks.size());
            for (int j = 1; j < ranks.size(); j++) {
                assertTrue(CardUtil.valueAt(ranks, j - 1) >= CardUtil.valueAt(ranks, j));
            }
        }

        HandRenderer hand = seat(0, 14, 110, 5);
        CardUtil.addCard(hand, 207);
        CardUtil.addCard(hand, 417);
        CardUtil.addCard(hand, 303);
        assertEquals(GameHost.ranks(17, 14, 10, 7, 5, 3), hand.ranks);
        assertEquals(GameHost.ranks(4, 0, 1, 2, 0, 3), hand.suits);
        // Moves the last card, the 3, to the front: inserting its copy at 0 shifts the original to
        // index 6, which is then removed, leaving sortHand a hand out of order.
        hand.ranks.insertElementAt(hand.ranks.elementAt(5), 0);
        hand.suits.insertElementAt(hand.suits.elementAt(5), 0);
        hand.ranks.removeElementAt(6);
        hand.suits.removeElementAt(6);
        CardUtil.sortHand(hand);
        assertEquals(GameHost.ranks(17, 14, 10, 7, 5, 3), hand.ranks);
        assertEquals(GameHost.ranks(4, 0, 1, 2, 0, 3), hand.suits);
    }

    @Test
    public void removeCardsMovesTheCombinationWithItsKickersAndSuits() {
        // addCard puts each new 9 after those already held, so the hand reads 15, 9, 9, 9, 5, 4
        // with suits 1, 0, 1, 2, 3, 0.
        HandRenderer hand = seat(1, 115, 9, 109, 209, 305, 4);
        hand.playedRanks.addElement(new Integer(12));
        hand.playedSuits.addElement(new Integer(0));
        CardUtil.removeCards(combo(4, 9, 9, 9), hand);
        assertEquals(GameHost.ranks(9, 9, 9, 4), hand.playedRanks);
        assertEquals(GameHost.ranks(0, 1, 2, 0), hand.playedSuits);
        assertEquals(GameHost.ranks(15, 5), hand.ranks);
        assertEquals(GameHost.ranks(1, 3), hand.suits);
    }

    @Test
    public void computerBidFollowsHandStrength() {
        seat(1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 103, 104, 105, 106, 107);
        CardUtil.chooseBid(1);
        assertEquals(-1, CardGameCanvas.players[1].bid);
        // Three 2s score 3 and one joker 2, 5 points, which bids 2; with only three 2s there is no
        // bomb point.
        seat(2, 15, 115, 215, 416, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 103);
        CardUtil.chooseBid(2);
        assertEquals(2, CardGameCanvas.players[2].bid);
        seat(2, 15, 115, 416, 417, 9, 109, 209, 309, 7, 8, 10, 11, 12, 13, 14, 103, 104);
        CardUtil.chooseBid(2);
        assertEquals(3, CardGameCanvas.players[2].bid);
    }

    @Test
    public void bestLeadPlaysFromTheLowestRankAndKeepsBombsForLast() {
        assertCombo(CardUtil.bestLead(seat(1, 15, 13, 9, 8, 7, 105, 5, 4)), 1, 4, 1);
        assertCombo(CardUtil.bestLead(seat(1, 15, 8, 7, 6, 5, 4, 3)), 1, 3, 6);
        assertCombo(CardUtil.bestLead(seat(1, 5, 105, 6, 106, 7, 107, 9)), 2, 5, 6);
        // The rocket's jokers are zeroed, so the triple's single kicker is the 14; the pair of 12
        // exceeds the one-card limit of that first pass.
        assertCombo(CardUtil.bestLead(seat(1, 3, 103, 203, 12, 112, 14, 16, 17)), 3, 3, 3, 14);
        assertCombo(CardUtil.bestLead(seat(1, 3, 103, 203, 12, 112, 416, 417)), 3, 3, 3, 12, 12);
        assertCombo(CardUtil.bestLead(seat(1, 3, 103, 203, 303, 10)), 1, 10, 1);
        assertCombo(CardUtil.bestLead(seat(1, 3, 103, 203, 303, 416, 417)), 5, 3, 4);
        assertCombo(CardUtil.bestLead(seat(1, 416, 417)), 6, 16, 2);
    }

    @Test
    public void findResponseBeatsWithTheLowestOfTheKindThenBombsAndRocket() {
        CardGameCanvas.instance.landlordIndex = 1;
        HandRenderer landlord = seat(1, 3, 6, 106, 206, 8, 108, 208, 9, 10, 11, 12, 13, 14, 15, 115);
        assertCombo(CardUtil.findResponse(combo(5, 5, 5), landlord, 0).pattern, 3, 6, 3);
        assertCombo(CardUtil.findResponse(combo(4, 5, 5, 5), landlord, 0).pattern, 3, 6, 3, 3);
        assertCombo(CardUtil.findResponse(combo(9, 10, 11, 12, 13), landlord, 0).pattern, 1, 10, 5);
        assertNull(CardUtil.findResponse(combo(15, 15, 15), landlord, 0));

        seat(1, 3, 7, 107, 207, 307, 416, 417);
        // Unlike bestLead, findResponse keeps the jokers in the counts, so the 16 is the lowest
        // single above the table's 2.
        assertCombo(CardUtil.findResponse(combo(15), landlord, 0).pattern, 1, 16, 1);
        assertCombo(CardUtil.findResponse(combo(6, 6, 6, 6), landlord, 0).pattern, 5, 7, 4);
        assertCombo(CardUtil.findResponse(combo(9, 9, 9, 9), landlord, 0).pattern, 6, 16, 2);
    }

    @Test
    public void farmersLetTheirPartnersPlayStand() {
        CardGameCanvas.instance.landlordIndex = 0;
        HandRenderer farmer = seat(2, 14, 114, 15);
        assertNull(CardUtil.findResponse(combo(3), farmer, 1));
        // Against the landlord it plays the lowest held single above 3, the 14, breaking its pair
        // rather than playing the 2.
        assertCombo(CardUtil.findResponse(combo(3), farmer, 0).pattern, 1, 14, 1);
        CardGameCanvas.instance.landlordIndex = 2;
        assertCombo(CardUtil.findResponse(combo(3), farmer, 1).pattern, 1, 14, 1);
    }

    @Test
    public void classifyFindsRunsOutsideTwosJokersAndBombs() {
        CardHand hand = new CardHand();
        hand.classify(GameHost.ranks(15, 14, 13, 12, 11, 10, 9, 9, 8, 8, 8, 7, 7, 7, 6, 6, 4, 4, 4, 4, 3));
        // straightGroups[i] lists the starts of runs of i + 5 cards: 6 to 10 is the lowest, 10 to
        // 14 the highest, and no run reaches the 2.
        assertEquals(GameHost.ranks(6, 7, 8, 9, 10), hand.straightGroups[0]);
        assertEquals(GameHost.ranks(6), hand.straightGroups[4]);
        assertEquals(0, hand.straightGroups[5].size());
        assertEquals(GameHost.ranks(6), hand.pairStraightGroups[1]);
        assertEquals(GameHost.ranks(7), hand.tripleStraightGroups[0]);
        assertEquals(GameHost.ranks(4), hand.countGroups[4]);
    }
}
