/*
 * Checks saving, continuing, the music switch, pausing and the game-thread error form by driving
 * the title and system menus with keys. noSave deletes the save record store so a test starts
 * without one; army flattens every unit's team, id, tile, health and item codes with uses into one
 * string, so a saved army can be compared after a reload.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.*;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

@RunWith(Emu.class)
public class SaveTest {
    static void noSave() {
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
        }
    }

    // the system menu's line n, chosen as a player does
    static void system(int n) throws Exception {
        // -6 opens the system menu; n downs then fire pick its line n, counted from 0.
        Emu.key(-6);
        for (int i = 0; i < n; i++)
            Emu.key(Canvas.KEY_NUM8);
        Emu.key(Canvas.KEY_NUM5);
    }

    static String army(GameScreen g) {
        String s = "";
        for (int i = 0; i < g.units.size(); i++) {
            Unit u = (Unit) g.units.elementAt(i);
            s += "\n" + u.team + " " + u.unitId + " " + u.tileX + "," + u.tileY + " " + u.currentHealth;
            for (int j = 0; j < u.items.size(); j++)
                s += " " + ((byte[]) u.items.elementAt(j))[0] + "x" + ((byte[]) u.items.elementAt(j))[1];
        }
        return s;
    }

    // Rng's private music and paint state
    static Field rng(String name) throws Exception {
        Field f = Rng.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Player player() throws Exception {
        return (Player) rng("player").get(null);
    }

    @Test
    public void savedGameContinuesAsItWas() throws Exception {
        noSave();
        GameScreen g = Emu.newGame();
        // with its enemies gone, the lord's wait wins stage 1: stage 2 begins
        for (int i = g.units.size() - 1; i >= 0; i--)
            if (((Unit) g.units.elementAt(i)).team == 2)
                ((Unit) g.units.elementAt(i)).removeFromWorld();
        // Fire twice to keep the lord in place, a frame for the list, then up and fire choose the
        // wait.
        Emu.key(Canvas.KEY_NUM5);
        Emu.key(Canvas.KEY_NUM5);
        Emu.frames(1);
        Emu.key(Canvas.KEY_NUM2);
        Emu.key(Canvas.KEY_NUM5);
        // Up to nine fires pass the win and stage 2's opening messages; the loop stops once stage
        // 2 shows with no message left.
        for (int i = 0; i < 9 && (g.stage == 0 || !g.messages.isEmpty()); i++)
            Emu.key(Canvas.KEY_NUM5);
        Unit lord = g.getUnitById((byte) 0);
        // Health, an added item, unit 5's tile, a map tile, the turn and the gold are changed so
        // the reload can prove each is restored.
        lord.currentHealth = 7;
        lord.addItem((byte) 62, (byte) 2);
        g.getUnitById((byte) 5).setTile(1, 4);
        g.tileMap[3][4] = 0; // the gate broken
        g.turn = 4;
        Unit.gold = 1234;
        system(1);
        assertEquals(TextHelper.getString(381), ((Menu) g.messages.elementAt(0)).text);
        String saved = army(g);

        // A new GameScreen and zero gold, so every checked value must come from the save.
        g = Emu.init(); // a new session
        Unit.gold = 0;
        // Down and fire pick Continue, the title's second entry.
        Emu.key(Canvas.KEY_NUM8);
        Emu.key(Canvas.KEY_NUM5);
        assertEquals(GameScreen.M_MAP, g.mode);
        assertEquals(1, g.stage);
        assertEquals(4, g.turn);
        assertEquals(1234, Unit.gold);
        assertEquals(0, g.tileMap[3][4]);
        assertEquals(saved, army(g));
        lord = g.getUnitById((byte) 0);
        assertEquals(lord.tileX + "," + lord.tileY, g.cursorX + "," + g.cursorY);
    }

    @Test
    public void continueWithoutSaveStaysOnTitle() throws Exception {
        noSave();
        GameScreen g = Emu.init();
        Emu.key(Canvas.KEY_NUM8);
        Emu.key(Canvas.KEY_NUM5);
        // With no save, Continue leaves the title open and shows message 380.
        assertEquals(GameScreen.M_TITLE, g.mode);
        assertEquals(TextHelper.getString(380), ((Menu) g.messages.elementAt(0)).text);
    }

    @Test
    public void musicSwitchGatesPlayMusic() throws Exception {
        Emu.newGame();
        assertEquals(Player.STARTED, player().getState());
        system(2);
        assertFalse(Rng.soundEnabled[1]);
        assertNull(player());
        // playMusic must not create a player while the switch is off.
        Rng.playMusic(3, 0);
        assertNull(player());
        system(2);
        assertEquals(Player.STARTED, player().getState());
        assertEquals(2, rng("currentTrack").getInt(null)); // the player phase's track
    }

    @Test
    public void pauseShowsNoticeAndStarResumes() throws Exception {
        GameScreen g = Emu.init();
        Emu.key(Canvas.KEY_NUM5);
        Emu.key(Canvas.KEY_NUM5);
        Emu.frames(1); // the chapter notice shows, for 1.5 s
        Menu notice = (Menu) g.messages.elementAt(0);
        rng("loading").setBoolean(null, false); // as Rng.run leaves it
        // hideNotify pauses the game and drops the music player.
        Emu.canvas.hideNotify();
        assertNull(player());
        // The paused frame must match, pixel for pixel, a black screen with message 16 in white,
        // anchored top and horizontal centre (17) at (88,100).
        Image shot = Image.createImage(176, 220), want = Image.createImage(176, 220);
        Emu.canvas.paint(shot.getGraphics());
        Graphics w = want.getGraphics();
        w.fillRect(0, 0, 176, 220);
        w.setColor(0xFFFFFF);
        w.drawString(TextHelper.getString(16), 88, 100, 17);
        int[] a = new int[38720], b = new int[38720];
        shot.getRGB(a, 0, 176, 0, 0, 176, 220);
        want.getRGB(b, 0, 176, 0, 0, 176, 220);
        assertArrayEquals(b, a); // the pause notice
        // Two seconds paused outlast the notice's 1.5 s, yet after star resumes it is still shown;
        // 25 frames of 65 ms, about 1.6 s, then end it.
        Thread.sleep(2000);
        Emu.key(Canvas.KEY_STAR);
        assertSame(notice, g.messages.elementAt(0));
        Emu.frames(25);
        assertFalse(g.messages.contains(notice));
        // a track started before the map track's resume delay ends is not replaced
        assertEquals(2, rng("pendingTrack").getInt(null));
        while (!g.messages.isEmpty())
            Emu.key(Canvas.KEY_NUM5);
        system(0); // End turn: the enemy phase's track
        assertEquals(3, rng("currentTrack").getInt(null));
        assertEquals(-1, rng("pendingTrack").getInt(null));
    }

    @Test
    public void errorInGameThreadShowsFormWhoseExitEndsTheMidlet() throws Exception {
        GameMIDlet.gameCanvas = null;
        Emu.start();
        // Up to 10 s for the real thread to reach the title.
        for (int i = 0; i < 100 && !(Emu.canvas.screen instanceof GameScreen
                && ((GameScreen) Emu.canvas.screen).mode == GameScreen.M_TITLE); i++)
            Thread.sleep(100);
        Rng.writeRecord("save", 0, new byte[] { 99 }); // a save of a stage that does not exist
        // Down and fire pick Continue through the game's own thread, which then loads the bad
        // save.
        Emu.canvas.keyPressed(Canvas.KEY_NUM8);
        Thread.sleep(300);
        Emu.canvas.keyPressed(Canvas.KEY_NUM5);
        for (int i = 0; i < 30 && !(Rng.display.getCurrent() instanceof Form); i++)
            Thread.sleep(100);
        Form f = (Form) Rng.display.getCurrent();
        assertTrue(((StringItem) f.get(0)).getText().startsWith("Game error: "));
        Command exit = null;
        // The soft button that carries a command gives the form's command; the last such button
        // wins.
        Vector buttons = DeviceFactory.getDevice().getSoftButtons();
        for (int i = 0; i < buttons.size(); i++)
            if (((SoftButton) buttons.elementAt(i)).getCommand() != null)
                exit = ((SoftButton) buttons.elementAt(i)).getCommand();
        assertEquals("Exit", exit.getLabel());
        // Running Exit through the display must end the MIDlet, leaving no context for it.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(exit, f);
        assertNull(MIDletBridge.getMIDletContext(GameMIDlet.instance));
        Emu.canvas.keyPressed(Canvas.KEY_STAR); // the form's hideNotify paused Rng: resume it
    }
}
