/*
 * Starts a game from the main menu and checks the loading bar, the opening Cash and Bank of 60,
 * the trail at 0 and the money text on screen. A second test calls the private moneyToString
 * directly through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalderia.bsmenu2midp2.sony.BSCanvas;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2: New game opens the machine with 0.60 in Cash and in the Bank. */
public class NewGameTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void newGameLoadsTheMachine() {
        Phone.choose(Phone.menu.words[15]);
        Phone.waitFor("the loading bar", 5000, () -> Phone.canvas.type == BSCanvas.BSCANVAS_PROGRESS_BAR
                && ((int[]) ((Object[]) Phone.canvas.contents)[1])[0] == BSCanvas.BSCANVAS_NEW_GAME);
        Phone.waitForGame();
        Phone.waitForState(1);
        assertEquals(60, Phone.money("CASH"));
        assertEquals(60, Phone.money("BANK"));
        assertEquals(0, (int) Phone.get("TRAILPOSITION"));
        List<String> shown = Phone.shown();
        String[] t = Phone.canvas.langT;
        // Money is held in pence, so 60 shows as langT[1], then 0, then langT[2], then 60.
        assertTrue(shown.toString(), shown.contains(t[8] + t[1] + "0" + t[2] + "60"));
        assertTrue(shown.toString(), shown.contains(t[9] + t[1] + "0" + t[2] + "60"));
    }

    @Test
    public void moneyTextPadsPenceAndKeepsPounds() throws Exception {
        Method text = FruitMachine2Canvas.class.getDeclaredMethod("moneyToString", int.class);
        text.setAccessible(true);
        String[] t = Phone.canvas.langT;
        // Pence are padded to two digits and pounds are not: 5 gives 0 and 05, 1234 gives 12 and
        // 34, and 600 gives 6 and 00.
        assertEquals(t[1] + "0" + t[2] + "05", text.invoke(Phone.canvas, 5));
        assertEquals(t[1] + "12" + t[2] + "34", text.invoke(Phone.canvas, 1234));
        assertEquals(t[1] + "6" + t[2] + "00", text.invoke(Phone.canvas, 600));
    }
}
