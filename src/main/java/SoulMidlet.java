/*
 * Runs the game as a MIDlet: the first startApp creates and starts one GameCanvas and shows it,
 * later calls only show it again, and destroyApp drops the canvas before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SoulMidlet extends MIDlet {
	public Display display;
	private GameCanvas game;

	/**
	 * Shifting total memory right by 20 gives whole megabytes, rounded down, so 6.9 MB reads as 6
	 * and does not quit.
	 */
	public SoulMidlet() {
		display = Display.getDisplay(this);
		// Quit on devices reporting more than 6 MB of total memory
		if (Runtime.getRuntime().totalMemory() >> 20 > 6) {
			notifyDestroyed();
		}
	}

	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		game = null;
		System.gc();
		notifyDestroyed();
	}

	protected final void pauseApp() {
	}

	protected final void startApp() throws MIDletStateChangeException {
		if (game == null) {
			game = new GameCanvas(this);
			game.start();
		}
		display.setCurrent(game);
	}
}
