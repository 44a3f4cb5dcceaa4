/*
 * Runs a three-seat card game on a MIDP canvas with a fixed-rate loop: run() calls update(), then
 * repaint() and serviceRepaints(), and sleeps so that each frame lasts at least 60 ms. screenState
 * picks the screen (splash, staged loading, menus, seat choice, table, text pages). On the table,
 * gameState picks the phase of the round, from dealing and bidding through turns to results and
 * the shop. keyPressed only records presses into keyStates slots, which the update handlers read
 * and clearKeys empties every frame. paint draws from the same fields through currentGraphics,
 * while round data sit in static fields such as players, bottomCards, itemCounts and coins.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CardGameCanvas extends Canvas implements Runnable {

    /**
     * Loaded by loadLogo and cut into regions by drawSplash; the first update in screenState 0
     * drops it before System.gc().
     */
    public Image logoImage = null;
    /**
     * Digit strip drawn by drawNumber for the coin count and the result scores; loaded at stage 3
     * of stepLoad.
     */
    public Image numberImage = null;
    /**
     * Loaded at stage 2 of stepIntro and drawn behind the main menu; releaseBackground drops it
     * when a game is started from the menu.
     */
    public Image coverImage = null;
    /**
     * Drawn full-screen in screenState 1 and dropped by releaseSplashImages when a text page is
     * left with the -7 key.
     */
    public Image splashImage = null;
    /**
     * Drawn centred at logoY in screenState 1; released together with splashImage.
     */
    public Image loadingImage = null;
    /**
     * Sheet of four portrait columns; selectedRight or selectedLeft picks the column for each
     * opponent seat on the table and in the pause menu.
     */
    public Image playerNormalImage = null;
    /**
     * Same four-column layout; shown with the pass tag when an opponent has no played cards, and
     * on the scoreboard for a seat whose score is not positive.
     */
    public Image playerCryImage = null;
    /**
     * Same four-column layout; shown while an opponent's cards are on the table, and on the
     * scoreboard for a seat with a positive score.
     */
    public Image playerLaughImage = null;
    /**
     * Drawn at the top-left corner over tableBgImage on every table frame, before tools, cards and
     * portraits.
     */
    public Image backgroundImage = null;
    public Image menuImage = null;
    public Image sceneImage = null;
    /**
     * Loaded at stepLoad stage 3 and cleared in releaseTableImages.
     */
    public static Image markImage = null;
    /**
     * Drawn in the lower-left corner of the table with a clip the size of the image.
     */
    public Image badgeImage = null;
    /**
     * Drawn at the top of the scoreboard when resultIndex is 1.
     */
    public Image winImage = null;
    /**
     * Drawn at the top of the scoreboard when resultIndex is 0.
     */
    public Image failImage = null;
    /**
     * Centred panel behind the scoreboard; its size sets the scoreboard origin cx, cy.
     */
    public Image resultBgImage = null;
    /**
     * Holds two tags stacked vertically; drawPlayerTags uses the bottom half for seat 1 and the
     * top half for seat 2.
     */
    public Image passImage = null;
    /**
     * Face image passed to HandRenderer.drawCard when the bottom cards are shown; loaded twice, at
     * stepLoad stages 1 and 2.
     */
    public static Image cardImage = null;
    /**
     * Loaded at stepLoad stage 2 and cleared by releaseTableImages.
     */
    public static Image horizontalCardImage = null;
    /**
     * Card back drawn three times for the hidden bottom cards while showingCards is false.
     */
    public static Image verticalCardImage = null;
    /**
     * Top-left of the bubble image (player_0.png), set at stepLoad stage 8 to centre it
     * horizontally and place it a little above the vertical middle; every bubble and the bid panel
     * use it.
     */
    public static int playerX;
    /**
     * Computed as (screenHeight - bubbleHeight - 10) / 2, so the bubble sits 5 pixels above true
     * centre.
     */
    public static int playerY;

    /**
     * Set at the start of each paint call so that the draw helpers can reach the Graphics without
     * a parameter; it is only meaningful while paint is running.
     */
    public static Graphics currentGraphics;
    /**
     * One slot per logical key; keyPressed writes 1 into a slot, handlers test it, and clearKeys
     * zeroes every slot at the end of each update, so a press acts in at most one frame. Some
     * tests also accept 3, a value keyPressed never writes.
     */
    public static byte[] keyStates = new byte[19];
    /**
     * Zeroed together with keyStates by clearKeys.
     */
    public static byte[] keyEdges = new byte[19];

    /**
     * Main-menu cursor 0..4; it is wrapped in drawMainMenu, not in updateMainMenu. resetGame sets
     * it to 7, which keeps the exit test in paint (menuIndex == 4) false during play, and
     * drawMainMenu later wraps 7 back to 0.
     */
    public int menuIndex = 0;

    /**
     * animCounter / frameDivisor is the number of cards shown dealt, so one card appears every 2
     * frames.
     */
    public int frameDivisor = 2;

    /**
     * Frame count of the dealing animation; the pause menu reuses it to redraw a half-dealt hand,
     * and leaving to the menu resets it.
     */
    public int animCounter = 0;

    /**
     * Counts frames in gameState 0; finishTurn runs once it passes delayLimit, that is on the
     * fourth frame after a reset to 0.
     */
    public int timer = 0;

    public int delayLimit = 3;

    /**
     * Frame count for the short waits in gameStates 3, 4, 6, 10 and 17; each wait resets it to 0
     * when it ends.
     */
    public int stateTimer = 0;

    /**
     * The waits in states 3, 4, 6 and 10 end when stateTimer passes 6, which is 7 frames; state 17
     * waits until it passes 12, which is 13 frames.
     */
    public int stateDelay = 6;

    /**
     * Length of the shuffle and draw bubbles (states 8 and 9) and of the landlord announcement
     * (state 12): they move on once frameCounter passes 16.
     */
    public int longDelay = 16;

    /**
     * Shared by states 8, 9 and 12; each resets it when it moves on, and state 8 hands its count
     * straight on to state 9.
     */
    public int frameCounter = 0;

    /**
     * In gameState 0 this is the seat that finishTurn acts for next; during bidding it holds the
     * winning bidder, and state 12 uses it to index playerNames. -1 after resetGame until the bids
     * are settled.
     */
    public int winnerIndex = -1;

    /**
     * Seat that produced lastCombo. When it equals the seat about to act, that seat leads instead
     * of answering; the human's bomb item sets it to 0.
     */
    public int lastPlayerIndex = -1;

    /**
     * Bid panel cursor 0..3, turned into a bid of 3, 2, 1 or a pass (-1) by 3 - selectedIndex.
     */
    public int selectedIndex = 0;

    /**
     * Set by the constructor to the single canvas.
     */
    public static CardGameCanvas instance;

    /**
     * Several instance fields below are derived from the width, so it must hold its value before
     * the canvas is built; loadLogo sets it to 176 again.
     */
    public static int screenWidth = 176;

    /**
     * Used with the width in the derived layout fields; loadLogo writes 204 again.
     */
    public static int screenHeight = 204;

    /**
     * Horizontal offset of the tiled background on the seat choice screen; paint case 26 advances
     * it each frame and snaps it back once it reaches 0.
     */
    public int bgScrollX = -18;

    /**
     * Vertical counterpart of bgScrollX, advanced by a quarter tile height each frame on the seat
     * choice screen.
     */
    public int bgScrollY = -18;

    /**
     * Seat 0 is the human, drawn with drawHand; seat 1 uses drawRightHand and the right portrait;
     * seat 2 uses drawLeftHand and the mirrored left portrait.
     */
    public static HandRenderer[] players = {new HandRenderer(0),
            new HandRenderer(1), new HandRenderer(2)};

    /**
     * Indexed by seat number; state 12 puts the entry for winnerIndex into the landlord
     * announcement.
     */
    public String[] playerNames = {"\u73a9 \u5bb6", "\u4e0b \u5bb6",
            "\u4e0a\u5bb6"};

    /**
     * gameState saved when the pause menu opens; resuming restores it, and drawPauseMenu checks it
     * for 2 to redraw a half-dealt hand.
     */
    public int prevState = 0;

    /**
     * First seat to empty its hand, or -1 while nobody has. Every scoreRound call sits behind a -1
     * check, so scoring runs at most once per round.
     */
    public int finishedPlayer = -1;

    /**
     * Set by scoreRound: 1 when the human's side won, 0 otherwise. drawScoreboard draws winImage
     * for 1 and failImage for 0.
     */
    public int resultIndex = 0;

    /**
     * Seat that won the bid and received the bottom cards; -1 until bidding ends. scoreRound and
     * the lord marker depend on it.
     */
    public int landlordIndex = -1;

    // bottom cards, each encoded as suit * 100 + rank
    public static int[] bottomCards = new int[3];

    /**
     * The combination the next play must answer. It is replaced with a new Card(0, 0, 0) at reset
     * and when the human leads, and becomes null only on exit.
     */
    public Card lastCombo = new Card(0, 0, 0);

    /**
     * Set from the winning bid (1 to 3) and multiplied by multiplier in scoreRound; all bids
     * passing gives 1.
     */
    public int baseScore = 0;

    /**
     * Doubles for each play whose combo value is 5 or more, by either the human or a computer
     * seat; scores scale with it.
     */
    public int multiplier = 1;

    /**
     * Three item icons, indexed like itemCounts and placed at toolX/toolY; drawn only while the
     * matching count is above 0.
     */
    public Image[] toolImages = null;

    /**
     * Pointer icon used by the shop rows, the yes/no prompt and the pause menu; its width also
     * sizes the pause menu box.
     */
    public Image handImage = null;

    /**
     * Three icons for the shop rows, drawn at rows 1, 3 and 5 of the shop dialog.
     */
    public Image[] buyImages = null;

    /**
     * Coins shown on the table. resetGame loads them from RecordManager; the result screen adds
     * the human's score and saves; the shop deducts prices and saves.
     */
    public static int coins = 0;

    /**
     * Price per item, same index as itemCounts and helpPages.
     */
    public int[] prices = {12, 12, 12};

    /**
     * Item counts, index 0 used with '*' (slot 18), 1 with the 0 key (slot 5), 2 with '#' (slot
     * 17). resetGame does not touch them, so they carry over between rounds; the shop sells only
     * when a count is 0.
     */
    public static int[] itemCounts = {1, 1, 1};

    /**
     * Item the shop points at, 0..2; it also selects which helpPages entry shopDialog shows.
     */
    public static int shopIndex = 0;

    /**
     * Text box built fresh each time the shop is opened from the results; setText swaps its page
     * as shopIndex changes.
     */
    public ScrollText shopDialog;

    /**
     * True while the shop shows an item description; left/right then change the item and fire
     * switches to the price prompt.
     */
    public boolean dialogOpen = false;

    /**
     * Yes/no cursor on the price prompt: 0 is yes, 1 is no.
     */
    public int shopChoice = 0;

    /**
     * True after a yes has been answered, while purchaseMessage is on screen; the next fire clears
     * it and reopens the description.
     */
    public boolean purchaseDone = false;

    /**
     * Text shown by the state 17 bubble after an item key; each item key sets it to a used or a
     * cannot-use message.
     */
    public String statusMessage = "";

    /**
     * Pause menu cursor, wrapped to 0..4 in updatePauseMenu and reset when leaving to the main
     * menu.
     */
    public int pauseMenuIndex = 0;

    /**
     * The first resetGame sends the table to the tool help page (state 19) and clears this; later
     * rounds go straight to the shuffle bubble (state 8).
     */
    public boolean firstTime = true;

    /**
     * Scrolled inside the tool help box; drawToolHelp and updateToolHelp both append the same
     * extra line to it, so the measured height matches the drawn text.
     */
    public String helpText =
            "\u5077\u724c:(\u6309*\u952e\u4f7f\u7528)\n" +
            "\u5c06\u5176\u4ed6\u4e24\u5bb6\u6700\u5927\u7684\u4e00" +
            "\u5f20\u624b\u724c\u548c\u4f60\u624b\u4e2d\u6700\u5c0f" +
            "\u7684\u624b\u724c\u4ea4\u6362;\n" +
            "\u6362\u724c:(\u63090\u952e\u4f7f\u7528)\n" +
            "\u4e09\u5bb6\u624b\u724c\u6df7\u5230\u4e00\u8d77\u91cd" +
            "\u65b0\u6d17\u724c\u540e\u518d\u6309\u7167\u539f\u5148" +
            "\u5404\u5bb6\u624b\u724c\u6570\u91cf\u53d1\u7ed9\u5404\u5bb6;\n" +
            "\u70b8\u5f39:(\u6309#\u952e\u4f7f\u7528)\n" +
            "\u80fd\u7ba1\u6240\u6709\u724c\u578b";

    /**
     * Created in the constructor but not started there; the sound prompt, the menu and pause
     * toggles, and showNotify start or pause it.
     */
    public MidiPlayer musicPlayer;

    /**
     * While false the three bottom cards are drawn face down; bidding sets it once the landlord
     * takes them, and resetGame clears it.
     */
    public boolean showingCards = false;

    /**
     * Tile for the scrolling background of the seat choice screen; its width and height set the
     * scroll steps.
     */
    public Image choiceBgImage = null;

    public Image choicePlayBgImage = null;

    public Image choiceStrImage = null;

    public Image choiceArrImage = null;

    public Image choicePlayer2Image = null;

    public Image choicePlayerImage = null;

    public Image choiceTitleImage = null;

    public Image choicePlayerOkImage = null;

    /**
     * Starts at 1 and is set to 3 by resetChoice; stepChoice stage 2 and paint case 26 compare it
     * with 3.
     */
    public static byte unlockLevel = 1;

    /**
     * Column 0..3 under the arrow on the seat choice screen; updateChoice moves it without bounds
     * and paint case 26 wraps it.
     */
    public static byte choiceCursor = 0;

    /**
     * x offset of the marquee strip on the seat choice screen; run() advances it each frame and
     * resets it after 126, so as a byte it stays within 1..127.
     */
    public byte scrollOffset = 0;

    /**
     * Frames spent on the splash; drawSplash changes picture after 20 and leaves after 40.
     */
    public int idleTicks = 0;

    /**
     * Portrait column picked for the left seat (seat 2), -1 until picked; the table and the
     * scoreboard use it as the sheet column.
     */
    public static byte selectedLeft = -1;

    /**
     * Portrait column picked for the right seat (seat 1), -1 until picked; it can only be set
     * after selectedLeft.
     */
    public static byte selectedRight = -1;

    /**
     * Tracks whether music should play; showNotify uses it to decide whether to resume after the
     * app returns to the foreground.
     */
    public boolean musicOn;

    /**
     * Set by the main menu exit entry; paint then shuts down while menuIndex is still 4.
     */
    public boolean exitRequested;

    /**
     * 5 while a key is held, 0 after release; drawMainMenu moves the two arrows apart by this many
     * pixels.
     */
    public static byte keyHeld = 0;

    /**
     * Flipped on every main menu paint, moving the blinking image between x 55 and 53.
     */
    public boolean blinkToggle = false;

    /**
     * With a 176-pixel width these are x 90, 115 and 140, one per item icon.
     */
    public int[] toolX = {2 * screenWidth / 5 + 20, 3 * screenWidth / 5 + 10, 4 * screenWidth /
            5};

    public int[] toolY = {5, 5, 5};

    public int itemSlots = 2;

    public String[] buyOptions = {"\u7ee7\u7eed\u6e38\u620f",
            "\u8d2d\u4e70\u9053\u5177"};

    public static Font boldFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Shop description of each item, indexed by shopIndex; shopDialog starts on page 0.
     */
    public String[] helpPages = {
            "\u5c06\u5176\u4ed6\u4e24\u5bb6\u6700\u5927\u7684"
            + "\u4e00\u5f20\u624b\u724c\u548c\u4f60\u624b\u4e2d"
            + "\u6700\u5c0f\u7684\u624b\u724c\u4ea4\u6362,<\u5de6"
            + "\u8f6f\u952e\u8fd4\u56de>",
            "\u4e09\u5bb6\u624b\u724c\u6df7\u5230\u4e00\u8d77\u91cd"
            + "\u65b0\u6d17\u724c\uff0c\u4e4b\u540e\u518d\u6309\u7167"
            + "\u539f\u5148\u5404\u5bb6\u624b\u724c\u6570\u91cf\u53d1"
            + "\u7ed9\u5404\u5bb6,<\u5de6\u8f6f\u952e\u8fd4\u56de>",
            "\u8fd9\u4e2a\u70b8\u5f39\u9053\u5177\u53ef\u4ee5\u5728" +
            "\u724c\u5c40\u8fdb\u884c\u4e2d\u4f7f\u7528\uff0c" +
            "\u724c\u5f62\u5927\u5c0f\u6bd4\u666e\u901a\u56db\u5f20\u724c"
            + "\u7ec4\u6210\u7684\u70b8\u5f39\u5927\uff0c" +
            "\u6bd4\u5927\u5c0f\u738b\u7ec4\u6210\u7684\u70b8\u5f39\u5c0f" +
            ",\u9053\u5177\u70b8\u5f39\u4e0d\u4f5c\u5206\u6570\u7ffb\u500d" +
            "\u8ba1\u7b97,<\u5de6\u8f6f\u952e\u8fd4\u56de>"};

    /**
     * Outcome of the last yes in the shop (already owned, not enough coins, or bought), shown
     * centred in the bottom panel.
     */
    public static String purchaseMessage = "";

    /**
     * Left margin of the help and text pages; textWidth leaves the same margin on the right.
     */
    public int margin = 6;

    /**
     * Top of the scrolled help text; starts at 3, moves by one small-font line per key, and is
     * clamped between -fontHeight * 10 and 3 when drawn.
     */
    public int scrollY = 3;

    /**
     * 176 - 2 * 6 = 164 pixels of wrapped text width on the help pages.
     */
    public int textWidth = screenWidth - margin * 2;

    public String backLabel = "\u8fd4\u56de";

    /**
     * Measured with largeFont at construction; the static largeFont is ready by then because
     * static fields are set up before any instance field.
     */
    public int backLabelWidth = largeFont.stringWidth(backLabel);

    /**
     * Height of largeFont; it positions the back label and sets the scroll limit of the help
     * pages, though their text is drawn in smallFont.
     */
    public int fontHeight = largeFont.getHeight();

    /**
     * Places the back label 6 pixels above the bottom edge.
     */
    public int backLabelY = screenHeight - 6 - fontHeight;

    /**
     * Tool help box: x 23, y 33, 130 wide and 138 high on a 176 x 204 screen.
     */
    public int boxX = 23;

    /**
     * Current y of the scrolling tool help text; updateToolHelp lowers it each frame and wraps it
     * back to the bottom of the box.
     */
    public int textY = 66;

    public int boxY = 33;

    public int boxWidth = screenWidth - (boxX * 2);

    public int boxHeight = screenHeight - (boxY * 2);

    /**
     * Horizontal gap used to place the shop pointer beside the item icons.
     */
    public int innerWidth = 42;

    public int rowHeight = 16;

    public int dialogWidth = 100;

    /**
     * Shop dialog 100 x 112 at (38, 46); icons sit at x 51 and the pointer at x 106.
     */
    public int dialogHeight = rowHeight * 7;

    public int dialogX = (screenWidth - dialogWidth) / 2;

    public int dialogY = (screenHeight - dialogHeight) / 2;

    public int dialogIconX = dialogX + 13;

    public int dialogArrowX = dialogIconX + innerWidth + 13;

    /**
     * Left edge of the 146-pixel bottom panel of the shop, 15 on a 176-pixel screen; static
     * because the shop text box bounds use it too.
     */
    public static final int panelX = (screenWidth - 146) / 2;

    /**
     * The price starts at x 25 and the yes and no labels at x 85 and 125; both rows are centred
     * vertically in the 30-pixel panel at y 170.
     */
    public int priceTextX = panelX + 10;

    public int priceTextY = 170 + (30 - largeFont.getHeight()) / 2 - 3;

    public int yesX = priceTextX + 60;

    public int yesNoY = 170 + (30 - largeFont.getHeight()) / 2 + 6;

    public int noX = priceTextX + 100;

    public int arrowOffset = 13;

    public int arrowY = yesNoY + 3;

    /**
     * Pause menu entries; their order matches the cases of updatePauseMenu (resume, sound, help,
     * main menu, exit).
     */
    public String[] menuItems = {"\u7ee7\u7eed\u6e38\u620f",
            "\u58f0\u97f3\u5f00\u5173", "\u6e38\u620f\u5e2e\u52a9",
            "\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"};

    public int menuSpacingX = 80;

    public int menuSpacingY = 90;

    /**
     * Only the first entry is measured; its width centres the whole menu and places the pointer.
     */
    public int menuTextWidth = largeFont.stringWidth(
            menuItems[0]);

    public int lineHeight = largeFont.getHeight();

    public int halfLineHeight = lineHeight >> 1;

    public int menuX = (screenWidth - menuTextWidth) / 2;

    /**
     * Centres the five rows of lineHeight vertically.
     */
    public int menuY = (screenHeight - lineHeight * menuItems.length) >> 1;

    private int logoY = 0;

    private long frameStartTime;

    private long frameElapsed;

    /**
     * Target frame length in milliseconds; run() sleeps for the rest of it.
     */
    private long frameDelay = 60;

    /**
     * Non-zero keeps run() looping; loadLogo sets 1, and both exit paths set 0 before quitting.
     */
    private int running = 0;

    public static Thread gameThread = null;

    /**
     * Screens: -1 splash, 0 intro loading, 1 any-key picture, 2 main menu, 3 table, 4 help opened
     * from pause, 5 rules, 20 reload back to the menu, 24 sound prompt, 25 seat choice loading, 26
     * seat choice, 27 table loading, 44 text page.
     */
    public static int screenState = 0;

    /**
     * Table phases: 0 computer turn timer, 1 human turn, 2 dealing, 3/4/10 waits after seat 1,
     * seat 2 or the human, 7 pause, 8/9 shuffle and draw bubbles, 11 results, 12 landlord shown,
     * 13 press-to-see-results, 14 shop, 16 bidding, 17 item message, 19 tool help.
     */
    public static int gameState = 2;

    public static Font smallFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static Font textFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public static Font largeFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    /**
     * Baseline of the loading screen: the row of peaches sits here, and the loading caption and
     * percentage sit just above.
     */
    public int loadingY = 150;

    /**
     * Per-frame counter of the staged loaders; each loader does its work at fixed counts and
     * switches screen at 21, so loading takes at least 21 frames.
     */
    public int stageCounter = 0;

    public Image tableBgImage = null;

    public Image lordImage = null;

    /**
     * Scratch fields written by drawNumber on each call.
     */
    public String numberText;

    public int digitWidth;

    public int digitValue;

    /**
     * Loads the splash logo and the music. The constructor starts on
     * screenState -1, which shows the splash; the game thread begins only in startGame().
     */
    public CardGameCanvas() {
        // Set before anything else so the static handle refers to this canvas from the start.
        instance = this;
        setFullScreenMode(true);
        loadLogo();
        screenState = -1;
        // Starts on the splash; run() only begins after startGame creates the thread.
        musicPlayer = new MidiPlayer("/l.mid");
    }

    /**
     * Fixes the layout size, loads the splash picture and arms the run() loop; the constructor
     * calls it.
     */
    private void loadLogo() {
        screenWidth = 176;
        screenHeight = 204;
        logoImage = loadImage("/logo.png");
        running = 1;
    }

    /**
     * Loop body per frame: splash and seat-choice counters, update(), then a synchronous repaint
     * through serviceRepaints(), so paint always sees the state that update just left.
     */
    public final void run() {
        try {
            while (running != 0) {
                frameStartTime = System.
                        currentTimeMillis();
                if (screenState == -1) {
                    idleTicks++;
                }
                // The marquee only moves while the seat choice screen is up; the reset keeps the
                // byte from overflowing past 127.
                if (screenState == 26) {
                    if (scrollOffset > 126) {
                        scrollOffset = 0;
                    }
                    scrollOffset++;
                }
                update();
                repaint();
                serviceRepaints();
                try {
                    frameElapsed = System.
                            currentTimeMillis() - frameStartTime;
                    // Sleeps only for the unused part of the 60 ms frame: a 25 ms frame sleeps 35
                    // ms. A negative elapsed time, from a clock set back, skips the sleep.
                    if (frameElapsed >= 0 && frameElapsed < frameDelay) {
                        Thread.sleep(frameDelay -
                                     frameElapsed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches one frame of logic by screenState, and by gameState on the table. The clearKeys
     * call at the end means no key survives into the next frame, whatever the handler did with it.
     */
    private void update() {
        switch (screenState) {
        // Entering the intro loader drops the splash picture first; stepIntro(24) then leads to
        // the sound prompt.
        case 0:
            logoImage = null;
            System.gc();
            stepIntro(24);
            break;
        case 1:
            checkAnyKey();
            clearKeys();
            break;
        case 2:
            updateMainMenu();
            clearKeys();
            break;
        case 3:
            // The pause key is ignored in the pause menu itself, in the shop, and on the results,
            // where slot 16 starts a new round instead.
            if (keyStates[16] == 1 && gameState != 7 && gameState != 14 && gameState != 11) {
                prevState = gameState;
                gameState = 7;
                clearKeys();
            }

            switch (gameState) {
            // Computer turn: waits 4 frames, then finishTurn plays for seat winnerIndex and picks
            // the next state.
            case 0:
                timer++;
                if (timer > delayLimit) {
                    finishTurn();
                }
                break;
            // Human turn. The item keys are checked first; each one clears the keys and moves to
            // state 17, so nothing else in this case acts on that frame.
            case 1: {
                if (keyStates[18] != 0) {
                    if (itemCounts[0] > 0) {
                        itemCounts[0]--;
                        statusMessage = "\u4f7f\u7528<\u5077\u724c>";
                        stealCards();
                    } else {
                        statusMessage =
                                "\u65e0\u6cd5\u4f7f\u7528<\u5077\u724c>";
                    }
                    clearKeys();
                    gameState = 17;
                } else if (keyStates[5] != 0) {
                    if (itemCounts[1] > 0) {
                        itemCounts[1]--;
                        statusMessage = "\u4f7f\u7528<\u6362\u724c>";
                        swapHands();
                    } else {
                        statusMessage =
                                "\u65e0\u6cd5\u4f7f\u7528<\u6362\u724c>";
                    }
                    clearKeys();
                    gameState = 17;
                } else if (keyStates[17] != 0) {
                    // The bomb item only works when another seat played last. It wipes every
                    // seat's played pile and makes seat 0 the last player, so the human's next
                    // play starts from an empty lastCombo.
                    if (itemCounts[2] > 0 && lastPlayerIndex != 0) {
                        itemCounts[2]--;
                        statusMessage = "\u4f7f\u7528<\u70b8\u5f39>";
                        for (int idx = 0; idx < 3; idx++) {
                            if (players[idx].playedRanks.size() > 0) {
                                players[idx].playedRanks.removeAllElements();
                            }
                            players[idx].playedSuits.removeAllElements();
                        }
                        lastPlayerIndex = 0;
                    } else {
                        statusMessage =
                                "\u65e0\u6cd5\u4f7f\u7528<\u70b8\u5f39>";
                    }
                    clearKeys();
                    gameState = 17;
                }

                // Up raises the card under the cursor. cursor is 1-based, selected holds 0-based
                // indices in ascending order: cursor 5 with selected [1, 7] inserts 4 at position
                // 1, giving [1, 4, 7]. A card already raised is not added twice.
                if (keyStates[0] == 1 || keyStates[0] == 3) {
                    boolean selectedUp = false;
                    for (int h = 0; h < players[0].selected.size(); h++) {
                        if (CardUtil.valueAt(players[0].selected, h) ==
                            players[0].cursor - 1) {
                            selectedUp = true;
                            break;
                        }
                    }
                    if (!selectedUp) {
                        int pos = 0;
                        while (pos < players[0].selected.size() &&
                               players[0].cursor - 1 >=
                               CardUtil.valueAt(players[0].selected, pos)) {
                            pos++;
                        }
                        players[0].selected.insertElementAt(
                                new Integer(players[0].cursor - 1), pos);
                    }
                    clearKeys();
                } else if (keyStates[1] == 1 || keyStates[1] == 3) {
                    for (int i = 0;
                         i < players[0].selected.size(); i++) {
                        if (players[0].cursor - 1 ==
                            CardUtil.valueAt(players[0].selected, i)) {
                            players[0].selected.removeElementAt(i);
                            break;
                        }
                    }
                    clearKeys();
                } else if (keyStates[2] != 1 && keyStates[2] != 3) {
                    if ((keyStates[3] == 1 || keyStates[3] == 3) &&
                        players[0].ranks.size() > 0) {
                        players[0].cursor++;
                        clearKeys();
                    }
                } else if (players[0].ranks.size() > 0) {
                    players[0].cursor--;
                    clearKeys();
                }

                boolean mayPass = false;
                // Both branches wrap the cursor alike. mayPass records that another seat played
                // last, which means the player may pass.
                if (lastPlayerIndex == 0) {
                    // Wraps the 1-based cursor: with 17 cards, 0 becomes 17 and 18 becomes 1. With
                    // an empty hand it ends at 0.
                    players[0].cursor = players[0].cursor < 1 ?
                            players[0].ranks.size() : players[0].cursor;
                    players[0].cursor = players[0].cursor > players[0].ranks.size() ?
                            1 : players[0].cursor;
                } else {
                    players[0].cursor = players[0].cursor < 1 ?
                            players[0].ranks.size() : players[0].cursor;
                    players[0].cursor = players[0].cursor > players[0].ranks.size() ?
                            1 : players[0].cursor;
                    mayPass = true;
                }
                if (keyStates[4] == 1) {
                    // Fire with nothing selected counts as a pass, but only when passing is
                    // allowed (mayPass). When leading, an empty selection does nothing beyond the
                    // clears below.
                    if (players[0].selected.size() != 0 ||
                        players[0].ranks.size() <= 0 ||
                        mayPass == false) {
                        // Collects ranks only, from the highest selected index down to the lowest,
                        // and passes them to CardUtil.findCombo.
                        Vector chosen = new Vector();
                        for (int i = players[0].selected.size() - 1;
                             i >= 0;
                             i--) {
                            chosen.addElement(players[0].ranks.elementAt(
                                    CardUtil.valueAt(players[0].selected, i)));
                        }
                        if (chosen.size() > 0) {
                            Card combo;
                            // A null from findCombo, or a combo that CardUtil.beats rejects
                            // against lastCombo, leaves the hand as it was; the selection is still
                            // cleared below.
                            if ((combo = CardUtil.findCombo(chosen)) != null) {
                                if (lastCombo == null) {
                                    lastCombo = new Card(0, 0, 0);
                                }
                                // When the human played last, everyone else passed, so the
                                // comparison starts from a new empty Card and any valid combo is
                                // accepted.
                                if (lastPlayerIndex == 0) {
                                    lastCombo = new Card(0, 0, 0);
                                }
                                if (CardUtil.beats(lastCombo, combo) ||
                                    lastCombo == null) {
                                    // bomb or stronger doubles the stake
                                    if (combo.value >= 5) {
                                        multiplier *= 2;
                                    }
                                    players[0].playedRanks.removeAllElements();
                                    players[0].playedSuits.removeAllElements();

                                    // Example of the index shift: selected [2, 5] removes index 2
                                    // first, then index 5 - 1 = 4, which is the card originally at
                                    // 5.
                                    for (int i = 0;
                                         i < players[0].selected.size();
                                         i++) {
                                        // earlier removals shift later indices down
                                        int index = CardUtil.valueAt(players[0].selected, i) - i;
                                        players[0].playedRanks.addElement(
                                                players[0].ranks.elementAt(index));
                                        players[0].playedSuits.addElement(
                                                players[0].suits.elementAt(index));
                                        players[0].ranks.removeElementAt(index);
                                        players[0].suits.removeElementAt(index);
                                        // Emptying the hand scores the round once; the check after
                                        // the loop then moves to state 13.
                                        if (players[0].ranks.size() == 0 &&
                                            finishedPlayer == -1) {
                                            finishedPlayer = 0;
                                            scoreRound();
                                        }
                                        // Runs for every card removed but leaves the same values:
                                        // the turn passes to seat 1 through state 0 with a fresh
                                        // timer.
                                        gameState = 0;
                                        timer = 0;
                                        lastPlayerIndex = 0;
                                        winnerIndex = 1;
                                    }

                                    // Only a combo that was played becomes the one to beat.
                                    lastCombo = combo;
                                }
                            }
                            players[0].selected.removeAllElements();
                            // The cursor returns to the last card of the hand.
                            players[0].cursor = players[0].ranks.size();
                        }
                    } else {
                        // Pass: the human's played pile is cleared and state 10 waits 7 frames
                        // before seat 1 acts.
                        players[0].playedSuits.removeAllElements();
                        players[0].playedRanks.removeAllElements();
                        players[0].selected.removeAllElements();
                        players[0].cursor = players[0].ranks.size();
                        gameState = 10;
                    }
                    clearKeys();
                }
                // Overrides the gameState 0 set during the play, so a finished hand goes to the
                // press-to-see-results bubble.
                if (finishedPlayer != -1) {
                    gameState = 13;
                }
                break;
            }
            case 2:
                // Dealing: with 17 cards, animCounter reaches 34 on the 34th frame, 34 / 2 is not
                // below 17, and bidding (16) begins.
                animCounter++;
                if (animCounter / frameDivisor <
                    players[0].ranks.size()) {
                    gameState = 2;
                    break;
                }
                gameState = 16;
                animCounter = 0;
                break;
            case 3:
                // Wait after seat 1 has acted; then seat 2 gets the turn.
                stateTimer++;
                if (stateTimer > stateDelay) {
                    stateTimer = 0;
                    timer = 0;
                    winnerIndex = 2;
                    gameState = 0;
                }
                break;
            case 4:
                // Wait after seat 2 has acted; then the turn comes back to seat 0, which
                // finishTurn turns into gameState 1.
                stateTimer++;
                if (stateTimer > stateDelay) {
                    stateTimer = 0;
                    timer = 0;
                    winnerIndex = 0;
                    gameState = 0;
                }
                break;
            case 6:
                // Waits 7 frames, then returns to the computer turn timer without changing seats;
                // paint shows all three hands meanwhile.
                stateTimer++;
                if (stateTimer > stateDelay) {
                    stateTimer = 0;
                    gameState = 0;
                }
                break;
            case 7:
                updatePauseMenu();
                break;
            case 8:
                // Always moves on to 9 in the first update; frameCounter keeps counting from where
                // state 8 left it.
                gameState = 9;
                frameCounter++;
                if (frameCounter > longDelay) {
                    gameState = 9;
                    frameCounter = 0;
                }
                break;
            case 9:
                // After the draw bubble has run past longDelay, dealing starts.
                frameCounter++;
                if (frameCounter > longDelay) {
                    gameState = 2;
                    frameCounter = 0;
                }
                break;
            case 10:
                // Wait after the human passes; then seat 1 acts.
                stateTimer++;
                if (stateTimer > stateDelay) {
                    stateTimer = 0;
                    timer = 0;
                    winnerIndex = 1;
                    gameState = 0;
                }
                break;
            case 11:
                // On the results, slot 15 opens the shop with the first item description, and slot
                // 16 deals a new round. The text box bounds hold the panel origin, its 140 x 30
                // size and the vertical offset that centres one large-font line.
                if (keyStates[15] != 0) {
                    gameState = 14;
                    purchaseDone = false;
                    shopIndex = 0;
                    shopChoice = 0;
                    int textY0 = (30 - largeFont.getHeight()) / 2;
                    int[] dialogBounds = {panelX + 3, 170, 140, 30, panelX, textY0, 1, 2};
                    shopDialog = new ScrollText(helpPages[0], dialogBounds);
                    dialogOpen = true;
                    clearKeys();
                    break;
                }
                if (keyStates[16] != 0) {
                    resetGame();
                    clearKeys();
                }
                break;
            case 12:
                // After the landlord bubble, a human landlord leads at once; otherwise the
                // computer timer runs with winnerIndex still holding the landlord, who therefore
                // leads.
                frameCounter++;
                if (frameCounter > longDelay) {
                    if (winnerIndex == 0) {
                        gameState = 1;
                    } else {
                        gameState = 0;
                    }
                    frameCounter = 0;
                }
                break;
            case 13:
                // Fire adds the human's score to coins, which can lower them when the score is
                // negative, saves the total and shows the scoreboard.
                if (keyStates[4] == 1) {
                    coins += players[0].score;
                    RecordManager record = new RecordManager();
                    record.saveScore(coins);
                    record.closeStore();
                    gameState = 11;
                }
                clearKeys();
                break;
            case 14:
                updateShop();
                break;
            case 16:
                // Up or left moves the bid cursor back, down or right forward; it wraps within
                // 0..3.
                if (keyStates[0] == 1 || keyStates[0] == 3 ||
                    keyStates[2] == 1 || keyStates[2] == 3) {
                    selectedIndex--;
                }
                if (keyStates[1] == 1 || keyStates[1] == 3 ||
                    keyStates[3] == 1 || keyStates[3] == 3) {
                    selectedIndex++;
                }
                selectedIndex =
                        selectedIndex > 3 ? 0 : selectedIndex;
                selectedIndex =
                        selectedIndex < 0 ? 3 : selectedIndex;
                if (keyStates[4] == 1 || keyStates[4] == 3) {
                    // bid 3, 2 or 1; the last choice is a pass (-1)
                    players[0].bid = 3 - selectedIndex;
                    if (players[0].bid == 0) {
                        players[0].bid = -1;
                    }
                    // A bid of 3 ends bidding at once with the human as landlord for a base of 3.
                    if (players[0].bid == 3) {
                        baseScore = 3;
                        winnerIndex = 0;
                    } else if (players[0].bid != -1 ||
                               players[1].bid != -1 ||
                               players[2].bid != -1) {
                        // Otherwise the highest bid wins and ties favour the earlier seat: bids 2,
                        // 2, 1 give seat 0 with base 2; -1, 1, 1 give seat 1 with base 1. Seat 1
                        // and 2 bids come from CardUtil.chooseBid in resetGame.
                        if (players[1].bid > players[0].bid) {
                            if (players[2].bid > players[1].bid) {
                                baseScore = players[2].bid;
                                winnerIndex = 2;
                            } else {
                                baseScore = players[1].bid;
                                winnerIndex = 1;
                            }
                        } else if (players[2].bid > players[0].bid) {
                            baseScore = players[2].bid;
                            winnerIndex = 2;
                        } else {
                            baseScore = players[0].bid;
                            winnerIndex = 0;
                        }
                    }
                    // If all three passed, winnerIndex is still -1 from resetGame and seat 1
                    // becomes landlord with base 1.
                    if (winnerIndex == -1) {
                        winnerIndex = 1;
                        baseScore = 1;
                    }

                    // The landlord's hand is sorted and then the three bottom cards are added to
                    // it, each in its suit * 100 + rank form.
                    CardUtil.sortHand(players[winnerIndex]);
                    lastPlayerIndex = winnerIndex;
                    landlordIndex = winnerIndex;
                    for (int idx = 0; idx < 3; idx++) {
                        CardUtil.addCard(players[landlordIndex],
                                         bottomCards[idx]);
                    }
                    showingCards = true;
                    gameState = 12;
                }
                clearKeys();
                break;
            case 17:
                // Shows statusMessage for 13 frames, then hands the turn back to the human.
                stateTimer++;
                if (stateTimer > stateDelay * 2) {
                    stateTimer = 0;
                    timer = 0;
                    gameState = 1;
                }
                break;
            case 19:
                updateToolHelp();
                break;
            default:
                break;
            }
            break;
        case 4:
            // Help opened from the pause menu; gameState stays 7, so leaving it returns to the
            // pause menu.
            updateHelpText();
            clearKeys();
            break;
        case 5:
            updateRules();
            clearKeys();
            break;
        case 20:
            // Reload path used when leaving a game for the main menu.
            stepIntro(2);
            break;
        case 24:
            // Sound prompt shown after the intro loader; music follows the choice made here.
            updateMusicToggle();
            clearKeys();
            break;
        case 25:
            // Loads the seat choice images over several frames, then shows the choice screen.
            stepChoice(26);
            break;
        case 26:
            updateChoice();
            break;
        case 27:
            // Loads the table images over several frames; stage 21 starts a round with resetGame.
            stepLoad(3);
            break;
        case 44:
            updateAbout();
            clearKeys();
            break;
        default:
            break;
        }
        clearKeys();
    }

    /**
     * Seat choice: first pick the left opponent's portrait, then a different one for the right
     * opponent; slot 16 confirms and slot 15 returns to the menu.
     */
    private void updateChoice() {
        if (keyStates[2] == 1) {
            choiceCursor--;
        }
        if (keyStates[3] == 1) {
            choiceCursor++;
        }
        // The first test amounts to: nothing picked yet and the cursor on a column 0..3, which
        // picks the left portrait.
        if (keyStates[4] == 1) {
            if (selectedLeft == -1 && choiceCursor == 0 && selectedRight == -1
                || selectedLeft == -1 && choiceCursor == 1 && selectedRight == -1
                || selectedLeft == -1 && choiceCursor == 2 && selectedRight == -1
                || selectedLeft == -1 && choiceCursor == 3 && selectedRight == -1) {
                selectedLeft = choiceCursor;
            } else if (selectedLeft == choiceCursor && selectedRight == -1) {
                selectedLeft = -1;
            } else if ((selectedLeft != -1 || choiceCursor != 2)
                       && (selectedLeft != -1 || choiceCursor != 3)
                       && selectedLeft != choiceCursor
                       && selectedLeft != -1
                       && selectedRight != selectedLeft) {
                if (selectedRight == -1 && choiceCursor == 0
                    || selectedRight == -1 && choiceCursor == 1
                    || selectedRight == -1 && choiceCursor == 2
                    || selectedRight == -1 && choiceCursor == 3) {
                    selectedRight = choiceCursor;
                } else if (selectedRight == choiceCursor) {
                    selectedRight = -1;
                }
            }
        }

        // Both portraits must be chosen before the table loads; the choice images are freed first
        // because paint case 26 is not drawn again.
        if (keyStates[16] == 1 && selectedRight != -1 && selectedLeft != -1) {
            releaseChoiceImages();
            screenState = 27;
        }
        if (keyStates[15] == 1) {
            releaseChoiceImages();
            screenState = 20;
        }
        clearKeys();
    }

    /**
     * Slot 16 turns music on; fire or slot 15 keeps it off. Either way the main menu follows.
     */
    private void updateMusicToggle() {
        if (keyStates[16] == 1) {
            musicPlayer.play();
            musicOn = true;
            screenState = 2;
        }
        if (keyStates[4] == 1 || keyStates[15] == 1) {
            musicPlayer.pause();
            musicOn = false;
            screenState = 2;
        }
    }

    /**
     * Scores the round after finishedPlayer is set. resultIndex is 1 when the human's side wins:
     * the human as landlord going out first, or the human as opponent when someone other than the
     * landlord goes out.
     */
    private void scoreRound() {
        if (landlordIndex == 0) {
            if (finishedPlayer != landlordIndex) {
                resultIndex = 0;
            } else {
                resultIndex = 1;
            }
        } else if (landlordIndex != 0) {
            if (finishedPlayer == landlordIndex) {
                resultIndex = 0;
            } else {
                resultIndex = 1;
            }
        }
        // Landlord out first, with multiplier 2 and base 3: the landlord gets 12 and each opponent
        // -6. Otherwise each opponent gets 6 and the landlord -12.
        if (landlordIndex == finishedPlayer) {
            for (int idx = 0; idx < 3; idx++) {
                players[idx].score = multiplier * baseScore;
                if (idx == landlordIndex) {
                    players[idx].score *= 2;
                } else {
                    players[idx].score = 0 - players[idx].score;
                }
            }
        } else {
            for (int idx = 0; idx < 3; idx++) {
                players[idx].score = multiplier * baseScore;
                if (idx == landlordIndex) {
                    players[idx].score = 0 - (2 * players[idx].score);
                }
            }
        }
        // landlord went out before either opponent played a card
        if ((landlordIndex == 0) &&
            (players[1].ranks.size() == 17) &&
            (players[2].ranks.size() == 17)) {
            for (int idx = 0; idx < 3; idx++) {
                players[idx].score *= 2;
            }
            return;
        }
    }

    /**
     * Draws the undealt pile as 7 - removedLayers copies of vcard2.png, each one pixel up and left
     * of the last, centred horizontally and one image height below centre. The dealing paint
     * passes (dealt + 1) / 3, so 8 cards dealt leave 4 layers. The image is loaded on each call.
     */
    private void drawDeckPile(int removedLayers) {
        Graphics g = CardGameCanvas.currentGraphics;
        Image pile = loadImage("/vcard2.png");
        final int layers = 7 - removedLayers;
        int startX = (screenWidth - pile.getWidth()) / 2;
        int startY = (screenHeight - pile.getHeight()) / 2 +
                     pile.getHeight();
        for (int idx = 0; idx < layers;
             idx++) {
            g.drawImage(pile,
                         startX - idx,
                         startY - idx, 20);
        }
    }

    /**
     * Plays for the computer seat in winnerIndex, then chooses the wait state that shows its move.
     * Seat 0 skips play and becomes the human's turn.
     */
    private void finishTurn() {
        if (gameState != 11) {
            if (winnerIndex != 0) {
                // A seat that played last, because the others passed or it won the bid, leads with
                // CardUtil.bestLead instead of answering lastCombo.
                if (lastPlayerIndex == winnerIndex) {
                    Card lead = CardUtil.bestLead(players[winnerIndex]);
                    CardUtil.removeCards(lead, players[winnerIndex]);
                    // Combos of value 5 or more double the stake, as for the human.
                    if (lead.value >= 5) {
                        multiplier *= 2;
                    }
                    lastCombo = lead;
                    lastPlayerIndex = winnerIndex;
                    if (players[winnerIndex].ranks.size() == 0 &&
                        finishedPlayer == -1) {
                        finishedPlayer = winnerIndex;
                        scoreRound();
                        gameState = 13;
                    }
                } else {
                    // findResponse gets the combo to beat and the seat that played it; a null
                    // answer means this seat passes, and clearing its played pile makes paint show
                    // the pass tag.
                    CardHand response = CardUtil.findResponse(
                            lastCombo,
                            players[winnerIndex],
                            lastPlayerIndex);
                    if (response != null) {
                        CardUtil.removeCards(response.pattern, players[winnerIndex]);
                        if (response.pattern.value >= 5) {
                            multiplier *= 2;
                        }
                        lastCombo = response.pattern;
                        lastPlayerIndex = winnerIndex;
                        if (players[winnerIndex].ranks.size() == 0 &&
                            finishedPlayer == -1) {
                            finishedPlayer = winnerIndex;
                            scoreRound();
                            gameState = 13;
                        }
                    } else {
                        players[winnerIndex].playedSuits.removeAllElements();
                        players[winnerIndex].playedRanks.removeAllElements();
                    }
                }
            }

            if (gameState != 13) {
                // Turn order is 0, 1, 2: seat 1 goes to wait state 3, which hands on to seat 2;
                // seat 2 goes to state 4, which hands back to seat 0.
                if (winnerIndex > 2) {
                    winnerIndex = 0;
                }
                if (winnerIndex == 1) {
                    gameState = 3;
                    return;
                }
                if (winnerIndex == 2) {
                    gameState = 4;
                    return;
                }
                if (winnerIndex == 0) {
                    gameState = 1;
                }
            }
        }
    }

    /**
     * Any key pressed this frame leaves the any-key screen for the main menu.
     */
    private static void checkAnyKey() {
        for (int idx = 0;
             idx < keyStates.length;
             idx++) {
            if (keyStates[idx] == 1) {
                screenState = 2;
                return;
            }
        }
    }

    /**
     * Up or left moves the cursor back, otherwise down or right moves it forward; the wrap to 0..4
     * happens when the menu is drawn.
     */
    private void updateMainMenu() {
        if (keyStates[0] < 1 && keyStates[2] < 1) {
            if (keyStates[1] >= 1 || keyStates[3] >= 1) {
                menuIndex++;
                clearKeys();
            }
        } else {
            menuIndex--;
            clearKeys();
        }
        if (keyStates[4] >= 1 || keyStates[16] >= 1) {
            switch (menuIndex) {
            case 0:
                // Start frees the cover images and loads the seat choice screen.
                releaseBackground();
                screenState = 25;
                break;
            case 1:
                musicOn = !musicOn;
                if (musicOn) {
                    musicPlayer.play();
                    break;
                }
                musicPlayer.pause();
                break;
            case 2:
                // The rules and text pages start scrolled to the top.
                scrollY = 3;
                screenState = 5;
                break;
            case 3:
                scrollY = 3;
                screenState = 44;
                break;
            case 4:
                // Exit is carried out at the end of paint, not here.
                exitRequested = true;
                break;
            default:
                break;
            }
            clearKeys();
        }
    }

    /**
     * Paints the current screen after clearing it to white. The table layers go, in order:
     * backgrounds, tools, bottom cards, hands, played cards, badge, portraits, lord marker, then
     * the overlay of the current gameState.
     */
    public final void paint(Graphics g) {
        currentGraphics = g;
        currentGraphics.setColor(0xffffff);
        currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
        switch (screenState) {
        case -1:
            drawSplash();
            break;
        case 0:
            drawLoading(stageCounter, 20);
            break;
        case 1:
            currentGraphics.drawImage(splashImage, 0, 0, 20);
            currentGraphics.drawImage(loadingImage,
                                      (screenWidth -
                                       loadingImage.getWidth()) / 2,
                                      logoY, 20);
            currentGraphics.setClip(0, 0, screenWidth, screenHeight);
            break;
        case 2:
            currentGraphics.setClip(0, 0, screenWidth, screenHeight);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
            currentGraphics.drawImage(coverImage, 0, 0, 20);
            drawMainMenu();
            break;
        case 3:
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
            currentGraphics.setClip(0, 0, screenWidth, screenHeight);
            currentGraphics.drawImage(tableBgImage,
                                      (screenWidth - tableBgImage.getWidth()) >>
                                      1,
                                      (screenHeight -
                                       tableBgImage.getHeight()) >> 1, 0);
            currentGraphics.drawImage(backgroundImage, 0, 0, 20);

            drawTools();
            if (!this.showingCards) {
                for (int i = 0; i < 3; i++) {
                    currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                    // The face-down bottom cards sit at x 55, 76 and 97, the same places
                    // drawBottomCards uses for the faces.
                    currentGraphics.drawImage(verticalCardImage, 55 + i * 20 + i,
                                              32, 20);
                }
            } else {
                drawBottomCards(currentGraphics);
            }
            // Hands are hidden while dealing, during the shuffle and draw bubbles, and in the
            // pause menu, which draws its own.
            if ((gameState != 2) && (gameState != 8) && (gameState != 9) && (gameState != 7)) {
                players[1].drawRightHand(currentGraphics);
                players[2].drawLeftHand(currentGraphics);
                players[0].drawHand(currentGraphics);
            }
            for (int idx = 0; idx < 3; idx++) {
                players[idx].drawPlayed(currentGraphics);
            }
            currentGraphics.setClip(0,
                                    screenHeight - badgeImage.getHeight(),
                                    badgeImage.getWidth(),
                                    badgeImage.getHeight());
            // The badge is drawn 9 pixels left of the screen edge, so the clip shows only its
            // right part.
            currentGraphics.drawImage(badgeImage, -9,
                                      screenHeight - badgeImage.getHeight(), 20);

            currentGraphics.setClip(0, 0, screenWidth, screenHeight);
            // Opponent sheets have four portrait columns. selectedRight and selectedLeft choose
            // the column, and TRANS_MIRROR flips the left portrait.
            currentGraphics.drawRegion(playerNormalImage,
                                       selectedRight *
                                       (playerNormalImage.getWidth() >> 2), 0,
                                       playerNormalImage.getWidth() >> 2,
                                       playerNormalImage.getHeight(), 0,
                                       screenWidth -
                                       (playerNormalImage.getWidth() >> 2),
                                       95,
                                       0);
            currentGraphics.drawRegion(playerNormalImage,
                                       selectedLeft *
                                       (playerNormalImage.getWidth() >> 2),
                                       0,
                                       playerNormalImage.getWidth() >> 2,
                                       playerNormalImage.getHeight(), Sprite.TRANS_MIRROR, 0,
                                       95,
                                       0);
            currentGraphics.setClip(0, 0, screenWidth, screenHeight);
            // The lord marker sits centred at y 190 for the human, and with its bottom at y 139
            // beside the right (x 159) or left (x 11) portrait.
            if (landlordIndex == 0) {
                currentGraphics.drawImage(lordImage,
                                          (screenWidth - lordImage.getWidth()) >>
                                          1,
                                          190,
                                          20);
            } else if (landlordIndex == 1) {
                currentGraphics.drawImage(lordImage,
                                          159,
                                          139 - lordImage.getHeight(),
                                          20);
            } else if (landlordIndex == 2) {
                currentGraphics.drawImage(lordImage,
                                          11,
                                          139 - lordImage.getHeight(),
                                          20);
            }

            switch (gameState) {
            case 2:
                currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                // Shows the shrinking pile and the cards dealt so far; the portraits are drawn
                // again so they stay on top.
                if (animCounter / frameDivisor <
                    players[0].ranks.size()) {
                    drawDeckPile((animCounter / frameDivisor + 1) / 3);
                    players[0].drawDealing(currentGraphics,
                                           animCounter / frameDivisor);
                }

                currentGraphics.drawRegion(playerNormalImage,
                                           selectedRight *
                                           (playerNormalImage.getWidth() >> 2),
                                           0,
                                           playerNormalImage.getWidth() >> 2,
                                           playerNormalImage.getHeight(), 0,
                                           screenWidth -
                                           (playerNormalImage.getWidth() >> 2),
                                           95,
                                           0);
                currentGraphics.drawRegion(playerNormalImage,
                                           selectedLeft *
                                           (playerNormalImage.getWidth() >> 2),
                                           0,
                                           playerNormalImage.getWidth() >> 2,
                                           playerNormalImage.getHeight(), Sprite.TRANS_MIRROR,
                                           0, 95,
                                           0);
                break;
            case 3:
                // After seat 1 acts: an empty played pile means it passed, shown by the crying
                // portrait with the pass tag. Otherwise its cards and a laughing portrait are
                // drawn, and the lord marker is redrawn over the portrait.
                if (players[1].playedSuits.size() == 0) {
                    drawPlayerTags(1,
                                   screenWidth - (playerNormalImage.getWidth() >> 2),
                                   95);
                    currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                    if (landlordIndex == 1) {
                        currentGraphics.drawImage(lordImage,
                                                  159,
                                                  139 - lordImage.getHeight(),
                                                  20);
                    }
                    break;
                }
                players[1].drawRightHand(currentGraphics);
                players[1].drawPlayed(currentGraphics);
                currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                currentGraphics.drawRegion(playerLaughImage,
                                           selectedRight *
                                           (playerLaughImage.getWidth() >> 2),
                                           0,
                                           playerLaughImage.getWidth() >> 2,
                                           playerLaughImage.getHeight(), 0,
                                           screenWidth -
                                           (playerNormalImage.getWidth() >> 2),
                                           95, 0);
                if (landlordIndex == 1) {
                    currentGraphics.drawImage(lordImage,
                                              159,
                                              139 - lordImage.getHeight(),
                                              20);
                }
                break;
            case 4:
                // Same as for seat 1, for the left seat, with the mirrored portrait.
                if (players[2].playedSuits.size() == 0) {
                    drawPlayerTags(2, 0, 95);
                    currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                    if (landlordIndex == 2) {
                        currentGraphics.drawImage(lordImage,
                                                  11,
                                                  139 -
                                                  lordImage.getHeight(), 20);
                    }
                    break;
                }
                players[2].drawLeftHand(currentGraphics);
                players[2].drawPlayed(currentGraphics);
                currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                currentGraphics.drawRegion(playerLaughImage,
                                           selectedLeft *
                                           (playerLaughImage.getWidth() >> 2),
                                           0,
                                           playerLaughImage.getWidth() >> 2,
                                           playerLaughImage.getHeight(), Sprite.TRANS_MIRROR,
                                           0, 95, 0);
                if (landlordIndex == 2) {
                    currentGraphics.drawImage(lordImage,
                                              11,
                                              139 -
                                              lordImage.getHeight(), 20);
                }
                break;
            case 6:
                players[0].drawHand(currentGraphics);
                players[1].drawHand(currentGraphics);
                players[2].drawHand(currentGraphics);
                break;
            case 7:
                drawPauseMenu();
                break;
            case 8: {
                // The shuffle bubble would show for the first 12 of the 16 frames.
                if (frameCounter < longDelay * 3 / 4) {
                    drawBubble(currentGraphics, playerX, playerY, "\u6d17  \u724c...");
                }
                break;
            }
            case 9: {
                if (frameCounter < longDelay) {
                    drawBubble(currentGraphics, playerX, playerY, "\u6293  \u724c...");
                }
                break;
            }
            case 10:
                drawBubble(currentGraphics, playerX, playerY,
                           "\u73a9\u5bb6\u4e0d\u51fa");
                break;
            case 11:
                // Results: the scoreboard and the two soft key frames.
                currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                drawScoreboard(resultIndex);
                drawFrames();
                break;
            case 12: {
                if (frameCounter < longDelay) {
                    drawBubble(currentGraphics, playerX, playerY,
                               "<" + playerNames[winnerIndex] + "> \u662f\u5730\u4e3b");
                }
                break;
            }
            case 13:
                drawBubble(currentGraphics, playerX, playerY,
                           "\u6309<\u4e2d\u952e>\u770b\u7ed3\u679c");
                break;
            case 14:
                drawShop();
                break;
            case 16:
                drawBidPanel(currentGraphics);
                break;
            case 17:
                drawBubble(currentGraphics, playerX, playerY, statusMessage);
                break;
            case 19:
                drawToolHelp();
                break;
            default:
                break;
            }
            break;
        case 4:
            drawHelp();
            break;
        // Rules page: scrollY is clamped here, so it may pass the limits briefly in updateRules.
        // The back label appears only once the text has been scrolled to its lowest position.
        case 5: {
            currentGraphics.setColor(0);
            currentGraphics.setColor(0);
            currentGraphics.setClip(0, 0, screenWidth, screenHeight);
            currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
            Image bg = loadImage("/beijing.png");
            currentGraphics.drawImage(bg,
                                      (screenWidth - bg.getWidth()) >> 1,
                                      (screenHeight - bg.getHeight()) >> 1,
                                      0);

            if (scrollY > 3) {
                scrollY = 3;
            }
            if (scrollY < -fontHeight * 10) {
                scrollY = -fontHeight * 10;
            }
            // Clips the text to y 3..196, leaving the edges of the background visible.
            currentGraphics.setClip(0, 3,
                                    screenWidth,
                                    screenHeight - 6 - 5);
            TextUtil.drawWrappedText(currentGraphics,
                                     "\u53f3\u8f6f\u952e\uff1a\u786e\u5b9a\n"
                    + "\u5de6\u8f6f\u952e\uff1a\u8fd4\u56de\u952e\n"
                    + "\u63d0\u53d6\u7eb8\u724c\uff1a2\u952e\uff0c\u4e0a\u952e\n"
                    + "\u653e\u4e0b\u7eb8\u724c\uff1a8\u952e\uff0c\u4e0b\u952e\n"
                    + "\u65b9\u5411\u952e\u53f3\uff1a6\u952e\uff0c\u53f3\u952e\n"
                    + "\u65b9\u5411\u952e\u5de6\uff1a4\u952e\uff0c\u5de6\u952e\n"
                    + "\u51fa\u724c\uff1a5\u952e\uff0c\u4e2d\u5efa\n"
                    + "\u5077\u724c:(\u6309*\u952e\u4f7f\u7528)\n" +
                            "\u5c06\u5176\u4ed6\u4e24\u5bb6\u6700\u5927\u7684\u4e00"
                            + "\u5f20\u624b\u724c\u548c\u4f60\u624b\u4e2d\u6700\u5c0f"
                            + "\u7684\u624b\u724c\u4ea4\u6362;\n"
                            + "\u6362\u724c:(\u63090\u952e\u4f7f\u7528)\n"
                            + "\u4e09\u5bb6\u624b\u724c\u6df7\u5230\u4e00\u8d77\u91cd"
                            + "\u65b0\u6d17\u724c\u540e\u518d\u6309\u7167\u539f\u5148"
                            + "\u5404\u5bb6\u624b\u724c\u6570\u91cf\u53d1\u7ed9\u5404\u5bb6;\n"
                            + "\u70b8\u5f39:(\u6309#\u952e\u4f7f\u7528)\n"
                            + "\u80fd\u7ba1\u6240\u6709\u724c\u578b",
                            margin,
                            scrollY, textWidth,
                            20, 0, smallFont);
            if (scrollY <= -fontHeight * 10) {
                currentGraphics.setColor(0);
                currentGraphics.drawString(backLabel, 10, backLabelY, 20);
            }
            break;
        }
        case 20:
            drawLoading(stageCounter, 20);
            break;
        case 24:
            drawSoundPrompt();
            break;
        case 25:
            drawLoading(stageCounter, 20);
            break;
        case 26: {
            // Scrolls the background by a quarter tile down and a sixteenth across per frame. For
            // a 32 x 32 tile starting at y -18: -10, -2, then 6 is reset to -32.
            bgScrollY += choiceBgImage.getHeight() >> 2;
            bgScrollX += choiceBgImage.getWidth() >> 4;
            if (bgScrollY >= 0) {
                bgScrollY = -choiceBgImage.getHeight();
            }
            if (bgScrollX >= 0) {
                bgScrollX = -(choiceBgImage.getWidth() >> 2);
            }
            // The cursor wraps here rather than in updateChoice; update runs before paint, so the
            // next update sees the wrapped value.
            if (choiceCursor > 3) {
                choiceCursor = 0;
            }
            if (choiceCursor < 0) {
                choiceCursor = 3;
            }

            currentGraphics.setClip(0, 0, screenWidth, screenHeight);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
            // tiled background, each row shifted by a quarter tile
            for (int row = 0;
                 row <= screenHeight / choiceBgImage.getHeight() + 1;
                 row++) {
                // One tile more than fits on each axis, so the scroll offsets never leave a gap.
                // Rows 0 to 3 shift left by three quarters, a half, a quarter and none of a tile,
                // repeating.
                for (int i = 0; i <= screenWidth / choiceBgImage.getWidth() + 1;
                     i++) {
                    if (row % 4 == 0) {
                        currentGraphics.drawImage(choiceBgImage,
                                                  bgScrollX +
                                                  i * choiceBgImage.getWidth() -
                                                  (choiceBgImage.getWidth() >> 1) -
                                                  (choiceBgImage.getWidth() >> 2),
                                                  bgScrollY +
                                                  row * choiceBgImage.getHeight(),
                                                  0);
                    } else if (row % 4 == 1) {
                        currentGraphics.drawImage(choiceBgImage,
                                                  bgScrollX +
                                                  i * choiceBgImage.getWidth() -
                                                  (choiceBgImage.getWidth() >> 2) -
                                                  (choiceBgImage.getWidth() >> 2),
                                                  bgScrollY +
                                                  row * choiceBgImage.getHeight(),
                                                  0);
                    } else if (row % 4 == 2) {
                        currentGraphics.drawImage(choiceBgImage,
                                                  bgScrollX +
                                                  i * choiceBgImage.getWidth() -
                                                  (choiceBgImage.getWidth() >> 2),
                                                  bgScrollY +
                                                  row * choiceBgImage.getHeight(),
                                                  0);
                    } else if (row % 4 == 3) {
                        currentGraphics.drawImage(choiceBgImage,
                                                  bgScrollX +
                                                  i * choiceBgImage.getWidth(),
                                                  bgScrollY +
                                                  row * choiceBgImage.getHeight(), 0);
                    }
                }
            }
            currentGraphics.drawImage(choiceTitleImage,
                                      (screenWidth - choiceTitleImage.getWidth()) >> 1,
                                      20, 0);
            Image zi = loadImage("/zi.png");
            currentGraphics.drawImage(zi,
                                      (screenWidth - zi.getWidth()) >> 1,
                                      20 + ((choiceTitleImage.getHeight() -
                                             zi.getHeight()) >> 1),
                                      0);
            // Three copies spaced one strip width apart cover the screen for any offset from 1 to
            // 127.
            currentGraphics.drawImage(choiceStrImage, scrollOffset, 0, 0);
            currentGraphics.drawImage(choiceStrImage,
                                      scrollOffset +
                                      choiceStrImage.getWidth(), 0, 0);
            currentGraphics.drawImage(choiceStrImage,
                                      scrollOffset -
                                      choiceStrImage.getWidth(), 0, 0);
            currentGraphics.drawImage(choicePlayBgImage,
                                      (screenWidth - choicePlayBgImage.getWidth()) >> 1,
                                      (screenHeight - choicePlayBgImage.getHeight()) >> 1, 0);
            currentGraphics.drawImage(choicePlayerImage,
                                      (screenWidth - choicePlayerImage.getWidth()) >> 1,
                                      ((screenHeight - choicePlayBgImage.getHeight()) >> 1) + 5, 0);
            // The arrow sits under column choiceCursor, centred in a quarter of the play panel, 50
            // pixels below its top.
            currentGraphics.drawImage(choiceArrImage,
                                      ((screenWidth - choicePlayBgImage.getWidth()) >> 1) +
                                      choiceCursor *
                                      (choicePlayBgImage.getWidth() >> 2) +
                                      ((choicePlayBgImage.getWidth() / 4 -
                                        choiceArrImage.getWidth()) >> 1),
                                      ((screenHeight - choicePlayBgImage.getHeight()) >> 1) +
                                      50, 0);
            // Draws only the quarter of the highlight sheet under the cursor, at the same column
            // position.
            currentGraphics.drawRegion(choicePlayer2Image,
                                       choiceCursor *
                                       (choicePlayer2Image.getWidth() >> 2), 0,
                                       choicePlayer2Image.getWidth() >> 2,
                                       choicePlayer2Image.getHeight(), 0,
                                       ((screenWidth - choicePlayer2Image.getWidth()) >> 1) +
                                       choiceCursor *
                                       (choicePlayer2Image.getWidth() >> 2),
                                       ((screenHeight - choicePlayBgImage.getHeight()) >> 1) +
                                       5, 0);
            if (selectedLeft != -1) {
                currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                // The last column uses a fixed 39-pixel width instead of a quarter of the sheet.
                if (selectedLeft == 3) {
                    currentGraphics.drawRegion(choicePlayerOkImage,
                                               selectedLeft *
                                               (choicePlayerOkImage.getWidth() >> 2), 0,
                                               39,
                                               choicePlayerOkImage.getHeight(),
                                               0,
                                               ((screenWidth - choicePlayerOkImage.getWidth()) >> 1) +
                                               selectedLeft *
                                               (choicePlayerOkImage.getWidth() >> 2),
                                               ((screenHeight - choicePlayBgImage.getHeight()) >> 1) +
                                               5, 0);
                } else {
                    currentGraphics.drawRegion(choicePlayerOkImage,
                                               selectedLeft *
                                               (choicePlayerOkImage.getWidth() >> 2), 0,
                                               choicePlayerOkImage.getWidth() >> 2,
                                               choicePlayerOkImage.getHeight(),
                                               0,
                                               ((screenWidth - choicePlayerOkImage.getWidth()) >> 1) +
                                               selectedLeft *
                                               (choicePlayerOkImage.getWidth() >> 2),
                                               ((screenHeight - choicePlayBgImage.getHeight()) >> 1) +
                                               5, 0);
                }
            }
            if (selectedRight != -1) {
                if (selectedRight == 3) {
                    currentGraphics.drawRegion(choicePlayerOkImage,
                                               selectedRight *
                                               (choicePlayerOkImage.getWidth() >> 2), 0,
                                               39,
                                               choicePlayerOkImage.getHeight(),
                                               0,
                                               ((screenWidth - choicePlayerOkImage.getWidth()) >> 1) +
                                               selectedRight *
                                               (choicePlayerOkImage.getWidth() >> 2),
                                               ((screenHeight - choicePlayBgImage.getHeight()) >> 1) +
                                               5, 0);
                } else {
                    currentGraphics.drawRegion(choicePlayerOkImage,
                                               selectedRight *
                                               (choicePlayerOkImage.getWidth() >> 2), 0,
                                               choicePlayerOkImage.getWidth() >> 2,
                                               choicePlayerOkImage.getHeight(),
                                               0,
                                               ((screenWidth - choicePlayerOkImage.getWidth()) >> 1) +
                                               selectedRight *
                                               (choicePlayerOkImage.getWidth() >> 2),
                                               ((screenHeight - choicePlayBgImage.getHeight()) >> 1) +
                                               5, 0);
                }
            }

            // With both portraits picked, the confirm hint is shown in the bottom-right of the
            // lowest 80 pixels.
            if ((selectedLeft != -1) && (selectedRight != -1)) {
                Image ChoiceStr2 = loadImage("/ChoiceStr2.png");
                g.setClip(0, screenHeight - 80, screenWidth, 80);
                currentGraphics.
                        drawImage(ChoiceStr2,
                                  screenWidth - 10 - ChoiceStr2.getWidth(),
                                  screenHeight - ChoiceStr2.getHeight() - 10,
                                  0);
            }

            if ((3 - unlockLevel) > 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            break;
        }
        case 27:
            drawLoading(stageCounter, 20);
            break;
        case 44: {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
            currentGraphics.setClip(0, 0, screenWidth, screenHeight);
            Image beiJing = loadImage("/beijing.png");
            currentGraphics.
                    drawImage(beiJing,
                              (screenWidth - beiJing.getWidth()) >> 1,
                              (screenHeight - beiJing.getHeight()) >> 1, 0);

            if (scrollY > 3) {
                scrollY = 3;
            }
            if (scrollY < -fontHeight) {
                scrollY = -fontHeight;
            }
            currentGraphics.setClip(0, 3,
                                    screenWidth, screenHeight - 6 - 5);
            TextUtil.drawWrappedText(currentGraphics,
                                     "\u793a\u4f8b\u5de5\u4f5c\u5ba4\u8363\u8a89\u51fa\u54c1\n-\u5ba2\u670d\u7535\u8bdd-\n000-00000000\nEmail:\nhelp@studio.example\n",
                                     margin, 30, textWidth,
                                     20, 0, smallFont);
            currentGraphics.setColor(0);
            currentGraphics.drawString(backLabel, 10, backLabelY, 20);
            break;
        }
        default:
            break;
        }
        // Exit from the main menu: stops the loop, pauses and releases the music, then calls
        // SK_MIDlet.quit().
        if (menuIndex == 4 && exitRequested) {
            lastCombo = null;
            toolImages = null;
            running = 0;
            musicPlayer.pause();
            musicPlayer.release();
            SK_MIDlet.quit();
        }
    }

    /**
     * Shows the first logo region centred for 20 frames, then two other regions in opposite
     * corners for 20 more, then starts the intro loader.
     */
    private void drawSplash() {
        if (idleTicks <= 20) {
            currentGraphics.drawRegion(logoImage, 1, 110, 85, 64, 0,
                                       (screenWidth - 85) >> 1,
                                       (screenHeight - 64) >> 1, 0);
            return;
        }
        if (idleTicks <= 40) {
            currentGraphics.drawRegion(logoImage, 56, 36, 69, 73, 0, 0, 0, 0);
            currentGraphics.drawRegion(logoImage, 90, 123, 84, 42, 0,
                                       screenWidth - 84,
                                       screenHeight - 42, 0);
            return;
        }
        screenState = 0;
    }

    /**
     * Starts the thread that runs the frame loop; the canvas does nothing on its own until this is
     * called.
     */
    public final void startGame() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Draws the bid choices in a 130-pixel strip along the bottom 19 pixels of the bubble. gap =
     * (130 - 4 * labelWidth) / 6: a 24-pixel label gives 5, placing label i at 5 + 29 * i + 2 from
     * the strip's left.
     */
    private void drawBidPanel(Graphics g) {
        Image panel = loadImage("/player_0.png");
        int panelWidth = panel.getWidth();
        int panelHeight = panel.getHeight();

        g.setClip(playerX, playerY,
                  panelWidth, panelHeight);
        g.drawImage(panel, playerX, playerY, 20);
        Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String[] labels = {"3\u5206", "2\u5206",
                "1\u5206", "\u4e0d\u53eb"};
        int labelWidth = labelFont.
                charsWidth(labels[0].
                        toCharArray(),
                        0, 2);
        labelFont.getHeight();
        int gap = (130 - 4 * labelWidth) / 6;

        g.setClip(playerX + (panelWidth - 130) / 2,
                  playerY + panelHeight -
                  19, 130, 20);
        for (int idx = 0; idx < labels.length; idx++) {
            int textColor;
            int outlineColor;
            // The selected choice is red (0xFF0000) outlined in white; the others are white
            // outlined in black.
            if (idx == selectedIndex) {
                textColor = 16711680;
                outlineColor = 16777215;
            } else {
                textColor = 16777215;
                outlineColor = 0;
            }
            drawOutlinedText(g, labels[idx],
                             playerX + (panelWidth - 130) / 2 +
                             gap + (labelWidth +
                                          gap) * idx +
                             2, playerY +
                             panelHeight - 19 + 2,
                             outlineColor, textColor, 20);
        }
    }

    /**
     * Draws the bubble image at (px, py) with text near its bottom, clipped to the image. The box
     * is the text width + 6, but at least the image width + 4: a 50-pixel text on an 80-pixel
     * image gives w 84 and text x at px + 15.
     */
    private void drawBubble(Graphics g, int px, int py,
                            String text) {
        Image bubbleImage = loadImage("/player_0.png");
        Font bubbleFont =
                Font.getFont(Font.FACE_PROPORTIONAL,
                             Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int w = bubbleFont.stringWidth(text) +
                6;
        int h = bubbleFont.getHeight() +
                4;
        if (w <= bubbleImage.getWidth()) {
            w = bubbleImage.getWidth() + 4;
        }
        int bx = px + (bubbleImage.getWidth() - w) / 2;
        int by = py + bubbleImage.getHeight() - h;
        g.setClip(px, py, bubbleImage.getWidth(),
                  bubbleImage.getHeight());
        g.drawImage(bubbleImage, px, py, 20);
        g.setColor(0x00ffff00);
        g.setFont(bubbleFont);
        drawOutlinedText(g, text,
                         bx + (w - bubbleFont.stringWidth(text)) / 2,
                         by + 1, 0, 0x00ffffff,
                         20);
    }

    /**
     * Marks a passing opponent: crying portrait plus one half of the pass tag, level with the
     * middle of the portrait. Seat 1 gets the bottom half to the left of its portrait, seat 2 the
     * top half to the right of its mirrored one.
     */
    private void drawPlayerTags(int playerIdx, int anchorX, int anchorY) {
        if (playerIdx == 1) {
            currentGraphics.
                    drawRegion(playerCryImage,
                               selectedRight *
                               (playerCryImage.getWidth() >> 2), 0,
                               playerCryImage.getWidth() >> 2,
                               playerCryImage.getHeight(), 0,
                               anchorX,
                               anchorY,
                               0);
            currentGraphics.
                    drawRegion(passImage, 0,
                               passImage.getHeight() >> 1,
                               passImage.getWidth(),
                               passImage.getHeight() >> 1, 0,
                               anchorX -
                               passImage.getWidth(),
                               anchorY +
                               playerCryImage.getHeight() /
                               2, 0);
        }
        if (playerIdx == 2) {
            currentGraphics.
                    drawRegion(playerCryImage,
                               selectedLeft *
                               (playerCryImage.getWidth() >> 2),
                               0,
                               playerCryImage.getWidth() >> 2,
                               playerCryImage.getHeight(),
                               Sprite.TRANS_MIRROR, anchorX,
                               anchorY, 0);
            currentGraphics.
                    drawRegion(passImage, 0, 0,
                               passImage.getWidth(),
                               passImage.getHeight() >> 1, 0,
                               anchorX +
                               (playerCryImage.getWidth() >> 2),
                               anchorY +
                               playerCryImage.getHeight() /
                               2, 0);
        }
    }

    /**
     * Maps raw key codes to keyStates slots; several codes, including the numeric keypad codes 50,
     * 52, 53, 54 and 56, share a slot. Only presses are recorded, so holding a key acts once.
     */
    public final void keyPressed(int keyCode) {
        keyHeld = 5;

        // On the rules and text pages, key -7 returns to the menu straight away, outside update,
        // and keyCode is zeroed so no slot is set.
        if ((screenState == 44 || screenState == 5) && keyCode == -7) {
            screenState = 2;
            releaseSplashImages();
            keyCode = 0;
            repaint();
        }
        // slots: 0 up, 1 down, 2 left, 3 right, 4 fire, 15/16 soft keys,
        // 5 key 0, 17 '#', 18 '*'
        int key = -1;
        switch (keyCode) {
        case -22:
        case 22:
            key = 16;
            break;
        case -21:
        case 21:
            key = 15;
            break;
        case -20:
        case 20:
        case 53:
            key = 4;
            break;
        case -6:
        case 6:
        case 56:
            key = 1;
            break;
        case -5:
        case 5:
        case 54:
            key = 3;
            break;
        case -2:
        case 2:
        case 52:
            key = 2;
            break;
        case -1:
        case 1:
        case 50:
            key = 0;
            break;
        case 35:
            key = 17;
            break;
        case 42:
            key = 18;
            break;
        case 48:
            key = 5;
            break;
        case 49:
            key = 8;
            break;
        case 51:
            key = 6;
            break;
        case 55:
            key = 9;
            break;
        case 57:
            key = 7;
            break;
        default:
            break;
        }
        if (key != -1) {
            keyStates[key] = 1;
        }
    }

    /**
     * Starts a round: clears each seat's cards, groups, selection and played piles, sets bid -1
     * and the cursor to 17, which is the last card of a 17-card hand. It then calls CardUtil to
     * build the deck and choose the two computer bids, resets the round fields and reloads coins.
     */
    private void resetGame() {
        for (int idx = 0;
             idx < 3;
             idx++) {
            players[idx].ranks.
                    removeAllElements();
            players[idx].suits.
                    removeAllElements();
            // Group arrays get new empty Vectors rather than being cleared in place.
            for (int i = 0;
                 i <
                 players[idx].singleGroups.length;
                 i++) {
                players[idx].singleGroups[
                        i] =
                        new Vector();
            }
            for (int i = 0;
                 i <
                 players[idx].pairGroups.length;
                 i++) {
                players[idx].pairGroups[
                        i] =
                        new Vector();
            }
            for (int i = 0;
                 i <
                 players[idx].tripleGroups.length;
                 i++) {
                players[idx].tripleGroups[
                        i] =
                        new Vector();
            }
            for (int i = 0;
                 i <
                 players[idx].bombGroups.length;
                 i++) {
                players[idx].bombGroups[
                        i] =
                        new Vector();
            }
            players[idx].selected.
                    removeAllElements();
            players[idx].
                    playedRanks.removeAllElements();
            players[idx].playedSuits.removeAllElements();
            players[idx].hintCards.removeAllElements();
            players[idx].bid = -1;
            players[idx].cursor = 17;
        }
        CardUtil.buildDeck();
        CardUtil.chooseBid(1);
        CardUtil.chooseBid(2);
        CardUtil.sortHand(players[0]);
        resultIndex = 0;
        landlordIndex = -1;
        winnerIndex = -1;
        lastPlayerIndex = -1;
        selectedIndex = 0;
        lastCombo = new Card(0, 0, 0);
        finishedPlayer = -1;
        baseScore = 0;
        multiplier = 1;
        screenState = 3;
        // Only the first round shows the tool help; later rounds start with the shuffle bubble.
        if (firstTime) {
            gameState = 19;
            firstTime = false;
        } else {
            gameState = 8;
        }
        // 7 keeps the exit test in paint from firing during play.
        menuIndex = 7;
        RecordManager record = new RecordManager();
        coins = record.loadScore();
        record.closeStore();
        showingCards = false;
    }

    /**
     * Only the arrow offset is reset; keyStates is left to clearKeys.
     */
    public final void keyReleased(int keyCode) {
        keyHeld = 0;
    }

    /**
     * Pools every card of all three hands as suit * 100 + rank, then deals each seat as many
     * random cards as it held. The pool has exactly as many cards as the counts add up to, so each
     * pick finds a card: counts 17, 17, 20 pool 54.
     */
    private static void swapHands() {
        int[] counts = new int[3];
        Vector pool = new Vector();
        for (int idx = 0;
             idx < 3;
             idx++) {
            counts[idx] =
                    players[idx].ranks.
                    size();
            for (int j = 0;
                 j < counts[idx];
                 j++) {
                int rank =
                        CardUtil.valueAt(players[idx].
                                          ranks,
                                          j);
                int suit =
                        CardUtil.valueAt(players[idx].
                                          suits,
                                          j);
                pool.addElement(new
                                  Integer(suit * 100
                                          + rank));
            }
        }
        for (int idx = 0;
             idx < 3;
             idx++) {
            players[idx].ranks.
                    removeAllElements();
            players[idx].suits.
                    removeAllElements();
            for (int j = 0;
                 j < counts[idx];
                 j++) {
                int pick =
                        CardUtil.randomInRange
                        (0, pool.size() -
                         1);
                CardUtil.addCard(players[
                                 idx], ((Integer) pool.
                        elementAt(pick)).
                        intValue());
                pool.removeElementAt(
                        pick);
            }
        }
    }

    /**
     * Needs at least two cards in the human hand. The first card of each opponent's hand and the
     * last two of the human's are taken out; the human gets both opponent cards, seat 1 the
     * human's last card and seat 2 the one before it. All three hands are sorted again.
     */
    private static void stealCards() {
        if (players[0].ranks.size() >= 2) {
            int rank = CardUtil.valueAt(players[1].ranks, 0);
            int suit = CardUtil.valueAt(players[1].suits, 0);
            // Cards travel between seats in the suit * 100 + rank form: suit 2, rank 11 becomes
            // 211.
            int rightHighest = suit * 100 + rank;
            rank = CardUtil.valueAt(players[2].ranks, 0);
            suit = CardUtil.valueAt(players[2].suits, 0);
            int leftHighest = suit * 100 + rank;
            players[1].ranks.removeElementAt(0);
            players[1].suits.removeElementAt(
                    0);
            players[2].ranks.removeElementAt(0);
            players[2].suits.removeElementAt(
                    0);
            rank = CardUtil.valueAt(players[0].
                                      ranks,
                                      players[0].ranks.size() -
                                      1);
            suit = CardUtil.valueAt(players[
                                      0].suits,
                                      players[0].suits.size() - 1);
            int lowest = suit * 100 + rank;
            rank = CardUtil.valueAt(players[0].
                                      ranks,
                                      players[0].ranks.size() -
                                      2);
            suit = CardUtil.valueAt(players[
                                      0].suits,
                                      players[0].suits.size() - 2);
            int secondLowest = suit * 100 + rank;
            players[0].ranks.removeElementAt(
                    players[0].ranks.size() -
                    1);
            players[0].suits.removeElementAt(
                    players[0].suits.size() - 1);
            players[0].ranks.removeElementAt(
                    players[0].ranks.size() -
                    1);
            players[0].suits.removeElementAt(
                    players[0].suits.size() - 1);

            CardUtil.addCard(players[1], lowest);
            CardUtil.addCard(players[2], secondLowest);
            CardUtil.addCard(players[0], rightHighest);
            CardUtil.addCard(players[0], leftHighest);
            CardUtil.sortHand(players[0]);
            CardUtil.sortHand(players[1]);
            CardUtil.sortHand(players[2]);
        }
    }

    /**
     * Zeroes both key arrays; called at the end of every update and by handlers that must not see
     * a key twice.
     */
    private static void clearKeys() {
        for (int j = 0; j < keyStates.length; j++) {
            keyStates[j] = 0;
            keyEdges[j] = 0;
        }
    }

    /**
     * Wraps the menu cursor, draws the blinking image, the menu label row for menuIndex from a
     * five-row strip, and two arrows that move apart by keyHeld while a key is down.
     */
    private void drawMainMenu() {
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        blinkToggle = !blinkToggle;
        if (menuIndex > 4) {
            menuIndex = 0;
        }
        if (menuIndex < 0) {
            menuIndex = 4;
        }
        Image ha = loadImage("/ha.png");
        Image zi = loadImage("/zi_2.png");
        Image sjiao = loadImage("/sanjiao.png");
        if (blinkToggle) {
            currentGraphics.drawImage(ha, 55, 172, 0);
        } else {
            currentGraphics.drawImage(ha, 53, 172, 0);
        }
        currentGraphics.drawRegion(zi,
                                   0, menuIndex *
                                   zi.getHeight() / 5,
                                   zi.getWidth(),
                                   zi.getHeight() / 5,
                                   0, 73, 172, 0);

        currentGraphics.
                drawRegion(sjiao, 0, 0,
                           sjiao.getWidth(),
                           sjiao.getHeight(), 0,
                           115, 156 - keyHeld,
                           0);
        currentGraphics.
                drawRegion(sjiao, 0, 0,
                           sjiao.getWidth(),
                           sjiao.getHeight(), Sprite.TRANS_MIRROR_ROT180,
                           115, 190 + keyHeld,
                           0);
    }

    /**
     * Draws the coin count, then the icon of each item whose count is above 0; index 0 of the loop
     * draws nothing.
     */
    private void drawTools() {
        drawNumber(currentGraphics, numberImage, coins, 45, 8);
        for (int idx = 0;
             idx < toolImages.length + 1;
             idx++) {
            if (idx > 0 && itemCounts[idx - 1] > 0) {
                currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                currentGraphics.
                        drawImage(toolImages[idx -
                                  1], toolX[idx -
                                  1], toolY[idx - 1], 0);
            }
        }
    }

    /**
     * Scoreboard with rows for seats 0, 1 and 2 at y +52, +102 and +157 from the panel top. The
     * winner argument picks the header: 0 draws failImage with the right half of man.png, 1
     * winImage with the left half.
     */
    private void drawScoreboard(int winner) {
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int cx = (screenWidth - resultBgImage.getWidth()) / 2;
        int cy = (screenHeight - resultBgImage.getHeight()) / 2;
        currentGraphics.setClip(cx, cy, resultBgImage.getWidth(),
                                resultBgImage.getHeight());

        currentGraphics.drawImage(resultBgImage, cx, cy, 20);
        switch (winner) {
        case 0: {
            currentGraphics.drawImage(failImage, cx + 30, cy, 20);
            Image manimage = loadImage("/man.png");
            currentGraphics.drawRegion(manimage,
                                       manimage.getWidth() >> 1, 0,
                                       manimage.getWidth() >> 1,
                                       manimage.getHeight(), 0, cx + 30,
                                       cy + 52 - manimage.getHeight() / 2,
                                       0);
            break;
        }
        case 1: {
            currentGraphics.drawImage(winImage, cx + 30, cy, 20);
            Image manimage2 = loadImage("/man.png");
            currentGraphics.drawRegion(manimage2, 0, 0,
                                       manimage2.getWidth() >> 1,
                                       manimage2.getHeight(), 0, cx + 30,
                                       cy + 52 - manimage2.getHeight() / 2,
                                       0);
            break;
        }
        default:
            break;
        }
        currentGraphics.setFont(f);
        String.valueOf(players[0].score);
        String.valueOf(players[1].score);
        String.valueOf(players[2].score);
        currentGraphics.setColor(0x00ffffff);
        drawNumber(currentGraphics, numberImage,
                   players[0].score, cx + 92 + 25, cy + 52);
        drawNumber(currentGraphics, numberImage,
                   players[1].score, cx + 92 + 25,
                   cy + 102);
        drawNumber(currentGraphics, numberImage,
                   players[2].score, cx + 92 + 25,
                   cy + 157);
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);

        // An opponent's portrait laughs for a positive score and cries otherwise.
        if (players[1].score > 0) {
            currentGraphics.drawRegion(playerLaughImage,
                                       selectedRight *
                                       (playerLaughImage.getWidth() >> 2),
                                       0,
                                       playerLaughImage.getWidth() >> 2,
                                       playerLaughImage.getHeight(), 0,
                                       cx + 30,
                                       cy + 102 - playerLaughImage.getHeight() / 2,
                                       0);
        } else {
            currentGraphics.drawRegion(playerCryImage,
                                       selectedRight *
                                       (playerCryImage.getWidth() >> 2),
                                       0,
                                       playerCryImage.getWidth() >> 2,
                                       playerCryImage.getHeight(),
                                       0, cx + 30,
                                       cy + 102 - playerCryImage.getHeight() / 2,
                                       0);
        }
        if (players[2].score > 0) {
            currentGraphics.drawRegion(playerLaughImage,
                                       selectedLeft *
                                       (playerLaughImage.getWidth() >> 2),
                                       0,
                                       playerLaughImage.getWidth() >> 2,
                                       playerLaughImage.getHeight(),
                                       0, cx + 30,
                                       cy + 157 - 10 -
                                       playerLaughImage.getHeight() / 2 +
                                       5, 0);
        } else {
            currentGraphics.drawRegion(playerCryImage,
                                       selectedLeft *
                                       (playerCryImage.getWidth() >> 2),
                                       0,
                                       playerCryImage.getWidth() >> 2,
                                       playerCryImage.getHeight(), 0,
                                       cx + 30,
                                       cy + 157 - 10 -
                                       playerCryImage.getHeight() / 2 +
                                       5, 0);
        }
        // The left half of sheng.png is used for a score of 0 or more, the right half for a
        // negative score.
        int win0;
        if (players[0].score < 0) {
            win0 = 1;
        } else {
            win0 = 0;
        }
        int win1;
        if (players[1].score < 0) {
            win1 = 1;
        } else {
            win1 = 0;
        }
        int win2;
        if (players[2].score < 0) {
            win2 = 1;
        } else {
            win2 = 0;
        }
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        Image sheng = loadImage("/sheng.png");
        currentGraphics.drawRegion(sheng,
                                   win0 * (sheng.getWidth() >> 1),
                                   0,
                                   sheng.getWidth() >> 1,
                                   sheng.getHeight(), 0,
                                   cx + 60 + (50 - sheng.getWidth() / 2) / 2,
                                   cy + 52 + (10 - sheng.getHeight()) / 2, 0);
        currentGraphics.drawRegion(sheng,
                                   win1 * (sheng.getWidth() >> 1),
                                   0,
                                   sheng.getWidth() >> 1,
                                   sheng.getHeight(), 0,
                                   cx + 60 + (50 - sheng.getWidth() / 2) / 2,
                                   cy + 102 + (10 - sheng.getHeight()) / 2, 0);
        currentGraphics.drawRegion(sheng,
                                   win2 * (sheng.getWidth() >> 1),
                                   0,
                                   sheng.getWidth() >> 1,
                                   sheng.getHeight(), 0,
                                   cx + 60 + (50 - sheng.getWidth() / 2) / 2,
                                   cy + 157 + (10 - sheng.getHeight()) / 2, 0);
    }

    /**
     * Puts the kuang1.png frame in both bottom corners, with the top half of zi-1.png in the left
     * frame and the bottom half in the right.
     */
    private void drawFrames() {
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        Image k1 = loadImage("/kuang1.png");
        Image zi1 = loadImage("/zi-1.png");
        currentGraphics.drawImage(k1, 0, screenHeight - k1.getHeight(), 20);
        currentGraphics.drawImage(k1, screenWidth - k1.getWidth(),
                                  screenHeight - k1.getHeight(), 20);
        currentGraphics.drawRegion(zi1,
                                   0, zi1.getHeight() >> 1,
                                   zi1.getWidth(),
                                   zi1.getHeight() >> 1,
                                   0, screenWidth - k1.getWidth() +
                                   2, screenHeight -
                                   k1.getHeight() + 2,
                                   0);
        currentGraphics.drawRegion(zi1,
                                   0, 0, zi1.getWidth(),
                                   zi1.getHeight() >> 1,
                                   0, 0, screenHeight -
                                   k1.getHeight() + 2,
                                   0);
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Shop input. With the description open, left/right move through the three items and fire
     * switches to the yes/no prompt. On the prompt, left/right toggle the answer and fire answers.
     * After an answer, fire returns to the description. Slot 15 goes back to the results.
     */
    private void updateShop() {
        if (keyStates[0] < 1 && keyStates[2] < 1) {
            if (keyStates[1] >= 1 || keyStates[3] >= 1) {
                if (dialogOpen) {
                    shopIndex++;
                    shopIndex =
                            shopIndex > 2 ? 0 : shopIndex;
                    clearKeys();
                    if (shopDialog != null) {
                        shopDialog.setText(helpPages[shopIndex]);
                    }
                } else if (!purchaseDone) {
                    shopChoice++;
                    shopChoice =
                            shopChoice > 1 ? 0 : shopChoice;
                    clearKeys();
                }
            }
        } else if (dialogOpen) {
            shopIndex--;
            shopIndex = shopIndex < 0 ? 2 : shopIndex;
            clearKeys();
            if (shopDialog != null) {
                shopDialog.setText(helpPages[shopIndex]);
            }
        } else if (!purchaseDone) {
            shopChoice--;
            shopChoice =
                    shopChoice < 0 ? 1 : shopChoice;
            clearKeys();
        }
        if (keyStates[4] >= 1) {
            if (dialogOpen) {
                dialogOpen = false;
                shopChoice = 0;
                clearKeys();
            } else if (!purchaseDone) {
                if (shopChoice == 0) {
                    // A yes refuses an item already held and one the coins cannot pay for.
                    // Otherwise, with 20 coins, price 12 and count 0, the count becomes 1 and 8
                    // coins are saved.
                    if (itemCounts[shopIndex] > 0) {
                        purchaseMessage = "\u5df2\u5b58\u5728,\u65e0\u6cd5\u8d2d\u4e70";
                    } else if (coins < prices[shopIndex]) {
                        purchaseMessage = "\u91d1\u5e01\u4e0d\u591f";
                    } else {
                        itemCounts[shopIndex]++;
                        coins -=
                                prices[shopIndex];
                        purchaseMessage = "\u8d2d\u4e70\u6210\u529f";
                        RecordManager record =
                                new RecordManager();
                        record.saveScore(coins);
                        record.closeStore();
                    }
                    purchaseDone = true;
                } else {
                    dialogOpen = true;
                }
                clearKeys();
            } else if (keyStates[4] >= 1) {
                purchaseDone = false;
                dialogOpen = true;
                clearKeys();
            }
        }
        if (keyStates[15] != 0) {
            gameState = 11;
            clearKeys();
        }
    }

    /**
     * Help page reached from the pause menu: same clamping and text as the rules page, with the
     * back label shown only at the lowest scroll position.
     */
    private void drawHelp() {
        if (scrollY > 3) {
            scrollY = 3;
        }
        if (scrollY < -fontHeight * 10) {
            scrollY = -fontHeight * 10;
        }
        Image bg = loadImage("/beijing.png");
        currentGraphics.setColor(0);
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
        currentGraphics.
                drawImage(bg,
                          (screenWidth - bg.getWidth()) >> 1,
                          (screenHeight - bg.getHeight()) >> 1, 0);

        currentGraphics.setClip(0, 3, screenWidth, screenHeight - 6 - 5);

        TextUtil.
                drawWrappedText(currentGraphics,
                                "\u53f3\u8f6f\u952e\uff1a\u786e\u5b9a\n"
                + "\u5de6\u8f6f\u952e\uff1a\u8fd4\u56de\u952e\n"
                + "\u63d0\u53d6\u7eb8\u724c\uff1a2\u952e\uff0c\u4e0a\u952e\n"
                + "\u653e\u4e0b\u7eb8\u724c\uff1a8\u952e\uff0c\u4e0b\u952e\n"
                + "\u65b9\u5411\u952e\u53f3\uff1a6\u952e\uff0c\u53f3\u952e\n"
                + "\u65b9\u5411\u952e\u5de6\uff1a4\u952e\uff0c\u5de6\u952e\n"
                + "\u51fa\u724c\uff1a5\u952e\uff0c\u4e2d\u5efa\n"
                + "\u5077\u724c:(\u6309*\u952e\u4f7f\u7528)\n" +
                        "\u5c06\u5176\u4ed6\u4e24\u5bb6\u6700\u5927\u7684\u4e00"
                        + "\u5f20\u624b\u724c\u548c\u4f60\u624b\u4e2d\u6700\u5c0f"
                        + "\u7684\u624b\u724c\u4ea4\u6362;\n"
                        + "\u6362\u724c:(\u63090\u952e\u4f7f\u7528)\n"
                        + "\u4e09\u5bb6\u624b\u724c\u6df7\u5230\u4e00\u8d77\u91cd"
                        + "\u65b0\u6d17\u724c\u540e\u518d\u6309\u7167\u539f\u5148"
                        + "\u5404\u5bb6\u624b\u724c\u6570\u91cf\u53d1\u7ed9\u5404\u5bb6;\n"
                        + "\u70b8\u5f39:(\u6309#\u952e\u4f7f\u7528)\n"
                        + "\u80fd\u7ba1\u6240\u6709\u724c\u578b",
                                margin, scrollY,
                                textWidth, 20, 0, smallFont);
        if (scrollY <= -fontHeight * 10) {
            currentGraphics.setColor(0);
            currentGraphics.drawString(backLabel, 10, backLabelY, 20);
        }
    }

    /**
     * Up and down scroll the help by one small-font line; slot 15 returns to the table screen,
     * where gameState is still 7.
     */
    private void updateHelpText() {
        if (keyStates[0] != 0) {
            scrollY += smallFont.getHeight();
        }
        if (keyStates[1] != 0) {
            scrollY -= smallFont.getHeight();
        }
        if (keyStates[15] == 1) {
            screenState = 3;
            scrollY = 3;
        }
    }

    /**
     * Fills the tool help box, draws a double border and clips the scrolling text to the inside of
     * the box. The fill colour has 0xFF as its top byte, so fillColorBox uses a plain fillRect.
     */
    private void drawToolHelp() {
        currentGraphics.setColor(3840737);
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);

        fillColorBox(currentGraphics, boxX, boxY, boxWidth, boxHeight, -12936479);
        currentGraphics.setColor(20108);
        currentGraphics.drawRect(boxX, boxY, boxWidth + 1, boxHeight + 1);
        currentGraphics.drawRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1);
        currentGraphics.setColor(9711636);
        currentGraphics.setClip(boxX, boxY + 1, boxWidth, boxHeight - 1);
        TextUtil.drawWrappedText(currentGraphics,
                                 helpText + "\n\u6309\u4efb\u610f\u952e\u7ee7\u7eed",
                                 boxX + 3, textY, boxWidth, 20, 0,
                                 smallFont);
    }

    /**
     * Scrolls the tool help up by one text-font line each frame. Once the text is wholly above the
     * box it restarts at the bottom edge, y 33 + 138 = 171. Any key leaves for the shuffle bubble.
     */
    private void updateToolHelp() {
        textY -= textFont.getHeight();

        int textHeight =
                TextUtil.measureHeight(helpText + "\n\u6309\u4efb\u610f\u952e\u7ee7\u7eed",
                                       textFont,
                                       boxWidth);

        // wrap the scrolling text back to the bottom of the box
        if (textY + textHeight <= boxY) {
            textY = boxY + boxHeight;
        }

        for (int idx = 0;
             idx < keyStates.length; idx++) {
            if (keyStates[idx] >= 1) {
                gameState = 8;
                clearKeys();
                return;
            }
        }
    }

    /**
     * Draws the shop: icon rows at dialogY + 16, 48 and 80 with the pointer beside the current
     * item. The bottom panel shows the description, the price with yes/no and pointer, or the
     * purchase message, depending on dialogOpen and purchaseDone.
     */
    private void drawShop() {
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        currentGraphics.setColor(20108);
        currentGraphics.drawRect(dialogX, dialogY, dialogWidth, dialogHeight);
        currentGraphics.drawRect(dialogX + 1, dialogY + 1, dialogWidth, dialogHeight);

        currentGraphics.setColor(-1893945637);
        currentGraphics.fillRect(dialogX + 2, dialogY + 2, dialogWidth - 2, dialogHeight - 2);

        for (int idx = 0; idx < buyImages.length;
             idx++) {
            currentGraphics.drawImage(buyImages[idx], dialogIconX,
                                      dialogY + rowHeight * (2 * idx + 1), 20);

            if (idx == shopIndex) {
                currentGraphics.drawImage(handImage, dialogArrowX,
                                          dialogY + rowHeight * (2 * idx + 1), 20);
            }
        }
        currentGraphics.setColor(20108);
        currentGraphics.drawRect(panelX, 170, 146, 30);
        currentGraphics.drawRect(panelX + 1, 171, 146, 30);

        currentGraphics.setColor(1879771);
        currentGraphics.fillRect(panelX + 2, 172, 144, 28);

        if (dialogOpen) {
            if (shopDialog != null) {
                shopDialog.paint(currentGraphics);
                return;
            }
        } else if (!purchaseDone) {
            currentGraphics.setColor(0x00ffffff);
            currentGraphics.setFont(smallFont);
            currentGraphics.drawString(String.valueOf(prices[shopIndex]) + " \u91d1\u5e01",
                                       priceTextX,
                                       priceTextY,
                                       20);
            currentGraphics.drawString("\u662f", yesX, yesNoY, 20);
            currentGraphics.drawString("\u5426", noX, yesNoY, 20);

            if (shopChoice == 0) {
                currentGraphics.drawImage(handImage, yesX + arrowOffset, arrowY, 20);
                return;
            }
            if (shopChoice == 1) {
                currentGraphics.drawImage(handImage, noX + arrowOffset, arrowY, 20);
                return;
            }
        } else {
            currentGraphics.setColor(0x00ffffff);
            currentGraphics.setFont(smallFont);
            // The purchase message is centred horizontally within the 146-pixel panel and
            // vertically within its 30-pixel height.
            int textWidth = panelX + (146 - smallFont.
                    charsWidth(purchaseMessage.
                            toCharArray(), 0, purchaseMessage.
                            length())) / 2;
            int textHeight = 170 + (30 - smallFont.getHeight()) / 2;
            currentGraphics.drawString(purchaseMessage, textWidth, textHeight, 20);
        }
    }

    /**
     * Draws the pause menu over the table. It redraws the hands first because the table paint
     * skips them in state 7, or the partly dealt hand when paused during dealing. The current
     * entry is drawn again in red over white, with the pointer after it.
     */
    private void drawPauseMenu() {
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        if (prevState == 2) {
            players[0].drawDealing(currentGraphics,
                                   animCounter / frameDivisor);
        } else {
            players[0].drawHand(currentGraphics);
            players[1].drawRightHand(currentGraphics);
            players[2].drawLeftHand(currentGraphics);
        }

        currentGraphics.setColor(0x00ffffff);
        currentGraphics.drawRect(menuX - halfLineHeight - 1,
                                 menuY - halfLineHeight - 1,
                                 menuTextWidth + handImage.getWidth() +
                                 halfLineHeight + 1,
                                 (lineHeight + halfLineHeight) *
                                 (menuItems.length - 1) + 1);

        currentGraphics.setColor(1879771);
        fillColorBox(currentGraphics,
                     menuX - halfLineHeight, menuY - halfLineHeight,
                     menuTextWidth + halfLineHeight + handImage.getWidth(),
                     (lineHeight + halfLineHeight) * (menuItems.length - 1),
                     -870186);

        currentGraphics.setColor(97280);
        for (int idx = 0;
             idx < menuItems.length; idx++) {
            drawOutlinedText(currentGraphics, menuItems[idx], menuX, menuY +
                             lineHeight * idx, 255, 16776960, 20);

            if (idx == pauseMenuIndex) {
                currentGraphics.drawImage(handImage, menuX + menuTextWidth, menuY +
                                          lineHeight * idx, 20);
                drawOutlinedText(currentGraphics, menuItems[idx], menuX, menuY +
                                 lineHeight * idx, 16777215, 16711680, 20);
            }
        }

        currentGraphics.drawRegion(playerNormalImage,
                                   selectedRight *
                                   (playerNormalImage.getWidth() >> 2), 0,
                                   playerNormalImage.getWidth() >> 2,
                                   playerNormalImage.getHeight(), 0,
                                   screenWidth -
                                   (playerNormalImage.getWidth() >> 2),
                                   95,
                                   0);
        currentGraphics.drawRegion(playerNormalImage,
                                   selectedLeft *
                                   (playerNormalImage.getWidth() >> 2),
                                   0,
                                   playerNormalImage.getWidth() >> 2,
                                   playerNormalImage.getHeight(), Sprite.TRANS_MIRROR, 0,
                                   95,
                                   0);
    }

    /**
     * Up moves the cursor back, otherwise down moves it forward, wrapping within the five entries.
     * Slot 15 resumes at once; fire or slot 16 runs the current entry.
     */
    private void updatePauseMenu() {
        if (keyStates[0] != 1 && keyStates[0] != 3) {
            if (keyStates[1] == 1 || keyStates[1] == 3) {
                pauseMenuIndex++;
                clearKeys();
            }
        } else {
            pauseMenuIndex--;
            clearKeys();
        }
        pauseMenuIndex = pauseMenuIndex < 0 ? menuItems.length - 1 : pauseMenuIndex;
        pauseMenuIndex = pauseMenuIndex > menuItems.length - 1 ? 0 : pauseMenuIndex;
        if (keyStates[15] >= 1) {
            gameState = prevState;
            clearKeys();
            return;
        }
        if (keyStates[4] >= 1 || keyStates[16] >= 1) {
            switch (pauseMenuIndex) {
            case 0:
                gameState = prevState;
                break;
            case 1:
                if (musicOn) {
                    musicPlayer.pause();
                    musicOn = false;
                    break;
                }
                musicPlayer.play();
                musicOn = true;
                break;
            case 2:
                // Help keeps gameState 7, so backing out of it shows this menu again.
                screenState = 4;
                break;
            case 3:
                // Leaving to the menu frees the table images, so screen 3 cannot be drawn again
                // until stepLoad reloads them; screen 20 replays the intro loader and ends on the
                // main menu.
                releaseTableImages();
                animCounter = 0;
                screenState = 2;
                screenState = 20;
                menuIndex = 0;
                pauseMenuIndex = 0;
                break;
            case 4:
                running = 0;
                musicPlayer.pause();
                musicPlayer.release();
                SK_MIDlet.quit();
                return;
            default:
                break;
            }
            clearKeys();
        }
    }

    /**
     * Shows the sound question centred, with one answer label in the bottom-left corner and the
     * other in the bottom-right.
     */
    private static void drawSoundPrompt() {
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
        currentGraphics.setColor(0x00ffffff);
        String text = "\u662f\u5426\u5f00\u542f\u58f0\u97f3";
        int promptWidth = smallFont.stringWidth("\u662f\u5426\u5f00\u542f\u58f0\u97f3");
        int noWidth = smallFont.stringWidth("\u5426");
        int textHeight = smallFont.getHeight();
        currentGraphics.setFont(smallFont);
        currentGraphics.drawString(text, (screenWidth - promptWidth) / 2,
                                   (screenHeight - textHeight) / 2, 20);
        currentGraphics.drawString("\u5426", 10,
                                   screenHeight - textHeight - 10, 20);
        currentGraphics.drawString("\u662f",
                                   screenWidth - noWidth - 10,
                                   screenHeight - textHeight - 10, 20);
    }

    /**
     * Draws one peach per stage, 8 pixels apart, alternating between two heights, plus a
     * percentage of stageCounter * 100 / (total + 2). With total 20, stage 11 shows 50; the
     * highest count painted is 20, which shows 90, since stage 21 switches screens.
     */
    private void drawLoading(int progress, int total) {
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        currentGraphics.setColor(1650769);
        currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
        Image loading = loadImage("/loading.png");
        Image digits = loadImage("/Num2.png");
        Image peach = loadImage("/peach.png");
        for (int idx = 0; idx <= progress; idx++) {
            if (idx % 2 == 0) {
                currentGraphics.drawImage(peach, idx * 8, loadingY + peach.getHeight() / 2, 0);
            } else {
                currentGraphics.drawImage(peach, idx * 8, loadingY, 0);
            }
        }
        if (progress <= total) {
            currentGraphics.setClip(0, 0, screenWidth, screenHeight);
            currentGraphics.drawImage(loading, (screenWidth - loading.getWidth()) >> 1,
                                      loadingY - loading.getHeight(), 20);
            drawNumber(currentGraphics, digits, stageCounter * 100 / (total + 2),
                       (screenWidth + loading.getWidth()) >> 1, loadingY - digits.getHeight());
        }
    }

    /**
     * A missing or unreadable resource yields a blank 2 x 2 image, so callers can always call
     * getWidth and draw without a null check.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
            return Image.createImage(2, 2);
        }
    }

    /**
     * Resumes music on return to the foreground if it was on, except on the splash, the intro
     * loader and the sound prompt.
     */
    public final void showNotify() {
        if (screenState != 0 &&
            screenState != 24 &&
            screenState != -1 &&
            musicOn) {
            musicPlayer.play();
        }
    }

    public final void hideNotify() {
        musicPlayer.pause();
    }

    /**
     * Shows the three bottom cards face up, decoding each as rank = value % 100 and suit = value /
     * 100, so 305 is rank 5, suit 3. Because the insertion test uses <=, a card equal in rank to
     * one already placed goes after it.
     */
    private void drawBottomCards(Graphics g) {
        Vector ranks = new Vector();
        Vector suits = new Vector();
        // sort the bottom cards by rank, descending
        for (int idx = 0;
             idx < 3; idx++) {
            int pos = 0;
            while (pos < ranks.size() &&
                   bottomCards[idx] % 100 <=
                   CardUtil.valueAt(ranks, pos)) {
                pos++;
            }
            ranks.insertElementAt(new Integer(bottomCards[
                    idx] % 100), pos);

            suits.insertElementAt(new Integer(bottomCards[
                    idx] / 100), pos);
        }
        for (int idx = 0;
             idx < ranks.size();
             idx++) {
            HandRenderer.drawCard(g,
                                  55 + idx * 20 +
                                  idx, 32,
                                  CardUtil.valueAt(ranks, idx),
                                  CardUtil.valueAt(suits, idx),
                                  cardImage);
        }
    }

    /**
     * Intro loader: stage 2 loads the cover, and stage 21 switches to nextState and clears the
     * counter and keys. Called once per frame.
     */
    private void stepIntro(int nextState) {
        switch (++stageCounter) {
        case 1:
            return;
        case 2:
            coverImage = loadImage("/cover.png");
            return;
        case 21:
            screenState = nextState;
            stageCounter = 0;
            clearKeys();
            break;
        default:
            break;
        }
    }

    /**
     * Loads the seat choice images across stages 1 to 6 and resets the choice at stage 7; the
     * remaining frames only advance the counter up to 21.
     */
    private void stepChoice(int nextState) {
        switch (++stageCounter) {
        case 1:
            choiceBgImage = loadImage("/ChoiceBg.png");
            choiceStrImage = loadImage("/ChoiceStr.png");
            return;
        case 2:
            choiceArrImage = loadImage("/imgChoiceArr.png");
            if (unlockLevel < 3) {
                loadImage("/lock.png");
                return;
            }
            break;
        case 3:
            choicePlayer2Image = loadImage("/imgChoicePlayer2.png");
            return;
        case 4:
            choicePlayerImage = loadImage("/imgChoicePlayer.png");
            choicePlayerOkImage = loadImage("/imgChoicePlayerOK.png");
            return;
        case 5:
            choicePlayBgImage = loadImage("/imgChoiceplaybg.png");
            return;
        case 6:
            choiceTitleImage = loadImage("/imgChoiceTitle.png");
            return;
        case 7:
            resetChoice();
            return;
        case 21:
            screenState = nextState;
            stageCounter = 0;
            clearKeys();
            break;
        default:
            break;
        }
    }

    /**
     * Runs at stage 7 of stepChoice, before the choice screen appears, so each visit starts with
     * both portraits unpicked.
     */
    private void resetChoice() {
        unlockLevel = 3;
        choiceCursor = 0;
        selectedLeft = -1;
        selectedRight = -1;
    }

    /**
     * Must be followed by leaving screen 26, because its paint uses every one of these images;
     * both callers change screenState right after.
     */
    private void releaseChoiceImages() {
        choiceBgImage = null;
        choiceStrImage = null;
        choiceArrImage = null;
        choiceTitleImage = null;
        choicePlayerImage = null;
        choicePlayer2Image = null;
        choicePlayerOkImage = null;
        choicePlayBgImage = null;
        System.gc();
    }

    /**
     * Loads the table images across stages 1 to 8 and computes the bubble position. Stage 21
     * enters the table and calls resetGame, which needs these images for the first paint.
     */
    private void stepLoad(int nextState) {
        switch (++stageCounter) {
        case 1: {
            tableBgImage = loadImage("/ChoiceBg2.png");
            backgroundImage = loadImage("/bg.png");
            cardImage = loadImage("/card.png");
            loadImage("/ChoiceBg2.png");
            return;
        }
        case 2:
            lordImage = loadImage("/lord.png");
            cardImage = loadImage("/card.png");
            horizontalCardImage = loadImage("/hcard.png");
            verticalCardImage = loadImage("/vcard.png");
            return;
        case 3:
            markImage = loadImage("/mk.png");
            numberImage = loadImage("/Num2.png");
            return;
        case 4:
            playerCryImage = loadImage("/playerCry.png");
            playerNormalImage = loadImage("/playNomal.png");
            playerLaughImage = loadImage("/playLaugh.png");
            badgeImage = loadImage("/m.png");
            passImage = loadImage("/pass.png");
            return;
        case 5:
            winImage = loadImage("/win.png");
            failImage = loadImage("/fail.png");
            resultBgImage = loadImage("/resultbg.png");
            return;
        case 6:
            toolImages = new Image[3];
            for (int idx = 0;
                 idx < toolImages.length;
                 idx++) {
                toolImages[idx] = loadImage(
                        "/tool_"
                        + idx + ".png");
            }
            handImage = loadImage("/hand.png");
            return;
        case 7:
            buyImages = new Image[3];
            for (int idx = 0;
                 idx < buyImages.
                         length; idx++) {
                buyImages[idx] = loadImage(
                        "/buy_" + idx + ".png");
            }
            return;
        case 8: {
            Image bubble = loadImage("/player_0.png");
            playerX = (screenWidth - bubble.getWidth()) / 2;
            playerY = (screenHeight - bubble.getHeight() - 10) / 2;
            return;
        }
        case 21:
            screenState = nextState;
            resetGame();
            stageCounter = 0;
            clearKeys();
            break;
        default:
            break;
        }
    }

    /**
     * Drops the any-key screen pictures; called when a text page is left with key -7.
     */
    private void releaseSplashImages() {
        if (splashImage != null) {
            splashImage = null;
        }
        if (loadingImage != null) {
            loadingImage = null;
        }
        System.gc();
    }

    /**
     * Drops the menu pictures before the seat choice screen loads its own.
     */
    private void releaseBackground() {
        if (coverImage != null) {
            coverImage = null;
        }
        if (menuImage != null) {
            menuImage = null;
        }
        if (sceneImage != null) {
            sceneImage = null;
        }
        System.gc();
    }

    /**
     * Drops every table image, including the static card images, before leaving a game for the
     * main menu.
     */
    private void releaseTableImages() {
        tableBgImage = null;
        lordImage = null;
        if (backgroundImage != null) {
            backgroundImage = null;
        }
        if (cardImage != null) {
            cardImage = null;
        }
        if (horizontalCardImage != null) {
            horizontalCardImage = null;
        }
        if (verticalCardImage != null) {
            verticalCardImage = null;
        }
        if (markImage != null) {
            markImage = null;
        }
        if (badgeImage != null) {
            badgeImage = null;
        }
        if (passImage != null) {
            passImage = null;
        }
        if (winImage != null) {
            winImage = null;
        }
        if (failImage != null) {
            failImage = null;
        }
        if (resultBgImage != null) {
            resultBgImage = null;
        }
        if (toolImages != null) {
            toolImages = null;
        }
        if (handImage != null) {
            handImage = null;
        }
        if (buyImages != null) {
            buyImages = null;
        }
        System.gc();
    }

    /**
     * Up and down scroll the rules text one small-font line per press; slot 15 goes back to the
     * menu with the scroll reset.
     */
    private void updateRules() {
        if (keyStates[0] != 0) {
            scrollY += smallFont.getHeight();
        }
        if (keyStates[1] != 0) {
            scrollY -= smallFont.getHeight();
        }
        if (keyStates[15] == 1) {
            scrollY = 3;
            screenState = 2;
        }
    }

    /**
     * Slot 15 returns from the text page to the menu.
     */
    private void updateAbout() {
        if (keyStates[15] == 1) {
            scrollY = 3;
            screenState = 2;
        }
    }

    /**
     * Draws a decimal number from a strip of 11 equal cells by clipping to one cell and shifting
     * the strip left. For -25 on a 110-pixel strip (10-pixel cells), '-' draws the strip at x -
     * 100, '2' at x + 10 - 20 and '5' at x + 20 - 50.
     */
    private void drawNumber(Graphics g, Image img, int value, int x, int y) {
        numberText = Integer.toString(value);
        // the digit strip holds 0-9 followed by a minus sign
        digitWidth = img.getWidth() / 11;
        for (int idx = 0;
             idx < numberText.length();
             idx++) {
            g.setClip(x, y, digitWidth, img.getHeight());
            if (numberText.charAt(idx) ==
                '-') {
                g.drawImage(img,
                            x - 10 * digitWidth,
                            y, 0);
                x += digitWidth;
            } else {
                digitValue =
                        numberText.charAt(idx) -
                        48;
                g.drawImage(img,
                            x -
                            digitValue *
                            digitWidth,
                            y, 0);
                x += digitWidth;
            }
        }
    }

    /**
     * Fills a box whose colour's top byte is the alpha: 0xFF uses fillRect, any other non-zero
     * alpha draws an ARGB pixel block with drawRGB, and alpha 0 or a non-positive size draws
     * nothing.
     */
    private static void fillColorBox(Graphics g, int x, int y, int length, int height, int color) {
        if (length > 0 && height > 0) {
            if ((color & 0xFF000000) == 0xFF000000) {
                g.setColor(color);
                g.fillRect(x, y, length, height);
                return;
            }
            if ((color & 0xFF000000) != 0) {
                // translucent fill: replicate the pixel by doubling copies
                final int[] pixels = new int[length * height];
                pixels[0] = color;
                int copied;
                // Each pass copies the filled prefix after itself, doubling it: for 10 pixels the
                // copies are 1, 2, 4 and then the last 2, filling the array in four arraycopy
                // calls.
                for (int filled = 1; filled < pixels.length; filled += copied) {
                    copied = filled;
                    if (filled + copied > pixels.length) {
                        copied = pixels.length - filled;
                    }
                    System.arraycopy(pixels, 0, pixels, filled, copied);
                }
                g.drawRGB(pixels, 0, length, x, y, length, height, true);
                return;
            }
            return;
        }
    }

    /**
     * Draws the string eight times in outlineColor, offset by one pixel in each direction, then
     * once in textColor on top. It always sets the small system font itself, so the caller's font
     * does not apply.
     */
    private static void drawOutlinedText(Graphics g, String str, int x, int y,
                                         int outlineColor, int textColor, int atr) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM,
                               Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(outlineColor);
        g.drawString(str, x + 1, y, atr);
        g.drawString(str, x - 1, y, atr);
        g.drawString(str, x, y + 1, atr);
        g.drawString(str, x, y - 1, atr);
        g.drawString(str, x + 1, y + 1, atr);
        g.drawString(str, x - 1, y - 1, atr);
        g.drawString(str, x + 1, y - 1, atr);
        g.drawString(str, x - 1, y + 1, atr);

        g.setColor(textColor);
        g.drawString(str, x, y, atr);
    }
}
