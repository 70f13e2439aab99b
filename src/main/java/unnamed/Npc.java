/*
 * Moves the NPCs of the map stage: patrolling along waypoints, wandering, spotting and chasing the
 * hero, and starting a battle on contact. NPCs are built by init or initAt from short records of
 * the stage data that loadNpcData reads. update runs each tick: tickMove advances the animation
 * and, at its end, re-enters nextAction through setState, whose state 1 decides between waiting,
 * turning at random and walking, and whose state 3 sets velocity from facing. In state 3,
 * trackIndex above 0 follows walkPaths with random pauses, other NPCs walk until blocked, and
 * moveState 2 steers toward the hero through chasePlayer, moveToX, moveToY and turn. A sight check
 * after each tick switches zone 2 NPCs to chasing.
 */
package unnamed;

import java.io.DataInputStream;

public final class Npc extends Sprite2 {
    static short[] npcData; // NPC records of the current stage, read from /res/data/npc
    static short[] fileOffsets; // Offset of each stage's block in /res/data/npc
    static short[][] walkPaths; // Patrol waypoints as x, y pairs per track
    /**
     * Buffer of x, y, width and height refilled by each eyeArea call, so the same array is
     * returned every time.
     */
    private int[] eyesArea;
    private int speedLevel;
    private int level; // 1 to 3, picked at random in init
    private int spawnIndex;
    /**
     * 54 for type 34, 40 for type 42, 30 otherwise; only read through its getter.
     */
    private int attackInterval;
    /**
     * While set, state 1 returns at once without choosing a move.
     */
    private boolean walking;
    private int trackIndex; // -1 and 0: no patrol, above 0: row of walkPaths
    private int moveState; // 0: waiting at a waypoint, 1: walking to it, 2: chasing, -1: target lost
    private int pauseTicks; // Ticks to wait at a waypoint
    /**
     * Last waypoint reached on a track; when it differs from the current target, the NPC starts
     * walking.
     */
    private int lastX;
    private int lastY;
    /**
     * Set by moveToX and moveToY when the NPC sits on the target coordinate; chasePlayer clears
     * one of them to choose the next axis.
     */
    private boolean xSettled;
    private boolean ySettled;
    /**
     * Marks that an axis was just completed; chasePlayer consumes it once.
     */
    private boolean moved;
    private int pathMode; // 1: blocked, 2: align on x, 3: align on y
    /**
     * True until the hero is first seen, and re-armed whenever sight is lost.
     */
    private boolean firstStep;
    private int targetX;
    private int targetY;
    static int npcCount;
    static int[] zoneBounds;
    /**
     * Starts at 2 in the constructor, so a track's first target is its second waypoint: on track
     * 1, the NPC first heads for (176, 264).
     */
    int pathStep; // Index of the current waypoint's x in walkPaths[trackIndex]


    Npc() {
        eyesArea = new int[4];
        firstStep = true;
        targetX = 0;
        targetY = 0;
        pathStep = 2;
        active = false;
    }


