/*
 * Trap holds one interactive level object: it is built from a short record by the constructor or
 * by configure, advanced each tick by update, and drawn by paint. Both update and paint branch on
 * trapType and then on trapKind. A trap reacts to its activated flag by changing its own state,
 * marking sibling traps in battle.traps as blocked, spawning effects, moving actor 0, or running
 * dialog and respawn actions. The static arrays switchStates and savedStates keep trap states for
 * each level across reloads. recordSwitch writes them, and the constructor reads them back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances live in battle.traps, and several update branches scan that whole array and change
 * other traps' state or blocked flag, so one trap's behaviour depends on the state of its
 * siblings.
 */
public final class Trap extends Sprite {
    /**
     * Set by the constructor for trapType 2 kind 4 when d[5] is not -1; it lets that kind reach
     * state 1 without the progress flag.
     */
    boolean triggered;
    /**
     * Set only by configure and passed to GameState.setRespawn when this zone respawns the player.
     */
    private byte triggerId;
    /**
     * Pixels moved per tick along the path in advancePath; it drops to 0 at each waypoint (except
     * type 6) and returns to 2 when the wait ends.
     */
    byte moveSpeed;
    /**
     * For trapType 2 kind 6: values below 150 index trapData as an item, and larger values are
     * passed to Actor.scrollBy; it becomes -1 when the item cannot be taken.
     */
    private short itemId;
    byte trapType;
    byte trapKind;
    /**
     * Ticks left to pause at a waypoint; advancePath sets it to 35 on arrival for every type
     * except 6.
     */
    int waitTicks;
    /**
     * Spike kinds use it as the slide distance, from 0 to 33 pixels; trapType 0 kind 2 reuses it
     * in paint as a fade counter.
     */
    private short offset;
    /**
     * Row of pathTable this trap follows, taken from a non-negative d[6].
     */
    private int curveIndex;
    /**
     * Index of the current waypoint's x within the pathTable row; it steps by 2 per reached point.
     */
    private int pathIndex;
    /**
     * One-based slot in switchStates; a d[6] of -12 gives abs 12 minus 10, so linkIndex is 2 and
     * the state is read from switchStates[1].
     */
    private int linkIndex;
    /**
     * From configure d[8]; a negative code selects a one-shot action in update and the
     * Dialog.states entry at abs(code) - 1.
     */
    private int triggerCode;
    /**
     * homeX and homeY are where respawnPlayer puts actor 0.
     */
    private int homeX;
    private int homeY;
    /**
     * Movement heading: 0 decreases y, 1 increases y, 2 decreases x, 3 increases x, and -1 means
     * at rest; drawSpikes also adds it to state to pick a frame row.
     */
    int direction;
    /**
     * Rows 2 and 3 are read as width and height indexed by type for every trapType except 4.
     */
    static byte[][] defaultTable = {
	    {8,13,18,23,28,33,38,43,48,53,58},
        {7,12,17,22,27,32,37,42,47,52,57},
        {20, 16, 10, 32, 16, 17, 14, 7, 48, 9, 16, 16, 64, 24, 16, 32, -1, 19, 50, 30},
        {12, 16, 10, 26, 16, 16, 13, 9, 16, 51, 60, 60, 16, 14, 24, 32, -1, 17, 16, 10},
        {-1, -1, -1, 10, -1, -1, 10, 10, 10, 10, 10, 10, 10, -1, -1, -1, -1, -1},
    };
    /**
     * Each row is a sequence of x,y waypoint pairs; this single row holds two points at the same
     * y, so a trap on it shuttles between x 390 and x 550.
     */
    static short[][] pathTable = {{390, 296, 550, 296}};
    /**
     * Raised by the kind 6 reward; paintCoinCount draws nothing while it is false.
     */
    static boolean showGoldPanel;
    boolean active;
    private boolean blocked;
    boolean activated;
    private boolean fired;
    private boolean destroyed;
	/**
	 * Copy of itemId shown by paintCoinCount.
	 */
	private static int coins;
    /**
     * Rows of level, x, y, direction and pathIndex that override the starting pose of a type 1
     * trap on that level; level 2 starts at the first pathTable point.
     */
    static int[][] spawnTable = {{2, 390, 296, -1, 0}};
    /**
     * Each row holds a level number followed by five category states written by recordSwitch; only
     * the first savedCount rows are valid.
     */
    static short[][] savedStates = new short[26][6];
    static int savedCount = 0;
    /**
     * Indexed by linkIndex - 1 and filled from type 17 traps in recordSwitch, so linked traps
     * built later start in the recorded state.
     */
    static short[] switchStates = new short[104];

