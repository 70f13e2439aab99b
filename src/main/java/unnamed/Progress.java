package unnamed;

/**
 * Quest progress. flags (also stageFlags): 0 not started, 1 running, 2 done. rules (also
 * stageTable) has a row per quest: [0] goal type (2 = kill), [1] unit id, [2] count, [10] the
 * enemy id met once the quest before is done, [11] the enemy id of its encounter zone.
 */
public final class Progress
{
    static int[] flags = new int[20];
    static int[] stageFlags = flags;
    static short[][] rules = new short[20][];
    static short[][] stageTable = rules;
    private static int phase;
    private static int counter;

    static {
        for (int i = 0; i < rules.length; i++)
            rules[i] = new short[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1};
        // quest 0: beat three slimes (unit 1); the zone on level 2 sends them
        rules[0] = new short[] {2, 1, 3, 0, 0, 0, 0, 0, 0, 0, -1, 20};
        reset();
    }

    /** A new game: quest 0 running, the others not started. */
    static void reset() {
        for (int i = 0; i < flags.length; i++)
            flags[i] = 0;
        flags[0] = 1;
        phase = 0;
        counter = 0;
    }

    static int getPhase() {
        return phase;
    }

    static int getStage() {
        return phase;
    }

    static int getCounter() {
        return counter;
    }

    static void setCounter(int c) {
        counter = c;
    }

    static void markDone(boolean done) {
        if (done)
            flags[phase] = 2;
    }

    /** Starts quest n; -1 starts the one after the current. */
    static void setFlag(int n) {
        phase = n < 0 ? phase + 1 : n;
        flags[phase] = 1;
        counter = 0;
    }
}
