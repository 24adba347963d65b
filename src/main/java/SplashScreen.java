/*
 * Shows a splash image for about four seconds. The constructor loads the image, sets a deadline
 * 4000 ms ahead and makes this canvas current. run then repaints in a loop until the deadline
 * passes, sets the inherited heldKey to 1 and returns. paint draws nothing unless visible is set,
 * and visible is true only while run is executing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashScreen extends GameCanvasBase implements CommandListener {

    private final Display display;
    private boolean running;
    private boolean visible = false;
    /**
     * Static, so a later SplashScreen constructor moves the deadline seen by every instance.
     */
    private static long deadline;
    private Image splash;

    public SplashScreen(Display display) {
        this.display = display;
        this.visible = false;

        try {
            splash = Image.createImage("/MHJR/res/mos.png");
        } catch (Exception e) {
        }

        deadline = System.currentTimeMillis() + 4000;
        this.display.setCurrent(this);
    }

    public void update() {
    }

    public int getScreenId() {
        return 0;
    }

    public void run() {
        running = true;
        visible = true;
        try {
            while (running) {
                this.repaint();
                this.serviceRepaints();
                this.display.setCurrent(this);
                if (System.currentTimeMillis() > deadline) {
                    running = false;
                    // Apart from the loop ending, this assignment is the only trace run leaves
                    // once the deadline passes.
                    heldKey = 1;
                }
            }
        } catch (Exception e) {
        }
        visible = false;
    }

    public void paint(Graphics g) {

        if (visible) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 128, 128);

            // A repaint can still land after the deadline, so the time is checked again here; such
            // a frame shows only the white square.
            if (System.currentTimeMillis() < deadline) {
                g.drawImage(splash, 24, 40, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public void commandAction(Command c, Displayable d) {
    }
}
