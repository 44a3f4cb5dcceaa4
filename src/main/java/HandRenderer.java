/*
 * Draws one player's cards on a MIDP canvas, reading screen size, images and the other players
 * from static fields of CardGameCanvas. ranks and suits are parallel lists with one entry per
 * card, and playedRanks and playedSuits hold the cards last put down. drawCard crops one card out
 * of the shared card sheet, and every face-up method uses it. drawHand shows the bottom hand with
 * raised selected cards and a cursor mark, and drawPlayed places played cards by layout.
 * drawLeftHand and drawRightHand show face-down columns, and drawDealing animates the deal,
 * handing each side column over to them once full.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class HandRenderer {
    public Vector ranks = new Vector();
    public Vector suits = new Vector();
    public Vector[] singleGroups = new Vector[6];
    public Vector[] bombGroups = new Vector[8];
    public Vector[] pairGroups = new Vector[8];
    public Vector[] tripleGroups = new Vector[5];
    /**
     * drawHand reads this as 1-based, so 17 marks the seventeenth card.
     */
    public int cursor = 17;
    public Vector selected = new Vector();
    public Vector hintCards = new Vector();
    public Vector playedRanks = new Vector();
    public Vector playedSuits = new Vector();
    public int layout = 0;
    public int score = 0;
    public int bid = -1;

    public HandRenderer(int layout) {
        this.layout = layout;
        ranks = new Vector();
        suits = new Vector();
        for (int i = 0; i < singleGroups.length; i++) {
            singleGroups[i] = new Vector();
        }
        for (int i = 0; i < bombGroups.length; i++) {
            bombGroups[i] = new Vector();
        }
        for (int i = 0; i < pairGroups.length; i++) {
            pairGroups[i] = new Vector();
        }
        for (int i = 0; i < tripleGroups.length; i++) {
            tripleGroups[i] = new Vector();
        }
        selected = new Vector();
        playedRanks = new Vector();
        playedSuits = new Vector();
        hintCards = new Vector();
        bid = -1;
        cursor = 17;
    }

    /**
     * frame counts deal steps from 0. Bottom cards 0 to frame are drawn face up while frame is
     * below players[0]'s hand size; past that, this method draws no bottom row.
     */
    public final void drawDealing(Graphics g, int frame) {
        int count = ranks.size();
        // Centres count * 8 pixels; unlike drawHand, the last card's full 20-pixel width is not
        // included.
        int x = (CardGameCanvas.screenWidth - count * 8 - 0 - 0) / 2;
        int y = CardGameCanvas.screenHeight - 28 - 2;
        System.out.println(8);

        if (frame < CardGameCanvas.players[0].ranks.size()) {
            for (int i = 0; i <= frame; i++) {
                drawCard(g, x + i * 8, y, CardUtil.valueAt(ranks, i), CardUtil.valueAt(suits, i), CardGameCanvas.cardImage);
            }
        }

        // baseHeight splits the height above the bottom row into 18 slots, and startY moves the
        // column down half a slot for each card short of 18. Example: screenHeight 220 gives
        // baseHeight 10, and count 17 gives startY 100.
        int baseHeight = (CardGameCanvas.screenHeight - 28 - 2) / 18;
        int startY = 95 + (18 - count) * baseHeight / 2;
        int border = CardGameCanvas.horizontalCardImage.getHeight();
        int innerHeight = CardGameCanvas.horizontalCardImage.getWidth();
        // Each face-down card overlaps the previous one, stepping down a third of the image
        // height.
        int step = border / 3;

        if (frame < CardGameCanvas.players[2].ranks.size()) {
            g.setClip(0, 0, CardGameCanvas.screenWidth, CardGameCanvas.screenHeight);
            for (int i = 0; i <= frame; i++) {
                int yy = startY + i * step;
                // Each later card moves 1 pixel left, so the left column slants.
                int xx = 38 - i;
                g.setClip(xx, yy, CardGameCanvas.screenWidth, innerHeight);
                g.drawImage(CardGameCanvas.horizontalCardImage, xx, yy, 20);
            }
        } else {
            CardGameCanvas.players[2].drawLeftHand(g);
        }

        int offsetX = 118;
        int runningY = 95 + (18 - count) * baseHeight / 2;

        if (frame < CardGameCanvas.players[1].ranks.size()) {
            g.setClip(0, 0, CardGameCanvas.screenWidth, CardGameCanvas.screenHeight);
            // Draws frame cards here, one fewer than the left column's frame + 1 at the same step.
            for (int i = 0; i < frame; i++) {
                int yy = runningY + i * step;
                // Starting from 118, each card moves 1 pixel right, mirroring the left column's
                // slant.
                ++offsetX;
                // TRANS_MIRROR flips the card image so the right column faces the other way.
                g.drawRegion(CardGameCanvas.horizontalCardImage, 0, 0, CardGameCanvas.horizontalCardImage.getWidth(), CardGameCanvas.horizontalCardImage.getHeight(), Sprite.TRANS_MIRROR, offsetX, yy, 20);
            }
        } else {
            CardGameCanvas.players[1].drawRightHand(g);
        }
    }

    public final void drawHand(Graphics g) {
        int cardWidth = 20;
        int totalCards = ranks.size();
        // n cards take (n - 1) * 8 pixels of overlap steps plus one full 20-pixel card. Example:
        // width 240 and 17 cards give x = (240 - 128 - 20) / 2 = 46.
        int x = (CardGameCanvas.screenWidth - (totalCards - 1) * 8 - cardWidth) / 2;
        int y = CardGameCanvas.screenHeight - 28 - 2;

        for (int i = 0; i < ranks.size(); i++) {
            int xx = x + i * 8;
            int yy = y;
            for (int j = 0; j < selected.size(); j++) {
                if (i == CardUtil.valueAt(selected, j)) {
                    // Selected cards are raised 6 pixels; selected holds hand indexes, not
                    // values.
                    yy -= 6;
                }
            }
            drawCard(g, xx, yy, CardUtil.valueAt(ranks, i), CardUtil.valueAt(suits, i), CardGameCanvas.cardImage);
        }

        // cursor is 1-based; 0 or a value past the hand hides the marker.
        if (cursor > 0 && cursor <= ranks.size()) {
            // Moves to card cursor - 1, centres the mark in that card's visible 8-pixel strip, and
            // sets it half above the card's top edge.
            x += (cursor - 1) * 8;
            x += (8 - CardGameCanvas.markImage.getWidth()) / 2;
            y -= CardGameCanvas.markImage.getHeight() / 2;

            // The mark rises with its card when that card is selected.
            for (int i = 0; i < selected.size(); i++) {
                if (cursor - 1 == CardUtil.valueAt(selected, i)) {
                    y -= 6;
                    break;
                }
            }
            g.setClip(x, y, CardGameCanvas.markImage.getWidth(), CardGameCanvas.markImage.getHeight());
            g.drawImage(CardGameCanvas.markImage, x, y, 20);
        }
    }

    public final void drawPlayed(Graphics g) {
        int cardWidth = 20;
        int baseX = 0;
        int baseY = 0;
        int verticalGap = 2;
        // stackBase is a quarter of the height left after four card heights, two gaps and 20
        // pixels; the side layouts place their rows from it.
        int stackBase = (CardGameCanvas.screenHeight - 28 * 4 - verticalGap * 2 - 20) / 4;
        int padding = 0;
        int extraWidth;

        // A layout other than 0, 1 or 2 draws at the top-left corner, since baseX and baseY stay
        // 0.
        switch (layout) {
            case 0: { // Bottom center
                baseX = (CardGameCanvas.screenWidth - playedRanks.size() * 8) / 2;
                baseY = CardGameCanvas.screenHeight - 56 - verticalGap - 10;
                break;
            }
            case 1: { // Right side
                extraWidth = 0;
                // Right-aligns the row, so the last card's right edge ends at screenWidth - 53
                // whatever the card count.
                baseX = CardGameCanvas.screenWidth - extraWidth - 28 - 5 - (playedRanks.size() - 1) * 8 - cardWidth - 20;
                baseY = verticalGap + stackBase * 2 + 50;
                break;
            }
            case 2: { // Left side
                baseX = 28 + padding + 25;
                baseY = verticalGap + stackBase * 3 + 28 + 30;
                break;
            }
        }

        // playedSuits is read at the same index, so it must be at least as long as playedRanks.
        for (int i = 0; i < playedRanks.size(); i++) {
            drawCard(g,
                    baseX + i * 8,
                    baseY,
                    CardUtil.valueAt(playedRanks, i),
                    CardUtil.valueAt(playedSuits, i),
                    CardGameCanvas.cardImage);
        }
    }

    public static void drawCard(Graphics g, int x, int y, int value, int suit, Image cardSheet) {
        int cardWidth = 20; // Width of a cropped card
        int cardHeight = 28; // Height of a cropped card
        g.setClip(x, y, cardWidth, cardHeight);

        // The sheet has one 20 by 28 column per value starting at 3 and one row per suit. Drawing
        // the whole sheet shifted left and up shows just that cell through the clip. Example:
        // value 10, suit 2 draws the sheet at x - 140, y - 56.
        int sheetX = value;
        if (sheetX == 16 || sheetX == 17) {
            // Values 16 and 17 move to sheet columns 0 and 1, the columns used by values 3 and 4.
            sheetX -= 13;
        }

        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(cardSheet, x - (sheetX - 3) * cardWidth, y - suit * cardHeight, 20);
    }

    public final void drawRightHand(Graphics g) {
        int count = ranks.size();
        int x = 118;
        int baseHeight = (CardGameCanvas.screenHeight - 28 - 16) / 18;
        // (count + 1 - count) is always 1, so the column starts half a slot below 95 whatever the
        // hand size. Example: screenHeight 220 gives baseHeight 9 and yStart 99.
        int yStart = 95 + (count + 1 - count) * baseHeight / 2;
        int height = CardGameCanvas.horizontalCardImage.getHeight();
        CardGameCanvas.horizontalCardImage.getWidth();
        int step = height / 3;
        g.setClip(0, 0, CardGameCanvas.screenWidth, CardGameCanvas.screenHeight);
        // The card count comes from players[1], not from this renderer's ranks.
        for (int i = 0; i < CardGameCanvas.players[1].ranks.size(); i++) {
            int yy = yStart + step * i;
            System.out.println("TYTYTYTY" + yy);
            ++x;
            // Mirrored and shifted 1 pixel right per card, matching the right column drawn during
            // dealing.
            g.drawRegion(CardGameCanvas.horizontalCardImage, 0, 0, CardGameCanvas.horizontalCardImage.getWidth(), CardGameCanvas.horizontalCardImage.getHeight(), Sprite.TRANS_MIRROR, x, yy, 20);
        }
    }

    public final void drawLeftHand(Graphics g) {
        int count = ranks.size();
        int baseHeight = (CardGameCanvas.screenHeight - 28 - 16) / 18;
        int yStart = 95 + (count + 1 - count) * baseHeight / 2;
        int height = CardGameCanvas.horizontalCardImage.getHeight();
        CardGameCanvas.horizontalCardImage.getWidth();
        int step = height / 3;
        g.setClip(0, 0, CardGameCanvas.screenWidth, CardGameCanvas.screenHeight);
        // One back per card, each 1 pixel further left and a third of the image height lower.
        for (int i = 0; i < ranks.size(); i++) {
            g.drawImage(CardGameCanvas.horizontalCardImage, 38 - i, yStart + i * step, 20);
        }
    }
}
