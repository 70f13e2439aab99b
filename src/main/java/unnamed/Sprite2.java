/*
 * Base sprite type that reads its frame tiles, frame rows and part rectangles from the `GameData`
 * tables by its `typeId`. It also paints itself over a shadow and tests a rectangle against its
 * own bounds. `paint` first resets `GameState.drawList` and calls `Battle.prepareDraw`. It then
 * clips to the 240x320 screen and draws a shadow chosen by type, followed by `drawSprite`, unless
 * `hidden` is set. `GameState.endPaint` always runs last. Bounds are centred horizontally on
 * `posX` and extend upward from `posY` by `height`.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite2 extends Sprite
{
    static final byte[] offsets;
    int phase;
    public boolean flipped;
    boolean hidden;
    int timer;
    static int speedBase;
    int targetId;
    
    static {
        offsets = new byte[] { 5, 4 };
    }
    
    Sprite2() {
        super();
        this.targetId = -1;
    }
    
    /**
     * Returns 1 only when `state` is 2, and 0 for every other state.
     */
    final int stateFlag() {
        if (this.state == 2) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Reads from the table indexed by sprite type, then row, then the current `frame`.
     */
    short getFrameTile(final int row) {
        return GameData.frameTiles[this.typeId][row][this.frame];
    }
    
    /**
     * The frame argument is 1-based, so frame 1 reads row 0 of this type's rows.
     */
    short[] getRowFrames(final int frame) {
        return GameData.frameRows[this.typeId][frame - 1];
    }
    
    /**
     * The sign of `index` is ignored, and each part is a block of four shorts. For example, index
     * -3 gives idx 2, which copies entries 8 to 11.
     */
    short[] getSpriteParts(final int index, final int extra) {
        final int idx = Math.abs(index) - 1;
        final short[] rect = new short[4];
        for (int k = 0; k < rect.length; ++k) {
            rect[k] = GameData.partRects[this.typeId][(idx << 2) + k];
        }
        return rect;
    }
    
    Image getImage(final int i) {
        return GameData.images[i];
    }
    
    /**
     * Directions 0, 1 and 2 all map to 0, 3 maps to 4, and any other value gives -1.
     */
    int mapDirection(int i) {
        switch (i) {
            case 0:
            case 1:
            case 2: {
                i = 0;
                break;
            }
            case 3: {
                i = 4;
                break;
            }
            default: {
                i = -1;
                break;
            }
        }
        return i;
    }
    
    final void paint(final Graphics graphics) {
        // A fresh 60-entry draw list is made on every paint.
        GameState.drawList = new short[60];
        Battle.prepareDraw();
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        if (!this.hidden) {
            // shadow under the sprite; some kinds have none
            if (this.typeId == 8) {
                // Type 8 gets a filled 24x12 ellipse centred on `posX` and `posY`.
                graphics.fillArc(GameState.toScreenX(this.posX - 12), GameState.toScreenY(this.posY - 6), 24, 12, 0, 360);
            }
            else if (this.typeId != 40 && this.typeId != 28 && this.typeId != 29 && this.typeId != 10 && this.typeId != 47 && this.typeId != 42 && this.typeId != 34) {
                // Five one-pixel rows, from `posY` - 2 to `posY` + 2, with half-widths 4, 6, 7, 6
                // and 4, form a small oval outline.
                graphics.drawLine(GameState.toScreenX(this.posX - 4), GameState.toScreenY(this.posY - 2), GameState.toScreenX(this.posX + 4), GameState.toScreenY(this.posY - 2));
                graphics.drawLine(GameState.toScreenX(this.posX - 6), GameState.toScreenY(this.posY - 1), GameState.toScreenX(this.posX + 6), GameState.toScreenY(this.posY - 1));
                graphics.drawLine(GameState.toScreenX(this.posX - 7), GameState.toScreenY(this.posY), GameState.toScreenX(this.posX + 7), GameState.toScreenY(this.posY));
                graphics.drawLine(GameState.toScreenX(this.posX - 6), GameState.toScreenY(this.posY + 1), GameState.toScreenX(this.posX + 6), GameState.toScreenY(this.posY + 1));
                graphics.drawLine(GameState.toScreenX(this.posX - 4), GameState.toScreenY(this.posY + 2), GameState.toScreenX(this.posX + 4), GameState.toScreenY(this.posY + 2));
            }
            this.drawSprite(graphics);
        }
        // Runs even when the sprite is hidden, so the paint sequence always closes.
        GameState.endPaint(graphics);
    }
    
    // overlap test of a {x, y, w, h} rectangle against this sprite's bounds
    final boolean collides(final int[] rect) {
        // Builds the combined extent of both boxes on each axis and reports overlap when it is
        // shorter than the two sizes added together. For example, with `posX` 50 and `width` 20
        // the sprite spans 40 to 60. A rect at x 55 with w 10 gives left 40 and right 65, and 25 <
        // 30, so the boxes overlap on x.
        int spanLeft;
        int spanRight;
        if (rect[0] < this.posX - (this.width >> 1)) {
            spanLeft = rect[0];
            spanRight = this.posX + (this.width >> 1);
        }
        else {
            spanLeft = this.posX - (this.width >> 1);
            spanRight = rect[0] + rect[2];
        }
        int spanTop;
        int spanBottom;
        if (rect[1] < this.posY - this.height) {
            spanTop = rect[1];
            spanBottom = this.posY;
        }
        else {
            spanTop = this.posY - this.height;
            spanBottom = rect[1] + rect[3];
        }
        return spanRight - spanLeft < rect[2] + this.width && spanBottom - spanTop < rect[3] + this.height;
    }
}
