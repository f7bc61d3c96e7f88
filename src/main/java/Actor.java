import javax.microedition.lcdui.Graphics;

/**
 * Everything in the world is an Actor in GameWorld's list: the player (type 1), the helpers (2),
 * the tile in front of the player (3), particles (4), creatures (5), splashes (6), the fishing
 * float (7), scenery (8), the fish (9), the player's tool (10), markers (11), thrown stones (12,
 * ticked twice a frame) and items lying about (14). posX and posY are 8.8 fixed point in world
 * units, 24 a tile; pivotX and pivotY are the same point in screen pixels.
 *
 * values: 0 and 1 the item or tile id and row, or the point a float or fish swims to; 2 the tile
 * column; 8 a halt request; 9 the facing (1 up, 2 down, 4 left, 8 right); 11 and 12 the row and
 * column of the tile under the player's action; 14 a helper's slot; 15 a helper's level; 16 to 18
 * the point and speed of a scripted walk; 22 a creature's state (4 stunned); 23 the tick its stun
 * ends; 24 its steps left in the current direction; 25 its catalogue id; 26 its reward row.
 */
public final class Actor {
    public static GameWorld world;
    // Per sprite set: frameSteps facing variants of each state (1 or 4), frameRates ticks a frame,
    // frameOrders what the end of an animation does (0 loop, 1 hold, 2 release). frameSprites is
    // the set of each actor type, frameIds the item set's state of each item id, frameLayouts the
    // set of each creature.
    public static byte[] frameIds, frameSteps, frameRates, frameLayouts, frameOrders, frameSprites;
    private static final int[] STEP_X = {0, 0, -1, 1};
    private static final int[] STEP_Y = {-1, 1, 0, 0};
    private static final int MAP = 20 * 24 << 8;

    public int type;
    public int[] values = new int[27];
    public int posX, posY, pivotX, pivotY;
    public Actor next, prev, sortNext;
    public boolean visible = true, sortable = true, busy, flag;
    public int layer, phase, cooldown, animState, moveLimit, velX, velY, speed, drawOffset;
    public int anchorX, anchorY;
    public Actor[] subActors, parts;
    private int sprite = -1, frame, frameTick, radius, height, climb;
    private long clock = -1L;

    public Actor(int type, int x, int y) {
        this.type = type;
        this.setX(x);
        this.setY(y);
        this.values[9] = 2;
        this.values[11] = this.values[12] = -1;
        if (type < frameSprites.length) {
            this.sprite = frameSprites[type];
        }
    }

    public static Actor createPlayer() {
        Actor a = new Actor(1, 64512, 64512);
        a.radius = 1536;
        a.subActors = new Actor[] {new Actor(10, 0, 0)};
        a.subActors[0].animState = -1;
        return a;
    }

    /**
     * Helper i stays off every level until a script places it. Its sub-actor is the mark over
     * its head.
     */
    public static Actor createSlot(int i) {
        Actor a = new Actor(2, 0, 0);
        a.values[14] = i;
        a.values[15] = -1;
        a.phase = 2;
        a.radius = 1536;
        Actor mark = spawnMarker(GameWorld.levelIds[13]);
        mark.setX(-6 << 8);
        mark.setY(-42 << 8);
        mark.animState = -1;
        a.subActors = new Actor[] {mark};
        return a;
    }

    public static Actor spawn(int id, int x, int y) {
        Actor a = new Actor(14, x, y);
        a.values[0] = id;
        a.animState = frameIds[id];
        return a;
    }

    public static Actor spawnAt(int x, int y, int id) {
        Actor a = new Actor(5, x, y);
        a.values[25] = id;
        a.values[26] = world.creatureRewardRows[id];
        a.speed = world.unitSpeeds[id] << 4;
        a.sprite = frameLayouts[id];
        a.radius = 1536;
        return a;
    }

    /**
     * The main actor and its part share one position; the part draws a layer higher.
     */
    public static Actor spawnComposite(int set, int x, int y) {
        Actor a = new Actor(8, x, y);
        a.sprite = set;
        a.anchorX = 12;
        a.anchorY = 12;
        Actor part = new Actor(8, x, y);
        part.sprite = set;
        part.animState = 1;
        part.layer = 1;
        a.parts = new Actor[] {part};
        return a;
    }

