import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map of the village or of a level, read from /map/N.txt (one character per 16 x 16
 * tile), its view and the gates of the three switches.
 */
public final class Camera {
	private GameCanvas canvas;
	private char[][] tiles;
	/**
	 * Open flags of the gate sets 'a', 'b' and 'c'. A level starts with all three closed.
	 */
	private boolean[] gateOpen = new boolean[3];
	public int viewX;
	public int viewY;
	public int mapWidth;
	public int mapHeight;
	public byte score;
	/**
	 * The player's start: the centre and the bottom of the 'P' tile.
	 */
	public int startX;
	public int startY;

	public Camera(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void loadMap(int number) {
		Vector rows = new Vector();
		try {
			InputStream input = getClass().getResourceAsStream("/map/" + number + ".txt");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = input.read()) != -1 || line.length() > 0) {
				if (c == '\n' || c == -1) {
					rows.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		tiles = new char[rows.size()][];
		for (int row = 0; row < tiles.length; row++)
			tiles[row] = ((String) rows.elementAt(row)).toCharArray();
		mapWidth = tiles[0].length * 16;
		mapHeight = tiles.length * 16;
		score = 0;
		viewX = 0;
		viewY = 0;
		for (int row = 0; row < tiles.length; row++) {
			for (int col = 0; col < tiles[row].length; col++) {
				char c = tiles[row][col];
				int x = col * 16 + 8;
				int y = row * 16 + 16;
				tiles[row][col] = '.';
				switch (c) {
					case '#': canvas.loadCellImages(1); tiles[row][col] = c; break;
					case 'H': canvas.loadCellImages(17); tiles[row][col] = c; break;
					case 'B': canvas.loadCellImages(34); tiles[row][col] = c; break;
					case 'a':
					case 'b':
					case 'c': canvas.loadCellImages(31 + c - 'a'); tiles[row][col] = c; break;
					case 'P': startX = x; startY = y; break;
					case '1':
					case '2':
					case '3':
					case '4': canvas.actors.addElement(new Sprite(canvas, 10 + c - '0', x, y)); break;
					case 'o': canvas.items.addElement(new Item(canvas, 13, x, y)); break;
					case 'E': canvas.items.addElement(new Item(canvas, 12, x, y)); break;
					case 'k': canvas.items.addElement(new Item(canvas, 2, x, y)); break;
					case '?': canvas.items.addElement(new Item(canvas, 14, x, y)); break;
					case '!': canvas.items.addElement(new Item(canvas, 15, x, y)); break;
					case '^': canvas.traps.addElement(new Trap(canvas, x, y)); break;
					case 'n': canvas.enemyActors.addElement(new Sprite(canvas, 1, x, y)); break;
					case 'f': canvas.enemyActors.addElement(new Sprite(canvas, 2, x, y)); break;
					case 'w': canvas.enemyActors.addElement(new Sprite(canvas, 4, x, y)); break;
					case 'm': canvas.enemyActors.addElement(new Sprite(canvas, 5, x, y)); break;
					case 'K': canvas.enemyActors.addElement(new Sprite(canvas, 6, x, y)); break;
					case '8':
					case '9': canvas.enemyActors.addElement(new Sprite(canvas, c - '0', x, y)); break;
					case '0': canvas.enemyActors.addElement(new Sprite(canvas, 10, x, y));
				}
			}
		}
	}

	/**
	 * Draws the tiles in view. Open gates are not drawn.
	 */
	public void draw(Graphics g) {
		for (int row = viewY / 16; row <= (viewY + 203) / 16 && row < tiles.length; row++) {
			for (int col = viewX / 16; col <= (viewX + 175) / 16 && col < tiles[row].length; col++) {
				Image image = null;
				char c = tiles[row][col];
				if (c == '#') image = canvas.cell1Images[0];
				else if (c == 'H') image = canvas.cell17Images[0];
				else if (c == 'B') image = canvas.cell34Images[0];
				else if (c == 'a' && !gateOpen[0]) image = canvas.cell31Images[0];
				else if (c == 'b' && !gateOpen[1]) image = canvas.cell32Images[0];
				else if (c == 'c' && !gateOpen[2]) image = canvas.cell33Images[0];
				if (image != null) g.drawImage(image, col * 16 - viewX, row * 16 - viewY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public void release() {
		tiles = null;
	}

	/**
	 * Opens gate set 'a' and closes 'b' and 'c'.
	 */
	public void applyFirstSwitch() {
		gateOpen[0] = true;
		gateOpen[1] = false;
		gateOpen[2] = false;
	}

	public void applySecondSwitch() {
		gateOpen[1] = true;
	}

	public void applyThirdSwitch() {
		gateOpen[2] = true;
	}

	/**
	 * Returns the tile at a column and row; outside the map it is '#'.
	 */
	public char getTile(int col, int row) {
		if (col < 0 || row < 0 || row >= tiles.length || col >= tiles[row].length) return '#';
		return tiles[row][col];
	}

	public void setTile(int col, int row, char c) {
		tiles[row][col] = c;
	}

	/**
	 * Ground, boxes and closed gates are solid, and so are the left and right map edges. Above and
	 * below the map nothing is.
	 */
	public boolean isSolid(int x, int y) {
		if (x < 0 || x >= mapWidth) return true;
		if (y < 0 || y >= mapHeight) return false;
		char c = tiles[y >> 4][x >> 4];
		if (c >= 'a' && c <= 'c') return !gateOpen[c - 'a'];
		return c == '#' || c == 'B';
	}

	public boolean isLadder(int x, int y) {
		return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight && tiles[y >> 4][x >> 4] == 'H';
	}

	/**
	 * Tells whether any solid tile meets the pixel rectangle from (left, top) to (right, bottom).
	 */
	public boolean hitsSolid(int left, int top, int right, int bottom) {
		for (int y = top; ; y = Math.min(y + 16, bottom)) {
			for (int x = left; ; x = Math.min(x + 16, right)) {
				if (isSolid(x, y)) return true;
				if (x == right) break;
			}
			if (y == bottom) return false;
		}
	}
}
