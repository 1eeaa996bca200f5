/*
 * Plays the story between levels in name order on one shared game. After cleared stages it follows
 * the pictures, the village dialogues, the boss stage and both endings. readDialogue and
 * readEnding press SELECT once per text part and compare the joined parts with the DialogueData
 * arrays. The crystal total set before stage 23 chooses the branch: 20 leads to the return ending,
 * 40 to the boss.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story between the levels: pictures, the village's dialogues, the boss and both endings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends GameHost {
	@BeforeClass
	public static void enterVillage() {
		startNewGame();
	}

	static void clearStage() {
		moveTo('E');
	}

	/**
	 * Waits for the village dialogue of an NPC and reads it to its end.
	 */
	static void readDialogue(int npc, String[] lines) {
		// Waits for the village screen, state 20, with the story box open, and for the expected
		// speaker. storyTexts is indexed from 0, hence npc - 1. Each line takes one SELECT per
		// part, so after the last part the box must be closed.
		waitFor("dialogue", () -> canvas.screenState == 20 && canvas.storyVisible);
		assertEquals(npc, canvas.storyIndex);
		for (int line = 0; line < lines.length; line++) {
			String[][][] texts = (String[][][]) field("storyTexts");
			assertEquals(lines[line], String.join("", texts[npc - 1][line]));
			for (int part = 0; part < texts[npc - 1][line].length; part++) press(SELECT);
		}
		assertFalse(canvas.storyVisible);
	}

	/**
	 * Reads the ending text and waits for the win picture, then the menu.
	 */
	static void readEnding(String text) {
		// State 49 shows the ending text, 50 the win picture, and 60 the menu. SELECT is pressed
		// until the text screen gives way.
		waitFor("ending text", () -> canvas.screenState == 49);
		assertEquals(text, String.join("", canvas.storyLines));
		while (canvas.screenState == 49) press(SELECT);
		waitFor("win picture", () -> canvas.screenState == 50);
		waitFor("menu", () -> canvas.screenState == 60);
	}

	@Test
	public void a_clearingStage5LeadsThroughThanksAndPictureToTheNextRequest() {
		// Clearing stage 5 shows picture state 45, then NPC 1's thanks, then picture state 55. The
		// village then reopens at stage 6, where walking onto the type-12 NPC and pressing SELECT
		// starts NPC 2's request and its start confirmation.
		enterLevel(5);
		clearStage();
		waitFor("picture", () -> canvas.screenState == 45);
		readDialogue(1, DialogueData.firstDialogues[1]);
		waitFor("picture 1", () -> canvas.screenState == 55);
		waitFor("village at stage 6", () -> canvas.screenState == 20 && canvas.stage == 6);
		for (int index = 0; index < canvas.actors.size(); index++) {
			Sprite npc = (Sprite) canvas.actors.elementAt(index);
			if (npc.type == 12) moveTo(npc.x, npc.y);
		}
		sleep(200);
		press(SELECT);
		readDialogue(2, DialogueData.secondDialogues[1]);
		assertTrue(canvas.confirmVisible);
		press(SELECT);
		waitFor("stage 6", () -> canvas.screenState == 30 && canvas.stage == 6);
		// The autosave of stage 6 resumes in the village.
		press(LEFT_SOFT);
		waitFor("menu", () -> canvas.screenState == 60);
		canvas.menuCursor = 1;
		press(SELECT);
		press(SELECT);
		waitFor("village", () -> canvas.screenState == 20 && canvas.stage == 6);
	}

	@Test
	public void b_fewerThan36CrystalsEndWithTheReturnDialogue() {
		// Below 36 crystals, clearing stage 23 gives NPC 4's dialogue 2, picture state 55, and
		// then the first ending.
		canvas.crystalTotal = 20;
		enterLevel(23);
		clearStage();
		readDialogue(4, DialogueData.fourthDialogues[2]);
		waitFor("picture 4", () -> canvas.screenState == 55);
		readEnding(DialogueData.fifthDialogues[0]);
	}

	@Test
	public void c_with36CrystalsTheBossFallsAndTheOtherEndingFollows() {
		canvas.crystalTotal = 40;
		enterLevel(23);
		clearStage();
		readDialogue(4, DialogueData.fourthDialogues[3]);
		waitFor("boss level", () -> canvas.screenState == 30 && canvas.stage == 24);
		// The help overlay is left up while the test steps the boss itself with update calls.
		canvas.helpVisible = true;
		Sprite boss = (Sprite) canvas.enemyActors.elementAt(0);
		assertEquals(6, boss.type);
		// After 15 updates the boss (type 6) has fired a type-22 bullet.
		for (int tick = 0; tick < 15; tick++) boss.update();
		assertEquals(22, ((Sprite) canvas.bullets.lastElement()).type);
		int[] gate = find('a');
		for (int stomp = 0; stomp < 3; stomp++) {
			// Centres the boss in the 176 px view, so the health bar pixel, 13 left and 33 above
			// the boss, lands on screen. The bar must stay red and gate 'a' solid until the third
			// stomp.
			canvas.camera.viewX = Math.max(0, boss.x - 88);
			int bar = pixel(boss.x - canvas.camera.viewX - 13, boss.y - canvas.camera.viewY - 33);
			assertEquals("health bar", 0xFF0000, bar & 0xFF0000);
			assertTrue(canvas.camera.isSolid(gate[0], gate[1] - 8));
			// A stomp puts the hero 26 px above the boss while falling (state 2, vy 4) and then
			// steps the boss once.
			moveTo(boss.x, boss.y - 26);
			canvas.playerActor.state = 2;
			canvas.playerActor.vy = 4;
			boss.update();
		}
		assertFalse(canvas.camera.isSolid(gate[0], gate[1] - 8));
		canvas.playerActor.state = 0;
		canvas.helpVisible = false;
		Camera arena = canvas.camera;
		clearStage();
		waitFor("stage 25", () -> canvas.camera != arena && canvas.screenState == 30 && canvas.stage == 25);
		clearStage();
		// Stage 25's exit leads to NPC 4's dialogue 4, sets gameWon, and shows the second ending.
		readDialogue(4, DialogueData.fourthDialogues[4]);
		assertTrue(canvas.gameWon);
		readEnding(DialogueData.fifthDialogues[1]);
	}

	@Test
	public void d_aNewGameAfterTheWonEndingCanStillEndTheOtherWay() {
		// Menu entry 1 followed by UP starts a new game; with few crystals the first ending must
		// follow even after gameWon was set.
		canvas.menuCursor = 1;
		press(SELECT);
		press(UP);
		press(SELECT);
		waitFor("village", () -> canvas.screenState == 20 && canvas.stage == 0);
		canvas.crystalTotal = 20;
		enterLevel(23);
		clearStage();
		readDialogue(4, DialogueData.fourthDialogues[2]);
		readEnding(DialogueData.fifthDialogues[0]);
	}
}
