import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalderia.bsmenu2midp2.sony.BSCanvas;
import com.jalderia.bsmenu2midp2.sony.BSMenu;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Starts the real FruitMachine2 MIDlet in MicroEmulator's headless host (one per JVM) and drives
 * it the way a player does: key presses, then bounded waits on what the program shows or stores.
 */
final class Phone {
    static final int SELECT = -6;
    static final int BACK = -7;

    static BSMenu menu;
    static FruitMachine2Canvas canvas;

    /** Rolls queued by rig; getRandom draws from the queue first, then at random. */
    private static final ArrayDeque<Integer> ROLLS = new ArrayDeque<>();

    private Phone() {
    }

    /** Starts the MIDlet and waits for the main menu. */
    static void start() {
        boot();
        waitForMenu(BSMenu.MAIN_MENU);
    }

    /** Starts the MIDlet and returns once it has registered. */
    static void boot() {
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory",
                "--appclassloader", "system", "--device", "org/microemu/device/large/device.xml",
                "FruitMachine2"}));
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet", 20000, () -> BSCanvas.bsMenu != null);
        menu = BSCanvas.bsMenu;
        canvas = (FruitMachine2Canvas) menu.canvas;
        canvas.random = new Random() {
            public int nextInt() {
                synchronized (ROLLS) {
                    return ROLLS.isEmpty() ? super.nextInt() : ROLLS.poll();
                }
            }
        };
    }

    /** Makes the next calls of canvas.getRandom(max) return these values. */
    static void rig(int max, int... values) {
        synchronized (ROLLS) {
            for (int v : values) {
                ROLLS.add(v * (Integer.MAX_VALUE / max));
            }
        }
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Waits until the condition has held for a few game ticks in a row. */
    static void waitSteady(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        long since = -1;
        while (true) {
            long now = System.currentTimeMillis();
            if (!condition.getAsBoolean()) {
                since = -1;
            } else if (since < 0) {
                since = now;
            } else if (now - since >= 300) {
                return;
            }
            if (now > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** A menu-like screen (menu, form, table, text entry) that takes keys. */
    static void waitForScreen(String what, int type) {
        waitSteady(what, 15000, () -> canvas.type == type && canvas.threadRunning
                && canvas.crossFadeAmount >= 1000 && canvas.xOffSet == 0 && canvas.yOffSet == 0);
    }

    static void waitForMenu(int displayable) {
        waitForScreen("menu " + displayable, BSCanvas.BSCANVAS_MENU);
        assertTrue(menu.currentDisplayable == displayable);
    }

    static void waitForGame() {
        waitSteady("the game", 15000, () -> canvas.type == BSCanvas.BSCANVAS_CANVAS
                && (int) get("DISPLAYTIMER") == 0 && !(boolean) get("scrollWait"));
    }

    /** Waits for a state of the machine with no message still held on screen. */
    static void waitForState(int state) {
        try {
            waitSteady("machine state " + state, 20000, () -> (int) get("MACHINESTATE") == state
                    && (int) get("DISPLAYTIMER") == 0 && !(boolean) get("scrollWait"));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", still in " + get("MACHINESTATE"));
        }
    }

    /** Presses and holds a key long enough for the game thread to see it. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        sleep(250);
        canvas.keyReleased(keyCode);
        sleep(50);
    }

    static void fire() {
        press(canvas.getKeyCode(Canvas.FIRE));
    }

    /** Moves a menu's selection to the item with this text and selects it. */
    static void choose(String item) {
        String[] items = (String[]) ((Object[]) canvas.contents)[1];
        int target = menu.stringIndex(items, item);
        assertTrue("no menu item " + item, target >= 0);
        while (selected() != target) {
            press(canvas.getKeyCode(selected() < target ? Canvas.DOWN : Canvas.UP));
        }
        press(SELECT);
    }

    static int selected() {
        return ((int[]) ((Object[]) canvas.contents)[2])[0];
    }

    static String[] items() {
        return (String[]) ((Object[]) canvas.contents)[1];
    }

    /** From the main menu into a fresh game. */
    static void newGame() {
        choose(menu.words[15]);
        waitForGame();
        waitForState(1);
    }

    /** Sets the reels' middle-line positions, as if they had stopped there. */
    static void arrange(int... positions) {
        int[] reels = (int[]) get("REELPOSITION");
        for (int x = 0; x < positions.length; x++) {
            reels[x] = positions[x];
        }
    }

    /** Presses 3 in state 1 and waits for the given state once the reels have stopped. */
    static void spinTo(int state) {
        press(Canvas.KEY_NUM3);
        waitForState(state);
    }

    /** The texts a painter draws. */
    static List<String> texts(Consumer<Graphics> painter) {
        List<String> out = new ArrayList<>();
        painter.accept(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                out.add(text);
            }
        });
        return out;
    }

    /** The texts the game screen shows now. */
    static List<String> shown() {
        return texts(canvas::paint);
    }

    static boolean storeExists(String name) {
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static int money(String name) {
        return (int) get(name);
    }

    static Object get(String name) {
        try {
            Field f = FruitMachine2Canvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = FruitMachine2Canvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
