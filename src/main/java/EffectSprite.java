/**
 * 特效对象
 * 多种类型通过 effectKind 分支，播放结束后从宿主的子对象槽位移除
 */
public final class EffectSprite extends GameActor {

    /**
     * Index into owner.children that this effect occupies. Every branch that ends the effect sets
     * that entry to null before it calls EntityManager.remove. Kinds 1 and 2 spawn their successor
     * at slot + 1.
     */
    private int slot;           // 宿主子对象槽位
    private int effectKind;     // 特效子类型
    public int lifeFrames;      // 剩余连锁生成次数
    /**
     * Lets kind 2 spawn its successor only once. It is cleared at the first spawn after the delay,
     * and nothing in this class sets it again.
     */
    private boolean armed = true;
    private int delay;          // 延迟计数

    /**
     * delay starts at 0, so a kind 2 effect counts five updates before it may spawn its successor.
     */
    public EffectSprite(int slot, int kind, int lifeFrames) {
        this.slot = slot;
        effectKind = kind;
        this.lifeFrames = lifeFrames;
        delay = 0;
    }

    /**
     * Dispatches on effectKind. A kind with no case here does nothing at all, not even
     * super.update().
     */
    public final void update() {
        switch (effectKind) {
            case 2:   // 延迟后在镜头范围内随机位置生成下一个
                super.update();
                // Example chain: with lifeFrames 3, the effect in slot s spawns one successor into
                // s+1 carrying 2. That one fills s+2 carrying 1, and then s+3 carrying 0, which
                // spawns nothing. Each successor's x is drawn between cameraX-50 and cameraX+190,
                // and its y between 235 and 340.
                if (delay < 5) { delay++; } else if (armed && lifeFrames > 0) {
                    armed = false;
                    lifeFrames--;
                    owner.spawnChild(slot + 1, typeId,
                            ActorTypes.spriteIds[typeId], actionId,
                            facing, ResourceArchive.randomRange(GameMap.cameraX - 50, GameMap.cameraX + 240 - 50), 0,
                            ResourceArchive.randomRange(235, 340), effectKind, lifeFrames);
                }
                if (isLastFrame()) {
                    owner.children[slot] = null;
                    EntityManager.remove(this);
                    return;
                }
                break;

            case 3:   // 将玩家拉向自身
                super.update();
                // The pull only starts at frame 12. It passes 3, 3 and this effect's own x and y
                // to moveToward on each update until the last frame.
                if (frameNum >= 12) {
                    EntityManager.moveToward(EntityManager.player, 3, 3, x, y);
                }
                if (isLastFrame()) {
                    owner.children[slot] = null;
                    EntityManager.remove(this);
                    return;
                }
                break;

            case 6:  // 增益期间跟随玩家
                // While buff timer 1 is positive, this effect copies the player's position,
                // height, action, frame and flags on every update instead of running its own
                // animation. It is removed on the first update where the timer is 0 or below.
                if (Hero.buffTimers[1] > 0) {
                    x = EntityManager.player.x; height = EntityManager.player.height;
                    y = EntityManager.player.y; actionId = EntityManager.player.actionId;
                    frameNum = EntityManager.player.frameNum; flags = EntityManager.player.flags;
                } else {
                    owner.children[slot] = null;
                    EntityManager.remove(this);
                    return;
                }
                break;

            case 0:
            case 4:
            case 5:
            case 8:
                super.update();
                if (isLastFrame()) {
                    owner.children[slot] = null;
                    EntityManager.remove(this);
                    return;
                }
                break;

            case 1:   // 结束时在玩家位置生成下一个
                {
                    super.update();
                    if (isLastFrame()) {
                        // At its last frame, the effect spawns its successor at the player's
                        // current position, with one fewer remaining count, before removing
                        // itself. The chain therefore follows the player for lifeFrames + 1
                        // effects in all.
                        if (lifeFrames > 0) {
                            lifeFrames--;
                            owner.spawnChild(slot + 1, typeId, ActorTypes.spriteIds[typeId], actionId, facing,
                                    EntityManager.player.x, 0, EntityManager.player.y, effectKind, lifeFrames);
                        }
                        owner.children[slot] = null;
                        EntityManager.remove(this);
                        return;
                    }
                    break;
                }
            case 7:
                super.update();
                if (hasAttached) { tryRelease(); }
                if (isLastFrame()) {
                    // If detached is set at the last frame, the effect is not removed. It calls
                    // startCell with cellTable[typeId][actionId - 8][11] and that value minus 8,
                    // and it ends only on a later last frame. This needs actionId of at least 8.
                    if (detached) {
                        detached = false;
                        startCell(GameData.cellTable[typeId][actionId - 8][11],
                                  GameData.cellTable[typeId][actionId - 8][11] - 8);
                        return;
                    }
                    // A still-set hasAttached is turned into linked just before removal.
                    if (hasAttached) {
                        hasAttached = false; linked = true;
                    }
                    owner.children[slot] = null;
                    EntityManager.remove(this);
                    return;
                }
                break;
        }
    }
}
