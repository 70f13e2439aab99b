package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//--------------------------------------------------------------------
//Monster class — battle projectiles and effect animations
//--------------------------------------------------------------------
public final class Monster extends Sprite {
    //frames left before self-deactivate (-1 = no timeout)
    private int timer;
    //kind, always reset to -1
    private int kind;
    //movement pattern ID (determines update behavior in updateBehavior)
    private int type;
    //effect cell index
    private int imageIndex;
    //effect cell variant
    private static int imageVariant;
    //active state of the last updated monster
    static boolean lastActive;
    //path table
    static byte[][] paths = null;
    //type of the last spawned monster
    static int lastType;

    /** Resets kind; the parameter is ignored */
    public final void setKind(int ignored) {
        this.kind = -1;
    }

    public final int getKind() {
        return this.kind;
    }

    public Monster() {
        Sprite.bindBattle(battle);
        this.active = false;
        this.kind = -1;
    }

    /**
     * Spawns a battle effect sprite and sets its velocity from its movement type.
     */
    static void spawn(int x,
            int y,
            int spriteId,
            int waypointId,
            int duration,
            int battleMode,
            int encounterCount,
            int encounterWaves,
            int moveType)
    {
        // With no free slot the call returns and the spawn is dropped without notice.
        Monster m = (Monster) Battle.acquireSprite(Battle.monsterSlot);
        if(m == null) {
            return;
        }
        m.posX = x;
        m.posY = y;
        m.mapIndex = spriteId;
        m.type = moveType;
        // lastType and lastActive are overwritten by every spawn and every update, so they
        // describe only the most recent one.
        lastType = moveType;
        m.rowIndex = 0;
        m.frameIndex = 0;
        // render counts this down once per call. A value of -1 never times out.
        m.timer = duration;
        m.active = true;
        m.hits = 0;
        m.velX = 0;
        m.velY = 0;
        m.width = 20;
        m.height = 20;
        m.kind = -1;
        lastActive = m.active;
        // Every cached sprite image is freed except slots 16, 19, 20 and 25. An image in any other
        // slot must be reloaded before it is drawn again. spriteId must be below sprites.length.
        for(int i = 0; i < GameData.sprites.length; i++) {
            if(i == 19 || i == 20 || i == 16 || i == 25) continue;
            GameData.sprites[i] = null;
        }
        if(GameData.sprites[spriteId] == null) {
            // The file name is "mg" plus the id, so spriteId 7 loads "mg7".
            GameData.sprites[spriteId] = GameData.loadImage(12, "mg" + spriteId);
        }
        //post-spawn velocity setup based on type
        switch(m.type) {
        case 0: //fast leftward movement
            m.velX = -16;
            break;
        case 1: //slow leftward movement
            m.velX = -4;
            break;
        case 2: //leftward movement
            m.velX = -6;
            break;
        case 4: //aim at the current enemy
            int dx4 = Battle.enemies[Actor2.playerIndex].posX - m.posX;
            // The aim point is measured from the monster's vertical middle: posY minus half the
            // height, which is 10 px here.
            int dy4 = Battle.enemies[Actor2.playerIndex].posY - (m.posY - (m.height >> 1));
            int ang4 = GameData.angleIndex(dx4, dy4);
            // sinTable has 40 steps per turn, so adding 10 (mod 40) is a quarter turn and gives
            // the cosine. The value is scaled by 8/64: a table value of 64 gives 8. The shift
            // rounds down, so -1 gives -1, not 0.
            m.velX = (GameData.sinTable[ang4] << 3) >> 6;
            m.velY = (GameData.sinTable[(ang4 + 10) % 40] << 3) >> 6;
            break;
        case 9:
        case 10: //rightward movement
            m.velX = 8;
            break;
        case 11: //aim at the selected unit
            int ang11 = GameData.angleIndex(
                    battle.units[Actor2.selected].posX - m.posX,
                    battle.units[Actor2.selected].posY - m.posY);
            m.velX = (GameData.sinTable[ang11] << 3) >> 6;
            m.velY = (GameData.sinTable[(ang11 + 10) % 40] << 3) >> 6;
            break;
        case 13: //downward movement
            m.velY = 4;
            break;
        case 15: //aim at the selected unit, fast
            int ang15 = GameData.angleIndex(
                    battle.units[Actor2.selected].posX - m.posX,
                    battle.units[Actor2.selected].posY - m.posY);
            // This case scales by 24/64, three times the speed of cases 4 and 11. A table value of
            // 64 gives 24.
            m.velX = (GameData.sinTable[ang15] * 24) >> 6;
            m.velY = (GameData.sinTable[(ang15 + 10) % 40] * 24) >> 6;
            break;
        case 28: //slow leftward movement
            m.velX = -4;
            break;
        default:
            break;
        }
    }

