/*
 * Ends games with a Bank of 0.60 and checks what follows. Against a table of 100, 60 and 40 the
 * score earns a named row, shown blinking; against a table of all 1000 the game goes straight to
 * the main menu. The first test saves a game before playing, so it can check that game over
 * deletes store "s" and drops the resume item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalderia.bsmenu2midp2.sony.BSCanvas;
import com.jalderia.bsmenu2midp2.sony.BSMenu;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: game over, a new top score is named and shown; a score that does not qualify is not. */
public class GameOverTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void newTopScoreIsNamedAndShown() {
        BSMenu menu = Phone.menu;
        // A score of 60 ties row 1, and the new entry goes in at index 1 above the old 60, pushing
        // OLD and 40 down a row.
        menu.topScores[0] = 100;
        menu.topScores[1] = 60;
        menu.topScores[2] = 40;
        menu.topScoreNames[1] = "OLD";
        // A saved game, so there is one to delete at game over.
        Phone.newGame();
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(BSMenu.IN_GAME_MENU);
        Phone.choose(menu.words[20]);
        Phone.waitForMenu(BSMenu.MAIN_MENU);
        Phone.choose(menu.words[1]);
        Phone.waitForGame();
        endWithBankOf60();

        Phone.waitForScreen("text entry", BSCanvas.BSCANVAS_TEXT_ENTRY);
        // BACK on an empty name leaves it empty, SELECT adds the current letter, RIGHT steps to
        // the next letter and BACK deletes the last one. So SELECT, RIGHT, SELECT, BACK gives A,
        // and SELECT, RIGHT, SELECT on letter B then C gives ABC.
        Phone.press(Phone.BACK);
        assertEquals("", name());
        Phone.press(Phone.SELECT);
        Phone.press(Phone.canvas.getKeyCode(Canvas.RIGHT));
        Phone.press(Phone.SELECT);
        Phone.press(Phone.BACK);
        assertEquals("A", name());
        Phone.press(Phone.SELECT);
        Phone.press(Phone.canvas.getKeyCode(Canvas.RIGHT));
        Phone.press(Phone.SELECT);
        assertEquals("ABC", name());
        // With three letters entered, textEntryOK is the first command.
        assertSame(menu.textEntryOK, ((Object[][]) ((Object[]) Phone.canvas.contents)[3])[0][2]);

        Phone.press(Phone.SELECT);
        Phone.waitForScreen("the table", BSCanvas.BSCANVAS_TOP_SCORE);
        assertEquals(1, menu.topScoreNewEntryLocation);
        assertEquals(Arrays.asList(100, 60, 60, 40),
                Arrays.asList(menu.topScores[0], menu.topScores[1], menu.topScores[2], menu.topScores[3]));
        assertEquals(Arrays.asList("AAA", "ABC", "OLD"),
                Arrays.asList(menu.topScoreNames[0], menu.topScoreNames[1], menu.topScoreNames[2]));
        boolean[] seen = new boolean[2];
        // The new row blinks, so frames are sampled until some show ABC and some do not, while the
        // other rows show in every frame.
        Phone.waitFor("the new row to blink", 3000, () -> {
            List<String> table = Phone.texts(menu::drawTopScore);
            assertTrue(table.contains("00100") && table.contains("OLD"));
            seen[table.contains("ABC") ? 1 : 0] = true;
            Phone.sleep(50);
            return seen[0] && seen[1];
        });

        Phone.press(Phone.SELECT);
        Phone.waitForMenu(BSMenu.MAIN_MENU);
        // Game over removed the saved game: there is no resume item and no store "s".
        assertEquals(-1, menu.stringIndex(Phone.items(), menu.words[1]));
        assertFalse(Phone.storeExists("s"));
    }

    @Test
    public void scoreThatDoesNotQualifyGoesToTheMenu() {
        Arrays.fill(Phone.menu.topScores, 1000);
        Phone.newGame();
        endWithBankOf60();
        Phone.waitFor("the main menu", 15000, () -> {
            // If the screen ever passes through text entry, the score wrongly qualified.
            assertNotEquals(BSCanvas.BSCANVAS_TEXT_ENTRY, Phone.canvas.type);
            return Phone.canvas.type == BSCanvas.BSCANVAS_MENU;
        });
        assertEquals(BSMenu.MAIN_MENU, Phone.menu.currentDisplayable);
        Phone.waitForMenu(BSMenu.MAIN_MENU);
    }

    /** Three losing spins, then 0 ends the game with the Bank's 0.60 as score. */
    private static void endWithBankOf60() {
        Phone.waitForState(1);
        Phone.arrange(0, 0, 0);
        Phone.rig(6, 4, 4);
        Phone.spinTo(1);
        Phone.spinTo(1);
        Phone.spinTo(7);
        Phone.press(Canvas.KEY_NUM0);
    }

    private static String name() {
        return (String) ((Object[]) Phone.canvas.contents)[2];
    }
}
