package unnamed;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game data: the frame tables of the three draw sets, the images, the unit and item tables, the
 * money and experience won, and the random and angle helpers.
 *
 * Character set (map hero, battle heroes and enemies), by kind 0..39: frameTable [kind][row][step]
 * holds 1-based frame ids, animTable [kind][id - 1] the parts {image, part, dx, dy} of a frame,
 * offsetTable [kind] the rectangles {x, y, w, h} of the parts, images the pictures.
 * Map set (NPCs and traps), by kind 0..49: frameTiles, frameRows, partRects, images.
 * Effect set (Monster), by id 0..29: frameData, frameCells, spriteParts, sprites ("mg" + id).
 */
public final class GameData
{
    static short[][][] frameTable = new short[40][8][];
    static short[][][] animTable = new short[40][][];
    static short[][][] animRows = animTable;
    static short[][] offsetTable = new short[40][];
    static short[][] cellTable = offsetTable;
    static short[][] rects = offsetTable;
    static short[][][] frameTiles = new short[50][8][];
    static short[][][] frameRows = new short[50][][];
    static short[][][] frameGroups = frameRows;
    static short[][] partRects = new short[50][];
    static short[][] frameRects = partRects;
    static short[][][] frameData = new short[30][][];
    static short[][][] frameCells = new short[30][][];
    static short[][] spriteParts = new short[30][];
    static Image[] images = new Image[140];
    static Image[] imageTable = images;
    static Image[] sprites = new Image[30];
    static Image[] panelImages = new Image[1];
    static Image effectSheet;

    /** Enemy stats by unit id: animSet, level, hp, attack, defense, speed, dodge, critical, hit, rangeX, rangeY, gold. */
    static final short[][] unitStats = {
        {5, 1, 30, 8, 5, 4, 5, 5, 10, 12, 20, 10},
        {6, 1, 42, 10, 6, 5, 5, 5, 10, 12, 20, 15},
        {7, 1, 54, 12, 7, 6, 5, 5, 10, 12, 20, 20},
        {8, 1, 66, 14, 8, 7, 5, 5, 10, 12, 20, 25},
        {9, 2, 78, 16, 9, 4, 5, 5, 10, 12, 20, 30},
        {10, 2, 90, 18, 10, 5, 5, 5, 10, 12, 20, 35},
        {11, 2, 102, 20, 11, 6, 5, 5, 10, 12, 20, 40},
        {12, 2, 114, 22, 12, 7, 5, 5, 10, 12, 20, 45},
        {13, 3, 126, 24, 13, 4, 5, 5, 10, 12, 20, 50},
        {14, 3, 138, 26, 14, 5, 5, 5, 10, 12, 20, 55},
        {15, 3, 150, 28, 15, 6, 5, 5, 10, 12, 20, 60},
        {16, 3, 162, 30, 16, 7, 5, 5, 10, 12, 20, 65},
        {17, 4, 174, 32, 17, 4, 5, 5, 10, 12, 20, 70},
        {18, 4, 186, 34, 18, 5, 5, 5, 10, 12, 20, 75},
        {19, 4, 198, 36, 19, 6, 5, 5, 10, 12, 20, 80},
        {20, 4, 210, 38, 20, 7, 5, 5, 10, 12, 20, 85},
        {21, 5, 222, 40, 21, 4, 5, 5, 10, 12, 20, 90},
        {22, 5, 234, 42, 22, 5, 5, 5, 10, 12, 20, 95},
        {23, 5, 246, 44, 23, 6, 5, 5, 10, 12, 20, 100},
        {24, 5, 258, 46, 24, 7, 5, 5, 10, 12, 20, 105},
        {25, 6, 270, 48, 25, 4, 5, 5, 10, 12, 20, 110},
        {26, 6, 282, 50, 26, 5, 5, 5, 10, 12, 20, 115},
        {27, 6, 294, 52, 27, 6, 5, 5, 10, 12, 20, 120},
        {28, 6, 306, 54, 28, 7, 5, 5, 10, 12, 20, 125},
        {29, 7, 318, 56, 29, 4, 5, 5, 10, 12, 20, 130},
        {30, 7, 330, 58, 30, 5, 5, 5, 10, 12, 20, 135},
        {31, 7, 342, 60, 31, 6, 5, 5, 10, 12, 20, 140},
        {32, 7, 354, 62, 32, 7, 5, 5, 10, 12, 20, 145},
        {33, 8, 366, 64, 33, 4, 5, 5, 10, 12, 20, 150},
        {34, 8, 378, 66, 34, 5, 5, 5, 10, 12, 20, 155},
        {35, 8, 390, 68, 35, 6, 5, 5, 10, 12, 20, 160},
        {36, 8, 402, 70, 36, 7, 5, 5, 10, 12, 20, 165},
        {37, 9, 414, 72, 37, 4, 5, 5, 10, 12, 20, 170},
        {38, 9, 426, 74, 38, 5, 5, 5, 10, 12, 20, 175},
        {39, 9, 438, 76, 39, 6, 5, 5, 10, 12, 20, 180}
    };
    /** Records of the unit-table items (types 11 and up), by id. */
    static int[][] records = new int[160][10];
    /** Items by id: id, type, x, y. */
    static short[][] trapData = new short[150][];
    static String[] coinNames = new String[151];
    /** sin of i / 40 of a turn, times 64. */
    static short[] sinTable = new short[40];
    /** The party's places on the battle screen {x0, y0, x1, y1, x2, y2}. */
    static int[] slotPositions = {190, 150, 205, 205, 190, 260};
    static int[] laneY = slotPositions;
    static int[] triggerIds = {62};
    static int[] triggerDone = {0};

