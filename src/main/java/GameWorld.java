/*
 * Runs one play session of a tile-based world on a 128 by 128 screen. It loads tables and sprites
 * from resource paks, keeps a linked list of actors whose changes are deferred, moves a smoothed
 * camera, and draws tiles, actors, the HUD, dialogs and a tabbed menu. Control passes through a
 * queue of DataRecord messages that the constructor and update drain with flushRecords.
 * handleRecord first offers each record to the running scene sequences, whose current child
 * advances when the record kind equals its flags, and then acts on the kind itself. Player actions
 * start in startAction, advance once per update in updateAction and finish in endAction. Positions
 * are fixed point with 8 fraction bits, and gameTick advances 40 per update.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds all session state in public fields. Other classes reach it through the static Actor.world,
 * which the constructor sets; update and paint return at once while it is null.
 */
public final class GameWorld {
    /**
     * Read by setActionSprite, one row per action id. Entry 0 selects the player or its first
     * sub-actor, and entry k+1 gives the animation state for facing step k.
     */
    public byte[][] actionStates;
    public static final int[] palette = new int[]{16777215, 16759482, 16746375, 16730441, 16711680};
    /**
     * The fishing tables below are indexed by fishDifficulty, which comes from unitLevels and must
     * be 0 to 2. A bite check runs every hitCheckIntervals ticks and succeeds when
     * randomIndex(101) falls under unitHitThresholds. The bite then lasts unitAttackRates plus
     * randomIndex(unitAttackTimingMods) ticks. For difficulty 1 that is a check every 800 ticks
     * against 55, and a bite of 400 plus randomIndex(100) ticks.
     */
    public static final int[] hitCheckIntervals = new int[]{900, 800, 800};
    public static final int[] unitHitThresholds = new int[]{50, 55, 60};
    public static final int[] unitAttackRates = new int[]{200, 400, 600};
    public static final int[] unitAttackTimingMods = new int[]{100, 100, 100};
    public static final int[] unitAttackTiming = new int[]{64, 64, 128};
    /**
     * Item ids whose gain sets unlockedUnits[id - 4]. isSpawnable keeps actors with these ids
     * across level changes, isEdible counts them, and noSpawnMode drops spawn records for them.
     */
    public byte[] collectedFood;
    public byte[] otherFood;
    /**
     * Item ids that are owned once as entries of ownedUnits instead of being counted in resources.
     * countOf, hasEnough, applyRewardEx and adjustResource all branch on membership here.
     */
    public byte[] toolItems;
    /**
     * unitName turns these ids into catalogue names through fishCatalogueIds and unitLabel, and
     * isEdible treats them as food.
     */
    public byte[] fishItems;
    /**
     * Weighted (id, percent) pairs for pickWeighted when a planted plot matures in enterLevel.
     * ratingLabel also grades an id by its array position here.
     */
    public byte[] plotGrowth;
    /**
     * Indexed by item id minus 4. confirmSelection turns an entry into hunger, and the catalogue
     * page prints it as text 47.
     */
    public short[] foodValues;
    /**
     * Rows of (item id, icon index). showReward scans them for the icon of a building-kind reward.
     */
    public byte[][] boxIcons;
    /**
     * Maps between fish item ids and catalogue indexes. unitName looks names up through it, and a
     * catch is rewarded with the item found here.
     */
    public byte[] fishCatalogueIds;
    /**
     * Rows of (item id, amount) pairs. startAction case 6 picks the pair at twice the selected
     * unit's level, so level 1 reads entries 2 and 3.
     */
    public byte[][] rewardRows;
    public final byte[] slotOrder = new byte[]{1, 2, 3, 0};
    /**
     * Tile ids that scatterActors may seed with a type-3 actor.
     */
    public byte[] stoneTiles;
    public byte[] initialSlots;
    public byte[] creatureRewardRows;
    public byte[] unitHealth;
    public byte[] unitSpeeds;
    public byte[] unitLevels;
    /**
     * Per catalogue entry, text offsets that the catalogue page passes to unitDescription and
     * unitTitle, together with catalogueTimes below.
     */
    public byte[] cataloguePlaces;
    public byte[] catalogueTimes;
    /**
     * Per level, the number of weighted draws enterLevel makes from dayCreatures or
     * nightCreatures.
     */
    public byte[] creatureCounts;
    /**
     * Per level, rows of (id, percent) pairs for pickWeighted. The day rows are used from 6:00 to
     * 17:59 and the night rows at other hours; dayFish and nightFish follow the same split for
     * fishing.
     */
    public byte[][] dayCreatures;
    public byte[][] nightCreatures;
    public byte[][] dayFish;
    public byte[][] nightFish;
    public short[] levelTimes;
    public short[] waveDelays;
    public short[] waveLimits;
    /**
     * The tilling chain of tile ids. startAction case 1 turns a tile equal to one entry into the
     * next one, so 2 becomes 8. A matured plot is set back to the first entry, and
     * updateSelectionKind picks HUD icons from both entries.
     */
    public static final int[] buildChoices = new int[]{2, 8};
    public static final int firstBuildChoice = buildChoices[0];
    public static final int lastBuildChoice = buildChoices[buildChoices.length - 1];

    // === STATE MACHINE ===
    public int mode;
    /**
     * changeState captures this whenever the current mode is 0, so it keeps the world sub-state
     * that was active before the menu opened. Closing the menu restores it.
     */
    public int previousSubState;
    /**
     * In mode 0, endAction sets 0, startAction sets 1 so that update calls updateAction, and faint
     * sets 2, which blocks the default menu.
     */
    public int subState;
    /**
     * Set 1000 ticks ahead when fishing ends. update resets it to -1 once gameTick reaches it.
     */
    public int nextWaveTick = -1;
    /**
     * Set during dialogs, timed actions and kind 22 locks. Dialog close and action end clear it
     * unless scriptLocked holds.
     */
    public boolean controlLocked;
    public boolean needCamera;
    /**
     * When set, closing a dialog (kind 10) leaves controlLocked on. Kind 22 with value 1 sets both
     * flags, value 2 clears both, and faint sets this one.
     */
    public boolean scriptLocked;
    /**
     * Set when setFocusActor is called with focus true. While set, followActor calls are ignored,
     * until a sequence-end record (kind 7) clears it.
     */
    public boolean cameraLocked;
    /**
     * 0 is clear, 1 is fading in, 2 is fading out and 4 is fully black. update counts fadeTicks in
     * states 1 and 2 and moves to 0 or 4 after 17 updates.
     */
    public int fadeState;
    public int fadeTicks;
    public int frameCount;
    /**
     * Increases by 40 for each mode-0 update. Every deadline here, such as actionDeadline,
     * biteUntil, toastUntil, hintUntil and nextWaveTick, is compared with it, so the menu pauses
     * them all.
     */
    public int gameTick;
    /**
     * syncClock sets it from system time plus timeOffset. matchesTimeOfDay and the plot maturity
     * test in enterLevel read it.
     */
    public Calendar calendar;
    public Date now;
    public int timeOffset;
    /**
     * The world viewport on the 128-pixel screen. viewTop is one tile height plus 1 below the HUD
     * strip, and width and height take what is left of 128.
     */
    public int viewLeft;
    public int viewTop;
    public int viewWidth;
    public int viewHeight;
    /**
     * Whole-pixel copies of camX and camY, refreshed at the end of each updateCamera. Drawing and
     * culling use these.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Camera position and per-update step in fixed point; 256 is one pixel.
     */
    public int camX;
    public int camY;
    public int camVelX;
    public int camVelY;
    /**
     * Half of viewTop. updateCamera aims this many pixels below the view centre at the focus
     * actor.
     */
    public int viewPad;
    /**
     * The limit on camera step per update, in fixed point; 5120 is 20 pixels. Camera records (kind
     * 12) may change it, and kind 13 restores 5120.
     */
    public int cameraSmoothing = 5120;
    /**
     * Set with a focused camera move. updateCamera clears it and posts kind 13 once the target is
     * reached or the view is pinned against a world edge.
     */
    public boolean cameraArrivalPending;
    // === LEVEL EVENT QUEUES ===
    public Vector messageQueue = new Vector();
    /**
     * The same actor as characters[3].
     */
    public Actor player;
    public Actor selectedActor;
    /**
     * Head and tail of the doubly linked list of live actors. Only recomputeOrder, sweepActors and
     * clearActors change these links.
     */
    public Actor actorHead;
    public Actor actorTail;
    /**
     * Start of the sortNext chain that sortActors orders by depth; drawWorld walks it.
     */
    public Actor firstDrawn;
    // === ACTOR LISTS ===
    public Vector flushAdds = new Vector();
    public Vector flushRemoves = new Vector();
    public Actor focusActor;
    /**
     * Scene sequences waiting to run one at a time as currentAction. update starts the next one
     * only when currentAction is null.
     */
    public Vector actionQueue;
    public SceneNode currentAction;
    /**
     * One scene sequence per slot character 0 to 2. These run beside currentAction, and
     * handleRecord offers every record to each of them.
     */
    public SceneNode[] slotActions = new SceneNode[3];
    /**
     * Slots 0 to 2 are scripted characters and slot 3 is the player.
     */
    public Actor[] characters = new Actor[4];
    /**
     * Per level (9 levels), persisted tile overrides as (row, column, tile id) triples.
     * setPathEntry writes them and enterLevel reapplies them over the loaded map.
     */
    public short[][] spawnList = new short[9][0];
    /**
     * Per level, planted plots as 8 shorts: row, column, then year, month, day, hour, minute and
     * second of maturity.
     */
    public short[][] levelEvents = new short[9][0];
    /**
     * Per level, actors to create on the next entry as (id, x pixels, y pixels) triples.
     * enterLevel spawns them and empties the list.
     */
    public short[][] levelTriggers = new short[9][0];
    /**
     * Written by stat records (kind 26). A nonzero entry 0 hides the HUD action icon.
     */
    public short[] stats = new short[4];
    /**
     * The current level's 20 by 20 tile ids, indexed row * 20 + column. tileAt and setTileAtLevel
     * use the same order, so their x argument is the row.
     */
    private byte[] levelTiles;
    /**
     * -1 until the first enterLevel. Before that, enterLevel records no outgoing actors.
     */
    public int currentLevel = -1;
    /**
     * Reads the static tileHeight, which class initialisation sets before any instance exists, even
     * though it is declared further down.
     */
    public final int worldPixelW = 20 * tileHeight;
    /**
     * With tileHeight at 24 this is 480 pixels. updateCamera keeps the view inside both world
     * bounds.
     */
    public final int worldPixelH = 20 * tileHeight;
    public static final int tileWidth = GameMidlet.applyScale(24);
    public static final int tileHeight = GameMidlet.applyScale(24);
    public static final int maxWorldSize = tileWidth * 20;

    // === SPRITE DATA ===
    public static PixelImage imgHeart;
    public static PixelImage imgHeartBig;
    public static PixelImage imgHud;
    public static PixelImage imgShadow;
    public static PixelImage[] imgIcons;
    public static PixelImage imgBar;
    public static PixelImage[] imgButtons;
    public static PixelImage[] imgCursor;
    public static PixelImage[] imgTiles;
    public static PixelImage imgArrow;
    public static PixelImage imgSelect;
    /**
     * The constructor fills it with i for each sprite set it loads; entries 20 and 21 stay 0.
     */
    public static byte[] levelIds;
    public static byte[] tileKeys;

    /**
     * Hunger in thousandths. It is 60000 at start and after kind 27, and eating caps it at 100000.
     * Saves keep only hunger / 1000, so 59500 reloads as 59000.
     */
    public int hunger;
    /**
     * The value the HUD bar shows; update eases it toward hunger.
     */
    public int shownHunger;
    /**
     * Set on each level entry from the hour (18:00 to 5:59), and picks the day or night HUD cursor
     * frame.
     */
    private boolean isNight;

    // === DIALOG ===
    public String[] dialogLines;
    /**
     * dialogLines holds the wrapped text of the open dialog, or null when none is open.
     * dialogStart is the first line shown and dialogStep the lines per page. dialogScroll is the
     * box top, which slides toward dialogMax.
     */
    public int dialogHeight;
    public int dialogWrapWidth;
    public int dialogStart;
    public int dialogStep;
    public int dialogScroll;
    public int dialogMax;

    // === MENU ===
    public static final int[] defaultTabs = new int[]{0, 1, 2, 3};
    /**
     * imgButtons index per tab id. drawMenuPage reads it only for tab positions 0 and 3.
     */
    public static final int[] tabIcons = new int[]{0, -1, -1, 1};
    public int[] tabs;
    public int menuPage;
    public int tabIndex;
    /**
     * The first list row shown. On the catalogue page it is instead the first of 50 entries, and
     * rebuildMenu builds only that window.
     */
    public int firstRow;
    public int cursor;
    public int rowsPerPage;
    public int tabBarHeight;
    public int tabTop;
    public int rowGap;
    public int rowLeft;
    public int rowHeight;
    public String menuTitle;
    public int listTop;
    public int listHeight;
    /**
     * Arrays filled by rebuildMenu. menuEnabled marks rows the cursor may stop on, menuChecked
     * marks usable rows on the items page, menuIds holds an id per listed item, and menuLocked
     * marks unaffordable rows on the costs page.
     */
    public String[] menuItems;
    public boolean[] menuEnabled;
    public int[] menuIds;
    public boolean[] menuLocked;
    public boolean[] menuChecked;
    /**
     * True when the page has rows the cursor can select. When false, up and down scroll the list
     * instead.
     */
    public boolean menuOpen;
    /**
     * Millisecond time until which held up or down keys are ignored, giving a 100 ms repeat; -1
     * means ready.
     */
    public long repeatUntil = -1L;
    /**
     * While gameTick is below hintUntil, hintActor is ticked and drawn with "have/need" text,
     * unless both counts are -1.
     */
    public long hintUntil;
    public Actor hintActor;
    public int hintHave;
    public int hintNeed;
    /**
     * 31 item counts, indexed by item id and capped at 9999.
     */
    public short[] resources;
    public short[] ownedUnits;
    /**
     * The sliding reward line. toastX starts at menuPadding, toastDelay is when sliding starts,
     * and toastUntil is when the line is gone.
     */
    public String toastText;
    public int toastX;
    public String[] hintLines;
    public PixelImage hintIcon;
    public long toastUntil;
    public long toastDelay;

    // === REWARD QUEUE ===
    public Vector queuedBuys = new Vector();
    /**
     * The catalogue flags: 40 set by catches plus 10 set for collected food in unlockedUnits, 50
     * entries in all for the menu and its percentage.
     */
    public boolean[] unlockedTiles = new boolean[40];
    public boolean[] unlockedUnits = new boolean[10];

    // === ACTIONS ===
    public int cursorKind = -1;
    public int menuPadding;
    /**
     * The running action id from startAction, or -1.
     */
    public int lastAction = -1;
    /**
     * gameTick at which updateAction ends the timed action, or -1.
     */
    public int actionDeadline = -1;
    public static final short[] actionCooldowns = new short[]{-1, 200, -1, -1, 200, 200, 100, 100};
    public Actor pendingActor;
    public Actor floatActor;
    public Actor fishActor;
    public int caughtFish;
    public int fishDifficulty;
    public int biteUntil;
    public int lastBiteCheck;
    public int reelCount;
    public int lastReelTick;
    /**
     * startAction sets 0. updateAction handles 1 (waiting for a fish), 2 (fish swimming to the
     * float), 3 (bites and reeling) and 4 (result shown until resultUntil).
     */
    public int fishingStage;
    public int castAngle;
    public int fishWaitUntil;
    /**
     * -1 while undecided, 0 landed, 1 more than 8 reels during bites, 2 fish too far away.
     */
    public int fishingResult;
    public int catchX;
    public int catchY;
    public long resultUntil;
    public int actionStartTick;
    /**
     * 0 when the tool item 1 or 2 is available, otherwise -1; updateFlags keeps both in step with
     * ownership.
     */
    public int primaryToolSlot = -1;
    public int secondaryToolSlot = -1;
    /**
     * Holds the save bytes while SaveStore.save(1) runs. loadState reads it right after
     * SaveStore.load(1).
     */
    public static byte[] savedState;
    /**
     * Static, so images load once per process even when a new GameWorld is built.
     */
    public static boolean initialized;
    /**
     * When set, level entry skips tile overrides, placements, creatures, stones and recording of
     * outgoing actors.
     */
    public boolean noSpawnMode;
    /**
     * The clip saved by saveClip. It is a single slot, so saveClip calls must not nest.
     */
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipW;
    public static int savedClipH;
    /**
     * Makes drawWorld repaint the HUD strip; drawHud clears it.
     */
    public static boolean needsRedraw = true;
    public static boolean victoryShown = false;

    // === SCROLLING TEXT (CREDITS) ===
    public int scrollY;
    public int scrollMax;
    public String[] creditLines;
    /**
     * 22 sprite sets from loadSprites, indexed by set id. frameParts, framePartOffsets, partX and
     * partY hold each set's part layouts.
     */
    public PixelImage[][] spriteFrames;
    public byte[][][] frameParts;
    public short[][][] framePartOffsets;
    public byte[][] partX;
    public byte[][] partY;
    /**
     * Byte scripts indexed by script id, decoded by buildNode.
     */
    public byte[][] nodeScripts;
    /**
     * Per script id, the slot (0 to 2) whose sequence the script becomes, or a negative value for
     * the shared actionQueue.
     */
    public byte[] scriptSlots;
    /**
     * Per script id, the script ids started when a sequence of that id ends (kind 7).
     */
    public byte[][] spawnLists;
    /**
     * Counts how often script 9 was listed as a follow-up. That script runs only from the third
     * time on, and saves keep the count.
     */
    public int spawnCounter;
    /**
     * Per tile id, the imgTiles frame, which also decides the draw pass in drawLayers.
     */
    public byte[] tileKinds;
    /**
     * Per tile id, the mode passed to drawWithMode, run through resolveAlias on load.
     */
    public short[] tileCosts;
    /**
     * Per tile id, bit flags tested by hasFlag. spawnRandom needs bit 1 on the chosen tile and on
     * at least one neighbour.
     */
    public byte[] tileMasks;
    /**
     * Turns off viewport culling in drawTiles.
     */
    public boolean showAll;
    /**
     * Set by stat 0. It hides the bottom button and blocks the default menu.
     */
    public boolean levelCleared;

