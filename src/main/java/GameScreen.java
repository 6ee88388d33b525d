/*
 * The one game screen: the title menu, help and story text, the map with its three phases
 * (player, enemy, allies), the action and item lists, the shop, and the battle scene that plays
 * an exchange written into combatLog through two Fighters. Rng calls init once, then
 * tick every unpaused frame, render, and handleKey, which only queues the key
 * for the next tick. Stages come from /stages.txt; the clock stands still while the game is paused.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * init stores this object in Unit.game, which Actor reads for the clock, and each Fighter is built
 * with a reference to it.
 */
public final class GameScreen extends TextHelper {

    /**
     * mode selects the branch taken by tick and render; the map switches to M_BATTLE for each
     * exchange, and endExchange switches back.
     */
    public static final byte M_TITLE = 1, M_HELP = 2, M_STORY = 3, M_MAP = 4, M_BATTLE = 5;

    // map steps
    private static final byte S_FREE = 0, S_SELECT = 1, S_MOVE = 2, S_LIST = 3, S_TARGET = 4, S_AI = 5, S_END = 6;

    // lists
    private static final byte L_ACTION = 0, L_ITEMS = 1, L_ITEM = 2, L_SHOP = 3, L_SYSTEM = 4;

    // action codes: the string id of each entry
    private static final int A_ATTACK = 360, A_WAIT = 361, A_ITEMS = 362, A_EQUIP = 363, A_USE = 364,
            A_DISCARD = 365, A_HEAL = 366, A_CLASS = 367, A_SHOP = 368, A_ARENA = 369, A_SUMMON = 370,
            A_END = 371, A_SAVE = 372, A_MUSIC = 373, A_TITLE = 374;

    // terrain 0..10: plain, road, grass, forest, river, hill, fort, village, peak, gate, wall
    public static int[] costTable = { 1, 1, 1, 2, 5, 3, 1, 1, 1000, 1000, 1000 };
    /**
     * These per-terrain bonuses are shown in the info panel as defense/avoid; a forest shows 1/20
     * and a hill 2/30.
     */
    public static int[] terrainDefense = { 0, 0, 0, 1, 0, 2, 3, 0, 0, 0, 0 };
    public static int[] terrainAvoid = { 0, 0, 5, 20, 0, 30, 20, 10, 40, 0, 0 };
    public static byte[] levelPalettes = { 1, 8, 12 };

    public static long pauseTime;
    /**
     * Holds one 7-byte array per blow: [0] the striking side (0 for the exchange's first unit),
     * [1] 0 on a hit and 1 on a miss, [2] 0 on a critical and 1 otherwise, and [5] the damage
     * dealt; the other bytes are left at 0 here.
     */
    public static Vector combatLog = new Vector();
    /**
     * tickBattle advances this each time Fighter.finished is set, before it asks
     * Fighter.loadNextEvent for the next blow.
     */
    public static int blowIndex;
    /**
     * The Fighters of the current exchange, created in startExchange and ticked and drawn by the
     * battle branches.
     */
    public static Fighter attacker;
    public static Fighter defender;

    public byte mode;
    public int menuIndex;
    /**
     * Game time in ms: wall time minus all paused time, refreshed at the start of every tick.
     */
    public long clock;
    private long pausedFor;
    /**
     * Key bits are ORed together between ticks and cleared when tick reads them, so a press
     * between frames is not lost, but two presses of one key in the same frame count once. Bits 1,
     * 2, 4 and 8 move up, down, left and right; 16 confirms; 1024 confirms in menus and opens the
     * system list on the free map; 2048 backs out.
     */
    private int keys;
    String[] lines;
    /**
     * The first wrapped line shown on the help and story screens.
     */
    private int scroll;
    private String softLeft, softRight;

    // stage data
    private int[] stageData;
    /**
     * Index into stageData of each stage's column count, filled in by init.
     */
    private int[] stageStart;
    /**
     * Maps a tile index to a terrain class 0..10, filled from the pairs after the last stage; a
     * tile index that is never listed maps to 0. Tiles 11 and 12 also add the shop and arena
     * entries to the action list.
     */
    private byte[] tileTerrain = new byte[128];
    public int stage;
    public int mapCols;
    public int mapRows;
    /**
     * Tile indices per [row][column]; breakGate rewrites entries and saveGame stores the whole
     * grid, so a change survives loading.
     */
    public byte[][] tileMap;
    /**
     * A non-zero entry marks a tile that the selected or planning unit can reach; filled by
     * Unit.fillReach.
     */
    public byte[][] reachGrid;
    /**
     * A non-zero entry marks a tile drawn in red during target choice; filled by Unit.markRange.
     */
    private byte[][] rangeGrid;

    public Vector units = new Vector();
    public Unit[][] board;
    public byte[] teamSizes;
    /**
     * Side of each team: teams 0 and 1 share side 0 and team 2 is side 1, so distanceToFoe treats
     * the player and allies as friends.
     */
    public byte[] sides = { 0, 0, 1 };
    /**
     * The unit whose action is in progress; every list and target step reads it, and it is set
     * back to null when the action ends or is cancelled.
     */
    public Unit currentUnit;
    public boolean dirty;
    public int turn;
    public int spawnCount;
    /**
     * healTo is the health that healTarget rises to, one point per tick in tickMap, while all
     * other map input waits.
     */
    public byte healTo;
    public Unit healTarget;
    /**
     * Queued Menu messages; only the head one is drawn, and it holds back title and map input
     * until it is dismissed or expires.
     */
    public Vector messages = new Vector();

    // view: viewWidth and viewHeight are the right and bottom edge of the map view
    public int viewWidth;
    /**
     * viewHeight is screenHeight minus 44, which is the height of the info panel below the map.
     */
    public int viewHeight;
    /**
     * viewX and viewY are the map scroll in pixels; cursorX and cursorY are in tiles.
     */
    int viewX, viewY, cursorX, cursorY;
    byte step;
    /**
     * The team whose phase is running: 0, then 2, then 1.
     */
    byte phase;
    /**
     * The tile where the selected unit stood, restored by cancelMove.
     */
    private int originX, originY;

    /**
     * The kind of list that openList built last; tickList uses it to decide what back and confirm
     * do.
     */
    private byte listKind;
    /**
     * Parallel arrays holding the code of each row and its label. For action and system lists the
     * code is a string id; for item and shop lists it is the item id.
     */
    int[] listCodes;
    String[] listText;
    /**
     * Item records of the open items or shop list: [0] is the item id, and [1] is the number shown
     * after the name in the items list.
     */
    private byte[][] listItems;
    private byte[] chosenItem;
    /**
     * Candidates for the target step, cycled with the direction keys.
     */
    private Unit[] targets;
    private boolean healing;
    /**
     * True when the defender is not in units; startExchange sets it, and endExchange reads it to
     * pay the prize.
     */
    private boolean arena;
    private Unit aiUnit, aiTarget;
    Unit fightA, fightB;
    /**
     * Working health of fightA and fightB while the blows are rolled; the units themselves change
     * only in endExchange.
     */
    private int[] fightHp = new int[2];
    /**
     * 0 while blows remain; otherwise the clock when the last blow finished. The exchange closes
     * 600 ms later.
     */
    private long battleEnd;
    /**
     * 0 while the stage runs, 1 when it is won, 2 when it is lost; a non-zero value stops endPhase
     * and later checkEnd calls.
     */
    private byte stageEnd;
    /**
     * True for exchanges started by tickAi, which has already rested the unit, so endExchange
     * skips endAction.
     */
    private boolean fromAi;

    // images
    private ImageSprite[] tiles;
    /**
     * [team slot][category] holds two 24 px frames made from the units sheet at (0, category) and
     * (1, category).
     */
    private ImageSprite[][][] unitFrames = new ImageSprite[3][11][];
    /**
     * [0] is for team 0 and [1] for team 2, taken from position 2 of each category row; team 1 has
     * none.
     */
    public ImageSprite[][] selectedFrames = new ImageSprite[2][11];
    private ImageSprite cursor;
    /**
     * Only its icons are used here: the item icons in lists and the shop and arena markers on the
     * map.
     */
    public Menu cellPanel = new Menu(null, null, 0, 0);

    // battle scene
    public int areaWidth;
    public int clipWidth;
    private Vector sprites = new Vector();
    public ImageSprite[] hpPips;
    public ImageSprite hpBar;
    public ImageSprite fireSprite;
    public ImageSprite thunderSprite;
    public ImageSprite windSprite;
    public Actor burstFx;
    public Actor badgeFx;
    public Actor dustFx;
    public Actor splashFx;
    private long shakeEnd;
    private boolean shakeVertical;
    /**
     * Frames left of the full-screen colour flash; renderBattle counts it down, so the flash lasts
     * that many drawn frames.
     */
    private int overlayTicks;
    private int overlayColor;

    public GameScreen() {
        viewWidth = screenWidth;
        viewHeight = screenHeight - 44;
        areaWidth = screenWidth >> 1;
        clipWidth = screenWidth;
    }