    public static Actor spawnMarker(int set) {
        Actor a = new Actor(11, 0, 0);
        a.sprite = set;
        return a;
    }

    /**
     * Flies from x, y with the given velocity, rising at climb and falling back, for life ticks.
     */
    public static Actor spawnParticle(int type, int set, int x, int y, int vx, int vy, int climb, int life) {
        Actor a = new Actor(type, x, y);
        a.sprite = set;
        a.velX = vx;
        a.velY = vy;
        a.climb = climb;
        a.moveLimit = life;
        a.layer = 2;
        return a;
    }

    public static Actor spawnSplash(int x, int y) {
        Actor a = new Actor(6, x, y);
        a.layer = 1;
        return a;
    }

    /**
     * The fish swims from x, y toward the float.
     */
    public static Actor spawnFish(int x, int y) {
        Actor a = new Actor(9, x, y);
        a.values[0] = world.floatActor.posX;
        a.values[1] = world.floatActor.posY;
        a.speed = 768;
        return a;
    }

    /**
     * A stone at height above x, y; launch sends it along vx, vy, rising at climb.
     */
    public static Actor spawnThrown(int x, int y, int height, int vx, int vy, int climb) {
        Actor a = new Actor(12, x, y);
        a.height = height;
        a.drawOffset = -height;
        a.velX = vx;
        a.velY = vy;
        a.climb = climb;
        a.layer = 2;
        a.animState = -1;
        return a;
    }

    public final void launch() {
        this.setState(0);
        GameScreen.playSound(2);
    }

    public static boolean isBuildingKind(int unit) {
        return GameMidlet.containsByte(unit, world.toolItems) || GameMidlet.containsByte(unit, world.fishItems);
    }

    /**
     * The angle of a facing, as GameMidlet's angles run: 0 right, 90 up, 180 left, 270 down.
     */
    public static int angleOf(int facing) {
        return facing == 1 ? 90 : facing == 2 ? 270 : facing == 4 ? 180 : 0;
    }

    /**
     * The facing's step: 0 up, 1 down, 2 left, 3 right.
     */
    public static int facingIndex(int facing) {
        return facing == 1 ? 0 : facing == 2 ? 1 : facing == 4 ? 2 : 3;
    }

    public final void setX(int x) {
        this.posX = x;
        this.pivotX = GameMidlet.applyScale(x >> 8);
    }

    public final void setY(int y) {
        this.posY = y;
        this.pivotY = GameMidlet.applyScale(y >> 8);
    }

    public final void setFrame(int set) {
        this.sprite = set;
        this.frame = 0;
        this.frameTick = 0;
    }

    /**
     * State -1 draws nothing.
     */
    public final void setState(int state) {
        if (state != this.animState) {
            this.animState = state;
            this.frame = 0;
            this.frameTick = 0;
        }
    }

    /**
     * 1 walks; any other motion stands still and drops a pending halt.
     */
    public final void setMotion(int motion) {
        this.values[8] = 0;
        if (motion != 1) {
            this.velX = 0;
            this.velY = 0;
        }
        this.setState(motion == 1 ? 1 : 0);
    }

    public final void setRadius(int r) {
        this.radius = r;
    }

    public final void clearFlags() {
        this.velX = 0;
        this.velY = 0;
        this.values[8] = 0;
        this.values[18] = 0;
    }

    /**
     * Restarts the idle animation; the player puts its tool away.
     */
    public final void begin() {
        this.animState = 0;
        this.frame = 0;
        this.frameTick = 0;
        if (this.type == 1) {
            this.subActors[0].setState(-1);
        }
    }

    /**
     * Turns to the player and stands.
     */
    public final void trigger() {
        this.face(world.player.posX - this.posX, world.player.posY - this.posY);
        this.begin();
    }

    public final void triggerAll() {
        this.begin();
        for (int i = 0; i < this.subActors.length; i++) {
            this.subActors[i].frame = 0;
            this.subActors[i].frameTick = 0;
        }
    }

    public final void release() {
        if (this.phase == 1) {
            return;
        }
        if (this.phase != 2) {
            this.phase = 1;
        }
        world.queueRemove(this);
    }

    public final boolean isActive() {
        return this.phase != 1;
    }

