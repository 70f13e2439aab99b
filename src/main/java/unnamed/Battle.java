/*
 * Runs the game on a J2ME canvas: a loop thread calls tick about every 60 ms, which advances
 * either the map or the battle according to scene, then repaints. newGame builds the party, the
 * enemy slots and the effect pools once, and loadLevel parses a level text file into tiles, traps
 * and NPCs and places the hero. On the map, queueAction records an enemy group and setCommand(6)
 * starts the battle, either directly or once the playing map effect has finished. startBattle
 * reinitialises every unit and switches scene, and battleTick then runs enemies, hero gauges and
 * effects until no enemy is active (victory, back to the map) or nextScene turns to the defeat
 * scene. tick, paint and the key handlers are synchronized on this canvas, so key input never
 * interleaves with a step or a frame.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import legend.MyMIDlet;

/**
 * The game canvas and its loop: the map with the hero, followers, NPCs and traps, and the side-view
 * battle against the enemies met there.
 */
public final class Battle extends Canvas implements Runnable, CommandListener
{
    /**
     * Scene ids held in scene and nextScene; tick advances only the map and the battle, while the
     * defeat scene only paints and waits for any key, which starts a new game.
     */
    static final int SCENE_MAP = 0;
    static final int SCENE_BATTLE = 1;
    static final int SCENE_DEFEAT = 7;
    /**
     * The level newGame loads, read from /res/map/2.txt.
     */
    static final int FIRST_LEVEL = 2;
    /**
     * Target length of one loop step in milliseconds; run sleeps for what is left of it.
     */
    static final int TICK = 60;

    // map
    static Actor[] actors;
    /**
     * Two NPC groups: loadLevel puts records whose first value is 0 in group 0 and all others in
     * group 1.
     */
    static Npc[][] npcs;
    static Trap[] traps;
    static Monster effectMonster;
    /**
     * newGame assigns one Monster object to both effectMonster and leader.
     */
    static Monster leader;
    // battle: the party (also fighters, skills), the enemies (also partners) and the effect pools
    static Monster2[] units;
    /**
     * newGame assigns one array object to units, fighters and skills, so a write through any of
     * them is seen by all three.
     */
    static Monster2[] fighters;
    static Monster2[] skills;
    static BattleUnit[] enemies;
    /**
     * enemies and partners are one array object, set in newGame.
     */
    static BattleUnit[] partners;
    static Monster[] effectPool;
    static Monster[] monsters;
    /**
     * monsters and popups share one pool, and effects and labels have the same length, so
     * battleTick and paintBattle walk all of them with one index.
     */
    static Monster[] popups;
    static Monster[] effects;
    static Monster[] labels;

    /**
     * setMode writes mode and battleState together; mode 13 is the gold panel, which stops the map
     * until a key closes it.
     */
    static int mode;
    static int battleState;
    static int battleMode;
    /**
     * When something sets phase to 4, the next map step reloads the level at the hero's current
     * position.
     */
    static int phase;
    static int scene;
    /**
     * -1 when nothing is pending; battleTick acts only on SCENE_DEFEAT here.
     */
    static int nextScene;
    static int pendingStage;
    static boolean stageDone;
    /**
     * Set on victory and cleared by endTurn.
     */
    static boolean inTransition;
    /**
     * While true, the map only plays effectMonster; when the effect ends, command 6 starts the
     * queued battle.
     */
    static boolean frozen;
    static boolean paused;
    static boolean busy;
    static boolean effectBusy;
    /**
     * Set by command() once a hero action is issued; while it holds, no hero menu opens, and
     * battleTick clears it once the acting hero leaves actions 2, 9, 10 and 11.
     */
    static boolean actionDone;
    /**
     * Three actors, the hero first; actor i is created with offset i * actorSpacing, and
     * Actor.frameBuffer gets actorCount * actorSpacing = 12 entries.
     */
    static int actorCount = 3;
    static int actorSpacing = 4;
    static int idleTicks;
    static int unitCount = 3;
    /** A battle is lost when countAlive() falls to maxSlots - 1. */
    static int maxSlots = 1;
    static int monsterSlot = 0;
    /**
     * slots[i] stays i while hero i stands and becomes -1 when the hero starts a battle with no
     * hp; countAlive counts the entries that are not -1. unitOrder is the same array.
     */
    static byte[] slots = {0, 1, 2};
    static byte[] unitOrder = slots;
    /**
     * Pairs of x, y per slot, slot i at indexes 2 * i and 2 * i + 1; heroes take both, enemies
     * only the y. laneBounds is the same array.
     */
    static int[] anchors = GameData.slotPositions;
    static int[] laneBounds = anchors;
    /** Mana cost of each skill: five per hero, at hero * 5 + slot. */
    static int[] skillCosts = {0, 6, 8, 10, 12, 0, 5, 7, 9, 14, 0, 6, 10, 8, 12};
    /**
     * Index 1 is set to 5 by the fire key on the map and cleared at the end of every tick, so it
     * stays visible to the map for a single step.
     */
    static int[] triggerStates = new int[2];
    /**
     * Filled by queueAction: encounterLevel caps how many enemies start a battle and
     * encounterSprite picks the row of groups.
     */
    static int encounterLevel;
    static int encounterSpawn;
    static int encounterSprite;
    static boolean itemGone;
    static int lastReward;
    static int killCount;
    static int hitCount;
    static int score;
    static int lives;
    static int combo;
    static int nextSpawn;
    static int spawnBase;
    static int finalPhase;
    static boolean bossDead;
    static int pendingCount;

