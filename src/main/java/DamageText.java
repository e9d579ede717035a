/*
 * Runs a dropped item that pops up in an arc, drifts one way, lands, and waits to be collected.
 * update moves it until height reaches 0, then counts down a 60-tick lifetime. During that
 * countdown, player contact adds it to the item list, shows a popup with its damage value and
 * equipment name, and removes it. Otherwise it is removed when lifetime runs out.
 */
import javax.microedition.lcdui.Graphics;

public final class DamageText extends GameActor {
   int textIndex = -1;
   int damage;
   /**
    * Ticks left once landed; it is not decremented while airborne.
    */
   private int lifetime;
   private boolean landed;
   private int direction;

   public DamageText(int textIndex, int damage) {
      super(GameMap.spriteCache[76]);
      this.textIndex = textIndex;
      this.damage = damage;
      super.facing = 3;
      this.lifetime = 60;
   }

   public final void setPosition(int x, int height, int y) {
      super.x = x;
      super.height = height;
      super.y = y;
   }

   /**
    * The arguments are not read; the actor always starts with velX 20, velY 20 and velZ 15.
    */
   public final void setVelocity(int velX, int velY, int velZ) {
      super.velX = 20;
      super.velY = 20;
      super.velZ = 15;
   }

   public final void setDirection(int direction) {
      this.direction = direction;
   }

   public final void paint(Graphics g) {
      // Once 20 or fewer ticks remain, it is drawn only on every third tick.
      if(this.lifetime > 20 || this.lifetime % 3 == 0) {
         super.paint(g);
      }
   }

   public final void update() {
      if(!this.landed) {
         // velY rises height and loses 10 per tick, so from 20 the height changes by +20, +10, 0,
         // -10, and so on until it lands.
         super.height += super.velY;
         if(super.height <= 0) {
            this.updateBoxes();
            super.height = 0;
            this.landed = true;
         } else {
            super.velY -= 10;
            // Direction 1 or 2 drifts x and direction 3 or 4 drifts y, slowing by 5 or 4 per tick;
            // any other value gives no drift.
            switch(this.direction) {
            case 1:
               super.x -= super.velX;
               if(super.velX > 0) {
                  super.velX -= 5;
               }
               break;
            case 2:
               super.x += super.velX;
               if(super.velX > 0) {
                  super.velX -= 5;
               }
               break;
            case 3:
               super.y -= super.velZ;
               if(super.velZ > 0) {
                  super.velZ -= 4;
               }
               break;
            case 4:
               super.y += super.velZ;
               if(super.velZ > 0) {
                  super.velZ -= 4;
               }
               break;
            default:
               break;
            }

            // Keeps the drop inside x 40..760 and y 240..340.
            if(super.x < 40) {
               super.x = 40;
            } else if(super.x > 760) {
               super.x = 760;
            }

            if(super.y < 240) {
               super.y = 240;
            } else if(super.y > 340) {
               super.y = 340;
            }

         }
      } else {
         --this.lifetime;
         // Pickup needs the player's hitbox to overlap safeBox while the player's y is within 10
         // of the drop's y.
         if(this.landed && ResourceArchive.rectsOverlapBounded(super.safeBox, EntityManager.player.hitbox, super.y - 10, super.y + 10, EntityManager.player.y)) {
            GameScreen.addItem(this);
            GameScreen2.addPopup(8, this.damage, 0, 0, 50, TextData.equipNames[this.textIndex]);
            EntityManager.remove(this);
         }

         if(this.lifetime <= 0) {
            EntityManager.remove(this);
         }
      }

   }
}
