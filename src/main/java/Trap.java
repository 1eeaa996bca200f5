import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Spikes: the lower half of the tile defeats the player on touch. The trap keeps its own image,
 * since traps are not reloaded after a continue.
 */
public final class Trap {
	private GameCanvas canvas;
	private int x;
	private int y;
	private Image image;

	public Trap(GameCanvas canvas, int x, int y) {
		this.canvas = canvas;
		this.x = x;
		this.y = y;
		canvas.loadCellImages(3);
		image = canvas.cell3Images[0];
	}

	public void update() {
		Player2 player = canvas.playerActor;
		if (player.active && player.touches(x - 7, y - 8, x + 6, y - 1)) player.defeat();
	}

	public void draw(Graphics g) {
		g.drawImage(image, x - canvas.camera.viewX, y - canvas.camera.viewY, Graphics.BOTTOM | Graphics.HCENTER);
	}
}
