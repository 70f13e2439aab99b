/*
 * Keeps a party of walking sprites on a tile map and tracks the party's items and units. update
 * runs once per tick for the leading actor: it animates, checks encounter zones, handles enemy and
 * NPC contact and trap pushes, and slides the actor around blocked tiles. Camera tracking goes
 * through clampCamera. Followers do not move on their own. In paint2 they replay the leader's
 * recorded positions from the shared frameBuffer ring, and handleCommand and advanceAll move the
 * ring's indices forward together. Static tables hold the item and unit registry, which
 * acquireSlot and releaseSlot edit in place and resetTables reinitialises with the starting items.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 角色精灵：负责角色状态、移动、碰撞、阻挡、镜头跟随与遭遇检测等。
 */
public final class Actor extends Sprite2 {

  /**
   * Three rows of fifteen ids. resetTables fills every entry with -1 and then sets the first entry
   * of rows 0, 1 and 2 to 11, 21 and 31.
   */
  static int[][] slotIds = {{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1}, {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1}, {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1}};

    //偏移量
    static int scrollOffset;
    static int[][] itemSlots = new int[20][5];   // 物品表：[槽位][id, 类型, x, y, 数量]
    /**
     * acquireSlot copies entries 4 to 9 from GameData.records[id]. Entries it does not copy keep
     * whatever value the slot had before, which is -1 after resetTables or releaseSlot.
     */
    static int[][] unitSlots = new int[160][16]; // 单位表：[槽位][0-15]，[15]为数量
    /**
     * This is static, so every actor shares one pending direction. It is -1 when there is none,
     * otherwise 0 up, 1 down, 2 left or 3 right, the same codes setState uses.
     */
    private static int pendingDir = -1; //输入的方向

    /**
     * Each row written by paint2 holds the leader's [x, y, facing, state] at one frameIndex.
     * Followers read rows back from here.
     */
    static int[][] frameBuffer; //帧缓存

    /**
     * This actor's read or write position in frameBuffer. advanceAll moves every actor's index
     * forward by one at the same time, so the gap between the leader's index and a follower's
     * index stays constant.
     */
    int frameIndex;

    /**
     * The index argument becomes the starting frameIndex. It decides which buffered leader record
     * this actor replays.
     */
    public Actor(int spriteId, int index) {

      typeId = spriteId;   //角色ID

      frameIndex = index;  //角色第几帧

      flipped = true;
      visible = true;        //是否可见
      hitWidth = 8;      //碰撞宽度
      hitHeight = 8;     //碰撞高度
      stepCount = 0;  //记录步数的
      velY = 0;            //角色y轴移动的步长
      velX = 0;            //角色x轴移动的步长
    }

    /*构造函数*/
    public Actor() {
        typeId = 0; //角色ID
    }

    /*放置到指定位置并进入静止状态*/
    final void resetAt(int x, int y, int speed, int offset) {

      setBattle(battle);

      super.posX = x;            //角色座标x
      super.posY = y;            //角色座标y
      // scrollOffset is static, so placing any one actor resets the offset that is shared by all
      // of them.
      Actor.scrollOffset = offset;//偏移量

      hitWidth = 8;      //碰撞宽度
      hitHeight = 8;     //碰撞高度

      flipped = true;
      visible = true;        //是否可见
      facing = 2;            //面朝方向
      nextFacing = 2;         //行走朝向
      state = 1;               //角色无动作状态
      nextState = 1;            //角色下一个状态
      stepCount = 0;  //步数
      velY = 0;        //角色y轴移动的步长
      velX = 0;        //角色x轴移动的步长
    }

    /*恢复默认值*/
    final void reset() {

      setBattle(battle);
      GameData.needsRedraw = true;

      hitWidth = 8;      //碰撞宽度
      hitHeight = 8;     //碰撞高度

      flipped = true;
      visible = true;        //是否可见
      stepCount = 0;  //步数
      velY = 0;        //角色y轴移动的步长
      velX = 0;        //角色x轴移动的步长
    }

    /*清除帧缓存，并让每个 actor 重置帧索引、回到待机状态、回到首个角色的位置*/
    static void clearFrames() {
        // Zeroes every record first, so a follower that reads a slot not yet rewritten gets
        // position 0,0.
        for (int a = 0; a < Actor.frameBuffer.length; a++)
            for (int b = 0; b < Actor.frameBuffer[a].length; b++)
                Actor.frameBuffer[a][b] = 0;
        // Actor c gets index c * actorSpacing. For example, with spacing 4, actors 0, 1 and 2 get
        // indices 0, 4 and 8. They all start stacked on actor 0's position and go into state 1.
        for (int c = 0; c < battle.actorCount; c++) {
            battle.actors[c].frameIndex = c * battle.actorSpacing;
            battle.actors[c].state = ((byte)1);
            battle.actors[c].posX = battle.actors[0].posX;
            battle.actors[c].posY = battle.actors[0].posY;
        }
    }

