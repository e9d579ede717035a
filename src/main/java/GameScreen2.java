/*
 * Renders the game's screens onto a fixed 240 by 320 canvas and runs the frame loop that feeds it.
 * run calls GameScreen's input and update steps, then repaint and serviceRepaints, so paint always
 * reads the state those steps just wrote. paint switches on GameScreen.screenId to draw one
 * screen, then draws any dialog and the pause cover, and ends by advancing frameCounter. Most
 * state is static and shared with other classes; phase, timer and frameCounter act as clocks for
 * several timed sequences, and each sequence resets them when it moves on. Sprite sets are loaded
 * up front by loadSprites or lazily the first time a screen needs them, and some are dropped again
 * by setting the field to null.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends Canvas implements Tables, Runnable,
		Updatable, GameData {
	/**
	 * The single GameScreen built in the constructor; run hands input and game updates to it, and
	 * the shop, inventory and slot screens read its quantity, subMode, cursorX and crafting
	 * fields.
	 */
	private static GameScreen gameScreen;
	public static FrameSet titleSprite;
	public static boolean paused;
	/**
	 * Incremented once at the end of every paint, paused or not; the logo, intro and world-map
	 * sequences use it as their clock and index alpha tables with it, so each step that starts or
	 * ends such a sequence sets it back to 0.
	 */
	public static int frameCounter;
	/**
	 * Scratch string shared by many draw and load steps; its value only means something inside the
	 * step that just assigned it.
	 */
	private static String tempText;
	public static boolean exitRequested;
	/**
	 * Graphics of the paint call in progress, stored at the start of paint; the static draw
	 * helpers all draw through it, so they must only run while paint is on the stack.
	 */
	private static Graphics screenGraphics;
	static FrameSet backdropSprite;
	static FrameSet buttonSprite;
	private static FrameSet panelSprite;
	static FrameSet blockSprite;
	static FrameSet tipSprite;
	static FrameSet tipGemSprite;
	static FrameSet hudSprite;
	static FrameSet frameSprite;
	static FrameSet introSprite;
	static FrameSet opSprite;
	private static FrameSet bannerSprite;
	private static FrameSet loadingSprite;
	static FrameSet effectSprite;
	/**
	 * Eight portrait frame sets loaded from /f1 to /f8; the dialog screen picks one by the first
	 * column of GameData.portraitFrames for the current speaker.
	 */
	private static FrameSet[] frameSprites = new FrameSet[8];
	/**
	 * Bounds written by drawIcon through measureFrame; drawCell tests each cell position against
	 * them, so a list screen has to call drawIcon before it draws its cells or the cells are
	 * tested against stale bounds.
	 */
	private short[] iconBox;
	static int loadingStage;
	static int loadingTextId;
	/**
	 * Key sequence that advanceIndex walks through one key at a time.
	 */
	static final int[] keySequence;
	static int keySequenceIndex;
	static boolean debugMode;
	/**
	 * Soft-key labels; drawSoftKeys draws entries 1 and 3.
	 */
	private static String[] labelTexts;
	/**
	 * Current slide of the story on screen 11; each slide owns five consecutive ints in
	 * GameData.stageData, starting at stageIndex * 5.
	 */
	private static int stageIndex;
	private static int captionTextId;
	private static int midLayerId;
	private static int backLayerId;
	private static int frontLayerId;
	/**
	 * Accumulated by speed on every story frame and compared against the slide's duration in
	 * stageData.
	 */
	private static int ticks;
	/**
	 * Story playback multiplier: it is added to ticks each frame and divides the caption reveal
	 * time, so a value of 2 halves both. It is put back to 1 when the story ends.
	 */
	static int speed;
	/**
	 * Offsets added to every story layer while GameMap.shakeAmount counts down; both are zeroed
	 * once the count reaches 0.
	 */
	private static int scrollX;
	private static int scrollY;
	/**
	 * Horizontal position of the opening picture; drawOpening lowers it by step per frame while it
	 * is above -240.
	 */
	static int shakeX;
	/**
	 * Sub-state shared by the intro, opening, world-map intro and world-map sequences; each of
	 * them advances it itself as its own timing completes.
	 */
	static int phase;
	/**
	 * Tick counter for the opening and the world-map intro; drawOpening advances it by step,
	 * screen 17 by 1, and each phase change resets it.
	 */
	static int timer;
	/**
	 * Amount added to timer on each frame of the opening.
	 */
	static int step;
	private static FrameSet gdSprite;
	private static Image logoImage;
	static byte[] flagBytes;
	/**
	 * Popup queue kept as parallel arrays of capacity 50; popupCount live entries are packed from
	 * index 0 and entry 0 is the oldest, the only one checked for removal.
	 */
	private static int popupCount;
	private static int[] popupValues;
	private static int[] popupX;
	private static int[] popupY;
	private static int[] popupOffsets;
	private static int[] popupTypes;
	private static String[] popupTexts;
	/**
	 * Bit mask read every frame by drawEffects; its bits have the same meaning as those handled by
	 * applyEffects, which does not change it.
	 */
	public static int effectMask;
	/**
	 * When false, drawGameHud skips drawEffects; applyEffects sets it back to true.
	 */
	private static boolean effectsEnabled;
	/**
	 * Layout of the text box on screen 102: 2 draws a speech box with portrait and speaker name, 4
	 * a centred box that shows the whole line at once.
	 */
	public static int menuMode;
	/**
	 * Index of the line on show in menuTexts and speakerIds.
	 */
	public static int menuCursor;
	/**
	 * Number of lines loaded by the last selectMenu call.
	 */
	public static int menuLast;
	/**
	 * Speaker code per loaded line, parsed by selectMenu from the line's first character; -1 means
	 * no portrait and no name.
	 */
	private static int[] speakerIds;
	public static String[] menuTexts;
	static int menuCount;
	/**
	 * Holds a menu result for other classes; nothing here writes it.
	 */
	public static int menuResult;
	private static FrameSet uiSprite;
	/**
	 * When set, the centred box of menuMode 4 gets an extra marker frame at its middle.
	 */
	static boolean showMoreArrow;
	static FrameSet worldSprite;
	/**
	 * Camera origin of the world map; the map and every marker are drawn shifted left and up by
	 * it.
	 */
	static int cameraX;
	static int cameraY;
	/**
	 * Current position of the traveller marker on the world map, stepped towards the selected node
	 * by approach.
	 */
	static int targetX;
	static int targetY;
	/**
	 * Node the world-map marker heads for, or -1 while none is chosen.
	 */
	static int selectedNode;
	static int facing;
	/**
	 * True while the marker travels; cleared, with arrived set, once it reaches the node.
	 */
	static boolean moving;
	static boolean arrived;
	/**
	 * One byte per world node, set to 1 by markVisited; every node with a nonzero byte gets a
	 * visited marker.
	 */
	static byte[] visitedFlags;
	/**
	 * Node recorded by the latest first visit, -1 before any.
	 */
	static int lastNode;
	/**
	 * Set by markVisited and cleared once the world map has played or skipped its arrival text.
	 */
	private static boolean justVisited;
	/**
	 * Per node, the first of three consecutive string ids shown before the node's map is entered,
	 * or -1 for none.
	 */
	private static short[] nodeIntroTextIds;
	/**
	 * While set, drawWorldMap shows only the map under a dim layer and the saved notice.
	 */
	static boolean saved;
	private static FrameSet mapTileSprite;
	/**
	 * Scroll of the room overview drawn by drawMapTiles.
	 */
	static int viewX;
	static int viewY;
	/**
	 * Set by requestStop; run finishes its current frame, leaves the loop and destroys the app.
	 */
	private boolean stopRequested;
	/**
	 * Track that was playing when the canvas was hidden, replayed by showNotify; -1 until
	 * hideNotify records one.
	 */
	private int savedTrack = -1;

	static {
		keySequence = new int[] { 2, 2, 2, 512 };
		debugMode = false;
		labelTexts = new String[] { "确定", "是", "返回", "否", "取消" };
		speed = 1;
		step = 1;
		flagBytes = new byte[10];
		popupValues = new int[50];
		popupX = new int[50];
		popupY = new int[50];
		popupOffsets = new int[50];
		popupTypes = new int[50];
		popupTexts = new String[50];
		effectsEnabled = true;
		speakerIds = new int[30];
		menuTexts = new String[30];
		selectedNode = -1;
		// Sized from GameData.nodeCount so every node index of the world map has a flag.
		visitedFlags = new byte[GameData.nodeCount];
		lastNode = -1;
		// Nineteen entries indexed by node; for example node 3 shows strings 602, 603 and 604.
		nodeIntroTextIds = new short[] { -1, 599, -1, 602, -1, -1, -1, -1, -1, 605,
				-1, -1, 608, 611, -1, -1, -1, -1, -1 };
	}

	/**
	 * Builds the canvas in full-screen mode, creates the shared GameScreen, loads the string table
	 * and the saved game, and starts on screen 0. A failure while loading strings is only printed,
	 * and construction continues.
	 */
	public GameScreen2(GameDoMidlet midlet) {
		this.setFullScreenMode(true);
		gameScreen = new GameScreen();
		this.iconBox = new short[4];
		// The line buffer is reset before any text is loaded.
		ResourceArchive.resetLineBuffer();

		try {
			TextRenderer.loadStrings();
		} catch (Exception e) {
			e.printStackTrace();
		}

		GameScreen.screenId = 0;
		GameScreen.loadGame();
		SmsPayCanvas.initPlatform(midlet);
	}

	/**
	 * Loads the shared sprite sets once; each set is loaded, built and then finished. Three of
	 * them (backdrop, UI and banner) are built together with a second overlay set through
	 * buildWith, and the loop fills frameSprites[0] to [7] from /f1 to /f8.
	 */
	static void loadSprites() {
		backdropSprite = ResourceArchive.loadSprite("/m0");
		FrameSet overlay = ResourceArchive.loadSprite("/m1");
		backdropSprite.buildWith(0, 0, -1, overlay);
		backdropSprite.finishLoad();
		buttonSprite = ResourceArchive.loadSprite("/m2");
		buttonSprite.build(0, 0, -1, -1);
		buttonSprite.finishLoad();
		panelSprite = ResourceArchive.loadSprite("/m3");
		panelSprite.build(0, 0, -1, -1);
		panelSprite.finishLoad();
		titleSprite = ResourceArchive.loadSprite("/m4");
		titleSprite.build(0, 0, -1, -1);
		titleSprite.finishLoad();
		uiSprite = ResourceArchive.loadSprite("/m5");
		overlay = ResourceArchive.loadSprite("/m6");
		uiSprite.buildWith(0, 0, -1, overlay);
		uiSprite.finishLoad();
		mapTileSprite = ResourceArchive.loadSprite("/m9");
		mapTileSprite.build(0, 0, -1, -1);
		mapTileSprite.finishLoad();
		hudSprite = ResourceArchive.loadSprite("/m10");
		hudSprite.build(0, 0, -1, -1);
		hudSprite.finishLoad();
		frameSprite = ResourceArchive.loadSprite("/m11");
		frameSprite.build(0, 0, -1, -1);
		frameSprite.finishLoad();
		introSprite = ResourceArchive.loadSprite("/m12");
		introSprite.build(0, 0, -1, -1);
		introSprite.finishLoad();
		bannerSprite = ResourceArchive.loadSprite("/m13");
		overlay = ResourceArchive.loadSprite("/m14");
		bannerSprite.buildWith(0, 0, -1, overlay);
		bannerSprite.finishLoad();

		for (int i = 0; i < 8; ++i) {
			frameSprites[i] = ResourceArchive.loadSprite("/f" + (i + 1));
			frameSprites[i].build(0, 0, -1, -1);
			frameSprites[i].finishLoad();
		}

	}

	/**
	 * Loading indicator used by screens -1 and 9, so it must be loaded before either of them is
	 * painted.
	 */
	static void loadExtraSprites() {
		loadingSprite = ResourceArchive.loadSprite("/m7");
		loadingSprite.build(0, 0, -1, -1);
		loadingSprite.finishLoad();
	}

	/**
	 * Lookup handed to GameMap's sprite table.
	 */
	public static FrameSet findSprite(int id) {
		return GameMap.getSprite(id);
	}

	/**
	 * While paused, key -7 only clears the pause and is not passed on; every other key goes to
	 * KeyState whether or not the game is paused.
	 */
	protected final void keyPressed(int keyCode) {
		if (paused && keyCode == -7) {
			paused = false;
			return;
		}
		KeyState.press(keyCode);
	}

	/**
	 * Releases are always forwarded, so held state clears even for a press that was swallowed by
	 * the pause check.
	 */
	protected final void keyReleased(int keyCode) {
		KeyState.release(keyCode);
	}

	/**
	 * Clears the screen, lets GameMap paint, sets the font, then draws the screen chosen by
	 * GameScreen.screenId. The dialog overlay comes after the switch so it covers any screen, the
	 * pause cover comes last so it hides everything, and frameCounter advances by one per call.
	 */
	public final void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		// Stored so the static helpers draw with this call's Graphics.
		screenGraphics = graphics;
		GameMap.paint(graphics);
		TextRenderer.setFont(screenGraphics, TextRenderer.font);
		switch (GameScreen.screenId) {
		case -1:
			ResourceArchive.fillColorRect(screenGraphics, 0, 0, 0, 240, 320);
			screenGraphics.setColor(16777215);
			// Multiplying before dividing keeps integer precision: init step 3 of 12 gives 3 * 100
			// / 12 = 25, drawn as 25%.
			TextRenderer.drawAligned(screenGraphics, GameScreen.initStep
					* 100 / GameScreen.initStepTotal + "%", 120, 290, 33);
			loadingSprite.drawFrame(screenGraphics, 0, 180, 290, 0, 0, 0, true);
			break;
		case 0:
			ResourceArchive.fillColorRect(screenGraphics, 0, 0, 0, 240, 320);
			break;
		case 1:
			// Loaded the first time the logo screen is painted and dropped again at frame 74
			// together with the logo image.
			if (gdSprite == null) {
				gdSprite = ResourceArchive.loadSprite("/gd");
				gdSprite.build(0, 0, -1, -1);
				gdSprite.finishLoad();
			}

			ResourceArchive.fillColorRect(screenGraphics, 16777215, 0, 0,
					240, 320);
			// Timeline: frames 0 to 17 show the logo image on a coloured fill, 18 to 36 only the
			// white fill, and from 37 the gd sprite.
			if (frameCounter < 18) {
				if (logoImage == null) {
					logoImage = ResourceArchive.loadImage("/logo1.png");
				}

				screenGraphics.setColor(16552964);
				screenGraphics.fillRect(0, 0, 240, 320);
				screenGraphics.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			} else if (frameCounter >= 37) {
				gdSprite.drawFrame(screenGraphics, 0, 120, 160, 0, 0, 0, true);
			}

			// Only two frames act here: frame 1 initialises the font, and from frame 74 both
			// images are dropped and screen 14 is set.
			if (frameCounter == 1) {
				TextRenderer.initFont();
			} else if (frameCounter != 8 && frameCounter != 15
					&& frameCounter != 17) {
				if (frameCounter >= 37) {
					if (frameCounter >= 74) {
						gdSprite = null;
						logoImage = null;
						GameScreen.setScreen(14);
					}
				}
			}
			break;
		case 2:
			// drawOpening sets frameSprite to null when it ends, so the set is loaded again here
			// on demand.
			if (frameSprite == null) {
				frameSprite = ResourceArchive.loadSprite("/m11");
				frameSprite.build(0, 0, -1, -1);
			}

			ResourceArchive.fillColorRect(screenGraphics, 0, 0, 0, 240, 320);
			frameSprite.drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0, true);
			// The frame comes from GameData.frameIndices for the current selection and is drawn at
			// the bottom centre.
			frameSprite.drawFrame(screenGraphics,
					GameData.frameIndices[GameScreen.selectedIndex], 120, 290,
					0, 0, 0, true);

			// Overlay frame 8 or 9 while either key mask is held, frame 7 otherwise.
			if (KeyState.isHeld(16400)) {
				frameSprite.drawFrame(screenGraphics, 8, 120, 290, 0, 0, 0,
						true);
			} else if (KeyState.isHeld(32832)) {
				frameSprite.drawFrame(screenGraphics, 9, 120, 290, 0, 0, 0,
						true);
			} else {
				frameSprite.drawFrame(screenGraphics, 7, 120, 290, 0, 0, 0,
						true);
			}

			screenGraphics.setColor(16777215);
			break;
		case 3:
			// With returnToMain set, the dimmed gameplay view is drawn under the panel.
			if (GameScreen.returnToMain) {
				beginScreen();
			}

			drawIcon(54, 0, 0);
			// Frame 55 when music is on, 56 when it is off.
			drawIcon(GameScreen.musicOn ? 55 : 56, 0, 0);
			break;
		case 5:
			if (GameScreen.returnToMain) {
				beginScreen();
			}

			drawIcon(53, 0, 0);
			// Each selectable item has its text at string 559 plus its index.
			TextRenderer.drawScrollingText(screenGraphics, TextRenderer
					.getString(559 + GameScreen.selectedItem), 52, 130, 140,
					120, 20);
			break;
		case 6:
			drawIcon(90, 0, 0);
			TextRenderer
					.drawScrollingText(
							screenGraphics,
							"开发商 [n 示例游戏有限公司 [n 联系电话：[n 000-00000000  [n 客服邮箱：[n support@studio.example",
							52, 130, 140, 120, 20);
			break;
		case 9:
			ResourceArchive.fillColorRect(screenGraphics, 0, 0, 0, 240, 320);
			screenGraphics.setColor(16777215);
			// The message is whatever string id the caller left in loadingTextId.
			TextRenderer.drawMarkupLines(screenGraphics,
					TextRenderer.getString(loadingTextId), 120, 80, 17, 180,
					100, -1);
			TextRenderer.drawAligned(screenGraphics, GameScreen.initStep
					* 100 / GameScreen.initStepTotal + "%", 120, 290, 33);
			loadingSprite.drawFrame(screenGraphics, 0, 180, 290, 0, 0, 0, true);
			break;
		case 11:
			// The three story sets are loaded together the first time screen 11 is painted;
			// blockSprite being null is the only check.
			if (blockSprite == null) {
				blockSprite = ResourceArchive.loadSprite("/bl");
				FrameSet blockOverlay = ResourceArchive.loadSprite("/bl2");
				blockSprite.buildWith(0, 0, -1, blockOverlay);
				tipSprite = ResourceArchive.loadSprite("/tp");
				tipSprite.build(0, 0, -1, -1);
				tipGemSprite = ResourceArchive.loadSprite("/tpzs");
				tipGemSprite.build(0, 0, -1, -1);
			}

			ResourceArchive.fillColorRect(screenGraphics, 0, 0, 0, 240, 320);
			// Each slide's five ints are front layer, back layer, middle layer, caption string id
			// and duration in ticks, and -1 in a layer or caption means none. Slide 3, for
			// instance, reads stageData[15] to [19].
			frontLayerId = GameData.stageData[stageIndex * 5];
			backLayerId = GameData.stageData[stageIndex * 5 + 1];
			midLayerId = GameData.stageData[stageIndex * 5 + 2];
			captionTextId = GameData.stageData[stageIndex * 5 + 3];
			if (GameMap.shakeAmount > 0) {
				// odd shake steps flip direction so the picture jitters
				int offset = GameMap.shakeAmount;
				// Worked: shakeAmount 3 adds -4, then 2 adds +2, then 1 adds -2, so the offset
				// runs -4, -2, -4 and is reset to 0 when the count reaches 0.
				if (GameMap.shakeAmount % 2 != 0) {
					offset = -(offset + 1);
				}

				if (GameMap.shakeVertical) {
					scrollY += offset;
				} else {
					scrollX += offset;
				}

				--GameMap.shakeAmount;
			} else {
				scrollY = 0;
				scrollX = 0;
			}

			// Drawn in order tip set, gem set, block set, each at x scrollX and y 320 plus
			// scrollY, so the block frame ends up on top.
			if (backLayerId != -1) {
				tipSprite.drawFrame(screenGraphics, backLayerId, scrollX,
						320 + scrollY, 0, 0, 0, true);
			}

			if (frontLayerId != -1) {
				tipGemSprite.drawFrame(screenGraphics, frontLayerId, scrollX,
						320 + scrollY, 0, 0, 0, true);
			}

			if (midLayerId != -1) {
				blockSprite.drawFrame(screenGraphics, midLayerId, scrollX,
						320 + scrollY, 0, 0, 0, true);
			}

			ResourceArchive.fillColorRect(screenGraphics, 0, 0, 0, 0, 320);
			ResourceArchive.fillColorRect(screenGraphics, 0, 240, 0, 0, 320);
			boolean textDone;
			// A slide without a caption counts as finished text and advances on its duration
			// alone.
			if (captionTextId != -1) {
				tempText = TextRenderer.getString(captionTextId);
				// The reveal gets the caption length and a time of 100 / speed, 100 at speed 1 and
				// 50 at speed 2; its return value decides whether the caption is complete.
				textDone = TextRenderer.advanceProgress(tempText.length(), 100
						/ speed);
				screenGraphics.setColor(16777215);
				// The first three slides draw the caption without a box at (30, 160); later slides
				// keep a box selector in the caption's first character.
				if (stageIndex <= 2) {
					if (TextRenderer.progress > 0) {
						// progress also counts the first character, so substring(1, progress)
						// shows progress - 1 characters; startProgress(1) at each slide change
						// starts the reveal with nothing shown.
						tempText = tempText.substring(1, TextRenderer.progress);
						TextRenderer.drawMarkupLines(screenGraphics, tempText,
								30, 160, 6, 180, 100, 0);
					}
				} else {
					// the first character picks the speech box position
					int boxType = tempText.charAt(0) - 48;
					tempText = tempText.substring(1, TextRenderer.progress);
					// Box type 1 uses the upper box at y 82, whose frame and x change after slide
					// 11; any other value uses the lower box at y 237.
					if (boxType == 1) {
						if (stageIndex <= 11) {
							uiSprite.drawFrame(screenGraphics, 6, 10, 82, 0, 0,
									0, true);
							TextRenderer.drawMarkupLines(screenGraphics,
									tempText, 20, 97, 6, 200, 100, 0);
						} else {
							uiSprite.drawFrame(screenGraphics, 3, 0, 82, 0, 0,
									0, true);
							TextRenderer.drawMarkupLines(screenGraphics,
									tempText, 10, 97, 6, 200, 100, 0);
						}
					} else {
						uiSprite.drawFrame(screenGraphics, 2, 10, 237, 0, 0, 0,
								true);
						TextRenderer.drawMarkupLines(screenGraphics, tempText,
								20, 255, 6, 200, 100, 0);
					}
				}
			} else {
				textDone = true;
			}

			screenGraphics.setColor(7039851);
			TextRenderer.drawAligned(screenGraphics, "加速", 235, 315, 40);
			// A slide advances only when ticks has reached its duration and the caption is fully
			// shown; ticks restarts at 0 and the caption reveal restarts at 1.
			if ((ticks += speed) >= GameData.stageData[stageIndex * 5 + 4]
					&& textDone) {
				TextRenderer.startProgress(1);
				++stageIndex;
				ticks = 0;
				// After the last slide (stageData.length / 5 of them) the story resets stageIndex
				// and speed, enters map 0 and shows loading screen 9.
				if (stageIndex >= GameData.stageData.length / 5) {
					stageIndex = 0;
					speed = 1;
					GameMap.enterMap(0);
					GameScreen.setScreen(9);
					break;
				}

				// The new slide starts with GameMap.shake(8, 10, true) only when its caption id is
				// 10, 1, 6 or 9.
				if (GameData.stageData[stageIndex * 5 + 3] != 10
						&& GameData.stageData[stageIndex * 5 + 3] != 1
						&& GameData.stageData[stageIndex * 5 + 3] != 6
						&& GameData.stageData[stageIndex * 5 + 3] != 9) {
					break;
				}

				GameMap.shake(8, 10, true);
			}
			break;
		case 12:
			drawOpening();
			break;
		case 13:
			// Intro sequence: phase 0 plays frame 0 until drawFrame returns true, phase 1 holds
			// frame 1, phase 2 fades over it with the reversed alpha table and phase 3 fades in
			// over frameSprite. In phases 2 and 3 frameCounter is the table index, so it must be
			// within the table when a phase starts.
			if (phase == 0) {
				if (introSprite.drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0,
						false)) {
					++phase;
				}
			} else if (phase == 1) {
				introSprite.drawFrame(screenGraphics, 1, 0, 0, 0, 0, 0, true);
			} else if (phase == 2) {
				introSprite.drawFrame(screenGraphics, 1, 0, 0, 0, 0, 0, true);
				ResourceArchive.fillColorRows(screenGraphics,
						ResourceArchive.alphaLevelsReversed[frameCounter], 0,
						0, 240, 320);
				if (frameCounter >= ResourceArchive.alphaLevelsReversed.length - 1) {
					++phase;
					// Resetting the counter makes the next fade start from index 0.
					frameCounter = 0;
				}
			} else if (phase == 3) {
				frameSprite.drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0, true);
				ResourceArchive.fillColorRows(screenGraphics,
						ResourceArchive.alphaLevels[frameCounter], 0, 0, 240,
						320);
				if (frameCounter >= ResourceArchive.alphaLevels.length - 1) {
					// introSprite is released once the last fade step has been drawn, and screen 2
					// takes over.
					introSprite = null;
					GameScreen.setScreen(2);
					++phase;
					frameCounter = 0;
				}
			}
			break;
		case 14:
			ResourceArchive.fillColorRect(screenGraphics, 0, 0, 0, 240, 320);
			screenGraphics.setColor(16777215);
			TextRenderer.drawAligned(screenGraphics, "是否开启声音？", 120, 160, 3);
			drawSoftKeys(1, 3);
			break;
		case 15:
			drawWorldMap();
			break;
		case 16:
			drawGameHud();
			drawIcon(86, 0, 0);
			drawButtonBg(58, 107, 20);
			drawIcon(87, 0, 0);
			screenGraphics.setColor(16777215);
			TextRenderer.drawMarkupLines(screenGraphics,
					TextRenderer.getString(320), 42, 100, 20, 156, 100, -1);
			screenGraphics.setColor(16777215);
			TextRenderer.drawScrollingRichText(screenGraphics,
					TextRenderer.getString(98 + GameScreen.selectedIndex), 38,
					238, 162, 20, 2, 20);
			drawGold();
			break;
		case 17:
			if (worldSprite == null) {
				worldSprite = ResourceArchive.loadSprite("/wm");
				worldSprite.build(0, 0, -1, -1);
			}

			++timer;
			// Phase 0 shows the marker on node 12 with the camera at the origin; the fade index is
			// timer / 2 but never below 5, so timer 4 uses 5 and timer 14 uses 7, and after 25
			// frames phase 1 starts.
			if (phase == 0) {
				cameraX = 0;
				cameraY = 0;
				targetX = GameData.nodeCoords[12][1];
				targetY = GameData.nodeCoords[12][2];
				worldSprite.drawFrame(screenGraphics, 0, -cameraX, -cameraY, 0,
						0, 0, true);
				worldSprite.drawFrame(screenGraphics, 5, targetX - cameraX,
						targetY - cameraY, facing, 0, 0, true);
				int fadeIndex;
				if ((fadeIndex = timer / 2) < 5) {
					fadeIndex = 5;
				}

				ResourceArchive.fillColorRows(screenGraphics,
						ResourceArchive.alphaLevels[fadeIndex], 0, 0, 240, 320);
				if (timer >= 25) {
					timer = 0;
					++phase;
				}
			} else if (phase == 1) {
				cameraX = 0;
				cameraY = 0;
				targetX = GameData.nodeCoords[12][1];
				targetY = GameData.nodeCoords[12][2];
				worldSprite.drawFrame(screenGraphics, 0, -cameraX, -cameraY, 0,
						0, 0, true);
				worldSprite.drawFrame(screenGraphics, 5, targetX - cameraX,
						targetY - cameraY, facing, 0, 0, true);
				worldSprite.drawFrame(screenGraphics, 3, targetX - cameraX,
						targetY - cameraY, 0, 0, 0, true);
				TextRenderer.drawOutlinedText(screenGraphics,
						TextData.nodeTexts[12][0], targetX - cameraX, targetY
								- cameraY - 26, 16777215, 0, 33);
				// From frame 21 of phase 1 the bottom panel shows string 598 under the node name.
				if (timer > 20) {
					uiSprite.drawFrame(screenGraphics, 0, 0, 260, 0, 0, 0, true);
					screenGraphics.setColor(16777215);
					TextRenderer.drawScrollingText(screenGraphics,
							TextRenderer.getString(598), 20, 270, 200, 40, 0);
				}
			}
			break;
		case 100:
			drawGameHud();
			break;
		case 101:
			drawGameHud();
			break;
		case 102:
			drawGameHud();
			// Top of the text box; mode 4 moves it up to 127, and the text starts 5 px below it.
			int boxY = 255;
			switch (menuMode) {
			case 2:
				// A portrait is drawn only for a speaker whose portraitFrames entry names a set;
				// sets 0 and 1 are placed at x 0 and every other set at x 240.
				if (speakerIds[menuCursor] != -1
						&& GameData.portraitFrames[speakerIds[menuCursor]][0] != -1) {
					if (GameData.portraitFrames[speakerIds[menuCursor]][0] != 0
							&& GameData.portraitFrames[speakerIds[menuCursor]][0] != 1) {
						frameSprites[GameData.portraitFrames[speakerIds[menuCursor]][0]]
								.drawFrame(screenGraphics,
										GameData.portraitFrames[speakerIds[menuCursor]][1],
										240, 260, 0, 0, 0, true);
					} else {
						frameSprites[GameData.portraitFrames[speakerIds[menuCursor]][0]]
								.drawFrame(screenGraphics,
										GameData.portraitFrames[speakerIds[menuCursor]][1],
										0, 260, 0, 0, 0, true);
					}
				}

				uiSprite.drawFrame(screenGraphics, 1, 0, 255, 0, 0, 0, true);
				// Speaker names are string 435 plus the speaker id.
				if (speakerIds[menuCursor] != -1) {
					uiSprite.drawFrame(screenGraphics, 5, 0, 255, 0, 0, 0, true);
					TextRenderer.drawOutlinedText(screenGraphics,
							TextRenderer.getString(speakerIds[menuCursor] + 435),
							45, 255, 16777215, 0, 33);
				}
				break;
			case 4:
				// Mode 4 shows the line at once: progress jumps to runEnd when the text run set
				// one, otherwise to the full line length.
				if (TextRenderer.runEnd > 0) {
					TextRenderer.progress = TextRenderer.runEnd;
				} else {
					TextRenderer.progress = menuTexts[menuCursor].length();
				}

				boxY = 127;
				uiSprite.drawFrame(screenGraphics, 0, 0, 127, 0, 0, 0, false);
				if (showMoreArrow) {
					uiSprite.drawFrame(screenGraphics, 4, 120, 127, 0, 0, 0,
							true);
				}
				break;
			default:
				break;
			}

			int textY = boxY + 5;
			// Only the first progress characters of the current line are drawn.
			tempText = menuTexts[menuCursor].substring(0, TextRenderer.progress);
			TextRenderer.setFontAndColor(screenGraphics, TextRenderer.font,
					TextRenderer.activeColor);
			TextRenderer.drawMarkupLinesClipped(screenGraphics, tempText, 20, textY,
					16777215, 0, 20, 200, 2);
			break;
		case 104:
			drawGameHud();
			ResourceArchive.fillColorRows(screenGraphics, -822083584, 0, 0,
					240, 320);
			// The message chosen depends on GameMap.delayActive together with GameMap.phase above
			// 0; both variants offer the same revive choice.
			if (GameMap.delayActive && GameMap.phase > 0) {
				tempText = "定海真神已消失，游戏结束。";
			} else {
				tempText = "游戏结束";
			}

			screenGraphics.setColor(16742957);
			TextRenderer.drawMarkupLines(screenGraphics, tempText, 120, 130, 3,
					210, 100, 0);
			screenGraphics.setColor(16777215);
			TextRenderer.drawMarkupLines(screenGraphics,
					"是否花费6000元宝原地满血满蓝复活？", 120, 190, 3, 210, 100, 0);
			drawSoftKeys(1, 3);
			break;
		case 105:
			drawGameHud();
			ResourceArchive.fillColorRows(screenGraphics, -1358954496, 0, 0,
					240, 320);
			// The room overview is drawn with the cursor on the player's current tile.
			drawMapTiles(GameMap.mapIndex, GameMap.tileRow, GameMap.tileCol);
			break;
		case 110:
			// Screens 110 to 113 share one layout and pass title icon, button icon and page number
			// to drawMenuPage.
			drawMenuPage(0, 1, 0);
			break;
		case 111:
			drawMenuPage(2, 3, 1);
			break;
		case 112:
			drawMenuPage(4, 5, 2);
			break;
		case 113:
			drawMenuPage(6, 7, 3);
			break;
		case 114:
			beginScreen();
			drawIcon(75, 0, 0);
			drawTitleBar();
			drawButtonBg(58, 87, 20);
			drawIcon(89, 0, 0);
			drawGold();
			break;
		case 115:
			beginScreen();
			drawIcon(10, 0, 0);
			EntityManager.player.animation.drawFrame(screenGraphics, 0, 72, 160,
					0, 0, 0, true);
			drawNumberAt(EntityManager.player.level, 58, 104, 33, 1);
			drawTextAt(EntityManager.player.hp + "/"
					+ EntityManager.player.maxHp, 135, 45, 33, 1);
			drawTextAt(Hero.mp + "/" + Hero.maxMp, 135, 60, 33, 1);
			drawNumberAt(Hero.bonusStats[0], 135, 75, 33, 1);
			drawNumberAt(Hero.bonusStats[1], 135, 90, 33, 1);
			drawNumberAt(Hero.bonusStats[2], 135, 105, 33, 1);
			// Experience bar: the clip width is experience * 127 / expForNextLevel, so 30 of 120
			// gives 31 px; at level 99 no clip is set and frame 11 is drawn whole. The full clip
			// is restored right after.
			if (EntityManager.player.level < 99) {
				screenGraphics.setClip(
						75,
						182,
						EntityManager.player.experience * 127
								/ EntityManager.player.expForNextLevel(), 9);
			}

			drawIcon(11, 0, 0);
			screenGraphics.setClip(0, 0, 240, 320);
			drawTextAt(EntityManager.player.experience + "/"
					+ EntityManager.player.expForNextLevel(), 110, 121, 33, 1);
			screenGraphics.setColor(16777215);
			TextRenderer.drawAligned(screenGraphics,
					TextData.heroNames[Hero.heroClass], 137, 197, 17);
			// Every three classes share one icon: class 7 gives 79 + 2 = 81.
			drawIcon(79 + Hero.heroClass / 3, 0, 73);
			drawButtonLabel(12);
			drawGold();
			break;
		case 116:
			beginScreen();
			drawIcon(12, 0, 0);
			screenGraphics.setColor(16777215);
			TextRenderer.drawAligned(screenGraphics,
					TextData.heroNames[Hero.heroClass], 119, 120, 17);
			drawIcon(79 + Hero.heroClass / 3, 0, 0);
			drawTextAt(Hero.weaponExp + "/" + GameScreen.nextLevelCost(), 110, 127,
					33, 1);
			// drawProgress(true, 0) draws the filled bar with the end marker and no gain part.
			drawProgress(true, 0);
			drawButtonLabel(30);
			buttonSprite.drawFrame(screenGraphics, 93, 32, 70, 0, 0, 0, true);
			drawGold();
			break;
		case 117:
			drawWarSoulSlots();
			break;
		case 118:
			drawDivineSoulSlots();
			break;
		case 119:
			beginScreen();
			drawIcon(24, 0, 0);
			drawSlots(GameScreen.stockCounts);
			drawCursor(8 + 31 * GameScreen.menuRow,
					33 + 27 * GameScreen.selectedIndex);
			// The hint is shown only while the selection lies within the stock list; the cursor
			// grid can reach further.
			if (GameScreen.selectedItem < GameScreen.stockCounts.length) {
				drawHint(0);
			}

			// drawQuantityPanel shows quantity + 1, so the price is asked for quantity + 1 items
			// to match.
			drawQuantityPanel(gameScreen.subMode, GameScreen.selectedItem,
					gameScreen.quantity, GameScreen.unitSell(
							GameScreen.selectedItem, gameScreen.quantity + 1));
			drawGold();
			break;
		case 120:
			beginScreen();
			drawIcon(25, 0, 0);
			drawSlots(GameScreen.upgradeCounts);
			drawCursor(8 + 31 * GameScreen.menuRow,
					33 + 27 * GameScreen.selectedIndex);
			if (GameScreen.selectedItem < GameScreen.upgradeCounts.length) {
				drawHint(6);
			}

			// Upgrade items follow the six stock items in the item tables, hence the +6 here and
			// in the hint.
			drawQuantityPanel(gameScreen.subMode, GameScreen.selectedItem + 6,
					gameScreen.quantity, GameScreen.unitSell(
							GameScreen.selectedItem + 6,
							gameScreen.quantity + 1));
			drawGold();
			break;
		case 121:
			drawSoulCatalog();
			break;
		case 122:
			drawSpiritCatalog();
			break;
		case 123:
			drawItemList();
			break;
		case 124:
			beginScreen();
			drawIcon(14, 0, 0);
			TextRenderer.drawScrollingText(screenGraphics, "是否花费元宝"
					+ GameScreen.nextLevelCost() + "升级?", 47, 110, 150, 40, 20);
			drawStatsTable();
			drawButtonLabel(15);
			drawGold();
			break;
		case 125:
			beginScreen();
			drawIcon(15, 0, 0);
			panelSprite.drawFrame(screenGraphics, 0, 32, 70, 0, 0, 0, true);
			screenGraphics.setColor(16777215);
			screenGraphics.drawString(TextData.heroNames[Hero.heroClass], 117,
					137, Graphics.BOTTOM | Graphics.HCENTER);
			drawIcon(79 + Hero.heroClass / 3, 0, 0);
			// Classes below 20 get button label 16, classes 20 and above get 21.
			if (Hero.heroClass < 20) {
				drawButtonLabel(16);
			} else {
				drawButtonLabel(21);
			}

			drawGold();
			break;
		case 126:
			beginScreen();
			drawIcon(16, 0, 0);
			drawNumberAt(GameScreen.nextLevelCost(), 55, 120, 20, 1);
			screenGraphics.setColor(16777215);
			screenGraphics.drawString("将武器进化为", 117, 123, Graphics.BOTTOM | Graphics.HCENTER);
			screenGraphics.drawString(TextData.heroNames[Hero.heroClass + 1],
					117, 147, Graphics.BOTTOM | Graphics.HCENTER);
			// Shows the name and icon of the class one above the current one.
			drawIcon(79 + (Hero.heroClass + 1) / 3, 0, 10);
			TextRenderer.drawScrollingRichText(screenGraphics,
					TextData.equipNames[GameScreen.requiredA()], 87, 211, 162,
					20, 1, 20);
			// upgradeCounts is indexed by requiredA() - 6, so requiredA must be an upgrade item id
			// of 6 or more. The count is drawn in style 3 once it reaches requiredB and in style 4
			// below it.
			drawCell(GameScreen.requiredA(), 13, 162, true, -1);
			drawNumberAt(
					GameScreen.upgradeCounts[GameScreen.requiredA() - 6],
					140,
					153,
					40,
					GameScreen.upgradeCounts[GameScreen.requiredA() - 6] >= GameScreen
							.requiredB() ? 3 : 4);
			// Count and requirement share the point (140, 153); anchors 40 and 36 differ only in
			// the Graphics RIGHT and LEFT bits.
			drawTextAt("/" + GameScreen.requiredB(), 140, 153, 36, 1);
			drawButtonLabel(17);
			drawGold();
			break;
		case 127:
			beginScreen();
			drawIcon(17, 0, 0);
			TextRenderer.drawScrollingText(screenGraphics,
					TextData.classNames[Hero.heroClass / 3], 42, 107, 150, 39,
					20);
			drawStatsTable();
			drawButtonLabel(18);
			drawGold();
			break;
		case 128:
			drawWarSoulInventory();
			break;
		case 129:
			beginScreen();
			drawIcon(20, 0, 0);
			drawStatsTable();
			drawButtonLabel(19);
			TextRenderer.drawScrollingText(screenGraphics,
					"是否花费15元宝镶嵌此战魂?", 47, 100, 150, 50, 20);
			drawGold();
			break;
		case 130:
			drawDivineSoulInventory();
			break;
		case 131:
			beginScreen();
			drawIcon(23, 0, 0);
			drawStatsTable();
			drawButtonLabel(20);
			TextRenderer.drawScrollingText(screenGraphics,
					"是否花费15元宝镶嵌此神魂?", 47, 100, 150, 50, 20);
			drawGold();
			break;
		case 132:
			drawIcon(52, 0, 0);
			panelSprite.drawFrame(screenGraphics, 0, 32, 70, 0, 0, 0, true);
			screenGraphics.setColor(16777215);
			screenGraphics.drawString(TextData.heroNames[Hero.heroClass], 117,
					137, Graphics.BOTTOM | Graphics.HCENTER);
			drawIcon(79 + Hero.heroClass / 3, 0, 0);
			drawButtonLabel(13);
			drawGold();
			break;
		case 133:
			beginScreen();
			drawIcon(48, 0, 0);
			drawCursor(8 + 31 * GameScreen.menuRow,
					33 + 27 * GameScreen.selectedIndex);
			if (GameScreen.selectedItem < GameScreen.stockCounts.length) {
				drawHint(0);
				// The header shows the price of a single item.
				drawNumberAt(GameScreen.unitPrice(GameScreen.selectedItem, 1),
						140, 23, 33, 1);
			}

			drawQuantityPanel(gameScreen.subMode, GameScreen.selectedItem,
					gameScreen.quantity, GameScreen.unitPrice(
							GameScreen.selectedItem, gameScreen.quantity + 1));
			drawGold();
			break;
		case 134:
			beginScreen();
			drawIcon(49, 0, 0);
			drawCursor(8 + 31 * GameScreen.menuRow,
					33 + 27 * GameScreen.selectedIndex);
			if (GameScreen.selectedItem < GameScreen.upgradeCounts.length) {
				drawHint(6);
				drawNumberAt(
						GameScreen.unitPrice(GameScreen.selectedItem + 6, 1),
						140, 23, 33, 1);
			}

			drawQuantityPanel(gameScreen.subMode, GameScreen.selectedItem + 6,
					gameScreen.quantity, GameScreen.unitPrice(
							GameScreen.selectedItem + 6,
							gameScreen.quantity + 1));
			drawGold();
			break;
		case 135:
			beginScreen();
			drawIcon(8, 0, 0);
			drawIcon(50, 0, 31);
			drawButtonBg(58, 58, 20);
			drawIcon(51, 0, 31);
			drawButtonLabel(22 + GameScreen.selectedIndex);
			drawGold();
			break;
		case 200:
			beginScreen();
			drawIcon(57, 0, 0);
			buttonSprite.drawFrame(screenGraphics, 58, 76,
					147 + GameScreen.selectedIndex * 20, 0, 0, 0, true);
			// The icon depends on how many of item 1 were bought: 0, 1 and 2 give 59, 60 and 61,
			// and 3 or more give 62.
			if (SmsPayCanvas.getPurchaseCount(1) == 0) {
				drawIcon(59, 0, 0);
			} else if (SmsPayCanvas.getPurchaseCount(1) == 1) {
				drawIcon(60, 0, 0);
			} else if (SmsPayCanvas.getPurchaseCount(1) == 2) {
				drawIcon(61, 0, 0);
			} else {
				drawIcon(62, 0, 0);
			}

			drawIcon(64, 0, 0);
			// Worked: class 16 with none of items 4 to 7 ready passes the first two tests, fails
			// class < 15 and gets 67. Icon 65 needs nothing ready and a class below 9; item 6 or 7
			// ready, or class 18 and above, gives 68.
			if (!SmsPayCanvas.isItemReady(7) && Hero.heroClass < 20) {
				if (!SmsPayCanvas.isItemReady(6) && Hero.heroClass < 18) {
					if (!SmsPayCanvas.isItemReady(5) && Hero.heroClass < 15) {
						if (!SmsPayCanvas.isItemReady(4) && Hero.heroClass < 9) {
							drawIcon(65, 0, 0);
						} else {
							drawIcon(66, 0, 0);
						}
					} else {
						drawIcon(67, 0, 0);
					}
				} else {
					drawIcon(68, 0, 0);
				}
			} else {
				drawIcon(68, 0, 0);
			}

			drawIcon(69, 0, 0);
			drawButtonLabel(24 + GameScreen.selectedIndex);
			drawGold();
			break;
		case 201:
			beginScreen();
			drawIcon(71, 0, 0);
			screenGraphics.setColor(16777215);
			TextRenderer.drawScrollingText(screenGraphics,
					"超强武器任你选择，快快入手神器吧！", 42, 110, 150, 50, 20);
			drawStatsTable();
			drawGold();
			break;
		case 202:
			beginScreen();
			drawIcon(72, 0, 0);
			screenGraphics.setColor(16777215);
			// Shows the ready notice once the selected pack is unlocked, otherwise the remaining
			// spend reported by slotUnlockCost.
			if (GameScreen.isSlotUnlocked(GameScreen.selectedIndex)) {
				TextRenderer.drawScrollingText(screenGraphics,
						"恭喜您，已可领取此礼包！", 42, 100, 150, 50, 20);
			} else {
				TextRenderer.drawScrollingText(screenGraphics,
						"再消费" + GameScreen.slotUnlockCost(GameScreen.selectedIndex) + "元即可领取此礼包",
						42, 100, 150, 50, 20);
			}

			drawButtonBg(58, 107, 20);
			drawIcon(73, 0, 0);
			drawButtonLabel(28 + GameScreen.selectedIndex);
			drawGold();
			break;
		case 203:
			beginScreen();
			drawIcon(77, 0, 0);
			screenGraphics.setColor(16777215);
			if (GameScreen.isSlotUnlocked(0)) {
				TextRenderer.drawScrollingText(screenGraphics,
						"恭喜您，已可领取此礼包！", 42, 100, 150, 50, 20);
			} else {
				TextRenderer.drawScrollingText(screenGraphics,
						"再消费" + GameScreen.slotUnlockCost(0) + "元即可领取此礼包",
						42, 100, 150, 50, 20);
			}

			screenGraphics.setColor(16777215);
			screenGraphics.drawString("元宝X1000", 120, 165, Graphics.TOP | Graphics.HCENTER);
			screenGraphics.drawString("蟠桃X5", 120, 190, Graphics.TOP | Graphics.HCENTER);
			screenGraphics.drawString("仙酒X5", 120, 215, Graphics.TOP | Graphics.HCENTER);
			drawGold();
			break;
		case 204:
			beginScreen();
			drawIcon(78, 0, 0);
			screenGraphics.setColor(16777215);
			if (GameScreen.isSlotUnlocked(1)) {
				TextRenderer.drawScrollingText(screenGraphics,
						"恭喜您，已可领取此礼包！", 42, 100, 150, 50, 20);
			} else {
				TextRenderer.drawScrollingText(screenGraphics,
						"再消费" + GameScreen.slotUnlockCost(1) + "元即可领取此礼包",
						42, 100, 150, 50, 20);
			}

			screenGraphics.setColor(16777215);
			screenGraphics.drawString("元宝X4000", 120, 160, Graphics.TOP | Graphics.HCENTER);
			screenGraphics.drawString("混元金丹X1", 120, 180, Graphics.TOP | Graphics.HCENTER);
			screenGraphics.drawString("菩提灵丹X1", 120, 200, Graphics.TOP | Graphics.HCENTER);
			screenGraphics.drawString("人参果X5", 120, 220, Graphics.TOP | Graphics.HCENTER);
			screenGraphics.drawString("羊脂玉净露X5", 120, 240, Graphics.TOP | Graphics.HCENTER);
			drawGold();
			break;
		default:
			break;
		}

		// Drawn after the screen so a pending dialog covers whatever screen is showing.
		drawDialog();
		// The pause cover is opaque, and frameCounter still advances underneath it.
		if (paused) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 320);
			screenGraphics.setColor(16777215);
			screenGraphics.drawString("暂  停", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
			screenGraphics.drawString("返回", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
		}

		++frameCounter;
	}

	/**
	 * Moves to the next position when the expected key at index is down, and goes back to 0 when
	 * isDown(-1) is true. Bounds are not checked, so callers must stop at keys.length; with
	 * keySequence, three presses of key 2 and then key 512 reach 4.
	 */
	public static int advanceIndex(int index, int[] keys) {
		if (KeyState.isDown(keys[index])) {
			++index;
		} else if (KeyState.isDown(-1)) {
			index = 0;
		}

		return index;
	}

	/**
	 * Draws labelTexts[1] at the bottom left and labelTexts[3] at the bottom right, both at y 315.
	 */
	private static void drawSoftKeys(int left, int right) {
		screenGraphics.setColor(16777215);
		TextRenderer.drawAligned(screenGraphics, labelTexts[1], 5,
				315, 36);
		TextRenderer.drawAligned(screenGraphics, labelTexts[3], 235,
				315, 40);
	}

	/**
	 * Opening sequence: phase 0 is black, phases 1 to 4 pan the picture and show three lines each,
	 * phase 5 is a short black pause, phase 6 shows three lines and phase 7 one line before screen
	 * 17. timer advances by step and every phase change sets it back to 0.
	 */
	private static void drawOpening() {
		if (opSprite == null) {
			opSprite = ResourceArchive.loadSprite("/op");
			opSprite.build(0, 0, -1, -1);
		}

		timer += step;
		if (phase == 0) {
			ResourceArchive.fillColorRect(screenGraphics, 0, 0, 0, 240, 320);
			// After 6 ticks effectMask ends as 1024, so drawEffects draws preset 4 from the next
			// frame, and applyEffects(1024) prepares that preset first.
			if (timer > 6) {
				effectMask = 512;
				effectMask = 1024;
				applyEffects(1024);
				timer = 0;
				++phase;
			}
		} else if (phase != 1 && phase != 2 && phase != 3 && phase != 4) {
			if (phase == 5) {
				ResourceArchive.fillColorRect(screenGraphics, 0, 0, 0, 240, 320);
				if (timer > 10) {
					timer = 0;
					++phase;
				}
			} else if (phase == 6) {
				ResourceArchive.fillColorRect(screenGraphics, 0, 0, 0, 240, 320);
				if (timer < 60) {
					screenGraphics.setClip(0, 0, 240, 320);
					screenGraphics.setColor(16777215);

					for (int i = 0; i < 3; ++i) {
						// The first line shows from tick 0 and the other two from tick 15.
						if (timer >= 15 || timer < 15 && i == 0) {
							TextRenderer.drawOutlinedText(screenGraphics,
									TextRenderer.getString(i + 594), 120,
									160 + (i - 1) * 25, 16777215, 255, 17);
						}
					}

					if (timer < 15) {
						ResourceArchive.fillColorRows(screenGraphics,
								ResourceArchive.alphaLevels[timer], 0, 135,
								240, 35);
					} else if (timer < 30) {
						ResourceArchive.fillColorRows(screenGraphics,
								ResourceArchive.alphaLevels[timer - 15], 0, 160,
								240, 70);
					} else if (timer >= 45) {
						ResourceArchive.fillColorRows(screenGraphics,
								ResourceArchive.alphaLevelsReversed[timer - 45],
								0, 135, 240, 105);
					}
				} else if (timer > 70) {
					timer = 0;
					++phase;
				}
			} else if (phase == 7) {
				ResourceArchive.fillColorRect(screenGraphics, 0, 0, 0, 240, 320);
				if (timer < 45) {
					screenGraphics.setClip(0, 0, 240, 320);
					screenGraphics.setColor(16777215);
					TextRenderer.drawOutlinedText(screenGraphics,
							TextRenderer.getString(597), 120, 135, 16777215, 255,
							17);
					// The single line fades in over ticks 0 to 14 and out from tick 31 using the
					// reversed table at timer - 30.
					if (timer < 15) {
						ResourceArchive.fillColorRows(screenGraphics,
								ResourceArchive.alphaLevels[timer], 0, 135,
								240, 35);
					} else if (30 < timer) {
						ResourceArchive.fillColorRows(screenGraphics,
								ResourceArchive.alphaLevelsReversed[timer - 30],
								0, 135, 240, 35);
					}
				} else {
					timer = 0;
					++phase;
					// Leaves for the world-map intro and drops frameSprite, which screen 2 reloads
					// when it is next needed.
					GameScreen.setScreen(17);
					frameSprite = null;
				}
			}
		} else {
			// Phases 1 to 4: the picture is drawn at the current pan position with effects before
			// and after the text.
			opSprite.drawFrame(screenGraphics, 0, shakeX, 10, 0, 0, 0, true);
			drawEffects(screenGraphics);
			screenGraphics.setClip(0, 0, 240, 320);
			// Only phase 1 fades the picture in during its first maxIndex ticks.
			if (timer < Tables.maxIndex) {
				if (phase == 1) {
					ResourceArchive.fillColorRows(screenGraphics,
							ResourceArchive.alphaLevels[timer], 0, 0, 240, 320);
				}
			} else if (timer < 45 + Tables.maxIndex + 15 + 7) {
				// The phase ends once the fade-out index reaches alphaLevelCount - 1.
				if (timer - (45 + Tables.maxIndex) >= ResourceArchive.alphaLevelCount - 1) {
					timer = 0;
					++phase;
				} else {
					screenGraphics.setColor(16777215);

					for (int i = 0; i < 3; ++i) {
						if (timer > i * 15 + Tables.maxIndex) {
							TextRenderer.drawAligned(screenGraphics,
									TextRenderer.getString(582 + (phase - 1) * 3 + i), 120,
									170 + i * 25, 17);
						}

						if (timer > 15 * i + Tables.maxIndex
								&& timer < 15 * (i + 1) + Tables.maxIndex) {
							ResourceArchive.fillColorRows(screenGraphics,
									ResourceArchive.alphaLevels[timer
											- (15 * i + Tables.maxIndex)], 0,
									170 + i * 25, 240, 35);
						}
					}

					// After 45 + maxIndex ticks the whole text area fades out with the reversed
					// table.
					if (timer > 45 + Tables.maxIndex
							&& timer - (45 + Tables.maxIndex) <= ResourceArchive.alphaLevelCount - 1) {
						ResourceArchive.fillColorRows(screenGraphics,
								ResourceArchive.alphaLevelsReversed[timer
										- (45 + Tables.maxIndex)], 0, 170, 240,
								140);
					}
				}
			} else if (timer >= 45 + Tables.maxIndex + 5) {
				timer = 0;
				++phase;
			}

			// The pan runs throughout phases 2 to 4 but in phase 1 only after its text is done
			// (timer at least 45 + maxIndex), and it stops once shakeX is no longer above -240.
			if ((phase != 1 || phase == 1 && timer >= 45 + Tables.maxIndex)
					&& shakeX + 480 > 240) {
				shakeX -= step;
			}

			screenGraphics.setClip(0, 0, 240, 320);
			drawEffects(screenGraphics);
		}

		screenGraphics.setClip(0, 0, 240, 320);
		// The corner label is drawn on every opening frame before phase 7.
		if (phase < 7) {
			screenGraphics.setColor(7039851);
			TextRenderer.drawAligned(screenGraphics, "加速", 235, 315, 40);
		}

	}

	/**
	 * Builds the gameplay frame in layers: map, entities, backdrop, popups, weather effects, then
	 * the HUD unless a script is running, weather state overlays and the countdown. beginScreen
	 * draws it under every panel screen too.
	 */
	private void drawGameHud() {
		GameMap.drawMap(screenGraphics);
		screenGraphics.setClip(0, 0, 240, 320);
		EntityManager.renderAll(screenGraphics);
		// The backdrop is skipped only on map 0 when the player's tile has cell value 26.
		if (GameMap.mapIndex != 0
				|| GameMap.cellValueAt(GameMap.mapIndex,
						GameMap.tileRow, GameMap.tileCol) != 26) {
			GameMap.drawBackdrop(screenGraphics, GameMap.cameraX);
		}

		Graphics g = screenGraphics;
		if (popupCount > 0) {
			for (int i = 0; i < popupCount; ++i) {
				// type 8: message line, 1 and 2: damage numbers, others: text above the player
				if (popupTypes[i] == 8) {
					// The value is appended to a type 8 message only when it is above 1.
					if (popupValues[i] > 1) {
						tempText = popupTexts[i] + popupValues[i];
					} else {
						tempText = popupTexts[i];
					}

					screenGraphics.setColor(12900050);
					// Type 8 lines are right-aligned at x 235 and underlined with a two-line rule
					// as wide as the text, length times cjkWidth.
					TextRenderer.drawMarkupLines(g, tempText, 235,
							320 + popupY[i] - popupOffsets[i], 40, 240, 1, 0);
					screenGraphics.setColor(12900050);
					screenGraphics.drawLine(240, 320 + popupY[i]
							- popupOffsets[i] + 1, 240 - tempText.length()
							* TextRenderer.cjkWidth, 320 + popupY[i]
							- popupOffsets[i] + 1);
					screenGraphics.setColor(0);
					screenGraphics.drawLine(240, 320 + popupY[i]
							- popupOffsets[i] + 2, 240 - tempText.length()
							* TextRenderer.cjkWidth + 1, 320 + popupY[i]
							- popupOffsets[i] + 2);
				} else if (popupTypes[i] == 1) {
					// Damage numbers use world coordinates minus the camera and rise by their
					// offset; types 1 and 2 differ only in glyph style 6 or 5.
					TextRenderer.drawGlyphText(g,
							String.valueOf(popupValues[i]),
							popupX[i] - GameMap.cameraX, popupY[i]
									- popupOffsets[i] - GameMap.cameraY, 17,
							6, 0);
				} else if (popupTypes[i] == 2) {
					TextRenderer.drawGlyphText(g,
							String.valueOf(popupValues[i]),
							popupX[i] - GameMap.cameraX, popupY[i]
									- popupOffsets[i] - GameMap.cameraY, 17,
							5, 0);
				} else {
					TextRenderer.drawOutlinedText(g, popupTexts[i]
							+ popupValues[i], EntityManager.player.x
							- GameMap.cameraX, EntityManager.player.y
							- GameMap.cameraY - popupOffsets[i], 16777215,
							9515533, 17);
				}

				// Popups rise 12 px per frame until the offset passes 60, then 3 px: from 0 the
				// offset runs 12, 24, 36, 48, 60, 72, 75, 78, 81, and the popup goes on its ninth
				// frame.
				if (popupOffsets[i] <= 60) {
					popupOffsets[i] += 12;
				} else {
					popupOffsets[i] += 3;
				}
			}

			// Only the oldest entry is checked; removing it shifts every other entry down one
			// slot, so later popups leave only once they reach the front.
			if (popupOffsets[0] >= 80) {
				popupOffsets[0] = 0;
				popupValues[0] = 0;

				for (int i = 0; i < popupCount - 1; ++i) {
					popupValues[i] = popupValues[i + 1];
					popupX[i] = popupX[i + 1];
					popupY[i] = popupY[i + 1];
					popupOffsets[i] = popupOffsets[i + 1];
					popupTypes[i] = popupTypes[i + 1];
					popupTexts[i] = popupTexts[i + 1];
				}

				--popupCount;
			}
		}

		if (effectsEnabled) {
			drawEffects(screenGraphics);
		}

		if (!ScriptRunner.isRunning()) {
			// The backdrop frame is played without looping and its finished flag is stored in
			// Hero.spawnDone.
			if (Hero.hasPendingUpdate) {
				Hero.spawnDone = backdropSprite.drawFrame(screenGraphics, 0, 0,
						0, 0, 0, 0, false);
			}

			if (EntityManager.freezeActive) {
				bannerSprite.drawFrame(screenGraphics, 0, 120, 160, 0, 0, 0,
						true);
			}

			// The low-health banner shows at 30 percent or less: with maxHp 250 that is hp 75 or
			// below.
			if (EntityManager.player.hp <= EntityManager.player.maxHp * 3 / 10) {
				bannerSprite.drawFrame(screenGraphics, 1, 120, 160, 0, 0, 0,
						true);
			}

			hudSprite.drawFrame(screenGraphics, 1, 0, 0, 0, 0, 0, true);
			// The health fill is clipped to hp * 98 / maxHp pixels, so 50 of 200 shows 24 px;
			// frame 3 replaces frame 2 at low health.
			screenGraphics.setClip(48, 5, EntityManager.player.hp * 98
					/ EntityManager.player.maxHp, 6);
			if (EntityManager.player.hp > EntityManager.player.maxHp * 3 / 10) {
				hudSprite.drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0, true);
			} else {
				hudSprite.drawFrame(screenGraphics, 3, 0, 0, 0, 0, 0, true);
			}

			screenGraphics.setClip(0, 0, 240, 320);
			// The mana fill works the same way over 102 px.
			screenGraphics.setClip(30, 16, Hero.mp * 102 / Hero.maxMp, 3);
			hudSprite.drawFrame(screenGraphics, 4, 0, 0, 0, 0, 0, true);
			screenGraphics.setClip(0, 0, 240, 320);
			// A second bar, 186 px wide, shows while pendingItem is set and its actionId is not 7;
			// otherwise HUD frame 0 is drawn.
			if (EntityManager.pendingItem != null
					&& EntityManager.pendingItem.actionId != 7) {
				hudSprite.drawFrame(screenGraphics, 7, 0, 0, 0, 0, 0, true);
				screenGraphics.setClip(28, 311, EntityManager.pendingItem.hp
						* 186 / EntityManager.pendingItem.maxHp, 6);
				if (EntityManager.pendingItem.hp > EntityManager.pendingItem.maxHp * 3 / 10) {
					hudSprite.drawFrame(screenGraphics, 8, 0, 0, 0, 0, 0, true);
				} else {
					hudSprite.drawFrame(screenGraphics, 9, 0, 0, 0, 0, 0, true);
				}

				screenGraphics.setClip(0, 0, 240, 320);
			} else {
				hudSprite.drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0, true);
			}

			// After the (32, 70) offset of drawNumberAt the level lands at (25, 12).
			drawNumberAt(EntityManager.player.level, -7, -58, 33, 1);
			drawSkillCooldowns(60, 290);
			EntityManager.player.paintBuffIcons(screenGraphics);
			// These prompts are left out on the dialog screen 102.
			if (GameScreen.screenId != 102) {
				if (EntityManager.player.useItemPending) {
					// Item slots 0, 1 and 3 show frames 7, 8 and 10 of sprite cache entry 73; any
					// other slot shows none.
					if (EntityManager.player.itemSlot == 0) {
						GameMap.spriteCache[73].drawFrame(screenGraphics, 7,
								120, 80, 0, 0, 0, true);
					} else if (EntityManager.player.itemSlot == 1) {
						GameMap.spriteCache[73].drawFrame(screenGraphics, 8,
								120, 80, 0, 0, 0, true);
					} else if (EntityManager.player.itemSlot == 3) {
						GameMap.spriteCache[73].drawFrame(screenGraphics, 10,
								120, 80, 0, 0, 0, true);
					}
				}

				if (GameMap.hasEntryMessage) {
					GameMap.messageShown = effectSprite.drawFrame(
							screenGraphics, 0, 190, 160, 0, 0, 0, true);
					GameMap.messageShown = false;
				}
			}
		}

		if (WeatherEffects.state != 0) {
			WeatherEffects.drawState(screenGraphics);
			// In weather state 1 the entities are drawn again on top of the weather.
			if (WeatherEffects.state == 1) {
				EntityManager.renderAll(screenGraphics);
			}
		}

		int seconds;
		// The countdown shows delayTicks / 10 while a delay and a move are active. Above 10 it is
		// steady; at 10 or below it is drawn on odd frames only, so 95 ticks gives 9 and blinks
		// while 120 gives 12 and stays.
		if (GameMap.delayActive && GameMap.moveActive
				&& GameMap.delayTicks > 0L
				&& (seconds = (int) (GameMap.delayTicks / 10L)) > 0
				&& (seconds > 10 || seconds <= 10 && frameCounter % 2 == 1)) {
			TextRenderer.drawOutlinedText(screenGraphics, "剩余时间：" + seconds,
					0, 40, 0, 16742957, 20);
		}
	}

	/**
	 * New arrays replace the old ones, dropping every queued popup.
	 */
	static void clearPopups() {
		popupCount = 0;
		popupValues = new int[50];
		popupX = new int[50];
		popupY = new int[50];
		popupOffsets = new int[50];
		popupTypes = new int[50];
		popupTexts = new String[50];
	}

	/**
	 * Appends a popup at the end of the queue; once 50 are queued, new ones are dropped.
	 */
	static void addPopup(int type, int value, int x, int y, int offset,
			String text) {
		if (popupCount < 50) {
			popupTypes[popupCount] = type;
			popupValues[popupCount] = value;
			popupX[popupCount] = x;
			popupY[popupCount] = y;
			popupOffsets[popupCount] = offset;
			popupTexts[popupCount] = text;
			// keep consecutive popups of the same type from overlapping
			if (popupCount > 0
					&& popupTypes[popupCount - 1] == popupTypes[popupCount]) {
				// Type 8: when the new offset is within 20 of the previous one, the previous line
				// is moved 20 px up.
				if (popupTypes[popupCount] == 8) {
					if (Math.abs(popupOffsets[popupCount]
							- popupOffsets[popupCount - 1]) < 20) {
						popupY[popupCount - 1] -= 20;
					}
				} else if (popupTypes[popupCount] == 1
						|| popupTypes[popupCount] == 2) {
					// Damage numbers compare their drawn heights, y minus offset. Previous at 100
					// and new at 105 are 5 apart, so the new offset drops by 20 and it is drawn at
					// 125.
					int currentY = popupY[popupCount] - popupOffsets[popupCount];
					int previousY = popupY[popupCount - 1]
							- popupOffsets[popupCount - 1];
					if (Math.abs(currentY - previousY) < 20) {
						if (currentY >= previousY) {
							popupOffsets[popupCount] -= 20;
						} else {
							popupOffsets[popupCount] += 20;
						}
					}
				}
			}

			++popupCount;
		}
	}

	/**
	 * Prepares each effect whose bit is set: 2 loads images, 4 sets up drops, 8 sets up snow, and
	 * 0x80, 0x100, 0x200, 0x20 and 0x400 select presets 0 to 4. effectMask is left alone, so the
	 * caller sets it for drawEffects.
	 */
	public static void applyEffects(int mask) {
		effectsEnabled = true;
		if ((mask & 2) != 0) {
			WeatherEffects.loadImages();
		}

		if ((mask & 4) != 0) {
			WeatherEffects.initDrops();
		}

		if ((mask & 0x80) != 0) {
			WeatherEffects.setRainPreset(0);
		}

		if ((mask & 0x100) != 0) {
			WeatherEffects.setRainPreset(1);
		}

		if ((mask & 0x20) != 0) {
			WeatherEffects.setRainPreset(3);
		}

		if ((mask & 0x200) != 0) {
			WeatherEffects.setRainPreset(2);
		}

		if ((mask & 0x400) != 0) {
			WeatherEffects.setRainPreset(4);
		}

		if ((mask & 8) != 0) {
			WeatherEffects.initSnow();
		}

	}

	/**
	 * Draws every frame the effects whose bits are set in effectMask, with the same bit meanings
	 * as applyEffects; the preset and snow effects are offset by the game camera.
	 */
	private static void drawEffects(Graphics graphics) {
		if (effectMask != 0) {
			if ((effectMask & 2) != 0) {
				WeatherEffects.drawIcons(graphics);
			}

			if ((effectMask & 4) != 0) {
				WeatherEffects.drawRain(graphics);
			}

			if ((effectMask & 0x80) != 0) {
				WeatherEffects.drawPresetRain(graphics, 0, GameMap.cameraX,
						GameMap.cameraY);
			}

			if ((effectMask & 0x100) != 0) {
				WeatherEffects.drawPresetRain(graphics, 1, GameMap.cameraX,
						GameMap.cameraY);
			}

			if ((effectMask & 0x20) != 0) {
				WeatherEffects.drawPresetRain(graphics, 3, GameMap.cameraX,
						GameMap.cameraY);
			}

			if ((effectMask & 0x200) != 0) {
				WeatherEffects.drawPresetRain(graphics, 2, GameMap.cameraX,
						GameMap.cameraY);
			}

			if ((effectMask & 0x400) != 0) {
				WeatherEffects.drawPresetRain(graphics, 4, GameMap.cameraX,
						GameMap.cameraY);
			}

			if ((effectMask & 8) != 0) {
				WeatherEffects.drawSnow(graphics, 16777215, GameMap.cameraX,
						GameMap.cameraY);
			}
		}
	}

	/**
	 * Loads strings first to last as lines for screen 102 and shows the first. With first at -1 it
	 * returns false and changes nothing, and a last below first loads a single line. The arrays
	 * hold 30 lines, so a range must not exceed that.
	 */
	public static boolean selectMenu(int mode, int option, int first, int last) {
		if (first == -1) {
			return false;
		} else {
			menuMode = mode;
			menuCount = first;
			if (last < first) {
				last = first;
			}

			menuLast = last - first + 1;

			for (int i = 0; i < menuLast; ++i) {
				// a leading digit or lowercase letter is the speaker code
				char lead;
				// A leading digit or lowercase letter becomes the speaker code and is cut from the
				// text: '3' gives 3, 'b' gives 11.
				if ((lead = (tempText = TextRenderer.getString(first + i)).charAt(0)) >= '0'
						&& lead <= '9') {
					speakerIds[i] = lead - 48;
					menuTexts[i] = tempText.substring(1);
				} else if (lead >= 'a' && lead <= 'z') {
					speakerIds[i] = lead - 97 + 10;
					menuTexts[i] = tempText.substring(1);
				} else if (lead == 'Z') {
					menuTexts[i] = tempText;
				} else {
					speakerIds[i] = -1;
					menuTexts[i] = tempText;
				}
			}

			// Display restarts on the first line with its reveal at 1 and the default colour.
			menuCursor = 0;
			TextRenderer.startTextRun(menuTexts[menuCursor], 200, 2);
			TextRenderer.startProgress(1);
			TextRenderer.resetColor(0);
			return true;
		}
	}

	/**
	 * Only a first visit to nodes 0 to 17 is recorded; repeated visits and higher nodes change
	 * nothing.
	 */
	static void markVisited(int node) {
		if (node <= 17 && visitedFlags[node] == 0) {
			lastNode = node;
			justVisited = true;
			visitedFlags[node] = 1;
		}

	}

	/**
	 * Draws the world map and moves its marker. A saved notice replaces everything else, phase 0
	 * plays the arrival text after node 1, phases 2 and 3 fade out, show the node's intro lines
	 * and enter its map, and every other phase lets the player choose a node.
	 */
	private static void drawWorldMap() {
		if (worldSprite == null) {
			worldSprite = ResourceArchive.loadSprite("/wm");
			worldSprite.build(0, 0, -1, -1);
		}

		worldSprite.drawFrame(screenGraphics, 0, -cameraX, -cameraY, 0, 0,
				0, true);
		if (saved) {
			ResourceArchive.fillColorRows(screenGraphics, 2130706432, 0, 0,
					240, 320);
			uiSprite.drawFrame(screenGraphics, 1, 0, 130, 0, 0, 0, true);
			TextRenderer.drawOutlinedText(screenGraphics, "游戏已保存", 120, 160,
					16777215, 0, 3);
			return;
		}

		if (phase == 0) {
			// Arrival text after node 1: frames 0 to 9 only fade, 10 to 59 show text rising from y
			// 200 - frameCounter under a fixed dim level, and from 60 it fades out with the
			// reversed table at 5 + frameCounter - 60 until that index reaches alphaLevelCount.
			if (lastNode == 1 && justVisited) {
				if (frameCounter < 80) {
					if (frameCounter < 10) {
						ResourceArchive.fillColorRows(screenGraphics,
								ResourceArchive.alphaLevels[frameCounter], 0, 0,
								240, 320);
						return;
					}

					if (frameCounter < 60) {
						ResourceArchive.fillColorRows(screenGraphics,
								ResourceArchive.alphaLevels[5], 0, 0, 240, 320);
					} else if (5 + frameCounter - 60 >= ResourceArchive.alphaLevelCount) {
						frameCounter = 0;
						phase = 1;
						justVisited = false;
						return;
					}

					screenGraphics.setColor(16777215);
					TextRenderer.drawMarkupLines(screenGraphics,
							TextRenderer.getString(491), 120,
							200 - frameCounter, 3, 180, 100, 0);
					if (frameCounter >= 60) {
						ResourceArchive.fillColorRows(screenGraphics,
								ResourceArchive.alphaLevelsReversed[5 + frameCounter - 60],
								0, 0, 240, 320);
					}
					return;
				}

				// Reaching frame 80 also ends the arrival text.
				frameCounter = 0;
				phase = 1;
				justVisited = false;
			} else {
				frameCounter = 0;
				phase = 1;
				justVisited = false;
			}
		} else {
			if (phase == 2) {
				// Phase 2 fades out over the first maxIndex frames; a node without intro text goes
				// to phase 3 as soon as the fade reaches maxIndex.
				if (lastNode >= 0 && nodeIntroTextIds[lastNode] == -1
						|| frameCounter <= Tables.maxIndex) {
					ResourceArchive.fillColorRows(screenGraphics,
							ResourceArchive.alphaLevelsReversed[frameCounter],
							0, 0, 240, 320);
					if ((lastNode < 0 || nodeIntroTextIds[lastNode] == -1)
							&& frameCounter == Tables.maxIndex) {
						phase = 3;
					}
					return;
				}

				ResourceArchive.fillColorRect(screenGraphics, 0, 0, 0, 240, 320);
				screenGraphics.setColor(16777215);
				screenGraphics.setClip(0, 0, 240, 320);

				for (int i = 0; i < 3; ++i) {
					if (frameCounter > i * 15 + Tables.maxIndex) {
						TextRenderer.drawOutlinedText(screenGraphics,
								TextRenderer.getString(nodeIntroTextIds[lastNode] + i),
								120, 160 + (i - 1) * 25, 16777215, 255, 17);
					}

					if (frameCounter - (15 * i + Tables.maxIndex) >= 0
							&& frameCounter < 15 * (i + 1) + Tables.maxIndex) {
						ResourceArchive.fillColorRows(screenGraphics,
								ResourceArchive.alphaLevels[frameCounter
										- (15 * i + Tables.maxIndex)], 0,
								160 + (i - 1) * 25, 240, 30);
					}
				}

				// Phase 3 follows 15 frames after the last line has finished.
				if (frameCounter > 45 + Tables.maxIndex + 15) {
					phase = 3;
				}
				return;
			}

			if (phase == 3) {
				ResourceArchive.fillColorRect(screenGraphics, 0, 0, 0, 240, 320);
				// The chosen node becomes GameMap.mapIndex, its map is entered and the loading
				// screen takes over.
				GameMap.enterMap(GameMap.mapIndex = selectedNode);
				GameScreen.setScreen(9);
				return;
			}
		}

		ResourceArchive.fillColorRows(screenGraphics, 2130706432, 0, 10, 240,
				TextRenderer.cjkWidth + 5);
		screenGraphics.setColor(16777215);
		TextRenderer.drawScrollingRichText(screenGraphics,
				"反复挑战头目可获得更高等级和品质的战魂神魂。", 10, 10, 220,
				TextRenderer.cjkWidth + 5, 1, 20);

		for (int i = 0; i < GameData.nodeCount; ++i) {
			if (visitedFlags[i] > 0) {
				worldSprite.drawFrame(screenGraphics, 1,
						GameData.nodeCoords[i][1] - cameraX,
						GameData.nodeCoords[i][2] - cameraY, 0, 0, 0, true);
			}
		}

		if (lastNode != -1) {
			worldSprite.drawFrame(screenGraphics, 2,
					GameData.nodeCoords[lastNode][1] - cameraX,
					GameData.nodeCoords[lastNode][2] - cameraY, facing, 0, 0,
					true);
		}

		// While a dialog is open, neither the marker nor the info panel is drawn.
		if (GameScreen.isDialogActive()) {
			return;
		}

		// The travel and info panel run only when a node is chosen and the key mask is not held;
		// otherwise the idle marker and the plain panel are drawn.
		if (!KeyState.isHeld(61780) && selectedNode != -1) {
			if (selectedNode != -1) {
				if (moving) {
					targetX = approach(targetX,
							GameData.nodeCoords[selectedNode][1], 3);
					targetY = approach(targetY,
							GameData.nodeCoords[selectedNode][2], 3);
					// The camera follows the marker only inside the given ranges: targetX 200
					// gives cameraX 80, and because targetX stays below 250 here cameraX never
					// passes 129.
					if (targetX > 120 && targetX < 250) {
						cameraX = targetX - 120;
					}

					if (targetY > 160 && targetY < 260) {
						cameraY = targetY - 160;
					}

					// Arrival is exact equality, which approach guarantees by snapping onto the
					// target.
					if (targetX == GameData.nodeCoords[selectedNode][1]
							&& targetY == GameData.nodeCoords[selectedNode][2]) {
						moving = false;
						arrived = true;
						TextRenderer.resetScrollFrame();
					}

					worldSprite.drawFrame(screenGraphics, 4, targetX - cameraX,
							targetY - cameraY, facing, 0, 0, true);
					return;
				}

				worldSprite.drawFrame(screenGraphics, 5, targetX - cameraX,
						targetY - cameraY, facing, 0, 0, true);
				worldSprite.drawFrame(screenGraphics, 3, targetX - cameraX,
						targetY - cameraY, 0, 0, 0, true);
				TextRenderer.drawOutlinedText(screenGraphics,
						TextData.nodeTexts[selectedNode][0], targetX - cameraX,
						targetY - cameraY - 24, 16777215, 0, 33);
				// The panel text joins four node fields, each headed by a [2 markup label and
				// separated by semicolons.
				tempText = "[2主要敌人：]" + TextData.nodeTexts[selectedNode][1];
				tempText = tempText + "；[2头目：]"
						+ TextData.nodeTexts[selectedNode][2];
				tempText = tempText + "；[2建议等级：]"
						+ TextData.nodeTexts[selectedNode][3];
				tempText = tempText + "；[2建议武器：]"
						+ TextData.nodeTexts[selectedNode][4];
				uiSprite.drawFrame(screenGraphics, 0, 0, 260, 0, 0, 0, true);
				screenGraphics.setColor(16777215);
				TextRenderer.drawScrollingText(screenGraphics, tempText, 25,
						270, 185, 40, 0);
			}
			return;
		}

		worldSprite.drawFrame(screenGraphics, 4, targetX - cameraX, targetY
				- cameraY, facing, 0, 0, true);
		uiSprite.drawFrame(screenGraphics, 0, 0, 260, 0, 0, 0, true);
		worldSprite.drawFrame(screenGraphics, 6, 0, 0, 0, 0, 0, true);
	}

	/**
	 * Moves value 3 towards target and snaps onto it once within 3: from 10 towards 14 it gives
	 * 13, then 14.
	 */
	private static int approach(int value, int target, int stepSize) {
		if (Math.abs(value - target) < 3) {
			value = target;
		} else if (value > target) {
			value -= 3;
		} else if (value < target) {
			value += 3;
		}

		return value;
	}

	/**
	 * Draws the room grid: cell (row, col) sits at (30 + 86 * col - viewX, 80 + 50 * row - viewY).
	 * Cells that are null or "t" on either layer are skipped, "w" uses frame 13, and other cells
	 * use a frame chosen by their code.
	 */
	private void drawMapTiles(int map, int cursorRow, int cursorCol) {
		for (int row = 0; row < MapTable.mapLayouts[map].length; ++row) {
			for (int col = 0; col < MapTable.mapLayouts[map][row].length; ++col) {
				if ((tempText = GameMap.tileCode(map, row, col, -1)) != null
						&& !tempText.equals("t")
						&& !GameMap.tileCode(map, row, col, 4).equals("t")) {
					if (tempText.equals("w")) {
						mapTileSprite.drawFrame(screenGraphics, 13, 30 + col
								* 86 - viewX, 80 + row * 50 - viewY, 0, 0, 0,
								true);
					} else {
						// the four digits mark which sides of the room are open
						String code;
						int frame;
						// "1000" and any code not listed use frame 0.
						if (!(code = tempText).equals("1000")) {
							if (code.equals("0100")) {
								frame = 1;
							} else if (code.equals("0010")) {
								frame = 2;
							} else if (code.equals("0001")) {
								frame = 3;
							} else if (code.equals("0011")) {
								frame = 4;
							} else if (code.equals("1100")) {
								frame = 5;
							} else if (code.equals("1010")) {
								frame = 6;
							} else if (code.equals("1001")) {
								frame = 7;
							} else if (code.equals("0110")) {
								frame = 8;
							} else if (code.equals("0101")) {
								frame = 9;
							} else {
								frame = 0;
							}
						} else {
							frame = 0;
						}

						mapTileSprite.drawFrame(screenGraphics, frame, 30 + col
								* 86 - viewX, 80 + row * 50 - viewY, 0, 0, 0,
								true);
						// Layer 4 code "e" adds frame 10 over the room.
						if ((tempText = GameMap.tileCode(map, row, col, 4))
								.equals("e")) {
							mapTileSprite.drawFrame(screenGraphics, 10, 30
									+ col * 86 - viewX, 80 + row * 50 - viewY,
									0, 0, 0, true);
						}
					}
				}
			}
		}

		// The cursor uses frame 11 while bit 0 of the player's flags is clear and 12 otherwise; a
		// layer-27 code, when present, is drawn as a label at the top.
		if (cursorRow != -1 && cursorCol != -1) {
			if (EntityManager.player != null
					&& (EntityManager.player.flags & 1) == 0) {
				mapTileSprite.drawFrame(screenGraphics, 11,
						30 + cursorCol * 86 - viewX, 80 + cursorRow * 50
								- viewY, 0, 0, 0, true);
			} else {
				mapTileSprite.drawFrame(screenGraphics, 12,
						30 + cursorCol * 86 - viewX, 80 + cursorRow * 50
								- viewY, 0, 0, 0, true);
			}

			uiSprite.drawFrame(screenGraphics, 0, 0, 260, 0, 0, 0, true);
			mapTileSprite.drawFrame(screenGraphics, 14, 120, 320, 0, 0, 0,
					true);
			mapTileSprite.drawFrame(screenGraphics, 15, 120, 25, 0, 0, 0, true);
			if ((tempText = GameMap.tileCode(map, cursorRow, cursorCol, 27)) != null) {
				TextRenderer.drawOutlinedText(screenGraphics, tempText, 120, 16,
						16777215, 0, 17);
			}

		}
	}

	/**
	 * Lists inventoryLow as a five-column grid scrolled by cursorY rows and previews how much
	 * weapon experience selling the chosen item would add.
	 */
	private void drawItemList() {
		beginScreen();
		drawIcon(13, 0, 0);

		for (int i = 0; i < GameScreen.inventoryLow.size(); ++i) {
			DamageText item = (DamageText) GameScreen.inventoryLow
					.elementAt(i);
			drawCell(GameScreen.mapItemIndex(item.textIndex), 18 + i % 5 * 31,
					57 + (i / 5 + GameScreen.cursorY) * 27, false, item.damage);
		}

		drawCursor(8 + 31 * GameScreen.menuRow,
				33 + 27 * GameScreen.selectedIndex);
		if (GameScreen.itemAt(GameScreen.inventoryLow,
				GameScreen.selectedItem) != null) {
			DamageText item = (DamageText) GameScreen.inventoryLow
					.elementAt(GameScreen.selectedItem);
			drawItemName(item.textIndex, 6, 168);
			// The gain is the sell value times quantity + 1, capped so the total just reaches
			// nextLevelCost. Experience 80 of 100 with a gain of 30 is capped to 20, giving a bar
			// part of 20 * 149 / 100 = 29 px.
			int gain = gameScreen.computeSellValue(Hero.weaponExp, item.textIndex)
					* (gameScreen.quantity + 1);
			if (Hero.weaponExp + gain > GameScreen.nextLevelCost()) {
				gain = GameScreen.nextLevelCost() - Hero.weaponExp;
			}

			drawProgress(gameScreen.subMode != 1, gain * 149
					/ GameScreen.nextLevelCost());
			// The shown total includes the gain only in subMode 1.
			drawTextAt(((gameScreen.subMode == 1 ? gain : 0) + Hero.weaponExp)
					+ "/" + GameScreen.nextLevelCost(), 110, 127, 33, 1);
		} else {
			drawProgress(false, 0);
			drawTextAt(Hero.weaponExp + "/" + GameScreen.nextLevelCost(), 110, 127,
					33, 1);
		}

		// With subMode above 0 the selected element is read directly, so selectedItem must then
		// point at an existing item.
		if (gameScreen.subMode > 0) {
			drawQuantityPanel(gameScreen.subMode,
					((DamageText) GameScreen.inventoryLow
							.elementAt(GameScreen.selectedItem)).textIndex,
					gameScreen.quantity, -1);
		}

		drawGold();
	}

	/**
	 * Draws the slots of the first slot set for the current screen: equipped items, open-slot
	 * marks, the cursor and the description of the chosen slot.
	 */
	private void drawWarSoulSlots() {
		beginScreen();
		drawIcon(18, 0, 0);
		int slotCount = GameScreen.equippedSlotsA.length;
		for (int i = 0; i < slotCount; ++i) {
			if (GameScreen.equippedSlotsA[i] >= 17) {
				// slotLayouts row screenId - 110 holds coordinate pairs: from 0 the cursor
				// positions, from 12 the open-slot marks and from 24 the equipped cells. Values of
				// 17 and above count as equipped.
				drawCell(GameScreen.mapItemIndex(GameScreen.equippedSlotsA[i]),
						GameData.slotLayouts[GameScreen.screenId - 110][2 * i + 24],
						GameData.slotLayouts[GameScreen.screenId - 110][2 * i + 25],
						true, -1);
			}
		}

		drawCursor(
				GameData.slotLayouts[GameScreen.screenId - 110][2 * GameScreen.selectedIndex],
				GameData.slotLayouts[GameScreen.screenId - 110][2 * GameScreen.selectedIndex + 1]);
		byte openSlots = GameScreen.equippedCount();
		for (int i = 0; i < openSlots; ++i) {
			drawOpenSlot(
					GameData.slotLayouts[GameScreen.screenId - 110][2 * i + 12],
					GameData.slotLayouts[GameScreen.screenId - 110][2 * i + 13]);
		}

		drawIcon(GameScreen.selectedIndex + 42, 0, 0);
		if (GameScreen.equippedSlotsA[GameScreen.selectedIndex] >= 17) {
			// The description index reorders item ids: id 40 gives 17 + 23 % 10 * 5 + 23 / 10 = 17
			// + 15 + 2 = 34.
			TextRenderer.drawScrollingText(screenGraphics,
					TextData.itemDescriptions[17
							+ (GameScreen.equippedSlotsA[GameScreen.selectedIndex] - 17) % 10 * 5
							+ (GameScreen.equippedSlotsA[GameScreen.selectedIndex] - 17) / 10],
					42, 205, 150, 50, 20);
		} else {
			TextRenderer.drawScrollingText(screenGraphics, "此穴位未镶嵌战魂", 42,
					205, 150, 50, 20);
		}

		buttonSprite.drawFrame(screenGraphics, 92, 32, 70, 0, 0, 0, true);
		drawGold();
	}

	/**
	 * Same five-column grid as the item list for inventoryLow, with the chosen item's description.
	 */
	private void drawWarSoulInventory() {
		beginScreen();
		drawIcon(19, 0, 0);
		int size = GameScreen.inventoryLow.size();
		for (int i = 0; i < size; ++i) {
			DamageText item = (DamageText) GameScreen.inventoryLow
					.elementAt(i);
			drawCell(GameScreen.mapItemIndex(item.textIndex), 19 + i % 5 * 31,
					57 + (i / 5 + GameScreen.cursorY) * 27, false, item.damage);
		}

		drawCursor(8 + 31 * GameScreen.menuRow,
				33 + 27 * GameScreen.selectedIndex);
		if (GameScreen.itemAt(GameScreen.inventoryLow,
				GameScreen.selectedItem) != null) {
			DamageText item = (DamageText) GameScreen.inventoryLow
					.elementAt(GameScreen.selectedItem);
			TextRenderer.drawScrollingText(screenGraphics,
					TextData.itemDescriptions[17 + (item.textIndex - 17) % 10 * 5
							+ (item.textIndex - 17) / 10], 42, 205, 150, 50, 20);
		}

		drawGold();
	}

	/**
	 * Second slot set: ids of 67 and above count as equipped, cells are read from pair 16 on,
	 * open-slot marks from pair 8 on, and the cursor follows gameScreen.cursorX instead of
	 * selectedIndex.
	 */
	private void drawDivineSoulSlots() {
		beginScreen();
		drawIcon(21, 0, 0);
		int slotCount = GameScreen.equippedSlotsB.length;
		for (int i = 0; i < slotCount; ++i) {
			if (GameScreen.equippedSlotsB[i] >= 67) {
				drawCell(GameScreen.mapItemIndex(GameScreen.equippedSlotsB[i]),
						GameData.slotLayouts[GameScreen.screenId - 110][2 * i + 16],
						GameData.slotLayouts[GameScreen.screenId - 110][2 * i + 17],
						true, -1);
			}
		}

		drawCursor(
				GameData.slotLayouts[GameScreen.screenId - 110][2 * gameScreen.cursorX],
				GameData.slotLayouts[GameScreen.screenId - 110][2 * gameScreen.cursorX + 1]);
		byte openSlots = GameScreen.equippedCountB();
		for (int i = 0; i < openSlots; ++i) {
			drawOpenSlot(
					GameData.slotLayouts[GameScreen.screenId - 110][2 * i + 8],
					GameData.slotLayouts[GameScreen.screenId - 110][2 * i + 9]);
		}

		drawIcon(gameScreen.cursorX + 38, 0, 0);
		if (GameScreen.equippedSlotsB[gameScreen.cursorX] >= 67) {
			TextRenderer.drawScrollingText(screenGraphics,
					TextData.itemDescriptions[GameScreen.equippedSlotsB[gameScreen.cursorX]],
					42, 205, 150, 50, 20);
		} else {
			TextRenderer.drawScrollingText(screenGraphics, "此穴位未镶嵌神魂", 42,
					205, 150, 50, 20);
		}

		buttonSprite.drawFrame(screenGraphics, 94, 32, 70, 0, 0, 0, true);
		drawGold();
	}

	/**
	 * Same grid for inventoryHigh, whose descriptions are indexed by item id directly.
	 */
	private void drawDivineSoulInventory() {
		beginScreen();
		drawIcon(22, 0, 0);
		int size = GameScreen.inventoryHigh.size();
		for (int i = 0; i < size; ++i) {
			DamageText item = (DamageText) GameScreen.inventoryHigh
					.elementAt(i);
			drawCell(GameScreen.mapItemIndex(item.textIndex), 19 + i % 5 * 31,
					57 + (i / 5 + GameScreen.cursorY) * 27, false, item.damage);
		}

		drawCursor(8 + 31 * GameScreen.menuRow,
				33 + 27 * GameScreen.selectedIndex);
		if (GameScreen.itemAt(GameScreen.inventoryHigh,
				GameScreen.selectedItem) != null) {
			DamageText item = (DamageText) GameScreen.inventoryHigh
					.elementAt(GameScreen.selectedItem);
			TextRenderer.drawScrollingText(screenGraphics,
					TextData.itemDescriptions[item.textIndex], 42, 205, 150, 50,
					20);
		}

		drawGold();
	}

	private void drawSoulCatalog() {
		beginScreen();
		drawIcon(26, 0, 0);
		// The found count is shown doubled.
		drawNumberAt(GameScreen.countSet(GameScreen.discoveredLow) << 1, 150, 24,
				33, 1);
		int length = GameScreen.discoveredLow.length;
		for (int i = 0; i < length; ++i) {
			if (GameScreen.discoveredLow[i] != 0) {
				// Column-major grid: entry i sits in column i / 10 and row i % 10 with icon 17 + i
				// / 10, and its count comes from inventoryLow when the item is held.
				drawCell(17 + i / 10, 20 + i / 10 * 31,
						57 + (i % 10 + GameScreen.cursorY) * 27, false,
						GameScreen.indexOfItem(GameScreen.inventoryLow, i + 17) != -1
								? ((DamageText) GameScreen.inventoryLow
										.elementAt(GameScreen.indexOfItem(
												GameScreen.inventoryLow, i + 17))).damage
								: 0);
			}
		}

		drawCursor(8 + 31 * GameScreen.menuRow,
				33 + 27 * GameScreen.selectedIndex);
		drawHint(17);
		// The selection is read row-major: selectedItem 7 (row 1, column 2) gives 17 + 1 + 20 =
		// 38, which is entry 21 drawn in column 2 and row 1.
		int itemId = 17 + GameScreen.selectedItem / 5
				+ GameScreen.selectedItem % 5 * 10;
		byte mode = gameScreen.subMode;
		int count = gameScreen.quantity;
		int price;
		// subMode 2 shows the buying price, any other mode the selling price.
		if (gameScreen.subMode == 2) {
			price = GameScreen.unitPrice(itemId, gameScreen.quantity + 1);
		} else {
			price = GameScreen.unitSell(itemId, gameScreen.quantity + 1);
		}

		drawQuantityPanel(mode, itemId, count, price);
		drawGold();
	}

	private void drawSpiritCatalog() {
		beginScreen();
		drawIcon(27, 0, 0);
		drawNumberAt(GameScreen.countSet(GameScreen.discoveredHigh) << 1, 150,
				24, 33, 1);
		int length = GameScreen.discoveredHigh.length;
		for (int i = 0; i < length; ++i) {
			if (GameScreen.discoveredHigh[i] != 0) {
				// Row-major grid of five per row with icon 22 + i / 5; the selected item is simply
				// 67 + selectedItem.
				drawCell(22 + i / 5, 20 + i % 5 * 31,
						57 + (i / 5 + GameScreen.cursorY) * 27, false,
						GameScreen.indexOfItem(GameScreen.inventoryHigh, i + 67) != -1
								? ((DamageText) GameScreen.inventoryHigh
										.elementAt(GameScreen.indexOfItem(
												GameScreen.inventoryHigh, i + 67))).damage
								: 0);
			}
		}

		drawCursor(8 + 31 * GameScreen.menuRow,
				33 + 27 * GameScreen.selectedIndex);
		drawHint(67);
		int itemId = 67 + GameScreen.selectedItem;
		byte mode = gameScreen.subMode;
		int count = gameScreen.quantity;
		int price;
		if (gameScreen.subMode == 2) {
			price = GameScreen.unitPrice(itemId, gameScreen.quantity + 1);
		} else {
			price = GameScreen.unitSell(itemId, gameScreen.quantity + 1);
		}

		drawQuantityPanel(mode, itemId, count, price);
		drawGold();
	}

	private void drawMenuPage(int titleIcon, int buttonIcon, int page) {
		beginScreen();
		drawIcon(titleIcon, 0, 0);
		drawTitleBar();
		buttonSprite.drawFrame(screenGraphics, 28, 32, 139, 0, 0, 0, true);
		drawButtonBg(58, 127, 20);
		drawIcon(buttonIcon, 0, 0);
		// Labels are numbered two per page: page 2 with selectedIndex 1 shows label 5.
		drawButtonLabel(GameScreen.selectedIndex + (page << 1));
		drawGold();
	}

	/**
	 * Shows count + 1 and the item name; modes 2 and 3 also show the price, mode 1 does not, and
	 * any other mode draws nothing.
	 */
	private void drawQuantityPanel(int mode, int itemId, int count, int price) {
		switch (mode) {
		case 1:
			drawIcon(37, 0, 31);
			drawNumberAt(count + 1, 142, 76, 33, 0);
			drawItemName(itemId, 25, 65);
			return;
		case 2:
			drawIcon(35, 0, 31);
			drawNumberAt(count + 1, 142, 76, 33, 0);
			drawNumberAt(price, 100, 104, 33, 1);
			drawItemName(itemId, 25, 65);
			return;
		case 3:
			drawIcon(36, 0, 31);
			drawNumberAt(count + 1, 142, 76, 33, 0);
			drawNumberAt(price, 100, 104, 33, 1);
			drawItemName(itemId, 25, 65);
			break;
		default:
			break;
		}
	}

	private void drawStatsTable() {
		drawStatRow(EntityManager.player.maxHp, Hero.computedStats[4], 95, 98);
		drawStatRow(Hero.maxMp, Hero.computedStats[3], 95, 114);
		drawStatRow(Hero.bonusStats[0], Hero.computedStats[0], 95, 130);
		drawStatRow(Hero.bonusStats[1], Hero.computedStats[1], 95, 146);
		drawStatRow(Hero.bonusStats[2], Hero.computedStats[2], 95, 162);
	}

	/**
	 * Prints current and next values and, when they differ, the change in style 4 for a drop or 3
	 * for a rise: 120 to 150 adds "(+30)".
	 */
	private void drawStatRow(int current, int next, int x, int y) {
		drawNumberAt(current, 75, y, 40, 1);
		drawNumberAt(next, 125, y, 40, 1);
		if (current > next) {
			drawTextAt("(-" + (current - next) + ")", 135, y, 36, 4);
			return;
		}

		if (current < next) {
			drawTextAt("(+" + (next - current) + ")", 135, y, 36, 3);
		}
	}

	/**
	 * (32, 70) is the panel origin, also added by drawNumberAt, drawCell, drawCursor and
	 * drawOpenSlot, so callers pass coordinates relative to the panel.
	 */
	private static void drawTextAt(String text, int x, int y, int anchor,
			int style) {
		TextRenderer.drawGlyphText(screenGraphics, text, x + 32, y + 70,
				anchor, style, 0);
	}

	private static void drawNumberAt(int value, int x, int y, int anchor,
			int style) {
		// digitCount supplies the number of digits to draw.
		TextRenderer.drawNumber(screenGraphics, value, x + 32, y + 70, anchor,
				style, GameScreen.digitCount(value));
	}

	private static void drawItemName(int itemId, int x, int y) {
		screenGraphics.setColor(16777215);
		TextRenderer.drawScrollingRichText(screenGraphics,
				TextData.equipNames[itemId], x + 32, y + 70, 162, 20, 1, 20);
	}

	/**
	 * Draws each count at its grid cell, five per row, scrolled by cursorY rows.
	 */
	private void drawSlots(int[] counts) {
		int length = counts.length;
		for (int i = 0; i < length; ++i) {
			drawNumberAt(counts[i], 9 + i % 5 * 31 + 20,
					35 + (i / 5 + GameScreen.cursorY) * 27 + 20, 40, 0);
		}
	}

	private void drawGold() {
		drawNumberAt(GameScreen.gold, 93, 194, 17, 1);
	}

	private static void drawTitleBar() {
		screenGraphics.setColor(16777215);
		TextRenderer.drawScrollingText(screenGraphics,
				TextRenderer.getString(348 + GameMap.mapIndex), 42, 95, 150,
				50, 20);
	}

	private static void drawButtonLabel(int labelId) {
		screenGraphics.setColor(16777215);
		TextRenderer.drawScrollingRichText(screenGraphics,
				TextData.buttonHints[labelId], 38, 238, 162, 20, 2, 20);
	}

	private static void drawHint(int baseId) {
		TextRenderer.drawScrollingText(screenGraphics,
				TextData.itemDescriptions[baseId + GameScreen.selectedItem],
				42, 205, 150, 50, 20);
	}

	/**
	 * The highlight frame moves 20 px down per step of selectedIndex.
	 */
	private static void drawButtonBg(int x, int y, int height) {
		buttonSprite.drawFrame(screenGraphics, 32, 90, y + 70
				+ GameScreen.selectedIndex * 20, 0, 0, 0, true);
	}

	private static void drawOpenSlot(int x, int y) {
		buttonSprite.drawFrame(screenGraphics, 29, x + 32, y + 70, 0, 0, 0,
				true);
	}

	private static void drawCursor(int x, int y) {
		buttonSprite.drawFrame(screenGraphics, 31, x + 32, y + 70, 0, 0, 0,
				true);
	}

	/**
	 * Gameplay frame under a dim layer, the base of every panel screen.
	 */
	private void beginScreen() {
		drawGameHud();
		ResourceArchive.fillColorRows(screenGraphics, 2130706432, 0, 0, 240,
				320);
	}

	/**
	 * measureFrame must come before the draw so iconBox describes this frame when drawCell runs.
	 */
	private void drawIcon(int frame, int x, int y) {
		buttonSprite.measureFrame(iconBox, frame, 0, 0, 0, 0, 0);
		buttonSprite.drawFrame(screenGraphics, frame, 32, y + 70, 0, 0, 0,
				true);
	}

	/**
	 * Draws the active dialog by dialogType: 0 and 5 use a small box, 1 a tall box, 2 and 6 a
	 * black screen with soft keys (centred or left-aligned text), 3 a dimmed panel and 4 a
	 * blinking line. Boxed types draw their text only once the box frame's drawFrame returns true.
	 */
	private void drawDialog() {
		if (GameScreen.isDialogActive()) {
			if (GameScreen.dialogType == 0) {
				if (buttonSprite.drawFrame(screenGraphics, 33, 32, 101, 0, 0, 0,
						false)) {
					screenGraphics.setColor(16777215);
					TextRenderer.drawScrollingText(screenGraphics,
							GameScreen.pendingMessage, 42, 111, 156, 45, 20);
					return;
				}
			} else if (GameScreen.dialogType == 1) {
				if (buttonSprite.drawFrame(screenGraphics, 76, 32, 101, 0, 0, 0,
						false)) {
					screenGraphics.setColor(16777215);
					TextRenderer.drawScrollingText(screenGraphics,
							GameScreen.pendingMessage, 42, 85, 156, 80, 20);
					return;
				}
			} else {
				if (GameScreen.dialogType == 2) {
					ResourceArchive.fillColorRect(screenGraphics, 0, 0, 0, 240,
							320);
					screenGraphics.setColor(16777215);
					TextRenderer.drawMarkupLines(screenGraphics,
							GameScreen.pendingMessage, 120, 160, 3, 200, 100, 0);
					drawSoftKeys(1, 3);
					return;
				}

				if (GameScreen.dialogType == 6) {
					ResourceArchive.fillColorRect(screenGraphics, 0, 0, 0, 240,
							320);
					screenGraphics.setColor(16777215);
					TextRenderer.drawMarkupLines(screenGraphics,
							GameScreen.pendingMessage, 20, 160, 6, 200, 100, 0);
					drawSoftKeys(1, 3);
					return;
				}

				if (GameScreen.dialogType == 3) {
					ResourceArchive.fillColorRows(screenGraphics, 2130706432, 0,
							0, 240, 320);
					uiSprite.drawFrame(screenGraphics, 1, 0, 130, 0, 0, 0, false);
					screenGraphics.setColor(16777215);
					TextRenderer.drawMarkupLines(screenGraphics,
							GameScreen.pendingMessage, 10, 134, 20, 220, 2, 0);
					return;
				}

				if (GameScreen.dialogType == 4) {
					// blinking notice
					if (GameScreen.dialogTimer % 6 < 4) {
						String text = GameScreen.pendingMessage;
						// For request 474 the message is prefixed with the name of
						// Hero.lastPotionType.
						if (GameScreen.pendingRequest == 474) {
							text = TextData.equipNames[Hero.lastPotionType]
									+ GameScreen.pendingMessage;
						}

						TextRenderer.drawOutlinedText(screenGraphics, text, 120,
								35, 16777215, 16711680, 17);
						return;
					}
				} else if (GameScreen.dialogType == 5) {
					String baseText = GameScreen.pendingMessage;
					String text;
					// Request 477 prefixes the name of the item in slot pendingGain; any other
					// request appends pendingGain as a number.
					if (GameScreen.pendingRequest == 477) {
						text = TextData.equipNames[GameScreen.equippedSlotsB[GameScreen.pendingGain]]
								+ baseText;
					} else {
						text = baseText + GameScreen.pendingGain;
					}

					if (buttonSprite.drawFrame(screenGraphics, 33, 32, 101, 0,
							0, 0, false)) {
						screenGraphics.setColor(16777215);
						TextRenderer.drawScrollingText(screenGraphics, text, 42,
								111, 156, 45, 20);
					}
				}
			}
		}
	}

	/**
	 * Draws an item cell only when its point lies inside iconBox, or always when the flag is set;
	 * non-forced cells also get their count.
	 */
	private void drawCell(int icon, int x, int y, boolean always, int count) {
		if (ResourceArchive.pointInRect(x, y, iconBox) || always) {
			GameMap.spriteCache[76].drawFrame(screenGraphics, icon, x + 32,
					y + 70, 0, 0, 0, true);
			if (!always) {
				drawNumberAt(count, x + 11, y - 2, 40, 0);
			}
		}
	}

	/**
	 * The filled part of the bar is weaponExp * 149 / nextLevelCost, plus craftProgress while
	 * crafting: 50 of 200 gives 37 px. Then either a marker at the bar's end or a coloured gain
	 * block of gainWidth.
	 */
	private static void drawProgress(boolean showMarker, int gainWidth) {
		screenGraphics.setClip(46, 207, Hero.weaponExp * 149
				/ GameScreen.nextLevelCost()
				+ (gameScreen.isCrafting ? gameScreen.craftProgress : 0), 23);
		panelSprite.drawFrame(screenGraphics, 0, 32, 70, 0, 0, 0, true);
		screenGraphics.setClip(0, 0, 240, 320);
		if (showMarker) {
			panelSprite.drawFrame(screenGraphics, 1, 46 + Hero.weaponExp * 149
					/ GameScreen.nextLevelCost()
					+ (gameScreen.isCrafting ? gameScreen.craftProgress : 0),
					218, 0, 0, 0, true);
			return;
		}

		screenGraphics.setColor(196128);
		screenGraphics.fillRect(46 + Hero.weaponExp * 149
				/ GameScreen.nextLevelCost(), 208, gainWidth, 20);
		panelSprite.drawFrame(screenGraphics, 2, 32, 70, 0, 0, 0, true);
	}

	/**
	 * Draws one skill icon per open slot of the second set, 25 px apart from x 60; slots holding 0
	 * are skipped.
	 */
	private void drawSkillCooldowns(int x, int y) {
		byte openSlots = GameScreen.equippedCountB();
		for (int i = 0; i < openSlots; ++i) {
			if (GameScreen.equippedSlotsB[i] != 0) {
				if (Hero.skillCooldowns[GameScreen
						.highTierIndex(GameScreen.equippedSlotsB[i])] > 0) {
					GameMap.spriteCache[76].drawFrame(screenGraphics,
							GameScreen.highTierIndex(GameScreen.equippedSlotsB[i]) + 33,
							60 + i * 25, 290, 0, 0, 0, true);
					// darken the icon for the part of the cooldown still left
					int height = 20
							- (GameScreen.itemBasePower(GameScreen.equippedSlotsB[i]) - Hero.skillCooldowns[GameScreen
									.highTierIndex(GameScreen.equippedSlotsB[i])])
							* 20
							/ GameScreen.itemBasePower(GameScreen.equippedSlotsB[i]);
					int top = 290
							+ (GameScreen.itemBasePower(GameScreen.equippedSlotsB[i]) - Hero.skillCooldowns[GameScreen
									.highTierIndex(GameScreen.equippedSlotsB[i])])
							* 20
							/ GameScreen.itemBasePower(GameScreen.equippedSlotsB[i]);
					ResourceArchive.fillColorRows(screenGraphics, 2130706432,
							60 + i * 25, top, 20, height);
				} else {
					// Ready skills use the icon 10 frames further on.
					GameMap.spriteCache[76].drawFrame(screenGraphics,
							GameScreen.highTierIndex(GameScreen.equippedSlotsB[i]) + 33 + 10,
							60 + i * 25, 290, 0, 0, 0, true);
				}
			}
		}
	}

	/**
	 * Frame loop of about 100 ms: input, update, paint, payment processing, then sleep for what is
	 * left.
	 */
	public final void run() {
		try {
			while (!stopRequested) {
				long start = System.currentTimeMillis();
				gameScreen.handleInput();
				gameScreen.updateGame();
				this.repaint();
				// serviceRepaints waits until paint is done, so the next input and update never
				// run while a frame is being drawn.
				this.serviceRepaints();
				PaymentFlow.processPayment();
				long now;
				// A frame that took 30 ms sleeps 70 ms; one over 100 ms does not sleep.
				if ((now = System.currentTimeMillis()) - start < 100L) {
					Thread.sleep(100L - (now - start));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The app is destroyed once the loop stops, whether through requestStop or an exception.
		GameDoMidlet.instance.destroyApp(true);
	}

	/**
	 * Takes effect at the end of the current frame of run.
	 */
	static void requestStop() {
		GameDoMidlet.canvas.stopRequested = true;
	}

	/**
	 * Returns null for id -1; otherwise loads the set named "s" followed by the id.
	 */
	static FrameSet loadNumberedSprite(int id) {
		if (id == -1) {
			return null;
		}

		if ((tempText = "s" + id) == "") {
			return null;
		}

		return ResourceArchive.loadSprite("/" + tempText);
	}

	/**
	 * Acts only if not already paused: keys are released and reset, and if music is on it is
	 * stopped and the track remembered for showNotify.
	 */
	protected final void hideNotify() {
		if (!paused) {
			KeyState.release(-1);
			KeyState.reset();
			paused = true;
			if (GameScreen.musicOn) {
				GameScreen.soundPlayer.stop();
				savedTrack = GameScreen.currentTrack;
				GameScreen.currentTrack = -1;
			}
		}
	}

	/**
	 * Resumes the remembered track but leaves the pause on; keyPressed clears it on key -7.
	 */
	protected final void showNotify() {
		if (GameScreen.musicOn) {
			GameScreen.playTrack(savedTrack);
		}
	}

	public static void initialize() {
	}
}
