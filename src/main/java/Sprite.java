/*
 * Gives every non-player actor its type-specific movement, shooting, collision with the hero and
 * drawing. The constructor sets size, hit points and speed from the type and then calls reload,
 * which picks NPC images, a bullet image or an enemy ActionSheet from the canvas. Each tick,
 * update moves the sprite, advances a shared timer that makes shooters fire, then checks whether
 * the hero stomps it or is hit. Bullets live in canvas.bullets and are recycled once their hp
 * drops to 0.
 */
import game.action.ActionSheet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An NPC (types 11-14), an enemy (1 normal, 2 flower, 4 bird, 5 monkey, 6 boss, 8-10 guards) or a
 * bullet (20-22, drawn with bulletImages[type - 20]). x is the centre and y the bottom, in map
 * pixels.
 */
public final class Sprite {
	private GameCanvas canvas;
	public int type;
	/**
	 * Guards 8, 9 and 10 act while 1 and are absent while 0.
	 */
	public int state;
	public int x;
	public int y;
	private int vx;
	private int hp;
	private int timer;
	private int size;
	private Image[] images;
	private ActionSheet sheet;

	public Sprite(GameCanvas canvas, int type, int x, int y) {
		this.canvas = canvas;
		this.type = type;
		this.x = x;
		this.y = y;
		// size is the side of the square hit box: 28 for the boss, 8 for bullets and 14 for the
		// rest. vx starts leftwards: 0 for the flower, 3 for the bird, 2 otherwise.
		size = type == 6 ? 28 : type >= 20 ? 8 : 14;
		hp = type == 6 ? 3 : 1;
		vx = type == 2 ? 0 : type == 4 ? -3 : -2;
		reload();
	}

	public void reload() {
		if (type >= 20) {
			images = new Image[] {canvas.bulletImages[type - 20]};
		} else if (type >= 11) {
			canvas.loadCellImages(type - 4);
			images = type == 11 ? canvas.cell7Images : type == 12 ? canvas.cell8Images : type == 13 ? canvas.cell9Images : canvas.cell10Images;
		} else {
			// Guards 8-10 share sheet 1. Any sheet type other than 1, 2, 4 or 5 falls through to
			// the boss sheet.
			int sheetType = type >= 8 ? 1 : type;
			canvas.loadEnemyData(sheetType);
			sheet = sheetType == 1 ? canvas.normalEnemyData : sheetType == 2 ? canvas.flowerEnemyData : sheetType == 4 ? canvas.birdEnemyData : sheetType == 5 ? canvas.monkeyEnemyData : canvas.bossEnemyData;
		}
	}

	/**
	 * Both update and draw test this, so a spent sprite or a sleeping guard neither moves nor
	 * shows.
	 */
	private boolean present() {
		return hp > 0 && (type < 8 || type > 10 || state == 1);
	}

	public void update() {
		if (!present()) return;
		Camera camera = canvas.camera;
		Player2 player = canvas.playerActor;
		if (type >= 20) {
			x += vx;
			if (camera.isSolid(x, y - 4)) hp = 0;
		} else if (type == 4) {
			if (camera.hitsSolid(x - 7 + vx, y - 14, x + 6 + vx, y - 1)) vx = -vx; else x += vx;
		} else if (type != 2) {
			// Walkers probe one step past the front edge and turn at a wall at foot height or
			// where no ground lies below. For example, x = 100 with vx = -2 gives front = 92, so
			// the tests are at x = 90.
			int front = vx > 0 ? x + size / 2 : x - size / 2 - 1;
			if (camera.isSolid(front + vx, y - 1) || !camera.isSolid(front + vx, y)) vx = -vx; else x += vx;
		}
		timer++;
		// The timer counts for every type, so the flower fires bullet type 20 on ticks 20, 40 and
		// so on, the monkey fires 21 every 25 ticks and the boss fires 22 every 15.
		if (type == 2 && timer % 20 == 0) shoot(0);
		if (type == 5 && timer % 25 == 0) shoot(1);
		if (type == 6 && timer % 15 == 0) shoot(2);
		if (hp <= 0 || !player.active || !player.touches(x - size / 2, y - size, x + size / 2 - 1, y - 1)) return;
		// A stomp needs a falling hero whose feet are at most 8 px below the sprite's top. With y
		// = 176 and size 14 the top is 162, so a hero at y = 168 (6 px) stomps it. Bullets can
		// never be stomped.
		if (type < 20 && player.state == 2 && player.vy > 0 && player.y - (y - size) <= 8) {
			// A player falling onto an enemy from above defeats it and bounces off.
			player.vy = -6;
			if (--hp == 0 && type == 6) canvas.onBossDefeated();
		} else {
			if (type >= 20) hp = 0;
			player.defeat();
		}
	}

	/**
	 * Fires a bullet towards the player, reusing a spent one of the same kind when there is one.
	 */
	private void shoot(int kind) {
		Sprite bullet = null;
		for (int index = 0; index < canvas.bullets.size() && bullet == null; index++) {
			Sprite spent = (Sprite) canvas.bullets.elementAt(index);
			if (spent.hp <= 0 && spent.type == 20 + kind) bullet = spent;
		}
		if (bullet == null) {
			bullet = new Sprite(canvas, 20 + kind, x, y);
			canvas.bullets.addElement(bullet);
		}
		bullet.x = x;
		// For a size-14 enemy at y = 176 the bullet starts at y = 173.
		bullet.y = y - size / 2 + 4;
		bullet.vx = canvas.playerActor.x < x ? -5 : 5;
		bullet.hp = 1;
	}

	public void draw(Graphics g) {
		if (!present()) return;
		int screenX = x - canvas.camera.viewX;
		int screenY = y - canvas.camera.viewY;
		int anchor = Graphics.BOTTOM | Graphics.HCENTER;
		if (type >= 20) {
			g.drawImage(images[0], screenX, screenY, anchor);
		} else if (type >= 11) {
			// NPCs swap between images 0 and 1 every 500 ms of wall-clock time.
			g.drawImage(images[(int) (System.currentTimeMillis() / 500 % 2)], screenX, screenY, anchor);
			if (canvas.playerActor.npcAt() == type - 10) canvas.arrowData.draw(0, g, screenX, screenY - 18);
		} else {
			sheet.draw(0, g, screenX, screenY);
			// The bar is 28, 18 or 9 px wide for 3, 2 or 1 hp.
			if (type == 6) GameCanvas.drawGradientBar(g, 16711680, 16776960, screenX - 14, screenY - 34, hp * 28 / 3, 3, true);
		}
	}
}