    static int difficulty;
    static int heroIndex;
    static int selectedSkill;
    static int skillSlot;
    static Object skillSound;
    static boolean soundOn;
    static boolean needsRedraw;
    static int experience;
    static int gold;
    private static final Random random = new Random();

    static {
        for (int k = 0; k < 40; k++) {
            for (int r = 0; r < 8; r++)
                frameTable[k][r] = new short[] {1, 1, 1, 2, 2, 2};
            animTable[k] = new short[][] {{(short)k, 1, -10, -32}, {(short)k, 1, -10, -33}};
            offsetTable[k] = new short[] {0, 0, 20, 32};
        }
        for (int k = 0; k < 50; k++) {
            int w = k < 20 ? Trap.defaultTable[2][k] : 16;
            int h = k < 20 ? Trap.defaultTable[3][k] : 24;
            for (int r = 0; r < 8; r++)
                frameTiles[k][r] = w < 0 ? new short[4] : new short[] {(short)(r > 0 ? 2 : 1), (short)(r > 0 ? 2 : 1), (short)(r > 0 ? 2 : 1), (short)(r > 0 ? 2 : 1)};
            frameRows[k] = new short[][] {{(short)(40 + 2 * k), 1, (short)(-w / 2), (short)-h}, {(short)(41 + 2 * k), 1, (short)(-w / 2), (short)-h}};
            partRects[k] = new short[] {0, 0, (short)w, (short)h};
        }
        for (int k = 0; k < 30; k++) {
            frameData[k] = new short[][] {new short[k == 25 ? 20 : 8]};
            for (int s = 0; s < frameData[k][0].length; s++)
                frameData[k][0][s] = 1;
            frameCells[k] = new short[][] {{(short)k, 1, -12, -24}};
            spriteParts[k] = new short[] {0, 0, 24, 24};
        }
        for (int i = 0; i < trapData.length; i++)
            trapData[i] = new short[] {(short)i, 1, 0, 145};
        String[] names = {"草药", "解毒草", "清心丹", "回魂香", "金创药", "大还丹", "雪莲", "钥匙"};
        for (int i = 0; i < coinNames.length; i++)
            coinNames[i] = i < names.length ? names[i] : "宝物" + i;
        coinNames[77] = "令牌";
        for (int i = 0; i < 40; i++)
            sinTable[i] = (short)Math.floor(Math.sin(i * Math.PI / 20) * 64 + 0.5);
    }

