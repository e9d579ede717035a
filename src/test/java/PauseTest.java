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
    }
}
