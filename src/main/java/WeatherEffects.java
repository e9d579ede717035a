/*
 * Draws overlays for a 240x320 screen: light bands built pixel by pixel, two styles of rain with
 * splashes and lightning, snow with wind gusts, and full-screen transitions. All state is static
 * and shared. initDrops and setRainPreset both reallocate dropX, dropY, fallSpeed and driftSpeed,
 * and rain and snow share sparkX, so the matching init must run before its draw method. gustTimer
 * is shared by all three weather draws, and windGust by the preset rain and snow. setState starts
 * a transition, and each drawState call advances it until state returns to 0.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 天气/转场/特效系统
 * 管理雨雪粒子、场景转场动画、下雨预设等覆盖层绘制
 */
final class WeatherEffects implements Tables, GameData {

    /** 光带图层的纵向偏移表（-1 表示该帧不绘制） */
    private static short[][] frameOffsets = {
        {84, 85, -1, 87, 88, 89, -1, 91, -1, 91, 90, 89, -1, 87, 86, -1},
        {42, 39, 36, 33, 30, 27, 24, 21, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 45},
        {45, 44, 43, 42, 41, 40, 39, 38, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46},
        {40, 44, 48, 52, 56, 60, 56, 52, 52, 44, 40, 36, 32, 28, 24, 20, 16, 12, 8, 12, 16, 20, 24, 28, 32, 36},
    };

    /** 光带图层图片集 */
    private static Image[] sprites;

    /** 雨滴 X/Y 坐标 */
    private static int[] dropX;
    private static int[] dropY;

    /** 雨滴帧组、起始帧、下落速度、水平漂移速度 */
    private static byte[] particleType;
    private static byte[] rainFrame;
    private static byte[] fallSpeed;
    private static byte[] driftSpeed;

    /** 粒子数量 */
    private static int particleCount = 20;

    /** 雨帧图片集 */
    private static FrameSet rainSheet;

    /** 天气预设表 */
    private static byte[][] weatherPresets = {
        {20, 1, 3, -3, -3, 5, 2, -7, 7},
        {20, 4, 6, 0, 0, -3, -1, -2, 2},
        {20, 10, 12, 0, 0, -3, -1, -2, 2},
        {20, 7, 9, 0, 0, -1, 0, -2, 2},
        {20, 13, 14, 0, 0, -3, -1, 0, 0},
    };

    /** 闪电状态 */
    private static int flashPhase;

    /** 雪花 X/Y 坐标 */
    private static int[] snowX;
    private static int[] snowY;

    /** 雨水溅落坐标（雪景中 sparkX 兼作雪花水平速度） */
    private static int[] sparkY;
    private static int[] sparkX;

    /** 雪花类型 */
    private static byte[] snowFlag;

    /** 风速大小 */
    private static int windGust;

    /** 风向/闪电计时器 */
    private static int gustTimer;

    /** 随机对象 */
    private static Random rng = new Random();

    /** 转场状态 */
    public static int state;

    /** 转场填充颜色 */
    private static int transitionColor;

    /** 转场方向 */
    private static int transitionDir;

    /** 转场计时 */
    private static int transitionTick;

    /** 文本资源 ID */
    static int textIndex = -1;

    /** 方块转场的方块尺寸表 */
    private static int[] blockSizes = {2, 4, 6, 8, 10, 12, 14, 16, 18, 20};

    /** 方块转场图案 */
    private static int transitionPattern;

