/**
 * Loads a packed table of timed scripts and plays them one frame counter step per tick call. load
 * splits the byte data into per-script blocks, copies each block with its frame-data offset
 * appended, and then reset marks all scripts idle and rewinds every block. start gives one script
 * a timer of 0, only when none is running, and locks the camera. tick advances each running
 * script's timer; for each block it reads the frame at that block's offset, applies commands that
 * move the camera or an actor or change flags, actions, weather or screens, and advances the
 * offset once the frame's time is reached. When every block of a script is exhausted, tick marks
 * the script finished, unlocks the camera and tries the queued script.
 */
final class ScriptRunner implements Tables, GameData {
    private static GameActor[] slots = new GameActor[10];
    private static int pending;
    private static byte[][][] scriptData;
    private static short[] scriptIds;
    /**
     * Per-script frame counter: -1 means idle after reset, -2 means finished, and 0 or more means
     * running, where the value is the frame about to be played.
     */
    private static short[] timers;
    /**
     * Read position of each block within its byte array. A block is exhausted once this reaches
     * the array length minus the two trailing offset bytes.
     */
    private static int[][] offsets;
    private static boolean initialized;
    /**
     * Index of a script to start when a running one finishes; -1 means none.
     */
    private static int queued = -1;
    
    /**
     * Argument byte counts for commands 100 to 104, indexed by cmd - 100.
     */
    private static int[] argSizes = {6, 2, 2, 0, 2};
    
    /**
     * Expects a count byte, then for each script a little-endian 2-byte id, a block-count byte,
     * two skipped bytes and its blocks. A block is a type byte, one skipped byte, a 2-byte object
     * id for types 2 and 3 only, a 2-byte frame count, then frames. Each frame is a 2-byte time, a
     * command-count byte and its commands. The walk below only measures each block so it can be
     * copied whole.
     */
    public static void load(byte[] data) {
        int pos = 0;
        pos++;                             // skip count byte
        short count = (short)data[pos - 1]; // script count
        // The count byte is signed, so a value above 127 also reads as negative; in that case the
        // method returns before any array is built.
        if (count <= 0) {
            return;
        }
        scriptData = new byte[count][][];
        scriptIds = new short[count];
        offsets = new int[count][];
        for (int s = 0; s < count; s++) {
            if (s < scriptData.length) {
                scriptIds[s] = (short)((data[pos] & 0xff) + (((data[pos + 1] & 0xff) << 8)));
                pos += 2;
                byte blockCount = data[pos]; // block count
                pos++;
                pos += 2;
                scriptData[s] = new byte[blockCount][];
                offsets[s] = new int[blockCount];
                for (int b = 0; b < blockCount; b++) {
                    int blockStart = pos;       // start of the block
                    byte blockType = data[pos]; // block type
                    pos++;
                    pos++;
                    // Types 2 and 3 carry the object id that tick later reads from bytes 2 and 3
                    // of the copied block.
                    switch (blockType) {
                        case 3:
                            pos += 2;
                            break;
                        case 2:
                            pos += 2;
                            break;
                        default:
                            break;
                    }
                    short frameCount = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    pos += 2;
                    int framesStart = pos;       // start of the frame data
                    for (int c = 0; c < frameCount; c++) {
                        pos += 2;              // skip frame time
                        byte cmdCount = data[pos];
                        pos++;
                        for (int n = 0; n < cmdCount; n++) {
                            byte cmd = data[pos];
                            pos++;
                            // Commands 100 and up take their size from argSizes. Lower commands
                            // have the fixed sizes listed here, and a low command not listed
                            // consumes no argument bytes.
                            if (cmd >= 100) {
                                pos += argSize(cmd);
                            } else {
                                switch (cmd) {
                                case 11:
                                case 12:
                                case 41:
                                case 21:     {
                                     pos += 2;
                                     pos += 2;
                                     break;
                                }
                                case 44:
                                case 24:
                                case 43:
                                case 23:
                                case 31:
                                    pos += 4;
                                    break;
                                case 42:
                                case 22:
                                    pos++;
                                    break;
                                case 32:
                                    pos += 2;
                                    break;
                                case 35:
                                case 34:
                                case 36:
                                    // Commands 34, 35 and 36 take an object id plus 1, 2 or 3
                                    // words, giving 4, 6 or 8 bytes. This matches what tick reads.
                                    pos += (((cmd - 34) % 3 + 1) << 1)
                                    + 2;
                                    break;
                                case 38:
                                case 37:
                                case 39:
                                    // (37 - 34) % 3 is 0, so 37 takes 2 bytes, 38 takes 4 and 39
                                    // takes 6.
                                    pos += ((cmd - 34) % 3 + 1) << 1;
                                    break;
                                }
                            }
                        }
                    }
                    int blockLength = pos - blockStart;
                    // The two extra bytes hold the frame offset, which is 6 for block types 2 and
                    // 3 and 4 for any other type.
                    scriptData[s][b] = new byte[blockLength + 2];
                    offsets[s][b] = framesStart - blockStart;
                    System.arraycopy(
                        data,
                        blockStart,
                        scriptData[s][b],
                        0,
                        blockLength);
                    // the frame data offset is kept in the last two bytes of the block
                    scriptData[s][b][blockLength] = (byte)offsets[s][b];
                    scriptData[s][b][blockLength + 1] = (byte)(offsets[s][b] >> 8);
                }
            }
        }
        // timers are created last, because reset walks them.
        timers = new short[count];
        reset();
    }
    
