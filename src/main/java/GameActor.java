/*
 * Runs one animated actor through a fixed per-tick pipeline: the disable countdown, frame advance,
 * the queued action, spawning of child effects, table-driven pushes, fixed-point movement and box
 * refresh. Actions come from a one-slot queue that executeAction drains each tick, and cell
 * actions read their rank, cooldown, attached item and spawn rule from GameData.cellTable.
 * Positions live both as integer x/y/height and as 8.8 fixed values that are resynced every tick.
 * Child sprites share the global EntityManager.entities list and the script counters are static,
 * so every actor shares them.
 */
import javax.microedition.lcdui.Graphics;

public class GameActor implements Tables, GameData
{
    public FrameSet animation;
    /**
     * Fixed slots for spawned child sprites. Each spawn takes the first null slot and is skipped
     * when none is free. The array must be allocated before any non-summon spawn runs.
     */
    EffectSprite[] children;
    private Item effect;
    GameActor owner;
    boolean visible;
    boolean hasSpawn;
    private int spawnType;
    private int spawnFrame;
    public int facing;
    /**
     * One-slot action queue. -1 means empty, 0 and 1 pick actions directly, and 2 to 13 pick cell
     * actions in executeAction.
     */
    private byte pendingAction = -1;
    /**
     * Starts false, so queueAction ignores requests until the first executeAction has run.
     */
    private boolean actionReady;
    boolean flashing;
    private short flashTimer;
    byte rank;
    /**
     * Row of GameData.cellTable for the running cell action. setAction resets it to -1, and
     * startCell sets it.
     */
    int cellIndex = -1;
    int hitCell;
    boolean started;
    boolean locked;
    boolean frameLocked;
    boolean forceFrame;
    byte kind;
    byte mode;
    byte steps;
    boolean persistent;
    byte hits;
    byte recoverDelay;
    boolean disabled;
    byte disableTicks;
    byte disableLimit;
    boolean airborne;
    boolean fleeing;
    /**
     * Static, so one script position is shared by every actor. Case 2 of executeAction advances
     * it.
     */
    public static int scriptIndex;
    public static boolean pendingScript;
    public static boolean scriptWait;
    public static int scriptTimer;
    public boolean hasAttached;
    public boolean detached;
    public boolean linked;
    /**
     * Key bits checked by tryRelease. They come from GameData.attachMasks for the attached item
     * type.
     */
    private int attachMask;
    short species;
    public short level;
    public int experience;
    public int maxHp;
    public int hp;
    public short attackPower;
    public short armor;
    public short speed;
    public short cooldown;
    public int visualId;
    public int typeId;
    public boolean special;
    public short[] hitbox;
    public short[] rangeBox;
    public short[] safeBox;
    boolean moving;
    // positions in 8.8 fixed point
    public int fixedX;
    /**
     * Fixed-point partner of height, not y.
     */
    private int fixedY;
    /**
     * Fixed-point partner of y. The screen depth axis is kept here.
     */
    private int fixedZ;
    public int velX;
    public int velY;
    public int velZ;
    /**
     * Per-tick change subtracted from velocity while airborne. Only knockBack sets it.
     */
    private int accelX;
    private int accelY;
    private int accelZ;
    /**
     * One-tick push in fixed units, set by applyHazard and consumed in updatePosition.
     */
    private int pendingPush;
    public int x;
    public int height;
    public int y;
    public int moveMode;
    /**
     * Bit 0 is set when moveMode is not 2, bit 6 (0x40) freezes animation, and bit 7 (0x80) hides
     * the actor in paint. The whole word is passed to the box and draw calls.
     */
    public int flags;
    public int width;
    public int actionId = -1;
    public int frameNum;
    /**
     * Ticks spent on the current frame, in the range 0 to duration-1 between updates. A negative
     * value switches updateBoxes to action or index boxes and stops updateFrame.
     */
    private int frameTimer;
    private int totalTicks;
    int reserveA;
    int reserveB;
    int reserveC;
    int reserveD;
    /**
     * Screen-size steps from the camera centre, recomputed by isOnScreen.
     */
    private int distance;
    private int activeRange;

