/*
 * Holds the per-unit battle numbers (hp, attack, defense, speed, action gauge, status timers) on
 * top of Sprite's position and animation fields. It also holds static values that every unit
 * shares during one attack: the chosen target index, the hit roll and the nearPlayer and mirrored
 * outcomes. tickAnimation fills the gauge and ages status effects. updateProximity turns a roll
 * into the two outcome flags. The remaining helpers read animation, stat and image tables in
 * GameData indexed by animSet.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor2
extends Sprite {
    int power;
    int experience;
    int hp;
    int lastFrame;
    int mana;
    int maxMana;
    int timer;
    int speedPercent = 100;
    int attack;
    int defense;
    int level;
    int speed;
    int frameIndex;
    int height;
    int width;
    int group;
    int state;
    int reward;
    int lane;
    /**
     * Action gauge from 0 to 196; tickAnimation fills it by speed per call and BattleUnit sets it
     * back to 0 after an attack.
     */
    int progress;
    int counter;
    int spawnX;
    int spawnY;
    /**
     * These flags are static, so they only describe the most recent updateProximity call,
     * whichever unit made it.
     */
    static boolean mirrored;
    static boolean nearPlayer;
    int sound;
    static int playerIndex;
    static int killCount;
    static byte attackType;
    static int selected;
    static Vector candidates = new Vector();
    static boolean eventFired;
    boolean critical;
    boolean blocked;
    int effectTimer;
    boolean burning;
    int burnTimer;
    boolean frozen;
    int freezeTimer;
    boolean slowed;
    int slowTimer;
    static int roll;

    /**
     * Mana never goes below 0; an amount larger than the current mana just empties it.
     */
    final void spendMana(int amount) {
        this.mana -= amount;
        if (this.mana < 0) {
            this.mana = 0;
        }
    }

    public final void setPosition(int npx, int npy) {
        this.posX = npx;
        this.posY = npy;
    }

    // Fills the action gauge up to 196; returns true once it is full.
    public final boolean tickAnimation(int gaugeMax) {
        // While paused or frozen, only the freeze timer runs down, by speed per call, so the gauge
        // and the other status timers stand still until freezeTimer drops below 0.
        if (!Battle.isPaused() && !this.frozen) {
            // The call that reaches 196 still returns false and true comes on the next call.
            // Example: progress 150 and speed 50 give 200, clamped to 196, returning false. Status
            // timers stop ageing once the gauge is full.
            if (this.progress < 196) {
                this.progress += this.speed;
                if (this.progress > 196) {
                    this.progress = 196;
                }
                // The slow timer drops by a fixed 4 per tick, while the block and burn timers drop
                // by this unit's power.
                this.slowTimer -= 4;
                if (this.slowTimer < 0) {
                    this.slowed = false;
                }
                this.effectTimer -= this.power;
                if (this.effectTimer < 0) {
                    this.blocked = false;
                }
                this.burnTimer -= this.power;
                if (this.burnTimer < 0) {
                    this.burning = false;
                }
                return false;
            }
            return true;
        }
        this.freezeTimer -= this.speed;
        if (this.freezeTimer < 0) {
            this.frozen = false;
        }
        return false;
    }

    /**
     * nearPlayer is set when the roll is within attackRange. mirrored is set when the roll exceeds
     * attackerHeight - targetFrameIndex + 80, floored at 5. Example: height 10 and target
     * frameIndex 30 give 60, so rolls 61 to 100 set mirrored.
     */
    static void updateProximity(int hitRoll, int attackRange, int targetFrameIndex, int attackerHeight) {
        if (hitRoll <= attackRange) {
            nearPlayer = true;
        } else {
            nearPlayer = false;
        }
        int maxRoll = attackerHeight - targetFrameIndex + 80;
        if (maxRoll < 5) {
            maxRoll = 5;
        }
        if (hitRoll <= maxRoll) {
            mirrored = false;
        } else {
            mirrored = true;
        }
    }

    public final int getFrontX() {
        // animSets 1 and 3 stand right of partner playerIndex, past its rangeX plus 25. All others
        // stand left of unit selected, its rangeX plus 10 away.
        switch (this.animSet) {
            case 3: 
            case 1: {
                return Battle.partners[playerIndex].posX + Battle.partners[playerIndex].rangeX + 25;
            }
        }
        return Battle.units[selected].posX - Battle.units[selected].rangeX - 10;
    }

    public static void drawSprite(Graphics graphics, int x, int y, int frame, Image image) {
        GameState.drawSpriteFrame(graphics, x, y, 20, 18, frame, image);
    }

    int isActing() {
        if (this.lastState == 2) {
            return 1;
        }
        return 0;
    }

    short getAnimValue(int row) {
        return GameData.frameTable[this.animSet][row][this.stepIndex];
    }

    /**
     * set is 1-based: set 1 reads row 0 of this animSet's table.
     */
    short[] getAnimRow(int set) {
        return GameData.animTable[this.animSet][set - 1];
    }

    /**
     * Returns 4 consecutive entries of cellTable row animSet for 1-based index |part|. Example:
     * part = -3 reads entries 8 to 11. part must not be 0; kind is not used.
     */
    short[] getStats(int part, int kind) {
        part = Math.abs(part) - 1;
        short[] outcome = new short[4];
        int i = 0;
        while (i < outcome.length) {
            outcome[i] = GameData.cellTable[this.animSet][(part << 2) + i];
            ++i;
        }
        return outcome;
    }

    Image getImage(int imageIndex) {
        return GameData.imageTable[imageIndex];
    }

    /**
     * Maps action ids to frame group numbers; any unlisted action gives -1.
     */
    int frameGroupOf(int action) {
        switch (action) {
            case 14: 
            case 16: 
            case 0: {
                return 0;
            }
            case 2: 
            case 10: {
                return 1;
            }
            case 3: {
                return 2;
            }
            case 9: 
            case 11: {
                return 3;
            }
            case 7: 
            case 8: {
                return 4;
            }
            case 6: {
                return 5;
            }
            default: {
                return -1;
            }
        }
    }
}