	/**
	 * Placeholder trap: alive stays false, so the object is inert until configure fills it.
	 */
	public Trap()
    {
        alive = false;
    }

    /**
     * Record layout: d[0] trapType, d[1] type, d[2] trapKind, d[3] and d[4] position, d[5] a
     * parameter that depends on the kind, and d[6] a path row or link code; at least seven entries
     * are needed.
     */
    public Trap(short[] d)
    {
        trapType = (byte)d[0];
        type = d[1];
        trapKind = (byte)d[2];
        x = d[3];
        y = d[4];
        direction = 0;
        pathIndex = 0;
        // Counts saved rows that belong to other levels; when every row misses, state falls back
        // to 0.
        int misses = 0;
        // The condition includes type == 1, so only type 1 traps take a spawnTable pose, and the
        // first row matching the current level wins.
        for(int i = 0; i < spawnTable.length; i++)
            if(GameState.getLevel() == spawnTable[i][0] && type == 1)
            {
                x = spawnTable[i][1];
                y = spawnTable[i][2];
                direction = spawnTable[i][3];
                pathIndex = spawnTable[i][4];
                break;
            }

        // trapType 4 takes its size from CapitalView.spawnPoints; every other trapType uses
        // defaultTable, so type 0 becomes 20 wide and 12 high.
        if(trapType == 4)
        {
            width = CapitalView.spawnPoints[type][0];
            height = CapitalView.spawnPoints[type][1];
        } else
        {
            width = defaultTable[2][type];
            height = defaultTable[3][type];
        }
        // A d[6] of exactly -1 leaves both curveIndex and linkIndex at 0.
        if(d[6] >= 0)
            curveIndex = d[6];
        else
        if(d[6] < -1)
            linkIndex = Math.abs(d[6]) - 10;
        // Initial state priority: type 12 kind 11 is forced to 1, then a linked switch state, then
        // this level's saved row, and 0 otherwise.
        if(type == 12 && trapKind == 11)
            state = 1;
        else
        if(linkIndex != 0)
            state = (byte)switchStates[(byte)linkIndex - 1];
        else
        if(savedCount != 0)
        {
            // The column is chosen by the same categories buildSavedState uses: type 0, 3, 5, type
            // 7 only with kind 4, and type 1; any other type on a matching level gets 0.
            for(int j = 0; j < savedCount; j++)
                if(savedStates[j][0] == GameState.getLevel())
                {
                    if(type == 0)
                        state = (byte)savedStates[j][1];
                    else
                    if(type == 3)
                        state = (byte)savedStates[j][2];
                    else
                    if(type == 5)
                        state = (byte)savedStates[j][3];
                    else
                    if(type == 7 && trapKind == 4)
                        state = (byte)savedStates[j][4];
                    else
                    if(type == 1)
                        state = (byte)savedStates[j][5];
                    else
                        state = 0;
                } else
                if(++misses >= savedCount)
                    state = 0;

        } else
            state = 0;
        // Runtime flags, counters and the slide offset are reset on every path, whatever state was
        // restored.
        blocked = false;
        activated = false;
        active = false;
        alive = true;
        fired = false;
        offset = 0;
        frameDuration = 0;
        frameTimer = 0;
        waitTicks = 0;
        // d[5] means movement speed for trapType 1 and for trapType 0 kind 3, the triggered flag
        // for trapType 2 kind 4, and the item id for trapType 2 kind 6.
        switch(trapType)
        {
        default:
            break;

        case 0: // '\0'
            switch(trapKind)
            {
            case 1: // '\001'
                break;

            case 2: // '\002'
                break;

            case 3: // '\003'
                moveSpeed = (byte)d[5];
                break;
            }
            break;

        case 1: // '\001'
            moveSpeed = (byte)d[5];
            break;

        case 2: // '\002'
            switch(trapKind)
            {
            case 1: // '\001'
            case 2: // '\002'
            default:
                break;

            case 4: // '\004'
                triggered = d[5] != -1;
                break;

            case 6: // '\006'
                itemId = d[5];
                break;
            }
            break;
        }
    }

