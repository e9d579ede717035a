/**
 * 支付流程。
 * 调用短信支付 Canvas，并在支付结果返回后执行购买逻辑。
 */
public final class PaymentFlow implements Updatable, GameData {
   /**
    * Set by requestPayment and cleared after processPayment has run the payment screen, so each
    * request leads to at most one payment attempt.
    */
   private static boolean pendingPay;
   /**
    * Item slot used as the index into the per-item tables in Updatable and SmsPayCanvas;
    * applyPurchase and getPromptText read it too.
    */
   private static int requestedIndex;
   /**
    * Set on the first failed payment for item 0; that failure looks up level 150, and every later
    * failure looks up level 1.
    */
   private static boolean retried;

   /**
    * Blocks inside SmsPayCanvas.runScreen until the dialog ends. runScreen starts its result at -1
    * and sets 0 only when a purchase completes, so a negative code means the dialog was left
    * without paying.
    */
   static void processPayment() {
      if (pendingPay) {
         /** 调用 SmsPayCanvas 发起支付，等待支付结果返回 */
         int resultCode = SmsPayCanvas.runScreen(GameDoMidlet.instance, GameDoMidlet.canvas, requestedIndex);
         if (resultCode < 0) {
            System.out.println("收费失败！");
            if (requestedIndex == 0) {
               int idx = GameMap.mapIndex;
               // A failed payment for item 0 clears the unlock entry of the current map.
               GameMap.levelUnlocked[idx] = 0;
               if (retried) {
                  // Weather state 6 and screen 101 are applied only when the looked-up level has a
                  // tile on the current map.
                  int mapNo = GameMap.indexOfLevel(1);
                  if (GameMap.findTileIndex(GameMap.mapIndex, mapNo) != -1) {
                     WeatherEffects.setState(6, -1, -1);
                     GameScreen.setScreen(101);
                  }
               } else {
                  // Set before the lookup, so the next failure takes the other branch even if no
                  // tile is found here.
                  retried = true;
                  int mapNo = GameMap.indexOfLevel(150);
                  if (GameMap.findTileIndex(GameMap.mapIndex, mapNo) != -1) {
                     WeatherEffects.setState(6, -1, -1);
                     GameScreen.setScreen(101);
                  }
               }
            } else if (requestedIndex == 1) {
            }
         } else {
            System.out.println("收费成功！");
            // The goods were already granted: SmsPayCanvas calls applyPurchase from its paint loop
            // before runScreen returns.
            int index = requestedIndex;
         }

         // Cleared on both outcomes, so later calls do nothing until requestPayment is called
         // again.
         pendingPay = false;
      }
   }

   /**
    * Only queues the request; the payment itself runs on the next processPayment call.
    */
   public static void requestPayment(int index) {
      requestedIndex = index;
      pendingPay = true;
   }

   /** 支付成功后发放所购物品并记录购买次数 */
   public static void applyPurchase() {
      // When column 1 of the item's requiredCounts row is 1, the paid counter goes back to zero,
      // so the item must be paid again next time. Otherwise it is set to the full amount, so
      // isItemReady keeps reporting the item as paid.
      if (Updatable.requiredCounts[requestedIndex][1] == 1) {
         SmsPayCanvas.sentCounts[requestedIndex] = 0;
      } else {
         SmsPayCanvas.sentCounts[requestedIndex] = Updatable.requiredCounts[requestedIndex][0];
      }

      // The item name becomes the success text that state 55 shows; for item 1 its "x" placeholder
      // is then filled with the gold granted.
      SmsPayCanvas.statusText = Updatable.itemNames[requestedIndex];
      int goldAmount;
      switch (requestedIndex) {
         case 1:
            goldAmount = 0;
            // Gold rises by 4000 with each earlier purchase and stops rising from the fourth:
            // counts 0, 1, 2 and 3 or more give 8000, 12000, 16000 and 20000. getPromptText uses
            // the same table.
            if (SmsPayCanvas.purchaseCounts[requestedIndex] == 0) {
               goldAmount = 8000;
            } else if (SmsPayCanvas.purchaseCounts[requestedIndex] == 1) {
               goldAmount = 12000;
            } else if (SmsPayCanvas.purchaseCounts[requestedIndex] == 2) {
               goldAmount = 16000;
            } else if (SmsPayCanvas.purchaseCounts[requestedIndex] >= 3) {
               goldAmount = 20000;
            }

            GameScreen.gold += goldAmount;
            SmsPayCanvas.statusText = TextRenderer.replaceFirst(SmsPayCanvas.statusText, "x", new StringBuffer().append(goldAmount).toString());
            // The new gold total is written to the save store at once.
            GameScreen.checkSaveHeader();
            SaveStore.writeInt(GameScreen.gold, 10);
            GameScreen.closeStore();
            break;
         case 2:
            // Items 2 and 3 set the multipliers 3 and 8 that getPromptText puts into their
            // descriptions.
            Hero.expMultiplier = 3;
            break;
         case 3:
            Hero.expMultiplier = 8;
            break;
         case 4:
            Hero.heroClass = 8;
            GameScreen.saveGame();
            // The sprite variant is the class divided by 3 with integer division: 8 gives 2, 14
            // gives 4, and both 18 and 20 give 6.
            GameMap.spriteCache[0].setVariant(Hero.heroClass / 3);
            EntityManager.player.refreshStats();
            break;
         case 5:
            Hero.heroClass = 14;
            GameScreen.saveGame();
            GameMap.spriteCache[0].setVariant(Hero.heroClass / 3);
            EntityManager.player.refreshStats();
            break;
         case 6:
            Hero.heroClass = 18;
            GameScreen.saveGame();
            GameMap.spriteCache[0].setVariant(Hero.heroClass / 3);
            EntityManager.player.refreshStats();
            break;
         case 7:
            Hero.heroClass = 20;
            GameScreen.saveGame();
            GameMap.spriteCache[0].setVariant(Hero.heroClass / 3);
            EntityManager.player.refreshStats();
      }

      // Incremented after the switch, so item 1's gold above uses the count from before this
      // purchase.
      SmsPayCanvas.purchaseCounts[requestedIndex]++;
   }

   public static void reset() {
   }

   /** 构造支付确认文本，注入具体数值 */
   static String getPromptText() {
      int goldAmount = 0;
      String promptText = itemDescriptions[requestedIndex];
      switch (requestedIndex) {
         case 1:
            goldAmount = 0;
            if (SmsPayCanvas.purchaseCounts[requestedIndex] == 0) {
               goldAmount = 8000;
            } else if (SmsPayCanvas.purchaseCounts[requestedIndex] == 1) {
               goldAmount = 12000;
            } else if (SmsPayCanvas.purchaseCounts[requestedIndex] == 2) {
               goldAmount = 16000;
            } else if (SmsPayCanvas.purchaseCounts[requestedIndex] >= 3) {
               goldAmount = 20000;
            }

            promptText = TextRenderer.replaceFirst(promptText, "x", new StringBuffer().append(goldAmount).toString());
            if (SmsPayCanvas.purchaseCounts[requestedIndex] < 3) {
               promptText = promptText + "下次购买可获得元宝数增加4000。[n]";
            }
            break;
         case 2:
            promptText = TextRenderer.replaceFirst(promptText, "x", "3");
            promptText = TextRenderer.replaceFirst(promptText, "x", "3");
            break;
         case 3:
            promptText = TextRenderer.replaceFirst(promptText, "x", "8");
            promptText = TextRenderer.replaceFirst(promptText, "x", "8");
      }

      return promptText;
   }
}
