/*
 * Starts the MIDlet on its own thread and checks it reaches the title menu with the game canvas
 * current and the three title labels loaded.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emu.class)
public class StartTest {
    @Test
    public void reachesTitleMenu() throws Exception {
        Emu.start();
        // splash 1.5 s and logo 1.5 s, then GameScreen.init shows the title menu
        for (int i = 0; i < 100 && !(Emu.canvas.screen instanceof GameScreen
                && ((GameScreen) Emu.canvas.screen).mode == GameScreen.M_TITLE); i++)
            Thread.sleep(100);
        Displayable d = Rng.display.getCurrent();
        // If an error form is current, its text becomes the failure message.
        assertSame(d instanceof Form ? ((StringItem) ((Form) d).get(0)).getText() : "current", Emu.canvas, d);
        assertEquals(GameScreen.M_TITLE, ((GameScreen) Emu.canvas.screen).mode);
        assertArrayEquals(new String[] { TextHelper.getString(11), TextHelper.getString(12),
                TextHelper.getString(46) }, Rng.labels);
    }
}