    /**
     * Turns a pooled trap into a trapType 3 zone of type 16. Record layout: d[0] respawn id, d[1]
     * to d[4] box, d[5] and d[6] home point, d[7] direction, d[8] triggerCode.
     */
    public final void configure(short[] d, int slot)
    {
        alive = true;
        type = 16;
        trapType = 3;
        triggerId = (byte)d[0];
        x = d[1];
        y = d[2];
        width = d[3];
        height = d[4];
        homeX = d[5];
        homeY = d[6];
        direction = d[7];
        triggerCode = d[8];
        state = 0;
        // Filling the last slot marks every type 3 trap already in state 1 as destroyed and dead;
        // buildSavedState still counts destroyed traps in its second column. Every traps entry
        // must be non-null here.
        if(slot == battle.traps.length - 1)
            for(int j = 0; j < battle.traps.length; j++)
                if(battle.traps[j].type == 3 && battle.traps[j].state == 1)
                {
                    battle.traps[j].destroyed = true;
                    battle.traps[j].alive = false;
                }

    }

    /**
     * Animation length comes from the frame row of the current type and state, so changing state
     * without resetting frameIndex can leave it past the end until tickFrame wraps it.
     */
    public final int lastFrameIndex()
    {
        return GameData.frameTiles[type][state].length - 1;
    }

    /**
     * Any exception while drawing is caught and logged, so a bad table index skips this trap for
     * the frame instead of stopping the caller's draw loop.
     */
    final void paint(Graphics g)
    {
        try
        {
            switch(trapType)
            {
            default:
                break;

            case 0: // '\0'
                switch(trapKind)
                {
                case 1: // '\001'
                case 3: // '\003'
                case 4: // '\004'
                case 9: // '\t'
                case 10: // '\n'
                case 11: // '\013'
                case 12: // '\f'
                    paintFrame(g);
                    break;

                // In state 1 the trap draws only when the old offset is a multiple of 3, giving
                // draws at 0, 3, and so on up to 21; the draw at 21 leaves offset at 22, which
                // reaches 20 and kills the trap after eight visible frames.
                case 2: // '\002'
                    if(state == 1)
                    {
                        if(offset++ % 3 == 0)
                        {
                            paintFrame(g);
                            if(offset >= 20)
                            {
                                alive = false;
                                offset = 0;
                            }
                        }
                    } else
                    {
                        paintFrame(g);
                    }
                    break;

                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                case 8: // '\b'
                    drawSpikes(g);
                    break;
                }
                break;

            case 1: // '\001'
            case 2: // '\002'
                paintFrame(g);
                break;

            case 3: // '\003'
                paintFrame(g);
                break;

            // trapType 4 is drawn by CapitalView with its own image, not by the frame tables.
            case 4: // '\004'
                CapitalView.drawAnimated(g,
                		CapitalView.getTrapImage(type), x, y);
                break;

            // The clip is reset to the full 240 by 320 screen first; the whole image is anchored
            // bottom-centre at the camera-relative position, and kind -1 draws it with drawRegion
            // transform 2, which in MIDP is Sprite.TRANS_MIRROR.
            case 5: // '\005'
                g.setClip(0, 0, 240, 320);
                if(trapKind == -1)
                	g.drawRegion(GameData.images[type], 0, 0, GameData.images[type].getWidth(), GameData.images[type].getHeight(), 2, x - GameState.cameraX, y - GameState.cameraY, Graphics.BOTTOM | Graphics.HCENTER);
                else
                	g.drawImage(GameData.images[type], x - GameState.cameraX, y - GameState.cameraY, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer("draw trap error , trapType = ")).append(trapType).append(" , whichTrap = ").append(trapKind).toString());
        }
    }

