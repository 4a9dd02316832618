import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 5: three marked symbols enter the trail; 3 rolls and moves, squares act, 9 leaves. The
 * squares are those of trail.data: 3 win 0.50, 4/7/10/14/17/19 sub-trail steps, 5 three nudges,
 * 8/16 sub-trail lost, 11 collect, 12 plain, 18 prize 5.00, 20 the end.
 */
public class TrailTest {
    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.newGame();
        Phone.set("CASH", 2000);
    }

    /** From 2, 4, 6 the reels stop on 12, 10, 8: three marked symbols and no line. */
    @Before
    public void enterTheTrail() {
        Phone.waitForState(1);
        Phone.arrange(2, 4, 6);
        Phone.spinTo(17);
        assertEquals(1, (int) Phone.get("TRAILPOSITION"));
    }

    @Test
    public void rollsMoveAndTheEndCollectsTheSubTrailPrize() {
        int bank = Phone.money("BANK");
        roll(2, 17);
        assertEquals(3, (int) Phone.get("TRAILPOSITION"));
        assertEquals(bank + 50, Phone.money("BANK"));
        roll(1, 17);
        roll(6, 17);
        roll(4, 17);
        assertEquals(3, (int) Phone.get("SUBTRAILPOS"));
        roll(6, -5);
        assertEquals(Phone.canvas.langT[33], Phone.get("TEXTA"));
        Phone.press(Canvas.KEY_NUM9);
        Phone.waitForState(1);
        assertEquals(bank + 50 + 300, Phone.money("BANK"));
        assertEquals(0, (int) Phone.get("TRAILPOSITION"));
    }

    @Test
    public void squaresGiveNudgesLoseTheSubTrailAndCollect() {
        roll(3, 17);
        assertEquals(1, (int) Phone.get("SUBTRAILPOS"));
        roll(1, 27);
        assertEquals(3, (int) Phone.get("NUDGES"));
        for (int n = 0; n < 3; n++) {
            Phone.press(Canvas.KEY_STAR);
            Phone.waitFor("the nudge", 5000, () -> ((int[]) Phone.get("SPINCOUNTER"))[0] == 0);
        }
        Phone.waitForState(17);
        assertEquals(5, (int) Phone.get("TRAILPOSITION"));
        roll(3, 17);
        assertEquals(0, (int) Phone.get("SUBTRAILPOS"));
        roll(3, 1);
        assertEquals(0, (int) Phone.get("TRAILPOSITION"));
    }

    @Test
    public void nineLeavesAndThePrizeSquarePays() {
        Phone.press(Canvas.KEY_NUM9);
        Phone.waitForState(1);
        assertEquals(0, (int) Phone.get("TRAILPOSITION"));
        enterTheTrail();
        int bank = Phone.money("BANK");
        roll(6, 17);
        roll(5, 17);
        roll(6, 1);
        assertEquals(bank + 500, Phone.money("BANK"));
    }

    /** The trail die and the hi-lo die lie on the 133-px machine panel, as trail.data places them. */
    @Test
    public void theDiceAreDrawnOnThePanel() {
        Image die = ((Image[]) Phone.get("otherImages"))[(int) Phone.get("DIENUMBER") + 10];
        List<Integer> offsets = new ArrayList<>();
        Phone.canvas.paint(new Graphics() {
            public void drawImage(Image image, int x, int y, int anchor) {
                if (image == die) {
                    offsets.add(y - (int) Phone.get("GLOBALYPOS"));
                }
            }
        });
        assertEquals(2, offsets.size());
        for (int y : offsets) {
            assertTrue("die at " + y, y >= 0 && y + die.getHeight() <= (int) Phone.get("MAINHEIGHT"));
        }
        Phone.press(Canvas.KEY_NUM9);
        Phone.waitForState(1);
    }

    /** Rolls n (rigged; the die always changes face) and waits for the state it leads to. */
    private static void roll(int n, int state) {
        Phone.waitForState(17);
        Phone.set("DIENUMBER", n == 1 ? 2 : 1);
        Phone.rig(6, n - 1);
        Phone.press(Canvas.KEY_NUM3);
        Phone.waitFor("the roll", 5000, () -> (int) Phone.get("MACHINESTATE") != 17);
        Phone.waitForState(state);
    }
}
