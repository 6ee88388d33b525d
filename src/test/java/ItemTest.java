import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

// Stage 1: lord at (2,7) with a vulnerary second, cleric at (1,8) with staff 53, fighter at (3,8) with item 76.
@RunWith(Emu.class)
public class ItemTest {
    private static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8,
            LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6;

    // the unit under the cursor: select it, fire on its own tile for the action menu
    private static void actInPlace() throws Exception {
        Emu.key(FIRE);
        Emu.key(FIRE);
        Emu.frames(1);
    }

    private static String message(GameScreen g, int i) {
        return ((Menu) g.messages.elementAt(i)).text;
    }

    @Test
    public void healingItemRaisesHpAndSpendsAUseButNotAtFullHp() throws Exception {
        GameScreen g = Emu.newGame();
        Unit lord = g.getUnitAt(2, 7);
        byte[] vulnerary = (byte[]) lord.items.elementAt(1);
        assertEquals(60, vulnerary[0]);
        actInPlace();
        Emu.key(FIRE); // Items
        Emu.key(DOWN);
        Emu.key(FIRE); // the vulnerary
        Emu.key(FIRE); // Use, at full HP
        assertEquals(TextHelper.getString(53), message(g, 0));
        assertEquals(3, vulnerary[1]);
        assertEquals(0, lord.rest);
        Emu.key(FIRE); // the message goes; the item list stays
        lord.currentHealth = (byte) (lord.maxHealth - 15);
        Emu.key(DOWN);
        Emu.key(FIRE);
        Emu.key(FIRE); // Use
        assertEquals(2, vulnerary[1]);
        assertEquals(1, lord.rest);
        assertEquals(lord.maxHealth - 15, lord.currentHealth);
        Emu.frames(5);
        assertEquals(lord.maxHealth - 10, lord.currentHealth); // rises a point a frame
        Emu.frames(7);
        assertEquals(lord.maxHealth - 5, lord.currentHealth);
        assertNull(g.healTarget);
    }

    @Test
    public void staffHealsAnAllyInRangeAndNotOneOutOfRange() throws Exception {
        GameScreen g = Emu.newGame();
        Unit cleric = g.getUnitAt(1, 8), lord = g.getUnitAt(2, 7), fighter = g.getUnitAt(3, 8);
        byte[] staff = (byte[]) cleric.items.elementAt(0);
        lord.currentHealth = (byte) (lord.maxHealth - 2);
        fighter.currentHealth = 5;
        Emu.key(LEFT);
        Emu.key(DOWN);
        Emu.key(FIRE);
        Emu.key(UP);
        Emu.key(FIRE); // to (1,7): the lord beside, the fighter three tiles off
        Emu.frames(4);
        Emu.key(FIRE); // Heal
        Emu.key(RIGHT); // next target: there is none but the lord
        assertEquals(2, g.cursorX);
        assertEquals(7, g.cursorY);
        Emu.key(FIRE);
        Emu.frames(4);
        assertEquals(lord.maxHealth, lord.currentHealth); // 17 points, held to the maximum
        assertNull(g.healTarget);
        assertEquals(5, fighter.currentHealth);
        assertEquals(29, staff[1]);
        // experienceFor, and the one point that every use of a weapon counts
        assertEquals(cleric.experienceFor(lord, false, true, false) + 1, cleric.experience);
        assertEquals(1, cleric.rest);
    }

    @Test
    public void classChangeRaisesKindAndStatsWithinCaps() throws Exception {
        GameScreen g = Emu.newGame();
        Unit fighter = g.getUnitAt(3, 8), cleric = g.getUnitAt(1, 8);
        fighter.attack = 29;
        int skill = fighter.skill, hp = fighter.maxHealth;
        byte[] gains = Unit.promotionGains(9);
        Emu.key(RIGHT);
        Emu.key(DOWN);
        actInPlace();
        Emu.key(DOWN);
        Emu.key(FIRE); // Class change
        assertEquals(9, fighter.kind);
        assertEquals(TextHelper.getString(206 + 9), fighter.subtitle);
        assertEquals(30, fighter.attack);
        assertEquals(skill + gains[1], fighter.skill);
        assertEquals(hp + gains[6], fighter.maxHealth);
        assertEquals(fighter.maxHealth, fighter.currentHealth);
        assertFalse(Unit.hasItem(fighter, (byte) 76));
        assertEquals(fighter.title + " " + fighter.subtitle, message(g, 0));
        assertEquals(TextHelper.getString(96), message(g, 1));
        Emu.key(FIRE);
        Emu.key(FIRE);
        // a cleric's new class takes staves too: it keeps its staff in hand
        cleric.rank = 9;
        cleric.addItem((byte) 76, (byte) -1);
        Emu.key(LEFT);
        Emu.key(LEFT);
        actInPlace();
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertEquals(5, cleric.kind);
        assertEquals(53, cleric.activeSkill);
    }
}