    // Draws the sliding part of a spike trap, shrunk by the current offset.
    private void drawSpikes(Graphics g)
    {
        // Tile groups are four shorts each with the image index first; the loop keeps overwriting
        // image, so the last group's image is the one drawn.
        short tiles[] = frameData(frameAt(state + direction));
        Image image = null;
        for(int i = 0; i < tiles.length / 4; i++)
            image = getImage(tiles[i << 2]);

        // Only the first rectangle of this type's frameRects is used as the source.
        short rectX = GameData.frameRects[type][0];
        short rectY = GameData.frameRects[type][1];
        short rectW = GameData.frameRects[type][2];
        short rectH = GameData.frameRects[type][3];
        // x is the trap's horizontal centre and y its bottom, both converted to screen space with
        // the camera.
        int drawX = x - GameState.cameraX - width / 2;
        int drawY = y - GameState.cameraY - height;
        // Type 8 shrinks horizontally: the source's left edge moves right by offset, so with rectW
        // 48 and offset 33 only 15 pixels remain; kind 8 also shifts the drawing right by offset.
        if(type == 8)
        {
            short rect[] = {
                (short)(rectX + offset), rectY, (short)(rectW - offset), rectH
            };
            if(trapKind == 7)
                gameData.drawRegion(g, rect, drawX, drawY, 0, image);
            else
            if(trapKind == 8)
                gameData.drawRegion(g, rect, drawX + offset, drawY, 1, image);
        } else
        if(type == 9)
        {
            short rect[] = {
                rectX, (short)(rectY + offset), rectW, (short)(rectH - offset)
            };
            if(trapKind == 5)
                gameData.drawRegion(g, rect, drawX, drawY, 0, image);
            else
            if(trapKind == 6)
                gameData.drawRegion(g, rect, drawX, drawY + offset, 2, image);
        }
    }

