import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 4: nodes 3 to 17 from a saved game past the full-game check; a summoner and respawning enemies. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NodesTest {
    @Test
    public void a_eachNodeLeadsIntoItsMapAndItsFirstDoorBackToTheWorldMap() throws Exception {
        Emulator.toMainMenu(-7);
        // newGame is private and is invoked by reflection to write its records without playing the
        // opening.
        java.lang.reflect.Method newGame = GameScreen.class.getDeclaredMethod("newGame");
        newGame.setAccessible(true);
        newGame.invoke(null);                              // the records a new game writes, then every node open
        GameScreen.checkSaveHeader();
        // Written and closed before loadGame reads them back, so the game sees the changed
        // records.
        java.util.Arrays.fill(GameScreen2.visitedFlags, (byte) 1);
        SaveStore.writeBytes(GameScreen2.visitedFlags, 12);
        SaveStore.writeInt(3, 13);
        SaveStore.writeBoolean(true, 1);
        SaveStore.close();
        GameScreen.loadGame();
        Emulator.choose(497);
        for (int node = 3; node <= 17; node++) {
            worldMapReady();
            WorldMapTest.enterNode(node);
            assertEquals(node, GameMap.mapIndex);
            // Each node's map starts in level 200 + node * 10: node 3 in level 230, node 17 in
            // level 370.
            assertEquals(GameMap.indexOfLevel(200 + node * 10), GameMap.levelIndex);
            Play.closeDialogs();
            WorldMapTest.walkTo(20, -3);
            Emulator.waitForScreen(15, 20000);
        }
    }

    @Test
    public void b_respawningEnemiesComeBackAndTheSummonerCallsItsGuards() throws Exception {
        worldMapReady();
        WorldMapTest.enterNode(11);
        Play.closeDialogs();
        PlayerSprite first = of(33);                      // row 33 (map 11 * 3) comes back after column 7's frames
        assertTrue(DataTables.statTable[33][7] > 0);
        WorldMapTest.killEnemy(first);
        // hitTimer is private; it is cut short by reflection.
        java.lang.reflect.Field timer = PlayerSprite.class.getDeclaredField("hitTimer");
        timer.setAccessible(true);
        Emulator.waitFor("dead", 5000, () -> first.special);
        timer.setShort(first, (short) 10);                 // set directly: 300 frames would take long
        // The respawned enemy is a new object: the dead one leaves the list, and another of row 33
        // appears.
        Emulator.waitFor("respawned", 10000, () -> !EntityManager.entities.contains(first) && of(33) != null);

        // Two rooms to the right, each loaded into play with its dialogs; the boss is then in
        // pendingItem.
        WorldMapTest.walkTo(760, -4);
        Emulator.waitForScreen(100, 30000);
        Play.closeDialogs();
        WorldMapTest.walkTo(760, -4);
        Emulator.waitForScreen(100, 30000);
        Play.closeDialogs();
        PlayerSprite boss = EntityManager.pendingItem;
        assertEquals(83, boss.species);
        assertEquals(14, boss.typeId);
        EntityManager.player.x = boss.x - 60;
        EntityManager.player.y = boss.y;
        Emulator.waitFor("a guard called", 30000, () -> {
            // Refilled on each poll so that the hero outlives a wait of up to 30 s.
            EntityManager.player.hp = EntityManager.player.maxHp;
            if (boss.actionId < 8) {
                boss.queueAction((byte) 11);              // the summoning move (AI pose 5, 10% of its choices), called directly
            }
            // Rows 94 to 97 are the guards the summoner may call; any one of them living ends the
            // wait.
            return of(94) != null || of(95) != null || of(96) != null || of(97) != null;
        });
        assertTrue(EntityManager.summonCount > 0);
        WorldMapTest.killBossAndLeave();
        // Leaving after the boss ends the map, which saves.
        assertTrue(GameScreen2.saved);
    }

    @Test
    public void c_gameOverQuitsToTheMainMenu() throws Exception {
        worldMapReady();
        Emulator.press(-5);
        Emulator.waitForScreen(100, 40000);
        Play.closeDialogs();
        Hero hero = EntityManager.player;
        PlayerSprite enemy = Play.enemy();
        GameScreen.stockCounts[2] = GameScreen.stockCounts[3] = 0;   // no potion saves the hero
        hero.hp = 1;
        Emulator.waitFor("game over", 40000, () -> {
            // actionId 7 is a fallen hero, as Play.enemy also skips it; once down, only screen 104
            // is waited for.
            if (GameScreen.screenId == 104 || hero.actionId == 7) {
                return GameScreen.screenId == 104;
            }
            Play.faceEnemy(enemy);
            enemy.moveMode = hero.x < enemy.x ? 2 : 3;   // turned to the hero: its AI may face away long
            if (enemy.actionId < 8) {
                enemy.queueAction((byte) 3);              // its first strike, called directly: the AI may wait long
            }
            return false;
        });
        assertEquals(475, GameScreen.pendingRequest);      // "no potions" is still open: the first back key closes it
        Emulator.press(-7);
        Emulator.press(-7);
        Emulator.waitForScreen(2, 5000);
        // Quitting to the menu drops the player.
        assertTrue(EntityManager.player == null);
    }

    /** A living enemy of this statTable row, or null. */
    static PlayerSprite of(int row) {
        for (int i = 0; i < EntityManager.entities.size(); i++) {
            Object o = EntityManager.entities.elementAt(i);
            // special marks a dead sprite, so a fallen enemy not yet removed is skipped.
            if (o instanceof PlayerSprite && ((PlayerSprite) o).species == row && !((PlayerSprite) o).special) {
                return (PlayerSprite) o;
            }
        }
        return null;
    }

    /** Waits for the world map's cursor, closing the "saved" panel a map's end shows. */
    static void worldMapReady() throws InterruptedException {
        // After pressing fire on the saved panel the condition is false, so the wait goes on until
        // the cursor shows with the panel gone.
        Emulator.waitFor("world map ready", 20000, () -> GameScreen.screenId == 15 && GameScreen2.phase == 1 && !GameScreen2.saved
                || GameScreen2.saved && pressFire());
    }

    /**
     * Always false, so it can stand in a condition only for its key presses.
     */
    static boolean pressFire() {
        GameDoMidlet.canvas.keyPressed(-5);
        GameDoMidlet.canvas.keyReleased(-5);
        return false;
    }
}
