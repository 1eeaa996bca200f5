import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A crystal ball (cell kind 13), the exit (12), a checkpoint flag (2) or a sign (14 help, 15
 * info). Each acts once, when the player first touches its tile.
 */
public final class Item {
	private GameCanvas canvas;
	private int kind;
	private int x;
	private int y;
	private boolean used;
	private Image[] images;

	public Item(GameCanvas canvas, int kind, int x, int y) {
		this.canvas = canvas;
		this.kind = kind;
		this.x = x;
		this.y = y;
		reload();
	}

	public void reload() {
		canvas.loadCellImages(kind);
		images = kind == 13 ? canvas.cell13Images : kind == 12 ? canvas.cell12Images : kind == 2 ? canvas.cell2Images : kind == 14 ? canvas.cell14Images : canvas.cell15Images;
	}

	public void update() {
		Player2 player = canvas.playerActor;
		if (used || !player.active || !player.touches(x - 8, y - 16, x + 7, y - 1)) return;
		used = true;
		switch (kind) {
			case 13:
				canvas.camera.score++;
				break;
			case 12:
				canvas.onStageCleared();
				break;
			case 2:
				canvas.onCheckpoint();
				break;
			case 14:
				canvas.helpVisible = true;
				break;
			case 15:
				canvas.infoVisible = true;
		}
	}

	/**
	 * A taken crystal is not drawn; the checkpoint shows image 1 once raised.
	 */
	public void draw(Graphics g) {
		if (kind == 13 && used) return;
		Image image = kind == 2 && used ? images[1] : images[0];
		g.drawImage(image, x - canvas.camera.viewX, y - canvas.camera.viewY, Graphics.BOTTOM | Graphics.HCENTER);
	}
}
