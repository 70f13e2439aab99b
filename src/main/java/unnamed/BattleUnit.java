/*
 * Drives one enemy-side battle unit from spawn to death. init loads a stats row. Each frame,
 * handleState runs the logic for the current action (target choice, attack effects, damage, death
 * rewards) and then calls update, which advances the animation step and, after the last step,
 * moves to nextState through setState. Entering action 0 calls think, which waits for a full
 * gauge, picks a random target into the shared static selected and starts state 2, 7, 9, 10 or 11.
 * Attacks end by setting the target to state 3 or 6; state 3 applies damage and moves to state 8
 * when hp runs out, and state 8 pays rewards, counts the kill and frees the unit.
 */
package unnamed;

public final class BattleUnit
extends Actor2 {
    // Unit ids per group; init() stores the index of the group that holds the unit id.
    private static int[][] frameGroups = new int[][]{
            {0, 1, 2, 6, 7, 16, 17, 18, 19, 20, 21, 34}, {3, 4, 9, 10, 12, 15, 22, 23, 24, 25, 26},
            {8, 5, 11, 13, 14, 27, 28, 29, 30, 31, 33}, {32}};
    /**
     * Index of the unit that most recently ran an attack state (2, 9, 10 or 11), taken from
     * handleState's argument.
     */
    static int attackerIndex = 0;
    /**
     * Set once animSet 39 reaches the next-to-last step of state 9. From then on, update returns
     * before an attack of animSet 39 can finish, so that unit stays in its attack.
     */
    static boolean finalStageDone = false;
    /**
     * Attack picked by think: 2 is the basic attack, 11 and 9 are specials.
     */
    static int attackKind = 0;
    /**
     * Cleared while any spawned effect is still active, so the spawn checks in handleState stop
     * firing. It is set again when the attack ends.
     */
    private static boolean effectsOn = true;

    /**
     * Copies stats row unitId into the unit and places it at the given screen offset plus the camera.
     * In mode 0, defense is forced to 40 whatever the stats row says. If unitId is in no frame group,
     * group keeps its previous value.
     */
    final void init(int lane, int unitId, int x, int y, boolean flag) {
        short[] stats = GameData.unitStats[unitId];
        this.animSet = stats[0];
        this.power = stats[1];
        this.hp = stats[2];
        this.attack = stats[3];
        this.defense = stats[4];
        this.speed = stats[5];
        this.frameIndex = stats[6];
        this.width = stats[7];
        this.height = stats[8];
        this.rangeX = stats[9];
        this.rangeY = stats[10];
        this.reward = stats[11];
        this.unitId = unitId;
        this.lane = lane;
        this.spawnX = this.posX = x + GameState.cameraX;
        this.spawnY = this.posY = y + GameState.cameraY;
        this.lastState = 0;
        this.pendingState = 0;
        if (GameState.getMode() == 0) {
            this.defense = 40;
        }
        this.critical = false;
        this.active = true;
        this.burning = false;
        this.blocked = false;
        this.frozen = false;
        this.progress = 0;
        this.action = 0;
        this.nextState = 0;
        this.frameDelay = 2;
        this.stepIndex = 0;
        // killCount is static, so this resets the shared count for every unit, not only this one.
        this.killCount = 0;
        this.counter = 0;
        // Each id appears in at most one group, so leaving the inner loop is enough. Example:
        // unitId 27 is in row 2, so group becomes 2.
        for (int k = 0; k < frameGroups.length; ++k) {
            for (int i = 0; i < frameGroups[k].length; ++i) {
                if (unitId != frameGroups[k][i]) continue;
                this.group = k;
                break;
            }
        }
    }

    /**
     * Kills only count while the current stage's flag is 1 and its table row has type 2 with this
     * unit id as the target; row entry 2 is the required count. On reaching it, the counter is
     * clamped and the stage marked done. On the first such time (eventFired), stages 2, 5 and 10
     * pick the next scene, and stage 14 changes its flag to 2.
     */
    private static void countKill(int unitId) {
        if (Progress.stageFlags[Progress.getStage()] == 1
        && Progress.stageTable[Progress.getStage()][0] == 2
        && unitId == Progress.stageTable[Progress.getStage()][1]) {
            Progress.setCounter(1 + Progress.getCounter());
            if (Progress.getCounter() >= Progress.stageTable[Progress.getStage()][2]) {
                Progress.setCounter(Progress.stageTable[Progress.getStage()][2]);
                Progress.markDone(true);
                if (!eventFired) {
                    eventFired = true;
                    switch (Progress.getStage()) {
                        case 2: {
                            Battle.nextScene = 244;
                            return;
                        }
                        case 5: {
                            Battle.nextScene = 247;
                            return;
                        }
                        case 10: {
                            Battle.nextScene = 249;
                            return;
                        }
                        case 14: {
                            Progress.stageFlags[14] = 2;
                        }
                    }
                }
            }
        }
    }

    // Once the gauge is full, picks a random living unit as target and chooses an attack.
    private void think() {
        // Does nothing for animSets 0 to 4, while another attack holds Battle.busy, or until the
        // gauge is full. The gauge is not emptied here, so once full it lets think act on each
        // later call.
        if (this.animSet > 4 && !Battle.busy && this.tickAnimation(196)) {
            candidates.removeAllElements();
            // Units in action 8 are dying and are left out as targets.
            for (int i = 0; i < Battle.units.length; ++i) {
                if (Battle.units[i].action == 8) continue;
                candidates.addElement(new Integer(i));
            }
            selected = (Integer)candidates.elementAt(GameData.randomInt(0, candidates.size()));
            // An inactive pick ends this call without attacking. The gauge stays full, so the next
            // call retries with a new random pick.
            if (!Battle.units[selected].active) {
                return;
            }
            int dx = Battle.units[selected].posX - this.posX;
            int dy = Battle.units[selected].posY - this.posY + Battle.laneOffset(this.animSet, this.lane);
            GameData.aimAt(dx, dy);
            // Units with a nonzero actionKind that are not blocked roll rollDice(0, 4). A 3 gives
            // special 11. A 4 gives 11 for kind 1 and 9 for kind 2. Anything else gives the basic
            // attack 2.
            if (this.actionKind() != 0 && !this.blocked) {
                switch (GameData.rollDice(0, 4)) {
                    case 3: {
                        attackKind = 11;
                        break;
                    }
                    case 4: {
                        attackKind = this.actionKind() == 1 ? 11 : 9;
                        break;
                    }
                    default: {
                        attackKind = 2;
                    }
                }
            } else {
                attackKind = 2;
            }
            if (attackKind == 2) {
                // These animSets attack from where they are in state 10. 21 first jumps to 90 left
                // of the target, 30 matches the target's row, and 20 and 39 stay put. All others
                // walk to getFrontX and use state 2.
                if (this.animSet == 21 || this.animSet == 20 || this.animSet == 30 || this.animSet == 39) {
                    if (this.animSet == 21) {
                        this.setPosition(Battle.units[selected].posX - 90, Battle.units[selected].posY);
                    }
                    if (this.animSet == 30) {
                        this.setPosition(this.posX, Battle.units[selected].posY);
                    }
                    this.setState((byte)10);
                    return;
                }
                this.posX = this.getFrontX();
                this.posY = Battle.units[selected].posY;
                this.setState((byte)2);
                return;
            }
            if (attackKind == 11) {
                // Some animSets reposition before special 11. animSets 24 and 30 use state 7,
                // which chains into 11 through nextState. The default moves in front of the
                // target.
                switch (this.animSet) {
                    case 13: {
                        this.setState((byte)11);
                        return;
                    }
                    case 39: 
                    case 27: {
                        this.setState((byte)11);
                        return;
                    }
                    case 33: 
                    case 32: {
                        this.posX = this.getFrontX() - 30;
                        this.posY = Battle.units[selected].posY;
                        this.setState((byte)11);
                        return;
                    }
                    case 30: 
                    case 24: {
                        this.setPosition(this.posX, Battle.units[selected].posY);
                        this.setState((byte)7);
                        return;
                    }
                }
                this.posX = this.getFrontX();
                this.posY = Battle.units[selected].posY;
                this.setState((byte)11);
                return;
            }
            if (attackKind == 9) {
                // For special 9, animSet 39 steps 80 to the right and animSet 13 moves to row
                // anchor 3 minus 10, in world coordinates.
                if (this.animSet == 39) {
                    this.setPosition(this.posX + 80, this.posY);
                }
                if (this.animSet == 13) {
                    this.setPosition(this.posX, Battle.anchors[3] - 10 + GameState.cameraY);
                }
                this.setState((byte)9);
            }
        }
    }

    /**
     * Unit ids 21 and 23 have kind 1, and ids 20, 22 and 24 to 27 have kind 2; only these can roll
     * special attacks in think. All other ids give 0.
     */
    private int actionKind() {
        switch (this.unitId) {
            case 23: 
            case 21: {
                return 1;
            }
            case 27: 
            case 26: 
            case 25: 
            case 24: 
            case 22: 
            case 20: {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Resets the step and movement counters for every state. lastState takes pendingState, not the
     * old action. nextState is 11 only after state 7, so state 7 chains into the special attack;
     * every other state falls back to 0, and entering 0 calls think at once.
     */
    final void setState(byte newState) {
        this.action = newState;
        this.lastState = this.pendingState;
        this.nextState = (byte)(this.action == 7 ? 11 : 0);
        this.stepIndex = 0;
        this.moveTimer = 0;
        this.moveStep = 0;
        switch (this.action) {
            case 0: {
                this.think();
                return;
            }
            case 2: {
                return;
            }
            // State 6 knocks the unit 40 to the left; handleState case 6 returns it to spawn at
            // the final call.
            case 6: {
                this.stepIndex = 0;
                this.posX -= 40;
            }
        }
    }

    @Override
    public final void update() {
        switch (this.action) {
            case 0: {
                // The idle animation advances only when frameTimer runs out. With frameDelay 2
                // from init, that is every third call: the timer resets to 2, then counts 1 and 0,
                // then steps again.
                if (this.stepIndex < this.getFrameCount()) {
                    if (this.frameTimer-- <= 0) {
                        this.frameTimer = this.frameDelay;
                        ++this.stepIndex;
                    }
                    return;
                }
                this.setState(this.nextState);
                return;
            }
            case 9: 
            case 10: 
            case 11: {
                if (this.stepIndex < this.getFrameCount()) {
                    ++this.stepIndex;
                    return;
                }
                // Once finalStageDone is set, animSet 39 never leaves its attack here.
                if (this.animSet == 39 && finalStageDone) {
                    return;
                }
                // The attack does not end while any spawned effect is still active. Effects are
                // switched off, most animSets loop their animation, and 20, 39 and 27 hold their
                // last frame.
                for (int i = 0; i < Battle.effectPool.length; ++i) {
                    if (!Battle.effectPool[i].active) continue;
                    effectsOn = false;
                    if (this.animSet != 20 && this.animSet != 39 && this.animSet != 27) {
                        this.stepIndex = 0;
                        return;
                    }
                    return;
                }
                // Only after every effect is gone does the unit go home, empty its gauge, release
                // Battle.busy and re-enable effects.
                this.setPosition(this.spawnX, this.spawnY);
                this.progress = 0;
                Battle.busy = false;
                this.setState(this.nextState);
                effectsOn = true;
                return;
            }
            // State 7 ends into nextState, which setState made 11.
            case 7: {
                if (this.stepIndex < this.getFrameCount()) {
                    ++this.stepIndex;
                    return;
                }
                this.setState(this.nextState);
                return;
            }
        }
        // Other states step once per call and then end into nextState, which is 0 for them.
        if (this.stepIndex < this.getFrameCount()) {
            ++this.stepIndex;
            return;
        }
        this.setState(this.nextState);
    }

    /**
     * This override returns 1 only for animSets 32 and 33, whatever the state.
     */
    final int isActing() {
        if (this.animSet != 32 && this.animSet != 33) {
            return 0;
        }
        return 1;
    }

    /**
     * unitIndex is this unit's index in Battle.units, kept as attackerIndex when it attacks. The
     * per-action work runs before update advances the step. A check against getFrameCount() - 1
     * therefore fires on the next-to-last step, and a check against getFrameCount() fires on the
     * final call before update switches state.
     */
    final void handleState(int unitIndex) {
        int value = 0;
        switch (this.action) {
            case 0: {
                this.think();
                break;
            }
            case 9: {
                // State 9 sets nearPlayer without rolling.
                nearPlayer = true;
                attackerIndex = unitIndex;
                switch (this.animSet) {
                    case 39: {
                        // Each spawn is tied to frameCount - 1 and to effectsOn, so it fires once
                        // per pass and stops while effects remain.
                        if (this.stepIndex != this.getFrameCount() - 1 || finalStageDone) break;
                        finalStageDone = true;
                        break;
                    }
                    case 30: {
                        if (this.stepIndex != this.getFrameCount() - 1 || !effectsOn) break;
                        Monster.spawn(this.posX + 40, this.posY - 20, 10, 0, -1, 0, 0, -1, 10);
                        break;
                    }
                    case 33: {
                        if (this.stepIndex != this.getFrameCount() - 1 || !effectsOn) break;
                        Monster.spawn(Battle.anchors[0], Battle.anchors[1] - 100, 8, 0, -1, 0, 0, -1, 88);
                        Monster.spawn(Battle.anchors[2], Battle.anchors[3] - 100, 8, 0, -1, 0, 0, -1, 88);
                        Monster.spawn(Battle.anchors[4], Battle.anchors[5] - 100, 8, 0, -1, 0, 0, -1, 88);
                        break;
                    }
                    case 32: {
                        if (this.stepIndex != this.getFrameCount() - 1 || !effectsOn) break;
                        Monster.spawn(GameState.cameraX + 180, GameState.cameraY + 320, 3, 0, -1, 0, 0, -1, 66);
                        break;
                    }
                    case 24: {
                        if (this.stepIndex != this.getFrameCount()) break;
                        // At the final call, animSet 24 puts every non-dying unit from index 0 to
                        // unitCount - 2 into state 3.
                        for (int i = 0; i < Battle.unitCount - 1; ++i) {
                            if (Battle.units[i].action == 8) continue;
                            Battle.units[i].setState((byte)3);
                        }
                        break;
                    }
                    case 13: {
                        if (this.stepIndex != this.getFrameCount() - 1 || !effectsOn) break;
                        Monster.spawn(this.posX + 5, this.posY - 10, 13, 0, -1, 0, 0, -1, 13);
                        break;
                    }
                }
                break;
            }
            case 10: {
                attackerIndex = unitIndex;
                // Rolls 1 to 100 on every call. width serves as the range for nearPlayer, and this
                // unit's height with the target's frameIndex decides mirrored.
                BattleUnit.roll = GameData.rollDice(1, 100);
                this.updateProximity(roll, this.width, Battle.units[selected].frameIndex, this.height);
                switch (this.animSet) {
                    case 39: {
                        if (this.stepIndex != this.getFrameCount() - 1 || !effectsOn) break;
                        Monster.spawn(this.posX, this.posY - 52, 11, 0, -1, 0, 0, -1, 11);
                        break;
                    }
                    case 21: {
                        if (this.stepIndex != this.getFrameCount() - 1 || !effectsOn) break;
                        Monster.spawn(this.posX + 40, this.posY - 23, 14, 0, -1, 0, 0, -1, 14);
                        break;
                    }
                    case 30: {
                        if (this.stepIndex != this.getFrameCount() - 1 || !effectsOn) break;
                        Monster.spawn(this.posX + 35, this.posY - 20, 9, 0, -1, 0, 0, -1, 9);
                        break;
                    }
                    case 20: {
                        if (this.stepIndex != this.getFrameCount() - 1 || !effectsOn) break;
                        Monster.spawn(this.posX + 28, this.posY - 60, 15, 0, -1, 0, 0, -1, 15);
                    }
                }
                break;
            }
            case 11: {
                attackerIndex = unitIndex;
                BattleUnit.roll = GameData.rollDice(1, 100);
                this.updateProximity(roll, this.width, Battle.units[selected].frameIndex, this.height);
                // In state 11, animSet 39 clears nearPlayer and aims its effect at unit 1, not at
                // the selected target.
                if (this.animSet == 39) {
                    nearPlayer = false;
                    if (this.stepIndex == this.getFrameCount() - 1 && effectsOn) {
                        Monster.spawn(Battle.units[1].posX - 20, Battle.units[1].posY + 10, 12, 0, -1, 0, 0, -1, 12);
                    }
                } else if (this.animSet == 27) {
                    if (this.stepIndex == this.getFrameCount() - 1 && effectsOn) {
                        Monster.spawn(Battle.units[selected].posX, Battle.units[selected].posY + 30, 18, 0, -1, 0, 0, -1, 18);
                    }
                } else if (this.animSet == 13) {
                    if (Battle.partners[1].active) {
                        // When partner 1 is active, step 7 sends it in front of the target to make
                        // a basic attack; otherwise partner 0 starts state 9 unless it runs already.
                        if (this.stepIndex == 7 && Battle.partners[1].active) {
                            Battle.partners[1].posX = this.getFrontX();
                            Battle.partners[1].posY = Battle.units[selected].posY + Battle.laneOffset(this.animSet, this.lane);
                            Battle.partners[1].setState((byte)2);
                        }
                    } else if (Battle.partners[0].action != 9) {
                        Battle.partners[0].setState((byte)9);
                    }
                } else {
                    // For other special attacks, the final call ends the attack like the basic
                    // one: the target is switched by the roll, and the attacker goes back to spawn
                    // with an empty gauge.
                    if (this.stepIndex == this.getFrameCount()) {
                        if (mirrored) {
                            Battle.units[selected].setState((byte)6);
                        } else {
                            Battle.units[selected].setState((byte)3);
                        }
                    }
                    if (this.stepIndex == this.getFrameCount()) {
                        this.setPosition(this.spawnX, this.spawnY);
                        this.progress = 0;
                    }
                }
                break;
            }
            case 2: {
                attackerIndex = unitIndex;
                BattleUnit.roll = GameData.rollDice(1, 100);
                this.updateProximity(roll, this.width, Battle.units[selected].frameIndex, this.height);
                // The final call's roll decides the outcome: mirrored sends the target to state 6,
                // which pushes it back, and otherwise to state 3, where damage is taken.
                if (this.stepIndex == this.getFrameCount()) {
                    if (mirrored) {
                        Battle.units[selected].setState((byte)6);
                    } else {
                        Battle.units[selected].setState((byte)3);
                    }
                }
                if (this.stepIndex != this.getFrameCount()) break;
                this.setPosition(this.spawnX, this.spawnY);
                this.progress = 0;
                break;
            }
            case 3: {
                // The first call of state 3 takes the first free popup, placed 15 above the unit;
                // if none is free, no popup is shown.
                if (this.stepIndex == 0) {
                    for (int i = 0; i < Battle.popups.length; ++i) {
                        if (!Battle.popups[i].active) {
                            Battle.popups[i].placeOnPath(this.posX, this.posY - 15);
                            break;
                        }
                    }
                }
                if (this.stepIndex == this.getFrameCount()) {
                    // Damage uses attacker Battle.units[Monster2.skillIndex] against this unit's
                    // defense. Example for type 11, difficulty 0, no nearPlayer, attack 50,
                    // defense 40: 60 * 50 / 100 + 1 = 31, doubled to 62.
                    if (attackType == 11) {
                        switch (GameData.difficulty) {
                            case 0: {
                                if (nearPlayer) {
                                    value = Battle.units[Monster2.skillIndex].attack * 3 / 2;
                                } else {
                                    value = (100 - this.defense) * Battle.units[Monster2.skillIndex].attack / 100 + 1;
                                }
                                value <<= 1;
                                break;
                            }
                            case 1: {
                                if (nearPlayer) {
                                    value = Battle.units[Monster2.skillIndex].attack * 3 / 2;
                                } else {
                                    value = (100 - this.defense) * Battle.units[Monster2.skillIndex].attack / 100 + 1;
                                }
                                value *= 3;
                                break;
                            }
                            case 2: {
                                // Difficulty 2 ignores nearPlayer and multiplies by 5/2.
                                value = (100 - this.defense) * Battle.units[Monster2.skillIndex].attack / 100 + 1;
                                value = value * 5 / 2;
                                break;
                            }
                        }
                    } else if (attackType == 9) {
                        if (Monster2.skillIndex == 0) {
                            value = Battle.units[Monster2.skillIndex].attack * 6;
                        } else {
                            value = Battle.units[Monster2.skillIndex].attack * 5;
                        }
                    } else if (attackType == 2 || attackType == 10) {
                        // With nearPlayer, defense is ignored: attack * 3 / 2 + 5, which is 80 for
                        // attack 50.
                        if (nearPlayer) {
                            value = Battle.units[Monster2.skillIndex].attack * 3 / 2 + 5;
                        } else {
                            value = (100 - this.defense) * Battle.units[Monster2.skillIndex].attack / 100 + 1;
                        }
                    }
                    // Adds up to ±10% using integer division; 62 gives rollDice(-6, 6). An
                    // attackType other than 2, 9, 10 or 11 leaves value at 0.
                    value += GameData.rollDice(-value * 10 / 100, value * 10 / 100);
                    // The value is then doubled if the attacker is slowed, doubled again in
                    // Battle.mode 0, and halved in mode 2.
                    if (Battle.units[Monster2.skillIndex].slowed) {
                        value <<= 1;
                    }
                    switch (Battle.mode) {
                        case 0: {
                            value <<= 1;
                            break;
                        }
                        case 2: {
                            value >>= 1;
                        }
                    }
                    this.hp -= value;
                    if (nearPlayer) {
                        // The last argument marks damage dealt with nearPlayer as 1 and other
                        // damage as 0.
                        Battle.showDamage(this.posX - 4, this.posY - 45, value, 1);
                    } else {
                        Battle.showDamage(this.posX - 4, this.posY - 45, value, 0);
                    }
                }
                // Death is only checked at the final call, so hp can sit at or below 0 until then.
                // With sound on, this unit's own sound is passed; otherwise playerIndex is passed.
                if (this.stepIndex != this.getFrameCount() || this.hp > 0) break;
                if (GameData.soundOn) {
                    GameData.playSound(this.sound);
                } else {
                    GameData.playSound(playerIndex);
                }
                this.setState((byte)8);
                break;
            }
            case 6: {
                if (this.stepIndex != this.getFrameCount()) break;
                this.setPosition(this.spawnX, this.spawnY);
                break;
            }
            case 8: {
                // Rewards are paid once, at step 1: power * 6 experience, twice that for a
                // critical unit and none for unit 33; gold by reward; and an effect 10 above the
                // unit if findFreeSlot does not return -1.
                if (this.stepIndex == 1) {
                    if (this.unitId != 33) {
                        gameData.experience += this.power * 6;
                        if (this.critical) {
                            gameData.experience += this.power * 6;
                        }
                    }
                    gameData.gold += this.reward;
                    int slot = Battle.findFreeSlot();
                    if (slot != -1) {
                        Battle.effects[slot].place(this.posX, this.posY - 10, 16);
                    }
                }
                if (this.stepIndex != this.getFrameCount()) break;
                // At the final call, the kill is added to the shared killCount and to the stage
                // goal, and then the unit is freed.
                ++this.killCount;
                // countKill must see the unit id before it is cleared to -1 below.
                BattleUnit.countKill(this.unitId);
                this.active = false;
                this.unitId = -1;
            }
        }
        this.update();
    }

    /**
     * Maps states to frame groups. State 11 uses group 5 for animSets 32 and 33 and group 3
     * otherwise; unlisted states give -1.
     */
    final int frameGroupOf(int state) {
        switch (state) {
            case 16: 
            case 7: 
            case 6: 
            case 0: {
                return 0;
            }
            case 10: 
            case 2: {
                return 1;
            }
            case 8: 
            case 3: {
                return 2;
            }
            case 11: {
                if (this.animSet == 32 || this.animSet == 33) {
                    return 5;
                }
                return 3;
            }
            case 9: {
                return 4;
            }
            case 14: {
                return 0;
            }
        }
        return -1;
    }
}
