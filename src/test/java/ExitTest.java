/*
 * Checks that turning sound and vibrate off and then choosing words[21] writes record 1 of store
 * "d" as a byte, two booleans, a row count and an int score with a UTF name per row. It then
 * starts the MIDlet again through MicroEmulator and checks that the new menu and canvas read those
 * values back. Phone's static menu and canvas must be rebound to the new instance before its
 * helpers are used.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalderia.bsmenu2midp2.sony.BSCanvas;
import com.jalderia.bsmenu2midp2.sony.BSMenu;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 15: Exit saves difficulty, sound, vibrate and the table to record "d"; the next start reads them. */
public class ExitTest {
    @Test
    public void exitSavesSettingsAndTableForTheNextStart() throws Exception {
        Phone.start();
        BSMenu first = Phone.menu;
        String[] w = first.words;
        // Changing row 0 makes the saved table differ from a fresh one, so matching it after the
        // restart shows it came from the record.
        first.topScores[0] = 777;
        first.topScoreNames[0] = "TOP";
        Phone.choose(w[26]);
        Phone.choose(w[33]);
        Phone.choose(w[21]);

        DataInputStream d = new DataInputStream(new ByteArrayInputStream(
                RecordStore.openRecordStore("d", false).getRecord(1)));
        assertEquals(0, d.readByte());
        assertFalse(d.readBoolean());
        assertFalse(d.readBoolean());
        int rows = d.readByte();
        assertEquals(first.topScores.length, rows);
        int[] scores = new int[rows];
        for (int x = 0; x < rows; x++) {
            scores[x] = d.readInt();
            assertEquals(first.topScoreNames[x], d.readUTF());
        }
        assertArrayEquals(first.topScores, scores);
        // read returning -1 shows the record ends right after the last row.
        assertEquals(-1, d.read());

        launch();
        Phone.waitFor("the next start", 20000, () -> BSCanvas.bsMenu != first);
        // Phone's menu and canvas still point at the first MIDlet until they are reassigned here.
        Phone.menu = BSCanvas.bsMenu;
        Phone.canvas = (FruitMachine2Canvas) Phone.menu.canvas;
        Phone.waitForMenu(BSMenu.MAIN_MENU);
        assertEquals(w[27], Phone.items()[1]);
        assertEquals(w[34], Phone.items()[2]);
        assertFalse(Phone.canvas.soundOn || Phone.canvas.vibrateOn);
        assertArrayEquals(scores, Phone.menu.topScores);
        assertEquals("TOP", Phone.menu.topScoreNames[0]);
    }

    /** What the phone's launcher does to start the suite's MIDlet again. */
    private static void launch() throws ReflectiveOperationException {
        Field instance = org.microemu.app.Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((org.microemu.app.Common) instance.get(null)).initMIDlet(true);
    }
}
