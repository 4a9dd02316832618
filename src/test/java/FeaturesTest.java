/*
 * Exercises the four features offered after a losing spin, choosing each by rigging the feature
 * roll out of 6 to a value from 0 to 3. All tests share one game started with 2000 in Cash.
 * backAtTheStart waits for state 1 and sets the reels to 0, 0, 0 before each test, so every test
 * must leave the machine able to return to state 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 4: after a losing spin the machine offers holds, nudges, hi-lo or a nudge offer. Each test
 * spins from 0, 0, 0 to the losing line 10, 6, 2 with the feature roll rigged.
 */
public class FeaturesTest {
    private static final int HOLDS = 0, NUDGES = 1, HILO = 2, NUDGE_OFFER = 3;

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.newGame();
        Phone.set("CASH", 2000);
    }

    @Before
    public void backAtTheStart() {
        Phone.waitForState(1);
        Phone.arrange(0, 0, 0);
    }

    @Test
    public void holdsKeepHeldReelsStill() {
        Phone.rig(6, HOLDS);
        Phone.spinTo(5);
        boolean[] held = (boolean[]) Phone.get("holdHeld");
        // Star and pound toggle the left and right holds, 9 clears all three and 0 toggles the
        // middle, so star, 0, star leaves only the middle held.
        Phone.press(Canvas.KEY_STAR);
        Phone.press(Canvas.KEY_POUND);
        assertTrue(held[0] && !held[1] && held[2]);
        Phone.press(Canvas.KEY_NUM9);
        assertFalse(held[0] || held[1] || held[2]);
        Phone.press(Canvas.KEY_STAR);
        Phone.press(Canvas.KEY_NUM0);
        Phone.press(Canvas.KEY_STAR);
        assertTrue(!held[0] && held[1] && !held[2]);
        // The held middle reel stays on 6; the others land on 6 and 4: three 2s.
        int bank = Phone.money("BANK");
        Phone.spinTo(1);
        assertArrayEquals(new int[] {6, 6, 4}, (int[]) Phone.get("REELPOSITION"));
        assertEquals(bank + 200, Phone.money("BANK"));
        assertFalse("holds last one spin", held[1]);
    }

    @Test
    public void nudgesStepOneReelOneSymbol() {
        Phone.rig(6, NUDGES);
        Phone.rig(3, 1);
        Phone.spinTo(6);
        assertEquals(2, (int) Phone.get("NUDGES"));
        // Star nudges the left reel from 10 to 11 and pound the right reel from 2 to 3, one nudge
        // each, so the count goes 2, 1, 0 and the machine returns to state 1.
        Phone.press(Canvas.KEY_STAR);
        Phone.waitForState(6);
        assertArrayEquals(new int[] {11, 6, 2}, (int[]) Phone.get("REELPOSITION"));
        assertEquals(1, (int) Phone.get("NUDGES"));
        Phone.press(Canvas.KEY_POUND);
        Phone.waitForState(1);
        assertArrayEquals(new int[] {11, 6, 3}, (int[]) Phone.get("REELPOSITION"));
    }

    @Test
    public void hiLoClimbsToSixPoundsAndPaysAtOnce() {
        Phone.rig(6, HILO);
        Phone.spinTo(10);
        int bank = Phone.money("BANK");
        for (int win = 1; win <= 6; win++) {
            Phone.waitForState(10);
            // Below 6 the die can still go higher, so the test guesses higher with the top roll
            // queued, and otherwise lower with the bottom roll, making every guess win 100 more.
            boolean higher = (int) Phone.get("DIENUMBER") < 6;
            Phone.rig(6, higher ? 5 : 0);
            Phone.press(higher ? Canvas.KEY_STAR : Canvas.KEY_POUND);
            // The sixth win pays at once, so no prize state follows; the test waits for state 1
            // and finds the Bank 600 higher.
            if (win < 6) {
                Phone.waitFor("the prize", 5000, () -> (int) Phone.get("MACHINESTATE") == 11
                        || (int) Phone.get("MACHINESTATE") == 10);
                assertEquals(win * 100, (int) Phone.get("hiLoPrize"));
            }
        }
        Phone.waitForState(1);
        assertEquals(bank + 600, Phone.money("BANK"));
    }

    @Test
    public void hiLoThreeTakesTheLitGuessAndNineCollects() {
        Phone.rig(6, HILO);
        Phone.spinTo(10);
        int bank = Phone.money("BANK");
        Phone.set("DIENUMBER", 3);
        // Waiting until HILOTIMER is between 2 and 4 lets the lit guess be read and the matching
        // roll queued before 3 is pressed.
        Phone.waitFor("a fresh lamp", 5000, () -> {
            int timer = (int) Phone.get("HILOTIMER");
            return timer >= 2 && timer <= 4;
        });
        Phone.rig(6, (boolean) Phone.get("hiLo") ? 5 : 0);
        Phone.press(Canvas.KEY_NUM3);
        Phone.waitForState(10);
        assertEquals(100, (int) Phone.get("hiLoPrize"));
        Phone.press(Canvas.KEY_NUM9);
        Phone.waitForState(1);
        assertEquals(bank + 100, Phone.money("BANK"));
    }

    @Test
    public void hiLoWrongGuessLosesThePrize() {
        Phone.rig(6, HILO);
        Phone.spinTo(10);
        int bank = Phone.money("BANK");
        Phone.set("DIENUMBER", 3);
        // From a die of 3, a roll of 5 with a lower guess loses, so the prize drops to 0 and the
        // Bank keeps its value.
        Phone.rig(6, 5);
        Phone.press(Canvas.KEY_POUND);
        Phone.waitForState(1);
        assertEquals(0, (int) Phone.get("hiLoPrize"));
        assertEquals(bank, Phone.money("BANK"));
    }

    @Test
    public void nudgeOfferLocksOnThree() {
        Phone.rig(6, NUDGE_OFFER);
        Phone.spinTo(15);
        Phone.press(Canvas.KEY_NUM3);
        Phone.waitForState(26);
        int nudges = (int) Phone.get("NUDGES");
        // The offer gives 1 to 5 nudges, and the count is unchanged half a second after 3 is
        // pressed.
        assertTrue(nudges >= 1 && nudges <= 5);
        Phone.sleep(500);
        assertEquals(nudges, (int) Phone.get("NUDGES"));
        for (int n = 0; n < nudges; n++) {
            Phone.waitFor("a nudge", 5000, () -> ((int[]) Phone.get("SPINCOUNTER"))[0] == 0);
            Phone.press(Canvas.KEY_STAR);
        }
        Phone.waitForState(1);
        // The left reel wraps at 14, so from 10 with 5 nudges it shows (10 + 5) % 14 = 1.
        assertEquals((10 + nudges) % 14, ((int[]) Phone.get("REELPOSITION"))[0]);
    }
}