    /** Enemy groups by encounter id: id, then the unit ids. */
    static final short[][] groups = {
        {10, 0, 1, 0}, {11, 1, 2, 1}, {12, 2, 0, 2}, {20, 1, 1, 1}, {60, 3, 2, 3}
    };
    /** Party base stats per hero: type, hp, mana, attack, defense, speed, dodge, critical, hit. */
    static final int[][] party = {{31, 120, 30, 20, 10, 6, 10, 10, 20}, {32, 100, 40, 16, 8, 7, 12, 8, 18}, {33, 90, 50, 14, 6, 8, 14, 6, 16}};
    /**
     * One menu entry per menuItem: attack, skills one to five, then the big strike.
     */
    static final String[] commandNames = {"攻击", "技能一", "技能二", "技能三", "技能四", "技能五", "绝招"};

    /**
     * The x, y read from the level's start line, used when loadLevel places the hero at the start.
     */
    private static int[] startXY = new int[2];
    private static boolean snow;
    private static boolean lightning;
    private static int background;
    /**
     * The direction key held on the map (1 up, 2 down, 3 left, 4 right, 0 none); mapTick sends it
     * to the hero on every step.
     */
    private static int held;
    /**
     * Hero whose command menu is open, or -1; menuItem indexes commandNames; menuTarget is -1
     * while the command is chosen, then an enemy index or, for heals, a hero index.
     */
    private static int menuHero = -1;
    private static int menuItem;
    private static int menuTarget = -1;
    /**
     * The message banner shows while this is above 0; 40 ticks at the 60 ms target is about 2.4
     * seconds.
     */
    private static int messageTicks;
    private static String message = "";
    /**
     * Eight floating numbers, each x, y, value, style and ticks left; a new number lives 15 ticks
     * and rises one pixel per tick.
     */
    private static int[][] numbers = new int[8][5];
    /**
     * The loop runs only while this field holds its own thread, so setting it to null or to a new
     * thread ends an old loop.
     */
    private Thread thread;
    private final Command exit = new Command("退出", Command.EXIT, 1);

    /**
     * Sprite gets this canvas and a new GameData before newGame builds the party and loads the
     * first level.
     */
    public Battle() {
        Sprite.bindBattle(this);
        Sprite.gameData = new GameData();
        addCommand(exit);
        setCommandListener(this);
        newGame();
    }

    /** A new game: the party, the bag and the progress from scratch, then the first level. */
    void newGame() {
        units = fighters = skills = new Monster2[3];
        for (int i = 0; i < 3; i++) {
            int[] p = party[i];
            units[i] = new Monster2();
            // The arguments follow the order startBattle passes back: level 1 (power), no
            // experience, hp and max hp from the table, mana and max mana, rage (timer) 0, then
            // the last six table values.
            units[i].init(p[0], i, GameData.slotPositions[2 * i], GameData.slotPositions[2 * i + 1], 1, 0, p[1], p[1], p[2], p[2], 0, p[3], p[4], p[5], p[6], p[7], p[8]);
            units[i].playerID = p[0];
            slots[i] = (byte)i;
        }
        enemies = partners = new BattleUnit[3];
        for (int i = 0; i < 3; i++)
            enemies[i] = new BattleUnit();
        effectPool = newPool(12);
        // Four death effects, four labels and four sprites for monsters and popups, plus twelve
        // general effect sprites.
        monsters = popups = newPool(4);
        effects = newPool(4);
        labels = newPool(4);
        effectMonster = leader = new Monster();
        actors = new Actor[actorCount];
        for (int i = 0; i < actorCount; i++)
            actors[i] = new Actor(31 + i, i * actorSpacing);
        Actor.frameBuffer = new int[actorCount * actorSpacing][4];
        npcs = new Npc[2][Npc.npcCount];
        for (int g = 0; g < 2; g++)
            for (int i = 0; i < Npc.npcCount; i++)
                npcs[g][i] = new Npc();
        // Progress, dialog states, saved traps and switches go back to their empty values, so a
        // restart after defeat replays the game from scratch.
        Actor.resetTables();
        Progress.reset();
        for (int i = 0; i < Dialog.states.length; i++)
            Dialog.states[i] = -1;
        Dialog.current = -1;
        Trap.savedCount = 0;
        for (int i = 0; i < Trap.switchStates.length; i++)
            Trap.switchStates[i] = 0;
        // The gold shown on screen is gold + scrollOffset, so both restart at 0.
        GameData.gold = GameData.experience = Actor.scrollOffset = 0;
        stageDone = false;
        pendingStage = 0;
        nextScene = -1;
        GameState.level = FIRST_LEVEL;
        loadLevel(true);
    }

    private static Monster[] newPool(int n) {
        Monster[] pool = new Monster[n];
        for (int i = 0; i < n; i++)
            pool[i] = new Monster();
        return pool;
    }

