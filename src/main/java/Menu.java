/*
 * Holds one message or list panel's fields; drawBox fills the box dark, paints a light band inset
 * on both sides, then draws nested white outlines.
 */
import javax.microedition.lcdui.Graphics;

// 提示消息或列表面板：标题、正文、显示位置与持续时间，可带图标与所指单位。
public final class Menu
{
    public String title;
    public String text;
    public int y;
    public int lifetime;
    // 开始显示的时刻，0 表示尚未显示。
    public long shownAt;
    public ImageSprite icon;
    public Unit target;
    // 正文颜色。
    public int color = 0xFFFFFF;
    public ImageSprite[] icons;

    public Menu(String title, String text, int y, int lifetime)
    {
        this.title = title;
        this.text = text;
        this.y = y;
        this.lifetime = lifetime;
    }

    // 深色底、浅色内嵌条与边框。
    public static void drawBox(Graphics g, int x, int y, int w, int h, int style, int light, int dark, int shadow, int inset, int border, int bandY, int bandH)
    {
        g.setColor(dark);
        g.fillRect(x, y, w, h);
        g.setColor(light);
        g.fillRect(x + inset, y + bandY, w - (inset << 1), bandH);
        g.setColor(0xFFFFFF);
        // Ring i steps in i pixels per side; drawRect covers its width plus one pixel, so border 2
        // on w 100 passes widths 99 and 97, covering 100 and 98 pixels inside the box.
        for (int i = 0; i < border; i++)
            g.drawRect(x + i, y + i, w - 1 - (i << 1), h - 1 - (i << 1));
    }
}
