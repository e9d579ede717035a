/*
 * Runs the game's screen state machine. screenId picks which branch of handleInput reads keys and
 * which branch of updateGame does the per-frame work, such as staged loading, world updates, the
 * save-and-leave step and the crafting bar. setScreen performs each switch: it resets the shared
 * selection, scroll and phase state, then chooses music. Sub-screens push their caller onto an
 * IntStack of screen ids and pop back to it. A modal dialog raised by showDialog takes input until
 * it is dismissed or times out, and its pendingRequest id tells the calling screen what a
 * confirmation means. Shop, equipment and stat helpers keep gold, stock and upgrade counts, two
 * item vectors and two slot arrays in static fields, which newGame, Continue and the save step
 * move to and from numbered SaveStore records.
 */
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state is static, so every instance and every caller of the static helpers share one
 * current screen, inventory and wallet. Only worldSession, the crafting fields and a few cursors
 * and pickers belong to an instance.
 */
public final class GameScreen implements GameData {
    /**
     * Shared music output. A volume of 0 means muted: playTrack will not start tracks, and
     * updateGame stops the player on every frame. The sound screens set the volume to 3 or 0.
     */
    static MusicPlayer soundPlayer = new MusicPlayer();
    /**
     * Toggled on screen 3 and set on screen 14. On screen 3 the setting only reaches
     * soundPlayer.volume when the player leaves that screen.
     */
    static boolean musicOn;
    /**
     * Mirrors save record 1. loadGame reads it, and the main menu uses it to preselect Continue
     * and to ask before overwriting. newGame clears it and the save step on screen 101 sets it.
     */
    private static boolean saveExists;
    /**
     * Holds the ids of screens to return to: sub-screens push their caller before switching and
     * pop it on back or confirm. The constructor creates it with room for 10, so building a new
     * GameScreen drops any pending entries.
     */
    private static IntStack screenStack;
    EntityManager worldSession;
    /**
     * Current screen, matched by the case labels of handleInput and updateGame. In this code -1 is
     * staged sprite loading, 9 level loading, 100 the world, 101 leaving a level, 102 paged text,
     * 110 to 135 in-game menus and shops, and 200 to 204 payment offers.
     */
    public static int screenId;
    /**
     * Amount stored just before a type 5 dialog (470 to 473) is raised. Before dialog 477 it holds
     * the B slot index instead.
     */
    static int pendingGain;
    /**
     * One flag per low-tier item id, indexed by id minus 17. addItem sets it to 1 when that id
     * first arrives as a new inventory entry. Saved as record 6.
     */
    static byte[] discoveredLow = new byte[50];
    /**
     * Same for the high-tier ids, indexed by id minus 67. Saved as record 7.
     */
    static byte[] discoveredHigh = new byte[50];
    /**
     * DamageText entries for item ids 17 to 66, one per id. textIndex is the item id and damage is
     * the count held. addItem merges into an existing entry, and removeItem drops an entry when
     * its count reaches 0.
     */
    static Vector inventoryLow = new Vector();
    /**
     * Same layout for item ids 67 to 116.
     */
    static Vector inventoryHigh = new Vector();
    /**
     * Counts for item ids 0 to 5, indexed by the id itself.
     */
    static int[] stockCounts = new int[6];
    /**
     * Counts for item ids 6 to 16, indexed by id minus 6.
     */
    static int[] upgradeCounts = new int[11];
    /**
     * Item ids in the A slots, with 0 marking an empty slot. Only the first equippedCount()
     * entries count toward stat sums; that number comes from the level table.
     */
    static int[] equippedSlotsA = new int[6];
    /**
     * Item ids in the B slots, 0 for empty. equippedCountB() limits how many are used.
     */
    static int[] equippedSlotsB = new int[4];
    /**
     * While true, handleInput sends keys to the dialog first. Type 3 closes on mask 327712, type 0
     * swallows every key, and other types close on mask 131072 before the screen sees the frame.
     */
    private static boolean dialogActive;
    /**
     * Message id of the latest dialog. Screens that confirm a dialog with mask 65536 compare it to
     * choose the action: for example, 469 starts PaymentFlow.requestPayment(1), and on screen 114,
     * 479 spends 100 gold to leave the level.
     */
    static int pendingRequest;
    /**
     * Text of the current dialog, looked up by showDialog. Callers may edit it afterwards, as
     * screen 114 does to fill in a price.
     */
    static String pendingMessage;
    static byte dialogType;
    /**
     * Frames left for the timed dialog types 0, 4 and 5; updateGame counts it down and closes the
     * dialog at 0.
     */
    public static byte dialogTimer;
    public static boolean redrawNeeded;
    /**
     * Starting balance for a fresh class load. newGame resets it to 1000, and Continue replaces it
     * with record 10.
     */
    static int gold = 30000;
    /**
     * One entry per bundle (0 or 1): whether screen 202 found the bundle unlocked when it opened
     * it. Screens 203 and 204 grant the bundle only while this is set, and clear it once granted.
     */
    private static boolean[] confirmPending = new boolean[2];
    /**
     * Times each bundle was granted. Each grant raises the unlock threshold in isSlotUnlocked by
     * 4. Saved as record 16.
     */
    private static int[] purchaseCounts = new int[2];
    /**
     * Track last started by playTrack, or -1 for none, so that the next playTrack call starts
     * music whatever the track.
     */
    static int currentTrack = -1;
    /**
     * Highlighted option or visible row in most menus. setScreen resets it to 0, and most handlers
     * wrap it with a modulo of the option count.
     */
    static int selectedIndex;
    /**
     * Chosen cell in the five-wide grids, derived as menuColumn * 5 + menuRow; on screen 5 it is
     * the page index. setScreen does not touch it.
     */
    static int selectedItem;
    /**
     * Slot chosen on screen 117 or 118. It is kept through the item list (128 or 130) and the
     * confirm screen (129 or 131), where it becomes the destination slot.
     */
    private int savedSelection;
    int cursorX;
    /**
     * Scroll offset of the grid view. moveCursorUp and moveCursorDown keep selectedIndex equal to
     * menuColumn plus cursorY.
     */
    static int cursorY;
    /**
     * Zero-based count picker: every buy, sell or use applies quantity + 1 items, and each picker
     * wraps it into its own range.
     */
    int quantity;
    static int menuColumn;
    static int menuRow;
    /**
     * True while screen 123 animates the experience bar; updateItemMenu ignores input during that
     * time.
     */
    boolean isCrafting;
    /**
     * Bar length so far, grown by 2 per frame in updateGame up to expGain * 149 /
     * capacityForLevel().
     */
    int craftProgress;
    /**
     * Experience to add when the crafting animation ends, trimmed so that weaponExp cannot pass
     * capacityForLevel().
     */
    private int expGain;
    private int[] menuSelection;
    /**
     * Sub-state of the current shop or inventory screen: 0 browse, 1 use or craft picker, 2 buy
     * picker, 3 sell picker. Screens test it before their browse logic.
     */
    byte subMode;
    private static String currentText;
    /**
     * Set false when screen 3 or 5 is opened from the main menu, and true when opened from in-game
     * menu 114. Not read in this class.
     */
    static boolean returnToMain;
    /**
     * Tier (0 to 3) that screen 200 offered; screen 201 requests payment item 4 plus this value.
     */
    private byte blessingTier;
    /**
     * Frame counter for the staged loaders on screens -1 and 9. setScreen resets it to 0, and each
     * update frame performs one step and then increments it.
     */
    static int initStep;
    private static int stepSpriteEnd;
    private static int stepMapLoad;
    private static int stepTileStart;
    private static int stepTileEnd;
    private static int stepBufferInit;
    private static int stepSpriteNeeds;
    private static int stepBatchStart;
    private static int stepBatchEnd;
    /**
     * The initializer below fills in these boundaries. With N entries in ActorTypes.spriteDefs
     * they are: stepSpriteEnd N+2, stepMapLoad N+3, stepTileStart N+4, stepTileEnd N+8,
     * stepBufferInit N+9, stepSpriteNeeds N+10, stepBatchStart N+11, stepBatchEnd N+20, stepSpawn
     * N+21, initStepTotal N+22. With N = 10, the level loader enters the world when initStep
     * reaches 32.
     */
    private static int stepSpawn;
    // The loading step boundaries are filled in while the total is computed.
    final static int initStepTotal = (stepSpawn = (stepBatchEnd = (stepBatchStart = (stepSpriteNeeds = (stepBufferInit = (stepTileEnd = (stepTileStart = (stepMapLoad = (stepSpriteEnd = 1
            + ActorTypes.spriteDefs.length + 1) + 1) + 1) + 4) + 1) + 1) + 1) + 9) + 1) + 1;

    /**
     * Builds the per-instance world session and a fresh screen stack; the static menu and
     * inventory state is not reset here.
     */
    public GameScreen() {
        new Vector();
        this.menuSelection = new int[3];
        this.worldSession = new EntityManager();
        screenStack = new IntStack(10);
    }

    /**
     * Chooses music from screenId, so it must run after screenId changes. Menu screens 2, 11, 12
     * and 13 share track 0, node map 15 uses track 1, and the world uses the level's entry in
     * GameData.levelMusic. Entering loader 9 with music on stops playback and forgets the track,
     * so the level track starts later. Other screens keep whatever is playing.
     */
    private static void playScreenMusic() {
        switch (screenId) {
            case 2:
            case 11:
            case 12:
            case 13:
                playTrack(0);
                return;
            case 9:
                if (musicOn) {
                    soundPlayer.stop();
                    currentTrack = -1;
                    return;
                }
                break;
            case 15:
                playTrack(1);
                return;
            case 100:
                playTrack(GameData.levelMusic[GameMap.levelIndex]);
                break;
            default:
                break;
        }
    }

    static void playTrack(int track) {
        // Skipping an unchanged track keeps music continuous across screens that share it. At
        // volume 0 nothing changes, including currentTrack, which is why muting on screen 3 also
        // sets it to -1.
        if (track != currentTrack && soundPlayer.volume > 0) {
            currentTrack = track;
            soundPlayer.play(track);
        }
    }

    /**
     * Performs every screen switch. The early return for the current id means re-selecting the
     * same screen keeps its phase, selection and loader progress. Otherwise every shared
     * per-screen counter is reset before the id-specific setup, and music is chosen last.
     */
    public static void setScreen(int id) {
        if (screenId == id) {
            return;
        }
        screenId = id;
        GameScreen2.phase = 0;
        selectedIndex = 0;
        TextRenderer.resetScrollState();
        GameScreen2.frameCounter = 0;
        initStep = 0;
        KeyState.reset();
        TextRenderer.startProgress(0);
        TextRenderer.resetScrollFrame();
        // Node map. With a remembered node, the marker starts on it and the camera centres on it;
        // a node at x 300 gives 300 - 120 = 180, clamped to 130. Without one (newGame sets
        // lastNode to -1), the marker starts at node 17 and the camera is left alone.
        if (id == 15) {
            if (GameScreen2.lastNode >= 0) {
                GameScreen2.selectedNode = GameScreen2.lastNode;
                GameScreen2.targetX = GameData.nodeCoords[GameScreen2.selectedNode][1];
                GameScreen2.targetY = GameData.nodeCoords[GameScreen2.selectedNode][2];
                GameScreen2.arrived = true;
                GameScreen2.cameraX = clampRange(GameScreen2.targetX - 120, 0, 130);
                GameScreen2.cameraY = clampRange(GameScreen2.targetY - 160, 0, 100);
            } else {
                GameScreen2.targetX = GameData.nodeCoords[17][1];
                GameScreen2.targetY = GameData.nodeCoords[17][2];
            }
        } else if (id == 105) {
            // Map overview: centres on the cursor's cell, each cell being 86 by 50 pixels offset
            // by 30 and 80. A maximum of -1 leaves the upper side open, so only negatives are
            // clamped; cursorCol 3 gives 30 + 258 - 120 = 168.
            GameScreen2.viewX = clampRange(30 + GameMap.cursorCol * 86 - 120, 0, -1);
            GameScreen2.viewY = clampRange(80 + GameMap.cursorRow * 50 - 160, 0, -1);
        } else if (id == 100) {
            if (ScriptRunner.isRunning()) {
                redrawNeeded = true;
            } else if (EntityManager.player.useItemPending) {
                redrawNeeded = true;
            } else {
                redrawNeeded = false;
            }
        } else if (id != 12 && id != 11) {
            if (id == 2) {
                if (saveExists) {
                    selectedIndex = 1;
                }
            } else if (id == 9) {
                // Picks a random loading-tip message id for the level loader.
                GameScreen2.loadingTextId = ResourceArchive.randomRange(567, 581);
            } else if (id == 102) {
                redrawNeeded = true;
            }
        }

        // Runs after screenId and the per-screen setup have changed, because playScreenMusic
        // switches on screenId.
        playScreenMusic();
    }

    private static void resetSelection() {
        selectedIndex = 0;
        selectedItem = 0;
        cursorY = 0;
        menuColumn = 0;
        menuRow = 0;
    }