    /**
     * Record layout: [0] sprite id, [1] type, [2] and [3] position, [4] facing, [5] track. A
     * negative facing keeps the current position and facing.
     */
    final void init(short[] record, int index) {
        this.spawnIndex = index;
        this.spriteId = record[0];
        this.typeId = record[1];
        this.attackInterval = this.typeId == 34 ? 54 : (this.typeId == 42 ? 40 : 30);

        if (record[4] >= 0) {
            this.posX = record[2];
            this.posY = record[3];
            this.homeFacing = this.facing = record[4];
        }

        this.trackIndex = record[5];
        // Any track other than 0, including -1, marks the NPC flipped; types 48 and 49 only move
        // when flipped.
        this.flipped = this.trackIndex != 0;
        // Sprite ids up to 50 get a 20 x 20 box, others 8 x 8, and type 34 overrides both with 50
        // x 16.
        if (this.spriteId <= 50) {
            this.boxW = 20;
            this.boxH = 20;
        } else {
            this.boxW = 8;
            this.boxH = 8;
        }

        if (this.typeId == 34) {
            this.boxW = 50;
            this.boxH = 16;
        }

        this.active = true;
        if (this.spriteId != 44 && this.spriteId != 50) {
            // The table lists 3 three times, 2 twice and 1 once, so higher levels come up more
            // often; sprites 44 and 50 are always level 1.
            byte[] levels = {1, 2, 2, 3, 3, 3};
            this.level = levels[GameData.randomInt(0, levels.length)];
        } else {
            this.level = 1;
        }

        this.state = 1;
        this.nextAction = 1;
        this.lastX = this.posX;
        this.lastY = this.posY;
        this.moveState = 0;
        this.frame = 0;
        this.hidden = false;
        // Start of the countdown that tickMove uses to hold frames in state 2.
        this.timer = 35;
    }

    /**
     * Placement layout: [0] facing, [1] and [2] position. Track, level and spawn index are left
     * untouched, and the box is a fixed 12 x 12.
     */
    final void initAt(short[] record, short[] placement) {
        this.typeId = record[1];
        this.facing = placement[0];
        this.posX = placement[1];
        this.posY = placement[2];
        this.state = 1;
        this.nextAction = 1;
        this.frame = 0;
        this.boxW = 12;
        this.boxH = 12;
        this.active = true;
        this.hidden = false;
    }

    @Override
    public final void setState(byte newAction) {
        this.state = newAction;
        // Facing falls back to homeFacing in battle state 10, for NPCs with any track other than
        // 0, and for type 0.
        if (Battle.battleState == 10 || this.trackIndex != 0 || this.typeId == 0) {
            this.facing = this.homeFacing;
        }

        this.nextAction = 1;
        this.frame = 0;
        this.velX = 0;
        this.velY = 0;
        switch (this.state) {
            case 1:
                // In battle state 10 or while walking is set, the NPC stays idle.
                if (this.walking || Battle.battleState == 10) {
                    return;
                }

                // For these types: on track -1, a chasing NPC walks and any other turns at random.
                // On track 0, a chasing NPC walks and one that lost the hero (moveState -1) turns
                // at random; otherwise it stands still. On a patrol track, each entry into state 1
                // counts pauseTicks down by one, and the NPC walks once it reaches 0.
                switch (this.typeId) {
                    case 9:
                    case 10:
                    case 23:
                    case 25:
                    case 26:
                    case 28:
                    case 29:
                    case 36:
                    case 40:
                        if (this.trackIndex == -1) {
                            if (this.moveState == 2) {
                                this.setState((byte) 3);
                                return;
                            }

                            this.randomTurn();
                            return;
                        }

                        if (this.trackIndex == 0) {
                            if (this.moveState == 2) {
                                this.setState((byte) 3);
                                return;
                            }

                            if (this.moveState == -1) {
                                this.randomTurn();
                                return;
                            }
                        } else {
                            if (this.pauseTicks <= 0) {
                                this.setState((byte) 3);
                                return;
                            }

                            --this.pauseTicks;
                        }

                        return;
                    // Types 48 and 49 with track 0 break out and fall into the plain return below.
                    case 48:
                    case 49:
                        if (!this.flipped) {
                            break;
                        }

                        if (this.trackIndex == -1) {
                            this.randomTurn();
                            return;
                        }

                        if (this.trackIndex > 0) {
                            if (this.pauseTicks <= 0) {
                                this.setState((byte) 3);
                                return;
                            }

                            --this.pauseTicks;
                            return;
                        }
                }
            case 2:
            default:
                return;
            case 3:
                // Walking is deferred in battle state 10: nextAction 3 retries when the animation
                // ends.
                if (Battle.battleState == 10) {
                    this.nextAction = 3;
                    return;
                }

                // Type 0 moves at offsets[0]; other types move at offsets[1] plus a random jitter.
                // Velocity is set only on the facing axis: 0 up (negative y), 1 down, 2 left, 3
                // right.
                int jitter = GameData.randomInt(0, 4);
                int speedX = this.typeId == 0 ? this.offsets[0] : this.offsets[1] + jitter;
                int speedY = this.typeId == 0 ? this.offsets[0] : this.offsets[1] + jitter;
                switch (this.facing) {
                    case 0:
                        this.velY = -speedY;
                        return;
                    case 1:
                        this.velY = speedY;
                        return;
                    case 2:
                        this.velX = -speedX;
                        return;
                    case 3:
                        this.velX = speedX;
                    default:
                }
        }
    }

