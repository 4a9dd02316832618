/*
 * Boots the game, polls the canvas and names each screen it shows, keeping the order in which they
 * first appear, to check that the start sequence ends on the main menu. While the title shows, key
 * 1 is pressed on every poll until the frame details report the skip. The menu part then checks
 * the seven item labels and that the selection stops at both ends instead of wrapping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jalderia.bsmenu2midp2.sony.BSCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 1: loading bar, intro screens, then the main menu. */
public class StartTest {
    @Test
    public void startShowsLoadingIntroAndMainMenu() {
        Phone.boot();
        List<String> seen = new ArrayList<>();
        boolean[] skipped = {false};
        Phone.waitFor("the main menu", 30000, () -> {
            String screen = screen();
            // Null polls and repeats are dropped, so seen holds each screen once, in the order
            // first seen.
            if (screen != null && !seen.contains(screen)) {
                seen.add(screen);
            }
            if ("title".equals(screen) && !skipped[0]) {
                Phone.canvas.keyPressed(Canvas.KEY_NUM1);
                skipped[0] = details()[3] == 1;
            }
            return "menu".equals(screen);
        });
        assertEquals(Arrays.asList("loading", "bsg", "title", "menu"), seen);
        assertEquals("a key skips to the last frame", true, skipped[0]);

        Phone.waitForMenu(1);
        String[] w = Phone.menu.words;
        assertArrayEquals(new String[] {w[15], w[26], w[33], w[31], w[6], w[2], w[21]}, Phone.items());
        Phone.press(Phone.canvas.getKeyCode(Canvas.UP));
        assertEquals(0, Phone.selected());
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.canvas.getKeyCode(Canvas.DOWN));
        }
        assertEquals(6, Phone.selected());
        Phone.press(Phone.canvas.getKeyCode(Canvas.UP));
        assertEquals(5, Phone.selected());
    }

    private static String screen() {
        BSCanvas c = Phone.canvas;
        int type = c.type;
        // The library sets the type before the contents: until they fit it, there is no screen yet.
        Object[] contents = (Object[]) c.contents;
        switch (type) {
            case BSCanvas.BSCANVAS_PROGRESS_BAR:
                // A progress bar counts as the loading screen only when its second content is an
                // int array that starts with BSCANVAS_LOAD_MIDLET.
                return contents != null && contents[1] instanceof int[]
                        && ((int[]) contents[1])[0] == BSCanvas.BSCANVAS_LOAD_MIDLET ? "loading" : null;
            case BSCanvas.BSCANVAS_FRAME_SHOWER:
                // A frame shower with fewer than three contents is not ready yet; a first detail
                // of 0 names the bsg screen, and any other value the title.
                return contents == null || contents.length < 3 ? null : ((int[]) contents[2])[0] == 0 ? "bsg" : "title";
            case BSCanvas.BSCANVAS_MENU:
                return "menu";
            default:
                return null;
        }
    }

    private static int[] details() {
        // Assumes the frame-shower contents layout, so it is only called while screen() reports
        // the title.
        return (int[]) ((Object[]) Phone.canvas.contents)[2];
    }
}
