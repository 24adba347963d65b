/*
 * Draws a loading screen with a progress bar and repaints it every 50 ms on its own thread for as
 * long as running stays true. After running turns false, it sets finished and draws only the
 * title. progress and maxProgress are static, so code outside this class can move the bar while
 * the loop runs.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class LoadingScreen extends FullCanvas implements Runnable, CommandListener {
   public static int frameCount = 0;
   public static int progress = 0;
   public static int maxProgress = 10;
   public static boolean running = false;
   public static boolean finished = false;
   int barWidth;
   int barX;
   int barY;

   public LoadingScreen() {
      this.barWidth = 150;
      // Subtraction binds before the shift, so the bar is centered; for example, (176 - 150) >> 1
      // = 13.
      this.barX = this.getWidth() - this.barWidth >> 1;
      this.barY = 110;
   }

   public void paint(Graphics graphics) {
      ++frameCount;
      if (!finished) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 176, 208);
         Assets.drawCenteredText(graphics, LocaleText.texts[1], 13631488, 0, 80, Assets.bigFont);
         graphics.setColor(0);
         graphics.drawRect(this.barX, this.barY, this.barWidth, 20);
         graphics.setColor(16711680);
         graphics.drawRect(this.barX - 1, this.barY - 1, this.barWidth, 20);
         if (progress == 0) {
            return;
         }

         // The fill scales progress over maxProgress across the bar width less 5; for example, 5
         // of 10 gives 145 * 5 / 10 = 72 pixels. The black copy drawn one pixel lower and to the
         // right gives the colored fill a shadow.
         int fillWidth = (this.barWidth - 5) * progress / maxProgress;
         graphics.setColor(0);
         graphics.fillRect(this.barX + 3, this.barY + 3, fillWidth, 15);
         graphics.setColor(12566272);
         graphics.fillRect(this.barX + 2, this.barY + 2, fillWidth, 15);
      } else {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 176, 208);
         Assets.drawCenteredText(graphics, LocaleText.texts[1], 13631488, 0, 80, Assets.bigFont);
      }

   }

   public void run() {
      running = true;

      while(running) {
         // Progress is written as text into scratch entry 71 on each pass.
         LocaleText.texts[71] = Integer.toString(progress);
         this.repaint();
         this.serviceRepaints();

         try {
            Thread.sleep(50L);
         } catch (Exception ex) {
         }
      }

      finished = true;
      this.repaint();
      this.serviceRepaints();
   }

   protected void keyPressed(int key) {
   }

   protected void keyReleased(int key) {
   }

   protected void keyRepeated(int key) {
   }

   public void commandAction(Command command, Displayable displayable) {
      // Only a command from the error form records that the error was seen.
      if (displayable == Assets.errorForm) {
         Assets.errorShown = true;
      }

   }
}