    final void update() {
        try {
            if (!this.active) {
                return;
            }

            // The animation keeps running in battle state 10 and while paused; only movement and
            // sight are skipped.
            this.tickMove();
            if (Battle.battleState == 10 || Battle.paused) {
                return;
            }

            switch (this.state) {
                case 3:
                    // Without a track, chasing continues only while Battle.leader is inactive.
                    // Losing sight sets moveState -1 and re-arms firstStep. A non-chasing walker
                    // stops when blocked ahead and otherwise goes idle.
                    switch (this.trackIndex) {
                        case -1:
                        case 0:
                            switch (this.moveState) {
                                case 2:
                                    if (!Battle.leader.active) {
                                        this.chasePlayer(Battle.actors[0].posX, Battle.actors[0].posY);
                                        if (!heroInArea(this.eyeArea())) {
                                            this.xSettled = false;
                                            this.ySettled = false;
                                            this.firstStep = true;
                                            this.moveState = -1;
                                        }
                                    }
                                    break;
                                default:
                                    if (this.isBlockedAhead()) {
                                        this.stopMove();
                                    } else {
                                        this.setState((byte) 1);
                                    }
                            }
                            break;
                        default:
                            this.targetX = walkPaths[this.trackIndex][this.pathStep];
                            this.targetY = walkPaths[this.trackIndex][this.pathStep + 1];
                            // A chasing NPC keeps its moveState; otherwise a target different from
                            // the last waypoint starts the walk.
                            if ((this.lastX != this.targetX || this.lastY != this.targetY) && this.moveState != 2) {
                                this.moveState = 1;
                            }

                            if (this.moveState == 1) {
                                this.moveToX(this.targetX);
                                this.moveToY(this.targetY);
                                // With both axes on the waypoint, the NPC waits a pause drawn by
                                // randomInt(10, 31); setState(1) counts it down.
                                if (this.xSettled && this.ySettled) {
                                    this.moveState = 0;
                                    this.xSettled = false;
                                    this.ySettled = false;
                                    this.pauseTicks = (byte) GameData.randomInt(10, 31);
                                }
                            }

                            if (this.moveState == 0) {
                                this.lastX = this.targetX;
                                this.lastY = this.targetY;
                                // Once the pause is over, the step moves to the next x, y pair,
                                // wrapping to 0 at the end. On track 1 (length 4), step 2 wraps to
                                // 0 and step 0 moves to 2, so the NPC goes back and forth.
                                if (this.pauseTicks <= 0) {
                                    if (this.pathStep < walkPaths[this.trackIndex].length - 2) {
                                        this.pathStep += 2;
                                    } else {
                                        this.pathStep = 0;
                                    }
                                }
                            }

                            // A patrolling NPC that loses the hero drops its track for good
                            // (trackIndex -1) and wanders from then on.
                            if (this.moveState == 2) {
                                this.chasePlayer(Battle.actors[0].posX, Battle.actors[0].posY);
                                if (!heroInArea(this.eyeArea())) {
                                    this.trackIndex = -1;
                                    this.moveState = -1;
                                    this.xSettled = false;
                                    this.ySettled = false;
                                    this.firstStep = true;
                                }
                            }
                            break;
                    }
                default:
            }

            // Runs whatever the state: a zone 2 NPC that sees the hero starts chasing. Only the
            // first sighting sets both axes settled and pathMode 1, so that chasePlayer picks an
            // axis afresh.
            if (Battle.battleState != 10 && this.getZone() == 2 && heroInArea(this.eyeArea())) {
                this.moveState = 2;
                if (this.firstStep) {
                    this.firstStep = false;
                    this.xSettled = true;
                    this.ySettled = true;
                    this.moved = true;
                    this.pathMode = 1;
                }
            }

        } catch (Exception ex) {
            System.out.println("Npc updateWalker error = " + ex
                    + " trackIndex = " + this.trackIndex);
        }
    }