    /**
     * Items other than 30 are lifeless things to pick up.
     */
    public final boolean isDead() {
        return this.type == 14 && this.values[0] != 30;
    }

    /**
     * Kind 1: the player speaks to this actor. Kind 14: go to intValues[1], intValues[2] on level
     * intValues[3] (-1 this one) at intValues[5] a tick, or at once with switch 1; kind 15 tells
     * the arrival.
     */
    public final void handle(DataRecord rec) {
        if (rec.kind == 1) {
            this.trigger();
            return;
        }
        int level = rec.intValues[3] == -1 ? world.currentLevel : rec.intValues[3];
        boolean wasHere = this.type != 2 || this.values[15] == world.currentLevel;
        if (this.type == 2) {
            this.values[15] = level;
        }
        if (level == world.currentLevel && wasHere && !rec.boolValues[1]) {
            this.values[16] = rec.intValues[1];
            this.values[17] = rec.intValues[2];
            this.values[18] = rec.intValues[5] << 6;
            return;
        }
        this.setX(rec.intValues[1]);
        this.setY(rec.intValues[2]);
        if (level != world.currentLevel) {
            if (wasHere) {
                world.queueRemove(this);
            }
        } else {
            this.visible = true;
            if (this.type == 2 && !world.hasTaggedActor(this.values[14])) {
                world.addActor(this);
            }
        }
        world.postRecord(new DataRecord(15));
    }

    /**
     * The cost record this helper waits on, or null. It also sets the mark over its head: 1 while
     * the player can't pay the cost, 2 once he can, 0 when the helper has something to say, -1
     * otherwise.
     */
    public final DataRecord reset() {
        if (this.type != 2) {
            return null;
        }
        this.visible = this.values[15] == world.currentLevel;
        DataRecord rec = world.findReadyRecords()[this.values[14]];
        SceneNode script = world.slotActions[this.values[14]];
        int mark = -1;
        if (rec != null) {
            mark = world.canUseRecord(rec) ? 2 : 1;
        } else if (script != null && script.currentChild() != null && script.currentChild().behavior == this) {
            mark = 0;
        }
        this.subActors[0].setState(mark);
        return rec;
    }

    /**
     * How many of item the pending cost asks for, or -1.
     */
    public final int costOf(int item) {
        DataRecord rec = world.findReadyRecords()[this.values[14]];
        for (int i = 0; rec != null && i < rec.intTable[0].length; i++) {
            if (rec.intTable[0][i] == item) {
                return rec.intTable[1][i];
            }
        }
        return -1;
    }

    public final void tick() {
        switch (this.type) {
            case 1:
                this.tickPlayer();
                this.walkScripted();
                this.subActors[0].values[9] = this.values[9];
                break;
            case 2:
                this.walkScripted();
                break;
            case 4:
            case 12:
                this.fly();
                break;
            case 5:
                this.tickCreature();
                break;
            case 7:
                this.tickFloat();
                break;
            case 9:
                this.tickFish();
                break;
            default:
                break;
        }
        this.animate();
        if (this.subActors != null) {
            this.subActors[0].animate();
        }
    }

    private void animate() {
        if (this.animState < 0 || this.sprite < 0 || world.frameParts[this.sprite] == null) {
            return;
        }
        if (++this.frameTick >= frameRates[this.sprite]) {
            this.frameTick = 0;
            if (this.frame < world.frameParts[this.sprite][this.part()].length - 1) {
                ++this.frame;
            } else if (frameOrders[this.sprite] == 0) {
                this.frame = 0;
            } else if (frameOrders[this.sprite] == 2) {
                this.release();
            }
        }
    }

    private int part() {
        int steps = frameSteps[this.sprite];
        int part = this.animState * steps + (steps > 1 ? facingIndex(this.values[9]) : 0);
        return part < world.frameParts[this.sprite].length ? part : 0;
    }

    public final void draw(Graphics g, int left, int top) {
        if (this.animState >= 0 && this.sprite >= 0 && world.frameParts[this.sprite] != null) {
            int part = this.part();
            byte[] frames = world.frameParts[this.sprite][part];
            if (frames.length > 0) {
                int f = this.frame % frames.length;
                world.spriteFrames[this.sprite][frames[f]].drawWithMode(g, left + this.pivotX + world.partX[this.sprite][part],
                        top + this.pivotY + world.partY[this.sprite][part] + GameMidlet.applyScale(this.drawOffset >> 8), world.framePartOffsets[this.sprite][part][f]);
            }
        }
        if (this.subActors != null) {
            this.subActors[0].draw(g, left + this.pivotX, top + this.pivotY);
        }
    }

