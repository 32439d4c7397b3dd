package com.dralelio.mobile.RescueMissionCX65;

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
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.BitmapFont;
import unnamed.GameCanvas;
import unnamed.GameHost;
import unnamed.GameText;
import unnamed.KeyNames;

public class RescueMissionCX65 extends MIDlet implements KeyNames, GameHost {

	private static RescueMissionCX65 instance;

	/* Canvases */
	public MenuCanvas menu;
	private GameCanvas game;

	/* Images */
	public Images images;
	public class Images {
		public Image caption;
		public Image logo;
		public Image buttons;
		public Image menu;
		public Image buttonCaptions;
		public Image menuArrows;
		public Image menuDigits;
		public Image captionAnim;
		public Image crossline;
		public Image victoryScreen;

		public boolean loaded;

		public Images() {
			loaded = false;

			try {
				caption = Image.createImage("/menu/caption.png");
				logo = Image.createImage("/menu/logo.png");
				buttons = Image.createImage("/menu/buttons.png");
				menu = Image.createImage("/menu/menu.png");
				buttonCaptions = Image.createImage("/menu/button_captions.png");
				menuArrows = Image.createImage("/menu/menu_arrows.png");
				menuDigits = Image.createImage("/menu/menu_digits.png");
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

	public BitmapFont text;

	private boolean[] unlocked;
	private int[] scores;
	private int[] extras;
	private int lastWonLevel;
	private byte[] options;
	private boolean started;

	public RescueMissionCX65() {

		started = false;

		unlocked = new boolean[10];
		scores = new int[10];
		extras = new int[10];
		options = new byte[13];

		instance = this;

		loadMusic();
		text = new BitmapFont(instance);

		images = new Images();

		loadLevels();
		loadOptions();
	}

	public void startApp() {
		if (!started) {
			LoadingCanvas loading = new LoadingCanvas();
			Display.getDisplay(this).setCurrent(loading);
			loading.startThread();
			loading = null;
			System.gc();
			started = true;
		}
	}
	public void pauseApp() { }
	public void destroyApp(boolean mustDestroy) { }
	public static void shutdown() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public static final String[] KEY_NAMES = {"2", "8", "4", "6", "1", "3", "7", "9", "5", "0", "#", "*"};
	public static final int[] KEY_CODES = {Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_NUM5, Canvas.KEY_NUM0, Canvas.KEY_POUND, Canvas.KEY_STAR};
	public static final int[] KEY_ACTIONS = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, 101, 102, 103, 104, Canvas.FIRE, 105, 106, 107};

	private Player[] players = new Player[MIDI_NAMES.length];

	private static final String[] MIDI_NAMES = {"fire", "machine_gun", "explosion", "kill", "victory"};
	public void loadMusic() {
		try {
			for (int i = 0; i < players.length; i++) {
				InputStream is = this.getClass().getResourceAsStream("/midi/" + MIDI_NAMES[i] + ".mid");
				players[i] = Manager.createPlayer(is, "audio/midi");
				players[i].setLoopCount(1);
				players[i].prefetch();
				is = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void playMusic(int index) {
		if (isMusicOn()) {
			// Stop all
			try {
				for (int i = 0; i < players.length; i++) {
					players[i].stop();
				}
			} catch (Exception e) {}

			// Play selected
			try {
				players[index].start();
			} catch (Exception e) {}
		}
	}
	public void playSound(int sound) {
		// GameCanvas's sounds 0 (fire), 1 (kill) and 2 (victory) are MIDI_NAMES 0, 3 and 4
		playMusic(sound == 0 ? 0 : sound + 2);
	}
	public boolean isMusicOn() {
		return options[12] > 0;
	}
	public String expandKeys(String text) {
		// Replace "&x" markers with the name of the key bound to that action
		while (text.indexOf("&") > -1) {
			int pos = text.indexOf("&");
			String key = text.substring(pos + 1, pos + 2);
			if (key.indexOf("5") == 0) {
				key = KEY_NAMES[options[8]];
			} else if (key.indexOf("0") == 0) {
				key = KEY_NAMES[options[9]];
			} else if (key.indexOf("#") == 0) {
				key = KEY_NAMES[options[10]];
			} else if (key.indexOf("*") == 0) {
				key = KEY_NAMES[options[11]];
			}
			text = text.substring(0, pos) + key + text.substring(pos + 2);
		}
		return text;
	}

	// Internal
	private void loadOptions() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("RM_Options", false);
			ByteArrayInputStream byteIn = null;
			DataInputStream dataIn = null;
			byte[] data = null;
			data = recordStore.getRecord(1);
			byteIn = new ByteArrayInputStream(data);
			dataIn = new DataInputStream(byteIn);
			for (int i = 0; i < options.length; i++) {
				options[i] = dataIn.readByte();
			}
			dataIn.close();
			byteIn.close();
			recordStore.closeRecordStore();
			data = null;
			byteIn = null;
			dataIn = null;
			recordStore = null;
			System.gc();
		} catch (Exception e) {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (RecordStoreException ex) {}

			// Default options
			for (int i = 0; i < options.length; i++) {
				options[i] = (byte)i;
			}
		}
	}
	public void saveOptions() {
		try {
			RecordStore.deleteRecordStore("RM_Options");
		} catch (Exception ex) {
			System.out.println(ex);
		}
		RecordStore recordStore = null;
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			for (int i = 0; i < options.length; i++) {
				dataOut.writeByte(options[i]);
			}
			byte[] data = byteOut.toByteArray();
			dataOut.close();
			dataOut = null;
			byteOut.close();
			byteOut = null;
			recordStore = RecordStore.openRecordStore("RM_Options", true);
			recordStore.addRecord(data, 0, data.length);
			recordStore.closeRecordStore();
			data = null;
			recordStore = null;
			System.gc();
		} catch (Exception e) {
			System.out.println(e);
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (RecordStoreException ex) {}
		}
	}

	private void loadLevels() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("RM_Levels", false);
			ByteArrayInputStream byteIn = null;
			DataInputStream dataIn = null;
			byte[] data = null;
			data = recordStore.getRecord(1);
			byteIn = new ByteArrayInputStream(data);
			dataIn = new DataInputStream(byteIn);
			for (int i = 0; i < 10; i++) {
				unlocked[i] = dataIn.readBoolean();
				scores[i] = dataIn.readInt();
				extras[i] = dataIn.readInt();
			}
			dataIn.close();
			byteIn.close();
			recordStore.closeRecordStore();
			data = null;
			byteIn = null;
			dataIn = null;
			recordStore = null;
			System.gc();
		} catch (Exception e) {
			System.out.println(e);
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (RecordStoreException ex) {}
		}
	}

