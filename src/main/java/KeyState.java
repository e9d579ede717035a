/**
 * Turns key events into bit flags and latches them once per frame. press and release, called from
 * key events, edit the pending and held masks; tick copies pending presses into framePressedState
 * and held keys into frameHeldState, then clears pending, so isDown reports a press for exactly
 * one frame and isHeld for as long as the key stays down. Queries read only the frame copies.
 * While the keypad is disabled, tick, press and release just clear the masks.
 */
public final class KeyState implements GameData {
    private static int pressedState = 0;
    private static int frameHeldState = 0;
    private static int releasedState = 0;
    private static int framePressedState = 0;
    private static int pendingPressedState = 0;
    private static boolean isKeyPadEnabled = true;
    private static int repeatCount;
    private static int repeatFrame;

    /**
     * A digit and a letter code share each flag, as do the negative and small positive codes;
     * unknown codes give 0, so they change nothing.
     */
    private static int keyToFlag(int keyCode) {
        switch (keyCode) {
            case 48:
            case 109:
                return 1;
            case 49:
            case 114:
                return 2;
            case 50:
            case 116:
                return 4;
            case 51:
            case 121:
                return 8;
            case 52:
            case 102:
                return 16;
            case 53:
            case 103:
                return 32;
            case 54:
            case 104:
                return 64;
            case 55:
            case 118:
                return 128;
            case 56:
            case 98:
                return 256;
            case 57:
            case 110:
                return 512;
            case 106:
            case 35:
                return 1024;
            case 42:
            case 117:
                return 2048;
            case -21:
            case -6:
            case 21:
                return 65536;
            case -22:
            case -7:
            case 22:
                return 131072;
            case -20:
            case -5:
            case 20:
                return 262144;
            case -3:
            case 2:
                return 16384;
            case -2:
            case 6:
                return 8192;
            case -1:
            case 1:
                return 4096;
            case -4:
            case 5:
                return 32768;
            default:
                return 0;
        }
    }

    public static final void tick() {
        if (!isKeyPadEnabled) {
            clearFlags();
            return;
        }
        // repeatFrame restarts after a frame that had a press and otherwise counts frames.
        if (framePressedState != 0) {
            repeatFrame = 0;
        }
        repeatFrame++;
        framePressedState = pendingPressedState;
        frameHeldState = pressedState;
        pendingPressedState = 0;
        releasedState = 0;
    }

    private static void clearFlags() {
        pressedState = 0;
        pendingPressedState = 0;
        releasedState = 0;
        repeatCount = 0;
    }

    public static final void reset() {
        clearFlags();
        framePressedState = 0;
        frameHeldState = 0;
        repeatCount = 0;
    }

    public static final boolean isDown(int keyFlags) {
        return (framePressedState & keyFlags) != 0;
    }

    /**
     * Returns false for the first five calls while a matching key is held and true after; the
     * count is shared across keys and reset by each press.
     */
    public static final boolean checkRepeat(int keyFlags, int delay) {
        if ((frameHeldState & keyFlags) != 0) {
            if (repeatCount < 5) {
                repeatCount++;
                return false;
            }
            return true;
        }
        return false;
    }

    public static final boolean isHeld(int keyFlags) {
        return (frameHeldState & keyFlags) != 0;
    }

    public static final int getState() {
        return framePressedState;
    }

    public static final void press(int keyCode) {
        if (!isKeyPadEnabled) {
            clearFlags();
            return;
        }
        repeatCount = 0;
        int flag = keyToFlag(keyCode);
        // Kept in the pending mask so a key pressed and released between two ticks still shows in
        // isDown.
        pendingPressedState |= flag;
        pressedState |= flag;
    }

    public static final void release(int keyCode) {
        if (!isKeyPadEnabled) {
            clearFlags();
            return;
        }
        int flag = keyToFlag(keyCode);
        releasedState |= flag;
        // Only the held bit is cleared; a pending press survives until the next tick.
        pressedState &= ~flag;
    }

    /**
     * Drops keys from the held mask as if they had been released, without a key event.
     */
    public static void clearLatch(int keyFlags) {
        releasedState |= keyFlags;
        pressedState &= ~keyFlags;
    }
}
