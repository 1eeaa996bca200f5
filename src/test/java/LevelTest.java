/*
 * Plays one game through its first levels with canvas key presses and checks the fields the game
 * exposes. The tests run in name order and each starts on the screen the previous one left, so
 * none of them can run alone: a clears stage 0 and reaches stage 1, b and c use that level, d
 * reloads the save written during a, e drives the score totals up to stage 24, f loses every life,
 * and g starts a new game from the menu. The save helper reads the written record back so the
 * tests can check what clearing a stage stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A level from the village's start prompt on: crystals, signs, exit, map view, pause, continue,
 * load and defeats, in the order a player meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends GameHost {
	/**
	 * Runs once before all tests: it starts a new game and forces the start confirmation up so
	 * that SELECT accepts it and loads stage 0.
	 */
	@BeforeClass
	public static void enterFirstLevel() {
		startNewGame();
		canvas.confirmVisible = true;
		press(SELECT);
		waitFor("stage 0", () -> canvas.screenState == 30);
	}

	/**
	 * Opens the store without creating it (false), so a save must already exist. The tests read
	 * record 1's first int as the stage to resume, and during a the byte after it.
	 */
	static DataInputStream save() throws Exception {
		RecordStore store = RecordStore.openRecordStore("soul", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	@Test
	public void a_crystalsSignsAndExitClearTheStage() throws Exception {
		// The level timer counts down, so dropping more than 2 below its start shows the level is
		// running.
		int start = canvas.levelTimer;
		waitFor("timer", () -> canvas.levelTimer < start - 2);
		assertEquals(Player.STARTED, ((Player) field("player")).getState());
		moveTo('o');
		waitFor("crystal", () -> canvas.camera.score == 1);
		moveTo('?');
		waitFor("help", () -> canvas.helpVisible);
		// While the help sign is open the timer must not move for 300 ms.
		int frozen = canvas.levelTimer;
		sleep(300);
		assertEquals(frozen, canvas.levelTimer);
		press(SELECT);
		assertFalse(canvas.helpVisible);
		// The stage count goes up before the save and the load: wait for the next level's map.
		Camera level0 = canvas.camera;
		moveTo('E');
		waitFor("stage 1", () -> canvas.camera != level0 && canvas.stage == 1 && canvas.screenState == 30);
		// Crystal 'o' gave score 1, which clearing the stage stores as stage 0's score and as the
		// total.
		assertEquals(1, canvas.stageScores[0]);
		assertEquals(1, canvas.crystalTotal);
		DataInputStream save = save();
		// The save names stage 1, the one after the cleared stage, followed by the byte 1 that
		// clearing stage 0 stored.
		assertEquals(1, save.readInt());
		assertEquals(1, save.readByte());
		moveTo('!');
		waitFor("info", () -> canvas.infoVisible);
		press(RIGHT_SOFT);
		assertFalse(canvas.infoVisible);
	}

	@Test
	public void b_mapViewScrollsAndPauseFreezesTheLevel() {
		// Key 48 toggles state 35, the map view, in which RIGHT scrolls viewX by more than 16
		// without moving the hero.
		press(48);
		assertEquals(35, canvas.screenState);
		int viewX = canvas.camera.viewX;
		canvas.keyPressed(RIGHT);
		waitFor("scroll", () -> canvas.camera.viewX > viewX + 16);
		canvas.keyReleased(RIGHT);
		press(48);
		assertEquals(30, canvas.screenState);
		// Leaving the map view snaps the view back to 64 px left of the hero, clamped at 0. For
		// example, a hero at x 40 gives viewX 0.
		assertEquals(Math.max(0, canvas.playerActor.x - 64), canvas.camera.viewX);
		// The right soft key pauses into state 70, which stops the timer, and pressing it again
		// resumes state 30.
		press(RIGHT_SOFT);
		assertEquals(70, canvas.screenState);
		int frozen = canvas.levelTimer;
		sleep(300);
		assertEquals(frozen, canvas.levelTimer);
		press(RIGHT_SOFT);
		assertEquals(30, canvas.screenState);
		// Losing the display pauses too, so the last press resumes play for the next test.
		canvas.hideNotify();
		assertEquals(70, canvas.screenState);
		press(RIGHT_SOFT);
	}

	@Test
	public void c_continueResumesTheLevelWhereItWas() {
		// Moving the hero to x 100 before opening the menu lets the check after Continue prove the
		// level was kept, not reloaded.
		canvas.playerActor.x = 100;
		int enemies = canvas.enemyActors.size();
		press(LEFT_SOFT);
		waitFor("menu", () -> canvas.screenState == 60);
		assertEquals(0, canvas.menuCursor);
		int timer = canvas.levelTimer;
		press(SELECT);
		waitFor("level again", () -> canvas.screenState == 30);
		assertEquals(1, canvas.stage);
		assertEquals(100, canvas.playerActor.x);
		assertEquals(enemies, canvas.enemyActors.size());
		// The timer may have run a few ticks, but under 10, around the menu visit.
		assertTrue(canvas.levelTimer <= timer && canvas.levelTimer > timer - 10);
		// Paints the resumed level once into an image of the 176 x 204 screen so an exception in
		// drawing fails the test.
		canvas.paint(Image.createImage(176, 204).getGraphics());
	}

	@Test
	public void d_loadResumesTheSavedStageWithItsScores() {
		press(LEFT_SOFT);
		waitFor("menu", () -> canvas.screenState == 60);
		// Entry 1 opens menu page 3 with the cursor on 6. The stage and score are overwritten in
		// memory so that the values after loading can only come from the save.
		canvas.menuCursor = 1;
		press(SELECT);
		assertEquals(3, field("menuPage"));
		assertEquals(6, canvas.menuCursor);
		canvas.stage = 9;
		canvas.stageScores[0] = 0;
		press(SELECT);
		waitFor("saved level", () -> canvas.screenState == 30);
		assertEquals(1, canvas.stage);
		assertEquals(1, canvas.stageScores[0]);
		assertEquals(1, canvas.crystalTotal);
	}

	@Test
	public void e_onlyABetterScoreCountsAndStage24IsSavedOnlyWith36() throws Exception {
		// Stage 1 already holds 3, so a score of 2 is not better: neither the stored score nor the
		// total of 1 changes.
		canvas.stageScores[1] = 3;
		canvas.camera.score = 2;
		canvas.onStageCleared();
		assertEquals(3, canvas.stageScores[1]);
		assertEquals(1, canvas.crystalTotal);
		waitFor("stage 2", () -> canvas.screenState == 30);
		canvas.camera.score = 4;
		canvas.onStageCleared();
		// The total of 8 matches the stage scores 1 + 3 + 4 of stages 0 to 2.
		assertEquals(8, canvas.crystalTotal);
		waitFor("stage 3", () -> canvas.screenState == 30);
		canvas.stage = 23;
		canvas.onStageCleared();
		// At total 8, clearing stage 23 leaves the save at 3, the one written when stage 2 was
		// cleared.
		assertEquals(3, save().readInt());
		waitFor("picture", () -> canvas.screenState == 45);
		enterLevel(23);
		canvas.stageScores[23] = 0;
		// With stage 23 scored 28 on top of 8, the scores reach 36 and the save records 24.
		canvas.camera.score = 28;
		canvas.onStageCleared();
		assertEquals(24, save().readInt());
		waitFor("picture", () -> canvas.screenState == 45);
	}

	@Test
	public void f_eachDefeatCostsALifeAndTheLastEndsTheGame() {
		enterLevel(0);
		canvas.playerActor.lifeCount = 5;
		// Five defeats in turn: tile '^', touching the first enemy, a new type-2 sprite 48 px
		// right of the start, falling 20 px below the map, and the timer running out.
		int[] start = find('P');
		Runnable[] defeats = {
			() -> moveTo('^'),
			() -> {
				Sprite enemy = (Sprite) canvas.enemyActors.elementAt(0);
				moveTo(enemy.x, enemy.y);
			},
			() -> canvas.enemyActors.addElement(new Sprite(canvas, 2, start[0] + 48, start[1])),
			() -> moveTo(start[0], canvas.camera.mapHeight + 20),
			() -> canvas.levelTimer = 1};
		for (int index = 0; index < defeats.length; index++) {
			// Lives go 5, 4, 3, 2, 1. Each defeat sets action 9 and removes one life, and the
			// level reloads into state 30 except after the last, which goes to 40. For example,
			// index 4 has lives 1, so lifeCount 0 and state 40.
			int lives = 5 - index;
			defeats[index].run();
			waitFor("defeat " + index, () -> !canvas.playerActor.active);
			assertEquals(9, canvas.playerActor.action);
			waitFor("reload " + index, () -> canvas.playerActor.lifeCount == lives - 1 && canvas.screenState == (lives > 1 ? 30 : 40));
		}
		assertEquals(40, canvas.screenState);
		waitFor("menu", () -> canvas.screenState == 60);
	}

	@Test
	public void g_aNewGameAfterGameOverLetsTheNpcsTalkAgain() {
		// Marks the first dialogue cleared so the test can check that a new game resets it. Menu
		// entry 1 followed by UP puts the cursor on 5, the new-game entry.
		canvas.clearedDialogues[0] = true;
		canvas.menuCursor = 1;
		press(SELECT);
		press(UP);
		assertEquals(5, canvas.menuCursor);
		press(SELECT);
		waitFor("village", () -> canvas.screenState == 20);
		assertFalse(canvas.clearedDialogues[0]);
	}
}