    /**
     * Every constructor sets distance and activeRange itself because the field declarations have
     * no initialisers.
     */
    public GameActor() {
        this.distance = 10;
        this.activeRange = 2;
    }

    public GameActor(final FrameSet frameSet) {
        this.distance = 10;
        this.activeRange = 2;
        this.animation = frameSet;
    }

    /**
     * Loads the animation only when the type's sprite id is not -1, so animation may stay null.
     * updateBoxes and updateFrame tolerate that.
     */
    public GameActor(final int typeId) {
        this.distance = 10;
        this.activeRange = 2;
        this.typeId = typeId;
        if (ActorTypes.spriteIds[this.typeId] != -1) {
            this.animation = GameScreen2.findSprite(ActorTypes.spriteIds[this.typeId]);
        }
    }

    /**
     * Reuses this actor for a record laid out as type, visual, x, y, width, action, flags. It
     * leaves animation, facing, distance and activeRange unchanged.
     */
    void init(final short[] data) {
        this.typeId = data[0];
        this.visualId = data[1];
        this.x = data[2];
        this.y = data[3];
        // Seeds the fixed values from the integers so the resync in updatePosition starts with no
        // drift.
        this.fixedX = this.x << 8;
        this.fixedZ = this.y << 8;
        this.moveMode = -1;
        this.width = data[4];
        this.actionId = data[5];
        this.flags = data[6];
        // Flag bit 0 selects moveMode 3, otherwise 2. updatePosition later rewrites that bit from
        // moveMode.
        if ((this.flags & 0x1) != 0x0) {
            this.moveMode = 3;
        }
        else {
            this.moveMode = 2;
        }
        this.updateBoxes();
    }

    public GameActor(final short[] data) {
        this.distance = 10;
        this.activeRange = 2;
        this.typeId = data[0];
        if (ActorTypes.spriteIds[this.typeId] != -1) {
            this.animation = GameScreen2.findSprite(ActorTypes.spriteIds[this.typeId]);
        }
        // Element 4 sets both facing and width.
        this.facing = data[4];
        this.visualId = data[1];
        this.x = data[2];
        this.y = data[3];
        this.fixedX = this.x << 8;
        this.fixedZ = this.y << 8;
        this.moveMode = 2;
        this.width = data[4];
        this.actionId = data[5];
        this.flags = data[6];
        if ((this.flags & 0x1) != 0x0) {
            this.moveMode = 3;
        }
        else {
            this.moveMode = 2;
        }
        this.updateBoxes();
    }

    /**
     * Groups actor types for the health bar in paint: 1 for the listed types, 2 for types 10 to
     * 15, and -1 for anything else.
     */
    public static int actionClass(final int type) {
        if (type == 1 || type == 2 || type == 3 || type == 58 || type == 59) {
            return 1;
        }
        if (type == 4 || type == 5 || type == 6 || type == 7 || type == 8 || type == 9 || type == 25 || type == 26) {
            return 1;
        }
        if (type == 35 || type == 36 || type == 37 || type == 38) {
            return 1;
        }
        if (type == 29 || type == 30 || type == 31) {
            return 1;
        }
        if (type == 10 || type == 11 || type == 12 || type == 13 || type == 14 || type == 15) {
            return 2;
        }
        return -1;
    }

    final void setZeroSpeeds() {
        this.velZ = 0;
        this.velX = 0;
    }

    final void setSpeeds(final int velX, final int velZ) {
        this.velX = velX;
        this.velZ = velZ;
    }

    final void setMoveAxis(final int moveMode) {
        this.moveMode = moveMode;
    }

    /**
     * Restarts the animation from frame 0 and clears the frame-freeze bit 0x40. It zeroes velocity
     * unless the actor is airborne (moving) or the new action is 1, so a knockback arc or action 1
     * keeps its speed.
     */
    final void setAction(final int actionId, final boolean frameLocked, final boolean forceFrame) {
        if (!this.moving && actionId != 1) {
            this.setZeroSpeeds();
        }
        this.actionId = actionId;
        this.frameNum = 0;
        this.frameTimer = 0;
        this.totalTicks = 0;
        this.flags &= 0xFFFFFFBF;
        this.cellIndex = -1;
        this.frameLocked = frameLocked;
        this.forceFrame = forceFrame;
        switch (this.actionId) {
            case 0: {
                // Action 0 drops rank 1 back to 0, but a rank of 2 or more survives.
                if (this.rank < 2) {
                    this.rank = 0;
                    break;
                }
                break;
            }
        }
    }

