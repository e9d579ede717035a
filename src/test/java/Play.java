/** A new player's way into map 0, and the moves a test makes there. */
final class Play {
    /** Presses fire through each open dialog (screen 102) until play goes on. */
    static void closeDialogs() throws InterruptedException {
        // Up to 60 s, since a script can chain dialog after dialog.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Sampled on every pass, so a pan made while dialogs are open is caught.
            maxCameraX = Math.max(maxCameraX, GameMap.cameraX);
            if (GameScreen.screenId == 102) {
                Emulator.press(-5);
            } else if (GameScreen.screenId == 100 && !ScriptRunner.isRunning() && !GameScreen.redrawNeeded) {
                return;
            } else if (GameScreen.screenId == 100 && EntityManager.player.useItemPending) {
                Emulator.press(KEYS[EntityManager.player.itemSlot]);
            } else {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("dialogs did not end (screen " + GameScreen.screenId + ")");
    }

    /** The furthest right the camera went while dialogs were closed. */
    static int maxCameraX;

    /** The keys of the four skill slots: 1, 3, 7, 9. */
    static final int[] KEYS = {49, 51, 55, 57};

    /** From the main menu: new game, the opening and story sped up, loading, play on map 0. */
    static void newGameToMap0() throws InterruptedException {
        Emulator.toMainMenu(-7);
        fromMenuToMap0();
    }

    /** From the main menu, as newGameToMap0 does. */
    static void fromMenuToMap0() throws InterruptedException {
        Emulator.choose(496);
        long end = System.currentTimeMillis() + 120000;
        while (GameScreen.screenId != 100 && System.currentTimeMillis() < end) {
            int screen = GameScreen.screenId;
            if (screen == 12 || screen == 11) {
                // Pressed again on each pass while on the opening or the story; released on any
                // other screen, where fire moves the world-map intro (17) on.
                GameDoMidlet.canvas.keyPressed(-7);   // held: the speed-up key
                Thread.sleep(100);
            } else {
                GameDoMidlet.canvas.keyReleased(-7);
                if (screen == 17) {
                    Emulator.press(-5);
                }
                Thread.sleep(50);
            }
        }
        // Released in case the time ran out with the key held.
        GameDoMidlet.canvas.keyReleased(-7);
        // A short wait that fails with its message if the loop ran out of time.
        Emulator.waitForScreen(100, 1000);
    }

    /** Holds a key for the given frames (100 ms each). */
    static void hold(int key, int frames) throws InterruptedException {
        GameDoMidlet.canvas.keyPressed(key);
        Thread.sleep(frames * 100L);
        GameDoMidlet.canvas.keyReleased(key);
        // The pause lets the game see the release before the next key.
        Thread.sleep(150);
    }

    /** The first enemy in the room, or null. */
    static PlayerSprite enemy() {
        for (int i = 0; i < EntityManager.entities.size(); i++) {
            Object o = EntityManager.entities.elementAt(i);
            if (o instanceof PlayerSprite && ((PlayerSprite) o).actionId != 7) {
                return (PlayerSprite) o;
            }
        }
        return null;
    }

    /** Puts the hero in front of the enemy, facing it (a walk that would take long). */
    static boolean faceEnemy(PlayerSprite e) {
        Hero hero = EntityManager.player;
        // Moved only outside a camera lock (sceneData null).
        if (e.x > 360 && EntityManager.sceneData == null) {
            e.x = 200;                               // away from room 1's script trigger
        }
        // 36 px to one side: an enemy at 200 puts the hero at 164, one at 100 puts it at 136.
        hero.x = e.x > 120 ? e.x - 36 : e.x + 36;
        hero.y = e.y;
        // moveMode 3 faces right, toward an enemy on the right; 2 faces left.
        hero.moveMode = hero.x < e.x ? 3 : 2;
        // Always true, so it can run inside a wait condition.
        return true;
    }

    static int count(Class c) {
        int n = 0;
        for (int i = 0; i < EntityManager.entities.size(); i++) {
            if (c.isInstance(EntityManager.entities.elementAt(i))) {
                n++;
            }
        }
        return n;
    }
}
