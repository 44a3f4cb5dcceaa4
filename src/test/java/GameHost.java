import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts SK_MIDlet once for the whole test JVM in MicroEmulator's Headless host, with the device
 * descriptor that sends the Motorola key codes, and drives it through the canvas's own keyPressed.
 */
final class GameHost {
    /**
     * Soft and arrow keys as the Motorola descriptor sends them. STAR, ZERO and POUND are the
     * characters' own codes.
     */
    static final int UP = -1;
    static final int DOWN = -6;
    static final int LEFT = -2;
    static final int RIGHT = -5;
    static final int FIRE = -20;
    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;
    static final int STAR = 42;
    static final int ZERO = 48;
    static final int POUND = 35;

    private GameHost() {
    }

    /**
     * Being synchronized, with the instance check, lets both test classes share one MIDlet in the
     * JVM.
     */
    static synchronized void start() {
        if (CardGameCanvas.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--device", "motorola/device.xml",
                    "--rms", "memory", "SK_MIDlet"});
        }
    }

    /**
     * Presses each key while the game thread sleeps between frames, then waits for the frame that
     * reads it and clears the keys.
     */
    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            idle(() -> SK_MIDlet.instance.canvas.keyPressed(keyCode));
            // A frame clears all 19 key states after reading them. This waits for that, so
            // keyStates must stay 19 long.
            waitFor("a frame", () -> Arrays.equals(CardGameCanvas.keyStates, new byte[19]));
        }
    }

    /** Runs a change to the game's state between two frames. */
    static void idle(Runnable change) {
        // TIMED_WAITING is read as the sleep between frames, so the change cannot land mid-frame.
        waitFor("the game thread to sleep",
                () -> CardGameCanvas.gameThread.getState() == Thread.State.TIMED_WAITING);
        change.run();
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Polls every 5 ms for up to 60 s, then fails the test.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Gives a seat these cards, each suit * 100 + rank, in the hand's order. */
    static void deal(HandRenderer seat, int... cards) {
        // Going through addCard leaves the hand highest first, whatever order the cards are given
        // in.
        seat.ranks.removeAllElements();
        seat.suits.removeAllElements();
        for (int card : cards) {
            CardUtil.addCard(seat, card);
        }
    }

    static Vector ranks(int... ranks) {
        Vector list = new Vector();
        for (int rank : ranks) {
            list.addElement(new Integer(rank));
        }
        return list;
    }
}