    /**
     * maybeRest runs first, so an actor at hp 0 in action 6 becomes 7 before the nextActions
     * lookup. Only the follow-up of action 7 starts with forceFrame false.
     */
    final void playDefaultAction() {
        this.maybeRest();
        if (this.actionId == 7) {
            this.setAction(GameData.nextActions[this.actionId], false, false);
        }
        else {
            this.setAction(GameData.nextActions[this.actionId], false, true);
        }
    }

    final void flash(final int ticks) {
        this.flashing = true;
        this.flashTimer = (short)ticks;
    }

    /**
     * Disable countdown and frame advance still run while a script plays. Actions, spawns, pushes
     * and movement wait until it ends.
     */
    void update() {
        this.updateDisable();
        this.updateFrame();
        if (ScriptRunner.isRunning()) {
            return;
        }
        this.executeAction();
        this.trySpawnEffect();
        // Must run before updatePosition so the push it stores is applied in the same tick.
        this.applyHazard();
        this.updatePosition();
        this.updateBoxes();
        if (this.flashing) {
            --this.flashTimer;
            if (this.flashTimer <= 0) {
                this.flashing = false;
                this.flashTimer = 0;
            }
        }
    }

    final void updateFrame() {
        // Animation freezes while flag 0x40 is set, with no animation, with a negative frameTimer,
        // or while disabled.
        if ((this.flags & 0x40) != 0x0 || this.animation == null || this.frameTimer < 0) {
            return;
        }
        if (this.disabled) {
            return;
        }
        // A fleeing actor that is no longer airborne gets its state reapplied once through
        // EntityManager, and fleeing is cleared.
        if (!this.moving && this.fleeing && !this.disabled) {
            this.fleeing = false;
            EntityManager.setAction(this, 4, 12, 23, 1, 6);
        }
        final int duration;
        // A duration of 0 holds the frame indefinitely.
        if ((duration = this.animation.frameDuration(this.actionId, this.frameNum)) == 0) {
            return;
        }
        ++this.frameTimer;
        ++this.totalTicks;
        // With duration 3 the counter goes 1, 2, 3, and the frame advances on the third tick, so
        // each frame shows for exactly duration ticks.
        if (duration > this.frameTimer) {
            return;
        }
        ++this.frameNum;
        this.frameTimer = 0;
        // Loops back to frame 0 at the end of the action.
        if (this.frameNum >= this.animation.frameCount(this.actionId)) {
            this.frameNum = 0;
        }
    }

    public final void updateDisable() {
        // Persistent disables never expire. Otherwise, with disableLimit 3, three calls raise
        // disableTicks to 3 and the fourth clears it, for limit+1 ticks in all.
        if (this.disabled && !this.persistent) {
            if (this.disableTicks < this.disableLimit) {
                ++this.disableTicks;
                return;
            }
            this.disabled = false;
            this.disableTicks = 0;
            this.disableLimit = 0;
        }
    }

    /**
     * True on the last frame when frameTimer is at duration-1, so the next updateFrame would wrap.
     * A last frame with duration 0 counts at once.
     */
    final boolean isLastFrame() {
        if (this.frameNum != this.animation.frameCount(this.actionId) - 1) {
            return false;
        }
        final int duration;
        if ((duration = this.animation.frameDuration(this.actionId, this.frameNum)) != 0 && this.frameTimer != duration - 1) {
            return false;
        }
        return true;
    }