    /**
     * 绘制渐变光带图层，按帧偏移表纵向摆动；
     * 第 4 条的起始偏移逐帧递增并循环。
     */
    static void drawIcons(Graphics g) {
        // Each row is indexed by frameCounter modulo its own length (16, 20, 18 and 26), so the
        // four bands sway with different periods. A negative entry skips that band for the frame.
        // Only sprites 0 to 3 are drawn here.
        for (int i = 0; i < frameOffsets.length; i++) {
            int idx = GameScreen2.frameCounter % frameOffsets[i].length;
            short v;
            if ((v = frameOffsets[i][idx]) >= 0) {
                g.drawImage(sprites[i], 0, v, 0);
            }
        }
        // Entry 0 of row 3 is changed on every call. It climbs from 40 to 90, wraps to -50 and
        // climbs again, and while it is negative, band 3 is skipped on frames that land on index
        // 0.
        frameOffsets[3][0]++;
        if (frameOffsets[3][0] > 90) {
            frameOffsets[3][0] = -50;
        }
    }

    // ============================================
    // 光带图层
    // ============================================

    /**
     * 生成渐变光带图片
     */
    static void loadImages() {
        // Each buffer is exactly width × height (44 × 34 = 1496, 107 × 93 = 9951, 68 × 52 = 3536,
        // 26 × 26 = 676, 16 × 72 = 1152). renderGradient writes only the band, and the remaining
        // zeros become fully transparent pixels because alpha processing is on.
        sprites = new Image[6];
        {
            int[] pixels = new int[1496];
            renderGradient(0, 0, 44, 24, 180, 0, 10, pixels, 44);
            sprites[0] = Image.createRGBImage(pixels, 44, 34, true);
        }
        {
            int[] pixels = new int[9951];
            renderGradient(0, 0, 107, 53, 85, 0, 40, pixels, 107);
            sprites[1] = Image.createRGBImage(pixels, 107, 93, true);
        }
        {
            int[] pixels = new int[3536];
            renderGradient(0, 0, 68, 32, 120, 0, 20, pixels, 68);
            sprites[2] = Image.createRGBImage(pixels, 68, 52, true);
        }
        // Band 3 reuses band 1's image and differs only in its offsets.
        sprites[3] = sprites[1];
        {
            int[] pixels = new int[676];
            renderGradient(0, 0, 26, 26, 0, 250, 1, pixels, 26);
            sprites[4] = Image.createRGBImage(pixels, 26, 26, true);
        }
        {
            int[] pixels = new int[1152];
            // w = 0 selects the vertical mode. It produces 71 rows of a 16-pixel-wide strip whose
            // alpha runs from 0 toward 250.
            renderGradient(0, 0, 0, 71, 0, 250, 16, pixels, 16);
            sprites[5] = Image.createRGBImage(pixels, 16, 72, true);
        }
    }

    /**
     * 渐变像素生成：w 为 0 时逐行竖直渐变（左右边缘淡出），
     * 否则沿斜线逐列绘制带状渐变。
     */
    private static void renderGradient(int x1, int y1, int w, int h, int startColor, int endColor, int thickness, int[] pixels, int stride) {
        // Alpha is held in 8.8 fixed point (value << 8), so the per-step change can be fractional.
        // (alpha & 0xff00) << 16 moves the integer part into the ARGB alpha byte. Example:
        // startColor 180 gives 46080 = 0xB400, which becomes 0xB4000000.
        int dx = w;
        int dy = h;
        if (dx == 0) {
            int offset = 0;
            int alpha = startColor << 8;
            // Example for sprite 5: step = (250 << 8) / 71 = 64000 / 71 = 901, so the strip
            // reaches about 250 alpha by its last row.
            int step = ((endColor << 8) - alpha) / dy;
            for (int row = 0; row < dy; row++) {
                int p = offset;
                int col;
                // The first four columns take 1/5 to 4/5 of the row's alpha, and the last four
                // mirror this with thickness - col running from 4 down to 1. With thickness 16,
                // columns 4 to 11 get the full alpha.
                for (col = 0; col < 4; col++) {
                    pixels[p] = (alpha / 5 * (col + 1) & 0xff00) << 16 | 0xffffff;
                    p++;
                }
                int color = (alpha & 0xff00) << 16 | 0xffffff;
                for (; col < thickness - 4; col++) {
                    pixels[p] = color;
                    p++;
                }
                for (; col < thickness; col++) {
                    pixels[p] = (alpha / 5 * (thickness - col) & 0xff00) << 16 | 0xffffff;
                    p++;
                }
                alpha += step;
                offset += stride;
            }
        } else {
            // Bresenham stepping: each column paints a vertical run of thickness pixels, then
            // error gains 2·dy. When error is no longer negative, the next column moves down one
            // row and error loses 2·dx. Example for sprite 0: -44 + 48 = 4, so column 1 starts a
            // row lower and error becomes -84.
            int error = dx > 0 ? -dx : dx;
            int dir = dx > 0 ? 1 : -1;
            int offset = 0;
            int alpha = startColor << 8;
            int step = ((endColor << 8) - alpha) / dx;
            for (int k = 0; k < dx; k++) {
                int p = offset;
                int color = (alpha & 0xff00) << 16 | 0xdbdab2;
                for (int t = 0; t < thickness; t++) {
                    pixels[p] = color;
                    p += stride;
                }
                alpha += step;
                offset += dir;
                if ((error += dy << 1) >= 0) {
                    offset += stride;
                    error -= dx << 1;
                }
            }
        }
    }

