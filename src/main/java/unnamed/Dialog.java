package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Dialog boxes over the map. show(n) opens dialog n; a key closes it.
 */
public final class Dialog
{
    // One-shot triggers: -1 not yet shown, 1 done. Indexed by |trigger code| - 1.
    static int[] states = {-1, -1, -1, -1, -1, -1};
    static int current = -1;
    static final String[] texts = {
        "", "",
        "石碑上写着：前方的雪原通往王城。",
        "", "",
        "守卫：城中有事，请先回去吧。",
        "", "小心脚下的地刺！", "这里似乎曾有人来过。"
    };

    static void show(int n) {
        showDialog(n);
    }

    static void showDialog(int n) {
        current = n;
    }

    static void paint(Graphics g) {
        if (current < 0)
            return;
        g.setClip(0, 0, 240, 320);
        g.setColor(0x202040);
        g.fillRect(8, 230, 224, 82);
        g.setColor(0xffffff);
        g.drawRect(8, 230, 223, 81);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String s = texts[current];
        // 13 characters a line
        for (int i = 0, line = 0; i < s.length(); i += 13, line++)
            g.drawString(s.substring(i, Math.min(s.length(), i + 13)), 16, 238 + line * 18, Graphics.TOP | Graphics.LEFT);
    }
}
