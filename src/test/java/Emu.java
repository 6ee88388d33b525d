import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.log.Logger;

/**
 * JUnit 4 runner, used as {@code @RunWith(Emu.class)}: starts MicroEmulator in this JVM without a
 * window, then loads the test class through a MIDlet class loader of its own, which rewrites the
 * classes it loads as the emulator does, so that the test, the game and the helpers below share
 * one loader and {@code "".getClass().getResourceAsStream} finds the game's resources.
 * Emulator state is static: one JVM per test class (surefire reuseForks=false).
 */
public class Emu extends BlockJUnit4ClassRunner {
    public static Rng canvas;
    public static GameScreen g;
    private static Graphics gfx;

    public Emu(Class c) throws Exception {
        super(boot(c));
    }

    private static Class boot(Class c) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[0]); // no MIDlet yet: device 176x220, memory RMS
        Logger.setLocationEnabled(false);
        // Classes found in target/classes or target/test-classes are loaded (and rewritten) by
        // this loader, all others (JUnit, MicroEmulator) by the parent, so annotations match.
        MIDletClassLoader l = new MIDletClassLoader(Emu.class.getClassLoader()) {
            public boolean classLoadByParent(String n) {
                return findResource(getClassResourceName(n)) == null;
            }
        };
        l.addClassURL("GameMIDlet");
        l.addClassURL(c.getName());
        MIDletResourceLoader.classLoader = l;
        return l.loadClass(c.getName());
    }

    /** Starts GameMIDlet as the emulator does; its own Rng thread then drives the game. */
    public static void start() throws Exception {
        Method m = Common.class.getDeclaredMethod("startMidlet", new Class[] { Class.class, MIDletAccess.class });
        m.setAccessible(true);
        if (m.invoke(MIDletBridge.getMicroEmulator(), new Object[] { GameMIDlet.class, MIDletBridge.getMIDletAccess() }) == null)
            throw new IllegalStateException("GameMIDlet did not start");
        canvas = GameMIDlet.gameCanvas;
    }

    /** Deterministic mode: no Rng thread; the test drives the game with key and frames. */
    public static GameScreen init() throws Exception {
        canvas = GameMIDlet.gameCanvas = new Rng();
        // as Rng.run does before the splash
        Rng.labels = new String[] { TextHelper.getString(11), TextHelper.getString(12), TextHelper.getString(46) };
        canvas.screen = g = new GameScreen();
        g.init();
        gfx = Image.createImage(176, 220).getGraphics();
        return g;
    }

    /** From the title: new game, past the story text and the stage's opening messages. */
    public static GameScreen newGame() throws Exception {
        init();
        key(Canvas.KEY_NUM5);
        key(Canvas.KEY_NUM5);
        while (!g.messages.isEmpty())
            key(Canvas.KEY_NUM5);
        return g;
    }

    /** A key pressed and released, then one frame. */
    public static void key(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /** Runs n frames as Rng.run does: tick, draw to an off-screen 176x220 image, sleep 65 ms. */
    public static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            g.tick();
            g.render(gfx);
            Thread.sleep(65);
        }
    }
}