	public boolean levelsExist() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("RM_Levels", false);
			recordStore.closeRecordStore();
			recordStore = null;
			System.gc();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	public void deleteLevels() {
		if (levelsExist()) {
			try {
				RecordStore.deleteRecordStore("RM_Levels");
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}
	public void saveLevels() {
		deleteLevels();

		RecordStore recordStore = null;
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			for (int i = 0; i < 10; i++) {
				dataOut.writeBoolean(unlocked[i]);
				dataOut.writeInt(scores[i]);
				dataOut.writeInt(extras[i]);
			}
			byte[] data = byteOut.toByteArray();
			dataOut.close();
			dataOut = null;
			byteOut.close();
			byteOut = null;
			recordStore = RecordStore.openRecordStore("RM_Levels", true);
			recordStore.addRecord(data, 0, data.length);
			recordStore.closeRecordStore();
			data = null;
			recordStore = null;
			System.gc();
		} catch (Exception e) {
			System.out.println(e);
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (RecordStoreException ex) {}
		}
	}

	public void showGame() {
		menu.stopThread();
		game.advanceLevel();
		Display.getDisplay(this).setCurrent(game);
	}
	public boolean isExtraUnlocked() {
		return extras[6] > 0;
	}

	public void fadeRect(Graphics g, int x, int y, int width, int height, int color) {
	}

	public void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int shadowColor) {
		int color = g.getColor();
		g.setColor(shadowColor);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
	public void setClipRect(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
		g.clipRect(x,y,width,height) ;
	}
	public void resetClip(Graphics g) {
		setClipRect(g,0,0,176,220);
	}

	public int getOptionValue(byte option) {
		return KEY_CODES[options[option]];
	}
	public void resumeGame() {
		menu.startThread();
		Display.getDisplay(this).setCurrent(menu);
	}
	public void restartGame() {
		menu.setScreen((byte)0);
		menu.cursor = 0;
		menu.startThread();
		Display.getDisplay(this).setCurrent(menu);
	}
	public void updateGameFlag(boolean victory) {
		menu.setWon(victory);
		menu.startThread();
		Display.getDisplay(this).setCurrent(menu);
	}
	public int getCurrentLevel() {
		return menu.currentLevel;
	}
	public String[] wrapText(String text, Font font, int width) {
		text = expandKeys(text);

		String line = "";
		String word = "";
		int left = 0;
		int right = 0;
		int space = 0;
		int dash = 0;
		int div = 0;
		int newLine = 0;
		boolean manual = false;

		Vector breaks = new Vector();

		// Find breaks
		left = 0;
		newLine = text.indexOf("\n", left);
		dash = text.indexOf('-', left);
		while (left < text.length()) {
			// Keep track of breakpoints as we go
			space = text.indexOf(' ', left);
			if (dash > -1 && (space == -1 || dash < space)) {
				space = dash;
				dash = text.indexOf('-', space + 1);
			}
			if (space > -1 && (newLine == -1 || space < newLine)) {
				right = space + 1;
			} else if (newLine > -1 && (space == -1 || newLine < space)) {
				right = newLine;
				manual = true;
			} else {
				right = text.length();
				manual = true;
			}

			word = text.substring(left, right);
			if (font.stringWidth(line + word) < width) {
				line += word;
			} else {
				breaks.addElement(new String(line));
				line = word;
			}

			left = right;
			if (manual) {
				left++;
				breaks.addElement(new String(line));
				newLine = text.indexOf("\n", left);
				dash = text.indexOf('-', left);
				line = "";
				manual = false;
			}
		}
		if (line.length() > 0) {
			breaks.addElement(line);
		}

		// Conversion
		String[] lines = new String[breaks.size()];
		breaks.copyInto(lines);
		return lines;
	}

	public static RescueMissionCX65 getInstance() {
		return instance;
	}

	/* Class for handling loading screen */
	public class LoadingCanvas extends Canvas implements Runnable {
		private int state;

		public LoadingCanvas() {
			super();
			state = -1;
			setFullScreenMode(true);
		}
		public void paint(Graphics g) {
			try {
				// Background
				resetClip(g);
				g.setColor(0x000000);
				g.fillRect(0, 0, getWidth(), 208);

				// Caption and logo
				if (images.loaded) {
					resetClip(g);
					g.drawImage(images.caption, 0, 0, Graphics.LEFT|Graphics.TOP);
					g.drawImage(images.logo, getWidth()/2, 55, Graphics.TOP|Graphics.HCENTER);

					// Progress shadow
					if (game != null) {
						int percent = game.getLoadProgress();
						percent = percent * getWidth() / 100;
						fadeRect(g,percent,55,this.getWidth(),100,0x77000000);
					} else {
						fadeRect(g,0,55,this.getWidth(),100,0x77000000);
					}
				}

				// Loading text
				text.drawText(g,"Loading",this.getWidth()/2,125,(byte)1,(byte)0);

				resetClip(g);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Thread for draws
		private Thread thread;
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
		private long ticks;
		private boolean stopped;
		public void run() {
			stopped = false;
			while (!stopped) {
				ticks++;

				// Do draws
				repaint();
				serviceRepaints();

				// Always sleep
				try {
					Thread.currentThread().sleep(100);
				} catch (Exception e) {}

				if (state == -1 && images != null) {
					// On first tick, build menu and game in a separate thread
					state = 0;

					Thread builder = new Thread() {
						public void run() {
							images.release();
							menu = new MenuCanvas();
							game = new GameCanvas(getInstance());
							game.loadAssets();

							stopThread();
						}
					};
					builder.start();
				}
			}

			// Pass to actual menu
			System.gc();
			resumeGame();
		}
	}

	/* Class for handling menu screen */
	public class MenuCanvas extends Canvas implements Runnable {
		private boolean won;
		private int screen;
		private String[] items;
		private byte[] itemActions;
		private byte[] sideIcons;
		private int cursor;
		private String[] lines;
		private int scroll;
		public int currentLevel;
		private long frame;

		private long screenTime;
		private boolean rebinding;

		public void toggleMusic() {
			options[12] = options[12] > 0 ? (byte)0 : (byte)1;
			if (screen == 3) {
				items[1] = GameText.optionTabs[1] + " " + (isMusicOn() ? "" : "Off");
			}
		}
		public void bindKey(byte action, int code) {
			// Already bound
			if (KEY_CODES[options[action]] == code) {
				return;
			}

			int other = -1;
			for (int i = 0; i < options.length - 1; i++) {
				if (KEY_CODES[options[i]] == code) {
					other = i;
				}
			}
			int keyIndex = 0;
			for (int i = 0; i < KEY_CODES.length; i++) {
				if (KEY_CODES[i] == code) {
					keyIndex = i;
				}
			}
			if (other >= 0) {
				// Swap with the action that had this key
				byte previous = options[action];
				options[action] = (byte)keyIndex;
				options[other] = previous;
			}
		}

		public void setScreen(byte screen) {
			this.screen = screen;
			switch (this.screen) {
			case 0: // Main menu
				setItems(new String[] {"Start", "Help", "Options", "Credits", "Exit"}, new byte[] {0, 1, 2, 3, 4}, new byte[] {-1, 0});
				refresh();
				break;
			case 1: // Start menu
				if (!unlocked[0]) {
					currentLevel = 0;
					setScreen((byte)6);
					return;
				}

				setItems(new String[] {"Select Level", "New Campaign"}, new byte[] {6, 10}, new byte[] {1, 0});
				refresh();
				break;
			case 2: // Help menu
				setItems(new String[] {GameText.helpTopics[0], GameText.helpTopics[1]}, new byte[] {8, 8}, new byte[] {1, 0});
				cursor = 0;
				refresh();
				break;
			case 3: // Option menu
				setItems(new String[] {GameText.optionTabs[0], GameText.optionTabs[1] + " " + (isMusicOn() ? "" : "Off"), GameText.optionTabs[2]}, new byte[] {12, 11, 14}, new byte[] {1, 4});
				cursor = 0;
				refresh();
				break;
			case 4: // Credits menu
				setItems(null, null, new byte[] {-1, 0});
				refresh();
				break;
			case 5: // Exit menu
				setItems(null, null, null);
				refresh();
				screenTime = System.currentTimeMillis();
				break;
			case 6: // Briefing
				setItems(null, null, new byte[] {1, 0});
				lines = null;
				lines = text.wrapText(GameText.briefingTexts[currentLevel], this.getWidth() - 4, (byte)1);
				scroll = 0;
				refresh();
				break;
			case 7: // Debriefing
				setItems(null, null, new byte[] {-1, 0});
				String debrief = "";
				if (won) {
					switch (currentLevel) {
					case 0:
						debrief = GameText.trainingWinTexts[0];
						break;
					case 2:
						if (game.getCounter(0, 0) == game.getCounter(1, 0)) {
							debrief += GameText.freeMillarWinTexts[0] + "\n";
						}
						if (game.getCounter(0, 1) == game.getCounter(1, 1)) {
							debrief += GameText.freeMillarWinTexts[1];
						} else {
							debrief += GameText.freeMillarWinTexts[2];
						}
						if (game.player.hasBadge) {
							debrief += "\n" + GameText.freeMillarWinTexts[3];
						}
						if (game.getRemainingSeconds() == 0) {
							debrief += "\n\n" + GameText.freeMillarWinTexts[4];
						}
						break;
					case 3:
						if (game.getCounter(0, 0) == game.getCounter(1, 0)) {
							debrief += GameText.getAwayWinTexts[0] + "\n";
						} else {
							debrief += GameText.getAwayWinTexts[1];
						}
						if (game.player.hasBadge) {
							debrief += "\n" + GameText.getAwayWinTexts[2];
						}
						if (game.getRemainingSeconds() == 0) {
							debrief += "\n\n" + GameText.getAwayWinTexts[3];
						}
						break;
					case 4:
						if (game.getCounter(0, 0) == game.getCounter(1, 0)) {
							debrief += GameText.beerBeerWinTexts[0] + "\n";
						}
						if (game.getCounter(0, 1) == game.getCounter(1, 1)) {
							debrief += GameText.beerBeerWinTexts[1] + "\n";
						}
						debrief += GameText.beerBeerWinTexts[2];
						break;
					case 6:
						debrief += GameText.dirtyCopKillWinTexts[0];
						if (game.getScore() > 0) {
							debrief += "\n" + GameText.dirtyCopKillWinTexts[2];
						}
						if (game.getRemainingSeconds() == 0) {
							debrief += "\n\n" + GameText.dirtyCopKillWinTexts[3];
						}
						break;
					case 7:
						if (game.getCounter(0, 0) == game.getCounter(1, 0)) {
							debrief += GameText.senatorsWinTexts[0] + "\n";
						}
						debrief += GameText.senatorsWinTexts[1];
						if (game.getRemainingSeconds() == 0 && !isExtraUnlocked()) {
							debrief += "\n\n" + GameText.senatorsWinTexts[2];
						}
						break;
				}
				} else {
					switch (currentLevel) {
					case 0:
						if (game.shooters[0].state == 3) {
							debrief = GameText.trainingFailTexts[0];
						} else {
							debrief = GameText.trainingFailTexts[1];
						}
						break;
					case 2:
						if (game.shooters[game.shooters.length - 1].state == 3) {
							debrief = GameText.freeMillarFailTexts[0];
						} else {
							debrief = GameText.freeMillarFailTexts[1];
						}
						break;
					case 3:
						debrief = GameText.getAwayFailTexts[0];
						break;
					case 4:
						if (game.player.finished != 1) {
							debrief = GameText.beerBeerFailTexts[0];
						} else {
							debrief = GameText.beerBeerFailTexts[1];
						}
						break;
					case 6:
						if (game.player.finished != 1) {
							debrief = GameText.civilianDeathFailTexts[0];
						} else {
							debrief = GameText.civilianDeathFailTexts[1];
						}
						break;
					case 7:
						if (game.player.finished != 1) {
							debrief = GameText.senatorDeathTexts[0];
						} else {
							debrief = GameText.civilianDeathFailTexts[1];
						}
						break;
					}
				}
				lines = null;
				lines = text.wrapText(debrief, this.getWidth() - 10, (byte)1);
				scroll = 0;
				refresh();
				break;
			case 8: // Level chooser
				String[] itms = new String[menuIds.length];
				byte[] states = new byte[menuIds.length];
				for (int i = 0; i < menuIds.length; i++) {
					itms[i] = GameText.levelNames[menuIds[i]];
					states[i] = (byte)9;
					if (menuIds[i] == 0) {
						states[i] = (byte)7;
					} else if (menuIds[i] < 3) {
						if (unlocked[menuIds[i] - 2]) {
							states[i] = (byte)7;
						}
					} else if (menuIds[i] == 3) {
						if (extras[menuIds[i] - 1] > 0) {
							states[i] = (byte)7;
						}
					} else {
						if (menuIds[i] == 4 || menuIds[i] == 6) {
							if (unlocked[menuIds[i] - 2]) {
								states[i] = (byte)7;
							}
						} else {
							if (unlocked[menuIds[i] - 1]) {
								states[i] = (byte)7;
							}
						}
					}
				}
				setItems(itms, states, new byte[] {1, 0});
				cursor = currentLevel;
				refresh();
				break;
			case 9: // Score
				if (won) {
					// Calculate score
					int kills = game.getCounter(0, 0) * 10;
					int saved = game.getCounter(0, 1) * 100;
					int time = game.getRemainingSeconds();
					int extra = game.getScore();
					// Set stats depending on level completed
					if (currentLevel == 10) {
						currentLevel--;
					}
					unlocked[currentLevel] = true;
					scores[currentLevel] = kills + saved + time + extra;
					extras[currentLevel] = extra;
					lastWonLevel = currentLevel;
					saveLevels();
				}
				setItems(null, null, new byte[] {-1, 0});
				refresh();
				break;
			case 10: // Help text
				setItems(null, null, new byte[] {1, -1});
				lines = null;
				lines = text.wrapText(GameText.helpTexts[cursor], this.getWidth() - 4, (byte)1);
				scroll = 0;
				refresh();
				break;
			case 11: // New campaign confirmation
				setItems(null, null, new byte[] {0, 1});
				break;
			case 12: // Bind keys (options)
				rebinding = false;
				String[] actions = new String[GameText.keyNames.length];
				byte[] bindActions = new byte[GameText.keyNames.length];
				for (int i = 0; i < actions.length; i++) {
					actions[i] = GameText.keyNames[i];
					bindActions[i] = 13;
				}
				setItems(actions, bindActions, new byte[] {1, 0});
				cursor = 0;
				refresh();
				break;
			case 13: // Medal
				setItems(null, null, null);
				screenTime = System.currentTimeMillis();
				lines = text.wrapText("You have received a medal for your accomplishments", this.getWidth() - 20, (byte)1);
				break;
			}
		}
		public void setWon(boolean won) {
			this.won = won;
			setScreen((byte)7);
		}

		private void setItems(String[] items, byte[] itemActions, byte[] sideIcons) {
			this.items = items;
			this.itemActions = itemActions;
			this.sideIcons = sideIcons;
		}

		public void paint(Graphics g) {
			try {
				resetClip(g);
				g.setColor(0x000000);
				g.fillRect(0, 0, MenuCanvas.this.getWidth(), MenuCanvas.this.getHeight());

				// Medal screen
				if (screen == 13) {
					g.drawImage(images.victoryScreen, MenuCanvas.this.getWidth()/2, 35, Graphics.TOP|Graphics.HCENTER);
					g.setColor(0xa65f41);
					g.fillRect(2, 5, 60, 2);
					int pos = (int)(frame % 40);
					if (pos < 12) {
						pos = 2 + pos * 11;
						if (pos < 54) {
							g.drawImage(images.captionAnim, pos, 5, Graphics.LEFT|Graphics.TOP);
						}
					}
					for (int i = 0; i < GameText.medalTexts.length; i++) {
						text.drawText(g, GameText.medalTexts[i], MenuCanvas.this.getWidth() - 2, 2 + i * 18, (byte)2, (byte)0);
					}

					if (lines != null) {
						int top = MenuCanvas.this.getHeight() - (lines.length * 12) - 10;
						for (int i = 0; i < lines.length; i++) {
							text.drawText(g, lines[i].trim(), MenuCanvas.this.getWidth() - 5, top + i * 12, (byte)2, (byte)1);
						}
					}

					return;
				}

				// Caption
				resetClip(g);
				g.drawImage(images.caption, 0, 0, Graphics.LEFT|Graphics.TOP);

				// Caption animation
				int pos = (int)(frame % 40);
				if (pos < 12) {
					pos = 2 + pos * 11;
					if (pos > 78) {
						pos = 78;
					}
					g.drawImage(images.captionAnim, pos, 5, Graphics.LEFT|Graphics.TOP);
				}

				// Menu title
				resetClip(g);
				switch (screen) {
				case 0:
					drawTitle(g,null);
					break;
				case 1:
					drawTitle(g,"Start");
					break;
				case 2:
					drawTitle(g,"Help");
					break;
				case 3:
					drawTitle(g,"Options");
					break;
				case 4:
					drawTitle(g,"Credits");
					break;
				case 5:
					drawTitle(g,"Exit");
					break;
				case 6:
					drawTitle(g,"Briefing");
					break;
				case 7:
					drawTitle(g,"Debriefing");
					break;
				case 8:
					drawTitle(g,"Select Level");
					break;
				case 9:
					drawTitle(g,"Score");
					break;
				case 10:
					drawTitle(g,"Help");
					break;
				case 11:
					drawTitle(g,"New Campaign");
					break;
				case 12:
					drawTitle(g,GameText.optionTabs[0]);
					break;
				}
				resetClip(g);

				// New campaign
				if (screen == 11) {
					pos = images.caption.getHeight() + 5;
					pos += 40;
					for (int i = 0; i < GameText.eraseWarningTexts.length; i++) {
						text.drawText(g, GameText.eraseWarningTexts[i], MenuCanvas.this.getWidth() / 2, pos + (i * 25), (byte)1, (byte)1);
					}
					resetClip(g);
				}

				// Help text
				if (screen == 10) {
					pos = images.caption.getHeight();
					pos += images.menu.getHeight() / 3 + 3;

					int start = pos + 1;

					int rows = 2;
					int height = images.menu.getHeight() / 3 + 3;

					resetClip(g);
					g.setColor(0x3e6792);
					setClipRect(g, 0, start + 1, MenuCanvas.this.getWidth(), images.menu.getHeight() / 3);
					// Slide
					g.drawImage(images.menu, 0, start - images.menu.getHeight() / 3 * rows + 1, Graphics.LEFT|Graphics.TOP);

					resetClip(g);
					text.drawText(g,GameText.helpTopics[cursor],15,start + 5,(byte)0,(byte)0);

					resetClip(g);
					g.setColor(0x3e6792);
					g.drawLine(0, start + height - 1, MenuCanvas.this.getWidth(), start + height - 1);
					// Lines
					pos = start + height + 3;
					if (lines != null) {
						for (int i = 0; i < 7; i++) {
							if (i + scroll < lines.length) {
								text.drawText(g,lines[i + scroll], 2, pos + (i * 10), (byte)0, (byte)1);
							}
						}
						resetClip(g);
						if (lines.length > 7) {
							// Up / down arrows
							int top = MenuCanvas.this.getHeight() - 13;
							if (scroll == 0) {
								setClipRect(g, 0, top, MenuCanvas.this.getWidth() / 2, height);
							} else if (scroll == lines.length - 7) {
								setClipRect(g, MenuCanvas.this.getWidth() / 2, top, MenuCanvas.this.getWidth() / 2, height);
							}
							g.drawImage(images.menuArrows, MenuCanvas.this.getWidth() / 2, top, Graphics.HCENTER|Graphics.TOP);
						}
					}
					resetClip(g);
				}

				// Credits
				if (screen == 4) {
					pos = images.caption.getHeight();

					int start = pos;
					start += images.menu.getHeight() / 3 + 4;
					int rows = 2;

					pos = start + 3;

					resetClip(g);
					for (int i = 0; i < GameText.creditsInfo.length; i++) {
						if (GameText.creditsInfo[i].length() > 0) {
							text.drawText(g, GameText.creditsInfo[i], 2, pos, (byte)0, (byte)1);
							pos += 12;
						}
					}
					resetClip(g);
				}

				// Briefing / debriefing
				if (screen == 6 || screen == 7) {
					pos = images.caption.getHeight();
					pos += images.menu.getHeight() / 3 + 3;

					int start = pos + 1;

					int rows = 2;
					int height = images.menu.getHeight() / 3 + 3;

					resetClip(g);
					g.setColor(0x3e6792);
					setClipRect(g, 0, start + 1, MenuCanvas.this.getWidth(), images.menu.getHeight() / 3);
					// Slide
					g.drawImage(images.menu, 0, start - images.menu.getHeight() / 3 * rows + 1, Graphics.LEFT|Graphics.TOP);

					resetClip(g);
					// Debriefing red / green shade
					if (screen == 7) {
						if (won) {
							fadeRect(g,0,start + 1 + 26,MenuCanvas.this.getWidth(),MenuCanvas.this.getHeight() - 16,0x6600aa00);
						} else {
							fadeRect(g,0,start + 1 + 26,MenuCanvas.this.getWidth(),MenuCanvas.this.getHeight() - 16,0x66aa0000);
						}
					}
					// Title
					text.drawText(g,GameText.levelNames[currentLevel],10,start + 5,(byte)0,(byte)0);

					resetClip(g);
					g.setColor(0x3e6792);
					g.drawLine(0, start + height - 1, MenuCanvas.this.getWidth(), start + height - 1);
					// Lines
					pos = start + height + 3;
					if (lines != null) {
						for (int i = 0; i < 7; i++) {
							if (i + scroll < lines.length) {
								text.drawText(g, lines[i + scroll], 2, pos + (i * 10), (byte)0, (byte)1);
							}
						}
						resetClip(g);
						if (lines.length > 7) {
							// Up / down arrows
							int top = MenuCanvas.this.getHeight() - 13;
							if (scroll == 0) {
								setClipRect(g, 0, top, MenuCanvas.this.getWidth() / 2, height);
							} else if (scroll == lines.length - 7) {
								setClipRect(g, MenuCanvas.this.getWidth() / 2, top, MenuCanvas.this.getWidth() / 2, height);
							}
							g.drawImage(images.menuArrows, MenuCanvas.this.getWidth() / 2, top, Graphics.HCENTER|Graphics.TOP);
						}
					}
					resetClip(g);
				}

				// Score
				if (screen == 9) {
					pos = images.caption.getHeight();
					pos += images.menu.getHeight() / 3 + 3;

					int start = pos + 1;

					int rows = 2;

					resetClip(g);

					// Top line
					g.setColor(0x3e6792);
					g.drawLine(0, start - 1, MenuCanvas.this.getWidth(), start - 1);

					pos = start + 3;

					int kills = game.getCounter(0, 0) * 10;
					int saved = game.getCounter(0, 1) * 100;
					int time = game.getRemainingSeconds();
					if (!won) {
						time = 0;
					}
					int extra = game.getScore();
					text.drawText(g,"Killed Terr.".substring(0,"Killed Terr.".length()-1) + ":",2,pos + 1,(byte)0,(byte)1);
					text.drawText(g,game.getCounter(0, 0) + "",76,pos + 1,(byte)2,(byte)1);
					text.drawText(g,":",81,pos + 1,(byte)2,(byte)1);
					text.drawText(g,"" + game.getCounter(1, 0),96,pos + 1,(byte)2,(byte)1);
					text.drawText(g,"" + kills,130,pos + 1,(byte)2,(byte)1);
					pos += 13;
					text.drawText(g,"Saved Host.".substring(0,"Saved Host.".length()-1) + ":",2,pos + 1,(byte)0,(byte)1);
					text.drawText(g,game.getCounter(0, 1) + "",76,pos + 1,(byte)2,(byte)1);
					text.drawText(g,":",81,pos + 1,(byte)2,(byte)1);
					text.drawText(g,"" + game.getCounter(1, 1),96,pos + 1,(byte)2,(byte)1);
					text.drawText(g,"" + saved,130,pos + 1,(byte)2,(byte)1);

					pos += 13;
					text.drawText(g,"Time:",2,pos + 1,(byte)0,(byte)1);
					int elapsed = game.getElapsedSeconds();
					String seconds = elapsed % 60 < 10 ? "0" + (elapsed % 60) : "" + (elapsed % 60);
					text.drawText(g,(elapsed / 60) + "",76,pos + 1,(byte)2,(byte)1);
					text.drawText(g,".",81,pos + 1,(byte)2,(byte)1);
					text.drawText(g,seconds,96,pos + 1,(byte)2,(byte)1);
					text.drawText(g,"" + time,130,pos + 1,(byte)2,(byte)1);

					pos += 13;
					text.drawText(g,"Extras",2,pos + 1,(byte)0,(byte)1);
					text.drawText(g,"" + extra,130,pos + 1,(byte)2,(byte)1);

					int score = saved + kills + time + extra;

					pos += 13;
					pos += 3;
					text.drawText(g,"Score",2,pos + 1,(byte)0,(byte)1);
					text.drawText(g,"" + score,130,pos + 1,(byte)2,(byte)1);

					// Campaign total
					score = 0;
					for (int i = 0; i <= lastWonLevel; i++) {
						score += scores[i];
					}
					if (!won) {
						score -= scores[lastWonLevel];
						score += kills + saved + time + extra;
					}

					pos += 13;
					text.drawText(g,"Subtotal",2,pos + 1,(byte)0,(byte)1);
					text.drawText(g,"" + (score - (kills + saved + time + extra)),130,pos + 1,(byte)2,(byte)1);
					pos += 13;
					text.drawText(g,"Total",2,pos + 1,(byte)0,(byte)1);
					text.drawText(g,"" + score,130,pos + 1,(byte)2,(byte)1);
					resetClip(g);

					// Crossline & vertical line
					g.setColor(0x778899);
					g.drawLine(0, 116, MenuCanvas.this.getWidth(), 116);
					g.drawLine(98, 62, 98, 158);
					g.drawImage(images.crossline, 98, 116, Graphics.HCENTER|Graphics.VCENTER);
				}

				// Exit menu
				if (screen == 5) {
					pos = images.caption.getHeight() + 15;
					pos += 30;
					for (int i = 0; i < GameText.exitTexts.length; i++) {
						text.drawText(g, GameText.exitTexts[i], MenuCanvas.this.getWidth() / 2, pos + (i * 20), (byte)1, (byte)1);
					}
					resetClip(g);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		private void drawTitle(Graphics g, String title) {
			drawMenu(g,title,0x66000033);
		}

		private void drawMenu(Graphics g, String title, int titleShade) {
			int y = images.caption.getHeight();

			int height = images.menu.getHeight() / 3 + 4;

			int rows = 1;

			resetClip(g);

			// Top line
			g.setColor(0x3e6792);
			g.drawLine(0, y, MenuCanvas.this.getWidth(), y);

			// Current title
			if (title != null) {
				setClipRect(g, 0, y + 3, MenuCanvas.this.getWidth(), images.menu.getHeight() / 3);
				g.drawImage(images.menu, 0, y + 3 - (images.menu.getHeight() / 3 * rows), Graphics.LEFT|Graphics.TOP);
				text.drawText(g,title,10,y + 7, (byte)0,(byte)0);

				resetClip(g);
				fadeRect(g,0,y + 1,MenuCanvas.this.getWidth(),y + images.menu.getHeight() / 3 + 3,titleShade);

				// Selection lines (above and below)
				g.setColor(0x73859a);
				g.drawLine(0, y, MenuCanvas.this.getWidth(), y);
				g.drawLine(0, y + height, MenuCanvas.this.getWidth(), y + height);
				y += height;
			}

			// Items
			if (items != null) {
				int start = 0;
				int end = items.length;

				int maxItems = 5;

				if (title != null) {
					maxItems--;
				}

				if (items.length > maxItems) {
					if (cursor >= maxItems) {
						start = (cursor - maxItems + 1);
						end = cursor + 1;
					} else {
						end = maxItems;
					}
				}

				for (int i = start; i < end; i++) {
					int row = i == cursor ? 1 : 2;

					// Button slide
					setClipRect(g, 0, y + 1, MenuCanvas.this.getWidth(), images.menu.getHeight() / 3);
					g.drawImage(images.menu, 0, y + 1 - ((images.menu.getHeight() / 3) * row) + 1, Graphics.LEFT|Graphics.TOP);

					// Button text
					int left = 20;
					if (screen == 1 || screen == 2 || screen == 8) {
						left = 8;
					}
					if (screen == 3 || screen == 12) {
						left = 10;
					}
					int textWidth = text.textWidth(items[i],(byte)0);
					if (itemActions[i] != 9) {
						if (left + textWidth < MenuCanvas.this.getWidth()) {
							text.drawText(g,items[i],left,y + 6,(byte)0,(byte)0);
						} else {
							text.drawText(g,items[i],left,y + 9 + 1,(byte)0,(byte)1);
						}
					} else {
						text.drawText(g,"Not Available",left,y + 9 + 1,(byte)0,(byte)1);
					}

					if (screen == 12) {
						text.drawText(g,KEY_NAMES[options[i]] + "",left + 100,y + 6,(byte)1,(byte)0);
						if (rebinding && i == cursor) {
							resetClip(g);
							fadeRect(g,left + 100 - 13,y + 2,left + 100 + 13,y + 2 + images.menu.getHeight() / 3,0x66000033);
						}
					}

					resetClip(g);
					if (itemActions[i] == 9) {
						fadeRect(g, 0, y + 1, MenuCanvas.this.getWidth(), y + images.menu.getHeight() / 3 + 3, 0x66000066);
					}

					// Selection lines (above and below)
					if (i == cursor) {
						g.setColor(0x73859a);
						g.drawLine(0, y, MenuCanvas.this.getWidth(), y);
						g.drawLine(0, y + height, MenuCanvas.this.getWidth(), y + height);
					} else {
						g.setColor(0x3e6792);
						g.drawLine(0, y + height, MenuCanvas.this.getWidth(), y + height);
					}

					y += height;
				}
			}

			resetClip(g);

			// Side buttons
			if (sideIcons != null) {
				g.drawImage(images.buttons, 0, MenuCanvas.this.getHeight(),
						Graphics.LEFT|Graphics.BOTTOM);

				y = MenuCanvas.this.getHeight() - 13;
				height = images.buttonCaptions.getHeight()/5;
				setClipRect(g, 0, y, MenuCanvas.this.getWidth(), height);

				if (sideIcons[0] != -1) {
					g.drawImage(images.buttonCaptions,
							25, y - (height * sideIcons[0]),
							Graphics.TOP|Graphics.HCENTER);
				}

				if (sideIcons[1] != -1) {
					byte rightIcon = sideIcons[1];
					if (screen == 3 && rightIcon == 4 && cursor != 1) {
						rightIcon = 0;
					}
					g.drawImage(images.buttonCaptions,
							MenuCanvas.this.getWidth() - 25, y - (height * rightIcon),
							Graphics.TOP|Graphics.HCENTER);
				}
			}

			// Slide for scrolls
			if (items != null && items.length > 1) {
				if (screen == 12 && rebinding) {
					resetClip(g);
				} else {
					// Up / down arrows
					int top = y;
					if (cursor == 0) {
						setClipRect(g, 0, top, MenuCanvas.this.getWidth() / 2, height);
					} else if (cursor == items.length - 1) {
						setClipRect(g, MenuCanvas.this.getWidth() / 2, top, MenuCanvas.this.getWidth() / 2, height);
					}
					g.drawImage(images.menuArrows, MenuCanvas.this.getWidth() / 2, top, Graphics.HCENTER|Graphics.TOP);
				}
			}

			resetClip(g);
		}

		public void refresh() {
		}

		public MenuCanvas() {
			scroll = 0;

			screenTime = 0;
			rebinding = false;

			this.setFullScreenMode(true);

			// Start at main menu
			setScreen((byte)0);
		}

		private int[] menuIds = new int[] {0, 2, 3, 4, 6, 7};

		public int keyAction(int raw) {
			int key = getGameAction(raw);
			// Custom bindings override the default game action
			for (int i = 0; i < KEY_ACTIONS.length; i++) {
				if (raw == KEY_CODES[options[i]]) {
					key = KEY_ACTIONS[i];
					break;
				}
			}
			return key;
		}
		public void keyPressed(int keyCode) {
			int key = keyAction(keyCode);

			// Special case for victory screen
			if (screen == 13) {
				if (System.currentTimeMillis() - screenTime > 3000) {
					setScreen((byte)0);
					cursor = 0;
				}
				return;
			}

			// Exit text
			if (screen == 5) {
				if (key == Canvas.FIRE) {
					stopThread();
				}
				return;
			}

			// Credits text
			if (screen == 4) {
				if (keyCode != -1 && (key == Canvas.FIRE || keyCode == -4)) {
					setScreen((byte)0);
				}
				return;
			}

			// New campaign
			if (screen == 11) {
				if (keyCode == -1) {
					deleteLevels();

					// Reset unlocked and scores
					for (int i = 0; i < 10; i++) {
						unlocked[i] = false;
						scores[i] = 0;
						extras[i] = 0;
					}
					currentLevel = 0;
					setScreen((byte)6);
				} else if (key == Canvas.FIRE || keyCode == -4) {
					setScreen((byte)1);
				}
				return;
			}

			// Save (and back)
			if (screen == 3 && keyCode == -1) {
				saveOptions();
				setScreen((byte)0);
				cursor = 2;
				refresh();
				return;
			}

			// Go back
			if (screen == 12) {
				if (keyCode == -1) {
					saveOptions();
					setScreen((byte)3);
					cursor = 0;
					return;
				} else if (rebinding && ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)) {
					rebinding = false;
					bindKey((byte)cursor, keyCode);
					return;
				}
			}

			// Back
			if (screen == 1 && keyCode == -1) {
				setScreen((byte)0);
				cursor = 0;
				refresh();
			}
			if (screen == 2 && keyCode == -1) {
				setScreen((byte)0);
				cursor = 1;
				refresh();
			}
			if (screen == 8 && keyCode == -1) {
				setScreen((byte)0);
				cursor = 0;
				return;
			}

			// Back from help text
			if (screen == 10) {
				if (keyCode == -1) {
					int savedCursor = cursor;
					setScreen((byte)2);
					cursor = savedCursor;
					return;
				}

				if (lines != null && lines.length > 7) {
					// Scroll
					if (key == Canvas.UP) {
						scroll = scroll > 0 ? scroll - 1 : 0;
						refresh();
					} else if (key == Canvas.DOWN) {
						scroll = scroll < lines.length - 7 ? scroll + 1 : lines.length - 7;
						refresh();
					}
				}
			}

			// Back from briefing
			if (screen == 6) {
				if (keyCode == -1) {
					if (unlocked[0]) {
						setScreen((byte)8);
						// Look up level id
						for (int i = 0; i < menuIds.length; i++) {
							if (menuIds[i] == currentLevel) {
								cursor = i;
							}
						}
					} else {
						setScreen((byte)0);
						cursor = 0;
					}
					return;
				}

				if (key != Canvas.FIRE && keyCode != -4) {
					if (lines != null && lines.length > 7) {
						// Scroll briefing
						if (key == Canvas.UP) {
							scroll = scroll > 0 ? scroll - 1 : 0;
							refresh();
						} else if (key == Canvas.DOWN) {
							scroll = scroll < lines.length - 7 ? scroll + 1 : lines.length - 7;
							refresh();
						}
					}
				} else {
					stopThread();
					showGame();
				}
			}

			// Scroll debriefing
			if (screen == 7) {
				if (key == Canvas.FIRE || keyCode == -4) {
					setScreen((byte)9);
					return;
				}

				if (lines != null && lines.length > 7) {
					if (key == Canvas.UP) {
						scroll = scroll > 0 ? scroll - 1 : 0;
						refresh();
					} else if (key == Canvas.DOWN) {
						scroll = scroll < lines.length - 7 ? scroll + 1 : lines.length - 7;
						refresh();
					}
				}
			}

			// Score
			if (screen == 9) {
				// Ignore left soft key
				if (keyCode == -1) {
					return;
				}

				// Fire goes to next screen
				if (key == Canvas.FIRE || keyCode == -4) {
					if (won) {
						currentLevel++;
						if (currentLevel == 1) {
							currentLevel++;
						}
						if (currentLevel == 3 && extras[2] == 0) {
							currentLevel++;
						}
						if (currentLevel == 5) {
							currentLevel++;
						}

						if (currentLevel < 8) {
							// Briefing for next mission
							setScreen((byte)6);
						} else {
							// Medal
							setScreen((byte)13);
						}
					} else {
						// Back to top level
						setScreen((byte)0);
						cursor = 0;
						refresh();
					}
					return;
				}
			}

			// Menu navigation
			if (items != null) {
				// Scroll
				if (key == Canvas.UP) {
					cursor = cursor > 0 ? cursor - 1 : items.length - 1;
					// Skip disabled
					while (itemActions[cursor] == 9) {
						cursor--;
					}
					refresh();
				} else if (key == Canvas.DOWN) {
					cursor = cursor < items.length - 1 ? cursor + 1 : 0;
					// Skip disabled
					while (itemActions[cursor] == 9) {
						cursor++;
						if (cursor >= items.length) {
							cursor = 0;
						}
					}
					refresh();
				} else if ((key == Canvas.FIRE && keyCode != -1) || keyCode == -4) {
					// Select item
					if (screen == 0) {
						playMusic(-1);
					}
					switch (itemActions[cursor]) {
					case 0:
						setScreen((byte)1);
						break;
					case 1:
						setScreen((byte)2);
						break;
					case 2:
						setScreen((byte)3);
						break;
					case 3:
						setScreen((byte)4);
						break;
					case 4:
						setScreen((byte)5);
						break;
					case 6:
						setScreen((byte)8);
						cursor = 0;
						break;
					case 7:
						currentLevel = menuIds[cursor];
						setScreen((byte)6);
						break;
					case 8:
						setScreen((byte)10);
						break;
					case 10:
						setScreen((byte)11);
						break;
					case 11:
						toggleMusic();
						break;
					case 12:
						setScreen((byte)12);
						break;
					case 13:
						rebinding = !rebinding;
						break;
					case 14:
						// Reset options
						for (int i = 0; i < options.length; i++) {
							options[i] = (byte)i;
						}
						saveOptions();
						setScreen((byte)0);
						cursor = 2;
						break;
					}
				}
			}
		}
		public void showNotify() {

		}

		// Thread for draws
		private Thread thread;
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
		private boolean stopped;
		public void run() {
			stopped = false;
			while (!stopped) {
				if (isShown()) {
					frame++;

					// Do draws
					repaint();
					serviceRepaints();
				}

				// Always sleep
				try {
					Thread.currentThread().sleep(25);
				} catch (Exception e) {}

				// Leave a few seconds after the exit screen is shown
				if (screen == 5 && screenTime > 0 && System.currentTimeMillis() - screenTime > 4000) {
					stopThread();
				}
			}
			if (screen == 5) {
				RescueMissionCX65.shutdown();
			}
		}
	}
}
