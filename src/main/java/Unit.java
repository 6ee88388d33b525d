/*
 * Models one map piece as an animated Actor and gathers the rules that act on it: inventory,
 * status bits, movement, range, combat forecasts, stat generation and growth. Nearly every method
 * reads the shared static GameScreen in game for the unit list, board, map size, terrain and
 * clock, plus static tables indexed by item ID or by row that this class only reads. New units
 * come from createUnit; spawnUnit, spawnEnemy and cloneUnit then roll stats through applyStats and
 * growStats and end with finishSetup, which refills health, sets names and class bits and equips
 * an item. For shortest-path moves, findPath backtracks game.reachGrid, which must hold
 * remaining-move values of the kind floodFill writes, and update then walks the chosen path a few
 * pixels per frame. The forecasts build on one another: damageOf, hitRate, critRate and avoidOf
 * feed attackValue and totalValue, which in turn set experience gains and the arena prize.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 单位实体类：代表游戏地图上的一个单位，继承自 Actor（显示对象）。
// 一个单位持有所属团队、类型、位置、战斗属性与背包（items）等全部信息，
// 同时负责自身的移动动画、寻路、范围计算、战斗预测、升级成长计算。
public final class Unit extends Actor
{
    public static byte phaseKind;

    // 作为成长参照的单位，见 growStat() 与 experienceScore()。
    public static Unit selectedUnit;

    // 等级阈值：等级低于第 i 档时职业取该兵种的第 i 阶，见 pickClass()。
    private static byte[] rankLimits = { 9, 100, 100, 100 };

    // 各属性的上限（attack/skill/speed/defense/magic/luck/maxHealth/move）。
    public static final byte[] statCaps = { 30, 30, 30, 30, 30, 30, 60, 10 };

    // 物品/技能属性表：statTable[ID - 1][属性索引]。
    public static byte[][] statTable;

    // 物品价格表，按 ID - 1 索引。
    public static short[] priceTable;

    // 游戏屏幕引用。
    public static GameScreen game;

    // 上次推进动画帧的时刻。
    public long lastTickTime;

    public static byte moveSpeed = 12;

    // 移动计步器，决定何时生成脚下尘土。
    private int stepCounter;

    // 移动时每帧平移的像素数。
    public static byte stepSize = 12;

    // 闪烁时的左右摆动方向。
    private boolean blinkFlag;

    // 是否处于闪烁模式。
    private boolean flashActive;

    // 剩余闪烁帧数。
    private byte flashTicks;

    public int tag;

    // 全局记录队列（每条为 byte[]），最多 40 条。
    public static Vector army = new Vector();

    // 金钱。
    public static int gold = 5000;

    /**
     * Read only by promotionGains, which picks a row from a tier-based formula and returns the row
     * array itself rather than a copy.
     */
    public static byte[][] promotionTable;
    /**
     * Per-stat growth values. applyStats reads row 10 + category, growthOf reads row state (below
     * 10) or plr + 10, and randomizeBytes treats each entry as a percentage.
     */
    public static byte[][] growthTable;
    /**
     * Base stat rows indexed by stat 0..7; applyStats uses row 10 + kind.
     */
    public static byte[][] baseTable;

    // 背包，最多 6 个条目：[物品ID, 数量]。
    public Vector items = new Vector();

    /**
     * Display name and class name, both filled from TextHelper strings by updateName and
     * updateTitle.
     */
    public String title;
    public String subtitle;

    // 单位编号（槽位）。
    public byte unitId;

    // 在 GameScreen.board 中的索引。
    public byte boardIndex;

    /**
     * Stays -1 unless updateSymbol finds a matching rule for unitId or kind.
     */
    public byte symbol = -1;

    // 状态标志位图，位号从 1 开始。
    public byte statusFlags;

    // 所属队伍。
    public byte team;

    // 所在的格坐标。
    public byte tileX;
    public byte tileY;

    /**
     * Item ID of the equipped weapon or skill; 0 means none. getStat, damageOf, hitRate, avoidOf
     * and the value scores all read their weapon numbers from it.
     */
    public byte activeSkill;
    /**
     * Extra item that finishSetup puts into the inventory; cloneUnit copies it separately so that
     * it is not added twice.
     */
    public byte specialSkill;
    /**
     * Bitmap built by classFlagsOf and tested against itemCategory bits in hasSkill.
     */
    public byte classFlags;
    public byte attack;
    public byte skill;
    public byte speed;
    public byte defense;
    public byte magic;
    public byte maxHealth;
    public byte move;
    public byte luck;
    public byte currentHealth;

    // 兵种类别（kind / 4）。
    public byte category;

    // 兵种代码。
    public byte kind;

    // 等级。
    public byte rank;

    public byte cost;

    /**
     * Capped at 800 by growStats; experienceScore uses a tenth of it, so at most 80 comes from
     * this field.
     */
    public short experience;

    // 由状态标志得到的增益值，见 updateFlagBonuses()。
    public byte bonusA;
    /**
     * Set to 5 only while status flag 6 is on; growStat adds it to the magic increase, while
     * bonusA does the same for attack.
     */
    public byte bonusB;

    public byte rest;

    public static boolean mapReady;

    /**
     * Reset by spawnEnemy to 2350 plus the totalValue of the unit it spawned.
     */
    public static int arenaPrize = 2350;

    /**
     * Set by spawnEnemy together with lastTarget and cleared by resetGlobals.
     */
    public static Unit lastSpawned;

    public static Unit lastTarget;

    /**
     * Every kind here divides by 4 into category 7, 8 or 9, the three categories isMonster
     * accepts, so spawnUnit only produces monsters.
     */
    private static byte[] spawnKinds = { 28, 28, 28, 29, 32, 32, 32, 33, 36, 36, 36, 37 };

    /**
     * Once true, spawnEnemy stops rolling for a special item; nothing in this class sets it back
     * to false.
     */
    public static boolean spawnedThisRound;

    /**
     * Kinds 8, 12, 16 and 20 are tier 0 of categories 2 to 5; pickClass may raise the tier, and
     * the chosen index also fixes the slot 101..104.
     */
    private static byte[] arenaKinds = { 8, 12, 16, 20 };

    // 玩家单位各属性的最大值，[9] 为平均等级，用于敌方成长的参照。
    public static byte[] avgStats;

    // 当前移动路径，每个节点为 short[]{x, y}。
    private Vector path;

    // 移动目标格。
    public byte pathX;
    public byte pathY;

    /**
     * Index of the next path node to reach. Node 0 is always the start tile, which is why moveTo
     * sets it to 1.
     */
    private short pathIndex;

    // 移动状态：0=静止，1=移动中，2=选中，4=临时占位单位。
    public byte moveState;

    public static boolean extraFlag;

    /**
     * Lists of item IDs offered by shopList; classIndex picks the row, and row 0 is taken when
     * shopList is called with level true.
     */
    private static byte[][] unitClassTable = { { 6, 7, 12, 28, 46, 55, 56, 57, 59, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76 },
            { 1, 2, 3, 11, 53, 54, 60 }, { 31, 32, 34, 35, 36, 61 }, { 40, 41, 44, 60, 61 }, { 13, 14, 15, 17, 20 },
            { 42, 43, 44, 62, 48 }, { 21, 23, 24, 25, 27 }, { 22, 25, 26, 65, 62 }, { 13, 15, 16, 19, 60 },
            { 53, 54, 47, 61, 62 }, { 41, 43, 49, 67 }, { 45, 50, 51, 66 }, { 5, 10, 11, 65 }, { 53, 54, 59, 50, 65 } };

    /**
     * Maps kinds 0..19 to a row of unitClassTable; kinds 13..19 share row 1, and any kind beyond
     * 19 would fall outside the array.
     */
    private static byte[] classIndex = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 1, 1, 1, 1, 1, 1, 1 };

    /**
     * Takes its animation frames from game.framesFor with the team and kind / 4, and starts at
     * 24-pixel tile coordinates. Only registered units are added to game.units, so unregistered
     * ones are invisible to getUnitAt and the unit scans.
     */
    private Unit(byte kind, byte team, int x, int y, boolean register)
    {
        super(Unit.game.framesFor(team, categoryOf(kind)));
        this.blinkFlag = true;
        this.kind = kind;
        this.team = team;
        this.tileX = (byte) x;
        this.tileY = (byte) y;
        this.setPosition(this.tileX * 24, this.tileY * 24);
        if (register)
            Unit.game.units.addElement(this);
    }

    public static Unit create(byte kind, byte team, int x, int y)
    {
        return Unit.createUnit(kind, team, x, y, true);
    }

    // 创建单位；登记的玩家单位同时放入 board。
    public static Unit createUnit(byte kind, byte team, int x, int y, boolean register)
    {
        Unit unit = new Unit(kind, team, x, y, register);
        // Only registered team 0 units get a board slot. The slot is the current team count, and
        // the count stops growing at 127 so that it still fits the byte boardIndex.
        if (register && team == 0)
        {
            unit.boardIndex = Unit.game.teamSizes[team];
            Unit.game.board[team][unit.boardIndex] = unit;
            if (Unit.game.teamSizes[team] < 127)
                Unit.game.teamSizes[team]++;
        }
        return unit;
    }

    // 每帧调用：处理闪烁、沿路径移动与动画帧。
    public final void update()
    {
        // Units with status flag 1, such as clones from cloneUnit, neither animate nor move.
        if (hasFlag((byte) 1))
            return;
        if (flashActive)
        {
            // Each frame uses up one flash tick; blinkFlag flips every frame, and draw turns it
            // into a 2-pixel left or right shake.
            flashTicks--;
            if (flashTicks <= 0)
                flashActive = false;
            else
                blinkFlag = !blinkFlag;
        }
        if (moveState == 1)
        {
            // Once every node has been passed, the tile is recomputed from the pixel position by
            // integer division by 24 and the path is dropped.
            if (pathIndex >= path.size())
            {
                moveState = 0;
                tileX = (byte) (pixelX / 24);
                tileY = (byte) (pixelY / 24);
                path = null;
                pathIndex = 0;
            } else
            {
                short[] node = (short[]) path.elementAt(pathIndex);
                int destX = node[0] * 24;
                int destY = node[1] * 24;
                Actor dust = null;
                stepCounter++;
                // With stepSize 12 the threshold is 24 / 12 / 2 = 1, so a dust effect is spawned
                // on every moving frame.
                if (stepCounter >= 24 / stepSize / 2)
                {
                    // The effect's last argument is a multiple of 50 taken from Rng.randomRange(1,
                    // 4).
                    dust = Unit.game.spawnEffect(Unit.game.burstFx, pixelX, pixelY, 0, 0, 1, Rng.randomRange(1, 4) * 50);
                    stepCounter = 0;
                }
                // Only one axis moves per frame and x is tried first; the dust is placed behind
                // the unit on the side it is leaving.
                if (destX < pixelX)
                {
                    pixelX -= stepSize;
                    if (dust != null)
                        dust.setPosition(pixelX + width, pixelY + height - dust.height);
                } else
                if (destX > pixelX)
                {
                    pixelX += stepSize;
                    if (dust != null)
                        dust.setPosition(pixelX - dust.width, pixelY + height - dust.height);
                } else
                if (destY < pixelY)
                {
                    pixelY -= stepSize;
                    if (dust != null)
                        dust.setPosition(pixelX + (width - dust.width) / 2, pixelY + height);
                } else
                if (destY > pixelY)
                {
                    pixelY += stepSize;
                    if (dust != null)
                        dust.setPosition(pixelX + (width - dust.width) / 2, pixelY - dust.height);
                }
                // A node counts as reached only on exact pixel equality, so stepSize must divide
                // 24; with 12, each tile takes two frames.
                if (pixelX == destX && pixelY == destY)
                {
                    tileX = (byte) node[0];
                    tileY = (byte) node[1];
                    pathIndex++;
                }
            }
            super.setPosition(pixelX, pixelY);
            // Moving and idle units step their animation every 300 ms of game.clock; a selected
            // unit (state 2) is not animated here.
            if (Unit.game.clock - lastTickTime >= 300L)
            {
                nextFrame();
                lastTickTime = Unit.game.clock;
            }
        } else
        if (moveState == 0 && Unit.game.clock - lastTickTime >= 300L)
        {
            nextFrame();
            lastTickTime = Unit.game.clock;
        }
    }

    // 直接放到指定格。
    public final void setTile(int x, int y)
    {
        // Writes the pixel fields directly and does not call setPosition as update does.
        tileX = (byte) x;
        tileY = (byte) y;
        pixelX = (short) (x * 24);
        pixelY = (short) (y * 24);
    }

    // 从世界与 board 中移除此单位。
    public final void removeFromWorld()
    {
        // Clears every board slot that holds this unit, but teamSizes is left unchanged, so later
        // units keep taking fresh indices.
        Unit.game.units.removeElement(this);
        if (team == 0 && Unit.game.board != null && Unit.game.board[team] != null)
        {
            for (int i = 0; i < Unit.game.board[team].length; i++)
                if (Unit.game.board[team][i] == this)
                    Unit.game.board[team][i] = null;
        }
    }

    // 判断能否从 (tx, ty) 攻击目标。
    public final boolean canAttackTarget(byte weapon, Unit target, int tx, int ty, boolean force)
    {
        // force skips all checks. Otherwise the target must be on another game.sides entry,
        // neither side may use a summon (46) or copy skill (49..51), and the Manhattan distance
        // from this unit's tile to (tx, ty) must lie between stats 3 and 4 of activeSkill; with a
        // range of 1..2, distance 2 passes and 3 fails.
        if (force)
            return true;
        if (Unit.game.sides[target.team] == Unit.game.sides[team])
            return false;
        if (isSummon(weapon) || isSummon(target.activeSkill))
            return false;
        if (isCopySkill(weapon) || isCopySkill(target.activeSkill))
            return false;
        int r1 = getStat((byte) 3);
        int r2 = getStat((byte) 4);
        int dist = Math.abs(tileX - tx) + Math.abs(tileY - ty);
        if (dist >= r1 && dist <= r2)
            return true;
        return false;
    }

    // 在网格上标记攻击范围；r1/r2 为 -1 时取自身射程。
    public final void markRange(byte[][] tileMap, int x, int y, int r1, int r2, boolean fillSquare)
    {
        // Stats 3 and 4 give the minimum and maximum range. The scan box is the maximum range
        // clamped to the map, and tileMap is indexed [row][column].
        int myr1 = getStat((byte) 3);
        int myr2 = getStat((byte) 4);
        if (r1 != -1)
            myr1 = r1;
        if (r2 != -1)
            myr2 = r2;
        int startX = x - myr2;
        if (startX < 0)
            startX = 0;
        int startY = y - myr2;
        if (startY < 0)
            startY = 0;
        int endX = x + myr2;
        if (endX >= Unit.game.mapCols)
            endX = Unit.game.mapCols - 1;
        int endY = y + myr2;
        if (endY >= Unit.game.mapRows)
            endY = Unit.game.mapRows - 1;
        for (int i = startX; i <= endX; i++)
            for (int j = startY; j <= endY; j++)
            {
                // In square mode every tile of the box is marked; otherwise only tiles whose
                // Manhattan distance lies in [min, max]. Only cells at 0 or below are overwritten
                // with 127, so positive values already in the grid survive.
                if (fillSquare)
                {
                    if (tileMap[j][i] <= 0)
                        tileMap[j][i] = 127;
                } else
                {
                    int dist = Math.abs(i - x) + Math.abs(j - y);
                    if (dist >= myr1 && dist <= myr2 && tileMap[j][i] <= 0)
                        tileMap[j][i] = 127;
                }
            }
    }

    // 开始闪烁指定帧数。
    public final void startFlash(int duration)
    {
        flashActive = true;
        // Cast to byte, so a duration above 127 wraps to a negative value and the first update
        // ends the flash.
        flashTicks = (byte) duration;
    }

    public final void select()
    {
        // State 2 makes draw use selectedFrames and stops the idle animation in update.
        moveState = 2;
        Unit.game.currentUnit = this;
    }

    // 回满血并清除状态。
    public static void resetTurn(Unit unit)
    {
        unit.currentHealth = unit.maxHealth;
        unit.statusFlags = 0;
        unit.moveState = 0;
    }

    public final boolean hasFlag(byte flag)
    {
        // Flags are numbered from 1, so flag n tests bit n - 1; flag 4 tests value 8.
        if ((statusFlags & 1 << (flag - 1)) != 0)
            return true;
        return false;
    }

    public final void setFlag(byte status)
    {
        statusFlags |= 1 << (status - 1);
        // Bonuses are recomputed after each change so that bonusA and bonusB always follow
        // statusFlags.
        updateFlagBonuses();
    }

    public final void clearFlag(byte status)
    {
        statusFlags &= ~(1 << (status - 1));
        updateFlagBonuses();
    }

    private final void updateFlagBonuses()
    {
        bonusA = 0;
        bonusB = 0;
        // Flag 4 gives +5 to the attack increase and flag 6 gives +5 to the magic increase, both
        // through growStat.
        if (hasFlag((byte) 4))
            bonusA += 5;
        if (hasFlag((byte) 6))
            bonusB += 5;
    }

    public final int getStat(byte stat)
    {
        // Every stat is read from the equipped item; stats 3 and 4 serve as minimum and maximum
        // range.
        return getStatValue(stat, activeSkill);
    }

    // 查询物品/技能的某项属性；7 为价格，6 为默认数量。
    public static int getStatValue(byte stat, byte skill)
    {
        // IDs outside 1..87 give 0. Stat 7 is the price from priceTable for any valid ID. Stat 6,
        // the default count, uses fixed values for IDs from 60: 3 for 60, 61, 62 and 67, 4 for 65
        // and 66, 0 for 81 and above, 1 otherwise; below 60 it comes from statTable. Any other
        // stat is 0 from ID 60 up, so getStatValue(6, 61) is 3 and getStatValue(0, 61) is 0.
        int result = 0;
        if (skill <= 0)
            result = 0;
        else if (skill >= 88)
            result = 0;
        else if (stat == 7)
            result = priceTable[skill - 1];
        else if (stat == 6)
            if (skill >= 60)
            {
                if (skill == 60 || skill == 61 || skill == 62 || skill == 67)
                    result = 3;
                else if (skill == 65 || skill == 66)
                    result = 4;
                else if (skill >= 81)
                    result = 0;
                else
                    result = 1;
            } else
            {
                result = statTable[skill - 1][stat];
            }
        else if (skill >= 60)
            result = 0;
        else
            result = statTable[skill - 1][stat];
        return result;
    }

    public static boolean enqueueRecord(byte[] record)
    {
        // Refuses a record once 40 are stored or when its first byte is not positive; the record
        // needs at least one byte.
        if (army.size() < 40 && record[0] > 0)
        {
            army.addElement(record);
            return true;
        }
        return false;
    }

    // 加入背包；count 为 -1 时使用默认数量。
    public final boolean addItem(byte itemId, byte count)
    {
        // Rejects a full inventory of 6 and IDs of 0 or below, so finishSetup's calls with an
        // empty activeSkill or specialSkill do nothing. IDs 81..87 get a default count of 0.
        if (items.size() < 6 && itemId > 0)
        {
            byte[] item = new byte[2];
            item[0] = itemId;
            item[1] = count;
            if (count == -1)
                item[1] = (byte) getStatValue((byte) 6, itemId);
            items.addElement(item);
            return true;
        }
        return false;
    }

    // 把条目设为当前技能并移到背包首位。
    public final boolean prioritizeItem(byte[] item)
    {
        // IDs from 53 up (categories 32 and 64 in itemCategory) cannot be equipped. Class flags
        // are not checked here. Vector.removeElement matches arrays by identity, so the same array
        // moves to index 0.
        if (item == null)
            return false;
        if (items.size() > 6 || item[0] <= 0)
            return false;
        if (item[0] >= 53)
            return false;
        activeSkill = item[0];
        items.removeElement(item);
        items.insertElementAt(item, 0);
        return true;
    }

    // 选出第一个可用的技能并移到首位。
    public final boolean chooseBestItem()
    {
        // Takes the first entry, in list order, whose category bit is in classFlags and moves it
        // to the front, so a second call picks the same item. No value from classFlagsOf has bit
        // 64, and hasSkill refuses 32, so IDs 53..87 are never chosen.
        activeSkill = 0;
        if (items.size() <= 0)
            return false;
        for (int i = 0; i < items.size(); i++)
        {
            byte[] item = (byte[]) items.elementAt(i);
            byte itemId = item[0];
            if (hasSkill(itemCategory(itemId)))
            {
                activeSkill = itemId;
                items.removeElement(item);
                items.insertElementAt(item, 0);
                return true;
            }
        }
        return false;
    }

    public final void removeItem(byte[] item, boolean selectFirst, boolean message)
    {
        items.removeElement(item);
        if (selectFirst)
            chooseBestItem();
        if (message)
        {
            // The notice is the item's name string (ID + 272) followed by string 86, with the
            // category icon from iconIndex.
            String itemName = TextHelper.getString(item[0] + 272);
            String full = new StringBuffer().append(itemName).append(TextHelper.getString(86)).toString();
            Unit.game.addOption(null, full, this, Unit.game.cellPanel.icons[iconIndex(item[0])], -1, -1);
        }
    }

    public static boolean hasItem(Unit unit, byte itemId)
    {
        for (int i = 0; i < unit.items.size(); i++)
        {
            byte[] item = (byte[]) unit.items.elementAt(i);
            if (item[0] == itemId)
                return true;
        }
        return false;
    }

    // 消耗该物品一次。
    public static void consumeItem(Unit unit, byte itemId, boolean message)
    {
        // Each entry with this ID loses one use, and an entry that reaches 0 is removed without
        // reselecting an item.
        for (int i = 0; i < unit.items.size(); i++)
        {
            byte[] item = (byte[]) unit.items.elementAt(i);
            if (item[0] == itemId)
            {
                item[1]--;
                if (item[1] <= 0)
                    unit.removeItem(item, false, message);
            }
        }
    }

    // 使用首位条目一次；持有物品 87 时按 luck 概率不消耗。
    public final void useItem(int power, boolean message)
    {
        // Uses the entry at index 0, so the inventory must not be empty. Experience rises by 1
        // even when the use is saved; with item 87 and luck 30, a use is saved when
        // Rng.randomBelow(100) is below 30.
        byte[] item = (byte[]) items.elementAt(0);
        int r = 0;
        experience++;
        if (hasItem(this, (byte) 87) && Rng.randomBelow(100) < luck)
            r = 1;
        if (r != 0)
            return;
        item[1]--;
        if (item[1] <= 0)
        {
            activeSkill = 0;
            // The message flag also decides whether the next usable item is equipped after the
            // used one runs out.
            removeItem(item, message, message);
        }
    }

    // 兵种可用技能类别的位图。
    public static byte classFlagsOf(byte kind)
    {
        // Result bits match itemCategory; kind 26 gives 21 = 1 | 4 | 16. Kinds outside 0..40 give
        // 0.
        byte size = 0;
        switch (kind)
        {
            case 0:
                size = 1;
                break;
            case 1:
            case 2:
            case 3:
                size = 5;
                break;
            case 4:
                size = 32;
                break;
            case 5:
            case 6:
            case 7:
                size = 48;
                break;
            case 8:
                size = 4;
                break;
            case 9:
            case 10:
            case 11:
                size = 5;
                break;
            case 12:
                size = 16;
                break;
            case 13:
            case 14:
            case 15:
                size = 48;
                break;
            case 16:
                size = 3;
                break;
            case 17:
            case 18:
            case 19:
                size = 7;
                break;
            case 20:
            case 21:
            case 22:
            case 23:
                size = 8;
                break;
            case 24:
            case 25:
                size = 17;
                break;
            case 26:
            case 27:
                size = 21;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
                size = 5;
                break;
            case 32:
            case 33:
            case 34:
            case 35:
                size = 5;
                break;
            case 36:
            case 37:
            case 38:
            case 39:
                size = 16;
                break;
            case 40:
                size = 16;
                break;
        }
        return size;
    }

    // 判断是否可用指定类别的技能（使用 classFlags）。
    public final boolean hasSkill(int skill)
    {
        // Category 32 (IDs 53..59) is always refused, even for kinds whose flags contain bit 32.
        if (skill == 32)
            return false;
        if ((classFlags & skill) != 0)
            return true;
        return false;
    }

    public static boolean isSiege(byte skill)
    {
        if (skill == 59)
            return true;
        return false;
    }

    public final boolean isMounted()
    {
        // attackValue scales its score by 1.3 when this is true.
        if (activeSkill == 10 || activeSkill == 19 || activeSkill == 27 || activeSkill == 38)
            return true;
        return false;
    }

    public static boolean isSummon(byte skill)
    {
        if (skill == 46)
            return true;
        return false;
    }

    public static boolean isSpecialUnit(byte skill)
    {
        if (skill == 50)
            return true;
        // IDs 49 and 51 count only on even turns, while 50 counts on every turn.
        if ((skill == 49 || skill == 51) && Unit.game.turn % 2 == 0)
            return true;
        return false;
    }

    public static boolean isCopySkill(byte skill)
    {
        // canAttackTarget refuses any attack in which either side has one of these IDs equipped.
        if (skill == 49 || skill == 50 || skill == 51)
            return true;
        return false;
    }

    public static boolean isDayTurn()
    {
        // True when the turn number is a multiple of 3, turn 0 included.
        if (Unit.game.turn % 3 == 0)
            return true;
        return false;
    }

    public static boolean isHoly(byte skill)
    {
        // These IDs are both weapons and healing items: applyEffect heals by their stat 0,
        // isTargetable accepts them, and attackValue scales them by 1.5.
        if (skill == 9 || skill == 18 || skill == 26 || skill == 37)
            return true;
        return false;
    }

    // 技能对目标兵种有特效时返回 true。
    private static boolean isEffective(byte skill, Unit unit)
    {
        // Effective pairs: holy IDs against categories 7..9, 11 or 16 against category 2, 20 or 24
        // against category 4, and 39 against categories 1 and 3. damageOf doubles weapon might for
        // these, and hasAdvantage then drops the triangle.
        if (unit == null)
            return false;
        if (isHoly(skill) && isMonster(unit.category))
            return true;
        if ((skill == 11 || skill == 16) && unit.category == 2)
            return true;
        if ((skill == 20 || skill == 24) && unit.category == 4)
            return true;
        if (skill == 39 && (unit.category == 1 || unit.category == 3))
            return true;
        return false;
    }

    // 兵种对应的转职物品 ID（76~79）。
    private static int promotionItem(int kind)
    {
        // The tier kind % 4 maps 0..3 to items 76..79; kind 5 gives 77. A negative kind leaves a
        // negative remainder, so kind -1 gives 75 and then -1.
        int rank = 76 + kind % 4;
        if (rank < 76)
            rank = -1;
        return rank;
    }

    // 判断物品能否对该单位使用。
    public static boolean isTargetable(byte itemId, Unit unit)
    {
        // IDs 64..67 are refused first, then holy IDs and 60..75 are accepted. Items 76..78 need
        // the unit's own tier item and a rank at least rankLimits[tier]; with limits {9, 100, 100,
        // 100}, a kind 8 unit at rank 9 may use 76. 79 is accepted, and 80 and above are refused.
        if (itemId == 64)
            return false;
        if (itemId == 65)
            return false;
        if (itemId == 66)
            return false;
        if (itemId == 67)
            return false;
        if (isHoly(itemId))
            return true;
        if (itemId >= 60 && itemId <= 75)
            return true;
        if (itemId >= 76 && itemId <= 78)
        {
            if (itemId == promotionItem(unit.kind) && unit.rank >= rankLimits[unit.kind % 4])
                return true;
            return false;
        }
        if (itemId == 79)
            return true;
        if (itemId >= 80)
            return false;
        return false;
    }

    // 对单位使用物品并消耗一次；无效时返回 false。
    public static boolean applyEffect(Unit unit, byte[] item)
    {
        byte itemId = item[0];
        if (itemId == 63)
        {
            // Adds gold from Rng.randomRange(1000, 3000) and shows the amount.
            int amount = Rng.randomRange(1000, 3000);
            gold += amount;
            String line = new StringBuffer().append(amount).append(TextHelper.getString(56)).toString();
            Unit.game.addOption(TextHelper.getString(55), line, unit, null, 16776960, -1);
        } else
        if (itemId == 79)
        {
            // Rank drops to 0 and each stat except move loses 80 percent in integer math: attack
            // 20 loses 16 and keeps 4, 19 loses 15 and keeps 4. Health is refilled to the new
            // maximum.
            unit.rank = 0;
            unit.attack -= unit.attack * 80 / 100;
            unit.skill -= unit.skill * 80 / 100;
            unit.speed -= unit.speed * 80 / 100;
            unit.defense -= unit.defense * 80 / 100;
            unit.magic -= unit.magic * 80 / 100;
            unit.luck -= unit.luck * 80 / 100;
            unit.maxHealth -= unit.maxHealth * 80 / 100;
            unit.currentHealth = unit.maxHealth;
            Unit.game.addOption(null, new StringBuffer().append(TextHelper.getString(itemId + 272)).append(TextHelper.getString(17)).toString(), unit, Unit.game.cellPanel.icons[12], 16776960, -1);
        } else
        if (isHoly(itemId) || itemId == 60 || itemId == 61 || itemId == 62)
        {
            // A unit at full health makes the item fail before it is consumed. Otherwise the
            // clamped target health and the unit go into game.healTo and game.healTarget, and
            // currentHealth is left unchanged here. With maxHealth 30, current 25 and item 61, 25
            // + 20 = 45 is clamped to 30.
            if (unit.currentHealth == unit.maxHealth)
            {
                Unit.game.addOption(null, TextHelper.getString(53), unit, null, -1, -1);
                return false;
            }
            int amount = 0;
            if (isHoly(itemId))
                amount = getStatValue((byte) 0, itemId);
            if (itemId == 60)
                amount = 10;
            else
            if (itemId == 61)
                amount = 20;
            else
            if (itemId == 62)
                amount = unit.maxHealth - unit.currentHealth;
            Unit.game.healTo = (byte) (unit.currentHealth + amount);
            if (Unit.game.healTo > unit.maxHealth)
                Unit.game.healTo = unit.maxHealth;
            Unit.game.healTarget = unit;
        } else
        if (itemId >= 68 && itemId <= 75)
        {
            // Boosts stop at the same limits as statCaps: 30 for the six stats, 60 for maxHealth,
            // 10 for move.
            switch (itemId)
            {
                case 68:
                    unit.attack += 2;
                    if (unit.attack >= 30)
                        unit.attack = 30;
                    break;
                case 69:
                    unit.skill += 2;
                    if (unit.skill >= 30)
                        unit.skill = 30;
                    break;
                case 70:
                    unit.speed += 2;
                    if (unit.speed >= 30)
                        unit.speed = 30;
                    break;
                case 71:
                    unit.luck += 2;
                    if (unit.luck >= 30)
                        unit.luck = 30;
                    break;
                case 72:
                    unit.defense += 2;
                    if (unit.defense >= 30)
                        unit.defense = 30;
                    break;
                case 73:
                    unit.magic += 2;
                    if (unit.magic >= 30)
                        unit.magic = 30;
                    break;
                case 74:
                    unit.maxHealth += 3;
                    if (unit.maxHealth >= 60)
                        unit.maxHealth = 60;
                    break;
                case 75:
                    unit.move++;
                    if (unit.move >= 10)
                        unit.move = 10;
                    break;
            }
            Unit.game.addOption(null, new StringBuffer().append(TextHelper.getString(itemId + 272)).append(TextHelper.getString(17)).toString(), unit, Unit.game.cellPanel.icons[10], 16776960, -1);
        } else
        if (itemId >= 76 && itemId <= 78)
        {
            // 转职：兵种升一阶，并提示新获得的技能类别。
            byte prevFlags = unit.classFlags;
            // Items 76..78 belong to tiers 0..2, so kind + 1 stays in the same category. The new
            // class may forbid the equipped item, which is then unequipped.
            unit.kind++;
            unit.classFlags = classFlagsOf(unit.kind);
            unit.category = categoryOf(unit.kind);
            unit.updateName();
            unit.updateTitle();
            if ((unit.classFlags & itemCategory(unit.activeSkill)) == 0)
                unit.activeSkill = 0;
            Unit.game.addPrompt(unit, true);
            ImageSprite glyphEffect = null;
            // Subtraction binds before &, so each test checks a bit of the new flags minus the old
            // ones. Old 1 and new 5 leave 4 and give icons[3]; the bit-to-icon order matches
            // iconIndex's categories.
            if ((unit.classFlags - prevFlags & 1) != 0)
                glyphEffect = Unit.game.cellPanel.icons[0];
            else
            if ((unit.classFlags - prevFlags & 2) != 0)
                glyphEffect = Unit.game.cellPanel.icons[1];
            else
            if ((unit.classFlags - prevFlags & 4) != 0)
                glyphEffect = Unit.game.cellPanel.icons[3];
            else
            if ((unit.classFlags - prevFlags & 8) != 0)
                glyphEffect = Unit.game.cellPanel.icons[4];
            else
            if ((unit.classFlags - prevFlags & 32) != 0)
                glyphEffect = Unit.game.cellPanel.icons[2];
            else
            if ((unit.classFlags - prevFlags & 16) != 0)
                glyphEffect = Unit.game.cellPanel.icons[5];
            if (glyphEffect != null)
            {
                String unlockText = TextHelper.getString(96);
                Menu m = Unit.game.createLabel(null, unlockText, Unit.game.viewHeight, 1200);
                m.icon = glyphEffect;
                m.target = unit;
                m.color = 16776960;
                Unit.game.messages.addElement(m);
            }
        }
        // Every item that reaches this point, including IDs that match no branch above, loses one
        // use. A removal notice appears only when the default count is above 1, and never for 64.
        boolean showMsg = getStatValue((byte) 6, itemId) > 1;
        if (itemId == 64)
            showMsg = false;
        item[1]--;
        if (item[1] <= 0)
            unit.removeItem(item, false, showMsg);
        return true;
    }

    // 若背包中有物品 64，则使用它。
    public static boolean applyFirstEffect(Unit unit)
    {
        // ID 64 matches no branch of applyEffect, so using it only takes away one use, silently.
        for (int n = 0; n < unit.items.size(); n++)
        {
            byte[] eff = (byte[]) unit.items.elementAt(n);
            if (eff[0] == 64)
            {
                applyEffect(unit, eff);
                return true;
            }
        }
        return false;
    }

    // 持有转职物品且等级恰好达到阈值时返回 true。
    public static boolean canPromote(Unit unit, boolean guaranteed)
    {
        // Unlike isTargetable, the rank must equal the limit exactly: a tier 0 unit holding 76
        // qualifies at rank 9 but not at 10.
        int idx = indexOfPromotionItem(unit);
        if (idx == -1)
            return false;
        if (unit.rank == rankLimits[unit.kind % 4])
            return true;
        return false;
    }

    // 背包中转职物品的位置，没有则返回 -1。
    public static int indexOfPromotionItem(Unit unit)
    {
        // Returns the first entry that matches the unit's own tier item from promotionItem.
        for (int i = 0; i < unit.items.size(); i++)
        {
            byte[] item = (byte[]) unit.items.elementAt(i);
            byte itemId = item[0];
            if (itemId == promotionItem(unit.kind))
                return i;
        }
        return -1;
    }

    public static byte[] promotionGains(int frame)
    {
        // Three rows per category, with tier t at offset t - 1: frame 5 gives row 1 * 3 + 0 = 3,
        // and frame 7 gives row 5.
        int i = frame / 4 * 3 + (frame % 4 - 1);
        return promotionTable[i];
    }

    // 取 growthTable 一行的副本；玩家单位持有物品 85/86 时在副本上加成。
    public static byte[] growthOf(Unit unit, int state, int plr)
    {
        // Copies the row so that the bonuses never change growthTable. For team 0, each held 85
        // adds 10 to entries 0..3 and each 86 adds 10 to entries 4..6; two copies add 20.
        byte id = 0;
        byte marksArray[];
        if (state < 10)
            marksArray = Unit.growthTable[state];
        else
            marksArray = Unit.growthTable[plr + 10];
        byte copy[] = new byte[marksArray.length];
        System.arraycopy(marksArray, 0, copy, 0, marksArray.length);
        marksArray = copy;
        if (unit.team == 0)
        {
            for (int j = 0; j < unit.items.size(); j++)
            {
                byte data[] = (byte[]) unit.items.elementAt(j);
                id = data[0];
                if (id == 85)
                {
                    marksArray[0] += 10;
                    marksArray[1] += 10;
                    marksArray[2] += 10;
                    marksArray[3] += 10;
                }
                if (id == 86)
                {
                    marksArray[4] += 10;
                    marksArray[5] += 10;
                    marksArray[6] += 10;
                }
            }

        }
        return marksArray;
    }

    // 按每项的百分比概率掷骰，命中的位置为 1。
    public static byte[] randomizeBytes(byte values[])
    {
        // An entry is marked when Rng.randomBelow(100) comes out below it, so larger values are
        // marked more often.
        byte marksArray[] = new byte[values.length];
        for (int i = 0; i < values.length; i++)
        {
            int value = Rng.randomBelow(100);
            if (value < values[i])
                marksArray[i] = 1;
        }

        return marksArray;
    }

    // 武器/技能的攻击类别。
    public static byte weaponClass(byte kind)
    {
        // ID 5 maps to 7. Category 8 gives class 1, category 32 class 2, and each ID in category
        // 16 has its own class from 3 to 15 (44 gives 7). Other categories give 0. damageOf treats
        // classes 0 and 1 as attack-based, class 2 as a fixed magic hit and the rest as
        // magic-based.
        if (kind == 5)
            return 7;
        byte status = itemCategory(kind);
        if (status == 8)
            return 1;
        if (status == 32)
            return 2;
        if (status == 16)
        {
            switch (kind)
            {
                case 40:
                    return 3;
                case 41:
                    return 4;
                case 42:
                    return 5;
                case 43:
                    return 6;
                case 44:
                    return 7;
                case 45:
                    return 8;
                case 46:
                    return 9;
                case 47:
                    return 11;
                case 48:
                    return 12;
                case 49:
                    return 13;
                case 50:
                    return 14;
                case 51:
                    return 15;
                case 52:
                    return 10;
                default:
                    return 0;
            }
        }
        return 0;
    }

    /**
     * Walks ids first..last through game.getUnitById. The first id with no unit is free, and so is
     * an id whose unit has flag 1 and no health left; that unit is removed from the world first.
     * Returns -1 when every id is taken.
     */
    private static final int findFreeSlot(byte first, byte last)
    {
        int i = first;
        while (i <= last)
        {
            Unit other = Unit.game.getUnitById((byte) i);
            if (other == null)
                break;
            if (other.hasFlag((byte) 1) && other.currentHealth <= 0)
            {
                other.removeFromWorld();
                break;
            }
            i++;
        }
        if (i > last)
            i = -1;
        return i;
    }

    // 复制一个单位到队伍 2。
    public static Unit cloneUnit(Unit source)
    {
        // Clones take slots 105..127 on team 2 and carry flag 1, so update and draw skip them.
        // Items are copied by ID with default counts, not current counts, and the special item is
        // added only once, by finishSetup. activeSkill is then chosen by chooseBestItem.
        if (source == null)
            return null;
        int slot = findFreeSlot((byte) 105, (byte) 127);
        if (slot == -1)
            return null;
        Unit clone = createUnit(source.kind, (byte) 2, source.tileX, source.tileY, true);
        clone.unitId = (byte) slot;
        clone.setFlag((byte) 1);
        clone.rank = source.rank;
        clone.attack = source.attack;
        clone.speed = source.speed;
        clone.defense = source.defense;
        clone.magic = source.magic;
        clone.maxHealth = source.maxHealth;
        clone.luck = source.luck;
        clone.move = source.move;
        for (int i = 0; i < source.items.size(); i++)
        {
            byte[] item = (byte[]) source.items.elementAt(i);
            if (item[0] != source.specialSkill)
                clone.addItem(item[0], (byte) -1);
        }

        clone.specialSkill = source.specialSkill;
        clone.skill = source.skill;
        finishSetup(clone);
        return clone;
    }

    public static void resetGlobals()
    {
        lastSpawned = null;
        lastTarget = null;
        Unit.game.dirty = false;
    }

    // 在 source 旁生成一个单位；spawnType 为 false 时只生成临时单位检查能否落位。
    public static Unit spawnUnit(Unit source, boolean spawnType)
    {
        // Units spawned from a team 2 source use slots 70..79, all others 20..29.
        int rangeMin = 20;
        int rangeMax = 29;
        if (source.team == 2)
        {
            rangeMin = 70;
            rangeMax = 79;
        }
        int freeSlot = findFreeSlot((byte) rangeMin, (byte) rangeMax);
        if (freeSlot == -1)
            return null;
        if (!spawnType)
        {
            // The probe is an unregistered kind 28 unit on the source's tile. With the source
            // occupying that tile, moveTo looks for a free orthogonal neighbour; if the
            // destination is still the source tile, none was found and null is returned.
            Unit probe = createUnit((byte) 28, (byte) 2, source.tileX, source.tileY, spawnType);
            probe.moveTo(probe.tileX, probe.tileY, false, true);
            if (probe.pathX == probe.tileX && probe.pathY == probe.tileY)
                return null;
            return probe;
        }
        // Rank is the source's rank ±2, raised to 0 if negative. From rank 9 pickClass sets tier
        // 1: kind 32 at rank 12 becomes 33.
        byte rank = randomByte(source.rank - 2, source.rank + 2);
        byte kind = Unit.spawnKinds[Rng.randomBelow(Unit.spawnKinds.length)];
        if (rank >= rankLimits[0])
            kind = pickClass(rank, kind);
        // A team 0 source spawns on team 1; other sources spawn on their own team.
        byte spawnTeam = source.team;
        if (spawnTeam == 0)
            spawnTeam = 1;
        Unit unit = createUnit(kind, spawnTeam, source.tileX, source.tileY, spawnType);
        // Starts the walk off the shared tile to a free neighbour when that tile is occupied.
        unit.moveTo(unit.tileX, unit.tileY, false, true);
        unit.category = categoryOf(unit.kind);
        unit.rank = rank;
        unit.unitId = (byte) freeSlot;
        // Categories 7 and 8 get fixed skills 29 and 30, which also disable the triangle in
        // hasAdvantage; category 9 gets an ID from Rng.randomRange(40, 45). applyStats reads
        // activeSkill, so it must be set first.
        if (unit.category == 7)
            unit.activeSkill = 29;
        else
        if (unit.category == 8)
            unit.activeSkill = 30;
        else
            unit.activeSkill = (byte) Rng.randomRange(40, 45);
        applyStats(unit, 10 + unit.kind, 10 + unit.category);
        finishSetup(unit);
        return unit;
    }

    // 生成一个与 source 等级相近的敌人（不登记到单位列表）。
    public static Unit spawnEnemy(Unit source)
    {
        // Rank is the source's rank -1..+2, floored at 0. The same random index picks the arena
        // kind and slot 101..104, which updateName maps to strings 201..204. The unit is not
        // registered.
        byte rank = randomByte(source.rank - 1, source.rank + 2);
        int step = Rng.randomRange(0, 3);
        byte slot = (byte) (step + 101);
        byte kind = pickClass(rank, Unit.arenaKinds[step]);
        Unit unit = createUnit(kind, (byte) 2, source.tileX, source.tileY, false);
        unit.rank = rank;
        unit.unitId = slot;
        unit.category = categoryOf(unit.kind);
        unit.classFlags = classFlagsOf(unit.kind);
        // 第一轮统计可用技能数，第二轮取随机选中的那个。
        byte chosen = 0;
        int pick = -1;
        search:
        for (int pass = 0; pass < 2; pass++)
        {
            int validCount = 0;
            // Candidates are IDs 1..45 whose category bit the class allows, except 8, 9, 18, 26,
            // 29, 30 and 37. On the first pass pick is -1 and never matches, so the pass only
            // counts. With no candidates, chosen stays 0 and nothing is equipped.
            for (int k = 1; k < 46; k++)
            {
                if (k != 8 && k != 9 && k != 18 && k != 26 && k != 29 && k != 30 && k != 37
                        && unit.hasSkill(itemCategory((byte) k)))
                {
                    if (pick == validCount)
                    {
                        chosen = (byte) k;
                        break search;
                    }
                    validCount++;
                }
            }
            if (validCount == 0)
                break;
            pick = Rng.randomBelow(validCount);
        }
        unit.activeSkill = chosen;

        // The chance is (8 - spawnCount) percent, so 5 percent at spawnCount 3. A roll of 29, 30,
        // 52, 77 or 78 gives no item but still uses up the chance.
        if (!Unit.spawnedThisRound && Unit.game.spawnCount < 8 && Rng.randomBelow(100) < 8 - Unit.game.spawnCount)
        {
            int special = Rng.randomRange(1, 87);
            if (special != 29 && special != 30 && special != 52 && special != 77 && special != 78)
                unit.specialSkill = (byte) special;
            Unit.spawnedThisRound = true;
        }
        applyStats(unit, 10 + unit.kind, 10 + unit.category);
        // Shift 1 with the source as reference closes half of each gap: a gap of 9 adds 4.
        growStats(unit, 1, false, source);
        finishSetup(unit);
        Unit.arenaPrize = 2350 + totalValue(unit);
        Unit.lastTarget = source;
        Unit.lastSpawned = unit;
        return unit;
    }

    // 按等级选出兵种阶位。
    public static byte pickClass(byte rank, byte p)
    {
        // The tier is the first i with rank < rankLimits[i]. With {9, 100, 100, 100}, ranks 0..8
        // give tier 0 and 9..99 give tier 1, so p = 16 gives 16 at rank 5 and 17 at rank 20. From
        // rank 100 no tier matches and p is returned unchanged.
        byte kind = p;
        byte category = categoryOf(kind);
        for (int i = 0; i < rankLimits.length; i++)
            if (rank < rankLimits[i])
            {
                kind = (byte) ((category << 2) + i);
                break;
            }
        return kind;
    }

    // 按基础表与成长表计算各项属性。
    public static void applyStats(Unit unit, int baseRow, int growthRow)
    {
        // Non-player units get a random extra of 0 up to spread: 3 for attack (0 when the equipped
        // item is in category 16), 5 for luck, 2 for the others and 0 for move.
        byte growth[] = growthTable[growthRow];
        byte base[] = Unit.baseTable[baseRow];
        int attackSpread = 3;
        if (itemCategory(unit.activeSkill) == 16)
            attackSpread = 0;
        unit.attack = statBonusFor(unit, (byte) 0, base, growth, attackSpread);
        unit.skill = statBonusFor(unit, (byte) 1, base, growth, 2);
        unit.speed = statBonusFor(unit, (byte) 2, base, growth, 2);
        unit.defense = statBonusFor(unit, (byte) 3, base, growth, 2);
        unit.magic = statBonusFor(unit, (byte) 4, base, growth, 2);
        unit.luck = statBonusFor(unit, (byte) 5, base, growth, 5);
        unit.maxHealth = statBonusFor(unit, (byte) 6, base, growth, 2);
        unit.move = statBonusFor(unit, (byte) 7, base, growth, 0);
    }

    // 基础值 + 成长值 * (等级 + 1) / 100，非玩家单位另加随机量。
    private static final byte statBonusFor(Unit unit, byte stat, byte[] base, byte[] growth, int spread)
    {
        if (unit == null || base == null || growth == null)
            return 0;
        // Integer math: base 5 with growth 40 at rank 9 gives 5 + 400 / 100 = 9. Bosses get 20
        // more health. A value above the cap or below 0 becomes the cap, so 70 health becomes 60.
        int val = ((int) base[stat]) + ((int) growth[stat]) * (((int) unit.rank) + 1) / 100;
        if (unit.team != 0)
            val += Rng.randomRange(0, spread);
        if (unit.isBoss() && stat == 6)
            val += 20;
        if (val > (int) statCaps[stat] || val < 0)
            val = statCaps[stat];
        return (byte) val;
    }

    private static final byte[] statsOf(Unit unit)
    {
        // The layout matches avgStats and growStat's stat numbers: 0..7 are stats, 8 and 9 both
        // hold rank, and 10 is experienceScore.
        byte[] result = new byte[11];
        result[0] = unit.attack;
        result[1] = unit.skill;
        result[2] = unit.speed;
        result[3] = unit.defense;
        result[4] = unit.magic;
        result[5] = unit.luck;
        result[6] = unit.maxHealth;
        result[7] = unit.move;
        result[8] = unit.rank;
        result[9] = unit.rank;
        result[10] = (byte) experienceScore(unit);
        return result;
    }

    // 统计玩家单位各项属性的最大值与平均等级。
    public static void computeAverages()
    {
        // avgStats is allocated once and never cleared, so entries 0..6, 8 and 10 hold the highest
        // values ever seen and never go down. Entry 7 is not updated. Entry 9 is the integer mean
        // rank of current team 0 units, which needs at least one such unit, or the division
        // throws.
        if (Unit.avgStats == null)
            Unit.avgStats = new byte[11];
        int sumRank = 0;
        int count = 0;
        int n = Unit.game.units.size();
        for (int i = 0; i < n; i++)
        {
            Unit unit = (Unit) Unit.game.units.elementAt(i);
            if (unit.team != 0)
                continue;
            sumRank += unit.rank;
            count++;
            if (unit.attack > Unit.avgStats[0])
                Unit.avgStats[0] = unit.attack;
            if (unit.skill > Unit.avgStats[1])
                Unit.avgStats[1] = unit.skill;
            if (unit.speed > Unit.avgStats[2])
                Unit.avgStats[2] = unit.speed;
            if (unit.defense > Unit.avgStats[3])
                Unit.avgStats[3] = unit.defense;
            if (unit.magic > Unit.avgStats[4])
                Unit.avgStats[4] = unit.magic;
            if (unit.luck > Unit.avgStats[5])
                Unit.avgStats[5] = unit.luck;
            if (unit.maxHealth > Unit.avgStats[6])
                Unit.avgStats[6] = unit.maxHealth;
            if (unit.rank > Unit.avgStats[8])
                Unit.avgStats[8] = unit.rank;
            int exp = experienceScore(unit);
            if (exp > Unit.avgStats[10])
                Unit.avgStats[10] = (byte) exp;
        }

        Unit.avgStats[9] = (byte) (sumRank / count);
    }

    // 非玩家单位向参照单位的属性靠拢。
    private static int growStats(Unit unit, int scaleShift, boolean useAvg, Unit target)
    {
        // Player units are never changed. The other seven stats each rise by growStat's increase
        // and stop at 99 rather than statCaps; move is not touched. Experience rises by ten times
        // the index 10 gap and stops at 800.
        int result = 0;
        if (unit.team == 0)
            return 0;
        unit.attack += growStat(unit, (byte) 0, scaleShift, useAvg, target);
        if (unit.attack > 99)
            unit.attack = 99;
        unit.skill += growStat(unit, (byte) 1, scaleShift, useAvg, target);
        if (unit.skill > 99)
            unit.skill = 99;
        unit.speed += growStat(unit, (byte) 2, scaleShift, useAvg, target);
        if (unit.speed > 99)
            unit.speed = 99;
        unit.defense += growStat(unit, (byte) 3, scaleShift, useAvg, target);
        if (unit.defense > 99)
            unit.defense = 99;
        unit.magic += growStat(unit, (byte) 4, scaleShift, useAvg, target);
        if (unit.magic > 99)
            unit.magic = 99;
        unit.luck += growStat(unit, (byte) 5, scaleShift, useAvg, target);
        if (unit.luck > 99)
            unit.luck = 99;
        unit.maxHealth += growStat(unit, (byte) 6, scaleShift, useAvg, target);
        if (unit.maxHealth > 99)
            unit.maxHealth = 99;
        unit.experience += growStat(unit, (byte) 10, scaleShift, useAvg, target) * 10;
        if (unit.experience > 800)
            unit.experience = 800;
        return result;
    }

    // 单项属性的增量：状态增益加上与参照属性之差右移 scaleShift 位。
    private static int growStat(Unit unit, byte stat, int scaleShift, boolean useAvg, Unit target)
    {
        // Starts from the flag bonus, bonusA for attack and bonusB for magic, or 0 otherwise. The
        // reference is avgStats when useAvg is set, else the target's stats, else selectedUnit's
        // stats for team 1 non-monsters. Only a positive gap counts, shifted right: a gap of 9
        // adds 4 with shift 1 and 2 with shift 2. A unit above its reference gets no reduction.
        if (unit == null)
            return 0;
        int result = 0;
        byte[] cur = statsOf(unit);
        if (stat == 0)
            result = unit.bonusA;
        if (stat == 3)
            result = 0;
        if (stat == 4)
            result = unit.bonusB;
        byte[] ref = null;
        if (useAvg)
            ref = avgStats;
        else if (target != null)
            ref = statsOf(target);
        else if (selectedUnit != null && unit.team == 1 && !isMonster(unit.category))
            ref = statsOf(selectedUnit);
        if (ref == null)
            return result;
        if (ref[stat] > cur[stat])
            result += ref[stat] - cur[stat] >> scaleShift;
        return result;
    }

    public static int statBonus(Unit unit, byte stat, int scaleShift, boolean useAvg)
    {
        // Always uses shift 2 and no explicit target, so team 0 and team 2 units get only their
        // flag bonus, while team 1 non-monsters also gain a quarter of the gap to selectedUnit.
        return growStat(unit, stat, 2, false, null);
    }

    private static byte randomByte(int low, int high)
    {
        // The roll is cast to byte before the floor, so source rank 1 with a -2 offset gives -1,
        // and then 0.
        int value = (byte) Rng.randomRange(low, high);
        if (value <= 0)
            value = 0;
        return (byte) value;
    }

    // 完成单位初始化：回满血、刷新名称与技能。
    public static void finishSetup(Unit unit)
    {
        // Health is filled first, then bosses grow toward avgStats with shift 1; if avgStats is
        // still null, only flag bonuses apply. classFlags is set before the two addItem calls, so
        // chooseBestItem tests the right class.
        unit.currentHealth = unit.maxHealth;
        if (unit.isBoss())
            growStats(unit, 1, true, null);
        unit.category = categoryOf(unit.kind);
        unit.updateName();
        unit.updateTitle();
        unit.updateSymbol();
        unit.classFlags = classFlagsOf(unit.kind);
        unit.addItem(unit.activeSkill, (byte) -1);
        unit.addItem(unit.specialSkill, (byte) -1);
        unit.chooseBestItem();
    }

    // 兵种代码对应的类别。
    public static byte categoryOf(byte kind)
    {
        // Four kinds per category: kind 33 is category 8. -1 marks the placeholder made by
        // collectNeighbors.
        if (kind == -1)
            return -1;
        return (byte) (kind / 4);
    }

    public final boolean isBoss()
    {
        // Bosses are team 2 units with unitId 80..94.
        if (team == 2 && unitId >= 80 && unitId <= 94)
            return true;
        return false;
    }

    // 类别 10 的单位中，是否已无其他未带标志 7 的。
    public static boolean isLastOfKind(Unit unit, boolean skipSelf)
    {
        // Only category 10 units qualify. True when no other category 10 unit in game.units lacks
        // flag 7; with skipSelf, units sharing this unitId are ignored.
        if (unit == null)
            return false;
        if (unit.category != 10)
            return false;
        for (int i = Unit.game.units.size() - 1; i >= 0; i--)
        {
            Unit other = (Unit) Unit.game.units.elementAt(i);
            if (skipSelf && other.unitId == unit.unitId)
                continue;
            if (other.category == 10 && !other.hasFlag((byte) 7))
                return false;
        }
        return true;
    }

    public static boolean isMonster(byte kind)
    {
        // Called with a category despite the parameter name; categories 7..9 are monsters.
        if (kind == 7 || kind == 8 || kind == 9)
            return true;
        return false;
    }

    /**
     * Rules apply in order: monsters share string 205, ids 0..9 have 174..183, other non-enemy
     * units 184, enemies 80..100 use 186 + (id - 80), enemies 101..104 use 201..204, and any other
     * enemy 185.
     */
    public final void updateName()
    {
        if (isMonster(category))
            title = TextHelper.getString(205);
        else
        if (unitId < 10)
            title = TextHelper.getString(174 + unitId);
        else
        if (team != 2)
            title = TextHelper.getString(184);
        else
        if (unitId >= 80 && unitId <= 100)
            title = TextHelper.getString(186 + (unitId - 80));
        else
        if (unitId >= 101 && unitId <= 104)
            title = TextHelper.getString(201 + (unitId - 101));
        else
            title = TextHelper.getString(185);
    }

    public final void updateTitle()
    {
        // Team 2 units of categories 1..6 (kinds 4..27) use string 249 + kind - 4; all others use
        // 206 + kind.
        if (team == 2 && category >= 1 && category <= 6)
            subtitle = TextHelper.getString(249 + (kind - 4));
        else
            subtitle = TextHelper.getString(206 + kind);
    }

    public final void updateSymbol()
    {
        // Ids 0..9 use their own id, kind 40 uses 23, and ids 80..92 use 11..23; any other unit
        // keeps its symbol.
        if (unitId < 10)
            symbol = unitId;
        else
        if (kind == 40)
            symbol = 23;
        else
        if (unitId >= 80 && unitId <= 92)
            symbol = (byte) (11 + (unitId - 80));
    }

    // 物品/技能 ID 所属类别的位。
    public static byte itemCategory(byte skill)
    {
        // ID bands: 1..12 give 1, 13..20 give 2, 21..30 give 4, 31..39 give 8, 40..52 give 16,
        // 53..59 give 32, 60..87 give 64. 0, negatives and 88 and above give -1.
        byte result = -1;
        if (skill <= 0)
            result = -1;
        else if (skill < 13)
            result = 1;
        else if (skill < 21)
            result = 2;
        else if (skill < 31)
            result = 4;
        else if (skill < 40)
            result = 8;
        else if (skill < 53)
            result = 16;
        else if (skill < 60)
            result = 32;
        else if (skill < 88)
            result = 64;
        return result;
    }

    // 物品/技能 ID 对应的图标索引。
    public static byte iconIndex(byte skill)
    {
        // Category bands map to icons 0, 1, 3, 4, 5 and 2. The consumable band is split: 60..62
        // give 6, 63 gives 7, 64 gives 8, 65..67 give 9, 68..75 give 10, 76..78 give 11, 79..87
        // give 12. applyEffect uses icons 10 and 12 the same way.
        byte result = -1;
        if (skill <= 0)
            result = -1;
        else if (skill < 13)
            result = 0;
        else if (skill < 21)
            result = 1;
        else if (skill < 31)
            result = 3;
        else if (skill < 40)
            result = 4;
        else if (skill < 53)
            result = 5;
        else if (skill < 60)
            result = 2;
        else if (skill < 88)
        {
            if (skill <= 62)
                result = 6;
            else if (skill <= 63)
                result = 7;
            else if (skill <= 64)
                result = 8;
            else if (skill <= 67)
                result = 9;
            else if (skill <= 75)
                result = 10;
            else if (skill <= 78)
                result = 11;
            else if (skill <= 87)
                result = 12;
        }
        return result;
    }

    public final void moveTo(int x, int y, boolean b)
    {
        // Straight-line move with no check of the destination.
        moveTo(x, y, b, false);
    }

    // 开始向 (x, y) 移动；否则沿先横后竖的直线走，目标被占时可改到相邻空格。
    public final void moveTo(int x, int y, boolean shortestPath, boolean checkObstacles)
    {
        // findPath needs game.reachGrid already filled from this unit's tile.
        if (shortestPath)
            path = findPath(tileX, tileY, x, y);
        else
        {
            // With && binding before ||, the test accepts the four orthogonal neighbours, plus the
            // centre, which fails because it is occupied. They are tried left, up, down, right;
            // getUnitAt is called before the map bounds are checked.
            if (checkObstacles && Unit.game.getUnitAt(x, y) != null)
            {
                boolean found = false;
                for (int col = x - 1; col <= x + 1; col++)
                {
                    for (int row = y - 1; row <= y + 1; row++)
                        if (((col != x || row != y) && col == x || row == y) && Unit.game.getUnitAt(col, row) == null
                                && col >= 0 && col < Unit.game.mapCols && row >= 0 && row < Unit.game.mapRows)
                        {
                            x = col;
                            y = row;
                            found = true;
                            break;
                        }
                    if (found)
                        break;
                }
            }
            // Start tile first, then every horizontal step, then every vertical one, with no
            // terrain or unit checks. (2, 3) to (4, 2) gives (2, 3), (3, 3), (4, 3), (4, 2).
            path = new Vector();
            short[] tile = new short[2];
            tile[0] = tileX;
            tile[1] = tileY;
            path.addElement(tile);
            short x1 = (short) tileX;
            int distX = Math.abs(x - tileX);
            if (distX > 0)
            {
                int dx = (x - tileX) / distX;
                for (int i = 0; i < distX; i++)
                {
                    x1 += dx;
                    tile = new short[2];
                    tile[0] = x1;
                    tile[1] = (short) tileY;
                    path.addElement(tile);
                }

            }
            short y1 = (short) tileY;
            int distY = Math.abs(y - tileY);
            if (distY > 0)
            {
                int dy = (y - tileY) / distY;
                for (int i = 0; i < distY; i++)
                {
                    y1 += dy;
                    tile = new short[2];
                    tile[0] = x1;
                    tile[1] = y1;
                    path.addElement(tile);
                }

            }
        }
        // Records the final destination, which may have moved to a neighbour, and skips node 0,
        // the current tile.
        pathX = (byte) x;
        pathY = (byte) y;
        pathIndex = 1;
        moveState = 1;
    }

    // 从终点沿 reachGrid 中最大值的邻格回溯到起点，得到路径。
    public final Vector findPath(int x1, int y1, int x2, int y2)
    {
        // reachGrid holds remaining move, which grows toward the start, so stepping to the largest
        // neighbour walks back. Ties go up, down, left, right, and off-map neighbours count as 0.
        // The recursion ends at the start tile, so the path lists the start first and the
        // destination last, and the depth equals the path length.
        Vector path = null;
        short[] tile = new short[2];
        tile[0] = (short) x2;
        tile[1] = (short) y2;
        if (x1 == x2 && y1 == y2)
        {
            path = new Vector();
            path.addElement(tile);
            return path;
        }
        byte up = 0;
        byte down = 0;
        byte left = 0;
        byte right = 0;
        if (y2 > 0)
            up = Unit.game.reachGrid[y2 - 1][x2];
        if (y2 < Unit.game.mapRows - 1)
            down = Unit.game.reachGrid[y2 + 1][x2];
        if (x2 > 0)
            left = Unit.game.reachGrid[y2][x2 - 1];
        if (x2 < Unit.game.mapCols - 1)
            right = Unit.game.reachGrid[y2][x2 + 1];
        byte target = (byte) Math.max(Math.max(up, down), Math.max(left, right));
        if (target == up)
            path = findPath(x1, y1, x2, y2 - 1);
        else if (target == down)
            path = findPath(x1, y1, x2, y2 + 1);
        else if (target == left)
            path = findPath(x1, y1, x2 - 1, y2);
        else if (target == right)
            path = findPath(x1, y1, x2 + 1, y2);
        path.addElement(tile);
        return path;
    }

    public final Unit[] findNeighbors(int x, int y, byte b)
    {
        // Range comes from stats 3 and 4 of the equipped item.
        return collectNeighbors(x, y, getStat((byte) 3), getStat((byte) 4), b);
    }

    // 收集距离在 [r1, r2] 内的单位：mode 0 为敌方（含地形 9 的占位单位），2 为友方。
    public final Unit[] collectNeighbors(int x, int y, int r1, int r2, byte mode)
    {
        // Uses the same clamped box and Manhattan ring as markRange. Any mode other than 0 or 2
        // returns an empty array.
        Vector v = new Vector();
        int startX = x - r2;
        if (startX < 0)
            startX = 0;
        int startY = y - r2;
        if (startY < 0)
            startY = 0;
        int endX = x + r2;
        if (endX >= Unit.game.mapCols)
            endX = Unit.game.mapCols - 1;
        int endY = y + r2;
        if (endY >= Unit.game.mapRows)
            endY = Unit.game.mapRows - 1;
        for (int i = startX; i <= endX; i++)
            for (int j = startY; j <= endY; j++)
            {
                int dist = Math.abs(i - x) + Math.abs(j - y);
                if (dist < r1 || dist > r2)
                    continue;
                if (mode == 0)
                {
                    Unit unit = Unit.game.getUnitAt(i, j);
                    if (unit != null)
                    {
                        if (Unit.game.sides[unit.team] != Unit.game.sides[team])
                            v.addElement(unit);
                    } else
                    if (Unit.game.getTerrain(i, j) == 9)
                    {
                        // An empty terrain 9 tile yields an unregistered placeholder of kind -1
                        // and team -1; state 4 keeps draw from showing it.
                        Unit flag = Unit.createUnit((byte) -1, (byte) -1, i, j, false);
                        flag.moveState = 4;
                        v.addElement(flag);
                    }
                } else
                if (mode == 2)
                {
                    Unit unit = Unit.game.getUnitAt(i, j);
                    if (unit != null && Unit.game.sides[unit.team] == Unit.game.sides[team])
                        v.addElement(unit);
                }
            }

        Unit neighbors[] = new Unit[v.size()];
        v.copyInto(neighbors);
        return neighbors;
    }

    // 计算可移动范围。
    public final void fillReach(byte[][] grid)
    {
        // Starting at move + 1 keeps reached cells at 1 or more on a zeroed grid. With move 3 and
        // cost 1 per tile, the start holds 4, its neighbours 3, and tiles three steps away hold 1.
        floodFill(grid, tileX, tileY, move + 1, -1, category, team, false);
    }

    // 递归扩散剩余移动力；shortCircuit 时遇到空格即返回 true。
    public static boolean floodFill(byte[][] grid, int x, int y, int moveLeft, int fromDir, byte category, byte team, boolean shortCircuit)
    {
        // A cell is entered only with more move left than it already holds, which both prunes the
        // search and stops a 0 from entering a fresh cell.
        if (moveLeft <= grid[y][x])
            return false;
        grid[y][x] = (byte) moveLeft;
        if (shortCircuit && Unit.game.getUnitAt(x, y) == null)
            return true;
        int dist = 0;
        // fromDir names the step just taken (2 up, 1 down, 8 left, 4 right), so the search never
        // goes straight back. Off-map cost 10000 makes the remainder negative, so the grid is
        // never indexed outside the map.
        if (fromDir != 1)
        {
            dist = moveLeft - terrainCost(x, y - 1, category, team);
            if (dist >= 0 && floodFill(grid, x, y - 1, dist, 2, category, team, shortCircuit) && shortCircuit)
                return true;
        }
        if (fromDir != 2)
        {
            dist = moveLeft - terrainCost(x, y + 1, category, team);
            if (dist >= 0 && floodFill(grid, x, y + 1, dist, 1, category, team, shortCircuit) && shortCircuit)
                return true;
        }
        if (fromDir != 4)
        {
            dist = moveLeft - terrainCost(x - 1, y, category, team);
            if (dist >= 0 && floodFill(grid, x - 1, y, dist, 8, category, team, shortCircuit) && shortCircuit)
                return true;
        }
        if (fromDir != 8)
        {
            dist = moveLeft - terrainCost(x + 1, y, category, team);
            if (dist >= 0 && floodFill(grid, x + 1, y, dist, 4, category, team, shortCircuit) && shortCircuit)
                return true;
        }
        return false;
    }

    // 计算该兵种进入某格的消耗。
    private static int terrainCost(int x, int y, byte category, byte team)
    {
        // Off-map tiles cost 10000 and tiles holding another side's unit cost 1000, so both block.
        // Friendly units can be passed through.
        if (x < 0 || y < 0 || x >= Unit.game.mapCols || y >= Unit.game.mapRows)
            return 10000;
        Unit other = Unit.game.getUnitAt(x, y);
        if (other != null && Unit.game.sides[other.team] != Unit.game.sides[team])
            return 1000;
        byte terrain = Unit.game.getTerrain(x, y);
        // Category 8 ignores costTable: terrain 5 and 6 cost 2, tile IDs 70 and 71 block,
        // everything else costs 1.
        if (category == 8)
        {
            if (terrain == 6 || terrain == 5)
                return 2;
            if (Unit.game.tileMap[y][x] == 71 || Unit.game.tileMap[y][x] == 70)
                return 1000;
            return 1;
        }
        // Category-specific costs override costTable before the general lookup.
        if (category == 2 && terrain == 0)
            return 2;
        if (category == 4 && terrain == 3)
            return 3;
        if (terrain == 4)
        {
            if (category == 7)
                return 1;
            if (category == 4)
                return 4;
            if (category == 6 || category == 9)
                return 2;
        }
        return GameScreen.costTable[terrain];
    }

    // 预测伤害值，至少为 1。
    public static int damageOf(Unit attacker, byte weapon, Unit target, boolean counter)
    {
        // Weapon 0 deals nothing. Might is attack + bonus + weapon might (doubled when effective)
        // for classes 0 and 1, magic + 10 for class 2, and magic + bonus + weapon might otherwise.
        // The triangle adds or subtracts 1.
        if (weapon == 0)
            return 0;
        int r = 0;
        switch (weaponClass(weapon))
        {
            case 0:
            case 1:
            {
                int aObjDam = getStatValue((byte) 0, weapon);
                if (isEffective(weapon, target))
                    aObjDam <<= 1;
                r = attacker.attack + statBonus(attacker, (byte) 0, 2, false) + aObjDam;
                break;
            }
            case 2:
                r = attacker.magic + 10;
                break;
            default:
                r = attacker.magic + statBonus(attacker, (byte) 4, 2, false) + getStatValue((byte) 0, weapon);
                break;
        }
        if (target != null)
        {
            if (hasAdvantage(attacker, target))
                r++;
            else if (hasAdvantage(target, attacker))
                r--;
        }
        if (target != null)
        {
            // Weapon 28 adds the attacker's missing health.
            if (weapon == 28)
                r += attacker.maxHealth - attacker.currentHealth;
            if (weapon != 52 && weapon != 12)
            {
                // 按攻击者当前技能的类别扣除目标的相应防御。
                int reduction;
                // The reduction follows the class of attacker.activeSkill, not the weapon
                // argument; weapons 52 and 12 skip it.
                switch (weaponClass(attacker.activeSkill))
                {
                    case 0:
                    case 1:
                        reduction = defenseOf(target);
                        break;
                    case 2:
                        reduction = 0;
                        break;
                    default:
                        reduction = resistanceOf(target);
                        break;
                }
                if (reduction < 0)
                    reduction = 0;
                r -= reduction;
            }
            // Doubling comes before halving: attack 10 and might 5 against defense 6 gives 9,
            // doubled to 18 on a counter, and halved back to 9 if the target has 83 or skill 35.
            // Without a target, only raw might is returned, at least 1.
            if (counter)
                r <<= 1;
            if (target.activeSkill == 35 || hasItem(target, (byte) 83))
                r >>= 1;
        }
        if (r <= 0)
            r = 1;
        return r;
    }

    // 技能克制关系：unit 克制 other 时返回 true。
    public static boolean hasAdvantage(Unit unit, Unit other)
    {
        // Skills 29 and 30 on either side, or effectiveness in either direction, turn the triangle
        // off. Categories run 1 over 4, 4 over 2 and 2 over 1, and IDs 40..45 have a cycle of
        // their own in pairs.
        if (unit.activeSkill == 29 || other.activeSkill == 29)
            return false;
        if (unit.activeSkill == 30 || other.activeSkill == 30)
            return false;
        if (isEffective(unit.activeSkill, other))
            return false;
        if (isEffective(other.activeSkill, unit))
            return false;
        byte aCat = itemCategory(unit.activeSkill);
        byte bCat = itemCategory(other.activeSkill);
        if (aCat == 1 && bCat == 4)
            return true;
        if (aCat == 4 && bCat == 2)
            return true;
        if (aCat == 2 && bCat == 1)
            return true;
        if (unit.activeSkill == 42 || unit.activeSkill == 43)
            if (other.activeSkill == 40 || other.activeSkill == 41)
                return true;
        if (unit.activeSkill == 44 || unit.activeSkill == 45)
            if (other.activeSkill == 42 || other.activeSkill == 43)
                return true;
        if (unit.activeSkill == 40 || unit.activeSkill == 41)
            if (other.activeSkill == 44 || other.activeSkill == 45)
                return true;
        return false;
    }

    // 命中率：有对手时扣除其回避，结果限制在 0~100。
    public static int hitRate(Unit unit, byte weapon, Unit attacker)
    {
        // Skill 10, weapon hit 70 and score 5 give 30 + 70 + 5 = 105. Without an opponent the cap
        // is 200; against avoid 40 the result is 65, capped to 0..100. The avoid uses the
        // opponent's equipped item.
        int r = unit.skill + statBonus(unit, (byte) 1, 2, false);
        r *= 3;
        r += getStatValue((byte) 1, weapon);
        r += experienceScore(unit);
        if (attacker != null)
        {
            if (hasAdvantage(unit, attacker))
                r += 15;
            else if (hasAdvantage(attacker, unit))
                r -= 15;
        }
        if (r < 0)
            r = 0;
        if (r > 200)
            r = 200;
        if (attacker != null)
        {
            r -= avoidOf(attacker, attacker.activeSkill);
            if (r < 0)
                r = 0;
            if (r > 100)
                r = 100;
        }
        return r;
    }

    public static int critRate(Unit unit, byte weapon, Unit enemy)
    {
        // Item 82 adds missing health, item 84 on either side sets the rate to 0, and the result
        // stops at 99.
        int r = unit.skill + statBonus(unit, (byte) 1, 2, false);
        r += getStatValue((byte) 2, weapon);
        r += experienceScore(unit);
        if (hasItem(unit, (byte) 82))
            r += unit.maxHealth - unit.currentHealth;
        if (enemy != null)
            if (hasItem(enemy, (byte) 84) || hasItem(unit, (byte) 84))
                r = 0;
        if (r > 99)
            r = 99;
        return r;
    }

    // 以 defense 和地形计算的防御。
    private static final int defenseOf(Unit unit)
    {
        // Terrain defense comes from the unit's own tile. 65 adds 4 and 66 adds 8, but 65 is
        // checked first and the two never stack.
        int t = unit.defense + statBonus(unit, (byte) 3, 2, false);
        t += GameScreen.terrainDefense[game.getTerrain(unit.tileX, unit.tileY)];
        if (hasItem(unit, (byte) 65))
            t += 4;
        else if (hasItem(unit, (byte) 66))
            t += 8;
        return t;
    }

    // 以 magic 计算的防御。
    private static final int resistanceOf(Unit unit)
    {
        // Half of magic plus bonus, rounded down: magic 9 gives 4, and 8 with item 67.
        int t = unit.magic + statBonus(unit, (byte) 4, 2, false);
        t >>= 1;
        if (hasItem(unit, (byte) 67))
            t += 4;
        return t;
    }

    // 回避值，限制在 0~200。
    public static int avoidOf(Unit unit, byte skill)
    {
        // Speed 8 with weapon stat 5 of 2 gives power 6, doubled to 12; luck 5 and terrain 20
        // bring it to 37.
        int r = unit.powerOf(skill) << 1;
        r += unit.luck + statBonus(unit, (byte) 5, 2, false);
        r += GameScreen.terrainAvoid[game.getTerrain(unit.tileX, unit.tileY)];
        if (r > 200)
            r = 200;
        if (r <= 0)
            r = 0;
        return r;
    }

    public static boolean outclasses(Unit self, Unit enemy)
    {
        // Power 11 against 6 is a gap of 5 and counts.
        int diff = self.powerOf(self.activeSkill) - enemy.powerOf(enemy.activeSkill);
        return diff >= 5;
    }

    private int powerOf(byte skill)
    {
        // Speed plus bonus minus stat 5 of the given item; a heavy item can make it negative.
        return speed + statBonus(this, (byte) 2, 2, false) - getStatValue((byte) 5, skill);
    }

    // 战斗后获得的经验值。
    public final int experienceFor(Unit target, boolean useJump, boolean checkDay, boolean isCounter)
    {
        // Without checkDay the gain is 1. A category 10 target that is not the last of its kind
        // gives the flat table instead of the value-based gain.
        if (!checkDay)
            return 1;
        if (target != null && target.category == 10)
            if (!isLastOfKind(target, true))
                useJump = false;
        int r = 0;
        if (useJump && target != null)
        {
            // Bosses give 40 plus a third of the value gap, at least 30 and at most 100. Others
            // give 30 plus a third of the gap, at least 10: a gap of 30 gives 40, and rank 8
            // against target rank 5 divides by 2, giving 20. Counters halve the result.
            if (target.isBoss())
            {
                int d = (totalValue(target) - totalValue(this)) / 3;
                r = Math.max(40 + d, 30);
                if (r > 100)
                    r = 100;
            } else
            {
                int bonus = totalValue(target) - totalValue(this);
                bonus /= 3;
                r = Math.max(30 + bonus, 10);
                int rankDiff = rank - target.rank;
                rankDiff--;
                if (rankDiff > 0)
                    r /= rankDiff;
                if (r > 100)
                    r = 100;
            }
            if (isCounter)
                r /= 2;
        } else
        {
            // The flat gain falls from 12 at rank 0 to 1 at ranks 18 and 19; rank 20 and above
            // gives 0.
            int level = rank + 1;
            switch (level)
            {
                case 1:
                    r = 12;
                    break;
                case 2:
                    r = 11;
                    break;
                case 3:
                    r = 11;
                    break;
                case 4:
                    r = 10;
                    break;
                case 5:
                    r = 10;
                    break;
                case 6:
                    r = 9;
                    break;
                case 7:
                    r = 9;
                    break;
                case 8:
                    r = 8;
                    break;
                case 9:
                    r = 8;
                    break;
                case 10:
                    r = 7;
                    break;
                case 11:
                    r = 7;
                    break;
                case 12:
                    r = 6;
                    break;
                case 13:
                    r = 6;
                    break;
                case 14:
                    r = 5;
                    break;
                case 15:
                    r = 4;
                    break;
                case 16:
                    r = 3;
                    break;
                case 17:
                    r = 2;
                    break;
                case 18:
                    r = 2;
                    break;
                case 19:
                    r = 1;
                    break;
                case 20:
                    r = 1;
                    break;
            }
        }
        // Equipped ID 7 doubles the gain.
        boolean doubled = activeSkill == 7;
        if (doubled)
            r <<= 1;
        return r;
    }

    private static int experienceScore(Unit unit)
    {
        // Experience 250 gives 25; team 1 non-monsters add half of selectedUnit's experience, and
        // the total stops at 99.
        int exp = unit.experience / 10;
        if (selectedUnit != null && !isMonster(unit.category) && unit.team == 1)
            exp += selectedUnit.experience >> 1;
        if (exp >= 99)
            exp = 99;
        return exp;
    }

    // 按兵种取可选条目列表，每条为 [ID, 默认数量]。
    public static Vector shopList(byte kind, boolean level)
    {
        // Each entry is a new [ID, default count] array, so changing an entry does not change the
        // table.
        byte cls = 0;
        if (!level)
            cls = classIndex[kind];
        byte indices[] = null;
        if (cls != -1)
            indices = unitClassTable[cls];
        if (indices == null)
            return new Vector();
        Vector v = new Vector(indices.length);
        for (int i = 0; i < indices.length; i++)
        {
            byte[] data = new byte[2];
            data[0] = indices[i];
            data[1] = (byte) getStatValue((byte) 6, indices[i]);
            v.addElement(data);
        }
        return v;
    }

    // 单位在指定格的价值，地形 6 上加 15。
    public static int combatBonus(Unit attacker, int tx, int ty, Unit defender)
    {
        if (attacker == null) return 0;
        // Uses the value at the unit's current tile and adds 15 only when the given tile is
        // terrain 6.
        int pow = totalValue(attacker);
        byte terr = Unit.game.getTerrain(tx, ty);
        if (terr == 6) pow += 15;
        return pow;
    }

    // 单位的综合价值。
    public static int totalValue(Unit unit)
    {
        int val = 0;
        // Defense and resistance are each tripled and scaled by (avoid / 2 + 100) percent, then by
        // (power + 100) percent. Defense 6, avoid 40 and power 6 give 18 * 120 / 100 = 21, then 21
        // * 106 / 100 = 22. Category 10 adds 1000.
        val += unit.maxHealth + attackValue(unit);
        val += (defenseOf(unit) * 3) * (avoidOf(unit, unit.activeSkill) / 2 + 100) / 100 * (unit.powerOf(unit.activeSkill) + 100) / 100;
        val += (resistanceOf(unit) * 3) * (avoidOf(unit, unit.activeSkill) / 2 + 100) / 100 * (unit.powerOf(unit.activeSkill) + 100) / 100;
        val += unit.move;
        if (unit.category == 10) val += 1000;
        return val;
    }

    // 玩家单位价值总和。
    public static int totalValueOfTeam()
    {
        int result = 0;
        for (int i = 0; i < Unit.game.units.size(); i++)
        {
            Unit unit = (Unit) Unit.game.units.elementAt(i);
            if (unit.team == 0)
                result += totalValue(unit);
        }
        return result;
    }

    // 攻击能力的价值。
    public static int attackValue(Unit unit)
    {
        // Damage is taken with no target, so it is raw might of at least 1; weapon class 2 scores
        // 0. Damage 10 with hit 100 and power 0 gives 30, and crit 10 raises it to 33. Classes
        // 3..15 scale by 1.2, holy IDs by 1.5 and mounted units by 1.3, in that order.
        int damage = damageOf(unit, unit.activeSkill, null, false);
        byte weapon = weaponClass(unit.activeSkill);
        if (weapon == 2)
            return 0;
        int oppValue = damage * 3 * (hitRate(unit, unit.activeSkill, null) / 2 + 50) / 100 * (unit.powerOf(unit.activeSkill) + 100) / 100;
        if (weapon >= 3 && weapon <= 15)
            oppValue = oppValue * 12 / 10;
        if (isHoly(unit.activeSkill))
            oppValue = oppValue * 15 / 10;
        if (unit.isMounted())
            oppValue = oppValue * 13 / 10;
        oppValue = oppValue * (critRate(unit, unit.activeSkill, null) + 100) / 100;
        return oppValue;
    }

    // 绘制单位；屏幕外的不画。
    public final void draw(Graphics g, int dx, int dy)
    {

        // Category 10 units are never culled, but ids 93 and 94 are never drawn. Other units are
        // skipped when their 24-pixel box lies fully outside the view.
        if (category == 10)
        {
            if (unitId == 93 || unitId == 94)
                return;
        } else
        {
            if (pixelX + dx >= Unit.game.viewWidth)
                return;
            if (pixelX + dx + 24 <= 0)
                return;
            if (pixelY + dy >= Unit.game.viewHeight)
                return;
            if (pixelY + dy + 24 <= 0)
                return;
        }
        // Placeholders (state 4) and units with flag 1 are not drawn.
        if (moveState != 4 && !hasFlag((byte) 1))
        {
            if (flashActive)
            {
                int shakeX;
                if (blinkFlag)
                    shakeX = -2;
                else
                    shakeX = 2;
                int shakeY = 0;
                // Each flashing draw advances the shared random sequence, so later rolls depend on
                // how many frames were drawn.
                Rng.nextRandom();
                if (category != 10)
                {
                    drawBase(g, dx + shakeX, dy + shakeY);
                    return;
                } else
                {
                    // Category 10 units are always drawn 24 pixels up and to the left of their
                    // position.
                    drawBase(g, (dx - 24) + shakeX, (dy - 24) + shakeY);
                    return;
                }
            }
            if (category == 10)
            {
                drawBase(g, dx - 24, dy - 24);
                return;
            }
            if (moveState == 2)
            {
                // Selected units are drawn from selectedFrames: row 0 for any team but 2, row 1
                // for team 2, and column GameScreen.mapIndex(category).
                int j2 = GameScreen.mapIndex(category);
                if (team != 2)
                {
                    Unit.game.selectedFrames[0][j2].draw(g, pixelX + dx, pixelY + dy);
                    return;
                } else
                {
                    Unit.game.selectedFrames[1][j2].draw(g, pixelX + dx, pixelY + dy);
                    return;
                }
            } else
            {
                drawBase(g, dx, dy);
                return;
            }
        }
    }

    private void drawBase(Graphics g, int dx, int dy)
    {
        // Calls Actor's draw directly, skipping this class's culling and state checks.
        super.draw(g, dx, dy);
    }

    // 绘制 "hp/maxHealth" 文字与可选的血条，返回占用宽度。
    public final int drawInfo(Graphics g, int x, int y, int frameWidth, byte hp, int minWidth, boolean withFrame, boolean drawHealthBar, boolean drawName)
    {
        // A frame shifts the text 28 pixels right. The width counts from x, so it includes that
        // indent, and is at least minWidth: x 10 with text 30 wide gives 58. The bar, drawn 15
        // pixels below y, uses the same width.
        int textX = x;
        int textY = y;
        if (withFrame)
        {
            Unit.game.drawFrame(g, 0, x, y, frameWidth);
            textX += 28;
        }
        String text = new StringBuffer().append(hp).append("/").append(maxHealth).toString();
        int textWidth = Rng.textWidth((byte) 0, text);
        Rng.drawText(g, text, textX, textY + 6, 0, 6);
        int dw = textX + textWidth - x;
        if (dw < minWidth)
            dw = minWidth;
        int barY = textY + 13 + 2;
        int barX = x;
        if (drawHealthBar)
            GameScreen.drawProgressBar(g, this, hp, barX, barY, dw);
        return dw;
    }
}