    /**
     * Marks every script idle and rewinds each block to its first frame, using the offset that
     * load wrote into the block's last two bytes. It needs a prior load with a positive count,
     * since it walks timers, scriptIds and scriptData.
     */
    public static void reset() {
        initialized = false;
        for (int i = 0; i < timers.length; i++) {
            timers[i] = -1;
        }
        for (int i = 0; i < scriptIds.length; i++) {
            byte[][] act = scriptData[i];
            for (int j = 0; j < act.length; j++) {
                byte[] slice = act[j];
                offsets[i][j] = ((slice[slice.length - 2] & 0xff) + ((slice[
                    slice.length - 1] << 8) & 0xff));
            }
        }
    }
    
    /**
     * After this, start returns false on its scriptData check, and isRunning returns false on its
     * timers check.
     */
    public static void unload() {
        scriptData = null;
        scriptIds = null;
        timers = null;
        offsets = null;
    }
    
    /**
     * Rejects the call when nothing is loaded, when any script still has a non-negative timer, or
     * when index is past the end. On success the script plays from frame 0 on the next tick, with
     * the camera locked and key state cleared.
     */
    public static boolean start(int index) {
        if (scriptData == null) {
            return false;
        }
        if (isRunning()) {
            return false;
        }
        if (index >= timers.length) {
            return false;
        }
        timers[index] = 0;
        GameMap.cameraLocked = true;
        GameScreen2.loadingStage = 35;
        KeyState.reset();
        GameScreen.redrawNeeded = true;
        return true;
    }
    