    public void init() throws IOException {
        // This is set first because Actor.spawn and Actor.draw read the clock through Unit.game.
        Unit.game = this;
        Rng.loadResources(false);
        Rng.loadData("/d.bin");
        Rng.loadCharSets();
        TextHelper.initSinTable();
        Rng.initTracks();
        tiles = cells("tiles", 11);
        // Sheet flavor for each team slot: slot 0 uses flavor 1, slot 1 flavor 0 and slot 2 flavor
        // 2; framesFor picks the slot from the team.
        byte[] flavors = { 1, 0, 2 };
        for (int f = 0; f < 3; f++) {
            ImageSprite sheet = new ImageSprite("units", flavors[f]);
            for (int c = 0; c < 11; c++) {
                unitFrames[f][c] = new ImageSprite[] { new ImageSprite(sheet, 0, c, 24, 24),
                        new ImageSprite(sheet, 1, c, 24, 24) };
                // Slot 1 gets no selected frames; f >> 1 maps slots 0 and 2 to indices 0 and 1.
                if (f != 1)
                    selectedFrames[f >> 1][c] = new ImageSprite(sheet, 2, c, 24, 24);
            }
        }
        cursor = new ImageSprite("cursor");
        cellPanel.icons = cells("icons", 13);
        hpPips = cells("hp", 2);
        hpBar = new ImageSprite("bar");
        fireSprite = new ImageSprite("m0");
        thunderSprite = new ImageSprite("m1");
        windSprite = new ImageSprite("m2");
        burstFx = new Actor(cells("fx0", 3));
        badgeFx = new Actor(cells("fx1", 3));
        dustFx = new Actor(cells("fx2", 3));
        splashFx = new Actor(cells("fx3", 3));
        stageData = readNumbers("/stages.txt");
        // Walks the stages to find where each one starts: a stage holds cols, rows, cols * rows
        // tiles, a unit count and eight numbers per unit. For a 3 x 2 map with one unit starting
        // at index 1, p moves to 9 (the unit count) and then to 18, the next stage.
        int p = 1;
        stageStart = new int[stageData[0]];
        for (int s = 0; s < stageStart.length; s++) {
            stageStart[s] = p;
            p += 2 + stageData[p] * stageData[p + 1];
            p += 1 + stageData[p] * 8;
        }
        // After the last stage come a pair count, then a tile index and a terrain class for each
        // pair.
        for (int n = stageData[p++]; n > 0; n--, p += 2)
            tileTerrain[stageData[p]] = (byte) stageData[p + 1];
        toTitle();
    }

    // an image cut into n equal cells side by side
    private static ImageSprite[] cells(String name, int n) {
        // Cells are src.width / n wide, rounded down, and as tall as the image.
        ImageSprite src = new ImageSprite(name);
        ImageSprite[] parts = new ImageSprite[n];
        for (int i = 0; i < n; i++)
            parts[i] = new ImageSprite(src, i, 0, src.width / n, src.height);
        return parts;
    }

