/*
 * Actor drawn at x 120 and at a y taken from GameData.startY by its index, hidden while a script
 * runs. Each update advances the frame, then starts action 6 or 5 from the owner's detached or
 * linked flags, and removes itself once that action shows its last frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Item extends GameActor {
    private int index;

    public Item(int index) {
        super(54);
        this.index = index;
        this.x = 120;
        this.y = GameData.startY[this.index];
        this.facing = 4;
    }

    public final void paint(Graphics g) {
        if (ScriptRunner.isRunning()) {
            return;
        }
        this.animation.draw(g, this.actionId, this.frameNum, this.x, this.y, this.flags, 0, 0);
    }

    public final void update() {
        updateFrame();
        
        if (ScriptRunner.isRunning()) {
            owner.detach();
        }
        
        switch (actionId) {
            case 6:
            case 5:
                if (isLastFrame()) {
                    EntityManager.remove(this);
                    return;
                }
                break;
                
            default:
                if (owner.detached) {
                    setAction(6, false, false);
                }
                // Checked after detached, so linked wins when both are set.
                if (owner.linked) {
                    setAction(5, false, false);
                }
                break;
        }
    }
}
