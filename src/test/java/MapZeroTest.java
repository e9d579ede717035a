/*
 * Walks map 0 from its first room to its boss in two ordered tests that share the running game.
 * The first test checks the entry dialogue, the level's effect mask, a walk-on script that pans
 * the camera, and the right-hand door into level 1. The second test locks the camera in the boss
 * arena, kills the boss and follows the closing dialogue to the world map on screen 15. The second
 * test depends on the first leaving the game in play on level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapZeroTest {
    @Test
    public void a_roomsScriptsDialogsDoorsAndCamera() throws Exception {
        Play.newGameToMap0();
        Emulator.waitForScreen(102, 5000);            // room 1's entry script: a dialogue
        assertEquals(25, GameScreen2.menuCount);
        Play.closeDialogs();
        assertEquals(GameData.levelEffects[0], GameScreen2.effectMask);
        Hero hero = EntityManager.player;
        hero.x = 380;                                 // walk on: the trigger starts script 1
        GameDoMidlet.canvas.keyPressed(-4);
        Emulator.waitFor("script 1", 5000, () -> ScriptRunner.isRunning());
        GameDoMidlet.canvas.keyReleased(-4);
        // Reset so that the check below sees only the pan from script 1, which closeDialogs
        // records while it presses through.
        Play.maxCameraX = 0;
        Play.closeDialogs();
        assertTrue("the script panned the camera", Play.maxCameraX > 400);
        hero.x = 760;                                 // to the door on the right
        GameDoMidlet.canvas.keyPressed(-4);
        Emulator.waitForScreen(101, 5000);
        GameDoMidlet.canvas.keyReleased(-4);
        // The door shows screen 101 first; play (100) returns once the next level has loaded.
        Emulator.waitForScreen(100, 30000);
        assertEquals(1, GameMap.levelIndex);
        assertEquals(GameData.levelEffects[1], GameScreen2.effectMask);
        Play.closeDialogs();
    }

    @Test
    public void b_theBossFallsAndTheMapEndsOnTheWorldMap() throws Exception {
        PlayerSprite boss = EntityManager.pendingItem;
        assertNotNull(boss);
        Hero hero = EntityManager.player;
        hero.x = 430;                                 // into the arena: the camera locks on it
        Emulator.waitFor("camera lock", 5000, () -> EntityManager.sceneData != null);
        // Moving the hero out to 300 tests the lock: the game must push it back into the arena.
        hero.x = 300;
        Emulator.waitFor("held in the arena", 5000, () -> hero.x >= 420 && GameMap.targetCameraX >= 400);
        boss.x = 600;
        boss.hp = 1;
        GameDoMidlet.canvas.keyPressed(-5);
        Emulator.waitFor("boss down", 10000, () -> Play.faceEnemy(boss) && boss.special);
        GameDoMidlet.canvas.keyReleased(-5);
        // Either the camera lock is released or the screen has already moved on from play.
        Emulator.waitFor("lock freed", 5000, () -> EntityManager.sceneData == null || GameScreen.screenId != 100);
        long end = System.currentTimeMillis() + 40000;
        // Fire is pressed only on dialogue screens, so the map's end sequence is not skipped by
        // stray keys.
        while (GameScreen.screenId != 15 && System.currentTimeMillis() < end) {
            if (GameScreen.screenId == 102) {
                Emulator.press(-5);                   // the last dialogue, then map done
            }
            Thread.sleep(100);
        }
        assertEquals(15, GameScreen.screenId);
        assertEquals(1, GameScreen2.lastNode);
        assertEquals(1, EntityManager.player.level);    // the hero starts over after map 0
        assertEquals(1000, GameScreen.gold);
    }
}
