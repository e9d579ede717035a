import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The sprite: modules (regions of its image), frames (module placements with
 * hit, attack and bounds boxes), animations (frames with durations) and
 * palettes (one image each, images[palette][0]).
 *
 * Read big-endian: u8 palettes, s32 ARGB colour each; u16 image width, height;
 * u16 modules, s16 x, y, w, h each; u16 frames, each u8 placements (u16 module,
 * s16 dx, dy, u8 flags) then the hit, attack and bounds boxes (s16 x1, y1, x2,
 * y2 each); u16 animations, each u8 length, then u16 frame and u8 duration a
 * step. A palette's image is a flat box of its colour, each module outlined.
 */
public final class FrameSet {
    /**
     * One entry per palette, holding images[palette][0]. A slot stays null until build or
     * finishLoad fills it, and paintFrame draws nothing for a null slot.
     */
    public Image[][] images;
    public int paletteIndex;
    public short[] moduleWidths;
    public short[] frameModules;
    public short[] frameModuleOffsets;
    private int[] colors;
    private int imageWidth;
    private int imageHeight;
    private short[] moduleRects;
    private short[] frameBoxes;
    private short[][] animFrames;
    private byte[][] animDurations;
    private int[] parts;
    private int currentAnim = -1;
    private int currentStep;
    private int stepTimer;

    /**
     * A short stream makes the DataInputStream reads throw (EOFException, an IOException). A field
     * count is never checked against the data length.
     */
    public FrameSet(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // A u8, so there are 0 to 255 palettes.
        colors = new int[in.readUnsignedByte()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = in.readInt();
        }
        imageWidth = in.readUnsignedShort();
        imageHeight = in.readUnsignedShort();
        int modules = in.readUnsignedShort();
        moduleRects = new short[modules * 4];
        moduleWidths = new short[modules];
        parts = new int[modules];
        for (int i = 0; i < modules; i++) {
            for (int k = 0; k < 4; k++) {
                moduleRects[i * 4 + k] = in.readShort();
            }
            // The third short of the module's rect. The length of moduleWidths is the module
            // count, and build loops over it as such.
            moduleWidths[i] = moduleRects[i * 4 + 2];
            // Starts as the identity, so each module draws itself until setPart remaps it.
            parts[i] = i;
        }
        int frames = in.readUnsignedShort();
        // One extra entry closes the last frame. Frame f owns placements offsets[f] up to
        // offsets[f+1]. For example, frames of 2 and 3 placements give {0, 2, 5}.
        frameModuleOffsets = new short[frames + 1];
        frameBoxes = new short[frames * 12];
        short[] placements = new short[0];
        int count = 0;
        for (int f = 0; f < frames; f++) {
            frameModuleOffsets[f] = (short) count;
            int n = in.readUnsignedByte();
            // Grows to exactly count + n placements of 4 shorts each, keeping the earlier ones.
            short[] grown = new short[(count + n) * 4];
            System.arraycopy(placements, 0, grown, 0, count * 4);
            placements = grown;
            for (int k = 0; k < n; k++, count++) {
                // Read unsigned but stored in a short, so ids above 32767 come out negative.
                placements[count * 4] = (short) in.readUnsignedShort();
                placements[count * 4 + 1] = in.readShort();
                placements[count * 4 + 2] = in.readShort();
                placements[count * 4 + 3] = (short) in.readUnsignedByte();
            }
            // Twelve shorts per frame: the hit box at 0-3, the attack box at 4-7 and the bounds at
            // 8-11. indexBox relies on this order.
            for (int k = 0; k < 12; k++) {
                frameBoxes[f * 12 + k] = in.readShort();
            }
        }
        frameModuleOffsets[frames] = (short) count;
        frameModules = placements;
        int anims = in.readUnsignedShort();
        animFrames = new short[anims][];
        animDurations = new byte[anims][];
        for (int a = 0; a < anims; a++) {
            int n = in.readUnsignedByte();
            animFrames[a] = new short[n];
            animDurations[a] = new byte[n];
            for (int k = 0; k < n; k++) {
                animFrames[a][k] = (short) in.readUnsignedShort();
                // A signed byte, so 128 to 255 read as negative. drawFrame treats any duration
                // below 1 as 1.
                animDurations[a][k] = in.readByte();
            }
        }
        images = new Image[colors.length][];
    }