    final void tickMove() {
        if (this.frame < this.getDuration()) {
            // In state 2, frames advance only after the timer runs below 0. From 35, the check
            // passes on the 37th tick, and after that on every tick, since the timer keeps falling
            // until tickMove re-arms it.
            if (this.state == 2) {
                if (this.timer-- < 0) {
                    ++this.frame;
                }
            } else {
                ++this.frame;
            }
        } else {
            // At the end of the animation the timer is re-armed and the NPC enters nextAction, as
            // the hero does, so an idle NPC decides again what to do.
            this.timer = 35;
            this.setState((byte) this.nextAction);
        }
    }


    private void chasePlayer(int x, int y) {
        if (!Battle.frozen && Battle.actors[0].isOccupied(this.getTile(true)) && this.state != 2) {
            // Touching the hero: hand the met NPC over to the battle and leave the map
            int npcIndex;
            // The met NPC is looked up at the tile ahead in Battle.npcs[1]; if none is found, the
            // contact does nothing this tick.
            if ((npcIndex = Battle.npcIndexAt(this.getTile(true), 1)) != -1) {
                Battle.encounterLevel = Battle.npcs[1][npcIndex].level;
                Battle.encounterSpawn = Battle.npcs[1][npcIndex].spawnIndex;
                Battle.encounterSprite = Battle.npcs[1][npcIndex].spriteId;
                this.setState((byte) 1);
                // The effect monster is set up at the hero's position before this NPC is
                // deactivated and the hero is sent to state 1.
                Monster.setup(Battle.effectMonster, 25, x, y);
                this.active = false;
                Battle.actors[0].setState((byte) 1);
                System.out.println("\u654c\u4eba\u8ffd\u4e3b\u89d2\u95ef\u4e0a\u7684");
                return;
            }
        } else {
            // With the tile ahead blocked, in pathMode 1, a freshly finished axis decides which
            // axis to reopen: the y axis when x is settled and the x gap is the smaller one (or y
            // is still unsettled), the x axis otherwise. Each unsettled axis is then stepped
            // toward the hero.
            if (GameData.isBlocked(this.getTile(true))) {
                if (this.pathMode == 1) {
                    if (this.moved) {
                        this.moved = false;
                        if (Math.abs(this.posX - x) < Math.abs(this.posY - y) || !this.ySettled) {
                            if (this.xSettled) {
                                this.ySettled = false;
                            }
                        } else {
                            this.xSettled = false;
                        }
                    }

                    if (!this.xSettled) {
                        this.moveToX(x);
                    }

                    if (!this.ySettled) {
                        this.moveToY(y);
                    }
                }
            } else {
                // With the way ahead free, facing up or down gives mode 2 (line up on x) and
                // facing left or right gives mode 3 (line up on y).
                this.pathMode = this.choosePathMode();
            }

            // Modes 2 and 3 turn toward the hero's x or y. Where the next step reaches it, the
            // coordinate is snapped onto the hero's and the mode is chosen again; mode 2 then
            // falls through to break.
            switch (this.pathMode) {
                case 2:
                    if (this.posX >= x) {
                        if (this.posX + this.velX >= x + 2 && this.posX + this.velX >= x - 2) {
                            this.turn(2);
                        } else {
                            this.posX = x;
                            this.pathMode = this.choosePathMode();
                        }
                    } else if (this.posX + this.velX > x + 2 || this.posX + this.velX > x - 2) {
                        this.posX = x;
                        this.pathMode = this.choosePathMode();
                    } else {
                        this.turn(3);
                    }
                case 1:
                default:
                    break;
                case 3:
                    if (this.posY >= y) {
                        if (this.posY + this.velY >= y + 2 && this.posY + this.velY >= y - 2) {
                            this.turn(0);
                        } else {
                            this.posY = y;
                            this.pathMode = this.choosePathMode();
                        }
                    } else if (this.posY + this.velY > y + 2 || this.posY + this.velY > y - 2) {
                        this.posY = y;
                        this.pathMode = this.choosePathMode();
                    } else {
                        this.turn(1);
                    }
            }
        }

    }