    // ============================================
    // 雨
    // ============================================

    /**
     * 初始化 60 个雨滴
     */
    public static void initDrops() {
        // The rain sheet is loaded once, merged with /rain2 through buildWith, and shared with
        // setRainPreset.
        if (rainSheet == null) {
            rainSheet = ResourceArchive.loadSprite("/rain");
            FrameSet rain2Sheet = ResourceArchive.loadSprite("/rain2");
            rainSheet.buildWith(0, 0, -1, rain2Sheet);
            rainSheet.finishLoad();
        }
        // Drops start 8 pixels apart (0 to 472). drawRain wraps x back into the 0–240 range. y is
        // spread over the 320-pixel height in hundredths.
        dropX = new int[60];
        dropY = new int[60];
        fallSpeed = new byte[60];
        driftSpeed = new byte[60];
        sparkY = new int[120];
        sparkX = new int[120];
        for (int i = 0; i < 60; i++) {
            dropX[i] = i << 3;
            dropY[i] = ResourceArchive.randomRange(0, 100) * 320 / 100;
            fallSpeed[i] = (byte) (10 + ResourceArchive.randomRange(0, 8));
            driftSpeed[i] = (byte) (7 + ResourceArchive.randomRange(0, 6));
        }
    }

    /**
     * 绘制下雨效果
     * 包含雨线、溅落水花以及闪电事件，雨线在屏幕边界环绕。
     */
    public static void drawRain(Graphics g) {
        // When the timer runs down, it restarts at 200 plus a random amount up to 300 and picks a
        // new intensity between 5 and 60. drawRain indexes up to particleCount, so it relies on
        // the 60-entry arrays built by initDrops.
        if (gustTimer > 1) {
            gustTimer--;
        } else {
            gustTimer = 200 + ResourceArchive.randomRange(0, 300);
            particleCount = ResourceArchive.randomRange(5, 60);
        }

        // Heavy rain (over 20 drops) flashes white when gustTimer is even and its value modulo 100
        // is 0, 2 or 4. That gives three frames in every hundred countdown steps.
        if (particleCount > 20 && gustTimer % 2 == 0 && gustTimer % 100 < 6) {
            ResourceArchive.fillColorRect(g, 0xFFFFFF, 0, 0, 240, 320);
        }

        g.setColor(0xFFDBDBDB);
        int loopPhase = GameScreen2.frameCounter % 3;
        for (int i = 0; i < particleCount; i++) {
            // Each drop moves down by fallSpeed and left by driftSpeed. The while loops wrap it
            // back onto the screen before a streak is drawn 7 pixels left and 13 pixels down.
            dropY[i] += fallSpeed[i];
            dropX[i] -= driftSpeed[i];
            while (dropY[i] < 0) dropY[i] += 320;
            while (dropY[i] > 320) dropY[i] -= 320;
            while (dropX[i] > 240) dropX[i] -= 240;
            while (dropX[i] < 0) dropX[i] += 240;
            g.drawLine(dropX[i], dropY[i], dropX[i] - 7, dropY[i] + 13);
            // Splash positions are redrawn once every three frames, staggered by i % 3. Only
            // even-indexed drops whose splash lies in the lower half get an animated splash.
            if (loopPhase == i % 3) {
                sparkX[i] = ResourceArchive.randomRange(0, 100) * 240 / 100;
                sparkY[i] = ResourceArchive.randomRange(0, 100) * 320 / 100;
            }
            if (i % 2 == 0 && sparkY[i] > 160 && sparkY[i] < 320) {
                rainSheet.draw(g, 0, GameScreen2.frameCounter % 3, sparkX[i], sparkY[i], 0, 0, 0);
            }
        }

        // Lightning needs more than 30 drops and starts with a roughly 1-in-100 chance per frame.
        // Phase 1 paints a faint white and phase 2 a stronger one, and the flash ends after one or
        // two frames, depending on randomRange(2, 3).
        if (particleCount > 30) {
            if (flashPhase > 0) {
                int flashColor = 0;
                if (flashPhase == 1) {
                    flashColor = 0x6FFFFFFF;
                } else if (flashPhase == 2) {
                    flashColor = 0xCFFFFFFF;
                }
                ResourceArchive.fillColorRows(g, flashColor, 0, 0, 240, 320);
                flashPhase++;
                if (flashPhase >= ResourceArchive.randomRange(2, 3)) {
                    flashPhase = 0;
                }
            } else if (ResourceArchive.randomRange(0, 200) < 2) {
                flashPhase = 1;
            }
        }
    }

