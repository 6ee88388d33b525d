/*
 * Runs one side of a two-fighter battle cut-in: it builds the sprites, plays a scripted attack
 * frame by frame and draws the health panel and backdrop strip. The constructor loads the body,
 * head, limb, shadow, weapon and backdrop sprites and recomputes the static panel layout that both
 * fighters share. loadNextEvent reads a combat record and arms the fighter it names. After that,
 * tick() is called once per frame and steps that fighter's state machine, spawning effects and
 * calling onHit on the opponent so both health values move toward their targets. When a sequence
 * ends, the static finished flag is set. updateGaps reads the opponent's position, so both
 * fighters must exist and be linked before it runs.
 */
import javax.microedition.lcdui.Graphics;

public final class Fighter {

   /**
    * Owning screen; supplies the clock, the sprite list, shared effect templates, screen sizes and
    * shake and overlay calls.
    */
   private GameScreen world;
   /**
    * The other fighter; must be set before updateGaps, tick or loadNextEvent use it.
    */
   public Fighter opponent;
   private Unit     unit;
   /**
    * Attack state machine code. 0 is idle. Magic attacks use 1, 2, 3 and 5. Melee attacks also use
    * 4 and the lunge states 7 to 10.
    */
   private byte     state   = 0;
   /**
    * Per-tick counter inside state 3 and the lunge states; it is reset to 0 whenever a scripted
    * phase ends.
    */
   private int      step;
   /**
    * Health pip images taken from the screen: index 1 is drawn once per pip slot of maximum
    * health, and index 0 over it once per pip of current health.
    */
   private ImageSprite[] digits     = new ImageSprite[2];
   public ImageSprite    bar;
   /**
    * Horizontal shift added in drawFrames when the backdrop strip is cut down to fit areaWidth;
    * nonzero only for fighters with facing 1.
    */
   private int      tailOffset = 0;
   /**
    * Drawn width of the backdrop strip, clamped to areaWidth in the constructor.
    */
   private int      totalWidth;
   /**
    * Static layout values shared by both fighters; each constructor call recomputes them from the
    * screen height, so the last fighter built sets them.
    */
   public static int     topMargin;
   private static int    padLeft;
   private static int    boxHeight;
   private static int    boxWidth;
   public static int     panelWidth;
   /**
    * Resting top-left x of the body; attack moves are offsets from it and resetBody returns the
    * body here.
    */
   private int      baseX;
   private int      baseY;
   /**
    * Point near the middle of the body's first frame, used to aim effects at this fighter.
    */
   private int      anchorX;
   private int      anchorY;
   /**
    * Horizontal distance from this body's front edge to the opponent, set by updateGaps. gapY is
    * the alternate distance that special attacks use.
    */
   private int      gapX;
   private int      gapY;
   /**
    * Height above baseY where hit effects land; set to 26 for types 0 and 5 and left at 0
    * otherwise, in which case anchorY is used.
    */
   private int      offsetY;
   private byte     prevHealth;
   /**
    * Health values kept in bytes: health is the value shown, targetHealth is where tick moves it,
    * and incoming is the damage from the last record.
    */
   private byte     targetHealth;
   private byte     incoming;
   private byte     health;
   private byte     totalHealth;
   /**
    * When set, tick lowers or raises health toward targetHealth each frame until it reaches it.
    */
   private boolean  hurting = false;
   private boolean  healing = false;
   /**
    * Both are set from the current combat record in loadNextEvent; isSpecial switches each attack
    * script to its stronger variant.
    */
   private boolean  isPlayer;
   private boolean  isSpecial;
   /**
    * Weapon class of the active skill. Classes 0 and 1 take the melee branch of tick, and every
    * other class takes the magic branch.
    */
   private byte     kind;
   /**
    * Screen flash shared by both fighters. setFlash sets it, and tick counts flashTimer down and
    * restores this default colour when the timer reaches 0.
    */
   public static int     flashColor = 0x88D7FF;
   public static boolean flashing;
   public static int     flashTimer;
   /**
    * 1 when the unit is on team 2. Sprites are mirrored and placed on the right, and the stars,
    * lunges and offsets change sign.
    */
   private byte     facing;
   /**
    * Clock time used for the waits in states 1 and 5; draining health updates the opponent's
    * value, so the opponent's wait starts after the drain.
    */
   private long     lastTime;
   private int      zone;
   private ImageSprite[] frames;
   private int      frameCount;
   private int      frameWidth;
   private int      frameHeight;
   /**
    * Maps the terrain value under the unit to an index into backgrounds; terrain values must stay
    * below its length.
    */
   private static byte[]   zoneBackdrop = { 2, 2, 0, 0, 0, 1, 2, 2, 1, 1, 2 };
   private static String[] backgrounds  = { "grass_bg", "hill_bg", "load_bg" };
   private byte     type;
   private Actor    body;
   private int      spin;
   private Actor    weapon;
   private Actor[]  shots;
   private int[]    angles;
   private int      shotX;
   private int      shotY;
   private Actor    headSprite;
   private Actor    limbs;
   private Actor    effect;
   private Actor    shadow;
   private int      selected = -1;
   /**
    * Per body type, head x and y offsets as pairs, one pair per body frame. Row 0 holds one entry
    * because types 0, 7, 8, 9 and 10 never get a head.
    */
   private static byte[][] headOffsets = {
         {0},
         {0xD, 0x1F, 0x19, 0x1F, 0x15, 0x1F, 0x13, 0x1D},
         {0x14, 0x1E, 0xD, 0x1D, 0x17, 0x1C, 0x1B, 0x1B,
            0x10, 0x1D, 0x17, 0x1C, 0x1B, 0x1B},
         {8, 0x1F, 0xD, 0x1E, 0x11, 0x1F, 0x10, 0x17},
         {8, 0x23, 0xB, 0x23, 0xB, 0x26, 0xF, 0x26, 9, 0x2A,
            0xB, 0x23, 0xF, 0x26, 0xF, 0x26},
         {0xA, 0x1C, 7, 0x1A, 9, 0x1A, 0xC, 0x1A},
         {0x14, 0x1E, 0xD, 0x1D, 0x17, 0x1C, 0x1B, 0x1B,
            0x10, 0x1D, 0x17, 0x1C, 0x1B, 0x1B}};
   /**
    * Image number of the head sprite; -1 means the body is drawn without a separate head.
    */
   private byte     headId = -1;
   private byte     headLayer = 1;
   /**
    * Limb image numbers, one per body frame. buildLimbs uses rows 0 to 5 for teams other than 2
    * and rows 6 to 11 for team 2.
    */
   private static byte[][] limbIdTable = {
         {1, 1, 1, 0x11, 1, 0xF},
         {4, 4, 4, 0x11, 4, 4, 4},
         {7, 7, 7, 0x11, 7, 0xF},
         {0, 0, 0, 0x11, 0, 0xF},
         {3, 3, 3, 0x11, 3, 3, 3},
         {6, 6, 6, 0x11, 6, 0xF},
         {0xA, 0xA, 0xA, 0x12, 0xA, 0x10},
         {0xC, 0xC, 0xC, 0x12, 0xC, 0xC, 0xC},
         {0xE, 0xE, 0xE, 0x12, 0xE, 0x10},
         {9, 9, 9, 0x12, 9, 0x10},
         {0xB, 0xB, 0xB, 0x12, 0xB, 0xB, 0xB},
         {0xD, 0xD, 0xD, 0x12, 0xD, 0x10},
         {2, 2, 2, 0x11, 2, 0xF},
         {5, 5, 5, 0x11, 5, 5, 5},
         {8, 8, 8, 0x11, 8, 0xF}};
   /**
    * Limb x and y offset pairs per body frame, picked in buildLimbs by skill category and body
    * type.
    */
   private static byte[][] limbOffsetTable = {
         {-23, 18, -22, 24, -26, 22, 48, 19, -21, 15, -27, 12},
         {-19, 13, -22, 18, -22, 17, 48, 19, -17, 11, -27, 12},
         {-20, 17, -25, 17, -19, 29, 14, 14, -21, 14, -21, 21},
         {-16, 15, -20, 14, -13, 24, 14, 14, -15, 13, -21, 21},
         {-23, 16, -24, 25, -25, 36, 7, 23, -27, 31, -27, 16},
         {-14, 8, -15, 19, -17, 29, 7, 23, -17, 26, -15, 19, 16, 16},
         {-19, 13, -18, 22, -23, 33, 7, 23, -22, 25, -27, 16}};
   private byte[]   limbIds;
   private byte[]   limbOffsets;
   /**
    * Active skills for which isNormal returns false, which selects the alternate limb rows.
    */
   private static byte[] excludedKinds = {1, 2, 13, 17, 21, 23, 25};
   /**
    * Set when an attack sequence has fully ended; loadNextEvent and reset clear it.
    */
   public static boolean finished;
   String[] labels;