    final void updatePosition() {
        if (this.disabled) {
            return;
        }
        // Adds any change made to the integer x directly, in whole pixels, keeping the fraction.
        // fixedX 0x1280 (x 18) with x set to 20 becomes 0x1480.
        this.fixedX += (this.x - (this.fixedX >> 8) << 8);
        this.fixedY += (this.height - (this.fixedY >> 8) << 8);
        this.fixedZ += (this.y - (this.fixedZ >> 8) << 8);
        this.fixedX += this.velX;
        this.fixedY += this.velY;
        this.fixedZ += this.velZ;
        this.fixedX += this.pendingPush;
        this.pendingPush = 0;
        // Knockback acceleration only takes effect in the airborne branch below. Here it is folded
        // into velocity and cleared.
        if (!this.moving) {
            this.velX += this.accelX;
            this.velY += this.accelY;
            this.velZ += 0;
            this.accelX = 0;
            this.accelY = 0;
            this.accelZ = 0;
        }
        this.x = this.fixedX >> 8;
        this.height = this.fixedY >> 8;
        this.y = this.fixedZ >> 8;
        // Airborne arc. After knockBack(0, 6, 0, 1), height goes 6, 11, 15, 18, 20, 21, 21, 20 …
        // and reaches 0 on tick 13, which lands the actor.
        if (this.moving) {
            this.velY -= this.accelY;
            this.velX -= this.accelX;
            if (this.height <= 0) {
                this.height = 0;
                this.moving = false;
                this.accelY = (this.accelX = 0);
                this.velY = (this.velX = 0);
                // A fleeing landing goes to action 4 with frame lock and reapplies states.
                // Otherwise the actor plays action 6.
                if (this.fleeing) {
                    this.setAction(4, true, false);
                    EntityManager.applyStates(this, null, 0, 3, 0);
                }
                else {
                    this.setAction(6, false, false);
                }
            }
        }
        // Keeps flag bit 0 as the inverse of moveMode 2, which the draw and box calls receive.
        if (this.isMovingSideways()) {
            this.flags &= 0xFFFFFFFE;
        }
        else {
            this.flags |= 0x1;
        }
    }

    /**
     * Arguments are whole pixels per tick. They are shifted into 8.8 fixed point and set the actor
     * airborne until height returns to 0.
     */
    final void knockBack(final int vx, final int vy, final int ax, final int ay) {
        this.moving = true;
        this.velX = vx << 8;
        this.velY = vy << 8;
        this.accelX = ax << 8;
        this.accelY = ay << 8;
    }

    public final void applyHazard() {
        // entries are (type, action, frame, push) quadruples
        for (int length = GameData.pushTable.length, i = 0; i < length; i += 4) {
            if (this.typeId == GameData.pushTable[i] && this.actionId == GameData.pushTable[i + 1] && this.frameNum == GameData.pushTable[i + 2]) {
                // A push already pending is kept. Because updatePosition clears it, a matching
                // frame held for 3 ticks pushes 3 times.
                if (this.pendingPush == 0) {
                    // Positive in moveMode 2 and negative otherwise. A table push of 3 becomes
                    // ±768, which is 3 pixels.
                    this.pendingPush = (this.isMovingSideways() ? (GameData.pushTable[i + 3] << 8) : (-(GameData.pushTable[i + 3] << 8)));
                }
                return;
            }
        }
    }

    /**
     * Only the first request between two executeAction calls is kept. Later ones are dropped until
     * actionReady is set again.
     */
    final void queueAction(final byte pendingAction) {
        if (this.actionReady) {
            this.pendingAction = pendingAction;
            this.actionReady = false;
        }
    }

