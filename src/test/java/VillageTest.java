/*
 * Plays a new game's village through canvas keys: the HUD, the map and its solids, walking,
 * jumping, climbing, carrying, talking, tutorial hints, gates, sprite-sheet timing, and finally
 * leaving for stage 0. The tests run in name order on one game and share hero, the player actor
 * taken at the start. tidy resets open boxes, held keys and the box tile before each test so that
 * one failure does not cascade. The small helpers place the hero only once it is not airborne and
 * wait on polled conditions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import game.action.ActionSheet;
import game.util.Tools;

import java.util.Arrays;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The village of a new game, played through the canvas keys; the last test leaves it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VillageTest extends GameHost {
	static Player2 hero;

	@BeforeClass
	public static void newGame() {
		startNewGame();
		hero = canvas.playerActor;
	}

	/**
	 * Closes what a failed test may have left open, and puts the box back.
	 */
	@Before
	public void tidy() {
		canvas.storyVisible = canvas.confirmVisible = false;
		canvas.keyFlags = 0;
		// Only the village map has the box at column 5, row 11.
		if (canvas.screenState == 20) canvas.camera.setTile(5, 11, 'B');
	}

	/**
	 * The colour of a flat placeholder image.
	 */
	static int colour(String png) {
		// The test images are a single colour, so their pixel at (0, 0) identifies them on screen.
		return rgb(Tools.loadImage(png), 0, 0);
	}

	/**
	 * Once the hero is not in the air, puts its feet at (x, y).
	 */
	static void put(int x, int y) {
		// Waits until the hero is off state 2 so that a jump in progress cannot move it after the
		// placement.
		waitFor("landing", () -> hero.state != 2);
		hero.y = y;
		hero.x = x;
	}

	static void hold(int key, String what, BooleanSupplier until) {
		canvas.keyPressed(key);
		waitFor(what, until);
		canvas.keyReleased(key);
	}

	static void land(int y) {
		// State 0 is taken as standing; the test then checks the foot row the hero landed on.
		waitFor("landing", () -> hero.state == 0);
		assertEquals(y, hero.y);
	}

	@Test
	public void a_newGameOpensTheVillageAtTheStartWithHudAndFirstTutorialPicture() {
		assertEquals(40 + "," + 192, hero.x + "," + hero.y);
		assertEquals(3, hero.lifeCount);
		assertEquals(0, canvas.crystalTotal);
		assertEquals(colour("/cell/10.png"), pixel(120, 8));
		assertEquals(1 + "/" + 0, canvas.hintStep + "/" + canvas.hintFrame);
		assertEquals(colour("/play.png"), pixel(88, 60));
	}

	@Test
	public void b_villageMapPlacesTilesAndNpcsAndItsSidesAreSolid() {
		Camera map = canvas.camera;
		// 176 x 208 is 11 x 13 tiles of 16 px. getTile takes a column and a row.
		assertEquals(176 + "x" + 208, map.mapWidth + "x" + map.mapHeight);
		String npcs = "";
		for (Object npc : canvas.actors)
			npcs += ((Sprite) npc).type + "@" + ((Sprite) npc).x + "," + ((Sprite) npc).y + " ";
		assertEquals("13@40,112 12@88,112 14@8,192 11@152,192 ", npcs);
		assertEquals("#H.B.H#", "" + map.getTile(0, 7) + map.getTile(8, 7) + map.getTile(2, 11) + map.getTile(5, 11)
				+ map.getTile(9, 11) + map.getTile(8, 11) + map.getTile(11, 0));
		// Only the left and right edges count as solid, so the hero can leave past the top or
		// bottom.
		assertTrue(map.isSolid(-1, 100) && map.isSolid(176, 100) && !map.isSolid(100, -1) && !map.isSolid(100, 208));
		assertTrue(map.isLadder(136, 120) && !map.isLadder(136, 100));
	}

	@Test
	public void c_moveWalksJumpsOntoAndOffTheBoxClimbsAndStopsAtSolids() {
		put(40, 192);
		// Walking right from 40 stops at 74, against the box in column 5, and stays there for 300
		// ms.
		canvas.keyPressed(RIGHT);
		waitFor("the box", () -> hero.x == 74);
		sleep(300);
		assertEquals("stopped by the box", 74, hero.x);
		canvas.keyReleased(RIGHT);
		hold(LEFT, "walking left", () -> hero.x <= 50);
		put(50, 192);
		// Key 51 jumps onto the box top at 176 (192 - 16), and key 49 jumps back down to 192.
		press(51);
		land(176);
		press(49);
		land(192);
		put(136, 192);
		press(UP);
		hold(UP, "top of the ladder", () -> hero.y == 112 && hero.state == 0);
		press(DOWN);
		hold(DOWN, "foot of the ladder", () -> hero.y == 192 && hero.state == 0);
	}

	@Test
	public void d_carryTakesTheBoxInFrontShowsItOverTheHeroAndSetsItDownSolid() {
		Camera map = canvas.camera;
		// Key 53 lifts the box from column 5, leaving '.', and draws it over the hero at y 160.
		// After the jump left, key 53 sets it down solid in column 1; the tiles are then restored.
		int box = colour("/cell/63.png");
		put(66, 192);
		hold(RIGHT, "the box", () -> hero.x == 74);
		press(53);
		assertEquals('.', map.getTile(5, 11));
		assertFalse(map.isSolid(88, 184));
		assertEquals("box over the hero", box, pixel(74, 160));
		press(49);
		land(192);
		press(53);
		assertEquals('B', map.getTile(1, 11));
		assertTrue(map.isSolid(24, 184));
		assertNotEquals(box, pixel(hero.x, 160));
		map.setTile(1, 11, '.');
		map.setTile(5, 11, 'B');
	}

	@Test
	public void e_talkMarksTheNpcRunsItsDialogueLineByLineThenClearsIt() {
		put(152, 192);
		int arrow = colour("/arrow.png");
		// Only NPC 1 carries the arrow, at y 166 above its head.
		assertEquals("arrow over NPC 1", arrow, pixel(152, 166));
		assertNotEquals("arrow over NPC 4", arrow, pixel(8, 166));
		press(53);
		assertEquals(1, canvas.storyIndex);
		String[][] pages = ((String[][][]) field("storyTexts"))[0];
		for (int page = 0; page < pages.length; page++)
			for (int line = 0; line < pages[page].length; line++) {
				assertTrue(canvas.storyVisible);
				// Each key-53 press advances storyLine, then storyPage. The dialogue is marked
				// cleared once done, and pressing 53 again opens nothing.
				assertEquals(page + "/" + line, field("storyPage") + "/" + field("storyLine"));
				press(53);
			}
		assertFalse(canvas.storyVisible);
		assertTrue(canvas.clearedDialogues[0]);
		press(53);
		assertFalse("talks again", canvas.storyVisible);
	}

	static void step(int step, int frame) {
		waitFor("step " + step, () -> canvas.hintStep == step && canvas.hintFrame == frame);
	}

	static void at(int x, int y, int step, int frame) {
		// 99 is the resting value between hints; the next hint needs both its place and its step
		// and frame.
		assertEquals(99, canvas.hintStep);
		put(x, y);
		step(step, frame);
	}

	@Test
	public void f_tutorialStepsFollowOneAnotherAtTheVillagePlaces() {
		put(40, 192);
		// Replays the tutorial from step 1 with the count reset; after nine steps the count is 9
		// and the step rests at 99.
		canvas.hintCount = 0;
		canvas.hintStep = 1;
		press(LEFT);
		step(2, 1);
		press(RIGHT);
		at(56, 192, 3, 2);
		press(51);
		at(136, 192, 4, 4);
		press(53);
		at(72, 192, 5, 7);
		press(53);
		assertEquals(5, canvas.hintStep);
		press(53);
		step(6, 5);
		press(49);
		at(72, 192, 7, 2);
		press(51);
		at(136, 192, 8, 6);
		press(UP);
		at(88, 112, 9, 4);
		press(53);
		assertEquals(99 + "/" + 9, canvas.hintStep + "/" + canvas.hintCount);
		while (canvas.storyVisible)
			press(53);
	}

	/**
	 * Gates 'a', 'b' and 'c' in the village's ground row: a letter where solid and drawn, '.' where
	 * open.
	 */
	static String gates() {
		String gates = "";
		for (int gate = 0; gate < 3; gate++) {
			// Samples each gate's centre column at y 200 for solidity and at y 196 for a non-white
			// pixel. '?' marks a mismatch. For example, gate 1 solid and drawn gives 'b'.
			boolean solid = canvas.camera.isSolid(gate * 16 + 8, 200), drawn = pixel(gate * 16 + 8, 196) != 0xFFFFFF;
			gates += solid != drawn ? '?' : solid ? (char) ('a' + gate) : '.';
		}
		return gates;
	}

	@Test
	public void g_switchesOpenTheirGatesAndTheFirstClosesTheOthers() {
		Camera map = canvas.camera;
		for (int gate = 0; gate < 3; gate++) {
			// Loading each gate's cell image before setting its tile gives "ab." as the state at
			// spawn. Each switch then opens or closes gates as the strings show.
			canvas.loadCellImages(31 + gate);
			map.setTile(gate, 12, (char) ('a' + gate));
		}
		assertEquals("opened at the spawn", "ab.", gates());
		map.applySecondSwitch();
		assertEquals("a..", gates());
		map.applyFirstSwitch();
		assertEquals(".bc", gates());
		map.applySecondSwitch();
		assertEquals("..c", gates());
		map.applyThirdSwitch();
		assertEquals("...", gates());
		for (int gate = 0; gate < 3; gate++)
			map.setTile(gate, 12, '#');
	}

	/**
	 * Draws the action over the steps of expect ('0' the red frame 0, '1' the blue frame 1), the
	 * first from the time from; with loops above -2, setting it first and again before each draw.
	 */
	static void frames(long from, ActionSheet sheet, int action, int loops, String expect) {
		// A loops value of -2 leaves the action as set before. Sampling runs for 100 ms per
		// expected step. A sample counts only when its slot from 'to' equals its slot from 'from',
		// so it is skipped when the two clocks straddle a step boundary. The pixel at (3, 6) must
		// be red for '0' and blue for '1', and more samples than steps must pass.
		if (loops > -2) sheet.setAction(action, loops);
		long to = System.currentTimeMillis(), before, checked = 0;
		Image image = Image.createImage(8, 8);
		while ((before = System.currentTimeMillis()) < to + 100 * expect.length()) {
			if (loops > -2) sheet.setAction(action, loops);
			sheet.draw(action, image.getGraphics(), 4, 8);
			long step = (before - to) / 100;
			if (step == (System.currentTimeMillis() - from) / 100 && step < expect.length()) {
				assertEquals(expect + " at " + step, expect.charAt((int) step) == '0' ? 0xFF0000 : 0xFF, rgb(image, 3, 6));
				checked++;
			}
			sleep(7);
		}
		assertTrue(checked > expect.length());
	}

	@Test
	public void h_actionSheetShowsAFrameEach100msAndLoopsOrHoldsTheLast() {
		long created = System.currentTimeMillis();
		ActionSheet sheet = new ActionSheet("/sheet.bin");
		// Action 1 plays from the sheet's creation and alternates. With loops 1, action 0
		// alternates twice and then holds frame 1; with -1 it keeps alternating.
		frames(created, sheet, 1, -2, "10101");
		frames(System.currentTimeMillis(), sheet, 0, 1, "0101111");
		frames(System.currentTimeMillis(), sheet, 1, -1, "101010");
	}

	@Test
	public void i_withAllFourClearedNpcOneAsksToStartAndAConfirmKeyLoadsStageZero() {
		// With all four dialogues cleared, NPC 1 asks for confirmation instead of talking. The
		// right soft key declines; the left accepts and loads stage 0.
		Arrays.fill(canvas.clearedDialogues, true);
		put(152, 192);
		press(53);
		assertTrue(canvas.confirmVisible);
		assertFalse(canvas.storyVisible);
		press(RIGHT_SOFT);
		assertFalse(canvas.confirmVisible);
		assertEquals(20, canvas.screenState);
		press(53);
		assertTrue(canvas.confirmVisible);
		press(LEFT_SOFT);
		waitFor("stage 0's level", () -> canvas.screenState == 30);
		assertEquals(0, canvas.stage);
		// The level's width must be the length of the first line of /map/2.txt times 16 px per
		// tile.
		assertEquals(new Scanner(getClass().getResourceAsStream("/map/2.txt")).nextLine().length() * 16, canvas.camera.mapWidth);
	}
}
