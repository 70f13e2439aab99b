/*
 * Checks the fight's rules directly on one game built by Emu.game(), starting a new battle before
 * each test against encounter sprite 10 at level 1. Each test writes fields of the static Battle
 * tables (units, enemies, partners), forces a state with setState, then drives it a bounded number
 * of times through advanceFrame, handleState or tick. It then asserts on hp, action, slots, gold,
 * experience, scene or Progress.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the fight rests on, on a game of this test's own. */
class BattleRulesTest {
    /**
     * Shared by all tests in the class, so the static battle tables it drives carry over from one
     * test to the next.
     */
    static Battle battle;

    @BeforeAll
    static void game() {
        battle = Emu.game();
    }

    @BeforeEach
    void fight() {
        // Set before startBattle so the new fight begins with sprite 10 at level 1.
        Battle.encounterSprite = 10;
        Battle.encounterLevel = 1;
        battle.startBattle();
    }

    /** The hp the hero loses to one hit of the given kind from an attacker with attack 40. */
    static int hit(int kind, int defense, int level) {
        // The hero's hp is set to 1000 so the damage is the drop. Enemy 0 is made the attacker
        // with attack 40 and burning off. The hero is put in state 3 and stepped until its action
        // leaves 3.
        Monster2 hero = Battle.units[0];
        hero.hp = 1000;
        hero.defense = defense;
        Battle.enemies[0].attack = 40;
        Battle.enemies[0].burning = false;
        BattleUnit.attackerIndex = 0;
        BattleUnit.attackKind = kind;
        Actor2.nearPlayer = false;
        hero.setState((byte)3);
        hero.level = level;
        // The 20-frame cap makes the helper return even if the hit never ends.
        for (int i = 0; i < 20 && hero.action == 3; i++) {
            hero.advanceFrame();
        }
        return 1000 - hero.hp;
    }

    /**
     * Accepts actual within expected ± spread. For example, within(31, 3, x) passes for 28 to 34.
     */
    static void within(int expected, int spread, int actual) {
        assertTrue(Math.abs(actual - expected) <= spread, actual + " is not " + expected + " +- " + spread);
    }

    @Test
    void damageFormulasOfAttackKinds() {
        within(31, 3, hit(2, 25, 0));          // (100 - 25) * 40 / 100 + 1
        within(125, 12, hit(9, 25, 0));        // armor ignored: 40 * 3 + 5
        within(93, 9, hit(11, 25, 0));         // three times kind 2
        // Level 5 raises armor to 30, so (100 - 30) * 40 / 100 + 1 = 29, and taking 5 off gives
        // 24.
        within(29 - 5, 2, hit(2, 25, 5));      // level adds to armor, then takes 5 off
        within(1, 0, hit(2, 100, 0));          // armor is capped at 100
    }

    /**
     * Enemy 0 at 5 hp is hit with skill 0 and attack type 2 and then ticked 60 times. Only a
     * change into action 8 counts as a death. The gold check is relative (+10 from
     * unitStats[0][11]), but the experience check is absolute (1 * 6 = 6), so it relies on
     * experience being 0 after startBattle.
     */
    @Test
    void deathAtZeroHpHappensOnce() {
        BattleUnit enemy = Battle.enemies[0];
        int gold = GameData.gold;
        enemy.hp = 5;
        Monster2.skillIndex = 0;
        Actor2.attackType = 2;
        enemy.setState((byte)3);
        int deaths = 0;
        for (int t = 0; t < 60; t++) {
            int before = enemy.action;
            enemy.handleState(0);
            if (before != 8 && enemy.action == 8) {
                deaths++;
            }
        }
        assertEquals(1, deaths);
        assertFalse(enemy.active, "the enemy leaves");
        assertEquals(-1, enemy.unitId);
        assertEquals(gold + GameData.unitStats[0][11], GameData.gold, "its gold, once");
        assertEquals(GameData.unitStats[0][1] * 6, GameData.experience, "its experience, once");
    }

    /**
     * The 100 already there must stay single. Only this kill's 1 * 6 doubles, so the total must be
     * 100 + 12 = 112.
     */
    @Test
    void aCriticalKillDoublesOnlyItsOwnExperience() {
        BattleUnit enemy = Battle.enemies[0];
        GameData.experience = 100; // an earlier kill's
        enemy.critical = true;
        enemy.hp = 0;
        enemy.setState((byte)8);
        for (int t = 0; t < 3; t++) {
            enemy.handleState(0);
        }
        assertEquals(100 + 2 * GameData.unitStats[0][1] * 6, GameData.experience);
    }

