/*
 * Runs the menu side of a MIDlet game. At start-up it detects the device platform, prepares MIDI
 * players and menu images, and reads two record stores: key bindings with a sound flag, and
 * per-level completion, score and bonus. A loading canvas then shows progress while a background
 * thread builds the menu canvas and the game canvas. The menu canvas is one screen state machine:
 * setScreen fills parallel item, action and soft-key caption arrays, paint draws the current
 * screen from them, and keyPressed moves between screens, rebinds keys and hands over to the game
 * canvas through showGame or continueGame. The game reports back through showDebriefing, after
 * which the score screen records and saves the result.
 */
package com.dralelio.mobile.RescueMissionN60;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.BitmapFont;
import unnamed.RescueMissionCanvas;
import unnamed.GameText;
import unnamed.KeyNames;

/**
 * The constructor stores the single instance in a static field so the inner canvases and other
 * classes can reach it through getInstance; quit clears it again.
 */
public class RescueMissionN60 extends MIDlet implements KeyNames {
	private static RescueMissionN60 instance;
	/**
	 * Assigned on the loader's background thread, so it is null until then; the loading screen
	 * checks for null before asking it for load progress.
	 */
	private RescueMissionCanvas game;
	public BitmapFont textRenderer;
	public Images images;
	/**
	 * Built on the same background thread as game; showMenu, showGame and the other menu calls
	 * expect it to exist.
	 */
	public MenuCanvas menu;

	private boolean started = false;

	/**
	 * Per-level progress for slots 0 to 9. A menu level index of 10 is stored in slot 9 (see
	 * SCREEN_SCORE). All three arrays are saved as one 90-byte record: for each level, a boolean
	 * byte followed by two 4-byte ints.
	 */
	private boolean[] levelCompleted = new boolean[10];
	private int[] levelScores = new int[10];
	private int[] levelBonuses = new int[10];
	/**
	 * Slot of the most recently won level; the score screen sums stored scores from slot 0 up to
	 * and including it.
	 */
	private int currentLevel;

	// Platforms
	public final static byte PLATFORM_UNKNOWN = 0;
	public final static byte PLATFORM_7650 = 1;
	public final static byte PLATFORM_3650 = 2;
	public final static byte PLATFORM_N_GAGE = 3;
	/**
	 * Set in the constructor by substring match on the microedition.platform property, where the
	 * first match wins. In this code only PLATFORM_3650 changes behaviour: it selects the
	 * defaultOptions table when bindings are reset.
	 */
	public byte platform = PLATFORM_UNKNOWN;

	// Options: key binding indices, the last entry is the sound switch
	private byte[] options = new byte[13];
	private final static byte[] defaultOptions = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

	/**
	 * keyNames and keyCodes are indexed by physical key, while gameActions is indexed by action
	 * slot; mapKey joins them through options.
	 */
	public final static String[] keyNames = {
		"2", "8", "4", "6",
		"1", "3", "7", "9",
		"5",
		"0", "#", "*"
	};

	public final static int[] keyCodes = {
		Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6,
		Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9,
		Canvas.KEY_NUM5,
		Canvas.KEY_NUM0, Canvas.KEY_POUND, Canvas.KEY_STAR
	};

	/**
	 * Values 101 to 107 lie outside the Canvas game action constants, so slots 4 to 7 and 9 to 11
	 * get action codes that getGameAction does not return.
	 */
	public final static int[] gameActions = {
		Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT,
		101, 102, 103, 104,
		Canvas.FIRE,
		105, 106, 107
	};

	/**
	 * playMusic takes an index into this list, so the order matters: 5 is the title tune started
	 * after loading, and -1 stops everything.
	 */
	private static final String[] musicNames = {
		"fire", "machine_gun", "explosion", "kill",
		"victory", "title"
	};

	/**
	 * One player per tune, at the same index as musicNames; loadMusic fills it in the constructor.
	 */
	private Player[] players =
			new Player[musicNames.length];

	/**
	 * instance is set first because BitmapFont receives it below. Platform detection must come
	 * before loadOptions, whose fallback depends on it. The images are created here so the loading
	 * canvas can draw its logo and bar before the background build starts.
	 */
	public RescueMissionN60() {
		instance = this;
		String platformName = System.getProperty("microedition.platform");
		if (platformName.indexOf("7650") > -1) {
			platform = PLATFORM_7650;
		} else if (platformName.indexOf("3650") > -1) {
			platform = PLATFORM_3650;
		} else if (platformName.indexOf("N-Gage") > -1) {
			platform = PLATFORM_N_GAGE;
		}

		loadMusic();

		textRenderer = new BitmapFont(instance);
		images = new Images();

		loadLevels();
		loadOptions();
	}

	// Start the MIDlet processing
	public void startApp() {
		// startApp can be called again after a pause; this flag stops a second loader and a second
		// set of canvases from being created.
		if (started) {
			return;
		}
		// The loader's own thread both animates the screen and starts the background construction
		// of the menu and game, so startApp returns at once.
		LoadingCanvas loader = new LoadingCanvas();
		Display.getDisplay(this).setCurrent(loader);
		loader.startThread();
		loader = null;
		System.gc();
		started = true;
	}

	// Send notification to the MIDlet to pause
	public void pauseApp() {
	}

	// Destroy the MIDlet
	public void destroyApp(boolean unconditional) {
	}

