/**
 * Wraps GameActor, passing the given short array unchanged to its constructor.
 */
public final class FrameSprite extends GameActor {
   public FrameSprite(short[] data) {
      super(data);
   }
}
