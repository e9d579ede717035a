/*
 * Turns each actor into an invisible trigger or camera region, set up entirely from the short
 * array passed at construction. init builds [left, top, right, bottom] boxes from that array and
 * reads per-type fields. update is then called repeatedly and branches on typeId: 22 makes
 * triggers that react to the player by removing entities, starting a ScriptRunner script or moving
 * the map cursor to a neighbouring tile, and 24 makes regions that set or clear GameMap camera
 * bounds and hold the shared EntityManager.sceneData slot. reserve, release and isClear coordinate
 * that slot: a region claims it while an item is pending and frees it once isClear reports no
 * summons and no ordinary pending item.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends GameActor implements GameData {
    /**
     * Set from data[16] for type 22. Case 0/2 regions read it from the sprite held in
     * EntityManager.sceneData and pass it to findById as an entity id.
     */
    private int delay;
    /**
     * True only when width is 0 at init. In update, width mode 1 returns early on every call while
     * this is false.
     */
    private boolean ready;
    
    public AnimatedSprite(short[] data) {
        super(data);
    }
    
    /**
     * Runs super.init first so that x, y, typeId, width and the other inherited fields hold their
     * values before the boxes are built from them.
     */
    final void init(short[] data) {
        super.init(data);
        hitbox = new short[4];
        rangeBox = new short[4];
        safeBox = new short[4];
        // The hitbox is offset from the position by data[7] and data[8], and sized by data[9] and
        // data[10]. For example, x 100, data[7] -8 and data[9] 16 give left 92 and right 108.
        hitbox[0] = (short)(data[7] + x);
        hitbox[1] = (short)(data[8] + y);
        hitbox[2] = (short)(hitbox[0] + data[9]);
        hitbox[3] = (short)(hitbox[1] + data[10]);
        switch (typeId) {
            case 22: {
                // Only the first two type-22 actors fill the two GameMap slots; later ones leave
                // them untouched.
                if (GameMap.actorIdA == -1) {
                    GameMap.actorIdA = visualId;
                } else if (GameMap.actorIdB == -1) {
                    GameMap.actorIdB = visualId;
                }
                System.out.println(new StringBuffer("_nCrtAnim:").append(actionId)
                                   .toString());
                // update reads reserveB as an entity id (actions 25 and 28) or as a script index
                // (action 3), and reads reserveA as a direction (action 28).
                reserveA = data[6];
                reserveB = data[12];
                delay = data[16];
                // width picks the trigger mode in update: 0 fires on player overlap, 1 waits on
                // ready, and 2 never fires.
                if (width == 0) {
                    ready = true;
                } else {
                    ready = false;
                }
                break;
            }
            case 24: {
                // rangeBox starts at the position itself, not at the hitbox offset, and measures
                // data[11] by data[12]. Case 1 uses it as its trigger area, and case 3 uses its
                // size as a camera offset.
                rangeBox[0] = (short)x;
                rangeBox[1] = (short)y;
                rangeBox[2] = (short)(rangeBox[0] + data[11]);
                rangeBox[3] = (short)(rangeBox[1] + data[12]);
                // Here width comes from data[4] and selects the trigger mode of region case 1.
                width = data[4];
                // reserveA selects the region behaviour in update: 0 to 3, or 10 to 14.
                reserveA = data[13];
                reserveB = data[14];
                reserveC = data[15];
                reserveD = data[16];
                addFlags(16);
                if (width == 0) {
                    ready = true;
                } else {
                    ready = false;
                }
                break;
            }
        }
    }
    
    /**
     * Only types 22 and 24 do anything; any other typeId leaves this method with no effect.
     */
    final void update() {
        switch (typeId) {
            case 22: {
                boolean triggered = false;
                // In width mode 1 the whole method returns while ready is false, so no action
                // below runs on that call.
                if (width == 0) {
                    triggered = ResourceArchive.rectsIntersect(EntityManager.player.hitbox, hitbox);
                } else if (width == 1) {
                    if (!ready) {
                        return;
                    }
                    triggered = true;
                } else if (width == 2) {
                    triggered = false;
                }
                // Action ids 4, 21, 26, 12 and 2 have no effect here.
                switch (actionId) {
                    case 4: {
                        break;
                    }
                    case 25: {
                        // The trigger removes itself on any firing, even when reserveB is -1 or
                        // names no suitable region.
                        if (triggered) {
                            if (reserveB != -1) {
                                GameActor entity = EntityManager.findById(reserveB);
                                // Only type-24 regions whose reserveA is not 1 are removed. Before
                                // removal, a camera bound the region currently holds (its edge
                                // equals the bound) is reset to 0, so the camera is not left
                                // clamped to a region that is gone.
                                if (entity != null && entity.typeId == 24 && entity.reserveA != 1) {
                                    if (entity.reserveA == 10 && entity.hitbox[0] == GameMap.cameraMinX) {
                                        GameMap.cameraMinX = 0;
                                    }
                                    if (entity.reserveA == 11 && entity.hitbox[2] == GameMap.cameraMaxX) {
                                        GameMap.cameraMaxX = 0;
                                    }
                                    if (entity.reserveA == 12 && entity.hitbox[1] == GameMap.cameraMinY) {
                                        GameMap.cameraMinY = 0;
                                    }
                                    if (entity.reserveA == 13 && entity.hitbox[3] == GameMap.cameraMaxY) {
                                        GameMap.cameraMaxY = 0;
                                    }
                                    // The shared scene slot is emptied whichever region held it.
                                    if (EntityManager.sceneData != null) {
                                        EntityManager.sceneData = null;
                                    }
                                    EntityManager.remove(entity);
                                }
                            }
                            EntityManager.remove(this);
                        }
                        break;
                    }
                    case 21: {
                        break;
                    }
                    case 26: {
                        break;
                    }
                    case 12: {
                        break;
                    }
                    case 2: {
                        break;
                    }
                    case 3: {
                        if (triggered) {
                            // reset sets every script timer to -1, so start's check that nothing
                            // is running passes. The trigger is removed only when start accepts
                            // the index; otherwise it fires again on the next update.
                            ScriptRunner.reset();
                            if (ScriptRunner.start(reserveB)) {
                                EntityManager.remove(this);
                            }
                        }
                        break;
                    }
                    case 28: {
                        // An exit acts only when no item is pending or the pending item is
                        // special.
                        if (EntityManager.pendingItem == null ||
                            EntityManager.pendingItem.special) {
                            if (reserveB != -1) {
                                GameActor entity = EntityManager.findById(reserveB);
                                if (entity != null) {
                                    // A reserveA of -1, or no neighbouring tile in direction
                                    // reserveA, disables this exit: the linked entity gets flag
                                    // 128 and the trigger removes itself.
                                    if (reserveA == -1 ||
                                        GameMap.neighborTile(GameMap.cursorRow, GameMap.cursorCol, reserveA) == -1) {
                                        entity.addFlags(128);
                                        EntityManager.remove(this);
                                        break;
                                    }
                                }
                            }
                            // The player must be in action 1 and moving in direction reserveA: 0
                            // means negative velX, 1 positive velX, 2 negative velZ and 3 positive
                            // velZ.
                            if (triggered &&
                                (
                                (reserveA == 0 && EntityManager.player.velX < 0) ||
                                (reserveA == 1 && EntityManager.player.velX > 0) ||
                                (reserveA == 2 && EntityManager.player.velZ < 0) ||
                                (reserveA == 3 && EntityManager.player.velZ > 0)
                                ) && 
                                EntityManager.player.actionId == 1 &&
                                reserveA != -1) {
                                if (GameMap.neighborTile(GameMap.cursorRow, GameMap.cursorCol, reserveA) != -1) {
                                    GameMap.moveCursor(GameMap.cursorRow, GameMap.cursorCol, reserveA);
                                    WeatherEffects.setState(6, -1, -1);
                                    if (EntityManager.pendingItem != null &&
                                        EntityManager.pendingItem.special) {
                                        // With a special item pending, the next map index is
                                        // marked visited before the screen switches.
                                        GameScreen2.markVisited(GameMap.mapIndex + 1);
                                    }
                                    GameScreen.setScreen(101);
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Each update first drops any camera bound that equals this region's matching edge.
            // Cases 10 to 13 below set it again while their condition holds, so a bound lasts only
            // while the region is on camera and, for 10 and 11, on the required side of the
            // player.
            case 24: {
                if (reserveA == 10 && hitbox[0] == GameMap.cameraMinX) {
                    GameMap.cameraMinX = 0;
                }
                if (reserveA == 11 && hitbox[2] == GameMap.cameraMaxX) {
                    GameMap.cameraMaxX = 0;
                }
                if (reserveA == 12 && hitbox[1] == GameMap.cameraMinY) {
                    GameMap.cameraMinY = 0;
                }
                if (reserveA == 13 && hitbox[3] == GameMap.cameraMaxY) {
                    GameMap.cameraMaxY = 0;
                }
                // Nothing below runs while the region is outside the camera rectangle.
                if (ResourceArchive.rectsIntersect(hitbox, GameMap.cameraRect)) {
                    GameActor player = EntityManager.player;
                    switch (reserveA) {
                        case 3: {
                            if (ResourceArchive.rectsIntersect(player.hitbox, hitbox)) {
                                // The X offset is the rangeBox width, data[11]. For example, focus
                                // x 500 with width 40 gives a target of 460. A zero offset leaves
                                // the target unchanged. The region removes itself after one use.
                                if (rangeBox[2] - x != 0) {
                                    GameMap.targetCameraX = GameMap.focusActor.x - (rangeBox[2] - x);
                                }
                                if (rangeBox[3] - height != 0) {
                                    GameMap.targetCameraY = GameMap.focusActor.height - (rangeBox[3] - height);
                                }
                                EntityManager.remove(this);
                            }
                            break;
                        }
                        case 0:
                        case 2: {
                            // Overlap claims the scene slot, but only while an item is pending.
                            // When the player is outside the held region's hitbox, that region is
                            // released and removed.
                            if (ResourceArchive.rectsIntersect(player.hitbox, hitbox)) {
                                reserve();
                            } else if (EntityManager.sceneData != null) {
                                if (!ResourceArchive.rectsIntersect(player.hitbox, EntityManager.sceneData.hitbox)) {
                                    release();
                                }
                            }
                            // Once the held region's delay id names a live entity and isClear
                            // holds, the slot is freed and this region removes itself.
                            if (
                                ResourceArchive.rectsIntersect(player.hitbox, hitbox) &&
                                (EntityManager.sceneData != null &&
                                 EntityManager.findById(EntityManager.sceneData.delay) != null)) {
                                if (isClear()) {
                                    release();
                                    EntityManager.remove(this);
                                }
                            }
                            break;
                        }
                        case 1: {
                            boolean triggered = false;
                            // Same width modes as type 22, but overlap is tested against rangeBox
                            // instead of the hitbox.
                            if (width == 0) {
                                triggered = ResourceArchive.rectsIntersect(player.hitbox, rangeBox);
                            } else if (width == 1) {
                                if (!ready) {
                                    return;
                                }
                                triggered = true;
                            }
                            // Claims the slot only while it is free; the release test below
                            // applies to whichever region holds it.
                            if (EntityManager.sceneData == null) {
                                if (triggered) {
                                    reserve();
                                }
                            }
                            if (EntityManager.sceneData != null) {
                                if (isClear()) {
                                    release();
                                    EntityManager.remove(this);
                                }
                            }
                            break;
                        }
                        case 10: {
                            // The left bound follows this region's left edge only while the
                            // region's x is at or left of the player's.
                            if (x <= EntityManager.player.x &&
                                ResourceArchive.rectsIntersect(hitbox, GameMap.cameraRect)) {
                                GameMap.cameraMinX = hitbox[0];
                            }
                            break;
                        }
                        case 11: {
                            if (x >= EntityManager.player.x &&
                                ResourceArchive.rectsIntersect(hitbox, GameMap.cameraRect)) {
                                GameMap.cameraMaxX = hitbox[2];
                            }
                            break;
                        }
                        case 12: {
                            if (ResourceArchive.rectsIntersect(hitbox, GameMap.cameraRect)) {
                                GameMap.cameraMinY = hitbox[1];
                            }
                            break;
                        }
                        case 13: {
                            if (ResourceArchive.rectsIntersect(hitbox, GameMap.cameraRect)) {
                                GameMap.cameraMaxY = hitbox[3];
                            }
                            break;
                        }
                        case 14: {
                            ResourceArchive.rectsIntersect(hitbox, EntityManager.player.hitbox);
                            break;
                        }
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Returns false while any summon remains. Otherwise it returns true when no item is pending or
     * the pending item is special, and false for an ordinary pending item.
     */
    private static boolean isClear() {
        if (EntityManager.summonCount > 0) {
            return false;
        }
        if (EntityManager.pendingItem != null &&
            EntityManager.pendingItem.special) {
            return true;
        }
        if (EntityManager.pendingItem != null) {
            return false;
        }
        return true;
    }
    
    /**
     * Claims EntityManager.sceneData for this region only while an item is pending; with none
     * pending it does nothing.
     */
    private void reserve() {
        if (EntityManager.pendingItem != null) {
            EntityManager.sceneData = this;
        }
    }
    
    /**
     * Removes whichever region holds the slot and empties it, so the next reserve can claim it.
     */
    private static void release() {
        EntityManager.remove(EntityManager.sceneData);
        EntityManager.sceneData = null;
    }
    
    /**
     * Draws nothing; these actors act only through update.
     */
    public final void paint(Graphics g) {
    }
    
}