    /**
     * 作用：注册/登记一个单位或物品（如存在则叠加数量，否则占用空位并记录属性）。
     * 参数：id=实体ID，type=类型（按阈值区分物品/正常单位），x,y=坐标，slot=单位表可选槽位。
     * 返回：成功返回true；失败返回false。
     */
    static boolean acquireSlot(int id, int type, int x, int y, int slot) {
        // Types below 11 go to itemSlots, and every other type goes to unitSlots.
        if (type < 11) {
            int v = -1;
            // One pass does two jobs. A matching id stacks onto its existing entry at once.
            // Otherwise v remembers the first empty row, so a new item lands in the lowest free
            // slot. If ids 0 and 4 sit in rows 0 and 1 and row 2 is empty, a new id 7 goes to row
            // 2.
            for (int t = 0; t < itemSlots.length; t++) {
                if (itemSlots[t][0] == id) {
                    itemSlots[t][4]++;
                    return true;
                }
                if (v == -1 && itemSlots[t][0] == -1)
                    v = t;
            }
            if (v != -1 && itemSlots[v][0] == -1) {
                itemSlots[v][0] = id;
                itemSlots[v][1] = type;
                itemSlots[v][2] = x;
                itemSlots[v][3] = y;
                itemSlots[v][4] = 1;
                return true;
            }
            // This false is reached only when no row matches and all 20 rows are taken.
            return false;
        }
        // The record is read before the duplicate check, so GameData.records[id] must exist even
        // when the call only stacks a count.
        int[] c = GameData.records[id];
        // The whole table is searched for the id first. A caller-chosen slot is used only when the
        // id is not already present; otherwise the existing slot's count goes up.
        for (int u = 0; u < unitSlots.length; u++) {
            if (unitSlots[u][0] == id) {
                unitSlots[u][15]++;
                return true;
            }
        }
        // A slot of -1 asks for the first empty row. When the table is full, the method returns
        // false and nothing is written.
        if (slot == -1) {
            slot = findFreeSlot();
        }
        if (slot == -1)
            return false;
        unitSlots[slot][0] = id;
        unitSlots[slot][1] = type;
        unitSlots[slot][2] = x;
        unitSlots[slot][3] = y;
        unitSlots[slot][4] = c[4];
        unitSlots[slot][15] = 1;
        // Types 11 to 15 copy five record fields, 5 through 9. All other unit types copy only
        // fields 5 to 7.
        switch (type) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                unitSlots[slot][5] = c[5];
                unitSlots[slot][6] = c[6];
                unitSlots[slot][7] = c[7];
                unitSlots[slot][8] = c[8];
                unitSlots[slot][9] = c[9];
                break;
            default:
                unitSlots[slot][5] = c[5];
                unitSlots[slot][6] = c[6];
                unitSlots[slot][7] = c[7];
                break;
        }
        return true;
    }

    /**
     * 作用：在单位表中线性查找空位槽（id == -1）。
     * 说明：用于 acquireSlot 的默认分配；若未找到返回 -1。
     */
    static int findFreeSlot() {
        for (int i = 0; i < unitSlots.length; i++)
            if (unitSlots[i][0] == -1)
                return i;
        return -1;
    }

    /**
     * 作用：注销/释放一个单位或物品槽位（计数递减或清空）。
     * 参数：slot=索引，type同上决定域。
     * 返回：物品槽为空时返回false，其余情况返回true。
     */
    static boolean releaseSlot(int slot, int type) {
        // Each call removes one copy. A stack of 3 becomes 2. When the stack has 1, the whole
        // five-field row is set to -1, which frees it for acquireSlot.
        if (type < 11) {
            if (itemSlots[slot][0] != -1) {
                if (itemSlots[slot][4] > 1) {
                    itemSlots[slot][4]--;
                } else {
                    for (int k = 0; k < itemSlots[slot].length; k++)
                        itemSlots[slot][k] = -1;
                }
                return true;
            }
            return false;
        }
        // An empty unit slot is left unchanged, and the method still returns true below.
        if (unitSlots[slot][0] != -1) {
            if (unitSlots[slot][15] > 1) {
                unitSlots[slot][15]--;
            } else {
                for (int k = 0; k < unitSlots[slot].length; k++)
                    unitSlots[slot][k] = -1;
            }
        }
        return true;
    }

    //增加偏移量
  static void scrollBy(int delta) {
      scrollOffset += delta;
  }

    //减少偏移量
  static void scrollBack(int delta) {
      scrollOffset -= delta;
  }

  /*设置状态（切状态→停步或开步，变方向）：切状态时同步朝向*/
    public final void setState(byte s) {
        // Any state change makes the buffered turn real: facing takes nextFacing here.
        this.state = s;
        facing = nextFacing;
        // nextState drops back to idle. Unless handleCommand sets it to 3 again before the next
        // advanceFrame, that call sees state differ and stops the walk.
        nextState = 1;
        // Velocity is cleared first, so only a walking state started below has a nonzero step.
        frame = 0;
        velX = 0;
        velY = 0;
        switch (state) {
            case 1: // '\001'
                locked = false; //待机
                break;
            case 3: // '\003'
                locked = true;  //移动
                // In mode 10 the walk keeps itself going through nextState but gets no velocity,
                // so the actor animates in place.
                if (battle.mode == 10) {
                    nextState = 3;
                } else {
                    switch (facing) {
                    case 0: // '\0'
                        velY = -offsets[0];
                        break;
                    case 1: // '\001'
                        velY = offsets[0];
                        break;
                    case 2: // '\002'
                        velX = -offsets[0];
                        break;
                    case 3: // '\003'
                        velX = offsets[0];
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    final void advanceFrame() {
        // The frame runs from 0 up to frameCount() inclusive. The call after it reaches
        // frameCount() wraps it to 0.
        if (frame < frameCount()) {
            if (state == 2) {
                // The timer counts down on every call. After a state change sets it to 35, the
                // first 36 calls in state 2 leave the frame where it is; after that the frame
                // advances on every call.
                if (timer-- < 0)
                    frame++;
            } else {
                frame++;
            }
        } else {
            frame = 0;
        }
        // Any pending change of state happens here. The timer is reloaded before setState runs.
        if (state != nextState) {
            timer = 35;
            setState(nextState);
        }
    }

    /*刷新逻辑与移动*/
    final void update() {
        advanceFrame(); //切换帧动画
        // Animation still advances in these modes, but position, encounters and traps are skipped.
        if (battle.mode == 10 || battle.mode == 15)
            return;  //模式10、15下不处理移动
        switch (state) {
        //待机
        case 1: // '\001'
            battle.idleTicks++;
            // Only the first trap is checked, and only when its type is 1. It carries actor 0 by
            // its step when the player overlaps it, or when it is active with waitTicks 0 and the
            // tile ahead has no code found by GameData.containsCode. A trap direction of -1 makes
            // the camera follow the actor's own facing.
            if (battle.traps != null && battle.traps[0].type == 1) {
              if (Trap.isPlayerOverlapping(battle.traps[0].horizontalStep(battle.traps[0].moveSpeed), battle.traps[0].verticalStep(battle.traps[0].moveSpeed))) {
                battle.actors[0].moveBy(battle.traps[0].horizontalStep(battle.traps[0].moveSpeed), battle.traps[0].verticalStep(battle.traps[0].moveSpeed),battle.traps[0].direction == -1 ? facing : battle.traps[0].direction);
              } else if (battle.traps[0].activated && battle.traps[0].waitTicks == 0 && !GameData.containsCode(codeFor(false)))
                battle.actors[0].moveBy(battle.traps[0].horizontalStep(battle.traps[0].moveSpeed), battle.traps[0].verticalStep(battle.traps[0].moveSpeed), battle.traps[0].direction == -1 ? facing : battle.traps[0].direction);
            }
            break;
        //行走
        case 3: // '\003'
            checkEncounters();
            battle.idleTicks = 0;
            // Every break moveCheck jumps past the rest of this block to the velocity rebuild
            // below, so that rebuild runs on every walking tick.
            moveCheck:
            if (battle.traps != null && battle.traps[0].type == 1 && Trap.isPlayerOverlapping(velX, velY)) {
                battle.actors[0].moveBy(battle.traps[0].horizontalStep(battle.traps[0].moveSpeed) + velX, battle.traps[0].verticalStep(battle.traps[0].moveSpeed) + velY, battle.traps[0].direction == -1 ? facing : battle.traps[0].direction);
            } else {
                // An NPC in group 1 ahead of the actor, not in state 2 and met outside a
                // transition, stops the walk. It records level, spawn and sprite in Battle's
                // static encounter fields, deactivates the spawn and starts an effect at the
                // actor's position.
                int npcIndex = battle.findIndex(codeFor(true), 1);
                if (npcIndex != -1 && battle.npcs[1][npcIndex].state != 2 && !battle.inTransition) {
                    setState((byte)1);
                    Battle.encounterLevel = battle.npcs[1][npcIndex].getLevel();
                    Battle.encounterSpawn = battle.npcs[1][npcIndex].getSpawnIndex();
                    Battle.encounterSprite = battle.npcs[1][npcIndex].spriteId;
                    battle.npcs[1][Battle.encounterSpawn].active = false;
                    Monster.setup(battle.effectMonster, 25, posX, posY);
                    System.out.println("碰撞到了敌人");
                    break moveCheck;
                }
                // A group 0 NPC ahead stops the actor and puts the NPC into walking mode in state
                // 1.
                npcIndex = battle.findIndex(codeFor(true), 0);
                if (npcIndex != -1) {
                    setState((byte)1);
                    battle.npcs[0][npcIndex].setWalking(true);
                    battle.npcs[0][npcIndex].setState((byte)1);
                } else {
                    // An active trap pushes before any normal movement is tried.
                    if (battle.traps != null && battle.traps[0].type == 1 && battle.traps[0].activated && battle.traps[0].waitTicks == 0 && !GameData.containsCode(codeFor(false)))
                        battle.actors[0].moveBy(battle.traps[0].horizontalStep(battle.traps[0].moveSpeed), battle.traps[0].verticalStep(battle.traps[0].moveSpeed), battle.traps[0].direction == -1 ? facing : battle.traps[0].direction);
                    else
                    if (GameData.containsCode(codeFor(true)))
                    {
                        // When containsCode(codeFor(true)) is true for the tile ahead, the actor
                        // steps by its velocity. A different pending direction then turns it at
                        // once through setState(3), which rebuilds the velocity for the new
                        // facing.
                        applyVelocity();
                        if (facing != pendingDir && pendingDir != -1)
                        {
                            nextFacing = pendingDir;
                            setState((byte)3);
                        }
                    } else if (!GameData.containsCode(codeFor(true))) {
                        // 被阻挡时根据周围图块尝试绕开或对齐
                        // The probe tile is taken from x and from y - hitHeight / 2, which is the
                        // middle of the hit box.
                        int k = posX / GameState.tileSize;
                        int i = (posY - hitHeight / 2) / GameState.tileSize;
                        byte around[] = new byte[5];
                        // Tiles on the outer ring of the map are skipped, so the neighbour reads
                        // below stay inside the array.
                        if (i <= 0 || k <= 0 || i >= GameState.tiles.length - 1 || k >= GameState.tiles[0].length - 1)
                            break moveCheck;
                        // around[0..2] are the three tiles in front, read across the direction of
                        // travel. around[3] and around[4] are the side tiles beside the 
                        switch (pendingDir) {
                        case 0: // '\0'
                            around[0] = GameState.tiles[i - 1][k - 1];
                            around[1] = GameState.tiles[i - 1][k];
                            around[2] = GameState.tiles[i - 1][k + 1];
                            around[3] = GameState.tiles[i][k - 1];
                            around[4] = GameState.tiles[i][k + 1];
                            break;

                        case 1: // '\001'
                            around[0] = GameState.tiles[i + 1][k - 1];
                            around[1] = GameState.tiles[i + 1][k];
                            around[2] = GameState.tiles[i + 1][k + 1];
                            around[3] = GameState.tiles[i][k - 1];
                            around[4] = GameState.tiles[i][k + 1];
                            break;

                        case 2: // '\002'
                            around[0] = GameState.tiles[i - 1][k - 1];
                            around[1] = GameState.tiles[i][k - 1];
                            around[2] = GameState.tiles[i + 1][k - 1];
                            around[3] = GameState.tiles[i - 1][k];
                            around[4] = GameState.tiles[i + 1][k];
                            break;

                        case 3: // '\003'
                            around[0] = GameState.tiles[i - 1][k + 1];
                            around[1] = GameState.tiles[i][k + 1];
                            around[2] = GameState.tiles[i + 1][k + 1];
                            around[3] = GameState.tiles[i - 1][k];
                            around[4] = GameState.tiles[i + 1][k];
                            break;
                        }
                        // Exactly one front corner blocked: the actor shifts 4 pixels away from
                        // that corner, but only if the side tile on the shift side is open. For
                        // example, moving up with the front-left corner blocked and the right side
                        // open, it moves +4 in x and the camera follows to the right.
                        if (isBlocked(around[0]) && !isBlocked(around[2]) || !isBlocked(around[0]) && isBlocked(around[2])) {
                            switch (pendingDir) {
                            case 0: // '\0'
                            case 1: // '\001'
                                if (!isBlocked(around[3]) || !isBlocked(around[4])) {
                                    if (isBlocked(around[0]) && !isBlocked(around[4]))
                                        moveBy(4, 0, 3);
                                    else
                                    if (isBlocked(around[2]) && !isBlocked(around[3]))
                                        moveBy(-4, 0, 2);
                                }
                                break;

                            case 2: // '\002'
                            case 3: // '\003'
                                if (!isBlocked(around[3]) || !isBlocked(around[4])) {
                                    if (isBlocked(around[0]) && !isBlocked(around[4]))
                                        moveBy(0, 4, 1);
                                    else
                                    if (isBlocked(around[2]) && !isBlocked(around[3]))
                                        moveBy(0, -4, 0);
                                }
                                break;
                            }
                        } else if (!isBlocked(around[0]) && !isBlocked(around[2])) {
                            // Both front corners are open. The actor shifts toward side tile 3 if
                            // it is open. Otherwise it shifts toward side 4; it does so whether
                            // side 4 is open or not.
                            switch (pendingDir) {
                            case 0: // '\0'
                            case 1: // '\001'
                                if (!isBlocked(around[3]))
                                    moveBy(-4, 0, 2);
                                else
                                if (!isBlocked(around[4]))
                                    moveBy(4, 0, 3);
                                else
                                    moveBy(4, 0, 3);
                                break;

                            case 2: // '\002'
                            case 3: // '\003'
                                if (!isBlocked(around[3]))
                                    moveBy(0, -4, 0);
                                else
                                if (!isBlocked(around[4]))
                                    moveBy(0, 4, 1);
                                else
                                    moveBy(0, 4, 1);
                                break;
                            }
                        } else
                        if (isBlocked(around[0]) && isBlocked(around[2]) && !isBlocked(around[1]))
                            switch (pendingDir) {
                            case 0: // '\0'
                            case 1: // '\001'
                                // Both corners blocked with the middle open: the actor snaps onto
                                // the column of the gap. With a tile size of 16, k 5 and hitWidth
                                // 8, posX becomes 84.
                                posX = k * GameState.tileSize + hitWidth / 2;
                                break;

                            case 2: // '\002'
                            case 3: // '\003'
                                // Here the actor aligns to the row instead. The y value is the
                                // tile's top plus the full hit height, and it matches the probe
                                // row taken from posY - hitHeight / 2.
                                posY = i * GameState.tileSize + hitHeight;
                                break;
                            }
                    }
                }
            }
            // Velocity is rebuilt from the final facing, so a turn made earlier in this tick walks
            // the new way on the next move.
            byte stepX = offsets[0];
            byte stepY = offsets[0];
            switch (facing) {
            case 0: // '\0'
                velX = 0;
                velY = -stepY;
                break;
            case 1: // '\001'
                velX = 0;
                velY = stepY;
                break;
            case 2: // '\002'
                velX = -stepX;
                velY = 0;
                break;
            case 3: // '\003'
                velX = stepX;
                velY = 0;
                break;
            }
            break;
        default:
            break;
        }
        // This runs on every update that gets past the mode check, whatever the state. When
        // codeFor(true) finds no group 1 NPC, the turn ends.
        if (battle.findIndex(codeFor(true), 1) == -1)
            battle.endTurn();
    }

    /*检查是否进入遭遇区域*/
    final void checkEncounters() {
      int encounterCount = 0;
        // Three groups, each six entries long: 18 / 6.
        for (int i = 0; i < spawnTable.length / stride; i++) {
        int phase = Progress.getPhase();
        short enemyId = -1;
        if (Progress.flags[0] == 1 && i == 0)
            enemyId = Progress.rules[0][10];
        if (Progress.flags[3] == 1 && i == 1)
            enemyId = Progress.rules[3][10];
        if (Progress.flags[8] == 1 && i == 2)
            enemyId = Progress.rules[8][10];
        // The checks below run in order, and each later match replaces enemyId. The last rule that
        // applies picks the enemy.
        if (GameState.getScene() == spawnTable[i * stride] && spawnTable[i * stride + 5] != -1 && (Progress.flags[spawnTable[i * stride + 5]] != 2 || Progress.getPhase() == 16) && Progress.rules[spawnTable[i * stride + 5]][11] != -1)
            enemyId = Progress.rules[spawnTable[i * stride + 5]][11];
        // This rule applies when the current phase's flag is 2 and the next phase's flag is still
        // 0. A group without a progress index then takes the next phase's enemy, and a group tied
        // to index 8 uses rule 8 until flag 8 reaches 2.
        if (Progress.getPhase() < Progress.flags.length - 1 && Progress.flags[phase] == 2 && Progress.flags[phase + 1] == 0 && Progress.rules[phase + 1][10] != -1) {
            if (spawnTable[i * stride + 5] == -1)
                enemyId = Progress.rules[phase + 1][10];
            else
            if (spawnTable[i * stride + 5] == 8 && Progress.flags[8] != 2)
                enemyId = Progress.rules[8][11];
        }
        if (Progress.flags[6] == 1 && spawnTable[i * stride + 5] == -1)
            enemyId = Progress.rules[6][11];
        // The group is skipped if it has no enemy, belongs to another scene, or has an area that
        // both canMove and canStep reject.
        if (enemyId == -1 || GameState.getScene() != spawnTable[i * stride] || !battle.canMove(spawnTable[i * stride + 1], spawnTable[i * stride + 2], spawnTable[i * stride + 3], spawnTable[i * stride + 4], true) && !battle.canStep(spawnTable[i * stride + 1], spawnTable[i * stride + 2], spawnTable[i * stride + 3], spawnTable[i * stride + 4], true))
            continue;
        // Group 2 shows dialog 5 instead of starting a fight while flag 6 is 1. The early return
        // also skips any groups after it.
        if (i == 2 && Progress.flags[6] == 1) {
            Dialog.showDialog(5);
            return;
        }
        velX = 0;
        velY = 0;
        // Setting frame to its last value makes the next advanceFrame wrap to frame 0 as the idle
        // state begins.
        frame = frameCount();
        setState((byte)1);
        pendingDir = -1;
        // There is no return after queueing, so any later group that also matches queues again in
        // the same call.
        battle.queueAction(2, enemyId);
        battle.setCommand(6);
        }
    }

    /**
     * 作用：应用当前速度更新角色x,y步长坐标（内含镜头锁定）
     */
    public final void applyVelocity() {
        posX += velX;
        posY += velY;
        System.out.println("x = " + posX + " y = " + posY + " 场景 = " + GameState.getScene());
        // Only the leading actor moves the camera when stepping by velocity.
        if (equals(battle.actors[0]))
            clampCamera(facing);
    }

  /*
   * 功能：直接修改角色坐标（带镜头锁定）
   * 参数：
   *   dx - x轴位移量
   *   dy - y轴位移量
   *   dir - 当前面向（用于镜头跟随）
   */
    public final void moveBy(int dx, int dy, int dir) {
        posX += dx;
        posY += dy;
        // Unlike applyVelocity, this moves the camera for any actor unless the battle phase is 10.
        if (battle.phase != 10)
            clampCamera(dir);
    }

  /*
   * 功能：计算并应用镜头限制
   * 逻辑：
   *   1. 根据面向方向计算镜头目标位置
   *   2. 应用场景边界限制
   *   3. 更新游戏状态的镜头位置
   */
    private void clampCamera(int dir) {
        // Tile counts are shifted left by 4, so the map size in pixels assumes 16-pixel tiles.
        int mapW = GameState.tiles[0].length << 4;
        int mapH = GameState.tiles.length << 4;
        int cameraX = 0;
        int cameraY = 0;
        int offsetX = 0;
        int offsetY = 0;

        switch (dir) {

            //向上和向下移动
            case 0: // '\0'
            case 1: // '\001'
                // 160 and 120 are half of the 320 by 240 view used in the clamps below, so the
                // actor sits at the centre of the moving axis.
                cameraY = posY - 160;
                offsetX = cameraX = GameState.cameraX;
                offsetY = cameraY;
                break;

                //向左和向右移动
            case 2: // '\002'
            case 3: // '\003'
                // For example, a map 20 tiles wide is 320 pixels. posX 300 gives 180, and the
                // clamp below cuts that to 320 - 240 = 80.
                cameraX = posX - 120;
                cameraY = GameState.cameraY;
                offsetX = cameraX;
                offsetY = cameraY;
                break;
        }

        // While the first trap is active, pendingDir picks the axis that tracks the actor, because
        // the pushed direction may differ from dir.
        if (battle.traps != null && battle.traps[0].type == 1 && battle.traps[0].activated)
            switch (pendingDir)
            {
                case 2: // '\002'
                case 3: // '\003'
                	cameraX = posX - 120;
                	cameraY = offsetY;
                	break;
                case 0: // '\0'
                case 1: // '\001'
                	cameraX = offsetX;
                	cameraY = posY - 160;
                	break;
                default:
                	cameraX = offsetX;
                	cameraY = offsetY;
            break;
            }

        // 应用场景边界限制
    if (cameraX < 0)
        cameraX = 0;
    else
        // 限制不超出场景右边界
    if(cameraX > mapW - 240)
        cameraX = mapW - 240;

    // The result stays between 0 and the map height minus 320.
    if (cameraY < 0)
        cameraY = 0;
    else
        // 限制不超出场景下边界
    if (cameraY > mapH - 320)
        cameraY = mapH - 320;

  // 更新游戏状态的镜头位置
        switch(dir) {
            case 0: // '\0'
            case 1: // '\001'
                GameState.cameraY = cameraY;
                break;

            case 2: // '\002'
            case 3: // '\003'
                GameState.cameraX = cameraX;
                break;

            // Only directions outside 0 to 3 write both axes. A vertical move writes only cameraY,
            // even after the trap branch changed cameraX.
            default:
                GameState.cameraX = (short)cameraX;
                GameState.cameraY = (short)cameraY;
        }
  }

  /*
   * 功能：绘制跟随中的角色
   * 参数：graphics - 图形上下文
   * 逻辑：
   *   1. 验证帧索引有效性
   *   2. 将主角当前数据写入帧缓冲
   *   3. 从帧缓冲读取本角色的位置、朝向与状态
   *   4. 调用基础绘制逻辑
   */
    final void paint2(Graphics graphics) {
        // Indices past the buffer wrap to 0. Because every actor advances by one and resets the
        // same way, each one steps through the slots in the same cycle.
        if(frameIndex > frameBuffer.length - 1) {
            // 重置帧索引防止越界
            frameIndex = 0;
        }

        // 确保主角帧索引有效
    if (battle.actors[0].frameIndex > frameBuffer.length - 1)
    	battle.actors[0].frameIndex = 0;

    // Negative indices read slot 0 but are kept as they are in the field.
    int frameIndex = this.frameIndex < 0 ? 0 : this.frameIndex;

            // 遍历所有非主角角色
    for (int i = 1; i < battle.actors.length; i++)
    if (equals(battle.actors[i]))
        battle.actors[i].advanceFrame();

        // 存储主角当前数据到缓冲
    frameBuffer[battle.actors[0].frameIndex][0] = battle.actors[0].posX;
    // Whichever actor paints, the leader's current data is recorded at the leader's index. For the
    // leader, the read below then returns the same values it just wrote.
    frameBuffer[battle.actors[0].frameIndex][1] = battle.actors[0].posY;
    frameBuffer[battle.actors[0].frameIndex][2] = battle.actors[0].facing;
    frameBuffer[battle.actors[0].frameIndex][3] = battle.actors[0].state;

        // 读取缓冲中的位置与朝向
    posX = frameBuffer[frameIndex][0];
    // A follower takes the position and facing the leader recorded when the leader's index last
    // pointed at this slot, so it trails the leader along the same path.
    posY = frameBuffer[frameIndex][1];
    facing = frameBuffer[frameIndex][2];

        // 状态管理
    if (battle.actors[0].state == 1)

        // 主角停止时
    nextState = 1;
    else
        // 否则沿用缓冲中的状态
    nextState = (byte)frameBuffer[frameIndex][3];

        // 确保帧不越界
    if (frame > frameCount())
    	frame = frameCount();

        // 执行基础绘制
    paint(graphics);// 父类方法
    }

    /*所有角色的帧索引前进一格*/
    private void advanceAll() {
        // This moves this actor's index and the indices of actors 1 onward. When called on the
        // leader, the whole ring moves forward together.
        frameIndex++;
        for (int i = 1; i < battle.actors.length; i++)
            battle.actors[i].frameIndex++;
    }

    /**
     * Commands 1 to 4 ask for walking up, down, left and right, giving directions 0 to 3.
     */
    final void handleCommand(int cmd) {
        switch (cmd) {
        case 1: // '\001'
            advanceAll();
            // locked is static and true while walking. A different direction is refused until the
            // actor stops, but advanceAll has already moved the buffer indices.
            if (locked && facing != 0)
                break;
            nextState = 3;
            nextFacing = 0;
            pendingDir = 0;
            break;

        case 2: // '\002'
            advanceAll();
            if (locked && facing != 1)
                break;
            nextState = 3;
            nextFacing = 1;
            pendingDir = 1;
            break;

        case 3: // '\003'
            advanceAll();
            if (locked && facing != 2)
                break;
            nextState = 3;
            nextFacing = 2;
            pendingDir = 2;
            break;

        case 4: // '\004'
            advanceAll();
            if (locked && facing != 3)
                break;
            nextState = 3;
            nextFacing = 3;
            pendingDir = 3;
            break;

        case 5: // '\005'
            nextState = 1;
            velY = 0;
            velX = 0;
            // Command 5 stops the actor and restarts the current scene.
            battle.startScene(battle.scene);
            break;

        default:
            // Any other command acts as a stop. Setting frame to the end makes the next
            // advanceFrame wrap to frame 0 when the actor goes idle.
            if (state != 1) {
                nextState = 1;
                frame = frameCount();
            }
            velX = 0;
            velY = 0;
            pendingDir = -1;
            break;
        }
    }

    /*角色座标是否在以(x, y - h / 2)为圆心、radius为半径的圆内*/
    public final boolean isWithinRadius(int x, int y, int h, int radius) {
        int dx = super.posX - x;
        int dy = super.posY - (y - h / 2);

        // Squared distances avoid a square root. For example, dx 3, dy 4 and radius 5 give 25 <=
        // 25, which is inside.
        if (dx * dx + dy * dy <= radius * radius) {
            return true;
        }
        else
            return false;
    }

    final short getFrameTile(int index) {
        return GameData.frameTable[super.typeId][index][super.frame];
    }

    final short[] getRowFrames(int row) {
        // Rows are 1-based. Row 1 reads entry 0 of this sprite type's animation table.
        return GameData.animTable[super.typeId][row - 1];
    }

    final short[] getSpriteParts(int row, int col) {
      short[] parts = new short[4];
      // Each row has four entries, and the sign of row is ignored. Row -2 and row 2 both read
      // offsets 4 through 7.
      int startIndex = (Math.abs(row) - 1) << 2;
      for (int i = 0; i < parts.length; i++) {
        parts[i] = GameData.offsetTable[super.typeId][startIndex + i];
      }
      return parts;
    }

    final Image getImage(int imageIndex) {
        return GameData.images[imageIndex];
    }

    final int mapDirection(int behavior) {
        // Behaviours 0 to 2 map to 0, behaviour 3 maps to 4, and any other value gives -1.
        switch (behavior) {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
            return 0;

        case 3: // '\003'
            return 4;
        }
        return -1;
    }

  /*功能：按当前朝向把角色贴靠到目标单位旁  参数： targetX - 目标x坐标 targetY - 目标y坐标 targetWidth - 目标宽度 targetHeight - 目标高度*/
    public final void placeAt(int targetX, int targetY, int targetWidth, int targetHeight) {
        if (super.facing == 2) {//当前单位面向左侧
            // The actor sits 1 pixel clear of the target's half width plus its own half width. For
            // example, targetX 100, targetWidth 16 and hitWidth 8 give 100 + 8 + 4 + 1 = 113.
            this.posX = targetX + (targetWidth >> 1) + (super.hitWidth >> 1) + 1;
        } else if (super.facing == 3) { //当前单位面向右侧
            this.posX = targetX - (targetWidth >> 1) - (super.hitWidth >> 1) - 1;
        } else if (super.facing == 0) {//当前单位面向上方
            // The actor lands one pixel past its own hit height below targetY. For example,
            // targetY 50 and hitHeight 8 give 59.
            this.posY = targetY + super.hitHeight + 1;
        } else if (super.facing == 1) {//当前单位面向下方
            // Here targetHeight is the target's height. The facing-up case above uses the
            // actor's own height instead.
            this.posY = targetY - targetHeight - 1;
        }

        // The camera follows along the axis of the current facing.
        clampCamera(super.facing);
    }

    /*重置所有数组*/
    static void resetTables() {
        //重置物品表
        for (int i = 0; i < itemSlots.length; i++) {
            for (int j = 0; j < itemSlots[i].length; j++)
                itemSlots[i][j] = -1;
        }

        //重置单位表
        for (int k = 0; k < unitSlots.length; k++) {
            for (int l = 0; l < unitSlots[k].length; l++)
                unitSlots[k][l] = -1;
        }

        try {
            // Every row is cleared before its first entry is seeded below.
            for (int i = 0; i < slotIds.length; i++) {
                for (int j = 0; j < slotIds[i].length; j++)
                    slotIds[i][j] = -1;
            }
        } catch(Exception e) {
            System.out.println(" array er : " + e);
        }
        for (int i = 0; i < slotIds.length; i++)
        slotIds[i][0] = 11 + i * 10;

        // These are additions, so each call raises the three units' stats again and does not set
        // them to fixed values.
        battle.units[0].attack += 14;
        battle.units[0].height += 5;
        battle.units[0].width++;
        battle.units[1].attack += 19;
        battle.units[1].height += 8;
        battle.units[1].width += 2;
        battle.units[2].attack += 21;
        battle.units[2].height += 10;
        battle.units[2].width += 2;

        //初始化物品表
        itemSlots[0][0] = 0;
        // Two starting stacks of three each go into slots 0 and 1: id 0 with type 1, and id 4 with
        // type 2.
        itemSlots[0][1] = 1;
        itemSlots[0][2] = 0;
        itemSlots[0][3] = 145;
        itemSlots[0][4] = 3;
        itemSlots[1][0] = 4;
        itemSlots[1][1] = 2;
        itemSlots[1][2] = 0;
        itemSlots[1][3] = 149;
        itemSlots[1][4] = 3;
    }

  /*图块id（取绝对值）在 GameState.walkableIds 中时返回false，不在时返回true；列表为空时返回false*/
  private static boolean isBlocked(byte blockId) {
    // The sign is ignored, so -5 and 5 count as the same tile id.
    int abs = Math.abs(blockId);
    int check = 0;
    // check always equals i, so true comes back only on the last element after no match. With
    // walkableIds {1, 5} and blockId -5, index 0 misses, index 1 matches, and the result is false.
    for (int i = 0; i < GameState.walkableIds.length; i++) {
      if (abs == GameState.walkableIds[i])
        return false;
      if (check >= GameState.walkableIds.length - 1)
        return true;
      check++;
    }
    return false;
  }

  //遭遇表：每组为[场景, 区域参数x4, 进度索引]
  private static short spawnTable[] = { 2, 176, 58, 46, 60, 0, 12, 404, 232, 50, 90, 3, 24, 136, 340, 80, 50, 8 };

  //数据跨度是6
  private static int stride = 6;
  /**
   * Shared by every actor. setState sets it when walking starts and clears it on idle, and
   * handleCommand reads it.
   */
  static boolean locked;
}
