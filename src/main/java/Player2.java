import game.action.ActionSheet;

import javax.microedition.lcdui.Graphics;

/**
 * The hero. x is the body's centre and y its feet, in map pixels; the body is 12 x 20.
 */
public final class Player2 {
	private GameCanvas canvas;
	private ActionSheet roleData;
	public int x;
	public int y;
	/**
	 * 0 stand, 1 walk, 2 jump or fall, 3 climb, 4 still on a ladder.
	 */
	public int state;
	/**
	 * The /role.bin action: 0 stand, 1 walk, 2 jump or fall, 3 climb, 9 defeat.
	 */
	public int action;
	public boolean active;
	public int lifeCount;
	/**
	 * Vertical speed in pixels per tick while jumping or falling; positive is down.
	 */
	public int vy;
	private int vx;
	private int facing = 1;
	private int deadTicks;
	private boolean carrying;

	public Player2(GameCanvas canvas) {
		this.canvas = canvas;
		roleData = new ActionSheet("/role.bin");
	}

	public void loadLevel(int level) {
		x = canvas.camera.startX;
		y = canvas.camera.startY;
		state = 0;
		action = 0;
		active = true;
		carrying = false;
		vx = 0;
		vy = 0;
		deadTicks = 0;
		follow();
		canvas.onRespawn();
	}

	public void update() {
		Camera camera = canvas.camera;
		if (!active) {
			action = 9;
			roleData.setAction(action, 0);
			// The defeat action shows for about a second before the life is taken.
			if (++deadTicks == 10) canvas.onPlayerHurt();
			return;
		}
		int dx = 0;
		if (state == 2 && vx != 0) dx = vx;
		else if (canvas.isKeyHeld(10)) dx = -4;
		else if (canvas.isKeyHeld(12)) dx = 4;
		if (dx != 0) facing = dx > 0 ? 1 : -1;
		for (int step = 0; step < 4 && dx != 0 && !blocked(x + facing, y); step++) x += facing;
		if (state == 3 || state == 4) {
			if (!onLadder()) {
				state = onGround() ? 0 : 2;
			} else if (canvas.isKeyHeld(11)) {
				state = 3;
				climb(-1);
			} else if (canvas.isKeyHeld(13)) {
				state = 3;
				climb(1);
			} else {
				state = 4;
			}
		} else {
			if (state != 2 && !onGround()) {
				state = 2;
				vy = 0;
			}
			if (state == 2) {
				for (int step = Math.abs(vy); step > 0; step--) {
					if (vy > 0 ? onGround() : blocked(x, y - 1)) break;
					y += vy > 0 ? 1 : -1;
				}
				if (vy >= 0 && onGround()) {
					state = 0;
					vx = 0;
					vy = 0;
				} else if (vy < 8) {
					vy += 2;
				}
			} else {
				state = dx != 0 ? 1 : 0;
			}
		}
		if (y - 20 > camera.mapHeight) {
			defeat();
			return;
		}
		action = state == 4 ? 3 : state;
		roleData.setAction(action, -1);
		follow();
	}

	/**
	 * Keeps the view on the player, 64 pixels from the left and 64 above the bottom, inside the map.
	 * For example, y = 300 gives viewY = 160.
	 */
	public void follow() {
		Camera camera = canvas.camera;
		camera.viewX = x - 64;
		if (camera.viewX < 0) camera.viewX = 0;
		if (camera.viewX > camera.mapWidth - 176) camera.viewX = camera.mapWidth - 176;
		camera.viewY = y + 64 - 204;
		if (camera.viewY < 0) camera.viewY = 0;
		if (camera.viewY > camera.mapHeight - 204) camera.viewY = camera.mapHeight - 204;
	}

	private boolean blocked(int px, int py) {
		return canvas.camera.hitsSolid(px - 6, py - 20, px + 5, py - 1);
	}

	/**
	 * Solid ground or the top of a ladder is right under the feet.
	 */
	private boolean onGround() {
		Camera camera = canvas.camera;
		return blocked(x, y + 1) || camera.isLadder(x, y) && !camera.isLadder(x, y - 1);
	}

	private boolean onLadder() {
		return canvas.camera.isLadder(x, y) || canvas.camera.isLadder(x, y - 1);
	}

	/**
	 * Climbs up to 4 pixels up (-1) or down (1). Past the top the player stands on the ladder; below
	 * its bottom the player stands on the ground or falls.
	 */
	private void climb(int direction) {
		for (int step = 0; step < 4; step++) {
			if (direction < 0 ? !canvas.camera.isLadder(x, y - 1) : !onLadder()) {
				state = direction < 0 ? 0 : 2;
				return;
			}
			if (blocked(x, y + direction)) {
				state = direction < 0 ? 4 : 0;
				return;
			}
			y += direction;
		}
	}

	public void jumpLeft() {
		jump(-1);
	}

	public void jumpRight() {
		jump(1);
	}

	/**
	 * Jumps from the ground or a ladder: 20 pixels up and 36 across over nine ticks.
	 */
	private void jump(int direction) {
		if (!active || state == 2) return;
		facing = direction;
		vx = direction * 4;
		vy = -8;
		state = 2;
	}

	public void pressUp() {
		if (active && state != 2 && canvas.camera.isLadder(x, y - 1)) startClimb(-1);
	}

	public void pressDown() {
		if (active && state != 2 && onLadder()) startClimb(1);
	}

	private void startClimb(int direction) {
		int centre = (x & ~15) + 8;
		if (blocked(centre, y)) return;
		x = centre;
		state = 3;
		climb(direction);
	}

	/**
	 * With empty hands takes the box tile in front at feet level; holding one, sets it down in front
	 * if that tile is free. The box falls to the ground below it.
	 */
	public void carry() {
		if (!active) return;
		Camera camera = canvas.camera;
		int col = facing > 0 ? (x + 5) / 16 + 1 : (x - 6) / 16 - 1;
		int row = (y - 1) / 16;
		if (!carrying) {
			if (camera.getTile(col, row) == 'B') {
				camera.setTile(col, row, '.');
				carrying = true;
			}
		} else if (camera.getTile(col, row) == '.') {
			while (camera.getTile(col, row + 1) == '.' && row + 1 < camera.mapHeight / 16) row++;
			camera.setTile(col, row, 'B');
			carrying = false;
			if (canvas.hintStep == 5) {
				canvas.hintStep = 99;
				canvas.hintCount++;
			}
		}
	}

	public void checkNpc() {
		canvas.storyIndex = npcAt();
	}

	/**
	 * Returns the number (1-4) of the NPC the player stands at, else 0.
	 */
	public int npcAt() {
		for (int index = 0; index < canvas.actors.size(); index++) {
			Sprite npc = (Sprite) canvas.actors.elementAt(index);
			if (npc.type >= 11 && npc.type <= 14 && Math.abs(npc.x - x) < 16 && Math.abs(npc.y - y) < 16)
				return npc.type - 10;
		}
		return 0;
	}

	/**
	 * Tells whether the body meets the pixel rectangle from (left, top) to (right, bottom).
	 */
	public boolean touches(int left, int top, int right, int bottom) {
		return x - 6 <= right && x + 5 >= left && y - 20 <= bottom && y - 1 >= top;
	}

	public void defeat() {
		action = 9;
		active = false;
	}

	public void draw(Graphics g) {
		int screenX = x - canvas.camera.viewX;
		int screenY = y - canvas.camera.viewY;
		roleData.draw(action, g, screenX, screenY);
		if (carrying) g.drawImage(canvas.cell34Images[0], screenX, screenY - 20, Graphics.BOTTOM | Graphics.HCENTER);
	}
}
