package game.util;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Image loading and text layout shared by the screens.
 */
public final class Tools {

	/**
	 * Loads an image resource. On failure the error is printed and null is returned.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("Cannot load " + path + ": " + e);
			return null;
		}
	}

	/**
	 * Cuts text into lines no wider than width pixels in the given font. '|' starts a new line.
	 */
	public static String[] splitText(Font font, String text, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int index = 0; index < text.length(); index++) {
			char c = text.charAt(index);
			if (c == '|') {
				lines.addElement(line.toString());
				line.setLength(0);
				continue;
			}
			if (line.length() > 0 && font.stringWidth(line.toString() + c) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			line.append(c);
		}
		if (line.length() > 0) lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
