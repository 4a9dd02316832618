import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 1 with an extra intro picture, bsg1.png: it goes between bsg and title, and the menu keeps title. */
public class ExtraIntroTest {
    @Test
    public void anExtraIntroPictureLeavesTheTitleForTheMenu() throws IOException {
        Phone.start();
        assertArrayEquals(new String[] {"/bsg", "/bsg1", "/title"}, Phone.menu.titleFileNames);
        assertEquals(pixel(Image.createImage("/title.png")), pixel((Image) ((Object[]) Phone.canvas.contents)[0]));
    }

    private static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 5, 5, 1, 1);
        return rgb[0];
    }
}
