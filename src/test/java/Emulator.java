import org.microemu.app.Headless;

/** Starts the game once in headless MicroEmulator (this JVM) and drives it as a player would. */
final class Emulator {
    /**
     * The emulator starts once per JVM. Every test class shares this running game.
     */
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            started = true;
            // Record stores live in memory, so saves do not outlast the JVM.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", System.getProperty("jad", "dntg.jad"),
                    "--resizableDevice", "240", "320", "GameDoMidlet"});
        }
    }

    interface Condition {
        boolean holds();
    }

    /** Waits until the condition holds, failing after timeoutMs. */
    static void waitFor(String what, long timeoutMs, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Rechecks every 20 ms. A RuntimeException while the game thread is still setting up
        // counts as "not yet".
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // state not ready yet
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + " (screen " + GameScreen.screenId + ")");
    }

    static void waitForScreen(final int screen, long timeoutMs) throws InterruptedException {
        waitFor("screen " + screen, timeoutMs, new Condition() {
            public boolean holds() {
                return GameScreen.screenId == screen;
            }
        });
    }

    /** Presses and releases a key on the screen shown (the game or the payment screen), holding it for three frames. */
    static void press(int keyCode) throws InterruptedException {
        // Keys go to whichever is shown, so the payment canvas receives its own presses.
        Object shown = javax.microedition.lcdui.Display.getDisplay(GameDoMidlet.instance).getCurrent();
        if (shown instanceof SmsPayCanvas) {
            ((SmsPayCanvas) shown).keyPressed(keyCode);
            Thread.sleep(300);
            ((SmsPayCanvas) shown).keyReleased(keyCode);
        } else {
            GameDoMidlet.canvas.keyPressed(keyCode);
            // The 300 ms hold lets the game loop see the key down for several frames. The 200 ms
            // after release keeps the next press separate.
            Thread.sleep(300);
            GameDoMidlet.canvas.keyReleased(keyCode);
        }
        Thread.sleep(200);
    }

    /** On the main menu, moves the selection to the item with this text id and chooses it. */
    static void choose(int item) throws InterruptedException {
        while (GameData.mainMenu[GameScreen.selectedIndex] != item) {
            press(-4);
        }
        press(-5);
    }

    /** Starts the game and answers the sound question, stopping on the main menu. */
    static void toMainMenu(int soundAnswer) throws InterruptedException {
        start();
        waitForScreen(14, 30000);
        press(soundAnswer);
        waitForScreen(13, 30000);
        waitFor("intro waiting for a key", 30000, new Condition() {
            public boolean holds() {
                return GameScreen2.phase == 1;
            }
        });
        press(-5);
        waitForScreen(2, 30000);
    }

    /** Whether the game loop still runs frames. */
    static boolean running() throws InterruptedException {
        // A counter unchanged over 500 ms means the loop has stopped.
        int before = GameScreen2.frameCounter;
        Thread.sleep(500);
        return GameScreen2.frameCounter != before;
    }
}
