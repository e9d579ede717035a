/*
 * Keeps one shared list of live actors, sparks and item drops, and applies the combat rules
 * between them. resolveHit tests an attacker's current attack cell against a defender's hitbox,
 * then spawns a hit spark, computes damage, shows a popup and picks the defender's reaction from
 * the attack kind, with setAction, applyKnockback and applyStates doing the motion and stun parts.
 * update advances each entity per frame, counts down the global freeze and partly sorts the list
 * so that renderAll paints in layer and depth order. While Hero.leveledUp is set, update does
 * nothing and renderAll plays Hero.pendingItem until its frames finish.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EntityManager implements Tables, GameData {
    /**
     * Walked by update, renderAll and findById; after update's sort its order is the paint order,
     * so later elements draw on top.
     */
    static Vector entities = new Vector();
    /**
     * Scratch reference used only while one drop is built, then nulled once the list holds it.
     */
    private static DamageText damageText;
    private static Projectile effect;
    /**
     * Set by resolveHit from column 3 of the attack cell and counted down once per update; a
     * running freeze is never extended by a new hit.
     */
    public static boolean freezeActive;
    private static byte freezeTimer;
    public static int summonCount;
    public static AnimatedSprite sceneData;
    /**
     * The actor spawnActor placed on an exit cell, if any.
     */
    public static PlayerSprite pendingItem;
    /**
     * Read by resolveHit, renderAll and spawnActor, so it must be assigned before any of them
     * runs.
     */
    public static Hero player;

    public static void resolveHit(GameActor attacker, GameActor defender) {
        if (attacker == null) {
            return;
        }
        
        // A cell index of -1 means no active attack cell; every cellTable lookup below needs a
        // real index.
        if (attacker.cellIndex == -1) {
            return;
        }
        
        // A re-armed attacker (kinds 1 and 8 set started below) unlocks the defender, so the same
        // attack can land again.
        if (attacker.started) {
            defender.locked = false;
        }
        
        if (!attacker.frameLocked || !defender.forceFrame) {
            return;
        }
        
        // Set at the end of a landed hit, so one swing does not hit on every frame it overlaps.
        if (defender.locked) {
            return;
        }
        
        if (defender.flashing) {
            return;
        }
        
        // Besides the box overlap, the defender's depth must lie in the band attacker.y ± column 9
        // of the cell; with attacker.y 200 and depth 12 the band is 188 to 212.
        if (!ResourceArchive.rectsOverlapBounded(attacker.rangeBox, defender.hitbox, 
                                                attacker.y - hitDepth(attacker.typeId, attacker.cellIndex), 
                                                attacker.y + hitDepth(attacker.typeId, attacker.cellIndex), 
                                                defender.y)) {
            return;
        }
        
        short freezeTicks = GameData.cellTable[attacker.typeId][attacker.cellIndex][3];
        if (!freezeActive && freezeTicks > 0) {
            freezeActive = true;
            freezeTimer = (byte)freezeTicks;
        }
        
        // Column 1 of the cell picks the screen shake: 1 is light, 2 is stronger, any other value
        // shakes nothing.
        if (GameData.cellTable[attacker.typeId][attacker.cellIndex][1] == 1) {
            GameMap.shake(1, 1, true);
        } else if (GameData.cellTable[attacker.typeId][attacker.cellIndex][1] == 2) {
            GameMap.shake(3, 2, true);
        }
        
        if (attacker.typeId == 0) {
            player.rollBuffEffects();
        }
        if (defender.typeId == 0) {
            Hero.rollMpRegen();
        }
        
        if (defender.rank == 0) {
            defender.hasSpawn = false;
        }
        
        attacker.started = false;
        defender.locked = true;
        // Only rank 0 defenders change move mode here; setIdle, setAction and applyKnockback also
        // ignore other ranks.
        if (defender.rank == 0) {
            defender.moveMode = attacker.isMovingSideways() ? (byte)3 : (byte)2;
        }
        // The switch below reads defender.mode, so the kind must be copied before it.
        defender.hitCell = attacker.cellIndex;
        defender.mode = attacker.kind;
        
        // The spark is placed inside the intersection of both boxes; vertical edges are taken
        // relative to each actor's own y so actors at different depths compare. Boxes 100..140 and
        // 120..160 give a spark x between 120 and 140.
        short overlapLeft = attacker.rangeBox[0] > defender.hitbox[0] ? attacker.rangeBox[0] : defender.hitbox[0];
        short overlapRight = attacker.rangeBox[2] < defender.hitbox[2] ? attacker.rangeBox[2] : defender.hitbox[2];
        
        int edge = attacker.rangeBox[1] - attacker.y;
        int overlapTop = (edge > defender.hitbox[1] - defender.y) ? edge : defender.hitbox[1] - defender.y;
        edge = attacker.rangeBox[3] - attacker.y;
        int overlapBottom = (edge < defender.hitbox[3] - defender.y) ? edge : defender.hitbox[3] - defender.y;
        
        effect = new Projectile(34);
        effect.facing = attacker.facing;
        effect.visualId = -1;
        effect.moveMode = attacker.moveMode;
        effect.setAction(ResourceArchive.randomRange(0, 4), false, false);
        effect.x = ResourceArchive.randomRange(overlapLeft, overlapRight);
        effect.height = -ResourceArchive.randomRange(overlapTop, overlapBottom);
        // One past the defender's depth, so within the same layer the sort paints the spark after
        // the defender.
        effect.y = defender.y + 1;
        entities.addElement(effect);
        effect = null;
        
        int damageDealt = 0;
        
        // Base damage is power minus armor plus 3 to 5, or just 3 to 5 when armor covers all of
        // it. Power 20 and armor 8 with a roll of 4 give 16.
        if (attacker.attackPower - defender.armor > 0) {
            damageDealt = attacker.attackPower - defender.armor + ResourceArchive.randomRange(3, 5);
        } else {
            damageDealt = ResourceArchive.randomRange(3, 5);
        }
        
        // The player adds maxPowerByType(0) percent; 16 with a bonus of 10 becomes 17 under
        // integer division.
        if (attacker.typeId == 0) {
            damageDealt += (damageDealt * GameScreen.maxPowerByType(0)) / 100;
        }
        
        // Cooldown works as a percentage: 100 keeps the value, 50 halves it, 0 zeroes the hit.
        damageDealt = (damageDealt * attacker.cooldown) / 100;
        
        // Buff slot 0 adds another 30 percent for the player, so 17 becomes 22.
        if (attacker.typeId == 0 && Hero.buffTimers[0] > 0) {
            damageDealt += (damageDealt * 30) / 100;
        }
        
        // A critical is certain once twice the set-bit count of discoveredLow reaches 100;
        // otherwise a roll below 100 minus maxPowerByType(2) crits when it is at most the
        // attacker's speed, so a larger type 2 power narrows the roll and raises the chance.
        boolean isCritical = (GameScreen.countSet(GameScreen.discoveredLow) << 1) >= 100;
        if (!isCritical) {
            int roll = ResourceArchive.randomBelow(100 - GameScreen.maxPowerByType(2));
            if (roll <= attacker.speed) {
                isCritical = true;
            }
        }
        
        // On map 0 the player takes no damage, though a popup of 0 is still shown.
        if (defender.typeId == 0 && GameMap.mapIndex == 0) {
            damageDealt = 0;
        }
        
        // A critical adds 30 percent and uses popup style 2; either popup appears 30 pixels above
        // the top of the defender.
        if (isCritical) {
            damageDealt += (damageDealt * 3) / 10;
            GameScreen2.addPopup(2, damageDealt, defender.x, defender.y - defender.height - 30, 40, "");
        } else {
            GameScreen2.addPopup(1, damageDealt, defender.x, defender.y - defender.height - 30, 40, "");
        }
        
        defender.hp -= damageDealt;
        // Hp is clamped at 0; a standing defender below rank 2 is thrown in the death arc, any
        // other gets action 7 in place.
        if (defender.hp <= 0) {
            defender.hp = 0;
            if (!defender.moving && defender.rank < 2) {
                setAction(defender, 4, 11, 22, 1, 6);
            } else {
                defender.setAction(7, false, false);
            }
        }
        
        switch (defender.mode) {
            case 5:
                if (defender.rank == 0) {
                    defender.steps = 1;
                    defender.knockBack(defender.isMovingSideways() ? 30 : -30, 1, 0, 0);
                    defender.setAction(5, false, true);
                }
                // Type 0 puts only the attacker into recoil, for column 2 ticks; rank 0 defenders
                // are pushed 30 along their facing and given action 5 first.
                applyStates(attacker, defender, 0, GameData.cellTable[attacker.typeId][attacker.cellIndex][2], GameData.cellTable[attacker.typeId][attacker.cellIndex][2] - 1);
                return;
                
            case 8:
                // Re-arms the attacker so the next frame can hit again; the first hit starts the
                // defender's shake cycle with a 5 tick recovery.
                attacker.started = true;
                if (!defender.persistent) {
                    defender.persistent = true;
                    defender.hits = 0;
                    defender.recoverDelay = 5;
                }
                break;
                
            case 7:
                // Flinch, push back, launch and stun both, then the attacker leaves the list.
                setIdle(defender);
                applyKnockback(attacker, defender);
                setAction(defender, 4, 11, 22, 1, 6);
                applyStates(attacker, defender, 1, GameData.cellTable[attacker.typeId][attacker.cellIndex][2], GameData.cellTable[attacker.typeId][attacker.cellIndex][2]);
                remove(attacker);
                attacker.owner.children = new EffectSprite[2];
                return;
                
            case 6:
                // Finisher rule: a defender in step 1 whose hp is at most 20 percent of max but
                // still at least 1000 drops dead at once. MaxHp 6000 gives a limit of 1200, so hp
                // 1100 dies here while hp 900 is only launched.
                if (defender.steps == 1) {
                    if (defender.hp <= (defender.maxHp * 20) / 100 && defender.hp >= 1000) {
                        defender.hp = 0;
                        defender.moving = false;
                        defender.steps = 0;
                        defender.height = 0;
                        defender.setZeroSpeeds();
                        defender.setAction(7, false, false);
                        return;
                    }
                    setAction(defender, 4, 11, 22, 1, 6);
                    return;
                } else {
                    setAction(defender, 4, 11, 22, 1, 6);
                }
                break;
                
            case 0:
                // A defender already moving is launched; a standing one flinches and is pushed
                // back by column 7. Both are stunned for column 2 ticks.
                if (defender.moving) {
                    setAction(defender, 4, 11, 22, 1, 6);
                    applyStates(attacker, defender, 1, GameData.cellTable[attacker.typeId][attacker.cellIndex][2], GameData.cellTable[attacker.typeId][attacker.cellIndex][2]);
                    return;
                }
                setIdle(defender);
                applyKnockback(attacker, defender);
                applyStates(attacker, defender, 1, GameData.cellTable[attacker.typeId][attacker.cellIndex][2], GameData.cellTable[attacker.typeId][attacker.cellIndex][2]);
                return;
                
            case 1:
                // Same reactions as kind 0, but the attacker is also re-armed for a further hit.
                attacker.started = true;
                if (defender.moving) {
                    setAction(defender, 4, 11, 22, 1, 6);
                    applyStates(attacker, defender, 1, GameData.cellTable[attacker.typeId][attacker.cellIndex][2], GameData.cellTable[attacker.typeId][attacker.cellIndex][2]);
                    return;
                }
                setIdle(defender);
                applyKnockback(attacker, defender);
                applyStates(attacker, defender, 1, GameData.cellTable[attacker.typeId][attacker.cellIndex][2], GameData.cellTable[attacker.typeId][attacker.cellIndex][2]);
                return;
                
            case 2:
                setAction(defender, 4, 11, 22, 1, 6);
                applyStates(attacker, defender, 1, GameData.cellTable[attacker.typeId][attacker.cellIndex][2], GameData.cellTable[attacker.typeId][attacker.cellIndex][2]);
                return;
                
            case 3:
                // A grounded rank 0 defender becomes airborne; approachTarget then carries it and
                // lands it.
                if (defender.rank == 0 && !defender.airborne) {
                    defender.airborne = true;
                    defender.setAction(4, true, false);
                }
                applyStates(attacker, defender, 1, GameData.cellTable[attacker.typeId][attacker.cellIndex][2], GameData.cellTable[attacker.typeId][attacker.cellIndex][2]);
                return;
                
            case 4:
                // Fleeing defenders get their own arc, a stronger lift than the standard launch.
                defender.fleeing = true;
                setAction(defender, 5, 40, -70, 10, 35);
                applyStates(attacker, defender, 1, GameData.cellTable[attacker.typeId][attacker.cellIndex][2], GameData.cellTable[attacker.typeId][attacker.cellIndex][2]);
                return;
        }
    }

    /**
     * Chooses whichever of actions 2 and 3 is not current, so a repeated hit always changes
     * action.
     */
    private static void setIdle(GameActor entity) {
        if (entity.rank != 0) {
            return;
        }
        
        if (entity.actionId == 2) {
            entity.setAction(3, false, true);
        } else {
            entity.setAction(2, false, true);
        }
    }

    private static void applyKnockback(GameActor from, GameActor to) {
        if (to.rank != 0) {
            return;
        }
        // Column 7 of the cell is the push distance: with 6, x 100 becomes 94 when the attacker
        // moves sideways and 106 otherwise.
        to.x -= from.isMovingSideways() ? (int)GameData.cellTable[from.typeId][from.cellIndex][7] : -GameData.cellTable[from.typeId][from.cellIndex][7];
    }

    /**
     * Each call moves x up to 50 toward targetX and height up to 30 toward 120, snapping when
     * closer. From x 300, target 200, height 30: 250 and 60, then 200 and 90, then height 120 and
     * the actor lands, is launched and stunned 13 ticks. Disabled or grounded actors are not
     * moved.
     */
    public static void approachTarget(GameActor actor, int x, int y, int targetX, int targetY) {
        if (!actor.airborne || actor.disabled) {
            return;
        }
        
        if (actor.x > targetX) {
            if (actor.x - 50 > targetX) {
                actor.x -= 50;
            } else {
                actor.x = targetX;
            }
        } else if (actor.x < targetX) {
            if (actor.x + 50 < targetX) {
                actor.x += 50;
            } else {
                actor.x = targetX;
            }
        }
        
        if (actor.height > 120) {
            if (actor.height - 30 > 120) {
                actor.height -= 30;
            } else {
                actor.height = 120;
            }
        } else if (actor.height < 120) {
            if (actor.height + 30 < 120) {
                actor.height += 30;
            } else {
                actor.height = 120;
            }
        }
        
        if (actor.x != targetX || actor.height != 120) {
            return;
        }
        
        actor.airborne = false;
        setAction(actor, 4, 11, 22, 1, 6);
        applyStates(actor, null, 0, 13, 0);
    }

    /**
     * Horizontal velocity and acceleration flip sign with direction; vertical ones are used as
     * given.
     */
    static void setAction(GameActor actor, int actionId, int vx, int vy, int ax, int ay) {
        if (actor.rank != 0) {
            return;
        }
        
        actor.setAction(actionId, false, false);
        actor.knockBack(
            actor.isMovingSideways() ? vx : -vx, 
            vy, 
            actor.isMovingSideways() ? ax : -ax, 
            ay
        );
    }

    /**
     * Step 1 watches the screen edges; within 30 pixels of cameraX + 255 or cameraX - 15 the actor
     * is pinned to that edge, stunned 1 tick and moved to step 2. With cameraX 0, x 230 gives 260,
     * so x is set to 255. The next call in step 2 turns it, bounces it with action 5 and ends the
     * sequence.
     */
    static void updateState(GameActor actor) {
        switch (actor.steps) {
            case 2:
                actor.moveMode = actor.isMovingSideways() ? (byte)3 : (byte)2;
                setAction(actor, 5, 12, 23, 1, 6);
                actor.steps = 0;
                break;
            
            case 1:
                if (actor.x + 30 >= GameMap.cameraX + 240 + 15) {
                    actor.x = GameMap.cameraX + 240 + 15;
                    actor.steps = 2;
                    applyStates(actor, null, 0, 1, 0);
                    return;
                }
                
                if (actor.x - 30 <= GameMap.cameraX - 15) {
                    actor.x = GameMap.cameraX - 15;
                    actor.steps = 2;
                    applyStates(actor, null, 0, 1, 0);
                    return;
                }
                break;
        }
    }

    /**
     * Moves up to 3 pixels per axis per call and snaps to the target when closer, so it never
     * overshoots.
     */
    public static void moveToward(GameActor actor, int x, int y, int targetX, int targetY) {
        int speed = 3;
        
        if (actor.x > targetX) {
            if (actor.x - speed > targetX) {
                actor.x -= speed;
            } else {
                actor.x = targetX;
            }
        } else if (actor.x < targetX) {
            if (actor.x + speed < targetX) {
                actor.x += speed;
            } else {
                actor.x = targetX;
            }
        }
        
        if (actor.y > targetY) {
            if (actor.y - speed > targetY) {
                actor.y -= speed;
            } else {
                actor.y = targetY;
            }
        } else if (actor.y < targetY) {
            if (actor.y + speed < targetY) {
                actor.y += speed;
            } else {
                actor.y = targetY;
            }
        }
    }

    /**
     * Type 0 stuns only actor1, type 1 stuns both, any other type only actor2; actor2 may be null
     * only with type 0.
     */
    public static void applyStates(GameActor actor1, GameActor actor2, int type, int duration1, int duration2) {
        switch (type) {
            case 0:
                setRecoil(actor1, duration1);
                return;
                
            case 1:
                setRecoil(actor1, duration1);
                break;
        }
        
        setRecoil(actor2, duration2);
    }

    private static void setRecoil(GameActor actor, int duration) {
        // A running stun is not refreshed or lengthened by a new one.
        if (actor.disabled) {
            return;
        }
        
        actor.disabled = true;
        actor.disableTicks = 0;
        // Stored as a byte, so durations must fit in a byte.
        actor.disableLimit = (byte)duration;
    }

    private static int hitDepth(int typeId, int cellIndex) {
        // Column 9 is the half-height of the depth band used by the hit test.
        return GameData.cellTable[typeId][cellIndex][9];
    }

    public static void shake(GameActor actor) {
        if (!actor.persistent) {
            return;
        }
        
        // Alternates the height by 2 on the parity of hits, so the actor jitters while hits
        // advance.
        if (actor.hits % 2 == 0) {
            actor.height -= 2;
        } else {
            actor.height += 2;
        }
    }

    /**
     * Each tier row holds pairs of weight and item id, tested against a roll of 0 to 999 on the
     * running weight sum. Row {300, 5, 200, 9} with roll 450 fails at 300 and passes at 500,
     * giving item 9; roll 600 drops nothing.
     */
    public static void spawnWave(short dropTableId, int x, int y, int z) {
        byte tierKey;
        byte category;
        short roll;
        short selectedId;
        int accum;
        byte count = (byte)DataTables.upgradeTable[dropTableId].length;
        
        for (tierKey = (byte)0; tierKey < count; tierKey = (byte)(tierKey + 1)) {
            selectedId = (short)-1;
            
            // one roll a tier against the running weight total of its candidates
            roll = (short)ResourceArchive.randomBelow(1000);
            for (category = (byte)0; category < DataTables.upgradeTable[dropTableId][tierKey].length >> 1; category = (byte)(category + 1)) {
                accum = 0;
                for (byte i = (byte)0; i < category + 1; i = (byte)(i + 1)) {
                    accum += DataTables.upgradeTable[dropTableId][tierKey][2 * i];
                }
                
                if (roll < accum) {
                    selectedId = (short)(byte)DataTables.upgradeTable[dropTableId][tierKey][2 * category + 1];
                    break;
                }
            }
            
            // Only item 117 uses this count, the base in row 0 column 2 plus 0 or 1; any other
            // drop is a single item.
            int stackSize = DataTables.upgradeTable[dropTableId][0][2] + ResourceArchive.randomRange(0, 1);
            
            if (selectedId != -1) {
                damageText = new DamageText(selectedId, selectedId == 117 ? stackSize : 1);
                damageText.visualId = -1;
                damageText.setAction(GameScreen.mapItemIndex(selectedId), false, false);
                // Drops from one wave differ only by the tier index passed as direction; position
                // and velocity are shared.
                damageText.setDirection(tierKey);
                damageText.setPosition(x, y, z);
                damageText.setVelocity(20, 20, 15);
                entities.addElement(damageText);
                damageText = null;
            }
        }
    }

    public static GameActor findById(int visualId) {
        // Spawned objects get visualId -1, so that value must never match one of them.
        if (visualId == -1) {
            return null;
        }
        
        int count = entities.size();
        for (int i = 0; i < count; i++) {
            GameActor actor = (GameActor)entities.elementAt(i);
            if (actor.visualId == visualId) {
                return actor;
            }
        }
        
        return null;
    }

    public static void remove(GameActor actor) {
        entities.removeElement(actor);
    }

    /**
     * Paints in list order, so update's sort decides what is drawn on top.
     */
    public static void renderAll(Graphics g) {
        int i = 0;
        while (i < entities.size()) {
            ((GameActor)entities.elementAt(i)).paint(g);
            i = i + 1;
        }
        
        if (!Hero.leveledUp) {
            return;
        }
        
        // The level-up animation follows the player and clears the flag when drawFrame reports it
        // finished.
        if (Hero.pendingItem.drawFrame(g, 0, player.x, player.y, 0, GameMap.cameraX, GameMap.cameraY, false)) {
            Hero.leveledUp = false;
        }
    }

    public final void update() {
        if (Hero.leveledUp) {
            return;
        }
        
        int i;
        // While a script runs, entities only advance animation frames through updateFrame and skip
        // their update logic.
        if (ScriptRunner.isRunning()) {
            for (i = 0; i < entities.size(); i++) {
                ((GameActor)entities.elementAt(i)).updateFrame();
            }
        } else {
            for (i = 0; i < entities.size(); i++) {
                ((GameActor)entities.elementAt(i)).update();
            }
        }
        
        // The byte timer is decremented once per frame; a freeze of 4 lasts 4 updates.
        if (freezeActive && --freezeTimer <= 0) {
            freezeActive = false;
            freezeTimer = 0;
        }
        
        // a few bubble passes per frame, ordering by layer and then by depth
        int y1 = 0;
        int y2 = 0;
        int facing1 = 0;
        int facing2 = 0;
        int length = entities.size();
        // One pass per 8 entities plus one; with 20 entities that is 3 passes, so a long list
        // reaches full order over several frames.
        int passes = (length >> 3) + 1;
        
        for (i = 0; i < passes; i++) {
            for (int j = 0; j < length - i - 1; j++) {
                Object first = entities.elementAt(j);
                Object second = entities.elementAt(j + 1);
                
                if (first instanceof GameActor) {
                    GameActor actor = (GameActor)entities.elementAt(j);
                    y1 = actor.y;
                    facing1 = actor.facing;
                } else if (first instanceof DamageText) {
                    DamageText dt = (DamageText)entities.elementAt(j);
                    y1 = dt.y;
                    facing1 = dt.facing;
                }
                
                if (second instanceof GameActor) {
                    GameActor actor = (GameActor)entities.elementAt(j + 1);
                    y2 = actor.y;
                    facing2 = actor.facing;
                } else if (second instanceof DamageText) {
                    DamageText dt = (DamageText)entities.elementAt(j + 1);
                    y2 = dt.y;
                    facing2 = dt.facing;
                }
                
                // Smaller layer moves earlier and, in a layer, smaller y moves earlier, so farther
                // objects paint first.
                if (facing2 < facing1) {
                    entities.setElementAt(first, j + 1);
                    entities.setElementAt(second, j);
                } else if (facing2 == facing1 && y2 < y1) {
                    entities.setElementAt(first, j + 1);
                    entities.setElementAt(second, j);
                }
            }
        }
    }

    public static PlayerSprite spawnActor(int type) {
        int typeCode = DataTables.statTable[type][0];
        PlayerSprite actor = new PlayerSprite(typeCode, type);
        actor.visualId = -1;
        actor.clearHitFlags();
        actor.flags |= 16;
        actor.setAction(0, false, false);
        actor.special = false;
        
        // Types 90 to 97 start at the player with action 2; others take a random x across the map
        // and a y from 288 to 32 short of the map bottom.
        if (type >= 90 && type <= 97) {
            actor.x = player.x;
            actor.height = 0;
            actor.y = player.y;
            actor.setAction(2, false, false);
        } else {
            actor.x = ResourceArchive.randomRange(0, GameMap.mapPixelWidth);
            actor.height = 0;
            actor.y = ResourceArchive.randomRange(288, GameMap.mapPixelHeight - 32);
        }
        
        actor.updateBoxes();
        
        // Actors of action class 2 on an exit cell are limited; all others are always added.
        if (GameActor.actionClass(typeCode) != 2 || !GameMap.isExitCell()) {
            entities.addElement(actor);
            return actor;
        }
        
        short localRoomIndex = GameData.mapInfo[GameMap.mapIndex][4];
        // A room index above 0 admits the actor only if that room's bit is set in levelUnlocked;
        // index 3 checks bit value 8.
        if (localRoomIndex > 0 && (GameMap.levelUnlocked[GameMap.levelIndex] & 1 << localRoomIndex) != 0) {
            pendingItem = actor;
            entities.addElement(pendingItem);
            GameMap.spawnCount++;
            return pendingItem;
        }
        
        // Room index 0 admits just one such actor, counted by spawnCount; every other case returns
        // null and adds nothing.
        if (localRoomIndex == 0) {
            if (GameMap.spawnCount > 0) {
                return null;
            }
            pendingItem = actor;
            entities.addElement(pendingItem);
            GameMap.spawnCount++;
            return pendingItem;
        }
        
        return null;
    }
}
