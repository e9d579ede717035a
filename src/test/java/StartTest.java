/*
 * Enters the main menu, checks that sound starts at volume 0, then steps the selection forward
 * once per item, expecting it to wrap back to where it began, and steps back once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsWithSoundOffAndTheMenuCyclesThroughItsItems() throws Exception {
        Emulator.toMainMenu(-7);
        assertEquals(0, GameScreen.soundPlayer.volume);
        int items = GameData.mainMenu.length;
        int first = GameScreen.selectedIndex;
        for (int i = 1; i <= items; i++) {
            Emulator.press(-4);
            assertEquals((first + i) % items, GameScreen.selectedIndex);
        }
        Emulator.press(-3);
        // Adding items before subtracting 1 keeps the operand non-negative; for first 0 with 5
        // items it expects 4, where Java's % of -1 would give -1.
        assertEquals((first + items - 1) % items, GameScreen.selectedIndex);
        assertTrue(Emulator.running());
    }
}