    /**
     * Places a sprite-16 effect at the given position with no timeout.
     */
    final void place(int x, int y, int ignored) {
        // A timer of -1 means render never deactivates this effect; other code must end it. Slot
        // 16 is one spawn never frees.
        this.posX = x;
        this.posY = y;
        this.mapIndex = 16;
        this.rowIndex = 0;
        this.active = true;
        this.timer = -1;
    }

    /**
     * Places a sprite-19 or sprite-20 effect at the given position with no timeout.
     */
    final void placeOnPath(int x, int y) {
        this.posX = x;
        this.posY = y;
        // Slots 19 and 20 are among those spawn never frees, so either image survives later
        // spawns.
        if(Actor2.nearPlayer) {
            this.mapIndex = 20;
        } else {
            this.mapIndex = 19;
        }
        this.rowIndex = 0;
        this.active = true;
        this.timer = -1;
    }

    /**
     * Sets up a monster to play one animation row at a position.
     */
    static void setup(Monster m, int spriteId, int x, int y) {
        // rowIndex is left as it is, so the current row is animated. A type of -1 matches no case
        // in updateBehavior.
        m.mapIndex = spriteId;
        m.posX = x;
        m.posY = y;
        m.frameIndex = 0;
        m.type = -1;
        // render deactivates when the timer is already 0 or below before its decrement. A row of
        // length 6 sets 4, and the monster goes inactive on the fifth render.
        m.timer = GameData.frameData[m.mapIndex][m.rowIndex].length - 2;
        m.active = true;
    }

    public final void render(Graphics g) {
        draw(g); //Sprite superclass rendering
        // Drawing comes before the check, so the final frame is still shown. A timer of 15 ends on
        // the 16th call.
        if(this.timer != -1 && this.timer-- <= 0) {
            this.active = false;
        }
    }

    //display a spell hit effect at position
    final void showEffect(int x, int y, int effectType, int variant) {
        this.posX = x;
        this.posY = y;
        this.active = true;
        this.timer = 15;
        this.imageIndex = effectType;
        // This value is static, so a newer showEffect changes the variant of every effect drawn
        // afterward.
        imageVariant = variant;
    }

    final void renderEffect(Graphics g) {
        if(this.active) {
            // The y position adds the remaining timer, so the effect rises 1 px per call as the
            // timer falls from 15. The cell size assumes a sheet of 10 columns by 5 rows.
            GameData.drawCell(g, this.imageIndex,
                    GameState.toScreenX(this.posX), GameState.toScreenY(this.posY + this.timer),
                    GameData.effectSheet.getWidth() / 10,
                    GameData.effectSheet.getHeight() / 5,
                    imageVariant, GameData.effectSheet);
            if(this.timer != -1 && this.timer-- <= 0) {
                this.active = false;
            }
        }
    }

    //advance animation and movement
    final void advance() {
        // frameIndex cycles 0 to length-1 and then wraps to 0.
        if(this.frameIndex < GameData.frameData[this.mapIndex][this.rowIndex].length - 1) {
            this.frameIndex++;
        } else {
            this.frameIndex = 0;
        }
        //position update based on type-specific movement
        updateBehavior();
    }