	// Terminate the MIDlet
	public static void quit() {
		// destroyApp does nothing here, so quitting depends on notifyDestroyed. instance is null
		// afterwards, so getInstance must not be used after quit.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	// Load music files
	public void loadMusic() {
		try {
			// Each tune is read from /midi/<name>.mid, then realized and prefetched ahead of use.
			// The first exception ends the loop, leaving that player and every later one null.
			for (int index = 0; index < players.length; index++) {
				InputStream inStream = getClass().getResourceAsStream("/midi/" +
						musicNames[index] + ".mid");
				players[index] = Manager.createPlayer(inStream, "audio/midi");
				players[index].realize();
				players[index].prefetch();
				inStream = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Play a music file, or stop playing
	public void playMusic(int musicIndex) {
		// With sound off the call returns without touching any player. Otherwise every player is
		// stopped first so only one tune plays at a time. A negative index just leaves them all
		// stopped, which is how the main menu silences the title tune.
		if (isSoundOn()) {
			try {
				for (int index = 0; index < players.length; index++) {
					players[index].stop();
				}
			} catch (Exception e) {}
			try {
				if (musicIndex >= 0) {
					// realize and prefetch are repeated before start; on a player already in that
					// state these calls return immediately.
					players[musicIndex].realize();
					players[musicIndex].prefetch();
					players[musicIndex].start();
				}
			} catch (MediaException me) {}
		}
	}

	public boolean isSoundOn() {
		// toggleSound writes 0 or 1 here and a reset writes 12; all three values go through this
		// greater-than-zero test.
		return options[12] > 0;
	}

	// Replace the &5, &0, &# and &* markers with the bound key names;
	// the '&' of any other marker is dropped
	public String expandKeys(String incoming) {
		// Each pass replaces the first remaining '&' together with the one character after it, so
		// the loop ends once no '&' is left. Example with default bindings: "Press &5" finds '5',
		// options[8] is 8 and keyNames[8] is "5", giving "Press 5". After action 8 is rebound to
		// key index 9, the same text becomes "Press 0".
		while (incoming.indexOf("&") > -1) {
			int markerIndex = incoming.indexOf("&");
			String keyName = incoming.substring(markerIndex + 1, markerIndex + 2);
			if (keyName.indexOf("5") == 0) {
				keyName = keyNames[options[8]];
			} else if (keyName.indexOf("0") == 0) {
				keyName = keyNames[options[9]];
			} else if (keyName.indexOf("#") == 0) {
				keyName = keyNames[options[10]];
			} else if (keyName.indexOf("*") == 0) {
				keyName = keyNames[options[11]];
			}
			incoming = incoming.substring(0, markerIndex) + keyName +
					incoming.substring(markerIndex + 2);
		}
		return incoming;
	}

	// Load options
	private void loadOptions() {
		RecordStore rs = null;

		try {
			// Opened without create, so a first run with no stored options throws here and ends up
			// in the defaults below.
			rs = RecordStore.openRecordStore("RM_Options", false);
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			byte[] optionData;
			optionData = rs.getRecord(1);
			bais = new ByteArrayInputStream(optionData);
			dis = new DataInputStream(bais);

			// Reads exactly options.length bytes, the layout saveOptions writes. A shorter record
			// throws, and the catch then overwrites every entry with defaults, including any bytes
			// already read.
			for (int i = 0; i < options.length; i++) {
				options[i] = dis.readByte();
			}
			dis.close();
			bais.close();
			rs.closeRecordStore();
			dis = null;
			bais = null;
			optionData = null;
			rs = null;
			System.gc();
		} catch (Exception e) {
			try {if (rs != null) rs.closeRecordStore();}
				catch (RecordStoreException rse) {}
			// Any failure, from a missing store to a short record, resets all thirteen entries;
			// the platform only decides which source the defaults are copied from.
			if (platform != PLATFORM_3650) {
				// Load default options
				for (int i = 0; i < options.length; i++) {
					options[i] = (byte)i;
				}
			} else {
				System.arraycopy(defaultOptions, 0, options, 0, options.length);
			}
		}
	}

	// Save options
	public void saveOptions() {
		try {
			// Deleting the whole store first means the addRecord below creates record 1 in a fresh
			// store, which is the id loadOptions reads. On the first save no store exists, so the
			// exception is printed and saving continues.
			RecordStore.deleteRecordStore("RM_Options");
		} catch (Exception e) {
			System.out.println(e);
		}
		RecordStore rs = null;
		try {
			// The record is 13 bytes, one per options entry in index order.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < options.length; i++) {
				dos.writeByte(options[i]);
			}
			byte[] outData = baos.toByteArray();
			dos.close();
			baos.close();
			rs = RecordStore.openRecordStore("RM_Options", true);
			rs.addRecord(outData, 0, outData.length);
			rs.closeRecordStore();
			baos = null;
			dos = null;
			outData = null;
			rs = null;
			System.gc();
		} catch (Exception e) {
			System.out.println(e);
			try {if (rs != null) rs.closeRecordStore();}
				catch (RecordStoreException rse) {}
		}
	}

	// Load level restrictions and scores
	private void loadLevels() {
		RecordStore rs = null;

		try {
			// With no stored record the arrays keep their Java defaults: nothing completed and
			// every score and bonus zero, so only level 0 can be selected.
			rs = RecordStore.openRecordStore("RM_Levels", false);
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			byte[] levelData;
			levelData = rs.getRecord(1);
			bais = new ByteArrayInputStream(levelData);
			dis = new DataInputStream(bais);

			// Fixed 10-level layout of 9 bytes per level, read in the order completed, score,
			// bonus; saveLevels writes the same order.
			for (int i = 0; i < 10; i++) {
				levelCompleted[i] = dis.readBoolean();
				levelScores[i] = dis.readInt();
				levelBonuses[i] = dis.readInt();
			}
			dis.close();
			bais.close();
			rs.closeRecordStore();
			dis = null;
			bais = null;
			levelData = null;
			rs = null;
			System.gc();
		} catch (Exception e) {
			System.out.println(e);
			try {if (rs != null) rs.closeRecordStore();}
				catch (RecordStoreException rse) {}
		}
	}

	// Return if there are level restrictions and scores saved
	public boolean hasLevels() {
		// Existence is tested by opening without create. Any exception, not only a missing store,
		// reports false.
		try {
			RecordStore rs = null;
			rs = RecordStore.openRecordStore("RM_Levels", false);
			rs.closeRecordStore();
			rs = null;
			System.gc();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	// Delete saved level restrictions and scores, if present
	public void deleteLevels() {
		if (hasLevels()) {
			try {
				RecordStore.deleteRecordStore("RM_Levels");
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}

	// Save level restrictions and scores, deleting existing data if necessary
	public void saveLevels() {
		// Deleting and then recreating keeps the level data as the single record with id 1,
		// matching what loadLevels reads.
		deleteLevels();
		RecordStore rs = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < 10; i++) {
				dos.writeBoolean(levelCompleted[i]);
				dos.writeInt(levelScores[i]);
				dos.writeInt(levelBonuses[i]);
			}
			byte[] outData = baos.toByteArray();
			dos.close();
			baos.close();
			rs = RecordStore.openRecordStore("RM_Levels", true);
			rs.addRecord(outData, 0, outData.length);
			rs.closeRecordStore();
			baos = null;
			dos = null;
			outData = null;
			rs = null;
			System.gc();
		} catch (Exception e) {
			System.out.println(e);
			try {if (rs != null) rs.closeRecordStore();}
				catch (RecordStoreException rse) {}
		}
	}

	public static RescueMissionN60 getInstance() {
		return instance;
	}

	// Show the game canvas
	public void showGame() {
		// Stopping the menu thread ends its repaint loop. Because the screen is not SCREEN_EXIT
		// when that loop ends, its run method returns without quitting.
		menu.stopThread();
		game.startGame();
		Display.getDisplay(this).
				setCurrent(game);
	}

	// Show the game canvas, continuing a game
	public void continueGame() {
		menu.stopThread();
		// The same hand-over as showGame, except the game canvas restores its saved state; the
		// start screen offers it only when game.hasSaveRecord() was true.
		game.loadGame();
		Display.getDisplay(this).
				setCurrent(game);
	}

	// Return if the bonus mission is unlocked
	public boolean isBonusUnlocked() {
		// Keyed to the bonus earned in level slot 6; the senators debriefing checks it before
		// adding its last text.
		return levelBonuses[6] > 0;
	}

	// Draw a solid color quad
	public void fillQuad(Graphics graphics, int x1, int y1, int x2, int y2,
			int argb) {
		// DirectGraphics takes an ARGB colour, so the top byte blends the quad over what is
		// already drawn; for example, 0x77000000 darkens with black at alpha 0x77. The corners run
		// (x1,y1), (x2,y1), (x2,y2), (x1,y2), so x2 and y2 are far edges, not width and height.
		DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
		int[] x = {x1, x2, x2, x1};
		int[] y = {y1, y1, y2, y2};
		dg.fillPolygon(x, 0, y, 0, 4, argb);
		dg = null;
	}

	// Draw outlined text
	public void drawOutlinedText(Graphics graphics, String str, int x, int y,
			int anchor, int outColor) {
		// Draw outline
		int origColor = graphics.getColor();
		// The text is drawn four times at the diagonal one-pixel offsets in the outline colour,
		// then once on top in the caller's colour. The colour is restored before that last draw,
		// so the caller's Graphics colour is left unchanged.
		graphics.setColor(outColor);
		graphics.drawString(str, x - 1, y - 1, anchor);
		graphics.drawString(str, x + 1, y - 1, anchor);
		graphics.drawString(str, x - 1, y + 1, anchor);
		graphics.drawString(str, x + 1, y + 1, anchor);
		graphics.setColor(origColor);
		graphics.drawString(str, x, y, anchor);
	}

	// Set the clipping rectangle
	public void setClipRect(Graphics graphics, int x, int y, int width,
			int height) {
		// setClip replaces the clip and clipRect intersects with it; given the same rectangle both
		// times, the clip ends up exactly at that rectangle.
		graphics.setClip(x, y, width, height);
		graphics.clipRect(x, y, width, height);
	}

	// Set the clipping rectangle to the whole screen
	public void resetClip(Graphics graphics) {
		// Uses a fixed 176 by 208 area rather than getWidth and getHeight, so every clip reset
		// assumes that screen size.
		setClipRect(graphics, 0, 0,
				176, 208);
	}

	// Display the menu canvas
	public void showMenu() {
		menu.startThread();
		Display.getDisplay(this).
				setCurrent(menu);
	}

	// Display the menu canvas on the main menu
	public void showMainMenu() {
		// The screen and selection are reset before the thread starts, so the first frame already
		// shows the main menu with its first row highlighted.
		menu.setScreen(MenuCanvas.SCREEN_MAIN_MENU);
		menu.selected = 0;
		menu.startThread();
		Display.getDisplay(this).
				setCurrent(menu);
	}

	// Display the menu canvas in debriefing mode
	public void showDebriefing(boolean isWon) {
		// setWon builds the debriefing text from the game canvas's statistics at the moment of
		// this call.
		menu.setWon(isWon);
		menu.startThread();
		Display.getDisplay(this).
				setCurrent(menu);
	}

	// Get the level index of the menu
	public int getLevelIndex() {
		// subIndex can be 10 for the alternative last level, while the level arrays only have
		// slots 0 to 9.
		return menu.subIndex;
	}

	// Set the level index of the menu
	public void setLevelIndex(int index) {
		menu.subIndex = index;
	}

	// Wrap text, return array of lines that fit into screen
	public String[] wrapText(String incoming, Font font,
			int width) {
		// Splits text into lines narrower than width pixels in the given Font, after expanding key
		// markers. A word ends after a space or a dash, both kept on the word, or at a newline,
		// which is dropped and forces a line end. Each word is appended while the joined width
		// stays below width; otherwise the current line is emitted and the word starts the next
		// one.
		boolean lineEnded = false;
		String incomingString = expandKeys(incoming);
		String wrappedString = "";
		String wordString = "";
		int wordEnd = 0;
		Vector lines = new Vector();
		int currentIndex = 0;

		// Find first line break and dash for word separation
		int lineBreakIndex = incomingString.indexOf("\n",
				currentIndex);
		// dashIndex only moves forward when a dash is used as a word end or a paragraph ends, so
		// it can point past the next space and be reused on later passes.
		int dashIndex = incomingString.
				indexOf('-', currentIndex);
		while (currentIndex < incomingString.length()) {
			int spaceIndex = incomingString.
					indexOf(' ', currentIndex);
			// When a dash comes before the next space, the dash ends the word; spaceIndex is
			// overwritten with the dash position so the code below treats it like a space.
			if (dashIndex > -1) {
				if (spaceIndex == -1 ||
						dashIndex < spaceIndex) {
					int tempIndex = dashIndex;
					dashIndex = incomingString.
							indexOf('-', tempIndex + 1);
					spaceIndex = tempIndex;
				}
			}
			// Three cases: a separator before the next newline ends a word; a newline that comes
			// first ends the paragraph there; with neither left, the rest of the text is the last
			// word.
			if (spaceIndex > -1 && (lineBreakIndex == -1 ||
					spaceIndex < lineBreakIndex)) {
				wordEnd = spaceIndex + 1;
			} else if (lineBreakIndex > -1 && (spaceIndex == -1 ||
					lineBreakIndex < spaceIndex)) {
				wordEnd = lineBreakIndex;
				lineEnded = true;
			} else {
				wordEnd = incomingString.
						length();
				lineEnded = true;
			}
			wordString = incomingString.substring(currentIndex,
					wordEnd);
			// Example with a font of 6 pixels per character and width 30 on "go to base": "go " is
			// 18 wide and is appended. "go to " is 36, so "go " is emitted and "to " starts the
			// line. "to base" is 42, so "to " is emitted, and because "base" ended the text the
			// line end emits it too. Result: "go ", "to ", "base".
			int length = font.stringWidth(wrappedString +
					wordString);
			// The test is strictly below width. When the first word of a line is already too wide,
			// the empty current line is emitted before it.
			if (length < width) {
				wrappedString += wordString;
			} else {
				lines.addElement(new String(
						(wrappedString)));
				wrappedString = wordString;
			}
			currentIndex = wordEnd;
			if (lineEnded) {
				// Skips the newline character itself. At the end of the text this moves
				// currentIndex past the length, which ends the loop.
				currentIndex++;
				lines.addElement(new String(
						(wrappedString)));
				lineBreakIndex = incomingString.
						indexOf("\n", currentIndex);
				dashIndex = incomingString.
						indexOf('-', currentIndex);
				wrappedString = "";
				lineEnded = false;
			}
		}
		// Needed when the text ends in a space or dash: that last word takes the separator branch,
		// the loop ends without a line end, and its line is added here.
		if (wrappedString.length() > 0) {
			lines.addElement(wrappedString);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);

		return result;
	}

	/**
	 * Full-screen loading view. Its thread redraws every 100 ms and, on its first pass, starts a
	 * second thread that builds the menu and game canvases. That second thread stops the loop when
	 * it finishes, and the loop's own thread then switches to the menu and starts the title tune.
	 */
	public class LoadingCanvas extends FullCanvas implements Runnable {
		/**
		 * Stays -1 until the background build has been started and then becomes 0, so the build is
		 * launched only once.
		 */
		private int loadState = -1;
		private boolean stopped;
		private Thread thread;
		private long ticks;

		public void paint(Graphics graphics) {
			try {
			resetClip(graphics);
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, getWidth(), 208);
			if (images.loaded) {
				// Draw logo caption
				setClipRect(graphics, 0, 0, getWidth(),
						images.caption.getHeight() / 2);
				// Both caption draws are clipped to a top band half the image's height. The copy
				// drawn at y 0 comes last, so its top half covers the lower half of the copy drawn
				// half a height higher.
				graphics.drawImage(images.caption, 0,
						0 - images.caption.getHeight() / 2,
						Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(images.caption, 0,
						0, Graphics.TOP | Graphics.LEFT);

				resetClip(graphics);
				graphics.drawImage(images.logo, getWidth() / 2,
						55, Graphics.TOP | Graphics.HCENTER);

				graphics.drawImage(images.bar, 0, getHeight(),
						Graphics.BOTTOM | Graphics.LEFT);

				// game is assigned on the background thread, so until then the whole bar is
				// darkened. Afterwards the dark quad starts at the loaded fraction: 40 percent of
				// a 176-pixel width gives 70, darkening x 70 to 176 between y 55 and 100.
				if (game != null) {
					int loadedWidth = game.getLoadPercent() *
							getWidth() / 100;
					fillQuad(graphics, loadedWidth, 55,
							getWidth(), 100, 0x77000000);
				} else {
					fillQuad(graphics, 0, 55, getWidth(), 100, 0x77000000);
				}
			}

			textRenderer.drawText(graphics, "Loading", getWidth() / 2, 125,
					(byte) 1, (byte) 0);
			resetClip(graphics);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * stopThread only sets a flag, so an earlier thread ends at its next loop check rather
		 * than at once.
		 */
		public void startThread() {
			if (thread != null) {
				stopThread();
				thread = null;
			}
			thread = new Thread(this);
			thread.start();
		}

		public void stopThread() {
			stopped = true;
		}

		public void run() {
			stopped = false;
			while (!stopped) {
				ticks++;

				// repaint followed by serviceRepaints paints synchronously on this thread before
				// it sleeps.
				repaint();
				serviceRepaints();
				try {Thread.currentThread().sleep(100);} catch (Exception e) {}
				if (loadState == -1) {
					// The build starts here rather than in startApp, so the loading screen is
					// already being painted while construction and asset loading run.
					if (images != null) {
						loadState = 0;
						// Create the menu and the game in the background
						new Thread() {
							public void run() {
								images.release();
								menu = new MenuCanvas();
								game = new RescueMissionCanvas(
										getInstance());
								game.loadAssets();
								// Called from the second thread: the loop's own thread leaves the
								// while at its next check and performs the switch to the menu
								// below.
								stopThread();
							}
						}.start();
					}
				}
			}
			// Runs only after the build has finished, so menu is already assigned when showMenu
			// starts its thread.
			System.gc();
			showMenu();
			playMusic(5);
		}
	}

	/**
	 * One canvas serves every menu screen: screen holds a SCREEN_ value, and items, itemActions
	 * and iconIds describe the current list and the two soft-key captions. Its thread repaints
	 * about every 25 ms while the canvas is shown and advances animTicks, which drives the caption
	 * animation.
	 */
	public class MenuCanvas extends FullCanvas implements Runnable {
		public final static byte SCREEN_MAIN_MENU = 0;
		public final static byte SCREEN_START = 1;
		public final static byte SCREEN_HELP = 2;
		public final static byte SCREEN_OPTIONS = 3;
		public final static byte SCREEN_CREDITS = 4;
		public final static byte SCREEN_EXIT = 5;
		public final static byte SCREEN_BRIEFING = 6;
		public final static byte SCREEN_DEBRIEFING = 7;
		public final static byte SCREEN_SELECT_LEVEL = 8;
		public final static byte SCREEN_SCORE = 9;
		public final static byte SCREEN_HELP_TEXT = 10;
		public final static byte SCREEN_NEW_CAMPAIGN = 11;
		public final static byte SCREEN_CONTROLS = 12;
		public final static byte SCREEN_VICTORY = 13;

		/**
		 * Actions that keyPressed looks up for the selected row. MENU_DISABLED rows are dimmed by
		 * drawMenu and skipped when the selection moves.
		 */
		public final static byte MENU_START = 0;
		public final static byte MENU_HELP = 1;
		public final static byte MENU_OPTIONS = 2;
		public final static byte MENU_CREDITS = 3;
		public final static byte MENU_EXIT = 4;
		public final static byte MENU_RESUME = 5;
		public final static byte MENU_SELECT_LEVEL = 6;
		public final static byte MENU_LEVEL = 7;
		public final static byte MENU_HELP_TEXT = 8;
		public final static byte MENU_DISABLED = 9;
		public final static byte MENU_NEW_CAMPAIGN = 10;
		public final static byte MENU_SOUND = 11;
		public final static byte MENU_CONTROLS = 12;
		public final static byte MENU_BIND = 13;
		public final static byte MENU_DEFAULT = 14;

		private boolean won;
		private int screen;
		/**
		 * Replaced together by setItems: items[i] and itemActions[i] describe row i, and iconIds
		 * holds the buttonCaptions frame numbers for the left and right soft-key captions, with -1
		 * meaning none.
		 */
		private String[] items;
		private byte[] itemActions;
		private byte[] iconIds;
		private int selected;
		private String[] wrappedLines;
		/**
		 * First wrapped line shown. keyPressed keeps it between 0 and wrappedLines.length - 7,
		 * because seven lines fit on screen.
		 */
		private int scrollOffset;
		/**
		 * Level being briefed, played or scored, 0 to 10; the level list also uses it as the row
		 * to select on return.
		 */
		public int subIndex;
		private long animTicks;
		private boolean stopRequested;
		private Thread thread;
		/**
		 * Time the exit or victory screen was entered. The exit screen quits 4000 ms after it; the
		 * victory screen ignores keys for 3000 ms after it.
		 */
		private long screenStart;
		/**
		 * True on the controls screen after the selected row was activated; the next digit, * or #
		 * key is then bound to that row.
		 */
		private boolean waitingKey;

		public MenuCanvas() {
			scrollOffset = 0;
			screenStart = 0;
			waitingKey = false;
			setScreen(SCREEN_MAIN_MENU);
		}

		// Toggle the sound feature
		public void toggleSound() {
			// Flips the flag between 1 and 0. Only the options screen shows the setting in a
			// label, so the label is rebuilt only there. The change is saved when the options
			// screen is left with key code -6.
			options[12] = (options[12] > 0) ? 0 : (byte)1;
			if (screen == SCREEN_OPTIONS) {
				items[1] = GameText.optionTabs[1] + " " +
						(isSoundOn() ? "" : "Off");
			}
		}

		// Bind a key code to the action at the given index, swapping with
		// the action that already uses it
		public void setKeyBinding(byte index, int keyCode) {
			// Keeps options a permutation: instead of letting two actions share a key, the action
			// already on the new key takes over the key this action had. Example with defaults:
			// binding action 0 to KEY_NUM5 finds action 8 holding key index 8, so action 0 gets 8
			// and action 8 gets 0, key "2". While options stays a permutation, every key is held
			// by some action, so a conflict is always found.
			if (keyCodes[options[index]] ==
					keyCode) {
				return;
			}
			int conflictIndex = -1;
			// Stops before the last entry, so the sound flag is never read as a key index.
			for (int i = 0; i < options.length - 1; i++) {
				if (keyCodes[options[i]] ==
						keyCode) {
					conflictIndex = i;
				}
			}
			int keyIndex = 0;
			for (int i = 0; i < keyCodes.length; i++) {
				if (keyCodes[i] ==
						keyCode) {
					keyIndex = i;
				}
			}
			if (conflictIndex >= 0) {
				byte tempIndex = options[index];
				options[index] = (byte)keyIndex;
				options[conflictIndex] = tempIndex;
			}
		}

		/**
		 * Some cases reset selected and others keep it, so callers that need a particular
		 * selection set selected after this call returns, as keyPressed does.
		 */
		public void setScreen(byte screenIndex) {
			screen = screenIndex;
			switch (screenIndex) {
			case SCREEN_MAIN_MENU:
				setItems(new String[] {"Start", "Help", "Options",
						"Credits", "Exit"},
						new byte[] {MENU_START, MENU_HELP, MENU_OPTIONS, MENU_CREDITS, MENU_EXIT},
						new byte[] {-1, 0});
				updateMenu();
				break;
			case SCREEN_START:
				// Until level 0 is completed the start menu is skipped and level 0's briefing
				// opens directly; the nested call leaves screen at SCREEN_BRIEFING.
				if (!levelCompleted[0]) {
					subIndex = 0;
					setScreen(SCREEN_BRIEFING);
					return;
				}
				// Continue is offered only while the game canvas reports a saved game; both lists
				// use the same caption pair.
				if (game.hasSaveRecord()) {
					setItems(new String[]
							{"Continue", "Select Level", "New Campaign"},
							new byte[] {MENU_RESUME, MENU_SELECT_LEVEL, MENU_NEW_CAMPAIGN}, new byte[] {1, 0});
				} else {
					setItems(new String[]
							{"Select Level", "New Campaign"},
							new byte[] {MENU_SELECT_LEVEL, MENU_NEW_CAMPAIGN}, new byte[] {1, 0});
				}
				updateMenu();
				break;
			case SCREEN_HELP:
				setItems(new String[] {GameText.helpTopics[0], GameText.helpTopics[1]},
						new byte[] {MENU_HELP_TEXT, MENU_HELP_TEXT}, new byte[] {1, 0});
				selected = 0;
				updateMenu();
				break;
			case SCREEN_OPTIONS:
				setItems(new String[] {GameText.optionTabs[0],
						GameText.optionTabs[1] + " " +
						(isSoundOn() ? "" : "Off"),
						GameText.optionTabs[2]},
						new byte[] {MENU_CONTROLS, MENU_SOUND, MENU_DEFAULT}, new byte[] {1, 4});
				selected = 0;
				updateMenu();
				break;
			case SCREEN_CREDITS:
				setItems(null, null,
						new byte[] {-1, 0});
				updateMenu();
				break;
			case SCREEN_EXIT:
				setItems(null, null, null);
				updateMenu();
				screenStart = System.currentTimeMillis();
				break;
			case SCREEN_BRIEFING:
				setItems(null, null, new byte[] {1, 0});
				wrappedLines = null;
				// Wrapped to the canvas width minus 10, matching the text that paint draws from x
				// 10.
				wrappedLines = textRenderer.wrapText(GameText.briefingTexts[subIndex],
						getWidth() - 10, (byte) 1);
				scrollOffset = 0;
				updateMenu();
				break;
			case SCREEN_DEBRIEFING:
				setItems(null, null,
						new byte[] {-1, 0});
				// The text depends on won and on the level in subIndex, and is assembled from the
				// game's state at this moment. getStat(0, k) == getStat(1, k) compares the two
				// numbers the score screen shows side by side in row k (0 for terrorists, 1 for
				// hostages). getSecondsLeft() == 0 adds a closing text.
				String debriefing = "";
				if (won) {
					switch (subIndex) {
					case 0:
						debriefing = GameText.trainingWinTexts[0];
						break;
					case 1:
						if (game.getStat(0, 0) == game.getStat(1, 0)) {
							debriefing = GameText.easyTaskWinTexts[0] + "\n";
						}
						debriefing += GameText.easyTaskWinTexts[1];
						if (game.player.hasDocument) {
							debriefing += "\n"
									+ GameText.easyTaskWinTexts[2];
						}
						if (game.getSecondsLeft() == 0) {
							debriefing += "\n\n"
									+ GameText.easyTaskWinTexts[3];
						}
						break;
					case 2:
						if (game.getStat(0, 0) == game.getStat(1, 0)) {
							debriefing = GameText.freeMillarWinTexts[0] + "\n";
						}
						if (game.getStat(0, 1) == game.getStat(1, 1)) {
							debriefing += GameText.freeMillarWinTexts[1];
						} else {
							debriefing += GameText.freeMillarWinTexts[2];
						}
						if (game.player.hasDocument) {
							debriefing += "\n"
									+ GameText.freeMillarWinTexts[3];
						}
						if (game.getSecondsLeft() == 0) {
							debriefing += "\n\n"
									+ GameText.freeMillarWinTexts[4];
						}
						break;
					case 3:
						if (game.getStat(0, 0) == game.getStat(1, 0)) {
							debriefing = GameText.getAwayWinTexts[0] + "\n";
						} else {
							debriefing += GameText.getAwayWinTexts[1];
						}
						if (game.player.hasDocument) {
							debriefing += "\n"
									+ GameText.getAwayWinTexts[2];
						}
						if (game.getSecondsLeft() == 0) {
							debriefing += "\n\n"
									+ GameText.getAwayWinTexts[3];
						}
						break;
					case 4:
						String medal = "";
						if (game.getStat(0, 0) == game.getStat(1, 0)) {
							medal += GameText.beerBeerWinTexts[0] + "\n";
						}
						if (game.getStat(0, 1) == game.getStat(1, 1)) {
							medal += GameText.beerBeerWinTexts[1] + "\n";
						}
						debriefing = medal + GameText.beerBeerWinTexts[2];
						break;
					case 5:
						if (game.getStat(0, 0) == game.getStat(1, 0)) {
							debriefing = GameText.hideoutWinTexts[0] + "\n";
						}
						debriefing += GameText.hideoutWinTexts[1];
						if (game.getSecondsLeft() == 0) {
							debriefing += "\n\n"
									+ GameText.hideoutWinTexts[2];
						}
						break;
					case 6:
						debriefing += GameText.dirtyCopKillWinTexts[0];
						if (game.player.specialBonus) {
							debriefing += "\n"
									+ GameText.dirtyCopKillWinTexts[2];
						}
						if (game.getSecondsLeft() == 0) {
							debriefing += "\n\n"
									+ GameText.dirtyCopKillWinTexts[3];
						}
						break;
					case 7:
						if (game.getStat(0, 0) == game.getStat(1, 0)) {
							debriefing = GameText.senatorsWinTexts[0] + "\n";
						}
						debriefing += GameText.senatorsWinTexts[1];
						if (game.getSecondsLeft() == 0 && !isBonusUnlocked()) {
							debriefing += "\n\n"
									+ GameText.senatorsWinTexts[2];
						}
						break;
					case 8:
						debriefing += GameText.presidentWinTexts[4];
						if (game.getStat(0, 0) == game.getStat(1, 0)) {
							debriefing += GameText.presidentWinTexts[0] + "\n";
						}
						if (game.getStat(0, 1) == game.getStat(1, 1)) {
							debriefing += GameText.presidentWinTexts[1];
						}
						if (game.player.hasKeyCard) {
							debriefing += "\n"
									+ GameText.presidentWinTexts[2];
						}
						if (game.getSecondsLeft() == 0) {
							debriefing += "\n\n"
									+ GameText.presidentWinTexts[3];
						}
						break;
					// Slots 9 and 10 are reached as alternatives, chosen by the bonus of level 8
					// on the score screen, and each sets a single text.
					case 9:
						debriefing = GameText.presidentWinTexts[5];
						break;
					case 10:
						debriefing = GameText.presidentWinTexts[6];
						break;
					}
				} else {
					switch (subIndex) {
					case 0:
						// Fail texts are chosen by comparing a hostage's state with 3, or the
						// player's state with 1.
						if (game.hostages[0].state == 3) {
							debriefing = GameText.trainingFailTexts[0];
						} else {
							debriefing = GameText.trainingFailTexts[1];
						}
						break;
					case 1:
						if (game.hostages[0].state == 3) {
							debriefing = GameText.easyTaskFailTexts[0];
						} else {
							debriefing = GameText.easyTaskFailTexts[1];
						}
						break;
					case 2:
						if (game.hostages[game.hostages.length - 1].state == 3) {
							debriefing = GameText.freeMillarFailTexts[0];
						} else {
							debriefing = GameText.freeMillarFailTexts[1];
						}
						break;
					case 3:
						debriefing = GameText.getAwayFailTexts[0];
						break;
					case 4:
						if (game.player.state != 1) {
							debriefing = GameText.beerBeerFailTexts[0];
						} else {
							debriefing = GameText.beerBeerFailTexts[1];
						}
						break;
					case 5:
						if (game.hostages[0].state == 3) {
							debriefing = GameText.hideoutFailTexts[0];
						} else {
							debriefing = GameText.hideoutFailTexts[1];
						}
						break;
					case 6:
						if (game.player.state != 1) {
							debriefing = GameText.civilianDeathFailTexts[0];
						} else {
							debriefing = GameText.civilianDeathFailTexts[1];
						}
						break;
					case 7:
						if (game.player.state != 1) {
							debriefing = GameText.senatorDeathTexts[0];
						} else {
							debriefing = GameText.civilianDeathFailTexts[1];
						}
						break;
					case 8:
					case 9:
					case 10:
						if (game.player.state != 1) {
							debriefing = GameText.presidentFailTexts[0];
						} else {
							debriefing = GameText.presidentFailTexts[1];
						}
						break;
					}
				}
				wrappedLines = null;
				wrappedLines = textRenderer.wrapText(debriefing,
						getWidth() - 10, (byte) 1);
				scrollOffset = 0;
				updateMenu();
				break;
			case SCREEN_SELECT_LEVEL:
				// Unlock rules: slot 0 is always open; slots 1 and 2 open after the previous level
				// is completed; slot 3 only when level 2 earned a bonus; slot 4 after level 2 is
				// completed, so slot 3 can be skipped; slots 5 to 9 after the previous level.
				// Example: levels 0 to 2 completed with no bonus on 2 leave slot 3 disabled and
				// slot 4 enabled.
				String[] levelItems = new String[10];
				byte[] actionItems = new byte[10];
				for (int i = 0; i < 10; i++) {
					levelItems[i] = GameText.levelNames[i];
					actionItems[i] = MENU_DISABLED;
					if (i == 0) {
						actionItems[i] = MENU_LEVEL;
					} else if (i < 3) {
						if (levelCompleted[i - 1]) {
							actionItems[i] = MENU_LEVEL;
						}
					} else if (i == 3) {
						if (levelBonuses[i - 1] > 0) {
							actionItems[i] = MENU_LEVEL;
						}
					} else if (i == 4) {
						if (levelCompleted[i - 2]) {
							actionItems[i] = MENU_LEVEL;
						}
					} else {
						if (levelCompleted[i - 1]) {
							actionItems[i] = MENU_LEVEL;
						}
					}
				}
				// Without a bonus on level 8, the last row is relabelled with level 10's name, and
				// choosing it maps to subIndex 10 in keyPressed.
				if (levelBonuses[8] == 0) {
					levelItems[9] = GameText.levelNames[10];
				}
				setItems(levelItems, actionItems, new byte[] {1, 0});
				// subIndex 10 would point past the ten rows; when returning from a briefing,
				// keyPressed changes it to 9 right after this call.
				selected = subIndex;
				updateMenu();
				break;
			case SCREEN_SCORE:
				if (won) {
					// Points are 10 per terrorist, 100 per hostage, 1 per second left, plus the
					// bonus. Example: 7 terrorists, 2 hostages, 45 seconds and a bonus of 50 give
					// 70 + 200 + 45 + 50 = 365. subIndex 10 shares slot 9. The result is saved at
					// once and replaces any earlier score in that slot; a loss stores nothing.
					int terroristScore = game.getStat(0, 0) * 10;
					int hostageScore = game.getStat(0, 1) * 100;
					int remainingTime = game.getSecondsLeft();
					int bonusScore = game.getBonusScore();
					int index = subIndex;
					if (subIndex == 10) {
						index--;
					}
					levelCompleted[index] = true;
					levelScores[index] = terroristScore +
							hostageScore + remainingTime + bonusScore;
					levelBonuses[index] = bonusScore;
					currentLevel = index;
					saveLevels();
				}
				setItems(null, null, new byte[] {-1, 0});
				updateMenu();
				break;
			case SCREEN_HELP_TEXT:
				setItems(null, null,
						new byte[] {1, -1});
				wrappedLines = null;
				wrappedLines = textRenderer.wrapText(GameText.helpTexts[selected],
						getWidth() - 10, (byte) 1);
				scrollOffset = 0;
				updateMenu();
				break;
			case SCREEN_NEW_CAMPAIGN:
				// The warning text on this screen is drawn by paint from
				// GameText.eraseWarningTexts.
				setItems(null, null,
						new byte[] {0, 1});
				break;
			case SCREEN_CONTROLS:
				waitingKey = false;
				// One row per GameText.keyNames entry, each with MENU_BIND; row i edits
				// options[i].
				String[] controlItems = new String[GameText.keyNames.length];
				byte[] controlActions = new byte[GameText.keyNames.length];
				for (int i = 0; i < controlItems.length; i++) {
					controlItems[i] = GameText.keyNames[i];
					controlActions[i] = MENU_BIND;
				}
				setItems(controlItems, controlActions, new byte[] {1, 0});
				selected = 0;
				updateMenu();
				break;
			case SCREEN_VICTORY:
				setItems(null, null, null);
				screenStart = System.currentTimeMillis();
				// Wrapped 20 pixels narrower because paint draws these lines right-aligned 5
				// pixels from the edge.
				wrappedLines = textRenderer.wrapText(
						"You have received a medal for your accomplishments",
						getWidth() - 20, (byte) 1);
				break;
			}
		}

		public void setWon(boolean isWon) {
			won = isWon;
			setScreen(SCREEN_DEBRIEFING);
		}

		private void setItems(String[] newItems, byte[] newItemActions,
				byte[] newIconIds) {
			items = newItems;
			itemActions = newItemActions;
			iconIds = newIconIds;
		}

		/**
		 * The whole screen is redrawn on black every frame; any exception thrown while painting is
		 * swallowed, so the menu thread keeps running.
		 */
		public void paint(Graphics graphics) {
			try {
				resetClip(graphics);
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, getWidth(), getHeight());

				if (screen == SCREEN_VICTORY) {
					graphics.drawImage(images.victoryScreen, getWidth() / 2,
							45, Graphics.TOP | Graphics.HCENTER);
					graphics.setColor(0xA65F41);
					graphics.fillRect(2, 8, 70, 2);
					// animTicks advances once per menu loop pass, so in each 40-tick cycle the
					// moving caption piece appears for the first 12 ticks. On this screen it is
					// drawn only while x stays under 64: ticks 0 to 5 give x 2 to 57, and tick 6
					// would give 68.
					int animTimer = (int)(animTicks % 40);
					if (animTimer < 12) {
						int animX = 2 + animTimer * 11;
						if (animX < 64) {
							graphics.drawImage(images.captionAnim, animX, 8,
								Graphics.TOP | Graphics.LEFT);
						}
					}
					for (int i = 0; i < GameText.medalTexts.length; i++) {
						textRenderer.drawText(graphics, GameText.medalTexts[i],
								getWidth() - 2, 2 +
								20 * i, (byte) 2, (byte) 0);
					}
					if (wrappedLines != null) {
						// Lines are bottom-aligned, 12 pixels each, ending 10 pixels above the
						// bottom edge. Three lines on a 208-pixel screen start at 208 - 36 - 10 =
						// 162.
						int startY = getHeight() - 12 * wrappedLines.length - 10;
						for (int i = 0; i < wrappedLines.length; i++) {
							textRenderer.drawText(graphics, wrappedLines[i].trim(),
									getWidth() - 5, startY + 12 * i,
									(byte) 2, (byte) 1);
						}
					}
					// The victory screen draws none of the caption, title or list below.
					return;
				}

				// Draw logo caption
				setClipRect(graphics, 0, 0, getWidth(),
						images.caption.getHeight() / 2);
				graphics.drawImage(images.caption, 0,
						0 - images.caption.getHeight() / 2,
						Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(images.caption, 0,
						0, Graphics.TOP | Graphics.LEFT);

				// The same 40-tick cycle, but x is clamped at 110 instead of being hidden: ticks
				// 10 and 11 give 112 and 123, and both are drawn at 110.
				int animTimer = (int)(animTicks % 40);
				if (animTimer < 12) {
					int animX = 2 + animTimer * 11;
					if (animX > 110) {
						animX = 110;
					}

					graphics.drawImage(images.captionAnim, animX, 8,
							Graphics.TOP | Graphics.LEFT);
				}

				resetClip(graphics);

				// drawTitle also draws the item list and the soft-key captions, so each screen
				// below only adds its own content on top.
				switch (screen) {
				case SCREEN_MAIN_MENU:
					drawTitle(graphics, null);
					break;
				case SCREEN_START:
					drawTitle(graphics, "Start");
					break;
				case SCREEN_HELP:
					drawTitle(graphics, "Help");
					break;
				case SCREEN_OPTIONS:
					drawTitle(graphics, "Options");
					break;
				case SCREEN_CREDITS:
					drawTitle(graphics, "Credits");
					break;
				case SCREEN_EXIT:
					drawTitle(graphics, "Exit");
					break;
				case SCREEN_BRIEFING:
					drawTitle(graphics, "Briefing");
					break;
				case SCREEN_DEBRIEFING:
					drawTitle(graphics, "Debriefing");
					break;
				case SCREEN_SELECT_LEVEL:
					drawTitle(graphics, "Select Level");
					break;
				case SCREEN_SCORE:
					drawTitle(graphics, "Score");
					break;
				case SCREEN_HELP_TEXT:
					drawTitle(graphics, "Help");
					break;
				case SCREEN_NEW_CAMPAIGN:
					drawTitle(graphics, "New Campaign");
					break;
				case SCREEN_CONTROLS:
					drawTitle(graphics, GameText.optionTabs[0]);
					break;
				}

				resetClip(graphics);
				if (screen == SCREEN_NEW_CAMPAIGN) {
					int startY = images.caption.getHeight() / 2 + 5;
					startY += 40;
					for (int i = 0; i < GameText.eraseWarningTexts.length; i++) {
						textRenderer.drawText(graphics, GameText.eraseWarningTexts[i],
								getWidth() / 2, startY + i * 25,
								(byte) 1, (byte) 1);
					}
					resetClip(graphics);
				}
				if (screen == SCREEN_HELP_TEXT) {
					int menuY = images.caption.getHeight() / 2;
					// menu.png is a strip of three equal frames. Drawing it shifted up by frame
					// number times frame height, inside a clip one frame high, shows that frame
					// alone; here it is frame 2.
					int menuHeight = images.menu.getHeight() / 3 + 3;
					int bgFrame = 2; // Frame of the menu strip image
					menuY += menuHeight + 1;

					resetClip(graphics);
					graphics.setColor(0x3E6792);
					setClipRect(graphics, 0, menuY + 1, getWidth(),
							images.menu.getHeight() / 3);
					graphics.drawImage(images.menu, 0, menuY -
							(images.menu.getHeight() / 3) * bgFrame + 1,
							Graphics.TOP | Graphics.LEFT);

					resetClip(graphics);
					textRenderer.drawText(graphics, GameText.helpTopics[selected],
							15, menuY + 5, (byte) 0, (byte) 0);
					resetClip(graphics);
					graphics.setColor(0x3E6792);
					graphics.drawLine(0, menuY + menuHeight - 1, getWidth(),
							menuY + menuHeight - 1);

					int startY = menuY + menuHeight + 10;
					if (wrappedLines != null) {
						// Shows seven lines, 10 pixels apart, starting at scrollOffset; keyPressed
						// keeps scrollOffset within range, so the window never runs past the end.
						for (int i = 0; i < 7; i++) {
							if (i + scrollOffset < wrappedLines.length) {
								textRenderer.drawText(graphics,
										wrappedLines[i + scrollOffset], 10,
										startY + i * 10, (byte) 0, (byte) 1);
							}
						}
						resetClip(graphics);
						// The arrow image is clipped to its left half at the top of the text and
						// its right half at the end, so only one side shows; in between, both
						// halves are visible.
						if (wrappedLines.length > 7) {
							int menuHintY = getHeight() - 13;
							if (scrollOffset == 0) {
								setClipRect(graphics, 0, menuHintY,
										getWidth() / 2, menuHeight);
							} else if (scrollOffset == wrappedLines.length - 7) {
								setClipRect(graphics, getWidth() / 2,
										menuHintY, getWidth() / 2, menuHeight);
							}
							graphics.drawImage(images.menuArrows,
									getWidth() / 2, menuHintY,
									Graphics.TOP | Graphics.HCENTER);
						}
					}
					resetClip(graphics);
				}

				if (screen == SCREEN_CREDITS) {
					int menuY = images.caption.getHeight() / 2;
					int menuHeight = images.menu.getHeight() / 3 + 4;
					menuY += menuHeight;
					for (int i = 0; i < GameText.creditsInfo.length; i++) {
						textRenderer.drawText(graphics, GameText.creditsInfo[i], 10,
								menuY + i * (menuHeight / 2 - 2) + 5,
								(byte) 0, (byte) 1);
					}
					resetClip(graphics);
					graphics.setColor(0x3E6792);
					graphics.drawLine(0, 188, getWidth(), 188);
				}

				if (screen == SCREEN_BRIEFING || screen == SCREEN_DEBRIEFING) {
					int menuY = images.caption.getHeight() / 2;
					int menuHeight = images.menu.getHeight() / 3 + 3;
					int bgFrame = 2; // Frame of the menu strip image
					menuY += menuHeight + 1;

					resetClip(graphics);
					graphics.setColor(0x3E6792);
					setClipRect(graphics, 0, menuY + 1, getWidth(),
							images.menu.getHeight() / 3);
					graphics.drawImage(images.menu, 0, menuY -
							(images.menu.getHeight() / 3) * bgFrame + 1,
							Graphics.TOP | Graphics.LEFT);
					resetClip(graphics);

					if (screen == SCREEN_DEBRIEFING) {
						// A translucent green or red wash over the text area marks a won or lost
						// mission.
						if (won) {
							fillQuad(graphics, 0, menuY + 1 +
									26, getWidth(),
									getHeight() - 16,
									0x6600AA00);
						} else {
							fillQuad(graphics, 0, menuY + 1 +
									26, getWidth(),
									getHeight() - 16,
									0x66AA0000);
						}
					}
					graphics.drawImage(images.face, getWidth() -
							0, menuY - menuHeight + 2,
							Graphics.TOP | Graphics.RIGHT);

					textRenderer.drawText(graphics, GameText.levelNames[subIndex],
							10, menuY + 5, (byte) 0, (byte) 0);
					resetClip(graphics);
					graphics.setColor(0x3E6792);
					graphics.drawLine(0, menuY + menuHeight - 1, getWidth(),
							menuY + menuHeight - 1);

					int startY = menuY + menuHeight + 10;
					if (wrappedLines != null) {
						for (int i = 0; i < 7; i++) {
							if (i + scrollOffset < wrappedLines.length) {
								textRenderer.drawText(graphics,
										wrappedLines[i + scrollOffset], 10,
										startY + i * 10, (byte) 0, (byte) 1);
							}
						}
						resetClip(graphics);
						if (wrappedLines.length > 7) {
							int menuHintY = getHeight() - 13;
							if (scrollOffset == 0) {
								setClipRect(graphics, 0, menuHintY,
										getWidth() / 2, menuHeight);
							} else if (scrollOffset == wrappedLines.length - 7) {
								setClipRect(graphics, getWidth() / 2,
										menuHintY, getWidth() / 2, menuHeight);
							}
							graphics.drawImage(images.menuArrows,
									getWidth() / 2, menuHintY,
									Graphics.TOP | Graphics.HCENTER);
						}
					}
					resetClip(graphics);
				}

				if (screen == SCREEN_SCORE) {
					int menuY = images.caption.getHeight() / 2;
					int menuHeight = images.menu.getHeight() / 3 + 3;
					int bgFrame = 2; // Frame of the menu strip image
					menuY += menuHeight + 1;

					resetClip(graphics);
					graphics.setColor(0x3E6792);
					setClipRect(graphics, 0, menuY + 1, getWidth(),
							images.menu.getHeight() / 3);
					graphics.drawImage(images.menu, 0, menuY -
							(images.menu.getHeight() / 3) * bgFrame + 1,
							Graphics.TOP | Graphics.LEFT);

					resetClip(graphics);
					graphics.drawImage(images.face, getWidth() -
							0, menuY - menuHeight + 2,
							Graphics.TOP | Graphics.RIGHT);

					textRenderer.drawText(graphics, GameText.levelNames[subIndex],
							10, menuY + 5, (byte) 0, (byte) 0);
					graphics.setColor(0x3E6792);
					graphics.drawLine(0, menuY + menuHeight - 1, getWidth(),
							menuY + menuHeight - 1);

					int startY = menuY + menuHeight + 4;
					// The same formula as the score setScreen records, except that a lost mission
					// counts no seconds left.
					int terroristScore = game.getStat(0, 0) * 10;
					int hostageScore = game.getStat(0, 1) * 100;
					int remainingTime = game.getSecondsLeft();
					if (!won) {
						remainingTime = 0;
					}

					int bonusScore = game.getBonusScore();
					textRenderer.drawText(graphics, "Killed Terr.", 2,
							startY, (byte) 0, (byte) 1);
					textRenderer.drawText(graphics, ":", 92, startY,
							(byte) 0, (byte) 1);
					textRenderer.drawText(graphics, game.getStat(0, 0) + "",
							115, startY,
							(byte) 2, (byte) 1);
					textRenderer.drawText(graphics, ":", 120, startY,
							(byte) 2, (byte) 1);
					textRenderer.drawText(graphics, "" + game.getStat(1, 0),
							138, startY,
							(byte) 2, (byte) 1);
					textRenderer.drawText(graphics, "" + terroristScore,
							175, startY,
							(byte) 2, (byte) 1);
					startY += 12;

					textRenderer.drawText(graphics, "Saved Host.", 2,
							startY, (byte) 0, (byte) 1);
					textRenderer.drawText(graphics, ":", 92, startY,
							(byte) 0, (byte) 1);
					textRenderer.drawText(graphics, game.getStat(0, 1) + "",
							115, startY,
							(byte) 2, (byte) 1);
					textRenderer.drawText(graphics, ":", 120, startY,
							(byte) 2, (byte) 1);
					textRenderer.drawText(graphics, "" + game.getStat(1, 1),
							138, startY,
							(byte) 2, (byte) 1);
					textRenderer.drawText(graphics, "" + hostageScore,
							175, startY,
							(byte) 2, (byte) 1);
					startY += 12;

					textRenderer.drawText(graphics, "Time", 2, startY,
							(byte) 0, (byte) 1);
					textRenderer.drawText(graphics, ":", 92, startY,
							(byte) 0, (byte) 1);
					// Elapsed time is shown as minutes and zero-padded seconds: 125 seconds gives
					// 2 and 05.
					int sec = game.getElapsedSeconds();
					String elapsedSec = "";
					if (sec % 60 < 10) {
						elapsedSec = "0" + (sec % 60);
					} else {
						elapsedSec = "" + (sec % 60);
					}
					textRenderer.drawText(graphics,
							sec / 60 + "", 115,
							startY, (byte) 2, (byte) 1);
					textRenderer.drawText(graphics, ".", 120,
							startY, (byte) 2, (byte) 1);
					textRenderer.drawText(graphics,
							elapsedSec, 138,
							startY, (byte) 2, (byte) 1);
					textRenderer.drawText(graphics, "" + remainingTime, 175,
							startY, (byte) 2, (byte) 1);
					startY += 12;

					textRenderer.drawText(graphics, "Extras", 2, startY,
							(byte) 0, (byte) 1);
					textRenderer.drawText(graphics, "" + bonusScore, 175,
							startY, (byte) 2, (byte) 1);
					int levelScore = hostageScore + terroristScore +
							remainingTime + bonusScore;
					startY += 14;

					textRenderer.drawText(graphics, "Score", 2, startY,
							(byte) 0, (byte) 1);
					textRenderer.drawText(graphics, "" + levelScore, 175,
							startY, (byte) 2, (byte) 1);
					// The campaign total sums the stored scores of slots 0 to currentLevel. After
					// a loss, the stored score of currentLevel is replaced in that sum by this
					// run's levelScore. Example after a win: stored 300 and 365 with currentLevel
					// 1 give a total of 665 and a subtotal of 300.
					int campaignTotal = 0;
					for (int i = 0; i <= currentLevel; i++) {
						campaignTotal += levelScores[i];
					}
					if (!won) {
						campaignTotal = campaignTotal -
								levelScores[currentLevel] +
								levelScore;
					}
					startY += 12;

					textRenderer.drawText(graphics, "Subtotal", 2, startY,
							(byte) 0, (byte) 1);
					// Subtotal is the total without this run's levelScore.
					textRenderer.drawText(graphics, "" + (campaignTotal -
							levelScore), 175, startY,
							(byte) 2, (byte) 1);
					startY += 12;

					textRenderer.drawText(graphics, "Total", 2, startY,
							(byte) 0, (byte) 1);
					textRenderer.drawText(graphics,
							"" + campaignTotal, 175, startY,
							(byte) 2, (byte) 1);

					resetClip(graphics);
					fillQuad(graphics, 140, 153, getWidth(), 190, 0x66000033);
					graphics.setColor(0x778899);
					graphics.drawLine(0, 102, getWidth(), 102);
					graphics.drawLine(0, 153, getWidth(), 153);
					graphics.drawLine(140, 106, 140, 190);
					graphics.drawImage(images.crossline, 137, 150,
							Graphics.TOP | Graphics.LEFT);
				}

				if (screen == SCREEN_EXIT) {
					graphics.drawImage(images.bar, 0, getHeight(),
							Graphics.BOTTOM | Graphics.LEFT);

					int startY = images.caption.getHeight() / 2 + 5;
					startY += 40;
					for (int i = 0; i < GameText.exitTexts.length; i++) {
						textRenderer.drawText(graphics, GameText.exitTexts[i],
								getWidth() / 2, startY + i * 25,
								(byte) 1, (byte) 1);
					}
					resetClip(graphics);
					return;
				}
			} catch (Exception e) {}
		}

		private void drawTitle(Graphics graphics, String title) {
			// Every list screen uses the same dark translucent wash behind its title.
			drawMenu(graphics, title, 0x66000033);
		}

		private void drawMenu(Graphics graphics, String menuTitle,
				int menuTitleColor) {
			// Rows stack downward from half the caption height, each one menu frame plus 4 pixels
			// tall. menuY advances past the title and each row, and is later reused for the
			// soft-key line at the bottom.
			int menuY = images.caption.getHeight() / 2;
			int menuHeight = images.menu.getHeight() / 3 + 4;
			int bgFrame = 1; // Frame of the menu strip image

			resetClip(graphics);
			graphics.setColor(0x3E6792);
			graphics.drawLine(0, menuY, getWidth(), menuY);

			if (menuTitle != null) {
				setClipRect(graphics, 0, menuY + 3, getWidth(),
						images.menu.getHeight() / 3);
				// The title bar uses frame 1 of the menu strip.
				graphics.drawImage(images.menu, 0, menuY + 3 -
						(images.menu.getHeight() / 3) * bgFrame,
						Graphics.TOP | Graphics.LEFT);
				textRenderer.drawText(graphics, menuTitle, 10, menuY + 7,
						(byte) 0, (byte) 0);
				resetClip(graphics);
				fillQuad(graphics, 0, menuY + 1,
						getWidth(), menuY + images.menu.getHeight() / 3 +
						3, menuTitleColor);
				graphics.setColor(0x73859A);
				graphics.drawLine(0, menuY, getWidth(), menuY);
				graphics.drawLine(0, menuY + menuHeight, getWidth(),
						menuY + menuHeight);
				menuY += menuHeight;
			}

			if (items != null) {
				int startIndex = 0;
				int endIndex = items.length;

				// Scroll the visible window of items to keep the selection shown
				int maxItems = 5;
				// Five rows fit, or four when a title takes the first place. Example: 10 level
				// rows under a title allow 4 rows; selected 6 shows rows 3 to 6, and selected 2
				// shows rows 0 to 3.
				if (menuTitle != null) {
					maxItems--;
				}
				if (items.length > maxItems) {
					if (selected >= maxItems) {
						startIndex = selected - maxItems + 1;
						endIndex = selected + 1;
					} else {
						endIndex = maxItems;
					}
				}
				for (int i = startIndex; i < endIndex; i++) {
					// Frame 1 for the selected row, frame 2 for the others.
					int bgNum = (i == selected) ? 1 : 2;

					setClipRect(graphics, 0, menuY + 1,
							getWidth(), images.menu.getHeight() / 3);
					graphics.drawImage(images.menu, 0, menuY + 1 -
							(images.menu.getHeight() / 3) * bgNum + 1,
							Graphics.TOP | Graphics.LEFT);
					int xStart = 35;
					if (screen == SCREEN_START || screen == SCREEN_HELP || screen == SCREEN_SELECT_LEVEL) {
						xStart = 8;
					}
					if (screen == SCREEN_OPTIONS || screen == SCREEN_CONTROLS) {
						xStart = 15;
					}
					// Labels that do not fit at the indent are drawn 4 pixels lower, with last
					// drawText argument 1 instead of 0.
					if (xStart + textRenderer.textWidth(items[i], (byte) 0) <
							getWidth()) {
						textRenderer.drawText(graphics, items[i], xStart,
							menuY + 6, (byte) 0, (byte) 0);
					} else {
						textRenderer.drawText(graphics, items[i], xStart,
							menuY + 9 + 1, (byte) 0, (byte) 1);
					}
					if (screen == SCREEN_CONTROLS) {
						// Shows the key bound to row i's action, 140 pixels right of the indent;
						// while a key is awaited, the selected row's key is shaded.
						textRenderer.drawText(graphics,
								"" + keyNames[options[i]],
								xStart + 140, menuY + 6, (byte) 1, (byte) 0);
						if (waitingKey && i == selected) {
							resetClip(graphics);
							fillQuad(graphics, xStart + 140 - 15,
									menuY + 2, xStart + 140 + 15,
									menuY + 2 +
									images.menu.getHeight() / 3,
									0x66000033);
						}
					}
					resetClip(graphics);

					if (itemActions[i] == MENU_DISABLED) {
						fillQuad(graphics, 0, menuY + 1,
								getWidth(), menuY + images.menu.getHeight() / 3 +
								3, 0x66000066);
					}

					if (i == selected) {
						graphics.setColor(0x73859A);
						graphics.drawLine(0, menuY, getWidth(), menuY);
						graphics.drawLine(0, menuY + menuHeight, getWidth(),
								menuY + menuHeight);
					} else {
						graphics.setColor(0x3E6792);
						graphics.drawLine(0, menuY + menuHeight, getWidth(),
								menuY + menuHeight);
					}
					menuY += menuHeight;
				}
			}
			resetClip(graphics);

			if (iconIds != null) {
				graphics.drawImage(images.buttons, 0,
						getHeight(), Graphics.BOTTOM | Graphics.LEFT);
				menuY = getHeight() - 13;
				// From here on the height is that of one button caption
				menuHeight = images.buttonCaptions.getHeight() / 5;
				setClipRect(graphics, 0, menuY,
						getWidth(), menuHeight);
				// buttonCaptions is a strip of five frames, and the iconIds value picks the frame.
				// The left caption is centred at x 26 and the right one at width minus 26.
				if (iconIds[0] != -1) {
					graphics.drawImage(images.buttonCaptions, 26,
							menuY - menuHeight * iconIds[0],
							Graphics.TOP | Graphics.HCENTER);
				}
				if (iconIds[1] != -1) {
					byte rightIconId = iconIds[1];
					// On the options screen the right caption shows frame 4 only while the sound
					// row (index 1) is selected, and frame 0 otherwise.
					if (screen == SCREEN_OPTIONS && rightIconId == 4 && selected != 1) {
						rightIconId = 0;
					}
					graphics.drawImage(images.buttonCaptions,
							getWidth() - 26, menuY - menuHeight * rightIconId,
							Graphics.TOP | Graphics.HCENTER);
				}
			}
			// Lists of two or more rows show the arrow image, clipped to one half at the first and
			// last rows; while a key is awaited, the digit hint image takes its place.
			if (items != null && items.length > 1) {
				if (screen == SCREEN_CONTROLS && waitingKey) {
					resetClip(graphics);
					graphics.drawImage(images.menuDigits, getWidth() / 2,
							menuY, Graphics.TOP | Graphics.HCENTER);
				} else {
					if (selected == 0) {
						setClipRect(graphics, 0, menuY,
								getWidth() / 2, menuHeight);
					} else if (selected == items.length - 1) {
						setClipRect(graphics, getWidth() / 2,
								menuY, getWidth() / 2, menuHeight);
					}
					graphics.drawImage(images.menuArrows,
							getWidth() / 2, menuY,
							Graphics.TOP | Graphics.HCENTER);
				}
			}
			resetClip(graphics);
		}

		public void updateMenu() {
		}

		public int mapKey(int keyCode) {
			// A key held by one of the twelve action slots yields that slot's action, so rebinding
			// takes effect here; any other key falls back to getGameAction. The loop stops at
			// gameActions.length, so the sound flag in options[12] is never read. Example with
			// defaults: KEY_NUM5 is keyCodes[8] and is held by slot 8, giving Canvas.FIRE.
			int gameAction = getGameAction(keyCode);
			for (int i = 0; i < gameActions.length; i++) {
				if (keyCode == keyCodes[options[i]]) {
					gameAction = gameActions[i];
					break;
				}
			}
			return gameAction;
		}

		/**
		 * Screens are handled block by block from the top. Blocks that return end the handling;
		 * the others fall through, and the final list block moves or activates rows on whatever
		 * screen is current by then. Key codes -6 and -7 are tested as raw codes, so bindings do
		 * not affect them.
		 */
		public void keyPressed(int keyCode) {
			int action = mapKey(keyCode);

			// Victory Screen
			if (screen == SCREEN_VICTORY) {
				if (System.currentTimeMillis() - screenStart > 3000) {
					setScreen(SCREEN_MAIN_MENU);
					selected = 0;
				}
				return;
			}
			// Exit
			if (screen == SCREEN_EXIT) {
				if (action == Canvas.FIRE) {
					// FIRE ends the thread early; run then calls quit because screen is still
					// SCREEN_EXIT.
					stopThread();
				}
				return;
			}

			// Credits
			if (screen == SCREEN_CREDITS) {
				// FIRE or key code -7 leaves the credits, except key code -6, even if it maps to
				// FIRE.
				if ((keyCode != -6) && (action == Canvas.FIRE || keyCode == -7)) {
					setScreen(SCREEN_MAIN_MENU);
				}
				return;
			}

			// New Campaign Screen
			if (screen == SCREEN_NEW_CAMPAIGN) {
				// Key code -6 confirms: the saved game and the level store are deleted, the arrays
				// are cleared, and level 0's briefing opens. FIRE or key code -7 goes back
				// instead.
				if (keyCode == -6) {
					game.deleteSave();
					deleteLevels();
					for (int i = 0; i < 10; i++) {
						levelCompleted[i] = false;
						levelScores[i] = 0;
						levelBonuses[i] = 0;
					}
					subIndex = 0;
					setScreen(SCREEN_BRIEFING);
					return;
				}
				if (action == Canvas.FIRE || keyCode == -7) {
					setScreen(SCREEN_START);
				}
				return;
			}

			// Options Screen
			if (screen == SCREEN_OPTIONS && keyCode == -6) {
				// Leaving the options screen saves all thirteen bytes, including the sound flag
				// changed by toggleSound.
				saveOptions();
				setScreen(SCREEN_MAIN_MENU);
				selected = 2;
				updateMenu();
				return;
			}

			// Controls Screen
			if (screen == SCREEN_CONTROLS) {
				if (keyCode == -6) {
					saveOptions();
					setScreen(SCREEN_OPTIONS);
					selected = 0;
					return;
				}
				// Numpad digit
				if (waitingKey && ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)) {
					waitingKey = false;
					// The selected row index is the action slot being rebound.
					setKeyBinding((byte)selected, keyCode);
					return;
				}
			}

			// Start Screen
			if (screen == SCREEN_START && keyCode == -6) {
				// No return here, so the key also reaches the list block with the main menu items,
				// which does not activate on key code -6.
				setScreen(SCREEN_MAIN_MENU);
				selected = 0;
				updateMenu();
			}

			// Help Screen
			if (screen == SCREEN_HELP && keyCode == -6) {
				setScreen(SCREEN_MAIN_MENU);
				selected = 1;
				updateMenu();
			}

			// Level Select Screen
			if (screen == SCREEN_SELECT_LEVEL && keyCode == -6) {
				setScreen(SCREEN_MAIN_MENU);
				selected = 0;
				return;
			}

			// Help Text Screen
			if (screen == SCREEN_HELP_TEXT) {
				if (keyCode == -6) {
					int index = selected;
					setScreen(SCREEN_HELP);
					selected = index;
					return;
				}
				// Scrolls only when there are more than seven lines; UP and DOWN clamp to 0 and
				// length - 7.
				if (wrappedLines != null && wrappedLines.length > 7) {
					if (action ==
							Canvas.UP) {
						scrollOffset = (scrollOffset > 0) ?
							scrollOffset - 1 : 0;
						updateMenu();
					} else if (action ==
							Canvas.DOWN) {
						scrollOffset = (scrollOffset <
								wrappedLines.length - 7) ?
							scrollOffset + 1 : wrappedLines.length - 7;
						updateMenu();
					}
				}
			}

			// Briefing Screen
			if (screen == SCREEN_BRIEFING) {
				if (keyCode == -6) {
					// Before level 0 is completed, back goes to the main menu, because the level
					// list cannot be reached yet. Otherwise it goes to the level list with the
					// briefed level selected, with slot 10 shown as row 9.
					if (!levelCompleted[0]) {
						setScreen(SCREEN_MAIN_MENU);
						selected = 0;
					} else {
						setScreen(SCREEN_SELECT_LEVEL);
						selected = subIndex;
						if (selected == 10) {
							selected--;
						}
					}
					return;
				}
				if (action != Canvas.FIRE && keyCode != -7) {
					if (wrappedLines != null && wrappedLines.length > 7) {
						if (action ==
								Canvas.UP) {
							scrollOffset = (scrollOffset > 0) ?
								scrollOffset - 1 : 0;
							updateMenu();
						} else if (action ==
								Canvas.DOWN) {
							scrollOffset = (scrollOffset <
									wrappedLines.length - 7) ?
								scrollOffset + 1 : wrappedLines.length - 7;
							updateMenu();
						}
					}
				} else {
					// FIRE or key code -7 starts the level; showGame calls stopThread a second
					// time.
					stopThread();
					showGame();
				}
			}

			// Debriefing Screen
			if (screen == SCREEN_DEBRIEFING) {
				if (action == Canvas.FIRE || keyCode == -7) {
					setScreen(SCREEN_SCORE);
					return;
				}
				if (wrappedLines != null && wrappedLines.length > 7) {
					if (action ==
							Canvas.UP) {
						scrollOffset = (scrollOffset > 0) ?
							scrollOffset - 1 : 0;
						updateMenu();
					} else if (action ==
							Canvas.DOWN) {
						scrollOffset = (scrollOffset <
								wrappedLines.length - 7) ?
							scrollOffset + 1 : wrappedLines.length - 7;
						updateMenu();
					}
				}
			}

			// Score Screen
			if (screen == SCREEN_SCORE) {
				if (keyCode == -6) {
					return;
				}
				if (action == Canvas.FIRE || keyCode == -7) {
					if (won) {
						// Advance to the next available level
						subIndex++;
						// Slot 3 is skipped when level 2 has no bonus. Reaching 10 here means
						// level 9 was just won, so the index moves past 10. Slot 9 becomes 10 when
						// level 8 has no bonus. The 10 check comes before the 9 check, so a
						// redirect to 10 is not pushed further. Example: winning level 8 with no
						// bonus gives 9, then 10, and that briefing opens; winning 9 or 10 then
						// reaches 11.
						if (subIndex == 3 && levelBonuses[2] == 0) {
							subIndex++;
						}
						if (subIndex == 10) {
							subIndex++;
						}
						if (subIndex == 9 && levelBonuses[8] == 0) {
							subIndex++;
						}
						// Once subIndex passes the last level name, the victory screen follows
						// instead of a briefing.
						if (subIndex < GameText.levelNames.length) {
							setScreen(SCREEN_BRIEFING);
						} else {
							setScreen(SCREEN_VICTORY);
						}
					} else {
						setScreen(SCREEN_MAIN_MENU);
						selected = 0;
						updateMenu();
					}
					return;
				}
			}

			// Menus
			if (items != null) {
				if (action ==
						Canvas.UP) {
					// Moving up wraps from the first row to the last, then steps further up over
					// disabled rows without wrapping. On the level list slot 0 is always enabled,
					// so at worst the walk ends there.
					selected = (selected > 0) ? selected - 1 : items.length - 1;
					while (itemActions[selected] == MENU_DISABLED) {
						selected--;
					}
					updateMenu();
					return;
				}

				if (action ==
						Canvas.DOWN) {
					selected = (selected < items.length - 1) ? selected + 1 : 0;
					// Moving down wraps to 0, both on the first step and while skipping disabled
					// rows.
					while (itemActions[selected] == MENU_DISABLED) {
						selected++;
						if (selected >= items.length) {
							selected = 0;
						}
					}
					updateMenu();
					return;
				}

				// By operator precedence this reads as (FIRE and not key code -6) or key code -7.
				if (action == Canvas.FIRE && keyCode != -6 || keyCode == -7) {
					if (screen == SCREEN_MAIN_MENU) {
						// Choosing any main menu row silences the title tune.
						playMusic(-1);
					}
					switch (itemActions[selected]) {
					case MENU_START:
						setScreen(SCREEN_START);
						break;
					case MENU_HELP:
						setScreen(SCREEN_HELP);
						break;
					case MENU_OPTIONS:
						setScreen(SCREEN_OPTIONS);
						break;
					case MENU_CREDITS:
						setScreen(SCREEN_CREDITS);
						break;
					case MENU_EXIT:
						setScreen(SCREEN_EXIT);
						break;
					case MENU_RESUME:
						continueGame();
						break;
					case MENU_SELECT_LEVEL:
						setScreen(SCREEN_SELECT_LEVEL);
						selected = 0;
						break;
					case MENU_LEVEL:
						// The row index is the level slot, except that row 9 means level 10 when
						// level 8 has no bonus, matching the relabelled row.
						subIndex = selected;
						if (subIndex == 9 && levelBonuses[8] == 0) {
							subIndex++;
						}
						setScreen(SCREEN_BRIEFING);
						break;
					case MENU_HELP_TEXT:
						setScreen(SCREEN_HELP_TEXT);
						break;
					case MENU_NEW_CAMPAIGN:
						setScreen(SCREEN_NEW_CAMPAIGN);
						break;
					case MENU_SOUND:
						toggleSound();
						break;
					case MENU_CONTROLS:
						setScreen(SCREEN_CONTROLS);
						break;
					case MENU_BIND:
						// Activating a controls row arms or disarms key capture for that row.
						waitingKey = !waitingKey;
						break;
					case MENU_DEFAULT:
						// Resets every binding and turns sound back on, saves, and returns to the
						// main menu with Options selected.
						if (platform != PLATFORM_3650) {
							for (int i = 0; i < options.length; i++) {
								options[i] = (byte)i;
							}
						} else {
							System.arraycopy(defaultOptions, 0, options, 0, options.length);
						}
						saveOptions();
						setScreen(SCREEN_MAIN_MENU);
						selected = 2;
						break;
					}
				}
			}
		}

		public void showNotify() {
		}

		public void startThread() {
			if (thread != null) {
				stopThread();
				thread = null;
			}
			thread = new Thread(this);
			thread.start();
		}

		public void stopThread() {
			stopRequested = true;
		}

		public void run() {
			stopRequested = false;
			// While the canvas is hidden the loop keeps sleeping but skips painting and does not
			// advance animTicks.
			while (!stopRequested) {
				if (isShown()) {
					animTicks++;
					repaint();
					serviceRepaints();
				}
				try {Thread.currentThread().sleep(25);} catch (Exception e) {}
				// Leave the exit screen after a few seconds
				if (screen == SCREEN_EXIT && screenStart > 0 &&
						System.currentTimeMillis() - screenStart > 4000) {
					stopThread();
				}
			}
			// The menu thread also ends when the game takes over. Quitting happens only if the
			// exit screen was showing, whether the loop ended by timeout or by FIRE.
			if (screen == SCREEN_EXIT) {
				RescueMissionN60.quit();
			}
		}
	}

	/**
	 * Menu artwork loaded once by the outer constructor. loaded becomes true only after all twelve
	 * images were created, and the loading screen draws its artwork only then.
	 */
	public class Images {
		public Image caption;
		public Image logo;
		public Image bar;
		public Image buttons;
		public Image menu;
		public Image buttonCaptions;
		public Image menuArrows;
		public Image menuDigits;
		public Image face;
		public Image captionAnim;
		public Image crossline;
		public Image victoryScreen;
		public boolean loaded = false;

		public Images() {
			// An exception stops at the failing image, leaving it and every later field null.
			try {
			caption = Image.createImage("/menu/caption.png");
			logo = Image.createImage("/menu/logo.png");
			bar = Image.createImage("/menu/bar.png");
			buttons = Image.createImage("/menu/buttons.png");
			menu = Image.createImage("/menu/menu.png");
			buttonCaptions = Image.createImage("/menu/button_captions.png");
			menuArrows = Image.createImage("/menu/menu_arrows.png");
			menuDigits = Image.createImage("/menu/menu_digits.png");
			face = Image.createImage("/menu/face.png");
			captionAnim = Image.createImage("/menu/caption_anim.png");
			crossline = Image.createImage("/menu/crossline.png");
			victoryScreen = Image.createImage("/menu/victoryscreen.png");
			loaded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void release() {
		}
	}
}