    /**
     * flag 0 starts a new game and flag 1 loads the saved one. Images are static and loaded once
     * per process, guarded by initialized; each GameWorld loads its own sprite sets. Any exception
     * silently skips the rest of setup.
     */
    public GameWorld(int flag) {
        scrollY = -1;
        scrollMax = -1;
        spriteFrames = new PixelImage[22][];
        spawnCounter = 0;
        try {
            // The pak must be open before loadArrays and loadImages read their entries from it.
            ResourceLoader.openPak("/res_0.pak");
            loadArrays();
            if (!initialized) {
                loadImages();
            }
            // viewTop must be known before initLayout and initState derive viewPad and tabTop from
            // it.
            viewTop = tileHeight + 1;
            viewWidth = 128 - viewLeft;
            viewHeight = 128 - viewTop;
            Actor.world = this;
            levelIds = new byte[22];
            frameParts = new byte[22][][];
            framePartOffsets = new short[22][][];
            partX = new byte[22][];
            partY = new byte[22][];
            // Sets 20 and 21 are not loaded here, so their spriteFrames entries stay null.
            for (int i = 0; i < 22; i++) {
                if (i != 20 && i != 21) {
                    this.loadSprites(i);
                }
            }

            // Needs levelIds, so it runs after the sprite loop has filled entry 7.
            this.initialSlots = new byte[]{3, levelIds[7]};
            ResourceLoader.setCaching(true);
            initialized = true;
            actionQueue = new Vector();
            now = new Date();
            calendar = Calendar.getInstance();
            this.initLayout();
            this.initState();
            // Slot 3 is the player; slots 0 to 2 become scripted characters.
            for (int i = 0; i < 4; ++i) {
                if (i == 3) {
                    characters[i] = Actor.createPlayer();
                    player = characters[i];
                } else {
                    characters[i] = Actor.createSlot(i);
                }
            }
            // A new game starts script 0 with full starting hunger. A loaded game clears the slots
            // first, because loadState fills them from the save.
            if (flag == 0) {
                hunger = 60000;
                shownHunger = hunger;
                setSlot(0);
            } else if (flag == 1) {
                resetSlots();
                loadState();
            }
            // updateFlags derives the tool slots from ownedUnits. startNextSequence then takes the
            // first queued sequence, and flushRecords runs records until every sequence waits.
            updateFlags();
            startNextSequence();
            flushRecords();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the position of code in PixelImage.aliasTable, or code itself when the table does
     * not hold it.
     */
    private static int resolveAlias(int code) {
        int found = GameMidlet.indexOf(PixelImage.aliasTable, code);
        if (found != -1) return found;
        return code;
    }

    /**
     * Reads sprite set level from a pak entry named with two digits, so 7 reads "07". The entry
     * holds a column count, a length-prefixed image that is split into frames, and a part count.
     * Each part has a length, an x and y offset, and that many (part, offset) byte pairs. A read
     * error leaves the set partly filled.
     */
    private void loadSprites(int level) {
        try {
            String filename = "" + level;
            if (level < 10) {
                filename = "0" + filename;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readEntry(filename)));
            levelIds[level] = (byte) level;
            byte splitCols = in.readByte();
            byte[] imgData = new byte[in.readInt()];
            in.readFully(imgData);
            spriteFrames[level] = new PixelImage(imgData).splitByWidth(splitCols);
            byte partCount = in.readByte();
            if (partCount > 0) {
                frameParts[level] = new byte[partCount][];
                framePartOffsets[level] = new short[partCount][];
                partX[level] = new byte[partCount];
                partY[level] = new byte[partCount];
                for (int i = 0; i < partCount; i++) {
                    byte resLen = in.readByte();
                    int px = in.readByte();
                    byte py = in.readByte();
                    // For these five sets the x offset is halved by an arithmetic shift, so -6
                    // becomes -3 and 7 becomes 3.
                    if (level == 8 || level == 0 || level == 1 || level == 16 || level == 9) {
                        px >>= 1;
                    }
                    partX[level][i] = (byte) px;
                    partY[level][i] = py;
                    frameParts[level][i] = new byte[resLen];
                    framePartOffsets[level][i] = new short[resLen];
                    for (int j = 0; j < resLen; j++) {
                        byte part = in.readByte();
                        byte offset = in.readByte();
                        frameParts[level][i][j] = part;
                        // Offsets that appear in aliasTable are replaced by their table index.
                        framePartOffsets[level][i][j] = (short) resolveAlias(offset);
                    }
                }
            }
            in.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills the tables in the exact order of arrays.bin. The array after unitSpeeds is read and
     * thrown away to keep the position. An exception stops loading and leaves every later field
     * null.
     */
    private void loadArrays() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readEntry("arrays.bin")));
            this.foodValues = readShortArray(in);
            this.dayCreatures = readByteRows(in);
            this.nightCreatures = readByteRows(in);
            this.dayFish = readByteRows(in);
            this.nightFish = readByteRows(in);
            this.creatureRewardRows = readArrays(in);
            this.unitHealth = readArrays(in);
            this.unitSpeeds = readArrays(in);
            readArrays(in);
            this.unitLevels = readArrays(in);
            this.cataloguePlaces = readArrays(in);
            this.catalogueTimes = readArrays(in);
            Actor.frameIds = readArrays(in);
            Actor.frameSteps = readArrays(in);
            Actor.frameRates = readArrays(in);
            Actor.frameLayouts = readArrays(in);
            Actor.frameOrders = readArrays(in);
            Actor.frameSprites = readArrays(in);
            DataRecord.intCounts = readArrays(in);
            DataRecord.intArrayCounts = readArrays(in);
            DataRecord.longCounts = readArrays(in);
            DataRecord.stringCounts = readArrays(in);
            DataRecord.stringArrayCounts = readArrays(in);
            DataRecord.boolCounts = readArrays(in);
            this.levelTimes = readShortArray(in);
            this.waveDelays = readShortArray(in);
            this.waveLimits = readShortArray(in);
            this.actionStates = readByteRows(in);
            this.fishCatalogueIds = readArrays(in);
            this.rewardRows = readByteRows(in);
            this.collectedFood = readArrays(in);
            this.otherFood = readArrays(in);
            this.fishItems = readArrays(in);
            this.plotGrowth = readArrays(in);
            this.creatureCounts = readArrays(in);
            this.stoneTiles = readArrays(in);
            this.boxIcons = readByteRows(in);
            this.toolItems = readArrays(in);
            this.nodeScripts = readByteRows(in);
            this.scriptSlots = readArrays(in);
            this.spawnLists = readByteRows(in);
            this.tileMasks = readArrays(in);
            this.tileKinds = readArrays(in);
            // Each tile draw mode goes through resolveAlias and is widened to short.
            byte[] tc = readArrays(in);
            this.tileCosts = new short[tc.length];
            for (int i = 0; i < tc.length; i++) {
                this.tileCosts[i] = (short) resolveAlias(tc[i]);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The count is a signed byte, so one array holds at most 127 entries. A count above that reads
     * as negative and throws.
     */
    private static byte[] readArrays(DataInputStream in) throws Exception {
        byte count = in.readByte();
        byte[] result = new byte[count];
        for (int i = 0; i < count; i++) {
            result[i] = in.readByte();
        }
        return result;
    }

    /**
     * A signed-byte row count, then each row as a signed-byte length followed by its bytes.
     */
    private static byte[][] readByteRows(DataInputStream in) throws Exception {
        byte count = in.readByte();
        byte[][] result = new byte[count][];
        for (int i = 0; i < count; i++) {
            byte len = in.readByte();
            result[i] = new byte[len];
            for (int j = 0; j < len; j++) {
                result[i][j] = in.readByte();
            }
        }
        return result;
    }

    /**
     * A short count, then that many shorts.
     */
    private static short[] readShortArray(DataInputStream in) throws Exception {
        short count = in.readShort();
        short[] result = new short[count];
        for (int i = 0; i < count; i++) {
            result[i] = in.readShort();
        }
        return result;
    }

    /**
     * Starts script id. A slotted script replaces that slot's sequence and resets its character;
     * any other script joins actionQueue. Script 10 clears all three slots after it is placed,
     * whatever its slot.
     */
    public final void setSlot(int id) {
        SceneNode node = buildNode(id);
        if (scriptSlots[id] >= 0) {
            slotActions[scriptSlots[id]] = node;
            characters[scriptSlots[id]].reset();
        } else {
            queueSequenceItem(node);
        }
        if (id == 10) {
            this.resetSlots();
        }
    }

    /**
     * Decodes nodeScripts[id] into a root SceneNode whose children run in order. Each opcode is
     * followed by its own operand bytes, consumed through i. A slotted script also gets a first
     * child with flags 1 bound to its character, and variant records the slot.
     */
    private SceneNode buildNode(int id) {
        SceneNode nodeRoot = new SceneNode(id);
        if (scriptSlots[id] >= 0) {
            SceneNode nodeTemp = new SceneNode();
            nodeTemp.flags = 1;
            nodeTemp.behavior = characters[scriptSlots[id]];
            nodeRoot.addChild(nodeTemp);
            nodeRoot.variant = scriptSlots[id];
        }
        byte[] script = nodeScripts[id];
        int i = 0;
        while (i < script.length) {
            byte code = script[i++];
            SceneNode nodeAction = null;
            switch (code) {
                case 0:
                    // Dialog: the text byte is offset by 141, so 5 shows text 146; the second byte
                    // is the speaker.
                    nodeAction = SceneNode.createDialogNode(script[i++] + 140 + 1, script[i++]);
                    break;
                case 2:
                    nodeAction = SceneNode.createCameraNode(script[i++], script[i++] == 1);
                    break;
                // Walk: two tile coordinates become tile-centre fixed-point positions, so tile 3
                // gives (3 * 24 + 12) << 8 = 21504.
                case 3:
                    nodeAction = SceneNode.createWalkNode(script[i++], script[i++], script[i++] * 24 + 12 << 8,
                            script[i++] * 24 + 12 << 8, script[i++], script[i++] == 1, false);
                    break;
                case 4:
                    nodeAction = SceneNode.createFadeNode(script[i++], script[i++] == 1);
                    break;
                case 5: {
                    // Reward or cost record (kind 11). Mode 0 grants the pairs in handleRecord.
                    // Mode 2 first adds a wait child bound to the slot character, so the script
                    // must be slotted.
                    byte linkFlag = script[i++];
                    SceneNode temp = null;
                    if (linkFlag == 2) {
                        temp = new SceneNode();
                        temp.flags = 1;
                        temp.behavior = characters[scriptSlots[id]];
                        nodeRoot.addChild(temp);
                    }
                    nodeAction = new SceneNode();
                    DataRecord data = new DataRecord(11);
                    data.intValues[0] = linkFlag;
                    byte count = script[i++];
                    data.intTable[0] = new int[count];
                    data.intTable[1] = new int[count];
                    for (int j = 0; j < count; j++) {
                        data.intTable[0][j] = script[i++];
                        data.intTable[1][j] = script[i++];
                    }
                    if (linkFlag == 2) {
                        data.intValues[1] = script[i++] + 140 + 1;
                        // With linkFlag 2 the node waits for record kind 19, which handleRecord
                        // posts once the cost is paid. state holds the wait node's position in the root.
                        // When the cost cannot be met, handleRecord copies that state back into
                        // the parent's frame.
                        nodeAction.flags = 19;
                        nodeAction.state = temp.indexInParent;
                    }
                    nodeAction.record = data;
                    nodeRoot.addChild(nodeAction);
                    if (linkFlag == 2) {
                        nodeRoot.addChild(SceneNode.createDialogNode(157, nodeRoot.variant));
                    }
                    break;
                }
                case 7: {
                    nodeAction = new SceneNode();
                    // Tile changes (kind 16). Each entry reads level, row, column and new tile id
                    // in that order. A level of -1 means the current level when handled.
                    DataRecord data7 = new DataRecord(16);
                    byte count7 = script[i++];
                    data7.intTable[3] = new int[count7];
                    data7.intTable[1] = new int[count7];
                    data7.intTable[2] = new int[count7];
                    data7.intTable[0] = new int[count7];
                    for (int j = 0; j < count7; j++) {
                        data7.intTable[3][j] = script[i++];
                        data7.intTable[1][j] = script[i++];
                        data7.intTable[2][j] = script[i++];
                        data7.intTable[0][j] = script[i++];
                    }
                    nodeAction.record = data7;
                    break;
                }
                case 8:
                    // Lock record: the operand 1 or 2 reaches kind 22, which sets or clears both
                    // control locks.
                    nodeAction = SceneNode.createLockNode(script[i++]);
                    break;
                case 9: {
                    nodeAction = new SceneNode();
                    // Spawn record (kind 23): item id, target level, then spawn Y and spawn X as
                    // tile centres.
                    DataRecord dataRecord = new DataRecord(23);
                    dataRecord.intValues[0] = 1;
                    dataRecord.intValues[5] = script[i++];
                    dataRecord.intValues[3] = script[i++];
                    dataRecord.intValues[2] = script[i++] * 24 + 12 << 8;
                    dataRecord.intValues[1] = script[i++] * 24 + 12 << 8;
                    nodeAction.record = dataRecord;
                    break;
                }
                case 10: {
                    nodeAction = new SceneNode();
                    // Stat record (kind 26). Stat 1 starts the credits, so that node waits for
                    // kind 29, which update posts when the roll ends.
                    DataRecord d10 = new DataRecord(26);
                    byte type10 = script[i++];
                    d10.intValues[0] = type10;
                    d10.intValues[1] = script[i++];
                    if (type10 == 1) {
                        nodeAction.flags = 29;
                    }
                    nodeAction.record = d10;
                    break;
                }
                case 14:
                    // Level change record (kind 24) to the given level, with 0 as the kind passed
                    // to enterLevel.
                    nodeAction = SceneNode.createLevelNode(script[i++], 0);
                    break;
                default:
                    break;
            }
            // case 5 adds its nodes itself
            if (code != 5) {
                nodeRoot.addChild(nodeAction);
            }
        }
        return nodeRoot;
    }

    /**
     * True when a type-2 actor in the live list has values[14] equal to tag.
     */
    public final boolean hasTaggedActor(int tag) {
        for (Actor node = actorHead; node != null; node = node.next) {
            if (node.type == 2 && node.values[14] == tag) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops every slot sequence and resets characters 0 to 2; the player is untouched.
     */
    private void resetSlots() {
        for (int i = 0; i < 3; ++i) {
            slotActions[i] = null;
            characters[i].reset();
        }
    }

    /**
     * Writes progress in a fixed order: hunger, spawnCounter, 31 resources, owned tools, 50 unlock
     * flags, stats, each slot character's level and position, events and triggers per level, the
     * three slot sequences and the tile overrides. loadState reads the same order, so both change
     * together. Owned ids and stats are stored as single bytes.
     */
    public final void saveState() {
        GameMidlet.instance.saving = true;
        GameMidlet.beginLoading();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Whole thousandths only; 59500 is written as 59.
            dos.writeShort(this.hunger / 1000);
            dos.writeByte(this.spawnCounter);
            for (int i = 0; i < 31; ++i) {
                dos.writeShort(this.resources[i]);
            }
            dos.writeByte(this.ownedUnits.length);
            for (int i = 0; i < this.ownedUnits.length; ++i) {
                dos.writeByte(this.ownedUnits[i]);
            }
            for (int i = 0; i < this.unlockedTiles.length; ++i) {
                dos.writeBoolean(this.unlockedTiles[i]);
            }
            for (int i = 0; i < this.unlockedUnits.length; ++i) {
                dos.writeBoolean(this.unlockedUnits[i]);
            }
            for (int i = 0; i < this.stats.length; ++i) {
                dos.writeByte(this.stats[i]);
            }
            for (int i = 0; i < 3; ++i) {
                dos.writeByte(this.characters[i].values[15]);
                dos.writeInt(this.characters[i].posX);
                dos.writeInt(this.characters[i].posY);
            }
            // Spawnable actors of the current level are added to its trigger list so the save
            // includes them. The cut below removes the same number of triples afterwards.
            int appended = 0;
            for (Actor node = this.actorHead; node != null; node = node.next) {
                if (node.type == 14 && this.isSpawnable(node.values[0])) {
                    this.recordSpawn(node, this.currentLevel);
                    ++appended;
                }
            }
            for (int i = 0; i < 9; ++i) {
                dos.writeShort(this.levelEvents[i].length);
                for (int j = 0; j < this.levelEvents[i].length; ++j) {
                    dos.writeShort(this.levelEvents[i][j]);
                }
                dos.writeShort(this.levelTriggers[i].length);
                for (int j = 0; j < this.levelTriggers[i].length; ++j) {
                    dos.writeShort(this.levelTriggers[i][j]);
                }
            }
            // drop the entries that were only recorded for this save
            for (int i = 0; i < appended; ++i) {
                this.levelTriggers[this.currentLevel] = GameMidlet.removeRange(this.levelTriggers[this.currentLevel],
                        this.levelTriggers[this.currentLevel].length - 3, this.levelTriggers[this.currentLevel].length - 1);
            }
            // Each slot writes a presence flag first, which loadState tests before reading a
            // sequence.
            for (int i = 0; i < 3; ++i) {
                if (this.slotActions[i] != null) {
                    dos.writeBoolean(true);
                    writeNode(this.slotActions[i], dos);
                } else {
                    dos.writeBoolean(false);
                }
            }
            for (int i = 0; i < 9; ++i) {
                dos.writeShort(this.spawnList[i].length);
                for (int j = 0; j < this.spawnList[i].length; ++j) {
                    dos.writeShort(this.spawnList[i][j]);
                }
            }
            // The stream is captured into the static buffer before SaveStore.save(1) runs, and
            // released afterwards.
            savedState = baos.toByteArray();
            dos.close();
            baos.close();
            SaveStore.save(1);
            savedState = null;
        } catch (Exception ignored) {
        }
        // The exit save runs once. hasSavedGame stays set, so later calls write only slot 1.
        if (!GameMidlet.hasSavedGame) {
            GameMidlet.hasSavedGame = true;
            SaveStore.save(0);
            MenuScreen.initMenus();
        }
    }

    /**
     * Reads the layout written by saveState, then always enters level 8 with the player at pixel
     * 252, 252 (64512 >> 8), the centre of tile 10, 10. Any read error stops the load where it is
     * and keeps what was read so far.
     */
    private void loadState() {
        try {
            SaveStore.load(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(savedState));
            this.hunger = dis.readShort() * 1000;
            this.spawnCounter = dis.readByte();
            for (int i = 0; i < 31; ++i) {
                this.resources[i] = dis.readShort();
            }
            // Owned ids come back as signed bytes widened to short.
            byte nOwnedCount = dis.readByte();
            this.ownedUnits = new short[nOwnedCount];
            for (int i = 0; i < nOwnedCount; ++i) {
                this.ownedUnits[i] = (short) dis.readByte();
            }
            for (int i = 0; i < this.unlockedTiles.length; ++i) {
                this.unlockedTiles[i] = dis.readBoolean();
            }
            for (int i = 0; i < this.unlockedUnits.length; ++i) {
                this.unlockedUnits[i] = dis.readBoolean();
            }
            for (int i = 0; i < this.stats.length; ++i) {
                this.stats[i] = (short) dis.readByte();
            }
            for (int i = 0; i < 3; ++i) {
                this.characters[i].values[15] = dis.readByte();
                this.characters[i].setX(dis.readInt());
                this.characters[i].setY(dis.readInt());
            }
            for (int i = 0; i < 9; ++i) {
                this.levelEvents[i] = new short[dis.readShort()];
                for (int j = 0; j < this.levelEvents[i].length; ++j) {
                    this.levelEvents[i][j] = dis.readShort();
                }
                this.levelTriggers[i] = new short[dis.readShort()];
                for (int j = 0; j < this.levelTriggers[i].length; ++j) {
                    this.levelTriggers[i][j] = dis.readShort();
                }
            }
            // Uids of the three slot roots are collected first, so links saved as uids can be
            // resolved once all roots exist.
            Hashtable hashtable = new Hashtable();
            for (int i = 0; i < 3; ++i) {
                boolean notNull = dis.readBoolean();
                if (notNull) {
                    this.slotActions[i] = this.readNode(dis);
                    hashtable.put(new Integer(this.slotActions[i].uid), this.slotActions[i]);
                }
            }
            for (int i = 0; i < 3; ++i) {
                linkNode(hashtable, this.slotActions[i]);
            }
            for (int i = 0; i < 9; ++i) {
                this.spawnList[i] = new short[dis.readShort()];
                for (int j = 0; j < this.spawnList[i].length; ++j) {
                    this.spawnList[i][j] = dis.readShort();
                }
            }
            // Kind 2 does not save on entry. Triggers saved with a level spawn when that level is
            // entered.
            this.enterLevel(8, 2);
            this.player.setX(64512);
            this.player.setY(64512);
            this.updateCamera(true);
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Scripted sequences (uid under 10000) store only uid, frame and each child's looping flag,
     * because readNode rebuilds them from nodeScripts. Other sequences serialize themselves fully,
     * with a length prefix.
     */
    private static void writeNode(SceneNode node, DataOutputStream dos) {
        try {
            if (node.uid >= 10000) {
                dos.writeBoolean(true);
                byte[] bytes = node.serialize();
                dos.writeShort(bytes.length);
                dos.write(bytes);
            } else {
                dos.writeBoolean(false);
                dos.writeShort(node.uid);
                dos.writeByte(node.frame);
                dos.writeByte(node.children.length);
                for (int i = 0; i < node.children.length; ++i) {
                    dos.writeBoolean(node.children[i].looping);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds a scripted sequence from its script, restores its frame and binds each child record
     * to the root again. Looping flags are written back by index, so the script must still produce
     * at least as many children as were saved.
     */
    private SceneNode readNode(DataInputStream dis) {
        SceneNode node = null;
        try {
            boolean nonBuiltIn = dis.readBoolean();
            if (nonBuiltIn) {
                byte[] bytes = new byte[dis.readShort()];
                dis.readFully(bytes);
                node = new SceneNode(bytes);
            } else {
                short nId = dis.readShort();
                byte frame = dis.readByte();
                node = this.buildNode(nId);
                node.frame = frame;
                for (int i = 0; i < node.childCount(); ++i) {
                    if (node.children[i] != null && node.children[i].record != null) {
                        bindRecord(node, node.children[i].record);
                    }
                }
                byte nChildren = dis.readByte();
                for (int i = 0; i < nChildren; ++i) {
                    node.children[i].looping = dis.readBoolean();
                }
            }
        } catch (Exception e) {
        }
        return node;
    }

    /**
     * Saved references are uids held in siblingUid and parentUid, and in nextNodeUid and prevNodeUid of records. Each is
     * replaced by the node from the table and set to -1, so it is resolved only once. A uid
     * missing from the table resolves to null.
     */
    private void linkNode(Hashtable list, SceneNode node) {
        if (node == null) {
            return;
        }
        if (node.siblingUid != -1) {
            node.nextSibling = (SceneNode) list.get(new Integer(node.siblingUid));
            node.siblingUid = -1;
        }
        if (node.parentUid != -1) {
            node.parent = (SceneNode) list.get(new Integer(node.parentUid));
            node.parentUid = -1;
        }
        if (node.record != null) {
            linkRecord(list, node.record);
        }
        if (node.children != null) {
            for (int i = 0; i < node.children.length; ++i) {
                linkNode(list, node.children[i]);
            }
        }
    }

    /**
     * Resolves the record's saved next and previous node uids, in the same way as linkNode.
     */
    private static void linkRecord(Hashtable list, DataRecord record) {
        if (record.nextNodeUid != -1) {
            record.nextNode = (SceneNode) list.get(new Integer(record.nextNodeUid));
            record.nextNodeUid = -1;
        }
        if (record.prevNodeUid != -1) {
            record.prevNode = (SceneNode) list.get(new Integer(record.prevNodeUid));
            record.prevNodeUid = -1;
        }
    }

    /**
     * Treats 9 levels as rows of three. Channel 2 steps back 3, channel 4 forward 3, channel 8
     * back 1 and channel 16 forward 1, and -1 means the step leaves 0 to 8. For example, (4, 2)
     * gives 1, but (1, 2) gives -1.
     */
    public static int neighborIndex(int i, int channel) {
        if (channel == 2) {
            int i2;
            if ((i2 = i - 3) >= 0) {
                return i2;
            }
        } else if (channel == 4) {
            int i2;
            if ((i2 = i + 3) < 9) {
                return i2;
            }
        } else if (channel == 8) {
            int i2;
            if ((i2 = i - 1) >= 0) {
                return i2;
            }
        } else {
            int i2;
            if (channel == 16 && (i2 = i + 1) < 9) {
                return i2;
            }
        }
        return -1;
    }

    /**
     * Switches to level. Kind 1 saves first. Spawnable actors of the old level are stored as
     * triggers before the list is cleared. The 400 map bytes are loaded, then the saved overrides,
     * placements, player, characters on this level, random creatures and stones are added. Finally
     * the list is ordered, the camera snapped, matured plots and stored triggers applied, and
     * pending records flushed.
     */
    private void enterLevel(int level, int levelId) {
        if (levelId == 1) {
            this.saveState();
            GameMidlet.instance.saving = false;
            GameMidlet.endLoading();
        }
        GameMidlet.beginLoading();
        // Without this, collected items lying on the old level would be lost when the list is
        // cleared.
        if (!this.noSpawnMode && this.currentLevel != -1) {
            for (Actor node = this.actorHead; node != null; node = node.next) {
                if (node.type == 14 && this.isSpawnable(node.values[0])) {
                    this.recordSpawn(node, this.currentLevel);
                }
            }
        }
        this.clearActors();
        this.currentLevel = level;
        String levelName = "L" + level;
        ResourceLoader.openPak("/res_1.pak");
        DataInputStream levelStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readEntry(levelName)));
        // 20 by 20 tiles, read first. The same stream then supplies the placement records to
        // loadPlacements.
        this.levelTiles = new byte[400];
        try {
            levelStream.readFully(this.levelTiles);
            levelStream.close();
        } catch (Exception ignored) {
        }
        ResourceLoader.setCaching(true);
        // isNight holds the channel-2 test: hour 18 through hour 5.
        this.isNight = this.matchesTimeOfDay(2);
        if (!this.noSpawnMode) {
            // Saved overrides replace tiles of the loaded map, so tilling and planting survive a
            // return visit.
            for (int i = 0; i < this.spawnList[level].length; i += 3) {
                this.setTileOnCurrent(this.spawnList[level][i], this.spawnList[level][i + 1], this.spawnList[level][i + 2], false);
            }
        }
        // The stream was closed above, but closing a ByteArrayInputStream has no effect, so the
        // rest of the entry is still readable.
        this.loadPlacements(levelStream);
        this.addActor(this.player);
        this.needCamera = false;
        this.focusActor = this.player;
        // A slot character joins only if its saved level (values[15]) is this one, but every
        // character is reset.
        for (int i = 0; i < 3; ++i) {
            if (this.characters[i].values[15] == level) {
                this.addActor(this.characters[i]);
            }
            this.characters[i].reset();
        }
        if (!this.noSpawnMode) {
            // Makes creatureCounts[level] draws from the day or night table. Draws that match no
            // entry give -1 and spawn nothing.
            byte[] rnd = pickWeighted(this.creatureCounts[this.currentLevel], this.matchesTimeOfDay(1) ? this.dayCreatures[this.currentLevel] : this.nightCreatures[this.currentLevel]);
            for (int i = 0; i < rnd.length; ++i) {
                if (rnd[i] >= 0) {
                    this.spawnRandom(rnd[i], 1);
                }
            }
        }
        if (!this.noSpawnMode) {
            this.scatterActors();
        }
        // Moves queued adds into the list before sorting and position setup, so newly spawned
        // actors are included.
        this.recomputeOrder();
        this.sortActors();
        for (Actor node = this.actorHead; node != null; node = node.next) {
            node.setX(node.posX);
            node.setY(node.posY);
        }
        this.updateCamera(true);
        // Kind 25 announces the entry. syncClock must run before the plot loop because the loop
        // compares times with calendar.
        this.postRecord(new DataRecord(25));
        this.syncClock();
        this.flushRecords();
        // The Calendar fields 1, 2, 5, 11, 12 and 13 are year, month, day of month, hour of day,
        // minute and second. A plot whose time has passed is reset to the first tilling tile,
        // grows a plant drawn from plotGrowth at its tile centre, and loses its 8-short event.
        for (int i = 0; i < this.levelEvents[this.currentLevel].length; i += 8) {
            Calendar eventCalendar = Calendar.getInstance();
            eventCalendar.set(1, this.levelEvents[this.currentLevel][i + 2]);
            eventCalendar.set(2, this.levelEvents[this.currentLevel][i + 3]);
            eventCalendar.set(5, this.levelEvents[this.currentLevel][i + 4]);
            eventCalendar.set(11, this.levelEvents[this.currentLevel][i + 5]);
            eventCalendar.set(12, this.levelEvents[this.currentLevel][i + 6]);
            eventCalendar.set(13, this.levelEvents[this.currentLevel][i + 7]);
            if (this.calendar.after(eventCalendar)) {
                this.setTileOnCurrent(this.levelEvents[this.currentLevel][i], this.levelEvents[this.currentLevel][i + 1], firstBuildChoice, true);
                Actor addActor = Actor.spawn(pickWeighted(1, this.plotGrowth)[0], this.levelEvents[this.currentLevel][i + 1] * 24 + 12 << 8, this.levelEvents[this.currentLevel][i] * 24 + 12 << 8);
                addActor.setX(addActor.posX);
                addActor.setY(addActor.posY);
                this.addActor(addActor);
                this.levelEvents[this.currentLevel] = GameMidlet.removeRange(this.levelEvents[this.currentLevel], i, i + 7);
                // The removal shifts the next event into index i, so stepping back 8 lets the loop
                // test it.
                i -= 8;
            }
        }
        for (int i = 0; i < this.levelTriggers[this.currentLevel].length; i += 3) {
            this.addActor(Actor.spawn(this.levelTriggers[this.currentLevel][i], this.levelTriggers[this.currentLevel][i + 1] << 8, this.levelTriggers[this.currentLevel][i + 2] << 8));
        }
        // Triggers are one-shot: spawned once, then emptied.
        this.levelTriggers[this.currentLevel] = new short[0];
        GameMidlet.endLoading();
        needsRedraw = true;
    }

    private void scatterActors() {
        for (int i = 0; i < 20; ++i) {
            for (int j = 0; j < 20; ++j) {
                int tile = this.tileAt(i, j);
                // Each tile whose id is in stoneTiles has a 4% chance of a type-3 actor at a random
                // pixel inside it.
                if (GameMidlet.containsByte(tile, stoneTiles) && GameMidlet.randomIndex(100) < 4) {
                    this.addActor(Actor.spawn(3, j * 24 + GameMidlet.randomIndex(24) << 8, i * 24 + GameMidlet.randomIndex(24) << 8));
                }
            }
        }
    }

    /**
     * Channel 0 always matches, channel 1 matches hours 6 to 17, channel 2 matches hours 18 to 5,
     * and any other channel never matches.
     */
    private boolean matchesTimeOfDay(int channel) {
        if (channel == 0) {
            return true;
        }
        if (channel == 1) {
            if (this.calendar.get(11) >= 6 && this.calendar.get(11) < 18) {
                return true;
            }
        } else if (channel == 2 && (this.calendar.get(11) >= 18 || this.calendar.get(11) < 6)) {
            return true;
        }
        return false;
    }

    /**
     * Unlinks every node so addActor accepts them again later.
     */
    private void clearActors() {
        Actor node = this.actorHead;
        while (node != null) {
            Actor next = node.next;
            node.prev = null;
            node.next = null;
            node = next;
        }
        this.actorHead = null;
        this.actorTail = null;
    }

    /**
     * Frames come from splitByWidth or a 16 by 16 split. These are static, so the constructor
     * calls this only before initialized is set.
     */
    private static void loadImages() {
        ResourceLoader.openPak("/res_0.pak");
        imgIcons = new PixelImage("ha.png").splitByWidth(5);
        imgHeart = new PixelImage("hb.png");
        imgHeartBig = new PixelImage("hb2.png");
        imgHud = new PixelImage("hi.png");
        imgArrow = new PixelImage("ia.png");
        imgBar = new PixelImage("lt.png");
        imgButtons = new PixelImage("lti.png").splitByWidth(2);
        imgTiles = new PixelImage("tb.png").split(16, 16);
        imgSelect = new PixelImage("tg.png");
        imgShadow = new PixelImage("ts.png");
        imgCursor = new PixelImage("tt.png").splitByWidth(2);
    }

    /**
     * Needs levelIds and imgBar, so it runs after sprites and images are loaded.
     */
    private void initState() {
        this.resources = new short[31];
        this.ownedUnits = new short[0];
        this.hintActor = Actor.spawnMarker(levelIds[13]);
        this.tabTop = this.viewTop + 2;
        this.tabBarHeight = imgBar.height;
        this.rowGap = 3;
        this.rowLeft = 3;
    }

    /**
     * Sizes the dialog box from the small font: 10 + 2 lines + 8 - 5. menuPadding is the left
     * inset of the reward line.
     */
    private void initLayout() {
        this.viewPad = this.viewTop >> 1;
        this.dialogWrapWidth = 118 - (GameMidlet.hintSprites[0].width + 2);
        this.dialogHeight = 10 + 2 * GameMidlet.fontHeight(GameScreen.smallFont) + 8 - 5;
        this.dialogStep = 2;
        this.menuPadding = 4 + GameMidlet.hintSprites[0].width + imgIcons[0].width + 2;
    }

    /**
     * Records are appended and handled in arrival order by flushRecords, including records posted
     * while another is being handled.
     */
    public final void postRecord(DataRecord rec) {
        this.messageQueue.addElement(rec);
    }

    private boolean hasRecords() {
        if (this.messageQueue == null) {
            return false;
        }
        return this.messageQueue.size() > 0;
    }

    /**
     * Takes the oldest record. removeElement deletes the first equal entry, which is element 0.
     */
    private DataRecord pollRecord() {
        DataRecord record = (DataRecord) this.messageQueue.elementAt(0);
        this.messageQueue.removeElement(record);
        return record;
    }

    private void setStateOnly(int stateId) {
        this.changeState(stateId, 0);
    }

    /**
     * Remembers the world sub-state only when leaving from mode 0, so menu-to-menu changes keep
     * the original.
     */
    private void changeState(int modeId, int stageId) {
        if (this.mode == 0) {
            this.previousSubState = this.subState;
        }
        this.mode = modeId;
        this.subState = stageId;
    }

    public final boolean isState(int modeId, int stageId) {
        return this.mode == modeId && this.subState == stageId;
    }

    /**
     * One frame of logic. It drains records, starts a queued sequence if none runs, updates the
     * camera, then runs either the world (mode 0) or the menu (mode 1). Hunger display easing and
     * fade timing run in both modes.
     */
    public final void update() {
        if (this.hasRecords()) {
            this.flushRecords();
        }
        // Starting a sequence posts its start record, so it is flushed at once instead of waiting
        // a frame.
        if (this.currentAction == null && this.actionQueue.size() > 0) {
            this.startNextSequence();
            this.flushRecords();
        }
        if (Actor.world == null) {
            return;
        }
        if (this.nextWaveTick != -1 && this.gameTick >= this.nextWaveTick) {
            this.nextWaveTick = -1;
        }
        this.updateCamera(false);
        switch (this.mode) {
            case 0: // main loop
                if (this.player.values[8] != 0) {
                    this.player.setMotion(2);
                }
                // Hunger exactly at one of these four values stops the player and queues dialog
                // 126.
                if (this.hunger == 4999 || this.hunger == 5000 || this.hunger == 9999 || this.hunger == 10000) {
                    this.player.clearFlags();
                    this.player.setMotion(2);
                    this.enqueueNode(SceneNode.createDialogNode(126, 3));
                }
                // The box rises by half the remaining gap, at least 1 pixel; a gap of 35 closes by
                // 17, 9, 4, 2, 1, 1, 1. A confirm press on the settled box pages by dialogStep
                // lines, and on the last page posts kind 10 to close it. For example, 5 lines page
                // from 0 to 2 to 4, and 4 + 2 >= 5 closes.
                if (this.dialogLines != null) {
                    if (this.dialogScroll > this.dialogMax) {
                        int speed = Math.max(1, this.dialogScroll - this.dialogMax >> 1);
                        this.dialogScroll -= speed;
                    }
                    if (this.dialogScroll == this.dialogMax && (GameMidlet.consumePressed(16) || GameMidlet.consumePressed(64))) {
                        if (this.dialogStart + this.dialogStep >= this.dialogLines.length) {
                            this.postRecord(new DataRecord(10, this.player, this.selectedActor));
                        } else {
                            this.dialogStart += this.dialogStep;
                        }
                    }
                    GameMidlet.clearKeys();
                }
                if (this.subState == 1) {
                    this.updateAction();
                }
                for (Actor node = this.actorHead; node != null; node = node.next) {
                    boolean flag = true;
                    // Type-5 actors pause during dialogs and fades, and type-12 actors tick twice
                    // per update.
                    if (node.type == 5 && (this.dialogLines != null || this.fadeState != 0)) {
                        flag = false;
                    }
                    if (flag && node.visible) {
                        node.tick();
                        if (node.type == 12) {
                            node.tick();
                        }
                    }
                }
                // Removals are applied before adds. A node queued for both is therefore unlinked
                // and then appended again.
                this.sweepActors();
                this.recomputeOrder();
                // After the current notice expires, the next queued reward shows only when no
                // sequence runs and no dialog is open. While a reward line is up it slides left 10
                // pixels per update after toastDelay, stopping at -128.
                if (this.toastUntil < this.gameTick) {
                    if (this.currentAction == null && this.dialogLines == null && this.queuedBuys.size() > 0) {
                        short[] order = (short[]) this.queuedBuys.elementAt(0);
                        this.queuedBuys.removeElementAt(0);
                        this.showReward(order[0], order[1], order[2]);
                    }
                } else if (this.toastText != null && this.gameTick > this.toastDelay && this.toastX > -128) {
                    this.toastX -= 10;
                }
                if (this.gameTick < this.hintUntil) {
                    this.hintActor.tick();
                }
                // Sorting after the adds puts new actors into this frame's draw order.
                this.sortActors();
                ++this.frameCount;
                this.gameTick += 40;
                // The credits roll 3 pixels per update until scrollY reaches scrollMax, then post
                // kind 29 for any node waiting on it.
                if (this.creditLines != null) {
                    if (this.scrollY > this.scrollMax) {
                        if (this.frameCount % 1 == 0) {
                            this.scrollY -= 3;
                        }
                    } else {
                        this.creditLines = null;
                        this.postRecord(new DataRecord(29));
                    }
                }
                // Both menu keys act only with no dialog and no fade. Key 64 leaves for the global
                // menu screen, and key 128 opens the tabs unless the player has fainted.
                if (this.dialogLines == null && this.fadeState == 0) {
                    if (GameMidlet.isHeld(64)) {
                        GameMidlet.clearKeys();
                        MenuScreen.openMenu(8, true);
                        GameMidlet.state = 6;
                        break;
                    }
                    if (!this.levelCleared && this.dialogLines == null && GameMidlet.isHeld(128)) {
                        GameMidlet.clearKeys();
                        if (!this.isState(0, 2)) {
                            this.openDefaultMenu();
                        }
                    }
                }
                break;
            case 1:
                this.updateMenu();
                break;
            default:
                break;
        }
        if (this.shownHunger != this.hunger) {
            if (this.shownHunger < this.hunger) {
                // The HUD value eases toward hunger by half the gap, at least 1. From
                // 60000 toward 64000 it steps +2000, +1000, +500 and so on.
                this.shownHunger += Math.max(1, this.hunger - this.shownHunger >> 1);
            } else if (this.shownHunger > this.hunger) {
                this.shownHunger -= Math.max(1, this.shownHunger - this.hunger >> 1);
            }
            needsRedraw = true;
        }
        // While fading out, paint skips drawWorld and draws only the bars, so no HUD repaint is
        // requested then.
        if (this.fadeState != 2) {
            needsRedraw = true;
        }
        // After 17 counted updates a fade-in becomes clear (0) and a fade-out becomes black (4),
        // and kind 18 is posted.
        if (this.fadeState == 1 || this.fadeState == 2) {
            ++this.fadeTicks;
            if (this.fadeTicks > 16) {
                if (this.fadeState == 1) {
                    this.fadeState = 0;
                } else {
                    this.fadeState = 4;
                }
                this.postRecord(new DataRecord(18));
            }
        }
    }

    /**
     * Menu input. Key 128 closes and restores the world sub-state, keys 4 and 8 cycle tabs with
     * wrap-around, held 1 and 2 move or scroll every 100 ms, and keys 16 or 64 confirm.
     */
    private void updateMenu() {
        if (GameMidlet.consumePressed(128)) {
            GameMidlet.clearKeys();
            this.menuItems = null;
            this.menuEnabled = null;
            this.menuIds = null;
            this.menuLocked = null;
            this.menuChecked = null;
            this.changeState(0, this.previousSubState);
        } else if (GameMidlet.consumePressed(4)) {
            --this.tabIndex;
            if (this.tabIndex < 0) {
                this.tabIndex = this.tabs.length - 1;
            }
            this.openMenuById(this.tabs[this.tabIndex]);
            this.cursor = 0;
            this.firstRow = 0;
        } else if (GameMidlet.consumePressed(8)) {
            ++this.tabIndex;
            if (this.tabIndex > this.tabs.length - 1) {
                this.tabIndex = 0;
            }
            this.openMenuById(this.tabs[this.tabIndex]);
            this.cursor = 0;
            this.firstRow = 0;
        } else if (GameMidlet.isHeld(1) && this.repeatUntil == -1L) {
            this.repeatUntil = System.currentTimeMillis() + 100L;
            if (this.menuOpen) {
                this.moveCursorUp(false);
                if (this.cursor < 0) {
                    this.cursor = this.menuItems.length - 1;
                    this.moveCursorUp(true);
                    // After wrapping to the last row, the page is aligned so the cursor sits at
                    // its bottom. The loop then shifts down past disabled detail rows just below
                    // the page. For example, with 4 rows per page and the cursor at 5, firstRow is
                    // 2, and becomes 3 if row 6 is a detail row.
                    this.firstRow = Math.max(0, this.cursor - this.rowsPerPage + 1);
                    while (this.firstRow + this.rowsPerPage < this.menuEnabled.length && !this.menuEnabled[this.firstRow + this.rowsPerPage]) {
                        ++this.firstRow;
                    }
                } else {
                    this.firstRow = Math.min(this.firstRow, this.cursor);
                }
            } else if (this.menuPage == 3 || this.menuItems.length > this.rowsPerPage) {
                --this.firstRow;
                if (this.firstRow < 0) {
                    if (this.menuPage == 3) {
                        this.firstRow = 49;
                    } else {
                        this.firstRow = this.menuItems.length - this.rowsPerPage;
                    }
                }
                if (this.menuPage == 3) {
                    this.rebuildMenu();
                }
            }
        } else if (GameMidlet.isHeld(2) && this.repeatUntil == -1L) {
            this.repeatUntil = System.currentTimeMillis() + 100L;
            if (this.menuOpen) {
                this.moveCursorDown(false);
                // Running past the last row wraps back to the top.
                if (this.cursor > this.menuItems.length - 1) {
                    this.cursor = 0;
                    this.firstRow = 0;
                } else {
                    this.firstRow = Math.max(this.firstRow, this.cursor - this.rowsPerPage + 1);
                    while (this.firstRow + this.rowsPerPage < this.menuEnabled.length && !this.menuEnabled[this.firstRow + this.rowsPerPage]) {
                        ++this.firstRow;
                    }
                }
            } else if (this.menuPage == 3 || this.menuItems.length > this.rowsPerPage) {
                ++this.firstRow;
                if (this.menuPage == 3) {
                    if (this.firstRow >= 50) {
                        this.firstRow = 0;
                    }
                    this.rebuildMenu();
                } else if (this.firstRow > this.menuItems.length - this.rowsPerPage) {
                    this.firstRow = 0;
                }
            }
        } else if (GameMidlet.consumePressed(16) || GameMidlet.consumePressed(64)) {
            this.confirmSelection();
        }
        // The repeat window ends only after its time passes, so holding a key moves about once per
        // 100 ms.
        if (this.repeatUntil != -1L && System.currentTimeMillis() > this.repeatUntil) {
            this.repeatUntil = -1L;
        }
    }

    /**
     * Moves the cursor up to the nearest enabled row. With forward false it steps before testing,
     * and with forward true it tests the current row first. The loop bound stops it by -1, where a
     * negative cursor means none was found. The page scrolls up to keep the cursor visible.
     */
    private void moveCursorUp(boolean forward) {
        if (this.menuEnabled != null && this.menuEnabled.length != 0) {
            for (int i = this.cursor; i > -2; --i) {
                if (!forward) {
                    --this.cursor;
                }
                if (this.cursor < 0 || this.cursor >= 0 && this.cursor < this.menuEnabled.length && this.menuEnabled[this.cursor]) {
                    break;
                }
                if (forward) {
                    --this.cursor;
                }
            }
            if (this.cursor < this.firstRow) {
                this.firstRow = this.cursor;
            }
        }
    }

    /**
     * Moves the cursor down to the next enabled row, with the same step-first or test-first choice
     * as moveCursorUp. A cursor equal to menuItems.length means none remained.
     */
    private void moveCursorDown(boolean forward) {
        if (this.menuEnabled != null && this.menuEnabled.length != 0) {
            for (int i = this.cursor; i < this.menuItems.length; ++i) {
                if (!forward) {
                    ++this.cursor;
                }
                if (this.cursor >= this.menuItems.length) {
                    break;
                }
                if (this.menuEnabled[this.cursor]) {
                    return;
                }
                if (forward) {
                    ++this.cursor;
                }
            }
        }
    }

    /**
     * Sets calendar from system time plus timeOffset. The final get makes Calendar compute its
     * fields now.
     */
    private void syncClock() {
        this.now.setTime(System.currentTimeMillis() + this.timeOffset);
        this.calendar.setTime(this.now);
        this.calendar.get(10);
    }

    /**
     * Ends any action, marks the fainted state, locks scripts and queues one sequence. It shows
     * the faint text, fades out, moves to level 8 without saving, places the player at the tile
     * 10, 10 centre, fades in, shows the wake text, returns to state 0, 0, then wakes and unlocks.
     */
    public final void faint() {
        this.endAction();
        this.changeState(0, 2);
        this.scriptLocked = true;
        this.player.setFrame(levelIds[9]);
        this.player.clearFlags();
        GameMidlet.clearKeys();
        SceneNode faintText = SceneNode.createDialogNode(127, 3);
        SceneNode fadeOut = SceneNode.createFadeNode(0, false);
        SceneNode toCamp = SceneNode.createLevelNode(8, 2);
        SceneNode placePlayer = SceneNode.createWalkNode(3, -1, 64512, 64512, 4, true, false);
        SceneNode cameraOnPlayer = SceneNode.createCameraNode(3, true);
        SceneNode fadeIn = SceneNode.createFadeNode(1, false);
        SceneNode wakeText = SceneNode.createDialogNode(128, 3);
        SceneNode nodeAction = new SceneNode();
        DataRecord record = new DataRecord(28);
        record.intValues[0] = 0;
        record.intValues[1] = 0;
        nodeAction.record = record;
        SceneNode wake = SceneNode.createWakeNode(3, 0);
        SceneNode unlock = SceneNode.createLockNode(2);
        this.enqueueSequence(new SceneNode[]{faintText, fadeOut, toCamp, placePlayer, cameraOnPlayer, fadeIn, wakeText, nodeAction, wake, unlock});
    }

    /**
     * Begins player action mod, which must be 0 to 7 because actionCooldowns has 8 entries. A
     * non-negative cooldown sets a deadline that many ticks ahead (200 is 5 frames), and
     * updateAction ends the action there.
     */
    public final void startAction(int mod) {
        // Action 2 keeps key bit 16 because the throw charges while it is held.
        if (mod != 2) {
            GameMidlet.clearKeyBits(16);
        }
        switch (mod) {
            case 0: {
                GameMidlet.clearKeys();
                reelCount = 0;
                resultUntil = -1L;
                fishingResult = -1;
                // Casts at the facing angle plus randomMod(31), with speed 768 (3 pixels per
                // update) and a moveLimit of 6400. The camera follows the float.
                castAngle = GameMidlet.normalizeAngle(Actor.angleOf(this.player.values[9]) + GameMidlet.randomMod(31));
                caughtFish = -1;
                fishDifficulty = -1;
                this.floatActor = createActor(7, this.player.posX, this.player.posY);
                this.floatActor.moveLimit = 6400;
                this.floatActor.velX = GameMidlet.fixedMul((long) GameMidlet.sine(castAngle), (long) 768);
                this.floatActor.velY = GameMidlet.fixedMul((long) -GameMidlet.cosine(castAngle), (long) 768);
                this.floatActor.speed = 768;
                this.floatActor.drawOffset = -128;
                this.floatActor.setFrame(levelIds[11]);
                this.floatActor.setState(2);
                this.floatActor.setRadius(128);
                this.floatActor.layer = 2;
                this.addActor(this.floatActor);
                this.followActor(this.floatActor);
                fishingStage = 0;
                break;
            }
            case 1: {
                pendingActor = this.selectedActor;
                // values[1] and values[2] are the target tile's row and column. Tile centres swap
                // them into pixel y and x, so row 2, column 5 gives x 132 and y 60.
                int tX = pendingActor.values[1];
                int tY = pendingActor.values[2];
                if (tY >= 0 && tY < 20 && tX >= 0 && tX < 20) {
                    int tile = this.tileAt(tX, tY);
                    for (int i = 0; i < buildChoices.length - 1; ++i) {
                        if (tile == buildChoices[i]) {
                            this.setTileOnCurrent(tX, tY, buildChoices[i + 1], false);
                        }
                    }
                    int baseX = tY * 24 + 12 << 8;
                    int baseY = tX * 24 + 12 << 8;
                    for (int i = 0; i < 3; ++i) {
                        this.addActor(Actor.spawnParticle(4, levelIds[6], baseX, baseY, GameMidlet.randomMod(256), GameMidlet.randomMod(256), 768, 8));
                    }
                }
                break;
            }
            case 2:
                if (this.selectedActor != null) {
                    pendingActor = this.selectedActor;
                    // Without a selected actor nothing is held, and updateAction does not throw on
                    // release.
                    controlLocked = true;
                }
                break;
            case 4: {
                pendingActor = this.selectedActor;
                // Plants: the tile becomes 9 through an override, and a maturity time 600000 ms
                // (10 minutes) ahead is stored as an event for enterLevel.
                this.setTileOnCurrent(pendingActor.values[1], pendingActor.values[2], 9, true);
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date(cal.getTime().getTime() + 600000L));
                this.levelEvents[this.currentLevel] = GameMidlet.concat(this.levelEvents[this.currentLevel], new short[]{(short) pendingActor.values[1], (short) pendingActor.values[2], (short) cal.get(1), (short) cal.get(2), (short) cal.get(5), (short) cal.get(11), (short) cal.get(12), (short) cal.get(13)});
                break;
            }
            case 6:
                // A type-5 selection grants the reward pair for its level, then waits 800 ticks
                // before the next use. Any other selection is busied, handed to a kind 4 record
                // for its item reward, and released.
                if (this.selectedActor.type == 5) {
                    byte[] sfx = this.rewardRows[this.selectedActor.values[26]];
                    int tick = this.unitLevels[this.selectedActor.values[25]] << 1;
                    this.applyReward(sfx[tick], sfx[tick + 1], true, 0);
                    this.selectedActor.cooldown = this.gameTick + 800;
                    GameScreen.playSound(0);
                    break;
                }
                this.pendingActor = this.selectedActor;
                this.pendingActor.busy = true;
                this.postRecord(new DataRecord(4, this.player, this.pendingActor));
                this.pendingActor.release();
                break;
            default:
                break;
        }
        // An action with a non-negative cooldown runs under a lock until its deadline. Any other
        // action clears the deadline.
        if (actionCooldowns[mod] >= 0) {
            this.controlLocked = true;
            this.actionDeadline = this.gameTick + actionCooldowns[mod];
        } else {
            this.actionDeadline = -1;
        }
        this.player.clearFlags();
        this.player.begin();
        setActionSprite(mod);
        this.actionStartTick = this.gameTick;
        this.lastAction = mod;
        this.changeState(0, 1);
    }

    private void setActionSprite(int mod) {
        // actionStates[mod] holds a target flag followed by one state per facing step. If entry 0 is
        // 0, the state goes on the player; otherwise it goes on the player's first sub-actor.
        byte state = this.actionStates[mod][Actor.facingIndex(this.player.values[9]) + 1];
        if (this.actionStates[mod][0] == 0) {
            this.player.setState(state);
            return;
        }
        this.player.subActors[0].setState(state);
    }

    /**
     * Advances the running action each world update. Fishing steps through its stages and throwing
     * waits for key release. A timed action ends when gameTick passes actionDeadline.
     */
    private void updateAction() {
        switch (this.lastAction) {
            case 0: {
                // Any direction press while no result is pending cancels fishing through the
                // endAction at the end of this case. Each consumePressed call is made only until
                // one returns true.
                if (!GameMidlet.consumePressed(1) && !GameMidlet.consumePressed(2) && !GameMidlet.consumePressed(4) && !GameMidlet.consumePressed(8) || this.fishingResult != -1) {
                    if (this.fishingStage == 1 || this.fishingStage == 2 || this.fishingStage == 3) {
                        // Reeling counts only once hooked (stage 3). It pulls the fish's target
                        // 2048 (8 pixels) toward the player. During a bite, each press counts, and
                        // more than 8 counted presses end with result 1 after 250 ticks.
                        if (GameMidlet.consumePressed(16) && this.fishingStage != 1 && this.fishingStage != 2) {
                            int angle = GameMidlet.angleBetween(this.fishActor.posX, this.fishActor.posY, this.player.posX, this.player.posY);
                            this.fishActor.values[0] = this.fishActor.posX + GameMidlet.fixedMul((long) GameMidlet.sine(angle), (long) 2048);
                            this.fishActor.values[1] = this.fishActor.posY + GameMidlet.fixedMul((long) -GameMidlet.cosine(angle), (long) 2048);
                            if (this.biteUntil != -1) {
                                this.lastReelTick = this.gameTick;
                                ++this.reelCount;
                                if (this.reelCount > 8) {
                                    this.fishingResult = 1;
                                    this.fishingStage = 4;
                                    this.resultUntil = this.gameTick + 250;
                                    return;
                                }
                            }
                        }
                        // Once the float is back within 57600 of the player, a hooked fish is
                        // landed with splashes and a reward after 1000 ticks. In stages 1 and 2
                        // the action just ends, because resultUntil is still -1 and stage 4 stops
                        // on the next update without a reward.
                        if (GameMidlet.distance((long) this.player.posX, (long) this.player.posY, (long) this.floatActor.posX, (long) this.floatActor.posY) < 57600) {
                            if (this.fishingStage == 3) {
                                this.catchX = this.fishActor.posX;
                                this.catchY = this.fishActor.posY;
                                this.fishingResult = 0;
                                this.resultUntil = this.gameTick + 1000;
                                this.fishActor.setFrame(levelIds[21]);
                                this.fishActor.flag = true;
                                this.controlLocked = true;
                                GameScreen.playSound(0);
                            }
                            this.releaseFloat();
                            this.fishingStage = 4;
                            return;
                        }
                    }
                    // Every 500 ticks a fish is drawn for the hour. A fish whose unitLevels entry
                    // is -1 means nothing arrives, and the wait restarts.
                    if (this.fishingStage == 1) {
                        if (this.fishWaitUntil == -1) {
                            this.fishWaitUntil = this.gameTick + 500;
                        } else if (this.gameTick > this.fishWaitUntil) {
                            byte picked = pickWeighted(1, this.matchesTimeOfDay(1) ? this.dayFish[this.currentLevel] : this.nightFish[this.currentLevel])[0];
                            this.caughtFish = picked;
                            this.fishDifficulty = this.unitLevels[picked];
                            if (this.fishDifficulty != -1) {
                                int angle = GameMidlet.normalizeAngle(Actor.angleOf(this.player.values[9]) + GameMidlet.randomMod(90));
                                // The fish appears 5120 (20 pixels) from the float, at the facing
                                // angle plus randomMod(90).
                                this.fishActor = Actor.spawnFish(this.floatActor.posX + GameMidlet.fixedMul(5120L, GameMidlet.sine(angle)), this.floatActor.posY + GameMidlet.fixedMul(5120L, -GameMidlet.cosine(angle)));
                                this.addActor(this.fishActor);
                                this.fishingStage = 2;
                                return;
                            }
                            this.fishWaitUntil = this.gameTick + 500;
                        }
                    }
                    // First contact is a bite. Its length comes from the difficulty tables, and
                    // the fish's target is set 8 pixels from the float along the player-to-float
                    // direction.
                    if (this.fishingStage == 2 && GameMidlet.distance((long) this.floatActor.posX, (long) this.floatActor.posY, (long) this.fishActor.posX, (long) this.fishActor.posY) < 2304) {
                        this.floatActor.setState(1);
                        this.addActor(Actor.spawnSplash(this.floatActor.posX, this.floatActor.posY));
                        this.biteUntil = this.gameTick + unitAttackRates[this.fishDifficulty] + GameMidlet.randomIndex(unitAttackTimingMods[this.fishDifficulty]);
                        int angle = GameMidlet.angleBetween(this.player.posX, this.player.posY, this.floatActor.posX, this.floatActor.posY);
                        this.fishActor.values[0] = this.floatActor.values[0] + GameMidlet.fixedMul(2048L, GameMidlet.sine(angle));
                        this.fishActor.values[1] = this.floatActor.values[1] + GameMidlet.fixedMul(2048L, -GameMidlet.cosine(angle));
                        this.fishingStage = 3;
                    }
                    if (this.fishingStage == 3) {
                        if (this.biteUntil != -1) {
                            if (this.gameTick >= this.biteUntil) {
                                this.biteUntil = -1;
                                this.lastBiteCheck = this.gameTick;
                                this.floatActor.setState(0);
                            }
                        } else if (this.gameTick >= this.lastBiteCheck + hitCheckIntervals[this.fishDifficulty]) {
                            this.lastBiteCheck = this.gameTick;
                            if (GameMidlet.randomIndex(101) < unitHitThresholds[this.fishDifficulty]) {
                                this.biteUntil = this.gameTick + unitAttackRates[this.fishDifficulty] + GameMidlet.randomIndex(unitAttackTimingMods[this.fishDifficulty]);
                                this.floatActor.setState(1);
                                this.addActor(Actor.spawnSplash(this.floatActor.posX, this.floatActor.posY));
                            }
                        }
                        // The float is placed 8 pixels from the fish's target toward the player,
                        // so it trails the fish on the line.
                        int angle = GameMidlet.angleBetween(this.fishActor.values[0], this.fishActor.values[1], this.player.posX, this.player.posY);
                        this.floatActor.values[0] = this.fishActor.values[0] + GameMidlet.fixedMul(2048L, GameMidlet.sine(angle));
                        this.floatActor.values[1] = this.fishActor.values[1] + GameMidlet.fixedMul(2048L, -GameMidlet.cosine(angle));
                        // One counted reel fades for each 400 ticks without reeling.
                        if (this.reelCount > 0 && this.gameTick >= this.lastReelTick + 400) {
                            this.lastReelTick = this.gameTick;
                            --this.reelCount;
                        }
                        // If the fish drifts further than fixedMul(38400, 38400) from the player,
                        // it escapes with result 2, shown for 500 ticks.
                        if (GameMidlet.distance((long) this.player.posX, (long) this.player.posY, (long) this.fishActor.posX, (long) this.fishActor.posY) > GameMidlet.fixedMul(38400L, 38400L)) {
                            this.releaseFloat();
                            this.releaseFish();
                            this.fishingStage = 4;
                            this.fishingResult = 2;
                            this.resultUntil = this.gameTick + 500;
                            return;
                        }
                    }
                    if (this.fishingStage == 4) {
                        if (this.gameTick > this.resultUntil) {
                            if (this.fishingResult == 0) {
                                // The catch grants the catalogue item for this fish with style 2,
                                // which picks text 124 for building kinds, and sets its catalogue
                                // flag.
                                this.applyReward(GameMidlet.indexOf(this.fishCatalogueIds, this.caughtFish), 1, true, 2);
                                if (!this.unlockedTiles[this.caughtFish]) {
                                    this.unlockedTiles[this.caughtFish] = true;
                                }
                                this.controlLocked = false;
                            } else if (this.fishingResult == 1) {
                                this.enqueueNode(SceneNode.createDialogNode(121, 3));
                            } else if (this.fishingResult == 2) {
                                this.enqueueNode(SceneNode.createDialogNode(122, 3));
                            }
                            this.endAction();
                            break;
                        }
                        if (this.fishingResult == 0 && this.frameCount % 4 == 0) {
                            this.addActor(Actor.spawnSplash(this.catchX + GameMidlet.randomMod(2048), this.catchY + GameMidlet.randomMod(2048)));
                        }
                    }
                    break;
                }
                this.endAction();
                return;
            }
            // Throw: charge while key 16 is held. Release throws along the line to the held actor.
            // The length is elapsed ticks plus 800, capped at 1500, so 300 ticks held gives 1100.
            case 2:
                if (!GameMidlet.isHeld(16)) {
                    GameMidlet.clearKeyBits(16);
                    if (this.pendingActor != null) {
                        int length = Math.min(this.gameTick - this.actionStartTick + 800, 1500);
                        int angle = GameMidlet.angleBetween(this.player.posX, this.player.posY, this.pendingActor.posX, this.pendingActor.posY);
                        int dX = GameMidlet.fixedMul((long) length, (long) GameMidlet.sine(angle));
                        int dY = GameMidlet.fixedMul((long) length, (long) -GameMidlet.cosine(angle));
                        Actor node = Actor.spawnThrown(this.player.posX + dX, this.player.posY + dY, 5120, dX, dY, length >> 1);
                        node.launch();
                        this.addActor(node);
                        this.endAction();
                    }
                    break;
                }
                // At full charge the key bit is cleared.
                if (this.gameTick - this.actionStartTick >= 1500) {
                    GameMidlet.clearKeyBits(16);
                }
                break;
            default:
                break;
        }
        if (this.actionDeadline != -1 && this.gameTick >= this.actionDeadline) {
            this.endAction();
            this.controlLocked = false;
        }
    }

    /**
     * Fishing returns the camera to the player, starts the 1000-tick timer and removes the float
     * and fish. A throw unlocks control. Every action then clears the player's targets and
     * selection and returns to sub-state 0.
     */
    public final void endAction() {
        switch (this.lastAction) {
            case 0:
                this.followActor(this.player);
                this.nextWaveTick = this.gameTick + 1000;
                this.releaseFloat();
                this.releaseFish();
                break;
            case 2:
                this.controlLocked = false;
                break;
            default:
                break;
        }
        this.player.values[12] = -1;
        this.player.values[11] = -1;
        this.player.begin();
        this.setSelected(null);
        this.pendingActor = null;
        this.lastAction = -1;
        this.changeState(0, 0);
    }

    private void releaseFish() {
        if (this.fishActor != null) {
            this.fishActor.release();
            this.fishActor = null;
        }
    }

    private void releaseFloat() {
        if (this.floatActor != null) {
            this.floatActor.release();
            this.floatActor = null;
        }
    }

    private void followActor(Actor actor) {
        this.setFocusActor(actor, false);
    }

    /**
     * With focus true the camera locks to actor and arrival is awaited. With focus false the
     * change is ignored while a lock holds.
     */
    private void setFocusActor(Actor actor, boolean focus) {
        if (focus) {
            this.cameraLocked = true;
        } else if (this.cameraLocked) {
            return;
        }
        this.focusActor = actor;
        if (focus) {
            this.cameraArrivalPending = true;
        }
    }

    /**
     * Places count actors of id at tile centres in rows and columns 5 to 14. It keeps drawing
     * until the chosen tile has mask bit 1 and at least one of its four neighbours also has it, so
     * it never returns if no such tile exists.
     */
    private void spawnRandom(int id, int count) {
        for (int i = 0; i < count; ++i) {
            boolean pass;
            int y;
            int x;
            do {
                pass = false;
                x = 5 + GameMidlet.randomIndex(10);
                y = 5 + GameMidlet.randomIndex(10);
                if (!this.hasFlag(x - 1, y, 1) && !this.hasFlag(x + 1, y, 1) && !this.hasFlag(x, y - 1, 1) && !this.hasFlag(x, y + 1, 1)) {
                    pass = true;
                }
            } while (pass || !this.hasFlag(x, y, 1));
            this.addActor(Actor.spawnAt(y * 24 + 12 << 8, x * 24 + 12 << 8, id));
        }
    }

    /**
     * weights holds (id, percent) pairs. Each draw takes r = randomIndex(100) and returns the
     * first id whose running total exceeds r, or -1. For {5, 30, 7, 50}, r = 40 passes 30, then is
     * below 80, so the draw gives 7, while r = 85 gives -1.
     */
    private static byte[] pickWeighted(int count, byte[] weights) {
        byte[] map = new byte[count];
        for (int i = 0; i < count; ++i) {
            int r = GameMidlet.randomIndex(100);
            int acc = 0;
            boolean found = false;
            for (int j = 0; j < weights.length; j += 2) {
                byte id = weights[j];
                acc += weights[j + 1];
                if (r < acc) {
                    found = true;
                    map[i] = id;
                    break;
                }
            }
            if (!found) {
                map[i] = -1;
            }
        }
        return map;
    }

    /**
     * The goal is the focus pivot's offset from the view centre, shifted down by viewPad, in fixed
     * point. likeGoal jumps the whole way. Otherwise half the gap is limited through
     * clampMagnitude by cameraSmoothing, so a 30-pixel gap asks for 3840, 15 pixels. A gap within
     * 1 pixel snaps, and other steps move at least 1 pixel.
     */
    private void updateCamera(boolean likeGoal) {
        int goalX = 0;
        int goalY = 0;
        if (this.focusActor != null) {
            int offsetX = this.cameraX + (this.viewWidth >> 1);
            int offsetY = this.cameraY + (this.viewHeight >> 1) + this.viewPad;
            goalX = this.focusActor.pivotX - offsetX << 8;
            goalY = this.focusActor.pivotY - offsetY << 8;
            if (likeGoal) {
                this.camVelX = goalX;
                this.camVelY = goalY;
            } else {
                this.camVelX = GameMidlet.clampMagnitude(goalX >> 1, this.cameraSmoothing);
                this.camVelY = GameMidlet.clampMagnitude(goalY >> 1, this.cameraSmoothing);
            }
            if (Math.abs(goalX) <= 256) {
                this.camVelX = goalX;
            } else if (this.camVelX > 0 && this.camVelX < 256) {
                this.camVelX = 256;
            } else if (this.camVelX < 0 && this.camVelX > -256) {
                this.camVelX = -256;
            }
            if (Math.abs(goalY) <= 256) {
                this.camVelY = goalY;
            } else if (this.camVelY > 0 && this.camVelY < 256) {
                this.camVelY = 256;
            } else if (this.camVelY < 0 && this.camVelY > -256) {
                this.camVelY = -256;
            }
        }
        // The view is pinned inside the world. Hitting an edge stops motion on that axis.
        if (this.camVelX != 0) {
            this.camX += this.camVelX;
            if (this.camX < 0) {
                this.camX = 0;
                this.camVelX = 0;
            } else if (this.camX + (this.viewWidth << 8) > this.worldPixelW << 8) {
                this.camX = (this.worldPixelW << 8) - (this.viewWidth << 8);
                this.camVelX = 0;
            }
        }
        if (this.camVelY != 0) {
            this.camY += this.camVelY;
            if (this.camY < 0) {
                this.camY = 0;
                this.camVelY = 0;
            } else if (this.camY + (this.viewHeight << 8) > this.worldPixelH << 8) {
                this.camY = (this.worldPixelH << 8) - (this.viewHeight << 8);
                this.camVelY = 0;
            }
        }
        this.cameraX = this.camX >> 8;
        this.cameraY = this.camY >> 8;
        // A locked move counts as arrived when the goal is reached, or when it cannot get closer
        // because the view touches an edge. Kind 13 then reports the focus actor.
        if (this.cameraLocked && this.cameraArrivalPending && (goalX == 0 && goalY == 0 || (goalX != 0 || goalY != 0) && (this.cameraX == 0 || this.cameraX == this.worldPixelW - this.viewWidth || this.cameraY == 0 || this.cameraY == this.worldPixelH - this.viewHeight))) {
            this.cameraArrivalPending = false;
            this.postRecord(new DataRecord(13, this.focusActor));
        }
    }

    public static Actor createActorOf(int type) {
        return createActor(type, 0, 0);
    }

    public static Actor createActor(int type, int x, int y) {
        return new Actor(type, x, y);
    }

    /**
     * Queues node for the list. A node with a link set counts as already listed and is not queued.
     */
    public final void addActor(Actor node) {
        if (node.next == null && node.prev == null) {
            this.flushAdds.addElement(node);
        }
    }

    /**
     * Appends the queued actors at the tail in queue order, then empties the queue.
     */
    private void recomputeOrder() {
        Enumeration enumeration = this.flushAdds.elements();
        while (enumeration.hasMoreElements()) {
            Actor node = (Actor) enumeration.nextElement();
            if (this.actorHead == null) {
                this.actorHead = node;
                this.actorTail = node;
                continue;
            }
            this.actorTail.next = node;
            node.prev = this.actorTail;
            this.actorTail = node;
        }
        this.flushAdds.removeAllElements();
    }

    public final void queueRemove(Actor node) {
        this.flushRemoves.addElement(node);
    }

    /**
     * Unlinks each queued actor and patches head and tail. An actor in phase 2 is only hidden and
     * stays linked.
     */
    private void sweepActors() {
        Enumeration enumeration = this.flushRemoves.elements();
        while (enumeration.hasMoreElements()) {
            Actor node = (Actor) enumeration.nextElement();
            if (node.phase == 2) {
                node.visible = false;
                continue;
            }
            if (node.prev != null) {
                node.prev.next = node.next;
            }
            if (node.next != null) {
                node.next.prev = node.prev;
            }
            if (node == this.actorHead) {
                this.actorHead = node.next;
            }
            if (node == this.actorTail) {
                this.actorTail = node.prev;
            }
            node.prev = null;
            node.next = null;
            node.sortNext = null;
        }
        this.flushRemoves.removeAllElements();
    }

    /**
     * Fish ids take their catalogue name; other ids read text 60 + id.
     */
    private String unitName(int itemId) {
        if (GameMidlet.containsByte(itemId, this.fishItems)) {
            return unitLabel(GameMidlet.lookupByte(this.fishCatalogueIds, itemId));
        }
        return MainMidlet.getText(60 + itemId);
    }

    private static String buildingLabel(int index) {
        return MainMidlet.getText(56 + index);
    }

    private static String unitLabel(int index) {
        return MainMidlet.getText(81 + index);
    }

    private static String unitDescription(int index) {
        return MainMidlet.getText(130 + index);
    }

    private static String unitTitle(int index) {
        return MainMidlet.getText(137 + index);
    }

    /**
     * Building kinds show a centred box with text 123, or text 124 for style 2, and an icon from
     * boxIcons, for 400 ticks. Other rewards show "+ n x name" (n only when above 1), which starts
     * sliding at 1000 ticks and is gone at 1500.
     */
    private void showReward(int unit, int value, int whichButton) {
        if (Actor.isBuildingKind(unit)) {
            this.hintIcon = null;
            for (int i = 0; i < this.boxIcons.length; ++i) {
                if (unit == this.boxIcons[i][0]) {
                    this.hintIcon = imgIcons[this.boxIcons[i][1]];
                    break;
                }
            }
            String hintText;
            if (whichButton == 2) {
                hintText = MainMidlet.formatTextArgs(124, new String[]{this.unitName(unit)});
            } else {
                hintText = MainMidlet.formatTextArgs(123, new String[]{this.unitName(unit)});
            }
            this.hintLines = GameMidlet.wrapText(hintText, 123, GameScreen.boldFont);
            this.toastText = null;
            this.toastUntil = this.gameTick + 400;
            return;
        }
        this.hintIcon = null;
        this.hintLines = null;
        this.toastText = "+ " + (value > 1 ? value + " x " : "") + this.unitName(unit);
        this.toastX = this.menuPadding;
        this.toastDelay = this.gameTick + 1000;
        this.toastUntil = this.gameTick + 1500;
    }

    private void applyReward(int unitId, int amount, boolean newEntry, int plusReward) {
        this.applyRewardEx(unitId, amount, newEntry, plusReward, true);
    }

    /**
     * Adds amount of unitId. Items in toolItems are owned at most once and kept in ownedUnits;
     * everything else is a counter capped at 9999. newEntry merges into a queued entry with the
     * same id, so two gains of 1 show as one toast of 2.
     */
    private void applyRewardEx(int unitId, int amount, boolean newEntry, int plusReward, boolean plusAmount) {
        if (amount == 0) {
            return;
        }
        if (GameMidlet.containsByte(unitId, this.collectedFood)) {
            // Ids in collectedFood map into unlockedUnits starting from id 4.
            this.unlockedUnits[unitId - 4] = true;
        }
        // Merging adds to a queued entry's amount, so two gains of 1 appear as one notice of 2.
        if (newEntry) {
            boolean replace = true;
            for (int i = 0; i < this.queuedBuys.size(); ++i) {
                short[] entry = (short[]) this.queuedBuys.elementAt(i);
                if (entry[0] == unitId) {
                    entry[1] += amount;
                    replace = false;
                    break;
                }
            }
            if (replace) {
                this.queuedBuys.addElement(new short[]{(short) unitId, (short) amount, (short) plusReward});
            }
        }
        // A tool is appended even if already owned. The counts beside it are capped at 9999, so a
        // gain of 5 on 9998 leaves 9999.
        if (GameMidlet.containsByte(unitId, this.toolItems)) {
            this.ownedUnits = GameMidlet.concat(this.ownedUnits, new short[]{(short) unitId});
            this.updateFlags();
        } else {
            this.resources[unitId] = (short) Math.min(9999, this.resources[unitId] + amount);
            if (plusAmount && this.mode == 1) {
                this.rebuildMenu();
            }
        }
        // For each slot character waiting on a cost (anim state 1, record mode 2) that includes
        // this item, the hint shows only if the count before this gain was below the cost. For
        // example, with a cost of 5, going from 3 to 4 shows "4/5". Going above the cost clears
        // the hint, so 6 of 5 hides it.
        int total = this.countOf(unitId);
        int needLeft = total - amount;
        int i = 0;
        while (i < 3) {
            int channelBefore = this.characters[i].subActors[0].animState;
            DataRecord rec = this.characters[i].reset();
            int channelAfter = this.characters[i].subActors[0].animState;
            int cost;
            if (channelBefore != 1 || rec == null || rec.intValues[0] != 2 || (cost = this.characters[i].costOf(unitId)) == -1 || needLeft >= cost) {
                i++;
                continue;
            }
            this.hintNeed = cost;
            this.hintActor.setState(channelAfter);
            this.hintUntil = this.gameTick + 2000;
            this.hintHave = this.countOf(unitId);
            if (this.hintHave > this.hintNeed) {
                this.hintHave = -1;
                this.hintNeed = -1;
                this.hintUntil = -1L;
                return;
            }
            break;
        }
    }

    /**
     * Tool slots follow ownership of item 2 (secondary) and item 1 (primary).
     */
    private void updateFlags() {
        if (this.canAfford(2)) {
            this.secondaryToolSlot = 0;
        } else {
            this.secondaryToolSlot = -1;
        }
        if (this.canAfford(1)) {
            this.primaryToolSlot = 0;
            return;
        }
        this.primaryToolSlot = -1;
    }

    private int applyCost(int unitId, int amount) {
        return this.adjustResource(unitId, amount, true);
    }

    /**
     * Removes every owned copy of a tool, or subtracts from a count without going below 0 and
     * resets the slot characters. On the menu it refreshes the list. The result is always 0.
     */
    private int adjustResource(int unitId, int amount, boolean refresh) {
        if (amount == 0) {
            return 0;
        }
        if (GameMidlet.containsByte(unitId, this.toolItems)) {
            for (int i = 0; i < this.ownedUnits.length; ++i) {
                if (this.ownedUnits[i] == unitId) {
                    this.ownedUnits = GameMidlet.removeRange(this.ownedUnits, i, i);
                    --i;
                }
            }
            this.updateFlags();
        } else {
            this.resources[unitId] = (short) Math.max(0, this.resources[unitId] - amount);
            for (int i = 0; i < 3; ++i) {
                this.characters[i].reset();
            }
        }
        if (refresh && this.mode == 1) {
            this.refreshItems();
        }
        return 0;
    }

    /**
     * After a rebuild the cursor moves to the next enabled row, or the previous one if none
     * follows. An empty items page drops selection.
     */
    private void refreshItems() {
        this.rebuildMenu();
        this.moveCursorDown(true);
        if (this.cursor >= this.menuItems.length) {
            this.moveCursorUp(false);
        }
        if (this.mode == 1 && this.menuPage == 0 && this.menuPage == 0 && this.menuItems.length == 0) {
            this.menuOpen = false;
        }
    }

    public final boolean canAfford(int unitId) {
        return this.hasEnough(unitId, 1);
    }

    /**
     * Tools count as held when any copy is owned; counts must reach amount.
     */
    private boolean hasEnough(int unitId, int amount) {
        if (GameMidlet.containsByte(unitId, this.toolItems)) {
            return GameMidlet.containsShort(unitId, this.ownedUnits);
        }
        return this.resources[unitId] >= amount;
    }

    public final boolean hasSecondaryTool() {
        return this.secondaryToolSlot >= 0;
    }

    public final boolean hasPrimaryTool() {
        return this.primaryToolSlot >= 0;
    }

    /**
     * A tool counts 1 however many copies are owned.
     */
    private int countOf(int unitId) {
        if (GameMidlet.containsByte(unitId, this.toolItems)) {
            for (int i = 0; i < this.ownedUnits.length; ++i) {
                if (this.ownedUnits[i] == unitId) {
                    return 1;
                }
            }
            return 0;
        }
        return this.resources[unitId];
    }

    private boolean hasAnyResource() {
        for (int i = 0; i < this.resources.length; ++i) {
            if (this.resources[i] > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs until the queue is empty, including records posted while handling, so one call can
     * carry a sequence through many steps.
     */
    private void flushRecords() {
        while (this.hasRecords()) {
            this.handleRecord(this.pollRecord());
        }
    }

    /**
     * Each record is first offered to currentAction and to each slot sequence, so one record can
     * advance several sequences. It is then acted on by kind.
     */
    private void handleRecord(DataRecord rec) {
        if (this.currentAction != null) {
            this.applyNode(this.currentAction, rec);
        }
        for (int i = 0; i < 3; ++i) {
            if (this.slotActions[i] != null) {
                this.applyNode(this.slotActions[i], rec);
            }
        }
        switch (rec.kind) {
            case 1:
                // Kind 1 goes to its endHandler unless that actor has type 3.
                if (rec.endHandler != null && rec.endHandler.type != 3) {
                    rec.endHandler.handle(rec);
                    return;
                }
                break;
            case 4:
                this.applyReward(rec.endHandler.values[0], 1, true, 0);
                return;
            case 5:
                // Kind 5 opens a dialog only if none is open. Speaker 3 shows the text alone, and
                // other speakers prefix a label from text 56 + speaker. The box starts at the
                // bottom edge, 128, and slides up. A type-2 selection takes the camera.
                if (this.dialogLines == null) {
                    String messageText = MainMidlet.getText(rec.intValues[0]);
                    if (rec.intValues[1] != 3) {
                        messageText = buildingLabel(rec.intValues[1]) + ": " + messageText;
                    }
                    this.dialogLines = GameMidlet.wrapText(messageText, this.dialogWrapWidth, GameScreen.smallFont);
                    this.dialogScroll = 128;
                    this.dialogMax = 128 - this.dialogHeight;
                    this.dialogStart = 0;
                    this.controlLocked = true;
                    if (this.selectedActor != null && this.selectedActor.type == 2) {
                        this.followActor(this.selectedActor);
                        return;
                    }
                }
                break;
            case 6:
                // Kind 6 starts a sequence by posting a start (kind 9) for its first child.
                // Sequences from buildSequence begin with a flags-6 child that this same record
                // completes through applyNode.
                this.postRecord(new DataRecord(9, rec.nextNode.children[0]));
                return;
            case 7:
                // Kind 7 ends a sequence. It frees the camera, triggers the slot character,
                // detaches the sequence from currentAction, its parent or its slot, and resets the
                // owner's character.
                this.cameraLocked = false;
                if (DataRecord.intCounts != null) {
                    this.postRecord(new DataRecord(13));
                }
                if (rec.nextNode.variant != -1) {
                    this.characters[rec.nextNode.variant].trigger();
                }
                if (rec.nextNode == this.currentAction) {
                    this.currentAction = null;
                } else if (rec.nextNode.parent != null) {
                    rec.nextNode.parent.removeChild(rec.nextNode);
                } else if (rec.nextNode.variant != -1) {
                    this.slotActions[rec.nextNode.variant] = null;
                }
                if (rec.prevNode != null && rec.prevNode.variant != -1) {
                    this.characters[rec.prevNode.variant].reset();
                }
                // Scripted sequences start their follow-ups. A follow-up equal to the ending id
                // restarts it in its slot at frame 0. Id 9 counts toward spawnCounter and starts
                // only from the third listing on.
                if (rec.nextNode.uid < 10000) {
                    byte[] value = this.spawnLists[rec.nextNode.uid];
                    for (int i = 0; i < value.length; ++i) {
                        boolean branch = true;
                        if (value[i] == 9) {
                            ++this.spawnCounter;
                            branch = this.spawnCounter >= 3;
                        }
                        if (value[i] == rec.nextNode.uid) {
                            rec.nextNode.frame = 0;
                            this.slotActions[rec.nextNode.variant] = rec.nextNode;
                            branch = false;
                        }
                        if (branch) {
                            this.setSlot(value[i]);
                        }
                    }
                }
                break;
            case 8:
                // Kind 8 marks a finished child as looping, which cost nodes read as already
                // visited.
                rec.nextNode.looping = true;
                return;
            case 9: {
                // Kind 9: a child became current. A child record is bound to its sequence and
                // posted, and a child with flags 0 has nothing to wait for, so the sequence
                // advances at once. A child without a record just before a cost node also advances
                // at once.
                SceneNode current = rec.nextNode;
                if (rec.nextNode.record != null) {
                    this.bindRecord(rec.nextNode.parent, rec.nextNode.record);
                    this.postRecord(rec.nextNode.record);
                    if (rec.nextNode.flags == 0) {
                        this.finishNode(rec.nextNode.parent);
                    }
                }
                SceneNode parent = current.parent;
                if (current.record == null && parent.frame < parent.childCount() - 1 && parent.children[parent.frame + 1].record != null
                        && parent.children[parent.frame + 1].record.kind == 11 && parent.children[parent.frame + 1].record.intValues[0] == 2) {
                    this.finishNode(parent);
                    return;
                }
                break;
            }
            case 10:
                // Kind 10 closes the dialog, resets the character it belonged to and returns the
                // camera to the player. Control unlocks unless scriptLocked is set.
                if (!this.scriptLocked) {
                    this.controlLocked = false;
                }
                this.dialogLines = null;
                for (int i = 0; i < 4; ++i) {
                    if (this.characters[i] == rec.endHandler) {
                        this.characters[i].reset();
                        break;
                    }
                }
                this.followActor(this.player);
                return;
            case 11:
                // Kind 11 mode 0 grants every (item, amount) pair.
                switch (rec.intValues[0]) {
                    case 0:
                        for (int i = 0; i < rec.intTable[0].length; ++i) {
                            this.applyReward(rec.intTable[0][i], rec.intTable[1][i], true, 0);
                        }
                        break;
                    // On the first visit the cost node is marked looping and shows its request
                    // text without charging. Later visits show the text only if the cost is
                    // unaffordable. An affordable later visit charges, unless cheatMenuOpen, and
                    // posts kind 19 to pass the node. Every other path rewinds the frame to the
                    // wait child and resets the character.
                    case 2: {
                        boolean toQueue = false;
                        int blockId = -1;
                        int blockId2 = -1;
                        if (rec.prevNode.currentChild().looping) {
                            if (!this.canUseRecord(rec)) {
                                blockId2 = rec.prevNode.variant;
                                blockId = rec.intValues[1];
                            }
                        } else {
                            toQueue = true;
                            rec.prevNode.currentChild().looping = true;
                            blockId2 = rec.prevNode.variant;
                            blockId = rec.intValues[1];
                        }
                        if (blockId >= 0) {
                            this.enqueueNode(SceneNode.createDialogNode(blockId, blockId2));
                        }
                        if (!toQueue && this.canUseRecord(rec)) {
                            boolean pay = true;
                            if (GameMidlet.cheatMenuOpen) {
                                pay = false;
                            }
                            if (pay) {
                                for (int i = 0; i < rec.intTable[0].length; ++i) {
                                    this.applyCost(rec.intTable[0][i], rec.intTable[1][i]);
                                }
                            }
                            DataRecord mark = new DataRecord(19);
                            mark.nextNode = rec.prevNode;
                            this.postRecord(mark);
                            break;
                        }
                        rec.prevNode.frame = rec.prevNode.currentChild().state;
                        this.characters[rec.prevNode.variant].reset();
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 12:
                // Kind 12 mode 3 focuses the camera on the player or a slot character. Any nonzero
                // mode sets the speed, where 0 or less means 5120, and may snap at once.
                switch (rec.intValues[0]) {
                    case 3:
                        if (rec.intValues[4] == 3) {
                            this.setFocusActor(this.player, true);
                            break;
                        }
                        this.setFocusActor(this.characters[rec.intValues[4]], true);
                        break;
                    default:
                        break;
                }
                if (rec.intValues[0] != 0) {
                    if (rec.intValues[5] <= 0) {
                        this.cameraSmoothing = 5120;
                    } else {
                        this.cameraSmoothing = rec.intValues[5];
                    }
                    if (rec.boolValues[1]) {
                        this.updateCamera(true);
                        return;
                    }
                }
                break;
            case 13:
                this.cameraSmoothing = 5120;
                return;
            case 14: {
                // Kind 14 goes to the slot character in intValues[7], which then triggers.
                Actor cmd = this.characters[rec.intValues[7]];
                cmd.handle(rec);
                cmd.triggerAll();
                return;
            }
            case 16:
                // Kind 16 writes each tile change to its level's overrides, and to the live map
                // only for the current level.
                for (int i = 0; i < rec.intTable[0].length; ++i) {
                    int spawnLevel;
                    if ((spawnLevel = rec.intTable[3][i]) == -1) {
                        spawnLevel = this.currentLevel;
                    }
                    this.setTileAtLevel(spawnLevel, rec.intTable[1][i], rec.intTable[2][i], rec.intTable[0][i], true);
                }
                break;
            case 17:
                // Kind 17 value 0 closes any dialog, repaints and fades out; value 1 snaps the
                // camera and fades in. boolValues[0] makes the fade instant.
                if (rec.intValues[0] == 0) {
                    this.dialogLines = null;
                    GameMidlet.repaintNow();
                    this.fadeOut(rec.boolValues[0]);
                    return;
                }
                if (rec.intValues[0] == 1) {
                    this.updateCamera(true);
                    this.fadeIn(rec.boolValues[0]);
                    return;
                }
                break;
            case 18:
                needsRedraw = true;
                return;
            case 22:
                switch (rec.intValues[0]) {
                    case 1:
                        this.controlLocked = true;
                        this.scriptLocked = true;
                        break;
                    case 2:
                        this.controlLocked = false;
                        this.scriptLocked = false;
                        break;
                    default:
                        break;
                }
                return;
            case 23: {
                if (this.noSpawnMode && GameMidlet.containsByte(rec.intValues[5], this.collectedFood)) {
                    break;
                }
                int spawnX = rec.intValues[1];
                int spawnY = rec.intValues[2];
                int targetLevel;
                // A level of -2 means the current one. Spawns for other levels are stored and
                // appear on entry. In noSpawnMode, ids in collectedFood are dropped.
                if ((targetLevel = rec.intValues[3]) == -2) {
                    targetLevel = this.currentLevel;
                }
                if (targetLevel == this.currentLevel) {
                    this.addActor(Actor.spawn(rec.intValues[5], spawnX, spawnY));
                    return;
                }
                this.recordSpawnAt(rec.intValues[5], spawnX, spawnY, targetLevel);
                return;
            }
            case 24:
                this.enterLevel(rec.intValues[0], rec.intValues[1]);
                return;
            case 26:
                // Kind 26 stores a stat. Stat 0 clears the level by releasing all actors except
                // types 1 and 2 and type-14 id 30, and by setting every tile except 73, 74 and 75
                // to 23.
                this.stats[rec.intValues[0]] = (short) rec.intValues[1];
                switch (rec.intValues[0]) {
                    case 0:
                        this.levelCleared = true;
                        for (Actor actor = this.actorHead; actor != null; actor = actor.next) {
                            if (actor.type != 1 && actor.type != 2 && (actor.type != 14 || actor.values[0] != 30)) {
                                actor.release();
                            }
                        }
                        for (int i = 0; i < this.levelTiles.length; ++i) {
                            if (this.levelTiles[i] != 73 && this.levelTiles[i] != 74 && this.levelTiles[i] != 75) {
                                this.levelTiles[i] = 23;
                            }
                        }
                        break;
                    case 1: {
                        // Stat 1 starts the credits from the bottom edge. scrollMax is minus the
                        // text height, so 10 lines of 12-pixel text need 150 pixels, about 93
                        // updates at 3 pixels each.
                        this.creditLines = GameMidlet.wrapText(MainMidlet.getText(14), 118, GameScreen.smallFont);
                        this.scrollY = 128;
                        int totalH = GameScreen.smallFontHeight + 3;
                        this.scrollMax = this.scrollY - 128 - this.creditLines.length * totalH;
                        break;
                    }
                    case 3:
                        victoryShown = true;
                        break;
                    default:
                        break;
                }
                return;
            case 27:
                // Kind 27 revives the player and refills hunger to 60000.
                this.player.setFrame(levelIds[8]);
                this.player.begin();
                this.hunger = 60000;
                return;
            case 28:
                this.changeState(rec.intValues[0], rec.intValues[1]);
                break;
            default:
                break;
        }
    }

    /**
     * True when every (item, amount) pair in the cost table is held, or whenever cheatMenuOpen is
     * set.
     */
    public final boolean canUseRecord(DataRecord rec) {
        if (GameMidlet.cheatMenuOpen) {
            return true;
        }
        for (int i = 0; i < rec.intTable[0].length; ++i) {
            if (!this.hasEnough(rec.intTable[0][i], rec.intTable[1][i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Advances before when its current child waits for this record.
     */
    private void applyNode(SceneNode before, DataRecord rec) {
        SceneNode current = before.currentChild();
        if (current != null && matchesNode(current, rec)) {
            this.finishNode(before);
        }
    }

    /**
     * The kinds must match. A child bound to an actor also needs that endHandler, and a child with
     * a nextSibling needs that nextNode.
     */
    private static boolean matchesNode(SceneNode node, DataRecord rec) {
        if (rec.kind == node.flags) {
            if (node.behavior != null && rec.endHandler != node.behavior) {
                return false;
            }
            if (node.nextSibling != null && rec.nextNode != node.nextSibling) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Posts kind 8 for the finished child, then kind 7 if the sequence is done, or kind 9 for the
     * new current child.
     */
    private void finishNode(SceneNode before) {
        SceneNode current = before.currentChild();
        before.nextFrame();
        SceneNode nextChild = before.currentChild();
        this.postRecord(new DataRecord(8, current));
        if (before.isAtEnd()) {
            this.postRecord(new DataRecord(7, before));
            return;
        }
        this.postRecord(new DataRecord(9, nextChild));
    }

    public final void enqueueSequence(SceneNode[] nodes) {
        this.actionQueue.addElement(buildSequence(nodes, true));
    }

    public final void enqueueNode(SceneNode node) {
        this.enqueueSequence(new SceneNode[]{node});
    }

    private void queueSequenceItem(SceneNode node) {
        this.actionQueue.addElement(node);
    }

    private void startNextSequence() {
        if (this.actionQueue.size() > 0) {
            this.currentAction = (SceneNode) this.actionQueue.elementAt(0);
            this.actionQueue.removeElementAt(0);
            this.postRecord(new DataRecord(6, this.currentAction));
        }
    }

    /**
     * isAction adds a leading child with flags 6, which the start record from startNextSequence
     * completes.
     */
    private static SceneNode buildSequence(SceneNode[] nodes, boolean isAction) {
        SceneNode root = new SceneNode();
        if (isAction) {
            SceneNode wait = new SceneNode();
            wait.flags = 6;
            root.addChild(wait);
        }
        for (int i = 0; i < nodes.length; ++i) {
            root.addChild(nodes[i]);
        }
        return root;
    }

    /**
     * Links record to its owning sequence. A character command (kind 14) also gets its slot
     * character as startHandler.
     */
    private void bindRecord(SceneNode owner, DataRecord record) {
        record.prevNode = owner;
        if (record.kind == 14) {
            record.startHandler = this.characters[record.intValues[7]];
        }
    }

    /**
     * Instant fades jump to their end state and post kind 18 at once. Timed fades restart
     * fadeTicks for update to count.
     */
    private void fadeOut(boolean instant) {
        if (instant) {
            this.postRecord(new DataRecord(18));
            this.fadeState = 4;
            return;
        }
        this.fadeTicks = 0;
        this.fadeState = 2;
    }

    private void fadeIn(boolean instant) {
        if (instant) {
            this.postRecord(new DataRecord(18));
            this.fadeState = 0;
            return;
        }
        this.fadeTicks = 0;
        this.fadeState = 1;
    }

    public final void setSelected(Actor node) {
        this.selectedActor = node;
        this.updateSelectionKind();
    }

    // picks the HUD icon for the selected actor
    private void updateSelectionKind() {
        int oldvalue = this.cursorKind;
        if (this.selectedActor == null) {
            this.cursorKind = -1;
        } else if (this.selectedActor.isDead()) {
            this.cursorKind = -2;
        } else {
            switch (this.selectedActor.type) {
                case 2:
                    this.cursorKind = 4;
                    break;
                case 3: {
                    int value = this.selectedActor.values[0];
                    if (value == 23) {
                        this.cursorKind = 0;
                        break;
                    }
                    if (value == lastBuildChoice) {
                        this.cursorKind = 3;
                        break;
                    }
                    if (value != buildChoices[0] && value != buildChoices[1]) {
                        break;
                    }
                    this.cursorKind = 1;
                    break;
                }
                case 5:
                    if (this.selectedActor.values[22] == 4) {
                        this.cursorKind = -2;
                        break;
                    }
                    this.cursorKind = 2;
                    break;
                case 14:
                    if (this.selectedActor.values[0] == 30) {
                        this.cursorKind = 4;
                    }
                    break;
                default:
                    break;
            }
        }
        if (oldvalue != this.cursorKind) {
            needsRedraw = true;
        }
    }

    /**
     * Tests mask bits of the tile's id. Positions outside the map have no flags.
     */
    public final boolean hasFlag(int x, int y, int id) {
        if (x >= 0 && y >= 0 && x < 20 && y < 20) {
            return (id & this.tileMasks[this.tileAt(x, y)]) > 0;
        }
        return false;
    }

    /**
     * x is the row and y the column. Outside the map the result is -1.
     */
    public final int tileAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < 20 && y < 20) {
            return this.levelTiles[x * 20 + y];
        }
        return -1;
    }

    private void setTileOnCurrent(int x, int y, int val, boolean temp) {
        this.setTileAtLevel(this.currentLevel, x, y, val, temp);
    }

    /**
     * temp also records the change as a persisted override. Only the current level's live map is
     * written.
     */
    private void setTileAtLevel(int levelIndex, int x, int y, int val, boolean temp) {
        if (temp) {
            this.setPathEntry(x, y, val, levelIndex);
        }
        if (x >= 0 && y >= 0 && x < 20 && y < 20) {
            if (levelIndex == this.currentLevel) {
                this.levelTiles[x * 20 + y] = (byte) val;
            }
        }
    }

    /**
     * Updates each stored triple for this tile, or appends a new one, so a tile keeps a single
     * override.
     */
    private void setPathEntry(int tileX, int tileY, int value, int levelIndex) {
        boolean set = false;
        for (int i = 0; i < this.spawnList[levelIndex].length; i += 3) {
            if (this.spawnList[levelIndex][i] == tileX && this.spawnList[levelIndex][i + 1] == tileY) {
                set = true;
                this.spawnList[levelIndex][i + 2] = (short) value;
            }
        }
        if (!set) {
            this.spawnList[levelIndex] = GameMidlet.concat(this.spawnList[levelIndex], new short[]{(short) tileX, (short) tileY, (short) value});
        }
    }

    /**
     * Id 3 never persists, while id 30 and ids in collectedFood do.
     */
    private boolean isSpawnable(int id) {
        if (id == 3) {
            return false;
        }
        if (id != 30 && !GameMidlet.containsByte(id, this.collectedFood)) {
            return false;
        }
        return true;
    }

    private void recordSpawn(Actor node, int level) {
        this.recordSpawnAt(node.values[0], node.posX, node.posY, level);
    }

    /**
     * Stores whole pixels, so posX 21504 is kept as 84.
     */
    private void recordSpawnAt(int id, int posX, int posY, int level) {
        if (!this.isSpawnable(id)) {
            return;
        }
        this.levelTriggers[level] = GameMidlet.concat(this.levelTriggers[level], new short[]{(short) id, (short) (posX >> 8), (short) (posY >> 8)});
    }

    // radix sort of the drawable actors by depth key, linked through sortNext
    private void sortActors() {
        Actor zeros = this.actorHead;
        Actor ones = null;
        Actor next;
        // Links each actor to the next actor that is active, visible and sortable. The head itself
        // is taken as it is.
        for (Actor a = zeros; a != null; a = next) {
            if ((next = a.next) != null) {
                while ((!next.isActive() || !next.visible || !next.sortable) && (next = next.next) != null) {
                }
            }
            a.sortNext = next;
        }
        // A least-significant-digit radix sort over 30 key bits. Each pass stably splits the chain
        // into zeros then ones, so the result ascends by key and later actors draw on top.
        for (int bit = 0; bit < 30; ++bit) {
            int mask = 1 << bit;
            Actor actor = zeros;
            if (zeros == null) {
                actor = ones;
            }
            zeros = null;
            ones = null;
            Actor zerosTail = null;
            Actor onesTail = null;
            Actor following;
            for (; actor != null; actor = following) {
                following = actor.sortNext;
                actor.sortNext = null;
                // The depth key is posY plus 25600 (100 pixels) per layer; for example, posY 12800
                // on layer 1 gives 38400. Keys must be non-negative and below 2^30.
                int key = actor.posY + actor.layer * 25600;
                if ((key & mask) != 0) {
                    if (ones == null) {
                        ones = actor;
                    } else {
                        onesTail.sortNext = actor;
                    }
                    onesTail = actor;
                } else {
                    if (zeros == null) {
                        zeros = actor;
                    } else {
                        zerosTail.sortNext = actor;
                    }
                    zerosTail = actor;
                }
                // Keeps the zeros chain joined to the ones chain, so the next pass walks both.
                if (zerosTail != null) {
                    zerosTail.sortNext = ones;
                }
            }
        }
        this.firstDrawn = zeros;
        if (this.firstDrawn == null) {
            this.firstDrawn = ones;
        }
    }

    /**
     * Mode 0 draws the victory screen if set, and otherwise the world (not while fading out), fade
     * overlay, credits and dialog with their hints. Mode 1 draws the menu.
     */
    public final void paint(Graphics g) {
        if (Actor.world == null) {
            return;
        }
        switch (this.mode) {
            case 0:
                if (victoryShown) {
                    GameMidlet.fillScreen(g, 0);
                    g.setClip(0, 0, 128, 128);
                    g.setColor(-1);
                    String k1 = "\u606d\u559c\u4f60\uff0c\u901a\u5173\u4e86";
                    g.drawString(k1, 128 - GameScreen.smallFont.stringWidth(k1) >> 1, 64, 0);
                    String k2 = "\u8bf7\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
                    g.drawString(k2, 128 - GameScreen.smallFont.stringWidth(k2) >> 1, 128 - GameScreen.smallFont.getHeight() - 1, 0);
                    // Any key clears the victory screen and asks GameMidlet to reset.
                    if (GameMidlet.consumeAnyKey()) {
                        victoryShown = false;
                        GameMidlet.resetRequested = true;
                    }
                    return;
                }
                if (this.fadeState != 2) {
                    this.drawWorld(g);
                }
                this.drawOverlay(g);
                if (this.creditLines != null) {
                    saveClip(g, 0, this.viewTop + 2, 128, 128 - (this.viewTop + 2));
                    int y = this.scrollY;
                    g.setColor(16777215);
                    // Lines above the top edge only advance y by the font height. Drawing stops
                    // once y passes the bottom, with 3 pixels between lines.
                    for (int i = 0; i < this.creditLines.length && y <= 128; y += 3, ++i) {
                        if (y > 0) {
                            y += GameMidlet.drawText(g, GameScreen.smallFont, this.creditLines[i], 2, 64, y, 17);
                        } else {
                            y += GameMidlet.fontHeight(GameScreen.smallFont);
                        }
                    }
                    restoreClip(g);
                }
                if (this.dialogLines != null) {
                    int textX;
                    if (GameMidlet.mirrored) {
                        textX = 5;
                    } else {
                        textX = 5 + GameMidlet.hintSprites[0].width + 2;
                    }
                    // Text appears only once the box has settled at dialogMax, dialogStep lines
                    // from dialogStart.
                    drawFade(g, this.dialogScroll);
                    if (this.dialogScroll == this.dialogMax) {
                        g.setColor(3420471);
                        int textY = this.dialogScroll + 5 - 1;
                        for (int i = this.dialogStart, n = 0; i < this.dialogLines.length && n < this.dialogStep; ++i, ++n) {
                            if (this.dialogLines[i] != null) {
                                textY += GameMidlet.drawText(g, GameScreen.smallFont, this.dialogLines[i], 2, textX, textY, 20) + 8;
                            }
                        }
                    }
                    if (this.dialogScroll == this.dialogMax) {
                        GameMidlet.drawHints(g, 2);
                        return;
                    }
                    break;
                }
                // GameMidlet state 10 shows the world hints when nothing overlays the view.
                if (this.fadeState == 0 && GameMidlet.state == 10) {
                    GameMidlet.drawHints(g, 4);
                    return;
                }
                break;
            case 1:
                this.drawMenuPage(g);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the current clip in the static slot, then clips to the given rectangle.
     */
    private static void saveClip(Graphics g, int x, int y, int width, int height) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipW = g.getClipWidth();
        savedClipH = g.getClipHeight();
        g.setClip(x, y, width, height);
    }

    private static void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Black covers everything in state 4; fading states draw the bars.
     */
    private void drawOverlay(Graphics g) {
        if (this.fadeState == 4) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            return;
        }
        if (this.fadeState == 1 || this.fadeState == 2) {
            drawFadeBars(g, this.fadeTicks, this.fadeState);
        }
    }

    /**
     * Tiles and actors are clipped to the viewport and offset by the camera. The HUD repaints only
     * when requested.
     */
    private void drawWorld(Graphics g) {
        int scrolLeft = -this.cameraX + this.viewLeft;
        int scrollTop = -this.cameraY + this.viewTop;
        saveClip(g, 0, this.viewTop, 128, 128 - this.viewTop);
        this.drawLayers(g, scrolLeft, scrollTop);
        for (Actor node = this.firstDrawn; node != null; node = node.sortNext) {
            node.draw(g, scrolLeft, scrollTop);
        }
        restoreClip(g);
        if (needsRedraw) {
            this.drawHud(g, true);
        }
    }

    /**
     * Three passes: ground kinds, then selection marks under tile 0, then the remaining kinds on
     * top.
     */
    private void drawLayers(Graphics g, int scrolLeft, int scrollTop) {
        this.drawTiles(g, new byte[]{5, 6, 7, 8, 10}, scrolLeft, scrollTop);
        this.drawTiles(g, null, scrolLeft, scrollTop);
        this.drawTiles(g, new byte[]{0, 1, 2, 3, 4, 9, 11, 12, 13, 14}, scrolLeft, scrollTop);
    }

    private void drawTiles(Graphics g, byte[] filterArray, int scrolLeft, int scrollTop) {
        for (int i = 0; i < this.levelTiles.length; ++i) {
            if (filterArray == null || GameMidlet.containsByte(this.tileKinds[this.levelTiles[i]], filterArray)) {
                int tileRow = i / 20;
                int tileCol = i % 20;
                int tileLeft = tileCol * tileWidth;
                int tileTop = tileRow * tileHeight;
                // Culls tiles outside the view with one tile of margin, including tiles hidden
                // under the HUD strip.
                if (this.showAll || tileLeft > this.cameraX - tileWidth && tileLeft < this.cameraX + this.viewWidth && tileTop > this.cameraY - tileHeight && tileTop < this.cameraY + this.viewHeight && tileTop + scrollTop > this.viewTop - tileHeight) {
                    if (filterArray == null) {
                        if (this.levelTiles[i] == 0) {
                            imgSelect.draw(g, tileLeft - 2 + scrolLeft, tileTop - 2 + scrollTop);
                        }
                    } else if (this.levelTiles[i] != 1 && this.levelTiles[i] != 23) {
                        if (this.levelTiles[i] != 0) {
                            imgTiles[this.tileKinds[this.levelTiles[i]]].drawWithMode(g, tileLeft + scrolLeft, tileTop + scrollTop, this.tileCosts == null ? 0 : this.tileCosts[this.levelTiles[i]]);
                        }
                    } else {
                        if (this.levelTiles[i] == 1) {
                            g.setColor(11184810);
                        } else {
                            g.setColor(3712948);
                        }
                        g.fillRect(tileLeft + scrolLeft, tileTop + scrollTop, tileWidth, tileHeight);
                    }
                }
            }
        }
    }

    /**
     * Draws the HUD strip. The hunger bar is clipped to shownHunger percent of the heart width, so
     * 60000 on a 30-pixel heart shows 18 pixels. With setClip in state 10 it adds the throw bar,
     * the unit name, the cost hint, the reward notice and the action button.
     */
    private void drawHud(Graphics g, boolean setClip) {
        g.setColor(7499840);
        g.fillRect(0, 0, 128, this.viewTop);
        imgHud.draw(g, 38 - imgHud.width - 4, 3);
        imgHeartBig.draw(g, 38, 5);
        saveClip(g, 38, 5, this.shownHunger / 1000 * imgHeart.width / 100, imgHeart.height);
        imgHeart.draw(g, 38, 5);
        restoreClip(g);
        if (this.stats[0] == 0 && this.fadeState == 0 && this.dialogLines == null && (this.cursorKind >= 0 || this.cursorKind == -2)) {
            if (this.cursorKind == -2) {
                int x = 119 - (imgButtons[0].width >> 1);
                int y = 7 - (imgButtons[0].height >> 1);
                imgButtons[0].draw(g, x, y);
                imgArrow.draw(g, x + 6, y + 3);
            } else {
                imgIcons[this.cursorKind].draw(g, 119 - (imgIcons[this.cursorKind].width >> 1), 7 - (imgIcons[this.cursorKind].height >> 1));
            }
        }
        imgCursor[this.isNight ? 1 : 0].draw(g, 3, 4);
        if (setClip && GameMidlet.state == 10) {
            if (this.mode == 0 && this.subState == 1 && this.lastAction == 2) {
                int elapsed = this.gameTick - this.actionStartTick;
                int y = 128 - imgButtons[0].height - 5 - 5;
                g.setColor(16777215);
                g.fillRect(102, y - 1, 22, 7);
                // The throw bar fills 20 pixels over 1500 ticks; 750 elapsed gives 50 percent, 10
                // pixels.
                int progress = 100 * elapsed / 1500 * 20 / 100;
                g.setColor(255);
                g.fillRect(103, y, progress, 5);
            }
            if (this.selectedActor != null && this.selectedActor.type == 5) {
                g.setColor(16777215);
                GameMidlet.drawText(g, GameScreen.smallFont, unitLabel(this.selectedActor.values[25]), 3, 64, 96, 17);
            }
            if (this.gameTick < this.hintUntil) {
                this.hintActor.draw(g, 3, this.viewTop + 3);
                if (this.hintHave != -1 && this.hintNeed != -1) {
                    g.setColor(16777215);
                    GameMidlet.drawText(g, GameScreen.smallFont, this.hintHave + "/" + this.hintNeed, 3, 8, this.viewTop + 2, 20);
                }
            }
            if (this.toastUntil > this.gameTick) {
                if (this.hintLines != null) {
                    // The reward box grows by the icon height when an icon is shown and is centred
                    // vertically.
                    int barHeight = 2 + this.hintLines.length * GameScreen.boldFontHeight + 2;
                    if (this.hintIcon != null) {
                        barHeight += 2 + imgIcons[0].height;
                    }
                    int y = 128 - barHeight >> 1;
                    g.setColor(0);
                    g.fillRect(0, y, 128, barHeight);
                    y += 2;
                    if (this.hintIcon != null) {
                        this.hintIcon.draw(g, 64 - (this.hintIcon.width >> 1), y);
                        y += this.hintIcon.height + 2;
                    }
                    for (int i = 0; i < this.hintLines.length; ++i) {
                        g.setColor(16777215);
                        GameMidlet.drawText(g, GameScreen.boldFont, this.hintLines[i], 64, y, 17);
                        y += GameScreen.boldFontHeight;
                    }
                } else {
                    int y = 128 - imgButtons[0].height - 1;
                    imgButtons[0].draw(g, 4 + GameMidlet.hintSprites[0].width, y);
                    imgArrow.draw(g, 10 + GameMidlet.hintSprites[0].width, y + 3);
                    // The sliding line is clipped between the left inset and the button, so it
                    // vanishes as it moves left.
                    saveClip(g, this.menuPadding, 0, 128 - this.menuPadding - imgButtons[0].width - 2, 128);
                    int textY = y + (imgIcons[0].height - GameMidlet.fontHeight(GameScreen.smallFont) >> 1);
                    g.setColor(16777215);
                    GameMidlet.drawText(g, GameScreen.boldFont, this.toastText, 3, this.toastX, textY, 20);
                    restoreClip(g);
                }
            }
            if (!this.levelCleared && this.fadeState == 0) {
                int x = GameMidlet.mirrored ? 2 : 128 - imgButtons[0].width - 2;
                imgButtons[0].draw(g, x, 128 - imgButtons[0].height - 2);
            }
        }
        needsRedraw = false;
    }

    /**
     * Selects the tab for menuId, lays out rows for the small font and rebuilds the list. For
     * example, a 70-pixel list with 12-pixel rows and a 3-pixel gap fits (70 + 3) / 15 = 4 rows.
     * Only the items page starts selectable, and rebuildMenu may change that.
     */
    private void openMenuById(int menuId) {
        this.menuPage = menuId;
        for (int i = 0; i < this.tabs.length; ++i) {
            if (this.tabs[i] == menuId) {
                this.tabIndex = i;
            }
        }
        this.menuOpen = true;
        this.menuTitle = null;
        this.menuItems = null;
        this.menuLocked = null;
        this.cursor = 0;
        this.firstRow = 0;
        this.rowHeight = GameScreen.smallFontHeight;
        this.listTop = this.tabTop + GameMidlet.fontHeight(GameScreen.boldFont) + GameMidlet.hintSprites[0].height + 6;
        this.listTop += this.tabBarHeight;
        this.listHeight = 128 - this.listTop - GameMidlet.hintSprites[0].height - 6;
        this.rowsPerPage = (this.listHeight + this.rowGap) / (this.rowHeight + this.rowGap);
        this.menuOpen = false;
        switch (menuId) {
            case 0:
                this.menuTitle = MainMidlet.getText(35);
                this.menuOpen = true;
                break;
            case 1:
                this.menuTitle = MainMidlet.getText(36);
                break;
            case 2:
                this.menuTitle = MainMidlet.getText(37);
                break;
            case 3:
                this.menuTitle = MainMidlet.getText(38);
                break;
            default:
                break;
        }
        this.rebuildMenu();
        this.setStateOnly(1);
    }

    private void openDefaultMenu() {
        this.tabs = defaultTabs;
        this.openMenuById(0);
    }

    /**
     * For each slot, the record of the child after the current one when it is a cost (kind 11 mode
     * 2), that is, a character waiting to be paid.
     */
    DataRecord[] findReadyRecords() {
        DataRecord[] records = new DataRecord[3];
        for (int i = 0; i < 3; ++i) {
            SceneNode before;
            SceneNode next;
            if ((before = this.slotActions[i]) != null && before.frame < before.childCount() - 1 && (next = before.children[before.frame + 1]) != null && next.record != null
                    && next.record.kind == 11 && next.record.intValues[0] == 2) {
                records[i] = next.record;
            }
        }
        return records;
    }

    /**
     * Cuts 3 characters at a time until the text and "..." fit in maxLen pixels.
     */
    private static String truncateText(String str, int maxLen) {
        if (GameMidlet.textWidth(GameScreen.smallFont, str) > maxLen) {
            int suffixLen = GameMidlet.textWidth(GameScreen.smallFont, "...");
            do {
                str = str.substring(0, str.length() - 3);
            } while (GameMidlet.textWidth(GameScreen.smallFont, str) > maxLen - suffixLen);
            str = str + "...";
        }
        return str;
    }

    /**
     * Builds the rows for menuPage. The items page lists every held resource, tools list their
     * description lines, costs list each waiting character with "have/need" lines, and the
     * catalogue shows a window of its 50 entries. Detail lines are indented by a space and cannot
     * take the cursor.
     */
    private void rebuildMenu() {
        int menuWidth = 125 - (5 + GameMidlet.applyScale(8));
        int maxWidth = menuWidth - GameMidlet.textWidth(GameScreen.smallFont, " ");
        this.clearMenuLists();
        Vector itemsArray = new Vector();
        Vector edibleArray = null;
        Vector idArray = null;
        Vector lockArray = null;
        Vector checkArray = null;
        switch (this.menuPage) {
            // With no resources the page shows text 39 and takes no selection.
            case 0:
                checkArray = new Vector();
                idArray = new Vector();
                if (!this.hasAnyResource()) {
                    this.menuOpen = false;
                    itemsArray.addElement(MainMidlet.getText(39));
                    break;
                }
                edibleArray = new Vector();
                this.menuOpen = true;
                for (int i = 0; i < this.resources.length; ++i) {
                    if (this.resources[i] > 0) {
                        String itemStr = this.resources[i] + " x " + this.unitName(i);
                        itemsArray.addElement(truncateText(itemStr, maxWidth));
                        edibleArray.addElement(new Boolean(this.isEdible(i)));
                        checkArray.addElement(new Boolean(true));
                        idArray.addElement(new Integer(i));
                    }
                }
                break;
            // Tool text 53 is for item 2, text 51 for item 1 and text 52 for any other tool.
            case 1:
                checkArray = new Vector();
                for (int i = 0; i < this.ownedUnits.length; ++i) {
                    itemsArray.addElement(truncateText(this.unitName(this.ownedUnits[i]), menuWidth));
                    checkArray.addElement(new Boolean(true));
                    String text;
                    if (this.ownedUnits[i] == 2) {
                        text = MainMidlet.getText(53);
                    } else if (this.ownedUnits[i] == 1) {
                        text = MainMidlet.getText(51);
                    } else {
                        text = MainMidlet.getText(52);
                    }
                    String[] lines = GameMidlet.wrapText(text, maxWidth, GameScreen.smallFont);
                    for (int j = 0; j < lines.length; ++j) {
                        itemsArray.addElement(" " + lines[j]);
                        checkArray.addElement(new Boolean(false));
                    }
                }
                if (itemsArray.size() == 0) {
                    itemsArray.addElement(MainMidlet.getText(40));
                }
                break;
            case 2: {
                checkArray = new Vector();
                DataRecord[] readyItems = this.findReadyRecords();
                int readyCount = 0;
                for (int i = 0; i < readyItems.length; ++i) {
                    if (readyItems[i] != null) {
                        ++readyCount;
                    }
                }
                if (readyCount == 0) {
                    itemsArray.addElement(MainMidlet.getText(41));
                    checkArray.addElement(new Boolean(false));
                    break;
                }
                lockArray = new Vector();
                int i = 0;
                int j = 0;
                // The counts are capped at the amount, so 7 held of 5 shows "5/5". Rows of an
                // unaffordable character are locked.
                while (j < readyCount) {
                    if (readyItems[i] != null) {
                        boolean unlock = this.canUseRecord(readyItems[i]);
                        itemsArray.addElement(buildingLabel(i));
                        lockArray.addElement(new Boolean(!unlock));
                        checkArray.addElement(new Boolean(true));
                        for (int k = 0; k < readyItems[i].intTable[0].length; ++k) {
                            int item = readyItems[i].intTable[0][k];
                            int amount = readyItems[i].intTable[1][k];
                            itemsArray.addElement(truncateText(" " + Math.min(this.countOf(item), amount) + "/" + amount + " " + this.unitName(item), maxWidth));
                            lockArray.addElement(new Boolean(!unlock));
                            checkArray.addElement(new Boolean(false));
                        }
                        ++j;
                    }
                    ++i;
                }
                break;
            }
            // Only entries from firstRow on are built, until the page holds rowsPerPage rows
            // including detail lines. Hidden catch entries show a placeholder by range: text 43
            // for 0 to 9, 42 for 10 to 19, 46 for 30 to 39, and 44 for the rest.
            case 3: {
                checkArray = new Vector();
                idArray = new Vector();
                int shown = 0;
                int shownRows = 0;
                int i = 0;
                while (i < this.unlockedTiles.length) {
                    if (shown >= this.firstRow && shownRows < this.rowsPerPage) {
                        if (this.unlockedTiles[i]) {
                            itemsArray.addElement((shown + 1) + ". " + unitLabel(i));
                            idArray.addElement(new Integer(-1));
                            checkArray.addElement(new Boolean(true));
                            String[] details = GameMidlet.wrapText(unitDescription(this.cataloguePlaces[shown]) + ", " + unitTitle(this.catalogueTimes[shown]) + ", " + this.difficultyLabel(shown), maxWidth, GameScreen.smallFont);
                            for (int j = 0; j < details.length; ++j) {
                                itemsArray.addElement(" " + details[j]);
                                checkArray.addElement(new Boolean(false));
                                ++shownRows;
                            }
                        } else {
                            if (shown >= 10 && shown <= 19) {
                                itemsArray.addElement((shown + 1) + ". " + MainMidlet.getText(42));
                            } else if (shown >= 0 && shown <= 9) {
                                itemsArray.addElement((shown + 1) + ". " + MainMidlet.getText(43));
                            } else if (shown >= 30 && shown <= 39) {
                                itemsArray.addElement((shown + 1) + ". " + MainMidlet.getText(46));
                            } else {
                                itemsArray.addElement((shown + 1) + ". " + MainMidlet.getText(44));
                            }
                            checkArray.addElement(new Boolean(true));
                        }
                        ++shownRows;
                    }
                    ++i;
                    ++shown;
                }
                // Food entries continue numbering after the 40 catch entries, as ids 4 to 13;
                // hidden ones show text 45.
                if (shownRows < this.rowsPerPage) {
                    int u = 0;
                    while (u < this.unlockedUnits.length) {
                        if (shown >= this.firstRow && shownRows < this.rowsPerPage) {
                            if (this.unlockedUnits[u]) {
                                int id = 4 + u;
                                itemsArray.addElement((shown + 1) + ". " + this.unitName(id));
                                idArray.addElement(new Integer(-1));
                                checkArray.addElement(new Boolean(true));
                                String itemStr = MainMidlet.formatTextArgs(47, new String[]{"" + this.foodValues[id - 4]}) + ", " + this.ratingLabel(id);
                                String[] ratingLines = GameMidlet.wrapText(itemStr, maxWidth, GameScreen.smallFont);
                                for (int j = 0; j < ratingLines.length; ++j) {
                                    itemsArray.addElement(" " + ratingLines[j]);
                                    checkArray.addElement(new Boolean(false));
                                    ++shownRows;
                                }
                            } else {
                                itemsArray.addElement((shown + 1) + ". " + MainMidlet.getText(45));
                                checkArray.addElement(new Boolean(true));
                            }
                            ++shownRows;
                        }
                        ++u;
                        ++shown;
                    }
                }
                // The percentage of the 50 unlocked; for example, 10 catches and 5 foods give 30.
                int pct = 100 * (countTrue(this.unlockedTiles) + countTrue(this.unlockedUnits)) / 50;
                this.menuTitle = MainMidlet.getText(38) + " (" + pct + "%)";
                break;
            }
            default:
                break;
        }
        // Fills the arrays only for lists this page built, leaving the others as cleared.
        this.menuItems = new String[itemsArray.size()];
        itemsArray.copyInto(this.menuItems);
        if (edibleArray != null) {
            this.menuChecked = new boolean[edibleArray.size()];
            for (int i = 0; i < this.menuChecked.length; ++i) {
                this.menuChecked[i] = (Boolean) edibleArray.elementAt(i);
            }
        }
        if (idArray != null) {
            this.menuIds = new int[idArray.size()];
            for (int i = 0; i < this.menuIds.length; ++i) {
                this.menuIds[i] = (Integer) idArray.elementAt(i);
            }
        }
        if (lockArray != null) {
            this.menuLocked = new boolean[lockArray.size()];
            for (int i = 0; i < this.menuLocked.length; ++i) {
                this.menuLocked[i] = (Boolean) lockArray.elementAt(i);
            }
        }
        if (checkArray != null) {
            this.menuEnabled = new boolean[checkArray.size()];
            for (int i = 0; i < this.menuEnabled.length; ++i) {
                this.menuEnabled[i] = (Boolean) checkArray.elementAt(i);
            }
        }
    }

    private static int countTrue(boolean[] arr) {
        int count = 0;
        for (int i = 0; i < arr.length; ++i) {
            if (arr[i]) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Grades catalogue entry index by its unitLevels value: 0 gives text 48, 1 gives 49, anything
     * else 50.
     */
    private String difficultyLabel(int index) {
        if (this.unitLevels[index] == 0) {
            return MainMidlet.getText(48);
        }
        if (this.unitLevels[index] == 1) {
            return MainMidlet.getText(49);
        }
        return MainMidlet.getText(50);
    }

    /**
     * Grades by position in plotGrowth: the first 10 give text 50, the next 10 give text 49, and
     * later ones give 48. Ids 9, 12 and 13, and an index of -1, give 50.
     */
    private String ratingLabel(int itemId) {
        if (itemId != 9 && itemId != 12 && itemId != 13) {
            if (GameMidlet.indexOf(this.plotGrowth, itemId) < 10) {
                return MainMidlet.getText(50);
            }
            if (GameMidlet.indexOf(this.plotGrowth, itemId) < 20) {
                return MainMidlet.getText(49);
            }
            return MainMidlet.getText(48);
        }
        return MainMidlet.getText(50);
    }

    private void clearMenuLists() {
        this.menuChecked = null;
        this.menuChecked = null;
        this.menuLocked = null;
        this.menuIds = null;
    }

    /**
     * Confirm does nothing without a selection or on a locked row. On the items page a usable row
     * eats one of that item.
     */
    private void confirmSelection() {
        if (!this.menuOpen) {
            return;
        }
        if (this.menuLocked != null && this.menuLocked[this.cursor]) {
            return;
        }
        if (this.menuChecked != null && this.menuChecked[this.cursor]) {
            if (this.menuPage == 0) {
                int id = this.menuIds[this.cursor];
                // Using an item raises hunger by its foodValues entry times 2000,
                // capped at 100000. foodValues is indexed from id 4. For example, a reward of 5
                // adds 10000, a tenth of the HUD bar.
                int gain = this.foodValues[id - 4] * 1000 * 2;
                this.hunger = Math.min(100000, this.hunger + gain);
                this.applyCost(id, 1);
            }
        }
    }

    /**
     * Tabs are centred, and the selected tab sits 4 pixels higher than the others. Detail rows are
     * drawn 2 pixels closer to the row above. On the catalogue page rows index from 0 within the
     * built window, while the cursor compares with the entry number.
     */
    private void drawMenuPage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, this.viewTop, 128, 128 - this.viewTop);
        int x = (128 - this.tabs.length * imgBar.width >> 1) + 0;
        int y = this.tabTop;
        int lowY = y + 4;
        int frameX = x;
        for (int i = 0; i < this.tabs.length; ++i) {
            int frameY = i == this.tabIndex ? y : lowY;
            imgBar.draw(g, frameX, frameY);
            int iconOffset = 0;
            PixelImage icon;
            if (i == 1) {
                icon = imgIcons[1];
            } else if (i == 2) {
                iconOffset = 2;
                icon = this.spriteFrames[13][0];
            } else {
                icon = imgButtons[tabIcons[this.tabs[i]]];
            }
            icon.draw(g, frameX + (imgBar.width >> 1) - (icon.width >> 1), frameY + iconOffset);
            frameX += imgBar.width;
        }
        drawFade(g, this.tabTop + this.tabBarHeight);
        g.setColor(7693890);
        int titleY = this.tabTop + 2 + imgBar.height;
        if (this.menuTitle != null) {
            GameMidlet.drawText(g, GameScreen.boldFont, this.menuTitle, 2, 64, titleY, 17);
        }
        int renderY = this.listTop - 1;
        boolean menuHint = false;
        int end = this.menuPage == 3 ? this.firstRow + this.menuItems.length : this.menuItems.length;
        for (int row = this.firstRow, rowIndex = 0; row < end && rowIndex < this.rowsPerPage; ++row, ++rowIndex) {
            int idx = this.menuPage == 3 ? rowIndex : row;
            boolean spaced = this.menuEnabled != null && idx > 0 && !this.menuEnabled[idx];
            if (spaced) {
                renderY -= 2;
            }
            int currentY = renderY;
            if (this.menuOpen && row == this.cursor) {
                g.setColor(14400147);
                g.fillRect(this.rowLeft - 2, currentY - 2, 113, this.rowHeight + 4);
            }
            g.setColor(0);
            GameMidlet.drawText(g, GameScreen.smallFont, this.menuItems[idx], 2, this.rowLeft, renderY, 20);
            renderY += this.rowHeight + this.rowGap;
            if (spaced) {
                renderY += 2;
            }
        }
        if (this.menuOpen && this.menuChecked != null && this.menuChecked[this.cursor]) {
            menuHint = true;
        }
        // The scroll thumb moves over the bar height minus 6. With 50 catalogue entries and
        // firstRow 25, percent is 50, so a 60-pixel list offsets it by 27.
        if (this.menuPage == 3 || this.menuItems.length > this.rowsPerPage) {
            int scrollTop = this.listTop;
            int scrollBottom = scrollTop + this.listHeight;
            GameMidlet.hintSprites[3].draw(g, 128 - GameMidlet.hintSprites[3].width >> 1, scrollTop - GameMidlet.hintSprites[0].height - 3);
            GameMidlet.hintSprites[2].draw(g, 128 - GameMidlet.hintSprites[3].width >> 1, scrollBottom);
            int barHeight = scrollBottom - scrollTop;
            g.setColor(0);
            g.drawLine(123, scrollTop, 123, scrollBottom - 2);
            int travel = barHeight - 6;
            int maxScroll = this.menuPage == 3 ? 50 : this.menuItems.length - this.rowsPerPage;
            int percent;
            if (maxScroll != 0) {
                percent = Math.min(100, 100 * this.firstRow / maxScroll);
            } else {
                percent = 0;
            }
            int thumbOffset = travel * percent / 100;
            g.setColor(7499840);
            g.fillRect(121, scrollTop + thumbOffset, 4, 6);
            g.setColor(0);
            g.drawRect(121, scrollTop + thumbOffset, 4, 6);
        }
        if (menuHint) {
            GameMidlet.drawHints(g, 3);
        } else {
            GameMidlet.drawHints(g, 1);
        }
        this.drawHud(g, false);
    }

    /**
     * Fills from y to the bottom of the screen with one colour.
     */
    private static void drawFade(Graphics g, int y) {
        g.setColor(15982529);
        g.fillRect(0, y, 128, 128 - y);
    }

    /**
     * Food and fish ids are edible.
     */
    private boolean isEdible(int actId) {
        if (!GameMidlet.containsByte(actId, this.collectedFood) && !GameMidlet.containsByte(actId, this.otherFood) && !GameMidlet.containsByte(actId, this.fishItems)) {
            return false;
        }
        return true;
    }

    /**
     * Each placement is a type byte and two short pixel coordinates. Types 0 and 2 place composite
     * 19, moved up and left by its anchor with its first part, and other types are read and
     * skipped.
     */
    private void loadPlacements(DataInputStream in) {
        try {
            if (!this.noSpawnMode) {
                byte count = in.readByte();
                for (int i = 0; i < count; ++i) {
                    byte typeId = in.readByte();
                    short extraX = in.readShort();
                    short extraY = in.readShort();
                    if (typeId == 0 || typeId == 2) {
                        Actor main = Actor.spawnComposite(19, extraX << 8, extraY << 8);
                        main.setX(main.posX - (main.anchorX << 8));
                        main.setY(main.posY - (main.anchorY << 8));
                        Actor sub = main.parts[0];
                        sub.setX(main.parts[0].posX - (main.anchorX << 8));
                        sub.setY(main.parts[0].posY - (main.anchorY << 8));
                        this.addActor(main);
                        this.addActor(sub);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Eight 17-pixel bars cover 136 pixels, each starting one tick after the previous one and full
     * 9 ticks later. By progress 16 all are full. For fading out a bar grows from its left edge,
     * so progress 5 gives bar 2 a width of 17 * 3 / 9 = 5. For fading in the covered part shrinks
     * from the left.
     */
    private static void drawFadeBars(Graphics g, int progress, int direction) {
        g.setColor(0);
        for (int i = 0; i < 8; ++i) {
            int local = progress - i * 1;
            if (local < 0) {
                local = 0;
            }
            int w;
            if (local >= 9) {
                w = 17;
            } else {
                w = 17 * local / 9;
            }
            int x;
            if (direction == 1) {
                x = i * 17 + w;
                w = 17 - w;
            } else {
                x = i * 17;
            }
            g.fillRect(x, 0, w, 128);
        }
    }
}