    static void paintCoinCount(Graphics g)
    {
        if(showGoldPanel)
        {
            g.setClip(0, 0, 240, 320);
            g.drawImage(GameData.panelImages[0], 120, 93, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            // coins -1 means the item could not be taken. Values of 150 and up are gold, shown
            // as a number. Values 0 to 149 index coinNames.
            if(coins == -1)
                g.drawString("\u80CC\u5305\u5DF2\u6EE1", 120, 97, Graphics.TOP | Graphics.HCENTER);
            else
            if(coins >= 150)
                g.drawString((new StringBuffer("\u91D1\u5E01:")).append(coins).toString(), 120, 97, Graphics.TOP | Graphics.HCENTER);
            else
                g.drawString(GameData.coinNames[coins], 120, 97, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * frameIndex advances on every call and wraps to 0 past the last frame; frameTimer only counts
     * down and reloads from frameDuration, so it does not gate the frame step here.
     */
    final void tickFrame()
    {
        try
        {
            if(++frameIndex > lastFrameIndex())
                frameIndex = 0;
            if(frameTimer-- <= 0)
                frameTimer = frameDuration;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer(" frame updatte er : ")).append(exception).toString());
        }
    }

    /**
     * Animation ticks for all traps except type 7 and trapTypes 4 and 5, before the behaviour for
     * the trap's kind runs.
     */
    public final void update()
    {
        if(type != 7 && trapType != 5 && trapType != 4)
            tickFrame();
        switch(trapType)
        {
        default:
            break;

        case 0: // '\0'
            switch(trapKind)
            {
            case 1: // '\001'
                break;

            // While blocked the slide grows by 3 per tick up to 33, which takes 11 ticks from 0;
            // once unblocked it shrinks by 1 per tick, which takes 33 ticks back, and it is
            // clamped at 0.
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
                if(blocked)
                {
                    offset += 3;
                    if(offset >= 33)
                        offset = 33;
                } else
                {
                    if(offset-- <= 0)
                        offset = 0;
                }
                break;
            }
            break;

        case 1: // '\001'
            switch(trapKind)
            {
            // Fires once: when activated while triggerStates[1] is 5, it spawns at every live type
            // 1 trap, and state 1 prevents a repeat.
            case 0: // '\0'
                if(state != 1 && activated && battle.triggerStates[1] == 5)
                {
                    for(int i = 0; i < battle.traps.length; i++)
                        if(battle.traps[i].type == 1 && battle.traps[i].alive)
                            battle.spawnTrap(battle.traps[i].x, battle.traps[i].y, battle.traps[i].type, battle.traps[i].trapKind);

                    state = 1;
                }
                break;

            // A trapType 1 kind 1 trap follows its path only after something puts it in state 1.
            case 1: // '\001'
                if(state == 1)
                    advancePath();
                break;
            }
            break;

        case 2: // '\002'
            switch(trapKind)
            {
            // The state == 0 test in the loop means only the first trapType 0 kind 4 trap not yet
            // in state 1 spawns; releasing the activation resets state to 0, so it can fire again.
            case 1: // '\001'
                if(activated)
                {
                    if(state == 0)
                    {
                        for(int j = 0; j < battle.traps.length; j++)
                            if(battle.traps[j].trapType == 0 && battle.traps[j].trapKind == 4 && state == 0 && battle.traps[j].state != 1)
                            {
                                battle.spawnTrap(battle.traps[j].x, battle.traps[j].y, battle.traps[j].type, battle.traps[j].trapKind);
                                Battle.actors[0].frameIndex = 0;
                                Battle.actors[0].setState((byte)1);
                                state = 1;
                            }

                    }
                } else
                {
                    state = 0;
                }
                break;

            // Same one-shot pattern as trapType 1 kind 0, but it spawns at live type 3 traps and
            // sets state before the scan.
            case 2: // '\002'
                if(state != 1 && activated && battle.triggerStates[1] == 5)
                {
                    state = 1;
                    for(int k = 0; k < battle.traps.length; k++)
                        if(battle.traps[k].type == 3 && battle.traps[k].alive)
                            battle.spawnTrap(battle.traps[k].x, battle.traps[k].y, battle.traps[k].type, battle.traps[k].trapKind);

                }
                break;

            // Re-evaluated every tick: any activated type 4 trap blocks every type 8 and 9 trap;
            // otherwise every trapType 0 trap of kind 5 to 8 is unblocked. The first test matches
            // on type and the second on trapType and trapKind.
            case 3: // '\003'
                boolean anyActivated = false;
                for(int l = 0; l < battle.traps.length; l++)
                    if(battle.traps[l].type == 4 && battle.traps[l].activated)
                    {
                        anyActivated = true;
                        break;
                    }

                if(anyActivated)
                {
                    state = 1;
                    for(int i = 0; i < battle.traps.length; i++)
                        if(battle.traps[i].type == 8 || battle.traps[i].type == 9)
                            battle.traps[i].blocked = true;

                } else
                {
                    state = 0;
                    for(int i = 0; i < battle.traps.length; i++)
                        if(battle.traps[i].trapType == 0 && (battle.traps[i].trapKind == 7 || battle.traps[i].trapKind == 8 || battle.traps[i].trapKind == 5 || battle.traps[i].trapKind == 6))
                            battle.traps[i].blocked = false;

                }
                break;

            // State 1 needs triggered or progress flag 8 equal to 2, but actor 0's state change
            // happens once per trap through fired, even when state stays 0.
            case 4: // '\004'
                if(activated)
                {
                    if(triggered || Progress.flags[8] == 2)
                        state = 1;
                    if(!fired)
                    {
                        Battle.actors[0].setState((byte)1);
                        fired = true;
                    }
                }
                break;

            // On level 62 with finalPhase 0 this starts the final phase once; otherwise, while
            // triggerStates[1] is 5, it resets the counters and marks this level's entries in
            // triggerDone.
            case 5: // '\005'
                if(activated)
                {
                    if(GameState.getLevel() == 62 && Battle.finalPhase == 0)
                    {
                        Battle.actors[0].setState((byte)1);
                        Battle.finalPhase = 1;
                        Battle.bossDead = true;
                    } else
                    if(battle.triggerStates[1] == 5)
                    {
                        gameData.resetCoins();
                        Battle.killCount = 0;
                        Battle.hitCount = 0;
                        Battle.score = 0;
                        Battle.lives = 0;
                        Battle.combo = 0;
                        Battle.nextSpawn = Battle.spawnBase;
                        for(int i = 0; i < gameData.triggerIds.length; i++)
                            if(GameState.getLevel() == gameData.triggerIds[i] && gameData.triggerDone[i] == 0)
                                gameData.triggerDone[i] = 1;

                    }
                }
                break;

            // One-shot reward: an item below 150 goes through Actor.acquireSlot, and a failure
            // sets itemGone with itemId -1, which the panel then shows as the full case; 150 and
            // up is passed to Actor.scrollBy, so itemId 200 shows the number 200.
            case 6: // '\006'
                if(state != 1 && activated && battle.triggerStates[1] == 5)
                {
                    frameIndex = 0;
                    state = 1;
                    if(itemId < 150)
                    {
                        if(!Actor.acquireSlot(itemId, gameData.trapData[itemId][1], gameData.trapData[itemId][2], gameData.trapData[itemId][gameData.trapData[itemId].length - 1], -1))
                        {
                            Battle.itemGone = true;
                            itemId = -1;
                        } else
                        {
                            Battle.itemGone = false;
                        }
                    } else
                    {
                        Actor.scrollBy(itemId);
                    }
                    coins = itemId;
                    Battle.lastReward = 0;
                    showGoldPanel = true;
                    battle.setMode(13);
                }
                break;
            }
            break;

        // While the zone is activated it records switch states every tick; a negative code whose
        // Dialog.states entry is -1 runs its action, and triggerCode -4 checks Dialog.states[3].
        // Code -6 never marks that entry, so it respawns on every tick.
        case 3: // '\003'
            if(activated)
            {
                recordSwitch();
                if(triggerCode < 0 && Dialog.states[Math.abs(triggerCode) - 1] == -1)
                {
                    switch(triggerCode)
                    {
                    default:
                        break;

                    case -6:
                        respawnPlayer();
                        break;

                    case -5:
                        Dialog.states[Math.abs(triggerCode) - 1] = 1;
                        Dialog.show(8);
                        break;

                    case -4:
                        Dialog.states[Math.abs(triggerCode) - 1] = 1;
                        Dialog.show(7);
                        break;

                    // Codes -3 and -2 complete only with the matching progress flags, otherwise
                    // they respawn; -3 also releases every item slot holding 77.
                    case -3:
                        if(Progress.flags[8] == 2 && Progress.flags[9] == 0)
                        {
                            Dialog.states[Math.abs(triggerCode) - 1] = 1;
                            for(int slot = 0; slot < Actor.itemSlots.length; slot++)
                                if(Actor.itemSlots[slot][0] == 77)
                                    Actor.releaseSlot(slot, 12);

                            Progress.setFlag(-1);
                        } else
                        {
                            respawnPlayer();
                        }
                        break;

                    case -2:
                        if(Progress.flags[4] == 2 && Progress.flags[5] == 0)
                        {
                            Dialog.states[Math.abs(triggerCode) - 1] = 1;
                            Progress.setFlag(-1);
                        } else
                        {
                            respawnPlayer();
                        }
                        break;

                    case -1:
                        Dialog.states[Math.abs(triggerCode) - 1] = 1;
                        Dialog.show(2);
                        break;
                    }
                } else
                if(triggerCode <= 0)
                {
                    respawnPlayer();
                }
            }
            break;

        // trapType 4 and 5 pull actor 0 into the trap's box on every activated tick.
        case 4: // '\004'
            if(activated)
                Battle.actors[0].placeAt(x, y, width, height);
            break;

        case 5: // '\005'
            if(activated)
                Battle.actors[0].placeAt(x, y, width, height);
            break;
        }
    }

    /**
     * Puts actor 0 back at this zone's home point and resets its frames; the mode is 1 for levels
     * 3 to 62 and 0 otherwise.
     */
    private void respawnPlayer()
    {
        GameState.setRespawn(triggerId);
        Battle.actors[0].posX = homeX;
        Battle.actors[0].posY = homeY;
        Actor.clearFrames();
        Battle.setPhase(4);
        if(GameState.getLevel() >= 3 && GameState.getLevel() < 63)
            Battle.setMode(1);
        else
            Battle.setMode(0);
    }

    /**
     * Copies each type 17 trap's state into switchStates first, then replaces the current level's
     * row in savedStates or appends a new one.
     */
    public static void recordSwitch()
    {
        int rowsChecked = 0;
        short row[] = null;
        for(int j = 0; j < battle.traps.length; j++)
            if(battle.traps[j].type == 17)
                switchStates[battle.traps[j].linkIndex - 1] = (short)battle.traps[j].state;

        for(int k = 0; k < savedCount; k++)
        {
            if(savedStates[k][0] == (short)GameState.getLevel())
            {
                savedStates[k] = buildSavedState();
                return;
            }
            rowsChecked++;
        }

        // rowsChecked equals savedCount whenever the loop ends without returning, so a new row is
        // appended only when the snapshot is non-null; with savedCount 2 it lands at index 2 and
        // the count becomes 3.
        if(rowsChecked == savedCount && (row = buildSavedState()) != null)
            savedStates[++savedCount - 1] = row;
    }

    // Snapshot of the current level's trap states; null when nothing was recorded.
    private static short[] buildSavedState()
    {
        // Only the first trap of each category is captured; null is returned exactly when none of
        // the five categories appears.
        short saved[] = new short[6];
        byte[] found = new byte[5];
        byte missing = 0;
        saved[0] = (short)GameState.getLevel();
        // The else-if chain lets one trap fill at most one category, checked in this order, and a
        // destroyed trap of any type other than 0 can fill the second column.
        for(int i = 0; i < battle.traps.length; i++)
            if(battle.traps[i].type == 0 && found[0] == 0)
            {
                saved[1] = (short)battle.traps[i].state;
                found[0] = 1;
            } else
            if((battle.traps[i].type == 3 || battle.traps[i].destroyed) && found[1] == 0)
            {
                saved[2] = (short)battle.traps[i].state;
                found[1] = 1;
            } else
            if(battle.traps[i].type == 5 && found[2] == 0)
            {
                saved[3] = (short)battle.traps[i].state;
                found[2] = 1;
            } else
            if(battle.traps[i].type == 7 && battle.traps[i].trapKind == 4 && found[3] == 0)
            {
                saved[4] = (short)battle.traps[i].state;
                found[3] = 1;
            } else
            if(battle.traps[i].type == 1 && found[4] == 0)
            {
                saved[5] = (short)battle.traps[i].state;
                found[4] = 1;
            }

        // Categories never found are set to 0 and counted toward the null result.
        for(int j = 0; j < found.length; j++)
            if(found[j] == 0)
            {
                saved[j + 1] = 0;
                missing++;
            }

        if(missing == found.length)
            return null;
        else
            return saved;
    }

    /**
     * The target is the pair after pathIndex, or the first pair when pathIndex is at or past the
     * last pair. The heading comes from comparing the current waypoint with the target: x first,
     * and y once x already equals the target.
     */
    private void advancePath()
    {
        int i;
        int j;
        if(pathIndex >= pathTable[curveIndex].length - 2)
        {
            i = pathTable[curveIndex][0];
            j = pathTable[curveIndex][1];
        } else
        {
            i = pathTable[curveIndex][pathIndex + 2];
            j = pathTable[curveIndex][pathIndex + 3];
        }
        // Trace on the one-row table: from pathIndex 0 the target is (550,296) and the direction
        // is 3; on arrival pathIndex becomes 2 and the next target wraps to (390,296); after that
        // pathIndex 4 fails this test and resets to 0.
        if(pathIndex < pathTable[curveIndex].length)
        {
            if(pathTable[curveIndex][pathIndex] > i)
                direction = 2;
            else
            if(pathTable[curveIndex][pathIndex] < i)
                direction = 3;
            if(x == i)
                if(pathTable[curveIndex][pathIndex + 1] > j)
                    direction = 0;
                else
                if(pathTable[curveIndex][pathIndex + 1] < j)
                    direction = 1;
        } else
        {
            pathIndex = 0;
        }
        // During a wait nothing moves; the tick on which the count reaches 0 restores speed 2 but
        // still does not move, so motion resumes one tick later.
        if(waitTicks > 0)
        {
            waitTicks--;
            if(waitTicks > 0)
                return;
            moveSpeed = 2;
        } else
        switch(direction)
        {
        // An overshoot is clamped to the target: with y at 300, target 296 and speed 3, y goes to
        // 297 and then to 294, which is clamped to 296.
        case 0: // '\0'
            if(y > j)
            {
                y += verticalStep(moveSpeed);
                if(y <= j)
                {
                    y = j;
                    pathIndex += 2;
                    direction = -1;
                    // Type 6 passes through waypoints without a pause and keeps its speed.
                    waitTicks = type != 6 ? 35 : 0;
                    moveSpeed = type != 6 ? 0 : moveSpeed;
                }
            }
            break;

        case 1: // '\001'
            if(y < j)
            {
                y += verticalStep(moveSpeed);
                if(y >= j)
                {
                    y = j;
                    pathIndex += 2;
                    direction = -1;
                    waitTicks = type != 6 ? 35 : 0;
                    moveSpeed = type != 6 ? 0 : moveSpeed;
                }
            }
            break;

        case 2: // '\002'
            if(x > i)
            {
                x += horizontalStep(moveSpeed);
                if(x <= i)
                {
                    x = i;
                    pathIndex += 2;
                    direction = -1;
                    waitTicks = type != 6 ? 35 : 0;
                    moveSpeed = type != 6 ? 0 : moveSpeed;
                }
            }
            break;

        case 3: // '\003'
            if(x < i)
            {
                x += horizontalStep(moveSpeed);
                if(x >= i)
                {
                    x = i;
                    pathIndex += 2;
                    direction = -1;
                    waitTicks = type != 6 ? 35 : 0;
                    moveSpeed = type != 6 ? 0 : moveSpeed;
                }
            }
            break;
        }
    }

    public static boolean isPlayerOverlapping(int dx, int dy)
    {
        // Offsets dx and dy shift the player's box, anchored bottom-centre. The result is true only
        // if that box lies inside traps[0]'s width, its top is at or below the trap's top, and its
        // bottom is at least 2 pixels above the trap's y.
        int left = Battle.actors[0].posX - Battle.actors[0].hitWidth / 2 + dx;
        int right = Battle.actors[0].posX + Battle.actors[0].hitWidth / 2 + dx;
        int top = Battle.actors[0].posY - Battle.actors[0].hitHeight + dy;
        int bottom = Battle.actors[0].posY + dy;
        int trapX = battle.traps[0].x;
        int trapY = battle.traps[0].y;
        boolean overlapping = false;
        if(left >= trapX - (battle.traps[0].width >> 1) && right <= trapX + (battle.traps[0].width >> 1) && top >= trapY - battle.traps[0].height && bottom <= trapY - 2)
            overlapping = true;
        return overlapping;
    }

    /**
     * Tile id for frame row i at the current frameIndex.
     */
    final short frameAt(int i)
    {
        return GameData.frameTiles[type][i][frameIndex];
    }

    /**
     * i is one-based, so a row index of 0 would read index -1.
     */
    final short[] frameData(int i)
    {
        return GameData.frameGroups[type][i - 1];
    }

    /**
     * The absolute value of i, minus 1, selects a group of four shorts, so i of -2 reads entries 4
     * to 7 of this type's frameRects.
     */
    final short[] getRect(int i, int j)
    {
        int k = Math.abs(i) - 1;
        short rect[] = new short[4];
        for(int l = 0; l < rect.length; l++)
            rect[l] = GameData.frameRects[type][(k << 2) + l];

        return rect;
    }

    final Image getImage(int i)
    {
        return GameData.images[i];
    }

    public final int passThrough(int i)
    {
        return i;
    }

    /**
     * Signed x step: -i for direction 2, +i for 3, and 0 for the vertical headings so x stays put.
     */
    final int horizontalStep(int i)
    {
        switch(direction)
        {
        case 2: // '\002'
            return -i;

        case 3: // '\003'
            return i;
        }
        return 0;
    }

    /**
     * Signed y step: -i for direction 0, +i for 1, and 0 for the horizontal headings.
     */
    final int verticalStep(int i)
    {
        switch(direction)
        {
        case 0: // '\0'
            return -i;

        case 1: // '\001'
            return i;
        }
        return 0;
    }

}
