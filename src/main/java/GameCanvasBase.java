/*
 * Keeps the latest key input in static fields that game code polls. rawKey holds the device code,
 * keyCode holds the mapped game action, and keyState tells a press (1) from a repeat (2) or a
 * release (0). Subclasses supply the frame update, the run loop and a screen id.
 */
import com.nokia.mid.ui.FullCanvas;

abstract class GameCanvasBase extends FullCanvas implements Runnable {
   protected int heldKey;
   public static int rawKey;
   public static int keyCode;
   public static int keyState = 0;
   public static int framesReleased;

   // Maps the raw key code to a game action; key 5 keeps its code.
   protected void handleKey(int key) {
      keyCode = key;
      rawKey = key;
      if (keyCode != KEY_NUM5) {
         switch(this.getGameAction(key)) {
         case UP:
            keyCode = UP;
            break;
         case LEFT:
            keyCode = LEFT;
            break;
         case RIGHT:
            keyCode = RIGHT;
            break;
         case DOWN:
            keyCode = DOWN;
         }
      }

      // A keyCode still at -5 after mapping, with no matching direction, becomes FIRE.
      if (keyCode == -5) {
         keyCode = FIRE;
      }

   }

   protected void keyPressed(int key) {
      this.handleKey(key);
      keyState = 1;
   }

   protected void keyReleased(int key) {
      // A release clears both codes, whichever key was let go.
      keyCode = 0;
      rawKey = 0;
      keyState = 0;
   }

   protected void keyRepeated(int key) {
      this.handleKey(key);
      keyState = 2;
   }

   public abstract void update();

   public abstract void run();

   public abstract int getScreenId();
}
