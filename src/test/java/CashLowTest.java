/*
 * Drains Cash with three rigged losing spins, then checks the low-Cash keys: 9 moves 20 from Bank
 * to Cash, 3 and fire spend it, and 0 ends the game with the Bank as the score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalderia.bsmenu2midp2.sony.BSCanvas;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 6: with Cash low, 9 moves 0.20 from the Bank, 3/fire spins, 0 ends with the Bank as score. */
public class CashLowTest {
    @Test
    public void cashLowTransfersSpinsAndEnds() {
        Phone.start();
        Phone.newGame();
        Phone.rig(6, 4, 4);
        Phone.spinTo(1);
        Phone.spinTo(1);
        // Cash starts at 60 and each spin here costs 20, so the third spin leaves 0 and the
        // machine settles in state 7 rather than state 1.
        Phone.spinTo(7);
        assertEquals(0, Phone.money("CASH"));
        assertEquals(Phone.canvas.langT[27], Phone.get("TEXTA"));

        Phone.press(Canvas.KEY_NUM9);
        Phone.waitForState(8);
        assertEquals(20, Phone.money("CASH"));
        assertEquals(40, Phone.money("BANK"));
        Phone.press(Canvas.KEY_NUM3);
        Phone.waitForState(9);
        Phone.arrange(0, 0, 0);
        Phone.fire();
        Phone.waitForState(7);
        assertEquals(0, Phone.money("CASH"));

        Phone.press(Canvas.KEY_NUM0);
        Phone.waitFor("the end of the game", 10000, () -> Phone.canvas.type == BSCanvas.BSCANVAS_TEXT_ENTRY);
        assertEquals(40, Phone.canvas.score);
        assertTrue((boolean) Phone.get("GAMEOVER"));
    }
}