   /**
    * Copies unit stats into the fighter, computes the shared layout, loads the backdrop, body,
    * head, limbs, shadow and weapon sprites, and adds the body to the screen. Pass the
    * already-built fighter as opponent so backdrop frames can be shared; the first fighter can be
    * passed null.
    */
   public Fighter(GameScreen world, Unit unit, Fighter opponent) {
      this.world = world;
      this.unit = unit;
      type = unit.category;
      this.opponent = opponent;
      totalHealth = unit.maxHealth;
      prevHealth = unit.currentHealth;
      health = prevHealth;
      kind = Unit.weaponClass(this.unit.activeSkill);
      // Head image by unit id, only for body types other than 0, 7, 8, 9 and 10. Ids below 10 give
      // id-1. Ids 10 to 19 give 2. Ids 20 to 79 give 14. Ids 80 to 94 give id-71, so 85 gives 14.
      // Higher ids give 14 on team 2 and 2 otherwise.
      if (type != 0 && (type != 7 && type != 9 && type != 8) && type != 10)
         if (this.unit.unitId < 10)
            headId = (byte) (this.unit.unitId - 1);
         else if (this.unit.unitId >= 20)
            if (this.unit.unitId < 80)
               headId = 14;
            else if (this.unit.unitId <= 94)
               headId = (byte) (this.unit.unitId - 80 + 9);
            else if (this.unit.team == 2)
               headId = 14;
            else
               headId = 2;
         else
            headId = 2;
      // Sizes the health box from the font height. For example, a character height of 12 gives
      // boxWidth 29.
      boxWidth = (Rng.charHeight((byte) 0) << 1) + 5;
      boxHeight = 13;
      topMargin = 60;
      int room;
      // room is the height left after the top margin and two copies of each box. With screenHeight
      // 320 and boxWidth 29, room is 320-60-58-26 = 176.
      if ((room = world.screenHeight - topMargin - (boxWidth << 1) - (boxHeight << 1)) > 60) {
         int extra;
         // Growth per element is one fifth of the surplus over 60, capped at 10. For room 176,
         // (176-60)/5 = 23 is capped to 10, so topMargin becomes 70, padLeft becomes (176-50)/2 =
         // 63, and the boxes become 39 and 23.
         if ((extra = (room - 60) / 5) > 10)
            extra = 10;
         topMargin += extra;
         padLeft = (room - extra * 5) / 2;
         boxWidth += extra;
         boxHeight += extra;
      } else if (room < 0) {
         // On a screen too short for the layout, the box shrinks to 18 and padding is dropped.
         boxWidth = 18;
         padLeft = 0;
      } else
         padLeft = room / 2;
      // Vertical position of the line between the top panel and the battle area. drawRule,
      // drawFrames and the label and health bar code all measure from it.
      panelWidth = padLeft + boxHeight + boxWidth;
      facing = unit.team == 2 ? (byte) 1 : (byte) 0;
      // The terrain under the unit chooses the backdrop; zoneBackdrop turns it into an index into
      // backgrounds.
      zone = world.getTerrain(unit.tileX, unit.tileY);
      byte backdrop = zoneBackdrop[zone];
      byte palette = GameScreen.levelPalettes[world.stage];
      // When the opponent already stands on the same backdrop, its frame array is copied so no
      // second sprite set is loaded.
      if (opponent != null && backdrop == zoneBackdrop[opponent.zone]) {
         frames = new ImageSprite[opponent.frames.length];
         System.arraycopy(opponent.frames, 0, frames, 0, frames.length);
         frameWidth = opponent.frameWidth;
         frameHeight = opponent.frameHeight;
      } else {
         Actor actor = new Actor(backgrounds[backdrop], backgrounds[0],
               palette);
         frameWidth = actor.width;
         frameHeight = actor.height;
         frames = actor.parts;
      }
      // Strip width is frames times frame width, unless it is too wide for the area.
      frameCount = frames.length;
      totalWidth = frameCount * frameWidth;
      // Cuts the strip to the tiles needed to cover areaWidth, rounding up. With areaWidth 120 and
      // three 50-pixel frames, 150 > 120, so 120/50 = 2 plus one for the remainder gives 3 frames.
      // A right-side fighter shifts by 120-150 = -30.
      if (frameWidth * frameCount > world.areaWidth) {
         frameCount = world.areaWidth / frameWidth;
         if (world.areaWidth % frameWidth != 0)
            frameCount++;
         if (facing == 1) {
            tailOffset = world.areaWidth - frameWidth * frameCount;
            selected = 0;
         } else
            selected = 2;
         totalWidth = world.areaWidth;
      }
      // Picks the slot that drawFrames fills with frames[1]: slot 0 for the right-side fighter and
      // slot 2 otherwise.
      if (facing == 1)
         selected = 0;
      else
         selected = 2;
      String character = null;
      int numPalette = 1;
      // Body palette 0 for team 1 and 1 otherwise; unit kind 40 can replace it with 4 or 6.
      if (this.unit.team == 1)
         numPalette = 0;
      // Maps related unit kinds onto one sprite set number, so kinds 2 and 3 load set 1. Kinds
      // that are not listed keep their own number.
      byte wpnKind = this.unit.kind;
      switch (this.unit.kind) {
      case 2:
      case 3:
         wpnKind = 1;
         break;
      case 6:
      case 7:
         wpnKind = 5;
         break;
      case 10:
      case 11:
      case 26:
      case 27:
         wpnKind = 9;
         break;
      case 14:
      case 15:
         wpnKind = 13;
         break;
      case 18:
      case 19:
         wpnKind = 17;
         break;
      case 22:
      case 23:
         wpnKind = 21;
         break;
      case 24:
      case 25:
         wpnKind = 8;
         break;
      case 29:
      case 30:
      case 31:
         wpnKind = 28;
         break;
      case 33:
      case 34:
      case 35:
         wpnKind = 32;
         break;
      case 37:
      case 38:
      case 39:
         wpnKind = 36;
         break;
      case 40:
         // Kind 40 keeps its own sprite set but switches palette by weapon class: classes 5 and 6
         // use palette 4, classes 7 and 8 use palette 6.
         if (kind == 5 || kind == 6) {
            numPalette = 4;
            break;
         }
         if (kind == 7 || kind == 8) {
            numPalette = 6;
            break;
         }
         break;
      }
      // Sprite group name is "ef" for team 2 and "pf" otherwise, followed by the sprite set
      // number.
      if (this.unit.team == 2)
         character = new StringBuffer().append("ef").append(wpnKind)
            .toString();
      else
         character = new StringBuffer().append("pf").append(wpnKind)
            .toString();
      // Frame layout row is type times four. Type 6 forces row 8, and type 1 uses row 5 unless the
      // unit kind is 4. Type 3 therefore loads "f12".
      int tableRow = type << 2;
      if (type == 6)
         tableRow = 8;
      if (type == 1 && this.unit.kind != 4)
         tableRow = 5;
      body = new Actor(character, new StringBuffer().append("f")
         .append(tableRow).toString(), (byte) numPalette);
      // Right-side fighters replace every body frame with a copy built with transform argument 1
      // and realign it within the body size; type 10 frames are also raised 10 pixels.
      if (facing == 1) {
         for (int idx = 0; idx < body.parts.length; idx++) {
            body.parts[idx] = new ImageSprite(body.parts[idx], 1);
            body.parts[idx].alignTo(36, body.width, body.height);
            if (type == 10)
               body.parts[idx].translate(0, -10);
         }
      }
      // Feet line sits 6 pixels above the bottom of the battle area.
      baseY = panelWidth + topMargin - 6;
      // Left-side fighter: the body starts 12 pixels inside the backdrop strip, measured from the
      // area edge.
      baseX = world.areaWidth - (totalWidth - 12);
      anchorX = baseX + (body.parts[0].width >> 1);
      if (facing == 1) {
         // Right-side fighter: the body's right edge ends 12 pixels inside the strip that starts
         // at areaWidth. Type 10 instead ends 10 pixels past the strip, limited to clipWidth.
         baseX = world.areaWidth + (totalWidth - 12) - body.width;
         if (type == 10) {
            baseX = world.areaWidth + totalWidth + 10;
            if (baseX >= world.clipWidth)
               baseX = world.clipWidth;
            baseX -= body.width;
         }
         // For the right-side fighter, the anchor is half a first-frame width in from the body's
         // right edge.
         anchorX = baseX + body.width - (body.parts[0].width >> 1);
      }
      anchorY = baseY - (body.parts[0].height >> 1);
      // The body starts added to the screen, inactive and at animation phase 0; attacks drive its
      // animation through setAnim and animMode.
      world.addSprite(body);
      body.setPosition(baseX, baseY - body.height);
      body.active = false;
      body.phase = 0;
      // Types 5 and 0 take hits 26 pixels above the feet instead of at the body anchor.
      if (type == 5 || type == 0)
         offsetY = 26;
      // Builds one head sprite per body frame from a single head image and places each copy using
      // the headOffsets pair for this body type and frame.
      if (headId != -1) {
         // Head ids of 10 and up use the prefix without the 0, so 14 loads "heads_14" and 4 loads
         // "heads_04".
         String headGroup = headId >= 10 ? "heads_" : "heads_0";

         ImageSprite headImage = new ImageSprite(new StringBuffer()
            .append(headGroup).append(headId).toString(), headLayer);
         ImageSprite[] parts = new ImageSprite[body.parts.length];
         for (int idx = 0; idx < body.parts.length; idx++)
            parts[idx] = new ImageSprite(headImage, 0);
         headSprite = new Actor(parts);
         for (int idx = 0; idx < body.parts.length; idx++) {
            int offsetX = headOffsets[type][idx << 1];
            int offsetY = headOffsets[type][(idx << 1) + 1];
            // Unit kinds 5 and 6 nudge the head on frames 0, 2 and 3 so it fits their body frames.
            boolean draw = this.unit.kind == 5 || this.unit.kind == 6;
            if (draw) {
               if (idx == 0)
                  offsetX += 1;
               if (idx == 2)
                  offsetX += 5;
               if (idx == 3)
                  offsetY += 1;
            }
            // Mirrored bodies measure the head x offset from the frame's right edge.
            if (facing == 1)
               offsetX = body.parts[idx].width - offsetX
                  - headSprite.width;
            // Vertical offset is measured up from the frame's bottom edge, then the body frame's
            // own alignment offset is added.
            headSprite.parts[idx].translate(offsetX
               + body.parts[idx].offsetX,
               body.parts[idx].height - headSprite.height - offsetY
                  + body.parts[idx].offsetY);
         }
         body.headSprite = headSprite;
      }
      // Single-frame sprite "w17", or "w18" for the right-side fighter. spawnStars and the special
      // class 6 bolt burst clone it as a template.
      int wpnIdx = 17;
      if (facing == 1)
         wpnIdx = 18;
      ImageSprite[] wpnParts = new ImageSprite[1];
      wpnParts[0] = new ImageSprite(new StringBuffer().append("w")
         .append(wpnIdx).toString(), true);
      shadow = new Actor(wpnParts);
      // Limbs are built after the body and head because their placement reads the body frame
      // sizes.
      buildLimbs();
      // Health pip images and the bar come from the screen, so both fighters draw with the same
      // images.
      digits[0] = world.hpPips[0];
      digits[1] = world.hpPips[1];
      bar = world.hpBar;
      // Magic template chosen by weapon class: fire for 3 and 4, thunder for 5 and 6, wind for 7
      // and 8. Other classes leave weapon null.
      if (kind == 3 || kind == 4)
         weapon = new Actor(world.fireSprite);
      else if (kind == 5 || kind == 6)
         weapon = new Actor(world.thunderSprite);
      else if (kind == 7 || kind == 8)
         weapon = new Actor(world.windSprite);
      // Type 10 bodies get the idle bob applied at the end of tick.
      if (type == 10)
         body.spinning = true;
   }

