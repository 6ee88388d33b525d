/*
 * Checks shop, arena, summon and copy actions by putting a unit on a tile, opening its action list
 * and picking entries by their codes in listCodes. actOn waits until step reaches 3, the open
 * list; choose steps down until menuIndex lands on the asked code.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emu.class)
public class ShopTest {
    private static void cursorTo(GameScreen g, int x, int y) throws Exception {
        while (g.cursorX != x)
            Emu.key(g.cursorX < x ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
        while (g.cursorY != y)
            Emu.key(g.cursorY < y ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
    }

    private static boolean offers(GameScreen g, int code) {
        for (int i = 0; i < g.listCodes.length; i++)
            if (g.listCodes[i] == code)
                return true;
        return false;
    }

    private static void choose(GameScreen g, int code) throws Exception {
        assertTrue(offers(g, code));
        // Only downs are sent, so the code must lie below the current entry or the list must wrap
        // round.
        while (g.listCodes[g.menuIndex] != code)
            Emu.key(Canvas.KEY_NUM8);
        Emu.key(Canvas.KEY_NUM5);
    }

    // selects the unit and keeps it where it stands: the action list opens
    private static void actOn(GameScreen g, Unit u, int x, int y) throws Exception {
        u.setTile(x, y);
        cursorTo(g, x, y);
        Emu.key(Canvas.KEY_NUM5);
        Emu.key(Canvas.KEY_NUM5);
        for (int n = 0; n < 20 && g.step != 3; n++) // the list is open
            Emu.frames(1);
    }

    @Test
    public void buyingTakesThePriceAndTooLittleGoldIsRefused() throws Exception {
        GameScreen g = Emu.newGame();
        Unit lord = g.getUnitById((byte) 0);
        actOn(g, lord, 7, 8);
        // Code 368 opens the shop at (7,8); its first item is bought, priced by stat 7 and stocked
        // with stat 6 uses, from a new game's 5000 gold.
        choose(g, 368);
        byte id = (byte) g.listCodes[0];
        int items = lord.items.size(), price = Unit.getStatValue((byte) 7, id);
        Emu.key(Canvas.KEY_NUM5);
        assertEquals(5000 - price, Unit.gold);
        assertEquals(items + 1, lord.items.size());
        byte[] bought = (byte[]) lord.items.lastElement();
        assertEquals(id, bought[0]);
        assertEquals(Unit.getStatValue((byte) 6, id), bought[1]);
        // One gold short of the price: the purchase is refused, gold and items stay, and message
        // 382 shows.
        Unit.gold = price - 1;
        Emu.key(Canvas.KEY_NUM5);
        assertEquals(price - 1, Unit.gold);
        assertEquals(items + 1, lord.items.size());
        assertEquals(TextHelper.getString(382), ((Menu) g.messages.elementAt(0)).text);
    }

    @Test
    public void anArenaWinPaysAndOnlyAFighterIsOffered() throws Exception {
        GameScreen g = Emu.newGame();
        Unit summoner = g.getUnitById((byte) 3);
        actOn(g, summoner, 1, 9);
        // Unit 3 on the same tile is not offered code 369, the arena; -7 closes its list.
        assertFalse(offers(g, 369));
        Emu.key(-7);
        // Moved off (1,9) so the lord can stand there.
        summoner.setTile(0, 7);
        Unit lord = g.getUnitById((byte) 0);
        // Stats at 30 and health 60 let the lord win the arena bout.
        lord.attack = lord.skill = lord.speed = lord.defense = lord.luck = 30;
        lord.maxHealth = lord.currentHealth = 60;
        actOn(g, lord, 1, 9);
        choose(g, 369);
        assertEquals(GameScreen.M_BATTLE, g.mode);
        for (int n = 0; n < 400 && g.mode != GameScreen.M_MAP; n++)
            Emu.frames(1);
        assertEquals(GameScreen.M_MAP, g.mode);
        // The win pays arenaPrize on top of 5000, counts one spawn and uses the lord's action.
        assertEquals(5000 + Unit.arenaPrize, Unit.gold);
        assertEquals(1, g.spawnCount);
        assertEquals(1, lord.rest);
    }

    @Test
    public void aSummonAddsACreatureBesideTheSummonerOnTeamOne() throws Exception {
        GameScreen g = Emu.newGame();
        Unit summoner = g.getUnitById((byte) 3);
        int before = g.units.size(), uses = ((byte[]) summoner.items.elementAt(0))[1];
        actOn(g, summoner, 0, 7);
        choose(g, 370);
        Emu.frames(4);
        assertEquals(before + 1, g.units.size());
        Unit c = (Unit) g.units.lastElement();
        assertEquals(1, c.team);
        // x is never negative, so x + |y - 7| = 1 means a tile one step from (0,7): (1,7), (0,6)
        // or (0,8).
        assertEquals(1, c.tileX + Math.abs(c.tileY - 7));
        assertEquals(1, summoner.rest);
        assertEquals(uses - 1, ((byte[]) summoner.items.elementAt(0))[1]);
    }

    @Test
    public void theCopyAppearsWithTheCopiedStatsOnTeamTwo() throws Exception {
        GameScreen g = Emu.newGame();
        for (int i = g.units.size() - 1; i >= 0; i--)
            if (((Unit) g.units.elementAt(i)).team == 2)
                ((Unit) g.units.elementAt(i)).removeFromWorld();
        actOn(g, g.getUnitById((byte) 0), 2, 7);
        choose(g, 361); // wait: no enemy is left, stage 2 follows
        for (int n = 0; n < 200 && g.stage != 1; n++)
            Emu.frames(1);
        while (!g.messages.isEmpty())
            Emu.key(Canvas.KEY_NUM5);
        // Stage 2's unit at (3,1) carries skill 50, the copy.
        Unit copier = g.getUnitAt(3, 1);
        assertEquals(50, copier.activeSkill);
        for (int i = g.units.size() - 1; i >= 0; i--) {
            Unit u = (Unit) g.units.elementAt(i);
            if (u.team == 2 && u != copier)
                u.removeFromWorld();
        }
        // Unit 4 is placed at (1,1), two tiles from the copier.
        Unit model = g.getUnitById((byte) 4);
        model.setTile(1, 1);
        Emu.key(-6);
        choose(g, 371); // end the turn
        Unit c = null;
        // Up to 100 enemy-phase frames until a unit with id 105 appears, the copy.
        for (int n = 0; n < 100 && c == null; n++) {
            Emu.frames(1);
            c = g.getUnitById((byte) 105);
        }
        assertEquals(2, c.team);
        // It lacks flag 1 and matches the model's kind and every listed stat.
        assertFalse(c.hasFlag((byte) 1));
        assertEquals(model.kind, c.kind);
        byte[] a = { model.attack, model.skill, model.speed, model.defense, model.magic, model.luck,
                model.maxHealth, model.move, model.rank };
        byte[] b = { c.attack, c.skill, c.speed, c.defense, c.magic, c.luck, c.maxHealth, c.move, c.rank };
        assertArrayEquals(a, b);
    }
}
