/*
 * Checks that menu item 505 opens a confirmation dialog, that declining it with -7 keeps the
 * midlet running, and that confirming it with -6 ends the midlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksFirstAndEndsTheMidletOnlyWhenConfirmed() throws Exception {
        Emulator.toMainMenu(-7);
        Emulator.choose(505);
        assertTrue(GameScreen.isDialogActive());
        assertEquals(465, GameScreen.pendingRequest);
        Emulator.press(-7);
        assertFalse(GameScreen.isDialogActive());
        assertTrue(Emulator.running());

        // The dialog is reopened because the first one was dismissed, not confirmed.
        Emulator.choose(505);
        Emulator.press(-6);
        assertFalse(Emulator.running());
    }
}
