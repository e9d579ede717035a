/*
 * Holds the static state of the level map and its camera, shared by every method here. A cursor
 * walks a grid of encoded cell strings (MapTable.mapLayouts): tileCode slices a cell into fields,
 * moveCursor and cellValueAt turn open edges into level indices, and enterMap or setLevel commit
 * the cursor. loadMapData reads tile layers and packed actor records from an archive;
 * computeSpriteNeeds, loadSpriteIfNeeded and spawnActors then parse those records, and loadLevel
 * places the player and snaps the camera. drawMap needs initBuffers to have made its wrap-around
 * buffer, and updateCamera eases the view toward a focus actor each frame before clamping and
 * shaking it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the map, the camera and the sprite cache form one shared state that
 * each caller reads and changes in place.
 */
public final class GameMap implements Tables, GameData {
    /**
     * levelIndex indexes the per-level tables (levelUnlocked, levelEffects, tile sheet pairs,
     * backdrops); mapIndex picks the layout grid; cursorRow and cursorCol are the committed cell;
     * tileValue is the level index last found by moveCursor or findTileIndex, -1 for none.
     */
    public static int levelIndex, tileValue, mapIndex, cursorRow, cursorCol;
    /**
     * tileRow and tileCol hold a candidate cell until setLevel copies them into the cursor;
     * moveDirection is the last direction taken (0 up, 1 down, 2 left, 3 right) or -1, and
     * loadLevel uses it to place the player.
     */
    static int tileRow, tileCol, moveDirection = -1;
    /**
     * Ids of the two actors loadLevel checks when placing the player after a move; unloadLevel
     * sets both back to -1.
     */
    static int actorIdA = -1, actorIdB = -1;
    /**
     * Sheet ids last loaded by loadTileSheet; -1 means nothing is loaded yet, so the first request
     * always loads.
     */
    private static int loadedOverlayId = -1;
    private static int loadedBaseId = -1;
    static long delayTicks;
    static int phase;
    static boolean delayActive, moveActive, hasEntryMessage, messageShown;
    /**
     * A 256x336 image is 16 columns by 21 rows of 16-pixel tiles, one column and one row more than
     * the 240x320 view, so a view that straddles tile edges still fits.
     */
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    /**
     * While currentBlock is negative drawTiles reads source rows directly; otherwise rows are
     * remapped in blocks of 20 using these fields.
     */
    private static int wrapBlock = -1, currentBlock = -1, previousBlock = -1, blockStart = -1, wrappedRows;
    /**
     * When set, the next drawMap redraws the whole visible tile range instead of only newly
     * exposed edges.
     */
    private static boolean bufferDirty;
    /**
     * drawn* is the tile range the buffer held after the last drawMap; mapCols and mapRows are
     * overwritten by each readLayer, so they end up as the size of the last layer read.
     */
    private static int drawnLeft, drawnTop, drawnRight, drawnBottom, mapCols, mapRows;
    public static int mapPixelWidth, mapPixelHeight;
    private static Image baseTileImage;
    private static FrameSet overlayTileSet;
    private static FrameSet baseTileSet;
    /**
     * Pixel bounds of horizontal scrolling set by loadLevel from nearby type-24 actors; drawMap
     * scales the camera between them onto the back layer.
     */
    private static int scrollLeft, scrollRight;
    /**
     * One bitmask per level; tryUnlock sets bit n once the script for flag n has run, and
     * spawnActors checks the same bits.
     */
    static byte[] levelUnlocked = new byte[GameData.levelCount];
    /**
     * Sprite slots indexed by sprite number; spriteNeeded below has the same 83 entries, and every
     * slot number used must stay below 83.
     */
    public static FrameSet[] spriteCache = new FrameSet[83];
    /**
     * Each layer has one byte per cell, the tile index, with 255 meaning empty; each flip array
     * packs four cells per byte, two bits each, the first cell in the top bits.
     */
    private static byte[] baseLayer;
    private static byte[] baseFlips;
    private static byte[] overlayLayer;
    private static byte[] overlayFlips;
    /**
     * Size of the base layer, copied in loadMapData before later readLayer calls overwrite mapCols
     * and mapRows.
     */
    private static int backCols;
    private static int backRows;
    private static int[] spriteNeeded = new int[83];
    /**
     * Records of a count byte followed by that many little-endian 16-bit values; the first value
     * is the actor type.
     */
    private static byte[] rawActorData;
    private static byte[] rawExtraData;
    static int spawnCount;
    public static int cameraX, cameraY, targetCameraX, targetCameraY;
    /**
     * cameraStep* is the move applied by the last updateCamera call, and zero counts as settled on
     * that axis.
     */
    private static int cameraStepX, cameraStepY, driftX, driftY;
    /**
     * Extra camera bounds used at the end of updateCamera; a value of 0 disables that bound, and a
     * snap resets all four to 0.
     */
    public static int cameraMinX, cameraMaxX, cameraMinY, cameraMaxY;
    /**
     * Largest per-frame camera move, 0 on the first frame, ramping up by one to 20.
     */
    private static int cameraSpeed;
    private static int lastFocusFixedX;
    public static boolean cameraLocked;
    /**
     * The view as left, top, right and bottom, written after shake is applied.
     */
    public static short[] cameraRect = new short[4];
    private static int focusTimer;
    /**
     * shakeAmount above 0 means a shake is running; shakeCount -1 selects the decaying alternating
     * shake, a positive count the fixed-size one.
     */
    static int shakeAmount;
    private static int shakeCount;
    static boolean shakeVertical;
    /**
     * Step of the focus sequence run by updateCamera when flag bit 4 is passed; setMode resets it
     * and focusTimer to 0.
     */
    private static int focusState;
    private static boolean focusPaused = false;
    public static GameActor focusActor;
    private static GameActor previousFocus;
    public static int mode;
    /**
     * Counts updateCamera calls; on the first call (0) the camera speed is forced to 0.
     */
    private static int frameCount;

    /**
     * Commits the candidate cell from moveCursor or findTileIndex as the cursor together with its
     * level index.
     */
    static void setLevel(int index) {
        levelIndex = index;
        cursorRow = tileRow;
        cursorCol = tileCol;
    }

    /**
     * Linear search returning the position of the first entry equal to levelId in
     * GameData.levelIds, or -1 when no entry matches.
     */
    static int indexOfLevel(int levelId) {
        int found = -1;
        for (int k = 0; k < GameData.levelIds.length; k++)
            if (levelId == GameData.levelIds[k]) {
                found = k;
                break;
            }
        return found;
    }

    /**
     * Slices one field out of a cell string: -1 gives the first four characters, 0 to 3 one edge
     * character per direction, 4 the cell kind, 6 a three-digit level id, 10 one digit, 12, 17 and
     * 22 four characters each, and 27 the rest; any other field returns the whole string.
     */
    static String tileCode(int map, int row, int col, int field) {
        // A map, row or column at or past the end of its array yields null rather than a cell.
        if (map >= MapTable.mapLayouts.length
                || row >= MapTable.mapLayouts[map].length
                || col >= MapTable.mapLayouts[map][row].length)
            return null;
        String tile = MapTable.mapLayouts[map][row][col];
        // Empty strings mark absent cells and return null.
        if (tile.length() == 0)
            return null;
        // A one-character cell returns "w" for every field, so cellValueAt reads it as -2 and
        // field 4 reads it as a "w" cell.
        if (tile.length() == 1)
            return "w";
        if (field == -1)
            tile = tile.substring(0, 4);
        else if (field == 0 || field == 1 || field == 2 || field == 3)
            tile = tile.substring(field, field + 1);
        else if (field == 4)
            tile = tile.substring(field, field + 1);
        else if (field == 6)
            tile = tile.substring(field, field + 3);
        else if (field == 10)
            tile = tile.substring(field, field + 1);
        else if (field == 12 || field == 17 || field == 22)
            tile = tile.substring(field, field + 4);
        else if (field == 27)
            tile = tile.substring(field);
        // For example, with field 6 characters 6, 7 and 8 are returned, which cellValueAt parses
        // as a decimal level id.
        return tile;
    }