    /**
     * 设置下雨预设
     */
    public static void setRainPreset(int preset) {
        // Preset columns: 0 is the drop count, 1–2 the frame-group range, 3–4 the drift range, 5–6
        // the fall range and 7–8 the wind range.
        particleCount = weatherPresets[preset][0];
        if (rainSheet == null) {
            rainSheet = ResourceArchive.loadSprite("/rain");
            FrameSet rain2Sheet = ResourceArchive.loadSprite("/rain2");
            rainSheet.buildWith(0, 0, -1, rain2Sheet);
            rainSheet.finishLoad();
        }
        dropX = new int[particleCount];
        dropY = new int[particleCount];
        particleType = new byte[particleCount];
        rainFrame = new byte[particleCount];
        for (int i = 0; i < particleCount; i++) {
            byte frameGroup = (byte) ResourceArchive.randomRange(weatherPresets[preset][1], weatherPresets[preset][2]);
            particleType[i] = frameGroup;
            // Each drop's start frame is picked within its own group's frame count. drawPresetRain
            // adds frameCounter to it, so the drops animate out of step.
            rainFrame[i] = (byte) ResourceArchive.randomRange(0, rainSheet.frameCount(frameGroup) - 1);
        }
        fallSpeed = new byte[particleCount];
        driftSpeed = new byte[particleCount];
        for (int i = 0; i < particleCount; i++) {
            // With 20 drops, they start 240 / 20 = 12 pixels apart.
            dropX[i] = i * (240 / particleCount);
            dropY[i] = ResourceArchive.randomRange(0, 100) * 320 / 100;
            fallSpeed[i] = (byte) ResourceArchive.randomRange(weatherPresets[preset][5], weatherPresets[preset][6]);
            driftSpeed[i] = (byte) ResourceArchive.randomRange(weatherPresets[preset][3], weatherPresets[preset][4]);
        }
    }

