// Stand-in for Nokia's tone player (com.nokia.mid.sound), which no package registry serves:
// it keeps the tune and whether it is playing, and makes no sound.
package com.nokia.mid.sound;

public class Sound {
   public static final int FORMAT_TONE = 1;

   public byte[] data;
   public int type;
   public boolean playing;

   public Sound(byte[] data, int type) {
      this.data = data;
      this.type = type;
   }

   /**
    * Ignores loops, which Nokia's play honours.
    */
   public void play(int loops) {
      playing = true;
   }

   public void stop() {
      playing = false;
   }
}
