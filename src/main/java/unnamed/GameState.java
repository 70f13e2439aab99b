package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The current level, its tile map and the camera.
 */
public final class GameState
{
    static int level;
    static int cameraX;
    static int cameraY;
    static int originX;
    static int originY;
    /** [row][column] tile ids; castle levels put their own grid here. */
    static byte[][] tiles;
    static final int tileSize = 16;
    /** The tile ids that may be walked on. */
    static byte[] walkableIds;
    static short[] flags;
    static byte[] eventFlags;
    static int threshold;
    static short[] drawList;
    static Image bgImage;
    static Image mapImage;
    static Image capitalImage;
    static Image screenBuffer;
    static Graphics screenGraphics;
    static int shakeTimer;
    static int menuSel;

    static int getLevel() {
        return level;
    }

    static int getScene() {
        return getLevel();
    }

    /** Stage numbers are the level ids, which start at 1. */
    static int currentStage() {
        return getLevel();
    }

    static int getMode() {
        return Battle.mode;
    }

    /** The level that the next phase 4 loads. */
    static void setRespawn(byte nextLevel) {
        level = nextLevel;
    }

    static int toScreenX(int x) {
        return x - cameraX;
    }

    static int toScreenY(int y) {
        return y - cameraY;
    }

    /** True while a w x h box centred on x, y overlaps the view. */
    static boolean isInside(int x, int y, int w, int h) {
        x = toScreenX(x);
        y = toScreenY(y);
        return x + w > 0 && x - w < 240 && y + h > 0 && y - h < 320;
    }

    /** Tile code (row * columns + column) of a map point, or -1 off the map. */
    static int codeAt(int x, int y) {
        if (tiles == null || x < 0 || y < 0 || y / tileSize >= tiles.length || x / tileSize >= tiles[0].length)
            return -1;
        return y / tileSize * tiles[0].length + x / tileSize;
    }

    /** Draws cell frame of a strip of w x h cells. */
    static void drawSpriteFrame(Graphics g, int x, int y, int w, int h, int frame, Image image) {
        g.drawRegion(image, frame * w, 0, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void endPaint(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }
}
