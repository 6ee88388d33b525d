/*
 * Plays stage 1 of a fresh game with real keys and frames, checking movement, combat, experience
 * and reach; attack leaves each battle's blows in the static combatLog, which dealt sums per side.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emu.class)
public class BattleTest {
    // the cursor to (x, y), one key a frame
    static void cursorTo(GameScreen g, int x, int y) throws Exception {
        // X is settled before Y; each key must move the cursor a tile, or a target off the map
        // would loop forever.
        while (g.cursorX != x)
            Emu.key(g.cursorX < x ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
        while (g.cursorY != y)
            Emu.key(g.cursorY < y ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
    }

    // u attacks the first target offered, from where it stands; returns when the map is back
    static void attack(GameScreen g, Unit u) throws Exception {
        cursorTo(g, u.tileX, u.tileY);
        // The first fire selects the unit; the second keeps it on its own tile, opening the action
        // list.
        Emu.key(Canvas.KEY_NUM5);
        Emu.key(Canvas.KEY_NUM5);
        Emu.frames(2);
        // Fire on the first entry enters target choice, still on the map; the next fire on the
        // offered target starts the battle.
        Emu.key(Canvas.KEY_NUM5);
        assertEquals(GameScreen.M_MAP, g.mode);
        Emu.key(Canvas.KEY_NUM5);
        assertEquals(GameScreen.M_BATTLE, g.mode);
        for (int i = 0; i < 600 && g.mode == GameScreen.M_BATTLE; i++)
            Emu.frames(1);
        assertEquals(GameScreen.M_MAP, g.mode);
    }

    /**
     * Byte 0 of each logged blow is the side that struck and byte 5 its damage, as these tests
     * read them.
     */
    static int dealt(int side) {
        int sum = 0;
        for (int i = 0; i < GameScreen.combatLog.size(); i++) {
            byte[] blow = (byte[]) GameScreen.combatLog.elementAt(i);
            if (blow[0] == side)
                sum += blow[5];
        }
        return sum;
    }

    @Test
    public void unitMovesInReachAndNotBeyond() throws Exception {
        GameScreen g = Emu.newGame();
        Unit lord = g.getUnitById((byte) 0);
        cursorTo(g, 2, 7);
        Emu.key(Canvas.KEY_NUM5);
        cursorTo(g, 2, 2);
        // reachGrid is indexed [y][x] and 0 is out of reach, so firing there leaves the lord on
        // row 7.
        assertEquals(0, g.reachGrid[2][2]);
        Emu.key(Canvas.KEY_NUM5);
        Emu.frames(3);
        assertEquals(7, lord.tileY);
        cursorTo(g, 3, 5);
        assertTrue(g.reachGrid[5][3] > 0);
        Emu.key(Canvas.KEY_NUM5);
        Emu.frames(10);
        assertEquals(3, lord.tileX);
        assertEquals(5, lord.tileY);
        assertEquals(GameScreen.M_MAP, g.mode);
        assertNotNull(g.listText);
        Emu.key(-7);
        assertEquals(2, lord.tileX);
        assertEquals(7, lord.tileY);
    }

    @Test
    public void attackDealsTheLoggedDamageAndTheDefeatedLeave() throws Exception {
        GameScreen g = Emu.newGame();
        Unit lord = g.getUnitById((byte) 0), bandit = g.getUnitAt(5, 4);
        lord.setTile(5, 5);
        ((byte[]) lord.items.elementAt(0))[0] = 9; // a melee sword: its fighter shows upgraded limbs
        lord.activeSkill = 9;
        int hp = bandit.currentHealth;
        attack(g, lord);
        // Health may fall below zero, so it is clamped first; only side 0's blows are summed, so
        // counterblows on the lord do not count.
        assertEquals(hp - dealt(0), bandit.currentHealth < 0 ? 0 : bandit.currentHealth);
        Field limbs = Fighter.class.getDeclaredField("limbIdTable");
        limbs.setAccessible(true);
        assertArrayEquals(new byte[] { 1, 1, 1, 0x11, 1, 0xF }, ((byte[][]) limbs.get(null))[0]);
        assertEquals(1, lord.rest);
        Unit other = g.getUnitAt(8, 4);
        other.currentHealth = 1;
        Unit hero = g.getUnitById((byte) 4);
        hero.setTile(8, 5);
        hero.skill = 30;
        attack(g, hero);
        assertFalse(g.units.contains(other));
        assertNull(g.getUnitAt(8, 4));
    }

    @Test
    public void enoughExperienceRaisesTheRankWithinTheCaps() throws Exception {
        GameScreen g = Emu.newGame();
        Unit lord = g.getUnitById((byte) 0), bandit = g.getUnitAt(5, 4);
        lord.setTile(5, 5);
        lord.skill = 30;
        lord.attack = 30;
        lord.maxHealth = 60;
        // Experience 99 and a 1-HP bandit make one winning fight cross 100, and the rank must rise
        // by exactly one.
        lord.experience = 99;
        bandit.currentHealth = 1;
        lord.addItem((byte) 85, (byte) 1); // raises the growth of this level-up only
        // A copy of the growth row, to prove the item's boost is not written back into the shared
        // table.
        byte[] growth = (byte[]) Unit.growthTable[0].clone();
        int rank = lord.rank;
        attack(g, lord);
        assertArrayEquals(growth, Unit.growthTable[0]);
        assertEquals(rank + 1, lord.rank);
        assertTrue(lord.experience < 100);
        // Attack 30 and maximum health 60 were set at the caps, so growth must leave them
        // unchanged.
        assertEquals(30, lord.attack);
        assertEquals(60, lord.maxHealth);
        assertTrue(lord.skill <= 30);
    }

    @Test
    public void reachStopsAtEnemiesAndBlockedTerrain() throws Exception {
        GameScreen g = Emu.newGame();
        Unit lord = g.getUnitById((byte) 0);
        lord.setTile(5, 5);
        lord.move = 3;
        GameScreen.clear(g.reachGrid);
        lord.fillReach(g.reachGrid);
        // Move 3 from (5,5): the bandit's tile, the tile behind it and (4,3) stay 0, while (7,5)
        // is reached.
        assertEquals(0, g.reachGrid[4][5]);
        assertEquals(0, g.reachGrid[3][5]);
        assertEquals(0, g.reachGrid[3][4]);
        assertTrue(g.reachGrid[5][7] > 0);
    }

    @Test
    public void aMissDealsNothingAndOnlyAUnitInRangeCountersAttack() throws Exception {
        GameScreen g = Emu.newGame();
        Unit lord = g.getUnitById((byte) 0), archer = g.getUnitAt(6, 2);
        lord.setTile(6, 3);
        // Skill 0 against luck 100 makes every blow miss; all logged blows come from side 0, so
        // the archer never strikes back.
        lord.skill = 0;
        archer.luck = 100;
        int hp = archer.currentHealth;
        attack(g, lord);
        assertEquals(hp, archer.currentHealth);
        for (int i = 0; i < GameScreen.combatLog.size(); i++) {
            byte[] blow = (byte[]) GameScreen.combatLog.elementAt(i);
            assertEquals(0, blow[0]);
            assertEquals(1, blow[1]);
            assertEquals(0, blow[5]);
        }
    }
}
