package game.action;

import game.util.Tools;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation sheet read from a .bin resource: the image path, the frames as rectangles of that
 * image, and the actions as lists of frame indexes. Frames advance one per 100 ms.
 */
public final class ActionSheet {
	private Image image;
	private short[][] frames;
	private byte[][] actions;
	private int currentAction = -1;
	private int loops;
	private long actionStart;
	private final long created = System.currentTimeMillis();

	public ActionSheet(String path) {
		try {
			DataInputStream input = new DataInputStream(getClass().getResourceAsStream(path));
			image = Tools.loadImage(input.readUTF());
			frames = new short[input.readByte()][4];
			for (int index = 0; index < frames.length; index++)
				for (int part = 0; part < 4; part++)
					frames[index][part] = input.readShort();
			actions = new byte[input.readByte()][];
			for (int index = 0; index < actions.length; index++) {
				actions[index] = new byte[input.readByte()];
				input.readFully(actions[index]);
			}
			input.close();
		} catch (Exception e) {
			System.out.println("Cannot read " + path + ": " + e);
		}
	}

	/**
	 * Makes action current from its first frame, unless it already is. loops is how many more
	 * times it repeats, -1 for ever; once done its last frame holds.
	 */
	public void setAction(int action, int loops) {
		if (action != currentAction) {
			currentAction = action;
			this.loops = loops;
			actionStart = System.currentTimeMillis();
		}
	}

	/**
	 * Returns the frame of action that is due now.
	 */
	private int frameOf(int action) {
		byte[] list = actions[action];
		long now = System.currentTimeMillis();
		if (action != currentAction) return list[(int) ((now - created) / 100 % list.length)];
		int step = (int) ((now - actionStart) / 100);
		if (loops >= 0 && step >= list.length * (loops + 1)) return list[list.length - 1];
		return list[step % list.length];
	}

	/**
	 * Draws the frame of action that is due now with its bottom centre at (x, y).
	 */
	public void draw(int action, Graphics g, int x, int y) {
		short[] frame = frames[frameOf(action)];
		g.drawRegion(image, frame[0], frame[1], frame[2], frame[3], 0, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}
}