    /**
     * 按预设绘制下雨效果，绑定画面偏移
     */
    public static void drawPresetRain(Graphics g, int preset, int camX, int camY) {
        // Wind runs only when the preset has a nonzero wind range. An active gust decays by 1
        // toward 0 every three frames. After it reaches 0, a calm period of 80 + nextInt() % 30
        // frames follows (51 to 109, since the remainder can be negative), and then a new gust is
        // drawn.
        if (weatherPresets[preset][7] != 0 || weatherPresets[preset][8] != 0) {
            if (gustTimer > 1) {
                gustTimer--;
            } else if (windGust != 0) {
                windGust = windGust > 0 ? windGust - 1 : windGust + 1;
                gustTimer = 3;
                if (windGust == 0) gustTimer = 80 + rng.nextInt() % 30;
            } else {
                gustTimer = 80 + rng.nextInt() % 30;
                windGust = ResourceArchive.randomRange(weatherPresets[preset][7], weatherPresets[preset][8]);
            }
        }
        for (int j = 0; j < particleCount; j++) {
            dropY[j] += fallSpeed[j];
            dropX[j] -= driftSpeed[j] + windGust;
            // 相对镜头位置在屏幕范围内环绕
            dropX[j] = (dropX[j] - camX + 240) % 240 + camX;
            dropY[j] = (dropY[j] - camY + 320) % 320 + camY;
            rainSheet.draw(g, particleType[j], (rainFrame[j] + GameScreen2.frameCounter) % rainSheet.frameCount(particleType[j]), dropX[j], dropY[j], 0, camX, camY);
        }
    }

    // ============================================
    // 雪
    // ============================================

    /** 初始化 120 个雪花 */
    static void initSnow() {
        // The snow arrays are allocated only once. nextInt() % 2 yields -1, 0 or 1, so sparkX
        // makes flakes drift left, stay straight or drift right. Start positions can be negative,
        // and drawSnow's wrap brings them into view.
        if (snowX == null) { snowX = new int[120]; snowY = new int[120]; snowFlag = new byte[120]; }
        if (sparkX == null) sparkX = new int[120];
        for (int i = 0; i < 120; i++) {
            snowX[i] = rng.nextInt() % 100 * 240 / 100;
            snowY[i] = rng.nextInt() % 100 * 320 / 100;
            sparkX[i] = rng.nextInt() % 2;
            snowFlag[i] = (byte) (rng.nextInt() % 2);
        }
    }

    /** 绘制下雪效果，带随机阵风 */
    static void drawSnow(Graphics g, int i, int camX, int camY) {
        g.setColor(0xFFFFFF);

        // This is the same wind cycle as the preset rain, with gusts drawn from -7 to 7.
        if (gustTimer > 1) {
            gustTimer--;
        } else if (windGust != 0) {
            windGust = windGust > 0 ? windGust - 1 : windGust + 1;
            gustTimer = 3;
            if (windGust == 0) gustTimer = 80 + rng.nextInt() % 30;
        } else {
            gustTimer = 80 + rng.nextInt() % 30;
            windGust = ResourceArchive.randomRange(-7, 7);
        }

        for (int j = 0; j < 120; j++) {
            snowX[j] += sparkX[j] + windGust;
            snowY[j] += 1;
            // A flag of 0 means the flake falls 2 pixels per frame and is drawn as a 2×2 outline.
            // A flag of 1 or -1 means it falls 1 pixel per frame and is drawn as a single point.
            if (snowFlag[j] == 0) snowY[j] += 1;
            // 相对镜头位置在屏幕范围内环绕
            snowX[j] = (snowX[j] - camX + 240) % 240 + camX;
            snowY[j] = (snowY[j] - camY + 320) % 320 + camY;
            if (snowFlag[j] != 0) {
                g.drawLine(snowX[j] - camX, snowY[j] - camY, snowX[j] - camX, snowY[j] - camY);
            } else {
                g.drawRect(snowX[j] - camX, snowY[j] - camY, 1, 1);
            }
        }
    }

    // ============================================
    // 场景转场
    // ============================================

    /** 重置转场状态 */
    public static void reset() {
        state = 0;
        transitionDir = -1;
    }

