/*
 * Runs a full-screen game canvas whose background thread shows a splash image and then a logo,
 * creates a GameScreen, and loops at about 65 ms per frame, resuming deferred music, ticking the
 * screen and repainting. paint draws a pause notice or a loading stage, or hands
 * drawing to the current TextHelper screen. Key events become bit masks kept in heldKeys,
 * pressedKeys and lastKey, which screens query through wasPressed, isHeld and isLongPressed.
 * Static helpers share one MIDI Player, an in-memory resource pack, binary unit tables, record
 * store slots and bitmap fonts drawn through charSets. hideNotify pauses and stops music, and
 * pressing star resumes.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Rng extends FullCanvas implements Runnable, CommandListener {
    
    public static final int[] colors = new int[] {
            1960598, 3862775, 16246586, 16293473
    };

    /**
     * Must be set before run reaches its error path or commandAction runs, since both call
     * setCurrent on it.
     */
    public static Display display;
    public TextHelper screen;
    
    
    /**
     * Cached once by the constructor; paint uses these values for fills and centring, so they stay
     * zero if the constructor's try block fails first.
     */
    private static int screenWidth;
    public static int screenHeight;
    
    /**
     * Filled by run from string table entries 11, 12 and 46; maxLabel then holds the last valid
     * index, 2 for those three labels.
     */
    public static String[] labels;
    public static byte maxLabel = 2;
    
    /**
     * Index 1 gates music: playMusic returns at once when it is false, and hideNotify only
     * remembers a track to resume when it is true.
     */
    public static boolean[] soundEnabled = new boolean[] { true, true, true };
    
    /**
     * Both fields hold the same small plain system font, so smallTextY always equals textY.
     */
    public static final Font smallFont;
    public static final Font font;
    
    private static int smallBaseline;
    public static final int smallTextY;
    
    public static final int baseline;
    public static final int textY;
    
    private boolean running;
    /**
     * Stays true until run has created the GameScreen; paint draws nothing while it is set.
     */
    private static boolean loading = true;
    private static boolean paused = false;
    
    private static Random random = new Random();
    /**
     * Holds one bitmap font, filled by loadCharSets, which must run before drawText, textWidth or
     * charHeight.
     */
    public static Actor[] charSets = new Actor[1];
    
    /**
     * Inclusive character range per char set; drawText skips characters outside it, and charMap
     * rows are indexed by the character minus charFirst.
     */
    private static short[] charFirst = new short[] {
        42, 45
    };
    private static short[] charLast = new short[] {
        58, 57
    };
    // glyph index per character; -1 means draw with the system font
    private static byte[][] charMap = new byte[][] {
        {14, 11, -1, 12, 13, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 15 },
        {10, 11, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
    };

    /**
     * -1 means no track is waiting; otherwise run retries playMusic with pendingLoop once
     * musicDelay has counted down after a resume.
     */
    private static int pendingTrack = -1;
    private static int pendingLoop;
    private static int musicDelay;
    
    
    private boolean ready = false;

    private static String[] midNames = new String[] { "title", "battle2", "p", "e", "battle", "world", "win", "over", "add" };
    /**
     * playMusic only plays a track whose flag here is 1.
     */
    private static byte[] midFlags = new byte[] {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
	private static Player player;
    /**
     * Must be allocated by initTracks before playMusic is called, because playMusic indexes it
     * outside its try block.
     */
    private static boolean[] trackLoaded;
    /**
     * playMusic ignores a request for the track already in currentTrack; stopMusic resets it to -1
     * so that track can start again.
     */
    private static int currentTrack = -1;
    private static int playingTrack;
    /**
     * Loop count passed to the player; -1 means endless, which is the only case hideNotify
     * remembers for resuming.
     */
    private static int loopCount;
    /**
     * Parallel to resourceNames: entry i holds the bytes of the pak entry named resourceNames[i].
     */
    private static byte[][] resourceData;
    private static String[] resourceNames;
    
    private ImageSprite loadingLogo;
    
    private ImageSprite splash;
    public ImageSprite fireIcon;

    /**
     * -1 routes paint to the game screen, 1 shows the splash and 2 shows the logo.
     */
    private byte loadStage = -1;

    /**
     * heldKeys has a bit set while that key is down, pressedKeys keeps a bit until wasPressed
     * consumes it, and lastKey with lastKeyTime drives isLongPressed.
     */
    private int heldKeys = 0;
    private int lastKey = 0;
    
    private int pressedKeys;
    private long lastKeyTime;
    
    public boolean hasSoftKey1;
    public boolean hasSoftKey2;
    /**
     * Codes come from softKeyCode: 0, 1, 2 or -1 when the label matches no known entry.
     */
    public byte softKey1Code = 0;
    public byte softKey2Code = 0;
    
    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallFont = font;
        smallBaseline = smallFont.getBaselinePosition();
        // Text is placed 6 pixels below the font baseline.
        smallTextY = smallBaseline + 6;
        
        baseline = font.getBaselinePosition();
        textY = baseline + 6;
    }
    
    public Rng() {
    	try{
	        // Any exception in this block is swallowed, which leaves the cached screen size at
	        // zero.
	        TextHelper.canvas = this;
	        TextHelper.loadStringTable("/t.bin");
	        
	        screenWidth = this.getWidth();
	        screenHeight = this.getHeight();
    	}catch(Exception e) {}
    }
    
    public final int getScreenWidth() {
        return getWidth();
    }
    
    public final int getScreenHeight() {
        return getHeight();
    }
    
    public final void showNotify() {
        resetKeys();
    }
    
    
    public final void hideNotify() {
        resetKeys();
        
        if (screen != null) {
            // The guard keeps pauseTime at the time of the first hide, so repeated hides do not
            // shorten the measured pause.
            if (!paused) {
                paused = true;
                GameScreen.pauseTime = System.currentTimeMillis();
                // remember an endlessly looping track so it can resume later
                if (player != null && trackLoaded[playingTrack] && soundEnabled[1] && loopCount == -1)
                {
                    pendingTrack = playingTrack;
                    pendingLoop = loopCount;
                }
                stopMusic();
            }
            ready = false;
        } else {
            paused = true;
            GameScreen.pauseTime = System.currentTimeMillis();
        }
    }

    public static void loadCharSets() {
        charSets[0] = new Actor("lchars");
    }

    public final void run() {
        String error = null;
        try {
            
            refresh();

            GameScreen screen;
            String[] l = new String[] { TextHelper.getString(11), TextHelper.getString(12),
                    TextHelper.getString(46) };
            labels = l;
            maxLabel = (byte)(l.length - 1);

            this.screen = screen = new GameScreen();
            loading = false;

            // Setting loadStage to 1 and refreshing makes paint show the splash on white for the
            // following sleep.
            splash = new ImageSprite("cmcc");
            loadStage = 1;
            refresh();
            
            try {
                Thread.sleep(1500L);
                splash = null;
                System.gc();
                if (loadingLogo == null) {
                    loadingLogo = new ImageSprite("logo");
                }
             
                // Stage 2 shows the logo for another 1.5 seconds before the game screen takes
                // over.
                loadStage = 2;
            } catch (Exception e) {
            }
            refresh();

            try {
                fireIcon = new ImageSprite("fireicon");
            } catch (Exception e) {
            }
            
            try {
                Thread.sleep(1500L);
            } catch (Exception e) {
            }
            
            // Returning loadStage to -1 routes paint to screen.render, and the logo is dropped to
            // free memory before the game starts.
            loadStage = -1;
            loadingLogo = null;
            System.gc();
            
            running = true;
            // init runs once, before the first frame of the loop.
            screen.init();
            


            while (running) {
                final long t = System.currentTimeMillis();
                
                if (!paused) {
                    // Pre-decrement means that with musicDelay at 60 after a resume, the first
                    // attempt comes on the 60th unpaused frame; later frames keep the counter at
                    // zero or below, so play is retried every frame until the player reports
                    // STARTED.
                    if (pendingTrack >= 0 && --musicDelay <= 0) {
                        playMusic(pendingTrack, pendingLoop);
                        if (player != null && player.getState() == Player.STARTED)
                            pendingTrack = -1;
                    }
                    
                    // While paused, nothing loads or repaints; the thread only sleeps each frame.
                    this.screen.tick();
                    refresh();
                }

                // aim for about 65 ms per frame, sleeping at least 10 ms
                int sleepTime = (int)(15 + 50 - (System.currentTimeMillis() - t));
                // For example, a frame that took 30 ms sleeps 35 ms, and one that took 70 ms still
                // sleeps 10 ms.
                if (sleepTime < 10) {
                    sleepTime = 10;
                }

                if (sleepTime > 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (Exception e) {
                    }
                }
            }
            
            stopMusic();
            
            // Reached only after stopRunning or commandAction cleared running; the app is then
            // destroyed if gameCanvas is set.
            if (GameMIDlet.gameCanvas != null)
                GameMIDlet.instance.destroyApp(true);
        } catch (Exception e) {
            // Any exception escaping the loop replaces the game with a Form that shows its text.
            error = new StringBuffer().append("Game error: ").append(e.toString()).toString();
        }
        
        if (error != null) {
            Form f = new Form("Error");
            f.append(error);
            f.append("Please report to the developer,thank you!");
            
            f.addCommand(new Command("Exit", Command.EXIT, 1));
            // The Exit command is delivered to commandAction on GameMIDlet.gameCanvas.
            f.setCommandListener(GameMIDlet.gameCanvas);
            display.setCurrent(f);
            
        }
    }
    
    public final void stopRunning() {
        running = false;
    }
    
    
    public static int randomDefault(int n)
    {
        return randomRange(0, 2);
    }
    
    /**
     * Returns a value from min to max inclusive; for example, min 3 and max 5 give the absolute
     * random value modulo 3, plus 3, so 3, 4 or 5.
     */
    public static int randomRange(int min, int max) {
        int r;
        if ((r = random.nextInt()) < 0)
            r = -r;
        r %= (max - min + 1);
        r += min;
        return r;
    }
    
    public static int nextRandom() {
        return random.nextInt();
    }
    
    /**
     * Gives 0 to n-1; for example, n 4 calls randomRange(0, 3).
     */
    public static int randomBelow(int n) {
        return randomRange(0, n - 1);
    }
        
    /**
     * Assumes fixed-width glyphs with a one pixel gap; for example, glyph width 6 and "123" give 7
     * × 3 = 21.
     */
    public static int textWidth(byte chars, String str) {
        return (charSets[chars].width + 1) * str.length();
    }
    
    public static int charsWidth(byte chars, int count) {
        return (charSets[0].width + 1) * count;
    }

    public static int charHeight(byte chars) {
        return charSets[chars].height;
    }
    
    public static void setColor(Graphics g, int color) {
        g.setColor(color);
    }
    
    /**
     * Anchor bits are the Graphics constants RIGHT, HCENTER, BOTTOM and VCENTER; x and
     * y are first moved to the top-left corner, and glyphs are then drawn left to right.
     */
    public static void drawText(Graphics g, String str, int x, int y, int chars, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth((byte)chars, str);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth((byte)chars, str) / 2;
        }
        
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= charHeight((byte)chars);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= charHeight((byte)chars) / 2;
        }
        
        for (int i = 0, n = str.length(); i < n; i++) {            
            char ch;
            if ((ch = str.charAt(i)) < charFirst[chars])
                continue;
            
            if (ch > charLast[chars]) {
                continue;
            }
            
            // For example, '5' is character 53, so in set 0 the lookup is charMap[0][53 - 42] =
            // charMap[0][11], which is glyph 5.
            byte index = charMap[chars][ch - charFirst[chars]];
            if (index != -1) {
                charSets[chars].selectGlyph(index);
                charSets[chars].draw(g, x, y);
                x += charSets[chars].width + 1;
            } else {
                // An entry of -1 draws the single character with the current system font at
                // TOP|LEFT and advances x by its measured width rather than the glyph width.
                byte bytes[] = new byte[] { (byte)ch };
                String str3 = new String(bytes);
                g.drawString(str3, x, y, Graphics.TOP | Graphics.LEFT);
                x += g.getFont().stringWidth(str3);
            }
        }
    }
    
    public static void drawPlainString(Graphics g, String str, int x, int y, int anchor) {
        g.drawString(str, x, y, anchor);
    }

    public final void setScreen(TextHelper screen) {
        // Clearing keys first stops presses made on the old screen from reaching the new one; the
        // new screen gets update before it becomes current and activate after.
        resetKeys();
        screen.update();
        this.screen = screen;
        screen.activate();
    }

    
    /**
     * Marks every track as playable; playMusic needs this array to exist.
     */
    public static void initTracks() {
        trackLoaded = new boolean[midNames.length];
		for (int i = 0; i < midNames.length; i++)
			trackLoaded[i] = true;
	}


	public static void stopMusic() {
        try {
            if (player != null)
            {
                player.stop();
                // close is skipped when the player is already CLOSED; the tracking
                // fields are reset so a later playMusic of the same track is not ignored.
                if (player.getState() != Player.CLOSED) {
                    player.close();
                }
                player = null;
                currentTrack = -1;
                playingTrack = -1;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Checks run in this order: sound on, track not already current, flag 1, track loaded; any
     * failed check returns without touching the current player.
     */
    public static void playMusic(int i, int j)
    {
        if (!soundEnabled[1]) {
            return;
        }
        
        if (currentTrack == i) {
            return;
        }
        
        if (midFlags[i] != 1) {
            return;
        }
        
        if (!trackLoaded[i]) {
            return;
        }
        
        try
        {
            // The previous player is stopped and closed before a new one is created, so at most
            // one player exists at a time.
            if (player != null)
            {
                player.stop();
                player.close();
                player = null;
            }
            // A loop count of 0 is turned into -1, which the media API treats as looping without
            // end.
            if (j == 0) {
                j = -1;
            }
            // While paused the track is only recorded; the main loop starts it after the resume
            // delay.
            if (paused) {
                pendingTrack = i;
                pendingLoop = j;
                return;
            }
            try {
                // The flag stays false if opening or creating the player throws, so later calls
                // skip this track.
                trackLoaded[i] = false;
                
                String str = new StringBuffer().append(midNames[i]).append(".mid").toString();
                // openResource looks in the loaded pak first and falls back to the jar.
                InputStream inputStream = openResource(str);
                player = Manager.createPlayer(inputStream, "audio/midi");
                
                trackLoaded[i] = true;
            } catch (Exception ex) {
            }
            
            player.setLoopCount(j);
            player.start();
            currentTrack = i;
            playingTrack = i;
            loopCount = j;
            // a track that started replaces one still waiting from a pause
            pendingTrack = -1;
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Reads five tables in a fixed order: each byte table is a row count byte, a column count byte
     * and then the row bytes, and the price table is a count byte followed by big-endian shorts.
     */
    public static void loadData(String dataname) {
        try {
            InputStream inputStream = "".getClass().getResourceAsStream(dataname);
            DataInputStream inputStream2 = new DataInputStream(inputStream);

            // Java evaluates the dimension expressions left to right, so the first byte read is
            // the row count and the second the column count.
            Unit.statTable = new byte[inputStream2.readByte()][inputStream2.readByte()];
            for (int i = 0; i < Unit.statTable.length; i++) {
                inputStream2.readFully(Unit.statTable[i]);
            }

            Unit.priceTable = new short[inputStream2.readByte()];
            for (int i = 0; i < Unit.priceTable.length; i++) {
                Unit.priceTable[i] = inputStream2.readShort();
            }

            Unit.baseTable = new byte[inputStream2.readByte()][inputStream2.readByte()];
            for (int i = 0; i < Unit.baseTable.length; i++) {
                inputStream2.readFully(Unit.baseTable[i]);
            }

            Unit.growthTable = new byte[inputStream2.readByte()][inputStream2.readByte()];
            for (int i = 0; i < Unit.growthTable.length; i++) {
                inputStream2.readFully(Unit.growthTable[i]);
            }

            Unit.promotionTable = new byte[inputStream2.readByte()][inputStream2.readByte()];
            for (int i = 0; i < Unit.promotionTable.length; i++) {
                inputStream2.readFully(Unit.promotionTable[i]);
            }
            inputStream2.close();
        } catch (Throwable t) {
            // rethrow passes the original throwable on unchanged, including checked IOExceptions.
            throw Rng.<RuntimeException>rethrow(t);
        }
    }
        
        
    /**
     * The pak starts with a short entry count, then a UTF name and a short size per entry, then
     * the entry bytes in the same order; it is read only once, since later calls return as soon as
     * resourceNames is set.
     */
    public static void loadResources(boolean flag)
    {
        try {
            if (resourceNames != null)
                return;
            InputStream inputStream = GameMIDlet.gameCanvas.getClass().getResourceAsStream("/1.pak");
            DataInputStream inputStream2 = new DataInputStream(inputStream);
             int i = inputStream2.readShort();
            resourceNames = new String[i];
             int sizes[] = new int[i];
            for (int j = 0; j < i; j++) {
                resourceNames[j] = inputStream2.readUTF();
                sizes[j] = inputStream2.readShort();
            }

            resourceData = new byte[i][];
            for (int l = 0; l < i; l++) {
                resourceData[l] = new byte[sizes[l]];
                // readFully blocks until the whole entry is read, keeping the stream aligned for
                // the next entry.
                inputStream2.readFully(resourceData[l]);
            }

            inputStream2.close();
        } catch (Throwable t) {
            throw Rng.<RuntimeException>rethrow(t);
        }
    }
        
    /**
     * Linear search by exact name; returns null when the pak is not loaded or the name is absent,
     * which lets openResource fall back.
     */
    public static byte[] getResource(String name) {
        if (resourceNames == null) {
            return null;
        }
        
        for (int i = 0, n = resourceNames.length; i < n; i++) {
            if (name.equals(resourceNames[i])) {
                return resourceData[i];
            }
        }
        
        return null;
    }
        
    /**
     * For example, "battle.mid" found in the pak gives a stream over the cached array; otherwise
     * "/battle.mid" is opened from the jar.
     */
    public static InputStream openResource(String name) {
        byte byteData[];
        if ((byteData = getResource(name)) == null) {
            return GameMIDlet.gameCanvas.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
        } else {
            return new ByteArrayInputStream(byteData);
        }
    }
        
    /**
     * Reads the whole jar resource in 4000-byte chunks into a growing buffer.
     */
    private static byte[] readResource(String s)
        throws IOException
    {
        DataInputStream inputStream = new DataInputStream(GameMIDlet.gameCanvas.getClass().getResourceAsStream(new StringBuffer().append("/").append(s).toString()));
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte buffer[] = new byte[4000];
        int i;
        while ((i = inputStream.read(buffer)) != -1) {
            byteStream.write(buffer, 0, i);
        }
        inputStream.close();
        return byteStream.toByteArray();
    }

    /**
     * Appends ".png" to the name and returns a fresh copy of the bytes, or null on any exception.
     */
    public static byte[] loadImage(String s)
    {
        byte byteData[];
        byte copy[];
        try
        {
            if ((byteData = readResource(new StringBuffer().append(s).append(".png").toString())) == null) {
                return null;
            }
            copy = new byte[byteData.length];
            System.arraycopy(byteData, 0, copy, 0, byteData.length);
        }
        catch(Exception e)
        {
            return null;
        }
        return copy;

    }
    
    /**
     * Slots are 0-based while record IDs start at 1, so slot 0 is record 1; returns null when the
     * store is empty or the slot is beyond the last record.
     */
    public static byte[] readRecord(String name, int index) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            int num;
            if ((num = rs.getNumRecords()) == 0 || index >= num) {
                rs.closeRecordStore();
                return null;
            }
            byte[] data = rs.getRecord(index + 1);
            rs.closeRecordStore();
            return data;
        } catch (Throwable t) {
            throw Rng.<RuntimeException>rethrow(t);
        }
    }

    /**
     * For example, with 2 records and slot 4, two empty records fill IDs 3 and 4 and the data is
     * added as ID 5, which is slot 4.
     */
    public static void writeRecord(String name, int index, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            
            int num;
            if ((num = rs.getNumRecords()) <= index) {
                // pad with empty records up to the requested slot
                for (; num < index; num++) {
                    rs.addRecord(null, 0, 0);
                }
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(index + 1, data, 0, data.length);
            }
            
            rs.closeRecordStore();
        } catch (Throwable t) {
            throw Rng.<RuntimeException>rethrow(t);
        }
    }

    
    /**
     * serviceRepaints blocks until paint has run, so each frame is drawn before the game thread
     * sleeps.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        if (loading) {
            return;
        }
        
        if (paused) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            // Centred horizontally, 10 pixels above the middle.
            g.drawString(TextHelper.getString(16), screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
        } else if (loadStage == 1) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            
            if (splash != null)
                splash.drawAligned(g, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            
        } else if (loadStage == 2) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            
            if (loadingLogo != null)
                loadingLogo.drawAligned(g, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            screen.render(g);
        }
    }

    /**
     * Explicit key codes are checked before game actions, so keypad 2 yields 1 directly; direction
     * bits are 1 up, 2 down, 4 left, 8 right and 16 fire, and soft keys -6 and -7 map to 1024 and
     * 2048. Keys with no mapping return 0.
     */
    private int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            // soft keys
            case -7: return 2048;
            case -6: return 1024;
            case Canvas.KEY_NUM0: return 32;
            case Canvas.KEY_NUM1: return 64;
            case Canvas.KEY_NUM2: return 1;
            case Canvas.KEY_NUM3: return 128;
            case Canvas.KEY_NUM4: return 4;
            case Canvas.KEY_NUM5: return 16;
            case Canvas.KEY_NUM6: return 8;
            case Canvas.KEY_NUM7: return 256;
            case Canvas.KEY_NUM8: return 2;
            case Canvas.KEY_NUM9: return 512;
            case Canvas.KEY_POUND: return 0x80000;
            case Canvas.KEY_STAR: return 0x40000;
        }
        
        switch (getGameAction(keyCode)) {
            case Canvas.UP: return 1;
            case Canvas.LEFT: return 4;
            case Canvas.DOWN: return 2;
            case Canvas.RIGHT: return 8;
            case Canvas.FIRE: return 16;
        }
        
        return 0;
    }
    
    /**
     * Reverses the keypad part of keyCodeToMask for the single-bit masks 1 to 512 and returns the
     * device's name for that key.
     */
    public final String getKeyLabel(int mask) {
        int keyCode = 0;
        
        switch(mask) {
            case 1:
                keyCode = Canvas.KEY_NUM2;
                break;
            case 2:
                keyCode = Canvas.KEY_NUM8;
                break;
            case 4:
                keyCode = Canvas.KEY_NUM4;
                break;
            case 8:
                keyCode = Canvas.KEY_NUM6;
                break;
            case 16:
                keyCode = Canvas.KEY_NUM5;
                break;
            case 32:
                keyCode = Canvas.KEY_NUM0;
                break;
            case 64:
                keyCode = Canvas.KEY_NUM1;
                break;
            case 128:
                keyCode = Canvas.KEY_NUM3;
                break;
            case 256:
                keyCode = Canvas.KEY_NUM7;
                break;
            case 512:
                keyCode = Canvas.KEY_NUM9;
                break;
        }
        return getKeyName(keyCode);
    }

    public final void keyPressed(int keyCode) {
        // While paused only star has any effect; other keys are dropped without being recorded.
        if (paused) {
            if (keyCode == Canvas.KEY_STAR) {
                paused = false;
                musicDelay = 60;
                // pauseTime held the pause start time, so after this it holds how long the pause
                // lasted.
                GameScreen.pauseTime = System.currentTimeMillis() - GameScreen.pauseTime;
                if (screen != null) {
                    screen.update();
                }
            }
            return;
        }
        
        int mask = keyCodeToMask(keyCode);
        
        // The mask is recorded before handleKey so the screen already sees it as held and pressed.
        pressKey(mask);
        
        if (screen != null) {
            screen.handleKey(mask);
        }
    }
    
    public final void pressKey(int mask) {
        lastKey = mask;
        // This time starts the 300 ms long-press window checked by isLongPressed.
        lastKeyTime = System.currentTimeMillis();
        heldKeys |= mask;
        pressedKeys |= mask;
    }
    
    public final boolean hasHeldKeys() {
        return heldKeys != 0;
    }
    
    public final void resetKeys() {
        lastKey = heldKeys = pressedKeys = 0;
    }
    
    /**
     * Consumes the press: returns true once per press and clears the bits; a mask with several
     * bits is true if any was pressed and clears all of them.
     */
    public final boolean wasPressed(int mask) {
        boolean flag;
        if (flag = (pressedKeys & mask) != 0)
            pressedKeys &= ~mask;
            
        return flag;
    }
    
    /**
     * True only when the most recent key is exactly this mask and was pressed at least 300 ms ago;
     * releaseKey clears lastKey, which ends the long press.
     */
    public final boolean isLongPressed(int mask) {
        if (lastKey == mask && System.currentTimeMillis() - lastKeyTime >= 300L)
            return true;
        else
            return false;
    }

    public final boolean isHeld(int mask) {
        return (heldKeys & mask) != 0;
    }
    
    public final void keyReleased(int keyCode) {
        releaseKey(keyCodeToMask(keyCode));
    }
    
    public final void releaseKey(int mask) {
        if (mask == lastKey) {
            lastKey = 0;
        }
        
        heldKeys &= ~mask;
    }
    
    private static byte softKeyCode(String str)
    {
        // Label strings are matched against string table entries: 6 or 28 give 0, 9 gives 1, 8
        // gives 2 and anything else -1.
        if (str.equals(TextHelper.strings[6]) || str.equals(TextHelper.strings[28])) {
            return 0;
        } else if (str.equals(TextHelper.strings[9])) {
            return 1;
        } else if (str.equals(TextHelper.strings[8])) {
            return 2;
        } else {
            return -1;
        }
    }
    
    public final void clearSoftKeys() {
        hasSoftKey1 = false;
        hasSoftKey2 = false;
    }
    
    public final void setSoftKeys(String str1, String str2)
    {
        clearSoftKeys();
        // A null label leaves that soft key absent but keeps its previous code.
        if (str1 != null) {
            hasSoftKey1 = true;
            softKey1Code = softKeyCode(str1);
        }
        
        if (str2 != null) {
            hasSoftKey2 = true;
            softKey2Code = softKeyCode(str2);
        }
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == null) {
            pressKey(1024);
        } else if (cmd == null) {
            pressKey(2048);
        } else {
            // Any command besides these (the error form's Exit) stops the game loop, returns the
            // display to this canvas and ends the MIDlet.
            running = false;
            display.setCurrent(this);
            GameMIDlet.instance.destroyApp(true);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so the original throwable propagates as
        // is; the RuntimeException return type lets callers write throw rethrow(t) so the compiler
        // sees the path end.
        throw (T) thrown;
    }
}
