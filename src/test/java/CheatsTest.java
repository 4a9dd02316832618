/*
 * Checks that digit cheats act only while paused: nudgeon typed during play changes nothing, but
 * typed after Pause it unpauses the game and sets infynudges. While paused, die3 then forces the
 * next trail roll and nudgeoff clears the endless nudges. pause and type send their keys through
 * Phone, so every key, including the SELECT that picks Pause, enters the cheat buffer in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalderia.bsmenu2midp2.sony.BSCanvas;
import com.jalderia.bsmenu2midp2.sony.BSMenu;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 14: cheats typed while paused. The key that chose Pause is recorded too, and cheats match
 * the oldest keys of a buffer as long as the longest cheat, so a cheat acts once that key has
 * been shifted out.
 */
public class CheatsTest {
    private static final int[] NUDGEON = {6, 8, 3, 4, 3, 6, 6};
    private static final int[] NUDGEOFF = {6, 8, 3, 4, 3, 6, 3, 3};
    private static final int[] DIE3_AND_PADDING = {3, 4, 3, 3, 0, 0, 0, 0};

    @Test
    public void cheatsTypedWhilePausedTakeEffect() {
        Phone.start();
        Phone.newGame();
        Phone.set("CASH", 2000);

        Phone.arrange(0, 0, 0);
        Phone.rig(6, 4);
        Phone.press(Canvas.KEY_NUM3);
        type(NUDGEON);
        // During play the full sequence plus one more key, just as in the paused case below, still
        // leaves infynudges false.
        type(0);
        Phone.waitForState(1);
        assertFalse("ignored while playing", (boolean) Phone.get("infynudges"));

        pause();
        type(NUDGEON);
        assertTrue(Phone.canvas.paused);
        // After Pause's SELECT and the 7 nudgeon keys the buffer's oldest key is still SELECT, so
        // nothing matches until this 0 shifts it out.
        type(0);
        assertFalse("a match unpauses", Phone.canvas.paused);
        Phone.waitFor("nudgeon", 2000, () -> (boolean) Phone.get("infynudges"));
        // NUDGEON's third to sixth keys are 3, 4, 3, 6, the die3 pattern ending in 6, yet NEXTDIE
        // stays -1.
        assertEquals("die6 does not fire inside nudgeon", -1, (int) Phone.get("NEXTDIE"));

        // Every losing spin now offers nudges, and they do not run out.
        Phone.waitForState(1);
        Phone.arrange(0, 0, 0);
        Phone.spinTo(6);
        int nudges = (int) Phone.get("NUDGES");
        Phone.press(Canvas.KEY_STAR);
        Phone.waitForState(6);
        assertEquals(nudges, (int) Phone.get("NUDGES"));
        // Each 0 nudges the middle reel, and the loop waits for SPINCOUNTER[1] to reach 0 so one
        // nudge ends before the next press.
        for (int n = 0; n < 3; n++) {
            Phone.press(Canvas.KEY_NUM0);
            Phone.waitFor("the nudge", 5000, () -> ((int[]) Phone.get("SPINCOUNTER"))[1] == 0);
        }
        Phone.waitForState(1);

        pause();
        // Pause's SELECT plus these 8 keys shifts SELECT out, leaving 3, 4, 3, 3 as the oldest
        // keys; the zeros only pad.
        type(DIE3_AND_PADDING);
        Phone.waitFor("die3", 2000, () -> (int) Phone.get("NEXTDIE") == 3);
        Phone.waitForState(1);
        Phone.arrange(2, 4, 6);
        Phone.spinTo(17);
        Phone.press(Canvas.KEY_NUM3);
        Phone.waitFor("the roll", 5000, () -> (int) Phone.get("MACHINESTATE") != 17);
        Phone.waitForState(17);
        assertEquals(1 + 3, (int) Phone.get("TRAILPOSITION"));

        pause();
        // NUDGEOFF is 8 keys long, so its last key pushes out SELECT and the match comes without
        // an extra key.
        type(NUDGEOFF);
        assertFalse(Phone.canvas.paused);
        Phone.waitFor("nudgeoff", 2000, () -> !(boolean) Phone.get("infynudges"));
    }

    /**
     * The SELECT pressed inside choose to pick words[12] is the first key the paused cheat buffer
     * holds.
     */
    private static void pause() {
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(BSMenu.IN_GAME_MENU);
        Phone.choose(Phone.menu.words[12]);
        Phone.waitFor("the paused game", 5000, () -> Phone.canvas.type == BSCanvas.BSCANVAS_CANVAS);
        assertTrue(Phone.canvas.paused);
    }

    /**
     * MIDP numbers KEY_NUM0 to KEY_NUM9 consecutively, so KEY_NUM0 plus a digit is that digit's
     * key.
     */
    private static void type(int... digits) {
        for (int digit : digits) {
            Phone.press(Canvas.KEY_NUM0 + digit);
        }
    }
}
