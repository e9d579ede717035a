/**
 * 敌方角色对象
 * 继承 GameActor，增加属性、重生计时与特效池
 */
public final class PlayerSprite extends GameActor {

    /**
     * Receives its variant from stat column 1 in the constructor and acts once near the end of
     * every update.
     */
    private MonsterBrain brain = new MonsterBrain();
    byte pose;
    byte tier;
    int poseFrame;
    private short hitTimer;
    private short dropTableId;

    /**
     * Reads one row of DataTables.statTable: column 8 is level, 6 experience, 5 max HP (hp starts
     * full), 2 attack, 3 armor, 4 speed, 7 the post-death countdown, 9 tier, 10 drop table and 1
     * brain variant. The 20-entry children array is the slot array that EffectSprite instances
     * clear through owner.children.
     */
    public PlayerSprite(int typeCode, int statIndex) {
        super(typeCode);
        resetPose();
        facing = 3;
        level = (short) DataTables.statTable[statIndex][8];
        experience = DataTables.statTable[statIndex][6];
        maxHp = DataTables.statTable[statIndex][5];
        hp = maxHp;
        attackPower = (short) DataTables.statTable[statIndex][2];
        armor = (short) DataTables.statTable[statIndex][3];
        speed = (short) DataTables.statTable[statIndex][4];
        hitTimer = (short) DataTables.statTable[statIndex][7];
        tier = (byte) DataTables.statTable[statIndex][9];
        dropTableId = (short) DataTables.statTable[statIndex][10];
        species = (short) statIndex;
        brain.variant = DataTables.statTable[statIndex][1];
        children = new EffectSprite[20];

        if (super.typeId == 14) {
            EntityManager.summonCount = 0;
        }
    }

    public final void resetPose() {
        pose = 0;
        poseFrame = 0;
    }

    public final void update() {
        // Flag 0x20 skips the whole update, including hit checks and the death handling below.
        if ((flags & 0x20) != 0) return;

        // 持久化计数器超时 → 清除持久常驻状态
        if (persistent) {
            // hits counts updates while persistent holds. With recoverDelay 3 and hits 0, three
            // updates raise hits to 3, and the fourth clears persistent and resets both counters.
            if (hits < recoverDelay) {
                hits++;
            } else {
                persistent = false;
                hits = 0;
                recoverDelay = 0;
            }
        }

        // Animation, action, effects, hazard and movement run before updateBoxes, so the hit
        // checks below use this frame's final position.
        updateDisable();
        updateFrame();
        executeAction();
        trySpawnEffect();
        applyHazard();
        updatePosition();
        updateBoxes();
        // Hit checks run in both directions. First the player and each of the player's children
        // strike this enemy, then this enemy and each of its own children strike the player.
        EntityManager.resolveHit(EntityManager.player, this);
        if (EntityManager.player.children != null) {
            for (int k = 0; k < EntityManager.player.children.length; k++)
                EntityManager.resolveHit(EntityManager.player.children[k], this);
        }
        EntityManager.resolveHit(this, EntityManager.player);
        if (children != null) {
            for (int k = 0; k < children.length; k++)
                EntityManager.resolveHit(children[k], EntityManager.player);
        }
        EntityManager.shake(this);
        EntityManager.updateState(this);
        // Target x: when not moving sideways, it is 150 left of the player but at least 10;
        // otherwise it is 150 right but at most cameraX + 230. Example: player.x 100 gives 100 -
        // 150 = -50 ≤ 0, so the target is 10. The target y is 120.
        EntityManager.approachTarget(this, 50, 30, !isMovingSideways() ?
                (EntityManager.player.x - 150 <= 0 ? 10 : (EntityManager.player.x - 150)) :
                (EntityManager.player.x + 150 >= GameMap.cameraX + 240 - 10 ? GameMap.cameraX + 240 - 10 : (EntityManager.player.x + 150)), 120);
        maybeRest();
        brain.act(this);

        if (isLastFrame()) {
            // Death is handled once. Action 7 reaching its last frame while bit 0x80 is clear
            // triggers it, and addFlags(128) then keeps experience, drops and unlocks from
            // repeating on later last frames. Experience is only granted while the player is below
            // level 99.
            if (super.actionId == 7 && (flags & 0x80) == 0) {
                if (EntityManager.player.level < 99) {
                    EntityManager.player.gainExperience(level, experience);
                }
                EntityManager.spawnWave(dropTableId, x, height, y);
                addFlags(128);
                special = true;

                if (GameActor.actionClass(super.typeId) == 2 && GameMap.isExitCell()) {
                    GameMap.tryUnlock(GameData.mapInfo[GameMap.mapIndex][4]);
                } else if ((super.typeId == 29 || super.typeId == 30
                        || super.typeId == 31) && GameMap.delayActive) {
                    // For types 29 to 31, each death during an active delay lowers GameMap.phase.
                    // When it reaches 0 or below, unlock 3 is tried and the delay is cleared.
                    if (--GameMap.phase <= 0) {
                        GameMap.tryUnlock(3);
                        GameMap.clearDelay();
                    }
                }

                // Immediate removal happens only when there is no countdown (-1) or on map 0.
                // Types 35 to 38 also give back one summon count. Actors of action class 2 are
                // never removed here.
                if (hitTimer == -1 || GameMap.mapIndex == 0) {
                    if (super.typeId == 35 || super.typeId == 36
                            || super.typeId == 37 || super.typeId == 38) {
                        EntityManager.summonCount--;
                    }
                    if (GameActor.actionClass(super.typeId) != 2) {
                        EntityManager.remove(this);
                    }
                }
            } else {
                playDefaultAction();
            }
        }
        // 敌人死亡后 hitTimer 倒计时，归零后重生新个体并移除自身
        if (visualId == -1 && (flags & 0x80) != 0 && hitTimer != -1) {
            if (hitTimer > 0) {
                hitTimer--;
            } else if (GameActor.actionClass(DataTables.statTable[species][0]) == 1) {
                EntityManager.spawnActor(species);
                EntityManager.remove(this);
            }
        }
    }
}