    /**
     * Loads GameState.level from /res/map/level.txt; atStart puts the hero at the level's start.
     * Lines: "; comment", "walk" the walkable tile ids, "start x y", "background rrggbb", "weather
     * snow flash", "trap" a Trap record, "trigger" a Trap.configure record, and the tile rows
     * ('.' 1 floor, '#' 2 wall, '~' 3 water, ':' 4 marked floor).
     */
    void loadLevel(boolean atStart) {
        int level = GameState.getLevel();
        // read returns an empty string on any failure, which splits into one empty line: no tile
        // rows, no traps.
        String[] lines = split(read("/res/map/" + level + ".txt"));
        int rows = 0;
        int trapCount = 0;
        snow = lightning = false;
        background = 0x305030;
        // The first pass sizes the arrays with the same tests the second pass uses, so tiles and
        // traps come out exactly full.
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("trap") || lines[i].startsWith("trigger"))
                trapCount++;
            else if (lines[i].length() > 0 && "#.~:".indexOf(lines[i].charAt(0)) >= 0)
                rows++;
        }
        byte[][] tiles = new byte[rows][];
        // Stays null when the level has no trap or trigger lines; mapTick and paintMap test for
        // that.
        traps = trapCount == 0 ? null : new Trap[trapCount];
        int row = 0;
        int t = 0;
        for (int i = 0; i < lines.length; i++) {
            String s = lines[i];
            // For example "start 12 7" yields {12, 7}; values are cast to short.
            short[] v = numbersOf(s);
            if (s.startsWith("walk")) {
                GameState.walkableIds = new byte[v.length];
                for (int k = 0; k < v.length; k++)
                    GameState.walkableIds[k] = (byte)v[k];
            } else if (s.startsWith("start")) {
                startXY[0] = v[0];
                startXY[1] = v[1];
            } else if (s.startsWith("weather")) {
                // The word has to come after the start of the line, as in "weather snow flash".
                snow = s.indexOf("snow") > 0;
                lightning = s.indexOf("flash") > 0;
            } else if (s.startsWith("background")) {
                // substring(11) skips "background " and parses the rest as hex, so "background
                // 204080" gives 0x204080.
                background = Integer.parseInt(s.substring(11).trim(), 16);
            } else if (s.startsWith("trap")) {
                traps[t++] = new Trap(v);
            } else if (s.startsWith("trigger")) {
                // A trigger is built empty and configured with its record values and its own index
                // in traps.
                traps[t] = new Trap();
                traps[t].configure(v, t);
                t++;
            } else if (s.length() > 0 && "#.~:".indexOf(s.charAt(0)) >= 0) {
                tiles[row] = new byte[s.length()];
                for (int k = 0; k < s.length(); k++)
                    tiles[row][k] = (byte)(".#~:".indexOf(s.charAt(k)) + 1);
                row++;
            }
        }
        GameState.tiles = tiles;
        if (CapitalView.containsCode(level)) {
            CapitalView.loadResources();
            CapitalView.loadTrapImages();
        }
        // Snow is set up only when the level asks for it, but a running flash always stops on
        // load.
        if (snow)
            Weather.init(60);
        Weather.flashing = false;
        // NPCs from the previous level are switched off before the new records fill the groups
        // from index 0.
        for (int g = 0; g < 2; g++)
            for (int i = 0; i < npcs[g].length; i++)
                npcs[g][i].active = false;
        Npc.npcData = new short[0];
        Npc.loadNpcData();
        int[] count = new int[2];
        // Six shorts per record, with a trailing partial record ignored; for example 14 values
        // give two records. Records beyond npcCount in a group are dropped.
        for (int i = 0; i + 5 < Npc.npcData.length; i += 6) {
            short[] record = new short[6];
            System.arraycopy(Npc.npcData, i, record, 0, 6);
            int g = record[0] == 0 ? 0 : 1;
            if (count[g] < Npc.npcCount) {
                npcs[g][count[g]].init(record, count[g]);
                count[g]++;
            }
        }
        Actor hero = actors[0];
        // From the start the hero is placed at startXY; otherwise, as on the phase 4 reload, it
        // keeps its spot and only resets its state.
        if (atStart) {
            hero.resetAt(startXY[0], startXY[1], 0, Actor.scrollOffset);
        } else {
            hero.reset();
            hero.setState((byte)1);
        }
        Actor.clearFrames();
        // Every buffered frame gets the hero's position and facing, so the followers start on the
        // hero instead of trailing from old spots.
        for (int i = 0; i < Actor.frameBuffer.length; i++) {
            Actor.frameBuffer[i][0] = hero.posX;
            Actor.frameBuffer[i][1] = hero.posY;
            Actor.frameBuffer[i][2] = hero.facing;
            Actor.frameBuffer[i][3] = 1;
        }
        for (int i = 1; i < actorCount; i++)
            actors[i].facing = hero.facing;
        // The camera goes back to 0, 0 before two zero-length moves run the hero's move code once
        // at the new spot.
        GameState.cameraX = GameState.cameraY = 0;
        hero.moveBy(0, 0, 3);
        hero.moveBy(0, 0, 1);
        // phase returns to 0 here; left at 4, the map would reload the level on every step.
        setMode(levelMode());
        phase = 0;
        frozen = false;
        effectMonster.active = false;
        scene = SCENE_MAP;
    }

    /**
     * Each byte becomes one char; any exception, such as a missing resource, is logged and yields
     * an empty string.
     */
    private static String read(String name) {
        try {
            InputStream in = Battle.class.getResourceAsStream(name);
            StringBuffer sb = new StringBuffer();
            int c;
            while ((c = in.read()) != -1)
                sb.append((char)c);
            in.close();
            return sb.toString();
        } catch (Exception e) {
            System.out.println("read " + name + " error " + e);
            return "";
        }
    }

    /**
     * Every line is trimmed, so a carriage return before a line feed goes; "a\nb\n" gives "a", "b"
     * and a final empty line.
     */
    private static String[] split(String s) {
        int n = 1;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == '\n')
                n++;
        String[] out = new String[n];
        for (int i = 0, from = 0; i < n; i++) {
            int to = s.indexOf('\n', from);
            if (to < 0)
                to = s.length();
            out[i] = s.substring(from, to).trim();
            from = to + 1;
        }
        return out;
    }

    /** The whole numbers in a line, in order. */
    static short[] numbersOf(String s) {
        // Each number takes at least one character, so a buffer the length of the line always has
        // room.
        short[] v = new short[s.length()];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '-' || (c >= '0' && c <= '9')) {
                int j = i + 1;
                while (j < s.length() && s.charAt(j) >= '0' && s.charAt(j) <= '9')
                    j++;
                // A lone minus sign is skipped; "start 12 -3" gives {12, -3}.
                if (j > i + 1 || c != '-')
                    v[n++] = (short)Integer.parseInt(s.substring(i, j));
                i = j;
            }
        }
        short[] out = new short[n];
        System.arraycopy(v, 0, out, 0, n);
        return out;
    }

    // ---------------------------------------------------------------- loop

    protected void showNotify() {
        // Only one loop thread starts, however often the canvas is shown.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void hideNotify() {
        // The loop sees the field change and ends after its current step.
        thread = null;
    }

    public void run() {
        Thread me = Thread.currentThread();
        while (thread == me) {
            long t0 = System.currentTimeMillis();
            try {
                // An exception from a step is printed and the loop goes on with the next step.
                tick();
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            // For example, a step taking 45 ms sleeps 15 ms; one taking 58 ms or more sleeps the 5
            // ms minimum.
            long wait = TICK - (System.currentTimeMillis() - t0);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One step of the game. */
    synchronized void tick() {
        // The banner counts down in every scene, including defeat.
        if (messageTicks > 0)
            messageTicks--;
        if (scene == SCENE_BATTLE)
            battleTick();
        else if (scene == SCENE_MAP)
            mapTick();
        // Clears the fire flag once the map has had one step to act on it.
        triggerStates[1] = 0;
    }

    private void mapTick() {
        // An open dialog or the gold panel halts the whole map step.
        if (Dialog.current >= 0 || mode == 13)
            return;
        if (frozen) {
            effectMonster.advance();
            if (!effectMonster.active) {
                frozen = false;
                // The effect has finished, so command 6 starts the queued battle.
                setCommand(6);
            }
            return;
        }
        Actor hero = actors[0];
        // The held direction is sent on every step, so walking goes on as long as the key is down.
        if (held != 0)
            hero.handleCommand(held);
        hero.update();
        // The hero's update can start a battle; the rest of the map step is then skipped.
        if (scene != SCENE_MAP)
            return;
        for (int g = 0; g < 2; g++)
            for (int i = 0; i < npcs[g].length; i++)
                if (npcs[g][i].active) {
                    npcs[g][i].update();
                    npcs[g][i].moveStep();
                }
        if (traps != null)
            for (int i = 0; i < traps.length; i++)
                if (traps[i].alive) {
                    Trap tr = traps[i];
                    // The trap box has x at its bottom centre and y at its bottom; the hero box is
                    // posX ± hitWidth / 2 across and posY - hitHeight to posY down. For x 100 and
                    // width 20 the trap spans 90 to 110, so a hero at 85 with width 12 (79 to 91)
                    // overlaps it.
                    int tx = tr.x - tr.width / 2;
                    tr.activated = hero.posX + hero.hitWidth / 2 > tx && hero.posX - hero.hitWidth / 2 < tx + tr.width
                            && hero.posY > tr.y - tr.height && hero.posY - hero.hitHeight < tr.y;
                    tr.update();
                }
        // An effect started during this step freezes the map from the next step on.
        if (effectMonster.active)
            frozen = true;
        if (phase == 4) {
            // Reloads the same level without moving the hero, and drops the held key so the hero
            // stops.
            loadLevel(false);
            held = 0;
        }
        // While the level has lightning and no flash runs, a random draw of 0 starts one.
        if (lightning && !Weather.flashing && GameData.randomInt(0, 120) == 0)
            Weather.startFlash();
    }

    // ---------------------------------------------------------------- map commands used by the sprites

    static void prepareDraw() {
        // sprites draw straight to the screen: nothing to sort
    }

    /** True when the hero stands inside the box with bottom centre x, y. */
    static boolean enterArea(int x, int y, int w, int h, boolean flag) {
        // The box is built from its bottom centre; flag is not used.
        return actors[0].collides(new int[] {x - w / 2, y - h, w, h});
    }

    /** True when the hero stands inside the box with top left x, y. */
    boolean canMove(int x, int y, int w, int h, boolean flag) {
        // Unlike enterArea, x, y is the top left corner; flag is not used.
        return actors[0].collides(new int[] {x, y, w, h});
    }

    boolean canStep(int x, int y, int w, int h, boolean flag) {
        // Uses the bottom centre box of enterArea.
        return enterArea(x, y, w, h, flag);
    }

    /** The index in npcs[group] of the NPC on, or stepping into, the tile of the code; -1 if none. */
    static int findIndex(int code, int group) {
        // -1 never matches an NPC.
        if (code == -1)
            return -1;
        for (int i = 0; i < npcs[group].length; i++)
            if (npcs[group][i].active && (npcs[group][i].codeFor(false) == code || npcs[group][i].codeFor(true) == code))
                return i;
        return -1;
    }

    static int npcIndexAt(int code, int group) {
        return findIndex(code, group);
    }

    /** The map mode of the current level, as Trap.respawnPlayer sets it: 1 for levels 3 to 62, else 0. */
    private static int levelMode() {
        // The first level, 2, gets mode 0; level 3 gets 1.
        return GameState.getLevel() >= 3 && GameState.getLevel() < 63 ? 1 : 0;
    }

    static boolean isPaused() {
        return paused;
    }

    static void setMode(int m) {
        mode = battleState = m;
    }

    static void setPhase(int p) {
        phase = p;
    }

    /** Any other scene than the map or a battle is shown when the battle ends. */
    void setScene(int s) {
        // Only records the scene; battleTick acts on SCENE_DEFEAT.
        nextScene = s;
    }

    /** Restarts the scene: the map's level from its start. */
    void startScene(int s) {
        // Other scene ids do nothing.
        if (s == SCENE_MAP)
            loadLevel(true);
    }

    /** Action 2 queues a battle against the enemy id. */
    void queueAction(int action, int id) {
        // Any other action is ignored; up to three enemies come, and there is no spawn point.
        if (action == 2) {
            encounterSprite = id;
            encounterLevel = 3;
            encounterSpawn = -1;
        }
    }

    /** Command 6 starts the queued battle. */
    void setCommand(int command) {
        // Any other command is ignored.
        if (command == 6)
            startBattle();
    }

    /** No enemy is ahead of the hero: a new contact may start a battle. */
    void endTurn() {
        inTransition = false;
    }

    /** Sets the state of the live trap at x, y of that type and kind to 1; an opened gate (type 3) goes. */
    void spawnTrap(int x, int y, int type, int kind) {
        // Every live trap that matches is set; a type 3 trap is also removed, so it is no longer
        // updated or drawn.
        for (int i = 0; i < traps.length; i++)
            if (traps[i].alive && traps[i].x == x && traps[i].y == y && traps[i].type == type && traps[i].trapKind == kind) {
                traps[i].state = 1;
                if (type == 3)
                    traps[i].alive = false;
            }
    }

    // ---------------------------------------------------------------- battle

    void startBattle() {
        // An unknown encounter id falls back to the first group; when ids repeat, the last match
        // wins.
        short[] group = groups[0];
        for (int i = 0; i < groups.length; i++)
            if (groups[i][0] == encounterSprite)
                group = groups[i];
        // The camera position is saved before the battle.
        GameState.originX = GameState.cameraX;
        GameState.originY = GameState.cameraY;
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].active = false;
            // At most encounterLevel enemies, and no more than the group has unit ids; group 20
            // yields three enemies of unit 1, at x 50, 35 and 50.
            if (i < encounterLevel && i + 1 < group.length)
                enemies[i].init(i, group[i + 1], 50 - (i % 2) * 15, GameData.slotPositions[2 * i + 1], false);
        }
        for (int i = 0; i < units.length; i++) {
            Monster2 m = units[i];
            // Re-initialising each hero with its own current values keeps hp, mana, rage, level
            // and experience across battles but resets its position to its slot.
            m.init(m.typeId, i, GameData.slotPositions[2 * i], GameData.slotPositions[2 * i + 1], m.power, m.experience, m.hp, m.lastFrame, m.mana, m.maxMana, m.timer, m.attack, m.defense, m.speed, m.frameIndex, m.width, m.height);
            // A hero with no hp gets slot -1 and action 8, which battleTick counts as not
            // standing.
            slots[i] = (byte)(m.hp > 0 ? i : -1);
            if (m.hp <= 0)
                m.setState((byte)8);
        }
        for (int i = 0; i < effectPool.length; i++)
            effectPool[i].active = false;
        for (int i = 0; i < monsters.length; i++)
            monsters[i].active = effects[i].active = labels[i].active = false;
        // Experience gained during the battle collects here from 0, and victory hands it out.
        GameData.experience = 0;
        busy = actionDone = false;
        StageController.active = true;
        nextScene = -1;
        menuHero = -1;
        held = 0;
        // The map hero stops walking before the scene changes.
        actors[0].handleCommand(0);
        scene = SCENE_BATTLE;
    }

    /** The number of heroes still standing. */
    int countAlive() {
        int n = 0;
        for (int i = 0; i < slots.length; i++)
            if (slots[i] != -1)
                n++;
        return n;
    }

    private void battleTick() {
        // At least one hero whose action is not 8.
        boolean standing = false;
        for (int i = 0; i < units.length; i++)
            standing |= units[i].action != 8;
        int acting = units[Monster2.skillIndex].action;
        // The acting hero is Monster2.skillIndex; it has left the attack actions, so the action is
        // over and the controller runs again.
        if (actionDone && acting != 2 && acting != 9 && acting != 10 && acting != 11) {
            // a hit cut the hero's action short: its turn is over
            actionDone = false;
            StageController.active = true;
        }
        // busy starts from actionDone and adds every enemy running an attack, both before and
        // after the enemies' state step.
        busy = actionDone;
        for (int i = 0; i < enemies.length; i++)
            busy |= enemyAttacks(i);
        // Enemies act only while a hero still stands.
        if (standing)
            for (int i = 0; i < enemies.length; i++)
                if (enemies[i].active) {
                    enemies[i].handleState(i);
                    busy |= enemyAttacks(i);
                }
        for (int i = 0; i < units.length; i++) {
            // An idle hero with hp fills its gauge toward 196; the menu opens at 196.
            if (units[i].action == 0 && units[i].hp > 0)
                units[i].tickAnimation(196);
            units[i].advanceFrame();
        }
        for (int i = 0; i < effectPool.length; i++)
            if (effectPool[i].active)
                effectPool[i].advance();
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].active)
                monsters[i].stepAndStop();
            if (effects[i].active)
                effects[i].stepAndStop();
        }
        // Each live number rises one pixel per tick until its ticks run out.
        for (int i = 0; i < numbers.length; i++)
            if (numbers[i][4] > 0) {
                numbers[i][4]--;
                numbers[i][1]--;
            }
        // The first ready hero in index order gets the menu; only one at a time, and not while an
        // action runs.
        if (menuHero == -1 && !actionDone)
            for (int i = 0; i < units.length; i++)
                if (units[i].action == 0 && units[i].hp > 0 && units[i].progress >= 196) {
                    menuHero = i;
                    menuItem = 0;
                    menuTarget = -1;
                    break;
                }
        // The chosen enemy has gone, so the marker moves to the first enemy still standing.
        if (menuTarget >= 0 && !allyTarget() && !enemies[menuTarget].active)
            menuTarget = firstEnemy(0, 1);
        // Defeat is checked before victory, so a loss never counts as a win.
        if (nextScene == SCENE_DEFEAT) {
            scene = SCENE_DEFEAT;
            return;
        }
        boolean enemyLeft = false;
        for (int i = 0; i < enemies.length; i++)
            enemyLeft |= enemies[i].active;
        if (!enemyLeft)
            victory();
    }

    /** True while enemy i runs an attack (its actions 2, 9, 10 and 11): the other enemies wait. */
    private static boolean enemyAttacks(int i) {
        int a = enemies[i].action;
        return enemies[i].active && (a == 2 || a == 9 || a == 10 || a == 11);
    }

    private void victory() {
        // Each living hero gets the full sum; it is not split among them.
        int exp = GameData.experience;
        for (int i = 0; i < units.length; i++)
            if (units[i].hp > 0)
                units[i].addExperience(exp);
        GameData.experience = 0;
        message = "胜利！经验+" + exp + " 金币:" + (GameData.gold + Actor.scrollOffset);
        messageTicks = 40;
        for (int i = 0; i < effectPool.length; i++)
            effectPool[i].active = false;
        // inTransition blocks a new battle on the map until endTurn clears it.
        inTransition = true;
        scene = SCENE_MAP;
    }

    /** The next live enemy from index i in step direction d, or -1. */
    private static int firstEnemy(int i, int d) {
        for (int n = 0; n < enemies.length; n++) {
            // The double modulo keeps the index in range for d = -1; with three enemies, starting
            // at 2 and going back visits 2, 1, 0. Enemies in action 8 are skipped.
            int k = ((i + d * n) % enemies.length + enemies.length) % enemies.length;
            if (enemies[k].active && enemies[k].action != 8)
                return k;
        }
        return -1;
    }

    /** The heals of the third hero (skills 4 and 5) are aimed at a hero, all else at an enemy. */
    private static boolean allyTarget() {
        return menuHero == 2 && menuItem >= 4 && menuItem <= 5;
    }

    /**
     * The chosen hero carries out the chosen command: the attack walks to the enemy, a skill
     * (action 11) is paid from mana, the big strike (action 9) from a full rage gauge (timer).
     */
    private void command() {
        Monster2 hero = units[menuHero];
        Monster2.skillIndex = menuHero;
        // For a heal, GameData.heroIndex gets the chosen hero and the enemy index gets the first
        // standing enemy; otherwise the acting hero and the chosen enemy.
        GameData.heroIndex = allyTarget() ? menuTarget : menuHero;
        Actor2.playerIndex = allyTarget() ? firstEnemy(0, 1) : menuTarget;
        if (menuItem == 0) {
            BattleUnit target = enemies[menuTarget];
            Actor2.attackType = 2;
            // The hero moves up to the enemy, rangeX + 15 to its right, before attacking.
            hero.setPosition(target.posX + target.rangeX + 15, target.posY);
            hero.setState((byte)2);
        } else if (menuItem == 6) {
            // The rage gauge (timer) must reach speedPercent, and the strike empties it.
            if (hero.timer < hero.speedPercent) {
                message = "怒气不足";
                messageTicks = 20;
                menuTarget = -1;
                return;
            }
            hero.timer = 0;
            Actor2.attackType = 9;
            hero.setState((byte)9);
        } else {
            int slot = menuItem - 1;
            // The cost is at slot + 5 * menuHero: hero 2 choosing skill three (slot 2) reads index
            // 12, a cost of 10.
            if (hero.mana < skillCosts[slot + 5 * menuHero]) {
                message = "法力不足";
                messageTicks = 20;
                menuTarget = -1;
                return;
            }
            GameData.skillSlot = slot;
            Actor2.attackType = 11;
            hero.setState((byte)11);
        }
        // Reached only when the command went through; the menu closes for the next ready hero.
        actionDone = true;
        menuHero = -1;
        menuTarget = -1;
    }

    static void showDamage(int x, int y, int value, int style) {
        // The first finished slot takes the number; when all eight are busy the number is not
        // shown, while a label may still appear 12 pixels higher.
        for (int i = 0; i < numbers.length; i++)
            if (numbers[i][4] <= 0) {
                numbers[i][0] = x;
                numbers[i][1] = y;
                numbers[i][2] = value;
                numbers[i][3] = style;
                numbers[i][4] = 15;
                break;
            }
        for (int i = 0; i < labels.length; i++)
            if (!labels[i].active) {
                labels[i].showEffect(x, y - 12, style, 0);
                break;
            }
    }

    void showText(int x, int y, int value, int style) {
        showDamage(x, y, value, style);
    }

    /** The first free sprite of the effect pool from index slot, or null. */
    static Sprite acquireSprite(int slot) {
        // The search starts at slot, so free sprites before it are not used.
        for (int i = slot; i < effectPool.length; i++)
            if (!effectPool[i].active)
                return effectPool[i];
        return null;
    }

    /** The index of the first free death effect, or -1. */
    static int findFreeSlot() {
        for (int i = 0; i < effects.length; i++)
            if (!effects[i].active)
                return i;
        return -1;
    }

    /** The y offset of an enemy's lane against its target. */
    static int laneOffset(int animSet, int lane) {
        // Gives 0 for every set and lane.
        return 0;
    }

    // ---------------------------------------------------------------- keys

    protected synchronized void keyPressed(int key) {
        // Keys 2, 8, 4 and 6 move first; only other keys go through getGameAction, whose
        // exceptions leave action at 0.
        int action = key == KEY_NUM2 ? UP : key == KEY_NUM8 ? DOWN : key == KEY_NUM4 ? LEFT : key == KEY_NUM6 ? RIGHT : 0;
        try {
            if (action == 0)
                action = getGameAction(key);
        } catch (Exception e) {
        }
        boolean fire = action == FIRE || key == KEY_NUM5;
        // On the defeat screen any key starts a new game.
        if (scene == SCENE_DEFEAT) {
            newGame();
            return;
        }
        if (scene == SCENE_BATTLE) {
            battleKey(action, fire);
            return;
        }
        // A key only closes an open dialog and does nothing else.
        if (Dialog.current >= 0) {
            Dialog.current = -1;
            return;
        }
        if (mode == 13) {
            Trap.showGoldPanel = false;
            setMode(levelMode());
            return;
        }
        // Fire raises the trigger flag for the next map step; key 0 sends hero command 5.
        if (fire)
            triggerStates[1] = 5;
        else if (key == KEY_NUM0)
            actors[0].handleCommand(5);
        else if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
            held = action == UP ? 1 : action == DOWN ? 2 : action == LEFT ? 3 : 4;
            actors[0].handleCommand(held);
        }
    }

    protected synchronized void keyReleased(int key) {
        // Releasing any key on the map stops the walk.
        if (scene == SCENE_MAP && held != 0) {
            held = 0;
            actors[0].handleCommand(0);
        }
    }

    private void battleKey(int action, boolean fire) {
        // Keys do nothing until a hero's menu is open.
        if (menuHero < 0)
            return;
        if (menuTarget < 0) {
            // The menu wraps: up from the attack goes to the big strike.
            if (action == UP)
                menuItem = (menuItem + commandNames.length - 1) % commandNames.length;
            else if (action == DOWN)
                menuItem = (menuItem + 1) % commandNames.length;
            else if (fire)
                menuTarget = allyTarget() ? menuHero : firstEnemy(0, 1);
        } else if (action == UP || action == LEFT) {
            // Heroes wrap, (t + 2) % 3 going one back; the enemy search starts one before the
            // current target and walks backwards.
            menuTarget = allyTarget() ? (menuTarget + 2) % 3 : firstEnemy(menuTarget + enemies.length - 1, -1);
        } else if (action == DOWN || action == RIGHT) {
            menuTarget = allyTarget() ? (menuTarget + 1) % 3 : firstEnemy(menuTarget + 1, 1);
        } else if (fire && menuTarget >= 0) {
            // The second fire confirms the target and issues the command.
            command();
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exit)
            MyMIDlet.quit();
    }

    // ---------------------------------------------------------------- drawing

    protected synchronized void paint(Graphics g) {
        // Drawing assumes a 240 x 320 screen.
        g.setClip(0, 0, 240, 320);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (scene == SCENE_BATTLE)
            paintBattle(g);
        else if (scene == SCENE_DEFEAT)
            paintDefeat(g);
        else
            paintMap(g);
        // The banner is drawn last, over any scene.
        if (messageTicks > 0) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(10, 4, 220, 20);
            g.setColor(0xffff80);
            g.drawString(message, 120, 7, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void paintMap(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        boolean castle = CapitalView.containsCode(GameState.getLevel());
        // Capital levels draw their image under the tiles and skip the floor tiles (id 1) so it
        // shows through.
        if (castle && GameState.capitalImage != null)
            g.drawImage(GameState.capitalImage, -GameState.cameraX, -GameState.cameraY, Graphics.TOP | Graphics.LEFT);
        byte[][] tiles = GameState.tiles;
        int size = GameState.tileSize;
        // Only visible tiles are drawn: with size 16 and cameraY 40 the rows start at 2 and stop
        // past 320 pixels below the camera.
        for (int r = GameState.cameraY / size; r < tiles.length && r * size < GameState.cameraY + 320; r++)
            for (int c = GameState.cameraX / size; c < tiles[r].length && c * size < GameState.cameraX + 240; c++) {
                int id = tiles[r][c];
                if (castle && id == 1)
                    continue;
                // Marked floor is the background brightened: 0x305030 becomes 0x507050.
                g.setColor(id == 2 ? 0x4a3a2a : id == 3 ? 0x2050c0 : id == 4 ? (background & 0xfefefe) + 0x202020 : background);
                g.fillRect(c * size - GameState.cameraX, r * size - GameState.cameraY, size, size);
            }
        if (castle)
            CapitalView.drawFrame(g);
        if (traps != null)
            for (int i = 0; i < traps.length; i++)
                if (traps[i].alive)
                    traps[i].paint(g);
        for (int gr = 0; gr < 2; gr++)
            for (int i = 0; i < npcs[gr].length; i++)
                if (npcs[gr][i].active)
                    npcs[gr][i].paint(g);
        // Drawn from last to first, so the hero is painted over its followers.
        for (int i = actors.length - 1; i >= 0; i--)
            actors[i].paint2(g);
        if (effectMonster.active)
            effectMonster.render(g);
        if (snow)
            Weather.drawSnow(g, 0);
        Weather.drawFlash(g);
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.drawString("金币:" + (GameData.gold + Actor.scrollOffset), 236, 304, Graphics.TOP | Graphics.RIGHT);
        if (mode == 13)
            Trap.paintCoinCount(g);
        Dialog.paint(g);
    }

    private void paintBattle(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(background);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x606040);
        // A ground band from y 120 to 280 under the fighters.
        g.fillRect(0, 120, 240, 160);
        for (int i = 0; i < enemies.length; i++)
            if (enemies[i].active)
                enemies[i].drawSprite(g);
        for (int i = 0; i < units.length; i++)
            units[i].drawSprite(g);
        for (int i = 0; i < effectPool.length; i++)
            if (effectPool[i].active)
                effectPool[i].render(g);
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].active)
                monsters[i].render(g);
            if (effects[i].active)
                effects[i].render(g);
            labels[i].renderEffect(g);
        }
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < numbers.length; i++)
            if (numbers[i][4] > 0) {
                // Style 2 draws green, style 1 yellow, anything else white.
                g.setColor(numbers[i][3] == 2 ? 0x40ff40 : numbers[i][3] == 1 ? 0xffff00 : 0xffffff);
                g.drawString(String.valueOf(numbers[i][2]), GameState.toScreenX(numbers[i][0]), GameState.toScreenY(numbers[i][1]), Graphics.TOP | Graphics.LEFT);
            }
        if (menuTarget >= 0) {
            Sprite t = allyTarget() ? units[menuTarget] : enemies[menuTarget];
            g.setColor(0xffff00);
            // The marker stands 52 pixels above the target's position.
            g.drawString("▼", GameState.toScreenX(t.posX), GameState.toScreenY(t.posY) - 52, Graphics.TOP | Graphics.HCENTER);
        }
        // the party's hp, mana and gauge
        g.setColor(0x000020);
        g.fillRect(0, 280, 240, 40);
        for (int i = 0; i < units.length; i++) {
            Monster2 m = units[i];
            // One column per hero, 79 pixels apart.
            int x = 4 + i * 79;
            g.setColor(i == menuHero ? 0xffff00 : 0xffffff);
            g.drawString("Lv" + m.power + " " + m.hp + "/" + m.lastFrame, x, 281, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x80c0ff);
            g.drawString("MP " + m.mana + " 怒" + m.timer, x, 295, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x404040);
            g.fillRect(x, 312, 70, 5);
            g.setColor(0x40e040);
            // The gauge bar fills in proportion to 196: progress 98 draws 35 of 70 pixels.
            g.fillRect(x, 312, m.progress * 70 / 196, 5);
        }
        if (menuHero >= 0 && menuTarget < 0) {
            g.setColor(0x202060);
            g.fillRect(4, 4, 84, 6 + commandNames.length * 16);
            for (int i = 0; i < commandNames.length; i++) {
                // Only the five skills show a cost, read with the same index command() checks.
                boolean cost = i > 0 && i < 6;
                g.setColor(i == menuItem ? 0xffff00 : 0xffffff);
                g.drawString(commandNames[i] + (cost ? " " + skillCosts[i - 1 + 5 * menuHero] : ""), 10, 7 + i * 16, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void paintDefeat(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xff4040);
        g.drawString("全军覆没", 120, 140, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString("按任意键重新开始", 120, 170, Graphics.TOP | Graphics.HCENTER);
    }
}
