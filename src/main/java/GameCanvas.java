/*
 * Runs a MIDP game as a state machine keyed on screenState: the thread begun by start() steps the
 * current state once per frame of at least 100 ms and then repaints, while keyPressed and
 * keyReleased, on the UI thread, change state codes, flags and held-key bits that the next frame
 * reads. Every change of scene goes through loading state 10, which frees what returnState used
 * and then loads what nextState needs, so both must be set before screenState becomes 10. Dialogue
 * scenes (state 20) and playable stages (state 30) share the sprite vectors, the camera and the
 * player, and continueFromSave decides whether leaving a scene keeps or clears them. The reached
 * stage and best stage scores persist in the record store "soul", and a one-byte counter in "sms"
 * decides whether the title leads straight to the menu.
 */
import game.action.ActionSheet;
import game.util.Tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画布类，负责游戏主循环、屏幕状态管理、输入处理和渲染
 */
public final class GameCanvas extends Canvas implements Runnable {

	private SoulMidlet midlet; // 游戏主MIDlet引用
	private Thread gameThread; // 游戏主线程
	/**
	 * Read by run at the top of each frame; setting it ends the loop after the current frame, and
	 * run then calls exitApp.
	 */
	private boolean stopped = false; // 游戏线程停止标志
	/**
	 * Codes used here: 5 title, 10 loading, 20 dialogue scene built by enterGame, 30 stage play
	 * built by enterLevel, 35 map view, 40 game over, 45 and 55 picture screens, 49 paged ending
	 * text, 50 win picture, 60 menu, 70 paused, 90 waiting on the background thread started from
	 * the title.
	 */
	public int screenState; // 当前屏幕状态
	/**
	 * Screen whose resources state 10 releases before it builds nextState; state 70 resumes into
	 * it, and menu row 0 copies it into nextState to return to the scene that was left.
	 */
	private int returnState; // 返回状态
	/**
	 * Screen that state 10 builds next; loadMusic reads it while that build runs, so it must hold
	 * 20 or 30 before the switch for a track to be chosen.
	 */
	private int nextState; // 下一个状态
	public int stage; // 当前关卡
	/**
	 * 0 is the main list, 1 the sound switch, 2 the paged text split in loadMenu, 3 the choice
	 * between a new game and the saved one.
	 */
	private int menuPage; // 当前菜单页
	/**
	 * On page 0 a row from 0 to 4, where 0 can only be reached while continueFromSave is true; on
	 * page 3 either 5 or 6.
	 */
	public int menuCursor;
	public final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL); // 默认字体
	public int keyFlags = 0; // 按键位标志：第10位左、11位上、12位右、13位下
	private Image menuBackground;
	private Image logoImage;
	private Image backImage;
	private Image confirmImage;
	private Image[] menuImages;
	private Image[] headImages;
	private Image overImage;
	private Image winImage;
	private Image passImage;
	private Image dialogImage;
	private Image headerImage;
	private Image roleHeadImage;
	private Image helpImage;
	private Image infoImage;
	private String[][][] storyTexts;
	/**
	 * One flag per dialogue set of stage 0; finishStory sets the entry for storyIndex - 1, and
	 * once all four are set, talking again with storyIndex 1 opens the start question.
	 */
	public boolean[] clearedDialogues = {false, false, false, false};
	public boolean storyVisible = false;
	public boolean confirmVisible = false;
	public boolean bossStage = false;
	public boolean gameWon = false;
	public boolean helpVisible = false;
	public boolean infoVisible = false;
	/**
	 * Used two ways: in state 20 the line shown within the current dialogue page, and in state 49
	 * and on menu page 2 the index of the 5-line page of storyLines.
	 */
	private int storyLine = 0;
	/**
	 * Index of the page within storyTexts[storyIndex - 1]; drawHud shows the role head on even
	 * pages and headImages[storyIndex - 1] on odd ones.
	 */
	private int storyPage = 0;
	public String[] storyLines;
	/**
	 * Index of the last 5-line page of storyLines, recomputed each time storyLines is split again.
	 */
	private int storyLastPage;
	private final int lineHeight = font.getHeight() + 2;
	/**
	 * Shared frame counter: on the title it wraps from 60 to 0 and the text shows when it is not a
	 * multiple of 3; in states 40, 45, 50 and 55 it counts up to the exit threshold, and a confirm
	 * key jumps it straight there.
	 */
	private int animTick;
	/**
	 * Bumped by each load or release step and reset to 0 when state 10 finishes; paint uses it
	 * modulo 4 to pick how many dots follow the loading text.
	 */
	private int loadProgress;
	/**
	 * True after leaving a scene for the menu with key 21: leaveLevel then keeps the sprites and
	 * camera, the next enterGame or enterLevel reloads those objects instead of building a new
	 * map, and menu row 0 becomes selectable. Hurting the player, clearing a stage, game over, the
	 * win screen and starting or loading a game set it back to false.
	 */
	private boolean continueFromSave = false;
	private boolean soundOn = true;
	private Player player;
	private RecordStore recordStore;
	public Camera camera;
	public Player2 playerActor;
	public Vector actors = new Vector();
	public Vector bullets = new Vector();
	public Vector enemyActors = new Vector();
	public Vector items = new Vector();
	public Vector traps = new Vector();

	public Image[] cell1Images;
	public Image[] cell2Images;
	public Image[] cell3Images;
	public Image[] cell4Images;
	public Image[] cell5Images;
	public Image[] cell7Images;
	public Image[] cell8Images;
	public Image[] cell9Images;
	public Image[] cell10Images;
	public Image[] cell11Images;
	public Image[] cell12Images;
	public Image[] cell13Images;
	public Image[] cell6Images;
	public Image[] cell14Images;
	public Image[] cell15Images;
	public Image[] cell17Images;
	public Image[] cell31Images;
	public Image[] cell32Images;
	public Image[] cell33Images;
	public Image[] cell34Images;
	public Image[] bulletImages;

	public ActionSheet normalEnemyData;
	public ActionSheet flowerEnemyData;
	public ActionSheet birdEnemyData;
	public ActionSheet monkeyEnemyData;
	public ActionSheet bossEnemyData;
	public ActionSheet playData;
	public ActionSheet arrowData;
	/**
	 * Sum of stageScores narrowed to byte; shown in the state 20 HUD and compared with 36 when
	 * stage 24 is reached.
	 */
	public byte crystalTotal = 0;
	/**
	 * Best score of each stage 0 to 23, written to and read from the "soul" record store in this
	 * order.
	 */
	public byte[] stageScores = new byte[24];
	/**
	 * 1-based dialogue set shown in state 20, so storyTexts[storyIndex - 1] and
	 * headImages[storyIndex - 1] are read; 0 means no dialogue is selected.
	 */
	public int storyIndex = 0;
	/**
	 * Frames left in a stage: enterLevel sets 900, and since run spends at least 100 ms per frame
	 * that lasts at least 90 seconds; drawHud shows levelTimer / 10 + 1, so 900 shows 91 and 9
	 * shows 1.
	 */
	public int levelTimer;

	/**
	 * Tutorial step of stage 0: values 1 to 10 choose the frame drawn from playData, 99 hides the
	 * hint until the player reaches the next spot, and 0 turns hints off.
	 */
	public int hintStep = 1;
	public int hintFrame = 0;
	
	/**
	 * Counts completed tutorial actions; updateHint pairs it with the player position so the same
	 * spot can lead to different steps.
	 */
	public int hintCount = 0;

	private Image numberImage;
	private Image closeImage;
	Image[] moneyImages;
	PackLoader packLoader;
	/**
	 * Number of successful packLoader.send calls so far, kept in the "sms" store; at 4 or more the
	 * title goes straight to the menu and shows moneyImages[1].
	 */
	byte soundLevel;
	/**
	 * Checked by the background thread before each send and after its loop; when set, that thread
	 * puts the title screen back.
	 */
	boolean soundAbort;

	/**
	 * 构造函数，初始化游戏画布和主角
	 */
	public GameCanvas(SoulMidlet mainMidlet) {
		midlet = mainMidlet;
		setFullScreenMode(true);
		playerActor = new Player2(this);
		// Starts on the title screen, so its images and the stored counter are loaded here before
		// the first paint.
		screenState = 5;
		returnState = 0;
		nextState = 0;
		animTick = 0;
		loadProgress = 0;
		loadTitleImages();
		loadSoundSetting();
	}

	/**
	 * Gives text a one-pixel outline: four copies in strokeColor shifted left, up, right and down,
	 * then the text itself in fillColor on top.
	 */
	private static void drawOutlinedString(Graphics graphics, String text, int x, int y, int anchor, int strokeColor, int fillColor) {
		graphics.setColor(strokeColor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(fillColor);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * 启动游戏线程
	 */
	public final void start() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * 画布隐藏时回调，自动暂停
	 */
	protected final void hideNotify() {
		// Only gameplay states are paused, remembering which one to return to; the pause key in
		// state 70 restores returnState and restarts the music.
		if (screenState == 30) {
			screenState = 70;
			returnState = 30;
		} else if (screenState == 20) {
			screenState = 70;
			returnState = 20;
		}
		if (soundOn) stopMusic();
	}

	/**
	 * 画布显示时回调，自动恢复
	 */
	protected final void showNotify() {
		// Music is not restarted while paused or on the state 90 screen; leaving state 70 with the
		// pause key restarts it there.
		if (screenState != 70 && screenState != 90 && soundOn) startMusic();
	}

	/**
	 * 退出应用
	 */
	private void exitApp() {
		// Runs on the game thread once run leaves its loop; a MIDletStateChangeException is
		// printed and midlet stays set.
		gameThread = null;
		try {
			midlet.destroyApp(true);
			midlet = null;
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The title images; paint for state 5 uses all three of these fields, so they must be loaded
	 * before screenState is 5.
	 */
	private void loadTitleImages() {
		menuBackground = Tools.loadImage("/menu0.png");
		logoImage = Tools.loadImage("/logo.png");
		moneyImages = new Image[2];
		moneyImages[0] = Tools.loadImage("/money0.png");
		moneyImages[1] = Tools.loadImage("/money1.png");
	}

	private void releaseTitleImages() {
		// Each dropped reference bumps loadProgress and repaints so the loading dots of state 10
		// move while it works.
		menuBackground = null;loadProgress++;repaint();
		logoImage = null;loadProgress++;repaint();
		moneyImages = null;loadProgress++;repaint();
	}

	/**
	 * Loads menuImages 0 to 3, where 2 and 3 are label strips cut apart by clip windows in
	 * drawMainMenu, and splits the help text into lines at most 135 pixels wide.
	 */
	private void loadMenu() {
		menuImages = new Image[4];
		for (int index = 0; index < menuImages.length; index++) {
			menuImages[index] = Tools.loadImage("/menu" + index + ".png");
			loadProgress++;
			repaint();
		}
		confirmImage = Tools.loadImage("/confirm.png");loadProgress++;repaint();
		backImage = Tools.loadImage("/back.png");loadProgress++;repaint();
		storyLines = Tools.splitText(font, "背景故事：|魂，承载在毛绒玩具里的一个好色易怒的流魂，当它再一次从寄宿家被赶出来后，无意中来到了一个奇怪的世界，这里的人被旁边森林里各式各样的怪物骚扰着，居然把魂当成了救世主，于是各种各样的委托就都来了，为了不让可爱的委托人失望，魂义无反顾的展开了又一次的冒险之旅。|操作说明：|2上8下4左6右，或者导航方向键控制人物移动，1、3键为跳跃 ，5键为搬运物体，0键为观看地图。|左软键：确定/主菜单|右软键：返回/暂停游戏", 135);
		// For example 5 lines give (5 - 1) / 5 = 0, a single page, and 6 lines give 1, two pages.
		storyLastPage = (storyLines.length - 1) / 5;
		animTick = 0;
	}

	private void releaseMenu() {
		menuImages = null;loadProgress++;repaint();
		confirmImage = null;loadProgress++;repaint();
		backImage = null;loadProgress++;repaint();
		storyLines = null;loadProgress++;repaint();
	}

	/**
	 * Splits the current stage's dialogue into lines at most 136 pixels wide, one array per page.
	 * Stage 0 fills all four sets; at stages 6, 12 and 18 a bossStage visit fills only the set for
	 * storyIndex 1, 2 or 3 and opens it at once, while other visits fill all four; stages 24 and
	 * 25 fill set 4 and open it. Sets not filled stay null, so storyIndex must only point at
	 * filled ones.
	 */
	private void loadLevelText() {
		storyTexts = new String[4][][];
		int index;
		if (stage == 0) {
			storyTexts[0] = new String[DialogueData.firstDialogues[0].length][];
			for (index = 0; index < DialogueData.firstDialogues[0].length; index++)
				storyTexts[0][index] = Tools.splitText(font, DialogueData.firstDialogues[0][index], 136);loadProgress++;repaint();
			storyTexts[1] = new String[DialogueData.secondDialogues[0].length][];
			for (index = 0; index < DialogueData.secondDialogues[0].length; index++)
				storyTexts[1][index] = Tools.splitText(font, DialogueData.secondDialogues[0][index], 136);loadProgress++;repaint();
			storyTexts[2] = new String[DialogueData.thirdDialogues[0].length][];
			for (index = 0; index < DialogueData.thirdDialogues[0].length; index++)
				storyTexts[2][index] = Tools.splitText(font, DialogueData.thirdDialogues[0][index], 136);loadProgress++;repaint();
			storyTexts[3] = new String[DialogueData.fourthDialogues[0].length][];
			for (index = 0; index < DialogueData.fourthDialogues[0].length; index++)
				storyTexts[3][index] = Tools.splitText(font, DialogueData.fourthDialogues[0][index], 136);
		} else if (stage == 6) {
			// bossStage is set by state 45 before this scene opens; finishStory then clears it and
			// sends the game to picture state 55.
			if (bossStage) {
				storyVisible = true;
				storyIndex = 1;
				storyTexts[0] = new String[DialogueData.firstDialogues[1].length][];
				for (index = 0; index < DialogueData.firstDialogues[1].length; index++)
					storyTexts[0][index] = Tools.splitText(font, DialogueData.firstDialogues[1][index], 136);
			} else {
				storyTexts[0] = new String[DialogueData.firstDialogues[2].length][];
				for (index = 0; index < DialogueData.firstDialogues[2].length; index++)
					storyTexts[0][index] = Tools.splitText(font, DialogueData.firstDialogues[2][index], 136);loadProgress++;repaint();
				storyTexts[1] = new String[DialogueData.secondDialogues[1].length][];
				for (index = 0; index < DialogueData.secondDialogues[1].length; index++)
					storyTexts[1][index] = Tools.splitText(font, DialogueData.secondDialogues[1][index], 136);loadProgress++;repaint();
				storyTexts[2] = new String[DialogueData.thirdDialogues[0].length][];
				for (index = 0; index < DialogueData.thirdDialogues[0].length; index++)
					storyTexts[2][index] = Tools.splitText(font, DialogueData.thirdDialogues[0][index], 136);loadProgress++;repaint();
				storyTexts[3] = new String[DialogueData.fourthDialogues[0].length][];
				for (index = 0; index < DialogueData.fourthDialogues[0].length; index++)
					storyTexts[3][index] = Tools.splitText(font, DialogueData.fourthDialogues[0][index], 136);
			}
		} else if (stage == 12) {
			if (bossStage) {
				storyVisible = true;
				storyIndex = 2;
				storyTexts[1] = new String[DialogueData.secondDialogues[2].length][];
				for (index = 0; index < DialogueData.secondDialogues[2].length; index++)
					storyTexts[1][index] = Tools.splitText(font, DialogueData.secondDialogues[2][index], 136);
			} else {
				storyTexts[0] = new String[DialogueData.firstDialogues[2].length][];
				for (index = 0; index < DialogueData.firstDialogues[2].length; index++)
					storyTexts[0][index] = Tools.splitText(font, DialogueData.firstDialogues[2][index], 136);loadProgress++;repaint();
				storyTexts[1] = new String[DialogueData.secondDialogues[3].length][];
				for (index = 0; index < DialogueData.secondDialogues[3].length; index++)
					storyTexts[1][index] = Tools.splitText(font, DialogueData.secondDialogues[3][index], 136);loadProgress++;repaint();
				storyTexts[2] = new String[DialogueData.thirdDialogues[1].length][];
				for (index = 0; index < DialogueData.thirdDialogues[1].length; index++)
					storyTexts[2][index] = Tools.splitText(font, DialogueData.thirdDialogues[1][index], 136);loadProgress++;repaint();
				storyTexts[3] = new String[DialogueData.fourthDialogues[0].length][];
				for (index = 0; index < DialogueData.fourthDialogues[0].length; index++)
					storyTexts[3][index] = Tools.splitText(font, DialogueData.fourthDialogues[0][index], 136);
			}
		} else if (stage == 18) {
			if (bossStage) {
				storyVisible = true;
				storyIndex = 3;
				storyTexts[2] = new String[DialogueData.thirdDialogues[2].length][];
				for (index = 0; index < DialogueData.thirdDialogues[2].length; index++)
					storyTexts[2][index] = Tools.splitText(font, DialogueData.thirdDialogues[2][index], 136);
			} else {
				storyTexts[0] = new String[DialogueData.firstDialogues[2].length][];
				for (index = 0; index < DialogueData.firstDialogues[2].length; index++)
					storyTexts[0][index] = Tools.splitText(font, DialogueData.firstDialogues[2][index], 136);loadProgress++;repaint();
				storyTexts[1] = new String[DialogueData.secondDialogues[3].length][];
				for (index = 0; index < DialogueData.secondDialogues[3].length; index++)
					storyTexts[1][index] = Tools.splitText(font, DialogueData.secondDialogues[3][index], 136);loadProgress++;repaint();
				storyTexts[2] = new String[DialogueData.thirdDialogues[3].length][];
				for (index = 0; index < DialogueData.thirdDialogues[3].length; index++)
					storyTexts[2][index] = Tools.splitText(font, DialogueData.thirdDialogues[3][index], 136);loadProgress++;repaint();
				storyTexts[3] = new String[DialogueData.fourthDialogues[1].length][];
				for (index = 0; index < DialogueData.fourthDialogues[1].length; index++)
					storyTexts[3][index] = Tools.splitText(font, DialogueData.fourthDialogues[1][index], 136);
			}
		} else if (stage == 24) {
			// A crystalTotal under 36 selects fourthDialogues[2] and marks bossStage. Otherwise
			// fourthDialogues[3] is loaded with bossStage cleared.
			if (crystalTotal < 36) {
				storyVisible = true;
				bossStage = true;
				storyIndex = 4;
				storyTexts[3] = new String[DialogueData.fourthDialogues[2].length][];
				for (index = 0; index < DialogueData.fourthDialogues[2].length; index++)
					storyTexts[3][index] = Tools.splitText(font, DialogueData.fourthDialogues[2][index], 136);
			} else {
				storyVisible = true;
				bossStage = false;
				storyIndex = 4;
				storyTexts[3] = new String[DialogueData.fourthDialogues[3].length][];
				for (index = 0; index < DialogueData.fourthDialogues[3].length; index++)
					storyTexts[3][index] = Tools.splitText(font, DialogueData.fourthDialogues[3][index], 136);
			}
		} else if (stage == 25) {
			// Reached after onStageCleared at stage 25 sets gameWon and bossStage, so finishStory
			// leads on through state 55 to the ending text.
			storyVisible = true;
			storyIndex = 4;
			storyTexts[3] = new String[DialogueData.fourthDialogues[4].length][];
			for (index = 0; index < DialogueData.fourthDialogues[4].length; index++)
				storyTexts[3][index] = Tools.splitText(font, DialogueData.fourthDialogues[4][index], 136);
		}
	}

	/**
	 * Builds the dialogue scene. loadMusic runs first while nextState is still 20, so it picks
	 * /bg.mid. Without continueFromSave the vectors are emptied, any old camera is released, and
	 * map 1 with player level 0 is loaded whatever the stage; with it, each kept sprite and item
	 * reloads its own resources.
	 */
	private void enterGame() {
		storyIndex = 0;
		loadMusic();
		clearKeyFlags();
		playData = new ActionSheet("/play.bin");
		arrowData = new ActionSheet("/arrow.bin");loadProgress++;repaint();
		// cell13Images supplies the HUD icon drawn in scene 20.
		loadCellImages(13);
		dialogImage = Tools.loadImage("/dialog.png");
		headerImage = Tools.loadImage("/head.png");
		numberImage = Tools.loadImage("/num.png");
		closeImage = Tools.loadImage("/X.png");
		roleHeadImage = Tools.loadImage("/role_head.png");loadProgress++;repaint();
		headImages = new Image[4];
		headImages[0] = Tools.loadImage("/head_mm1.png");
		headImages[1] = Tools.loadImage("/head_mm2.png");
		headImages[2] = Tools.loadImage("/head_mm3.png");
		headImages[3] = Tools.loadImage("/head_mm4.png");loadProgress++;repaint();
		loadLevelText();
		int i;
		if (!continueFromSave) {
			actors.removeAllElements();
			bullets.removeAllElements();
			enemyActors.removeAllElements();
			items.removeAllElements();
			traps.removeAllElements();
			if (camera != null) {
				camera.release();
				camera = null;
				loadProgress++;
				repaint();
			}
			camera = new Camera(this);
			camera.loadMap(1);loadProgress++;repaint();
			playerActor.loadLevel(0);
		} else {
			for (i = 0; i < actors.size(); i++) {
				Sprite sprite = (Sprite)actors.elementAt(i);sprite.reload();loadProgress++;repaint();
			}
			for (i = 0; i < bullets.size(); i++) {
				Sprite sprite = (Sprite)bullets.elementAt(i);sprite.reload();loadProgress++;repaint();
			}
			for (i = 0; i < enemyActors.size(); i++) {
				Sprite sprite = (Sprite)enemyActors.elementAt(i);sprite.reload();loadProgress++;repaint();
			}
			for (i = 0; i < items.size(); i++) {
				Item item = (Item)items.elementAt(i);item.reload();loadProgress++;repaint();
			}
		}
	}

	/**
	 * Builds a playable stage: stage n uses map n + 2 and player level n + 1, so stage 7 loads map
	 * 9 and level 8, and the timer restarts at 900. Stage 2 gets its own help picture. With
	 * continueFromSave the map and sprites are kept and the timer keeps its value.
	 */
	private void enterLevel() {
		loadMusic();
		clearKeyFlags();
		loadProgress++;repaint();
		headerImage = Tools.loadImage("/head.png");
		numberImage = Tools.loadImage("/num.png");
		closeImage = Tools.loadImage("/X.png");
		if (stage == 2)
			helpImage = Tools.loadImage("/help2.png");
		else
			helpImage = Tools.loadImage("/help1.png");
		infoImage = Tools.loadImage("/help3.png");loadProgress++;repaint();
		bulletImages = new Image[3];
		bulletImages[0] = Tools.loadImage("/bullet0.png");
		bulletImages[1] = Tools.loadImage("/bullet1.png");
		bulletImages[2] = Tools.loadImage("/bullet2.png");loadProgress++;repaint();
		int i;
		if (!continueFromSave) {
			actors.removeAllElements();
			bullets.removeAllElements();
			enemyActors.removeAllElements();
			items.removeAllElements();
			traps.removeAllElements();
			if (camera != null) {
				camera.release();
				camera = null;
				loadProgress++;
				repaint();
			}
			camera = new Camera(this);
			camera.loadMap(stage + 2);loadProgress++;repaint();
			playerActor.loadLevel(stage + 1);
			levelTimer = 900;
		} else {
			for (i = 0; i < actors.size(); i++) {
				Sprite sprite = (Sprite)actors.elementAt(i);sprite.reload();loadProgress++;repaint();
			}
			for (i = 0; i < bullets.size(); i++) {
				Sprite sprite = (Sprite)bullets.elementAt(i);sprite.reload();loadProgress++;repaint();
			}
			for (i = 0; i < enemyActors.size(); i++) {
				Sprite sprite = (Sprite)enemyActors.elementAt(i);sprite.reload();loadProgress++;repaint();
			}
			for (i = 0; i < items.size(); i++) {
				Item item = (Item)items.elementAt(i);item.reload();loadProgress++;repaint();
			}
		}
	}

	/**
	 * Shared teardown for states 20 and 30. Cell images and enemy sheets are dropped either way so
	 * the next scene loads what it asks for; the sprite vectors and camera are cleared only when
	 * continueFromSave is false, so a scene left for the menu can be entered again as it was.
	 */
	private void leaveLevel() {
		stopMusic();
		releaseMusic();
		headerImage = null;
		bulletImages = null;
		helpImage = null;
		infoImage = null;
		closeImage = null;
		numberImage = null;loadProgress++;repaint();
		clearKeyFlags();
		releaseCellImages();
		releaseEnemyData();
		if (!continueFromSave) {
			actors.removeAllElements();
			bullets.removeAllElements();
			enemyActors.removeAllElements();
			items.removeAllElements();
			traps.removeAllElements();
			camera.release();
			camera = null;loadProgress++;repaint();
		}
	}

	/**
	 * Each image set is loaded once and kept until released. Case n fills cellnImages. Index 16 and
	 * any value not listed load nothing.
	 */
	public final void loadCellImages(int cellIndex) {
		// Resource numbers do not follow the case numbers, e.g. case 13 loads /cell/10.png, and
		// two-image sets keep the order listed, so case 7 holds 14.png at index 0 and 13.png at
		// index 1. The null checks make a repeated call for a loaded set load nothing.
		switch (cellIndex) {
			case 1:
				if (cell1Images == null) {
					cell1Images = new Image[1];
					cell1Images[0] = Tools.loadImage("/cell/1.png");loadProgress++;repaint();
				}
				break;
			case 2:
				if (cell2Images == null) {
					cell2Images = new Image[2];
					cell2Images[0] = Tools.loadImage("/cell/2.png");
					cell2Images[1] = Tools.loadImage("/cell/3.png");loadProgress++;repaint();
				}
				break;
			case 3:
				if (cell3Images == null) {
					cell3Images = new Image[1];
					cell3Images[0] = Tools.loadImage("/cell/5.png");loadProgress++;repaint();
				}
				break;
			case 4:
				if (cell4Images == null) {
					cell4Images = new Image[1];
					cell4Images[0] = Tools.loadImage("/cell/6.png");loadProgress++;repaint();
				}
				break;
			case 5:
				if (cell5Images == null) {
					cell5Images = new Image[1];
					cell5Images[0] = Tools.loadImage("/cell/9.png");loadProgress++;repaint();
				}
				break;
			case 6:
				if (cell6Images == null) {
					cell6Images = new Image[2];
					cell6Images[0] = Tools.loadImage("/cell/11.png");
					cell6Images[1] = Tools.loadImage("/cell/12.png");loadProgress++;repaint();
				}
				break;
			case 7:
				if (cell7Images == null) {
					cell7Images = new Image[2];
					cell7Images[0] = Tools.loadImage("/cell/14.png");
					cell7Images[1] = Tools.loadImage("/cell/13.png");loadProgress++;repaint();
				}
				break;
			case 8:
				if (cell8Images == null) {
					cell8Images = new Image[2];
					cell8Images[0] = Tools.loadImage("/cell/16.png");
					cell8Images[1] = Tools.loadImage("/cell/15.png");loadProgress++;repaint();
				}
				break;
			case 9:
				if (cell9Images == null) {
					cell9Images = new Image[2];
					cell9Images[0] = Tools.loadImage("/cell/18.png");
					cell9Images[1] = Tools.loadImage("/cell/17.png");loadProgress++;repaint();
				}
				break;
			case 10:
				if (cell10Images == null) {
					cell10Images = new Image[2];
					cell10Images[0] = Tools.loadImage("/cell/20.png");
					cell10Images[1] = Tools.loadImage("/cell/19.png");loadProgress++;repaint();
				}
				break;
			case 11:
				if (cell11Images == null) {
					cell11Images = new Image[2];
					cell11Images[0] = Tools.loadImage("/cell/21.png");
					cell11Images[1] = Tools.loadImage("/cell/22.png");loadProgress++;repaint();
				}
				break;
			case 12:
				if (cell12Images == null) {
					cell12Images = new Image[1];
					cell12Images[0] = Tools.loadImage("/cell/23.png");loadProgress++;repaint();
				}
				break;
			case 13:
				if (cell13Images == null) {
					cell13Images = new Image[1];
					cell13Images[0] = Tools.loadImage("/cell/10.png");loadProgress++;repaint();
				}
				break;
			case 14:
				if (cell14Images == null) {
					cell14Images = new Image[1];
					cell14Images[0] = Tools.loadImage("/cell/7.png");loadProgress++;repaint();
				}
				break;
			case 15:
				if (cell15Images == null) {
					cell15Images = new Image[1];
					cell15Images[0] = Tools.loadImage("/cell/28.png");loadProgress++;repaint();
				}
				break;
			case 17:
				if (cell17Images == null) {
					cell17Images = new Image[1];
					cell17Images[0] = Tools.loadImage("/cell/8.png");loadProgress++;repaint();
				}
				break;
			case 31:
				if (cell31Images == null) {
					cell31Images = new Image[1];
					cell31Images[0] = Tools.loadImage("/cell/60.png");loadProgress++;repaint();
				}
				break;
			case 32:
				if (cell32Images == null) {
					cell32Images = new Image[1];
					cell32Images[0] = Tools.loadImage("/cell/61.png");loadProgress++;repaint();
				}
				break;
			case 33:
				if (cell33Images == null) {
					cell33Images = new Image[1];
					cell33Images[0] = Tools.loadImage("/cell/62.png");loadProgress++;repaint();
				}
				break;
			case 34:
				if (cell34Images == null) {
					cell34Images = new Image[1];
					cell34Images[0] = Tools.loadImage("/cell/63.png");loadProgress++;repaint();
				}
		}
	}

	/**
	 * Clears sets 2 to 15 only; sets 1, 17 and 31 to 34 stay loaded across scenes, and the null
	 * checks in loadCellImages then skip reloading them.
	 */
	private void releaseCellImages() {
		cell2Images = null;
		cell3Images = null;
		cell4Images = null;
		loadProgress++;repaint();
		cell5Images = null;
		cell6Images = null;
		cell7Images = null;
		loadProgress++;repaint();
		cell8Images = null;
		cell9Images = null;
		cell10Images = null;
		loadProgress++;repaint();
		cell11Images = null;
		cell12Images = null;
		cell13Images = null;
		loadProgress++;repaint();
		cell14Images = null;
		cell15Images = null;
	}

	/**
	 * Loads the action sheet for enemy types 1, 2, 4, 5 and 6 on first request; any other type
	 * loads nothing. Sheets stay until releaseEnemyData runs in leaveLevel.
	 */
	public final void loadEnemyData(int enemyType) {
		switch (enemyType) {
			case 1:
				if (normalEnemyData == null) {
					normalEnemyData = new ActionSheet("/enemy/normalE.bin");loadProgress++;repaint();
				}
				break;
			case 2:
				if (flowerEnemyData == null) {
					flowerEnemyData = new ActionSheet("/enemy/flowerE.bin");loadProgress++;repaint();
				}
				break;
			case 4:
				if (birdEnemyData == null) {
					birdEnemyData = new ActionSheet("/enemy/birdE.bin");loadProgress++;repaint();
				}
				break;
			case 5:
				if (monkeyEnemyData == null) {
					monkeyEnemyData = new ActionSheet("/enemy/monkeyE.bin");loadProgress++;repaint();
				}
				break;
			case 6:
				if (bossEnemyData == null) {
					bossEnemyData = new ActionSheet("/enemy/boss.bin");loadProgress++;repaint();
				}
		}
	}

	private void releaseEnemyData() {
		normalEnemyData = null;loadProgress++;repaint();
		flowerEnemyData = null;loadProgress++;repaint();
		birdEnemyData = null;loadProgress++;repaint();
		monkeyEnemyData = null;loadProgress++;repaint();
		bossEnemyData = null;loadProgress++;repaint();
	}

	/**
	 * 绘制屏幕内容
	 */
	protected final void paint(Graphics graphics) {
		graphics.setFont(font);
		// Game content is drawn in a fixed 176 by 204 area cleared to white; the fills after the
		// switch cover any larger screen.
		graphics.setClip(0, 0, 176, 204);
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 176, 204);
		switch (screenState) {
			case 0:
			case 1:
			default:
				break;
			case 5:
				graphics.drawImage(menuBackground, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
				graphics.drawImage(logoImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
				if (animTick % 3 != 0) {
					drawOutlinedString(graphics, "按任意键确定", 88, 102, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 0);
					drawOutlinedString(graphics, "开启无限乐趣", 88, 102, Graphics.TOP | Graphics.HCENTER, 16777215, 0);
				}
				// Anchor 36 is BOTTOM | LEFT (32 + 4), so the image sits in the lower left corner.
				if (soundLevel >= 4) graphics.drawImage(moneyImages[1], 0, 204, 36); else graphics.drawImage(moneyImages[0], 0, 204, 36);
				break;
			case 10:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 204);
				graphics.setColor(16777215);
				// Three to six dots chosen by loadProgress modulo 4; e.g. a progress of 7 gives 3
				// and six dots.
				switch (loadProgress % 4) {
					case 0:
						graphics.drawString("读取中...", 50, 50, Graphics.TOP | Graphics.LEFT);
						break;
					case 1:
						graphics.drawString("读取中....", 50, 50, Graphics.TOP | Graphics.LEFT);
						break;
					case 2:
						graphics.drawString("读取中.....", 50, 50, Graphics.TOP | Graphics.LEFT);
						break;
					case 3:
						graphics.drawString("读取中......", 50, 50, Graphics.TOP | Graphics.LEFT);
				}
				break;
			case 20:
				drawWorld(graphics);
				playerActor.draw(graphics);
				drawHud(graphics);
				drawHint(graphics);
				break;
			case 30:
				drawWorld(graphics);
				// At stage 24 drawWorld already drew the items below enemies and bullets, so they
				// are skipped here; at other stages they land above them. Traps are drawn only in
				// states 30, 35 and 70.
				if (stage != 24) {
					for (int index = 0; index < items.size(); index++) {
						Item item = (Item)items.elementAt(index);
						item.draw(graphics);
					}
				}
				for (int index = 0; index < traps.size(); index++) {
					Trap trap = (Trap)traps.elementAt(index);
					trap.draw(graphics);
				}
				playerActor.draw(graphics);
				drawHud(graphics);
				break;
			case 35:
				drawWorld(graphics);
				if (stage != 24) {
					for (int index = 0; index < items.size(); index++) {
						Item item = (Item)items.elementAt(index);
						item.draw(graphics);
					}
				}
				for (int index = 0; index < traps.size(); index++) {
					Trap trap = (Trap)traps.elementAt(index);
					trap.draw(graphics);
				}
				playerActor.draw(graphics);
				drawOutlinedString(graphics, "方向键查看地图", 88, 102, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 0);
				drawOutlinedString(graphics, "0键返回游戏", 88, 102, Graphics.TOP | Graphics.HCENTER, 16777215, 0);
				break;
			case 40:
				graphics.drawImage(overImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(16711680);
				graphics.drawString("GAME OVER", 88, 30, Graphics.BOTTOM | Graphics.HCENTER);
				break;
			case 45:
				graphics.drawImage(passImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			case 49:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 204);
				graphics.setColor(16776960);
				// 每页显示5行
				int firstLine = storyLine * 5;
				for (int offset = 0; offset < 5; offset++)
					if (firstLine + offset < storyLines.length) graphics.drawString(storyLines[firstLine + offset], 20, 35 + lineHeight * offset, 0);
				break;
			case 50:
				graphics.drawImage(winImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawOutlinedString(graphics, "YOU WIN", 88, 102, Graphics.BOTTOM | Graphics.HCENTER, 16776960, 16711680);
				break;
			case 55:
				graphics.drawImage(passImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			case 60:
				switch (menuPage) {
					case 0:
						drawMainMenu(graphics);
						break;
					case 1:
						graphics.drawImage(menuImages[0], 88, 102, Graphics.HCENTER | Graphics.VCENTER);
						graphics.drawImage(menuImages[1], 88, 102, Graphics.HCENTER | Graphics.VCENTER);
						// Clipping to a 57 by 15 window and drawing menuImages[3] at x = -224
						// shows only its columns 284 to 340 (60 + 224 onward), one title from the
						// strip; page 2 uses x = -54 for columns 114 to 170.
						graphics.setClip(60, 5, 57, 15);
						graphics.drawImage(menuImages[3], -224, 5, Graphics.TOP | Graphics.LEFT);
						graphics.setClip(0, 0, 176, 204);
						graphics.setColor(16776960);
						if (soundOn) graphics.drawString("声音　　开", 88, 80, Graphics.TOP | Graphics.HCENTER); else graphics.drawString("声音　　关", 88, 80, Graphics.TOP | Graphics.HCENTER);
						graphics.drawImage(confirmImage, 0, 204, Graphics.BOTTOM | Graphics.LEFT);
						break;
					case 2:
						graphics.drawImage(menuImages[0], 88, 102, Graphics.HCENTER | Graphics.VCENTER);
						graphics.drawImage(menuImages[1], 88, 102, Graphics.HCENTER | Graphics.VCENTER);
						graphics.setClip(60, 5, 57, 15);
						graphics.drawImage(menuImages[3], -54, 5, Graphics.TOP | Graphics.LEFT);
						graphics.setClip(0, 0, 176, 204);
						graphics.setColor(16776960);
						firstLine = storyLine * 5;
						for (int offset = 0; offset < 5; offset++)
							if (firstLine + offset < storyLines.length) graphics.drawString(storyLines[firstLine + offset], 20, 35 + lineHeight * offset, 0);
						// Evaluated left to right, storyLine + 1 is added as a number before "/"
						// turns it into text, so page 0 of 3 shows 1/3.
						graphics.drawString(storyLine + 1 + "/" + (storyLastPage + 1), 155, 170, Graphics.BOTTOM | Graphics.RIGHT);
						graphics.drawImage(confirmImage, 0, 204, Graphics.BOTTOM | Graphics.LEFT);
						graphics.drawImage(backImage, 176, 204, Graphics.BOTTOM | Graphics.RIGHT);
						break;
					case 3:
						graphics.drawImage(menuImages[0], 88, 102, Graphics.HCENTER | Graphics.VCENTER);
						graphics.drawImage(menuImages[1], 88, 102, Graphics.HCENTER | Graphics.VCENTER);
						graphics.setColor(16777215);
						graphics.drawString("开始新游戏", 88, 80, Graphics.TOP | Graphics.HCENTER);
						graphics.drawString("读取自动存档", 88, 100, Graphics.TOP | Graphics.HCENTER);
						graphics.setColor(16776960);
						// Both choices are first drawn in white, then the one under menuCursor is
						// drawn again in yellow over it.
						switch (menuCursor) {
							case 5:
								graphics.drawString("开始新游戏", 88, 80, Graphics.TOP | Graphics.HCENTER);
								break;
							case 6:
								graphics.drawString("读取自动存档", 88, 100, Graphics.TOP | Graphics.HCENTER);
						}
				}
				break;
			case 70:
				drawWorld(graphics);
				if (stage != 24) {
					for (int index = 0; index < items.size(); index++) {
						Item item = (Item)items.elementAt(index);
						item.draw(graphics);
					}
				}
				for (int index = 0; index < traps.size(); index++) {
					Trap trap = (Trap)traps.elementAt(index);
					trap.draw(graphics);
				}
				playerActor.draw(graphics);
				drawOutlinedString(graphics, "游戏暂停中", 88, 102, Graphics.BOTTOM | Graphics.HCENTER, 16776960, 16711680);
				break;
			case 90:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 204);
				graphics.setColor(16777215);
				graphics.drawString("系统将发送文字短", 88, 50, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("信四次，请连续按", 88, 70, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("确定键，即可开始", 88, 90, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("精彩游戏！", 88, 110, Graphics.TOP | Graphics.HCENTER);
				break;
		}

		// Paints gray bars right of and below the 176 by 204 area when the screen is larger.
		graphics.setClip(0, 0, getWidth(), getHeight());
		graphics.setColor(11184810);
		graphics.fillRect(0, 204, getWidth(), getHeight() - 204);
		graphics.fillRect(176, 0, getWidth() - 176, 204);
	}

	/**
	 * Only stage 0 draws hints; steps 0 and 99 draw nothing.
	 */
	private void drawHint(Graphics graphics) {
		if (stage == 0 && hintStep != 0 && hintStep != 99) {
			playData.draw(hintFrame, graphics, 88, 102);
		}
	}

	/**
	 * Runs each state 20 frame. In step 99 it tests spots in order, each paired with a hintCount,
	 * and moves to the matching step; with no match it returns and the hint stays hidden. For
	 * example after the right-key step hintCount is 2, so standing at x 56 and y 180 gives step 3
	 * and playData frame 2. Steps 5 and 6 test the same spot, and only hintCount tells them apart.
	 */
	private void updateHint() {
		if (stage == 0 && hintStep != 0) {
			// 99 表示等待主角到达下一个教学位置
			if (hintStep == 99) {
				if (playerActor.x > 48 && playerActor.x < 64 && playerActor.y > 176 && hintCount == 2) {
					hintStep = 3;
				} else if (playerActor.x > 128 && playerActor.y > 160 && hintCount == 3) {
					hintStep = 4;
				} else if (playerActor.x > 64 && playerActor.x < 80 && playerActor.y > 160 && hintCount == 4) {
					hintStep = 5;
				} else if (playerActor.x > 64 && playerActor.x < 80 && playerActor.y > 80 && hintCount == 5) {
					hintStep = 6;
				} else if (playerActor.x > 64 && playerActor.x < 80 && playerActor.y > 80 && hintCount == 6) {
					hintStep = 7;
				} else if (playerActor.x > 128 && playerActor.x < 144 && playerActor.y > 96 && hintCount == 7) {
					hintStep = 8;
				} else {
					if (playerActor.x > 80 && playerActor.x < 96 && playerActor.y > 48 && hintCount == 8)
						hintStep = 9;
					else
						return;
				}
			}
			switch (hintStep) {
				case 1:
					hintFrame = 0;
					break;
				case 2:
					hintFrame = 1;
					break;
				case 3:
					hintFrame = 2;
					break;
				case 4:
					hintFrame = 4;
					break;
				case 5:
					hintFrame = 7;
					break;
				case 6:
					hintFrame = 5;
					break;
				case 7:
					hintFrame = 2;
					break;
				case 8:
					hintFrame = 6;
					break;
				case 9:
					hintFrame = 4;
					break;
				case 10:
					hintFrame = 6;
			}
			playData.setAction(hintFrame, -1);
		}
	}

	/**
	 * Each of the five rows is its own clip window into a label strip: the row at menuCursor comes
	 * from menuImages[3] and the rest from menuImages[2], each image shifted so the right slice
	 * shows. The row at y 40, menu row 0, is drawn only when continueFromSave is true or the
	 * cursor is on it.
	 */
	private void drawMainMenu(Graphics graphics) {
		graphics.drawImage(menuImages[0], 88, 102, Graphics.HCENTER | Graphics.VCENTER);
		switch (menuCursor) {
			case 0:
				graphics.setClip(60, 40, 57, 15);
				graphics.drawImage(menuImages[3], 3, 40, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(64, 60, 49, 13);
				graphics.drawImage(menuImages[2], 15, 60, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(64, 80, 49, 13);
				graphics.drawImage(menuImages[2], -82, 80, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(64, 100, 49, 13);
				graphics.drawImage(menuImages[2], 64, 100, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(64, 120, 49, 13);
				graphics.drawImage(menuImages[2], -180, 120, Graphics.TOP | Graphics.LEFT);
				break;
			case 1:
				graphics.setClip(60, 60, 57, 15);
				graphics.drawImage(menuImages[3], 60, 60, Graphics.TOP | Graphics.LEFT);
				if (continueFromSave) {
					graphics.setClip(64, 40, 49, 13);
					graphics.drawImage(menuImages[2], -33, 40, Graphics.TOP | Graphics.LEFT);
				}
				graphics.setClip(64, 80, 49, 13);
				graphics.drawImage(menuImages[2], -82, 80, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(64, 100, 49, 13);
				graphics.drawImage(menuImages[2], 64, 100, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(64, 120, 49, 13);
				graphics.drawImage(menuImages[2], -180, 120, Graphics.TOP | Graphics.LEFT);
				break;
			case 2:
				graphics.setClip(60, 80, 57, 15);
				graphics.drawImage(menuImages[3], -224, 80, Graphics.TOP | Graphics.LEFT);
				if (continueFromSave) {
					graphics.setClip(64, 40, 49, 13);
					graphics.drawImage(menuImages[2], -33, 40, Graphics.TOP | Graphics.LEFT);
				}
				graphics.setClip(64, 60, 49, 13);
				graphics.drawImage(menuImages[2], 15, 60, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(64, 100, 49, 13);
				graphics.drawImage(menuImages[2], 64, 100, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(64, 120, 49, 13);
				graphics.drawImage(menuImages[2], -180, 120, Graphics.TOP | Graphics.LEFT);
				break;
			case 3:
				graphics.setClip(60, 100, 57, 15);
				graphics.drawImage(menuImages[3], -54, 100, Graphics.TOP | Graphics.LEFT);
				if (continueFromSave) {
					graphics.setClip(64, 40, 49, 13);
					graphics.drawImage(menuImages[2], -33, 40, Graphics.TOP | Graphics.LEFT);
				}
				graphics.setClip(64, 60, 49, 13);
				graphics.drawImage(menuImages[2], 15, 60, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(64, 80, 49, 13);
				graphics.drawImage(menuImages[2], -82, 80, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(64, 120, 49, 13);
				graphics.drawImage(menuImages[2], -180, 120, Graphics.TOP | Graphics.LEFT);
				break;
			case 4:
				graphics.setClip(60, 120, 57, 15);
				graphics.drawImage(menuImages[3], -167, 120, Graphics.TOP | Graphics.LEFT);
				if (continueFromSave) {
					graphics.setClip(64, 40, 49, 13);
					graphics.drawImage(menuImages[2], -33, 40, Graphics.TOP | Graphics.LEFT);
				}
				graphics.setClip(64, 60, 49, 13);
				graphics.drawImage(menuImages[2], 15, 60, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(64, 80, 49, 13);
				graphics.drawImage(menuImages[2], -82, 80, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(64, 100, 49, 13);
				graphics.drawImage(menuImages[2], 64, 100, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draw order sets layering: map first, then actors, stage 24 items, enemies and bullets, each
	 * above those before it.
	 */
	private void drawWorld(Graphics graphics) {
		camera.draw(graphics);
		for (int index = 0; index < actors.size(); index++) {
			Sprite sprite = (Sprite)actors.elementAt(index);
			sprite.draw(graphics);
		}
		if (stage == 24) {
			for (int index = 0; index < items.size(); index++) {
				Item item = (Item)items.elementAt(index);
				item.draw(graphics);
			}
		}

		for (int index = 0; index < enemyActors.size(); index++) {
			Sprite enemy = (Sprite)enemyActors.elementAt(index);
			enemy.draw(graphics);
		}
		for (int index = 0; index < bullets.size(); index++) {
			Sprite bullet = (Sprite)bullets.elementAt(index);
			bullet.draw(graphics);
		}
	}

	/**
	 * Lives always show at the top left; state 20 adds the cell13Images icon with crystalTotal,
	 * and state 30 shows the timer there instead. Dialogue, question, help and info overlays
	 * follow in that order, later ones on top.
	 */
	private void drawHud(Graphics graphics) {
		graphics.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(closeImage, 18, 5, Graphics.TOP | Graphics.LEFT);
		drawNumber(graphics, playerActor.lifeCount, 26, 3);
		if (screenState == 20) {
			graphics.drawImage(cell13Images[0], 116, 0, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(closeImage, 134, 5, Graphics.TOP | Graphics.LEFT);
			drawNumber(graphics, crystalTotal, 149, 3);
		} else if (screenState == 30) {
			drawNumber(graphics, levelTimer / 10 + 1, 136, 3);
		}
		if (storyVisible) {
			graphics.drawImage(dialogImage, 0, 204, Graphics.BOTTOM | Graphics.LEFT);
			graphics.setColor(16777215);
			// One line of the current page shows at a time; keyPressed advances storyLine and
			// storyPage.
			graphics.drawString(storyTexts[storyIndex - 1][storyPage][storyLine], 0, 199, Graphics.BOTTOM | Graphics.LEFT);
			// 偶数页为主角说话，奇数页为委托人说话
			if (storyPage % 2 == 0) {
				graphics.drawImage(roleHeadImage, 176, 204, Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				graphics.drawImage(headImages[storyIndex - 1], 176, 204, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		if (confirmVisible) {
			graphics.drawImage(dialogImage, 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
			graphics.setColor(16776960);
			graphics.drawString("是否开始冒险？", 88, 97, Graphics.BOTTOM | Graphics.HCENTER);
			drawOutlinedString(graphics, "是", 0, 204, Graphics.BOTTOM | Graphics.LEFT, 16777215, 0);
			drawOutlinedString(graphics, "否", 176, 204, Graphics.BOTTOM | Graphics.RIGHT, 16777215, 0);
		}
		if (helpVisible) {
			graphics.drawImage(helpImage, 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (infoVisible) {
			graphics.drawImage(infoImage, 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * 绘制渐变矩形
	 */
	public static void drawGradientBar(Graphics graphics, int startColor, int endColor, int x, int y, int length, int width, boolean horizontal) {
		int r1 = startColor / 256 / 256;
		int g1 = startColor / 256 % 256;
		int b1 = startColor & 255;
		int r2 = endColor / 256 / 256;
		int g2 = endColor / 256 % 256;
		int b2 = endColor & 255;
		int i;
		int stepR, stepG, stepB;
		if (horizontal) {
			stepR = (r2 - r1) * 100 / length;
			stepG = (g2 - g1) * 100 / length;
			stepB = (b2 - b1) * 100 / length;
			for (i = 0; i < length; i++) {
				graphics.setColor(r1 + i * stepR / 100, g1 + i * stepG / 100, b1 + i * stepB / 100);
				graphics.drawRect(x + i, y, length - i, width);
			}
		} else {
			stepR = (r2 - r1) * 100 / width;
			stepG = (g2 - g1) * 100 / width;
			stepB = (b2 - b1) * 100 / width;
			for (i = 0; i < width; i++) {
				graphics.setColor(r1 + i * stepR / 100, g1 + i * stepG / 100, b1 + i * stepB / 100);
				graphics.drawRect(x, y + i, length, width - i);
			}
		}
	}

	/**
	 * 从右向左逐位绘制数字，每位宽7像素
	 */
	private void drawNumber(Graphics graphics, int number, int x, int y) {
		// numberImage holds the digits 0 to 9 side by side, 7 pixels each; a 7 by 10 clip at the
		// digit's slot with the image shifted left by digit * 7 shows just that digit. For 305 at
		// x 26, 5 is drawn at 26, 0 at 19 and 3 at 12. The do loop still draws a single 0 for
		// zero.
		int rest = number;
		int position = 0;
		do {
			int digit = rest % 10;
			rest /= 10;
			graphics.setClip(x - position * 7, y, 7, 10);
			graphics.drawImage(numberImage, x - position * 7 - digit * 7, y, Graphics.TOP | Graphics.LEFT);
			++position;
		} while (rest > 0);
		// Restores the full game-area clip for the drawing that follows.
		graphics.setClip(0, 0, 176, 204);
	}

	/**
	 * Each of these three methods runs one camera switch, then gives state 1 to the enemies of one
	 * type among 8, 9 and 10 and state 0 to the other two: type 8 here, type 10 in onCheckpoint
	 * and type 9 in onRespawn. Enemies of other types are untouched.
	 */
	public final void onBossDefeated() {
		camera.applyFirstSwitch();
		for (int index = 0; index < enemyActors.size(); index++) {
			Sprite enemy = (Sprite)enemyActors.elementAt(index);
			switch (enemy.type) {
				case 8:
					enemy.state = 1;
					break;
				case 9:
					enemy.state = 0;
					break;
				case 10:
					enemy.state = 0;
			}
		}
	}

	public final void onCheckpoint() {
		camera.applySecondSwitch();
		for (int index = 0; index < enemyActors.size(); index++) {
			Sprite enemy = (Sprite)enemyActors.elementAt(index);
			switch (enemy.type) {
				case 8:
					enemy.state = 0;
					break;
				case 9:
					enemy.state = 0;
					break;
				case 10:
					enemy.state = 1;
			}
		}
	}

	public final void onRespawn() {
		camera.applyThirdSwitch();
		for (int index = 0; index < enemyActors.size(); index++) {
			Sprite enemy = (Sprite)enemyActors.elementAt(index);
			switch (enemy.type) {
				case 8:
					enemy.state = 0;
					break;
				case 9:
					enemy.state = 1;
					break;
				case 10:
					enemy.state = 0;
			}
		}
	}

	/**
	 * Runs on the UI thread and mostly sets fields; the game thread acts on them in its next
	 * frame. Digit keys arrive as character codes, so 48 to 57 are keys 0 to 9, and the other
	 * codes in each case group are handled the same way.
	 */
	protected final void keyPressed(int keyCode) {
		switch (screenState) {
			case 0:
			case 1:
			default:
				break;
			case 5:
				switch (keyCode) {
					case -22:
					case 22:
						// Key code 22 or -22 on the title ends the game loop, which then destroys
						// the MIDlet.
						stopped = true;
						break;
					default:
						// Once the stored counter has reached 4, any other key goes straight to
						// loading the menu.
						if (soundLevel >= 4) {
							returnState = screenState;
							screenState = 10;
							nextState = 60;
							animTick = 0;
						} else {
							packLoader = new PackLoader(midlet, "/game.png");
							// Calls send for one step at a time from soundLevel + 1 until the
							// counter reaches 4, saving it after each success, so a later attempt
							// resumes from the next step; a false return or any exception ends the
							// loop. It then sets the title or the menu-loading state itself, from
							// outside the UI thread. For example, a stored 2 leads to calls with 3
							// and 4.
							Thread thread = new Thread() {

								private final GameCanvas outer;

								{
									outer = GameCanvas.this;
								}

								public final synchronized void run() {
									try {
										while(outer.soundLevel < 4 && !outer.soundAbort) {
											if (!outer.packLoader.send(outer.soundLevel + 1, true)) {
												throw new Exception();
											}
											++outer.soundLevel;
											outer.saveSoundSetting();
										}
									} catch (Exception ignored) {
									}

									if (outer.soundAbort) {
										outer.screenState = 5;
									} else {
										if (outer.soundLevel >= 4) {
											outer.returnState = 5;
											outer.screenState = 10;
											outer.nextState = 60;
											outer.animTick = 0;
										} else {
											outer.screenState = 5;
										}

									}
								}
							};
							// Shows the waiting screen while the thread runs; keys do nothing in
							// state 90.
							screenState = 90;
							animTick = 0;
							thread.start();
						}
				}
				break;
			case 10:
				break;
			case 20:
				// Confirm keys step through the dialogue: past the last line of a page storyLine
				// returns to 0 and storyPage moves on, and past the last page finishStory closes
				// it. A page of 3 lines takes 3 presses.
				if (storyVisible) {
					switch (keyCode) {
						case -20:
						case 20:
						case 53:
							++storyLine;
							if (storyLine >= storyTexts[storyIndex - 1][storyPage].length) {
								storyLine = 0;
								++storyPage;
							}
							if (storyPage >= storyTexts[storyIndex - 1].length)
								finishStory();
					}
				} else if (confirmVisible) {
					// A confirm key leaves the scene for stage play at the current stage, built
					// fresh; key 22 only closes the question.
					switch (keyCode) {
						case -22:
						case 22:
							confirmVisible = false;
							break;
						case -21:
						case -20:
						case 20:
						case 21:
						case 53:
							confirmVisible = false;
							continueFromSave = false;
							returnState = screenState;
							screenState = 10;
							nextState = 30;
					}
				} else {
					switch (keyCode) {
						default:
							break;
						case -22:
						case 22:
							stopMusic();
							returnState = screenState;
							screenState = 70;
							break;
						case -21:
						case 21:
							// Leaving for the menu keeps the scene as it is, and menu row 0 brings
							// it back.
							continueFromSave = true;
							returnState = screenState;
							screenState = 10;
							nextState = 60;
							break;
						case -20:
						case 20:
						case 53:
							// storyIndex is read right after checkNpc; when it is 0 the key goes
							// to playerActor.carry instead.
							playerActor.checkNpc();
							if (storyIndex > 0) {
								if (stage == 0) {
									// In stage 0 a cleared dialogue is not repeated and the key
									// goes to carry, except that with all four cleared the first
									// one opens the start question.
									if (clearedDialogues[0] && clearedDialogues[1] && clearedDialogues[2] && clearedDialogues[3] && storyIndex == 1) {
										confirmVisible = true;
										break;
									} else {
										confirmVisible = false;
										if (!clearedDialogues[storyIndex - 1]) storyVisible = true; else {
											storyIndex = 0;
											playerActor.carry();
										}
									}
								} else storyVisible = true;
							} else {
								playerActor.carry();
							}
							// Tutorial steps that wait for a key: step 1 left, which moves
							// straight to step 2, then 2 right, 3 and 7 key 3, 4 and 9 confirm, 6
							// key 1 and 8 up; these move to 99 and count, and updateHint then
							// waits for the next spot.
							if (hintStep == 4 || hintStep == 9) {
								hintStep = 99;
								++hintCount;
							}
							break;
						case -6:
						case 6:
						case 56:
							// When playerActor.state is 3 or 4, up and down become held bits read
							// through isKeyHeld; otherwise they call pressDown or pressUp once per
							// press.
							if (playerActor.state == 3 || playerActor.state == 4) {
								keyFlags |= 8192;
							} else {
								playerActor.pressDown();
							}
							break;
						case -5:
						case 5:
						case 54:
							keyFlags |= 4096;
							if (hintStep == 2) {
								hintStep = 99;
								++hintCount;
							}
							break;
						case -2:
						case 2:
						case 52:
							keyFlags |= 1024;
							if (hintStep == 1) {
								hintStep = 2;
								++hintCount;
							}
							break;
						case -1:
						case 1:
						case 50:
							if (playerActor.state == 3 || playerActor.state == 4) {
								keyFlags |= 2048;
							} else {
								playerActor.pressUp();
							}

							if (hintStep == 8) {
								hintStep = 99;
								++hintCount;
							}
							break;
						case 49:
							playerActor.jumpLeft();
							if (hintStep == 6) {
								hintStep = 99;
								++hintCount;
							}
							break;
						case 51:
							playerActor.jumpRight();
							if (hintStep == 3 || hintStep == 7) {
								hintStep = 99;
								++hintCount;
							}
					}
				}
			break;
			case 30:
				// While help or info is open, run stops updating the stage and only confirm or
				// soft keys here close both overlays.
				if (!helpVisible && !infoVisible) {
					switch (keyCode) {
						default:
							break;
						case -22:
						case 22:
							stopMusic();
							returnState = screenState;
							screenState = 70;
							break;
						case -21:
						case 21:
							continueFromSave = true;
							returnState = screenState;
							screenState = 10;
							nextState = 60;
							break;
						case -20:
						case 20:
						case 53:
							playerActor.carry();
							break;
						case -6:
						case 6:
						case 56:
							if (playerActor.state == 3 || playerActor.state == 4) {
								keyFlags |= 8192;
							} else {
								playerActor.pressDown();
							}
							break;
						case -5:
						case 5:
						case 54:
							keyFlags |= 4096;
							break;
						case -2:
						case 2:
						case 52:
							keyFlags |= 1024;
							break;
						case -1:
						case 1:
						case 50:
							if (playerActor.state == 3 || playerActor.state == 4) {
								keyFlags |= 2048;
							} else {
								playerActor.pressUp();
							}
							break;
						case 48:
							// Key 0 switches to map view; run then scrolls the camera while
							// direction bits are held.
							screenState = 35;
							break;
						case 49:
							playerActor.jumpLeft();
							break;
						case 51:
							playerActor.jumpRight();
					}
				} else {
					switch (keyCode) {
						case -22:
						case -21:
						case -20:
						case 20:
						case 21:
						case 22:
						case 53:
							helpVisible = false;
							infoVisible = false;
					}
				}
				break;
			case 35:
				// Directions only set held bits here, so the player does not move in map view.
				switch (keyCode) {
					case -6:
					case 6:
					case 56:
						keyFlags |= 8192;
						break;
					case -5:
					case 5:
					case 54:
						keyFlags |= 4096;
						break;
					case -2:
					case 2:
					case 52:
						keyFlags |= 1024;
						break;
					case -1:
					case 1:
					case 50:
						keyFlags |= 2048;
						break;
					case 48:
						// 视图回到主角附近并限制在地图范围内
						playerActor.follow();
						screenState = 30;
				}
				break;
			case 40:
				switch (keyCode) {
					case -21:
					case -20:
					case 20:
					case 21:
					case 53:
						// Setting animTick to the exit threshold makes the next frame leave the
						// screen: 40 for game over, 30 for state 45 and 50 for states 50 and 55.
						animTick = 40;
				}
				break;
			case 45:
				switch (keyCode) {
					case -21:
					case -20:
					case 20:
					case 21:
					case 53:
						animTick = 30;
				}
				break;
			case 49:
				switch (keyCode) {
					case -21:
					case -20:
					case 20:
					case 21:
					case 53:
						++storyLine;
						// storyLastPage is the index of the last 5-line page. For example, 12
						// lines give 11 / 5 = 2, so pages 0 to 2 are shown.
						if (storyLine > storyLastPage) {
							storyLine = 0;
							returnState = screenState;
							screenState = 10;
							nextState = 50;
						}
				}
				break;
			case 50:
				switch (keyCode) {
					case -21:
					case -20:
					case 20:
					case 21:
					case 53:
						animTick = 50;
				}
				break;
			case 55:
				switch (keyCode) {
					case -21:
					case -20:
					case 20:
					case 21:
					case 53:
						animTick = 50;
				}
				break;
			case 60:
				switch (menuPage) {
					case 0:
						switch (keyCode) {
							case -21:
							case -20:
							case 20:
							case 21:
							case 53:
								switch (menuCursor) {
									case 0:
										// Returns to the scene left with key 21; continueFromSave
										// is still true, so state 10 rebuilds it from the kept
										// objects.
										nextState = returnState;
										returnState = screenState;
										screenState = 10;
										break;
									case 1:
										// With a "soul" save present the choice page opens on the
										// load option; otherwise a new game starts at stage 0 with
										// 3 lives and no scores.
										if (hasRecordStore("soul")) {
											menuPage = 3;
											menuCursor = 6;
										} else {
											continueFromSave = false;
											clearedDialogues = new boolean[4];
											gameWon = false;
											hintStep = 1;
											hintCount = 0;
											playerActor.lifeCount = 3;
											crystalTotal = 0;
											for (int index = 0; index < stageScores.length; index++)
												stageScores[index] = 0;
											stage = 0;
											returnState = screenState;
											screenState = 10;
											nextState = 20;
										}
										break;
									case 2:
										menuPage = 1;
										break;
									case 3:
										menuPage = 2;
										break;
									case 4:
										stopped = true;
								}
								break;
							case -6:
							case -5:
							case 5:
							case 6:
							case 54:
							case 56:
								// Rows wrap within 0 to 4 when continueFromSave is true, else
								// within 1 to 4: without it, moving down from 4 gives 1 and up
								// from 1 gives 4.
								++menuCursor;
								if (continueFromSave) {
									if (menuCursor > 4) menuCursor = 0;
								} else if (menuCursor > 4) menuCursor = 1;
								break;
							case -2:
							case -1:
							case 1:
							case 2:
							case 50:
							case 52:
								--menuCursor;
								if (continueFromSave) {
									if (menuCursor < 0) menuCursor = 4;
								} else if (menuCursor < 1) menuCursor = 4;
								break;
							default:
								break;
						}
						break;
					case 1:
						switch (keyCode) {
							case -21:
							case -20:
							case 20:
							case 21:
							case 53:
								menuPage = 0;
								break;
							case -6:
							case -5:
							case -2:
							case -1:
							case 1:
							case 2:
							case 5:
							case 6:
							case 50:
							case 52:
							case 54:
							case 56:
								// Any direction flips soundOn; startMusic checks it, and nothing
								// here stores it.
								soundOn = !soundOn;
								break;
							default:
								break;
						}
						break;
					case 2:
						switch (keyCode) {
							case -6:
							case -5:
							case 5:
							case 6:
							case 54:
							case 56:
								// Pages wrap both ways between 0 and storyLastPage.
								++storyLine;
								if (storyLine > storyLastPage) storyLine = 0;
								break;
							case -2:
							case -1:
							case 1:
							case 2:
							case 50:
							case 52:
								--storyLine;
								if (storyLine < 0) storyLine = storyLastPage;
								break;
							case -22:
							case -21:
							case 21:
							case 22:
								menuPage = 0;
								storyLine = 0;
						}
						break;
					case 3:
						switch (keyCode) {
							case -21:
							case -20:
							case 20:
							case 21:
							case 53:
								switch (menuCursor) {
									case 5:
										continueFromSave = false;
										clearedDialogues = new boolean[4];
										gameWon = false;
										hintStep = 1;
										hintCount = 0;
										stage = 0;
										playerActor.lifeCount = 3;
										crystalTotal = 0;
										for (int index = 0; index < stageScores.length; index++)
											stageScores[index] = 0;
										screenState = 10;
										nextState = 20;
										returnState = 60;
										break;
									case 6:
										continueFromSave = false;
										gameWon = false;
										hintStep = 99;
										hintCount = 0;
										playerActor.lifeCount = 3;
										// readProgress sets stage and the scores; a stage that is
										// a multiple of 6 opens in the dialogue scene and others
										// in stage play, so 6 gives state 20 and 7 gives state 30.
										// hintStep 99 with hintCount 0 matches no spot, so the
										// tutorial stays hidden.
										readProgress();
										if (stage % 6 == 0) {
											returnState = 60;
											screenState = 10;
											nextState = 20;
										} else {
											returnState = 60;
											screenState = 10;
											nextState = 30;
										}
								}
								break;
							default:
								break;
							case -6:
							case 6:
							case 56:
								++menuCursor;
								if (menuCursor > 6) menuCursor = 5;
								break;
							case -1:
							case 1:
							case 50:
								--menuCursor;
								if (menuCursor < 5) menuCursor = 6;
								break;
							case -22:
							case 22:
								menuPage = 0;
								menuCursor = 1;
						}
				}
				break;
			case 70:
				switch (keyCode) {
					default:
						break;
					case -22:
					case 22:
						// Resumes the scene saved in returnState by hideNotify or the pause key;
						// only key 22 or -22 leaves the pause.
						startMusic();
						screenState = returnState;
				}
				break;
			case 90:
		}
	}

	/**
	 * Called after the last page. Stages 0, 6, 12 and 18 can open the start question for stage
	 * play; a bossStage visit instead goes to picture state 55, whose end leads back to state 20
	 * or, at stages 24 and 25, to the ending text. At stage 24 without bossStage, that is with
	 * crystalTotal at least 36, play goes on in state 30. Clearing storyIndex means the next
	 * confirm key starts again from checkNpc.
	 */
	private void finishStory() {
		if (stage == 6 && storyIndex == 2 || stage == 12 && storyIndex == 3 || stage == 18 && storyIndex == 4)
			confirmVisible = true;
		if (stage == 0) {
			clearedDialogues[storyIndex - 1] = true;
			if (clearedDialogues[0] && clearedDialogues[1] && clearedDialogues[2] && clearedDialogues[3] && storyIndex == 1) {
				confirmVisible = true;
			} else {
				confirmVisible = false;
			}
		}
		if (bossStage) {
			bossStage = false;
			confirmVisible = false;
			storyIndex = 0;
			returnState = 20;
			screenState = 10;
			nextState = 55;
		} else if (stage == 24) {
			returnState = 20;
			screenState = 10;
			nextState = 30;
		}
		storyPage = 0;
		storyIndex = 0;
		storyVisible = false;
	}

	/**
	 * Clears the held bit set by keyPressed, in the same states; -8193 is ~8192, and likewise for
	 * the other masks. A key released in another state keeps its bit until the next scene load
	 * clears keyFlags.
	 */
	protected final void keyReleased(int keyCode) {
		switch (screenState) {
			case 20:
			case 30:
			case 35:
				switch (keyCode) {
					case -6:
					case 6:
					case 56:
						keyFlags &= -8193;
						break;
					case -5:
					case 5:
					case 54:
						keyFlags &= -4097;
						break;
					case -2:
					case 2:
					case 52:
						keyFlags &= -1025;
						break;
					case -1:
					case 1:
					case 50:
						keyFlags &= -2049;
				}
		}
	}

	public final boolean isKeyHeld(int bit) {
		// bit is an index into keyFlags, not a device key code. Bit 10 is left, 11 up, 12 right
		// and 13 down. For example, 1024 = 1 << 10.
		return (keyFlags >>> bit & 1) == 1;
	}

	private void clearKeyFlags() {
		keyFlags = 0;
	}

	/**
	 * Each hit costs one life and rebuilds the current stage from scratch through state 10, since
	 * continueFromSave is cleared; reaching 0 lives, e.g. from 1, goes to game over instead.
	 */
	public final void onPlayerHurt() {
		continueFromSave = false;
		playerActor.lifeCount--;
		if (playerActor.lifeCount <= 0) {
			returnState = 30;
			screenState = 10;
			nextState = 40;
		} else {
			returnState = 30;
			screenState = 10;
			nextState = 30;
		}
	}

	/**
	 * 当前关卡胜利处理
	 */
	public final void onStageCleared() {
		// Clearing stage 25 is the final win: it reopens the dialogue scene with bossStage and
		// gameWon set, which leads through state 55 to the ending text and /well.png.
		if (stage == 25) {
			bossStage = true;
			gameWon = true;
			returnState = 30;
			screenState = 10;
			nextState = 20;
		} else {
			continueFromSave = false;
			// Only a better score changes crystalTotal, which is recomputed as the sum of all best
			// stage scores. Both sums are narrowed to byte, so a total above 127 wraps. The boss stage 24
			// has no score of its own.
			if (stage < stageScores.length && stageScores[stage] < camera.score) {
				stageScores[stage] = camera.score;
				crystalTotal = 0;
				for (int index = 0; index < stageScores.length; index++)
					crystalTotal += stageScores[index];
			}
			stage++;
			// Progress is not saved on reaching stage 24 unless crystalTotal is at least 36. The same
			// 36 threshold picks the stage-24 dialogue in loadLevelText.
			if (stage != 24 || crystalTotal >= 36) {
				saveProgress();
			}
			// When the new stage is a multiple of 6 the pass picture shows first, and state 45
			// then sets bossStage and opens the dialogue scene; e.g. clearing stage 5 makes stage
			// 6 and leads to the stage 6 boss dialogue.
			if (stage % 6 == 0) {
				returnState = 30;
				screenState = 10;
				nextState = 45;
			} else {
				returnState = 30;
				screenState = 10;
				nextState = 30;
			}
		}
	}

	/**
	 * 游戏主循环
	 */
	public final void run() {
		while (!stopped) {
			long frameStart = System.currentTimeMillis();
			// States with no case here, including 60, 70 and 90, only repaint; they change through
			// keys or the background thread.
			switch (screenState) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				default:
					break;
				case 5:
					if (animTick < 60) ++animTick; else animTick = 0;
					break;
				case 10:
					// 先释放上一个画面的资源，再载入下一个画面
					switch (returnState) {
						// The dialogue scene also drops its own text, head images and action
						// sheets before the shared teardown.
						case 20:
							cell13Images = null;
							dialogImage = null;
							storyTexts = null;
							headImages = null;
							roleHeadImage = null;
							playData = null;
							arrowData = null;
							leaveLevel();
							break;
						case 5:
							releaseTitleImages();
							break;
						case 30:
							leaveLevel();
							break;
						case 40:
							overImage = null;loadProgress++;repaint();
							break;
						case 45:
							passImage = null;loadProgress++;repaint();
							break;
						case 49:
							storyLines = null;loadProgress++;repaint();
							break;
						case 50:
							winImage = null;loadProgress++;repaint();
							break;
						case 55:
							passImage = null;loadProgress++;repaint();
							break;
						case 60:
							releaseMenu();
					}
					// All loading runs in this single frame on the game thread, and screenState
					// switches to the built scene at the end.
					switch (nextState) {
						case 20:
							enterGame();
							startMusic();
							screenState = 20;
							break;
						case 30:
							enterLevel();
							startMusic();
							screenState = 30;
							break;
						case 40:
							overImage = Tools.loadImage("/over.png");
							screenState = 40;
							break;
						case 45:
							passImage = Tools.loadImage("/pass.png");
							screenState = 45;
							break;
						case 49:
							// The ending text depends on gameWon: fifthDialogues[1] after the
							// stage 25 win, fifthDialogues[0] otherwise.
							if (gameWon) storyLines = Tools.splitText(font, DialogueData.fifthDialogues[1], 135); else storyLines = Tools.splitText(font, DialogueData.fifthDialogues[0], 135);
							storyLastPage = (storyLines.length - 1) / 5;
							screenState = 49;
							break;
						case 50:
							if (gameWon) winImage = Tools.loadImage("/well.png"); else winImage = Tools.loadImage("/win.png");
							screenState = 50;
							break;
						case 55:
							// One picture per group of six stages: stage 12 loads /pic2.png, and
							// 24 and 25 both load /pic4.png.
							passImage = Tools.loadImage("/pic" + stage / 6 + ".png");
							screenState = 55;
							break;
						case 60:
							loadMenu();
							screenState = 60;
							menuPage = 0;
							// The cursor starts on row 0 only when there is a scene to resume.
							if (continueFromSave) menuCursor = 0; else menuCursor = 1;
					}
					loadProgress = 0;
					break;
				case 20:
					// Nothing moves while a dialogue or the question is open; traps are not
					// updated in this state.
					if (!storyVisible && !confirmVisible) {
						playerActor.update();

						for (int index = 0; index < enemyActors.size(); index++) {
							((Sprite) enemyActors.elementAt(index)).update();
						}
						for (int index = 0; index < bullets.size(); index++) {
							((Sprite) bullets.elementAt(index)).update();
						}
						for (int index = 0; index < items.size(); index++) {
							((Item) items.elementAt(index)).update();
						}
						updateHint();
					}
					break;
				case 30:
					if (!helpVisible && !infoVisible) {
						// When the timer reaches 0 it stays there, and the player is set to action
						// 9 and made inactive each frame.
						if (levelTimer <= 0) {
							playerActor.action = 9;
							playerActor.active = false;
						} else {
							--levelTimer;
						}
						playerActor.update();

						for (int index = 0; index < enemyActors.size(); index++) {
							Sprite sprite = (Sprite)enemyActors.elementAt(index);
							sprite.update();
						}
						for (int index = 0; index < bullets.size(); index++) {
							Sprite sprite = (Sprite)bullets.elementAt(index);
							sprite.update();
						}

						for (int index = 0; index < items.size(); index++) {
							Item item = (Item)items.elementAt(index);
							item.update();
						}
						for (int index = 0; index < traps.size(); index++) {
							Trap trap = (Trap)traps.elementAt(index);
							trap.update();
						}
					}
					break;
				case 35:
					// Scrolls 8 pixels per frame for each held direction, clamped so the 176 by
					// 204 view stays on the map; e.g. a 400-pixel-wide map allows viewX from 0 to
					// 224.
					if (isKeyHeld(10)) {
						camera.viewX -= 8;
						if (camera.viewX < 0) camera.viewX = 0;
					}
					if (isKeyHeld(12)) {
						camera.viewX += 8;
						if (camera.viewX > camera.mapWidth - 176) camera.viewX = camera.mapWidth - 176;
					}
					if (isKeyHeld(11)) {
						camera.viewY -= 8;
						if (camera.viewY < 0) camera.viewY = 0;
					}
					if (isKeyHeld(13)) {
						camera.viewY += 8;
						if (camera.viewY > camera.mapHeight - 204) camera.viewY = camera.mapHeight - 204;
					}
					break;
				case 40:
					++animTick;
					// At least 40 frames, so at least 4 seconds, then back to the menu with no
					// scene to resume.
					if (animTick >= 40) {
						continueFromSave = false;
						returnState = screenState;
						screenState = 10;
						nextState = 60;
					}
					break;
				case 45:
					++animTick;
					// After 30 frames the next dialogue scene opens as a boss visit.
					if (animTick >= 30) {
						animTick = 0;
						bossStage = true;
						returnState = screenState;
						screenState = 10;
						nextState = 20;
					}
					break;
				case 50:
					++animTick;
					if (animTick >= 50) {
						animTick = 0;
						continueFromSave = false;
						returnState = screenState;
						screenState = 10;
						nextState = 60;
					}
					break;
				case 55:
					++animTick;
					if (animTick >= 50) {
						animTick = 0;
						// Stages 24 and 25 go on to the ending text; others return to the dialogue
						// scene.
						if (stage != 24 && stage != 25) {
							returnState = screenState;
							screenState = 10;
							nextState = 20;
						} else {
							returnState = screenState;
							screenState = 10;
							nextState = 49;
						}
					}
			}

			repaint();
			// 每帧至少100毫秒
			// Each frame takes at least 100 milliseconds, so the game runs at no more than 10
			// updates per second.
			long elapsed = System.currentTimeMillis() - frameStart;
			if (elapsed < 100L) {
				try {
					Thread.sleep(100L - elapsed);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached once stopped is set.
		exitApp();
	}

	/**
	 * Writes one record: the stage as an int, capped at 24 so a finished game saves as 24, then
	 * the 24 scores as bytes, 28 bytes in all. It is added when the store is empty and otherwise
	 * replaces record 1. Any failure is printed and the store closed.
	 */
	private void saveProgress() {
		try {
			recordStore = RecordStore.openRecordStore("soul", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(byteStream);
			if (stage > 24) dataOutput.writeInt(24); else dataOutput.writeInt(stage);
			for (int index = 0; index < stageScores.length; index++) {
				dataOutput.writeByte(stageScores[index]);
			}
			byte[] data = byteStream.toByteArray();
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
			dataOutput.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (recordStore != null) recordStore.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
		recordStore = null;
	}

	/**
	 * Reads the layout written by saveProgress and recomputes crystalTotal as the byte sum of the
	 * scores. An empty store gives stage 0; a missing store makes openRecordStore throw, which is
	 * printed and leaves stage unchanged, and the only caller reaches this after hasRecordStore.
	 */
	private void readProgress() {
		try {
			recordStore = RecordStore.openRecordStore("soul", false);
			if (recordStore.getNumRecords() == 0) {
				stage = 0;
			} else {
				crystalTotal = 0;

				byte[] data = recordStore.getRecord(1);
				DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(data));
				stage = dataInput.readInt();
				for (int index = 0; index < stageScores.length; ++index) {
					stageScores[index] = dataInput.readByte();
					crystalTotal = (byte) (crystalTotal + stageScores[index]);
				}
				dataInput.close();
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

		recordStore = null;
	}

	private static boolean hasRecordStore(String name) {
		// listRecordStores returns null when the MIDlet has no stores.
		String[] names = RecordStore.listRecordStores();
		if (names == null) return false;
		for (int index = names.length - 1; index >= 0; index--)
			if (names[index].equals(name)) return true;
		return false;
	}

	private void startMusic() {
		// Only a PREFETCHED player is started, which is also the state stop returns it to;
		// stopMusic rewinds to the start, so music resumes from the beginning.
		if (soundOn && player != null && player.getState() == Player.PREFETCHED) {
			try {
				player.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}

	}

	private void stopMusic() {
		if (player != null && player.getState() == Player.STARTED) {
			try {
				player.stop();
				player.setMediaTime(0L);
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Picks the track from nextState and stage, e.g. stage 13 in stage play gives /3.mid, and
	 * other cases keep the empty path. If creating the player throws, player keeps its earlier
	 * value; if a later step throws, the player stays short of PREFETCHED and startMusic will not
	 * start it. A loop count of -1 repeats without end.
	 */
	private void loadMusic() {
		String path = "";
		if (nextState == 20) {
			path = "/bg.mid";
		} else if (nextState == 30) {
			if (stage < 6) {
				path = "/1.mid";
			} else if (stage < 12) {
				path = "/2.mid";
			} else if (stage < 18) {
				path = "/3.mid";
			} else if (stage < 24) {
				path = "/4.mid";
			} else if (stage == 24) {
				path = "/boss.mid";
			}
		}

		InputStream resourceStream = this.getClass().getResourceAsStream(path);

		try {
			player = Manager.createPlayer(resourceStream, "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(-1);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void releaseMusic() {
		if (player != null) {
			// A closed player cannot be restarted, so loadMusic creates a new one for the next
			// scene.
			player.close();
			player = null;
		}

	}

	/**
	 * Only the first byte of record 1 is used; with no stored record soundLevel keeps 0.
	 */
	private synchronized void loadSoundSetting() {
		byte[] data;
		if ((data = accessSoundStore(true, null, "sms")) != null) {
			soundLevel = data[0];
		}
	}

	public final synchronized void saveSoundSetting() {
		accessSoundStore(false, new byte[]{soundLevel}, "sms");
	}

	/**
	 * 读取（read为true）或覆盖写入记录库的第一条记录
	 */
	private static byte[] accessSoundStore(boolean read, byte[] data, String name) {
		byte[] result = null;
		if (data == null && !read) {
			return null;
		} else {
			if (!read) {
				try {
					RecordStore.deleteRecordStore(name);
				} catch (Exception ignored) {
				}
			}

			try {
				RecordStore store = RecordStore.openRecordStore(name, true);
				if (store.getNumRecords() == 0) {
					if (!read) {
						store.addRecord(data, 0, data.length);
					}
				} else if (read) {
					result = store.getRecord(1);
				} else {
					store.setRecord(1, data, 0, data.length);
				}

				store.closeRecordStore();
			} catch (Exception ignored) {
			}

			return result;
		}
	}
}