    final void executeAction() {
        // Re-opens the queue before acting so the next tick can accept a new request.
        this.actionReady = true;
        switch (this.pendingAction) {
            case 0: {
                this.setZeroSpeeds();
                if (this.actionId != 0) {
                    this.setAction(0, false, true);
                    break;
                }
                break;
            }
            case 1: {
                if (this.actionId != 1) {
                    this.setAction(1, false, true);
                    break;
                }
                break;
            }
            case 2: {
                // Plays the next cell listed in the script row chosen by column 10 of the hero
                // class's level table. The cell index is the action minus 8, matching the other
                // cases.
                if (GameActor.scriptIndex < GameData.scriptTable[DataTables.levelTable[Hero.heroClass][10]].length) {
                    this.startCell(GameData.scriptTable[DataTables.levelTable[Hero.heroClass][10]][GameActor.scriptIndex], GameData.scriptTable[DataTables.levelTable[Hero.heroClass][10]][GameActor.scriptIndex] - 8);
                    ++GameActor.scriptIndex;
                    GameActor.scriptTimer = 0;
                    GameActor.pendingScript = true;
                    GameActor.scriptWait = false;
                    break;
                }
                break;
            }
            case 3: {
                // Requests 3 to 8 map to cell actions 8 to 13 (rows 0 to 5), and requests 9 to 13
                // map to actions 24 to 28 (rows 16 to 20).
                this.startCell(8, 0);
                break;
            }
            case 4: {
                this.startCell(9, 1);
                break;
            }
            case 5: {
                this.startCell(10, 2);
                break;
            }
            case 6: {
                this.startCell(11, 3);
                break;
            }
            case 7: {
                this.startCell(12, 4);
                break;
            }
            case 8: {
                this.startCell(13, 5);
                break;
            }
            case 9: {
                this.startCell(24, 16);
                break;
            }
            case 10: {
                this.startCell(25, 17);
                break;
            }
            case 11: {
                this.startCell(26, 18);
                break;
            }
            case 12: {
                this.startCell(27, 19);
                break;
            }
            case 13: {
                this.startCell(28, 20);
                break;
            }
        }
        this.pendingAction = -1;
    }

    /**
     * Plays action with frame lock and force frame, then loads the cell's row: column 0 kind, 5
     * rank, 6 cooldown, 10 attached item type, 12 and 13 spawn type and frame.
     */
    final void startCell(final int action, final int cellIndex) {
        this.setAction(action, true, true);
        this.started = true;
        this.cellIndex = cellIndex;
        // A missing row or type throws here, and the actor falls back to action 0 without touching
        // rank or cooldown.
        try {
            this.kind = (byte)GameData.cellTable[this.typeId][this.cellIndex][0];
        }
        catch (Exception ex) {
            this.setAction(0, false, true);
            return;
        }
        // A rank of 2 or more is not overwritten by the cell.
        if (this.rank < 2) {
            this.rank = (byte)GameData.cellTable[this.typeId][this.cellIndex][5];
        }
        this.cooldown = GameData.cellTable[this.typeId][this.cellIndex][6];
        final short effectType;
        // Item type t plays action t-1 and uses attachMasks[t-1]. Any earlier attachment is
        // detached first.
        if ((effectType = GameData.cellTable[this.typeId][this.cellIndex][10]) > 0) {
            this.detach();
            this.hasAttached = true;
            this.attachMask = GameData.attachMasks[GameData.cellTable[this.typeId][this.cellIndex][10] - 1];
            final int effectAction = effectType - 1;
            this.effect = new Item(effectType);
            this.effect.visualId = -1;
            this.effect.setAction(effectAction, false, false);
            this.effect.owner = this;
            EntityManager.entities.addElement(this.effect);
            this.effect = null;
        }
        final short spawn;
        if ((spawn = GameData.cellTable[this.typeId][this.cellIndex][12]) >= 0) {
            this.hasSpawn = true;
            this.spawnType = spawn;
            this.spawnFrame = GameData.cellTable[this.typeId][this.cellIndex][13];
        }
        // Rows 16 and up set the hero level-up state and restart the pending item sprite, creating
        // it from type 43's sprite if needed.
        if (this.cellIndex >= 16) {
            Hero.leveledUp = true;
            if (Hero.pendingItem == null) {
                Hero.pendingItem = GameScreen2.findSprite(ActorTypes.spriteIds[43]);
            }
            Hero.pendingItem.setAction(0);
        }
    }

    public final void tryRelease() {
        // Releases when any currently reported key bit matches the attach mask.
        if ((KeyState.getState() & this.attachMask) != 0x0) {
            this.hasAttached = false;
            this.detached = true;
        }
    }

    public final void detach() {
        this.hasAttached = false;
        this.attachMask = 0;
        this.detached = false;
        this.linked = false;
        EntityManager.entities.removeElement(this.effect);
        this.effect = null;
    }