    //advance animation, deactivate after the last frame
    final void stepAndStop() {
        // This deactivates on the call after the last frame was shown, leaving frameIndex at 0.
        if(this.frameIndex < GameData.frameData[this.mapIndex][this.rowIndex].length - 1) {
            this.frameIndex++;
        } else {
            this.frameIndex = 0;
            this.active = false;
        }
    }

    //per-type movement update logic
    private void updateBehavior() {
        switch(this.type) {
        case 0: { //patrol: moves across lanes 1, 3 and 5, then leaves to the left
            // Each lane branch runs only while posY equals that lane's y plus cameraY exactly. The
            // checks run one after another, so a monster moved to the next lane also takes that
            // lane's step in the same call.
            if(this.posY == GameData.laneY[1] + GameState.cameraY) {
                //lane 1: moving horizontally
                this.posX += this.velX;
                if(this.posX - GameState.cameraX < 0) {
                    this.velX = -this.velX;
                }
                if(this.posX - GameState.cameraX > 240) {
                    this.velX = -this.velX;
                    this.posY = GameData.laneY[3] + GameState.cameraY;
                }
            }
            if(this.posY == GameData.laneY[3] + GameState.cameraY) {
                //lane 3: moving horizontally
                this.posX += this.velX;
                if(this.posX - GameState.cameraX < 0) {
                    this.velX = -this.velX;
                }
                if(this.posX - GameState.cameraX > 240) {
                    this.velX = -this.velX;
                    this.posY = GameData.laneY[5] + GameState.cameraY;
                }
            }
            if(this.posY == GameData.laneY[5] + GameState.cameraY) {
                //lane 5: moving horizontally
                this.posX += this.velX;
                if(this.posX - GameState.cameraX < 0) {
                    this.velX = -this.velX;
                }
                if(this.posX - GameState.cameraX > 240) {
                    this.posX = 440;
                    // Sitting 1 px above lane 1 marks the exit run, so the lane-1 branch no longer
                    // matches.
                    this.posY = GameData.laneY[1] - 1 + GameState.cameraY;
                    this.velX = -64;
                }
            }
            if(this.posY == GameData.laneY[1] - 1 + GameState.cameraY) {
                //moving off-screen left, then deactivate
                this.posX += this.velX;
                if(this.posX - GameState.cameraX < -200) {
                    this.active = false;
                    this.frameIndex = 0;
                    hitAllEnemies();
                }
            }
            break;
        }
        case 1: { //moves left past the first unit, then off-screen
            // While the monster is right of unit 0, frame 0 is held.
            if(this.posX > battle.units[0].posX) {
                this.frameIndex = 0;
                this.posX += this.velX;
            } else {
                // Moving unit 0 to x 480 keeps later calls in this branch, because the monster
                // stays left of it.
                battle.units[0].posX = 480;
                if(this.frameIndex == 0) {
                    this.frameIndex = 1;
                }
                this.velX = -8;
                this.posX += this.velX;
                if(this.posX < Battle.enemies[Actor2.playerIndex].posX && Monster2.attackPending) {
                    Monster2.resetAttack();
                }
                if(this.posX < -30) {
                    this.active = false;
                    this.frameIndex = 0;
                }
            }
            break;
        }
        case 2: { //horizontal movement, deactivate when out of bounds
            this.posX += this.velX;
            if(!GameState.isInside(this.posX, this.posY, this.width, this.height)) {
                this.active = false;
                this.frameIndex = 0;
                hitAllEnemies();
            }
            break;
        }
        case 3:
        case 5:
        case 6: { //active until last frame
            if(this.frameIndex == GameData.frameData[this.mapIndex][identity(this.rowIndex)].length - 1) {
                this.active = false;
                this.frameIndex = 0;
                hitAllEnemies();
            }
            break;
        }
        case 4: { //moves in its direction and carries a unit along
            this.posX += this.velX;
            this.posY += this.velY;
            // The unit at heroIndex is moved by the same velocity, so it travels with the monster.
            battle.units[GameData.heroIndex].posX += this.velX;
            battle.units[GameData.heroIndex].posY += this.velY;
            if(this.posX < Battle.enemies[Actor2.playerIndex].posX && Monster2.attackPending) {
                Monster2.resetAttack();
            }
            if(!GameState.isInside(this.posX, this.posY, this.width, this.height)) {
                this.active = false;
                this.frameIndex = 0;
                this.velX = 0;
                this.velY = 0;
                Battle.enemies[Actor2.playerIndex].frameIndex = 0;
            }
            break;
        }
        case 7: { //deactivate on last frame and reset the attack
            if(this.frameIndex == GameData.frameData[this.mapIndex][identity(this.rowIndex)].length - 1) {
                this.active = false;
                this.frameIndex = 0;
                Monster2.resetAttack();
            }
            break;
        }
        case 21:
        case 22:
        case 23:
        case 24: { //heal animation: restore hp when finished
            if(this.frameIndex == GameData.frameData[this.mapIndex][identity(this.rowIndex)].length - 1) {
                this.active = false;
                this.frameIndex = 0;
                if(type == 21) {
                    // Types 21 to 23 heal units 0 to 2 by 5 times units[2].playerID, capped at
                    // maxHp. A playerID of 4 gives 20.
                    battle.units[0].hp += battle.units[2].playerID * 5;
                    if(battle.units[0].hp > battle.units[0].maxHp) {
                        battle.units[0].hp = battle.units[0].maxHp;
                    }
                    battle.showText(battle.units[0].posX - 5, battle.units[0].posY - 45, battle.units[2].playerID * 5, 2);
                } else if(type == 22) {
                    battle.units[1].hp += battle.units[2].playerID * 5;
                    if(battle.units[1].hp > battle.units[1].maxHp) {
                        battle.units[1].hp = battle.units[1].maxHp;
                    }
                    battle.showText(battle.units[1].posX - 5, battle.units[1].posY - 45, battle.units[2].playerID * 5, 2);
                } else if(type == 23) {
                    battle.units[2].hp += battle.units[2].playerID * 5;
                    if(battle.units[2].hp > battle.units[2].maxHp) {
                        battle.units[2].hp = battle.units[2].maxHp;
                    }
                    battle.showText(battle.units[2].posX - 5, battle.units[2].posY - 45, battle.units[2].playerID * 5, 2);
                } else if(type == 24) {
                    // A unit in row 8 is returned to state 0 and its unitOrder entry restored
                    // before the 300 hp heal.
                    if(battle.units[GameData.heroIndex].action == 8) {
                        battle.units[GameData.heroIndex].setState((byte) 0);
                        Battle.unitOrder[GameData.heroIndex] = (byte)GameData.heroIndex;
                    }
                    battle.units[GameData.heroIndex].hp += 300;
                    if(battle.units[GameData.heroIndex].hp > battle.units[GameData.heroIndex].maxHp) {
                        battle.units[GameData.heroIndex].hp = battle.units[GameData.heroIndex].maxHp;
                    }
                    battle.showText(battle.units[GameData.heroIndex].posX - 5, battle.units[GameData.heroIndex].posY - 45, 300, 2);
                }
            }
            break;
        }
        case 8: { //deactivate on last frame
            if(this.frameIndex == GameData.frameData[this.mapIndex][identity(this.rowIndex)].length - 1) {
                this.active = false;
                this.frameIndex = 0;
                hitAllEnemies();
            }
            break;
        }
        case 9: { //move right until reaching the selected unit
            this.posX += this.velX;
            if(this.posX >= battle.units[Actor2.selected].posX) {
                this.active = false;
                this.frameIndex = 0;
                triggerFinish();
            }
            break;
        }
        case 10: { //move right past the first unit
            this.posX += this.velX;
            if(this.posX >= battle.units[0].posX + 50) {
                this.active = false;
                this.frameIndex = 0;
                // The loop stops at unitCount-1, so the last unit is never changed. Units in row 8
                // are skipped.
                for(int i = 0; i < Battle.unitCount - 1; i++) {
                    if(Battle.units[i].action != 8) {
                        Battle.units[i].setState((byte) 3);
                    }
                }
            }
            break;
        }
        case 11:
        case 15: { //move until reaching the selected unit
            // The arrival check comes before moveStep, so the step still runs on the finishing
            // call, with velocity zeroed.
            if(this.posX >= battle.units[Actor2.selected].posX) {
                this.active = false;
                this.frameIndex = 0;
                this.velX = 0;
                this.velY = 0;
                triggerFinish();
            }
            moveStep();
            break;
        }
        case 12: { //deactivate on last frame
            if(this.frameIndex == GameData.frameData[this.mapIndex][identity(this.rowIndex)].length - 1) {
                this.active = false;
                this.frameIndex = 0;
                for(int i = 0; i < Battle.unitCount - 1; i++) {
                    if(Battle.units[i].action != 8) {
                        Battle.units[i].setState((byte) 3);
                    }
                }
            }
            break;
        }
        case 13: { //moves the target enemy down until below lane 5
            // The target enemy itself is pushed down. The effect ends once the enemy is more than 10
            // px below the camera-adjusted laneBounds[5].
            Battle.enemies[Targeting.target].posY += this.velY;
            moveStep();
            if(Battle.enemies[Targeting.target].posY > Battle.laneBounds[5] + 10 + GameState.cameraY) {
                this.active = false;
                this.frameIndex = 0;
                for(int i = 0; i < Battle.unitCount - 1; i++) {
                    if(Battle.units[i].action != 8) {
                        Battle.units[i].setState((byte) 3);
                    }
                }
            }
            break;
        }
        case 14: { //deactivate on last frame
            if(this.frameIndex == GameData.frameData[this.mapIndex][identity(this.rowIndex)].length - 1) {
                this.active = false;
                this.frameIndex = 0;
                triggerFinish();
            }
            break;
        }
        case 18: { //deactivate on last frame, selected unit goes to state 3
            if(this.frameIndex == GameData.frameData[this.mapIndex][identity(this.rowIndex)].length - 1) {
                this.active = false;
                Battle.units[Actor2.selected].setState((byte) 3);
                this.frameIndex = 0;
            }
            break;
        }
        case 25: { //on last frame, apply a timed effect to the current enemy
            if(this.frameIndex == GameData.frameData[this.mapIndex][identity(this.rowIndex)].length - 1) {
                this.active = false;
                this.frameIndex = 0;
                Battle.enemies[Actor2.playerIndex].burning = true;
                Battle.enemies[Actor2.playerIndex].burnTimer = 6000;
            }
            break;
        }
        case 26: { //on last frame, apply a timed effect to all active enemies
            if(this.frameIndex == GameData.frameData[this.mapIndex][identity(this.rowIndex)].length - 1) {
                this.active = false;
                this.frameIndex = 0;
                for(int i = 0; i < Battle.enemies.length; i++) {
                    if(Battle.enemies[i].active) {
                        Battle.enemies[i].blocked = true;
                        Battle.enemies[i].effectTimer = 6000;
                    }
                }
            }
            break;
        }
        case 27: { //when the timer reaches 1, set a status on the unit
            // This depends on render counting the timer down. A timer started at -1 or 0 never
            // passes through 1.
            if(this.timer == 1) {
                this.active = false;
                this.frameIndex = 0;
                Battle.units[GameData.heroIndex].slowTimer = 196;
                Battle.units[GameData.heroIndex].slowed = true;
            }
            break;
        }
        case 28: { //moves left, then applies a timed effect to all active enemies
            // Past this point, the early return while the timer is positive also skips the
            // lastActive update at the end. Once the timer is 0 or below, the effect is applied
            // again on each call.
            if(this.posX < Battle.units[0].posX - 155) {
                if(this.timer > 0) {
                    return;
                }
                for(int i = 0; i < Battle.enemies.length; i++) {
                    if(Battle.enemies[i].active) {
                        Battle.enemies[i].frozen = true;
                        Battle.enemies[i].freezeTimer = 588;
                    }
                }
                break;
            }
            moveStep();
            break;
        }
        case 29: { //on last frame, reset the target unit's action timers
            if(this.frameIndex == GameData.frameData[this.mapIndex][identity(this.rowIndex)].length - 1) {
                this.active = false;
                this.frameIndex = 0;
                // The target's action timer restarts with a delay of 30, and effectBusy is
                // released for the next effect.
                Battle.units[GameData.heroIndex].actionTimer = 0;
                Battle.units[GameData.heroIndex].actionDelay = 30;
                Battle.effectBusy = false;
            }
            break;
        }
        case 30: { //deactivate on last frame
            if(this.frameIndex == GameData.frameData[this.mapIndex][identity(this.rowIndex)].length - 1) {
                this.active = false;
                this.frameIndex = 0;
            }
            break;
        }
        case 66:
        case 88: { //deactivate on last frame
            if(this.frameIndex == GameData.frameData[this.mapIndex][identity(this.rowIndex)].length - 1) {
                this.active = false;
                this.frameIndex = 0;
                for(int i = 0; i < Battle.unitCount - 1; i++) {
                    if(Battle.units[i].action != 8) {
                        Battle.units[i].setState((byte) 3);
                    }
                }
            }
            break;
        }
        default:
            break;
        }
        // This records only the monster updated last.
        lastActive = this.active;
    }