    private void face(int dx, int dy) {
        if (Math.abs(dx) > Math.abs(dy)) {
            this.values[9] = dx > 0 ? 8 : 4;
        } else {
            this.values[9] = dy > 0 ? 2 : 1;
        }
    }

    private static int tileOf(int v) {
        return v < 0 ? -1 : (v >> 8) / 24;
    }

    /**
     * Moves by dx, dy when the tile under the leading edge has flag. Outside the map is open to
     * the player, who leaves the level there, and closed to the others.
     */
    private boolean walk(int dx, int dy, int flag) {
        int x = this.posX + dx;
        int y = this.posY + dy;
        int ex = x + (dx > 0 ? this.radius : dx < 0 ? -this.radius : 0);
        int ey = y + (dy > 0 ? this.radius : dy < 0 ? -this.radius : 0);
        int sx = dx == 0 ? this.radius : 0;
        int sy = dy == 0 ? this.radius : 0;
        if (!this.open(ex - sx, ey - sy, flag) || !this.open(ex + sx, ey + sy, flag)) {
            return false;
        }
        this.setX(x);
        this.setY(y);
        return true;
    }

    private boolean open(int x, int y, int flag) {
        if (x < 0 || y < 0 || x >= MAP || y >= MAP) {
            return this.type == 1;
        }
        return world.hasFlag(tileOf(y), tileOf(x), flag);
    }

    private void tickPlayer() {
        this.starve();
        boolean control = world.isState(0, 0) && !world.controlLocked && world.dialogLines == null && world.fadeState == 0 && this.values[18] == 0;
        if (!control) {
            // A walk cut off by a dialog, a fade or a script is halted by the world.
            if (this.animState == 1 && this.values[18] == 0) {
                this.values[8] = 1;
            }
            return;
        }
        int dir = GameMidlet.isHeld(1) ? 1 : GameMidlet.isHeld(2) ? 2 : GameMidlet.isHeld(4) ? 4 : GameMidlet.isHeld(8) ? 8 : 0;
        if (dir == 0) {
            if (this.animState == 1) {
                this.setMotion(0);
            }
        } else {
            this.values[9] = dir;
            this.setMotion(1);
            int step = facingIndex(dir);
            this.walk(STEP_X[step] * 512, STEP_Y[step] * 512, 2);
            this.leaveLevel();
        }
        this.look();
        if (GameMidlet.consumePressed(16)) {
            this.act();
        }
    }

    /**
     * Past an edge the player enters the neighbouring level at the matching edge; the kind-24
     * record saves first. Without a neighbour the edge blocks.
     */
    private void leaveLevel() {
        int channel = this.posX < 0 ? 8 : this.posX >= MAP ? 16 : this.posY < 0 ? 2 : this.posY >= MAP ? 4 : 0;
        if (channel == 0) {
            return;
        }
        int level = GameWorld.neighborIndex(world.currentLevel, channel);
        if (level == -1) {
            this.setX(Math.max(0, Math.min(MAP - 1, this.posX)));
            this.setY(Math.max(0, Math.min(MAP - 1, this.posY)));
            return;
        }
        if (channel == 8 || channel == 16) {
            this.setX(channel == 8 ? MAP - (12 << 8) : 12 << 8);
        } else {
            this.setY(channel == 2 ? MAP - (12 << 8) : 12 << 8);
        }
        DataRecord rec = new DataRecord(24);
        rec.intValues[0] = level;
        rec.intValues[1] = 1;
        world.postRecord(rec);
    }

    /**
     * Hunger falls two points for each 40 ms of the clock, cheat skips included, stopping once at
     * 10000 and at 5000 for the world's warnings. At 0 the player faints.
     */
    private void starve() {
        long now = System.currentTimeMillis() + world.timeOffset;
        if (this.clock != -1L && !world.isState(0, 2) && !world.levelCleared) {
            int h = world.hunger;
            long steps = (now - this.clock) / 40L;
            this.clock += steps * 40L;
            int n = (int) Math.max(0L, h - steps * 2L);
            if (h > 10000 && n < 10000) {
                n = 10000;
            } else if (h > 5000 && n < 5000) {
                n = 5000;
            } else if (n == h && (h == 10000 || h == 5000)) {
                n = h - 2;
            }
            world.hunger = n;
            if (n == 0) {
                world.faint();
            }
        } else {
            this.clock = now;
        }
    }