    /**
     * Fires once, on the tick frameNum equals spawnFrame, then clears the spawn state.
     */
    public final void trySpawnEffect() {
        if (!this.hasSpawn) {
            return;
        }
        if (this.frameNum != this.spawnFrame) {
            return;
        }
        // Summon types 35 to 38 are capped at 4. At the cap the method returns before clearing, so
        // it retries while the frame still matches. Species 76 spawns 90 to 93 and species 83
        // spawns 94 to 97. For example, type 36 with species 76 gives 91. Other species still
        // raise the count.
        if (this.spawnType == 35 || this.spawnType == 36 || this.spawnType == 37 || this.spawnType == 38) {
            if (EntityManager.summonCount >= 4) {
                return;
            }
            ++EntityManager.summonCount;
            if (this.species == 76) {
                EntityManager.spawnActor(90 + this.spawnType - 35);
            }
            else if (this.species == 83) {
                EntityManager.spawnActor(94 + this.spawnType - 35);
            }
        }
        else if (GameData.spawnTable[this.spawnType][0] == 5) {
            for (int i = 0; i < this.children.length; ++i) {
                if (this.children[i] == null) {
                    this.placeChild(i, -50, 0, 1);
                    break;
                }
            }
            for (int j = 0; j < this.children.length; ++j) {
                if (this.children[j] == null) {
                    this.placeChild(j, 50, 0, 1);
                    break;
                }
            }
            for (int k = 0; k < this.children.length; ++k) {
                if (this.children[k] == null) {
                    this.placeChild(k, 0, 0, 50);
                    break;
                }
            }
        }
        else {
            for (int l = 0; l < this.children.length; ++l) {
                if (this.children[l] == null) {
                    this.placeChild(l, GameData.spawnTable[this.spawnType][3], GameData.spawnTable[this.spawnType][4], GameData.spawnTable[this.spawnType][5]);
                    break;
                }
            }
        }
        this.hasSpawn = false;
        this.spawnFrame = (this.spawnType = -1);
    }

    /**
     * Places the spawnTable rows 19 and 20 at the actor's position, one pixel before and one after
     * it in y.
     */
    public final void spawnNeighbors() {
        for (int i = 0; i < this.children.length; ++i) {
            if (this.children[i] == null) {
                this.spawnChild(i, GameData.spawnTable[19][1], ActorTypes.spriteIds[GameData.spawnTable[19][1]], GameData.spawnTable[19][2], this.facing, this.x, this.height, this.y - 1, GameData.spawnTable[19][0], GameData.spawnTable[19][6]);
                break;
            }
        }
        for (int j = 0; j < this.children.length; ++j) {
            if (this.children[j] == null) {
                this.spawnChild(j, GameData.spawnTable[20][1], ActorTypes.spriteIds[GameData.spawnTable[20][1]], GameData.spawnTable[20][2], this.facing, this.x, this.height, this.y + 1, GameData.spawnTable[20][0], GameData.spawnTable[20][6]);
                break;
            }
        }
    }

    /**
     * Creates the child from the current spawn type's row, then positions it by the placement code
     * in column 0.
     */
    private void placeChild(final int slot, final int offsetX, final int offsetHeight, final int offsetY) {
        this.initChild(slot, GameData.spawnTable[this.spawnType][1], ActorTypes.spriteIds[GameData.spawnTable[this.spawnType][1]], GameData.spawnTable[this.spawnType][2], this.facing, GameData.spawnTable[this.spawnType][0], GameData.spawnTable[this.spawnType][6]);
        switch (GameData.spawnTable[this.spawnType][0]) {
            case 1: {
                // Placements 1 and 2 also reduce the child's lifeFrames by one.
                --this.children[slot].lifeFrames;
                this.children[slot].x = EntityManager.player.x;
                this.children[slot].y = EntityManager.player.y + offsetY;
                break;
            }
            case 5: {
                this.children[slot].x = EntityManager.player.x + offsetX;
                this.children[slot].y = EntityManager.player.y + offsetY;
                break;
            }
            case 2: {
                --this.children[slot].lifeFrames;
                // Random x lies in the camera window shifted 50 left (cameraX-50 to cameraX+190),
                // and y lies in the band 235 to 340.
                this.children[slot].x = ResourceArchive.randomRange(GameMap.cameraX - 50, GameMap.cameraX + 240 - 50);
                this.children[slot].y = ResourceArchive.randomRange(235, 340);
                break;
            }
            case 8: {
                // Placement 8 starts at the camera's left edge in moveMode 2, otherwise 210 to the
                // right, at the player's depth.
                this.children[slot].x = GameMap.cameraX + (this.isMovingSideways() ? 0 : 210);
                this.children[slot].y = EntityManager.player.y + offsetY;
                break;
            }
            default: {
                this.children[slot].x = this.x + offsetX;
                this.children[slot].height = this.height + offsetHeight;
                this.children[slot].y = this.y + offsetY;
                break;
            }
        }
    }

