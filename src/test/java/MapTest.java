/*
 * Checks the title, help and map screens by keys and frames: a new game opens stage 1 with its
 * units, help fills in key labels and returns on back, and the cursor stops at the map edge.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emu.class)
public class MapTest {
    @Test
    public void newGameReachesStageOneWithItsUnits() throws Exception {
        GameScreen g = Emu.init();
        Emu.key(Canvas.KEY_NUM5);
        assertEquals(GameScreen.M_STORY, g.mode);
        assertEquals(TextHelper.getString(10).substring(0, 4), g.lines[0].substring(0, 4));
        Emu.key(Canvas.KEY_NUM5);
        assertEquals(GameScreen.M_MAP, g.mode);
        assertEquals(0, g.stage);
        Unit lord = g.getUnitAt(2, 7);
        assertEquals(0, lord.unitId);
        assertEquals(TextHelper.getString(174), lord.title);
        assertEquals(TextHelper.getString(206), lord.subtitle);
        Unit boss = g.getUnitAt(7, 1);
        assertEquals(80, boss.unitId);
        assertEquals(TextHelper.getString(186), boss.title);
        // The boss at (7,1) must have more maximum health than the bandit at (5,4).
        assertTrue(boss.maxHealth > g.getUnitAt(5, 4).maxHealth);
        assertEquals(10, g.units.size());
    }

    @Test
    public void helpShowsKeyNamesAndBackReturns() throws Exception {
        GameScreen g = Emu.init();
        // Two downs move to the title's third entry, which opens help.
        Emu.key(Canvas.KEY_NUM8);
        Emu.key(Canvas.KEY_NUM8);
        Emu.key(Canvas.KEY_NUM5);
        assertEquals(GameScreen.M_HELP, g.mode);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < g.lines.length; i++)
            text.append(g.lines[i]);
        assertTrue(text.toString().indexOf(Emu.canvas.getKeyLabel(16)) >= 0);
        assertTrue(text.toString().indexOf(Emu.canvas.getKeyLabel(1)) >= 0);
        // Every %K placeholder in the help text must have been replaced by a key label.
        assertEquals(-1, text.toString().indexOf("%K"));
        Emu.key(-7);
        assertEquals(GameScreen.M_TITLE, g.mode);
    }

    @Test
    public void cursorMovesAndStopsAtTheEdge() throws Exception {
        GameScreen g = Emu.newGame();
        // Twelve presses exceed the map's width, so the cursor must halt at column 9.
        for (int i = 0; i < 12; i++)
            Emu.key(Canvas.KEY_NUM6);
        assertEquals(9, g.cursorX);
        // Tiles are 24 pixels wide, so the view's left edge stops at the map's pixel width less
        // the view width.
        assertEquals(g.mapCols * 24 - g.viewWidth, g.viewX);
        for (int i = 0; i < 12; i++)
            Emu.key(Canvas.KEY_NUM2);
        assertEquals(0, g.cursorY);
        assertEquals(0, g.viewY);
    }
}
