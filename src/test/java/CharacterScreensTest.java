/*
 * Plays the running game through the pause menu's character tabs (screens 110 to 113 and their
 * subscreens), the shop and the payment canvas by sending key codes through Emulator and reading
 * the game's static fields. The methods run in name order, and each relies on the state the one
 * before left behind: a starts a new game on map 0 and sets map 1, b reads the hero class it
 * finds, and e returns the map index to 0 at its end. Helpers wait on screen ids with five-second
 * timeouts so that screen changes settle before the asserts. Private fields of GameScreen2 and
 * SmsPayCanvas are read by reflection. The last method presses no keys and checks the price, sale
 * and stat-cap formulas directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 5: the character, inventory, weapon and shop screens (110 to 135), opened from play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterScreensTest {
    /**
     * Sends the keys in order; Emulator.press holds each for 300 ms and then waits 200 ms more, so
     * n keys take about n half seconds.
     */
    static void press(int... keys) throws InterruptedException {
        for (int k : keys) {
            Emulator.press(k);
        }
    }

    /**
     * If screenId does not become id within 5000 ms, this throws an AssertionError that names the
     * current screen.
     */
    static void screen(int id) throws InterruptedException {
        Emulator.waitForScreen(id, 5000);
    }

    /** Waits out a dialog that times out by itself (types 0, 4, 5), checking its text id. */
    static void dialog(int id) throws InterruptedException {
        // The request and message must already be pending when this runs, so call it right after
        // the key that raised the dialog; only then does it poll until the dialog is gone.
        assertEquals(id, GameScreen.pendingRequest);
        assertEquals(TextRenderer.getString(id), GameScreen.pendingMessage);
        Emulator.waitFor("dialog " + id + " over", 5000, () -> !GameScreen.isDialogActive());
    }

    /**
     * Reaches the private static gameScreen of GameScreen2, which holds instance state such as
     * subMode, quantity and cursorX.
     */
    static GameScreen game() throws Exception {
        java.lang.reflect.Field f = GameScreen2.class.getDeclaredField("gameScreen");
        f.setAccessible(true);
        return (GameScreen) f.get(null);
    }

    /**
     * Reflection failures are rethrown as IllegalStateException, a RuntimeException, so inside
     * Emulator.waitFor they are caught and the poll retries until its timeout.
     */
    static int payState() {
        try {
            java.lang.reflect.Field f = SmsPayCanvas.class.getDeclaredField("state");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From play: the right soft key, then tab (110 + tab) and item row (0 or 1) chosen with the keys. */
    static void openTab(int tab, int row) throws InterruptedException {
        // Each -4 moves one tab right from 110; for example, openTab(1, 0) lands on 111 and picks
        // row 0, which test c sees open screen 117.
        press(-7);
        screen(110);
        for (int i = 0; i < tab; i++) {
            press(-4);
        }
        screen(110 + tab);
        // Each -2 moves the item row down one before -5 chooses it.
        for (int i = 0; i < row; i++) {
            press(-2);
        }
        press(-5);
    }

    /** Back out to play. */
    static void toPlay() throws InterruptedException {
        // Waits for any dialog to close before each -7, so that the key backs out a screen and
        // does not answer a dialog; it loops until play (screen 100).
        while (GameScreen.screenId != 100) {
            Emulator.waitFor("no dialog", 5000, () -> !GameScreen.isDialogActive());
            press(-7);
        }
    }

    @Test
    public void a_tabsSwitchAndTheStatsScreenShowsTheHero() throws Exception {
        Play.newGameToMap0();
        Play.closeDialogs();
        press(-7);
        screen(110);
        // Three -4 presses reach the last tab 113 and a fourth wraps to 110; -3 wraps back the
        // other way.
        press(-4, -4, -4);
        screen(113);
        press(-4);
        screen(110);
        press(-3);
        screen(113);
        press(-3, -3, -3);
        screen(110);
        press(-2);
        assertEquals(1, GameScreen.selectedIndex);
        press(-1);
        assertEquals(0, GameScreen.selectedIndex);
        press(-5);                                   // map 0: the stats are not shown there
        dialog(467);
        // a player reaches maps 1..17 through the world map (issue 4's long walk): set the map here
        GameMap.mapIndex = 1;
        press(-5);
        screen(115);
        // The stats screen's first bonus must equal base stat 8 plus the uncapped
        // computeStat(false, 0).
        assertEquals(Hero.baseStats[8] + GameScreen.computeStat(false, 0), Hero.bonusStats[0]);
        press(-7);
        screen(110);
        press(-7);
        screen(100);
    }

    @Test
    public void b_feedingSoulsFillsTheWeaponThenItEvolvesAndUpgrades() throws Exception {
        GameScreen g = game();
        // Kept to check that evolving moves the class up one and upgrading moves it up two.
        int cls = Hero.heroClass;                    // 17: map 0's hero
        GameScreen.addItem(new DamageText(24, 3));   // tier-8 souls, which a player gets from enemies
        // The weapon is five short of full, and the material count the evolution needs is set, so
        // one fed soul can lead straight to the evolve screen.
        Hero.weaponExp = GameScreen.capacityForLevel() - 5;   // the weapon nearly full (long to feed)
        GameScreen.upgradeCounts[GameScreen.requiredA() - 6] = GameScreen.requiredB();
        openTab(0, 1);
        screen(116);
        press(48);                                   // key 0: help
        screen(5);
        assertEquals(4, GameScreen.selectedItem);
        press(-7);
        screen(116);
        press(-5);
        screen(123);
        press(-5);                                   // soul 0 chosen: the count
        assertEquals(1, g.subMode);
        // The sale value of soul 24 at the current experience must be at least the 5 missing
        // points, so feeding one soul fills the bar.
        int gain = g.computeSellValue(Hero.weaponExp, 24);
        assertTrue(gain >= 5);
        press(-5);                                   // fed: the bar fills, then the evolve screen
        screen(126);
        // Experience stops at capacity, and of the three souls added, two remain after one is fed.
        assertEquals(GameScreen.capacityForLevel(), Hero.weaponExp);
        assertEquals(2, count(GameScreen.inventoryLow, 24));
        int[] preview = Hero.computedStats.clone();
        // Gold, cost and material index are read before evolving, because the cost depends on the
        // class that is about to change.
        int gold = GameScreen.gold = 100000;
        int cost = GameScreen.nextLevelCost();
        int mat = GameScreen.requiredA() - 6;
        press(-5);
        screen(127);
        press(-5);                                   // evolved
        screen(110);
        dialog(461);
        assertEquals(cls + 1, Hero.heroClass);
        assertEquals(gold - cost, GameScreen.gold);
        assertEquals(0, Hero.weaponExp);
        // The sprite palette follows the class: with class 17, the new class 18 gives palette 6.
        assertEquals((cls + 1) / 3, GameMap.spriteCache[0].paletteIndex);
        assertEquals(preview[0], Hero.bonusStats[0]);   // the stats the evolve screen previewed

        // The bar is filled again so that the gold upgrade path (screens 132 and 124) opens for
        // class 18.
        Hero.weaponExp = GameScreen.capacityForLevel();   // full again: class 18 upgrades for gold
        press(-2, -5);
        screen(132);
        press(-5);
        screen(124);
        // With 10 gold the upgrade raises request 469; -7 dismisses it, then gold is restored and
        // the cost recomputed for class 18.
        GameScreen.gold = 10;                        // too little: dialog 469
        press(-5);
        assertEquals(469, GameScreen.pendingRequest);
        press(-7);
        GameScreen.gold = gold;
        cost = GameScreen.nextLevelCost();
        press(-5);
        screen(116);
        dialog(459);
        assertEquals(cls + 2, Hero.heroClass);
        assertEquals(gold - cost, GameScreen.gold);
        toPlay();
    }

    @Test
    public void c_soulsAndSkillsAreInlaidForFifteenGold() throws Exception {
        // refreshStats is needed after forcing the class so that the open slot counts and max hp
        // match it.
        Hero.heroClass = 17;                         // five soul slots, four skill slots
        EntityManager.player.refreshStats();
        GameScreen.addItem(new DamageText(20, 1));
        openTab(1, 0);
        screen(117);
        press(48);
        screen(5);
        assertEquals(5, GameScreen.selectedItem);
        press(-7);
        screen(117);
        // Pressing -4 once per open slot wraps the selection back to 0, which shows that it cycles
        // over the open slots only; -3 then wraps to the last open slot.
        int open = GameScreen.equippedCount();
        for (int i = 0; i < open; i++) {
            press(-4);
        }
        assertEquals(0, GameScreen.selectedIndex); // the locked sixth slot is never chosen
        press(-3);
        assertEquals(open - 1, GameScreen.selectedIndex);
        // The replaced soul is remembered to check that inlaying returns it to the inventory.
        int old = GameScreen.equippedSlotsA[open - 1];
        press(-5);
        screen(128);
        int at = GameScreen.indexOfItem(GameScreen.inventoryLow, 20);
        while (GameScreen.selectedItem != at) {
            press(-4);
        }
        press(-5);
        screen(129);
        // Captured on the confirm screen 129, before the inlay, so the preview can be compared
        // with the stats applied afterwards.
        int[] preview = Hero.computedStats.clone();
        int gold = GameScreen.gold;
        press(-5);
        screen(117);
        assertEquals(20, GameScreen.equippedSlotsA[open - 1]);
        assertTrue(GameScreen.indexOfItem(GameScreen.inventoryLow, old) != -1);
        // One inlay costs 15 gold; the skill inlay below brings the total to 30 from the same
        // starting gold.
        assertEquals(gold - 15, GameScreen.gold);
        assertEquals(preview[0], Hero.bonusStats[0]);
        assertEquals(preview[4], EntityManager.player.maxHp);
        toPlay();

        GameScreen.addItem(new DamageText(80, 1));
        openTab(1, 1);
        screen(118);
        press(-2, -2, -2, -2);
        // Four -2 presses over four open skill slots bring cursorX back to 0.
        assertEquals(0, game().cursorX);            // four open skill slots: wrapped
        press(-5);
        screen(130);
        at = GameScreen.indexOfItem(GameScreen.inventoryHigh, 80);
        while (GameScreen.selectedItem != at) {
            press(-4);
        }
        press(-5);
        screen(131);
        press(-5);
        screen(118);
        assertEquals(477, GameScreen.pendingRequest);
        assertEquals(80, GameScreen.equippedSlotsB[0]);
        assertEquals(gold - 30, GameScreen.gold);
        toPlay();
    }

    @Test
    public void d_potionsAndMaterialsAreUsedAndSoldAndCatalogsBuyAndSell() throws Exception {
        GameScreen g = game();
        Hero hero = EntityManager.player;
        openTab(2, 0);
        screen(119);
        press(-4, -4);                               // the small hp potion (2)
        assertEquals(2, GameScreen.selectedItem);
        // With full hp the potion is refused with dialog 462.
        hero.hp = hero.maxHp;
        press(-5);
        dialog(462);                                 // hp full: cannot use now
        hero.hp = hero.maxHp / 2;                    // half: two potions at most
        int n = GameScreen.stockCounts[2];
        press(-5);
        assertEquals(1, g.subMode);
        // Going by the asserts, quantity counts from 0 for one item: 0 to 1, then a wrap to 0,
        // then one more -2 gives 1, so two potions are used.
        press(-2, -2);
        assertEquals(0, g.quantity);                 // wraps at stockAvailable = 2
        press(-2);
        press(-5);
        assertEquals(470, GameScreen.pendingRequest);
        assertEquals(n - 2, GameScreen.stockCounts[2]);
        // Half hp plus two potions must reach nine tenths of max hp, within 1.
        assertEquals(hero.maxHp * 9 / 10, hero.hp, 1);
        int gold = GameScreen.gold;
        // Key 7 opens the sell-one mode (subMode 3), and -5 sells a single potion for unitSell(2,
        // 1).
        press(55);                                   // key 7: sell one
        assertEquals(3, g.subMode);
        press(-5);
        assertEquals(gold + GameScreen.unitSell(2, 1), GameScreen.gold);
        assertEquals(n - 3, GameScreen.stockCounts[2]);
        hero.hp = hero.maxHp / 2;                    // two would be needed, one is owned
        GameScreen.stockCounts[2] = 1;
        // With one potion owned, -2 wraps quantity at 0, so confirming uses the last potion and
        // raises dialog 470.
        press(-5, -2);
        assertEquals(0, g.quantity);                 // wraps at the one owned
        press(-5);
        assertEquals(0, GameScreen.stockCounts[2]);
        dialog(470);
        press(-7, -2, -5);                           // materials
        screen(120);
        GameScreen.upgradeCounts[0] = 3;
        gold = GameScreen.gold;
        // Key 7, then two -2 presses take quantity to 2, so all three materials of id 6 are sold.
        press(55, -2, -2, -5);
        assertEquals(0, GameScreen.upgradeCounts[0]);
        assertEquals(gold + GameScreen.unitSell(6, 3), GameScreen.gold);
        toPlay();

        openTab(3, 0);                               // the soul catalog: buy two, sell one
        screen(121);
        press(-4);                                   // kind 1, tier 0: id 27
        gold = GameScreen.gold;
        int had = count(GameScreen.inventoryLow, 27);
        // Buys two of id 27 and marks it discovered at index 10 of discoveredLow.
        press(53, -2, -5);
        assertEquals(had + 2, count(GameScreen.inventoryLow, 27));
        assertEquals(gold - GameScreen.unitPrice(27, 2), GameScreen.gold);
        assertEquals(1, GameScreen.discoveredLow[10]);
        // Sells one back, so the gold shows both the purchase and the sale.
        press(55, -5);
        assertEquals(had + 1, count(GameScreen.inventoryLow, 27));
        assertEquals(gold - GameScreen.unitPrice(27, 2) + GameScreen.unitSell(27, 1), GameScreen.gold);
        press(-7, -2, -5);                           // the skill catalog
        screen(122);
        gold = GameScreen.gold;
        press(53, -5);
        assertEquals(1, count(GameScreen.inventoryHigh, 67));
        assertEquals(gold - GameScreen.unitPrice(67, 1), GameScreen.gold);
        toPlay();
    }

    /**
     * An item's count is kept in the damage field of its DamageText entry; an absent id counts as
     * 0.
     */
    static int count(java.util.Vector v, int id) {
        int i = GameScreen.indexOfItem(v, id);
        return i < 0 ? 0 : ((DamageText) v.elementAt(i)).damage;
    }

    @Test
    public void e_theShopSellsPotionsAndMaterialsAndAsksForPaymentWhenShort() throws Exception {
        press(-6);                                   // not map 0: the SMS store, whose back is the pause menu
        screen(200);
        press(-7);
        // From the pause menu, -5 opens the shop menu (135), and -5 again opens the potion shop
        // (133).
        screen(114);
        press(-5);
        screen(135);
        press(-5);
        screen(133);
        int gold = GameScreen.gold = 10000;
        int n = GameScreen.stockCounts[0];
        // Opens the count, raises it to two and confirms, buying two of item 0.
        press(-5, -2, -5);
        assertEquals(n + 2, GameScreen.stockCounts[0]);
        assertEquals(gold - GameScreen.unitPrice(0, 2), GameScreen.gold);
        press(-7);
        screen(135);
        press(-2, -5);
        screen(134);
        gold = GameScreen.gold;
        // -4 moves to the second material (id 7, upgradeCounts[1]), and the two -5 presses buy
        // one.
        press(-4, -5, -5);
        assertEquals(1, GameScreen.upgradeCounts[1]);
        assertEquals(gold - GameScreen.unitPrice(7, 1), GameScreen.gold);
        GameScreen.gold = 0;
        press(-5, -5);
        assertEquals(469, GameScreen.pendingRequest);
        assertEquals(TextRenderer.getString(469), GameScreen.pendingMessage);
        press(-6);                                   // confirm: payment 1, which the stand-in refuses
        Emulator.waitFor("payment screen", 5000,
                () -> Display.getDisplay(GameDoMidlet.instance).getCurrent() instanceof SmsPayCanvas);
        // The payment canvas's prompt (state 1) is answered with -6 at most five times; the test
        // then waits for sending failed (54) and presses -7 at most six times to reach leave?
        // (101).
        Emulator.waitFor("prompt", 5000, () -> payState() == 1);
        for (int i = 0; i < 5 && payState() == 1; i++) {
            press(-6);
        }
        Emulator.waitFor("sending failed", 10000, () -> payState() == 54);
        for (int i = 0; i < 6 && payState() != 101; i++) {
            press(-7);                               // failed -> the prompt -> leave?
        }
        Emulator.waitFor("leave?", 5000, () -> payState() == 101);
        press(-6);
        Emulator.waitFor("back in the game", 5000,
                () -> Display.getDisplay(GameDoMidlet.instance).getCurrent() == GameDoMidlet.canvas);
        // The failed payment leaves gold at 0, and the game returns to the material shop (134).
        assertEquals(0, GameScreen.gold);
        assertEquals(134, GameScreen.screenId);
        toPlay();
        // Returns to map 0, which test a changed to map 1.
        GameMap.mapIndex = 0;
    }

    @Test
    public void f_pricesSaleValuesStatCapsAndCounts() {
        // For every id from 0 to 116, the price is the last table column times the count, and the
        // sale value is that column divided by 100, plus 5, times the count; for example, a column
        // of 500 gives 1500 and 30 for three.
        for (int id = 0; id < 117; id++) {           // price the last column, sale a hundredth plus 5
            short[] row = GameData.itemTable[id];
            assertEquals(row[row.length - 1] * 3, GameScreen.unitPrice(id, 3));
            assertEquals((row[row.length - 1] / 100 + 5) * 3, GameScreen.unitSell(id, 3));
            assertTrue(GameScreen.unitSell(id, 1) < GameScreen.unitPrice(id, 1));
        }
        int[] slots = GameScreen.equippedSlotsA;
        byte cls = Hero.heroClass;
        // Four counted slots of 60 give 240 attack; with cap 170, half the excess counts, so 170 +
        // 35 = 205 plus the level table entry, while the uncapped value is 240 plus that entry.
        Hero.heroClass = 12;                         // four open soul slots; attack cap 170, crit cap 60
        GameScreen.equippedSlotsA = new int[] {26, 26, 26, 26, 26, 0};      // 60 attack each; the fifth is locked
        assertEquals(170 + (240 - 170) / 2 + DataTables.levelTable[12][0], GameScreen.computeStat(true, 0));
        assertEquals(240 + DataTables.levelTable[12][0], GameScreen.computeStat(false, 0));
        GameScreen.equippedSlotsA = new int[] {46, 46, 46, 46, 0, 0};       // 20 crit each
        // Four counted slots of 20 give 80 crit; past cap 60, an eighth of the excess counts: 60 +
        // 2 plus the level entry.
        assertEquals(60 + 20 / 8 + DataTables.levelTable[12][2], GameScreen.computeStat(true, 2));
        GameScreen.equippedSlotsA = new int[] {26, 26, 0, 0, 0, 0};
        Hero.heroClass = 2;                          // 1 slot, cap 20: past twice the cap a tenth counts
        // With 60 attack from the one counted slot, the cap rule is expected to give 30 + 3 = 33
        // plus the level entry.
        assertEquals(30 + (60 - 30) / 10 + DataTables.levelTable[2][0], GameScreen.computeStat(true, 0));
        // The slots and class are put back so that later screens see the hero as before.
        GameScreen.equippedSlotsA = slots;
        Hero.heroClass = cls;

        int n = count(GameScreen.inventoryHigh, 100);
        GameScreen.addItem(new DamageText(100, 2));
        // A second add of the same id merges into one entry, so the count rises by 2 + 3 = 5.
        GameScreen.addItem(new DamageText(100, 3));  // one entry, counts added
        assertEquals(n + 5, count(GameScreen.inventoryHigh, 100));
        assertEquals(1, GameScreen.discoveredHigh[33]);
        int gold = GameScreen.gold;
        // Adding id 117 goes to gold rather than the inventory.
        GameScreen.addItem(new DamageText(117, 40)); // 117 is gold
        assertEquals(gold + 40, GameScreen.gold);
        int m = GameScreen.upgradeCounts[4];
        // As with ids 6 and 7 above, a material's id minus 6 indexes upgradeCounts, so id 10 adds
        // to upgradeCounts[4].
        GameScreen.addItem(new DamageText(10, 2));
        assertEquals(m + 2, GameScreen.upgradeCounts[4]);
    }
}