    /**
     * Selects what is in front: an actor near that point, else a tile the player can work on,
     * else a creature farther ahead to throw a stone at.
     */
    private void look() {
        int step = facingIndex(this.values[9]);
        int x = this.posX + STEP_X[step] * (16 << 8);
        int y = this.posY + STEP_Y[step] * (16 << 8);
        Actor found = null;
        int best = 16 << 8;
        for (Actor a = world.actorHead; a != null; a = a.next) {
            int d = Math.max(Math.abs(a.posX - x), Math.abs(a.posY - y));
            if ((a.type == 2 || a.type == 5 || a.type == 14) && a.visible && a.isActive() && !a.busy && d < best) {
                found = a;
                best = d;
            }
        }
        if (found == null && x >= 0 && y >= 0 && x < MAP && y < MAP) {
            if (world.selectedActor == null || world.selectedActor.type != 3) {
                found = GameWorld.createActorOf(3);
            } else {
                found = world.selectedActor;
            }
            found.values[1] = tileOf(y);
            found.values[2] = tileOf(x);
            found.values[0] = world.tileAt(found.values[1], found.values[2]);
        }
        if (found != null && this.actionFor(found) == -1) {
            found = null;
        }
        if (found == null && world.canAfford(3)) {
            found = this.aim(step);
        }
        world.setSelected(found);
    }

    /**
     * The nearest creature in the lane ahead that a charged stone reaches, three tiles at most.
     */
    private Actor aim(int step) {
        Actor found = null;
        int best = 3 * 24 << 8;
        for (Actor a = world.actorHead; a != null; a = a.next) {
            int dx = a.posX - this.posX;
            int dy = a.posY - this.posY;
            int along = dx * STEP_X[step] + dy * STEP_Y[step];
            if (a.type == 5 && a.values[22] != 4 && a.visible && a.isActive() && along > 0 && along < best && Math.abs(dx * STEP_Y[step] + dy * STEP_X[step]) < 16 << 8) {
                found = a;
                best = along;
            }
        }
        return found;
    }

    /**
     * The startAction mod for the actor, -2 to talk, -1 for nothing: fish on water with the rod,
     * cut a tree, plant on a cleared plot with the seeds, throw a stone at a creature, collect
     * from a stunned one, pick up an item.
     */
    private int actionFor(Actor a) {
        switch (a.type) {
            case 2:
                return -2;
            case 3:
                if (a.values[0] == 23) {
                    return world.hasPrimaryTool() ? 0 : -1;
                }
                if (a.values[0] == GameWorld.firstBuildChoice) {
                    return 1;
                }
                if (a.values[0] == GameWorld.lastBuildChoice) {
                    return world.hasSecondaryTool() ? 4 : -1;
                }
                return -1;
            case 5:
                if (a.values[22] == 4) {
                    return world.gameTick >= a.cooldown ? 6 : -1;
                }
                return world.canAfford(3) ? 2 : -1;
            default:
                return 6;
        }
    }

    private void act() {
        Actor target = world.selectedActor;
        if (target == null) {
            return;
        }
        int mod = this.actionFor(target);
        if (target.type != 3) {
            this.face(target.posX - this.posX, target.posY - this.posY);
        }
        if (mod == -2) {
            world.postRecord(new DataRecord(1, this, target));
        } else if (mod >= 0) {
            if (target.type == 3) {
                this.values[11] = target.values[1];
                this.values[12] = target.values[2];
            }
            world.startAction(mod);
        }
    }

    private void walkScripted() {
        if (this.values[18] == 0) {
            return;
        }
        this.face(this.values[16] - this.posX, this.values[17] - this.posY);
        this.approach(this.values[16], this.values[17], this.values[18]);
        if (this.posX != this.values[16] || this.posY != this.values[17]) {
            this.setMotion(1);
            return;
        }
        this.setMotion(0);
        this.values[18] = 0;
        world.postRecord(new DataRecord(15));
    }