    /**
     * Returns the level index of the cell one step in direction dir (0 up, 1 down, 2 left, 3
     * right) when that edge character is "1", else -1; no state changes.
     */
    static int neighborTile(int row, int col, int dir) {
        // The starting cell must exist, since its edge string is compared directly.
        String dirEdge = tileCode(mapIndex, row, col, dir);
        int tileIndex;
        if (dirEdge.equals("1")) {
            if (dir == 0)
                row--;
            else if (dir == 1)
                row++;
            else if (dir == 2)
                col--;
            else if (dir == 3)
                col++;
            tileIndex = cellValueAt(mapIndex, row, col);
        } else
            tileIndex = -1;
        return tileIndex;
    }

    /**
     * Same stepping as neighborTile, but records the target in tileRow, tileCol and tileValue and
     * sets moveDirection; the cursor itself changes only when setLevel is called.
     */
    static boolean moveCursor(int row, int col, int dir) {
        tileValue = -1;
        String dirEdge = tileCode(mapIndex, row, col, dir);
        // On a closed edge the candidate stays on the start cell and tileValue stays -1, and false
        // is returned.
        tileRow = row;
        tileCol = col;
        if (dirEdge.equals("1")) {
            if (dir == 0)
                tileRow--;
            else if (dir == 1)
                tileRow++;
            else if (dir == 2)
                tileCol--;
            else if (dir == 3)
                tileCol++;
            tileValue = cellValueAt(mapIndex, tileRow, tileCol);
            moveDirection = dir;
            return true;
        }
        return false;
    }

    /**
     * True when the cursor cell's kind character (field 4) is "e"; loadLevel and spawnActors
     * branch on this.
     */
    static boolean isExitCell() {
        String s = tileCode(mapIndex, cursorRow, cursorCol, 4);
        if (s.equals("e")) {
            return true;
        }
        return false;
    }

    /**
     * Finds the first "s" cell scanning row by row, makes it the cursor and level, then picks
     * moveDirection from a neighbouring "w" cell so loadLevel places the player as if entering
     * from that side.
     */
    static void enterMap(int map) {
        int startRow = -1;
        int startCol = -1;
        // The inner break only leaves the column loop, so the row loop checks startRow to stop as
        // well.
        for (int row = 0; row < MapTable.mapLayouts[map].length;
                row++) {
            for (int col = 0;
                    col < MapTable.mapLayouts[map][row].length; col++) {
                String s = tileCode(map, row, col, 4);
                if (s != null && s.equals("s")) {
                    startRow = row;
                    startCol = col;
                    break;
                }
            }
            if (startRow != -1)
                break;
        }
        int index = cellValueAt(map, startRow, startCol);
        // setLevel also copies tileRow and tileCol into the cursor, which the next lines overwrite
        // with the start cell.
        setLevel(index);
        mapIndex = map;
        cursorRow = startRow;
        cursorCol = startCol;
        moveDirection = -1;
        // Neighbours are checked left, right, up, down and the first match wins: a "w" cell to the
        // left gives 3 (moving right), one to the right gives 2, above gives 1, below gives 0;
        // with none moveDirection stays -1.
        if (cursorCol > 0 && "w".equals(tileCode(mapIndex, cursorRow, cursorCol - 1, 4)))
            moveDirection = 3; else if (cursorCol < MapTable.mapLayouts[mapIndex][cursorRow].length - 1
                && "w".equals(tileCode(mapIndex, cursorRow, cursorCol + 1, 4)))
            moveDirection = 2; else if (cursorRow > 0
                && "w".equals(tileCode(mapIndex, cursorRow - 1, cursorCol, 4)))
            moveDirection = 1; else if (cursorRow < MapTable.mapLayouts[mapIndex].length - 1
                && "w".equals(tileCode(mapIndex, cursorRow + 1, cursorCol, 4)))
            moveDirection = 0;
    }

    /**
     * Scans row by row for the first cell whose level index equals value and records it as the
     * candidate; -2 finds the first one-character cell.
     */
    static int findTileIndex(int map, int value) {
        for (int row = 0; row < MapTable.mapLayouts[map].length;
                row++) {
            for (int col = 0;
                    col < MapTable.mapLayouts[map][row].length; col++) {
                int cell = cellValueAt(map, row, col);
                if (value == cell) {
                    tileValue = value;
                    tileRow = row;
                    tileCol = col;
                    return cell;
                }
            }
        }
        return -1;
    }

    /**
     * Returns -1 for no cell, -2 for a one-character cell, otherwise the position of the parsed
     * three-digit id in GameData.levelIds, which is itself -1 when the id is not listed.
     */
    static int cellValueAt(int map, int row, int col) {
        String tile = tileCode(map, row, col, 6);
        if (tile == null) return -1;
        if (tile.equals("w")) return -2;
        return indexOfLevel(Integer.parseInt(tile));
    }

    static void paint(Graphics g) {
    }

    /**
     * Returns the type-24 actor nearest the player on one side, or null; startSide looks left of
     * the player among reserveA 10, the other side right of the player among reserveA 11.
     */
    private static GameActor findNearestDoor(boolean startSide) {
        // The starting best is the map edge, so a candidate must be strictly nearer than that
        // edge; with the player at x 300, an actor at x 100 is taken because 200 is less than 300.
        int bestX = startSide ? 0 : mapCols << 4;
        GameActor candidate = null;
        int i = 0;
        while (i < EntityManager.entities.size()) {
            GameActor actor = (GameActor) EntityManager.entities.elementAt(i);
            if (actor != null && actor.typeId == 24) {
                // With startSide true, only actors with reserveA 10 and x below the player fall to
                // the else branch; every other actor reaches the inner test, which needs startSide
                // false.
                if (!startSide || actor.reserveA != 10 || actor.x >= EntityManager.player.x) {
                    if (!startSide && actor.reserveA == 11 && actor.x > EntityManager.player.x
                            && Math.abs(actor.x - EntityManager.player.x) < Math.abs(bestX - EntityManager.player.x)) {
                        bestX = actor.x;
                        candidate = actor;
                    }
                } else if (Math.abs(actor.x - EntityManager.player.x) < Math.abs(bestX - EntityManager.player.x)) {
                    bestX = actor.x;
                    candidate = actor;
                }
            }
            i++;
        }
        return candidate;
    }