    // all the numbers of a text resource; '#' starts a comment up to the end of the line
    private static int[] readNumbers(String name) throws IOException {
        // Collects the decimal digit runs of a resource. Any other character ends a number, so
        // '-3' reads as 3, and '#' hides digits until the next newline: '12 # 34\n5' gives 12 and
        // 5. A number still in progress at the end of input is kept.
        InputStream in = "".getClass().getResourceAsStream(name);
        Vector v = new Vector();
        int n = -1;
        boolean comment = false;
        for (int c = in.read(); ; c = in.read()) {
            if (c == '#')
                comment = true;
            else if (c == '\n')
                comment = false;
            if (!comment && c >= '0' && c <= '9') {
                n = (n < 0 ? 0 : n * 10) + c - '0';
            } else {
                if (n >= 0)
                    v.addElement(new Integer(n));
                n = -1;
                if (c == -1)
                    break;
            }
        }
        in.close();
        int[] r = new int[v.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = ((Integer) v.elementAt(i)).intValue();
        return r;
    }

    public void update() {
        // pauseTime holds how long the pause lasted: the game clock resumes where it stopped
        pausedFor += pauseTime;
    }

    public void handleKey(int mask) {
        keys |= mask;
    }

    private void setSoftKeys(int left, int right) {
        // A negative id leaves that soft key blank; the labels are kept for render and also passed
        // to the canvas.
        softLeft = left < 0 ? null : getString(left);
        softRight = right < 0 ? null : getString(right);
        canvas.setSoftKeys(softLeft, softRight);
    }

    private void toTitle() {
        // This also empties messages, so a message meant for the title screen must be added after
        // this call.
        mode = M_TITLE;
        menuIndex = 0;
        sprites.removeAllElements();
        messages.removeAllElements();
        setSoftKeys(6, -1);
        Rng.playMusic(0, 0);
    }

    private void showText(byte m, String text) {
        mode = m;
        scroll = 0;
        // Text is wrapped 8 px narrower than the screen to match the 4 px margins that render
        // uses.
        lines = wrapText(text, screenWidth - 8, Rng.font);
    }

    public void tick() throws IOException {
        // The clock is fixed for the whole tick, so every comparison within it uses the same time.
        clock = System.currentTimeMillis() - pausedFor;
        int k = keys;
        keys = 0;
        if (mode == M_TITLE) {
            if (tickMessages(k))
                return;
            if ((k & 1) != 0)
                menuIndex = (menuIndex + Rng.maxLabel) % (Rng.maxLabel + 1);
            if ((k & 2) != 0)
                menuIndex = (menuIndex + 1) % (Rng.maxLabel + 1);
            if ((k & (16 | 1024)) != 0) {
                // Entry 0 starts a new game through the story text, entry 1 loads the save, and
                // any other entry shows help.
                if (menuIndex == 0) {
                    showText(M_STORY, getString(10));
                    setSoftKeys(6, -1);
                } else if (menuIndex == 1) {
                    loadGame();
                } else {
                    showText(M_HELP, getFormattedString(41, true));
                    setSoftKeys(-1, 9);
                }
            }
        } else if (mode == M_HELP || mode == M_STORY) {
            // Counts the lines that fit above a 24 px margin; scrolling down stops once the last
            // line is visible, so 25 lines with 10 visible allow scroll values 0..15.
            int visible = (screenHeight - 24) / Rng.font.getHeight();
            if ((k & 1) != 0 && scroll > 0)
                scroll--;
            if ((k & 2) != 0 && scroll + visible < lines.length)
                scroll++;
            if (mode == M_HELP && (k & 2048) != 0)
                toTitle();
            if (mode == M_STORY && (k & (16 | 1024)) != 0) {
                // A new game starts with no carried army, 5000 gold and no arena fights counted.
                Unit.army.removeAllElements();
                Unit.gold = 5000;
                spawnCount = 0;
                loadStage(0, false);
            }
        } else if (mode == M_MAP) {
            tickMap(k);
        } else if (mode == M_BATTLE) {
            tickBattle();
        }
    }

    // ---------------------------------------------------------------- stages

    private void clearMap() {
        // Replaces the unit list and board instead of emptying them, and clears effects, messages
        // and heal state.
        units = new Vector();
        board = new Unit[3][64];
        teamSizes = new byte[3];
        sprites.removeAllElements();
        messages.removeAllElements();
        currentUnit = null;
        healTarget = null;
        Unit.spawnedThisRound = false;
    }

    // builds stage s; with carry the units of Unit.army take the places of the listed heroes
    private void loadStage(int s, boolean carry) {
        // readMap runs before clearMap because it sets the map size; stage entries then become
        // units in listed order. With carry, a team 0 hero that has a record in Unit.army is
        // rebuilt from that record at the listed tile; a hero listed in an earlier stage but
        // without a record is left out; team 2 ids 80..94 are held back.
        stage = s;
        int p = readMap(s);
        clearMap();
        Vector bosses = new Vector();
        for (int n = stageData[p++]; n > 0; n--, p += 8) {
            int[] d = stageData;
            byte[] r = carry && d[p + 1] == 0 ? record(d[p + 4]) : null;
            if (r != null) {
                Unit.resetTurn(unpack(r, d[p + 2], d[p + 3]));
                Unit.army.removeElement(r);
            } else if (carry && d[p + 1] == 0 && listedBefore(s, d[p + 4])) {
                // fell in an earlier stage
            } else if (d[p + 1] == 2 && d[p + 4] >= 80 && d[p + 4] <= 94) {
                bosses.addElement(new Integer(p));
            } else {
                makeUnit(p);
            }
        }
        // Records still in the army were not listed in this stage; they are placed on the nearest
        // free tile around unit 0.
        for (int i = 0; i < Unit.army.size(); i++) {
            Unit u = unpack((byte[]) Unit.army.elementAt(i), 0, 0);
            Unit.resetTurn(u);
            placeNear(u, getUnitById((byte) 0));
        }
        Unit.army.removeAllElements();
        Unit.computeAverages();
        // Held-back units are made only after Unit.computeAverages, so they are the last units
        // created.
        for (int i = 0; i < bosses.size(); i++)
            makeUnit(((Integer) bosses.elementAt(i)).intValue());
        turn = 1;
        mode = M_MAP;
        Unit lord = getUnitById((byte) 0);
        cursorX = lord == null ? 0 : lord.tileX;
        cursorY = lord == null ? 0 : lord.tileY;
        // Shows the stage number counted from 1, then hands control to the player phase.
        addOption(null, formatWithArg(376, String.valueOf(s + 1)), null, null, -1, -1);
        startPhase((byte) 0);
    }

    private static byte[] record(int id) {
        // Records keep the unit id at [1]; the first match is returned.
        for (int i = 0; i < Unit.army.size(); i++) {
            byte[] r = (byte[]) Unit.army.elementAt(i);
            if (r[1] == id)
                return r;
        }
        return null;
    }

    // whether a hero of this id is listed in a stage before s
    private boolean listedBefore(int s, int id) {
        // Skips the map of each earlier stage to reach its unit entries of eight numbers each, and
        // checks the team (entry + 1) and unit id (entry + 4).
        for (int t = 0; t < s; t++) {
            int p = stageStart[t];
            p += 2 + stageData[p] * stageData[p + 1];
            for (int n = stageData[p++]; n > 0; n--, p += 8)
                if (stageData[p + 1] == 0 && stageData[p + 4] == id)
                    return true;
        }
        return false;
    }

    private int readMap(int s) {
        // Allocates the tile, reach and range grids at the stage's size and returns the index of
        // its unit count.
        int p = stageStart[s];
        mapCols = stageData[p++];
        mapRows = stageData[p++];
        tileMap = new byte[mapRows][mapCols];
        reachGrid = new byte[mapRows][mapCols];
        rangeGrid = new byte[mapRows][mapCols];
        for (int y = 0; y < mapRows; y++)
            for (int x = 0; x < mapCols; x++)
                tileMap[y][x] = (byte) stageData[p++];
        return p;
    }

    // one stage entry: kind team x y unitId rank weapon item
    private void makeUnit(int p) {
        int[] d = stageData;
        Unit u = Unit.createUnit((byte) d[p], (byte) d[p + 1], d[p + 2], d[p + 3], true);
        u.unitId = (byte) d[p + 4];
        u.rank = (byte) d[p + 5];
        u.activeSkill = (byte) d[p + 6];
        u.specialSkill = (byte) d[p + 7];
        u.category = Unit.categoryOf(u.kind);
        // Team 0 units with ids below 10 use their own row of the data tables; every other unit
        // uses rows 10 + kind and 10 + category.
        if (u.unitId < 10 && u.team == 0)
            Unit.applyStats(u, u.unitId, u.unitId);
        else
            Unit.applyStats(u, 10 + u.kind, 10 + u.category);
        Unit.finishSetup(u);
        // a staff is never chosen as a skill: the unit carries it in front as listed
        for (int i = 0; u.activeSkill == 0 && i < u.items.size(); i++) {
            // This search runs only while no weapon is set: if class flag 32 is set, the first
            // item of category 32 is equipped and moved to the front of the list.
            byte[] item = (byte[]) u.items.elementAt(i);
            if (Unit.itemCategory(item[0]) == 32 && (u.classFlags & 32) != 0) {
                u.activeSkill = item[0];
                u.items.removeElement(item);
                u.items.insertElementAt(item, 0);
            }
        }
    }

    // record: team + 1, unitId, kind, rank, 8 stats, hp, x, y, rest, experience (2), special, active, items
    private static byte[] pack(Unit u) {
        // Length is 20 bytes plus 2 per item, so three items give 26; each stat is cast to a byte,
        // and experience is stored high byte first.
        byte[] r = new byte[20 + 2 * u.items.size()];
        r[0] = (byte) (u.team + 1);
        r[1] = u.unitId;
        r[2] = u.kind;
        r[3] = u.rank;
        for (int i = 0; i < 8; i++)
            r[4 + i] = (byte) stat(u, i);
        r[12] = u.currentHealth;
        r[13] = u.tileX;
        r[14] = u.tileY;
        r[15] = u.rest;
        r[16] = (byte) (u.experience >> 8);
        r[17] = (byte) u.experience;
        r[18] = u.specialSkill;
        r[19] = u.activeSkill;
        for (int i = 0; i < u.items.size(); i++) {
            byte[] item = (byte[]) u.items.elementAt(i);
            r[20 + 2 * i] = item[0];
            r[21 + 2 * i] = item[1];
        }
        return r;
    }

    private Unit unpack(byte[] r, int x, int y) {
        // The team is stored plus one, so [0] - 1 gives it back. The tile comes from the caller,
        // not from [13] and [14]: loadStage passes the listed tile or a 0,0 placeholder, and
        // loadGame passes the saved one.
        Unit u = Unit.createUnit(r[2], (byte) (r[0] - 1), x, y, true);
        u.unitId = r[1];
        u.rank = r[3];
        for (int i = 0; i < 8; i++)
            setStat(u, i, r[4 + i]);
        u.currentHealth = r[12];
        u.rest = r[15];
        // The low byte is masked to avoid sign extension: bytes 1 and 44 give 300.
        u.experience = (short) ((r[16] << 8) | (r[17] & 255));
        u.specialSkill = r[18];
        u.category = Unit.categoryOf(u.kind);
        u.classFlags = Unit.classFlagsOf(u.kind);
        u.updateName();
        u.updateTitle();
        u.updateSymbol();
        for (int i = 20; i < r.length; i += 2)
            u.addItem(r[i], r[i + 1]);
        // The weapon is set only after the items are added back, so the saved value is the one the
        // unit ends with.
        u.activeSkill = r[19];
        return u;
    }

    private static int stat(Unit u, int i) {
        // Stat order 0..7 is attack, skill, speed, defense, magic, luck, max health and move;
        // pack, unpack, addStats and Unit.statCaps share this order.
        switch (i) {
            case 0: return u.attack;
            case 1: return u.skill;
            case 2: return u.speed;
            case 3: return u.defense;
            case 4: return u.magic;
            case 5: return u.luck;
            case 6: return u.maxHealth;
            default: return u.move;
        }
    }

    private static void setStat(Unit u, int i, int v) {
        byte b = (byte) v;
        switch (i) {
            case 0: u.attack = b; break;
            case 1: u.skill = b; break;
            case 2: u.speed = b; break;
            case 3: u.defense = b; break;
            case 4: u.magic = b; break;
            case 5: u.luck = b; break;
            case 6: u.maxHealth = b; break;
            default: u.move = b; break;
        }
    }

    // adds gains to the stats, held to Unit.statCaps; returns the labels of what rose
    private static String addStats(Unit u, byte[] gains) {
        // Each stat rises by its gain but not past its cap, and a gain that would not raise it is
        // skipped, so stats never fall. Attack 18 with cap 20 and gain 3 becomes 20 and adds its
        // label with '+2'. A rise in max health lifts current health by the same amount.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 8; i++) {
            int v = stat(u, i) + gains[i];
            if (v > Unit.statCaps[i])
                v = Unit.statCaps[i];
            if (v > stat(u, i)) {
                sb.append(getString(408 + i)).append('+').append(v - stat(u, i)).append(' ');
                if (i == 6)
                    u.currentHealth += v - stat(u, i);
                setStat(u, i, v);
            }
        }
        return sb.toString();
    }