   /**
    * Measures how far this fighter must travel to reach the opponent; call it after both fighters
    * are placed and linked.
    */
   public final void updateGaps() {
      // Left-side fighter: from the right edge of frame 3 to 5 pixels past the opponent's
      // first-frame boundary. Right-side fighter: the mirror of that.
      int startX = baseX + body.parts[3].width;
      int endX = opponent.baseX + opponent.body.width - opponent.body.parts[0].width
         + 5;
      if (facing == 1) {
         startX = baseX + body.width - body.parts[3].width;
         endX = opponent.baseX + opponent.body.parts[0].width - 5;
      }
      // For example, with startX 60 and endX 140, gapX is 80. gapY equals gapX except for type 0.
      gapX = endX - startX;
      gapY = gapX;
      // Type 0 special attacks instead measure from the right edge of frame 8 to the centre of the
      // opponent's first frame.
      if (type == 0) {
         int startY;
         int endY;
         if (facing == 1) {
            startY = baseX + body.width - body.parts[8].width;
            endY = opponent.baseX + (opponent.body.parts[0].width >> 1);
         } else {
            startY = baseX + body.parts[8].width;
            endY = opponent.baseX + opponent.body.width
               - (opponent.body.parts[0].width >> 1);
         }
         gapY = endY - startY;
      }
   }

   /**
    * Sets the shared flash state. tick counts the timer down and restores the default colour when
    * it reaches 0.
    */
   private static void setFlash(int color, int timer, boolean flag) {
      flashing = flag;
      flashTimer = timer;
      flashColor = color;
   }

   /**
    * Puts the body back at its resting spot with its bottom on baseY.
    */
   private void resetBody() {
      body.setPosition(baseX, baseY - body.height);
   }

   /**
    * Fills a 2-pixel horizontal line at a row below panelWidth. With spacing 10 and row 4, a top
    * rule lands at panelWidth+40 and the other form at panelWidth+40+2-1 = panelWidth+41.
    */
   public static void drawRule(Graphics graphics, int x, int width, int spacing,
      int row, boolean top) {
      if (top) {
         graphics.fillRect(x, panelWidth + row * spacing, width, 2);
         return;
      }
      graphics.fillRect(x, panelWidth + row * spacing + (row >> 1) - 1,
         width, 2);
   }

   /**
    * Spawns a copy of the screen's burst template with its top-left corner at the given point. The
    * caller chooses whether it persists.
    */
   private void spawnBurst(int x, int y, boolean persistent) {
      Actor fx = Actor.spawn(world.burstFx, 0, 0, -1, 1, 200, (byte) 0);
      fx.setPosition(x, y);
      fx.persistent = persistent;
      world.addSprite(fx);
   }

   /**
    * Dust is centred horizontally on x with its bottom edge on y.
    */
   private void spawnDust(int x, int y, boolean flag) {
      Actor fx = Actor.spawn(world.dustFx, 0, 0, 0, 3, 100, (byte) 0);
      fx.setPosition(x - (world.dustFx.width >> 1), y
         - world.dustFx.height);
      fx.persistent = true;
      world.addSprite(fx);
   }

   /**
    * Same placement as dust, but uses the spawned actor's size rather than the template's.
    */
   private void spawnSplash(int x, int y, boolean flag) {
      Actor fx = Actor.spawn(world.splashFx, 0, 0, 0, 3, 100, (byte) 0);
      fx.setPosition(x - (fx.width >> 1), y - fx.height);
      fx.persistent = true;
      world.addSprite(fx);
   }

   /**
    * Spawns an actor without a template in a 24 by 24 box, with its top edge 12 pixels above y.
    * The duration is the caller's.
    */
   private void spawnPuff(int x, int y, int duration) {
      Actor fx = Actor.spawn(null, 0, 1, 0, 1, duration, (byte) 3);
      fx.setPosition(x, y - 12);
      fx.height = 24;
      fx.width = 24;
      fx.persistent = true;
      world.addSprite(fx);
   }

   /**
    * Spawns an actor without a template with its top-left corner at the point, for the given
    * duration.
    */
   private void spawnIcon(int x, int y, int duration, boolean flag) {
      Actor fx = Actor.spawn(null, 3, 0, 0, 0, duration, (byte) 6);
      fx.setPosition(x, y);
      fx.persistent = true;
      world.addSprite(fx);
   }

   /**
    * Badge is centred on the point both horizontally and vertically.
    */
   private void spawnBadge(int x, int y, boolean persistent) {
      Actor fx = Actor.spawn(world.badgeFx, 0, 0, 0, 1, 100, (byte) 0);
      int fixedY = y - (fx.height >> 1);
      if (offsetY != 0)
         fixedY = y - (fx.height >> 1);
      fx.setPosition(x - (fx.width >> 1), fixedY);
      fx.persistent = persistent;
      world.addSprite(fx);
   }

   /**
    * Spawns up to three copies of the shadow sprite. The first is placed at x, flipped to end at x
    * when mirrored. The second and third step 10 pixels back and sit half a height above and
    * below. A count above 3 stacks the extra copies at the second step without the vertical shift.
    */
   private void spawnStars(int count, int x, int y, int frame, int duration) {
      for (int k = 0; k < count; k++) {
         int px = facing == 1 ? x - shadow.width : x;
         int ox = 0;
         int py = y - (shadow.height >> 1);
         if (k != 0)
            px += facing == 1 ? 10 : -10;
         if (k == 1) {
            ox = 2;
            py -= shadow.height >> 1;
         }
         if (k == 2) {
            ox = -2;
            py += shadow.height >> 1;
         }
         Actor star = Actor.spawn(shadow, frame, ox, 0, 1, duration, (byte) 0);
         star.setPosition(px, py);
         star.persistent = true;
         world.addSprite(star);
      }
   }