    //put every active enemy into state 3
    private static void hitAllEnemies() {
        for(int i = 0; i < Battle.enemies.length; i++) {
            if(Battle.enemies[i].active) {
                // Each enemy's sound is set to its own index before it is switched to state 3.
                Battle.enemies[i].sound = i;
                Battle.enemies[i].setState((byte) 3);
            }
        }
    }

    //put the selected unit into state 6 or 3
    private static void triggerFinish() {
        // Armed selection ends in state 6, otherwise state 3.
        if(Actor2.mirrored) {
            Battle.units[Actor2.selected].setState((byte) 6);
        } else {
            Battle.units[Actor2.selected].setState((byte) 3);
        }
    }

    //standard Monster accessors — delegates to GameData.frameData for animation frames
    final short getFrameValue(int i) {
        // Reads row i at the current frameIndex.
        return GameData.frameData[this.mapIndex][i][this.frameIndex];
    }

    final short[] getFrameData(int idx) {
        // idx is 1-based: idx 1 reads entry 0.
        return GameData.frameCells[this.mapIndex][idx - 1];
    }

    final short[] getSpriteCells(int spriteIdx, int dir) {
        // The sign is ignored and the index is 1-based, with four values per entry. Either 3 or -3
        // reads spriteParts entries 8 to 11.
        int idx = Math.abs(spriteIdx) - 1;
        short[] cells = new short[4];
        for(int i = 0; i < cells.length; i++) {
            cells[i] = GameData.spriteParts[this.mapIndex][(idx << 2) + i];
        }
        return cells;
    }

    final Image getImage(int idx) {
        // The sign is ignored, but unlike getSpriteCells this is 0-based: -3 returns sprites[3].
        return GameData.sprites[Math.abs(idx)];
    }

    //returns the row index unchanged
    public final int identity(int i) {
        return i;
    }

    //returns 1 for type 34, else 0
    final int isSpecial() {
        if(type == 34) {
            return 1;
        }
        return 0;
    }
}