    private void approach(int x, int y, int step) {
        int dx = x - this.posX;
        int dy = y - this.posY;
        int d = Math.max(Math.abs(dx), Math.abs(dy));
        if (d <= step) {
            this.setX(x);
            this.setY(y);
        } else {
            this.setX(this.posX + dx * step / d);
            this.setY(this.posY + dy * step / d);
        }
    }

    /**
     * Particles fade after their life. A launched stone stuns the first creature it comes next to
     * on its way; else it lands, with a splash on water. Both fall 128 a tick.
     */
    private void fly() {
        if (this.phase == 1 || this.type == 12 && this.animState == -1) {
            return;
        }
        this.setX(this.posX + (this.type == 12 ? this.velX >> 1 : this.velX));
        this.setY(this.posY + (this.type == 12 ? this.velY >> 1 : this.velY));
        this.height += this.climb;
        this.climb -= 128;
        this.drawOffset = -this.height;
        if (this.type == 12 && this.hit()) {
            this.release();
        } else if (this.type == 4 && --this.moveLimit <= 0 || this.height <= 0) {
            this.release();
            if (this.type == 12 && this.open(this.posX, this.posY, 4)) {
                world.addActor(spawnSplash(this.posX, this.posY));
            }
        }
    }

    private boolean hit() {
        for (Actor a = world.actorHead; a != null; a = a.next) {
            if (a.type == 5 && a.values[22] != 4 && world.gameTick >= a.cooldown && Math.max(Math.abs(a.posX - this.posX), Math.abs(a.posY - this.posY)) < 16 << 8) {
                a.values[22] = 4;
                a.values[23] = world.gameTick + 8000;
                a.cooldown = 0;
                a.setMotion(2);
                a.setState(2);
                GameScreen.playSound(0);
                return true;
            }
        }
        return false;
    }

    /**
     * Creatures wander on tiles with flag 1. A stun ends after its time, or when the cooldown that
     * collecting sets has passed.
     */
    private void tickCreature() {
        if (this.values[22] == 4) {
            if (world.gameTick > this.values[23] || this.cooldown != 0 && world.gameTick >= this.cooldown) {
                this.values[22] = 0;
                this.setMotion(0);
            }
            return;
        }
        if (--this.values[24] <= 0) {
            this.values[24] = 20 + GameMidlet.randomIndex(40);
            this.values[9] = 1 << GameMidlet.randomIndex(4);
            this.setMotion(GameMidlet.randomIndex(2));
        }
        int step = facingIndex(this.values[9]);
        if (this.animState == 1 && !this.walk(STEP_X[step] * this.speed, STEP_Y[step] * this.speed, 1)) {
            this.setMotion(0);
        }
    }

    /**
     * The cast float flies moveLimit and lands: on water the wait for a fish begins, elsewhere the
     * cast ends. Then it follows the point in values 0 and 1.
     */
    private void tickFloat() {
        if (this.animState != 2) {
            this.approach(this.values[0], this.values[1], this.speed >> 2);
            return;
        }
        this.setX(this.posX + this.velX);
        this.setY(this.posY + this.velY);
        this.moveLimit -= this.speed;
        if (this.moveLimit <= 0) {
            this.values[0] = this.posX;
            this.values[1] = this.posY;
            this.setState(0);
            if (this.open(this.posX, this.posY, 4)) {
                world.fishingStage = 1;
                world.fishWaitUntil = -1;
            } else {
                world.endAction();
            }
        }
    }

    /**
     * The fish swims to the point in values 0 and 1, which it drags away from the player while
     * it bites. Once caught it jumps.
     */
    private void tickFish() {
        if (this.flag) {
            this.drawOffset = (world.frameCount & 4) == 0 ? -1024 : 0;
            return;
        }
        if (world.biteUntil != -1 && world.fishingStage == 3) {
            int angle = GameMidlet.angleBetween(world.player.posX, world.player.posY, this.posX, this.posY);
            this.values[0] += GameMidlet.fixedMul(512L, GameMidlet.sine(angle));
            this.values[1] += GameMidlet.fixedMul(512L, -GameMidlet.cosine(angle));
        }
        this.approach(this.values[0], this.values[1], this.speed);
    }
}
