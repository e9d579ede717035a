/*
 * Loads six MIDI tracks from a resource archive at construction, then plays one at a time through
 * a single Player, closing the previous one first and applying the current volume.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
   Player player = null;
   private byte[][] midiData;
   public int volume;
   private VolumeControl volumeControl = null;

   public MusicPlayer() {
      this.midiData = new byte[6][];

      try {
         ResourceArchive.open("/60");

         // The archive must be opened before entries 0 to 5 are read by index.
         for(int i = 0; i < this.midiData.length; ++i) {
            this.midiData[i] = ResourceArchive.readEntry(i);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void play(int idx) {
      this.stop();
      ByteArrayInputStream bis = null;

      // Any failure, including an idx outside 0 to 5, is silently ignored.
      try {
         bis = new ByteArrayInputStream(this.midiData[idx]);
         this.player = Manager.createPlayer(bis, "audio/midi");
         // Realizing and prefetching leaves the track loaded but not started.
         if (this.player != null && this.player.getState() != Player.CLOSED) {
            this.player.realize();
            this.player.prefetch();
         }

         this.applyVolume();
      } catch (Exception e) {
      }

   }

   public final void applyVolume() {
      if (this.player != null) {
         this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
         // Volume is scaled by 25, so volume 4 gives level 100, the VolumeControl maximum.
         this.volumeControl.setLevel(this.volume * 25);
      }

   }

   public final void stop() {
      if (this.player != null) {
         this.player.close();
         // Clearing the field makes a repeated stop do nothing.
         this.player = null;
         System.gc();
      }
   }
}
