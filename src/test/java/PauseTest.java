/*
 * Checks pausing through hideNotify on the main menu, which stops the music until the back key
 * resumes play and showNotify restarts the menu's track. Then, in play, it turns the sound off
 * from the pause menu and checks that the level's track has stopped once play resumes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hidingPausesAndStopsTheMusicAndBackResumes() throws Exception {
        Emulator.toMainMenu(-6);
        assertTrue(GameScreen.musicOn);
        assertEquals(0, GameScreen.currentTrack);

        GameDoMidlet.canvas.hideNotify();
        assertTrue(GameScreen2.paused);
        assertNull(GameScreen.soundPlayer.player);
        Emulator.press(-7);
        assertFalse(GameScreen2.paused);
        assertEquals(2, GameScreen.screenId);

        GameDoMidlet.canvas.showNotify();
        assertEquals(0, GameScreen.currentTrack);
        assertNotNull(GameScreen.soundPlayer.player);
        assertTrue(Emulator.running());

        // in play the level's track plays; the pause menu's sound item (2) turns it off
        Play.fromMenuToMap0();
        Play.closeDialogs();
        assertEquals(GameData.levelMusic[GameMap.levelIndex], GameScreen.currentTrack);
        for (int i = 0; i < 5 && GameScreen.screenId != 114; i++) {
            Play.closeDialogs();                       // the room's script may open one more
            Emulator.press(-6);
        }
        Emulator.waitForScreen(114, 5000);
        // Two presses of -2 move the pause menu's cursor to item 2, and fire opens the sound
        // screen.
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitForScreen(3, 5000);
        // -4 toggles the music and -6 leaves. Volume 0 shows that music that was on is now off.
        Emulator.press(-4);
        Emulator.press(-6);
        Emulator.waitForScreen(114, 5000);
        assertEquals(0, GameScreen.soundPlayer.volume);
        Emulator.press(-7);
        Emulator.waitForScreen(100, 5000);
        assertNull(GameScreen.soundPlayer.player);
    }
}