    public final void spawnChild(final int slot, final int typeId, final int spriteId, final int action, final int facing, final int x, final int height, final int y, final int placement, final int option) {
        this.initChild(slot, typeId, spriteId, action, facing, placement, option);
        this.children[slot].x = x;
        this.children[slot].height = height;
        this.children[slot].y = y;
    }

    /**
     * Children inherit attack power and moveMode. An action below 8 plays directly, and 8 or above
     * runs startCell with row action-8, the same mapping executeAction uses.
     */
    private void initChild(final int slot, final int typeId, final int spriteId, final int action, final int facing, final int placement, final int option) {
        this.children[slot] = new EffectSprite(slot, placement, option);
        this.children[slot].typeId = typeId;
        this.children[slot].animation = GameScreen2.findSprite(spriteId);
        this.children[slot].attackPower = this.attackPower;
        this.children[slot].facing = facing;
        this.children[slot].visualId = -1;
        this.children[slot].moveMode = this.moveMode;
        if (action < 8) {
            this.children[slot].setAction(action, false, false);
        }
        else {
            this.children[slot].startCell(action, action - 8);
        }
        this.children[slot].updateBoxes();
        this.children[slot].owner = this;
        EntityManager.entities.addElement(this.children[slot]);
    }

    public final void maybeRest() {
        if (this.hp <= 0 && this.actionId == 6) {
            this.setAction(7, false, false);
        }
    }

    public final short[] updateBoxes() {
        // Boxes are allocated once. With no animation they are recreated every call, so all three
        // collapse to the actor's position.
        if (this.hitbox == null || this.animation == null) {
            this.hitbox = new short[4];
            this.rangeBox = new short[4];
            this.safeBox = new short[4];
        }
        if (this.animation != null) {
            // A non-negative frameTimer selects per-frame boxes. Otherwise boxes come from the
            // action, or the hitbox from the frame index.
            if (this.frameTimer >= 0) {
                this.animation.frameBox(this.hitbox, this.actionId, this.frameNum, 0, this.flags, 0, 0);
            }
            else if (this.actionId >= 0) {
                this.animation.actionBox(this.hitbox, this.actionId);
            }
            else if (this.frameNum >= 0) {
                this.animation.indexBox(this.hitbox, this.frameNum, 0, this.flags, 0, 0);
            }
            if (this.frameTimer >= 0) {
                this.animation.frameBox(this.rangeBox, this.actionId, this.frameNum, 1, this.flags, 0, 0);
            }
            else {
                this.animation.indexBox(this.rangeBox, this.actionId, 1, this.flags, 0, 0);
            }
            if (this.frameTimer >= 0) {
                this.animation.frameBox(this.safeBox, this.actionId, this.frameNum, -1, this.flags, 0, 0);
            }
            else {
                this.animation.indexBox(this.safeBox, this.actionId, -1, this.flags, 0, 0);
            }
        }
        // Moves the boxes to world space. Indices 0 and 2 take x, and 1 and 3 take y minus height,
        // so raised actors' boxes rise with them.
        this.hitbox[0] += this.x;
        this.hitbox[1] += this.y - this.height;
        this.hitbox[2] += this.x;
        this.hitbox[3] += this.y - this.height;
        this.rangeBox[0] += this.x;
        this.rangeBox[1] += this.y - this.height;
        this.rangeBox[2] += this.x;
        this.rangeBox[3] += this.y - this.height;
        this.safeBox[0] += this.x;
        this.safeBox[1] += this.y - this.height;
        this.safeBox[2] += this.x;
        this.safeBox[3] += this.y - this.height;
        return this.hitbox;
    }

