import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.Test;
import tdwlumysum.Connector;

/** The SMS store (200) and the payment screen, with the billing stand-in unpaid, then paid by the test. */
public class StoreTest {
    @BeforeClass
    public static void toPlay() throws Exception {
        Play.newGameToMap0();
        Play.closeDialogs();
        // The store opens on any map but the first; reaching another map is the world map's path
        // (MapZeroTest and the world-map tests), so the map number is set here.
        GameMap.mapIndex = 1;
    }

    static SmsPayCanvas paying() {
        // The payment screen is its own Displayable; this is null while the game canvas is
        // current.
        Object current = Display.getDisplay(GameDoMidlet.instance).getCurrent();
        return current instanceof SmsPayCanvas ? (SmsPayCanvas) current : null;
    }

    /** Opens the store from play and chooses one of its entries. */
    static void buy(int entry) throws InterruptedException {
        if (GameScreen.screenId != 200) {
            Emulator.press(-6);
            Emulator.waitForScreen(200, 5000);
        }
        // There is no time limit: the entry must exist, or this loops forever.
        while (GameScreen.selectedIndex != entry) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
    }

    /** Waits for the payment screen to show or to close; closed, the game was paused under it: back resumes it. */
    static void waitPaying(final boolean shown) throws InterruptedException {
        Emulator.waitFor("payment screen " + shown, 10000, new Emulator.Condition() {
            public boolean holds() {
                // Waits either way: for the screen to open when shown is true, or to close when
                // false.
                return (paying() != null) == shown;
            }
        });
        if (!shown) {
            assertTrue(GameScreen2.paused);
            Emulator.press(-7);
        }
    }

    /** The payment screen's state (1 prompt, 53 next message, 54 send failed, 55 bought, 101 leave?). */
    static int payState() throws Exception {
        // state is a private static field, read by reflection.
        java.lang.reflect.Field f = SmsPayCanvas.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** Presses a key on the payment screen until its state is the one wanted. */
    static void payUntil(int key, int state) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Presses until the state is reached; after 30 s it fails, listing the messages sent.
        while (payState() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("payment state " + payState() + ", not " + state + "; sent " + Connector.sent);
            }
            Emulator.press(key);
        }
    }

    /** Confirms every message of a paid purchase, then leaves its success screen. */
    static void payAll(int item) throws Exception {
        waitPaying(true);
        // -6 confirms each message until state 55 (bought); -7 then leaves that screen.
        payUntil(-6, 55);
        Emulator.press(-7);
        waitPaying(false);
    }

    @Test
    public void unpaidSendsFailAndThePaymentScreenReturnsToTheStore() throws Exception {
        int gold = GameScreen.gold;
        buy(0);
        waitPaying(true);
        assertTrue(PaymentFlow.getPromptText().indexOf("8000") >= 0);
        payUntil(-6, 54);                                    // "发送失败！"
        // Failed sends are not recorded, and item 1's sent count stays 0.
        assertEquals(0, Connector.sent.size());
        assertEquals(0, SmsPayCanvas.sentCounts[1]);

        // the soft-key corners of the screen work as keys: try again, back (leave?), yes
        SmsPayCanvas screen = paying();
        // Each row: tap x and y, the key then released, and the state expected after it (0: none,
        // as the screen closes).
        int[][] taps = {{220, 300, -7, 1}, {220, 300, -7, 101}, {10, 300, -6, 0}};
        for (int i = 0; i < taps.length; i++) {
            screen.pointerPressed(taps[i][0], taps[i][1]);
            Thread.sleep(300);
            // The tap presses; the test releases the key it stands for.
            KeyState.release(taps[i][2]);
            Thread.sleep(200);
            if (taps[i][3] > 0) {
                assertEquals(taps[i][3], payState());
            }
        }
        waitPaying(false);
        assertEquals(200, GameScreen.screenId);
        // Gold is unchanged, since nothing was bought.
        assertEquals(gold, GameScreen.gold);

        // the full game (item 0) stays locked unpaid
        PaymentFlow.requestPayment(0);
        waitPaying(true);
        payUntil(-6, 54);
        // From failed (54), -7 asks whether to leave (101), then -6 answers yes.
        payUntil(-7, 101);
        Emulator.press(-6);
        waitPaying(false);
        assertFalse(SmsPayCanvas.isItemReady(0));
        assertEquals(0, Connector.sent.size());
    }

    @Test
    public void paidPurchasesGiveWhatTheySayAndAreKept() throws Exception {
        Connector.setPaid(true);
        try {
            int gold = GameScreen.gold;
            buy(0);
            payAll(1);
            assertEquals(gold + 8000, GameScreen.gold);
            assertEquals(1, Connector.sent.size());          // 2 yuan: one 2-yuan message
            // After one purchase, entry 0's prompt shows 12000 instead of 8000.
            assertTrue(PaymentFlow.getPromptText().indexOf("12000") >= 0);

            buy(1);
            payAll(3);
            assertEquals(8, Hero.expMultiplier);
            assertEquals(4, Connector.sent.size());          // 6 yuan: three more
            // A second buy of entry 1 sends nothing and opens dialog 482.
            buy(1);
            Thread.sleep(500);
            assertEquals(482, GameScreen.pendingRequest);    // already owned
            Emulator.press(-5);

            int attack = EntityManager.player.attackPower;
            buy(2);
            // Entry 2 first shows screen 201, where fire goes on to payment.
            Emulator.waitForScreen(201, 5000);
            Emulator.press(-5);
            payAll(6);
            assertEquals(18, Hero.heroClass);
            assertEquals(6, GameMap.spriteCache[0].paletteIndex);
            assertTrue(EntityManager.player.attackPower > attack);

            // Cleared in memory, then reloaded: loadState must bring back the saved 1.
            SmsPayCanvas.purchaseCounts[1] = 0;
            SmsPayCanvas.loadState();                        // the counts were saved
            assertEquals(1, SmsPayCanvas.purchaseCounts[1]);

            // gift pack 1 needs 5 messages sent in all: claimed once, with dialog 481
            buy(3);
            Emulator.waitForScreen(202, 5000);
            Emulator.press(-5);
            Emulator.waitForScreen(203, 5000);
            gold = GameScreen.gold;
            Emulator.press(-5);
            assertEquals(gold + 1000, GameScreen.gold);
            assertEquals(481, GameScreen.pendingRequest);
        } finally {
            // Reset in finally, so later tests see sends fail again.
            Connector.setPaid(false);
        }
    }
}