    private void saveGame() {
        // Save layout: a stage byte, a turn short, a gold int, the full tile grid, a unit count
        // byte, then each packed record after its length byte. On an IOException nothing is shown.
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            o.writeByte(stage);
            o.writeShort(turn);
            o.writeInt(Unit.gold);
            for (int y = 0; y < mapRows; y++)
                o.write(tileMap[y]);
            o.writeByte(units.size());
            for (int i = 0; i < units.size(); i++) {
                byte[] r = pack((Unit) units.elementAt(i));
                o.writeByte(r.length);
                o.write(r);
            }
            Rng.writeRecord("save", 0, bo.toByteArray());
            addOption(null, getString(381), null, null, -1, -1);
        } catch (IOException e) {
        }
    }

    private void loadGame() throws IOException {
        // With no record, a message is shown and the title screen stays as it was.
        byte[] data = Rng.readRecord("save", 0);
        if (data == null) {
            addOption(null, getString(380), null, null, -1, -1);
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        stage = in.readByte();
        // readMap supplies the grid sizes; the saved tiles then overwrite the stage's own, so
        // broken gates stay broken.
        readMap(stage);
        clearMap();
        turn = in.readShort();
        Unit.gold = in.readInt();
        for (int y = 0; y < mapRows; y++)
            in.readFully(tileMap[y]);
        for (int n = in.readByte(); n > 0; n--) {
            byte[] r = new byte[in.readByte()];
            in.readFully(r);
            // Units are rebuilt at their saved tiles.
            unpack(r, r[13], r[14]);
        }
        Unit.computeAverages();
        cursorX = getUnitById((byte) 0).tileX;
        cursorY = getUnitById((byte) 0).tileY;
        mode = M_MAP;
        phase = 0;
        // Calling toFree instead of startPhase keeps the saved rest flags, since startPhase for
        // team 0 clears them all. Unit id 0 must be present for the cursor lines above.
        toFree();
        Rng.playMusic(2, 0);
    }

    // ---------------------------------------------------------------- map queries

    public byte getTerrain(int x, int y) {
        // Anything outside the map reads as terrain 10, so neighbour searches need no bounds
        // checks, and placeNear, which needs terrain below 8, never picks such a tile.
        if (x < 0 || y < 0 || x >= mapCols || y >= mapRows)
            return 10;
        return tileTerrain[tileMap[y][x]];
    }

    public Unit getUnitAt(int x, int y) {
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u.tileX == x && u.tileY == y)
                return u;
        }
        return null;
    }

    /**
     * Returns the first unit with the id; unit 0 is the one whose loss ends the stage.
     */
    public Unit getUnitById(byte id) {
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u.unitId == id)
                return u;
        }
        return null;
    }

    public ImageSprite[] framesFor(byte team, byte category) {
        // A category outside 0..10 falls back to 0; teams 2 and 1 use their own slots, and any
        // other team uses slot 0.
        if (category < 0 || category > 10)
            category = 0;
        return unitFrames[team == 2 ? 2 : team == 1 ? 1 : 0][category];
    }

    public static int mapIndex(byte category) {
        return category < 0 || category > 10 ? 0 : category;
    }

    public Actor spawnEffect(Actor src, int x, int y, int dx, int dy, int mode, int duration) {
        // Effects made here have type 0, so one without frames draws a ring; they start on their
        // first frame.
        Actor fx = Actor.spawn(src, 0, dx, dy, mode, duration, (byte) 0);
        fx.setPosition(x, y);
        sprites.addElement(fx);
        return fx;
    }

    public void addSprite(Actor a) {
        sprites.addElement(a);
    }

    private void placeNear(Unit u, Unit anchor) {
        // Searches rings of growing Manhattan distance r around the anchor, row by row from the
        // top and left to right within each row, and takes the first tile with terrain below 8 and
        // no unit. Around (5,5) the first tile tried is (5,4). With no anchor the search centres
        // on (0,0); if nothing is found, the unit keeps its tile.
        int ax = anchor == null ? 0 : anchor.tileX;
        int ay = anchor == null ? 0 : anchor.tileY;
        for (int r = 1; r < mapCols + mapRows; r++)
            for (int y = ay - r; y <= ay + r; y++)
                for (int x = ax - r; x <= ax + r; x++)
                    if (Math.abs(x - ax) + Math.abs(y - ay) == r && getTerrain(x, y) < 8 && getUnitAt(x, y) == null) {
                        u.setTile(x, y);
                        return;
                    }
    }

    private int distanceToFoe(Unit u, int x, int y) {
        // Manhattan distance to the nearest unit on the other side, skipping units with flag 1;
        // 1000 when there is none.
        int best = 1000;
        for (int i = 0; i < units.size(); i++) {
            Unit o = (Unit) units.elementAt(i);
            if (sides[o.team] != sides[u.team] && !o.hasFlag((byte) 1))
                best = Math.min(best, Math.abs(o.tileX - x) + Math.abs(o.tileY - y));
        }
        return best;
    }

    // ---------------------------------------------------------------- messages

    public void addOption(String title, String text, Unit u, ImageSprite icon, int colour, int extra) {
        // Messages open at the top of the info panel and last 1500 ms; colour -1 keeps the Menu
        // default.
        Menu m = createLabel(title, text, viewHeight, 1500);
        m.target = u;
        m.icon = icon;
        if (colour != -1)
            m.color = colour;
        messages.addElement(m);
    }

    public Menu createLabel(String title, String text, int y, int ms) {
        return new Menu(title, text, y, ms);
    }

    public void addPrompt(Unit u, boolean flag) {
        addOption(getString(367), new StringBuffer().append(u.title).append(' ').append(u.subtitle).toString(), u,
                null, 0xFFFF00, -1);
    }

    // the head message shows until fire or its lifetime; true while one is showing
    private boolean tickMessages(int k) {
        // shownAt is set on the first tick that the message heads the queue, so its lifetime
        // counts from when it appears, not from when it was queued. Only fire (bit 16) dismisses
        // it early.
        if (messages.isEmpty())
            return false;
        Menu m = (Menu) messages.elementAt(0);
        if (m.shownAt == 0)
            m.shownAt = clock;
        if ((k & 16) != 0 || clock - m.shownAt >= m.lifetime)
            messages.removeElementAt(0);
        return true;
    }

    // ---------------------------------------------------------------- map

    private void startPhase(byte team) {
        // The player's phase resets rest for every unit; a computer phase resets it only for its
        // own team. A team with no units ends its phase at once through endPhase.
        phase = team;
        // a new turn (the player's phase) lets every unit act again
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u.team == team || team == 0)
                u.rest = 0;
        }
        if (!hasTeam(team)) {
            endPhase();
            return;
        }
        // The phase banner uses string 390 for the player, 388 for team 2 and 389 for team 1,
        // shown centred for 1000 ms.
        createLabelFor(team == 0 ? 390 : team == 2 ? 388 : 389);
        if (team == 0) {
            toFree();
            Rng.playMusic(2, 0);
        } else {
            step = S_AI;
            aiUnit = null;
            setSoftKeys(-1, -1);
            Rng.playMusic(3, 0);
        }
    }

    private void createLabelFor(int id) {
        messages.addElement(createLabel(null, getString(id), centerY, 1000));
    }

    private boolean hasTeam(int team) {
        for (int i = 0; i < units.size(); i++)
            if (((Unit) units.elementAt(i)).team == team)
                return true;
        return false;
    }

    // player, then enemies, then allies; a new turn after the allies
    private void endPhase() {
        // Once the stage is decided, no further phase starts. The order is 0, 2, 1; only the step
        // from team 1 back to 0 counts a new turn and allows spawning again.
        if (stageEnd != 0)
            return;
        if (phase == 0) {
            startPhase((byte) 2);
        } else if (phase == 2) {
            startPhase((byte) 1);
        } else {
            turn++;
            Unit.spawnedThisRound = false;
            startPhase((byte) 0);
        }
    }

    private void checkEnd(boolean bossFell) {
        if (stageEnd != 0)
            return;
        // Loss is tested first: losing unit id 0 or all of team 0 loses the stage even if the boss
        // fell in the same exchange. Otherwise a fallen boss or an empty team 2 wins it.
        if (getUnitById((byte) 0) == null || !hasTeam(0)) {
            stageEnd = 2;
            Rng.playMusic(7, 1);
            addOption(null, getString(378), null, null, 0xFF0000, -1);
        } else if (bossFell || !hasTeam(2)) {
            stageEnd = 1;
            Rng.playMusic(6, 1);
            addOption(null, getString(377), null, null, 0xFFFF00, -1);
        }
        if (stageEnd != 0)
            step = S_END;
    }

    private void finishStage() {
        // stageEnd is cleared before anything else, so the next stage or the title starts
        // undecided.
        byte end = stageEnd;
        stageEnd = 0;
        if (end == 2) {
            toTitle();
            return;
        }
        if (stage + 1 >= stageStart.length) {
            toTitle();
            // The message is added after toTitle, which empties the queue, so it is seen on the
            // title screen.
            addOption(null, getString(405), null, null, 0xFFFF00, -1);
            return;
        }
        // Every surviving team 0 unit is packed, with its current stats and health, into the army
        // that loadStage reads with carry.
        Unit.army.removeAllElements();
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u.team == 0)
                Unit.enqueueRecord(pack(u));
        }
        loadStage(stage + 1, true);
    }

    private void tickMap(int k) {
        // Units and effects animate every tick, even while a message or a heal holds input back.
        for (int i = units.size() - 1; i >= 0; i--)
            ((Unit) units.elementAt(i)).update();
        tickSprites();
        // The heal animation is checked before messages, so it holds back everything, messages
        // included; rising from 10 to a healTo of 18 takes eight ticks.
        if (healTarget != null) {
            // a heal rises on the map
            if (healTarget.currentHealth < healTo)
                healTarget.currentHealth++;
            else {
                // When health reaches healTo, both fields reset and the map is released.
                healTarget = null;
                healTo = 0;
            }
            return;
        }
        if (tickMessages(k))
            return;
        // A decided stage moves on only after its result message is gone, because tickMessages
        // returns first.
        if (step == S_END) {
            finishStage();
            return;
        }
        if (step == S_AI) {
            tickAi();
            return;
        }
        Unit u = currentUnit;
        if (step == S_FREE || step == S_SELECT) {
            moveCursor(k);
            if (step == S_FREE && (k & 16) != 0) {
                Unit v = getUnitAt(cursorX, cursorY);
                // Only a team 0 unit that has not acted can be picked; its reach is filled fresh
                // and its tile is kept for cancelling.
                if (v != null && v.team == 0 && v.rest == 0) {
                    v.select();
                    clear(reachGrid);
                    v.fillReach(reachGrid);
                    originX = v.tileX;
                    originY = v.tileY;
                    step = S_SELECT;
                    setSoftKeys(-1, 9);
                }
            } else if (step == S_FREE && (k & 1024) != 0) {
                openList(L_SYSTEM);
            } else if (step == S_SELECT && (k & 16) != 0) {
                Unit v = getUnitAt(cursorX, cursorY);
                // The destination must be reachable and either empty or the unit's own tile, so
                // staying put is allowed.
                if (reachGrid[cursorY][cursorX] > 0 && (v == null || v == u)) {
                    u.moveTo(cursorX, cursorY, true);
                    step = S_MOVE;
                }
            } else if (step == S_SELECT && (k & 2048) != 0) {
                cancelMove();
            }
        } else if (step == S_MOVE) {
            // Waits for moveState 0 before opening the action list at the unit's new tile.
            if (u.moveState == 0) {
                cursorX = u.tileX;
                cursorY = u.tileY;
                openList(L_ACTION);
            }
        } else if (step == S_LIST) {
            tickList(k);
        } else if (step == S_TARGET) {
            // Up or left picks the previous target and down or right the next, with wrap; the
            // cursor follows the choice. Back returns to the action list without undoing the move.
            if ((k & (1 | 4)) != 0)
                menuIndex = (menuIndex + targets.length - 1) % targets.length;
            if ((k & (2 | 8)) != 0)
                menuIndex = (menuIndex + 1) % targets.length;
            Unit t = targets[menuIndex];
            cursorX = t.tileX;
            cursorY = t.tileY;
            scrollTo();
            if ((k & 2048) != 0) {
                openList(L_ACTION);
            } else if ((k & 16) != 0) {
                // Confirm heals, breaks a gate (a target with moveState 4), or starts a one-round
                // exchange.
                if (healing)
                    heal(u, t);
                else if (t.moveState == 4)
                    breakGate(u, t);
                else
                    startExchange(u, t, 1, false);
            }
        }
    }

    static void clear(byte[][] grid) {
        for (int y = 0; y < grid.length; y++)
            for (int x = 0; x < grid[y].length; x++)
                grid[y][x] = 0;
    }

    private void moveCursor(int k) {
        // The cursor is held inside the map, and the view follows it.
        if ((k & 1) != 0 && cursorY > 0)
            cursorY--;
        if ((k & 2) != 0 && cursorY < mapRows - 1)
            cursorY++;
        if ((k & 4) != 0 && cursorX > 0)
            cursorX--;
        if ((k & 8) != 0 && cursorX < mapCols - 1)
            cursorX++;
        scrollTo();
    }

    private void scrollTo() {
        // Scrolls just enough to show the cursor's 24 px tile, then clamps to the map. With a 176
        // px view at scroll 0, cursorX 8 needs pixels 192..215, so viewX becomes 40; a 10-column
        // map allows at most 64.
        int maxX = Math.max(0, mapCols * 24 - viewWidth);
        int maxY = Math.max(0, mapRows * 24 - viewHeight);
        if (cursorX * 24 < viewX)
            viewX = cursorX * 24;
        if (cursorX * 24 + 24 > viewX + viewWidth)
            viewX = cursorX * 24 + 24 - viewWidth;
        if (cursorY * 24 < viewY)
            viewY = cursorY * 24;
        if (cursorY * 24 + 24 > viewY + viewHeight)
            viewY = cursorY * 24 + 24 - viewHeight;
        viewX = Math.min(maxX, Math.max(0, viewX));
        viewY = Math.min(maxY, Math.max(0, viewY));
    }

    // the player's phase with nothing selected
    private void toFree() {
        step = S_FREE;
        setSoftKeys(8, -1);
    }

    private void cancelMove() {
        // Puts the unit back where it was selected without resting it, so it can still act.
        Unit u = currentUnit;
        u.setTile(originX, originY);
        u.moveState = 0;
        cursorX = originX;
        cursorY = originY;
        currentUnit = null;
        toFree();
    }

    private void endAction(Unit u) {
        // Rests the unit and returns to free selection. If the stage is not decided and no team 0
        // unit can still act, the player phase ends on its own.
        u.rest = 1;
        u.moveState = 0;
        currentUnit = null;
        toFree();
        checkEnd(false);
        if (stageEnd != 0)
            return;
        for (int i = 0; i < units.size(); i++) {
            Unit v = (Unit) units.elementAt(i);
            if (v.team == 0 && v.rest == 0)
                return;
        }
        endPhase();
    }

    // targets in range: enemies (and gates) for an attack, allies for a heal
    private Unit[] findTargets(Unit u, boolean heal) {
        // A unit without a weapon, or whose weapon class does not match the request (class 2 for
        // healing), has no targets.
        if (u.activeSkill == 0 || (Unit.weaponClass(u.activeSkill) == 2) != heal)
            return new Unit[0];
        Unit[] all = heal ? u.collectNeighbors(u.tileX, u.tileY, u.getStat((byte) 3), u.getStat((byte) 4), (byte) 2)
                : u.findNeighbors(u.tileX, u.tileY, (byte) 0);
        Vector v = new Vector();
        for (int i = 0; i < all.length; i++) {
            Unit t = all[i];
            // Heal candidates must be below max health; attack candidates must pass
            // canAttackTarget, with gates (moveState 4) flagged as such.
            if (heal ? t.currentHealth < t.maxHealth
                    : u.canAttackTarget(u.activeSkill, t, t.tileX, t.tileY, t.moveState == 4))
                v.addElement(t);
        }
        Unit[] r = new Unit[v.size()];
        v.copyInto(r);
        return r;
    }

    private boolean onTile(Unit u, int tile) {
        // Compares the raw tile index, not its terrain class.
        return tileMap[u.tileY][u.tileX] == tile;
    }

    private void openList(byte kind) {
        Unit u = currentUnit;
        listKind = kind;
        menuIndex = 0;
        Vector codes = new Vector();
        Vector text = new Vector();
        // Attack, heal, items, class change, shop (tile 11 and kind below 20), arena (tile 12 and
        // a weapon that canCounter accepts there) and summon are offered only when they apply;
        // Wait is always added, so the action list is never empty.
        if (kind == L_ACTION) {
            if (findTargets(u, false).length > 0)
                codes.addElement(new Integer(A_ATTACK));
            if (findTargets(u, true).length > 0)
                codes.addElement(new Integer(A_HEAL));
            if (!u.items.isEmpty())
                codes.addElement(new Integer(A_ITEMS));
            if (Unit.canPromote(u, false))
                codes.addElement(new Integer(A_CLASS));
            if (onTile(u, 11) && u.kind < 20)
                codes.addElement(new Integer(A_SHOP));
            if (onTile(u, 12) && canCounter(u, u, true))
                codes.addElement(new Integer(A_ARENA));
            if (Unit.isSummon(u.activeSkill) && Unit.spawnUnit(u, false) != null)
                codes.addElement(new Integer(A_SUMMON));
            codes.addElement(new Integer(A_WAIT));
        } else if (kind == L_ITEMS || kind == L_SHOP) {
            Vector v = kind == L_ITEMS ? u.items : Unit.shopList(u.kind, false);
            listItems = new byte[v.size()][];
            v.copyInto(listItems);
            for (int i = 0; i < listItems.length; i++) {
                byte id = listItems[i][0];
                codes.addElement(new Integer(id));
                // Item rows show the name (string 272 + id), followed in the items list by the
                // record's second byte and in the shop by the price (stat 7 of the item).
                text.addElement(new StringBuffer().append(getString(272 + id)).append(' ')
                        .append(kind == L_ITEMS ? listItems[i][1] : Unit.getStatValue((byte) 7, id)).toString());
            }
        } else if (kind == L_ITEM) {
            byte id = chosenItem[0];
            // Equip is offered for ids below 53 whose category passes u.hasSkill, Use when
            // Unit.isTargetable allows it, and Discard always.
            if (id < 53 && u.hasSkill(Unit.itemCategory(id)))
                codes.addElement(new Integer(A_EQUIP));
            if (Unit.isTargetable(id, u))
                codes.addElement(new Integer(A_USE));
            codes.addElement(new Integer(A_DISCARD));
        } else {
            codes.addElement(new Integer(A_END));
            codes.addElement(new Integer(A_SAVE));
            codes.addElement(new Integer(A_MUSIC));
            codes.addElement(new Integer(A_TITLE));
        }
        listCodes = new int[codes.size()];
        listText = new String[codes.size()];
        for (int i = 0; i < listCodes.length; i++) {
            listCodes[i] = ((Integer) codes.elementAt(i)).intValue();
            listText[i] = text.isEmpty() ? getString(listCodes[i]) : (String) text.elementAt(i);
        }
        // The third system entry is the music toggle, so it gets the on or off state appended.
        if (kind == L_SYSTEM)
            listText[2] = new StringBuffer(listText[2]).append(' ').append(getString(Rng.soundEnabled[1] ? 406 : 407))
                    .toString();
        // An empty items or shop list falls back to the action list, which always has Wait.
        if (listCodes.length == 0) {
            openList(L_ACTION);
            return;
        }
        step = S_LIST;
        setSoftKeys(6, 9);
    }

    private void tickList(int k) {
        Unit u = currentUnit;
        if ((k & 1) != 0)
            menuIndex = (menuIndex + listCodes.length - 1) % listCodes.length;
        if ((k & 2) != 0)
            menuIndex = (menuIndex + 1) % listCodes.length;
        // Back undoes the move from the action list, returns to the items from an item's menu,
        // closes the system list, and goes from items or shop to the action list.
        if ((k & 2048) != 0) {
            if (listKind == L_ACTION)
                cancelMove();
            else if (listKind == L_ITEM)
                openList(L_ITEMS);
            else if (listKind == L_SYSTEM)
                toFree();
            else
                openList(L_ACTION);
            return;
        }
        if ((k & (16 | 1024)) == 0)
            return;
        int code = listCodes[menuIndex];
        if (listKind == L_ITEMS) {
            chosenItem = listItems[menuIndex];
            openList(L_ITEM);
        } else if (listKind == L_SHOP) {
            // The price is the item's stat 7; gold is taken only when addItem accepts the item,
            // and the shop stays open for more buying.
            int price = Unit.getStatValue((byte) 7, (byte) code);
            if (Unit.gold < price)
                addOption(null, getString(382), u, null, -1, -1);
            else if (!u.addItem((byte) code, (byte) -1))
                addOption(null, getString(383), u, null, -1, -1);
            else
                Unit.gold -= price;
        } else if (code == A_ATTACK || code == A_HEAL) {
            // Opens target choice with the range marked from the current tile.
            healing = code == A_HEAL;
            targets = findTargets(u, healing);
            menuIndex = 0;
            clear(rangeGrid);
            u.markRange(rangeGrid, u.tileX, u.tileY, -1, -1, false);
            step = S_TARGET;
            setSoftKeys(6, 9);
        } else if (code == A_WAIT) {
            endAction(u);
        } else if (code == A_ITEMS) {
            openList(L_ITEMS);
        } else if (code == A_EQUIP) {
            u.prioritizeItem(chosenItem);
            openList(L_ITEMS);
        } else if (code == A_USE) {
            // A use that applyEffect accepts ends the action, after checking for a class change; a
            // refused use returns to the items.
            if (Unit.applyEffect(u, chosenItem)) {
                afterClassChange(u, chosenItem[0]);
                endAction(u);
            } else
                openList(L_ITEMS);
        } else if (code == A_DISCARD) {
            // The second argument tells removeItem whether the discarded item is the equipped
            // weapon; an emptied inventory goes back to the action list.
            u.removeItem(chosenItem, chosenItem[0] == u.activeSkill, false);
            openList(u.items.isEmpty() ? L_ACTION : L_ITEMS);
        } else if (code == A_CLASS) {
            // A class change uses the item found by Unit.indexOfPromotionItem and ends the action.
            byte[] item = (byte[]) u.items.elementAt(Unit.indexOfPromotionItem(u));
            Unit.applyEffect(u, item);
            afterClassChange(u, item[0]);
            endAction(u);
        } else if (code == A_SHOP) {
            openList(L_SHOP);
        } else if (code == A_ARENA) {
            // Arena fights count in spawnCount and run three rounds against a foe from
            // Unit.spawnEnemy.
            spawnCount++;
            startExchange(u, Unit.spawnEnemy(u), 3, false);
        } else if (code == A_SUMMON) {
            Unit.spawnUnit(u, true);
            u.useItem(0, true);
            endAction(u);
        } else if (code == A_END) {
            // End turn rests every team 0 unit before ending the phase.
            for (int i = 0; i < units.size(); i++) {
                Unit v = (Unit) units.elementAt(i);
                if (v.team == 0)
                    v.rest = 1;
            }
            endPhase();
        } else if (code == A_SAVE) {
            saveGame();
            toFree();
        } else if (code == A_MUSIC) {
            // The music flag is sound slot 1; turning it on restarts the map theme.
            Rng.soundEnabled[1] = !Rng.soundEnabled[1];
            if (Rng.soundEnabled[1])
                Rng.playMusic(2, 0);
            else
                Rng.stopMusic();
            toFree();
        } else if (code == A_TITLE) {
            toTitle();
        }
    }

    // a class item raised the kind: promotion gains, new sprites
    private void afterClassChange(Unit u, byte id) {
        // Only items 76..78 change class; the gains use the kind left by applyEffect, and the
        // sprite frames are rebuilt for the new category.
        if (id < 76 || id > 78)
            return;
        addStats(u, Unit.promotionGains(u.kind));
        u.parts = new Actor(framesFor(u.team, u.category)).parts;
    }

    private void heal(Unit u, Unit t) {
        // The heal amount comes from damageOf with the staff; health 12 plus 8 with a max of 18
        // gives healTo 18, and tickMap then counts up to it.
        int hp = t.currentHealth + Unit.damageOf(u, u.activeSkill, t, false);
        healTo = (byte) Math.min(hp, t.maxHealth);
        healTarget = t;
        u.useItem(0, true);
        gainExp(u, u.experienceFor(t, false, true, false));
        endAction(u);
    }

    // a gate (terrain 9) gives way to a plain tile
    private void breakGate(Unit u, Unit t) {
        tileMap[t.tileY][t.tileX] = 0;
        // Breaking a gate costs one use of the front item and ends the action.
        u.useItem(0, true);
        endAction(u);
    }

    private void gainExp(Unit u, int exp) {
        // Only team 0 gains experience. At 100 it drops by 100 and the rank rises once per call:
        // 95 plus 30 gives one rank with 25 left over. The gains are randomized from the unit's
        // growth row.
        if (u.team != 0)
            return;
        u.experience += exp;
        if (u.experience < 100)
            return;
        u.experience -= 100;
        u.rank++;
        byte[] gains = Unit.randomizeBytes(Unit.growthOf(u, u.unitId, u.category));
        addOption(getString(379), addStats(u, gains), u, null, 0xFFFF00, -1);
    }

    // ---------------------------------------------------------------- computer phases

    private void tickAi() {
        // Plans the first unit of this phase's team that has not acted and lacks flag 1; if none
        // is left, the phase ends. Later ticks follow its walk, then rest the unit and strike if
        // its target is still on the board.
        if (aiUnit == null) {
            for (int i = 0; i < units.size() && aiUnit == null; i++) {
                Unit u = (Unit) units.elementAt(i);
                if (u.team == phase && u.rest == 0 && !u.hasFlag((byte) 1))
                    aiUnit = u;
            }
            if (aiUnit == null) {
                endPhase();
                return;
            }
            planAi(aiUnit);
            return;
        }
        Unit u = aiUnit;
        cursorX = u.tileX;
        cursorY = u.tileY;
        scrollTo();
        if (u.moveState != 0)
            return;
        aiUnit = null;
        u.rest = 1;
        // A target removed in the meantime is skipped, and the unit still counts as having acted.
        if (aiTarget != null && units.contains(aiTarget))
            startExchange(u, aiTarget, 1, true);
    }

    // weighs every reachable tile and target; walks there, or towards the nearest foe
    private void planAi(Unit u) {
        aiTarget = null;
        // A copier with a special unit copies instead of moving when a copy is made.
        if (Unit.isCopySkill(u.activeSkill) && Unit.isSpecialUnit(u.activeSkill) && copyNearest(u))
            return;
        clear(reachGrid);
        // Bosses reach only their own tile, so planning never moves them.
        if (u.isBoss())
            reachGrid[u.tileY][u.tileX] = 1;
        else
            u.fillReach(reachGrid);
        int ox = u.tileX, oy = u.tileY;
        int bestX = ox, bestY = oy, best = Integer.MIN_VALUE;
        boolean armed = u.activeSkill != 0 && Unit.weaponClass(u.activeSkill) != 2;
        for (int y = 0; y < mapRows; y++)
            for (int x = 0; x < mapCols; x++) {
                Unit there = getUnitAt(x, y);
                if (reachGrid[y][x] <= 0 || (there != null && there != u))
                    continue;
                // The unit is moved onto each candidate tile so that neighbour and bonus checks
                // see it there; its tile is restored before moveTo.
                u.tileX = (byte) x;
                u.tileY = (byte) y;
                // A tile is worth minus its distance to the nearest foe, or the best attack from
                // it: 1000 + damage * hit / 10 + bonus / 10 + target value / 20, plus 500 if the
                // blow could kill. Damage 8, hit 70, bonus 30 and value 200 give 1069, or 1569
                // against a target with 8 health or less. Ties keep the earlier tile in row order.
                int value = -distanceToFoe(u, x, y);
                Unit target = null;
                Unit[] ts = armed ? u.findNeighbors(x, y, (byte) 0) : new Unit[0];
                for (int i = 0; i < ts.length; i++) {
                    Unit t = ts[i];
                    if (t.moveState == 4 || !u.canAttackTarget(u.activeSkill, t, t.tileX, t.tileY, false))
                        continue;
                    int dmg = Unit.damageOf(u, u.activeSkill, t, false);
                    int v = 1000 + dmg * Unit.hitRate(u, u.activeSkill, t) / 10
                            + Unit.combatBonus(u, x, y, t) / 10 + Unit.totalValue(t) / 20;
                    if (dmg >= t.currentHealth)
                        v += 500;
                    if (v > value) {
                        value = v;
                        target = t;
                    }
                }
                if (value > best) {
                    best = value;
                    bestX = x;
                    bestY = y;
                    aiTarget = target;
                }
            }
        u.tileX = (byte) ox;
        u.tileY = (byte) oy;
        u.moveTo(bestX, bestY, true);
    }

    // copies the nearest player unit and shows the copy beside the copier
    private boolean copyNearest(Unit u) {
        Unit near = null;
        // Picks the nearest player unit by Manhattan distance, keeping the first one found on
        // ties.
        for (int i = 0; i < units.size(); i++) {
            Unit o = (Unit) units.elementAt(i);
            if (o.team == 0 && (near == null || Math.abs(o.tileX - u.tileX) + Math.abs(o.tileY - u.tileY)
                    < Math.abs(near.tileX - u.tileX) + Math.abs(near.tileY - u.tileY)))
                near = o;
        }
        Unit c = Unit.cloneUnit(near);
        // Without a copy, the caller plans a normal move.
        if (c == null)
            return false;
        placeNear(c, u);
        // The copy is placed beside the copier with flag 1 cleared, and the copier spends one use
        // of its front item.
        c.clearFlag((byte) 1);
        u.useItem(0, true);
        return true;
    }

    // ---------------------------------------------------------------- battle

    // writes the blows of an exchange into combatLog and starts the battle scene
    private void startExchange(Unit a, Unit b, int rounds, boolean ai) {
        fromAi = ai;
        arena = !units.contains(b);
        fightA = a;
        fightB = b;
        sprites.removeAllElements();
        Fighter.reset();
        // Each Fighter gets the other as its opponent before their gaps are computed.
        Fighter fa = new Fighter(this, a, null);
        Fighter fb = new Fighter(this, b, fa);
        fa.opponent = fb;
        fa.updateGaps();
        fb.updateGaps();
        // The battle labels are the unit's title, plus the weapon name when the unit is armed.
        fa.labels = a.activeSkill == 0 ? new String[] { a.title }
                : new String[] { a.title, getString(272 + a.activeSkill) };
        fb.labels = b.activeSkill == 0 ? new String[] { b.title }
                : new String[] { b.title, getString(272 + b.activeSkill) };
        attacker = fa;
        defender = fb;
        fightHp[0] = a.currentHealth;
        fightHp[1] = b.currentHealth;
        // In each round a strikes; b strikes back if canCounter allows it; then one follow-up is
        // made, by a if it outclasses b, otherwise by b if it outclasses a and could counter.
        // strike stops once either side has no health left.
        for (int r = 0; r < rounds; r++) {
            strike(0, a, b);
            boolean counter = canCounter(b, a, arena);
            if (counter)
                strike(1, b, a);
            if (Unit.outclasses(a, b))
                strike(0, a, b);
            else if (Unit.outclasses(b, a) && counter)
                strike(1, b, a);
        }
        mode = M_BATTLE;
        battleEnd = 0;
        setSoftKeys(-1, -1);
        Rng.playMusic(ai ? 1 : 4, 0);
        // If no blow was written, the scene ends at once and closes after the 600 ms wait.
        if (!Fighter.loadNextEvent())
            battleEnd = clock;
    }

    // in the arena range does not count, but staves, summoning and copy skills still cannot strike
    private static boolean canCounter(Unit d, Unit a, boolean arena) {
        return d.activeSkill != 0 && Unit.weaponClass(d.activeSkill) != 2 && !Unit.isSummon(d.activeSkill)
                && !Unit.isCopySkill(d.activeSkill) && d.canAttackTarget(d.activeSkill, a, a.tileX, a.tileY, arena);
    }

    private void strike(int side, Unit s, Unit t) {
        // Nothing is written once either side is at 0 health or the striker is unarmed.
        if (fightHp[0] <= 0 || fightHp[1] <= 0 || s.activeSkill == 0)
            return;
        byte w = s.activeSkill;
        byte[] blow = new byte[7];
        blow[0] = (byte) side;
        // A hit needs a roll from Rng.randomBelow(100) below hitRate; a critical needs a hit and a
        // second roll below critRate.
        boolean hit = Rng.randomBelow(100) < Unit.hitRate(s, w, t);
        boolean crit = hit && Rng.randomBelow(100) < Unit.critRate(s, w, t);
        blow[1] = (byte) (hit ? 0 : 1);
        blow[2] = (byte) (crit ? 0 : 1);
        if (hit) {
            // Damage is capped at the remaining health, so health reaches exactly 0.
            int dmg = Math.min(Unit.damageOf(s, w, t, crit), fightHp[1 - side]);
            blow[5] = (byte) dmg;
            fightHp[1 - side] -= dmg;
        }
        combatLog.addElement(blow);
        // Each strike uses the front item once, hit or miss.
        s.useItem(0, true);
    }

    private void tickBattle() {
        tickSprites();
        attacker.tick();
        defender.tick();
        // When Fighter.finished is set, the next blow is loaded; when none is left, the 600 ms
        // close starts.
        if (battleEnd == 0 && Fighter.finished) {
            blowIndex++;
            if (!Fighter.loadNextEvent())
                battleEnd = clock;
        }
        if (battleEnd != 0 && clock - battleEnd >= 600)
            endExchange();
    }

    private void endExchange() {
        Unit a = fightA, b = fightB;
        // Health is written back from the rolled results.
        a.currentHealth = (byte) fightHp[0];
        b.currentHealth = (byte) fightHp[1];
        sprites.removeAllElements();
        mode = M_MAP;
        boolean bossFell = false;
        // A unit at 0 health leaves the world, and a fallen boss is passed on to checkEnd; a
        // survivor gains experience against the other unit, told whether that unit fell and
        // whether the gainer was the defender.
        for (int i = 0; i < 2; i++) {
            Unit u = i == 0 ? a : b, o = i == 0 ? b : a;
            if (u.currentHealth <= 0) {
                bossFell |= u.isBoss();
                u.removeFromWorld();
            } else
                gainExp(u, u.experienceFor(o, o.currentHealth <= 0, true, i == 1));
        }
        // An arena win adds Unit.arenaPrize to gold; either result then calls Unit.resetGlobals.
        if (arena) {
            if (b.currentHealth <= 0) {
                Unit.gold += Unit.arenaPrize;
                addOption(getString(403), new StringBuffer().append(Unit.arenaPrize).append(getString(56)).toString(),
                        a, null, 0xFFFF00, -1);
            } else
                addOption(null, getString(404), a, null, -1, -1);
            Unit.resetGlobals();
        }
        Rng.playMusic(phase == 0 ? 2 : 3, 0);
        checkEnd(bossFell);
        // A player exchange ends the unit's action unless the stage has just been decided; AI
        // units were already rested in tickAi.
        if (!fromAi && stageEnd == 0)
            endAction(a);
    }

    private void tickSprites() {
        // Walks back to front so that removing an entry does not skip the next one; only spawned
        // effects (born >= 0) whose done flag has cleared are removed.
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Actor a = (Actor) sprites.elementAt(i);
            a.update();
            if (a.born >= 0 && !a.done)
                sprites.removeElementAt(i);
        }
    }

    public void removeSprite(Actor body) {
        sprites.removeElement(body);
    }

    public void shake(int ms, boolean vertical) {
        // renderBattle moves the scene 2 px back and forth every 50 ms until shakeEnd, along y if
        // vertical and along x otherwise.
        shakeEnd = clock + ms;
        shakeVertical = vertical;
    }

    public void showOverlay(int ticks, int colour) {
        // colour is an index into Rng.colors.
        overlayTicks = ticks;
        overlayColor = Rng.colors[colour];
    }

    // ---------------------------------------------------------------- drawing

    public void render(Graphics g) {
        // Draw order: black background, the mode's scene, the head message, then the soft-key
        // labels on top with a full-screen clip.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(Rng.font);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (mode == M_TITLE) {
            g.setColor(0xFFFFFF);
            for (int i = 0; i < Rng.labels.length; i++) {
                g.setColor(i == menuIndex ? 0xFFFF00 : 0xFFFFFF);
                // Title entries are stacked downward from centerY with 4 px between lines; the
                // chosen one is yellow.
                g.drawString(Rng.labels[i], centerX, centerY + i * (Rng.font.getHeight() + 4), Graphics.TOP | Graphics.HCENTER);
            }
        } else if (mode == M_HELP || mode == M_STORY) {
            g.setColor(0xFFFFFF);
            for (int i = scroll; i < lines.length; i++)
                g.drawString(lines[i], 4, 4 + (i - scroll) * Rng.font.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else if (mode == M_MAP) {
            renderMap(g);
        } else if (mode == M_BATTLE) {
            renderBattle(g);
        }
        if (!messages.isEmpty())
            drawMessage(g, (Menu) messages.elementAt(0));
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        if (softLeft != null)
            g.drawString(softLeft, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        if (softRight != null)
            g.drawString(softRight, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void renderMap(Graphics g) {
        // Map pixels are shifted by the scroll and drawn only inside the view area above the info
        // panel.
        int dx = -viewX, dy = -viewY;
        g.setClip(0, 0, viewWidth, viewHeight);
        for (int y = 0; y < mapRows; y++)
            for (int x = 0; x < mapCols; x++) {
                tiles[getTerrain(x, y)].draw(g, x * 24 + dx, y * 24 + dy);
                int tile = tileMap[y][x];
                // Tiles 11 and 12 get icon 7 and icon 0, inset by 6 px, on top of their terrain.
                if (tile == 11 || tile == 12)
                    cellPanel.icons[tile == 11 ? 7 : 0].draw(g, x * 24 + dx + 6, y * 24 + dy + 6);
                boolean reach = step == S_SELECT && reachGrid[y][x] > 0;
                // Blue outlines show reach while a destination is chosen; red outlines show range
                // while a target is chosen.
                if (reach || step == S_TARGET && rangeGrid[y][x] > 0) {
                    g.setColor(reach ? 0x4080FF : 0xFF4040);
                    g.drawRect(x * 24 + dx + 1, y * 24 + dy + 1, 21, 21);
                }
            }
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            u.draw(g, dx, dy);
            // A grey dot marks units of the current phase that have already acted.
            if (u.rest != 0 && u.team == phase) {
                g.setColor(0x404040);
                g.fillRect(u.pixelX + dx + 18, u.pixelY + dy + 18, 5, 5);
            }
        }
        for (int i = 0; i < sprites.size(); i++)
            ((Actor) sprites.elementAt(i)).draw(g, dx, dy);
        cursor.draw(g, cursorX * 24 + dx, cursorY * 24 + dy);
        g.setClip(0, 0, screenWidth, screenHeight);
        // info panel: the unit under the cursor, the terrain and the turn
        int top = viewHeight;
        Menu.drawBox(g, 0, top, screenWidth, screenHeight - top, 0, 0x203050, 0x101828, 0, 0, 1, 0, 0);
        g.setColor(0xFFFFFF);
        int terrain = getTerrain(cursorX, cursorY);
        g.drawString(new StringBuffer().append(getString(392 + terrain)).append(' ').append(terrainDefense[terrain])
                .append('/').append(terrainAvoid[terrain]).toString(), screenWidth - 2, top + 2, Graphics.TOP | Graphics.RIGHT);
        g.drawString(formatWithArg(375, String.valueOf(turn)), screenWidth - 2, top + 15, Graphics.TOP | Graphics.RIGHT);
        // During a heal the panel follows the healed unit, so its rising health is visible.
        Unit u = healTarget != null ? healTarget : getUnitAt(cursorX, cursorY);
        if (u != null) {
            g.setColor(u.team == 2 ? 0xFF8080 : u.team == 1 ? 0x80FF80 : 0x80C0FF);
            g.drawString(new StringBuffer().append(u.title).append(' ').append(u.subtitle).toString(), 2, top + 2, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            u.drawInfo(g, 2, top + 14, 0, u.currentHealth, 50, false, true, true);
        }
        if (step == S_TARGET)
            drawForecast(g, currentUnit, targets[menuIndex]);
        if (step == S_LIST)
            drawList(g);
        // Gold shows only in the player's phase, while nothing is selected, a destination is being
        // chosen, or the shop is open.
        if (phase == 0 && (step <= S_SELECT || step == S_LIST && listKind == L_SHOP)) {
            g.setColor(0xFFFF00);
            g.drawString(new StringBuffer().append(getString(384)).append(' ').append(Unit.gold).toString(), 2, 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    // damage, hit and critical of both sides; the defender's only where it can strike back
    private void drawForecast(Graphics g, Unit a, Unit d) {
        // Two 84 px columns, attacker on the left and defender on the right, with rows 13 px
        // apart.
        int w = 84, h = 4 + 4 * 13;
        Menu.drawBox(g, 0, 0, w * 2, h, 0, 0x304060, 0x182030, 0, 0, 1, 0, 0);
        String[] rows = { null, getString(healing ? 366 : 385), getString(386), getString(387) };
        for (int side = 0; side < 2; side++) {
            Unit s = side == 0 ? a : d, t = side == 0 ? d : a;
            // A gate shows no figures; the acting side always shows its figures, and the other
            // side shows them only for an attack it can counter.
            boolean shows = d.moveState != 4 && (side == 0 || healing ? side == 0 : canCounter(d, a, false));
            int x = 2 + side * w;
            g.setColor(0xFFFFFF);
            g.drawString(s.title == null ? "" : s.title, x, 2, Graphics.TOP | Graphics.LEFT);
            for (int r = 1; r < 4 && shows; r++) {
                int v = r == 1 ? Unit.damageOf(s, s.activeSkill, t, false)
                        : r == 2 ? Unit.hitRate(s, s.activeSkill, t) : Unit.critRate(s, s.activeSkill, t);
                String text = new StringBuffer().append(rows[r]).append(' ').append(v).toString();
                // 'x2' marks the follow-up strike that outclassing grants in startExchange.
                if (r == 1 && !healing && Unit.outclasses(s, t))
                    text += " x2";
                g.drawString(text, x, 2 + r * 13, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawList(Graphics g) {
        // A 100 px box at the top right with one row per entry; item and shop rows put the icon
        // first and move the text 14 px to the right.
        int lh = Rng.font.getHeight() + 2;
        int w = 100, h = listText.length * lh + 6;
        int x = screenWidth - w - 2, y = 2;
        Menu.drawBox(g, x, y, w, h, 0, 0x203050, 0x101828, 0, 0, 1, 0, 0);
        for (int i = 0; i < listText.length; i++) {
            int ty = y + 3 + i * lh;
            if (i == menuIndex) {
                g.setColor(0x405080);
                g.fillRect(x + 2, ty, w - 4, lh);
            }
            int tx = x + 4;
            if (listKind == L_ITEMS || listKind == L_SHOP) {
                cellPanel.icons[Unit.iconIndex((byte) listCodes[i])].draw(g, tx, ty + 1);
                tx += 14;
            }
            g.setColor(0xFFFFFF);
            g.drawString(listText[i], tx, ty, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawMessage(Graphics g, Menu m) {
        // The text is wrapped again every frame; the box grows by one line for a title and is
        // raised so that it never runs past the bottom edge.
        String[] text = wrapText(m.text, screenWidth - 24, Rng.font);
        int lh = Rng.font.getHeight();
        int h = (text.length + (m.title == null ? 0 : 1)) * lh + 6;
        int y = Math.min(m.y, screenHeight - h);
        g.setClip(0, 0, screenWidth, screenHeight);
        Menu.drawBox(g, 2, y, screenWidth - 4, h, 0, 0x202040, 0x101020, 0, 0, 2, 0, 0);
        int ty = y + 3;
        if (m.title != null) {
            g.setColor(0xFFFF00);
            g.drawString(m.title, 6, ty, Graphics.TOP | Graphics.LEFT);
            ty += lh;
        }
        if (m.icon != null)
            m.icon.draw(g, 6, ty);
        g.setColor(m.color);
        for (int i = 0; i < text.length; i++)
            g.drawString(text[i], m.icon != null ? 20 : 6, ty + i * lh, Graphics.TOP | Graphics.LEFT);
    }

    private void renderBattle(Graphics g) {
        int sx = 0, sy = 0;
        // The shake alternates between -2 and +2 px every 50 ms of game time.
        if (clock < shakeEnd) {
            int d = (clock / 50 & 1) == 0 ? -2 : 2;
            if (shakeVertical)
                sy = d;
            else
                sx = d;
        }
        int skyTop = Fighter.panelWidth, skyH = Fighter.topMargin;
        g.setColor(Fighter.flashing ? Fighter.flashColor : 0x88D7FF);
        g.fillRect(0, skyTop, clipWidth, skyH);
        attacker.drawFrames(g, sx, sy);
        defender.drawFrames(g, sx, sy);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Effects are drawn in two passes, non-persistent first, so persistent ones stay on top.
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < sprites.size(); i++) {
                Actor a = (Actor) sprites.elementAt(i);
                if (a.persistent == (pass == 1))
                    a.draw(g, sx, sy);
            }
        // drawHealthBar leaves the clip on its last pip
        attacker.drawHealthBar(g, 4, 2);
        g.setClip(0, 0, screenWidth, screenHeight);
        defender.drawHealthBar(g, 4, 2);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        attacker.drawLabel(g, 4, 0);
        defender.drawLabel(g, 4, 0);
        g.setColor(0xFFFFFF);
        Fighter.drawRule(g, 0, clipWidth, skyH, 0, true);
        Fighter.drawRule(g, 0, clipWidth, skyH, 1, true);
        // The overlay counts down once per drawn frame, not per tick.
        if (overlayTicks > 0) {
            overlayTicks--;
            g.setColor(overlayColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    public void drawFrame(Graphics g, int style, int x, int y, int w) {
        g.setColor(0xFFFFFF);
        // A width of 0 or less draws a 24 px square.
        g.drawRect(x, y, w > 0 ? w : 24, 24);
    }

    public static void drawProgressBar(Graphics g, Unit u, int hp, int x, int y, int w) {
        g.setColor(0x400000);
        g.fillRect(x, y, w, 4);
        // The bar is green while health is above a third of max: with a max of 30, 11 is green and
        // 10 is red. A max of 0 draws only the background.
        g.setColor(hp * 3 > u.maxHealth ? 0x40FF40 : 0xFF4040);
        if (u.maxHealth > 0)
            g.fillRect(x, y, w * hp / u.maxHealth, 4);
    }

    public void drawStatRow(Graphics g, String[] labels, int x, int y) {
        g.setColor(0xFFFFFF);
        // Labels run left to right with 8 px gaps; null draws nothing.
        for (int i = 0; labels != null && i < labels.length; i++) {
            g.drawString(labels[i], x, y, Graphics.TOP | Graphics.LEFT);
            x += Rng.font.stringWidth(labels[i]) + 8;
        }
    }
}
