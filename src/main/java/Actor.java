/*
 * Holds a sprite made of equal-width frames, with a pixel position, a current frame index, and
 * optional limb and head overlays drawn at the same index. Each update moves the actor by its
 * speeds, counts down shake, advances the frame when active and counts finished passes in
 * animMode. draw paints the current frame with bob and shake offsets, or a simple shape when there
 * are no frames. GameScreen.tickSprites removes spawned actors once done has cleared.
 */
import javax.microedition.lcdui.Graphics;

// 显示对象：由若干等大的帧（parts）组成，可叠加头部与肢体层；
// 由 spawn() 生成的短暂特效在动画遍数与存活时间都结束后清除 done。
public class Actor
{
    // 版式名与其在图中所含的格数（单行等宽切分）。
    private static String[] layouts = { "lchars", "grass_bg", "f0", "f4", "f5", "f8", "f12", "f16", "f20", "f28", "f32", "f36", "f40" };
    /**
     * Parallel to layouts: the layout name picks the cell count, and an unknown name gives one
     * cell.
     */
    private static byte[] cellCounts = { 16, 3, 9, 4, 4, 7, 4, 8, 4, 4, 4, 4, 4 };

    public ImageSprite[] parts;
    public int width;
    public int height;
    public int pixelX;
    public int pixelY;

    // 当前绘制的帧。
    public int phase;
    public Actor headSprite;
    public Actor limbSprites;

    // active 时每帧推进一帧；animMode 为剩余播放遍数，-1 为循环。
    public boolean active = true;
    public int animMode;
    public boolean done;
    public int speedX;
    public int bob;
    /**
     * Counted down once per update; while it is positive, draw shifts x by 2 px, left on even
     * counts and right on odd ones.
     */
    public int shakeTicks;
    public boolean persistent;
    public int timer;
    public boolean spinning;

    // 特效的生成时刻，-1 表示不是特效。
    long born = -1;
    private int duration;
    private int speedY;
    private byte type;

    public Actor(String name)
    {
        this(name, name, (byte) 1);
    }

    /**
     * Frame width is the sheet width divided by the cell count, rounded down: a 70 px sheet with
     * layout f8 (7 cells) gives 10 px frames.
     */
    public Actor(String image, String layout, byte flavor)
    {
        ImageSprite src = new ImageSprite(image, flavor);
        int count = 1;
        for (int i = 0; i < layouts.length; i++)
            if (layouts[i].equals(layout))
                count = cellCounts[i];
        parts = new ImageSprite[count];
        for (int i = 0; i < count; i++)
            parts[i] = new ImageSprite(src, i, 0, src.width / count, src.height);
        width = parts[0].width;
        height = parts[0].height;
    }

    public Actor(ImageSprite[] frames)
    {
        // A null array leaves parts null and the size at 0; spawn uses this for shape-only
        // effects, which draw checks for.
        if (frames == null)
            return;
        parts = new ImageSprite[frames.length];
        System.arraycopy(frames, 0, parts, 0, frames.length);
        width = parts[0].width;
        height = parts[0].height;
    }

    public Actor(ImageSprite frame)
    {
        this(new ImageSprite[] { frame });
    }

    // 生成一个共用 src 各帧的短暂特效；src 为空时按 type 画简单图形。
    public static Actor spawn(Actor src, int a, int dx, int dy, int mode, int duration, byte type)
    {
        Actor fx = new Actor(src == null ? null : src.parts);
        if (fx.parts != null)
            fx.phase = a % fx.parts.length;
        fx.speedX = dx;
        fx.speedY = dy;
        fx.animMode = mode;
        fx.duration = duration;
        fx.type = type;
        fx.born = Unit.game.clock;
        fx.done = true;
        return fx;
    }

    public final void setPosition(int x, int y)
    {
        pixelX = x;
        pixelY = y;
    }

    public final void nextFrame()
    {
        phase = (phase + 1) % parts.length;
    }

    public final void setAnim(int part, boolean flag)
    {
        if (part < parts.length)
            phase = part;
    }

    public final void selectGlyph(int index)
    {
        phase = index;
    }

    // 每帧：移动、抖动计时、推进帧并计数播放遍数。
    public void update()
    {
        pixelX += speedX;
        pixelY += speedY;
        if (shakeTicks > 0)
            shakeTicks--;
        // pass is true on every update for a single-frame or inactive actor; otherwise it is true
        // only when the frame wraps to 0. With 3 frames and animMode 2, the phases run 1, 2, 0, 1,
        // 2, 0, and animMode reaches 0 on the sixth update. A looping -1 never reaches 0.
        boolean pass = true;
        if (active && parts != null && parts.length > 1)
        {
            nextFrame();
            pass = phase == 0;
        }
        if (pass && animMode > 0)
            animMode--;
        if (done)
            done = animMode != 0 || Unit.game.clock - born < duration;
    }

    public void draw(Graphics g, int dx, int dy)
    {
        int x = pixelX + dx;
        int y = pixelY + dy + bob;
        if (shakeTicks > 0)
            x += (shakeTicks & 1) == 0 ? -2 : 2;
        if (parts == null)
        {
            // The shape grows one pixel of radius for every 20 ms of age.
            int r = (int) (Unit.game.clock - born) / 20;
            g.setColor(type == 3 ? 0xC0C0C0 : type == 6 ? 0xFFFF00 : 0xFFFFFF);
            if (type == 3)
                g.fillArc(x, y, width, height, 0, 360);
            else if (type == 6)
                g.fillRect(x - r, y - 1, r << 1, 3);
            else
                g.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
            return;
        }
        parts[phase].draw(g, x, y);
        if (limbSprites != null && phase < limbSprites.parts.length)
            limbSprites.parts[phase].draw(g, x, y);
        if (headSprite != null && phase < headSprite.parts.length)
            headSprite.parts[phase].draw(g, x, y);
    }
}
