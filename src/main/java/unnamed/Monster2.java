/*
 * Runs one battle monster as a per-tick action state machine. setState enters an action and resets
 * frame and velocity, and advanceFrame applies the action's effects at chosen frames: it strikes
 * the target two frames before an attack ends, takes damage when a hit animation finishes, and
 * frees its slot on death. tickState then advances the frame and switches to nextAction when the
 * animation runs out. The static skillIndex and attackPending are shared by every instance and,
 * with Battle's arrays, tie monsters to the enemy and effect pools. addExperience grows stats, and
 * the lookup methods index GameData tables by typeId and the current frame.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Monster2 extends Actor2 {
    /**
     * Shared by all monsters; selects the Battle.skills entry used for attack rolls, the
     * "skillback" sound asset and the skill branch of action 11.
     */
    static int skillIndex = 0;
    static boolean raidMode = false;
    private int damage; // Damage taken from the last hit
    /**
     * Copied from lastFrame in init only; addExperience raises lastFrame but leaves this
     * unchanged.
     */
    int maxHp;
    /**
     * Built with this monster as its owner; spawns and updates skill effects during actions 9 and
     * 11.
     */
    private StageController combat;
    /**
     * Cleared by resetAttack after the target has been sent into its reaction.
     */
    static boolean attackPending = false;

    public Monster2() {
        this.combat = new StageController(this);
    }

    public final int getMaxHp() {
        return this.maxHp;
    }

    /**
     * addExperience treats power as the level. maxHp is taken from lastFrame, the hp maximum.
     */
    final void init(int typeId, int group, int x, int y, int power, int experience, int hp,
                    int lastFrame, int mana, int maxMana, int timer,
                    int attack, int defense, int speed,
                    int frameIndex, int width, int height) {
        this.typeId = typeId;
        this.group = group;
        this.power = power;
        this.experience = experience;

        this.hp = hp;
        this.lastFrame = lastFrame;
        this.mana = mana;
        this.maxMana = maxMana;
        this.timer = timer;

        this.attack = attack;
        this.defense = defense;
        this.speed = speed;
        this.frameIndex = frameIndex;
        this.width = width;
        this.height = height;
        this.active = true;
        this.slowed = false;
        // Positions arrive relative to the stage origin; the absolute result is also kept as the
        // spawn point that actions 2, 10 and 6 return to.
        this.posX = x + GameState.originX;
        this.posY = y + GameState.originY;
        this.spawnX = this.posX;
        this.spawnY = this.posY;
        // Must follow the lastFrame assignment above, or maxHp would copy the old value.
        this.maxHp = this.lastFrame;
        this.facing = this.homeFacing = 0;
        this.action = this.nextAction = 0;
        this.rangeX = 32;
        this.rangeY = 54;
        this.frameDelay = 0;
        this.frame = 0;
        this.progress = 0;
        this.state = -1;
        this.counter = 0;
    }

    /**
     * Entering an action always rewinds the frame, stops motion and restores homeFacing before the
     * per-action setup runs.
     */
    final void setState(byte newAction) {
        this.action = newAction;
        this.facing = this.homeFacing;
        // level survives only idle (0) and hit (3); in the hit it adds to armor and trims 5 from
        // the damage, then it is cleared.
        if (this.action != 0 && this.action != 3) {
            this.level = 0;
        }
        // Attack actions draw a 1 to 100 roll, kept in hitRoll, and pass it to updateProximity
        // with the skill's size and the target's frameIndex.
        if (this.action == 2 || this.action == 10 || this.action == 11) {
            this.updateProximity(this.hitRoll = GameData.randomRange(1, 100), Battle.skills[skillIndex].width,
                    Battle.enemies[playerIndex].frameIndex, Battle.skills[skillIndex].height);
        }

        if (this.action == 9) {
            GameData.skillSound = GameData.loadAsset(1, "skillback" + skillIndex);
        }

        // Action 13 is a lead-in; when its animation ends, tickState enters attackType instead of
        // idle.
        if (this.action == 13) {
            this.nextAction = (byte) attackType;
        } else {
            this.nextAction = 0;
        }

        this.frame = 0;
        this.velX = this.velY = 0;
        switch (this.action) {
            // Shifts the monster 30 to the right and falls through to break; advanceFrame puts it
            // back at spawn when action 6 ends.
            case 6:
                this.frame = 0;
                this.posX += 30;
            case 7:
            default:
                break;
            // Dying keeps nextAction at 8, so the death action re-enters itself instead of
            // returning to idle.
            case 8:
                this.slowed = false;
                this.nextAction = 8;
        }
    }

    public final void tickState() {
        switch (this.action) {
            case 0:
                // Idle frames step only when delayLeft runs out. With frameDelay 2, delayLeft goes
                // 0, 2, 1, 0, so each frame is held for 3 ticks; with the 0 set by init, a frame
                // is advanced on every tick.
                if (this.frame < this.getDuration()) {
                    if (this.delayLeft-- <= 0) {
                        this.delayLeft = this.frameDelay;
                        ++this.frame;
                    }
                    return;
                }

                this.setState((byte) this.nextAction);
                return;
            case 9:
            case 10:
            case 11:
                if (this.frame < this.getDuration()) {
                    ++this.frame;
                    return;
                }
                // When Monster.lastType is 4, the animation rewinds so it loops while the effects
                // below finish.
                if (Monster.lastType == 4) {
                    this.frame = 0;
                }

                // Holds the last frame while any effect is in use, re-checking on every tick. Only
                // when none remain does it set active and move on.
                for (int i = 0; i < battle.effectPool.length; ++i) {
                    if (battle.effectPool[i].active) {
                        if (this.action != 9) {
                            StageController.active = false;
                        }
                        return;
                    }
                }
                // No effect remains active, so the stage controller is released and the turn flags
                // reset before falling through to setState(nextAction).
                StageController.active = true;
                this.progress = 0;
                battle.actionDone = false;
                break;
            case 13:
                if (this.frame < this.getDuration()) {
                    ++this.frame;
                    return;
                }

                // Places the monster in front of its target at the target's posX + reach + 15. For
                // example, rangeX 32 gives an offset of 47, and attackType 9 uses reach 100,
                // giving 115.
                int reach = Battle.enemies[playerIndex].rangeX;
                if (attackType == 9) {
                    reach = 100;
                }

                this.setPosition(Battle.enemies[playerIndex].posX + reach + 15, Battle.enemies[playerIndex].posY);
                break;
            case 15:
                // Action 15 never ends on its own; only an outside setState call leaves it.
                return;
            default:
                if (this.frame < this.getDuration()) {
                    ++this.frame;
                    return;
                }
        }

        this.setState((byte) this.nextAction);
    }

    /**
     * Does nothing for inactive monsters. Otherwise it applies the current action's frame-timed
     * effects and then calls tickState, so effects see the frame before it advances.
     */
    public final void advanceFrame() {
        if (!this.active) {
            return;
        }
            switch (this.action) {
                case 2:
                case 9:
                case 10:
                case 11:
                    switch (this.action) {
                        case 2:
                        case 10:
                            // Two frames before the attack ends, the target reacts: action 6 when
                            // mirrored, otherwise the hit action 3, plus a timer refill for this
                            // monster.
                            if (this.frame == this.getDuration() - 2) {
                                if (mirrored) {
                                    Battle.enemies[playerIndex].setState((byte) 6);
                                } else {
                                    Battle.enemies[playerIndex].setState((byte) 3);
                                    this.regenerate();
                                }
                            }
                            // On the last frame, the attacker returns to its spawn point and goes
                            // idle; tickState below then starts the idle animation.
                            if (this.frame == this.getDuration()) {
                                this.setPosition(this.spawnX, this.spawnY);
                                this.progress = 0;
                                this.setState((byte) 0);
                                battle.actionDone = false;
                            }
                            this.tickState();
                            return;
                        case 9:
                            nearPlayer = true;
                            this.combat.spawnSkillEffect();
                            this.tickState();
                            return;
                        case 11:
                            // Skills 0 to 2 on difficulty 2 first clear nearPlayer, then fall into
                            // the shared update like every other skill.
                            switch (skillIndex) {
                                case 0:
                                case 1:
                                case 2:
                                    if (GameData.difficulty == 2) {
                                        nearPlayer = false;
                                    }
                                default: this.combat.update();
                                    this.tickState();
                                    return;
                            }

                        default:
                            this.tickState();
                            return;
                    }
                case 3:
                    // On the hit's first frame, the first inactive entry of Battle.monsters is
                    // placed 15 above this monster; if none is free, nothing is placed.
                    if (this.frame == 0) {
                        for (int i = 0; i < Battle.monsters.length; ++i) {
                            if (!Battle.monsters[i].active) {
                                Battle.monsters[i].placeOnPath(this.posX, this.posY - 15);
                                break;
                            }
                        }
                    }

                    // Damage lands once, on the hit's last frame. Example: attack 40, defense 20,
                    // level 0, kind 2, not nearPlayer gives (100 - 20) * 40 / 100 + 1 = 33; the
                    // spread below then adds up to 3 either way. Armor is capped at 100, so the +1
                    // keeps kinds 2 and 11 at 1 or more.
                    if (this.frame == this.getDuration()) {
                        int attackPower = Battle.enemies[BattleUnit.attackerIndex].attack;
                        if (Battle.enemies[BattleUnit.attackerIndex].burning) {
                            // A burning attacker deals half its attack power.
                            attackPower >>= 1;
                        }
                        int armor = this.defense + this.level;
                        if (armor > 100) {
                            armor = 100;
                        }
                        switch (BattleUnit.attackKind) {
                            case 2:
                                this.damage = (100 - armor) * attackPower / 100 + 1;
                                if (nearPlayer) {
                                    this.damage = attackPower * 3 / 2 + 5;
                                }
                                break;
                            case 9:
                                // Kind 9 ignores armor: attack 40 gives 125.
                                this.damage = attackPower * 3 + 5;
                                break;
                            case 11:
                                this.damage = (100 - armor) * attackPower / 100 + 1;
                                if (nearPlayer) {
                                    this.damage = attackPower * 3 / 2 + 5;
                                }
                                this.damage *= 3;
                                break;
                            default:
                        }
                        // Spread the damage by up to 10 percent either way
                        this.damage += GameData.randomRange(-this.damage * 10 / 100, this.damage * 10 / 100);
                        // A monster still holding level takes 5 less, but only when the hit is at
                        // least 6, so it never drops below 1.
                        if (this.level != 0 && this.damage >= 6) {
                            this.damage -= 5;
                        }
                        this.hp -= this.damage;
                        this.level = 0;
                        // The last argument selects the style of the damage number: 1 when
                        // nearPlayer, 0 otherwise.
                        if (nearPlayer) {
                            battle.showDamage(this.posX - 4, this.posY - 45, this.damage, 1);
                        } else {
                            battle.showDamage(this.posX - 4, this.posY - 45, this.damage, 0);
                        }

                        if (this.hp < 0) {
                            this.hp = 0;
                        }

                        this.regenerate();
                    }

                    // Checked on every frame of the hit, so a monster already at 0 hp enters death
                    // on the next tick as well.
                    if (this.hp <= 0) {
                        this.setState((byte) 8);
                    }
                    break;
                case 4:
                case 5:
                case 7:
                case 12:
                case 14:
                default:
                    break;
                case 6:
                    if (this.frame == this.getDuration()) {
                        this.setPosition(this.spawnX, this.spawnY);
                    }
                    break;
                case 8:
                    // The slot check makes this run once. When the count returned by countAlive
                    // equals maxSlots - 1, the stage is marked done and scene 7 is shown.
                    if (this.frame == this.getDuration() && Battle.slots[this.group] != -1) {
                        Battle.slots[this.group] = -1;
                        if (battle.countAlive() == Battle.maxSlots - 1) {
                            battle.setScene(7);
                            Battle.stageDone = true;
                            Battle.pendingStage = 1;
                        }
                    }
                    break;
                case 15:
                    // Frame 1 spawns a monster at the selected skill's position; the action itself
                    // stays until changed from outside.
                    if (this.frame == 1) {
                        Monster.spawn(Battle.skills[GameData.selectedSkill].posX,
                                Battle.skills[GameData.selectedSkill].posY, 2, 0, 16, 0, 0, -1, 9);
                    }
            }

            this.tickState();
    }

    /**
     * Sends the current target into the same reaction as a landed attack (6 if mirrored, else 3)
     * and clears the pending flag. Unlike the attack path, it gives no timer refill.
     */
    static void resetAttack() {
        if (mirrored) {
            Battle.enemies[playerIndex].setState((byte) 6);
        } else {
            Battle.enemies[playerIndex].setState((byte) 3);
        }
        attackPending = false;
    }

    static void onIdle() {
    }

    /**
     * Raises timer by 10, capped at speedPercent: 95 with a cap of 100 goes to 105 and is clamped
     * to 100. A timer already at the cap is left as it is.
     */
    private void regenerate() {
        if (this.timer < this.speedPercent) {
            this.timer += 10;
            if (this.timer > this.speedPercent) {
                this.timer = this.speedPercent;
            }
        }
    }

    /**
     * Levels up as many times as the experience allows. Leaving power p costs (p + 2)^2, which
     * after ++power is the same (power + 1)^2 being subtracted. Example: power 3, experience 20,
     * add 10 gives 30 ≥ 25, so power becomes 4 and experience 5; the next level needs 36.
     */
    public final void addExperience(int amount) {
        this.experience += amount;
        while (this.experience >= (this.power + 2) * (this.power + 2)) {
            ++this.power;
            this.experience -= (this.power + 1) * (this.power + 1);

            // Only types 31 to 33 grow lastFrame and maxMana, and they refill hp and mana to
            // those values.
            switch (this.typeId) {
                case 31:
                    this.lastFrame += 25;
                    this.hp = this.lastFrame;
                    this.maxMana += 5;
                    this.mana = this.maxMana;
                    break;
                case 32:
                    this.lastFrame += 30;
                    this.hp = this.lastFrame;
                    this.maxMana += 4;
                    this.mana = this.maxMana;
                    break;
                case 33:
                    this.lastFrame += 20;
                    this.hp = this.lastFrame;
                    this.maxMana += 6;
                    this.mana = this.maxMana;
                    break;
                default: break;
            }

            // Every level adds 1 to attack, frameIndex and height; width grows on each level
            // divisible by 5 and speed on each level divisible by 10.
            this.attack += 1;
            this.frameIndex += 1;
            this.height += 1;

            if (this.power % 5 == 0) {
                this.width += 1;
            }

            if (this.power % 10 == 0) {
                this.speed += 1;
            }
        }
    }

    final short getAnimValue(int row) {
        // Row is 0-based here, while getAnimRow takes a 1-based row.
        return Actor2.gameData.frameTable[this.typeId][row][this.frame];
    }

    final short[] getAnimRow(int row) {
        return GameData.animRows[this.typeId][row - 1];
    }

    /**
     * The sign of index is dropped and it becomes 0-based. Four consecutive shorts are copied from
     * rects, so index -2 or 2 reads entries 4 to 7. The column argument is only reused as the loop
     * counter.
     */
    final short[] getStats(int index, int column) {
        index = Math.abs(index) - 1;
        short[] rect = new short[4];

        for (column = 0; column < rect.length; ++column) {
            rect[column] = GameData.rects[this.typeId][(index<<2) + column];
        }

        return rect;
    }

    final Image getImage(int index) {
        return GameData.images[index];
    }

    /**
     * Maps an action to its animation group; actions without their own group give -1, and action
     * 11 picks its group by difficulty (5 + difficulty).
     */
    final int frameGroupOf(int action) {
        int group;
        switch (action) {
            case 0:
            case 5:
            case 6:
            case 7:
            case 13:
            case 15:
            case 16:
                group = 0;
                break;
            case 1:
            case 4:
            case 12:
            case 14:
            default:
                group = -1;
                break;
            case 2:
            case 10:
                group = 1;
                break;
            case 3:
                group = 2;
                break;
            case 8:
                group = 3;
                break;
            case 9:
                group = 4;
                break;
            case 11:
                group = 5 + GameData.difficulty;
        }

        return group;
    }
}
