/*
 * Drives single Npc objects and the hero's encounter check directly, on a game made by Emu.game
 * with no loop. Before each test, Progress is reset and loadLevel(true) runs. Tests then plant
 * their own Npc in Battle.npcs[1][0]. One step is update() then moveStep(), and the private
 * moveState is read to follow the Npc seeing, chasing and losing the hero.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the map enemies and encounters rest on, on a game of this test's own. */
class NpcRulesTest {
    static Battle battle;

    @BeforeAll
    static void game() {
        battle = Emu.game();
    }

    @BeforeEach
    void level2() {
        Progress.reset();
        battle.loadLevel(true);
    }

    /**
     * moveState is private, so it is read by reflection on each call.
     */
    static int moveState(Npc npc) throws Exception {
        Field f = Npc.class.getDeclaredField("moveState");
        f.setAccessible(true);
        return f.getInt(npc);
    }

    /**
     * One Npc step as these tests count it: update first, then moveStep.
     */
    static void tick(Npc npc) {
        npc.update();
        npc.moveStep();
    }

    @Test
    void chaseStartsInsideTheEyeAreaAndEndsOutsideTheLargerOne() throws Exception {
        Npc npc = Battle.npcs[1][0] = new Npc();
        npc.init(new short[] {60, 28, 500, 150, 2, 0}, 0);
        Actor hero = Battle.actors[0];
        hero.posX = 600;
        hero.posY = 150;
        // The Npc starts at x 500 and the hero at 600, 100 px apart. Later positions are set
        // relative to npc.posX, because the Npc may have moved.
        tick(npc);
        assertEquals(0, moveState(npc), "100 px away: not seen");
        hero.posX = npc.posX + 40;
        tick(npc);
        assertEquals(2, moveState(npc), "40 px away: chased");
        hero.posX = npc.posX + 90;
        tick(npc);
        // At 90 px it keeps chasing, while at 100 px at the start it did not see the hero. So the
        // area that keeps a chase is larger than the one that starts it.
        assertEquals(2, moveState(npc), "still inside the larger area");
        hero.posX = npc.posX + 120;
        hero.posY = npc.posY + 120;
        tick(npc);
        assertEquals(-1, moveState(npc), "lost outside it");
    }

    @Test
    void patrolStepsThroughItsWaypointPairsAndWraps() {
        // walkPaths[1] is shared static data. It is swapped for a three-point path and restored in
        // finally, even when the assertion fails.
        short[] saved = Npc.walkPaths[1];
        Npc.walkPaths[1] = new short[] {48, 264, 112, 264, 112, 312};
        try {
            Npc npc = Battle.npcs[1][0] = new Npc();
            npc.init(new short[] {11, 23, 48, 264, 3, 1}, 0);
            List<Integer> steps = new ArrayList<>();
            steps.add(npc.pathStep);
            // Records pathStep each time it changes, until five values are seen or 3000 ticks
            // pass. The result 2, 4, 0, 2, 4 means steps of 2 through the six shorts, then back to
            // 0.
            for (int t = 0; t < 3000 && steps.size() < 5; t++) {
                tick(npc);
                if (npc.pathStep != steps.get(steps.size() - 1)) {
                    steps.add(npc.pathStep);
                }
            }
            assertEquals(java.util.Arrays.asList(2, 4, 0, 2, 4), steps);
        } finally {
            Npc.walkPaths[1] = saved;
        }
    }

    @Test
    void zonePicksItsEnemyFromTheProgressFlags() {
        Actor hero = Battle.actors[0];
        hero.posX = 200;
        hero.posY = 100;
        Progress.flags[0] = 2;
        // The hero at (200, 100) stands in the zone, and checkEncounters is called directly,
        // without a tick. Progress.flags[0] decides whether a battle starts at all.
        hero.checkEncounters();
        assertEquals(Battle.SCENE_MAP, Battle.scene, "quest 0 done: the zone is quiet");
        Progress.flags[0] = 1;
        hero.checkEncounters();
        assertEquals(Battle.SCENE_BATTLE, Battle.scene);
        assertEquals(20, Battle.encounterSprite);
        assertTrue(Battle.enemies[0].active);
        assertEquals(1, Battle.enemies[0].unitId);
    }
}