    /**
     * With partner 1 inactive, partner 0 must reach action 9 and advance one step per tick. After
     * four ticks its stepIndex is 4, not 0 or 1 from restarting.
     */
    @Test
    void aLoneAnimSet13SpecialLetsPartnerZerosSpecialRun() {
        BattleUnit lead = Battle.enemies[2];
        lead.animSet = 13;
        lead.setState((byte)11);
        Battle.partners[1].active = false;
        for (int t = 0; t < 4; t++) {
            lead.handleState(0);
            Battle.partners[0].handleState(0);
        }
        assertEquals(9, Battle.partners[0].action);
        assertEquals(4, Battle.partners[0].stepIndex, "not restarted each tick");
    }

    /**
     * A hero in attack state 2 makes the next tick mark Battle busy. A hit (state 3) then cuts the
     * attack short, and the next tick must clear both actionDone and busy.
     */
    @Test
    void aHitThatCutsAHerosAttackShortEndsItsTurn() {
        Monster2.skillIndex = 0;
        Battle.units[0].setState((byte)2);
        Battle.actionDone = true;
        battle.tick();
        assertTrue(Battle.busy, "the enemies wait while the hero attacks");
        Battle.units[0].setState((byte)3);
        battle.tick();
        assertFalse(Battle.actionDone);
        assertFalse(Battle.busy, "the fight goes on");
    }

    /**
     * Each hero in turn falls to 0 hp and dies over 30 frames, freeing its slot. nextScene stays
     * -1 until the third hero, then becomes SCENE_DEFEAT, which a tick makes the current scene.
     */
    @Test
    void theLastHeroDownLosesTheBattle() {
        for (int i = 0; i < 3; i++) {
            Monster2 hero = Battle.units[i];
            hero.hp = 0;
            hero.setState((byte)8);
            for (int t = 0; t < 30; t++) {
                hero.advanceFrame();
            }
            assertEquals(-1, Battle.slots[i], "its slot is freed once");
            assertEquals(i < 2 ? -1 : Battle.SCENE_DEFEAT, Battle.nextScene);
        }
        battle.tick();
        assertEquals(Battle.SCENE_DEFEAT, Battle.scene);
        assertTrue(Battle.stageDone);
    }

    /**
     * The 30 points split as 9 and 16 for two level rises with 5 left over, so power goes from 1
     * to 3. The hp maximum (lastFrame) goes 120 + 2 * 25 = 170, and hp is refilled to it.
     */
    @Test
    void addExperienceRisesSeveralLevelsInOneCall() {
        Monster2 hero = Battle.units[0];
        hero.init(31, 0, 0, 0, 1, 0, 120, 120, 30, 30, 0, 20, 10, 6, 10, 10, 20);
        hero.addExperience(9 + 16 + 5);
        assertEquals(3, hero.power);
        assertEquals(5, hero.experience);
        assertEquals(170, hero.lastFrame, "hp maximum +25 a level");
        assertEquals(170, hero.hp);
        assertEquals(40, hero.maxMana);
        assertEquals(22, hero.attack);
    }

    @Test
    void killGoalClampsAndPicksItsScene() throws Exception {
        // countKill is private and static, so it is fetched by reflection and invoked with a null
        // receiver.
        Method countKill = BattleUnit.class.getDeclaredMethod("countKill", int.class);
        countKill.setAccessible(true);
        Progress.reset();
        Progress.setFlag(2);
        // Quest 2 becomes a kill goal of 2 of unit 7. A unit-6 kill must leave the counter at 0.
        // From a forced 5, a unit-7 kill clamps the counter to 2, marks the quest done and sets
        // scene 244.
        Progress.rules[2] = new short[] {2, 7, 2, 0, 0, 0, 0, 0, 0, 0, -1, -1};
        Actor2.eventFired = false;
        Battle.nextScene = -1;
        countKill.invoke(null, 6);
        assertEquals(0, Progress.getCounter(), "another unit does not count");
        Progress.setCounter(5);
        countKill.invoke(null, 7);
        assertEquals(2, Progress.getCounter(), "clamped at the goal");
        assertEquals(2, Progress.flags[2]);
        assertEquals(244, Battle.nextScene);
    }
}
