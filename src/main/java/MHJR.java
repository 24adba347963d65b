import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class MHJR extends MIDlet implements Runnable
{
	/**
	 * Shared random source for the whole game; it is created once when the class loads.
	 */
	static Random random = new Random();
	private Thread gameThread;
	private static Display display;
	/**
	 * Set in the constructor so that static code, such as BytecodeRunner.loadPages, can open
	 * resources without holding a reference to the MIDlet.
	 */
	public static MHJR commonObj;
	/**
	 * When true, PlayerSprite swaps in a different table of raw key codes.
	 */
	public static boolean compatMode = false;

	public static Form loadingForm;

	int startPoint;// handed to the next level canvas, set to 1 when coming back from the bonus stage

	public MHJR()
	{
		// This must be assigned before any resource is opened through commonObj.
		commonObj = this;
		loadingForm = new Form("Loading");
		loadingForm.append(" ");
		Display.getDisplay(this).setCurrent(loadingForm);
		// Platform names are matched exactly and case-sensitively, so any other platform string
		// leaves compatMode false.
		if (System.getProperty("microedition.platform").compareTo("Nokia3650") == 0)
			compatMode = true;
		if (System.getProperty("microedition.platform").compareTo("j2me") == 0)
			compatMode = true;

	}

	public void startApp()
	{
		// The game thread fetches the display again on each screen change, so this cached copy is
		// only set here.
		display = Display.getDisplay(this);
		gameThread = new Thread(this);
		gameThread.start();
	}

	void quit()
	{

		destroyApp(false);
		notifyDestroyed();

	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	/**
	 * Runs one screen on its own thread and blocks until that thread ends. It then returns the
	 * screen id the task chose.
	 */
	private int runTask(GameCanvasBase task)
	{
		Thread loader = new Thread(task);
		loader.start();
		// This busy-wait keeps the game loop from moving on while the task is running. The screen
		// id is read only after the thread has finished.
		while (loader.isAlive()) { }
		Display.getDisplay(this).setCurrent(Assets.loadingScreen);
		int result = task.getScreenId();//the ID of the screen which user will go to/ return value
		// update() runs after the result is read, so it cannot change the value that is returned.
		task.update();
		System.gc();
		return result;
	}

	/**
	 * Runs the game by loading data, then going through the different screens.
	 */
	public void run()
	{
		startPoint = 0;
		// The List is shown and then replaced on the next line. Nothing else uses it.
		Display.getDisplay(this).setCurrent(new List("Loading", List.IMPLICIT));
		Display.getDisplay(this).setCurrent(loadingForm);
		Assets.texts = new LocaleText();
		Assets.loadingScreen = new LoadingScreen();
		Display.getDisplay(this).setCurrent(Assets.loadingScreen);
		Thread t = new Thread(Assets.loadingScreen);
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
		LoadingScreen.progress++;
		Assets.loadImages();
		if (Assets.errorShown)
		{
			quit();
			return;
		}
		Assets.saveData = new SaveData();
		LoadingScreen.progress++;
		Assets.saveData.loadProgress();
		LoadingScreen.progress++;
		Assets.loadSounds();
		// Clearing this flag ends the loading screen thread. The wait on the next line stops its
		// drawing from overlapping the splash screen.
		LoadingScreen.running = false;

		while (t.isAlive()) { }

		boolean running = true;
		int state = 0;
		while (running)//keep doing the following until quit().
		{
			switch (state)
			{
			case 0: //Splash screen
				Display.getDisplay(this).setCurrent(Assets.loadingScreen);
				runTask(new SplashScreen(Display.getDisplay(this)));
				state++;
				Display.getDisplay(this).setCurrent(Assets.loadingScreen);
				break;

			case 1: //Main Menu
			case 3:
				Display.getDisplay(this).setCurrent(Assets.loadingScreen);
				int action;
				// State 3 goes to the same menu canvas as state 1; the state value is passed in so
				// the canvas can tell the two apart. An action of -1 starts a level, and every
				// other action quits the game.
				action = runTask(new GameCanvas(this, Display.getDisplay(this), true, 0, state, false, 0));
				startPoint = 0;
				if (action == -1)
				{
					state = 2;
					Assets.saveData.loadProgress();
				}
				else
				{
					running = false;
					Display.getDisplay(this).setCurrent(Assets.loadingScreen);
					quit();
				}
				break;

			case 2: //Level
				Display.getDisplay(this).setCurrent(Assets.loadingScreen);

				// startPoint is passed only once and then reset, so the return point is used for a
				// single level entry.
				action = runTask(new GameCanvas(this, Display.getDisplay(this), false, Assets.currentArea, 0, false, startPoint));
				startPoint = 0;
				if (action == -1) //Back
				{
					state = 1;
					Assets.saveData.saveProgress();//save before going to the main menu
				}
				else if (action == -2) //Menu
				{
					state = 1;//main menu
					Assets.saveData.saveProgress();//save before going to the main menu
				}
				else if (action == -3) //Door to the bonus stage
				{
					state = 4; // bonus stage
				}
				else if (action == -4) //Retry Level
				{
					Assets.lives = 3;
					state = 2; //redo level
				}
				else
				{
					// The next level is unlocked only when the player finishes the furthest level
					// reached so far. Replaying an earlier level leaves highestArea unchanged.
					if (Assets.currentArea == Assets.highestArea)
					{
						Assets.currentArea++;
						Assets.highestArea = Assets.currentArea;
					}
					Assets.saveData.saveProgress();//save when leave level successfully
					state = 3; //Completed Level screen
				}
				break;

			case 4: //bonus stage, entered from a level
				Display.getDisplay(this).setCurrent(Assets.loadingScreen);
				// The bonus stage canvas overwrites the area and the speed items. They are saved
				// here and restored after it returns, so the level resumes where it stopped.
				int area = Assets.currentArea;
				int speedItems = Assets.speedItems;
				Assets.speedItems = 0;
				action = runTask(new GameCanvas(this, Display.getDisplay(this), false, 0, 0, true, 0));
				Assets.currentArea = area;
				Assets.speedItems = speedItems;
				if (action == -1) //Back to level
				{
					state = 2;
					Assets.saveData.saveProgress();
					startPoint = 1;
				}
				else if (action == -2) //Main menu
				{
					// Leaving the game through the bonus stage does not save progress. Only the way
					// back to the level saves.
					state = 1;
				}
				break;
			}
		}
	}

	/**
	 * Opens an InputStream based on a given filename in the MHJR resources folder.
	 */
	public InputStream openResource(String filename)
	{
		// Every resource path is absolute and rooted at /MHJR/res/.
		return getClass().getResourceAsStream("/MHJR/res/" + filename);
	}
}