    // Tiles are cached in a 256x336 wrap-around buffer; only newly exposed
    // columns and rows are redrawn before the buffer is copied to the screen.
    static void drawMap(Graphics g) {
        // Maps the camera's offset inside the scroll bounds onto the back layer's width, a
        // parallax ratio; with bounds 0 and 1280 and 40 back columns, scrollX = cameraX * 24 / 64,
        // so camera 640 gives 240.
        int scrollX = (cameraX - scrollLeft) * (backCols - 16) / ((scrollRight - scrollLeft) / 16 - 16);
        // Same scaling vertically against 21 buffer rows; with 30 back rows and 60 map rows,
        // cameraY 390 gives 390 * 9 / 39 = 90.
        int scrollY = cameraY * (backRows - 21) / (mapRows - 21);
        // Integer division truncates toward zero, so a negative scrollY is shifted down one tile
        // first: -5 becomes -21 and gives top row -1 instead of 0.
        if (scrollY < 0) {
            scrollY -= 16;
        }
        // A 240-pixel view spans up to 16 columns; scrollX 40 gives columns 2 to 17, and scrollY 8
        // gives rows 0 to 20, the full 21 rows of the buffer.
        int left = scrollX / 16;
        int fillLeft = left;
        int right = (scrollX + 240 - 1) / 16;
        int fillRight = right;
        int top = scrollY / 16;
        int bottom = (scrollY + 320 - 1) / 16;
        // Restores scrollY after the division shift so the blit offsets use the real position.
        if (scrollY < 0) {
            scrollY += 16;
        }
        // Left and top are clamped into the back layer; fillLeft and fillRight bound the columns
        // the vertical pass below redraws.
        if (left < 0) {
            left = 0;
            fillLeft = 0;
        } else if (left > backCols - 1) {
            fillLeft = left = backCols - 1;
        }
        if (top < 0) {
            top = 0;
        } else if (top > backRows - 1) {
            top = backRows - 1;
        }
        // When the new columns overlap the old ones, only the exposed strip is drawn, and fillLeft
        // or fillRight moves to the old edge so the vertical pass does not redraw that strip; with
        // no overlap the whole range is redrawn.
        if (!bufferDirty && (left != drawnLeft || right != drawnRight)) {
            if (right >= drawnLeft && left <= drawnRight) {
                if (left < drawnLeft) {
                    fillLeft = drawnLeft;
                    drawTiles(bufferGraphics, left, top,
                            drawnLeft - 1, bottom);
                } else if (right > drawnRight) {
                    fillRight = drawnRight;
                    drawTiles(bufferGraphics, drawnRight + 1,
                            top, right, bottom);
                }
            } else {
                bufferDirty = true;
            }
        }
        // The vertical pass draws only exposed rows, across the columns not already covered by the
        // horizontal pass.
        if (!bufferDirty && (top != drawnTop || bottom != drawnBottom)) {
            if (bottom >= drawnTop && top <= drawnBottom) {
                if (top < drawnTop) {
                    drawTiles(bufferGraphics, fillLeft, top, fillRight,
                            drawnTop - 1);
                } else if (bottom > drawnBottom) {
                    drawTiles(bufferGraphics, fillLeft, drawnBottom + 1, fillRight,
                            bottom);
                }
            } else {
                bufferDirty = true;
            }
        }
        // Full redraw after a jump, a new tile sheet or initBuffers.
        if (bufferDirty) {
            bufferDirty = false;
            drawTiles(bufferGraphics, left, top, right, bottom);
        }
        // Remembered so the next call can compare and draw only the difference.
        drawnLeft = left;
        drawnTop = top;
        drawnRight = right;
        drawnBottom = bottom;
        // Brings a negative scrollY into 0..335 so the modulo below is not negative; -5 becomes
        // 331.
        if (scrollY < 0) {
            scrollY = scrollY % 336 + 336;
        }
        // Tile column c sits at pixel (c % 16) * 16 and 16 * 16 = 256, so map pixel x lives at x %
        // 256 in the buffer, and likewise y % 336 vertically.
        int srcX = scrollX % 256;
        int srcY = scrollY % 336;
        int endX = (scrollX + 240) % 256;
        int endY = (scrollY + 320) % 336;
        // When the view wraps past the buffer edge, endX ends up below srcX; for scrollX 300, srcX
        // is 44 and endX 28, so 212 pixels come from the right end of the buffer and 28 from its
        // left.
        if (endX > srcX) {
            if (endY > srcY) {
                blitBuffer(g, srcX, srcY, 240, 320, 0, 0);
            } else {
                // Vertical wrap: the part from srcY to the buffer bottom is 336 - srcY = 320 -
                // endY rows high, and the rest is taken from the buffer top and placed under it.
                blitBuffer(g, srcX, srcY, 240, 320 - endY,
                        0, 0);
                blitBuffer(g, srcX, 0, 240, endY, 0, 320 - endY);
            }
        } else if (endY > srcY) {
            // Horizontal wrap only: the strip from srcX to the right edge comes first, then the
            // first endX columns beside it.
            blitBuffer(g, srcX, srcY, 240 - endX, 320, 0, 0);
            blitBuffer(g, 0, srcY, endX, 320, 240 - endX, 0);
        } else {
            // Both axes wrap, so the view is stitched from four corner pieces of the buffer.
            blitBuffer(g, srcX, srcY, 240 - endX, 320 - endY,
                    0, 0);
            blitBuffer(g, srcX, 0, 240 - endX, endY, 0, 320 - endY);
            blitBuffer(g, 0, srcY, endX, 320 - endY,
                    240 - endX, 0);
            blitBuffer(g, 0, 0, endX, endY,
                    240 - endX, 320 - endY);
        }
    }

    /**
     * Draws the backdrop shared by each group of 14 levels: frame [1] of its sprite along y 320
     * and frame [2] along y 0, each three times 280 pixels apart; a frame id of -1 skips that row,
     * and the sprite slot must already be loaded.
     */
    public static void drawBackdrop(Graphics g, int offsetX) {
        int backdropIndex = levelIndex / 14;
        // For offsetX 1 to 280 this yields 280 and for 0 it yields 0; with offsetX 100 the copies
        // go at x 0, 280 and 560.
        int startX = (0 - offsetX + 280) % 280;
        startX += offsetX;
        if (GameData.backdrops[backdropIndex][1] != -1) {
            spriteCache[GameData.backdrops[backdropIndex][0]].drawFrame(g, GameData.backdrops[backdropIndex][1],
                    startX - 280, 320, 0, offsetX, 0, true);
            spriteCache[GameData.backdrops[backdropIndex][0]].drawFrame(g, GameData.backdrops[backdropIndex][1],
                    startX, 320, 0, offsetX, 0, true);
            spriteCache[GameData.backdrops[backdropIndex][0]].drawFrame(g, GameData.backdrops[backdropIndex][1],
                    startX + 280, 320, 0, offsetX, 0, true);
        }
        if (GameData.backdrops[backdropIndex][2] != -1) {
            spriteCache[GameData.backdrops[backdropIndex][0]].drawFrame(g, GameData.backdrops[backdropIndex][2],
                    startX - 280, 0, 0, offsetX, 0, true);
            spriteCache[GameData.backdrops[backdropIndex][0]].drawFrame(g, GameData.backdrops[backdropIndex][2],
                    startX, 0, 0, offsetX, 0, true);
            spriteCache[GameData.backdrops[backdropIndex][0]].drawFrame(g, GameData.backdrops[backdropIndex][2],
                    startX + 280, 0, 0, offsetX, 0, true);
        }
    }