    /** Makes the image of a palette (the current one when palette is negative). */
    public void build(int palette, int firstModule, int lastModule, int transparentColor) {
        if (palette < 0) {
            palette = paletteIndex;
        }
        // createImage rejects a zero size, so the image is at least 1x1.
        Image image = Image.createImage(Math.max(1, imageWidth), Math.max(1, imageHeight));
        Graphics g = image.getGraphics();
        g.setColor(colors[palette]);
        g.fillRect(0, 0, imageWidth, imageHeight);
        // The outline is half the fill per channel, and the shift's top bits and the alpha are
        // masked off. For example, 0xFF8040 becomes 0x7F4020.
        g.setColor((colors[palette] >> 1) & 0x7F7F7F);
        for (int i = 0; i < moduleWidths.length; i++) {
            // drawRect covers w + 1 pixels, so w - 1 keeps the outline inside the module.
            g.drawRect(moduleRects[i * 4], moduleRects[i * 4 + 1], moduleRects[i * 4 + 2] - 1, moduleRects[i * 4 + 3] - 1);
        }
        // Replaces any image built earlier for this palette.
        images[palette] = new Image[] {image};
    }

    /** Takes the palettes and image size of another sprite's file, then builds. */
    public void buildWith(int palette, int firstModule, int lastModule, FrameSet other) {
        if (other != null) {
            // From here both sprites use the same colours array.
            colors = other.colors;
            // The size only grows, so this sprite's own modules still fit.
            imageWidth = Math.max(imageWidth, other.imageWidth);
            imageHeight = Math.max(imageHeight, other.imageHeight);
            // The palette count may differ, so every image built so far is dropped.
            images = new Image[colors.length][];
        }
        build(palette, firstModule, lastModule, -1);
    }

    /** Makes the images of the palettes not built yet. */
    public void finishLoad() {
        // After this every palette slot holds an image.
        for (int p = 0; p < images.length; p++) {
            if (images[p] == null) {
                build(p, 0, -1, -1);
            }
        }
    }

    public void selectPalette(int palette) {
        paletteIndex = palette;
    }

    /** The hero's variant: its palette. */
    public void setVariant(int variant) {
        // Variants past the last palette use the last one.
        paletteIndex = Math.min(variant, colors.length - 1);
    }

    /** Draws module part as module value. */
    public void setPart(int part, int value) {
        // A part or value at or past the module count is ignored.
        if (part < parts.length && value < parts.length) {
            parts[part] = value;
        }
    }

    public int frameCount(int action) {
        return animFrames[action].length;
    }

    public int frameDuration(int action, int step) {
        return animDurations[action][step];
    }

    public int getFrameModule(int frame, int k) {
        // The index into frameModules (4 shorts each) of frame's k-th placement.
        return frameModuleOffsets[frame] + k;
    }

    public int getModuleId(int placement, int k) {
        // The shift multiplies by 4. The first short of the placement is its module id.
        return frameModules[placement << 2];
    }

    /** Rewinds animation idx. */
    public void setAction(int idx) {
        currentAnim = idx;
        currentStep = 0;
        stepTimer = 0;
    }

    /** Plays animation idx a frame a call; true once a one-shot has finished. */
    public boolean drawFrame(Graphics g, int idx, int x, int y, int flags, int camX, int camY, boolean loop) {
        // A new idx rewinds. Calling again with the same idx carries on from the current step.
        if (idx != currentAnim) {
            setAction(idx);
        }
        int length = animFrames[idx].length;
        // The step is drawn before the timer advances, so the first call shows step 0.
        paintFrame(g, animFrames[idx][currentStep], x, y, flags, camX, camY, true);
        // Counts calls. With a duration of 3, a step shows for 3 calls. Durations of 0 or below
        // last one call.
        if (++stepTimer >= Math.max(1, animDurations[idx][currentStep])) {
            stepTimer = 0;
            if (currentStep < length - 1) {
                currentStep++;
            } else if (loop) {
                currentStep = 0;
            } else {
                // A one-shot stays on its last step and returns true again each time that step's
                // duration runs out.
                return true;
            }
        }
        return false;
    }

