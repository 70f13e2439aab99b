/*
 * Supports levels drawn as a castle map: a level qualifies when its number is in codes, and
 * loadResources then loads its images and rebuilds shared GameState fields such as the camera and
 * the 25-by-36 tile grid. loadTrapImages fills a separate image set whose first slot also depends
 * on the level. During drawing, drawFrame places the frame images relative to the camera, and
 * drawAnimated draws images at camera-adjusted positions, with a cycling overlay on one trap
 * image. All state is static.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//--------------------------------------------------------------------
//Castle view
//--------------------------------------------------------------------
public final class CapitalView{
    /** Level IDs using capital (castle) map rendering */
    static final int[] codes = {
        1, 7, 13, 19, 25, 31, 37, 43, 49
    };
    /** Frame images drawn around the castle area */
    private static Image[] frameImages = new Image[8];
    /** Effect overlay images (c10-c14) */
    private static Image[] effectImages = new Image[5];
    /** Tile coordinates [x, y] marked with 2 in the tile map */
    private static byte[][] blockedTiles = {
        {14, 11}, {14, 12}, {20, 11}, {20, 12},
        {15, 11}, {15, 12}, {16, 13}, {16, 11},
        {17, 11}, {18, 11}, {19, 11}, {17, 13},
        {18, 13}, {4, 23}, {3, 23}, {19, 11},
        {19, 12}, {7, 20}, {6, 20}, {0, 20},
        {5, 21}, {5, 22}, {27, 5}, {28, 5},
        {29, 5}, {32, 5}, {33, 5}, {30, 5},
        {35, 5}, {34, 6}, {34, 5}, {33, 6},
        {28, 13}, {29, 13}, {30, 13}, {24, 12},
        {27, 12}, {25, 11}, {26, 11}, {31, 7},
        {31, 6}, {30, 12}, {29, 12}, {28, 12},
        {31, 22}, {26, 22}, {27, 22}, {28, 22},
        {29, 22}, {30, 22}, {27, 23}, {28, 23},
        {29, 23},
        {17, 7}, {18, 7}, {19, 7}, {20, 7}, {21, 7},
        {15, 6}, {16, 6}, {17, 6}, {18, 6}, {19, 6},
        {20, 6}, {21, 6}, {22, 5}, {19, 8},
        {7, 12}, {8, 12}, {9, 12}, {10, 12},
        {8, 13}, {9, 13}
    };
    /** Coordinate pairs [x, y] */
    static final int[][] spawnPoints = {
        {30, 10}, {70, 38}, {16, 45}, {1, 30},
        {28, 24}, {0, 35}, {16, 24}, {32, 44}
    };
    /** Trap images: 0 depends on the level, 1-7 are shared */
    private static Image[] trapImages = new Image[8];
    /** Animation frame counter for effect overlays */
    private static int animTick;

    /**
     * Check if the given level code is a capital (castle) level.
     * @param code the level code to check
     * @return true if this level uses capital rendering
     */
    static boolean containsCode(int code) {
        for(int i = 0; i < codes.length; i++) {
            if(code == codes[i]) return true;
        }
        return false;
    }

    /**
     * Loads the resources (level image, frames, effects, tile map) for capital levels (castles).
     */
    static void loadResources(){
        GameState.bgImage = null;
        GameState.mapImage = null;
        try {
            for (int i = 0; i < codes.length; i++) {
                // The level's position within codes picks the image name, so level 13 at index 2
                // loads "cb02"; a level not in codes leaves capitalImage unchanged.
                if (GameState.getLevel() == codes[i]) {
                    GameState.capitalImage = GameData.loadImage(9, "cb0" + i);
                    break;
                }
            }
            // Frame images are named c20 through c27 and effect images c10 through c14, matching
            // the two array sizes.
            for (int i = 0; i < frameImages.length; i++) {
                frameImages[i] = GameData.loadImage(9, "c2" + i);
            }
            for (int i = 0; i < effectImages.length; i++) {
                effectImages[i] = GameData.loadImage(9, "c" + (i + 10));
            }

            GameState.shakeTimer = 0;
            GameState.menuSel = 0;
            GameState.cameraY = 0;
            GameState.cameraX = 0;
            GameState.flags = null;
            GameState.flags = new short[3];
            for (int i = 0; i < GameState.flags.length; i++) {
                GameState.flags[i] = 0;
            }
            GameState.flags[2] = 1;
            GameState.tiles = null;
            // The grid is indexed [row][column] with 25 rows and 36 columns; every tile starts as
            // 1 and each blockedTiles pair, stored as x then y, becomes 2, so {14, 11} sets
            // tiles[11][14].
            GameState.tiles = new byte[25][36];
            for (int y = 0; y < 25; y++) {
                for (int x = 0; x < 36; x++) {
                    GameState.tiles[y][x] = 1;
                }
            }
            for (int i = 0; i < blockedTiles.length; i++) {
                GameState.tiles[blockedTiles[i][1]][blockedTiles[i][0]] = 2;
            }
            GameState.eventFlags = null;
            GameState.eventFlags = new byte[1];
            for (int i = 0; i < GameState.eventFlags.length; i++) {
                GameState.eventFlags[i] = 1;
                // The single event flag is always 1 here, so pendingCount grows by one only in
                // battle mode 1 when threshold is above 1.
                if (Battle.battleMode == 1 && GameState.eventFlags[i] < GameState.threshold) {
                    Battle.pendingCount++;
                }
            }
            // The off-screen buffer is created once at 240 by 320 and kept across later loads.
            if (GameState.screenBuffer == null) {
                GameState.screenBuffer = Image.createImage(240, 320);
                GameState.screenGraphics = GameState.screenBuffer.getGraphics();
            }
            System.gc();
        } catch (Exception e) {
            System.out.println(" load capital res err: " + e);
        }
    }

    /**
     * Loads the trap images for capital levels.
     */
    static void loadTrapImages(){
        try {
            for (int i = 0; i < trapImages.length; i++) {
                // Slot 0 is chosen by the level's index in codes, like the capital image, while
                // slots 1 to 7 load c3 through c9.
                if (i == 0) {
                    for (int j = 0; j < codes.length; j++) {
                        if (GameState.getLevel() == codes[j]) {
                            trapImages[i] = null;
                            trapImages[i] = GameData.loadImage(9, "ct0" + j);
                            break;
                        }
                    }
                } else {
                    trapImages[i] = GameData.loadImage(9, "c" + (i + 2));
                }
            }
        } catch (Exception e) {
            System.out.println(" load Capitaltrap image err : " + e);
        }
    }

    /**
     * Draws the frame images around the castle play area.
     */
    static void drawFrame(Graphics g){
        g.setClip(0, 0, 240, 320);
        // Anchor 20 is TOP|LEFT. frameImages[1] sits at world point (294, 152), and images 5, 6
        // and 7 go to its left, below it and below-left, each shifted by one width or height of
        // image 1.
        g.drawImage(frameImages[1], 294 - GameState.cameraX, 152 - GameState.cameraY, 20);
        g.drawImage(frameImages[5], 294 - frameImages[1].getWidth() - GameState.cameraX, 152 - GameState.cameraY, 20);
        g.drawImage(frameImages[6], 294 - GameState.cameraX, 152 + frameImages[1].getHeight() - GameState.cameraY, 20);
        g.drawImage(frameImages[7], 294 - frameImages[1].getWidth() - GameState.cameraX, 152 + frameImages[1].getHeight() - GameState.cameraY, 20);
        // Each pass steps 48 pixels across and 24 down, so for i = 2 images 0 and 2 are drawn at
        // world y 56, while 3 and 4 are at y 328, mirrored up from 376.
        for(int i = 0; i < 6; i++) {
            g.drawImage(frameImages[0], 790 - frameImages[0].getWidth() - i * 48 - GameState.cameraX, 8 + i * 24 - GameState.cameraY, 20);
            g.drawImage(frameImages[2], i * 48  - (frameImages[1].getWidth()) + 6 - GameState.cameraX, 8 + i * 24 - GameState.cameraY, 20);
            g.drawImage(frameImages[3], 790 - frameImages[0].getWidth() - i * 48 - GameState.cameraX, 376 - i * 24 - GameState.cameraY, 20);
            g.drawImage(frameImages[4], i * 48  - (frameImages[1].getWidth()) + 6 - GameState.cameraX, 376 - i * 24 - GameState.cameraY, 20);
        }
    }

    /**
     * Draws an image; trap image 7 also gets an animated effect overlay.
     * @param img the image
     * @param x   x coordinate
     * @param y   y coordinate
     */
    static void drawAnimated(Graphics g, Image img, int x, int y){
        // animTick is shared by every call, so it advances once per drawn image and wraps from 61
        // back to 1, a cycle of 60 calls.
        if (++animTick > 60) {
            animTick = 1;
        }

        // Anchor 33 is HCENTER|BOTTOM. For trap image 7 the overlay changes every 10 ticks: tick
        // 25 shows effectImages[1], and ticks 1 to 10 show none.
        if (img.equals(trapImages[7])) {
            g.drawImage(trapImages[7], x - GameState.cameraX, y - GameState.cameraY, 33);
            if(animTick > 10 && animTick <= 20) {
                g.drawImage(effectImages[0], x - GameState.cameraX - 11, y - GameState.cameraY - 15, 33);
            }
            if(animTick > 20 && animTick <= 30) {
                g.drawImage(effectImages[1], x - GameState.cameraX - 11, y - GameState.cameraY - 15, 33);
            }
            if(animTick > 30 && animTick <= 40) {
                g.drawImage(effectImages[2], x - GameState.cameraX - 11, y - GameState.cameraY - 15, 33);
            }
            if(animTick > 40 && animTick <= 50) {
                g.drawImage(effectImages[3], x - GameState.cameraX - 11, y - GameState.cameraY - 15, 33);
            }
            if(animTick > 50 && animTick <= 60) {
                g.drawImage(effectImages[4], x - GameState.cameraX - 11, y - GameState.cameraY - 15, 33);
            }
        } else {
            g.drawImage(img, x - GameState.cameraX, y - GameState.cameraY, 33);
        }
    }

    /**
     * Get a specific trap image for rendering.
     * @param index image index
     * @return the trap image
     */
    static Image getTrapImage(int index) {
        // Slot 0 is null unless loadTrapImages has run on a level listed in codes; an index
        // outside 0 to 7 throws.
        return trapImages[index];
    }
}
