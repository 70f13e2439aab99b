/*
 * Runs a player's skill animation frame by frame, using the shared statics `Monster2.skillIndex`
 * and `GameData.skillSlot`. On frame 0 it places the hero fighter as the skill's target. On the
 * last frame it spawns the skill's effects and subtracts the mana cost. Afterwards it returns the
 * player to its spawn point, either once the animation has passed its end or once a holding
 * effect, tracked through `Monster.lastType` and `Monster.lastActive`, has finished. The static
 * `active` flag gates the placement and launch steps but not the return.
 */
package unnamed;

public final class StageController
{
    private Monster2 player;
    /**
     * Captured from `Sprite.battle` at construction, so that field must be set before a controller
     * is made.
     */
    private Battle world = Sprite.battle;
    static boolean active = true;
    
    public StageController(final Monster2 player) {
        super();
        this.player = player;
    }
    
    /**
     * Acts only on the player's last frame: it clears `delayLeft` and spawns one camera-relative
     * effect for skill 0, 1 or 2. Any other `skillIndex` spawns nothing.
     */
    final void spawnSkillEffect() {
        if (this.player.frame == this.player.frameCount() - 1) {
            this.player.delayLeft = 0;
            switch (Monster2.skillIndex) {
                case 0: {
                    // Adding `cameraX` and `cameraY` turns screen positions into world positions;
                    // 240 is the right edge of the screen.
                    Monster.spawn(240 + GameState.cameraX, GameData.slotPositions[1] + GameState.cameraY, 0, 0, -1, 0, 0, -1, 0);
                    break;
                }
                case 1: {
                    Monster.spawn(80 + GameState.cameraX, 320 + GameState.cameraY, 3, 0, -1, 0, 0, -1, 3);
                    break;
                }
                case 2: {
                    Monster.spawn(135 + GameState.cameraX, 284 + GameState.cameraY, 6, 0, -1, 0, 0, -1, 6);
                    break;
                }
            }
        }
    }
    final void update() {
        // first frame: place the target for the chosen skill
        if (this.player.frame == 0 && StageController.active) {
            // Both Actor2.playerIndex and GameData.heroIndex must be valid indices into enemies
            // and fighters.
            final BattleUnit unit = this.world.enemies[Actor2.playerIndex];
            // The hero fighter is the one that gets moved into place for the chosen skill.
            Monster2 target = this.world.fighters[GameData.heroIndex];
            switch (Monster2.skillIndex) {
                case 0: {
                    switch (GameData.skillSlot) {
                        case 0: {
                            // Skill 0 shifts the target 40 left of its own current x instead of
                            // setting x from the enemy unit as most other cases do.
                            target.posX -= 40;
                            target.posY = unit.posY;
                            // Setting `lastType` to -1 keeps the hold check at the end of `update`
                            // from waiting on an earlier effect.
                            Monster.lastType = -1;
                            break;
                        }
                        case 1: {
                            target.posX -= 40;
                            target.posY = unit.posY - 10;
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    switch (GameData.skillSlot) {
                        case 0: {
                            target.posX = unit.posX + 70;
                            target.posY = unit.posY;
                            Monster.lastType = -1;
                            break;
                        }
                        case 2: {
                            // Slots 2 and 4 place the target relative to `fighters[0]` rather than
                            // the enemy.
                            target.posX = this.world.fighters[0].posX - 50;
                            target.posY = this.world.fighters[0].posY;
                            break;
                        }
                        case 1: {
                            // Clears `raidMode` and spawns effect type 4 where the target stands,
                            // then lifts the target 84 up. Type 4 is in the hold list below, so
                            // the player waits for this effect to end.
                            Monster2.raidMode = false;
                            Monster.spawn(target.posX, target.posY, 4, 0, -1, 0, 0, -1, 4);
                            target.posY -= 84;
                            break;
                        }
                        case 3: {
                            target.posX = unit.posX + 70;
                            target.posY = unit.posY;
                            break;
                        }
                        case 4: {
                            target.posX = this.world.fighters[0].posX - 30;
                            target.posY = this.world.fighters[0].posY;
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (GameData.skillSlot) {
                        case 0: {
                            // Skill 2 places the target to the right of the enemy, past its width
                            // plus a 20- or 30-pixel gap.
                            target.posX = unit.posX + unit.width + 20;
                            target.posY = unit.posY;
                            break;
                        }
                        case 1: {
                            target.posX = unit.posX + unit.width + 30;
                            target.posY = unit.posY;
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // last frame: launch the skill effect and pay its cost
        if (this.player.frame == this.player.frameCount() - 1 && StageController.active) {
            final Monster2 target = this.world.fighters[GameData.heroIndex];
            // Set on the last frame for every skill, whatever the slot.
            Monster2.attackPending = true;
            switch (Monster2.skillIndex) {
                case 0: {
                    // Costs are stored five per skill: skill 0 uses entries 0 to 4, skill 1 uses 5
                    // to 9, and skill 2 uses 10 to 14. For example, skill 1 with slot 3 reads
                    // entry 8.
                    final int cost = Battle.skillCosts[GameData.skillSlot];
                    switch (GameData.skillSlot) {
                        case 0: {
                            Monster2.resetAttack();
                            break;
                        }
                        case 1: {
                            Monster.spawn(target.posX + 100, target.posY + 30, 1, 0, -1, 0, 0, -1, 1);
                            break;
                        }
                        case 2: {
                            Monster.spawn(this.world.enemies[0].posX + 140, target.posY - 20, 2, 0, -1, 0, 0, -1, 2);
                            break;
                        }
                        case 3: {
                            Monster.spawn(this.world.fighters[GameData.heroIndex].posX, this.world.fighters[GameData.heroIndex].posY, 26, 0, 33, 0, 0, -1, 27);
                            break;
                        }
                        case 4: {
                            Monster.spawn(target.posX - 30, target.posY, 24, 0, 40, 0, 0, -1, 28);
                            break;
                        }
                    }
                    // `skillIndex` is 0 here, so the cost comes from `fighters[0]`; skills 1 and 2
                    // charge `this.player` instead.
                    this.world.fighters[Monster2.skillIndex].mana -= cost;
                    break;
                }
                case 1: {
                    final int cost = Battle.skillCosts[GameData.skillSlot + 5];
                    switch (GameData.skillSlot) {
                        case 0: {
                            Monster2.resetAttack();
                            break;
                        }
                        case 2: {
                            Monster.spawn(this.player.posX - 50, this.player.posY, 5, 0, -1, 0, 0, -1, 5);
                            break;
                        }
                        case 3: {
                            Monster.spawn(this.player.posX - 50, this.player.posY - 25, 22, 0, -1, 0, 0, -1, 25);
                            break;
                        }
                        case 4: {
                            Monster.spawn(this.player.posX - 10, this.player.posY - 22, 23, 0, -1, 0, 0, -1, 26);
                            break;
                        }
                    }
                    this.player.mana -= cost;
                    break;
                }
                case 2: {
                    final int cost = Battle.skillCosts[GameData.skillSlot + 10];
                    switch (GameData.skillSlot) {
                        case 0: {
                            Monster2.resetAttack();
                            break;
                        }
                        case 1: {
                            Monster.spawn(target.posX - 80, target.posY, 7, 0, 24, 0, 0, -1, 7);
                            break;
                        }
                        case 2: {
                            // Three effects share one x and take their y values from
                            // `slotPositions` entries 1, 3 and 5, each raised 100 and offset by
                            // the camera.
                            Monster.spawn(GameData.slotPositions[0] + GameState.cameraX, GameData.slotPositions[1] - 100 + GameState.cameraY, 8, 0, -1, 0, 0, -1, 8);
                            Monster.spawn(GameData.slotPositions[0] + GameState.cameraX, GameData.slotPositions[3] - 100 + GameState.cameraY, 8, 0, -1, 0, 0, -1, 8);
                            Monster.spawn(GameData.slotPositions[0] + GameState.cameraX, GameData.slotPositions[5] - 100 + GameState.cameraY, 8, 0, -1, 0, 0, -1, 8);
                            break;
                        }
                        case 3: {
                            // Spawns one effect per fighter whose `action` is not 8, passing `i` +
                            // 21 as the last argument so each fighter gets a distinct value.
                            for (int i = 0; i < this.world.fighters.length; ++i) {
                                if (this.world.fighters[i].action != 8) {
                                    Monster.spawn(this.world.fighters[i].posX, this.world.fighters[i].posY + 10, 21, 0, -1, 0, 0, -1, i + 21);
                                }
                            }
                            break;
                        }
                        case 4: {
                            Monster.spawn(this.world.fighters[GameData.heroIndex].posX, this.world.fighters[GameData.heroIndex].posY + 10, 21, 0, -1, 0, 0, -1, 24);
                            break;
                        }
                    }
                    this.player.mana -= cost;
                    break;
                }
            }
        }
        // these effect types hold the player in place until the effect has ended
        if (Monster.lastType == 4 || Monster.lastType == 5 || Monster.lastType == 1 || Monster.lastType == 7 || Monster.lastType == 25 || Monster.lastType == 26) {
            // While the effect is still active the method returns early, leaving the player and
            // its frame untouched.
            if (Monster.lastActive) {
                return;
            }
            // The effect has ended, so the player snaps back to where it started.
            this.player.setPosition(this.player.spawnX, this.player.spawnY);
            // Moves frame past the last frame (frameCount() - 1), so neither the placement nor
            // the launch block fires again.
            this.player.frame = this.player.frameCount();
            Monster.lastType = -1;
        }
        else if (this.player.frame == this.player.frameCount()) {
            this.player.setPosition(this.player.spawnX, this.player.spawnY);
            Monster.lastType = -1;
        }
    }
}
