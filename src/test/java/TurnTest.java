/*
 * Checks turn flow with only the lord and one bandit on stage 1: the enemy phase, winning and
 * losing. endTurn picks the system menu's first line and runs up to 1500 frames, about 98 s, until
 * the player's map phase or the title.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emu.class)
public class TurnTest {
    // all but the lord and the bandit at (5, 4) leave
    static Unit onlyBandit(GameScreen g) {
        Unit bandit = g.getUnitAt(5, 4);
        for (int i = g.units.size() - 1; i >= 0; i--) {
            Unit u = (Unit) g.units.elementAt(i);
            if (u.unitId != 0 && u != bandit)
                u.removeFromWorld();
        }
        return bandit;
    }

    // the system menu's first entry ends the turn; frames until the player's phase or the title
    static void endTurn(GameScreen g) throws Exception {
        Emu.key(-6);
        Emu.key(Canvas.KEY_NUM5);
        for (int i = 0; i < 1500 && g.mode != GameScreen.M_TITLE && (g.phase != 0 || g.mode != GameScreen.M_MAP); i++)
            Emu.frames(1);
    }

    @Test
    public void enemyPhaseMovesAndAttacksThenANewTurn() throws Exception {
        GameScreen g = Emu.newGame();
        Unit bandit = onlyBandit(g), lord = g.getUnitById((byte) 0);
        // The lord stands three tiles below the bandit at (5,4), which must walk beside it and
        // attack.
        lord.setTile(5, 7);
        lord.currentHealth = lord.maxHealth = 60;
        bandit.currentHealth = bandit.maxHealth = 60;
        endTurn(g);
        assertEquals(1, Math.abs(bandit.tileX - lord.tileX) + Math.abs(bandit.tileY - lord.tileY));
        assertSame(bandit, g.fightA);
        assertSame(lord, g.fightB);
        assertEquals(2, g.turn);
        // A new turn clears rest for both sides.
        assertEquals(0, lord.rest);
        assertEquals(0, bandit.rest);
    }

    @Test
    public void winningStartsTheNextStageWithTheSameHeroes() throws Exception {
        GameScreen g = Emu.newGame();
        Unit bandit = onlyBandit(g), lord = g.getUnitById((byte) 0);
        // Skill 30 against 1 HP ends the stage at once; rank 5 and item 61 must carry over.
        lord.setTile(5, 5);
        lord.skill = 30;
        lord.rank = 5;
        lord.addItem((byte) 61, (byte) 2);
        bandit.currentHealth = 1;
        BattleTest.attack(g, lord);
        // Up to 200 fires pass the victory and stage 2's messages.
        for (int i = 0; i < 200 && g.stage == 0; i++)
            Emu.key(Canvas.KEY_NUM5);
        assertEquals(1, g.stage);
        Unit carried = g.getUnitById((byte) 0);
        assertEquals(5, carried.rank);
        assertTrue(Unit.hasItem(carried, (byte) 61));
        // The carried lord starts at full health; unit 1 stays behind while unit 5 joins, on turn
        // 1.
        assertEquals(carried.maxHealth, carried.currentHealth);
        assertNull(g.getUnitById((byte) 1));
        assertNotNull(g.getUnitById((byte) 5));
        assertEquals(1, g.turn);
    }

    @Test
    public void losingTheLordReturnsToTheTitle() throws Exception {
        GameScreen g = Emu.newGame();
        Unit bandit = onlyBandit(g), lord = g.getUnitById((byte) 0);
        // One HP, speed 0 and luck 0 beside a skill-30 bandit make the lord fall in the enemy
        // phase.
        lord.setTile(5, 6);
        lord.currentHealth = 1;
        lord.speed = 0;
        lord.luck = 0;
        bandit.skill = 30;
        endTurn(g);
        for (int i = 0; i < 100 && g.mode != GameScreen.M_TITLE; i++)
            Emu.key(Canvas.KEY_NUM5);
        assertEquals(GameScreen.M_TITLE, g.mode);
    }
}