   /**
    * Per-frame update: runs the flash countdown and health drain or refill, then advances the
    * attack state machine, with one branch for melee classes 0 and 1 and one for every other
    * class.
    */
   public final void tick() {
      if (flashTimer > 0)
         if (--flashTimer == 0) {
            flashing = false;
            flashColor = 0x88D7FF;
         }
      // Damage drains 4 points per tick, or 99 when the opponent's weapon class is 11, and stops
      // exactly at targetHealth. From 30 toward 21 it goes 26, 22, then 18, which is clamped to
      // 21.
      if (hurting && health > targetHealth) {
         if (opponent.kind == 11)
            health -= 99;
         else
            health -= 4;
         if (health <= targetHealth) {
            health = targetHealth;
            hurting = false;
            // Reaching 0 or below removes the body and puts a badge and a burst at its feet.
            if (targetHealth <= 0) {
               Actor fx;
               world.removeSprite(body);
               (fx = Actor.spawn(world.badgeFx, 0, 0, 0, 1, 100, (byte) 0))
                  .setPosition(anchorX - (fx.width >> 1), baseY
                     - fx.height);
               world.addSprite(fx);
               (fx = Actor.spawn(world.burstFx, 0, 0, -1, 1, 200, (byte) 0))
                  .setPosition(anchorX - (fx.width >> 1), baseY
                     - fx.height);
               world.addSprite(fx);
            }
         }
         // While health drains, the opponent's clock stamp keeps moving, so its 500 ms or 150 ms
         // end wait only starts once the drain is over.
         opponent.lastTime = world.clock;
      }
      // Healing adds 4 per tick up to targetHealth and keeps this fighter's own clock stamp fresh.
      if (healing) {
         health += 4;
         if (health >= targetHealth) {
            health = targetHealth;
            healing = false;
         }
         lastTime = world.clock;
      }
      // Magic branch: state 1 waits, state 2 charges, state 3 plays the spell script for this
      // weapon class, and state 5 waits before finishing.
      if (kind != 0 && kind != 1) {
         Fighter fighter = this;
         switch (state) {
         // After 100 ms the cast animation starts and the charge phase begins.
         case 1:
            if (world.clock - fighter.lastTime >= 100L) {
               body.setAnim(1, false);
               fighter.state = 2;
               body.animMode = 1;
            }
            break;
         // On the first charge tick, puffs appear above the caster (three for type 10, none for
         // specials), then splashes for class 6, type 10 or class 5, and the special badge. After
         // 10 ticks the spell animation starts and state 3 begins.
         case 2:
            int tx = 0;
            if (body.timer == 0) {
               if (fighter.type == 10) {
                  fighter.spawnPuff(anchorX - 8, anchorY - 20 - 18, 100);
                  fighter.spawnPuff(anchorX - 28, anchorY - 20 - 8, 100);
                  fighter.spawnPuff(anchorX + 12, anchorY - 20 - 8, 100);
               } else if (!isSpecial)
                  fighter.spawnPuff(anchorX, baseY - body.parts[2].height,
                     100);
               if (kind == 6 || type == 10)
                  fighter.spawnSplash(anchorX, baseY, true);
               if (kind == 5)
                  fighter.spawnSplash(fighter.opponent.anchorX, baseY,
                     true);
               fighter.showBadge();
            }
            body.timer++;
            if (body.timer >= 10)
               tx = 1;
            if (tx != 0) {
               body.timer = 0;
               body.setAnim(2, false);
               body.animMode = 1;
               fighter.state = 3;
            }
            break;
         case 3:
            // Aim point is the opponent's anchor, shifted left by half the weapon width when a
            // weapon template exists. radius is half the opponent's first frame less 5.
            int targetX = fighter.opponent.anchorX;
            if (fighter.weapon != null)
               targetX = fighter.opponent.anchorX
                  - (fighter.weapon.width >> 1);
            int radius = (fighter.opponent.body.parts[0].width >> 1) - 5;
            int count = 1;
            // Classes 11 and 12 play a fixed script on step: effects up to step 10, the hit at
            // step 14 and the end at step 20.
            if (kind == 11 || kind == 12) {
               // For class 12, impacts march across the gap. With caster anchor 40 and target 200,
               // midX is 40 and midY starts at 120, so steps 5, 7 and 10 hit 120, 160 and 200.
               int midX = (targetX - fighter.anchorX) / 4;
               int midY = fighter.anchorX + (targetX - fighter.anchorX)
                  / 2;
               if (kind == 11) {
                  // Class 11 scatters a puff within ±20 by ±15 pixels of the opponent's anchor on
                  // each step up to 10; step 1 also triggers the flash, shake or flinch.
                  if (fighter.step <= 10) {
                     fighter.spawnPuff(fighter.opponent.anchorX
                        + Rng.randomRange(-20, 20),
                        fighter.opponent.anchorY
                           + Rng.randomRange(-15, 15), 50);
                     if (fighter.step == 1)
                        if (isPlayer) {
                           if (isSpecial)
                              setFlash(0, 18, true);
                           world.shake(500, false);
                           fighter.opponent.setShake(8);
                        } else
                           fighter.opponent.setIdlePose();
                  }
               } else if (kind == 12) {
                  if (fighter.step == 5 || fighter.step == 7
                     || fighter.step == 10) {
                     if (fighter.step == 7)
                        midY += midX;
                     if (fighter.step == 10)
                        midY += midX << 1;
                     fighter.spawnDust(midY, fighter.baseY, true);
                     fighter
                        .spawnIcon(midY, fighter.baseY, 200, false);
                     world.shake(100, true);
                     if (isSpecial && fighter.step == 5)
                        setFlash(0, 18, true);
                  }
               }
               // Step 14 applies the hit through onHit when isPlayer is set; otherwise class 12
               // only makes the opponent flinch.
               if (fighter.step == 14) {
                  if (isPlayer) {
                     if (kind == 12) {
                        fighter
                           .spawnBadge(fighter.opponent.anchorX,
                              fighter.opponent.anchorY, true);
                        world.shake(200, false);
                        fighter.opponent.setShake(4);
                     }
                     fighter.opponent.onHit();
                  } else if (kind == 12)
                     fighter.opponent.setIdlePose();
               }
               // Step 20 returns to idle animation and starts the state 5 wait.
               if (fighter.step == 20) {
                  fighter.step = 0;
                  body.setAnim(0, false);
                  fighter.state = 5;
                  fighter.lastTime = world.clock;
               }
               step++;
               break;
            }
            // Classes 3, 4, 7 and 8 spawn their shots on step 1, move them on later steps and end
            // once shots[0].done is false.
            if (kind == 3 || kind == 4 || kind == 7 || kind == 8) {
               int spreadR = 0;
               // Orbit radius has a floor of 20 pixels.
               int radiusR = radius < 20 ? 20 : radius;
               // One shot by default; classes 4 and 8, and special class 3, spawn three. Special
               // class 3 also sets the orbit radius to 0.
               if (fighter.step == 1) {
                  int spawnX = targetX;
                  fighter.shotX = targetX;
                  fighter.shotY = fighter.opponent.baseY
                     - fighter.weapon.height;
                  if (kind == 4 || kind == 8) {
                     count = 3;
                     fighter.shotY -= 5;
                  }
                  if (isSpecial && kind == 3) {
                     count = 3;
                     radiusR = 0;
                  }
                  fighter.shots = new Actor[count];
                  fighter.angles = new int[count];
                  for (int k = 0; k < fighter.shots.length; k++) {
                     // With a nonzero radius, shots are spaced 120 degrees apart. Non-special
                     // class 4 rotates them by 210, giving 210, 330 and 90.
                     if (radiusR != 0)
                        fighter.angles[k] = k * 120;
                     if (!isSpecial && kind == 4)
                        fighter.angles[k] = (fighter.angles[k] + 210)
                           % 360;
                     fighter.shots[k] = Actor.spawn(fighter.weapon, 0,
                        0, 0, 3, 100, (byte) 0);
                     // Orbiting shots use cos and sin with a right shift of 10, and the vertical
                     // part is divided by 3 for a flat ellipse. If the helpers return 1024 at 0
                     // degrees, radius 20 gives an x offset of 20 at 0 degrees and a y offset of 6
                     // at 90 degrees.
                     if (kind == 8 || kind == 4) {
                        int cx = fighter.shotX + (radiusR
                           * TextHelper.cos(fighter.angles[k]) >> 10);
                        int cy = fighter.shotY
                           + (radiusR
                              * TextHelper.sin(fighter.angles[k]) / 3 >> 10);
                        fighter.shots[k].setPosition(cx, cy);
                     } else {
                        // Special shots start one gap to the left and move at a quarter of the gap
                        // per tick; other shots sit on the target.
                        if (isSpecial) {
                           fighter.shots[k].setPosition(spawnX - gapX,
                              fighter.opponent.baseY
                                 - fighter.shots[k].height);
                           fighter.shots[k].speedX = gapX / 4;
                           fighter.shots[k].animMode = -1;
                        } else
                           fighter.shots[k].setPosition(spawnX,
                              fighter.opponent.baseY
                                 - fighter.shots[k].height);
                        // Later shots land one radius to either side of the target: shot 1 at
                        // +radius, shot 2 at -radius.
                        spawnX = k == 0 ? targetX + radius : targetX
                           - radius;
                     }
                     fighter.shots[k].persistent = true;
                     world.addSprite(fighter.shots[k]);
                  }
                  // The flinch or flash happens once, on the spawn step.
                  if (!isPlayer)
                     fighter.opponent.setIdlePose();
                  else if (!isSpecial && kind == 7)
                     setFlash(0, 18, true);
               }
               // At step 5, special class 3 and 7 shots stop travelling and snap onto the target
               // spread.
               if (isSpecial && (kind == 7 || kind == 3)
                  && fighter.step == 5) {
                  int spawnX = targetX;
                  for (int k = 0; k < fighter.shots.length; k++) {
                     fighter.shots[k]
                        .setPosition(spawnX,
                           fighter.opponent.baseY
                              - fighter.shots[k].height);
                     spawnX = k == 0 ? targetX + radius : targetX
                        - radius;
                     fighter.shots[k].speedX = 0;
                     fighter.shots[k].animMode = 2;
                  }
               }
               if (fighter.step > 1 && fighter.shots != null) {
                  // Special class 7 shakes the screen at step 2 and moves shot 0 to a random x
                  // within half the opponent's width on each later step, with a burst on every
                  // even step.
                  if (isSpecial && kind == 7) {
                     if (fighter.step == 2) {
                        fighter.shots[0].animMode = 4;
                        world.shake(600, false);
                        setFlash(0, 22, true);
                        fighter.opponent.setShake(10);
                     }
                     int row = fighter.opponent.body.parts[0].width >> 1;
                     int cx = targetX + Rng.randomRange(-row, row);
                     fighter.shots[0].setPosition(cx, fighter.shots[0].pixelY);
                     if ((fighter.step & 1) == 0) {
                        Actor white = Actor.spawn(world.burstFx, 0, 0,
                           -1, 1, 200, (byte) 0);
                        white
                           .setPosition(cx,
                              fighter.opponent.baseY
                                 - white.height);
                        white.persistent = true;
                        world.addSprite(white);
                     }
                  }
                  // Classes 4 and 8 switch the shots' animation mode at step 2, then recompute
                  // orbit positions every step. Class 8 and special class 4 advance each angle 30
                  // degrees per step, one turn every 12 steps.
                  if (kind == 4 || kind == 8) {
                     if (fighter.step == 2) {
                        for (int k = 0; k < fighter.shots.length; k++) {
                           if (isSpecial)
                              fighter.shots[k].animMode = 6;
                           else
                              fighter.shots[k].animMode = 3;
                        }
                        if (isSpecial && kind == 8) {
                           world.shake(900, false);
                           fighter.opponent.setShake(16);
                           setFlash(0, 34, true);
                        }
                     }
                     if (isSpecial && kind == 4) {
                        if (fighter.step == 2)
                           setFlash(0, 34, true);
                        // Special class 4 lands an extra shake and icon on the opponent at step
                        // 22.
                        if (fighter.step == 22) {
                           world.shake(500, false);
                           fighter.opponent.setShake(8);
                           fighter.spawnIcon(fighter.opponent.anchorX,
                              fighter.opponent.baseY, 500, false);
                        }
                     }
                     for (int k = 0; k < fighter.shots.length; k++) {
                        int radiusRS = radiusR;
                        int cx = fighter.shotX + (radiusRS
                           * TextHelper.cos(fighter.angles[k]) >> 10);
                        int cy = fighter.shotY
                           + (radiusRS
                              * TextHelper.sin(fighter.angles[k]) / 3 >> 10);
                        fighter.shots[k].setPosition(cx, cy);
                        if (kind == 8 || isSpecial && kind == 4)
                           fighter.angles[k] = (fighter.angles[k] + 30)
                              % 360;
                        // Class 8 puts a burst under each shot on every sixth step.
                        if (kind == 8 && fighter.step % 6 == 0) {
                           Actor white = Actor.spawn(world.burstFx, 0,
                              0, -1, 1, 200, (byte) 0);
                           white
                              .setPosition(fighter.shots[k].pixelX,
                                 fighter.shots[k].pixelY
                                    + fighter.shots[k].height
                                    - white.height);
                           world.addSprite(white);
                        }
                     }
                  }
                  // End condition for these classes. When isPlayer is set the hit lands with a
                  // shake and burst (plus a badge for fire classes), then the caster returns to
                  // idle and waits in state 5.
                  if (!fighter.shots[0].done) {
                     if (isPlayer) {
                        if (kind == 3 || kind == 4)
                           fighter.spawnBadge(fighter.opponent.anchorX,
                              fighter.opponent.anchorY, true);
                        world.shake(100, false);
                        fighter.opponent.setShake(2);
                        if (isSpecial && kind == 3) {
                           world.shake(200, false);
                           fighter.opponent.setShake(4);
                           world.showOverlay(3, 0);
                        }
                        fighter.spawnBurst(fighter.opponent.anchorX,
                           fighter.opponent.baseY
                              - world.burstFx.height, true);
                        fighter.opponent.onHit();
                     }
                     fighter.step = 0;
                     body.setAnim(0, false);
                     fighter.state = 5;
                     fighter.lastTime = world.clock;
                     break;
                  }
               }
               step++;
               break;
            }
            // Classes 5 and 6 spawn inactive bolts on step 1, slide or hold them for a short
            // delay, then activate them over the target.
            if (kind == 5 || kind == 6) {
               int shotCount = 2;
               // startY is the delay in ticks (1 for class 5, 2 otherwise) and endY is the
               // per-tick slide. For class 6 with a span of 80, endY is 40, so the bolts cross the
               // gap in the two delay ticks.
               int span = isSpecial ? gapY : gapX;
               int startY = 2;
               if (kind == 5)
                  startY = 1;
               int endY = 0;
               if (startY != 0)
                  endY = span / startY;
               // Bolts start at the caster's front edge, except class 5 bolts, which start on the
               // target.
               int spawnX = fighter.facing == 1 ? fighter.anchorX
                  - fighter.weapon.width : fighter.anchorX;
               if (kind == 5)
                  spawnX = targetX;
               if (fighter.step == 1) {
                  fighter.shotX = targetX;
                  fighter.shotY = fighter.opponent.baseY
                     - fighter.weapon.height;
                  // Bolt counts: class 6 gets 3, or 6 when special; class 5 gets 2, or 3 when
                  // special.
                  if (kind == 6) {
                     shotCount = 3;
                     if (isSpecial)
                        shotCount = 6;
                  } else if (isSpecial)
                     shotCount = 3;
                  fighter.shots = new Actor[shotCount];
                  int curY = fighter.shotY;
                  for (int k = 0; k < fighter.shots.length; k++) {
                     fighter.shots[k] = Actor.spawn(fighter.weapon, 0, 0,
                        0, -1, 100, (byte) 0);
                     fighter.shots[k].setPosition(spawnX, curY);
                     fighter.shots[k].active = false;
                     fighter.shots[k].persistent = true;
                     world.addSprite(fighter.shots[k]);
                     // Bolts stack upward, overlapping by 1 pixel. After the third, the next
                     // column starts back at shotY, half a bolt width toward the opponent's side.
                     curY -= fighter.weapon.height - 1;
                     if (k == 2) {
                        curY = fighter.shotY;
                        spawnX += fighter.facing == 1 ? fighter.weapon.width >> 1
                           : -(fighter.weapon.width >> 1);
                     }
                  }
               }
               if (fighter.step > 1 && fighter.shots != null) {
                  int row;
                  // Horizontal jitter is limited to half the opponent's first-frame width, at most
                  // 15. Bolts 0 to 2 share one random x and bolts 3 to 5 share another.
                  if ((row = fighter.opponent.body.parts[0].width >> 1) > 15)
                     row = 15;
                  int cx = targetX + Rng.randomRange(-row, row);
                  for (int k = 0; k < fighter.shots.length; k++) {
                     if (k == 3)
                        cx = targetX + Rng.randomRange(-row, row);
                     fighter.shots[k].timer++;
                     int ox = 0;
                     // Bolts 0 and 3 stay on their column's x; the others wobble ±5 pixels around
                     // it.
                     if (k != 0 && k != 3)
                        ox = Rng.randomRange(-5, 5);
                     // After the delay, bolts track the jittered target.
                     if (fighter.shots[k].timer > startY) {
                        // Special class 6 bolts freeze 18 ticks after the delay. On that exact
                        // tick they fly apart at ±8 pixels per tick, and bolt 0 sets a white flash
                        // and three shadow effects on the opponent.
                        if (isSpecial && kind == 6) {
                           if (fighter.shots[k].timer > startY + 18)
                              continue;
                           if (fighter.shots[k].timer == startY + 18) {
                              if (k >= 3)
                                 fighter.shots[k].speedX = 8;
                              else
                                 fighter.shots[k].speedX = -8;
                              if (k == 0) {
                                 setFlash(0xFFFFFF, 9, true);
                                 for (int m = 0; m < 3; m++) {
                                    int fxX = fighter.opponent.anchorX
                                       - (fighter.shadow.width >> 1);
                                    int fxY = fighter.opponent.baseY
                                       - fighter.shots[0].height
                                       - (fighter.shots[0].height >> 1);
                                    int dx = 0;
                                    if (m == 1)
                                       dx = 6;
                                    if (m == 2)
                                       dx = -6;
                                    Actor fx = Actor.spawn(fighter.shadow, 0,
                                       dx, 0, 2, 100, (byte) 0);
                                    fx.setPosition(fxX, fxY);
                                    fx.persistent = true;
                                    world.addSprite(fx);
                                 }
                              }
                           }
                        }
                        fighter.shots[k].setPosition(cx + ox,
                           fighter.shots[k].pixelY);
                        // Special class 5 lifts the opponent with bolt 0 by the ticks since
                        // activation, until bob reaches -12 or lower.
                        if (k == 0 && isSpecial && kind == 5
                           && fighter.opponent.body.bob > -12)
                           fighter.opponent.body.bob -= fighter.shots[k].timer
                              - startY;
                     } else {
                        // During the delay, class 6 bolts slide by endY per tick, and bolt 0
                        // leaves a burst.
                        if (kind == 6) {
                           fighter.shots[k].setPosition(fighter.shots[k].pixelX
                              + endY, fighter.shots[k].pixelY);
                           if (k == 0)
                              fighter.spawnBurst(fighter.shots[k].pixelX,
                                 fighter.shots[k].pixelY
                                    + fighter.shots[k].height
                                    - world.burstFx.height,
                                 false);
                        }
                        // On the last delay tick each bolt becomes active and switches to
                        // animation mode 3, or 6 for specials. Bolt 0 also shakes or poses the
                        // opponent.
                        if (fighter.shots[k].timer == startY) {
                           fighter.shots[k].active = true;
                           fighter.shots[k].animMode = 3;
                           if (isSpecial)
                              fighter.shots[k].animMode += 3;
                           if (k == 0) {
                              if (isPlayer)
                                 fighter.opponent.setShake(8);
                              else
                                 fighter.opponent.setIdlePose();
                              if (isSpecial) {
                                 fighter.opponent.setShake(20);
                                 world.shake(300, false);
                              }
                           }
                        }
                     }
                  }
                  // On the end condition, any lift is dropped and the hit lands when isPlayer is
                  // set; then the caster goes idle and waits in state 5.
                  if (!fighter.shots[0].done) {
                     if (isPlayer) {
                        if (fighter.opponent.body.bob != 0) {
                           fighter.opponent.body.bob = 0;
                           world.shake(200, false);
                        }
                        fighter.spawnBurst(fighter.opponent.anchorX
                           - (world.burstFx.width >> 1),
                           fighter.opponent.baseY
                              - world.burstFx.height, false);
                        fighter.spawnBadge(fighter.opponent.anchorX,
                           fighter.opponent.anchorY, false);
                        fighter.opponent.onHit();
                     }
                     fighter.step = 0;
                     body.setAnim(0, false);
                     fighter.state = 5;
                     fighter.lastTime = world.clock;
                     break;
                  }
               }
               step++;
            }
            break;
         // After 500 ms without clock updates (draining keeps pushing the wait back) the sequence
         // ends. A caster without isPlayer set also stands the opponent back up.
         case 5:
            if (world.clock - lastTime >= 500L) {
               finished = true;
               fighter.state = 0;
               if (!isPlayer)
                  fighter.opponent.setStandPose();
            }
            break;
         }
      } else
         switch (state) {
         case 1:
            // After 200 ms: limb attacks play animation 4, lunging types jump to state 7, and the
            // rest play animation 1.
            if (world.clock - lastTime >= 200L) {
               if (hasLimbs()) {
                  body.setAnim(4, false);
                  state = 2;
               } else if (type == 2 || type == 6 || type == 7) {
                  // Types 2, 6 and 7 without active limbs go to the lunge states.
                  state = 7;
               } else {
                  body.setAnim(1, false);
                  state = 2;
               }
            }
            break;
         // Wind-up runs until the body's animMode drops to 0 or below. Type 8 also slides one
         // pixel per tick until then.
         case 2:
            boolean complete = false;
            if (body.timer == 0) {
               if (type == 8) {
                  spawnSplash(anchorX, baseY, true);
                  body.animMode = 3;
                  body.speedX = facing == 1 ? 1 : -1;
               } else
                  body.animMode = 1;
               // Type 4 shows its special badge here only with active limbs; its plain special
               // path shows it at step 0 of state 3.
               if (type != 4)
                  showBadge();
               else if (hasLimbs())
                  showBadge();
            }
            if (body.animMode <= 0)
               complete = true;
            body.timer++;
            // When the wind-up ends, type 0 shakes the screen, the slide stops and the strike
            // state begins.
            if (complete) {
               if (type == 0)
                  world.shake(200, false);
               if (type == 8)
                  body.speedX = 0;
               body.timer = 0;
               state = 3;
            }
            break;
         case 3: {
            // This local int hides the static finished flag, so the assignment below changes only
            // the local.
            int finished = 0;
            boolean shot = false;
            // Specials travel the gapY distance; others travel gapX.
            int span = isSpecial ? gapY : gapX;
            int duration = 10;
            // Limb attacks: step 0 builds an effect from limb frame 5 and throws it near the
            // opponent, step 1 lands the hit, step 5 adds a second effect for non-boss skills,
            // step 7 plays the follow-up animation and step 16 goes to state 4.
            if (hasLimbs()) {
               if (step == 0) {
                  ImageSprite[] parts = { new ImageSprite(limbs.parts[5],
                     0) };
                  parts[0].offsetX = 0;
                  parts[0].offsetY = 0;
                  effect = new Actor(parts);
               }
               if (step == 0) {
                  Actor actor = Actor.spawn(effect, 0, 0, 0, 1, 50,
                     (byte) 0);
                  // Effect sits 38 pixels in front of the opponent's anchor (30 for the boss
                  // skill, centred vertically) and 35 pixels above it.
                  int x = facing == 1 ? 38 - effect.width : -38;
                  actor.setPosition(opponent.anchorX + x,
                     opponent.anchorY - 35);
                  if (isBoss()) {
                     x = facing == 1 ? 30 - effect.width : -30;
                     actor.setPosition(opponent.anchorX + x, opponent.anchorY
                        - (effect.height >> 1));
                     actor.animMode = 6;
                  }
                  world.addSprite(actor);
               }
               if (step == 1) {
                  shot = true;
                  if (isPlayer)
                     spawnStars(1, anchorX + gapX,
                        offsetY != 0 ? opponent.baseY - offsetY
                           : opponent.anchorY, 0, 100);
               }
               if (step == 5 && !isBoss()) {
                  Actor actor;
                  (actor = Actor.spawn(effect, 0, 0, 0, 1, 50,
                     (byte) 0)).setPosition(
                     opponent.anchorX - (effect.width >> 1),
                     opponent.anchorY - 12);
                  world.addSprite(actor);
               }
               if (step == 7) {
                  if (isBoss())
                     body.setAnim(6, false);
                  else
                     body.setAnim(5, false);
                  body.animMode = 1;
               }
               if (step == 16) {
                  step = 0;
                  state = 4;
               }
            } else if (isSpecial && type == 0) {
               // Special type 0 hops: step 0 moves halfway and 20 pixels up, step 2 lands the full
               // span with impact effects, step 14 lands the stars and the hit. The state ends at
               // step 22.
               duration = 22;
               if (step == 0) {
                  body.setAnim(7, false);
                  body.setPosition(baseX + (span >> 1), body.pixelY - 20);
               }
               if (step == 2) {
                  body.setAnim(8, false);
                  body.setPosition(baseX + span, body.pixelY + 20);
                  spawnBadge(opponent.anchorX, opponent.anchorY, false);
                  spawnDust(opponent.anchorX, baseY, true);
                  world.shake(200, false);
                  opponent.setShake(4);
               }
               if (step == 10)
                  body.setAnim(6, false);
               if (step == 14) {
                  // Stars start 10 pixels inside the front edge of frame 3.
                  int x = body.pixelX;
                  int width = body.parts[3].width;
                  x += facing == 1 ? 10 : width - 10;
                  body.setAnim(2, false);
                  spawnStars(3, x, baseY - offsetY, 0, 150);
                  shot = true;
               }
            } else if (isSpecial && type == 4) {
               // Special type 4 dashes the full span at step 6, changes animation at step 14 and
               // lands the hit at step 16. The state ends at step 24.
               duration = 24;
               if (step == 0)
                  showBadge();
               if (step == 6) {
                  spawnBurst(anchorX - (world.burstFx.width >> 1),
                     baseY - world.burstFx.height, false);
                  spawnBadge(opponent.anchorX, opponent.anchorY, false);
                  body.setAnim(2, false);
                  body.setPosition(baseX + span, body.pixelY);
                  world.shake(200, false);
                  opponent.setShake(4);
               }
               if (step == 14)
                  body.setAnim(3, false);
               if (step == 16) {
                  body.setAnim(7, false);
                  spawnDust(opponent.anchorX, baseY, true);
                  shot = true;
               }
            } else if (step == 0) {
               // Plain strike, all on step 0: type 0 moves half the span with a burst, types 2 and
               // 6 move two thirds of gapX, type 7 moves the full span with its feet reset, type 5
               // stays and throws stars, and other types move the full span.
               body.setAnim(2, false);
               if (type == 5) {
                  if (isSpecial)
                     spawnDust(anchorX, baseY, true);
                  spawnStars(isSpecial ? 3 : 1, anchorX, baseY - offsetY,
                     gapX, 300);
               }
               if (isSpecial && type == 8) {
                  spawnDust(anchorX, baseY, true);
                  spawnStars(3, anchorX, opponent.anchorY, gapX, 300);
               }
               if (type == 0) {
                  spawnBurst(anchorX - (world.burstFx.width >> 1),
                     baseY - world.burstFx.height, false);
                  body.setPosition(baseX + span / 2, body.pixelY);
               } else if (type == 2 || type == 6)
                  body.setPosition(baseX + (gapX << 1) / 3, body.pixelY);
               else if (type == 7) {
                  body.setPosition(baseX + span, baseY - body.height);
                  if (isPlayer)
                     spawnDust(opponent.anchorX, baseY, true);
               } else if (type != 5)
                  body.setPosition(baseX + span, body.pixelY);
               shot = true;
            }
            // Each path ends at its own step count: 10, or the 22 and 24 set above.
            if (step >= duration)
               finished = 1;
            // A landed strike shakes the screen, puts a badge at the hit height and calls onHit,
            // which starts the opponent's drain. Without isPlayer the opponent only flinches.
            if (shot) {
               if (isPlayer) {
                  world.shake(100, false);
                  spawnBadge(opponent.anchorX,
                     offsetY != 0 ? opponent.baseY - offsetY
                        : opponent.anchorY, false);
                  if ((type == 2 || type == 6) && !hasLimbs())
                     spawnDust(opponent.anchorX, baseY, true);
                  // Specials add a bigger shake, overlay 3 and a 400-tick actor on the opponent.
                  if (isSpecial) {
                     world.shake(200, false);
                     world.showOverlay(3, 0);
                     Actor actor;
                     (actor = Actor.spawn(null, 0, 0, 0, 1, 400,
                        (byte) 2)).setPosition(opponent.anchorX,
                        opponent.anchorY);
                     actor.persistent = true;
                     world.addSprite(actor);
                  }
                  opponent.onHit();
                  opponent.setShake(2);
               } else
                  opponent.setIdlePose();
            }
            step++;
            // Plain and special strikes end here; limb attacks leave through their own step 16
            // jump. Lunging types go on to state 10 for the second lunge.
            if (finished != 0 && !hasLimbs()) {
               step = 0;
               body.setAnim(3, false);
               state = 4;
               if (type == 2 || type == 6 || type == 7)
                  state = 10;
            }
            break;
         }
         // Returns the body to rest and starts the closing wait; when isPlayer is not set the
         // opponent is also stood back up.
         case 4:
            resetBody();
            state = 5;
            body.setAnim(0, false);
            lastTime = world.clock;
            if (!isPlayer)
               opponent.setStandPose();
            break;
         case 5:
            // Melee sequences end 150 ms after the last clock update.
            if (world.clock - lastTime >= 150L) {
               finished = true;
               state = 0;
            }
            break;
         case 7:
         case 9:
            // Lunge phases 7 and 9 hold for delay ticks: 10 for special state 7, otherwise 4, and
            // always 4 for type 7.
            int delay2 = isSpecial && state == 7
               ? 1 : 0;
            int delay = delay2 != 0 ? 10 : 4;
            if (type == 7)
               delay = 4;
            // Step 0 starts the pose: type 7 springs from its rest spot, special state 7 uses
            // animation 6 with dust, and the rest step a third of gapX forward with a light shake.
            if (step == 0) {
               if (state == 7)
                  showBadge();
               if (type == 7) {
                  body.setAnim(1, false);
                  resetBody();
               } else if (delay2 != 0) {
                  body.setAnim(6, false);
                  spawnDust(anchorX, baseY, true);
               } else {
                  body.setAnim(1, false);
                  world.shake(100, true);
                  body.setPosition(baseX + gapX / 3, body.pixelY);
               }
            }
            step++;
            // State 7 moves on to 8 and state 9 moves on to 4.
            if (step == delay) {
               step = 0;
               if (state == 7)
                  state = 8;
               else
                  state = 4;
            }
            break;
         case 8:
         case 10:
            // Phases 8 and 10 hold 2 ticks for type 7 and 4 otherwise. State 8 leads into the
            // strike (3) and state 10 into the final lunge phase (9).
            int delay3 = type == 7 ? 2 : 4;
            if (step == 0) {
               // Entering state 10, a fighter without isPlayer set stands the opponent back up.
               if (!isPlayer && state == 10)
                  opponent.setStandPose();
               body.setAnim(3, false);
               // Type 7 moves half of gapX and 16 pixels up, special state 8 leaves a burst, and
               // the rest move two thirds of gapX with a shake.
               if (type == 7)
                  body.setPosition(baseX + (gapX >> 1), body.pixelY - 16);
               else if (isSpecial && state == 8)
                  spawnBurst(anchorX - (world.burstFx.width >> 1),
                     baseY - world.burstFx.height, false);
               else {
                  world.shake(100, true);
                  body.setPosition(baseX + (gapX << 1) / 3, body.pixelY);
               }
            }
            step++;
            if (step == delay3) {
               step = 0;
               if (state == 8)
                  state = 3;
               else
                  state = 9;
            }
            break;
         }
      // spinning bodies bob up and down while not attacking
      if (body.spinning && state != 3) {
         // Bob swings between -2 and 2 pixels, moving 10 degrees per tick, so one cycle takes 36
         // ticks.
         body.bob = 2 * TextHelper.sin(spin) >> 10;
         spin = (spin + 10) % 360;
      }
   }

