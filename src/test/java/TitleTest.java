/*
 * Checks that the title prompt blinks and that the right soft key ends the MIDlet.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TitleTest extends GameHost {
	/**
	 * Counts the pixels of the prompt, which is drawn inside the flat placeholder logo.
	 */
	static int promptPixels() {
		Image image = Image.createImage(176, 204);
		canvas.paint(image.getGraphics());
		int[] pixels = new int[110 * 40];
		// Reads the 110 x 40 area at (33, 82) and counts the pixels that differ from its top-left
		// one, so 0 means the prompt is not drawn.
		image.getRGB(pixels, 0, 110, 33, 82, 110, 40);
		int count = 0;
		for (int index = 0; index < pixels.length; index++)
			if (pixels[index] != pixels[0]) count++;
		return count;
	}

	@Test
	public void titlePromptBlinksAndRightSoftKeyEndsTheMidlet() {
		start();
		waitFor("title", () -> canvas.screenState == 5);
		boolean shown = false, hidden = false;
		// Samples for up to 40 frames 40 ms apart, stopping once both phases have been seen.
		for (int frame = 0; frame < 40 && !(shown && hidden); frame++) {
			if (promptPixels() > 0) shown = true; else hidden = true;
			sleep(40);
		}
		assertTrue("prompt shown", shown);
		assertTrue("prompt hidden", hidden);
		press(RIGHT_SOFT);
		waitFor("MIDlet ended", () -> field("midlet") == null);
	}
}
