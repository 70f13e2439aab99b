/*
 * Tests skills on a game made by Emu.game, with a fresh battle before each test against encounter
 * sprite 20 at encounter level 3. Effects are spawned into Battle.effectPool and advanced by hand.
 * Turn gauges move by tickAnimation, and a hero's skill runs by setState(11) followed by
 * advanceFrame. The tests then read hp, action, slots, status flags and mana on Battle.units and
 * Battle.enemies.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the skills rest on, on a game of this test's own. */
class SkillRulesTest {
    static Battle battle;

    @BeforeAll
    static void game() {
        battle = Emu.game();
    }

    @BeforeEach
    void fight() {
        Battle.encounterSprite = 20;
        Battle.encounterLevel = 3;
        battle.startBattle();
    }

    /** Runs the spawned effects until none is left. */
    static void runEffects() {
        // Runs a fixed 200 rounds, not a check for an empty pool. Each round advances every effect
        // that is still active.
        for (int t = 0; t < 200; t++) {
            for (Monster m : Battle.effectPool) {
                if (m.active) {
                    m.advance();
                }
            }
        }
    }

    @Test
    void healsStopAtTheHpMaximumAndReviveTheFallen() {
        Monster2 hurt = Battle.units[0];
        // lastFrame serves as the hp maximum here. The hero starts 10 below it, and the heal must
        // stop exactly at it.
        hurt.hp = hurt.lastFrame - 10;
        Monster.spawn(hurt.posX, hurt.posY, 21, 0, -1, 0, 0, -1, 21);
        runEffects();
        assertEquals(hurt.lastFrame, hurt.hp, "capped at the maximum");

        Monster2 fallen = Battle.units[1];
        fallen.hp = 0;
        // The fallen unit is built by hand: hp 0, action 8 and its entry in Battle.slots set to
        // -1. The heal must set action 0, put slot 1 back and restore full hp.
        fallen.setState((byte)8);
        Battle.slots[1] = -1;
        GameData.heroIndex = 1;
        Monster.spawn(fallen.posX, fallen.posY, 21, 0, -1, 0, 0, -1, 24);
        runEffects();
        assertEquals(0, fallen.action, "revived");
        assertEquals(1, Battle.slots[1]);
        assertEquals(fallen.lastFrame, fallen.hp);
    }

    @Test
    void statusesRunDown() {
        GameData.heroIndex = 0;
        Monster.spawn(0, 0, 26, 0, 33, 0, 0, -1, 27);
        for (int t = 0; t < 40; t++) {
            for (Monster m : Battle.effectPool) {
                if (m.active) {
                    m.advance();
                    m.render(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
                }
            }
        }
        Monster2 hero = Battle.units[0];
        assertTrue(hero.slowed, "the acting hero is strengthened");
        for (int t = 0; t < 60 && hero.slowed; t++) {
            hero.progress = 0; // a new turn's gauge
            // 60 calls bound the wait, so a status that never wears off fails the assertion
            // instead of hanging.
            hero.tickAnimation(196);
        }
        assertFalse(hero.slowed, "and it wears off while the gauge runs");

        Monster.spawn(400, 0, 24, 0, 0, 0, 0, -1, 28);
        Monster effect = Battle.effectPool[0];
        // The effect was spawned at x 400 and is moved to 200 px left of hero 0 before it runs.
        effect.posX = Battle.units[0].posX - 200;
        runEffects();
        BattleUnit enemy = Battle.enemies[0];
        assertTrue(enemy.frozen, "the enemies are frozen");
        int gauge = enemy.progress;
        enemy.tickAnimation(196);
        // One tickAnimation(196) on a frozen enemy must leave progress unchanged. The loop below
        // then allows up to 200 more calls for the freeze to end.
        assertEquals(gauge, enemy.progress, "a frozen gauge holds");
        for (int t = 0; t < 200 && enemy.frozen; t++) {
            enemy.tickAnimation(196);
        }
        assertFalse(enemy.frozen, "until the freeze has run down");
    }

    @Test
    void skillCostsAreTakenAtTheHerosOffset() {
        // Pairs of hero index and skill slot. The cost is read at skillCosts[slot + 5 * hero]:
        // hero 1 with slot 3 gives index 8, and hero 2 with slot 1 gives index 11.
        int[][] uses = {{0, 2}, {1, 3}, {2, 1}};
        for (int[] use : uses) {
            Monster2 hero = Battle.units[use[0]];
            hero.mana = 100;
            Monster2.skillIndex = use[0];
            GameData.skillSlot = use[1];
            GameData.heroIndex = use[0];
            Actor2.playerIndex = 0;
            // Each pass gives the hero 100 mana and sets the acting hero and slot in
            // Monster2.skillIndex, GameData.heroIndex and GameData.skillSlot before entering
            // action 11.
            StageController.active = true;
            hero.setState((byte)11);
            // Advances the hero and the effects together until the hero leaves action 11, at most
            // 300 frames. Mana is checked only after that.
            for (int t = 0; t < 300 && hero.action == 11; t++) {
                hero.advanceFrame();
                for (Monster m : Battle.effectPool) {
                    if (m.active) {
                        m.advance();
                    }
                }
            }
            assertEquals(100 - Battle.skillCosts[use[1] + 5 * use[0]], hero.mana, "hero " + use[0] + " skill " + use[1]);
        }
    }
}