   // Applies the next queued combat record to the fighter it names.
   public static boolean loadNextEvent() {
      // Record layout: [0] picks the fighter (0 for the attacker), [1] and [2] set isPlayer and
      // isSpecial when they are 0, [5] is damage to the opponent and [6] is healing for the
      // fighter. The index is read here but not advanced.
      if (GameScreen.blowIndex >= GameScreen.combatLog.size())
         return false;
      byte[] params = (byte[]) GameScreen.combatLog
         .elementAt(GameScreen.blowIndex);
      Fighter slot = params[0] == 0 ? GameScreen.attacker
         : GameScreen.defender;
      slot.isPlayer = params[1] == 0;
      slot.isSpecial = params[2] == 0;
      // Targets are computed from the current shown health. With health 10 and damage 15 the
      // opponent's target is -5, which the drain clamps to and then counts as a defeat.
      slot.opponent.incoming = params[5];
      slot.opponent.prevHealth = slot.opponent.health;
      slot.opponent.targetHealth = (byte) (slot.opponent.health - slot.opponent.incoming);
      slot.prevHealth = slot.health;
      slot.targetHealth = (byte) (slot.health + params[6]);
      // Clears finished and starts the state machine at 1 from the current clock.
      finished = false;
      slot.state = 1;
      slot.lastTime = slot.world.clock;
      // The acting fighter's body is marked persistent and the opponent's is not.
      slot.body.persistent = true;
      if (slot.opponent != null)
         slot.opponent.body.persistent = false;
      return true;
   }

