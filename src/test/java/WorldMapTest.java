import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 4: the world map, node 1's map (timed stage, boss), the full-game check of map 2, saving and continuing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapTest {
    @Test
    public void a_worldMapCursorLockedNodeAndIntoNode1() throws Exception {
        Play.newGameToMap0();                              // map 0 played as MapZeroTest plays it
        Play.closeDialogs();
        // The room reached by this walk holds the boss that killBossAndLeave takes from
        // pendingItem.
        walkTo(760, -4);
        Emulator.waitForScreen(100, 30000);
        Play.closeDialogs();
        killBossAndLeave();
        assertTrue("游戏已保存 shown", GameScreen2.saved);
        // Fire dismisses the saved notice; the world map is ready once phase is 1 and saved has
        // cleared.
        Emulator.press(-5);
        Emulator.waitFor("world map ready", 20000, () -> GameScreen2.phase == 1 && !GameScreen2.saved);
        // Column 1 of nodeCoords is a node's x, so the cursor starts on node 1.
        assertEquals(GameData.nodeCoords[1][1], GameScreen2.targetX);
        // The bound is checked as a range, above 16 and up to 26, not as one value.
        Play.hold(-3, 30);                                  // the cursor stops at the left bound
        assertTrue(GameScreen2.targetX <= 26 && GameScreen2.targetX > 16);
        moveCursorTo(2);                                    // node 2 is not open yet: its dialog
        Emulator.press(-5);
        // The locked dialog's request is 348 plus the node last visited, so it follows lastNode,
        // not the node chosen.
        Emulator.waitFor("locked dialog", 3000, () -> GameScreen.pendingRequest == 348 + GameScreen2.lastNode);
        Emulator.press(-5);
        moveCursorTo(1);
        Emulator.press(-5);
        // Phase 2 is the node's intro; after it, play starts on map 1 at level 101 with that
        // level's effect mask.
        Emulator.waitFor("intro", 5000, () -> GameScreen2.phase == 2);
        Emulator.waitForScreen(100, 40000);
        assertEquals(1, GameMap.mapIndex);
        assertEquals(GameMap.indexOfLevel(101), GameMap.levelIndex);
        assertEquals(GameData.levelEffects[GameMap.levelIndex], GameScreen2.effectMask);
        assertTrue("enemies of the spawn fields", Play.count(PlayerSprite.class) >= 3);
    }

    @Test
    public void b_roomMapThenTheNextRoom() throws Exception {
        Emulator.press(48);                                 // key 0: the room map
        Emulator.waitForScreen(105, 3000);
        int y = GameScreen2.viewY;
        // viewY must not decrease, so a room map that cannot scroll down still passes.
        Play.hold(-2, 3);
        assertTrue(GameScreen2.viewY >= y);
        // -7 leaves the room map for play.
        Emulator.press(-7);
        Emulator.waitForScreen(100, 3000);
        // Walking right off this room leads to level 102.
        walkTo(760, -4);
        Emulator.waitForScreen(100, 30000);
        assertEquals(GameMap.indexOfLevel(102), GameMap.levelIndex);
    }

    @Test
    public void c_timedStageGameOverReviveAndGuardians() throws Exception {
        Play.closeDialogs();
        walkTo(370, -4);                                    // the trigger: script 1, then screen 16
        // Dialogs (screen 102) are confirmed with fire until screen 16 shows or 30 s pass.
        for (long end = System.currentTimeMillis() + 30000; GameScreen.screenId != 16 && System.currentTimeMillis() < end; ) {
            if (GameScreen.screenId == 102) Emulator.press(-5); else Thread.sleep(50);
        }
        assertEquals(16, GameScreen.screenId);
        // Down then fire picks the second entry, which must raise request 458.
        Emulator.press(-2);
        Emulator.press(-5);                                 // 458: fight the guardians in time
        Emulator.waitFor("dialog 458", 3000, () -> GameScreen.pendingRequest == 458);
        // -6 answers yes; the timer runs once delayActive, moveActive and phase 4 all hold.
        Emulator.press(-6);
        Emulator.waitFor("timer", 3000, () -> GameMap.delayActive && GameMap.moveActive && GameMap.phase == 4);
        // delayTicks counts down, so after 600 ms it must be below the value sampled here.
        long t = GameMap.delayTicks;
        Thread.sleep(600);
        assertTrue("time runs", GameMap.delayTicks < t);
        GameMap.delayTicks = 15;                            // set directly: the 50 s would take long
        // Screen 104 comes when the timer runs out, with delayActive still set and a nonzero
        // phase.
        Emulator.waitForScreen(104, 5000);
        assertTrue("the timed-out text", GameMap.delayActive && GameMap.phase > 0);
        Emulator.press(-6);                                 // 1000 gold: not enough, 469 then payment 1
        Emulator.waitFor("469", 3000, () -> GameScreen.pendingRequest == 469);
        Emulator.press(-6);
        // The failed payment is left, which returns to screen 104 and its revive offer.
        failPayment();
        Emulator.waitForScreen(104, 5000);
        // From 6500 gold the revive leaves 500, so it costs 6000.
        GameScreen.gold = 6500;                             // set directly: as if bought
        Emulator.press(-6);
        Emulator.waitForScreen(100, 3000);
        assertEquals(500, GameScreen.gold);
        assertTrue("revived and flashing", EntityManager.player.hp > 0 && EntityManager.player.flashing);
        // Four enemies killed one by one end the guardian fight; script 2 then opens dialog 112
        // and the timer stops.
        for (int i = 0; i < 4; i++) {
            killEnemy(Play.enemy());
        }
        Emulator.waitFor("script 2", 10000, () -> GameScreen.screenId == 102);
        assertEquals(112, GameScreen2.menuCount);
        assertTrue(!GameMap.delayActive);
        Play.closeDialogs();
    }

    @Test
    public void d_bossRoomLockAndBackToTheWorldMap() throws Exception {
        walkTo(760, -4);
        Emulator.waitForScreen(100, 30000);
        // Level 103 is the boss room; pendingItem holds the boss killBossAndLeave uses.
        assertEquals(GameMap.indexOfLevel(103), GameMap.levelIndex);
        Play.closeDialogs();
        assertNotNull(EntityManager.pendingItem);
        // Beating this boss sets lastNode to 2, marks node 2 visited and saves.
        killBossAndLeave();
        assertEquals(2, GameScreen2.lastNode);
        assertEquals(1, GameScreen2.visitedFlags[2]);
        assertTrue(GameScreen2.saved);
    }

    @Test
    public void e_unpaidFullGameCheckSendsThePlayerBack() throws Exception {
        // Fire clears the saved notice left by d_.
        Emulator.press(-5);
        Emulator.waitFor("world map ready", 20000, () -> GameScreen2.phase == 1 && !GameScreen2.saved);
        // Node 2 opens at level 1; walking right reaches level 150, where the full-game check
        // runs.
        enterNode(2);
        assertEquals(GameMap.indexOfLevel(1), GameMap.levelIndex);
        Play.closeDialogs();
        walkTo(760, -4);
        Emulator.waitForScreen(100, 30000);
        assertEquals(GameMap.indexOfLevel(150), GameMap.levelIndex);
        for (int k = 0; k < 2; k++) {                       // 396/397, payment 0 fails: 150, then 1
            // Each round waits for dialog 396, confirms it with fire until it closes, then leaves
            // the failed payment; after the second failure play is back at level 1.
            Emulator.waitFor("dialog 396", 10000, () -> GameScreen.screenId == 102);
            assertEquals(396, GameScreen2.menuCount);
            while (GameScreen.screenId == 102) Emulator.press(-5);
            failPayment();
            Emulator.waitForScreen(100, 30000);
        }
        assertEquals(GameMap.indexOfLevel(1), GameMap.levelIndex);
    }

    @Test
    public void f_quitToMenuContinueAndSaveFromThePauseMenu() throws Exception {
        Play.closeDialogs();
        // The 7000 gold set next is never saved, so after quit and continue gold must be savedGold
        // again.
        int savedGold = GameScreen.gold;
        GameScreen.gold = 7000;
        // Row 4 raises request 480, answered yes; on screen 2, choice 497 continues the save to
        // the world map (screen 15) and 496 starts a new game.
        pauseMenu(4, 480);
        Emulator.waitForScreen(2, 5000);
        Emulator.choose(497);
        Emulator.waitForScreen(15, 5000);
        assertEquals(savedGold, GameScreen.gold);
        assertEquals(2, GameScreen2.lastNode);
        assertEquals(1, GameScreen2.visitedFlags[2]);
        Emulator.waitFor("world map ready", 20000, () -> GameScreen2.phase == 1);
        enterNode(1);
        Play.closeDialogs();
        pauseMenu(1, 479);                                  // back to the world map for 100 gold
        Emulator.waitForScreen(15, 10000);
        // The gold left shows the 100 was taken from savedGold, not from the 7000 set before.
        assertTrue(GameScreen2.saved);
        assertEquals(savedGold - 100, GameScreen.gold);

        String saved = state();                            // the round trip: what is saved comes back on continue
        // These fields are wiped, so state() matching after quit and continue shows they were
        // loaded from the save.
        GameScreen.equippedSlotsA = new int[6];
        GameScreen.equippedSlotsB = new int[4];
        GameScreen.stockCounts = new int[6];
        GameScreen.inventoryLow.removeAllElements();
        GameScreen.gold = 0;
        EntityManager.player.level = 1;
        // Fire leaves the saved notice; node 1 is then entered and left by quitting without
        // saving.
        Emulator.press(-5);
        Emulator.waitFor("world map ready", 20000, () -> GameScreen2.phase == 1 && !GameScreen2.saved);
        enterNode(1);
        Play.closeDialogs();
        pauseMenu(4, 480);                                  // quit without saving
        Emulator.waitForScreen(2, 5000);
        Emulator.choose(497);
        Emulator.waitForScreen(15, 5000);
        Emulator.waitFor("world map ready", 20000, () -> GameScreen2.phase == 1);
        enterNode(1);
        assertEquals(saved, state());

        Play.closeDialogs();                                // a new game after the continued one starts afresh
        // An item, an upgrade count and a stock count are added so the new game's reset can be
        // seen.
        GameScreen.addItem(new DamageText(24, 1));
        GameScreen.upgradeCounts[0] = GameScreen.stockCounts[4] = 2;
        pauseMenu(4, 480);
        Emulator.waitForScreen(2, 5000);
        Emulator.choose(496);
        assertEquals(466, GameScreen.pendingRequest);       // the save is overwritten?
        // -6 agrees to overwrite the save; screen 12 follows.
        Emulator.press(-6);
        Emulator.waitForScreen(12, 5000);
        // A fresh game has no inventory and nothing discovered, stock [0, 0, 5, 5, 0, 0] and
        // upgrade 0.
        assertEquals(0, GameScreen.inventoryLow.size() + GameScreen.countSet(GameScreen.discoveredLow));
        assertEquals("[0, 0, 5, 5, 0, 0]", java.util.Arrays.toString(GameScreen.stockCounts));
        assertEquals(0, GameScreen.upgradeCounts[0]);
    }

    /** In play: the store's back key opens the pause menu; its item so many rows down, answered yes. */
    static void pauseMenu(int downs, int request) throws InterruptedException {
        // -6 opens the store, and its -7 back shows pause screen 114; each -2 then moves one row
        // down before fire selects.
        Emulator.press(-6);
        Emulator.press(-7);
        Emulator.waitForScreen(114, 3000);
        for (int i = 0; i < downs; i++) Emulator.press(-2);
        Emulator.press(-5);
        // The lambda captures request, which must stay effectively final.
        Emulator.waitFor("" + request, 3000, () -> GameScreen.pendingRequest == request);
        Emulator.press(-6);
    }

    /** On the world map: the cursor onto the node, fire, then play in its map. */
    static void enterNode(int node) throws InterruptedException {
        moveCursorTo(node);
        Emulator.press(-5);
        // Up to 40 s, as the node's intro plays before screen 100.
        Emulator.waitForScreen(100, 40000);
    }

    /** The hero, weapon, slots, stock, inventory and gold a save holds. */
    static String state() {
        // Each item adds textIndex:damage in list order and gold comes last, so the save must keep
        // order and values for the strings to match.
        StringBuffer items = new StringBuffer();
        for (int i = 0; i < GameScreen.inventoryLow.size(); i++) {
            DamageText item = (DamageText) GameScreen.inventoryLow.elementAt(i);
            items.append(item.textIndex).append(':').append(item.damage).append(' ');
        }
        return EntityManager.player.level + " " + Hero.heroClass + " " + java.util.Arrays.toString(GameScreen.equippedSlotsA)
                + java.util.Arrays.toString(GameScreen.equippedSlotsB) + java.util.Arrays.toString(GameScreen.stockCounts)
                + " " + items + GameScreen.gold;
    }

    static void walkTo(int x, int key) throws InterruptedException {
        EntityManager.player.x = x;                         // set directly: the walk across the room
        GameDoMidlet.canvas.keyPressed(key);
        // The wait ends when play leaves screen 100 or a script starts, as a trigger such as c_'s
        // runs a script before any screen change.
        Emulator.waitFor("room change", 8000, () -> GameScreen.screenId != 100 || ScriptRunner.isRunning());
        GameDoMidlet.canvas.keyReleased(key);
    }

    static void killEnemy(PlayerSprite e) throws InterruptedException {
        // With hp 1 one hit is enough; fire is held until the hero faces the enemy and its
        // actionId is 7.
        e.hp = 1;
        GameDoMidlet.canvas.keyPressed(-5);
        Emulator.waitFor("enemy down", 10000, () -> Play.faceEnemy(e) && e.actionId == 7);
        GameDoMidlet.canvas.keyReleased(-5);
    }

    static void killBossAndLeave() throws InterruptedException {
        PlayerSprite boss = EntityManager.pendingItem;
        boss.x = 600;                                       // inside the arena, whether its camera lock has engaged or not
        boss.hp = 1;
        GameDoMidlet.canvas.keyPressed(-5);
        // The boss's special flag is what this wait takes as down.
        Emulator.waitFor("boss down", 10000, () -> Play.faceEnemy(boss) && boss.special);
        GameDoMidlet.canvas.keyReleased(-5);
        // Dialogs after the boss (screen 102) are confirmed with fire until world map screen 15
        // shows, for up to 40 s.
        for (long end = System.currentTimeMillis() + 40000; GameScreen.screenId != 15 && System.currentTimeMillis() < end; ) {
            if (GameScreen.screenId == 102) Emulator.press(-5); else Thread.sleep(100);
        }
        assertEquals(15, GameScreen.screenId);
    }

    /** Moves the world-map cursor with the arrows, held as a player holds them, until it snaps onto the node. */
    static void moveCursorTo(int node) throws InterruptedException {
        // Columns 1 and 2 of nodeCoords are the node's x and y.
        int x = GameData.nodeCoords[node][1], y = GameData.nodeCoords[node][2];
        // At most 100 rounds; each stops once the cursor has arrived on this node.
        for (int i = 0; i < 100 && !(GameScreen2.arrived && GameScreen2.selectedNode == node); i++) {
            boolean alongX = Math.abs(x - GameScreen2.targetX) > 6;
            // -3 or -4 steps left or right until x is within 6, then -1 or -2 up or down; 0 means
            // both axes are within 6 and the round only waits for the snap.
            int key = alongX ? (x < GameScreen2.targetX ? -3 : -4) : Math.abs(y - GameScreen2.targetY) > 6 ? (y < GameScreen2.targetY ? -1 : -2) : 0;
            if (key != 0) {
                GameDoMidlet.canvas.keyPressed(key);
                // The wait watches only the axis the held key moves.
                Emulator.waitFor("cursor", 15000, () -> Math.abs(alongX ? x - GameScreen2.targetX : y - GameScreen2.targetY) <= 6);
                GameDoMidlet.canvas.keyReleased(key);
            }
            // The pause lets arrived and selectedNode update before the next check.
            Thread.sleep(150);
        }
        assertEquals(node, GameScreen2.selectedNode);
    }

    static Object current() {
        return javax.microedition.lcdui.Display.getDisplay(GameDoMidlet.instance).getCurrent();
    }

    /** The stand-in answers unpaid: leave the SMS screen (back, then yes), then resume the game. */
    static void failPayment() throws InterruptedException {
        Emulator.waitFor("payment screen", 5000, () -> current() instanceof SmsPayCanvas);
        SmsPayCanvas pay = (SmsPayCanvas) current();
        // Back then yes, each press and release separated by 300 ms pauses.
        for (int key : new int[] {-7, -6}) {
            Thread.sleep(300);
            pay.keyPressed(key);
            Thread.sleep(300);
            pay.keyReleased(key);
        }
        // Control returns once the game canvas is the current displayable again.
        Emulator.waitFor("payment over", 5000, () -> current() == GameDoMidlet.canvas);
        Emulator.press(-7);                                 // the game paused while hidden: resume
        assertTrue(!GameScreen2.paused);
    }
}
