/*
 * Drives one shared game from the title through unlock, menu, help, sound and exit. The start runs
 * once, and the tests run in name order, each starting on the screen the previous one left. This
 * makes the letter prefixes part of the test logic. Private canvas state is read through
 * GameHost.field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Unlock, menu, sound and help, in the order a player meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontScreensTest extends GameHost {
	@BeforeClass
	public static void startGame() {
		start();
		waitFor("title", () -> canvas.screenState == 5);
	}

	/**
	 * cursors must hold at least times values. After each press the menu cursor is checked against
	 * the next one.
	 */
	static void pressTimes(int key, int times, int... cursors) {
		for (int index = 0; index < times; index++) {
			press(key);
			assertEquals(cursors[index], canvas.menuCursor);
		}
	}

	@Test
	public void a_unpaidUnlockReturnsToTheTitle() {
		// Without payment, SELECT leaves a pack loader in place and returns to the title with
		// sound level 0.
		press(SELECT);
		waitFor("title again", () -> canvas.screenState == 5);
		assertNotNull(canvas.packLoader);
		assertEquals(0, canvas.soundLevel);
	}

	@Test
	public void b_paidUnlockStoresEachStepAndOpensTheMenu() throws Exception {
		PackLoader.paid = true;
		press(SELECT);
		waitFor("menu", () -> canvas.screenState == 60);
		assertEquals(4, canvas.soundLevel);
		RecordStore store = RecordStore.openRecordStore("sms", false);
		assertArrayEquals(new byte[] {4}, store.getRecord(1));
		store.closeRecordStore();
		// A new start reads the store and goes from the title straight to loading the menu.
		GameCanvas restarted = new GameCanvas(midlet);
		assertEquals(4, restarted.soundLevel);
		restarted.keyPressed(SELECT);
		assertEquals(10, restarted.screenState);
		assertNull(restarted.packLoader);
	}

	@Test
	public void c_menuCursorWrapsWithoutContinue() {
		// With no saved game the cursor starts at 1 and skips 0 when wrapping in either direction.
		assertEquals(1, canvas.menuCursor);
		pressTimes(DOWN, 4, 2, 3, 4, 1);
		pressTimes(UP, 1, 4);
	}

	@Test
	public void d_helpPagesFlipBothWaysAndWrap() {
		canvas.menuCursor = 3;
		press(SELECT);
		assertEquals(2, field("menuPage"));
		String[] lines = canvas.storyLines;
		int lastPage = (Integer) field("storyLastPage");
		// Help pages hold five lines each, so storyLastPage is the line count divided by 5.
		assertEquals(lines.length / 5, lastPage);
		for (int index = 0; index < lines.length; index++)
			assertTrue(canvas.font.stringWidth(lines[index]) <= 135);
		assertEquals("背景故事：", lines[0]);
		// UP from the first page wraps to the last, and DOWN wraps back to the first.
		press(UP);
		assertEquals(lastPage, field("storyLine"));
		press(DOWN);
		assertEquals(0, field("storyLine"));
		press(DOWN);
		assertEquals(1, field("storyLine"));
		press(RIGHT_SOFT);
		assertEquals(0, field("menuPage"));
		assertEquals(0, field("storyLine"));
	}

	static int musicState() {
		return ((Player) field("player")).getState();
	}

	@Test
	public void e_soundPlaysInTheVillageOnlyWhenOnAndStopsWhenHidden() {
		canvas.menuCursor = 1;
		press(SELECT);
		waitFor("village", () -> canvas.screenState == 20);
		assertEquals(Player.STARTED, musicState());
		// Hiding the canvas pauses the game (state 70) and stops the music to PREFETCHED.
		// RIGHT_SOFT resumes both.
		canvas.hideNotify();
		assertEquals(70, canvas.screenState);
		assertEquals(Player.PREFETCHED, musicState());
		press(RIGHT_SOFT);
		assertEquals(20, canvas.screenState);
		assertEquals(Player.STARTED, musicState());
		// The sound page turns it off; continue reloads the village without music.
		press(LEFT_SOFT);
		waitFor("menu", () -> canvas.screenState == 60);
		// A saved game now exists, so the menu opens on cursor 0 and wrapping includes it.
		assertEquals(0, canvas.menuCursor);
		pressTimes(UP, 1, 4);
		pressTimes(DOWN, 3, 0, 1, 2);
		press(SELECT);
		// Cursor 2 opens the sound page (menuPage 1), where DOWN turns sound off.
		assertEquals(1, field("menuPage"));
		press(DOWN);
		assertFalse((Boolean) field("soundOn"));
		press(SELECT);
		canvas.menuCursor = 0;
		press(SELECT);
		waitFor("village again", () -> canvas.screenState == 20);
		assertEquals(Player.PREFETCHED, musicState());
	}

	@Test
	public void f_exitEndsTheMidlet() {
		press(LEFT_SOFT);
		waitFor("menu", () -> canvas.screenState == 60);
		canvas.menuCursor = 4;
		press(SELECT);
		waitFor("MIDlet ended", () -> field("midlet") == null);
	}
}