    /**
     * Per-frame key handling. KeyState.tick runs first so that isDown reflects this frame. A
     * dialog, then an exit request, may take the frame before the screen branch runs. Within a
     * branch, the else-if chains make each frame act on at most one key.
     */
    public final void handleInput() {
        KeyState.tick();
        if (dialogActive) {
            // Type 3 dialogs close only on mask 327712 and block the screen for that frame either
            // way.
            if (dialogType == 3) {
                if (KeyState.isDown(327712)) {
                    dialogActive = false;
                }
                return;
            }

            if (dialogType == 0) {
                return;
            }

            // Other types close on mask 131072. Without that key the frame falls through, so the
            // screen can handle a confirmation with mask 65536 while the dialog is still active.
            if (KeyState.isDown(131072)) {
                dialogActive = false;
                return;
            }
        }

        // While an exit is requested, all input is held until mask 131072 withdraws the request.
        // The latches and key state are then cleared before the next frame.
        if (GameScreen2.exitRequested) {
            if (KeyState.isDown(131072)) {
                KeyState.clearLatch(-1);
                KeyState.reset();
                GameScreen2.exitRequested = false;
            }

            return;
        }

        switch (screenId) {
            case 2: {
                int[] menuItems = GameData.mainMenu;
                // Main-menu dialog confirmation. selectedIndex 0 is the entry that raised
                // overwrite dialog 466, so confirming starts a new game; the other dialog raised
                // here is 465, whose confirmation calls GameScreen2.requestStop.
                if (dialogActive) {
                    if (KeyState.isDown(65536)) {
                        dialogActive = false;
                        if (selectedIndex == 0) {
                            newGame();
                            setScreen(12);
                        } else {
                            GameScreen2.requestStop();
                        }
                    }
                } else {
                    if (KeyState.isDown(16400)) {
                        --selectedIndex;
                    } else if (KeyState.isDown(32832)) {
                        ++selectedIndex;
                    } else if (KeyState.isDown(327712)) {
                        // Dispatches on the entry's id from GameData.mainMenu rather than on its
                        // position.
                        switch (menuItems[selectedIndex]) {
                            case 496:
                                // With a save present, a new game first asks through dialog 466;
                                // otherwise a fresh game is written at once and intro screen 12
                                // starts.
                                if (saveExists) {
                                    showDialog(466, 6, 10);
                                } else {
                                    newGame();
                                    setScreen(12);
                                }
                                break;
                            case 497:
                                if (saveExists) {
                                    // checkSaveHeader opens the store, and it is closed after
                                    // reading. Records are read by the same numbers the save step
                                    // on screen 101 writes, except record 3, the hero stats, which
                                    // is not read here.
                                    checkSaveHeader();
                                    GameMap.levelUnlocked = SaveStore.readBytes(2);
                                    equippedSlotsA = SaveStore.readInts(4, equippedSlotsA.length);
                                    equippedSlotsB = SaveStore.readInts(5, equippedSlotsB.length);
                                    discoveredLow = SaveStore.readBytes(6);
                                    discoveredHigh = SaveStore.readBytes(7);
                                    stockCounts = SaveStore.readInts(8, stockCounts.length);
                                    upgradeCounts = SaveStore.readInts(9, upgradeCounts.length);
                                    gold = SaveStore.readInt(10);
                                    GameScreen2.flagBytes = SaveStore.readBytes(11);
                                    GameScreen2.visitedFlags = SaveStore.readBytes(12);
                                    GameScreen2.lastNode = SaveStore.readInt(13);
                                    SaveStore.readItems(inventoryLow, 14);
                                    SaveStore.readItems(inventoryHigh, 15);
                                    purchaseCounts = SaveStore.readInts(16, purchaseCounts.length);
                                    SmsPayCanvas.totalSent = SaveStore.readInt(17);
                                    SaveStore.close();
                                    setScreen(15);
                                    GameScreen2.saved = false;
                                } else {
                                    newGame();
                                    setScreen(12);
                                }
                                break;
                            case 499:
                                try {
                                    MIDlet midlet = GameDoMidlet.instance;
                                    // SmsPayCanvas state is saved before control passes to the
                                    // platform request. Any exception is printed and the menu
                                    // stays.
                                    SmsPayCanvas.saveState();
                                    midlet.platformRequest(a.a.a.a_2.a());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 501:
                                // Pushing the main menu lets screens 3, 5 and 6 come back here
                                // with a pop.
                                screenStack.push(screenId);
                                setScreen(3);
                                returnToMain = false;
                                break;
                            case 503:
                                screenStack.push(screenId);
                                setScreen(5);
                                returnToMain = false;
                                break;
                            case 504:
                                screenStack.push(screenId);
                                setScreen(6);
                                break;
                            case 505:
                                showDialog(465, 2, 10);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Any other key feeds the key-sequence tracker. When all of
                        // GameScreen2.keySequence has been entered, debugMode flips and the
                        // tracker restarts.
                        GameScreen2.keySequenceIndex = GameScreen2.advanceIndex(GameScreen2.keySequenceIndex, GameScreen2.keySequence);
                        if (GameScreen2.keySequenceIndex == GameScreen2.keySequence.length) {
                            GameScreen2.debugMode = !GameScreen2.debugMode;
                            GameScreen2.keySequenceIndex = 0;
                        }
                    }

                    // Wraps the option both ways; with 6 entries, -1 becomes (-1 + 6) % 6 = 5.
                    selectedIndex = (selectedIndex + menuItems.length) % menuItems.length;
                }
                break;
            }
            case 3:
                // Mask 49232 combines 16400 and 32832, so either of those keys toggles the
                // setting. Mask 458784 combines 327712 and 131072, and either of those applies the
                // setting and returns.
                if (KeyState.isDown(49232)) {
                    musicOn = !musicOn;
                } else if (KeyState.isDown(458784)) {
                    // Muting also forgets currentTrack, because playTrack ignores requests at
                    // volume 0; after unmuting, a later playTrack call can start music again.
                    if (musicOn) {
                        soundPlayer.volume = 3;
                    } else {
                        currentTrack = -1;
                        soundPlayer.volume = 0;
                    }

                    soundPlayer.applyVolume();
                    playScreenMusic();
                    setScreen(screenStack.pop());
                }
                break;
            case 5:
                if (KeyState.isDown(16400)) {
                    --selectedItem;
                    TextRenderer.resetScrollFrame();
                } else if (KeyState.isDown(32832)) {
                    ++selectedItem;
                    TextRenderer.resetScrollFrame();
                } else if (KeyState.isDown(458784)) {
                    setScreen(screenStack.pop());
                }

                // Eight pages wrap both ways: stepping back from 0 gives (-1 + 8) % 8 = 7.
                selectedItem = (selectedItem + 8) % 8;
                break;
            case 6:
                if (KeyState.isDown(458784)) {
                    setScreen(screenStack.pop());
                }
                break;
            case 7:
            case 8:
                break;
            case 11:
                // Holding mask 131072 runs this screen at speed 5 instead of 1.
                if (KeyState.isHeld(131072)) {
                    GameScreen2.speed = 5;
                } else {
                    GameScreen2.speed = 1;
                }
                break;
            case 12:
                if (GameScreen2.phase < 7) {
                    if (KeyState.isHeld(131072)) {
                        GameScreen2.step = 5;
                    } else {
                        GameScreen2.step = 1;
                    }
                }
                break;
            case 13:
                // Mask -1 has every bit set, so any key advances phase 1.
                if (GameScreen2.phase == 1 && KeyState.isDown(-1)) {
                    GameScreen2.frameCounter = 0;
                    ++GameScreen2.phase;
                }
                break;
            case 14:
                // First-run sound prompt. Both answers set the volume and then start staged sprite
                // loading on screen -1.
                if (KeyState.isDown(327712)) {
                    soundPlayer.volume = 3;
                    musicOn = true;
                    soundPlayer.applyVolume();
                    setScreen(-1);
                } else if (KeyState.isDown(131072)) {
                    soundPlayer.volume = 0;
                    musicOn = false;
                    soundPlayer.applyVolume();
                    setScreen(-1);
                }
                break;
            case 15:
                // After a save, the banner must be dismissed with mask 327712 before the map
                // accepts movement again.
                if (GameScreen2.saved) {
                    if (KeyState.isDown(327712)) {
                        GameScreen2.saved = false;
                        GameScreen2.frameCounter = 0;
                    }
                } else if (GameScreen2.phase == 1) {
                    // Mask 61780 is the union of the four direction masks tested below. The marker
                    // moves 6 pixels a frame within x 26..370 and y 16..420. The camera follows
                    // only inside a middle band, which keeps it within 0..130 across and 0..100
                    // down, matching the clamps in setScreen. Any move clears arrived and moving,
                    // so snapping restarts on release.
                    if (KeyState.isHeld(61780)) {
                        if (KeyState.isHeld(16400) && GameScreen2.targetX > 26) {
                            GameScreen2.targetX -= 6;
                            GameScreen2.facing = 0;
                            if (GameScreen2.targetX > 120 && GameScreen2.targetX < 250) {
                                GameScreen2.cameraX = GameScreen2.targetX - 120;
                            }

                            GameScreen2.arrived = false;
                            GameScreen2.moving = false;
                        } else if (KeyState.isHeld(32832) && GameScreen2.targetX < 370) {
                            GameScreen2.targetX += 6;
                            GameScreen2.facing = 1;
                            if (GameScreen2.targetX > 120 && GameScreen2.targetX < 250) {
                                GameScreen2.cameraX = GameScreen2.targetX - 120;
                            }

                            GameScreen2.arrived = false;
                            GameScreen2.moving = false;
                        }

                        // Vertical movement is tested apart from horizontal, so diagonal moves
                        // combine both.
                        if (KeyState.isHeld(4100) && GameScreen2.targetY > 16) {
                            GameScreen2.targetY -= 6;
                            if (GameScreen2.targetY > 160 && GameScreen2.targetY < 260) {
                                GameScreen2.cameraY = GameScreen2.targetY - 160;
                            }

                            GameScreen2.arrived = false;
                            GameScreen2.moving = false;
                        } else if (KeyState.isHeld(8448) && GameScreen2.targetY < 420) {
                            GameScreen2.targetY += 6;
                            if (GameScreen2.targetY > 160 && GameScreen2.targetY < 260) {
                                GameScreen2.cameraY = GameScreen2.targetY - 160;
                            }

                            GameScreen2.arrived = false;
                            GameScreen2.moving = false;
                        }
                    } else if (!GameScreen2.moving) {
                        // After release, the first node other than node 0 within 20 pixels on both
                        // axes, and not exactly under the marker, becomes selectedNode, and moving
                        // is set. A marker at (100, 200) picks a node at (112, 190). If no node is
                        // close, selectedNode stays -1.
                        if (!GameScreen2.arrived) {
                            GameScreen2.selectedNode = -1;
                            for (int node = 0; node < GameData.nodeCoords.length; ++node) {
                                if (node != 0 && (GameData.nodeCoords[node][1] != GameScreen2.targetX || GameData.nodeCoords[node][2] != GameScreen2.targetY)
                                        && Math.abs(GameData.nodeCoords[node][1] - GameScreen2.targetX) < 20 && Math.abs(GameData.nodeCoords[node][2] - GameScreen2.targetY) < 20) {
                                    GameScreen2.selectedNode = node;
                                    GameScreen2.moving = true;
                                    GameScreen2.arrived = false;
                                    break;
                                }
                            }
                        } else if (KeyState.isDown(327712)) {
                            // Confirming on a node opens it (phase 2) only when its visited flag
                            // is set. Otherwise a type 3 dialog whose id is 348 plus lastNode is
                            // shown.
                            if (GameScreen2.visitedFlags[GameScreen2.selectedNode] == 0) {
                                showDialog(348 + GameScreen2.lastNode, 3, 10);
                            } else {
                                GameScreen2.frameCounter = 0;
                                GameScreen2.phase = 2;
                            }
                        }
                    }
                }
                break;
            case 16:
                // Dialog confirmations, chosen by pendingRequest. 468 heads for the main menu
                // through screen 101 with tileValue -3. 457 spends 5000 gold, calls
                // GameMap.tryUnlock(4) and enters the world, or shows 469 when gold is short. 469
                // starts payment 1. 458 enters the world with GameMap.startDelay(4).
                if (dialogActive) {
                    if (KeyState.isDown(65536)) {
                        dialogActive = false;
                        if (pendingRequest == 468) {
                            GameMap.tileValue = -3;
                            WeatherEffects.setState(6, -1, -1);
                            setScreen(101);
                        } else if (pendingRequest == 457) {
                            if (gold >= 5000) {
                                gold -= 5000;
                                GameMap.tryUnlock(4);
                                setScreen(100);
                            } else {
                                showDialog(469, 1, 10);
                            }
                        } else if (pendingRequest == 469) {
                            PaymentFlow.requestPayment(1);
                        } else if (pendingRequest == 458) {
                            setScreen(100);
                            GameMap.startDelay(4);
                        }
                    }
                } else {
                    if (KeyState.isDown(4100)) {
                        --selectedIndex;
                    } else if (KeyState.isDown(8448)) {
                        ++selectedIndex;
                    } else if (KeyState.isDown(327712)) {
                        if (selectedIndex == 0) {
                            showDialog(457, 1, 10);
                        } else {
                            showDialog(458, 1, 10);
                        }
                    }

                    // Two options; the wrap keeps selectedIndex at 0 or 1.
                    selectedIndex = (selectedIndex + 2) % 2;
                    flushOnKey(520564);
                }
                break;
            case 17:
                // Restart is accepted only outside phase 0 and once the timer has passed 20. It
                // resets the screen's counters, returns to screen 11 and drops the tip sprite.
                if (GameScreen2.phase > 0 && KeyState.isDown(262176) && GameScreen2.timer > 20) {
                    GameScreen2.phase = 0;
                    GameScreen2.timer = 0;
                    GameScreen2.shakeX = 0;
                    GameScreen2.step = 1;
                    setScreen(11);
                    GameScreen2.tipSprite = null;
                }
                break;
            case 100:
                // World input is ignored while a script runs or the player has no HP. Menus push
                // 100 so they can pop back to it. Mask 65536 opens payment offers 200 on maps
                // other than 0 and in-game menu 114 on map 0. The player's own handleInput still
                // runs on the frame a menu opens.
                if (!ScriptRunner.isRunning()) {
                    if (EntityManager.player.hp > 0) {
                        if (KeyState.isDown(65536)) {
                            screenStack.push(screenId);
                            if (GameMap.mapIndex != 0) {
                                setScreen(200);
                            } else {
                                setScreen(114);
                            }
                        } else if (KeyState.isDown(131072)) {
                            screenStack.push(screenId);
                            setScreen(110);
                        } else if (KeyState.isDown(1)) {
                            // The map overview is refused on map 0; dialog 487 is timed (type 4)
                            // for 18 frames instead.
                            if (GameMap.mapIndex != 0) {
                                screenStack.push(screenId);
                                setScreen(105);
                            } else {
                                showDialog(487, 4, 18);
                            }
                        }

                        EntityManager.player.handleInput();
                    }
                }
                break;
            case 101:
                break;
            case 102:
                // Paged text. The world keeps updating behind it in updateGame's screen 102 case.
                redrawNeeded = true;
                switch (GameScreen2.menuMode) {
                    case 2:
                        currentText = GameScreen2.menuTexts[GameScreen2.menuCursor];
                        // A runEnd of -1 means the text is one run, so progress advances toward
                        // its full length; otherwise it advances only toward the end of the
                        // current run.
                        if (TextRenderer.runEnd == -1) {
                            TextRenderer.advanceProgress(currentText.length(), 100);
                        } else {
                            TextRenderer.advanceProgress(TextRenderer.runEnd, 100);
                        }

                        // In a multi-run text, the key first completes the current run at once,
                        // and a second press starts the next run.
                        if (TextRenderer.runEnd >= 0) {
                            if (TextRenderer.progress >= TextRenderer.runEnd) {
                                if (KeyState.isDown(262176)) {
                                    TextRenderer.advanceTextRun(currentText, 200, 2);
                                }
                            } else if (KeyState.isDown(262176)) {
                                TextRenderer.progress = TextRenderer.runEnd;
                            }
                            break;
                        }

                        if (TextRenderer.progress < currentText.length()) {
                            if (KeyState.isDown(262176)) {
                                TextRenderer.progress = currentText.length();
                            }
                            break;
                        }

                        // With the text fully shown, the key moves to the next entry. Reaching
                        // menuLast returns to the world, and for menuCount 396 or 397 payment 0 is
                        // requested unless item 0 is already ready.
                        if (KeyState.isDown(262176) && GameScreen2.menuCursor < GameScreen2.menuLast) {
                            if (++GameScreen2.menuCursor == GameScreen2.menuLast) {
                                setScreen(100);
                                if ((GameScreen2.menuCount == 396 || GameScreen2.menuCount == 397) && !SmsPayCanvas.isItemReady(0)) {
                                    PaymentFlow.requestPayment(0);
                                }
                                break;
                            }

                            // Starts the next entry from its beginning, with progress and colour
                            // reset.
                            TextRenderer.startTextRun(GameScreen2.menuTexts[GameScreen2.menuCursor], 200, 2);
                            TextRenderer.startProgress(1);
                            TextRenderer.resetColor(0);
                        }
                        break;
                    case 4:
                        currentText = GameScreen2.menuTexts[GameScreen2.menuCursor];
                        // Mode 4 waits 8 frames before showing the more-arrow and accepting the
                        // key, which then either advances a run or closes the text.
                        if (GameScreen2.frameCounter > 8) {
                            GameScreen2.showMoreArrow = true;
                            if (TextRenderer.runEnd >= 0) {
                                if (KeyState.isDown(262176)) {
                                    TextRenderer.advanceTextRun(currentText, 200, 2);
                                }
                                break;
                            }

                            if (KeyState.isDown(262176)) {
                                setScreen(100);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 104:
                // Game-over screen. Confirming a 469 dialog starts payment 1, and mask 131072 just
                // closes it.
                if (dialogActive) {
                    if (KeyState.isDown(65536)) {
                        dialogActive = false;
                        if (pendingRequest == 469) {
                            PaymentFlow.requestPayment(1);
                        }
                    } else if (KeyState.isDown(131072)) {
                        dialogActive = false;
                    }
                } else if (KeyState.isDown(65536)) {
                    // Reviving costs 6000 gold. Clearing GameMap.moveActive stops the countdown
                    // check in updateGame's screen 100 case from sending the player straight back
                    // here.
                    if (gold >= 6000) {
                        gold -= 6000;
                        EntityManager.player.revive();
                        EntityManager.player.flash(150);
                        setScreen(100);
                        GameMap.moveActive = false;
                    } else {
                        showDialog(469, 1, 10);
                    }
                } else if (KeyState.isDown(131072)) {
                    // Giving up unloads the level and removes the player before returning to the
                    // main menu.
                    GameMap.unloadLevel();
                    EntityManager.remove(EntityManager.player);
                    EntityManager.player = null;
                    setScreen(2);
                }
                break;
            case 105:
                // Scrolls 20 pixels a frame. The right limit for a layout L columns wide is 86 *
                // (L - 2) - 120, so 224 for 6 columns; the bottom limit is 50 * rows - 160. The
                // left test stands outside the else-if chain, so it can combine with a vertical
                // move; the other directions and leaving with mask 131073 exclude each other.
                if (KeyState.isHeld(16400) && GameScreen2.viewX > 20) {
                    GameScreen2.viewX -= 20;
                }

                if (KeyState.isHeld(32832) && GameScreen2.viewX < 86 * (MapTable.mapLayouts[GameMap.mapIndex][0].length - 2) - 120) {
                    System.out.println("LEVEL_MAPS的长度 = " + MapTable.mapLayouts[GameMap.mapIndex][0].length);
                    GameScreen2.viewX += 20;
                } else if (KeyState.isHeld(4100) && GameScreen2.viewY > 20) {
                    GameScreen2.viewY -= 20;
                } else if (KeyState.isHeld(8448) && GameScreen2.viewY < 50 * MapTable.mapLayouts[GameMap.mapIndex].length - 160) {
                    GameScreen2.viewY += 20;
                } else if (KeyState.isHeld(131073)) {
                    setScreen(screenStack.pop());
                }
                break;
            case 110:
                // Menu tab 110. Tabs 110, 111, 112 and 113 form a ring through the horizontal
                // keys; from here, 16400 goes to 113 and 32832 to 111.
                if (KeyState.isDown(4100)) {
                    --selectedIndex;
                } else if (KeyState.isDown(8448)) {
                    ++selectedIndex;
                } else if (KeyState.isDown(16400)) {
                    setScreen(113);
                } else if (KeyState.isDown(32832)) {
                    setScreen(111);
                } else if (KeyState.isDown(327712)) {
                    // Option 0 opens screen 115, except on map 0, where dialog 467 is shown.
                    if (selectedIndex == 0) {
                        if (GameMap.mapIndex != 0) {
                            screenStack.push(screenId);
                            setScreen(115);
                        } else {
                            showDialog(467, 0, 10);
                        }
                    } else if (Hero.heroClass >= 20) {
                        showDialog(456, 0, 10);
                    } else {
                        screenStack.push(screenId);
                        setScreen(Hero.weaponExp < capacityForLevel() ?
                                116 : (Hero.heroClass % 3 < 2 ? 132 : 125));
                    }
                } else if (KeyState.isDown(131072)) {
                    selectedIndex = 0;
                    setScreen(screenStack.pop());
                }

                selectedIndex = (byte) ((selectedIndex + 2) % 2);
                flushOnKey(520564);
                break;
            case 111:
                // The other three tabs share navigateGrid, passing their ring neighbours and the
                // two screens their options open.
                navigateGrid(110, 112, 117, 118);
                break;
            case 112:
                navigateGrid(111, 113, 119, 120);
                break;
            case 113:
                navigateGrid(112, 110, 121, 122);
                break;
            case 114:
                // In-game menu dialogs. 479 spends 100 gold to leave through screen 101 with
                // tileValue -2, which saves and returns to the node map; it also calls
                // markVisited(mapIndex + 1) when the pending item is special. 480 quits to the
                // main menu without saving and empties the stack by setting its top to -1.
                if (dialogActive) {
                    if (KeyState.isDown(65536)) {
                        dialogActive = false;
                        if (pendingRequest == 479) {
                            if (gold >= 100) {
                                gold -= 100;
                                GameMap.tileValue = -2;
                                setScreen(101);
                                if (EntityManager.pendingItem != null && EntityManager.pendingItem.special) {
                                    GameScreen2.markVisited(GameMap.mapIndex + 1);
                                }
                            } else {
                                showDialog(469, 1, 10);
                            }
                        } else if (pendingRequest == 480) {
                            GameMap.unloadLevel();
                            GameMap.clearDelay();
                            EntityManager.player = null;
                            screenStack.top = -1;
                            setScreen(2);
                        }
                    } else if (KeyState.isDown(131072)) {
                        dialogActive = false;
                    }
                } else {
                    if (KeyState.isDown(4100)) {
                        --selectedIndex;
                    } else if (KeyState.isDown(8448)) {
                        ++selectedIndex;
                    } else if (KeyState.isDown(327712)) {
                        switch (selectedIndex) {
                            case 0:
                                if (GameMap.mapIndex == 0) {
                                    showDialog(467, 0, 10);
                                } else {
                                    screenStack.push(screenId);
                                    setScreen(135);
                                }
                                break;
                            case 1:
                                if (GameMap.mapIndex == 0) {
                                    showDialog(463, 0, 10);
                                } else if (EntityManager.sceneData != null) {
                                    showDialog(464, 0, 10);
                                } else {
                                    // The price is substituted after showDialog, because
                                    // showDialog reloads pendingMessage from the message table.
                                    showDialog(479, 1, 10);
                                    pendingMessage = TextRenderer.replaceFirst(pendingMessage, "x", "100");
                                }
                                break;
                            case 2:
                                screenStack.push(screenId);
                                setScreen(3);
                                // Options and help are opened with returnToMain true, recording
                                // that they came from this menu.
                                returnToMain = true;
                                break;
                            case 3:
                                screenStack.push(screenId);
                                setScreen(5);
                                returnToMain = true;
                                break;
                            case 4:
                                showDialog(480, 1, 10);
                                break;
                            default:
                                break;
                        }
                    } else if (KeyState.isDown(131072)) {
                        setScreen(screenStack.pop());
                    }

                    // Five options wrap from 0 to 4.
                    selectedIndex = (selectedIndex + 5) % 5;
                }
                break;
            case 115:
                if (KeyState.isDown(131072)) {
                    setScreen(screenStack.pop());
                }

                flushOnKey(131072);
                break;
            case 116:
                // Mask 1 opens help page 4. setScreen leaves selectedItem alone, so the value set
                // afterwards is the page shown.
                if (KeyState.isDown(1)) {
                    screenStack.push(screenId);
                    setScreen(5);
                    selectedItem = 4;
                } else if (KeyState.isDown(327712)) {
                    // Crafting needs a map other than 0 and a hero class above 2; otherwise dialog
                    // 467.
                    if (GameMap.mapIndex != 0 && Hero.heroClass > 2) {
                        screenStack.push(screenId);
                        setScreen(123);
                    } else {
                        showDialog(467, 0, 10);
                    }
                } else if (KeyState.isDown(131072)) {
                    setScreen(screenStack.pop());
                }

                flushOnKey(458784);
                break;
            case 117:
                if (KeyState.isDown(16400)) {
                    --selectedIndex;
                } else if (KeyState.isDown(32832)) {
                    ++selectedIndex;
                } else if (KeyState.isDown(1)) {
                    screenStack.push(screenId);
                    setScreen(5);
                    selectedItem = 5;
                } else if (KeyState.isDown(327712)) {
                    if (GameMap.mapIndex != 0 && Hero.heroClass > 2) {
                        // The chosen slot goes into savedSelection before resetSelection clears
                        // the grid cursor that the item list uses.
                        savedSelection = selectedIndex;
                        resetSelection();
                        screenStack.push(screenId);
                        setScreen(128);
                    } else {
                        showDialog(467, 0, 10);
                    }
                } else if (KeyState.isDown(131072)) {
                    savedSelection = 0;
                    resetSelection();
                    setScreen(screenStack.pop());
                }

                // Wraps over the A slots usable at this level. A count of 0 pins the index to 0,
                // because the modulo would divide by zero.
                if (equippedCount() != 0) {
                    selectedIndex = (selectedIndex + equippedCount()) % equippedCount();
                } else {
                    selectedIndex = 0;
                }
                break;
            case 118:
                if (KeyState.isDown(4100)) {
                    --cursorX;
                } else if (KeyState.isDown(8448)) {
                    ++cursorX;
                } else if (KeyState.isDown(1)) {
                    screenStack.push(screenId);
                    setScreen(5);
                    selectedItem = 6;
                } else if (KeyState.isDown(327712)) {
                    if (GameMap.mapIndex != 0 && Hero.heroClass > 2) {
                        savedSelection = cursorX;
                        resetSelection();
                        screenStack.push(screenId);
                        setScreen(130);
                    } else {
                        showDialog(467, 0, 10);
                    }
                } else if (KeyState.isDown(131072)) {
                    savedSelection = 0;
                    resetSelection();
                    setScreen(screenStack.pop());
                }

                // Same wrap over the B slots; this screen keeps its cursor in the instance field
                // cursorX.
                if (equippedCountB() != 0) {
                    cursorX = (cursorX + equippedCountB()) % equippedCountB();
                } else {
                    cursorX = 0;
                }

                if (KeyState.isDown(520564)) {
                    TextRenderer.resetScrollFrame();
                }
                break;
            case 119:
                // Sell picker for stock items. The quantity wraps over the stock held: with 4
                // held, stepping down from 0 gives 3, which sells 4. Proceeds come from unitSell.
                if (subMode == 3) {
                    if (KeyState.isDown(4100) || KeyState.checkRepeat(4100, 5)) {
                        --quantity;
                    } else if (!KeyState.isDown(8448) && !KeyState.checkRepeat(8448, 5)) {
                        if (KeyState.isDown(327712)) {
                            subMode = 0;
                            stockCounts[selectedItem] -= quantity + 1;
                            gold += unitSell(selectedItem, quantity + 1);
                        } else if (KeyState.isDown(131072)) {
                            subMode = 0;
                            quantity = 0;
                        }
                    } else {
                        ++quantity;
                    }

                    // Skipped when the item has just sold out, since the modulo would then divide
                    // by zero.
                    if (stockCounts[selectedItem] != 0) {
                        quantity = (quantity + stockCounts[selectedItem]) % stockCounts[selectedItem];
                    }
                    break;
                }

                // subMode 1 is the use picker; any other value except 3 shows the grid.
                if (subMode == 1) {
                    updateStockUse();
                } else {
                    updateStockMenu();
                }
                break;
            case 120:
                if (subMode == 3) {
                    // Upgrade items can only be sold here; updateUpgradeMenu never enters a use
                    // mode.
                    updateUpgradeSell();
                } else {
                    updateUpgradeMenu();
                }
                break;
            case 121:
                // The low-tier and high-tier screens share the same three modes: sell picker, buy
                // picker and catalog.
                if (subMode == 3) {
                    updateSoulSell();
                } else if (subMode == 2) {
                    updateSoulBuy();
                } else {
                    updateSoulCatalog();
                }
                break;
            case 122:
                if (subMode == 3) {
                    updateSpiritSell();
                } else if (subMode == 2) {
                    updateSpiritBuy();
                } else {
                    updateSpiritCatalog();
                }
                break;
            case 123:
                // Crafting: subMode 1 picks how many of the chosen item to feed into the bar.
                if (subMode == 1) {
                    updateItemQuantity();
                } else {
                    updateItemMenu();
                }
                break;
            case 124:
                updateLevelUpConfirm();
                break;
            case 125:
                // Evolution preview: stats for the next class are computed before screen 126 shows
                // them.
                if (KeyState.isDown(327712)) {
                    Hero.computePreviewStats(0, null, -1, Hero.heroClass + 1);
                    screenStack.push(screenId);
                    setScreen(126);
                } else if (KeyState.isDown(131072)) {
                    setScreen(screenStack.pop());
                }

                flushOnKey(458784);
                break;
            case 126:
                updateEvolveCheck();
                break;
            case 127:
                updateEvolveConfirm();
                break;
            case 128:
                updateEquipListA();
                break;
            case 129:
                updateEquipConfirmA();
                break;
            case 130:
                updateEquipListB();
                break;
            case 131:
                updateEquipConfirmB();
                break;
            case 132:
                // Level-up preview leads to payment screen 124, pushing itself so 124 can return
                // here.
                if (KeyState.isDown(327712)) {
                    screenStack.push(screenId);
                    setScreen(124);
                } else if (KeyState.isDown(131072)) {
                    setScreen(screenStack.pop());
                }

                flushOnKey(458784);
                break;
            case 133:
                // Stock shop buy picker. The quantity wraps over 0..98, so 1 to 99 items can be
                // bought; stepping down from 0 gives 98, which buys 99. The full price
                // unitPrice(id, quantity + 1) is checked before anything changes. When gold is
                // short, dialog 469 opens and its confirmation offers payment 1.
                if (subMode == 2) {
                    if (dialogActive) {
                        if (KeyState.isDown(65536)) {
                            dialogActive = false;
                            if (pendingRequest == 469) {
                                PaymentFlow.requestPayment(1);
                            }
                        } else if (KeyState.isDown(131072)) {
                            dialogActive = false;
                        }
                    } else {
                        if (KeyState.isDown(4100) || KeyState.checkRepeat(4100, 5)) {
                            --quantity;
                        } else if (!KeyState.isDown(8448) && !KeyState.checkRepeat(8448, 5)) {
                            if (KeyState.isDown(327712)) {
                                if (gold >= unitPrice(selectedItem, quantity + 1)) {
                                    subMode = 0;
                                    stockCounts[selectedItem] += quantity + 1;
                                    gold -= unitPrice(selectedItem, quantity + 1);
                                    quantity = 0;
                                } else {
                                    showDialog(469, 1, 10);
                                }
                            } else if (KeyState.isDown(131072)) {
                                subMode = 0;
                                quantity = 0;
                            }
                        } else {
                            ++quantity;
                        }

                        quantity = (quantity + 99) % 99;
                    }
                    break;
                }

                if (KeyState.isDown(4100) || KeyState.checkRepeat(4100, 5)) {
                    // Two rows of five cells in a two-row view, so ten cells are shown for six
                    // stock items, and cells 6 to 9 give dialog 454. Passing offset 0 ignores
                    // cursorY, because this view never scrolls.
                    moveCursorUp(menuColumn, 2, selectedIndex, 2, 0);
                } else if (!KeyState.isDown(8448) && !KeyState.checkRepeat(8448, 5)) {
                    if (KeyState.isDown(16400)) {
                        --menuRow;
                        TextRenderer.resetScrollFrame();
                    } else if (KeyState.isDown(32832)) {
                        ++menuRow;
                        TextRenderer.resetScrollFrame();
                    } else if (KeyState.isDown(327712)) {
                        if (selectedItem < stockCounts.length) {
                            subMode = 2;
                        } else {
                            showDialog(454, 0, 10);
                        }
                    } else if (KeyState.isDown(131072)) {
                        resetSelection();
                        setScreen(screenStack.pop());
                    }
                } else {
                    moveCursorDown(menuColumn, 2, selectedIndex, 2, 0);
                }

                // Wraps menuRow within a row of five, then derives the cell: menuColumn 1 with
                // menuRow 3 is item 8.
                menuRow = (byte) ((menuRow + 5) % 5);
                selectedItem = (byte) (menuColumn * 5 + menuRow);
                if (KeyState.isDown(192852)) {
                    TextRenderer.resetScrollFrame();
                }
                break;
            case 134:
                // Upgrade shop. It works like the stock shop, but cell i sells item id i + 6,
                // counted in upgradeCounts[i], over three rows for eleven items; back here uses
                // mask 458784.
                if (subMode == 2) {
                    if (dialogActive) {
                        if (KeyState.isDown(65536)) {
                            dialogActive = false;
                            if (pendingRequest == 469) {
                                PaymentFlow.requestPayment(1);
                            }
                        } else if (KeyState.isDown(131072)) {
                            dialogActive = false;
                        }
                    } else {
                        if (KeyState.isDown(4100) || KeyState.checkRepeat(4100, 5)) {
                            --quantity;
                        } else if (!KeyState.isDown(8448) && !KeyState.checkRepeat(8448, 5)) {
                            if (KeyState.isDown(327712)) {
                                if (gold >= unitPrice(selectedItem + 6, quantity + 1)) {
                                    upgradeCounts[selectedItem] += quantity + 1;
                                    gold -= unitPrice(selectedItem + 6, quantity + 1);
                                    subMode = 0;
                                    quantity = 0;
                                } else {
                                    showDialog(469, 1, 10);
                                }
                            } else if (KeyState.isDown(131072)) {
                                subMode = 0;
                                quantity = 0;
                            }
                        } else {
                            ++quantity;
                        }

                        quantity = (quantity + 99) % 99;
                    }
                    break;
                }

                if (KeyState.isDown(4100) || KeyState.checkRepeat(4100, 5)) {
                    moveCursorUp(menuColumn, 3, selectedIndex, 3, 0);
                } else if (!KeyState.isDown(8448) && !KeyState.checkRepeat(8448, 5)) {
                    if (KeyState.isDown(16400)) {
                        --menuRow;
                        TextRenderer.resetScrollFrame();
                    } else if (KeyState.isDown(32832)) {
                        ++menuRow;
                        TextRenderer.resetScrollFrame();
                    } else if (KeyState.isDown(327712)) {
                        if (selectedItem < upgradeCounts.length) {
                            subMode = 2;
                        } else {
                            showDialog(454, 0, 10);
                        }
                    } else if (KeyState.isDown(458784)) {
                        resetSelection();
                        setScreen(screenStack.pop());
                    }
                } else {
                    moveCursorDown(menuColumn, 3, selectedIndex, 3, 0);
                }

                menuRow = (byte) ((menuRow + 5) % 5);
                selectedItem = (byte) (menuColumn * 5 + menuRow);
                if (KeyState.isDown(192852)) {
                    TextRenderer.resetScrollFrame();
                }
                break;
            case 135:
                if (KeyState.isDown(4100)) {
                    --selectedIndex;
                } else if (KeyState.isDown(8448)) {
                    ++selectedIndex;
                } else if (KeyState.isDown(327712)) {
                    // The push comes before the switch, so both shop screens pop back to this
                    // chooser.
                    screenStack.push(screenId);
                    switch (selectedIndex) {
                        case 0:
                            setScreen(133);
                            break;
                        case 1:
                            setScreen(134);
                            break;
                        default:
                            break;
                    }
                } else if (KeyState.isDown(131072)) {
                    setScreen(screenStack.pop());
                }

                selectedIndex = (selectedIndex + 2) % 2;
                break;
            case 200:
                // Payment offers. Back goes straight to 114 instead of popping, which leaves the
                // entry screen 100 pushed for 114's own back key.
                if (KeyState.isDown(4100)) {
                    --selectedIndex;
                } else if (KeyState.isDown(8448)) {
                    ++selectedIndex;
                } else if (KeyState.isDown(327712)) {
                    switch (selectedIndex) {
                        case 0:
                            PaymentFlow.requestPayment(1);
                            break;
                        case 1:
                            if (SmsPayCanvas.isItemReady(3)) {
                                showDialog(482, 0, 10);
                            } else {
                                PaymentFlow.requestPayment(3);
                            }
                            break;
                        case 2:
                            // Descends from tier 3 to tier 0. It enters tier t only while payment
                            // item 4 + t is not ready and the class is below 20, 18, 15 or 9 for
                            // tiers 3 to 0. It offers the lowest tier entered if the class meets
                            // that tier's minimum of 18, 15, 9 or 3, previewing class 20, 18, 14
                            // or 8. Class 10 with nothing bought enters tiers 3, 2 and 1 but not
                            // 0, so tier 1 is offered. If tier 3 cannot be entered, dialog 482 is
                            // shown.
                            if (!SmsPayCanvas.isItemReady(7) && Hero.heroClass < 20) {
                                if (!SmsPayCanvas.isItemReady(6) && Hero.heroClass < 18) {
                                    if (!SmsPayCanvas.isItemReady(5) && Hero.heroClass < 15) {
                                        if (!SmsPayCanvas.isItemReady(4) && Hero.heroClass < 9) {
                                            if (Hero.heroClass >= 3) {
                                                blessingTier = 0;
                                                Hero.computePreviewStats(0, null, -1, 8);
                                                screenStack.push(screenId);
                                                setScreen(201);
                                            } else {
                                                showDialog(483, 0, 10);
                                            }
                                        } else if (Hero.heroClass >= 9) {
                                            blessingTier = 1;
                                            Hero.computePreviewStats(0, null, -1, 14);
                                            screenStack.push(screenId);
                                            setScreen(201);
                                        } else {
                                            showDialog(484, 0, 10);
                                        }
                                    } else if (Hero.heroClass >= 15) {
                                        blessingTier = 2;
                                        Hero.computePreviewStats(0, null, -1, 18);
                                        screenStack.push(screenId);
                                        setScreen(201);
                                    } else {
                                        showDialog(485, 0, 10);
                                    }
                                } else if (Hero.heroClass >= 18) {
                                    blessingTier = 3;
                                    Hero.computePreviewStats(0, null, -1, 20);
                                    screenStack.push(screenId);
                                    setScreen(201);
                                } else {
                                    showDialog(486, 0, 10);
                                }
                            } else {
                                showDialog(482, 0, 10);
                            }
                            break;
                        case 3:
                            screenStack.push(screenId);
                            setScreen(202);
                            break;
                        default:
                            break;
                    }
                } else if (KeyState.isDown(131072)) {
                    setScreen(114);
                }

                // Four options wrap 0..3.
                selectedIndex = (selectedIndex + 4) % 4;
                flushOnKey(471332);
                break;
            case 201:
                if (KeyState.isDown(327712)) {
                    // Requests the payment item for the chosen tier, then returns.
                    PaymentFlow.requestPayment(4 + blessingTier);
                    setScreen(screenStack.pop());
                } else if (KeyState.isDown(131072)) {
                    setScreen(screenStack.pop());
                }
                break;
            case 202:
                if (KeyState.isDown(4100)) {
                    --selectedIndex;
                } else if (KeyState.isDown(8448)) {
                    ++selectedIndex;
                } else if (KeyState.isDown(327712)) {
                    // Records whether the bundle is unlocked at the moment its screen opens;
                    // screens 203 and 204 grant the bundle only while this is set.
                    confirmPending[selectedIndex] = isSlotUnlocked(selectedIndex);
                    screenStack.push(screenId);
                    if (selectedIndex == 0) {
                        setScreen(203);
                    } else {
                        setScreen(204);
                    }
                } else if (KeyState.isDown(131072)) {
                    setScreen(screenStack.pop());
                }

                selectedIndex = (selectedIndex + 2) % 2;
                flushOnKey(471332);
                break;
            case 203:
                if (KeyState.isDown(327712)) {
                    // Bundle 0 grants 1000 gold and five each of stock items 2 and 4, then counts
                    // the purchase, which raises the next unlock threshold by 4. A confirm while
                    // locked does nothing.
                    if (confirmPending[0]) {
                        gold += 1000;
                        addItem(new DamageText(2, 5));
                        addItem(new DamageText(4, 5));
                        ++purchaseCounts[0];
                        confirmPending[0] = false;
                        showDialog(481, 0, 10);
                        setScreen(screenStack.pop());
                    }
                } else if (KeyState.isDown(131072)) {
                    setScreen(screenStack.pop());
                }
                break;
            case 204:
                if (KeyState.isDown(327712)) {
                    if (confirmPending[1]) {
                        // Bundle 1 grants 4000 gold, one each of items 0 and 1, and five each of
                        // items 3 and 5.
                        gold += 4000;
                        addItem(new DamageText(0, 1));
                        addItem(new DamageText(1, 1));
                        addItem(new DamageText(3, 5));
                        addItem(new DamageText(5, 5));
                        ++purchaseCounts[1];
                        confirmPending[1] = false;
                        setScreen(screenStack.pop());
                    }
                } else if (KeyState.isDown(131072)) {
                    setScreen(screenStack.pop());
                }
                break;
            default:
                break;
        }

    }

    /**
     * The lower bound is 0 whatever min is, and a negative max turns the upper bound off:
     * clampRange(180, 0, 130) is 130 and clampRange(-5, 0, -1) is 0.
     */
    private static int clampRange(int value, int min, int max) {
        int result = value;
        if (value < 0) {
            result = 0;
        }

        if (max >= 0 && result > max) {
            result = max;
        }

        return result;
    }

    /**
     * Shared by tabs 111 to 113. Vertical keys pick one of two options, horizontal keys move
     * around the tab ring, confirm pushes this tab and opens the chosen screen, and back pops with
     * the option reset.
     */
    private void navigateGrid(int leftScreen, int rightScreen, int firstTarget, int secondTarget) {
        if (KeyState.isDown(4100)) {
            --selectedIndex;
        } else if (KeyState.isDown(8448)) {
            ++selectedIndex;
        } else if (KeyState.isDown(16400)) {
            setScreen(leftScreen);
        } else if (KeyState.isDown(32832)) {
            setScreen(rightScreen);
        } else if (KeyState.isDown(327712)) {
            // Only tab 113 passes 121 or 122; its two shops are refused on map 0.
            if ((firstTarget == 121 || secondTarget == 122) && GameMap.mapIndex == 0) {
                showDialog(467, 0, 10);
                return;
            }

            screenStack.push(screenId);
            if (selectedIndex == 0) {
                setScreen(firstTarget);
            } else {
                setScreen(secondTarget);
            }
        } else if (KeyState.isDown(131072)) {
            selectedIndex = 0;
            setScreen(screenStack.pop());
        }

        selectedIndex = (byte) ((selectedIndex + 2) % 2);
        flushOnKey(471332);
    }

    public static boolean isSlotUnlocked(int slot) {
        // Bundle slot s unlocks once totalSent reaches 5 + 2s + 4 × its purchase count; slot 1
        // bought once needs 11.
        return SmsPayCanvas.totalSent >= (slot << 1) + 5 + 4 * purchaseCounts[slot];
    }

    public static int slotUnlockCost(int slot) {
        // Amount still missing to that threshold; 0 or negative once unlocked.
        return (slot << 1) + 5 + 4 * purchaseCounts[slot] - SmsPayCanvas.totalSent;
    }

    /**
     * Crafting item grid over inventoryLow, with size / 5 + 1 rows: 7 items give 2 rows and 3
     * empty cells. Input is ignored while the bar animates.
     */
    private void updateItemMenu() {
        if (isCrafting) {
            return;
        }

        if (KeyState.isDown(4100) || KeyState.checkRepeat(4100, 5)) {
            moveCursorUp(menuColumn, inventoryLow.size() / 5 + 1, selectedIndex, 3, cursorY);
        } else if (!KeyState.isDown(8448) && !KeyState.checkRepeat(8448, 5)) {
            if (KeyState.isDown(16400)) {
                --menuRow;
            } else if (KeyState.isDown(32832)) {
                ++menuRow;
            } else if (KeyState.isDown(327712)) {
                // itemAt returns null for cells past the end of the vector, which marks them
                // empty.
                if (itemAt(inventoryLow, selectedItem) != null) {
                    subMode = 1;
                } else {
                    showDialog(454, 0, 10);
                }
            } else if (KeyState.isDown(131072)) {
                resetSelection();
                setScreen(screenStack.pop());
            }
        } else {
            moveCursorDown(menuColumn, inventoryLow.size() / 5 + 1, selectedIndex, 3, cursorY);
        }

        menuRow = (byte) ((menuRow + 5) % 5);
        selectedItem = (byte) (menuColumn * 5 + menuRow);
        flushOnKey(520564);
    }

    private void updateItemQuantity() {
        // The chosen entry is read once per frame and stays referenced even after removeItem takes
        // it out of the vector.
        DamageText item = (DamageText) inventoryLow.elementAt(selectedItem);
        if (KeyState.isDown(4100) || KeyState.checkRepeat(4100, 5)) {
            --quantity;
        } else if (!KeyState.isDown(8448) && !KeyState.checkRepeat(8448, 5)) {
            if (KeyState.isDown(327712)) {
                isCrafting = true;
                subMode = 0;
                // Experience is the per-item value times the count, trimmed to fill exactly to
                // capacity: with 180 of 200 and 3 items worth 15 each, 45 becomes 20.
                expGain = computeSellValue(Hero.weaponExp, item.textIndex) * (quantity + 1);
                if (Hero.weaponExp + expGain > capacityForLevel()) {
                    expGain = capacityForLevel() - Hero.weaponExp;
                }

                // Items are used up at once; the experience itself is added when updateGame
                // finishes the bar animation.
                removeItem(item, quantity + 1);
                quantity = 0;
            } else if (KeyState.isDown(131072)) {
                subMode = 0;
                quantity = 0;
            }
        } else {
            ++quantity;
        }

        // Once the last unit is gone the grid selection resets; otherwise the picker wraps over
        // maxQuantity, the number of items that still fit.
        if (item.damage <= 0) {
            resetSelection();
        } else {
            quantity = (quantity + maxQuantity(item)) % maxQuantity(item);
        }

    }

    /**
     * Level-up payment. With gold at or above the level table cost, confirming raises the class,
     * empties the weapon bar and recomputes stats. Below class 20 it then goes to crafting menu
     * 116; otherwise it pops. The entry removed by discard(1) is the one pushed for 132, either by
     * that screen or by the crafting step in updateGame.
     */
    private void updateLevelUpConfirm() {
        if (dialogActive) {
            if (KeyState.isDown(65536)) {
                dialogActive = false;
                if (pendingRequest == 469) {
                    PaymentFlow.requestPayment(1);
                }
            } else if (KeyState.isDown(131072)) {
                dialogActive = false;
            }
            return;
        }

        if (KeyState.isDown(327712)) {
            if (gold >= nextLevelCost()) {
                gold -= nextLevelCost();
                ++Hero.heroClass;
                Hero.weaponExp = 0;
                EntityManager.player.refreshStats();
                screenStack.discard(1);
                if (Hero.heroClass >= 20) {
                    setScreen(screenStack.pop());
                } else {
                    setScreen(116);
                }

                resetSelection();
                showDialog(459, 0, 10);
            } else {
                showDialog(469, 1, 10);
            }
        } else if (KeyState.isDown(131072)) {
            setScreen(screenStack.pop());
        }

        flushOnKey(458784);
    }

    private void updateEvolveCheck() {
        if (KeyState.isDown(327712)) {
            // Evolution needs the level's gold cost plus requiredB() of the upgrade item whose id
            // is requiredA(); upgradeCounts is indexed by id minus 6.
            if (gold >= nextLevelCost() && upgradeCounts[requiredA() - 6] >= requiredB()) {
                screenStack.push(screenId);
                setScreen(127);
            } else {
                showDialog(460, 0, 10);
            }
        } else if (KeyState.isDown(131072)) {
            setScreen(screenStack.pop());
        }

        flushOnKey(458784);
    }

    private void updateEvolveConfirm() {
        if (KeyState.isDown(327712)) {
            gold -= nextLevelCost();
            // Spends the same amounts that screen 126 checked.
            upgradeCounts[requiredA() - 6] -= requiredB();
            ++Hero.heroClass;
            // The player sprite variant follows class / 3, so evolving from 5 to 6 shows variant
            // 2.
            GameMap.spriteCache[0].setVariant(Hero.heroClass / 3);
            Hero.weaponExp = 0;
            EntityManager.player.refreshStats();
            // Screens 125 and 126 each pushed an entry; discarding two before popping returns to
            // the screen below them.
            screenStack.discard(2);
            setScreen(screenStack.pop());
            showDialog(461, 0, 10);
            resetSelection();
        } else if (KeyState.isDown(131072)) {
            setScreen(screenStack.pop());
        }

        if (KeyState.isDown(458784)) {
            TextRenderer.resetScrollState();
        }
    }

    /**
     * Item list for an A slot. Confirming an owned item computes a stats preview with that item in
     * slot savedSelection, then opens confirm screen 129.
     */
    private void updateEquipListA() {
        if (KeyState.isDown(4100) || KeyState.checkRepeat(4100, 5)) {
            moveCursorUp(menuColumn, inventoryLow.size() / 5 + 1, selectedIndex, 3, cursorY);
        } else if (!KeyState.isDown(8448) && !KeyState.checkRepeat(8448, 5)) {
            if (KeyState.isDown(16400)) {
                --menuRow;
                TextRenderer.resetScrollFrame();
            } else if (KeyState.isDown(32832)) {
                ++menuRow;
                TextRenderer.resetScrollFrame();
            } else if (KeyState.isDown(327712)) {
                if (itemAt(inventoryLow, selectedItem) != null) {
                    Hero.computePreviewStats(1, (DamageText) inventoryLow.elementAt(selectedItem), savedSelection, 0);
                    screenStack.push(screenId);
                    setScreen(129);
                } else {
                    showDialog(454, 0, 10);
                }
            } else if (KeyState.isDown(131072)) {
                resetSelection();
                setScreen(screenStack.pop());
            }
        } else {
            moveCursorDown(menuColumn, inventoryLow.size() / 5 + 1, selectedIndex, 3, cursorY);
        }

        menuRow = (byte) ((menuRow + 5) % 5);
        selectedItem = (byte) (menuColumn * 5 + menuRow);
        if (KeyState.isDown(192852)) {
            TextRenderer.resetScrollFrame();
        }
    }

    private void updateEquipConfirmA() {
        if (dialogActive) {
            if (KeyState.isDown(65536)) {
                dialogActive = false;
                if (pendingRequest == 469) {
                    PaymentFlow.requestPayment(1);
                }
            } else if (KeyState.isDown(131072)) {
                dialogActive = false;
            }
        } else if (KeyState.isDown(327712)) {
            // Equipping costs 15 gold. moveItem swaps the item into the slot and returns the old
            // one to inventoryLow.
            if (gold >= 15) {
                gold -= 15;
                moveItem(inventoryLow, selectedItem, equippedSlotsA, savedSelection);
                EntityManager.player.refreshStats();
                TextRenderer.resetScrollState();
                screenStack.discard(1);
                setScreen(screenStack.pop());
                // Assigned after setScreen, which zeroes selectedIndex, so the slot list reopens
                // on the slot just filled.
                selectedIndex = savedSelection;
            } else {
                showDialog(469, 1, 10);
            }
        } else if (KeyState.isDown(131072)) {
            TextRenderer.resetScrollState();
            resetSelection();
            setScreen(screenStack.pop());
        }

    }

    /**
     * Same list for B slots over inventoryHigh, leading to confirm screen 131.
     */
    private void updateEquipListB() {
        if (KeyState.isDown(4100) || KeyState.checkRepeat(4100, 5)) {
            moveCursorUp(menuColumn, inventoryHigh.size() / 5 + 1, selectedIndex, 3, cursorY);
        } else if (!KeyState.isDown(8448) && !KeyState.checkRepeat(8448, 5)) {
            if (KeyState.isDown(16400)) {
                --menuRow;
                TextRenderer.resetScrollFrame();
            } else if (KeyState.isDown(32832)) {
                ++menuRow;
                TextRenderer.resetScrollFrame();
            } else if (KeyState.isDown(327712)) {
                if (itemAt(inventoryHigh, selectedItem) != null) {
                    Hero.computePreviewStats(2, (DamageText) inventoryHigh.elementAt(selectedItem), savedSelection, 0);
                    screenStack.push(screenId);
                    setScreen(131);
                } else {
                    showDialog(454, 0, 10);
                }
            } else if (KeyState.isDown(131072)) {
                resetSelection();
                setScreen(screenStack.pop());
            }
        } else {
            moveCursorDown(menuColumn, inventoryHigh.size() / 5 + 1, selectedIndex, 3, cursorY);
        }

        menuRow = (byte) ((menuRow + 5) % 5);
        selectedItem = (byte) (menuColumn * 5 + menuRow);
        if (KeyState.isDown(192852)) {
            TextRenderer.resetScrollFrame();
        }

    }

    private void updateEquipConfirmB() {
        if (dialogActive) {
            if (KeyState.isDown(65536)) {
                dialogActive = false;
                if (pendingRequest == 469) {
                    PaymentFlow.requestPayment(1);
                }
            } else if (KeyState.isDown(131072)) {
                dialogActive = false;
            }
        } else if (KeyState.isDown(327712)) {
            if (gold >= 15) {
                gold -= 15;
                moveItem(inventoryHigh, selectedItem, equippedSlotsB, savedSelection);
                EntityManager.player.refreshStats();
                TextRenderer.resetScrollState();
                screenStack.discard(1);
                // The slot index reaches dialog 477 through pendingGain.
                pendingGain = savedSelection;
                showDialog(477, 5, 10);
                setScreen(screenStack.pop());
            } else {
                showDialog(469, 1, 10);
            }
        } else if (KeyState.isDown(131072)) {
            TextRenderer.resetScrollState();
            resetSelection();
            setScreen(screenStack.pop());
        }

    }

    /**
     * Stock grid. Mask 128 opens the sell picker for held items. Mask 327712 opens the use picker,
     * which also needs stockAvailable to allow at least one use, with dialog 462 shown otherwise.
     * Three rows show 15 cells for six items.
     */
    private void updateStockMenu() {
        if (KeyState.isDown(4100) || KeyState.checkRepeat(4100, 5)) {
            moveCursorUp(menuColumn, 3, selectedIndex, 3, cursorY);
        } else if (!KeyState.isDown(8448) && !KeyState.checkRepeat(8448, 5)) {
            if (KeyState.isDown(16400)) {
                --menuRow;
                TextRenderer.resetScrollFrame();
            } else if (KeyState.isDown(32832)) {
                ++menuRow;
                TextRenderer.resetScrollFrame();
            } else if (KeyState.isDown(128)) {
                if (selectedItem < stockCounts.length) {
                    if (stockCounts[selectedItem] > 0) {
                        subMode = 3;
                    } else {
                        showDialog(454, 0, 10);
                    }
                } else {
                    showDialog(454, 0, 10);
                }
            } else if (KeyState.isDown(327712)) {
                if (selectedItem < stockCounts.length) {
                    if (stockCounts[selectedItem] > 0) {
                        if (stockAvailable(selectedItem) != 0) {
                            subMode = 1;
                        } else {
                            showDialog(462, 0, 10);
                        }
                    } else {
                        showDialog(454, 0, 10);
                    }
                } else {
                    showDialog(454, 0, 10);
                }
            } else if (KeyState.isDown(131072)) {
                resetSelection();
                setScreen(screenStack.pop());
            }
        } else {
            moveCursorDown(menuColumn, 3, selectedIndex, 3, cursorY);
        }

        menuRow = (byte) ((menuRow + 5) % 5);
        selectedItem = (byte) (menuColumn * 5 + menuRow);
        if (KeyState.isDown(192852)) {
            TextRenderer.resetScrollFrame();
        }
    }

    private void updateStockUse() {
        if (KeyState.isDown(4100) || KeyState.checkRepeat(4100, 5)) {
            --quantity;
        } else if (!KeyState.isDown(8448) && !KeyState.checkRepeat(8448, 5)) {
            if (KeyState.isDown(327712)) {
                subMode = 0;
                // Effects are applied before the stock drops; applyRecovery raises its own result
                // dialog.
                applyRecovery(selectedItem, quantity + 1);
                stockCounts[selectedItem] -= quantity + 1;
                quantity = 0;
            } else if (KeyState.isDown(131072)) {
                subMode = 0;
                quantity = 0;
            }
        } else {
            ++quantity;
        }

        // Wraps over what can be used: items 0 and 1 over the whole stock, items 2 to 5 over the
        // smaller of stock and useful count. With 4 held and 2 useful, 1 or 2 can be chosen.
        if (stockCounts[selectedItem] != 0 && stockAvailable(selectedItem) != 0) {
            if (selectedItem < 2) {
                quantity = (quantity + stockCounts[selectedItem]) % stockCounts[selectedItem];
            } else {
                int most = Math.min(stockAvailable(selectedItem), stockCounts[selectedItem]);
                quantity = (quantity + most) % most;
            }
        }

    }

    /**
     * Upgrade grid: only selling with mask 128 is offered, and confirm just reports empty cells.
     */
    private void updateUpgradeMenu() {
        if (KeyState.isDown(4100) || KeyState.checkRepeat(4100, 5)) {
            moveCursorUp(menuColumn, 3, selectedIndex, 3, 0);
        } else if (!KeyState.isDown(8448) && !KeyState.checkRepeat(8448, 5)) {
            if (KeyState.isDown(16400)) {
                --menuRow;
                TextRenderer.resetScrollFrame();
            } else if (KeyState.isDown(32832)) {
                ++menuRow;
                TextRenderer.resetScrollFrame();
            } else if (KeyState.isDown(128)) {
                if (selectedItem < upgradeCounts.length) {
                    if (upgradeCounts[selectedItem] > 0) {
                        subMode = 3;
                    } else {
                        showDialog(454, 0, 10);
                    }
                } else {
                    showDialog(454, 0, 10);
                }
            } else if (KeyState.isDown(327712)) {
                if (selectedItem >= upgradeCounts.length) {
                    showDialog(454, 0, 10);
                }
            } else if (KeyState.isDown(131072)) {
                resetSelection();
                setScreen(screenStack.pop());
            }
        } else {
            moveCursorDown(menuColumn, 3, selectedIndex, 3, 0);
        }

        menuRow = (byte) ((menuRow + 5) % 5);
        selectedItem = (byte) (menuColumn * 5 + menuRow);
        if (KeyState.isDown(192852)) {
            TextRenderer.resetScrollFrame();
        }
    }

    private void updateUpgradeSell() {
        if (KeyState.isDown(4100) || KeyState.checkRepeat(4100, 5)) {
            --quantity;
        } else if (!KeyState.isDown(8448) && !KeyState.checkRepeat(8448, 5)) {
            if (KeyState.isDown(327712)) {
                // Sells quantity + 1 units of item id selectedItem + 6 at the unitSell price.
                upgradeCounts[selectedItem] -= quantity + 1;
                gold += unitSell(selectedItem + 6, quantity + 1);
                subMode = 0;
                quantity = 0;
            } else if (KeyState.isDown(131072)) {
                subMode = 0;
                quantity = 0;
            }
        } else {
            ++quantity;
        }

        if (upgradeCounts[selectedItem] != 0) {
            quantity = (quantity + upgradeCounts[selectedItem]) % upgradeCounts[selectedItem];
        }

    }

    /**
     * Catalog of all fifty low-tier ids, ten rows of five. Mask 32 opens the buy picker for the
     * cell, and mask 128 opens the sell picker when that id is held.
     */
    private void updateSoulCatalog() {
        if (KeyState.isDown(4100) || KeyState.checkRepeat(4100, 5)) {
            moveCursorUp(menuColumn, discoveredLow.length / 5, selectedIndex, 3, cursorY);
        } else if (!KeyState.isDown(8448) && !KeyState.checkRepeat(8448, 5)) {
            if (KeyState.isDown(16400)) {
                --menuRow;
                TextRenderer.resetScrollFrame();
            } else if (KeyState.isDown(32832)) {
                ++menuRow;
                TextRenderer.resetScrollFrame();
            } else if (KeyState.isDown(32)) {
                subMode = 2;
            } else if (KeyState.isDown(128)) {
                // Cell n maps to id 17 + n / 5 + (n % 5) * 10, so menuColumn adds units and
                // menuRow adds tens. Cell 7 (menuColumn 1, menuRow 2) is 17 + 1 + 20 = 38.
                if (indexOfItem(inventoryLow, 17 + selectedItem / 5 + selectedItem % 5 * 10) != -1) {
                    subMode = 3;
                } else {
                    showDialog(454, 0, 10);
                }
            } else if (KeyState.isDown(131072)) {
                resetSelection();
                setScreen(screenStack.pop());
            }
        } else {
            moveCursorDown(menuColumn, discoveredLow.length / 5, selectedIndex, 3, cursorY);
        }

        menuRow = (byte) ((menuRow + 5) % 5);
        selectedItem = (byte) (menuColumn * 5 + menuRow);
        if (KeyState.isDown(192852)) {
            TextRenderer.resetScrollFrame();
        }
    }

    private void updateSoulBuy() {
        if (dialogActive) {
            if (KeyState.isDown(65536)) {
                dialogActive = false;
                if (pendingRequest == 469) {
                    PaymentFlow.requestPayment(1);
                }
            } else if (KeyState.isDown(131072)) {
                dialogActive = false;
            }
        } else {
            if (KeyState.isDown(4100) || KeyState.checkRepeat(4100, 5)) {
                --quantity;
            } else if (!KeyState.isDown(8448) && !KeyState.checkRepeat(8448, 5)) {
                if (KeyState.isDown(327712)) {
                    // The purchase is built as an entry of quantity + 1 units for the cell's id,
                    // so addItem can merge it into a stack already held.
                    DamageText item = new DamageText(17 + selectedItem / 5 + selectedItem % 5 * 10, quantity + 1);
                    if (gold >= unitPrice(item.textIndex, item.damage)) {
                        gold -= unitPrice(item.textIndex, item.damage);
                        addItem(item);
                        subMode = 0;
                        quantity = 0;
                    } else {
                        showDialog(469, 1, 10);
                    }
                } else if (KeyState.isDown(131072)) {
                    subMode = 0;
                    quantity = 0;
                }
            } else {
                ++quantity;
            }

            // The wrap runs only while still buying, so a finished purchase leaves quantity at 0.
            if (subMode != 0) {
                quantity = (quantity + 99) % 99;
            }

        }
    }

    private void updateSoulSell() {
        DamageText item = null;
        // The held entry is looked up by id each frame; it stays null when the id is not held.
        if (indexOfItem(inventoryLow, 17 + selectedItem / 5 + selectedItem % 5 * 10) != -1) {
            item = (DamageText) inventoryLow.elementAt(indexOfItem(inventoryLow, 17 + selectedItem / 5 + selectedItem % 5 * 10));
        }

        if (KeyState.isDown(4100) || KeyState.checkRepeat(4100, 5)) {
            --quantity;
        } else if (!KeyState.isDown(8448) && !KeyState.checkRepeat(8448, 5)) {
            if (KeyState.isDown(327712)) {
                gold += unitSell(item.textIndex, quantity + 1);
                removeItem(item, quantity + 1);
                subMode = 0;
                quantity = 0;
            } else if (KeyState.isDown(131072)) {
                subMode = 0;
                quantity = 0;
            }
        } else {
            ++quantity;
        }

        // Skipped after a sale, when the entry may have dropped to 0 units.
        if (subMode != 0) {
            quantity = (quantity + item.damage) % item.damage;
        }

    }

    /**
     * High-tier catalog: cell i is item id 67 + i directly.
     */
    private void updateSpiritCatalog() {
        if (KeyState.isDown(4100) || KeyState.checkRepeat(4100, 5)) {
            moveCursorUp(menuColumn, discoveredHigh.length / 5, selectedIndex, 3, cursorY);
        } else if (!KeyState.isDown(8448) && !KeyState.checkRepeat(8448, 5)) {
            if (KeyState.isDown(16400)) {
                --menuRow;
                TextRenderer.resetScrollFrame();
            } else if (KeyState.isDown(32832)) {
                ++menuRow;
                TextRenderer.resetScrollFrame();
            } else if (KeyState.isDown(32)) {
                subMode = 2;
            } else if (KeyState.isDown(128)) {
                if (indexOfItem(inventoryHigh, 67 + selectedItem) != -1) {
                    subMode = 3;
                } else {
                    showDialog(454, 0, 10);
                }
            } else if (KeyState.isDown(131072)) {
                resetSelection();
                setScreen(screenStack.pop());
            }
        } else {
            moveCursorDown(menuColumn, discoveredHigh.length / 5, selectedIndex, 3, cursorY);
        }

        menuRow = (byte) ((menuRow + 5) % 5);
        selectedItem = (byte) (menuColumn * 5 + menuRow);
        if (KeyState.isDown(192852)) {
            TextRenderer.resetScrollFrame();
        }

    }

    private void updateSpiritBuy() {
        if (dialogActive) {
            if (KeyState.isDown(65536)) {
                dialogActive = false;
                if (pendingRequest == 469) {
                    PaymentFlow.requestPayment(1);
                }
            } else if (KeyState.isDown(131072)) {
                dialogActive = false;
            }
        } else {
            if (KeyState.isDown(4100) || KeyState.checkRepeat(4100, 5)) {
                --quantity;
            } else if (!KeyState.isDown(8448) && !KeyState.checkRepeat(8448, 5)) {
                if (KeyState.isDown(327712)) {
                    DamageText item = new DamageText(67 + selectedItem, quantity + 1);
                    if (gold >= unitPrice(item.textIndex, item.damage)) {
                        gold -= unitPrice(item.textIndex, item.damage);
                        addItem(item);
                        subMode = 0;
                        quantity = 0;
                    } else {
                        showDialog(469, 1, 10);
                    }
                } else if (KeyState.isDown(131072)) {
                    subMode = 0;
                    quantity = 0;
                }
            } else {
                ++quantity;
            }

            if (subMode != 0) {
                quantity = (quantity + 99) % 99;
            }

        }
    }

    private void updateSpiritSell() {
        DamageText item = null;
        if (indexOfItem(inventoryHigh, 67 + selectedItem) != -1) {
            item = (DamageText) inventoryHigh.elementAt(indexOfItem(inventoryHigh, 67 + selectedItem));
        }

        if (KeyState.isDown(4100) || KeyState.checkRepeat(4100, 5)) {
            --quantity;
        } else if (!KeyState.isDown(8448) && !KeyState.checkRepeat(8448, 5)) {
            if (KeyState.isDown(327712)) {
                gold += unitSell(item.textIndex, quantity + 1);
                removeItem(item, quantity + 1);
                subMode = 0;
                quantity = 0;
            } else if (KeyState.isDown(131072)) {
                subMode = 0;
                quantity = 0;
            }
        } else {
            ++quantity;
        }

        if (subMode != 0) {
            quantity = (quantity + item.damage) % item.damage;
        }

    }

    /**
     * Resets the text scroll when any key in the mask is pressed, so that scrolling text restarts
     * as the selection moves.
     */
    private static void flushOnKey(int keys) {
        if (KeyState.isDown(keys)) {
            TextRenderer.resetScrollState();
        }

    }

    /**
     * Per-frame update. Music upkeep comes first. During an exit request a started player is
     * stopped; otherwise volume 0 stops music, and a PREFETCHED player is started with loop count
     * -1, which in the Mobile Media API loops without end. Player exceptions are ignored. Screen
     * work is skipped during an exit request, and the dialog timer runs last.
     */
    public final void updateGame() {
        if (GameScreen2.exitRequested) {
            MusicPlayer music = soundPlayer;
            try {
                if (music.player != null && music.player.getState() == Player.STARTED) {
                    music.player.stop();
                }
            } catch (Exception e) {
            }
        } else {
            MusicPlayer music = soundPlayer;
            if (music.volume <= 0) {
                music.stop();
            } else {
                try {
                    if (music.player != null && music.player.getState() == Player.PREFETCHED) {
                        music.player.setLoopCount(-1);
                        music.player.start();
                    }
                } catch (Exception e) {
                }
            }
        }

        if (!GameScreen2.exitRequested) {
            switch (screenId) {
                case -1:
                    try {
                        // Startup loader: sprites load on the first frame, then the counter runs
                        // up to initStepTotal before intro screen 13 opens.
                        if (initStep == 0) {
                            GameScreen2.loadSprites();
                        } else if (initStep == initStepTotal) {
                            setScreen(13);
                        }

                        ++initStep;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 0:
                    GameScreen2.loadExtraSprites();
                    setScreen(1);
                    break;
                case 9:
                    try {
                        // Level loader, one step per frame. Step 0 frees the map-screen sprites.
                        // Then come sprite definitions, map data, tile sheets, buffers, the
                        // sprite-need pass, batches of ten sprites and actor spawning, at the
                        // boundaries set in the field initializer.
                        if (initStep == 0) {
                            GameScreen2.worldSprite = null;
                            GameScreen2.tipGemSprite = null;
                            GameScreen2.blockSprite = null;
                            GameScreen2.tipSprite = null;
                            GameScreen2.opSprite = null;
                            GameScreen2.frameSprite = null;
                            GameScreen2.introSprite = null;
                        } else if (initStep < stepSpriteEnd) {
                            GameMap.loadSpritesFor(initStep - 1);
                        } else if (initStep == stepMapLoad) {
                            GameMap.loadMapData(GameMap.levelIndex);
                        } else if (initStep <= stepTileEnd) {
                            GameMap.loadTileSheet(initStep - stepTileStart);
                        } else if (initStep == stepBufferInit) {
                            GameMap.initBuffers();
                        } else if (initStep == stepSpriteNeeds) {
                            GameMap.computeSpriteNeeds();
                        } else if (initStep < stepBatchEnd) {
                            // Each batch step checks ten sprite ids, so the nine batch steps cover
                            // ids 0 to 89.
                            for (int part = 0; part < 10; part++) {
                                GameMap.loadSpriteIfNeeded((initStep - stepBatchStart) * 10 + part);
                            }
                        } else if (initStep == stepSpawn) {
                            GameMap.spawnActors();
                        } else if (initStep == initStepTotal) {
                            // The screen switches before loadLevel runs. setScreen zeroes
                            // initStep, so the increment below leaves it at 1.
                            setScreen(100);
                            GameMap.loadLevel(true);
                        }

                        ++initStep;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 100:
                    // A running script ticks after the world has updated for the frame.
                    if (ScriptRunner.isRunning()) {
                        this.worldSession.update();
                        ScriptRunner.tick();
                    } else {
                        this.worldSession.update();
                    }

                    // Each flag pair resets an effect sprite's action once both flags are set,
                    // clearing them so this happens once.
                    if (Hero.hasPendingUpdate && Hero.spawnDone) {
                        Hero.spawnDone = false;
                        Hero.hasPendingUpdate = false;
                        GameScreen2.backdropSprite.setAction(0);
                    }

                    if (GameMap.hasEntryMessage && GameMap.messageShown) {
                        GameMap.messageShown = false;
                        GameMap.hasEntryMessage = false;
                        GameScreen2.effectSprite.setAction(0);
                    }

                    // While the delay is active and not negative, it drops by one each frame. At 0
                    // with moveActive set, game-over screen 104 opens. Otherwise, while
                    // GameMap.phase is 0 or below, tryUnlock(3) runs each frame.
                    if (GameMap.delayActive && GameMap.delayTicks >= 0L) {
                        GameMap.delayTicks -= 1L;
                        if (GameMap.moveActive && GameMap.delayTicks <= 0L) {
                            setScreen(104);
                        } else if (GameMap.phase <= 0) {
                            GameMap.tryUnlock(3);
                        }
                    }

                    GameMap.updateCamera(GameMap.mode);
                    break;
                case 101:
                    // Waits for the weather transition to end, then unloads the level and acts on
                    // tileValue: -3 returns to the main menu, -2 saves and returns to the node
                    // map, and any other value except -1 loads that level through screen 9.
                    if (WeatherEffects.state == 0) {
                        GameMap.unloadLevel();
                        if (GameMap.tileValue == -3) {
                            setScreen(2);
                            break;
                        }

                        if (GameMap.tileValue == -2) {
                            setScreen(15);
                            // Writes every record in the numbering that Continue reads, opening
                            // the store first and closing it after; record 3 comes from the
                            // player's saveStats. Setting saved shows the banner on the node map.
                            checkSaveHeader();
                            if (!saveExists) {
                                saveExists = true;
                            }

                            SaveStore.writeBoolean(saveExists, 1);
                            SaveStore.writeBytes(GameMap.levelUnlocked, 2);
                            EntityManager.player.saveStats(3);
                            SaveStore.writeInts(equippedSlotsA, 4, equippedSlotsA.length);
                            SaveStore.writeInts(equippedSlotsB, 5, equippedSlotsB.length);
                            SaveStore.writeBytes(discoveredLow, 6);
                            SaveStore.writeBytes(discoveredHigh, 7);
                            SaveStore.writeInts(stockCounts, 8, stockCounts.length);
                            SaveStore.writeInts(upgradeCounts, 9, upgradeCounts.length);
                            SaveStore.writeInt(gold, 10);
                            SaveStore.writeBytes(GameScreen2.flagBytes, 11);
                            SaveStore.writeBytes(GameScreen2.visitedFlags, 12);
                            SaveStore.writeInt(GameScreen2.lastNode, 13);
                            SaveStore.writeItems(inventoryLow, 14);
                            SaveStore.writeItems(inventoryHigh, 15);
                            SaveStore.writeInts(purchaseCounts, 16, 2);
                            SaveStore.writeInt(SmsPayCanvas.totalSent, 17);
                            SaveStore.close();
                            GameScreen2.saved = true;
                            break;
                        }

                        if (GameMap.tileValue != -1) {
                            GameMap.setLevel(GameMap.tileValue);
                            setScreen(9);
                        }
                    }
                    break;
                case 102:
                    this.worldSession.update();
                    GameMap.updateCamera(GameMap.mode);
                    break;
                case 123:
                    // Grows the bar by 2 per frame toward expGain scaled to 149 units of capacity.
                    // With expGain 50 and capacity 200 the target is 37, reached after 19 frames.
                    if (this.isCrafting) {
                        craftProgress += 2;
                        if (craftProgress >= expGain * 149 / capacityForLevel()) {
                            craftProgress = expGain * 149 / capacityForLevel();
                            // Adds the experience once the bar is done. A full bar discards one
                            // stack entry, pushes the matching preview screen and opens level-up
                            // 124 (class % 3 below 2) or evolution 126, the same split that menu
                            // 110 makes.
                            if ((Hero.weaponExp += expGain) >= capacityForLevel()) {
                                screenStack.discard(1);
                                if (Hero.heroClass % 3 < 2) {
                                    Hero.computePreviewStats(0, null, -1, Hero.heroClass + 1);
                                    screenStack.push(132);
                                    setScreen(124);
                                } else {
                                    Hero.computePreviewStats(0, null, -1, Hero.heroClass + 1);
                                    screenStack.push(125);
                                    setScreen(126);
                                }
                            }

                            expGain = 0;
                            craftProgress = 0;
                            this.isCrafting = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Timed dialog types close after dialogTimer frames; other types stay until a key in
        // handleInput dismisses them.
        if (dialogType == 0 || dialogType == 4 || dialogType == 5) {
            if (dialogTimer > 0) {
                --dialogTimer;
                return;
            }

            dialogActive = false;
        }
    }

    /**
     * Moves the grid cursor up one row. column is the absolute row among columnCount, row is the
     * visible row among rowCount, and offset is the scroll, kept so that row equals column plus
     * offset. Inside the grid the visible row moves up, or at the top of the view the offset grows
     * instead. Above row 0 it wraps to the last row: 10 rows in a 3-row view give column 9, row 2,
     * offset -7. The results go to menuColumn, selectedIndex and cursorY.
     */
    private void moveCursorUp(int column, int columnCount, int row, int rowCount, int offset) {
        int[] position = {column, row, offset};
        if (column > 0) {
            column--;
            if (row > 0) {
                row--;
            } else {
                offset++;
            }
        } else {
            if ((column = columnCount - 1) < 0) {
                column = 0;
            }
            if (columnCount > rowCount) {
                offset = (row = rowCount - 1) - column;
            } else {
                row = column;
                offset = 0;
            }
        }
        position[0] = column;
        position[1] = row;
        position[2] = offset;
        menuSelection = position;
        menuColumn = menuSelection[0];
        selectedIndex = menuSelection[1];
        cursorY = menuSelection[2];
    }

    /**
     * Moves down one row, lowering the offset when already at the bottom of the view. Past the
     * last row it wraps to the top with no scroll.
     */
    private void moveCursorDown(int column, int columnCount, int row, int rowCount, int offset) {
        int[] position = {column, row, offset};
        if (column < columnCount - 1) {
            column++;
            if (row < rowCount - 1) {
                row++;
            } else {
                offset--;
            }
        } else {
            column = 0;
            row = 0;
            offset = 0;
        }
        position[0] = column;
        position[1] = row;
        position[2] = offset;
        menuSelection = position;
        menuColumn = menuSelection[0];
        selectedIndex = menuSelection[1];
        cursorY = menuSelection[2];
    }

    /**
     * Raises a dialog. The message id serves both as the text key and as pendingRequest, and the
     * timer counts only for types 0, 4 and 5. Callers that rewrite pendingMessage must do so after
     * this call.
     */
    public static void showDialog(int messageId, int type, int timer) {
        GameScreen2.buttonSprite.setAction(33);
        dialogActive = true;
        pendingRequest = messageId;
        pendingMessage = TextRenderer.getString(messageId);
        dialogType = (byte) type;
        dialogTimer = (byte) timer;
        TextRenderer.resetScrollFrame();
    }

    static boolean isDialogActive() {
        return dialogActive;
    }

    static Object itemAt(Vector items, int index) {
        // Returns null for any index outside the vector, which the grids treat as an empty cell.
        return index < items.size() && index >= 0 ? items.elementAt(index) : null;
    }

    static int getStock(int index) {
        return stockCounts[index];
    }

    /**
     * Equips the entry at index in src into slots[dest], swapping out the previous occupant.
     */
    private static void moveItem(Vector src, int index, int[] slots, int dest) {
        DamageText moved = (DamageText) src.elementAt(index);
        DamageText previous = new DamageText(slots[dest], 1);
        // The old item returns to src, merged into an entry with the same id or appended as a new
        // entry of 1; an empty slot (0) returns nothing. Because addElement appends, index still
        // points at the moved item.
        if (indexOfItem(src, slots[dest]) != -1) {
            ((DamageText) src.elementAt(indexOfItem(src, slots[dest]))).damage += 1;
        } else if (slots[dest] != 0) {
            src.addElement(previous);
        }

        slots[dest] = moved.textIndex;
        // One unit of the moved stack goes into the slot, and the entry is removed once it is
        // empty.
        moved.damage -= 1;
        if (moved.damage <= 0) {
            src.removeElementAt(index);
        }

    }

    static void resetEquipSlot(int slot) {
        equippedSlotsB[slot] = GameData.defaultSlots[slot];
    }

    /**
     * Sums the power column (index 2) of itemTable over the usable A slots whose type column
     * (index 1) matches.
     */
    private static int sumPowerByType(int type) {
        int total = 0;
        byte count = equippedCount();

        for (int i = 0; i < count; ++i) {
            if (equippedSlotsA[i] != 0 && itemType(equippedSlotsA[i]) == type) {
                total += GameData.itemTable[equippedSlotsA[i]][2];
            }
        }

        return total;
    }

    /**
     * For B slots the strongest matching item counts, not the sum.
     */
    public static int maxPowerByType(int type) {
        short best = 0;
        byte count = equippedCountB();

        for (int i = 0; i < count; ++i) {
            if (equippedSlotsB[i] != 0 && itemKind(equippedSlotsB[i]) == type && best < GameData.itemTable[equippedSlotsB[i]][2]) {
                best = GameData.itemTable[equippedSlotsB[i]][2];
            }
        }

        return best;
    }

    /**
     * With useBonus, the A-slot sum passes through soft caps before the level table's base for
     * this type is added; type 4 gets no base.
     */
    public static int computeStat(boolean useBonus, int type) {
        if (useBonus) {
            int power = sumPowerByType(type);
            int cap;
            switch (type) {
                case 0:
                    // The type 0 cap rises 10 per class, with step bonuses at classes 12, 15 and
                    // 18: class 15 gives 150 + 50 + 40 = 240.
                    cap = Hero.heroClass * 10 + Hero.heroClass / 12 * 50 + Hero.heroClass / 15 * 40 + Hero.heroClass / 18 * 130;
                    break;
                case 1:
                    cap = Hero.heroClass * 8 + Hero.heroClass / 9 * 30 + Hero.heroClass / 12 * 30 + Hero.heroClass / 15 * 35 + Hero.heroClass / 18 * 31;
                    break;
                case 2:
                    cap = 60;
                    break;
                default:
                    cap = 0;
                    break;
            }

            switch (type) {
                case 0:
                    // Power between cap and twice cap counts half above cap. Beyond twice cap,
                    // only a tenth of the excess over 1.5 × cap counts: with cap 100, 150 becomes
                    // 125 and 300 becomes 150 + 15 = 165.
                    if (power > cap && power <= 2 * cap) {
                        power = cap + (power - cap) / 2;
                    } else if (power > 2 * cap) {
                        power = cap * 3 / 2 + (power - cap * 3 / 2) / 10;
                    }
                    break;
                case 1:
                    if (power > cap && power <= cap << 1) {
                        power = cap + (power - cap) / 2;
                    } else if (power > 2 * cap) {
                        power = cap * 3 / 2 + (power - cap * 3 / 2) / 10;
                    }
                    break;
                case 2:
                    // Type 2 has a flat cap of 60 and keeps an eighth of the excess, so 100
                    // becomes 65.
                    if (power > cap) {
                        power = cap + (power - cap) / 8;
                    }
                    break;
                default:
                    break;
            }

            return power + (type != 4 ? DataTables.levelTable[Hero.heroClass][type] : 0);
        } else {
            // Without the bonus, equipment power is summed with no cap.
            return sumPowerByType(type) + DataTables.levelTable[Hero.heroClass][type];
        }
    }

    /**
     * Builds the five stat values for preview screens. Mode 0 uses the current A slots plus the
     * level table row for level. Mode 1 sums the A slots except skipSlot, then adds the candidate.
     * Mode 2 takes the best B item per kind and lets the candidate set its own kind. Modes 1 and 2
     * add no level base.
     */
    public static int[] computeStats(int mode, DamageText item, int skipSlot, int level) {
        int[] stats = new int[5];
        byte count;
        int i;
        switch (mode) {
            case 0:
                stats[0] = sumPowerByType(0) + DataTables.levelTable[level][0];
                stats[1] = sumPowerByType(1) + DataTables.levelTable[level][1];
                stats[2] = sumPowerByType(2) + DataTables.levelTable[level][2];
                stats[3] = sumPowerByType(3) + DataTables.levelTable[level][3];
                stats[4] = sumPowerByType(4);
                break;
            case 1:
                count = equippedCount();

                for (i = 0; i < count; ++i) {
                    if (equippedSlotsA[i] != 0 && i != skipSlot) {
                        stats[itemType(equippedSlotsA[i])] += GameData.itemTable[equippedSlotsA[i]][2];
                    }
                }

                stats[itemType(item.textIndex)] += GameData.itemTable[item.textIndex][2];
                break;
            case 2:
                count = equippedCountB();

                for (i = 0; i < count; ++i) {
                    if (equippedSlotsB[i] != 0) {
                        stats[itemKind(equippedSlotsB[i])] = maxPowerByType(itemKind(equippedSlotsB[i]));
                    }
                }

                // The candidate replaces the best value of its kind, even when it is weaker.
                stats[itemKind(item.textIndex)] = GameData.itemTable[item.textIndex][2];
                break;
            default:
                break;
        }

        return stats;
    }

    /**
     * Linear search by item id; -1 when absent.
     */
    static int indexOfItem(Vector items, int itemId) {
        int size = items.size();

        for (int i = 0; i < size; ++i) {
            if (((DamageText) items.elementAt(i)).textIndex == itemId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Experience from one item at the current progress. Both formulas shrink by the factor
     * capacity / (progress + capacity). For classes 0 to 5 the value is base × that factor × 1.5:
     * base 40 with capacity 200 gives 60 at progress 0 and 30 at progress 200.
     */
    final int computeSellValue(int progress, int itemId) {
        if (Hero.heroClass / 3 < 2) {
            return GameData.itemTable[itemId][0] * capacityForLevel() / (progress + capacityForLevel()) * 3 / 2;
        }
        // From class 6, the multiplier 10 - 3 × (class/3 + class/6 + 1 - tier) lowers the value of
        // lower-tier items, then the result is × 3 / 20 and × expMultiplier. Class 6 with tier 3
        // gives a multiplier of 7, so base 40 yields 42 × expMultiplier. A result of 0 or less
        // becomes expMultiplier.
        if (GameData.itemTable[itemId][0] * (10 - (Hero.heroClass / 3 + Hero.heroClass / 6 + 1 - tierOf(itemId)) * 3) * capacityForLevel() / (progress + capacityForLevel()) * 3 / 20 <= 0) {
            return 1 * Hero.expMultiplier;
        }
        return GameData.itemTable[itemId][0] * (10 - (Hero.heroClass / 3 + Hero.heroClass / 6 + 1 - tierOf(itemId)) * 3) * capacityForLevel() / (progress + capacityForLevel()) * 3 / 20 * Hero.expMultiplier;
    }

    private static int tierOf(int itemId) {
        // Tier 1 to 10 from the last digit of id - 17: id 38 is tier 2.
        return (itemId - 17) % 10 + 1;
    }

    /**
     * Level table columns used here, indexed by heroClass: 4 cost to advance, 5 weapon bar
     * capacity, 6 required upgrade id, 7 required count, 8 and 9 usable A and B slots.
     */
    static int capacityForLevel() {
        return DataTables.levelTable[Hero.heroClass][5];
    }

    static int nextLevelCost() {
        return DataTables.levelTable[Hero.heroClass][4];
    }

    static int requiredA() {
        return DataTables.levelTable[Hero.heroClass][6];
    }

    static int requiredB() {
        return DataTables.levelTable[Hero.heroClass][7];
    }

    private int maxQuantity(DamageText item) {
        // Items needed to fill the rest of the bar, rounded up but capped at the count held: 100
        // remaining at 30 each needs 4.
        int count = (capacityForLevel() - Hero.weaponExp) / computeSellValue(Hero.weaponExp, item.textIndex);
        if ((capacityForLevel() - Hero.weaponExp) % computeSellValue(Hero.weaponExp, item.textIndex) != 0) {
            ++count;
        }

        if (count > item.damage) {
            count = item.damage;
        }

        return count;
    }

    /**
     * Folds item ids into display groups: 0 to 16 stay as they are, 17 to 66 group by tens into
     * 17..21, 67 to 116 group by fives into 22..31, and the rest map to 32. Id 38 gives 19 and id
     * 90 gives 26.
     */
    static int mapItemIndex(int itemId) {
        if (itemId < 6) {
            return itemId;
        } else if (itemId < 17) {
            return itemId;
        } else if (itemId < 67) {
            return (itemId - 17) / 10 + 17;
        } else if (itemId < 117) {
            return (itemId - 67) / 5 + 22;
        } else {
            return 32;
        }
    }

    /**
     * Takes count units from wherever the item's category keeps them; vector entries are removed
     * when they reach 0.
     */
    private static void removeItem(DamageText item, int count) {
        switch (itemCategory(item.textIndex)) {
            case 0:
                stockCounts[item.textIndex] -= count;
                break;
            case 1:
                upgradeCounts[item.textIndex - 6] -= count;
                break;
            case 2:
                item.damage -= count;
                if (item.damage <= 0) {
                    inventoryLow.removeElement(item);
                }
                break;
            case 3:
                item.damage -= count;
                if (item.damage <= 0) {
                    inventoryHigh.removeElement(item);
                }
                break;
            default:
                return;
        }

    }

    /**
     * Adds by category: counts for stock and upgrades, merged or new entries for the two vectors,
     * and gold for ids 117 and above, where damage is the amount.
     */
    public static void addItem(DamageText item) {
        int index;
        switch (itemCategory(item.textIndex)) {
            case 0:
                stockCounts[item.textIndex] += item.damage;
                break;
            case 1:
                upgradeCounts[item.textIndex - 6] += item.damage;
                break;
            case 2:
                if (indexOfItem(inventoryLow, item.textIndex) != -1) {
                    ((DamageText) inventoryLow.elementAt(indexOfItem(inventoryLow, item.textIndex))).damage += item.damage;
                    return;
                }

                inventoryLow.addElement(item);
                // Only a new entry marks the id discovered; merging into an existing entry leaves
                // the flag as it was.
                index = item.textIndex - 17;
                if (discoveredLow[index] == 0) {
                    discoveredLow[index] = 1;
                }
                break;
            case 3:
                if (indexOfItem(inventoryHigh, item.textIndex) != -1) {
                    ((DamageText) inventoryHigh.elementAt(indexOfItem(inventoryHigh, item.textIndex))).damage += item.damage;
                    return;
                }

                inventoryHigh.addElement(item);
                index = item.textIndex - 67;
                if (discoveredHigh[index] == 0) {
                    discoveredHigh[index] = 1;
                }
                break;
            case 4:
                gold += item.damage;
                return;
            default:
                return;
        }

    }

    public static int unitPrice(int itemId, int quantity) {
        // The last column of an item's row is its price, so unitPrice(6, 3) is three times that
        // value.
        return GameData.itemTable[itemId][GameData.itemTable[itemId].length - 1] * quantity;
    }

    public static int unitSell(int itemId, int quantity) {
        // Selling pays a hundredth of the price plus 5 per unit: a price of 300 sells for 8 each.
        return (GameData.itemTable[itemId][GameData.itemTable[itemId].length - 1] / 100 + 5) * quantity;
    }

    /**
     * How many recovery items are useful. Items 2 and 4 restore 20 percent of HP or MP, 3 and 5
     * restore 40. The result is (missing percent - step) / step + 1 with integer division toward
     * zero: 45 percent missing at step 20 gives 2, and 10 percent gives 1. Full HP or MP gives 0.
     * Items 0 and 1 return the stock held.
     */
    private static int stockAvailable(int itemId) {
        int step = 0;
        int max = 0;
        int current = 0;
        if (itemId == 2) {
            step = 20;
            max = EntityManager.player.maxHp;
            current = EntityManager.player.hp;
        } else if (itemId == 3) {
            step = 40;
            max = EntityManager.player.maxHp;
            current = EntityManager.player.hp;
        } else if (itemId == 4) {
            step = 20;
            max = Hero.maxMp;
            current = Hero.mp;
        } else if (itemId == 5) {
            step = 40;
            max = Hero.maxMp;
            current = Hero.mp;
        }

        if (itemId < 2) {
            return stockCounts[itemId];
        }

        return (max - current) * 100 / max > 0 ? ((max - current) * 100 / max - step) / step + 1 : 0;
    }

    /**
     * Applies count units. Items 0 and 1 raise base stats 4 and 6 by 50 each; the others restore
     * 20 or 40 percent per unit, up to the maximum. pendingGain leaves out any overflow: with max
     * 200 and current 150, two 20 percent units add 80, HP clamps to 200 and 50 is reported.
     */
    public static void applyRecovery(int itemId, int count) {
        switch (itemId) {
            case 0:
                Hero.baseStats[4] += count * 50;
                EntityManager.player.refreshStats();
                pendingGain = count * 50;
                showDialog(472, 5, 10);
                break;
            case 1:
                Hero.baseStats[6] += count * 50;
                EntityManager.player.refreshStats();
                pendingGain = count * 50;
                showDialog(473, 5, 10);
                break;
            case 2:
                EntityManager.player.hp += EntityManager.player.maxHp * (count * 20) / 100;
                pendingGain = EntityManager.player.maxHp * (count * 20) / 100;
                if (EntityManager.player.hp >= EntityManager.player.maxHp) {
                    pendingGain -= EntityManager.player.hp - EntityManager.player.maxHp;
                    EntityManager.player.hp = EntityManager.player.maxHp;
                }

                showDialog(470, 5, 10);
                break;
            case 3:
                EntityManager.player.hp += EntityManager.player.maxHp * (count * 40) / 100;
                pendingGain = EntityManager.player.maxHp * (count * 40) / 100;
                if (EntityManager.player.hp >= EntityManager.player.maxHp) {
                    pendingGain -= EntityManager.player.hp - EntityManager.player.maxHp;
                    EntityManager.player.hp = EntityManager.player.maxHp;
                }

                showDialog(470, 5, 10);
                break;
            case 4:
                Hero.mp += Hero.maxMp * (count * 20) / 100;
                pendingGain = Hero.maxMp * (count * 20) / 100;
                if (Hero.mp >= Hero.maxMp) {
                    pendingGain -= Hero.mp - Hero.maxMp;
                    Hero.mp = Hero.maxMp;
                }

                showDialog(471, 5, 10);
                break;
            case 5:
                Hero.mp += Hero.maxMp * (count * 40) / 100;
                pendingGain = Hero.maxMp * (count * 40) / 100;
                if (Hero.mp >= Hero.maxMp) {
                    pendingGain -= Hero.mp - Hero.maxMp;
                    Hero.mp = Hero.maxMp;
                }

                showDialog(471, 5, 10);
                break;
            default:
                break;
        }

    }

    /**
     * Counts entries exactly equal to 1.
     */
    static int countSet(byte[] flags) {
        int count = 0;

        for (byte flag : flags) {
            if (flag == 1) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Id ranges: 0-5 stock, 6-16 upgrades, 17-66 low-tier vector, 67-116 high-tier vector, 117 and
     * up gold.
     */
    private static byte itemCategory(int itemId) {
        if (itemId < 6) {
            return 0;
        } else if (itemId < 17) {
            return 1;
        } else if (itemId < 67) {
            return 2;
        } else if (itemId < 117) {
            return 3;
        } else {
            return 4;
        }
    }

    private static byte itemType(int itemId) {
        return (byte) GameData.itemTable[itemId][1];
    }

    private static byte itemKind(int itemId) {
        return (byte) GameData.itemTable[itemId][1];
    }

    /**
     * Five ids per group: 67..71 give 0 and 112..116 give 9.
     */
    static byte highTierIndex(int itemId) {
        return (byte) ((itemId - 67) / 5);
    }

    static short itemBasePower(int itemId) {
        return GameData.itemTable[itemId][0];
    }

    static byte equippedCount() {
        return (byte) DataTables.levelTable[Hero.heroClass][8];
    }

    static byte equippedCountB() {
        return (byte) DataTables.levelTable[Hero.heroClass][9];
    }

    /**
     * Counts decimal digits by repeated division; 0 returns 0, and a negative value counts the
     * digits of its magnitude.
     */
    static int digitCount(int value) {
        int digits;
        for (digits = 0; value != 0; ++digits) {
            value /= 10;
        }

        return digits;
    }

    /**
     * Resets progress and writes records 2 to 15 in one open store. The paid-unlock records 16 and
     * 17 are read back when a save already existed and written fresh otherwise, so saveExists must
     * be tested before it is cleared. Record 1 is then set false, so Continue stays off until the
     * first save.
     */
    private static void newGame() {
        checkSaveHeader();

        int i;
        for (i = 0; i < GameData.levelCount; ++i) {
            GameMap.levelUnlocked[i] = 0;
        }

        SaveStore.writeBytes(GameMap.levelUnlocked, 2);
        // Starting hero stats; saveGame later stores the class into index 2.
        SaveStore.writeInts(Hero.baseStats = new int[]{99, 0, 17, 0, 9499, 9999, 140, 265, 500, 10, 10}, 3, 11);
        if (EntityManager.player != null) {
            EntityManager.player.reloadStats();
        }

        // Five A slots start filled and the sixth empty; the B slots start empty.
        SaveStore.writeInts(equippedSlotsA = new int[]{24, 34, 44, 54, 64, 0}, 4, equippedSlotsA.length);
        SaveStore.writeInts(equippedSlotsB = new int[4], 5, equippedSlotsB.length);
        SaveStore.writeBytes(discoveredLow = new byte[50], 6);
        SaveStore.writeBytes(discoveredHigh = new byte[50], 7);
        stockCounts = new int[6];
        stockCounts[2] = 5;
        stockCounts[3] = 5;
        SaveStore.writeInts(stockCounts, 8, stockCounts.length);
        SaveStore.writeInts(upgradeCounts = new int[11], 9, upgradeCounts.length);
        gold = 1000;
        SaveStore.writeInt(1000, 10);

        for (i = 0; i < GameScreen2.flagBytes.length; ++i) {
            GameScreen2.flagBytes[i] = 0;
        }

        SaveStore.writeBytes(GameScreen2.flagBytes, 11);

        for (i = 0; i < GameScreen2.visitedFlags.length; ++i) {
            GameScreen2.visitedFlags[i] = 0;
        }

        SaveStore.writeBytes(GameScreen2.visitedFlags, 12);
        GameScreen2.lastNode = -1;
        inventoryLow.removeAllElements();
        inventoryHigh.removeAllElements();
        SaveStore.writeItems(inventoryLow, 14);
        SaveStore.writeItems(inventoryHigh, 15);
        if (saveExists) {
            purchaseCounts = SaveStore.readInts(16, purchaseCounts.length);
            SmsPayCanvas.totalSent = SaveStore.readInt(17);
        } else {
            SaveStore.writeInts(purchaseCounts = new int[2], 16, purchaseCounts.length);
            SaveStore.writeInt(SmsPayCanvas.totalSent, 17);
        }

        saveExists = false;
        SaveStore.writeBoolean(false, 1);
        SaveStore.close();
        SmsPayCanvas.loadState();

        // Clears SmsPayCanvas.sentCounts 4 to 7, the same numbers screen 201 requests as payment
        // items, and saves that state.
        for (i = 4; i < 8; ++i) {
            SmsPayCanvas.sentCounts[i] = 0;
        }

        SmsPayCanvas.saveState();
    }

    /**
     * Reads only the save-present flag from record 1.
     */
    public static void loadGame() {
        checkSaveHeader();
        saveExists = SaveStore.readBoolean(1);
        SaveStore.close();
    }

    /**
     * Stores the class into baseStats[2] and rewrites record 3 alone.
     */
    public static void saveGame() {
        checkSaveHeader();
        Hero.baseStats[2] = Hero.heroClass;
        SaveStore.writeInts(Hero.baseStats, 3, Hero.baseStats.length);
        SaveStore.close();
    }

    public static void checkSaveHeader() {
        // Opens the save store. When SaveStore.open returns 1, record 1 is set to false.
        if (SaveStore.open("DNTG", 20) == 1) {
            SaveStore.writeBoolean(false, 1);
        }
    }

    public static void closeStore() {
        SaveStore.close();
    }
}