    GameData() {
        for (int k = 0; k < 40; k++)
            images[k] = flat(20, 32, k >= 31 && k <= 33 ? 0x2040c0 + (k - 31) * 0x406000 : 0xb02020 + k * 0x000400);
        for (int k = 0; k < 50; k++) {
            if (partRects[k][2] <= 0)
                continue;
            int color = k == 1 ? 0x8b5a2b : k == 2 ? 0xe0b000 : k == 3 ? 0x606060 : k == 8 || k == 9 ? 0xd8d8d8
                    : k == 30 ? 0x30c030 : k >= 20 ? 0xe05020 : 0xb040b0;
            images[40 + 2 * k] = flat(partRects[k][2], partRects[k][3], color);
            images[41 + 2 * k] = flat(partRects[k][2], partRects[k][3], (color >> 1) & 0x7f7f7f);
        }
        for (int i = 16; i <= 25; i++)
            if (i == 16 || i == 19 || i == 20 || i == 25)
                sprites[i] = loadImage(12, "mg" + i);
        panelImages[0] = flat(200, 24, 0x303060);
        effectSheet = flat(120, 60, 0xffe080);
        gold = 0;
        experience = 0;
    }

    private static Image flat(int w, int h, int color) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        return img;
    }

    /** Loads /res/folder/name.png; null when it is missing. */
    static Image loadImage(int folder, String name) {
        try {
            return Image.createImage("/res/" + folder + "/" + name + ".png");
        } catch (Exception e) {
            System.out.println("no image " + folder + "/" + name + " : " + e);
            return null;
        }
    }

    /** Reads the bytes of /res/folder/name; null when it is missing. */
    static Object loadAsset(int folder, String name) {
        try {
            InputStream in = GameData.class.getResourceAsStream("/res/" + folder + "/" + name);
            if (in == null)
                return null;
            byte[] b = new byte[in.available()];
            in.read(b);
            in.close();
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    /** Sound is a stand-in: this build has no audio, so nothing plays. */
    static void playSound(int id) {
    }

    /** a to b - 1. */
    static int randomInt(int a, int b) {
        return b <= a ? a : a + (random.nextInt() >>> 1) % (b - a);
    }

    /** a to b, both included. */
    static int rollDice(int a, int b) {
        return randomInt(a, b + 1);
    }

    static int randomRange(int a, int b) {
        return rollDice(a, b);
    }

    /** The sinTable index of the direction dx, dy: sinTable[i] goes with dx, sinTable[(i + 10) % 40] with dy. */
    static int angleIndex(int dx, int dy) {
        int best = 0;
        int bestDot = Integer.MIN_VALUE;
        for (int i = 0; i < 40; i++) {
            int dot = dx * sinTable[i] + dy * sinTable[(i + 10) % 40];
            if (dot > bestDot) {
                bestDot = dot;
                best = i;
            }
        }
        return best;
    }

    static int aimAt(int dx, int dy) {
        return angleIndex(dx, dy);
    }

    /** True when the tile of the code may be walked on. */
    static boolean containsCode(int code) {
        if (code < 0)
            return false;
        byte id = GameState.tiles[code / GameState.tiles[0].length][code % GameState.tiles[0].length];
        for (int i = 0; i < GameState.walkableIds.length; i++)
            if (GameState.walkableIds[i] == id)
                return true;
        return false;
    }

    static boolean isBlocked(int code) {
        return !containsCode(code);
    }

    /** Draws cell (column index, row variant) of a sheet of w x h cells. */
    static void drawCell(Graphics g, int index, int x, int y, int w, int h, int variant, Image sheet) {
        g.setClip(0, 0, 240, 320);
        g.drawRegion(sheet, index % 10 * w, variant % 5 * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    final void drawRegion(Graphics g, short[] rect, int x, int y, int transform, Image image) {
        if (image != null && rect[2] > 0 && rect[3] > 0)
            g.drawRegion(image, rect[0], rect[1], rect[2], rect[3], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Clears the minigame's collected flags. */
    final void resetCoins() {
        for (int i = 0; i < triggerDone.length; i++)
            triggerDone[i] = 0;
    }
}
