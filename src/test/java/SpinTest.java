/*
 * Plays spins through the Phone helper against one game that is started once for the class, so the
 * tests share machine state and run in name order. Each spin test sets the reel starts, presses 3,
 * polls until MACHINESTATE reaches 3, then checks where the reels stopped, the message text and
 * the money. The last test checks that reel strip indices wrap.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 3: a spin costs 0.20, the reels stop left to right, a line of three pays reel 0's symbol. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpinTest {
    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.newGame();
    }

    @Test
    public void aSpinCostsAndALinePays() {
        // Each spin moves the reels 10, 20 and 30 places: from 4, 9, 3 they stop on 0, 1, 5,
        // a marked 0 and two plain ones.
        Phone.arrange(4, 9, 3);
        Phone.press(Canvas.KEY_NUM3);
        List<Integer> stopped = new ArrayList<>();
        Phone.waitFor("the reels to stop", 15000, () -> {
            int[] counters = (int[]) Phone.get("SPINCOUNTER");
            for (int x = 0; x < 3; x++) {
                // A reel counts as stopped on the first poll where its counter reads zero while
                // cash shows 40, so zeros seen before the cost is taken are ignored. Reels that
                // reach zero in the same poll are added in index order.
                if (counters[x] == 0 && !stopped.contains(x) && Phone.money("CASH") == 40) {
                    stopped.add(x);
                }
            }
            return (int) Phone.get("MACHINESTATE") == 3;
        });
        assertEquals(Arrays.asList(0, 1, 2), stopped);
        assertArrayEquals(new int[] {0, 1, 5}, (int[]) Phone.get("REELPOSITION"));
        String[] t = Phone.canvas.langT;
        assertEquals(t[39], Phone.get("TEXTA"));
        assertEquals(40, Phone.money("CASH"));
        assertEquals(60 + 60, Phone.money("BANK"));
        Phone.waitForState(1);
        assertEquals(0, (int) Phone.get("TRAILPOSITION"));
    }

    @Test
    public void bSymbolFourPaysTheJackpot() {
        // With moves of 10, 20 and 30 on the 14-place strip, 12+10=22, 2+20=22 and 6+30=36 all
        // wrap to 8.
        Phone.arrange(12, 2, 6);
        // The bank is read first because the previous test's win has already changed it.
        int bank = Phone.money("BANK");
        Phone.press(Canvas.KEY_NUM3);
        Phone.waitFor("the win", 15000, () -> (int) Phone.get("MACHINESTATE") == 3);
        assertArrayEquals(new int[] {8, 8, 8}, (int[]) Phone.get("REELPOSITION"));
        assertEquals(Phone.canvas.langT[36], Phone.get("TEXTA"));
        assertEquals(bank + 500, Phone.money("BANK"));
    }

    @Test
    public void reelStripWrapsBothWays() {
        assertEquals(13, Phone.canvas.getReelContent(-1));
        assertEquals(0, Phone.canvas.getReelContent(14));
        assertEquals(13, Phone.canvas.getReelContent(13));
    }
}