   /**
    * Clears the finished flag and empties the shared combat log so the next fight starts from
    * record 0.
    */
   public static void reset() {
      finished = false;
      GameScreen.combatLog.removeAllElements();
      GameScreen.blowIndex = 0;
   }

   private void setShake(int ticks) {
      body.shakeTicks = ticks;
   }

   /**
    * Called on the fighter being hit: starts its drain and, when the attacker's health is below
    * its target, starts the attacker's healing at the same moment.
    */
   private void onHit() {
      hurting = true;
      if (opponent.health < opponent.targetHealth) {
         opponent.healing = true;
      }
   }

   /**
    * Special attacks only: a badge above frame 1 of the body (not for type 10), and in every
    * special case a 12-tick flash timer with flashing off.
    */
   private void showBadge() {
      if (!isSpecial)
         return;
      if (type != 10) {
         Actor fx;
         (fx = Actor.spawn(world.badgeFx, 0, 0, 0, 1, 100, (byte) 0))
            .setPosition(anchorX - (fx.width >> 1), baseY - body.parts[1].height
               - fx.height);
         fx.persistent = true;
         world.addSprite(fx);
      }
      setFlash(-1, 12, false);
   }

   /**
    * Flinch pose: animation 3 (type 7 uses 1), shifted 4 pixels out from the body's facing side
    * and 6 pixels up.
    */
   private void setIdlePose() {
      body.setAnim(3, false);
      if (type == 7)
         body.setAnim(1, false);
      body.animMode = 1;
      int dx = facing == 1 ? 4 : -4;
      body.setPosition(baseX + dx, body.pixelY - 6);
   }

