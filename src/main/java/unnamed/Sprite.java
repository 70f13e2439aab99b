package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every sprite: position, state, animation step and the part-based draw. Each family
 * names the draw hooks its own way, so the hooks below are chained and the one a class
 * overrides is reached.
 */
public abstract class Sprite
{
    static Battle battle;
    static GameData gameData;
    // posX, posY: bottom-centre anchor. x, y: the same for traps.
    int posX;
    int posY;
    int x;
    int y;
    int typeId;
    int spriteId;
    int animSet;
    int mapIndex;
    int type;
    int unitId;
    int state;
    int action;
    byte nextState;
    int nextAction;
    int lastState;
    int pendingState;
    int facing;
    int homeFacing;
    int nextFacing;
    int velX;
    int velY;
    int frame;
    int stepIndex;
    int frameIndex;
    byte rowIndex;
    int delayLeft;
    int frameDelay;
    int frameTimer;
    int frameDuration;
    int moveTimer;
    int moveStep;
    int width;
    int height;
    int hitWidth;
    int hitHeight;
    int boxW;
    int boxH;
    int rangeX;
    int rangeY;
    boolean active;
    boolean alive;
    boolean visible;
    int stepCount;
    int hits;
    int hitRoll;
    // the healer's strength, and an action timer that effect type 29 restarts
    int playerID;
    int actionTimer;
    int actionDelay;

    static void bindBattle(Battle b) {
        battle = b;
    }

    final void setBattle(Battle b) {
        bindBattle(b);
    }

    void update() {
    }

    void setState(byte s) {
    }

    // frame id at (row, current step)
    short getFrameTile(int row) {
        return getAnimValue(row);
    }

    short getAnimValue(int row) {
        return getFrameValue(row);
    }

    short getFrameValue(int row) {
        return frameAt(row);
    }

    short frameAt(int row) {
        return 0;
    }

    // parts of a 1-based frame id: {image, part, dx, dy} per part
    short[] getRowFrames(int id) {
        return getAnimRow(id);
    }

    short[] getAnimRow(int id) {
        return getFrameData(id);
    }

    short[] getFrameData(int id) {
        return frameData(id);
    }

    short[] frameData(int id) {
        return new short[0];
    }

    // {x, y, w, h} of a 1-based part in its image
    short[] getSpriteParts(int part, int kind) {
        return getStats(part, kind);
    }

    short[] getStats(int part, int kind) {
        return getSpriteCells(part, kind);
    }

    short[] getSpriteCells(int part, int kind) {
        return getRect(part, kind);
    }

    short[] getRect(int part, int kind) {
        return new short[4];
    }

    Image getImage(int i) {
        return null;
    }

    // state to animation row
    int mapDirection(int s) {
        return frameGroupOf(s);
    }

    int frameGroupOf(int s) {
        return identity(s);
    }

    int identity(int s) {
        return passThrough(s);
    }

    int passThrough(int s) {
        return s;
    }

    /** The row drawn now: the state's row plus the facing, or -1. */
    private int currentRow() {
        int s = this instanceof Actor2 ? action : this instanceof Monster ? rowIndex : state;
        int row = mapDirection(s);
        return row < 0 ? -1 : row + facing;
    }

    /** The last step index of the current row. */
    int getFrameCount() {
        int row = currentRow();
        if (row < 0)
            return 0;
        if (this instanceof Monster)
            return GameData.frameData[mapIndex][row].length - 1;
        if (this instanceof Trap)
            return GameData.frameTiles[type][row].length - 1;
        if (this instanceof Actor2)
            return GameData.frameTable[this instanceof Monster2 ? typeId : animSet][row].length - 1;
        if (this instanceof Actor)
            return GameData.frameTable[typeId][row].length - 1;
        return GameData.frameTiles[typeId][row].length - 1;
    }

    final int frameCount() {
        return getFrameCount();
    }

    final int getDuration() {
        return getFrameCount();
    }

    /** Tile code under (false) or one half tile ahead of (true) the body's centre; -1 off the map. */
    final int codeFor(boolean ahead) {
        int cx = posX;
        int cy = posY - 4;
        if (ahead) {
            int d = GameState.tileSize >> 1;
            switch (facing) {
                case 0: cy -= d; break;
                case 1: cy += d; break;
                case 2: cx -= d; break;
                case 3: cx += d; break;
            }
        }
        return GameState.codeAt(cx, cy);
    }

    final int getTile(boolean ahead) {
        return codeFor(ahead);
    }

    final boolean isOccupied(int code) {
        return code != -1 && codeFor(false) == code;
    }

    final void stopMove() {
        velX = 0;
        velY = 0;
    }

    final void moveStep() {
        posX += velX;
        posY += velY;
    }

    final void draw(Graphics g) {
        drawSprite(g);
    }

    final void paintFrame(Graphics g) {
        drawSprite(g);
    }

    void drawSprite(Graphics g) {
        int row = currentRow();
        if (row < 0)
            return;
        short id = getFrameTile(row);
        if (id == 0)
            return;
        short[] parts = getRowFrames(id);
        int sx = GameState.toScreenX(this instanceof Trap ? x : posX);
        int sy = GameState.toScreenY(this instanceof Trap ? y : posY);
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i + 3 < parts.length; i += 4) {
            Image img = getImage(parts[i]);
            short[] r = getSpriteParts(parts[i + 1], 0);
            if (img != null)
                g.drawRegion(img, r[0], r[1], r[2], r[3], parts[i + 1] < 0 ? 2 : 0, sx + parts[i + 2], sy + parts[i + 3], Graphics.TOP | Graphics.LEFT);
        }
    }
}