    /** 设置转场状态 */
    public static void setState(int newState, int i, int i1) {
        // States 3 and 4 pick a wipe direction from 0 to 3 and a color from transitionFrames.
        // States 5 and 6 pick a block pattern from 0 to 3. exitRequested is set here and cleared
        // only when a block transition finishes.
        textIndex = -1;
        state = newState;
        if (newState == 3 || newState == 4) {
            transitionDir = ResourceArchive.randomRange(0, 3);
            int frame = ResourceArchive.randomRange(0, GameData.transitionFrames.length - 1);
            transitionColor = GameData.transitionFrames[frame];
        } else if (newState == 5 || newState == 6) {
            transitionPattern = ResourceArchive.randomRange(0, 3);
        }
        transitionTick = 0;
        GameScreen2.exitRequested = true;
        TextRenderer.startProgress(0);
    }

    /** 绘制转场效果 */
    public static void drawState(Graphics g) {
        switch (state) {
            // Clears to black and reveals the current text string character by character, as
            // TextRenderer's progress advances.
            case 1: {
                ResourceArchive.fillColorRect(g, 0, 0, 0, 240, 320);
                if (textIndex >= 0) {
                    String text = TextRenderer.getString(textIndex);
                    TextRenderer.advanceProgress(text.length(), 100);
                    String visibleText = text.substring(0, TextRenderer.progress);
                    g.setColor(0xFFFFFF);
                    TextRenderer.drawMarkupLines(g, visibleText, 30, 160, 6, 180, 100, 0);
                }
                break;
            }
            case 2:
                // Alternates white and red each frame. This state has no end of its own and stays
                // until setState or reset changes it.
                if (GameScreen2.frameCounter % 2 == 0) {
                    ResourceArchive.fillColorRect(g, 0xFFFFFF, 0, 0, 240, 320);
                } else {
                    ResourceArchive.fillColorRect(g, 0xFF0000, 0, 0, 240, 320);
                }
                break;
            case 3:
                g.setClip(0, 0, 240, 320);
                // The tick goes 3, 6, … 21, so the wipe lasts seven frames before state returns to
                // 0.
                transitionTick += 3;
                drawWipe(g, transitionTick, transitionColor, transitionDir, false);
                if (transitionTick > 20) { state = 0; }
                break;
            case 4:
                g.setClip(0, 0, 240, 320);
                transitionTick += 3;
                drawWipe(g, transitionTick, transitionColor, transitionDir, true);
                if (transitionTick > 20) { state = 0; }
                break;
            case 5:
            case 6: {
                transitionTick += 2;
                g.setClip(0, 0, 240, 320);
                // A 12×16 grid of 20-pixel cells covers the whole screen in the current Graphics
                // color. Each block starts once the tick passes its start value and grows through
                // blockSizes for ten ticks, then stays at 20. Pattern 3 leaves start at 0, so all
                // blocks grow together.
                for (int col = 0; col < 12; col++) {
                    for (int row = 0; row < 16; row++) {
                        int start = 0;
                        if (transitionPattern == 0) {
                            start = col + row;
                        } else if (transitionPattern == 1) {
                            start = col + row;
                        } else if (transitionPattern == 2) {
                            start = col + 16 - row;
                        }
                        if (transitionTick >= start) {
                            if (transitionTick >= start + 10) {
                                int size = blockSizes[9];
                                g.fillRect(col * 20 + 10 - size / 2, row * 20 + 10 - size / 2, size, size);
                            } else {
                                int size = blockSizes[transitionTick - start];
                                g.fillRect(col * 20 + 10 - size / 2, row * 20 + 10 - size / 2, size, size);
                            }
                        }
                    }
                }
                // The largest start is 27 (pattern 2), so every block is full by tick 37. The
                // transition ends at 38, after 19 frames, and releases exitRequested.
                if (transitionTick >= 38) {
                    state = 0; GameScreen2.exitRequested = false;
                }
                break;
            }
        }
    }