   /**
    * Standing animation at the resting spot.
    */
   private void setStandPose() {
      body.setAnim(0, false);
      resetBody();
   }

   /**
    * Draws this fighter's stat labels inside its panel box: above the battle area for the
    * left-side fighter and below it for the right-side fighter.
    */
   public final void drawLabel(Graphics graphics, int x, int y) {
      int textX = x;
      int textY = padLeft + y;
      // Vertical centring for a 13-pixel text row; the subtraction binds before the shift, so
      // boxHeight 23 gives 5.
      int pad = boxHeight - 13 >> 1;
      if (facing == 1)
         textY = panelWidth + topMargin + boxWidth + y;
      graphics.setClip(0, 0, world.screenWidth, world.screenHeight);
      world.drawStatRow(graphics, labels, textX, textY + pad);
   }

   /**
    * Draws the fighter's panel box, its health number and a pip bar.
    */
   public final void drawHealthBar(Graphics graphics, int x, int y) {
      int labelX = 0;
      int labelY = panelWidth - boxWidth;
      if (facing == 1)
         labelY = panelWidth + topMargin;
      // Left-side box ends at panelWidth; the right-side box starts at panelWidth plus topMargin
      // and uses its own colours and style.
      int boxSize = boxWidth + boxHeight;
      int boxTop = panelWidth - boxSize;
      int darkColor = 0x3B5D97;
      int lightColor = 0x5C7EB7;
      int style = 13;
      if (facing == 1) {
         boxTop = panelWidth + topMargin;
         darkColor = 0x400600;
         lightColor = 0xAA403F;
         style = 14;
      }
      Menu.drawBox(graphics, 0, boxTop, world.clipWidth, boxSize, style,
         lightColor, darkColor, 0, 5, 1, 12, 15);
      graphics.setClip(0, 0, world.screenWidth, world.screenHeight);
      Rng.drawText(
         graphics,
         String.valueOf(health),
         x + labelX,
         labelY + y + (facing == 1 ? 5 : 0) + 6,
         0,
         6
      );
      // Pips start just past room for two characters of the number font.
      int startX = x + labelX
         + ((Rng.charSets[0].width + 1 << 1) + 2);
      int alignY = labelY + y + (facing == 1 ? 5 : 0)
         + ((boxWidth - 5) >> 2) - (digits[0].height >> 1);
      int baseX = startX;
      Graphics canvas = graphics;
      Fighter fighter = this;
      int segmentW = digits[0].width;
      int segmentH = fighter.digits[0].height;
      // Each pip image covers half as many health points as it is wide. With width 20, health 25
      // and maximum 40: 50/20 gives 2 full pips and a 10-pixel piece, and 80/20 gives 4 slots with
      // no piece.
      byte segmentCount = 
         (byte) ((fighter.health << 1) / segmentW);
      byte remainder = (byte) ((fighter.health << 1) % segmentW);
      byte segmentTotal = (byte) ((fighter.totalHealth << 1) / segmentW);
      byte endRemainder = (byte) ((fighter.totalHealth << 1) % segmentW);
      int y1 = alignY;
      int y2 = alignY;
      int x1 = baseX;
      int x2 = baseX;
      // Pips run in two rows of two. Slot index 2 starts the second row for the empty slots, and
      // for filled pips only when the count reaches that far.
      for (int i = 0; i <= segmentTotal; i++) {
         if (i == 2) {
            if (i <= segmentCount) {
               x1 = baseX;
               y1 += segmentH + 2;
            }
            y2 += segmentH + 2;
            x2 = baseX;
         }
         if (i < segmentTotal) {
            // The first pip in each row is clipped 1 pixel on the left; the clip is reset to the
            // full screen after each draw.
            if (x2 == baseX) canvas.setClip(x2 + 1, y2, segmentW - 1, segmentH);
            fighter.digits[1].draw(canvas, x2, y2);
            if (x2 == baseX) canvas.setClip(0, 0, fighter.world.clipWidth, fighter.world.screenHeight);
            x2 += segmentW;
         }
         if (i < segmentCount) {
            if (x1 == baseX) canvas.setClip(x1 + 1, y1, segmentW - 1, segmentH);
            fighter.digits[0].draw(canvas, x1, y1);
            if (x1 == baseX) canvas.setClip(0, 0, fighter.world.clipWidth, fighter.world.screenHeight);
            x1 += segmentW;
         }
      }
      // A partial pip is drawn through a clip the width of the remainder. In the example above,
      // the 10-pixel filled piece starts the second row, clipped to 9 pixels at x+1.
      if (endRemainder != 0) {
         if (x2 == baseX) canvas.setClip(x2 + 1, y2, endRemainder - 1, segmentH);
         else canvas.setClip(x2, y2, endRemainder, segmentH);
         fighter.digits[1].draw(canvas, x2, y2);
      }
      if (remainder != 0) {
         if (x1 == baseX) canvas.setClip(x1 + 1, y1, remainder - 1, segmentH);
         else canvas.setClip(x1, y1, remainder, segmentH);
         fighter.digits[0].draw(canvas, x1, y1);
      }
   }

