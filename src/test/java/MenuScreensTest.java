/*
 * Drives the main menu into the top-score table, the instruction pages and the credits, checking
 * each screen's contents and that BACK returns to the main menu. A last test calls BSMenu's list
 * helpers directly. All tests share one MIDlet, and each ends at the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalderia.bsmenu2midp2.sony.BSCanvas;
import com.jalderia.bsmenu2midp2.sony.BSMenu;

import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 8, 9 and 10: top scores, instructions and credits from the main menu. */
public class MenuScreensTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void topScoresShowTheTableAndBackReturns() {
        BSMenu menu = Phone.menu;
        // Only row 0 changes, so one drawn score is 00420 and the rest are 00000, padded to five
        // digits, and every row keeps the name AAA.
        menu.topScores[0] = 420;
        Phone.choose(menu.words[31]);
        Phone.waitForScreen("the table", BSCanvas.BSCANVAS_TOP_SCORE);
        List<String> table = Phone.texts(menu::drawTopScore);
        assertTrue(table.contains(menu.words[31]));
        assertTrue(table.contains("00420"));
        int rows = menu.topScores.length;
        assertEquals(rows - 1, Collections.frequency(table, "00000"));
        assertEquals(rows, Collections.frequency(table, "AAA"));
        Phone.press(Phone.BACK);
        Phone.waitForMenu(BSMenu.MAIN_MENU);
    }

    @Test
    public void instructionsPageOnScrollAndReturn() {
        BSMenu menu = Phone.menu;
        Phone.choose(menu.words[6]);
        Phone.waitForScreen("instructions", BSCanvas.BSCANVAS_FORM);
        assertEquals(menu.instructionsFormStrings[0], form()[2]);
        // The array is read live: the asserts treat [0] as the scroll offset, negative once
        // scrolled, and [1] as the text's height.
        int[] details = (int[]) form()[4];
        for (int i = 0; i < 40; i++) {
            Phone.press(Phone.canvas.getKeyCode(Canvas.DOWN));
        }
        int bottom = details[0];
        assertTrue("a long page scrolls", bottom < 0);
        // Scrolling stops once the rest of the text fits on the screen.
        assertTrue(details[1] + bottom <= Phone.canvas.getHeight());
        while (details[0] < 0) {
            Phone.press(Phone.canvas.getKeyCode(Canvas.UP));
        }
        // One more UP at offset 0 shows that scrolling stops at the top.
        Phone.press(Phone.canvas.getKeyCode(Canvas.UP));
        assertEquals(0, details[0]);

        // SELECT moves to the next page and BACK to the previous one, and BACK on the first page
        // returns to the menu.
        Phone.press(Phone.SELECT);
        Phone.waitForScreen("page 2", BSCanvas.BSCANVAS_FORM);
        assertEquals(menu.instructionsFormStrings[1], form()[2]);
        Phone.press(Phone.BACK);
        Phone.waitForScreen("page 1", BSCanvas.BSCANVAS_FORM);
        assertEquals(menu.instructionsFormStrings[0], form()[2]);
        Phone.press(Phone.BACK);
        Phone.waitForMenu(BSMenu.MAIN_MENU);

        Phone.choose(menu.words[6]);
        int last = menu.instructionsFormStrings.length - 1;
        for (int page = 0; page < last; page++) {
            Phone.waitForScreen("a page", BSCanvas.BSCANVAS_FORM);
            Phone.press(Phone.SELECT);
        }
        Phone.waitForScreen("the last page", BSCanvas.BSCANVAS_FORM);
        assertEquals(menu.instructionsFormStrings[last], form()[2]);
        Object[][] commands = (Object[][]) form()[3];
        // On the last page the second command is words[10], and SELECT there goes back to the main
        // menu.
        assertEquals(menu.words[10], commands[1][0]);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(BSMenu.MAIN_MENU);
    }

    @Test
    public void creditsShowAndBackReturns() {
        BSMenu menu = Phone.menu;
        Phone.choose(menu.words[2]);
        Phone.waitForScreen("credits", BSCanvas.BSCANVAS_FORM);
        assertEquals(menu.words[2], form()[1]);
        assertSame(menu.creditsString, form()[2]);
        Phone.press(Phone.BACK);
        Phone.waitForMenu(BSMenu.MAIN_MENU);
    }

    @Test
    public void menuListsInsertAtEitherEndAndRemoveOnlyWhatIsThere() {
        BSMenu menu = Phone.menu;
        String[] list = {"a", "b"};
        // insertString puts the item at the index, so 2 appends and 0 prepends, while removeString
        // returns the same array when the item is absent and a shorter one when it is present.
        assertArrayEquals(new String[] {"a", "b", "c"}, menu.insertString(list, "c", 2));
        assertArrayEquals(new String[] {"c", "a", "b"}, menu.insertString(list, "c", 0));
        assertSame(list, menu.removeString(list, "c"));
        assertArrayEquals(new String[] {"a"}, menu.removeString(list, "b"));
    }

    private static Object[] form() {
        return (Object[]) Phone.canvas.contents;
    }
}
