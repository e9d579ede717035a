/*
 * Follows a new game from the main menu to play on map 0, level 0. The route goes through the
 * overwrite question, the opening, the world-map intro, the story slides and loading. With a save
 * present, item 496 first shows request 466: -7 keeps the menu and -6 starts over. Holding -7
 * speeds up the opening and the story, which the test checks through step and speed reaching 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGamePlaysOpeningWorldIntroStoryAndLoadsMap0() throws Exception {
        Emulator.toMainMenu(-7);
        // saveExists is private, so it is set through reflection to make the question appear.
        java.lang.reflect.Field save = GameScreen.class.getDeclaredField("saveExists");
        save.setAccessible(true);
        save.setBoolean(null, true);            // as after an earlier game
        Emulator.choose(496);
        Emulator.waitFor("dialog 466", 5000, () -> GameScreen.pendingRequest == 466);
        Emulator.press(-7);                     // no: stays on the menu
        assertEquals(2, GameScreen.screenId);
        Emulator.choose(496);
        Emulator.press(-6);                     // yes: a new game
        Emulator.waitForScreen(12, 5000);
        GameDoMidlet.canvas.keyPressed(-7);
        Emulator.waitFor("opening sped up", 3000, () -> GameScreen2.step == 5);
        Emulator.waitForScreen(17, 60000);
        GameDoMidlet.canvas.keyReleased(-7);
        Emulator.waitFor("world-map intro waits", 20000, () -> GameScreen2.phase > 0 && GameScreen2.timer > 20);
        Emulator.press(-5);
        Emulator.waitForScreen(11, 5000);
        GameDoMidlet.canvas.keyPressed(-7);
        Emulator.waitFor("story sped up", 3000, () -> GameScreen2.speed == 5);
        Emulator.waitFor("a slide's shake", 60000, () -> GameMap.shakeAmount > 0);
        Emulator.waitForScreen(9, 60000);
        GameDoMidlet.canvas.keyReleased(-7);
        int tip = GameScreen2.loadingTextId;
        assertTrue("loading tip " + tip, tip == 0 || tip >= 567 && tip <= 581);
        // Polled mid-way so that loading is seen in progress, not only after it has finished.
        Emulator.waitFor("loading under way", 5000, () -> GameScreen.initStep > 1 && GameScreen.initStep < GameScreen.initStepTotal);
        Emulator.waitForScreen(100, 30000);
        assertEquals(0, GameMap.mapIndex);
        assertEquals(0, GameMap.levelIndex);
        assertTrue(EntityManager.entities.contains(EntityManager.player));
        assertTrue(Emulator.running());
    }
}
