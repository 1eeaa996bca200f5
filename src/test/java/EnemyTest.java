import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Enemies, bullets, stomps and the checkpoint's gates and guards. Enemy rules are stepped by hand
 * on stage 0's map while the level is held still behind the help picture.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest extends GameHost {
	@BeforeClass
	public static void enterVillage() {
		startNewGame();
	}

	/**
	 * Steps an enemy that the game does not update and returns its lowest and highest x.
	 */
	static int[] walk(Sprite enemy, int ticks) {
		int[] range = {enemy.x, enemy.x};
		for (int tick = 0; tick < ticks; tick++) {
			enemy.update();
			range[0] = Math.min(range[0], enemy.x);
			range[1] = Math.max(range[1], enemy.x);
		}
		return range;
	}

	static Sprite lastBullet() {
		return (Sprite) canvas.bullets.lastElement();
	}

	@Test
	public void enemiesWalkFlyShootAndDieWhenStompedFromAbove() {
		enterLevel(0);
		canvas.helpVisible = true;
		moveTo(120, 176);
		// Stage 0's map: ground top at 176, a step on columns 8-12 (top 160), a ledge on 9-11 (top 144).
		int[] onLedge = walk(new Sprite(canvas, 1, 168, 144), 40);
		assertTrue(onLedge[0] >= 151 && onLedge[0] < 160 && onLedge[1] > 176 && onLedge[1] <= 184);
		assertEquals(8, walk(new Sprite(canvas, 1, 40, 176), 30)[0], 1);
		Sprite bird = new Sprite(canvas, 4, 88, 64);
		assertEquals(7, walk(bird, 40)[0], 2);
		assertEquals(64, bird.y);
		Sprite flower = new Sprite(canvas, 2, 232, 176);
		walk(flower, 20);
		assertEquals(232, flower.x);
		Sprite bullet = lastBullet();
		assertEquals(20, bullet.type);
		walk(bullet, 20);
		assertEquals(bullet.x, walk(bullet, 5)[0]);
		assertTrue("bullet ends at the step", bullet.x > 200 && bullet.x <= 212);
		walk(new Sprite(canvas, 5, 264, 176), 25);
		assertEquals(21, lastBullet().type);
		// A hero falling onto an enemy defeats it and bounces; touching one from the side defeats him.
		Sprite enemy = new Sprite(canvas, 1, 100, 176);
		moveTo(100, 164);
		canvas.playerActor.state = 2;
		canvas.playerActor.vy = 4;
		enemy.update();
		assertEquals(-6, canvas.playerActor.vy);
		moveTo(enemy.x, 176);
		canvas.playerActor.state = 0;
		enemy.update();
		assertTrue(canvas.playerActor.active);
		walk(new Sprite(canvas, 1, 100, 176), 1);
		assertFalse(canvas.playerActor.active);
	}

	static int guardState(int type) {
		for (int index = 0; index < canvas.enemyActors.size(); index++) {
			Sprite enemy = (Sprite) canvas.enemyActors.elementAt(index);
			if (enemy.type == type) return enemy.state;
		}
		throw new AssertionError("no guard " + type);
	}

	static boolean solid(char gate) {
		int[] at = find(gate);
		return canvas.camera.isSolid(at[0], at[1] - 8);
	}

	@Test
	public void checkpointOpensGatesBAndWakesItsGuards() {
		enterLevel(18);
		assertFalse(solid('c'));
		assertTrue(solid('b'));
		assertEquals(1, guardState(9));
		assertEquals(0, guardState(10));
		assertEquals(0, guardState(8));
		moveTo('k');
		waitFor("gate b", () -> !solid('b'));
		assertEquals(0, guardState(9));
		assertEquals(1, guardState(10));
	}
}
