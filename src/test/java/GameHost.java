import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, one MIDlet per JVM, and drives its canvas
 * with Motorola key codes.
 */
public class GameHost {
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;
	static SoulMidlet midlet;
	static GameCanvas canvas;

	static GameCanvas start() {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SoulMidlet"});
		waitFor("the game canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof SoulMidlet
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
		midlet = (SoulMidlet) MIDletBridge.getCurrentMIDlet();
		canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
		return canvas;
	}

	/**
	 * Starts the game, unlocks it through the billing stand-in and starts a new game in the village.
	 */
	static void startNewGame() {
		start();
		waitFor("title", () -> canvas.screenState == 5);
		PackLoader.paid = true;
		press(SELECT);
		waitFor("menu", () -> canvas.screenState == 60);
		press(SELECT);
		waitFor("village", () -> canvas.screenState == 20);
	}

	static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			sleep(10);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the centre x and bottom y of the first tile holding c in the current stage's map.
	 */
	static int[] find(char c) {
		try {
			DataInputStream input = new DataInputStream(GameHost.class.getResourceAsStream("/map/" + (canvas.stage + 2) + ".txt"));
			String line;
			for (int row = 0; (line = input.readLine()) != null; row++)
				if (line.indexOf(c) >= 0) return new int[] {line.indexOf(c) * 16 + 8, row * 16 + 16};
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		throw new AssertionError(c + " not in the map");
	}

	static void moveTo(int x, int y) {
		canvas.playerActor.x = x;
		canvas.playerActor.y = y;
	}

	static void moveTo(char c) {
		int[] at = find(c);
		moveTo(at[0], at[1]);
	}

	static int rgb(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * The screen's colour at (x, y); the view of the village is at (0, 4).
	 */
	static int pixel(int x, int y) {
		Image image = Image.createImage(176, 204);
		canvas.paint(image.getGraphics());
		return rgb(image, x, y);
	}

	/**
	 * Loads the level of a stage as the game's loading step does.
	 */
	static void enterLevel(int stage) {
		canvas.stage = stage;
		set("continueFromSave", false);
		set("returnState", canvas.screenState);
		set("nextState", 30);
		canvas.screenState = 10;
		waitFor("level " + stage, () -> canvas.screenState == 30);
	}

	static void set(String name, Object value) {
		try {
			Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(canvas, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads a private field of the canvas.
	 */
	static Object field(String name) {
		try {
			Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(canvas);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