    public void draw(Graphics g, int action, int step, int x, int y, int flags, int camX, int camY) {
        // An out-of-range action or step draws nothing.
        if (action >= 0 && action < animFrames.length && step >= 0 && step < animFrames[action].length) {
            paintFrame(g, animFrames[action][step], x, y, flags, camX, camY, true);
        }
    }

    /** Draws frame at x, y less the camera, mirrored when flags bit 0 is set. */
    public void paintFrame(Graphics g, int frame, int x, int y, int flags, int camX, int camY, boolean unused) {
        Image image = images[paletteIndex] == null ? null : images[paletteIndex][0];
        // Valid frames are 0 to frames - 1, because the offsets have one extra entry.
        if (image == null || frame < 0 || frame >= frameModuleOffsets.length - 1) {
            return;
        }
        boolean mirror = (flags & 1) != 0;
        for (int p = frameModuleOffsets[frame]; p < frameModuleOffsets[frame + 1]; p++) {
            // Goes through parts, so setPart can swap modules.
            int m = parts[frameModules[p * 4]];
            int w = moduleRects[m * 4 + 2];
            int h = moduleRects[m * 4 + 3];
            // Reflects the placement about x, then shifts by the width so the right edge lands at
            // -dx. For example, dx 10 and w 20 draw from -30 to -10.
            int dx = mirror ? -frameModules[p * 4 + 1] - w : frameModules[p * 4 + 1];
            g.drawRegion(image, moduleRects[m * 4], moduleRects[m * 4 + 1], w, h,
                    mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                    x + dx - camX, y + frameModules[p * 4 + 2] - camY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Box kind (0 hit, 1 attack, -1 bounds) of frame, mirrored as drawn, less the camera. */
    public void indexBox(short[] box, int frame, int kind, int flags, int camX, int camY) {
        // Kind -1 picks the bounds at 8, 0 the hit box at 0, and 1 the attack box at 4.
        int base = frame * 12 + (kind < 0 ? 8 : kind * 4);
        // A negative frame, or one past the boxes, yields an all-zero box. The box array needs 4
        // slots.
        if (frame < 0 || base + 4 > frameBoxes.length) {
            box[0] = box[1] = box[2] = box[3] = 0;
            return;
        }
        // Swaps and negates x1 and x2 so that box[0] stays the left edge. For example, 5..15
        // becomes -15..-5.
        if ((flags & 1) != 0) {
            box[0] = (short) (-frameBoxes[base + 2] - camX);
            box[2] = (short) (-frameBoxes[base] - camX);
        } else {
            box[0] = (short) (frameBoxes[base] - camX);
            box[2] = (short) (frameBoxes[base + 2] - camX);
        }
        box[1] = (short) (frameBoxes[base + 1] - camY);
        box[3] = (short) (frameBoxes[base + 3] - camY);
    }

    public void frameBox(short[] box, int action, int step, int kind, int flags, int camX, int camY) {
        // Unlike draw, this does not range-check action or step.
        indexBox(box, animFrames[action][step], kind, flags, camX, camY);
    }

    /** The hit box of the action's first frame. */
    public void actionBox(short[] box, int action) {
        // Unmirrored, with no camera offset.
        indexBox(box, animFrames[action][0], 0, 0, 0, 0);
    }

    /** The bounds of frame placed at x, y. */
    public void measureFrame(short[] box, int frame, int x, int y, int flags, int camX, int camY) {
        // Passing camX - x turns indexBox's "- camX" into "+ x - camX".
        indexBox(box, frame, -1, flags, camX - x, camY - y);
    }
}
