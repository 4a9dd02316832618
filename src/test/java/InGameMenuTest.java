/*
 * Runs its tests in name order on one MIDlet, and each test relies on the last. job11 toggles
 * sound and vibrate and leaves a game running. job12 pauses, resumes, visits the instructions and
 * quits, saving Cash, Bank, reels and state in saved. job13 changes the canvas and checks that
 * resuming restores exactly those values, so running one test alone breaks the chain.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalderia.bsmenu2midp2.sony.BSCanvas;
import com.jalderia.bsmenu2midp2.sony.BSMenu;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Jobs 11, 12 and 13: sound and vibrate, the in-game menu, and resuming a quit game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {
    /**
     * Cash, Bank, the three reel positions and the machine state at the moment of quitting,
     * written by job12 and read by job13.
     */
    private static int[] saved;

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void job11SoundAndVibrateToggleInBothMenus() throws ReflectiveOperationException {
        BSMenu menu = Phone.menu;
        String[] w = menu.words;
        // Each toggle replaces its own item, words[26] with words[27] and words[33] with
        // words[34], and the in-game menu is built from those current texts.
        Phone.choose(w[26]);
        assertFalse(Phone.canvas.soundOn);
        assertEquals(w[27], Phone.items()[1]);
        Phone.choose(w[33]);
        assertFalse(Phone.canvas.vibrateOn);
        assertEquals(w[34], Phone.items()[2]);
        assertArrayEquals(new String[] {w[12], w[27], w[34], w[6], w[20]}, menu.inGameMenuStrings);

        Phone.newGame();
        openMenu();
        Phone.choose(w[27]);
        assertTrue(Phone.canvas.soundOn);
        assertEquals(w[26], Phone.items()[1]);
        // A toggle in the in-game menu also changes mainMenuStrings, so both menus show the same
        // state.
        assertEquals(w[26], menu.mainMenuStrings[1]);
        Phone.choose(w[34]);
        assertTrue(Phone.canvas.vibrateOn);
        assertEquals(w[33], menu.mainMenuStrings[2]);
        Phone.press(Phone.BACK);
        Phone.waitForGame();

        // From 4, 9, 3 the reels stop on a line; the win vibrates for its length, 50 ms.
        Phone.arrange(4, 9, 3);
        // The proxy goes in before the spin so the win's vibrate call is recorded.
        List<Integer> vibrations = recordVibrations();
        Phone.spinTo(1);
        assertEquals(Collections.singletonList(50), vibrations);
    }

    @Test
    public void job12InGameMenuPausesReturnsAndQuits() {
        BSMenu menu = Phone.menu;
        String[] w = menu.words;
        Phone.waitForState(1);
        openMenu();
        Phone.choose(w[12]);
        Phone.waitFor("the paused game", 5000, () -> Phone.canvas.type == BSCanvas.BSCANVAS_CANVAS);
        assertTrue(Phone.canvas.paused);
        assertTrue(Phone.shown().contains(Phone.canvas.langT[29]));
        int cash = Phone.money("CASH");
        Phone.press(Canvas.KEY_NUM3);
        // Half a second after 3 the Cash is unchanged, so no spin started while paused.
        Phone.sleep(500);
        assertEquals("a paused game stops", cash, Phone.money("CASH"));

        openMenu();
        // While paused, the menu's first item is words[22] instead of words[12].
        assertEquals(w[22], Phone.items()[0]);
        Phone.choose(w[22]);
        Phone.waitForGame();
        assertFalse(Phone.canvas.paused);
        assertFalse(Phone.shown().contains(Phone.canvas.langT[29]));

        openMenu();
        Phone.choose(w[6]);
        Phone.waitForScreen("instructions", BSCanvas.BSCANVAS_FORM);
        Phone.press(Phone.BACK);
        Phone.waitForMenu(BSMenu.IN_GAME_MENU);
        Phone.press(Phone.BACK);
        Phone.waitForGame();

        Phone.arrange(0, 0, 0);
        Phone.rig(6, 4);
        Phone.press(Canvas.KEY_NUM3);
        Phone.waitFor("the spin", 5000, () -> ((int[]) Phone.get("SPINCOUNTER"))[2] > 0);
        // A SELECT pressed once SPINCOUNTER[2] shows the reels turning must leave the game screen
        // in place.
        Phone.press(Phone.SELECT);
        assertEquals("no menu during a spin", BSCanvas.BSCANVAS_CANVAS, Phone.canvas.type);
        Phone.waitForState(1);

        int[] reels = (int[]) Phone.get("REELPOSITION");
        // The final 1 is the machine state at the moment of quitting.
        saved = new int[] {Phone.money("CASH"), Phone.money("BANK"), reels[0], reels[1], reels[2], 1};
        openMenu();
        Phone.choose(w[20]);
        Phone.waitForMenu(BSMenu.MAIN_MENU);
        assertEquals(w[1], Phone.items()[0]);
        assertTrue(Phone.storeExists("s"));
    }

    @Test
    public void job13ResumeRestoresTheSavedGame() {
        // Changing the reels and Cash first shows that resume reads store "s" rather than keeping
        // the canvas as it was.
        Phone.arrange(7, 7, 7);
        Phone.set("CASH", 0);
        Phone.choose(Phone.menu.words[1]);
        Phone.waitForGame();
        int[] reels = (int[]) Phone.get("REELPOSITION");
        assertArrayEquals(saved, new int[] {Phone.money("CASH"), Phone.money("BANK"), reels[0], reels[1],
                reels[2], (int) Phone.get("MACHINESTATE")});
    }

    /** Puts a device before the emulator's that notes each vibration's length. */
    private static List<Integer> recordVibrations() throws ReflectiveOperationException {
        // Keeps the emulator's device so that every call can go on to it, then swaps
        // DeviceFactory's static device for a proxy that records each vibrate length first.
        Device device = DeviceFactory.getDevice();
        List<Integer> lengths = new ArrayList<>();
        Field field = DeviceFactory.class.getDeclaredField("device");
        field.setAccessible(true);
        field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        lengths.add((Integer) args[0]);
                    }
                    return method.invoke(device, args);
                }));
        return lengths;
    }

    private static void openMenu() {
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(BSMenu.IN_GAME_MENU);
    }
}
