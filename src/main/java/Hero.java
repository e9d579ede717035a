/*
 * Drives the player character: its stats, input, action state machine, auto-used potions, skills,
 * buffs and levelling. Persistent values live in the static baseStats array, which is loaded and
 * saved through SaveStore. Live hp, mp, level and experience are copied out by applyBaseStats and
 * copied back by saveStats. computeStats adds GameScreen's equipment contributions and percentage
 * powers to the base values to get the usable maxima. handleInput turns keys into velocities and
 * queued actions. update advances the current action, ticks cooldowns and buffs, applies level-ups
 * and clamps the position.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero extends GameActor {
   static boolean leveledUp;
   static FrameSet pendingItem;
   static boolean hasPendingUpdate;
   static boolean spawnDone;
   static int maxMp;
   static int mp;
   static byte heroClass;
   static int weaponExp;
   /**
    * Set to 8 or 3 in the constructor when the matching paid item is ready, otherwise stays 1.
    */
   static int expMultiplier = 1;
   /**
    * Indexed by GameScreen.highTierIndex of a skill item; each update lowers every positive entry
    * by one.
    */
   static short[] skillCooldowns = new short[10];
   /**
    * Six buff slots, filled by skills 1, 3, 6, 7, 8 and 9 in that order, matching buffIconIds.
    */
   static short[] buffTimers = new short[6];
   private static FrameSet[] effectSprites = new FrameSet[4];
   /**
    * One-shot effect flags: 0 for the gold bonus, 1 for the hp bonus, 2 for the mp bonus. A roll
    * sets a flag and paint clears it when the animation finishes.
    */
   private static boolean[] effectActive = new boolean[3];
   /**
    * Layout: 0 level, 1 experience, 2 class, 3 weaponExp, 4 base max hp, 5 hp, 6 base max mp, 7
    * mp, 8 attack, 9 armor, 10 speed.
    */
   static int[] baseStats = new int[11];
   static int[] bonusStats = new int[3];
   /**
    * Output of computePreviewStats, in order attack, armor, speed, max mp, max hp.
    */
   static int[] computedStats;
   boolean useItemPending;
   int itemSlot;
   private int[] buffIconIds = new int[]{1, 3, 6, 7, 8, 9};
   static byte lastPotionType;

   public Hero(int variant) {
      super(0);
      super.facing = 3;
      GameScreen.checkSaveHeader();
      baseStats = SaveStore.readInts(3, baseStats.length);
      // Item 3 is tested first, so it wins when both are ready.
      if(SmsPayCanvas.isItemReady(3)) {
         expMultiplier = 8;
      } else if(SmsPayCanvas.isItemReady(2)) {
         expMultiplier = 3;
      }

      GameScreen.closeStore();
      this.applyBaseStats();
      this.computeStats();
      computeBonusStats();
      super.children = new EffectSprite[20];
   }

   public final void reloadStats() {
      this.applyBaseStats();
      this.computeStats();
      computeBonusStats();
   }

   public final void resetForNewGame() {
      // A new game starts at level 1 with 150 hp, 140 mp, attack 20, armor 10 and speed 10. It has
      // 5 each of potions 2 and 3 and 1000 gold; reloadStats then refills hp and mp from these
      // values.
      baseStats = new int[]{1, 0, 0, 0, 150, 150, 140, 140, 20, 10, 10};
      GameScreen.discoveredLow = new byte[50];
      GameScreen.discoveredHigh = new byte[50];
      GameScreen.inventoryLow.removeAllElements();
      GameScreen.inventoryHigh.removeAllElements();
      GameScreen.stockCounts = new int[6];
      GameScreen.stockCounts[2] = 5;
      GameScreen.stockCounts[3] = 5;
      GameScreen.upgradeCounts = new int[11];
      GameScreen.equippedSlotsA = new int[6];
      GameScreen.equippedSlotsB = new int[4];
      GameScreen.gold = 1000;
      this.reloadStats();
      clearBuffs();
   }

   public final void refreshStats() {
      this.computeStats();
      computeBonusStats();
   }

   private void applyBaseStats() {
      super.level = (short)baseStats[0];
      super.experience = baseStats[1];
      heroClass = (byte)baseStats[2];
      weaponExp = baseStats[3];
      super.hp = baseStats[5];
      mp = baseStats[7];
      if(GameMap.spriteCache[0] != null) {
         GameMap.spriteCache[0].setVariant(heroClass / 3);
      }

   }

   private void computeStats() {
      // Flat equipment bonus, then a percentage from maxPowerByType(1), truncated: base 150 plus
      // 50 with power 10 gives 200 + 20 = 220.
      super.maxHp = baseStats[4] + GameScreen.computeStat(true, 4) + (baseStats[4] + GameScreen.computeStat(true, 4)) * GameScreen.maxPowerByType(1) / 100;
      maxMp = baseStats[6] + GameScreen.computeStat(true, 3) + (baseStats[6] + GameScreen.computeStat(true, 3)) * GameScreen.maxPowerByType(4) / 100;
      // Attack and armor get no percentage bonus.
      super.attackPower = (short)(baseStats[8] + GameScreen.computeStat(true, 0));
      super.armor = (short)(baseStats[9] + GameScreen.computeStat(true, 1));
      super.speed = (short)(baseStats[10] + GameScreen.computeStat(true, 2) + (baseStats[10] + GameScreen.computeStat(true, 2)) * GameScreen.maxPowerByType(2) / 100);
   }

   private void resetToMax() {
      super.hp = super.maxHp;
      mp = maxMp;
   }

   public final void revive() {
      this.resetToMax();
      this.setAction(0, false, true);
   }

   private static void computeBonusStats() {
      bonusStats[0] = baseStats[8] + GameScreen.computeStat(false, 0);
      bonusStats[1] = baseStats[9] + GameScreen.computeStat(false, 1);
      bonusStats[2] = baseStats[10] + GameScreen.computeStat(false, 2);
   }

   /**
    * Mode 0 adds extra to the base values. Mode 1 also adds the class row of DataTables.levelTable
    * to the first four stats. Mode 2 uses extra[2], extra[4] and extra[1] as percentages on speed,
    * mp and hp. Any other mode leaves all five entries at zero.
    */
   public static void computePreviewStats(int mode, DamageText pickup, int skipSlot, int classIndex) {
      computedStats = new int[5];
      int[] extra = GameScreen.computeStats(mode, pickup, skipSlot, classIndex);
      switch(mode) {
      case 0:
         computedStats[0] = baseStats[8] + extra[0];
         computedStats[1] = baseStats[9] + extra[1];
         computedStats[2] = baseStats[10] + extra[2];
         computedStats[3] = baseStats[6] + extra[3] + (baseStats[6] + extra[3]) * GameScreen.maxPowerByType(4) / 100;
         computedStats[4] = baseStats[4] + extra[4] + (baseStats[4] + extra[4]) * GameScreen.maxPowerByType(1) / 100;
         return;
      case 1:
         computedStats[0] = baseStats[8] + DataTables.levelTable[heroClass][0] + extra[0];
         computedStats[1] = baseStats[9] + DataTables.levelTable[heroClass][1] + extra[1];
         computedStats[2] = baseStats[10] + DataTables.levelTable[heroClass][2] + extra[2];
         computedStats[3] = baseStats[6] + DataTables.levelTable[heroClass][3] + extra[3] + (baseStats[6] + DataTables.levelTable[heroClass][3] + extra[3]) * GameScreen.maxPowerByType(4) / 100;
         computedStats[4] = baseStats[4] + extra[4] + (baseStats[4] + extra[4]) * GameScreen.maxPowerByType(1) / 100;
         return;
      case 2:
         computedStats[0] = baseStats[8] + GameScreen.computeStat(false, 0);
         computedStats[1] = baseStats[9] + GameScreen.computeStat(false, 1);
         computedStats[2] = baseStats[10] + GameScreen.computeStat(false, 2) + (baseStats[10] + GameScreen.computeStat(false, 2)) * extra[2] / 100;
         computedStats[3] = baseStats[6] + GameScreen.computeStat(true, 3) + (baseStats[6] + GameScreen.computeStat(true, 3)) * extra[4] / 100;
         computedStats[4] = baseStats[4] + GameScreen.computeStat(true, 4) + (baseStats[4] + GameScreen.computeStat(true, 4)) * extra[1] / 100;
         return;
      default:
      }
   }

   /**
    * Copies only the live values back; the base maxima and combat stats in baseStats change only
    * on level-up.
    */
   public final void saveStats(int slot) {
      baseStats[0] = super.level;
      baseStats[1] = super.experience;
      baseStats[2] = heroClass;
      baseStats[3] = weaponExp;
      baseStats[5] = super.hp;
      baseStats[7] = mp;
      SaveStore.writeInts(baseStats, 3, baseStats.length);
   }

   public final void handleInput() {
      // While a slot use is requested, all other input is ignored.
      if(this.useItemPending) {
         // waits for the key bound to the requested slot
         if(KeyState.isDown(GameData.keyMasks[this.itemSlot])) {
            this.useItem(GameScreen.equippedSlotsB[this.itemSlot]);
            this.useItemPending = false;
            GameScreen.redrawNeeded = false;
         }

         return;
      }

      // During actions 2–7 and 24–28 no new movement or item input is taken; only the release
      // check at the end still runs.
      if(super.actionId != 2 && super.actionId != 3 && super.actionId != 4 && super.actionId != 5 && super.actionId != 6 && super.actionId != 7 && super.actionId != 24 && super.actionId != 25 && super.actionId != 26 && super.actionId != 27 && super.actionId != 28) {
         if(super.hasAttached) {
            this.tryRelease();
         }

         if(super.actionId == 0 || super.actionId == 1) {
            int speedX;
            int speedZ;
            // Buff slot 2, from skill 6, raises both walking speeds.
            if(buffTimers[2] > 0) {
               speedX = 2560;
               speedZ = 2048;
            } else {
               speedX = 2048;
               speedZ = 1536;
            }

            // The first vertical mask gives negative velZ and the second positive; both switch to
            // the walk action.
            if(KeyState.isHeld(4100)) {
               super.velZ = -speedZ;
               this.moveHorizontal();
            } else if(KeyState.isHeld(8448)) {
               super.velZ = speedZ;
               this.moveHorizontal();
            } else {
               super.velZ = 0;
            }

            if(KeyState.isHeld(16400)) {
               // Horizontal moves are allowed freely when the camera range is empty or inverted.
               // Otherwise the hitbox edge must stay inside cameraMinX..cameraMaxX.
               if(GameMap.cameraMinX >= GameMap.cameraMaxX || GameMap.cameraMinX < GameMap.cameraMaxX && super.hitbox[0] > GameMap.cameraMinX) {
                  super.moveMode = 2;
                  super.velX = -speedX;
                  this.moveHorizontal();
               }
            } else if(KeyState.isHeld(32832)) {
               if(GameMap.cameraMinX >= GameMap.cameraMaxX || GameMap.cameraMinX < GameMap.cameraMaxX && super.hitbox[2] < GameMap.cameraMaxX) {
                  super.moveMode = 3;
                  super.velX = speedX;
                  this.moveHorizontal();
               }
            } else {
               super.velX = 0;
            }
         }

         // The attack mask queues action 2 from idle or walking. It also does so during a cell
         // action 8–23 while GameActor.scriptWait is set.
         if((super.actionId >= 8 && super.actionId <= 23 && GameActor.scriptWait || super.actionId == 0 || super.actionId == 1) && (KeyState.isDown(262176) || KeyState.isHeld(262176))) {
            this.queueAction((byte)2);
         }

         // Column 8 equal to 1 in a cell's row blocks item keys for that action.
         if(super.actionId >= 8 && super.actionId <= 23 && GameData.cellTable[super.typeId][super.actionId - 8][8] == 1) {
            return;
         }

         // Four keys map to slots 0–3; checkItemUse may show a dialog, but useItem is still
         // called.
         if(KeyState.isDown(2)) {
            checkItemUse(0);
            this.useItem(GameScreen.equippedSlotsB[0]);
         } else if(KeyState.isDown(8)) {
            checkItemUse(1);
            this.useItem(GameScreen.equippedSlotsB[1]);
         } else if(KeyState.isDown(128)) {
            checkItemUse(2);
            this.useItem(GameScreen.equippedSlotsB[2]);
         } else if(KeyState.isDown(512)) {
            checkItemUse(3);
            this.useItem(GameScreen.equippedSlotsB[3]);
         }
      }

      // Walking or action 29 falls back to idle as soon as none of the mask keys is held.
      if((super.actionId == 1 || super.actionId == 29) && !KeyState.isHeld(61780)) {
         this.queueAction((byte)0);
      }

   }

   /**
    * Shows dialog 489 when fewer than slot + 1 items are equipped. Shows dialog 488 when the
    * slot's item id is not above the slot number.
    */
   private static void checkItemUse(int slot) {
      if(GameScreen.equippedCountB() >= slot + 1) {
         if(GameScreen.equippedSlotsB[slot] <= slot) {
            GameScreen.showDialog(488, 4, 18);
         }

      } else {
         GameScreen.showDialog(489, 4, 18);
      }
   }

   /**
    * An id of 0 does nothing. Otherwise the skill is blocked by its cooldown or by too little mp.
    * Cost is halved once countSet(discoveredHigh) doubled reaches 100, so a cost of 30 becomes 15.
    */
   private void useItem(int itemId) {
      if(itemId != 0) {
         if(skillCooldowns[GameScreen.highTierIndex(itemId)] > 0) {
            GameScreen.showDialog(478, 4, 18);
         } else if(mp >= (GameScreen.countSet(GameScreen.discoveredHigh) << 1 >= 100 ? GameData.itemCosts[GameScreen.highTierIndex(itemId)] / 2 : GameData.itemCosts[GameScreen.highTierIndex(itemId)])) {
            // In GameMap.mode 0 the skill is cast without spending mp.
            if(GameMap.mode != 0) {
               mp -= GameScreen.countSet(GameScreen.discoveredHigh) << 1 >= 100 ? GameData.itemCosts[GameScreen.highTierIndex(itemId)] / 2 : GameData.itemCosts[GameScreen.highTierIndex(itemId)];
            }

            super.startCell(GameData.itemActions[GameScreen.highTierIndex(itemId)], GameData.itemActions[GameScreen.highTierIndex(itemId)] - 8);
            // The item's base power sets both the cooldown and, for buff skills, the buff
            // duration.
            skillCooldowns[GameScreen.highTierIndex(itemId)] = GameScreen.itemBasePower(itemId);
            byte skillIndex = GameScreen.highTierIndex(itemId);
            short duration = skillCooldowns[GameScreen.highTierIndex(itemId)];
            switch(skillIndex) {
            case 1:
               buffTimers[0] = duration;
               break;
            case 3:
               buffTimers[1] = duration;
               this.spawnNeighbors();
               break;
            case 6:
               buffTimers[2] = duration;
               break;
            case 7:
               buffTimers[3] = duration;
               break;
            case 8:
               buffTimers[4] = duration;
               break;
            case 9:
               buffTimers[5] = duration;
               break;
            default:
               break;
            }

            // After a cast, mp below 60% triggers a potion, 4 first then 5; with maxMp 140 the
            // threshold is 84.
            if(mp < maxMp * 60 / 100) {
               if(GameScreen.getStock(4) > 0) {
                  lastPotionType = 4;
                  GameScreen.applyRecovery(4, 1);
                  GameScreen.stockCounts[4] -= 1;
                  GameScreen.showDialog(474, 4, 18);
               } else if(GameScreen.getStock(5) > 0) {
                  lastPotionType = 5;
                  GameScreen.applyRecovery(5, 1);
                  GameScreen.stockCounts[5] -= 1;
                  GameScreen.showDialog(474, 4, 18);
               } else {
                  GameScreen.showDialog(475, 4, 18);
               }
            }
         } else {
            GameScreen.showDialog(476, 4, 18);
         }

      }
   }

   /**
    * Arms a deferred use: the hero stops and goes idle, and key state is cleared. The next
    * handleInput calls then wait for the slot's key.
    */
   public final void requestItemUse(int slot) {
      this.useItemPending = true;
      this.itemSlot = slot;
      GameScreen.redrawNeeded = true;
      this.setZeroSpeeds();
      KeyState.reset();
      this.queueAction((byte)0);
   }

   /**
    * Clears only skill 3's cooldown and its buff slot 1.
    */
   public static void clearBuffs() {
      skillCooldowns[3] = 0;
      buffTimers[1] = 0;
   }

   /**
    * Each buff has a 20% chance per call. The effectActive flag blocks another roll until paint
    * finishes the animation. Slot 4 heals 10 hp up to the maximum; slot 5 adds 2 gold.
    */
   public final void rollBuffEffects() {
      if(buffTimers[4] > 0 && !effectActive[1] && ResourceArchive.randomBelow(100) < 20) {
         super.hp += 10;
         if(super.hp >= super.maxHp) {
            super.hp = super.maxHp;
         }

         effectActive[1] = true;
      }

      if(buffTimers[5] > 0 && !effectActive[0] && ResourceArchive.randomBelow(100) < 20) {
         GameScreen.gold += 2;
         effectActive[0] = true;
      }

   }

   public static void rollMpRegen() {
      // Slot 3 restores 5 mp, capped at maxMp, under the same 20% roll and flag rule.
      if(buffTimers[3] > 0 && !effectActive[2] && ResourceArchive.randomBelow(100) < 20) {
         mp += 5;
         if(mp >= maxMp) {
            mp = maxMp;
         }

         effectActive[2] = true;
      }

   }

   public final void paintBuffIcons(Graphics g) {
      int count = buffTimers.length;

      for(int i = 0; i < count; ++i) {
         if(buffTimers[i] > 0) {
            if(buffTimers[i] > 50) {
               // Icons sit in three columns at x 215, 190 and 165, in rows y 5 and 30. More than
               // 50 ticks left uses frame id + 43; otherwise frame id + 33.
               GameMap.spriteCache[76].drawFrame(g, this.buffIconIds[i] + 33 + 10, 240 - 25 * (i % 3) - 25, 5 + i / 3 * 25, 0, 0, 0, true);
            } else if(buffTimers[i] % 3 < 2) {
               // blinks while the buff is about to expire
               GameMap.spriteCache[76].drawFrame(g, this.buffIconIds[i] + 33, 240 - 25 * (i % 3) - 25, 5 + i / 3 * 25, 0, 0, 0, true);
            }
         }
      }

   }

   /**
    * Starts the walk action only when not already walking, so the animation is not restarted each
    * tick.
    */
   private void moveHorizontal() {
      if(super.actionId != 1) {
         this.queueAction((byte)1);
      }

   }

   public final void paint(Graphics g) {
      super.paint(g);
      if(super.actionId == 1) {
         if(buffTimers[2] > 0) {
            // Sprites are looked up lazily; all four use ActorTypes.spriteIds[34].
            if(effectSprites[3] == null) {
               effectSprites[3] = GameScreen2.findSprite(ActorTypes.spriteIds[34]);
            }

            effectSprites[3].drawFrame(g, 7, super.x, super.y, super.flags, GameMap.cameraX, GameMap.cameraY, true);
         }
      }

      if(effectActive[2]) {
         if(effectSprites[2] == null) {
            effectSprites[2] = GameScreen2.findSprite(ActorTypes.spriteIds[34]);
         }

         // When drawFrame returns true, the flag is cleared so the matching buff may roll again,
         // and setAction is called with the same action.
         if(effectSprites[2].drawFrame(g, 6, super.x, super.y, super.flags, GameMap.cameraX, GameMap.cameraY, false)) {
            effectActive[2] = false;
            effectSprites[2].setAction(6);
         }
      }

      if(effectActive[1]) {
         if(effectSprites[1] == null) {
            effectSprites[1] = GameScreen2.findSprite(ActorTypes.spriteIds[34]);
         }

         if(effectSprites[1].drawFrame(g, 5, super.x, super.y, super.flags, GameMap.cameraX, GameMap.cameraY, false)) {
            effectActive[1] = false;
            effectSprites[1].setAction(5);
         }
      }

      if(effectActive[0]) {
         if(effectSprites[0] == null) {
            effectSprites[0] = GameScreen2.findSprite(ActorTypes.spriteIds[34]);
         }

         if(effectSprites[0].drawFrame(g, 4, super.x, super.y, super.flags, GameMap.cameraX, GameMap.cameraY, false)) {
            effectActive[0] = false;
            effectSprites[0].setAction(4);
         }
      }

   }

   public final void update() {
      // Flag 32 skips the whole update.
      if((super.flags & 32) == 0) {
         super.update();
         // Below 60% hp, potion 2 then potion 3 is used; with maxHp 220 the threshold is 132.
         if(super.hp < super.maxHp * 60 / 100) {
            if(GameScreen.getStock(2) > 0) {
               lastPotionType = 2;
               GameScreen.applyRecovery(2, 1);
               GameScreen.stockCounts[2] -= 1;
               GameScreen.showDialog(474, 4, 18);
            } else if(GameScreen.getStock(3) > 0) {
               lastPotionType = 3;
               GameScreen.applyRecovery(3, 1);
               GameScreen.stockCounts[3] -= 1;
               GameScreen.showDialog(474, 4, 18);
            } else {
               GameScreen.showDialog(475, 4, 18);
            }
         }

         switch(super.actionId) {
         case 0:
         case 1:
         case 29:
            super.detached = false;
            super.linked = true;
            if(this.isLastFrame()) {
               this.playDefaultAction();
            }

            // After idle resumes, a combo script waits up to 5 ticks; scriptWait lets the attack
            // key continue it. The script is the class's entry in column 10 of levelTable. After 5
            // ticks the script index and pending flag reset.
            if(GameActor.pendingScript) {
               if(GameActor.scriptTimer < 5) {
                  ++GameActor.scriptTimer;
                  if(GameActor.scriptIndex != GameData.scriptTable[DataTables.levelTable[heroClass][10]].length) {
                     GameActor.scriptWait = true;
                  }
                  break;
               }

               GameActor.scriptIndex = 0;
               GameActor.pendingScript = false;
            }
            break;
         // Actions 2–5 end any combo in progress.
         case 2:
         case 3:
         case 4:
         case 5:
            super.detached = false;
            super.linked = true;
            GameActor.scriptIndex = 0;
            GameActor.pendingScript = false;
            if(this.isLastFrame()) {
               this.playDefaultAction();
            }
            break;
         case 6:
            if(this.isLastFrame()) {
               if(super.hp > 0) {
                  this.flash(12);
               }

               this.playDefaultAction();
            }
            break;
         case 7:
            super.linked = true;
            super.detached = false;
            if(this.isLastFrame()) {
               GameScreen.setScreen(104);
            }
            break;
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
            if(this.isLastFrame()) {
               // A detached cell chains into the cell named in column 11 of its row.
               if(super.detached) {
                  GameActor.scriptIndex = 0;
                  super.detached = false;
                  if(super.actionId >= 8) {
                     this.startCell(GameData.cellTable[super.typeId][super.actionId - 8][11], GameData.cellTable[super.typeId][super.actionId - 8][11] - 8);
                  }
                  break;
               }

               if(super.hasAttached) {
                  super.hasAttached = false;
                  super.linked = true;
               }

               // Holding attack repeats action 2, except for action kind 15.
               if(GameData.actionKinds[super.actionId] != 15 && (KeyState.isHeld(262176) || KeyState.isDown(262176))) {
                  this.queueAction((byte)2);
                  break;
               }

               this.playDefaultAction();
            }
            break;
         default:
            if(this.isLastFrame()) {
               this.playDefaultAction();
            }
            break;
         }

         // Reaching the end of the class script wraps it back to the start.
         if(GameActor.scriptIndex >= GameData.scriptTable[DataTables.levelTable[heroClass][10]].length) {
            GameActor.scriptIndex = 0;
            GameActor.pendingScript = false;
         }

         EntityManager.updateState(this);
         int count = skillCooldowns.length;

         int i;
         for(i = 0; i < count; ++i) {
            if(skillCooldowns[i] > 0) {
               --skillCooldowns[i];
            }
         }

         count = buffTimers.length;

         for(i = 0; i < count; ++i) {
            if(buffTimers[i] > 0) {
               --buffTimers[i];
            }
         }

         // At most one level per update and none past 99; surplus experience is discarded. Each
         // level gives attack +2, armor +5, max mp +1 and max hp 10 + 50 × (level / 20), plus
         // speed +1 on levels that are multiples of ten. Reaching level 40 therefore adds 110 hp.
         // hp and mp are then refilled.
         if(super.level < 99) {
            int required = this.expForNextLevel();
            if(super.experience >= required) {
               hasPendingUpdate = true;
               super.experience = 0;
               ++super.level;
               baseStats[8] += 2;
               baseStats[9] += 5;
               baseStats[10] += super.level % 10 == 0 ? 1 : 0;
               baseStats[4] += super.level / 20 * 50 + 10;
               ++baseStats[6];
               this.computeStats();
               computeBonusStats();
               this.resetToMax();
            }
         }

         // Unless a script runs, the position is clamped to x 20..780 and y 230..350. It is then
         // kept 20 inside the scene hitbox, if a scene exists.
         if(!ScriptRunner.isRunning()) {
            if(super.x < 20) {
               super.x = 20;
            } else if(super.x > 780) {
               super.x = 780;
            }

            if(super.y < 230) {
               super.y = 230;
            } else if(super.y > 350) {
               super.y = 350;
            }

            if(EntityManager.sceneData != null) {
               if(super.x < EntityManager.sceneData.hitbox[0] + 20) {
                  super.x = EntityManager.sceneData.hitbox[0] + 20;
                  // Returning here skips the right-edge check, which cannot apply after a left
                  // clamp.
                  return;
               }

               if(super.x > EntityManager.sceneData.hitbox[2] - 20) {
                  super.x = EntityManager.sceneData.hitbox[2] - 20;
               }
            }
         }

      }
   }

   public final void gainExperience(int enemyLevel, int amount) {
      // experience shrinks for enemies more than three levels below the hero
      if(super.level - enemyLevel > 3) {
         // Each level beyond three costs 20%: hero 10 against enemy 5 keeps 60%, and a gap of 8 or
         // more drops to the floor of 1.
         amount = amount * (100 - (super.level - enemyLevel - 3) * 20) / 100;
         if(amount <= 0) {
            amount = 1;
         }
      }

      // Two parts are added: a percentage from maxPowerByType(3) and amount × expMultiplier. With
      // amount 50, power 10 and multiplier 3 that is 5 + 150. The popup shows only 150.
      super.experience += amount * GameScreen.maxPowerByType(3) / 100;
      super.experience += amount * expMultiplier;
      GameScreen2.addPopup(8, amount * expMultiplier, 0, 0, 50, "\u7ecf\u9a8c");
   }

   public final int expForNextLevel() {
      // Quadratic in level minus one, plus 20 × level per full 25 levels. Level 1 needs 68, level
      // 10 needs 455 and level 25 needs 2540 + 500 = 3040.
      return 4 * (super.level - 1) * (super.level - 1) + 7 * (super.level - 1) + 68 + super.level / 25 * (super.level * 20);
   }
}