    /**
     * Draws map tiles left..right, top..bottom into the buffer at (col % 16, row % 21), base layer
     * first and overlay on top, so a cell overwrites whatever an earlier map cell left in the same
     * slot.
     */
    private static void drawTiles(Graphics g, int left, int top, int right, int bottom) {
        int row = top;
        while (row <= bottom) {
            int bufferRow = row % 21;
            int sourceRow;
            // With block remapping on, each row above blockStart moves to the next block of 20 (or
            // back to wrapBlock, counting wrappedRows), and the source row is taken from the block
            // counted from the bottom of the back layer.
            if (currentBlock < 0) {
                sourceRow = row;
            } else {
                if (row < blockStart) {
                    previousBlock = currentBlock;
                    if (wrapBlock < 0 || wrapBlock > currentBlock) {
                        currentBlock++;
                    } else {
                        wrappedRows += currentBlock - wrapBlock + 1;
                        currentBlock = wrapBlock;
                    }
                    blockStart -= 20;
                }
                // With 60 back rows and currentBlock 0, row 5 reads source row 5 % 20 + 2 * 20 =
                // 45; rows outside the current block use previousBlock instead.
                if (row >= blockStart && row < blockStart + 20) {
                    sourceRow = row % 20 + (backRows / 20 - 1
                            - currentBlock) * 20;
                } else {
                    sourceRow = row % 20 + (backRows / 20 - 1
                            - previousBlock) * 20;
                }
                // A negative result is folded into 0..19, since Java's % keeps the sign: -3
                // becomes 17.
                if (sourceRow < 0) {
                    sourceRow %= 20;
                    if (sourceRow < 0) {
                        sourceRow += 20;
                    }
                }
            }
            int col = left;
            while (col <= right) {
                int bufferCol = col % 16;
                // Source cell index into the layers; cells outside the base layer array, or
                // holding 255, draw nothing.
                int cell = col + sourceRow * backCols;
                int drawY = bufferRow << 4;
                int drawX = bufferCol << 4;
                int transform = 0;
                if (baseLayer != null
                        && (cell >= 0 && cell < baseLayer.length)
                        && (baseLayer[cell] & 0xff) != 255) {
                    int flip = 0;
                    int tile = baseLayer[cell] & 0xff;
                    // Two flip bits per cell, first cell of each byte in the top bits: cell 6 is
                    // byte 1, shift (3 - 2) * 2 = 2, bits 3 and 2.
                    int flagByte = baseFlips[cell >> 2] & 0xff;
                    int shift = (3 - (cell & 0x3)) << 1;
                    flip = flagByte >> shift & 0x3;
                    // Bit 0 gives MIDP transform 2 (mirror) and bit 1 adds 1 (mirror rotated 180,
                    // a vertical flip), so both bits give 3, a 180 rotation.
                    if (flip != 0) {
                        if ((flip & 0x1) != 0) {
                            transform = 2;
                        }
                        if ((flip & 0x2) != 0) {
                            transform |= 1;
                        }
                    }
                    // Tile n is found as if tiles lay in one long row and then wrapped by sheet
                    // width: with a 128-pixel sheet, tile 11 gives x 176 % 128 = 48 and y (176 /
                    // 128) * 16 = 16.
                    int srcX = tile << 4;
                    int srcY = (tile << 4) / baseTileImage.getWidth();
                    srcX %= baseTileImage.getWidth();
                    srcY <<= 4;
                    g.drawRegion(baseTileImage, srcX, srcY, 16, 16,
                            transform, drawX, drawY, (Graphics.TOP
                                | Graphics.LEFT));
                }
                // The overlay reuses the same cell index and decoding, against its own sheet's
                // first image in the current palette.
                transform = 0;
                drawY = bufferRow << 4;
                drawX = bufferCol << 4;
                int overlayCell = col + sourceRow * backCols;
                if (overlayCell >= 0 && overlayCell < overlayLayer.length
                        && (overlayLayer[overlayCell] & 0xff) != 255) {
                    transform = 0;
                    int tile = overlayLayer[overlayCell] & 0xff;
                    int flip = overlayFlips[overlayCell >> 2] & 0xff;
                    int shift = (3 - (overlayCell & 0x3)) << 1;
                    flip = flip >> shift & 0x3;
                    if (flip != 0) {
                        if ((flip & 0x1) != 0) {
                            transform = 2;
                        }
                        if ((flip & 0x2) != 0) {
                            transform |= 1;
                        }
                    }
                    Image image
                            = overlayTileSet.images[overlayTileSet.paletteIndex][0];
                    g.drawRegion(image,
                            (tile << 4) % image.getWidth(),
                            (tile << 4) / image.getWidth() << 4, 16,
                            16, transform, drawX, drawY, (Graphics.TOP
                                    | Graphics.LEFT));
                }
                col++;
            }
            row++;
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer offset so buffer point (srcX,
     * srcY) lands on (dstX, dstY); only the clipped part shows.
     */
    private static void blitBuffer(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        g.setClip(dstX, dstY, w, h);
        g.drawImage(bufferImage, dstX - srcX, dstY - srcY,
                (Graphics.TOP | Graphics.LEFT));
    }

    /**
     * The buffer is created once and reused; every call marks it dirty so the next drawMap redraws
     * the whole view.
     */
    static void initBuffers() {
        if (bufferImage == null) {
            bufferImage = Image.createImage(256, 336);
        }
        if (bufferGraphics == null) {
            bufferGraphics = bufferImage.getGraphics();
        }
        bufferDirty = true;
    }

    /**
     * True for the pairs 0/1 and 2/3 in either order, that is up and down or left and right in the
     * direction encoding used here.
     */
    private static boolean areOpposite(int first, int second) {
        if (first == 0 && second == 1) {
            return true;
        }
        if (second == 0 && first == 1) {
            return true;
        }
        if (first == 2 && second == 3) {
            return true;
        }
        if (second == 2 && first == 3) {
            return true;
        }
        return false;
    }

    /**
     * Resets the delay, phase and move flags that startDelay sets.
     */
    static void clearDelay() {
        delayTicks = 0L;
        delayActive = false;
        phase = 0;
        moveActive = false;
    }

    /**
     * Starts a 500-tick delay with phase 4 and the move flag set.
     */
    static void startDelay(int i) {
        delayTicks = 500L;
        delayActive = true;
        phase = 4;
        moveActive = true;
    }

    /**
     * Prepares the player and camera after the level's data, sheets and entities are in place;
     * findNearestDoor reads the entity list and mapCols, so spawnActors and loadMapData must
     * already have run.
     */
    public static void loadLevel(boolean bool) {
        clearDelay();
        EntityManager.player.removeFlags(32);
        EntityManager.player.removeFlags(128);
        // Slot 0 is the player's sprite; its variant is the hero class divided by 3.
        spriteCache[0].setVariant(Hero.heroClass / 3);
        EntityManager.player.visible = false;
        // After a move, the player is placed beside whichever of the two actors has reserveA
        // opposite to the direction of travel, the first one winning when both match.
        if (moveDirection != -1) {
            GameActor first = EntityManager.findById(actorIdA);
            GameActor second = EntityManager.findById(actorIdB);
            GameActor door = null;
            if (first != null && areOpposite(first.reserveA, moveDirection)) {
                door = first;
            } else if (second != null && areOpposite(second.reserveA, moveDirection)) {
                door = second;
            }
            if (door != null) {
                // The player goes 48 pixels past the actor's hitbox on the far side of travel; for
                // hitbox (100, 200, 132, 260) and direction 3, x = 132 + 48 = 180 and y = (200 +
                // 260) / 2 = 230.
                if (moveDirection == 0) {
                    EntityManager.player.x = door.x;
                    EntityManager.player.y = door.hitbox[1]
                            - 48;
                } else if (moveDirection == 1) {
                    EntityManager.player.x = door.x;
                    EntityManager.player.y = door.hitbox[3]
                            + 48;
                } else if (moveDirection == 2) {
                    EntityManager.player.setMoveAxis(2);
                    EntityManager.player.x = door.hitbox[0]
                            - 48;
                    EntityManager.player.y = (door.hitbox[1]
                            + door.hitbox[3]) / 2;
                } else if (moveDirection == 3) {
                    EntityManager.player.setMoveAxis(3);
                    EntityManager.player.x = door.hitbox[2]
                            + 48;
                    EntityManager.player.y = (door.hitbox[1]
                            + door.hitbox[3]) / 2;
                }
            }
        }
        hasEntryMessage = false;
        // On map 0, any cursor cell that is not "e" gets the entry sprite loaded and messageShown
        // reset.
        if (mapIndex == 0) {
            String string = tileCode(mapIndex, cursorRow, cursorCol, 4);
            if (string == null || !string.equals("e")) {
                hasEntryMessage = true;
                GameScreen2.effectSprite = ResourceArchive.loadSprite("/m8");
                GameScreen2.effectSprite.build(0, 0, -1, -1);
                GameScreen2.effectSprite.finishLoad();
                messageShown = false;
            }
        }
        // The horizontal scroll range runs from 16 pixels left of the nearest left actor to 16
        // pixels right of the nearest right one, or the full map width when one side has none.
        GameActor leftDoor = findNearestDoor(true);
        GameActor rightDoor = findNearestDoor(false);
        if (leftDoor == null) {
            scrollLeft = 0;
        } else {
            scrollLeft
                    = leftDoor.x - 16;
        }
        if (rightDoor == null) {
            scrollRight = mapCols << 4;
        } else {
            scrollRight
                    = rightDoor.x + 16;
        }
        // Flag bit 2 snaps the camera straight onto the player and clears the extra bounds.
        updateCamera(2);
        setMode(1);
        GameScreen.redrawNeeded = false;
        // Field 10 is the digit of the script to trigger for this cell; 0 triggers nothing.
        String string = tileCode(mapIndex, cursorRow, cursorCol, 10);
        int flagBit = Integer.parseInt(string);
        tryUnlock(flagBit);
        // The level's effect bits are stored and applied at once.
        int effects = GameData.levelEffects[levelIndex];
        GameScreen2.effectMask = effects;
        GameScreen2.applyEffects(GameScreen2.effectMask);
    }

    /**
     * Runs script flagBit - 1 the first time this bit is seen for the current level: flagBit 3
     * tests and sets mask 8 and starts script 2; returns false without a script when the bit is
     * already set or flagBit is 0 or less.
     */
    static boolean tryUnlock(int flagBit) {
        if (flagBit > 0 && (levelUnlocked[levelIndex] & 1 << flagBit) == 0) {
            // The player is stopped and reset to action 0 before the script starts.
            EntityManager.player.setZeroSpeeds();
            EntityManager.player.height = 0;
            EntityManager.player.setAction(0, false, true);
            levelUnlocked[levelIndex] |= 1 << flagBit;
            return ScriptRunner.start(flagBit - 1);
        }
        return false;
    }

    /**
     * Drops the level's actors, popups and scripts, then frees every cached sprite whose slot is
     * not listed in column 0 of ActorTypes.spriteDefs, so those listed slots survive across
     * levels.
     */
    public static void unloadLevel() {
        actorIdA = -1;
        actorIdB = -1;
        hasEntryMessage = false;
        if (GameScreen2.effectSprite != null) {
            GameScreen2.effectSprite = null;
        }
        clearActors();
        GameScreen2.clearPopups();
        ScriptRunner.unload();
        for (int i = 0; i < spriteCache.length; i++) {
            if (spriteCache[i] != null) {
                boolean keep = false;
                if (i != -1) {
                    for (int k = 0;
                            k < ActorTypes.spriteDefs.length; k++) {
                        if (i == ActorTypes.spriteDefs[k][0]) {
                            keep = true;
                            break;
                        }
                    }
                }
                if (!keep) {
                    spriteCache[i] = null;
                }
            }
        }
    }

    public static FrameSet getSprite(int index) {
        return spriteCache[index];
    }

    /**
     * Loads the sprite of spriteDefs row i into its slot if missing; a row whose column 2 is set
     * loads that second sprite, merges it into the first with buildWith and clears its slot, so
     * only the merged sprite stays cached.
     */
    public static void loadSpritesFor(int i) {
        if (i != -1) {
            if (i >= 0 && i < ActorTypes.spriteDefs.length) {
                if (ActorTypes.spriteDefs[i][0] != -1
                        && spriteCache[ActorTypes.spriteDefs[i][0]] == null) {
                    spriteCache[ActorTypes.spriteDefs[i][0]] = GameScreen2.loadNumberedSprite(ActorTypes.spriteDefs[i][0]);
                    if (ActorTypes.spriteDefs[i][2] != -1) {
                        if (spriteCache[ActorTypes.spriteDefs[i][2]] == null) {
                            spriteCache[ActorTypes.spriteDefs[i][2]] = GameScreen2.loadNumberedSprite(ActorTypes.spriteDefs[i][2]);
                        }
                        spriteCache[ActorTypes.spriteDefs[i][0]].buildWith(0, 0, -1,
                                spriteCache[ActorTypes.spriteDefs[i][2]]);
                        spriteCache[ActorTypes.spriteDefs[i][2]] = null;
                        spriteCache[ActorTypes.spriteDefs[i][0]].finishLoad();
                    } else {
                        spriteCache[ActorTypes.spriteDefs[i][0]].build(0, 0, -1, -1);
                        spriteCache[ActorTypes.spriteDefs[i][0]].finishLoad();
                    }
                }
            } else if (i == ActorTypes.spriteDefs.length) {
                // i equal to the row count is a special request that sets each hero part on slot 0
                // and its variant, so slot 0 must already be loaded.
                for (int k = 0; k < GameData.heroParts.length; k++) {
                    spriteCache[0].setPart(k,
                            GameData.heroParts[k]);
                }
                spriteCache[0].setVariant(Hero.heroClass / 3);
            }
        }
    }

    /**
     * Returns the layer bytes of entry, then takes the layer's columns and rows from the first two
     * unsigned shorts of entry + 1.
     */
    private static byte[] readLayer(int entry) throws IOException {
        byte[] result = ResourceArchive.readEntry(entry);
        ResourceArchive.seekEntry(entry + 1);
        mapCols = ResourceArchive.readUnsignedShort();
        mapRows = ResourceArchive.readUnsignedShort();
        return result;
    }

    /**
     * Entry 0 holds actor records, 9 script data, 3 and 4 the base layer and its size, 5 base
     * flips, 6 and 7 the overlay and its size, 8 overlay flips; entry 1 is read only for the size
     * that follows it.
     */
    static void loadMapData(int index) throws IOException {
        ResourceArchive.open(TextData.mapFiles[index]);
        rawActorData = ResourceArchive.readEntry(0);
        rawExtraData = ResourceArchive.readEntry(9);
        // The script data is handed to ScriptRunner and the reference dropped straight after.
        ScriptRunner.load(rawExtraData);
        rawExtraData = null;
        baseLayer = readLayer(3);
        baseFlips = ResourceArchive.readEntry(5);
        // Saved now because the later readLayer calls overwrite mapCols and mapRows.
        backCols = mapCols;
        backRows = mapRows;
        readLayer(1);
        overlayLayer = readLayer(6);
        overlayFlips = ResourceArchive.readEntry(8);
        ResourceArchive.close();
        // The pixel size comes from the overlay's dimensions, the last layer read, at 16 pixels
        // per tile.
        mapPixelWidth = mapCols << 4;
        mapPixelHeight = mapRows << 4;
    }

    /**
     * Step 0 opens the sheet archive and loads the overlay sheet; step 1 loads the base sheet and
     * closes the archive, so step 1 must follow step 0 with the archive still open.
     */
    static void loadTileSheet(int step) throws IOException {
        if (step == 0) {
            ResourceArchive.open("/58");
            // Sheets come in pairs per level, even index base and odd overlay: level 3 uses
            // entries 6 and 7; an unchanged id is not reloaded.
            if (loadedOverlayId != GameData.tileSheetIds[(levelIndex << 1) + 1]) {
                loadedOverlayId = GameData.tileSheetIds[(levelIndex << 1) + 1];
                overlayTileSet = ResourceArchive.loadSpriteAt(GameData.tileSheetIds[(levelIndex << 1) + 1]);
                if (overlayTileSet != null) {
                    overlayTileSet.selectPalette(0);
                    overlayTileSet.build(0, 0, -1, -1);
                    overlayTileSet.finishLoad();
                }
            }
        } else if (step == 1) {
            // New sheets may change every tile, so the whole buffer is redrawn next frame.
            bufferDirty = true;
            // A base id of -1 leaves the base sheet and image unchanged.
            if (GameData.tileSheetIds[levelIndex << 1] != -1) {
                if (loadedBaseId != GameData.tileSheetIds[levelIndex << 1]) {
                    loadedBaseId = GameData.tileSheetIds[levelIndex << 1];
                    baseTileSet = ResourceArchive.loadSpriteAt(GameData.tileSheetIds[levelIndex << 1]);
                    if (baseTileSet != null) {
                        baseTileSet.selectPalette(0);
                        baseTileSet.build(0, 0, -1, -1);
                        baseTileSet.finishLoad();
                        baseTileImage = baseTileSet.images[0][0];
                    }
                }
            }
            ResourceArchive.close();
        }
    }

    /**
     * Marks each sprite slot the current map needs, from its actor records and the cursor cell's
     * spawn fields; rawActorData must be loaded first.
     */
    static void computeSpriteNeeds() {
        for (int i = 0; i < 83; i++) {
            spriteNeeded[i] = 0;
        }
        short[] params = new short[24];
        int pos = 0;
        while (pos < rawActorData.length) {
            int paramCount = rawActorData[pos++];
            for (int j = 0; j < paramCount; j++) {
                int lo = rawActorData[pos++] & 0xFF;
                // The high byte is sign-extended, so values are signed 16-bit: bytes 0x2C then
                // 0x01 give 300.
                int hi = rawActorData[pos++] << 8;
                params[j] = (short) (lo + hi);
            }
            // ActorTypes.spriteIds maps an actor type to its sprite slot, -1 meaning no sprite.
            if (params[0] < ActorTypes.spriteIds.length
                    && ActorTypes.spriteIds[params[0]] != -1) {
                spriteNeeded[ActorTypes.spriteIds[params[0]]] = 1;
            }
            // Types 14, 5, 6 and 13 need extra slots besides their own, listed here by the actor
            // types whose sprites they use.
            if (params[0] == 14) {
                spriteNeeded[ActorTypes.spriteIds[35]] = 1;
                spriteNeeded[ActorTypes.spriteIds[36]] = 1;
                spriteNeeded[ActorTypes.spriteIds[37]] = 1;
                spriteNeeded[ActorTypes.spriteIds[38]] = 1;
                spriteNeeded[ActorTypes.spriteIds[46]] = 1;
                spriteNeeded[ActorTypes.spriteIds[28]] = 1;
            } else if (params[0] == 5) {
                spriteNeeded[ActorTypes.spriteIds[41]] = 1;
            } else if (params[0] == 6) {
                spriteNeeded[ActorTypes.spriteIds[47]] = 1;
            } else if (params[0] == 13) {
                spriteNeeded[ActorTypes.spriteIds[44]] = 1;
            }
        }
        // Each spawn field is a decimal number: tens pick a row of DataTables.statTable whose
        // column 0 is the actor type, and the last digit is the count spawnActors uses; "0032"
        // gives row 3 and count 2.
        for (int i = 0; i < GameData.spawnFields.length; i++) {
            String string = tileCode(mapIndex, cursorRow, cursorCol,
                    GameData.spawnFields[i]);
            int type = Integer.parseInt(string);
            int category = type / 10;
            // The row is read even when the field is 0, so row 0 must exist.
            int actorType = DataTables.statTable[category][0];
            if (type != 0) {
                spriteNeeded[ActorTypes.spriteIds[actorType]] = 1;
                if (actorType == 14) {
                    spriteNeeded[ActorTypes.spriteIds[35]] = 1;
                    spriteNeeded[ActorTypes.spriteIds[36]] = 1;
                    spriteNeeded[ActorTypes.spriteIds[37]] = 1;
                    spriteNeeded[ActorTypes.spriteIds[38]] = 1;
                    spriteNeeded[ActorTypes.spriteIds[46]] = 1;
                    spriteNeeded[ActorTypes.spriteIds[28]] = 1;
                } else if (actorType == 5) {
                    spriteNeeded[ActorTypes.spriteIds[41]] = 1;
                } else if (actorType == 6) {
                    spriteNeeded[ActorTypes.spriteIds[47]] = 1;
                } else if (actorType == 13) {
                    spriteNeeded[ActorTypes.spriteIds[44]] = 1;
                }
            }
        }
    }

    /**
     * Loads slot i when computeSpriteNeeds marked it and it is not cached yet; slots 83 and above
     * are ignored.
     */
    static void loadSpriteIfNeeded(int i) {
        if (i < 83) {
            if (spriteNeeded[i] == 1 && spriteCache[i] == null) {
                spriteCache[i] = GameScreen2.loadNumberedSprite(i);
                if (spriteCache[i] != null) {
                    boolean hasCompanion = false;
                    // For the listed slots with a link set at i + 1, slot i + 1 is loaded as a
                    // companion and merged in with buildWith without being cached; other slots are
                    // built alone.
                    if (i == 54 || i == -1 || i == 50
                            || i == 56 || i == 58 || i == 64
                            || i == 67 || i == 39 || i == 41
                            || i == 43 || i == 45 || i == 62
                            || i == 60) {
                        if (ActorTypes.spriteLinks[i + 1] != -1) {
                            hasCompanion = true;
                        }
                    }
                    if (hasCompanion) {
                        FrameSet companion = GameScreen2.loadNumberedSprite(i + 1);
                        spriteCache[i].buildWith(0, 0, -1,
                                companion);
                    } else {
                        spriteCache[i].build(0, 0, -1, -1);
                    }
                    spriteCache[i].finishLoad();
                }
            }
        }
    }

    /**
     * Rebuilds the entity list from the actor records, then adds spawn-field actors through
     * EntityManager.spawnActor; spawnCount counts only the pending item placed here.
     */
    static void spawnActors() {
        EntityManager.entities.removeAllElements();
        spawnCount = 0;
        short[] params = new short[24];
        int pos = 0;
        while (pos < rawActorData.length) {
            int paramCount = rawActorData[pos++];
            for (int j = 0; j < paramCount; j++) {
                int lo = rawActorData[pos++] & 0xFF;
                int hi = rawActorData[pos++] << 8;
                params[j] = (short) (lo + hi);
            }
            GameActor actor;
            // A type-0 record with params 4 and 5 both zero is the player: an existing player is
            // reused with a new visual id and a fresh 20-slot children array and added without
            // init, otherwise a new Hero becomes the player.
            if (params[0] == 0 && params[4] == 0) {
                if (params[4] == 0 && params[5] == 0) {
                    if (EntityManager.player != null) {
                        EntityManager.player.visualId = params[1];
                        EntityManager.player.children = new EffectSprite[20];
                        EntityManager.entities.addElement(EntityManager.player);
                        continue;
                    }
                    EntityManager.player = (Hero) (actor = new Hero(0));
                } else {
                    // A type-0 record with param 4 zero and param 5 not zero is an extra Hero,
                    // separate from the player.
                    actor = new Hero(0);
                }
            } else if (GameActor.actionClass(params[0]) > 0) {
                // Types with a positive action class become PlayerSprite, taking param 7.
                actor = new PlayerSprite(params[0], params[7]);
                if (GameActor.actionClass(params[0]) == 2) {
                    // On an exit cell, class 2 records are dropped once the map's flag bit
                    // (mapInfo column 4) is set for this level; otherwise the actor becomes the
                    // pending item at a random spot, x from 0 to the map width, y from 288 to 32
                    // above the map bottom.
                    if (isExitCell()) {
                        int flagBit = GameData.mapInfo[mapIndex][4];
                        if (flagBit > 0 && (levelUnlocked[levelIndex] & 1 << flagBit) != 0) {
                            continue;
                        }
                        EntityManager.pendingItem = (PlayerSprite) actor;
                        EntityManager.pendingItem.init(params);
                        EntityManager.pendingItem.clearHitFlags();
                        EntityManager.pendingItem.x
                                = ResourceArchive.randomRange(0, mapPixelWidth);
                        EntityManager.pendingItem.height = 0;
                        EntityManager.pendingItem.y
                                = ResourceArchive.randomRange(288, mapPixelHeight - 32);
                        EntityManager.entities.addElement(EntityManager.pendingItem);
                        spawnCount++;
                        continue;
                    }
                }
            } else {
                // Remaining types pick their class by id: 22 and 24 animated, 32, 39 and 40
                // frame-based, all others plain.
                if (params[0] == 22 || params[0] == 24) {
                    actor = new AnimatedSprite(params);
                } else if (params[0] == 32 || params[0] == 39 || params[0] == 40) {
                    actor = new FrameSprite(params);
                } else {
                    actor = new GameActor(params);
                }
            }
            actor.init(params);
            EntityManager.entities.addElement(actor);
        }
        for (int i = 0; i < GameData.spawnFields.length; i++) {
            String string = tileCode(mapIndex, cursorRow, cursorCol,
                    GameData.spawnFields[i]);
            int type = Integer.parseInt(string);
            int category = type / 10;
            int count = type % 10;
            if (type != 0) {
                // A field "0032" adds two actors of category 3; a field of 0 adds none.
                for (int j = 0; j < count; j++) {
                    EntityManager.spawnActor(category);
                }
            }
        }
    }

    /**
     * Drops each actor's children before clearing the list, then clears the player's buffs, the
     * pending item and sceneData; EntityManager.player must exist.
     */
    public static void clearActors() {
        int size = EntityManager.entities.size();
        for (int i = 0; i < size; i++) {
            GameActor actor
                    = (GameActor) EntityManager.entities.elementAt(i);
            actor.children = null;
        }
        EntityManager.entities.removeAllElements();
        EntityManager.player.clearBuffs();
        EntityManager.pendingItem = null;
        EntityManager.sceneData = null;
    }

    /**
     * Changing mode restarts the focus sequence in updateCamera.
     */
    private static void setMode(int newMode) {
        mode = newMode;
        focusState = 0;
        focusTimer = 0;
    }

    /**
     * -1 for any focus actor not of type 0; for type 0, 1 when flag bit 1 is set and 0 otherwise,
     * which updateCamera uses as the facing when the actor is not moving.
     */
    private static int focusDirection() {
        if (focusActor.typeId != 0) {
            return -1;
        }
        if (focusActor.actionId >= 8) {
            int action = focusActor.actionId;
        }
        if ((focusActor.flags & 1) != 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Flag bit 2 snaps to the player and clears sceneData and previousFocus unless flags is
     * exactly 3; bit 4 centres on the focus actor and runs the focus sequence; with neither, the
     * camera eases toward a target that leads the focus actor.
     */
    static void updateCamera(int flags) {
        if ((flags & 0x2) != 0) {
            EntityManager.player.updateBoxes();
            focusActor = EntityManager.player;
            if (flags != 3) {
                previousFocus = null;
                EntityManager.sceneData = null;
            }
            driftY = 0;
            driftX = 0;
        }
        if (!cameraLocked) {
            boolean lockX = false;
            boolean lockY = false;
            boolean followScene = false;
            if (EntityManager.sceneData != null && EntityManager.sceneData.rangeBox != null) {
                // sceneData reserveA 0 keeps the focus actor at the offset given by rangeBox minus
                // the scene position and locks both axes; 2 does so per axis when the offset is
                // above 1, and an offset of exactly 1 locks the axis where the target already is.
                switch (EntityManager.sceneData.reserveA) {
                    case 0:
                        targetCameraX
                                = focusActor.x - (EntityManager.sceneData.rangeBox[2]
                                - EntityManager.sceneData.x);
                        targetCameraY
                                = focusActor.y - (EntityManager.sceneData.rangeBox[3]
                                - EntityManager.sceneData.y);
                        followScene = true;
                        lockY = true;
                        lockX = true;
                        break;
                    case 2:
                        {
                            int offsetX = (EntityManager.sceneData.rangeBox[2]
                                    - EntityManager.sceneData.x);
                            int offsetY = (EntityManager.sceneData.rangeBox[3]
                                    - EntityManager.sceneData.y);
                            if (offsetX == 1) {
                                lockX = true;
                            } else if (offsetX > 1) {
                                targetCameraX = (focusActor.x - offsetX);
                                lockX = true;
                            }
                            if (offsetY == 1) {
                                lockY = true;
                            } else if (offsetY > 1) {
                                targetCameraY = (focusActor.y - offsetY);
                                lockY = true;
                            }
                        }
                }
            }
            if ((flags & 0x4) != 0) {
                if (focusActor.hitbox != null) {
                    targetCameraX
                            = (focusActor.hitbox[0]
                                    + focusActor.hitbox[2]) / 2
                            - 120;
                } else {
                    targetCameraX = focusActor.x - 120;
                }
            } else if (!lockX) {
                // Without a lock, the view leads by 48 pixels in the direction of motion or
                // facing: focus x 500 moving right gives 500 - 120 + 48 = 428.
                if (focusActor.velX > 0 || focusDirection() == 1) {
                    targetCameraX = (focusActor.x - 120 + 48);
                } else if (focusActor.velX < 0 || focusDirection() == 0) {
                    targetCameraX = focusActor.x - 120 - 48;
                } else {
                    targetCameraX = focusActor.x - 120;
                }
            }
            if (targetCameraX < 0) {
                targetCameraX = 0;
            }
            if ((flags & 0x4) != 0) {
                if (focusActor.hitbox != null) {
                    targetCameraY
                            = (focusActor.hitbox[1]
                                    + focusActor.hitbox[3]) / 2
                            - 160;
                } else {
                    targetCameraY = focusActor.y - 160;
                }
            } else if (!lockY) {
                targetCameraY = focusActor.y - 160;
                // The target keeps the actor's safeBox at least 32 pixels inside the top and
                // bottom of the 320-pixel view: safeBox top 100 with focus y 300 moves the target
                // from 140 to 68.
                if (focusActor.safeBox[1]
                        < targetCameraY + 32) {
                    targetCameraY
                            = focusActor.safeBox[1] - 32;
                } else if (focusActor.safeBox[3]
                        > targetCameraY + 320 - 32) {
                    targetCameraY
                            = focusActor.safeBox[3] + 32 - 320;
                }
            }
            // sceneData reserveA 1 keeps the target within its hitbox, the left and top edges
            // winning when the box is smaller than the view.
            if (EntityManager.sceneData != null
                    && EntityManager.sceneData.hitbox != null && EntityManager.sceneData.reserveA == 1) {
                short boundLeft = EntityManager.sceneData.hitbox[0];
                short boundTop = EntityManager.sceneData.hitbox[1];
                short boundRight = EntityManager.sceneData.hitbox[2];
                short boundBottom = EntityManager.sceneData.hitbox[3];
                if (targetCameraX < boundLeft) {
                    targetCameraX = boundLeft;
                } else if (targetCameraX + 240 > boundRight) {
                    targetCameraX = boundRight - 240;
                }
                if (targetCameraY < boundTop) {
                    targetCameraY = boundTop;
                } else if (targetCameraY + 320 > boundBottom) {
                    targetCameraY = boundBottom - 320;
                }
            }
            // A focus actor that has not moved horizontally since the last call drops the speed to
            // 6 after the first five frames; otherwise speed ramps by one per call up to 20.
            if ((Math.abs(lastFocusFixedX - focusActor.fixedX) == 0)
                    && frameCount > 5) {
                cameraSpeed = 6;
            } else if (frameCount == 0) {
                cameraSpeed = 0;
            } else if (cameraSpeed < 20) {
                cameraSpeed++;
            }
            lastFocusFixedX = focusActor.fixedX;
            if (targetCameraX < 0) {
                targetCameraX = 0;
            }
            if (targetCameraY < 0) {
                targetCameraY = 0;
            }
            // A snap jumps straight to the target and clears the steps and the extra bounds.
            if ((flags & 0x2) != 0) {
                cameraX = targetCameraX;
                cameraY = targetCameraY;
                cameraStepX = 0;
                cameraStepY = 0;
                cameraMaxY = 0;
                cameraMaxX = 0;
                cameraMinY = 0;
                cameraMinX = 0;
            } else {
                // Horizontal easing stops only when the actor is still, not focusing, not
                // following scene data, and focusDirection gives -1.
                if (focusActor.velX == 0
                        && (flags & 0x4) == 0 && !followScene
                        && focusDirection() == -1) {
                    cameraStepX = 0;
                } else {
                    cameraStepX = easeStep(targetCameraX - cameraX, cameraSpeed);
                }
                // The vertical test has no scene-data condition, so a still focus actor with no
                // facing stops vertical easing.
                if (focusActor.velY == 0
                        && (flags & 0x4) == 0
                        && focusDirection() == -1) {
                    cameraStepY = 0;
                } else {
                    cameraStepY = easeStep(targetCameraY - cameraY, cameraSpeed);
                }
                cameraX += cameraStepX;
                cameraY += cameraStepY;
            }
        }
        // An axis counts as settled when it did not move or was pushed back inside the map.
        boolean settledX = cameraStepX == 0;
        boolean settledY = cameraStepY == 0;
        if (cameraX < 0) {
            cameraX = 0;
            settledX = true;
        } else if (cameraX > mapPixelWidth - 240) {
            // A map narrower than the view pins the camera to 0 instead of a negative position.
            if (mapPixelWidth < 240) {
                cameraX = 0;
            } else {
                cameraX = mapPixelWidth - 240;
            }
            settledX = true;
        }
        if (cameraY < 0) {
            cameraY = 0;
            settledY = true;
        } else if (cameraY > mapPixelHeight - 320) {
            if (mapPixelHeight < 320) {
                cameraY = 0;
            } else {
                cameraY = mapPixelHeight - 320;
            }
            settledY = true;
        }
        // The focus sequence advances only when flag bit 4 is passed and both axes are settled.
        if ((flags & 0x4) != 0 && settledX && settledY) {
            focusTimer++;
            if (focusState == 0) {
                // On the second settled call the focus actor's flags 32 and 128 are cleared and
                // the sequence moves to state 1.
                if (focusTimer == 2) {
                    focusActor.removeFlags(32);
                    focusActor.removeFlags(128);
                    focusState = 1;
                } else if (focusTimer > 4) {
                    GameActor source = null;
                    GameActor next = null;
                    boolean switched;
                    if (source.reserveB != -1) {
                        next = EntityManager.findById(source.reserveB);
                        source.reserveB = -1;
                    } else if (source.reserveC != -1) {
                        next = EntityManager.findById(source.reserveC);
                        source.reserveC = -1;
                    } else if (source.reserveD != -1) {
                        next = EntityManager.findById(source.reserveD);
                        source.reserveD = -1;
                    }
                    if (next != null) {
                        next.addFlags(32);
                        focusActor = next;
                        setMode(4);
                        GameScreen2.exitRequested = true;
                        switched = true;
                    } else {
                        switched = false;
                    }
                    if (!switched) {
                        focusActor = EntityManager.player;
                        focusTimer = 0;
                        focusState = 2;
                    }
                }
            } else if (focusState == 2) {
                // State 2 returns to normal mode and clears the exit request.
                setMode(1);
                GameScreen2.exitRequested = false;
                focusTimer = 0;
            }
        }
        // The extra bounds apply only when positive, after the map clamp, so they can hold the
        // view inside a smaller region.
        if (cameraMinX > 0 && cameraX < cameraMinX) {
            cameraX = cameraMinX;
        } else if (cameraMaxX > 0 && cameraX > cameraMaxX - 240) {
            cameraX = cameraMaxX - 240;
        }
        if (cameraMinY > 0 && cameraY < cameraMinY) {
            cameraY = cameraMinY;
        } else if (cameraMaxY > 0 && cameraY > cameraMaxY - 320) {
            cameraY = cameraMaxY - 320;
        }
        if (shakeAmount > 0) {
            // The decaying shake alternates sign as the amount drops: amount 4 adds +4, then -4,
            // +2, -2, then stops at 0.
            if (shakeCount == -1) {
                int offset = shakeAmount;
                if (shakeAmount % 2 != 0) {
                    offset = -offset - 1;
                }
                if (shakeVertical) {
                    cameraY += offset;
                } else {
                    cameraX += offset;
                }
                shakeAmount--;
            } else {
                // A counted shake alternates up and down by count parity when vertical and shifts
                // right each step when horizontal; it ends when the count reaches 0.
                if (shakeVertical) {
                    if (shakeCount % 2 == 1) {
                        cameraY += shakeAmount;
                    } else {
                        cameraY -= shakeAmount;
                    }
                } else {
                    cameraX += shakeAmount;
                }
                shakeCount--;
                if (shakeCount == 0) {
                    shakeAmount = 0;
                }
            }
        }
        // Written after the shake so the stored rectangle matches the drawn view; each coordinate
        // is cast to short.
        cameraRect[0] = (short) cameraX;
        cameraRect[1] = (short) cameraY;
        cameraRect[2] = (short) (cameraX + 240);
        cameraRect[3] = (short) (cameraY + 320);
        frameCount++;
    }

    /**
     * Moves half the remaining distance, capped at the speed: delta 100 with speed 6 gives 6, and
     * delta 7 gives 3; integer halving makes a remaining distance of 1 give 0.
     */
    private static int easeStep(int delta, int limit) {
        if ((delta /= 2) > limit) {
            delta = limit;
        } else if (delta < -limit) {
            delta = -limit;
        }
        return delta;
    }

    /**
     * Starts a vertical shake only when none is running; a negative amount is made positive, and
     * count -1 selects the decaying shake.
     */
    static void shake(int amount, int count, boolean flag) {
        if (shakeAmount == 0) {
            if (amount > 0) {
                shakeAmount = amount;
            } else {
                shakeAmount = -amount;
            }
            shakeVertical = true;
            shakeCount = count;
        }
    }
}
