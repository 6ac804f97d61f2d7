/*
 * MIDlet entry point that shows the game canvas and, on the first startApp only, initialises it
 * and runs it on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NewFighter extends MIDlet {

	private GameCanvas gameCanvas;
	private boolean started;

	public NewFighter() {
		gameCanvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	public void startApp() {
		// The flag keeps a resume after pauseApp from starting a second game thread.
		if (!started) {
			DebugLog.writeLog("StarApp Error");
			started = true;
			Display.getDisplay(this).setCurrent(gameCanvas);
			gameCanvas.init();
			new Thread(gameCanvas).start();
		}
	}

	public void destroyApp(boolean unconditional) {}

	/** Ends the MIDlet the MIDP way, as the exit and quit menus ask. */
	public void requestExit() {
		destroyApp(true);
		notifyDestroyed();
	}

	public void pauseApp() {}
}
