/*
 * Opens each secondary main-menu item and checks that it returns to screen 2: sound settings (3),
 * help (5), about (6), and more games, which prints a page address and writes a record store. The
 * tests share one session reached once in @BeforeClass, so each test must leave the game on the
 * main menu for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's items other than new game and continue, each from the menu and back. */
public class MenuTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Emulator.toMainMenu(-7);
    }

    @Test
    public void soundTogglesTheMusicAndLeavingAppliesIt() throws Exception {
        Emulator.choose(501);
        Emulator.waitForScreen(3, 5000);
        // -4 turns the music on. The player, volume and track change only after -6 leaves the
        // screen.
        Emulator.press(-4);
        assertTrue(GameScreen.musicOn);
        Emulator.press(-6);
        Emulator.waitForScreen(2, 5000);
        Emulator.waitFor("the menu's music", 5000, () -> GameScreen.soundPlayer.player != null);   // made after the screen is set
        assertEquals(3, GameScreen.soundPlayer.volume);
        assertEquals(0, GameScreen.currentTrack);

        Emulator.choose(501);
        Emulator.waitForScreen(3, 5000);
        // -3 turns the music off and -7 leaves. The music still stops, so either exit key applies
        // the setting.
        Emulator.press(-3);
        Emulator.press(-7);
        Emulator.waitForScreen(2, 5000);
        Emulator.waitFor("the music stopped", 5000, () -> GameScreen.soundPlayer.player == null);
        assertEquals(0, GameScreen.soundPlayer.volume);
    }

    @Test
    public void helpTurnsItsEightPagesAndGoesBack() throws Exception {
        Emulator.choose(503);
        Emulator.waitForScreen(5, 5000);
        // Help pages wrap: -4 goes from page 0 to 1, then two presses of -3 go back past 0 to page
        // 7, the last of eight.
        Emulator.press(-4);
        assertEquals(1, GameScreen.selectedItem);
        Emulator.press(-3);
        Emulator.press(-3);
        assertEquals(7, GameScreen.selectedItem);
        Emulator.press(-7);
        Emulator.waitForScreen(2, 5000);
    }

    @Test
    public void aboutOpensAndGoesBack() throws Exception {
        Emulator.choose(504);
        Emulator.waitForScreen(6, 5000);
        // its scrolling box wraps by words: a first word wider than the box is drawn, not thrown
        TextRenderer.drawScrollingText(Image.createImage(240, 320).getGraphics(), "support@studio.example", 52, 130, 20, 120, 20);
        Emulator.press(-7);
        Emulator.waitForScreen(2, 5000);
    }

    @Test
    public void moreGamesSavesTheSmsRecordsAndAsksTheHostToOpenItsPage() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is captured because the page request can only be seen as printed output. It
        // is restored in finally so that later output is not lost.
        System.setOut(new PrintStream(log, true));
        try {
            Emulator.choose(499);
            Thread.sleep(1000);
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString(), log.toString().contains("http://localhost/more-games"));
        RecordStore records = RecordStore.openRecordStore("smsrs_dntg", false);
        assertTrue(records.getNumRecords() > 0);
        records.closeRecordStore();
        assertEquals(2, GameScreen.screenId);
    }
}