    /** 条带擦除转场 */
    private static void drawWipe(Graphics g, int tick, int color, int dir, boolean inverted) {
        // Bands are 16 pixels thick. Direction 1 advances from the top, 0 from the bottom, 2 from
        // the right and 3 from the left. (tick - j) << 4 shifts the difference because shift binds
        // looser than minus. Example, direction 1 at tick 3: rows at y 48, 32, 16 and 0 are 16,
        // 48, 80 and 112 wide, forming a centered wedge.
        if (dir == 1) {
            if (inverted) {
                for (int j = 0; j <= tick; j++) {
                    // The inverted form paints the complement: the left and right parts outside
                    // the wedge on each row, then a solid block past the wedge's tip.
                    ResourceArchive.fillColorRect(g, color, 0, tick - j << 4, 120 - ((j << 4 << 1) + 16) / 2, 16);
                    ResourceArchive.fillColorRect(g, color, 120 + ((j << 4 << 1) + 16) / 2, tick - j << 4, 120 - ((j << 4 << 1) + 16) / 2, 16);
                }
                ResourceArchive.fillColorRect(g, color, 0, tick + 1 << 4, 240, 320 - (tick + 1 << 4));
            } else {
                for (int j = 0; j <= tick; j++) {
                    ResourceArchive.fillColorRect(g, color, (240 - (j << 4 << 1) - 16) / 2, tick - j << 4, (j << 4 << 1) + 16, 16);
                }

            }
        } else if (dir == 0) {
            if (inverted) {
                for (int j = 0; j <= tick; j++) {
                    ResourceArchive.fillColorRect(g, color, 0, 320 - (tick - j << 4), 120 - ((j << 4 << 1) + 16) / 2, 16);
                    ResourceArchive.fillColorRect(g, color, 120 + ((j << 4 << 1) + 16) / 2, 320 - (tick - j << 4), 120 - ((j << 4 << 1) + 16) / 2, 16);
                }
                ResourceArchive.fillColorRect(g, color, 0, 0, 240, 320 - (tick << 4));
            } else {
                for (int j = 0; j <= tick; j++) {
                    ResourceArchive.fillColorRect(g, color, (240 - (j << 4 << 1) - 16) / 2, 320 - 16 * (tick - j), (j << 4 << 1) + 16, 16);
                }

            }
        } else if (dir == 2) {
            if (inverted) {
                for (int j = 0; j <= tick; j++) {
                    ResourceArchive.fillColorRect(g, color, 240 - (tick - j << 4), 0, 16, 160 - ((j << 4 << 1) + 16) / 2);
                    ResourceArchive.fillColorRect(g, color, 240 - (tick - j << 4), 160 + ((j << 4 << 1) + 16) / 2, 16, 160 - ((j << 4 << 1) + 16) / 2);
                }
                ResourceArchive.fillColorRect(g, color, 0, 0, 240 - (tick << 4), 320);
            } else {
                for (int j = 0; j <= tick; j++) {
                    ResourceArchive.fillColorRect(g, color, 240 - (tick - j << 4), (320 - ((j << 4 << 1) + 16)) / 2, 16, (j << 4 << 1) + 16);
                }
            }
        } else if (dir == 3) {
            if (inverted) {
                for (int j = 0; j <= tick; j++) {
                    ResourceArchive.fillColorRect(g, color, tick - j << 4, 0, 16, 160 - ((j << 4 << 1) + 16) / 2);
                    ResourceArchive.fillColorRect(g, color, tick - j << 4, 160 + ((j << 4 << 1) + 16) / 2, 16, 160 - ((j << 4 << 1) + 16) / 2);
                }
                ResourceArchive.fillColorRect(g, color, tick + 1 << 4, 0, 240 - (tick + 1 << 4), 320);
            } else {
                for (int j = 0; j <= tick; j++) {
                    ResourceArchive.fillColorRect(g, color, tick - j << 4, (320 - ((j << 4 << 1) + 16)) / 2, 16, (j << 4 << 1) + 16);
                }
            }
        }
    }

}