    final boolean isMovingSideways() {
        return this.moveMode == 2;
    }

    final void addFlags(final int mask) {
        this.flags |= mask;
    }

    final void removeFlags(final int mask) {
        this.flags &= ~mask;
    }

    final void clearHitFlags() {
        this.removeFlags(32);
        this.removeFlags(128);
    }

    public void paint(final Graphics graphics) {
        // Skips drawing for weather state 1 unless visible, for type 24, for flag 0x80, off
        // screen, and for actors with visualId -1 during scripts or screen 102.
        if (WeatherEffects.state == 1 && !this.visible) {
            return;
        }
        if (this.typeId == 24) {
            return;
        }
        if ((this.flags & 0x80) != 0x0) {
            return;
        }
        if (!this.isOnScreen()) {
            return;
        }
        if ((ScriptRunner.isRunning() || GameScreen.screenId == 102) && this.visualId == -1) {
            return;
        }
        if (this.typeId > 15 && this.typeId != 58 && this.typeId != 59) {
            this.animation.draw(graphics, this.actionId, this.frameNum, this.x, this.y - this.height, this.flags, GameMap.cameraX, GameMap.cameraY);
        }
        else {
            // shadow under the actor, shrinking with height
            graphics.setColor(0);
            int radius;
            // Half the hitbox width, minus height/6, plus 5, with a floor of 5. A 30-wide box at
            // height 12 gives 18, and at height 120 it floors to 5.
            if ((radius = Math.abs(this.hitbox[2] - this.hitbox[0]) / 2 - this.height / 6 + 5) < 5) {
                radius = 5;
            }
            graphics.fillArc(this.x - radius - GameMap.cameraX, this.y - 4 - GameMap.cameraY, radius << 1, 10, 0, 360);
            this.animation.draw(graphics, this.actionId, this.frameNum, this.x, this.y - this.height, this.flags, GameMap.cameraX, GameMap.cameraY);
        }
        // Health bar for class 1, or class 2 while no pending item exists, hidden in action 7.
        // Frame 5 is drawn whole, and frame 6 is clipped to hp*40/maxHp pixels, so hp 30 of 120
        // shows 10.
        if ((actionClass(this.typeId) == 1 || (actionClass(this.typeId) == 2 && EntityManager.pendingItem == null)) && this.actionId != 7) {
            GameScreen2.hudSprite.drawFrame(graphics, 5, this.x, this.hitbox[3], 0, GameMap.cameraX, GameMap.cameraY, true);
            graphics.setClip(this.x - 16 - GameMap.cameraX, this.hitbox[3] + 6 - GameMap.cameraY, this.hp * 40 / this.maxHp, 4);
            GameScreen2.hudSprite.drawFrame(graphics, 6, this.x, this.hitbox[3], 0, GameMap.cameraX, GameMap.cameraY, true);
            // Restores the full 240x320 clip so later drawing is not cut off.
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Also refreshes the boxes, since the safe box test below needs them.
     */
    public final boolean isOnScreen() {
        int dx = this.x - (GameMap.cameraX + 120);
        int dy = this.y - (GameMap.cameraY + 160);
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        this.updateBoxes();
        // Distance in half-screen steps from the camera centre. dx 250 and dy 100 give 2 + 0 = 2,
        // which is still within activeRange.
        this.distance = dx / 120 + dy / 160;
        if (this.distance <= this.activeRange) {
            // Near actors count as on screen if their safe box meets the camera rectangle or their
            // position lies inside it.
            if (!ResourceArchive.rectsIntersect(GameMap.cameraRect, this.safeBox) && !ResourceArchive.pointInRect(this.x, this.y, GameMap.cameraRect)) {
                return false;
            }
            return true;
        }
        return false;
    }
}