   /**
    * Draws the backdrop tiles along the battle area bottom: the left-side strip ends at areaWidth
    * and the right-side strip starts there.
    */
   public final void drawFrames(Graphics graphics, int x, int y) {
      int startX = x + world.areaWidth - totalWidth;
      int startY = y + panelWidth + topMargin - frames[0].height;
      if (facing == 1)
         startX = x + world.areaWidth;
      // Clip keeps the tiles inside the area; tailOffset then shifts a cut-down right-side strip,
      // for example by -30.
      graphics.setClip(startX, startY, world.areaWidth, frames[0].height);
      startX += tailOffset;
      for (int idx = 0; idx < frameCount; idx++) {
         // The tile at index selected is replaced with frames[1].
         if (idx == selected)
            frames[1].draw(graphics, startX, startY);
         else
            frames[idx].draw(graphics, startX, startY);
         startX += frameWidth;
      }
   }

   /**
    * Builds the limb sprites for body types 0, 2, 4 and 6, choosing limb images by skill category,
    * team and isNormal, and offsets by category and type.
    */
   private void buildLimbs() {
      if (type != 0 && type != 2 && type != 6 && type != 4)
         return;
      Fighter fighter = this;
      byte category;
      switch (category = Unit.itemCategory(unit.activeSkill)) {
      case 1:
         // Team 2 uses rows 6 to 8, or 9 to 11 when isNormal is false; other teams use rows 0 to
         // 2, or 3 to 5, and may upgrade the images.
         if (fighter.unit.team == 2) {
            if (fighter.isNormal())
               fighter.limbIds = limbIdTable[6];
            else
               fighter.limbIds = limbIdTable[9];
         } else if (fighter.isNormal()) {
            fighter.limbIds = limbIdTable[0];
            fighter.upgradeLimbs();
         } else
            fighter.limbIds = limbIdTable[3];
         if (fighter.type == 4)
            fighter.limbOffsets = limbOffsetTable[4];
         else if (fighter.type == 0)
            fighter.limbOffsets = limbOffsetTable[0];
         else if (fighter.type == 2 || fighter.type == 6)
            fighter.limbOffsets = limbOffsetTable[2];
         break;
      case 2:
         if (fighter.unit.team == 2) {
            if (fighter.isNormal())
               fighter.limbIds = limbIdTable[7];
            else
               fighter.limbIds = limbIdTable[10];
         } else if (fighter.isNormal()) {
            fighter.limbIds = limbIdTable[1];
            fighter.upgradeLimbs();
         } else
            fighter.limbIds = limbIdTable[4];
         // Category 2 sets offsets only for type 4.
         if (fighter.type == 4)
            fighter.limbOffsets = limbOffsetTable[5];
         break;
      case 4:
         if (fighter.unit.team == 2) {
            if (fighter.isNormal())
               fighter.limbIds = limbIdTable[8];
            else
               fighter.limbIds = limbIdTable[11];
         } else if (fighter.isNormal()) {
            fighter.limbIds = limbIdTable[2];
            fighter.upgradeLimbs();
         } else
            fighter.limbIds = limbIdTable[5];
         if (fighter.type == 4)
            fighter.limbOffsets = limbOffsetTable[6];
         else if (fighter.type == 0)
            fighter.limbOffsets = limbOffsetTable[1];
         else if (fighter.type == 2 || fighter.type == 6)
            fighter.limbOffsets = limbOffsetTable[3];
         break;
      // Other categories build no limbs, so hasLimbs stays false.
      default:
         fighter.limbIds = null;
         break;
      }
      if (limbIds == null)
         return;
      // One limb image per entry, loaded as "w" followed by the number, so 17 loads "w17".
      ImageSprite[] parts = new ImageSprite[limbIds.length];
      for (int idx = 0; idx < limbIds.length; idx++)
         parts[idx] = new ImageSprite(new StringBuffer().append("w")
            .append(limbIds[idx]).toString(), true);
      limbs = new Actor(parts);
      for (int idx = 0; idx < parts.length; idx++) {
         int offsetX = limbOffsets[idx << 1];
         byte offsetY = limbOffsets[(idx << 1) + 1];
         // Limbs are placed like the head: mirrored from the right edge, raised from the frame
         // bottom, plus the body frame's alignment offset.
         if (facing == 1)
            offsetX = body.parts[idx].width - offsetX
               - limbs.parts[idx].width;
         limbs.parts[idx].translate(offsetX + body.parts[idx].offsetX,
            body.parts[idx].height - limbs.parts[idx].height - offsetY
               + body.parts[idx].offsetY);
      }
      body.limbSprites = limbs;
   }

   /**
    * False when the active skill is one of excludedKinds.
    */
   private boolean isNormal() {
      for (int idx = 0; idx < excludedKinds.length; idx++)
         if (unit.activeSkill == excludedKinds[idx])
            return false;
      return true;
   }

   /**
    * True only when limbs were built and the active skill is 23 or 17; this switches the melee
    * branch to its limb script.
    */
   private boolean hasLimbs() {
      if (limbs == null)
         return false;
      if (unit.activeSkill == 23 || unit.activeSkill == 17)
         return true;
      return false;
   }

   /**
    * Skill 17 uses the boss placement and animation in the limb script.
    */
   private boolean isBoss() {
      if (unit.activeSkill == 17)
         return true;
      return false;
   }

   /**
    * For holy skills, swaps limb images 1, 4 and 7 for 2, 5 and 8.
    */
   private void upgradeLimbs() {
      if (!Unit.isHoly(unit.activeSkill))
         return;
      // Works on a copy because limbIds points at a row of the static table, which editing in
      // place would change for every later fighter.
      byte[] copy = new byte[limbIds.length];
      System.arraycopy(limbIds, 0, copy, 0, limbIds.length);
      limbIds = copy;
      for (int idx = 0; idx < limbIds.length; idx++)
         if (limbIds[idx] == 1)
            limbIds[idx] = 2;
         else if (limbIds[idx] == 4)
            limbIds[idx] = 5;
         else if (limbIds[idx] == 7)
            limbIds[idx] = 8;
   }
}
