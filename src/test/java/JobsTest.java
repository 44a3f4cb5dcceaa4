/*
 * Plays one session of the game through its own key handler, one test per job, with names sorted
 * so step01 to step15 run in order and each picks up the screen, hands and coins the one before
 * left. Keys go through GameHost.press, which waits until the game thread has read them;
 * awaitScreen and awaitStep poll the canvas's static screenState and gameState. Where a step needs
 * known cards it overwrites seats and bottom cards inside GameHost.idle, while the game thread
 * sleeps between frames. Coins are checked both in the canvas and in the ddzmoney record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of ../shared/JOBS.md, played in order through one run of the game: each test
 * starts where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Taken once after the host starts; seats refers to the canvas's own players array, so it
     * shows every change the game makes to the hands.
     */
    static CardGameCanvas game;
    static HandRenderer[] seats;

    @BeforeClass
    public static void startGame() {
        GameHost.start();
        game = CardGameCanvas.instance;
        seats = CardGameCanvas.players;
    }

    static void press(int... keyCodes) {
        GameHost.press(keyCodes);
    }

    static void awaitScreen(int screenState) {
        GameHost.waitFor("screen " + screenState, () -> CardGameCanvas.screenState == screenState);
    }

    /**
     * Both values must hold at once; a gameState is only waited for while screenState is 3.
     */
    static void awaitStep(int gameState) {
        GameHost.waitFor("step " + gameState,
                () -> CardGameCanvas.screenState == 3 && CardGameCanvas.gameState == gameState);
    }

    /**
     * Opens the store without creating it, reads record 1 as decimal text, and closes the store in
     * finally even when the read or the parse throws.
     */
    static int storedCoins() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ddzmoney", false);
        try {
            return Integer.parseInt(new String(store.getRecord(1)));
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void step01StartShowsSoundPromptThenMenu() {
        awaitScreen(24);
        press(GameHost.RIGHT_SOFT);
        awaitScreen(2);
        assertTrue(game.musicOn);
    }

    @Test
    public void step02MainMenuOpensRulesAndAbout() {
        press(GameHost.DOWN, GameHost.RIGHT);
        assertEquals(2, game.menuIndex);
        press(GameHost.FIRE);
        awaitScreen(5);
        press(GameHost.DOWN);
        assertTrue(game.scrollY < 3);
        press(GameHost.LEFT_SOFT);
        awaitScreen(2);
        press(GameHost.DOWN, GameHost.FIRE);
        awaitScreen(44);
        game.keyPressed(-7);
        awaitScreen(2);
        press(GameHost.UP, GameHost.LEFT);
        assertEquals(1, game.menuIndex);
    }

    @Test
    public void step03SoundTogglesTheMusic() {
        // Records whether a music player exists, since playing can only come back on when there is
        // one; without it both later checks expect false.
        boolean hasPlayer = game.musicPlayer.player != null;
        press(GameHost.FIRE);
        assertFalse(game.musicOn);
        assertFalse(game.musicPlayer.playing);
        press(GameHost.FIRE);
        assertTrue(game.musicOn);
        assertEquals(hasPlayer, game.musicPlayer.playing);
        game.hideNotify();
        assertFalse(game.musicPlayer.playing);
        game.showNotify();
        assertEquals(hasPlayer, game.musicPlayer.playing);
        press(GameHost.UP);
    }

    @Test
    public void step04OpponentChoice() throws Exception {
        press(GameHost.FIRE);
        awaitScreen(26);
        press(GameHost.FIRE, GameHost.RIGHT, GameHost.FIRE);
        assertEquals(0, CardGameCanvas.selectedLeft);
        assertEquals(1, CardGameCanvas.selectedRight);
        press(GameHost.FIRE);
        assertEquals(-1, CardGameCanvas.selectedRight);
        press(GameHost.RIGHT_SOFT);
        assertEquals(26, CardGameCanvas.screenState);
        press(GameHost.LEFT_SOFT);
        awaitScreen(2);

        press(GameHost.FIRE);
        awaitScreen(26);
        assertEquals(-1, CardGameCanvas.selectedLeft);
        press(GameHost.RIGHT, GameHost.RIGHT, GameHost.FIRE, GameHost.LEFT, GameHost.FIRE);
        assertEquals(2, CardGameCanvas.selectedLeft);
        assertEquals(1, CardGameCanvas.selectedRight);
        // Stores 40 coins before the right soft key starts play, so the first hand reads them, as
        // step05 asserts.
        new RecordManager().saveScore(40);
        press(GameHost.RIGHT_SOFT);
        awaitScreen(27);
    }

    @Test
    public void step05NewHandDealsAndReadsCoins() {
        awaitStep(19);
        // the tool help wraps by width: a last line of fewer but wider letters is cut too
        assertEquals(3 * CardGameCanvas.textFont.getHeight(), TextUtil.measureHeight(
                "iiiiiiiiiiiiiiiiiiiiiiiiiiiiii WWWWWWWWWWWWWWWWWWWW", CardGameCanvas.textFont, game.boxWidth));
        Vector cards = new Vector();
        for (int seat = 0; seat < 3; seat++) {
            assertEquals(17, seats[seat].ranks.size());
            for (int i = 0; i < 17; i++) {
                cards.addElement(new Integer(CardUtil.valueAt(seats[seat].suits, i) * 100
                                             + CardUtil.valueAt(seats[seat].ranks, i)));
            }
        }
        for (int i = 0; i < 3; i++) {
            cards.addElement(new Integer(CardGameCanvas.bottomCards[i]));
        }
        // Every number from 0 to 417 is checked: suits 0 to 3 with ranks 3 to 15 and the two
        // jokers must be present, all else absent; 215 is in, 316 and 400 are out. With a size of
        // 54, each card appears exactly once.
        for (int card = 0; card < 418; card++) {
            boolean inDeck = card % 100 >= 3 && card % 100 <= 15 && card < 400 || card == 416 || card == 417;
            assertEquals("card " + card, inDeck, cards.contains(new Integer(card)));
        }
        assertEquals(54, cards.size());
        assertEquals(40, CardGameCanvas.coins);
        press(GameHost.FIRE);
        awaitStep(16);
    }

    @Test
    public void step06PlayerBidsThreeAndTakesTheBottomCards() {
        // Fixed hands replace the deal so the later plays are known: seat 0 will get 8, 9 and a 12
        // from the bottom, and seat 1's cards hold the run it leads in step08.
        GameHost.idle(() -> {
            GameHost.deal(seats[0], 3, 103, 6, 7, 10, 110, 210, 11, 12, 13, 14, 114, 15, 115, 215, 416, 311);
            GameHost.deal(seats[1], 4, 105, 106, 107, 108, 109, 310, 111, 211, 212, 312, 113, 213, 214, 314, 315, 417);
            GameHost.deal(seats[2], 203, 303, 104, 204, 304, 5, 205, 305, 206, 306, 207, 307, 208, 308, 209, 309, 313);
            CardGameCanvas.bottomCards[0] = 8;
            CardGameCanvas.bottomCards[1] = 9;
            CardGameCanvas.bottomCards[2] = 112;
        });
        press(GameHost.DOWN);
        assertEquals(1, game.selectedIndex);
        press(GameHost.UP, GameHost.FIRE);
        awaitStep(1);
        assertEquals(0, game.landlordIndex);
        assertEquals(3, game.baseScore);
        assertTrue(game.showingCards);
        assertEquals(20, seats[0].ranks.size());
        assertTrue(seats[0].ranks.contains(new Integer(8)) && seats[0].ranks.contains(new Integer(9)));
    }

    @Test
    public void step07PlayerPlaysOnlyValidCombinations() {
        // hand: 16 15 15 15 14 14 13 12 12 11 11 10 10 10 9 8 7 6 3 3, cursor on card 17
        press(GameHost.LEFT);
        assertEquals(16, seats[0].cursor);
        // Cursor positions run from 1 to 20 and wrap: five RIGHT presses from 16 reach 1, where UP
        // raises the first card, index 0 in selected.
        press(GameHost.RIGHT, GameHost.RIGHT, GameHost.RIGHT, GameHost.RIGHT, GameHost.RIGHT, GameHost.UP);
        assertEquals(1, seats[0].cursor);
        // UP raises and DOWN lowers, so the 16 and a 3 end raised, indexes 0 and 19; they make no
        // combination, so FIRE plays nothing.
        press(GameHost.LEFT, GameHost.UP, GameHost.DOWN, GameHost.UP);
        assertEquals(20, seats[0].cursor);
        assertEquals(GameHost.ranks(0, 19), seats[0].selected);
        press(GameHost.FIRE);
        assertEquals(20, seats[0].ranks.size());
        assertEquals(1, CardGameCanvas.gameState);

        // Only the 3 is played, so the refused play left the 16 lowered.
        press(GameHost.UP, GameHost.FIRE);
        assertEquals(19, seats[0].ranks.size());
        assertEquals(GameHost.ranks(3), seats[0].playedRanks);
    }

    @Test
    public void step08ComputerSeatsAnswerPassAndLead() {
        // the right seat tops the 3 with its 4; the left seat lets its partner's play stand
        awaitStep(1);
        // Seat 1 answers the 3 with its lowest single, the 4; seat 2 passes, since seat 1, a
        // farmer like it, played last.
        assertEquals(GameHost.ranks(4), seats[1].playedRanks);
        assertEquals(16, seats[1].ranks.size());
        assertEquals(0, seats[2].playedRanks.size());
        assertEquals(17, seats[2].ranks.size());

        // a weaker single stays in the hand; fire with nothing raised passes
        press(GameHost.UP, GameHost.FIRE);
        assertEquals(19, seats[0].ranks.size());
        press(GameHost.FIRE);
        // the right seat played last, so it leads its longest run from its lowest card
        awaitStep(1);
        // After the 4, seat 1 holds 5 to A once each plus a second J, Q, K and A, a 2 and a joker;
        // its lowest rank, 5, starts a ten-card run, played highest first, leaving 6 cards.
        assertEquals(GameHost.ranks(14, 13, 12, 11, 10, 9, 8, 7, 6, 5), seats[1].playedRanks);
        assertEquals(6, seats[1].ranks.size());
        assertEquals(0, seats[2].playedRanks.size());
        assertEquals(1, game.lastPlayerIndex);
    }

    @Test
    public void step09Tools() {
        press(GameHost.STAR);
        assertEquals(17, CardGameCanvas.gameState);
        assertEquals(0, CardGameCanvas.itemCounts[0]);
        // Seat 0 now holds the 17, which only seat 1 was dealt, and no longer its last 3, while
        // seat 1's lowest card is a 3.
        assertTrue(seats[0].ranks.contains(new Integer(17)) && seats[0].ranks.contains(new Integer(13)));
        assertFalse(seats[0].ranks.contains(new Integer(3)));
        assertEquals(3, CardUtil.valueAt(seats[1].ranks, seats[1].ranks.size() - 1));
        awaitStep(1);

        press(GameHost.STAR);
        assertEquals("\u65e0\u6cd5\u4f7f\u7528<\u5077\u724c>", game.statusMessage);
        assertEquals(0, CardGameCanvas.itemCounts[0]);
        awaitStep(1);

        press(GameHost.ZERO);
        assertEquals(0, CardGameCanvas.itemCounts[1]);
        // Tool 1 leaves every hand's size as it was: 19, 6 and 17.
        assertEquals(19, seats[0].ranks.size());
        assertEquals(6, seats[1].ranks.size());
        assertEquals(17, seats[2].ranks.size());
        awaitStep(1);

        press(GameHost.POUND);
        assertEquals(0, CardGameCanvas.itemCounts[2]);
        // Tool 2 clears seat 1's table cards and makes seat 0 the last player.
        assertEquals(0, game.lastPlayerIndex);
        assertEquals(0, seats[1].playedRanks.size());
        awaitStep(1);
    }

    @Test
    public void step10RoundEndScoresAndSavesCoins() throws Exception {
        GameHost.idle(() -> {
            // Seat 0 gets only a quad of 5 and the farmers 17 cards each; cursor 1 puts the first
            // raise on the first 5.
            GameHost.deal(seats[0], 5, 105, 205, 305);
            GameHost.deal(seats[1], 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 103, 104, 106, 107, 108);
            GameHost.deal(seats[2], 203, 204, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215, 303, 304, 306, 307, 308);
            seats[0].cursor = 1;
        });
        // UP then RIGHT raise the four cards in turn, and FIRE plays the bomb, seat 0's last
        // cards, ending the round.
        press(GameHost.UP, GameHost.RIGHT, GameHost.UP, GameHost.RIGHT, GameHost.UP, GameHost.RIGHT, GameHost.UP);
        press(GameHost.FIRE);
        awaitStep(13);
        // base 3, doubled by the bomb, doubled for the landlord, doubled again for the spring
        assertEquals(2, game.multiplier);
        // The farmers never played, and each loses half of the landlord's 24.
        assertEquals(24, seats[0].score);
        assertEquals(-12, seats[1].score);
        assertEquals(-12, seats[2].score);
        press(GameHost.FIRE);
        awaitStep(11);
        // 64 is the 40 coins read in step05 plus seat 0's score of 24, and the store already holds
        // it.
        assertEquals(64, CardGameCanvas.coins);
        assertEquals(64, storedCoins());
    }

    @Test
    public void step11ShopSellsAToolOnlyWhenNoneIsHeldAndCoinsReach() throws Exception {
        press(GameHost.LEFT_SOFT);
        awaitStep(14);
        press(GameHost.RIGHT, GameHost.RIGHT, GameHost.LEFT, GameHost.LEFT);
        assertEquals(0, CardGameCanvas.shopIndex);
        press(GameHost.FIRE, GameHost.FIRE);
        assertEquals("\u8d2d\u4e70\u6210\u529f", CardGameCanvas.purchaseMessage);
        assertEquals(1, CardGameCanvas.itemCounts[0]);
        // The tool cost 64 - 52 = 12 coins, saved to the store at once.
        assertEquals(52, CardGameCanvas.coins);
        assertEquals(52, storedCoins());

        press(GameHost.FIRE, GameHost.FIRE, GameHost.FIRE);
        assertEquals("\u5df2\u5b58\u5728,\u65e0\u6cd5\u8d2d\u4e70", CardGameCanvas.purchaseMessage);
        press(GameHost.FIRE, GameHost.RIGHT, GameHost.FIRE);
        // Coins are lowered in memory only, so the next purchase falls short and tool 1 stays at
        // 0.
        CardGameCanvas.coins = 5;
        press(GameHost.FIRE);
        assertEquals("\u91d1\u5e01\u4e0d\u591f", CardGameCanvas.purchaseMessage);
        assertEquals(0, CardGameCanvas.itemCounts[1]);

        press(GameHost.FIRE, GameHost.FIRE, GameHost.RIGHT, GameHost.FIRE);
        assertTrue(game.dialogOpen);
        press(GameHost.LEFT_SOFT);
        awaitStep(11);
    }

    @Test
    public void step12ScoreboardDealsAgainAndComputersBid() {
        press(GameHost.RIGHT_SOFT);
        // Either state may be seen, depending on how far the new deal has gone when the check
        // runs.
        assertTrue(CardGameCanvas.gameState == 8 || CardGameCanvas.gameState == 9);
        assertEquals(17, seats[0].ranks.size());
        // The 5 coins set in step11 are gone: the count is 52 again, the value saved with the
        // purchase.
        assertEquals(52, CardGameCanvas.coins);
        awaitStep(16);
        press(GameHost.UP, GameHost.FIRE);
        int right = seats[1].bid;
        int left = seats[2].bid;
        // Seat 0 passes, the higher computer bid wins and a tie goes to seat 1; the base score is
        // that bid, and 1 when both pass.
        int landlord = left > right ? 2 : 1;
        assertEquals(-1, seats[0].bid);
        assertEquals(landlord, game.landlordIndex);
        assertEquals(Math.max(1, Math.max(right, left)), game.baseScore);
        assertEquals(20, seats[landlord].ranks.size());
        // the computer landlord leads
        GameHost.waitFor("the landlord's lead", () -> seats[landlord].playedRanks.size() > 0);
        // The landlord's held and played cards still add up to 20.
        assertEquals(20, seats[landlord].ranks.size() + seats[landlord].playedRanks.size());
    }

    @Test
    public void step13PauseMenu() {
        awaitStep(1);
        press(GameHost.RIGHT_SOFT);
        awaitStep(7);
        // prevState is the step the pause interrupted, and FIRE on the first option returns to it.
        int prevState = game.prevState;
        press(GameHost.FIRE);
        assertEquals(prevState, CardGameCanvas.gameState);

        press(GameHost.RIGHT_SOFT, GameHost.DOWN, GameHost.FIRE);
        // Music was on since step03, so this option turns it off.
        assertFalse(game.musicOn);
        press(GameHost.DOWN, GameHost.FIRE);
        awaitScreen(4);
        press(GameHost.DOWN);
        assertTrue(game.scrollY < 3);
        press(GameHost.LEFT_SOFT);
        awaitStep(7);
        press(GameHost.DOWN, GameHost.FIRE);
        awaitScreen(2);
    }

    @Test
    public void step14CoinsStayInTheRecordStore() throws Exception {
        // Still 52: no round has ended since the purchase.
        assertEquals(52, storedCoins());
        RecordManager record = new RecordManager();
        record.saveScore(-25);
        record.closeStore();
        // saveScore replaces the stored value rather than adding to it, and a negative count
        // survives the write and read as text.
        assertEquals(-25, new RecordManager().loadScore());
        assertEquals(-25, storedCoins());
    }

    @Test
    public void step15ExitQuitsTheMidlet() {
        press(GameHost.UP, GameHost.FIRE);
        // No step can follow this one, as the game thread ends here.
        GameHost.waitFor("the MIDlet to quit", () -> SK_MIDlet.instance == null);
        GameHost.waitFor("the game thread to end", () -> !CardGameCanvas.gameThread.isAlive());
    }
}
