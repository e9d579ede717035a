/**
 * Steps its frame on each update and removes itself from EntityManager once the last frame is
 * reached.
 */
public final class Projectile extends GameActor {
   public Projectile(int variant) {
      super(34);
   }

   public final void update() {
      this.updateFrame();
      if(this.isLastFrame()) {
         EntityManager.remove(this);
      }
   }
}