    /**
     * True while any timer is 0 or more; idle (-1) and finished (-2) scripts do not count.
     */
    public static boolean isRunning() {
        int index;
        if (timers != null) {
            for (index = 0; index < timers.length; index++) {
                if (timers[index] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Each block consumes at most one frame per call. A frame whose time has already passed is
     * therefore applied on a later call, one frame per call, rather than together with the earlier
     * frames.
     */
    public static void tick() {
        // actor looked up by commands 34-36; its argument handling is skipped once
        GameActor skipActor = null;
        
        for (int s = 0; s < scriptIds.length; s++) {
            if (timers[s] < 0) {
                continue;
            }

            boolean finished = true;
            byte[][] act = scriptData[s];
            // The post-increment makes scriptTimer the frame being played now, while the stored
            // timer moves on to the next frame.
            short scriptTimer = timers[s]++;
            for (int a = 0; a < act.length; a++) {
                GameActor target = null;
                byte[] slice = act[a];
                // Exhausted blocks are skipped; the last two bytes hold the stored offset, not
                // frame data.
                if (offsets[s][a] < slice.length - 2) { // first byte is the block type
                    byte blk;
                    // Only block types 2 and 3 name an actor, in bytes 2 and 3; other types leave
                    // target null. Block type 1 moves the camera instead of an actor.
                    switch (blk = slice[0]) {
                        case 2: {
                            target = EntityManager
                                  .findById((slice[2] & 0xff)
                                            + ((slice[3] & 0xff) << 8));
                            break;
                        }
                        case 3: {
                            short obj = (short)((slice[2] & 0xff) + ((slice[3] & 0xff) << 8));
                            target = EntityManager.findById(obj);
                            break;
                        }
                    }
                    int pos = offsets[s][a];        // current script position
                    int x = 0;                      // movement target x
                    int y = 0;                      // movement target y
                    // Stays -1 unless a move command in this frame is still ahead or due; when
                    // set, it drives the interpolation after the command loop.
                    int arrivalTime = -1;           // frame time of the movement target
                    short seqStart = (short)((slice[pos] & 0xff) + ((slice[pos + 1] & 0xff) << 8)); // frame time
                    pos += 2;
                    byte cmdCount = slice[pos];
                    pos++;
                    for (int c = 0; c < cmdCount; c++) {
                        byte cmd = slice[pos];
                        pos++;
                        // Commands 100 and up act only on the exact frame. pos is then reset from
                        // start plus argSize whatever the case read, so 101 to 103, which do
                        // nothing here, are still stepped over correctly.
                        if (cmd >= 100) {
                            int start = pos;
                            int len = argSize(cmd);
                            if (scriptTimer == seqStart) {
                                switch (cmd) {
                                    case 100: {  // modify object: id, property, value
                                        short objId = (short)((slice[pos] & 0xff) + ((slice[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        short property = (short)((slice[pos] & 0xff) + ((slice[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        short value = (short)((slice[pos] & 0xff) + ((slice[pos + 1] & 0xff) << 8));
                                        GameActor object = EntityManager.findById(objId);
                                        switch (property) {
                                            // Property 0 turns the object by adding value to
                                            // facing.
                                            case 0: {
                                                if (value != 0) {
                                                    object.facing += value;
                                                }
                                                break;
                                            }
                                            // visibility
                                            case 1: {
                                                // Value 1 clears bit 32 (-33 is ~32), value 0 sets
                                                // bit 32, and value 2 sets bit 16.
                                                if (value == 1) {
                                                    object.flags &= -33;
                                                } else if (value == 0) {
                                                    object.flags |= 32;
                                                } else if (value == 2) {
                                                    object.flags |= 16;
                                                }
                                                break;
                                            }
                                            case 2: {
                                                EntityManager.remove(object);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    case 104: {
                                        short amount = (short)((slice[pos] & 0xff) + ((slice[pos + 1] & 0xff) << 8));
                                        GameMap.shake(amount, -1, true);
                                        break;
                                    }
                                }
                            }
                            pos = start + len;
                            continue;
                        }
                        switch (cmd) {
                            case 22:
                            case 42: {
                                // The action byte is read unsigned, so a stored 200 stays 200
                                // instead of becoming -56.
                                if (seqStart <= scriptTimer) {
                                    int action = slice[pos];
                                    if (action < 0) {
                                        action += 256;
                                    }
                                    target.setAction(action, false, false);
                                }
                                pos++;
                                break;
                            }
                            case 12:
                            case 11:
                            case 21:
                            case 41: {
                                short posX = (short)((slice[pos] & 0xff) + ((slice[pos + 1] & 0xff) << 8));
                                pos += 2;
                                short posY = (short)((slice[pos] & 0xff) + ((slice[pos + 1] & 0xff) << 8));
                                pos += 2;
                                // While the frame is still ahead or due, its point becomes the
                                // move target and arrivalTime is set to the frame time. Once the
                                // frame has passed, nothing is recorded.
                                if (scriptTimer <= seqStart) {
                                    x = posX;
                                    y = posY;
                                    // Command 12 turns the point into a top-left corner by
                                    // subtracting half of the 240 by 320 span. Commands 11 and 12
                                    // then clamp the corner so that span stays inside the map; for
                                    // example, a map 1000 wide clamps x to 0..760.
                                    if (cmd == 12) {
                                        x -= 120;
                                        y -= 160;
                                    }
                                    if (cmd == 11 || cmd == 12) {
                                        if (x < 0) {
                                            x = 0;
                                        } else if (x > GameMap.mapPixelWidth - 240) {
                                            x = GameMap.mapPixelWidth - 240;
                                        }
                                        if (y < 0) {
                                            y = 0;
                                        } else if (y > GameMap.mapPixelHeight - 320) {
                                            y = GameMap.mapPixelHeight - 320;
                                        }
                                    }
                                    arrivalTime = seqStart;
                                }
                                // A type-3 block whose first frame is at time 0 places its actor
                                // on the point at once instead of moving it there.
                                if (blk == 3 && scriptTimer == 0 &&
                                    seqStart == 0) {
                                    target.x = posX;
                                    target.y = posY;
                                }
                                break;
                            }
                            case 23:
                            case 43: {
                                if (seqStart <= scriptTimer) {
                                    // Reads a little-endian 32-bit value, and only its upper 16
                                    // bits are OR-ed into flags. After the change, the move axis
                                    // is 3 when flag bit 1 is set and 2 otherwise.
                                    int bits = (slice[pos] & 0xff) + ((slice[pos + 1] & 0xff) << 8)
                                            + ((slice[pos + 2] & 0xff) << 16) + ((slice[pos + 3] & 0xff) << 24);
                                    target.flags |= bits >> 16;
                                    if ((target.flags & 1) != 0) {
                                        target.setMoveAxis(3);
                                    } else {
                                        target.setMoveAxis(2);
                                    }
                                }
                                pos += 4;
                                break;
                            }
                            case 24:
                            case 44: {
                                if (seqStart <= scriptTimer) {
                                    int bits = (slice[pos] & 0xff) + ((slice[pos + 1] & 0xff) << 8)
                                            + ((slice[pos + 2] & 0xff) << 16) + ((slice[pos + 3] & 0xff) << 24);
                                    // Clears the same upper-16-bit mask and then chooses the move
                                    // axis again.
                                    target.flags &= ~(bits >> 16);
                                    if ((target.flags & 1) != 0) {
                                        target.setMoveAxis(3);
                                    } else {
                                        target.setMoveAxis(2);
                                    }
                                }
                                pos += 4;
                                break;
                            }
                            case 31: {
                                // Code and argument are read only on the exact frame; on any other
                                // call the 4 bytes are skipped with no effect.
                                if (seqStart == scriptTimer) {
                                    short code = (short)((slice[pos] & 0xff) + ((slice[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                    short arg = (short)((slice[pos] & 0xff) + ((slice[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                    // Negative codes are built-in actions. Any other code is
                                    // passed with arg to selectMenu type 2, which on success
                                    // clears menuResult and switches to screen 102.
                                    if (code == -1) {
                                        // With arg -1 this only clears menuResult. Otherwise a
                                        // type-4 menu for arg opens screen 102 when selectMenu
                                        // accepts it.
                                        if (arg == -1) {
                                            GameScreen2.menuResult = -1;
                                        } else if (GameScreen2
                                                   .selectMenu(4,
                                            -1,
                                            arg,
                                            arg)) {
                                            GameScreen2.menuResult = -1;
                                            GameScreen.setScreen(102);
                                        }
                                    } else if (code == -2) {
                                        // Code -2 switches screens only when the level's index is
                                        // found as a tile of the current map.
                                        int id = GameMap.indexOfLevel(arg);
                                        if (GameMap.findTileIndex(GameMap.mapIndex,
                                            id) !=
                                            -1) {
                                            WeatherEffects
                                            .setState(6,
                                                -1,
                                                -1);
                                            GameScreen.setScreen(101);
                                        }
                                    } else if (code == -3) {
                                        // The sprite variant is heroClass / 3; for example, class
                                        // 5 gives variant 1.
                                        Hero.heroClass = (byte)arg;
                                        GameMap.spriteCache[0].setVariant(Hero
                                                             .heroClass / 3);
                                        EntityManager.player.refreshStats();
                                    } else if (code == -4) {
                                        GameActor actor = EntityManager
                                                          .findById(arg);
                                        if (actor != null) {
                                            actor.visible = true;
                                        }
                                    } else if (code == -5) {
                                        // The text index is set and progress started only while
                                        // the weather state is nonzero.
                                        if (WeatherEffects.state != 0) {
                                            WeatherEffects.textIndex = arg;
                                            TextRenderer.startProgress(0);
                                        }
                                    } else if (code == -6) {
                                        // Runs once per arg. The flag byte is set to 1 first, so a
                                        // repeated command finds it nonzero and does nothing. An
                                        // arg of 1 also resets slot 2.
                                        if (GameScreen2.flagBytes[arg] == 0) {
                                            GameScreen2.flagBytes[arg] = 1;
                                            EntityManager.player.requestItemUse(arg);
                                            GameScreen.resetEquipSlot(arg);
                                            if (arg == 1) {
                                                GameScreen.resetEquipSlot(2);
                                            }
                                        }
                                    } else if (code == -7) {
                                        // A DamageText is added only for a non-negative arg.
                                        if (arg >= 0) {
                                            GameScreen.addItem(new DamageText(
                                                arg,
                                                1));
                                        }
                                    } else if (code == -10 || code == -11) {
                                        GameActor actor = EntityManager
                                                          .findById(arg);
                                        if (actor != null) {
                                            // For an actor found by arg, -10 adds flag 32 and -11
                                            // removes it.
                                            if (code == -10) {
                                                actor.addFlags(32);
                                            } else if (code == -11) {
                                                actor.removeFlags(32);
                                            }
                                        }
                                    } else if (code == -99) {
                                        // Code -99 marks the next map index visited and switches
                                        // to screen 101. The player is reset for a new game only
                                        // on map 0 when lastNode is 1.
                                        GameMap.tileValue = -2;
                                        GameScreen2
                                        .markVisited(GameMap.mapIndex + 1);
                                        if (GameMap.mapIndex == 0 && EntityManager.player != null &&
                                            GameScreen2.lastNode == 1) {
                                            EntityManager.player.resetForNewGame();
                                        }
                                        WeatherEffects.setState(6, -1, -1);
                                        GameScreen.setScreen(101);
                                    } else if (GameScreen2
                                               .selectMenu(2, -1, code, arg)) {
                                        GameScreen2.menuResult = -1;
                                        GameScreen.setScreen(102);
                                    }
                                } else {
                                    pos += 4;
                                }
                                break;
                            }
                            case 35:
                            case 34:
                            case 36: {
                                // Commands 34 to 36 read an object id first, then fall into the
                                // shared argument handling of 37 to 39.
                                int id = (slice[pos] & 0xff) + ((slice[pos + 1] & 0xff) << 8);
                                pos += 2;
                                skipActor = EntityManager.findById(id);
                            }
                            // fall through
                            case 37:
                            case 38:
                            case 39: {
                                // argCount is 1, 2 or 3 for 34/37, 35/38 and 36/39 respectively.
                                // Only the first word is kept; the remaining words are skipped.
                                byte argCount = (byte)((cmd - 34) % 3 + 1);
                                int arg = -1;
                                if (argCount > 0) {
                                    arg = (slice[pos] & 0xff) + ((slice[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                }
                                if (argCount >= 2) {
                                    pos += 2;
                                }
                                if (argCount >= 3) {
                                    pos += 2;
                                }
                                // When a 34-36 command finds its actor, the command only consumes
                                // its bytes. When the id is not found, and for 37-39, it acts on
                                // its exact frame. Only the two-word form does anything: arg 0, 1
                                // and 2 set loadingStage to 160, 35 and 0, and arg 3 switches to
                                // screen 103.
                                if (skipActor != null) {
                                    skipActor = null;
                                } else if (seqStart == scriptTimer) {
                                    switch (argCount) {
                                        case 1: {
                                            break;
                                        }
                                        case 2: {
                                            switch (arg) {
                                                case 0: {
                                                    GameScreen2.loadingStage = 160;
                                                    break;
                                                }
                                                case 1: {
                                                    GameScreen2.loadingStage = 35;
                                                    break;
                                                }
                                                case 2: {
                                                    GameScreen2.loadingStage = 0;
                                                    break;
                                                }
                                                case 3: {
                                                    GameScreen.setScreen(103);
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case 32: {
                                // Effect 0 resets the weather, effects 1 and 2 set the weather
                                // state to that same number, and effect 3 shakes the map by 10,
                                // 10. The 2 bytes are skipped on every call.
                                if (seqStart == scriptTimer) {
                                    short effect = (short)((slice[pos] & 0xff) + ((slice[pos + 1] & 0xff) << 8));
                                    if (effect == 0) {
                                        WeatherEffects.reset();
                                    } else if (effect == 1) {
                                        WeatherEffects
                                        .setState(1,
                                            -1,
                                            -1);
                                    } else if (effect == 2) {
                                        WeatherEffects
                                        .setState(2,
                                            -1,
                                            -1);
                                    } else if (effect == 3) {
                                        GameMap.shake(10, 10, true);
                                    }
                                }
                                pos += 2;
                                break;
                            }
                        } // switch
                    } // for c
                    // The offset advances only once the frame's time is reached. While the frame
                    // is still ahead, the same frame is re-read on the next call, so its move
                    // target keeps steering.
                    if (seqStart == scriptTimer) {
                        offsets[s][a] = pos;
                    } else if (seqStart < scriptTimer) {
                        offsets[s][a] = pos;
                    }

                    // Any block with frames left keeps the script running. A finished type-3 block
                    // removes its actor.
                    if (offsets[s][a] < slice.length - 2) {
                        finished = false;
                    } else {
                        if (blk == 3) {
                            EntityManager.remove(target);
                        }
                    }
                    // Each step covers the remaining distance divided by the frames left, so the
                    // target lands exactly on arrivalTime. For example, moving from 0 to 100 with
                    // arrivalTime 4, starting at timer 0, gives steps of 100/5, 80/4, 60/3, 40/2
                    // and 20/1, each 20. With integer division, any remainder is absorbed on the
                    // last step, where the divisor is 1.
                    if (arrivalTime >= 0) {
                        if (blk == 1) {
                            GameMap.cameraX += (x - GameMap.cameraX) /
                                               (arrivalTime - scriptTimer + 1);
                            GameMap.cameraY += (y - GameMap.cameraY) /
                                               (arrivalTime - scriptTimer + 1);
                        } else if (target != null) {
                            target.x += (x - target.x) / (arrivalTime - scriptTimer + 1);
                            target.y += (y - target.y) / (arrivalTime - scriptTimer + 1);
                            target.isOnScreen();
                        }
                    }
                }
            }

            // With every block exhausted, the camera is unlocked, the timer is set to -2 so
            // isRunning and this loop ignore the script, and the loading stage is cleared. The
            // redraw flag is kept while screen 102 is shown or the player has an item use pending.
            if (finished) {
                GameMap.cameraLocked = false;
                timers[s] = -2;
                GameScreen2.loadingStage = 0;
                pending = 0;
                if (GameScreen.screenId != 102 && !EntityManager.player.useItemPending) {
                    GameScreen.redrawNeeded = false;
                }
                // start is tried with the queued index, which is cleared whether or not start
                // accepts it.
                if (queued >= 0) {
                    start(queued);
                    queued = -1;
                }
                // Script 1 on the level found for 102 ends by switching to screen 16.
                if (GameMap.levelIndex == GameMap.indexOfLevel(102) && s == 1) {
                    GameScreen.setScreen(16);
                }
            }
        }
    }
    
    /**
     * Valid only for commands 100 to 104, which index argSizes from 0 to 4.
     */
    private static int argSize(int cmd) {
        return argSizes[cmd - 100];
    }
    
}