    /**
     * Turns toward x when the positions differ and returns while they still do. Only when posX
     * already equals x, or equals it after the turn, is it snapped and marked settled.
     */
    private void moveToX(int x) {
        if (this.posX < x) {
            this.turn(3);
            if (this.posX < x) {
                return;
            }
        } else if (this.posX > x) {
            this.turn(2);
            if (this.posX > x) {
                return;
            }
        }

        this.posX = x;
        this.xSettled = true;
        this.moved = true;
    }


    private void moveToY(int y) {
        if (this.posY < y) {
            this.turn(1);
            if (this.posY < y) {
                return;
            }
        } else if (this.posY > y) {
            this.turn(0);
            if (this.posY > y) {
                return;
            }
        }

        this.posY = y;
        this.ySettled = true;
        this.moved = true;
    }


    private boolean isBlockedAhead() {
        // The hero's own tile does not count as an obstacle, so a chaser can still step into
        // contact.
        if (GameData.isBlocked(this.getTile(true)) && !Battle.actors[0].isOccupied(this.getTile(true))) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * The direction also becomes homeFacing, so later setState calls keep it. After setting
     * velocity, the NPC stops when blocked ahead and otherwise re-enters idle state 1.
     */
    private void turn(int direction) {
        this.velY = this.velX = 0;
        this.facing = this.homeFacing = direction;
        switch (this.facing) {
            case 0:
                this.velY = -this.offsets[1];
                break;
            case 1:
                this.velY = this.offsets[1];
                break;
            case 2:
                this.velX = -this.offsets[1];
                break;
            case 3:
                this.velX = this.offsets[1];
        }
        if (this.isBlockedAhead()) {
            this.stopMove();
        } else {
            this.setState((byte) 1);
        }
    }

    /**
     * The sight box hangs below the NPC, and its y offset is half its size: 130 with offset 65
     * normally, 195 with offset 97 while chasing, so a chaser keeps the hero in view at a wider
     * range.
     */
    private int[] eyeArea() {
        final int[] eyeAreaRef = this.eyesArea;
        if (this.moveState != 2) {
            eyeAreaRef[0] = this.posX;
            eyeAreaRef[1] = this.posY + 65;
            eyeAreaRef[2] = 130;
            eyeAreaRef[3] = 130;
        } else {
            eyeAreaRef[0] = this.posX;
            eyeAreaRef[1] = this.posY + 97;
            eyeAreaRef[2] = 195;
            eyeAreaRef[3] = 195;
        }

        return eyeAreaRef;
    }


    private int choosePathMode() {

        if (GameData.isBlocked(this.getTile(true))) {
            return 1;
        } else if (this.facing == 0 || this.facing == 1) {
            return 2;
        } else if (this.facing == 2 || this.facing == 3) {
            return 3;
        } else {
            // Only reached for a facing outside 0 to 3.
            return -1;
        }

    }


    /**
     * Gives -1 for inactive NPCs, 0 for sprite ids up to 50 and 2 for higher ids; only zone 2 NPCs
     * can spot the hero in update.
     */
    final int getZone() {
        if (!this.active) {
            return -1;
        } else if (this.spriteId <= 50) {
            return this.spriteId <= 50 ? 0 : 1;
        } else {
            return 2;
        }
    }


    private static boolean heroInArea(int[] area) {
        try {
            // An exception from the area test counts as not seen.
            if (!Battle.enterArea(area[0], area[1], area[2], area[3], false)) {
                return false;
            }
        } catch (Exception ex) {
            System.out.println("enterEyesArea er : " + ex);
            return false;
        }
        return true;
    }




    /**
     * Jumps to the current stage's block (stage n uses fileOffsets[n - 1]), reads an int count,
     * then that many shorts into a new npcData array. If reading fails partway, the error is
     * printed and npcData keeps what was read, with the rest left zero.
     */
    public static void loadNpcData() {
        int count = 0;

        try {
            DataInputStream stream;
            (stream = new DataInputStream("".getClass().getResourceAsStream("/res/data/npc")))
                    .skip(fileOffsets[GameState.currentStage() - 1]);
            count = stream.readInt();
            npcData = null;
            npcData = new short[count];

            for (int i = 0; i < count; ++i) {
                npcData[i] = stream.readShort();
            }

            stream.close();
            System.gc();
        } catch (Exception ex) {
            System.out.println("read npc file error , " + ex);
        }
    }


    private void randomTurn() {
        // Returns early when the draw is below 15 of 20, so most calls keep the NPC walking as it
        // was.
        if (GameData.randomInt(0, 20) < 15) {
            return;
        }

        byte newFacing = -1;
        // Velocity is set along the current facing only to test where the next step would land.
        switch (this.facing) {
            case 0:
                this.velY = -this.offsets[1];
                break;
            case 1:
                this.velY = this.offsets[1];
                break;
            case 2:
                this.velX = -this.offsets[1];
                break;
            case 3:
                this.velX = this.offsets[1];
        }

        int dx = this.velX;
        int dy = this.velY;

        boolean inBounds;
        // The step must keep a 24 x 32 box inside 240 x 320. If it does, any direction may be
        // drawn, including the current one; if not, draws repeat until a different direction comes
        // up.
        if (this.posX + dx >= 0 && this.posY + dy >= 0 && this.posX + dx + 24 <= 240 && this.posY + dy + 32 <= 320) {
            inBounds = true;
        } else {
            inBounds = false;
        }

        if (inBounds) {
            this.homeFacing = (byte) GameData.randomInt(0, 4);
        } else {
            while (newFacing == this.facing || newFacing == -1) {
                newFacing = (byte) GameData.randomInt(0, 4);
            }

            this.homeFacing = newFacing;
        }

        this.facing = this.homeFacing;
        this.setState((byte) 3);
    }


    public final int getSpeedLevel() {
        return this.speedLevel;
    }

    public final void setSpeedLevel(int speedLevel) {
        this.speedLevel = speedLevel;
    }

    public final int getLevel() {
        return this.level;
    }

    public final int getSpawnIndex() {
        return this.spawnIndex;
    }

    public final int getAttackInterval() {
        return this.attackInterval;
    }

    public final void setWalking(boolean walking) {
        this.walking = walking;
    }

static {
    // One entry per stage, read at currentStage() - 1: stages 1 to 28 hold -1, and stages 29 to 38
    // have block offsets.
    fileOffsets = new short[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, 233, 234, 235, 236, 237, 238, 239, 240, 241, 242};
    // Row 0 is empty because track 0 means no patrol; row 1 holds two waypoints, (48, 264) and
    // (176, 264), so its NPC walks back and forth between them.
    walkPaths = new short[][] {{}, {48, 264, 176, 264}};
    npcCount = 6;
}
}
