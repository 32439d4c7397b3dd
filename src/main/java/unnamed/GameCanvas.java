/*
 * Runs a tile-based top-down action game on a full-screen canvas: it loads sprites and per-level
 * tile maps, builds the level's doors, walkers, shooters, pickups and a pooled set of bullets from
 * object codes in the map, and then drives them from its own thread. run calls updateGame and
 * repaints about every 120 ms. updateGame advances every actor, the stage script and a smoothed
 * camera, and paint draws the map row by row so that sprites and tall tiles overlap in depth
 * order. Key handlers switch between play (state 0), a hostage conversation (state 1), a text
 * dialog (state 2) and a pause menu. A level timer is kept as elapsedMillis plus the running
 * stretch since sessionStart.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * Set by the constructor and shared statically. Sound, text wrapping, outlined text, key
	 * options and the end-of-game callbacks all go through it.
	 */
	public static GameHost midlet;

	/**
	 * Cleared by exitGame so that startLevel starts a new thread next time. stopped is the loop
	 * flag that run polls.
	 */
	private Thread gameThread;
	private boolean stopped;

	/**
	 * Incremented once per updateGame call while the game is active.
	 */
	public int frameCount = 0;

	/**
	 * While true, run skips updateGame, key presses drive the pause menu and the timer does not
	 * advance.
	 */
	private boolean paused;
	/**
	 * frameStart, frameEnd and frameDuration measure one run iteration so that the sleep can pad
	 * the frame to 120 ms.
	 */
	private long frameStart;
	private long frameEnd;
	private long frameDuration;

	/**
	 * Indexed [layer][kind][column][row], with row 0 at the bottom of the map. Kind 0 holds tile
	 * graphics indices, kind 1 object codes, and kind 2 a second copy whose pickup cells
	 * startLevel marks with 100.
	 */
	private byte[][][][] tiles;

	/**
	 * These five tables are indexed directly by level, so entry 0 is the slot for level 0. Widths
	 * and heights are in 18 × 20 pixel cells.
	 */
	public static final int[] levelWidths = new int[] { 22, 21, 21, 21, 28, 21, 25, 23, 26, 30, 30, 30 };

	public static final int[] levelHeights = new int[] { 23, 21, 21, 21, 30, 34, 30, 25, 30, 39, 39, 39 };

	/**
	 * Number of map layers (floors) loaded for each level; tiles gets this many entries.
	 */
	public static final int[] layerCounts = new int[] { 1, 1, 2, 3, 1, 2, 3, 2, 1, 2, 2, 2 };

	/**
	 * The player's start cell. Rows here count from the top, and startLevel converts them to
	 * pixels as column*18+9, row*20+10.
	 */
	public static final int[] startColumns = new int[] { 0, 1, 11, 10, 0, 8, 21, 14, 13, 20, 22, 20 };

	public static final int[] startRows = new int[] { 0, 20, 20, 20, 1, 2, 29, 18, 5, 37, 33, 37 };

	/**
	 * Screen offset of the map origin. A map pixel (x, y) is drawn at (scrollX + x, scrollY + y),
	 * and clampCamera keeps both at 0 or below for maps larger than the view.
	 */
	private int scrollX;
	private int scrollY;

	/**
	 * Screen position, per facing direction 0-7, where the camera places the player; [0] holds x
	 * and [1] holds y. loadAssets fills it from layoutRatios.
	 */
	private int[][] layoutOffsets;
	/**
	 * Numerator and denominator pairs per direction, first for x and then for y. Facing 0 puts the
	 * player at 1/2 of the width and 3/4 of the play height, which leaves more view ahead of them.
	 */
	private static final byte[][][] layoutRatios = new byte[][][] { { { 1, 1, 1, 3, 1, 1, 3, 3 }, { 2, 4, 2, 4, 4, 4, 4, 4 } }, { { 3, 1, 1, 1, 3, 1, 1, 3 }, { 4, 2, 4, 2, 4, 4, 4, 4 } } };
	/**
	 * Centre of the play area, which excludes the 28-pixel HUD bar at the bottom.
	 */
	private int[] screenCenter;

	public Player player;
	public int level;
	/**
	 * 0 is normal play, 1 a conversation with talkingHostage, and 2 a text dialog that freezes
	 * actors and the level timer.
	 */
	public int state;

	/**
	 * Wrapped lines of the current text dialog. paint shows two of them starting at dialogIndex.
	 */
	private String[] dialogLines;
	private int dialogIndex;

	public Random random;

	/**
	 * Selects the tile sheet per level and is indexed by level - 1.
	 */
	private static final int[] tileSetIndex = new int[] { 0, 1, 2, 0, 0, 1, 2, 0 };

	private Image tileImage;
	/**
	 * Order matches the direction numbers used for player.dir and for the columns of layoutRatios.
	 */
	private static final String[] directionNames = new String[] { "Top", "Right", "Bottom", "Left", "TopRight", "BottomRight", "BottomLeft", "TopLeft" };

	private Image playerVerticalImage;
	private Image playerSideImage;
	private Image playerDyingImage;
	private Image terroristDyingImage;
	private Image terroristVerticalImage;
	private Image terroristSideImage;
	private Image hostageDyingImage;
	private Image hostageVerticalImage;
	private Image hostageSideImage;
	private static final String[] weaponKeys = new String[] { "P" };
	private Image[] weaponImages;
	private Image hudImage;
	private Image doorTopImage;
	private Image doorLeftImage;
	private Image hudBarImage;

	/**
	 * All four actor arrays are rebuilt by startLevel with exactly as many entries as matching
	 * codes were counted in the map.
	 */
	public Trap[] hazards;
	public Creature[] walkers;
	public Monster[] shooters;
	public Pickup[] pickups;
	/**
	 * A fixed pool of 20 bullets, created once in loadAssets and reused by spawnParticleDetailed.
	 */
	public Bullet[] particles = new Bullet[20];
	public Monster talkingHostage;

	private static final String[] pauseMenuItems = new String[] { "Continue", "Restart Level", "Exit Game" };
	private int pauseSelection;

	/**
	 * True while startLevel rebuilds the level. isGameActive then reports false, so paint shows
	 * the loading screen and input is ignored.
	 */
	public boolean loading;
	public StageScript stageScript;

	/**
	 * Which of the four horizontal frames of meterImage paint shows next to a dialog;
	 * updateDialogPage sets it.
	 */
	private int meterFrame;
	private Image meterImage;
	private Image healthImage;
	private Image armourImage;
	private Image keyCardImage;
	private Image documentImage;
	private Image ammoBoxImage;
	private Image bombImage;
	/**
	 * Set by showDialog. A dialog opened this way ends the game when it is closed, and run then
	 * reports confirmFlag to the midlet.
	 */
	private boolean dialogForced;
	private boolean confirmFlag;

	/**
	 * The floor the player is on. getTile, setTile and findHazardAt read this layer.
	 */
	public int layer;
	private boolean returnToMenu;

	private int assetTotal;
	private int assetsLoaded;

	/**
	 * counters[1][0] and counters[1][1] are set by startLevel to the number of walker and shooter
	 * codes in the map. All counters are zeroed per level.
	 */
	private int[][] counters = new int[2][2];

	/**
	 * Time limit in seconds per level, indexed by level; entry 0 is unused padding.
	 */
	private int[] timeLimits = new int[] { 0, 4 * 60, 5 * 60, 7 * 60, 6 * 60, 9 * 60, 6 * 60, 6 * 60, 6 * 60, 6 * 60, 6 * 60, 6 * 60, 6 * 60 };
	/**
	 * elapsedMillis holds the time of finished running stretches, and sessionStart marks the start
	 * of the current one. Any code that stops the clock must add the stretch before moving
	 * sessionStart.
	 */
	private long sessionStart;
	private long elapsedMillis;
	/**
	 * When false, the camera centres on cameraTargetX/Y on cameraLayer instead of following the
	 * player, and paint draws that layer.
	 */
	private boolean followPlayer;
	private int cameraTargetX;
	private int cameraTargetY;
	private int cameraLayer;
	/**
	 * When set, the next updateGame jumps the camera straight to its target instead of easing
	 * towards it.
	 */
	private boolean cameraSnap;
	private boolean showHint = false;
	private String[] hintLines;
	/**
	 * Written by drawPlayer and read later in the same paint.
	 */
	private boolean muzzleFlashDrawn;

	/**
	 * While positive, paint shows the saved message; updateGame counts it down by one per frame.
	 */
	private int savedMessageTimer = 0;

	/**
	 * Time that loading finished. isGameActive keeps reporting false for 2000 ms after it.
	 */
	private long loadStart = 0;

	/**
	 * Assigns the static midlet, so the last canvas constructed is the one all instances use.
	 */
	public GameCanvas(GameHost midlet) {
		GameCanvas.midlet = midlet;
	}

	/**
	 * Must run before startLevel: it creates the player, the bullet pool, the stage script and the
	 * screen layout tables that startLevel and paint use.
	 */
	public void loadAssets() {
		// 9 sprite images, one per weaponKeys entry, and 11 HUD and item images. This total must
		// match the increments below for getLoadProgress to reach 100.
		assetTotal = 9 + weaponKeys.length + 11;
		assetsLoaded = 0;
		// A failed image load skips every later image in this block, so assetsLoaded stays below
		// assetTotal and getLoadProgress never reaches 100.
		try {
			playerVerticalImage = Image.createImage("/h1.png");
			assetsLoaded++;
			playerSideImage = Image.createImage("/h2.png");
			assetsLoaded++;
			playerDyingImage = Image.createImage("/h3.png");
			assetsLoaded++;
			terroristVerticalImage = Image.createImage("/t1.png");
			assetsLoaded++;
			terroristSideImage = Image.createImage("/t2.png");
			assetsLoaded++;
			terroristDyingImage = Image.createImage("/t3.png");
			assetsLoaded++;
			hostageVerticalImage = Image.createImage("/s1.png");
			assetsLoaded++;
			hostageSideImage = Image.createImage("/s2.png");
			assetsLoaded++;
			hostageDyingImage = Image.createImage("/s3.png");
			assetsLoaded++;
			weaponImages = new Image[weaponKeys.length];
			for (int idx = 0; idx < weaponImages.length; idx++) {
				weaponImages[idx] = Image.createImage("/f" + weaponKeys[idx] + ".png");
				assetsLoaded++;
			}
			doorTopImage = Image.createImage("/d2.png");
			assetsLoaded++;
			doorLeftImage = Image.createImage("/d1.png");
			assetsLoaded++;
			hudBarImage = Image.createImage("/i.png");
			assetsLoaded++;
			hudImage = Image.createImage("/a.png");
			assetsLoaded++;
			meterImage = Image.createImage("/s.png");
			assetsLoaded++;
			healthImage = Image.createImage("/h.png");
			assetsLoaded++;
			armourImage = Image.createImage("/p.png");
			assetsLoaded++;
			keyCardImage = Image.createImage("/k.png");
			assetsLoaded++;
			documentImage = Image.createImage("/d.png");
			assetsLoaded++;
			ammoBoxImage = Image.createImage("/w.png");
			assetsLoaded++;
			bombImage = Image.createImage("/b.png");
			assetsLoaded++;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// For a 128 × 128 screen the play height is 100. Direction 1 then gives x = 1*128/4 = 32
		// and y = 1*100/2 = 50, and direction 3 gives x = 3*128/4 = 96.
		layoutOffsets = new int[2][layoutRatios[0][0].length];
		for (int i = 0; i < layoutOffsets[0].length; i++) {
			layoutOffsets[0][i] = layoutRatios[0][0][i] * getWidth() / layoutRatios[0][1][i];
			layoutOffsets[1][i] = layoutRatios[1][0][i] * (getHeight() - 28) / layoutRatios[1][1][i];
		}
		screenCenter = new int[2];
		screenCenter[0] = getWidth() / 2;
		// The 28 pixels taken away match the HUD bar drawn at the bottom of the screen.
		screenCenter[1] = (getHeight() - 28) / 2;

		// Created once per canvas, so startLevel resets these objects instead of replacing them.
		player = new Player(this);
		for (int i = 0; i < particles.length; i++) {
			particles[i] = new Bullet(this);
		}
		stageScript = new StageScript(this);
		random = new Random();

		// The hint is wrapped 60 pixels narrower than the screen, while dialog text is wrapped 30
		// pixels narrower.
		hintLines = midlet.wrapText("Press &5 or the Navipad to stop the text in the bottom line.", Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), getWidth() - 60);
	}

	public void playSound(int sound) {
		midlet.playSound(sound);
	}

	/**
	 * No bounds check, so group and index must stay within the 2 × 2 array.
	 */
	public void incrementCounter(int group, int index) {
		counters[group][index]++;
	}

	public int getCounter(int group, int index) {
		return counters[group][index];
	}

	public int getElapsedSeconds() {
		return (int) (elapsedMillis / 1000);
	}

	/**
	 * While paused or in a dialog, the running stretch has already been added to elapsedMillis, so
	 * only that total is used. Otherwise the time since sessionStart is added on top. The result
	 * goes negative once the limit has passed.
	 */
	public int getRemainingTime() {
		long pt;
		if (paused || state == 2) {
			pt = elapsedMillis;
		} else {
			pt = elapsedMillis + (System.currentTimeMillis() - sessionStart);
		}
		// Example: on level 2 (limit 300 s) with 95 000 ms used, 300 - 95 = 205 seconds remain.
		return (int) (timeLimits[level] - (pt / 1000));
	}

	/**
	 * Formats the remaining time as minutes, a dot and two-digit seconds, clamped at zero. For
	 * example, 125 seconds becomes 2, then 5 is padded to 05, giving 2.05.
	 */
	public String formatTime() {
		int totalSeconds = getRemainingTime();
		if (totalSeconds < 0) totalSeconds = 0;
		String str = (totalSeconds / 60) + ".";
		totalSeconds %= 60;
		if (totalSeconds < 10) {
			str += "0" + totalSeconds;
		} else {
			str += "" + totalSeconds;
		}
		return str;
	}

	/**
	 * Uses only the banked elapsedMillis, not the running stretch, and returns the seconds left
	 * under the limit or 0 once it is reached.
	 */
	public int getRemainingSeconds() {
		int time = getElapsedSeconds();
		int score = 0;
		if (time < timeLimits[level]) {
			score = timeLimits[level] - time;
		}
		return score;
	}

	/**
	 * Level bonus: 100 each for the badge or key on the listed levels, and 5000 for the key on
	 * levels 9 and 11. On level 4 holding both gives 200. Other levels give 0.
	 */
	public int getScore() {
		int score = 0;
		if (level == 2) {
			if (player.hasBadge) {
				score += 100;
			}
		} else if (level == 3) {
			if (player.hasBadge) {
				score += 100;
			}
		} else if (level == 4) {
			if (player.hasBadge) {
				score += 100;
			}
			if (player.hasKey) {
				score += 100;
			}
		} else if (level == 5) {
			// Kind 5 is the pickup made from map code 86 (86 - 81). Each such pickup whose state
			// is not 0 adds 100.
			for (int i = 0; i < pickups.length; i++) {
				Pickup pickup = pickups[i];
				if (pickup.kind == 5 && pickup.state != 0) score += 100;
			}
		} else if (level == 7) {
		} else if (level == 9) {
			if (player.hasKey) {
				score += 5000;
			}
		} else if (level == 11) {
			if (player.hasKey) {
				score += 5000;
			}
		}
		return score;
	}

	/**
	 * Integer percentage. With 10 of 21 assets loaded it returns 1000 / 21 = 47. The catch turns a
	 * division by a zero total, before loadAssets has run, into 0.
	 */
	public int getLoadProgress() {
		try {
			return (assetsLoaded * 100) / assetTotal;
		} catch (Exception e) {
		}

		return 0;
	}

	/**
	 * Cuts a negative origin back to the screen edge and shrinks the size to match. For example, x
	 * = -5 and w = 18 become x = 0 and w = 13.
	 */
	public void setClipRect(Graphics g, int x, int y, int w, int h) {
		if (x < 0) {
			w = w + x;
			x = 0;
		}
		if (y < 0) {
			h = h + y;
			y = 0;
		}
		// setClip replaces any previous clip, so each call starts from the full rectangle rather
		// than intersecting with the last sprite's clip.
		g.setClip(x, y, w, h);
		g.clipRect(x, y, w, h);
	}

	public void resetClip(Graphics g) {
		setClipRect(g, 0, 0, getWidth(), getHeight());
	}

	/**
	 * Draws in layers: the floor tiles of the shown layer, then each map row from top to bottom
	 * with its sprites, overlay tiles, doors and items, then the HUD, dialogs, the pause menu and
	 * notices. Any exception is printed and the frame is left partly drawn.
	 */
	public void paint(Graphics g) {
		if (!isGameActive()) {
			try {
				resetClip(g);
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				resetClip(g);
				g.setColor(0xFFFFFF);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
				g.drawString("Loading", getWidth() / 2, 60, Graphics.TOP | Graphics.HCENTER);
				resetClip(g);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return;
		}

		try {
			resetClip(g);
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			// When the camera is detached from the player, the layer it targets is drawn instead,
			// and the player sprite is then left out.
			int tileLayer = layer;
			if (!followPlayer) {
				tileLayer = cameraLayer;
			}
			// First pass: every visible cell whose object code is not 100. Code 100 cells are
			// drawn in the row pass, so they can cover sprites standing in the rows above them.
			for (int x = 0; x < tiles[tileLayer][0].length; x++) {
				for (int y = 0; y < tiles[tileLayer][0][x].length; y++) {
					int cornerX = scrollX + (18 * x);
					int cornerY = scrollY + (20 * y);

					// A cell is drawn if any part of its 18 × 20 box falls inside the play area
					// above the HUD.
					if (cornerX > -18 && cornerY > -20 && cornerX < getWidth() && cornerY < getHeight() - 28) {
						// Screen row y maps to the stored row length - y - 1, because rows are
						// stored from the bottom up.
						if (tiles[tileLayer][1][x][tiles[tileLayer][1][x].length - y - 1] != 100) {
							byte tile = tiles[tileLayer][0][x][tiles[tileLayer][0][x].length - y - 1];
							setClipRect(g, cornerX, cornerY, 18, 20);
							// tileImage is a sheet ten cells wide. Tile 23 is at column 3 and row
							// 2, so the sheet is shifted by (54, 40) and the clip shows just that
							// cell.
							int offsetX = 18 * (tile % 10);
							int offsetY = 20 * (tile / 10);
							g.drawImage(tileImage, cornerX - offsetX, cornerY - offsetY, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
			resetClip(g);

			byte actionType = player.getActionType();
			// Cleared in the door loop under one condition; when false, the HUD leaves out the key
			// icon.
			boolean keyIconAllowed = true;

			// j is the screen row counted from the top, so rows drawn later overlap earlier ones.
			for (int j = 0; j < levelHeights[level]; j++) {
				for (int idx = 0; idx < walkers.length; idx++) {
					// The condition reduces to j == (posY + 7) / 20. For example, a walker at posY
					// 50 belongs to row 57 / 20 = 2.
					if (levelHeights[level] - j - 1 == levelHeights[level] - (walkers[idx].posY + 7) / 20 - 1) {
						drawWalker(g, walkers[idx], tileLayer);
					}
				}

				for (int idx = 0; idx < shooters.length; idx++) {
					if (levelHeights[level] - j - 1 == levelHeights[level] - (shooters[idx].posY + 7) / 20 - 1) {
						drawShooter(g, shooters[idx], tileLayer);
					}
				}

				if (levelHeights[level] - j - 1 == levelHeights[level] - (player.posY + 7) / 20 - 1 && tileLayer == layer) {
					drawPlayer(g);
					for (int idx = 0; idx < shooters.length; idx++) {
						Monster shooter = shooters[idx];
						// Shooters and walkers that overlap the player and stand lower on screen
						// are drawn again after the player, so they stay in front of it.
						if (Math.abs(shooter.posX - player.posX) < 9 && Math.abs(shooter.posY - player.posY) < 20 && shooter.posY > player.posY) {
							drawShooter(g, shooter, tileLayer);
						}
					}
					for (int idx = 0; idx < walkers.length; idx++) {
						Creature walker = walkers[idx];
						if (Math.abs(walker.posX - player.posX) < 9 && Math.abs(walker.posY - player.posY) < 20 && walker.posY > player.posY) {
							drawWalker(g, walker, tileLayer);
						}
					}
				}

				resetClip(g);

				// Second pass over the cells of row j: it draws overlays, doors and items after
				// the sprites of this row.
				for (int i = 0; i < levelWidths[level]; i++) {
					int cornerX = scrollX + (18 * i);
					int cornerY = scrollY + (20 * j);

					if (cornerX > -18 && cornerY > -20 && cornerX < getWidth() && cornerY < getHeight() - 28) {
						byte data = tiles[tileLayer][1][i][levelHeights[level] - j - 1];
						// Code 100 marks a cell that is drawn over the sprites.
						if (data == 100) {
							byte tile = tiles[tileLayer][0][i][levelHeights[level] - j - 1];
							setClipRect(g, cornerX, cornerY, 18, 20);
							int offsetX = 18 * (tile % 10);
							int offsetY = 20 * (tile / 10);
							g.drawImage(tileImage, cornerX - offsetX, cornerY - offsetY, Graphics.TOP | Graphics.LEFT);
						} else if (data == 110 || data == 111) {
							for (int idx = 0; idx < hazards.length; idx++) {
								boolean visible = false;
								// visible ends up true in every case. The only effect of these
								// checks is to clear keyIconAllowed when actionType is 2, the
								// hazard is not available and it is the player's own trap.
								if (actionType != 2 || (hazards[idx].isAvailable())) {
									visible = true;
								}
								if (!visible) {
									if (hazards[idx] != player.trap) {
										visible = true;
									}
								}
								if (!visible) {
									keyIconAllowed = visible;
									visible = true;
								}
								if (visible) {
									if (hazards[idx].isAt(tileLayer, i, levelHeights[level] - j - 1)) {
										if (data == 110) {
											setClipRect(g, cornerX, -2 + cornerY, 18, 21);
											// doorTopImage is a vertical strip of 21-pixel frames
											// chosen by getProgress(), drawn 2 pixels higher than
											// the cell.
											g.drawImage(doorTopImage, cornerX, -21 * hazards[idx].getProgress() - 2 + cornerY, Graphics.TOP | Graphics.LEFT);
										} else {
											// doorLeftImage frames are 40 pixels tall, two cells.
											// The frame starts one cell above this one and 3
											// pixels to the left, and getProgress() picks the
											// frame.
											setClipRect(g, cornerX - 3, -20 + cornerY, 19, 40);
											g.drawImage(doorLeftImage, cornerX - 3, -20 * hazards[idx].getProgress() * 2 - 20 + cornerY, Graphics.TOP | Graphics.LEFT);
											// While this door's state is not 0, the actors in this
											// row are drawn again so they appear in front of the
											// door. Only shooters in state 1 are included.
											if (hazards[idx].state != 0) {
												for (int idx2 = 0; idx2 < shooters.length; idx2++) {
													if (shooters[idx2].floor == tileLayer && shooters[idx2].state == 1) {
														if (levelHeights[level] - j - 1 == levelHeights[level] - (shooters[idx2].posY + 7) / 20 - 1) {
															drawShooter(g, shooters[idx2], tileLayer);
														}
													}
												}

												for (int idx2 = 0; idx2 < walkers.length; idx2++) {
													if (walkers[idx2].floor == tileLayer) {
														if (levelHeights[level] - j - 1 == levelHeights[level] - (walkers[idx2].posY + 7) / 20 - 1) {
															drawWalker(g, walkers[idx2], tileLayer);
														}
													}
												}

												if (levelHeights[level] - j - 1 == levelHeights[level] - (player.posY + 7) / 20 - 1 && tileLayer == layer) {
													drawPlayer(g);
												}
											}
										}
									}
								}
							}
						} else if (data == 51) {
							resetClip(g);
							// data - 51 is always 0 here. weaponImages has one entry per weaponKeys
							// entry.
							g.drawImage(weaponImages[data - 51], 9 + cornerX, 2 + cornerY, Graphics.HCENTER | Graphics.VCENTER);
						} else if (data == 81) {
							resetClip(g);
							g.drawImage(healthImage, 9 + cornerX, 2 + cornerY, Graphics.HCENTER | Graphics.VCENTER);
						} else if (data == 82) {
							resetClip(g);
							g.drawImage(keyCardImage, 9 + cornerX, 2 + cornerY, Graphics.HCENTER | Graphics.VCENTER);
						} else if (data == 83) {
							resetClip(g);
							g.drawImage(armourImage, 9 + cornerX, 10 + cornerY, Graphics.HCENTER | Graphics.VCENTER);
						} else if (data == 84) {
							resetClip(g);
							g.drawImage(documentImage, 9 + cornerX, 2 + cornerY, Graphics.HCENTER | Graphics.VCENTER);
						} else if (data == 85) {
							resetClip(g);
							g.drawImage(ammoBoxImage, 9 + cornerX, 10 + cornerY, Graphics.HCENTER | Graphics.VCENTER);
						} else if (data == 86) {
							// The bomb image is drawn through a square clip as wide as the image,
							// centred 10 pixels into the cell, so only its top square shows.
							setClipRect(g, 9 + cornerX - bombImage.getWidth() / 2, 10 + cornerY - bombImage.getWidth() / 2, bombImage.getWidth(), bombImage.getWidth());
							g.drawImage(bombImage, 9 + cornerX - bombImage.getWidth() / 2, 10 + cornerY - bombImage.getWidth() / 2, Graphics.TOP | Graphics.LEFT);
						} else if (data == 87) {
							setClipRect(g, 9 + cornerX - bombImage.getWidth() / 2, 10 + cornerY - bombImage.getWidth() / 2, bombImage.getWidth(), bombImage.getWidth());
							// Same clip as code 86, but the image is shifted up one more width, so
							// the clip shows the second square of the strip.
							g.drawImage(bombImage, 9 + cornerX - bombImage.getWidth() / 2, 10 + cornerY - bombImage.getWidth() * 3 / 2, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
			resetClip(g);
			// HUD bar anchored to the bottom-left corner; the 28-pixel play-area margin is
			// reserved for it.
			g.drawImage(hudBarImage, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			g.setColor(0xFFFFFF);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			// Level 5 shows the countdown in the top-right corner only while stageScript.stepStart
			// is 0.
			if (level == 5) {
				if (stageScript.stepStart == 0) {
					String time = formatTime();
					midlet.drawOutlinedString(g, time, getWidth() - 5, 5, Graphics.TOP | Graphics.RIGHT, 0x333333);
				}
			}
			if (level == 7) {
				resetClip(g);
				setClipRect(g, 8, 0, getWidth(), getHeight());
				g.setColor(0xFF0000);
				g.drawRect(3, 4, 36, 4 + 1);
				// Health bar for walkers[0], where 4000 fills 35 pixels. At health 2000 it is 1 +
				// 70000/4000 = 18 pixels wide.
				g.fillRect(4, 4, 1 + (walkers[0].health * 35) / 4000, 4 + 1);
				g.drawRect(3, 4, 36, 4 + 1);
				resetClip(g);
				g.setColor(0xFFFFFF);
			}

			// Conversation box: the speaker name in yellow on the first line and the current
			// script line centred under it, over a translucent blue band.
			if (state == 1 && talkingHostage != null && talkingHostage.currentLine() != null) {
				fillTranslucentRect(g, 0, getHeight() - 26, getWidth(), getHeight(), 0xAA0000FF);
				g.setColor(0xFFFF00);
				g.drawString(GameText.speakerNames[talkingHostage.currentSpeaker()] + ":", 12, getHeight() - 23, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xFFFFFF);
				g.drawString(talkingHostage.currentLine(), getWidth() / 2 + 3, getHeight() - 12, Graphics.TOP | Graphics.HCENTER);
			} else if (state == 2) {
				// Text dialog: the meter frame clip is a quarter of meterImage wide, and the image
				// is shifted left by meterFrame quarters so the chosen frame shows.
				fillTranslucentRect(g, 0, getHeight() - 26, getWidth(), getHeight(), 0xAA0000FF);
				setClipRect(g, 115, getHeight() - 23, (meterImage.getWidth() / 4), meterImage.getHeight());
				g.drawImage(meterImage, 115 - (meterImage.getWidth() / 4 * meterFrame), getHeight() - 23, Graphics.TOP | Graphics.LEFT);
				resetClip(g);
				g.setColor(0xFFFFFF);
				// Shows at most two lines from dialogIndex, one font height apart; the range check
				// handles the last page of an odd line count.
				for (int i = 0; i < 2; i++) {
					int idx = dialogIndex + i;
					if (idx < dialogLines.length) {
						g.drawString(dialogLines[idx], getWidth() / 2 - 5, getHeight() - 23 + i * (g.getFont().getHeight() - 0), Graphics.TOP | Graphics.HCENTER);
					}
				}
				// The hint box covers the upper screen with the wrapped hint lines, 14 pixels
				// apart.
				if (showHint) {
					int menuX = 4;
					int menuY = -5;
					int menuWidth = getWidth() - 4;
					int menuHeight = 113;
					fillTranslucentRect(g, menuX, menuY + 4 + 25, menuWidth, menuY + menuHeight - 4, 0x99000000);
					g.setColor(0xFFFFFF);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

					for (int i = 0; i < hintLines.length; i++) {
						g.drawString(hintLines[i], getWidth() / 2, menuY + 36 + i * 14, Graphics.TOP | Graphics.HCENTER);
					}
				}
			} else {
				// Weapon panel, shown only while the weapon has a charge or a stock left.
				if ((player.getCharge() > 0 || player.getQuantity() > 0)) {
					// muzzleFlashDrawn was set by drawPlayer earlier in this same paint. This
					// branch therefore runs only when the player was drawn this frame with the
					// shot marker.
					if (player.isShooting() && player.slot == 0 && muzzleFlashDrawn) {
						player.fireDelay = 0;
					}
					resetClip(g);

					// weaponImages has one entry, so slot must be 0 for this draw to succeed;
					// otherwise the exception ends the frame in the outer catch.
					g.drawImage(weaponImages[player.slot], 68, getHeight() - 16, Graphics.HCENTER | Graphics.VCENTER);
					resetClip(g);
					// The loaded count is hidden during a shot, and the reloading notice replaces
					// the usable count while reloading.
					if (!player.isShooting()) midlet.drawOutlinedString(g, "" + player.getCharge(), 47, getHeight() - 3, Graphics.BOTTOM | Graphics.LEFT, 0x333333);
					if (!player.isReloading()) {
						midlet.drawOutlinedString(g, "" + player.getUsableCount(), 91, getHeight() - 3, Graphics.BOTTOM | Graphics.RIGHT, 0x333333);
					} else {
						g.setColor(0xFFFFFF);
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
						midlet.drawOutlinedString(g, "reloading", getWidth() / 2, 3, Graphics.HCENTER | Graphics.TOP, 0x333333);
					}
				}
				setClipRect(g, 4, 0, getWidth(), getHeight());
				g.setColor(0xFF0000);
				// Health and armour bars scale 100 to 35 pixels. Health 50 gives 17 pixels.
				g.fillRect(4, getHeight() - 21, (player.health * 35) / 100, 4 + 1);
				g.setColor(0x00FF00);
				g.fillRect(4, getHeight() - 8, (player.armor * 35) / 100, 4 + 1);
				// hudImage holds rows 8 pixels tall. The 8-pixel clip at row actionType shows only
				// the icon for the current action.
				setClipRect(g, 110, getHeight() - 25 + actionType * 8, 31 + 1, 7 + 1);
				g.drawImage(hudImage, 110, getHeight() - 25, Graphics.TOP | Graphics.LEFT);
				resetClip(g);
				// With both key and badge held, the badge icon moves 10 pixels down so the two do
				// not overlap.
				if (player.hasKey && keyIconAllowed) g.drawImage(keyCardImage, 102, getHeight() - 20, Graphics.HCENTER | Graphics.VCENTER);
				if (player.hasBadge) g.drawImage(documentImage, 102, getHeight() - 20 + (player.hasKey ? 10 : 0), Graphics.HCENTER | Graphics.VCENTER);
			}

			// The pause menu draws on top of everything; the selected item is white and the others
			// are a muted blue.
			if (paused) {
				int menuX = 4;
				int menuY = 5;
				int menuWidth = getWidth() - 4;
				int menuHeight = 90;
				fillTranslucentRect(g, menuX, menuY + 4, menuWidth, menuY + menuHeight - 4, 0x99000000);
				g.setColor(0xFFFFFF);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				g.drawString("Pause", 10, menuY + 11, Graphics.TOP | Graphics.LEFT);
				for (int i = 0; i < pauseMenuItems.length; i++) {
					g.setColor(pauseSelection == i ? 0xFFFFFF : 0x6B8CAD);
					g.drawString(pauseMenuItems[i], 25, menuY + 32 + i * 18, Graphics.TOP | Graphics.LEFT);
				}
			}

			if (savedMessageTimer > 0) {
				resetClip(g);
				g.setColor(0xFFFFFF);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				g.drawString("game saved", getWidth() / 2, 7, Graphics.TOP | Graphics.HCENTER);
			}
		} catch (Exception e) {
			System.out.println("paint " + e.toString());
		}
	}

	// Fills the rectangle between (x1, y1) and (x2, y2) with an ARGB colour.
	public void fillTranslucentRect(Graphics g, int x1, int y1, int x2, int y2, int color) {
		DirectGraphics direct = DirectUtils.getDirectGraphics(g);
		direct.fillPolygon(new int[] { x1, x2, x2, x1 }, 0, new int[] { y1, y1, y2, y2 }, 0, 4, color);
	}

	/**
	 * Draws the player in an 18 × 20 clip centred on posX and ending 6 pixels below posY. It also
	 * records for paint whether the shot marker was drawn.
	 */
	private void drawPlayer(Graphics g) {
		final int WALK_TILE_SIZE = 20;
		final int WALK_SPRITE_HALF_SIZE = 9;
		final int HALF_TILE_HEIGHT = 10;
		final int pX = scrollX + player.posX - WALK_SPRITE_HALF_SIZE;
		final int pY = scrollY + player.posY - 4 - HALF_TILE_HEIGHT;
		// Cleared on each call so paint sees true only if the shot marker was drawn this frame.
		muzzleFlashDrawn = false;
		// Frames outside this clip are cut off. All the sprite strip arithmetic below relies on
		// it.
		setClipRect(g, pX, pY, WALK_SPRITE_HALF_SIZE * 2, WALK_TILE_SIZE);
		// An 8 × 4 black ellipse at the foot of the box is the shadow, left out once
		// player.finished is 1.
		if (player.finished != 1) {
			g.setColor(0);
			g.fillArc(pX + WALK_SPRITE_HALF_SIZE - 4, pY + WALK_TILE_SIZE - 4, 8, 4, 0, 360);
		}
		if (player.isDead()) {
			// The dying strip is anchored at its top, so frame getDeathProgress()/2, counted from
			// the top, falls in the clip. Progress 5 shows frame 2.
			g.drawImage(playerDyingImage, pX, pY - ((player.getDeathProgress() / 2) * WALK_TILE_SIZE), Graphics.TOP | Graphics.LEFT);
		} else {
			int frameIndex = 1;
			// Standing still uses frame 1; moving uses the animation frame from the player.
			if (player.speed != 0) {
				frameIndex = player.getFrame();
			}
			// dir 0 and 2 use playerVerticalImage, and 1, 4 and 5 use playerSideImage. 3, 6 and 7 fall
			// to the mirrored branch.
			if (player.dir == 0 || player.dir == 2) {
				// With the bottom anchor at pY + 20*(frameIndex+1), the 20-pixel band frameIndex
				// counted up from the image's bottom lands in the clip.
				g.drawImage(playerVerticalImage, pX + WALK_SPRITE_HALF_SIZE, pY + (WALK_TILE_SIZE * (frameIndex + 1)), Graphics.BOTTOM | Graphics.HCENTER);
			} else if (player.dir == 4 || player.dir == 1 || player.dir == 5) {
				g.drawImage(playerSideImage, pX + WALK_SPRITE_HALF_SIZE, pY + (WALK_TILE_SIZE * (frameIndex + 1)), Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				// facing left: the right-facing sprite mirrored
				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				dg.drawImage(playerSideImage, pX + WALK_SPRITE_HALF_SIZE, pY + (WALK_TILE_SIZE * (frameIndex + 1)), Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
			}
			// Draws a 2×2 marker on the facing side. It also sets muzzleFlashDrawn, which paint
			// reads later in the same frame.
			if (player.isShooting()) {
				g.setColor(0xFFFFFF);
				if (player.dir == 0) {
					g.fillRect(pX + (WALK_SPRITE_HALF_SIZE - 1), pY + 0, 2, 1 + 1);
				} else if (player.dir == 2) {
					g.fillRect(pX + (WALK_SPRITE_HALF_SIZE - 1), pY + (HALF_TILE_HEIGHT - 1), 2, 1 + 1);
				} else if (player.dir == 4 || player.dir == 1 || player.dir == 5) {
					g.fillRect(pX + 16, pY + (HALF_TILE_HEIGHT / 2), 2, 1 + 1);
				} else {
					g.fillRect(pX + 0, pY + (HALF_TILE_HEIGHT / 2), 2, 1 + 1);
				}
				muzzleFlashDrawn = true;
			}
		}
	}

	/**
	 * Same layout as drawPlayer for a walker, skipped when it is on another floor and culled when
	 * its box lies off screen. Its shadow is dropped in state 1.
	 */
	private void drawWalker(Graphics g, Creature walker, int tileLayer) {
		if (walker.floor != tileLayer) return;
		final int WALK_TILE_SIZE = 20;
		final int WALK_SPRITE_HALF_SIZE = 9;
		final int HALF_TILE_HEIGHT = 10;
		final int pX = scrollX + walker.posX - WALK_SPRITE_HALF_SIZE;
		final int pY = scrollY + walker.posY - 4 - HALF_TILE_HEIGHT;

		// The test keeps sprites that touch the screen edge; a box wholly outside is not drawn.
		if (pX >= -WALK_SPRITE_HALF_SIZE * 2 && pX <= getWidth() && pY >= -WALK_TILE_SIZE && pY <= getHeight()) {
			setClipRect(g, pX, pY, WALK_SPRITE_HALF_SIZE * 2, WALK_TILE_SIZE);
			if (walker.state != 1) {
				g.setColor(0);
				g.fillArc(pX + WALK_SPRITE_HALF_SIZE - 4, pY + WALK_TILE_SIZE - 4, 8, 4, 0, 360);
			}
			if (walker.isDying()) {
				// Dying frames use the same top-anchored strip scheme as the player, with
				// deathFrame()/2 selecting the frame.
				g.drawImage(terroristDyingImage, pX, pY - ((walker.deathFrame() / 2) * WALK_TILE_SIZE), Graphics.TOP | Graphics.LEFT);
			} else {
				int frameIndex = 1;
				if (walker.stepLength != 0) {
					frameIndex = walker.getFrame();
				}
				if (walker.facing == 0 || walker.facing == 2) {
					g.drawImage(terroristVerticalImage, pX + WALK_SPRITE_HALF_SIZE, pY + (WALK_TILE_SIZE * (frameIndex + 1)), Graphics.BOTTOM | Graphics.HCENTER);
				} else if (walker.facing == 4 || walker.facing == 1 || walker.facing == 5) {
					g.drawImage(terroristSideImage, pX + WALK_SPRITE_HALF_SIZE, pY + (WALK_TILE_SIZE * (frameIndex + 1)), Graphics.BOTTOM | Graphics.HCENTER);
				} else {
					DirectGraphics dg = DirectUtils.getDirectGraphics(g);
					dg.drawImage(terroristSideImage, pX + WALK_SPRITE_HALF_SIZE, pY + (WALK_TILE_SIZE * (frameIndex + 1)), Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
				}
				if (walker.isShooting()) {
					g.setColor(0xFFFFFF);
					if (walker.facing == 0) {
						g.fillRect(pX + (WALK_SPRITE_HALF_SIZE - 1), pY + 0, 2, 1 + 1);
					} else if (walker.facing == 2) {
						g.fillRect(pX + (WALK_SPRITE_HALF_SIZE - 1), pY + (HALF_TILE_HEIGHT - 1), 2, 1 + 1);
					} else if (walker.facing == 4 || walker.facing == 1 || walker.facing == 5) {
						g.fillRect(pX + 16, pY + (HALF_TILE_HEIGHT / 2), 2, 1 + 1);
					} else {
						g.fillRect(pX + 0, pY + (HALF_TILE_HEIGHT / 2), 2, 1 + 1);
					}
				}
			}
		}
	}

	/**
	 * Draws a shooter with the hostage sprite strips. It skips shooters on another floor or in
	 * state 4, and drops the shadow in state 3.
	 */
	private void drawShooter(Graphics g, Monster shooter, int tileLayer) {
		if (shooter.floor != tileLayer) return;
		if (shooter.state == 4) return;
		final int WALK_TILE_SIZE = 20;
		final int WALK_SPRITE_HALF_SIZE = 9;
		final int HALF_TILE_HEIGHT = 10;
		final int pX = scrollX + shooter.posX - WALK_SPRITE_HALF_SIZE;
		final int pY = scrollY + shooter.posY - 4 - HALF_TILE_HEIGHT;

		if (pX >= -WALK_SPRITE_HALF_SIZE * 2 && pX <= getWidth() && pY >= -WALK_TILE_SIZE && pY <= getHeight()) {
			setClipRect(g, pX, pY, WALK_SPRITE_HALF_SIZE * 2, WALK_TILE_SIZE);
			if (shooter.state != 3) {
				g.setColor(0);
				g.fillArc(pX + WALK_SPRITE_HALF_SIZE - 4, pY + WALK_TILE_SIZE - 4, 8, 4, 0, 360);
			}
			if (shooter.isIncapacitated()) {
				// The hurt strip is top-anchored, with frame getHurtProgress()/2.
				g.drawImage(hostageDyingImage, pX, pY - ((shooter.getHurtProgress() / 2) * WALK_TILE_SIZE), Graphics.TOP | Graphics.LEFT);
			} else {
				int frameIndex = 1;
				if (shooter.moveDistance != 0) {
					frameIndex = shooter.getFrame();
				}
				if (shooter.facing == 0 || shooter.facing == 2) {
					g.drawImage(hostageVerticalImage, pX + WALK_SPRITE_HALF_SIZE, pY + (WALK_TILE_SIZE * (frameIndex + 1)), Graphics.BOTTOM | Graphics.HCENTER);
				} else if (shooter.facing == 4 || shooter.facing == 1 || shooter.facing == 5) {
					g.drawImage(hostageSideImage, pX + WALK_SPRITE_HALF_SIZE, pY + (WALK_TILE_SIZE * (frameIndex + 1)), Graphics.BOTTOM | Graphics.HCENTER);
				} else {
					DirectGraphics dg = DirectUtils.getDirectGraphics(g);
					dg.drawImage(hostageSideImage, pX + WALK_SPRITE_HALF_SIZE, pY + (WALK_TILE_SIZE * (frameIndex + 1)), Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
				}
			}
		}
	}

	/**
	 * Converts pixel coordinates on the player's layer to a cell, flipping the row. For example,
	 * (40, 50) is column 2 and row 2 from the top, stored at index height - 3. Any out-of-range
	 * position returns 0.
	 */
	public byte getTile(int kind, int x, int y) {
		try {
			return tiles[layer][kind][x / 18][tiles[layer][kind][0].length - y / 20 - 1];
		} catch (Exception e) {
		}

		return 0;
	}

	/**
	 * Same lookup on a given layer, but an out-of-range position or layer returns 100.
	 */
	public byte getTileOnLayer(int wantedLayer, int kind, int x, int y) {
		try {
			return tiles[wantedLayer][kind][x / 18][tiles[wantedLayer][kind][0].length - y / 20 - 1];
		} catch (Exception e) {
		}

		return 100;
	}

	/**
	 * Writes a cell on the current layer from pixel coordinates; writes outside the map are
	 * silently ignored.
	 */
	public void setTile(int type, int x, int y, byte val) {
		try {
			tiles[layer][type][x / 18][tiles[layer][type][0].length - y / 20 - 1] = val;
		} catch (Exception e) {
		}
	}

	/**
	 * Unlike setTile, x and y here are raw array indices: a column and a bottom-up row, not
	 * pixels.
	 */
	public void setTileOnLayer(int wantedLayer, int type, int x, int y, byte val) {
		try {
			tiles[wantedLayer][type][x][y] = val;
		} catch (Exception e) {
		}
	}

	/**
	 * Adds the running stretch to elapsedMillis. Does nothing while paused. A dialog has already
	 * added its time, so keyPressed restarts sessionStart before pausing in one.
	 */
	public void pauseGame() {
		if (paused) return;
		pauseSelection = 0;
		paused = true;
		elapsedMillis += (System.currentTimeMillis() - sessionStart);
	}

	/**
	 * Ignored until loading and the post-load hold are over. Synchronized so a key cannot
	 * interleave with another key handler on this canvas.
	 */
	public synchronized void keyPressed(int keyCode) {
		if (!isGameActive()) return;

		// Key code -7 pauses. In a dialog the stretch was already banked by showDialogText, so
		// sessionStart is moved first and pauseGame adds almost nothing.
		if (keyCode == -7 && !paused) {
			if (state == 2) {
				sessionStart = System.currentTimeMillis();
			}
			pauseGame();
			return;
		}
		if (paused) {
			// Up and down wrap around the three menu items, so up from Continue selects Exit Game.
			if (getGameAction(keyCode) == Canvas.UP) {
				pauseSelection = pauseSelection > 0 ? pauseSelection - 1 : pauseMenuItems.length - 1;
			} else if (getGameAction(keyCode) == Canvas.DOWN) {
				pauseSelection = pauseSelection < pauseMenuItems.length - 1 ? pauseSelection + 1 : 0;
			} else if (getGameAction(keyCode) == Canvas.FIRE || keyCode == -5) {
				// Continue has no case and only resumes. Restart rebuilds the level. Exit ends the
				// loop, and run then calls back to the menu.
				switch (pauseSelection) {
				case 1:
					startLevel();
					break;
				case 2:
					exitGame(true);
					break;
				}
				// Every confirm in the menu resumes play and restarts the running stretch.
				paused = false;
				sessionStart = System.currentTimeMillis();
			}
			return;
		} else {
			// In a text dialog, a closing key ends it and resumes the clock; a forced dialog
			// instead stops the game thread.
			if (state == 2) {
				boolean clear = false;
				if (keyCode == -6 || getGameAction(keyCode) == Canvas.FIRE || keyCode == -5) {
					if (dialogForced) {
						sessionStart = System.currentTimeMillis();
						exitGame(false);
						return;
					}
					state = 0;
					clear = true;
					sessionStart = System.currentTimeMillis();
				}
				// Scrolling is only possible with more than two lines, and dialogIndex stays
				// between 0 and length - 2.
				if (dialogLines.length > 2) {
					if (getGameAction(keyCode) == Canvas.UP) {
						if (dialogIndex > 0) {
							dialogIndex--;
							clear = true;
						}
					}
					if (getGameAction(keyCode) == Canvas.DOWN) {
						if (dialogIndex < dialogLines.length - 2) {
							clear = true;
							dialogIndex++;
						}
					}
					updateDialogPage();
				}
				showHint = false;
				// On level 1, a key that neither closed nor scrolled the dialog shows the hint box
				// while stageScript.step is below 2.
				if (!clear) {
					if (level == 1) {
						if (stageScript.step < 2) showHint = true;
					}
				}
				return;
			}

			// A conversation steps through the hostage's script. At the end it rewinds, and any
			// key other than FIRE returns to play.
			if (state == 1) {

				if (talkingHostage.canAdvance()) {
					talkingHostage.advanceScript();
				} else {
					talkingHostage.rewindScript();
					// Control continues below, so a key that ends the conversation here is also
					// handled as a movement or action key in the state 0 block.
					if (getGameAction(keyCode) != Canvas.FIRE) state = 0;
				}
			}
		}
		// Level 1, stage step 9: when no weapon switch has started and the slot is not 2, a
		// tutorial step starts after this key is handled unless the key moved the slot to 2.
		boolean action = false;
		if (level == 1 && stageScript.step == 9) {
			if (stageScript.stepStart == 0 && player.slot != 2) {
				action = true;
			}
		}
		if (state == 0) {
			// Navigation keys work through game actions, except that number keys are excluded here
			// so they reach the configurable key options below.
			if (getGameAction(keyCode) == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
				player.setDirection(0);
			} else if (keyCode == midlet.getOptionValue((byte) 0)) {
				player.setDirection(0);
			} else if (getGameAction(keyCode) == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
				player.setDirection(2);
			} else if (keyCode == midlet.getOptionValue((byte) 1)) {
				player.setDirection(2);
			} else if (getGameAction(keyCode) == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
				player.setDirection(3);
			} else if (keyCode == midlet.getOptionValue((byte) 2)) {
				player.setDirection(3);
			} else if (getGameAction(keyCode) == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
				player.setDirection(1);
			} else if (keyCode == midlet.getOptionValue((byte) 3)) {
				player.setDirection(1);
			} else if (keyCode == midlet.getOptionValue((byte) 5)) {
				player.setDirection(4);
			} else if (keyCode == midlet.getOptionValue((byte) 7)) {
				player.setDirection(5);
			} else if (keyCode == midlet.getOptionValue((byte) 6)) {
				player.setDirection(6);
			} else if (keyCode == midlet.getOptionValue((byte) 4)) {
				player.setDirection(7);
			} else if ((getGameAction(keyCode) == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) && keyCode != -6 || keyCode == -5) {
				player.attack();
			} else if (keyCode == midlet.getOptionValue((byte) 8)) {
				player.attack();
			} else if (keyCode == midlet.getOptionValue((byte) 9)) {
				player.reload();
			} else if (keyCode == midlet.getOptionValue((byte) 11)) {
				player.advanceSlot();
				// During the level 1 tutorial step the slot advances a second time when the first
				// advance did not land on 2.
				if (action) {
					if (player.slot != 2) player.advanceSlot();
				}
			} else if (keyCode == midlet.getOptionValue((byte) 10) || keyCode == -6) {
				player.interact();
			}
		}
		// If the slot is still not 2, the tutorial step is marked started, the player stops and
		// tutorial text 14 opens as a dialog.
		if (action) {
			if (player.slot != 2) {
				stageScript.stepStart = 1;
				player.stop();
				showDialogText(GameText.tutorialTexts[14]);
			}
		}
	}

	/**
	 * Only slot 1 repeats its attack while FIRE is held, and only in normal play.
	 */
	public synchronized void keyRepeated(int keyCode) {
		if (!isGameActive()) return;
		if (state == 0) {
			if (player.slot == 1) {
				if (getGameAction(keyCode) == Canvas.FIRE) {
					player.attack();
				}
			}
		}
	}

	/**
	 * Any key release stops the player, whichever key it was.
	 */
	public synchronized void keyReleased(int keyCode) {
		if (!isGameActive()) return;
		if (paused) return;
		player.stop();
	}

	/**
	 * Signals run to leave its loop; run then picks the midlet callback from dialogForced and
	 * returnToMenu.
	 */
	public void exitGame(boolean menu) {
		returnToMenu = menu;
		stopped = true;
		gameThread = null;
		System.gc();
	}

	/**
	 * Resource name is level_kind, with _layer appended for layers above 0. For example, level 3,
	 * kind 1, layer 2 reads /3_1_2.dat.
	 */
	public byte[][] loadLevelData(int level, int kind, int layer, int colCount, int rowCount) {
		if (layer == 0) {
			return readMapFile(level + "_" + kind, colCount, rowCount);
		}
		return readMapFile(level + "_" + kind + "_" + layer, colCount, rowCount);
	}

	/**
	 * Reads rowCount blocks of colCount bytes in file order, one per outer index. On failure it
	 * prints the error and returns whatever data holds: null, or the array with only the rows read
	 * so far.
	 */
	public byte[][] readMapFile(String name, int colCount, int rowCount) {
		byte[][] data = null;
		try {
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/" + name + ".dat"));
			System.gc();
			data = new byte[rowCount][colCount];
			for (int i = 0; i < rowCount; i++) {
				is.readFully(data[i]);
			}
			is.close();
			return data;
		} catch (Exception e) {
			System.out.println(e);
		}

		return data;
	}

	/**
	 * Sets the level to the one after the midlet's current level and rebuilds it.
	 */
	public void advanceLevel() {
		level = midlet.getCurrentLevel() + 1;
		startLevel();
	}

	/**
	 * Starting a new conversation rewinds the hostage's script; calling again during one continues
	 * it. The first line is advanced at once.
	 */
	public void startDialog(Monster hostage) {
		if (state != 1) hostage.rewindScript();
		state = 1;
		talkingHostage = hostage;

		hostage.advanceScript();
	}

	/**
	 * A dialog opened here ends the game when it is closed. When complete is true, sound 2 plays
	 * and the flag is later passed to updateGameFlag.
	 */
	public void showDialog(String s, boolean complete) {
		dialogForced = true;
		confirmFlag = complete;
		if (complete) midlet.playSound(2);
		showDialogText(s);
	}

	/**
	 * Opens a text dialog: the player stops, the text is wrapped 30 pixels narrower than the
	 * screen and starts at its first line, and the running stretch is banked so the timer stops.
	 */
	public void showDialogText(String s) {
		player.stop();
		state = 2;
		dialogLines = midlet.wrapText(s, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), getWidth() - 30);
		dialogIndex = 0;
		updateDialogPage();
		showHint = false;
		// Banking here is why keyPressed restarts sessionStart when the dialog closes or before
		// pausing in it.
		elapsedMillis += System.currentTimeMillis() - sessionStart;
	}

	/**
	 * Frame 3 when the text fits on one page, 1 at the top, 0 in the middle, and 2 on the last
	 * page.
	 */
	public void updateDialogPage() {
		if (dialogLines.length <= 2) {
			meterFrame = 3;
		} else if (dialogIndex == 0) {
			meterFrame = 1;
		} else if (dialogIndex < dialogLines.length - 2) {
			meterFrame = 0;
		} else {
			meterFrame = 2;
		}
	}

	/**
	 * Builds the whole level. It loads the tile sheet and maps, places the player, counts the
	 * object codes so the actor arrays are sized exactly, creates and configures the actors,
	 * resets the bullets and script, positions the camera, and starts the game thread if none
	 * runs. loading is true for the duration.
	 */
	public void startLevel() {
		loading = true;
		loadStart = 0;
		paused = false;
		dialogForced = false;
		// Every counter is zeroed; the counting pass below sets group 1 again.
		for (int i = 0; i < counters.length; i++) {
			for (int j = 0; j < counters[i].length; j++) {
				counters[i][j] = 0;
			}
		}
		layer = 0;
		// Levels 7 and 10 start on layer 1.
		if (level == 7 || level == 10) layer = 1;
		tileImage = null;
		System.gc();
		try {
			// The entry for level - 1 selects the sheet. Entries 0 and 2 load an image; an
			// exception is swallowed and leaves tileImage null.
			switch (tileSetIndex[level - 1]) {
			case 0:
				tileImage = Image.createImage("/im.png");
				break;

			case 2:
				tileImage = Image.createImage("/ih.png");
				break;
			}
		} catch (Exception e) {
		}

		// Kind 2 is loaded from the kind 1 file, so it starts as a copy of the object codes.
		tiles = new byte[layerCounts[level]][3][][];
		// levels above 9 reuse the map files of level 9
		int nativeLevel = level > 9 ? 9 : level;
		for (int z = 0; z < tiles.length; z++) {
			// Heights are passed as colCount and widths as rowCount, so each map comes back
			// indexed [column][row] as paint expects.
			tiles[z][0] = loadLevelData(nativeLevel, 0, z, levelHeights[level], levelWidths[level]);
			tiles[z][1] = loadLevelData(nativeLevel, 1, z, levelHeights[level], levelWidths[level]);
			tiles[z][2] = loadLevelData(nativeLevel, 1, z, levelHeights[level], levelWidths[level]);
		}
		// The start cell is turned into the centre of that cell in pixels, for example column 1
		// and row 20 give (27, 410).
		player.spawn(startColumns[level] * 18 + 9, startRows[level] * 20 + 10, 0);
		if (level == 8 || level == 2 || level == 3 || level == 4 || level == 5 || level == 6 || level == 7 || level == 9 || level == 10 || level == 11 || level == 12) {
			player.addStock(0, 30);
		}
		if (level == 1) {
			player.health = 50;
			player.armor = 0;
		}
		// First pass only counts codes so that the arrays below can be allocated at their final
		// size; it must test the same conditions as the creation pass.
		int trapCount = 0;
		int crawlerCount = 0;
		int hostageCount = 0;
		int itemCount = 0;
		for (int z = 0; z < tiles.length; z++) {
			for (int x = 0; x < tiles[z][1].length; x++) {
				for (int y = 0; y < tiles[z][1][x].length; y++) {
					if (tiles[z][1][x][y] == 110 || tiles[z][1][x][y] == 111) {
						trapCount++;
					}
					if (tiles[z][1][x][y] >= 61 && tiles[z][1][x][y] <= 68) {
						incrementCounter(1, 0);
						crawlerCount++;
					}
					if (tiles[z][1][x][y] >= 71 && tiles[z][1][x][y] <= 78 && level < 10) {
						incrementCounter(1, 1);
						hostageCount++;
					}
					if (tiles[z][1][x][y] >= 81 && tiles[z][1][x][y] <= 86 && (level != 1 || tiles[z][1][x][y] != 83)) {
						itemCount++;
					}
					// Item cells with codes 51-59 and 81-89, except 83 and 85, are marked 100 in
					// the kind 2 copy.
					if (tiles[z][1][x][y] > 50 && tiles[z][1][x][y] < 60 || tiles[z][1][x][y] > 80 && tiles[z][1][x][y] < 90) {
						if (tiles[z][1][x][y] != 83 && tiles[z][1][x][y] != 85) tiles[z][2][x][y] = 100;
					}
				}
			}
		}
		// Level 10 counts no hostage codes (level < 10 above) but gets one shooter built by hand
		// after the loop. Its key tile 82 becomes player.hasKey instead of a pickup, so one pickup
		// slot is given back.
		if (level == 10) {
			incrementCounter(1, 1);
			hostageCount++;
			itemCount--;
		}
		// Level 1 places one extra pickup beside its health item, so one more slot is reserved.
		if (level == 1) itemCount++;
		hazards = new Trap[trapCount];
		int idx = 0;
		walkers = new Creature[crawlerCount];
		int idx2 = 0;
		shooters = new Monster[hostageCount];
		int idx3 = 0;
		pickups = new Pickup[itemCount];
		int idx4 = 0;
		// Creation pass in the same order as the count; idx, idx2, idx3 and idx4 are the next free
		// slot in each array.
		for (int z = 0; z < tiles.length; z++) {
			for (int x = 0; x < tiles[z][1].length; x++) {
				for (int y = 0; y < tiles[z][1][x].length; y++) {
					if (tiles[z][1][x][y] == 110 || tiles[z][1][x][y] == 111) {
						hazards[idx] = new Trap(this);
						hazards[idx].place(z, x, y);
						if (level == 1) hazards[idx].setLocked(true);
						// On level 4 every trap starts locked except the four at these layer, column
						// and row positions.
						if (level == 4 && !hazards[idx].isAt(0, 0, 2) && !hazards[idx].isAt(0, 24, 7) && !hazards[idx].isAt(0, 26, 13) && !hazards[idx].isAt(0, 17, 21)) hazards[idx].setLocked(true);
						idx++;
					}
					if (tiles[z][1][x][y] >= 61 && tiles[z][1][x][y] <= 68) {
						walkers[idx2] = new Creature(this);
						// The facing is code - 61, so 61 to 68 give directions 0 to 7. The row is
						// flipped back to a top-down pixel centre.
						walkers[idx2++].spawn(z, x * 18 + 9, (levelHeights[level] - y - 1) * 20 + 10, (byte) (tiles[z][1][x][y] - 61));
					}
					if (tiles[z][1][x][y] >= 71 && tiles[z][1][x][y] <= 78 && level < 10) {
						shooters[idx3] = new Monster(this);
						// Each shooter gets a patrol path of two-value steps per level. On levels
						// 3, 5, 8 and 9 the path depends on the spawn position, and shooters
						// matching none get the single step {1, 0}.
						shooters[idx3].spawn(z, x * 18 + 9, (levelHeights[level] - y - 1) * 20 + 10, tiles[z][1][x][y] - 71);
						if (level == 1) {
							shooters[idx3].setPath(new int[][] { { -2, 0 }, { 0, 6 }, { -1, 0 }, { 0, 11 } });
							shooters[idx3++].setScript(GameText.speakerIndices, GameText.hostageShoutTexts);
						} else if (level == 2) {
							shooters[idx3++].setPath(new int[][] { { -13, 0 }, { 0, -5 }, { 2, 0 }, { 0, 2 }, { 11, 0 }, { 0, -4 }, { -7, 0 }, { 0, 6 }, { -5, 0 }, { 0, 2 }, { -2, 0 }, { 0, -4 }, { -4, 0 } });
						} else if (level == 3) {
							Monster shooter = shooters[idx3];
							if (shooter.isAt(0, 1, 8)) {
								shooter.setPath(new int[][] { { 1, 0 }, { 0, 3 }, { 4, 0 }, { 0, -4 }, { 4, 0 }, { 0, 10 } });
							} else if (shooter.isAt(0, 5, 8)) {
								shooter.setPath(new int[][] { { 1, 0 }, { 0, -1 }, { 4, 0 }, { 0, 10 } });
							} else if (shooter.isAt(0, 8, 18)) {
								shooter.setPath(new int[][] { { 3, 0 }, { 0, 4 }, { -1, 0 }, { 0, 14 } });
							} else if (shooter.isAt(0, 14, 18)) {
								shooter.setPath(new int[][] { { -3, 0 }, { 0, 4 }, { -1, 0 }, { 0, 14 } });
							} else if (shooter.isAt(0, 15, 11)) {
								shooter.setPath(new int[][] { { 3, 0 }, { 0, 8 }, { -8, 0 }, { 0, 3 } });
							} else if (shooter.isAt(0, 15, 9)) {
								shooter.setPath(new int[][] { { 3, 0 }, { 0, 6 }, { -8, 0 }, { 0, 3 } });
							} else if (shooter.isAt(1, 2, 2)) {
								shooter.setPath(new int[][] { { 0, -5 }, { 5, 0 }, { 0, -8 }, { -1, 0 }, { 0, -3 }, { -5, 0 }, { 0, 3 }, { 5, 0 }, { 0, 1 }, { 4, 0 }, { 0, 14 } });
							} else if (shooter.isAt(1, 3, 2)) {
								shooter.setPath(new int[][] { { 0, -5 }, { 4, 0 }, { 0, -8 }, { -1, 0 }, { 0, -3 }, { -5, 0 }, { 0, 3 }, { 5, 0 }, { 0, 1 }, { 4, 0 }, { 0, 14 } });
							} else if (shooter.isAt(1, 4, 2)) {
								shooter.setPath(new int[][] { { 0, -5 }, { 3, 0 }, { 0, -8 }, { -1, 0 }, { 0, -3 }, { -5, 0 }, { 0, 3 }, { 5, 0 }, { 0, 1 }, { 4, 0 }, { 0, 14 } });
							} else if (shooter.isAt(1, 4, 12)) {
								shooter.setPath(new int[][] { { 0, 2 }, { 3, 0 }, { 0, -5 }, { -1, 0 }, { 0, -3 }, { -5, 0 }, { 0, 3 }, { 5, 0 }, { 0, 1 }, { 4, 0 }, { 0, 14 } });
							} else if (shooter.isAt(1, 15, 18)) {
								shooter.setPath(new int[][] { { 0, 4 }, { -8, 0 }, { 0, -1 }, { -1, 0 }, { 0, -3 }, { -5, 0 }, { 0, 3 }, { 5, 0 }, { 0, 1 }, { 4, 0 }, { 0, 14 } });
							} else if (shooter.isAt(1, 18, 1)) {
								shooter.setPath(new int[][] { { 0, -3 }, { -5, 0 }, { 0, -3 }, { -6, 0 }, { 0, -8 }, { -1, 0 }, { 0, -3 }, { -5, 0 }, { 0, 3 }, { 5, 0 }, { 0, 1 }, { 4, 0 }, { 0, 14 } });
							} else if (shooter.isAt(2, 10, 1)) {
								shooter.setPath(new int[][] { { 0, -6 }, { 1, 0 }, { 0, -3 }, { -2, 0 }, { 0, 3 }, { -2, 0 }, { 0, -8 }, { -1, 0 }, { 0, -3 }, { -5, 0 }, { 0, 3 }, { 5, 0 }, { 0, 1 }, { 4, 0 }, { 0, 14 } });
							} else {
								shooter.setPath(new int[][] { { 1, 0 } });
							}
							idx3++;
						} else if (level == 5) {
							Monster shooter = shooters[idx3];
							if (shooter.isAt(0, 5, 11)) {
								shooter.setPath(new int[][] { { 0, -2 }, { -4, 0 }, { 0, 11 }, { 6, 0 }, { 0, 4 }, { 5, 0 }, { 0, 14 }, { -3, 0 }, { 0, 16 } });
							} else if (shooter.isAt(0, 1, 31)) {
								shooter.setPath(new int[][] { { 0, 5 }, { 5, 0 }, { 0, 11 }, { -1, 0 }, { 0, 2 }, { -4, 0 }, { 0, 11 }, { 6, 0 }, { 0, 4 }, { 5, 0 }, { 0, 14 }, { -3, 0 }, { 0, 16 } });
							} else if (shooter.isAt(0, 19, 31)) {
								shooter.setPath(new int[][] { { 0, 6 }, { -11, 0 }, { 0, 11 }, { 3, 0 }, { 0, 12 }, { -4, 0 }, { 0, 4 }, { 5, 0 }, { 0, 14 }, { -3, 0 }, { 0, 16 } });
							} else if (shooter.isAt(0, 19, 9)) {
								shooter.setPath(new int[][] { { 0, -3 }, { -6, 0 }, { 0, -2 }, { -2, 0 }, { 0, 12 }, { -4, 0 }, { 0, 4 }, { 5, 0 }, { 0, 14 }, { -3, 0 }, { 0, 16 } });
							} else if (shooter.isAt(1, 6, 22)) {
								shooter.setPath(new int[][] { { 0, 7 }, { 3, 0 }, { 0, 16 } });
							} else if (shooter.isAt(1, 19, 24)) {
								shooter.setPath(new int[][] { { 0, 5 }, { -5, 0 }, { 0, 3 }, { -5, 0 }, { 0, 16 } });
							} else if (shooter.isAt(1, 1, 2)) {
								shooter.setPath(new int[][] { { 0, -3 }, { 8, 0 }, { 0, 5 } });
							} else if (shooter.isAt(1, 19, 2)) {
								shooter.setPath(new int[][] { { 0, -3 }, { -10, 0 }, { 0, 5 } });
							} else {
								shooter.setPath(new int[][] { { 1, 0 } });
							}
							idx3++;
						} else if (level == 6) {
							shooters[idx3++].setPath(new int[][] { { 0, 0 } });
						} else if (level == 7) {
							shooters[idx3++].setPath(new int[][] { { 0, 0 } });
						} else if (level == 8) {
							Monster shooter = shooters[idx3];
							if (shooter.isAt(0, 1, 27)) {
								shooter.setPath(new int[][] { { 3, 0 }, { 0, 3 }, { -3, 0 }, { 0, 6 }, { 3, 0 }, { 0, 4 }, { 2, 0 }, { 0, 11 }, { 4, 0 }, { 0, -9 }, { 2, 0 }, { 0, 15 } });
							} else if (shooter.isAt(0, 12, 27)) {
								shooter.setPath(new int[][] { { 0, 3 }, { 12, 0 }, { 0, 20 }, { -7, 0 }, { 0, -8 }, { -5, 0 }, { 0, 15 } });
							} else if (shooter.isAt(0, 24, 27)) {
								shooter.setPath(new int[][] { { -3, 0 }, { 0, 3 }, { 3, 0 }, { 0, 20 }, { -7, 0 }, { 0, -8 }, { -5, 0 }, { 0, 15 } });
							} else {
								shooter.setPath(new int[][] { { 1, 0 } });
							}
							idx3++;
						} else if (level == 9) {
							Monster shooter = shooters[idx3];
							if (shooter.isAt(1, 1, 36)) {
								shooter.setPath(new int[][] { { 2, 0 }, { 0, 24 }, { 11, 0 }, { 0, -9 }, { -8, 0 }, { 0, -6 }, { 3, 0 }, { 0, -1 }, { 1, 0 }, { 0, 2 }, { 4, 0 }, { 0, 13 }, { 5, 0 }, { 0, 13 } });
							} else if (shooter.isAt(1, 1, 27)) {
								shooter.setPath(new int[][] { { 2, 0 }, { 0, 15 }, { 11, 0 }, { 0, -9 }, { -8, 0 }, { 0, -6 }, { 3, 0 }, { 0, -1 }, { 1, 0 }, { 0, 2 }, { 4, 0 }, { 0, 13 }, { 5, 0 }, { 0, 13 } });
							} else if (shooter.isAt(1, 1, 21)) {
								shooter.setPath(new int[][] { { 2, 0 }, { 0, 9 }, { 11, 0 }, { 0, -9 }, { -8, 0 }, { 0, -6 }, { 3, 0 }, { 0, -1 }, { 1, 0 }, { 0, 2 }, { 4, 0 }, { 0, 13 }, { 5, 0 }, { 0, 13 } });
							} else if (shooter.isAt(1, 1, 18)) {
								shooter.setPath(new int[][] { { 2, 0 }, { 0, 6 }, { 11, 0 }, { 0, -9 }, { -8, 0 }, { 0, -6 }, { 3, 0 }, { 0, -1 }, { 1, 0 }, { 0, 2 }, { 4, 0 }, { 0, 13 }, { 5, 0 }, { 0, 13 } });
							} else if (shooter.isAt(1, 1, 15)) {
								shooter.setPath(new int[][] { { 2, 0 }, { 0, 3 }, { 11, 0 }, { 0, -9 }, { -7, 0 }, { 0, -6 }, { 2, 0 }, { 0, -1 }, { 1, 0 }, { 0, 2 }, { 4, 0 }, { 0, 13 }, { 5, 0 }, { 0, 13 } });
							} else if (shooter.isAt(1, 26, 15)) {
								shooter.setPath(new int[][] { { -2, 0 }, { 0, 3 }, { 4, 0 }, { 0, -23 }, { -12, 0 }, { 0, 9 }, { -1, 0 }, { 0, 5 }, { -8, 0 }, { 0, -6 }, { 2, 0 }, { 0, -1 }, { 1, 0 }, { 0, 2 }, { 4, 0 }, { 0, 13 }, { 5, 0 }, { 0, 13 } });
							} else if (shooter.isAt(1, 20, 5)) {
								shooter.setPath(new int[][] { { 4, 0 }, { 0, -3 }, { 2, 0 }, { 0, -4 }, { 2, 0 }, { 0, -23 }, { -12, 0 }, { 0, 9 }, { -1, 0 }, { 0, 5 }, { -8, 0 }, { 0, -6 }, { 2, 0 }, { 0, -1 }, { 1, 0 }, { 0, 2 }, { 4, 0 }, { 0, 13 }, { 5, 0 }, { 0, 13 } });
							} else {
								shooter.setPath(new int[][] { { 1, 0 } });
							}
							idx3++;
						}
					}
					if (tiles[z][1][x][y] >= 81 && tiles[z][1][x][y] <= 86) {
						// On level 10 the key cell is cleared in both object copies and the player
						// starts holding the key.
						if (level == 10 && tiles[z][1][x][y] == 82) {
							if (level == 10 && tiles[z][1][x][y] == 82) {
								tiles[z][1][x][y] = 0;
								tiles[z][2][x][y] = 0;
								player.hasKey = true;
							}
						} else if (level != 1 || tiles[z][1][x][y] != 83) {
							pickups[idx4] = new Pickup(this);
							pickups[idx4++].place(z, x, y, (byte) (tiles[z][1][x][y] - 81));
							// On level 1 the health pickup adds a kind 2 pickup three columns
							// right and two rows lower in the stored order.
							if (level == 1 && tiles[z][1][x][y] == 81) {
								pickups[idx4] = new Pickup(this);
								pickups[idx4++].place(z, x + 3, y - 2, (byte) 2);
							}
						}
					}
				}
			}
		}
		// Fills shooters[0], reserved by the count adjustment above. x 369 is the centre of column
		// 20 (20*18 + 9), and its row is stored row 5 of layer 1, whose code gives the facing.
		if (level == 10) {
			shooters[0] = new Monster(this);
			shooters[0].spawn(1, 369, (levelHeights[level] - 5 - 1) * 20 + 10, tiles[1][1][20][5] - 71);
			shooters[0].setPath(new int[][] { { 4, 0 }, { 0, -3 }, { 2, 0 }, { 0, -4 }, { 2, 0 }, { 0, -23 }, { -12, 0 }, { 0, 9 }, { -1, 0 }, { 0, 5 }, { -8, 0 }, { 0, -6 }, { 2, 0 }, { 0, -1 }, { 1, 0 }, { 0, 2 }, { 4, 0 }, { 0, 13 }, { 5, 0 }, { 0, 13 } });
		}
		// Walkers get level-specific paths matched by layer and position; a walker that matches
		// none keeps whatever path it had from spawn.
		for (int i = 0; i < walkers.length; i++) {
			final Creature walker = walkers[i];
			if (level == 2) {
				if (walker.isAtPosition(0, 9, 9)) {
					walker.setPath(new int[][] { { 0, 2 }, { 0, -2 } });
				} else if (walker.isAtPosition(0, 11, 11)) {
					walker.setPath(new int[][] { { 0, 4 }, { 0, -4 } });
				} else if (walker.isAtPosition(0, 13, 9)) {
					walker.setPath(new int[][] { { 0, 2 }, { 0, -2 } });
				} else if (walker.isAtPosition(0, 7, 4)) {
					walker.setPath(new int[][] { { -4, 0 }, { 0, 2 }, { 4, 0 }, { 0, -2 } });
				} else if (walker.isAtPosition(0, 15, 4)) {
					walker.setPath(new int[][] { { 0, 2 }, { 5, 0 }, { 0, -2 }, { -5, 0 } });
				} else if (walker.isAtPosition(0, 2, 12)) {
					walker.setPath(new int[][] { { 0, 3 }, { 0, -3 } });
				} else if (walker.isAtPosition(0, 17, 10)) {
					walker.setPath(new int[][] { { 0, 2 }, { 0, -2 } });
				} else if (walker.isAtPosition(0, 9, 16)) {
					walker.setPath(new int[][] { { 1, 0 }, { -1, 0 } });
				} else if (walker.isAtPosition(0, 11, 16)) {
					walker.setPath(new int[][] { { 0, 2 }, { 0, -2 } });
				} else if (walker.isAtPosition(0, 18, 19)) {
					walker.setPath(new int[][] { { -4, 0 }, { 4, 0 } });
				} else if (walker.isAtPosition(1, 7, 12)) {
					walker.setPath(new int[][] { { 4, 0 }, { -4, 0 } });
				} else if (walker.isAtPosition(1, 5, 8)) {
					walker.setPath(new int[][] { { 0, -3 }, { 0, 3 } });
				} else if (walker.isAtPosition(1, 11, 9)) {
					walker.setPath(new int[][] { { -4, 0 }, { 4, 0 } });
				}
			} else if (level == 3) {
				if (walker.isAtPosition(0, 1, 12)) {
					walker.setPath(new int[][] { { 3, 0 }, { 0, 1 }, { -3, 0 }, { 0, -1 } });
				} else if (walker.isAtPosition(0, 8, 5)) {
					walker.setPath(new int[][] { { 3, 0 }, { 0, 3 }, { -3, 0 }, { 0, -3 } });
				} else if (walker.isAtPosition(0, 9, 10)) {
					walker.setPath(new int[][] { { 0, 3 }, { 0, -3 } });
				} else if (walker.isAtPosition(0, 11, 12)) {
					walker.setPath(new int[][] { { 0, 6 }, { 0, -6 } });
				} else if (walker.isAtPosition(0, 12, 9)) {
					walker.setPath(new int[][] { { 0, 3 }, { 0, -3 } });
				} else if (walker.isAtPosition(0, 14, 4)) {
					walker.setPath(new int[][] { { 0, 2 }, { 0, -2 } });
				} else if (walker.isAtPosition(0, 8, 17)) {
					walker.setPath(new int[][] { { 2, 0 }, { -2, 0 } });
				} else if (walker.isAtPosition(0, 12, 17)) {
					walker.setPath(new int[][] { { 2, 0 }, { -2, 0 } });
				} else if (walker.isAtPosition(0, 19, 17)) {
					walker.setPath(new int[][] { { 0, 3 }, { 0, -3 } });
				} else if (walker.isAtPosition(0, 17, 10)) {
					walker.setPath(new int[][] { { 0, 2 }, { 0, -2 } });
				}
			} else if (level == 4) {
				if (walker.isAtPosition(0, 5, 29)) {
					// Level 4 walker paths pass false as a second argument to setPath, which the
					// other levels leave out.
					walker.setPath(new int[][] { { 0, 3 } }, false);
				} else if (walker.isAtPosition(0, 10, 28)) {
					walker.setPath(new int[][] { { 0, 3 } }, false);
				} else if (walker.isAtPosition(0, 15, 29)) {
					walker.setPath(new int[][] { { 0, 3 } }, false);
				} else if (walker.isAtPosition(0, 27, 27)) {
					walker.setPath(new int[][] { { -2, 0 } }, false);
				} else if (walker.isAtPosition(0, 5, 23)) {
					walker.setPath(new int[][] { { 0, 3 } }, false);
				} else if (walker.isAtPosition(0, 8, 22)) {
					walker.setPath(new int[][] { { 0, 3 } }, false);
				} else if (walker.isAtPosition(0, 13, 22)) {
					walker.setPath(new int[][] { { 0, 3 } }, false);
				} else if (walker.isAtPosition(0, 21, 23)) {
					walker.setPath(new int[][] { { 3, 0 } }, false);
				} else if (walker.isAtPosition(0, 27, 21)) {
					walker.setPath(new int[][] { { -2, 0 } }, false);
				} else if (walker.isAtPosition(0, 1, 20)) {
					walker.setPath(new int[][] { { 3, 0 } }, false);
				} else if (walker.isAtPosition(0, 1, 16)) {
					walker.setPath(new int[][] { { 3, 0 } }, false);
				} else if (walker.isAtPosition(0, 12, 14)) {
					walker.setPath(new int[][] { { 0, -3 } }, false);
				} else if (walker.isAtPosition(0, 1, 12)) {
					walker.setPath(new int[][] { { 3, 0 } }, false);
				} else if (walker.isAtPosition(0, 17, 11)) {
					walker.setPath(new int[][] { { -3, 0 } }, false);
				} else if (walker.isAtPosition(0, 21, 12)) {
					walker.setPath(new int[][] { { 0, -4 } }, false);
				} else if (walker.isAtPosition(0, 5, 9)) {
					walker.setPath(new int[][] { { 0, -3 } }, false);
				} else if (walker.isAtPosition(0, 4, 6)) {
					walker.setPath(new int[][] { { 0, 3 } }, false);
				} else if (walker.isAtPosition(0, 8, 6)) {
					walker.setPath(new int[][] { { 0, 3 } }, false);
				} else if (walker.isAtPosition(0, 13, 6)) {
					walker.setPath(new int[][] { { 0, -4 } }, false);
				} else if (walker.isAtPosition(0, 23, 3)) {
					walker.setPath(new int[][] { { -3, 0 } }, false);
				} else if (walker.isAtPosition(0, 14, 0)) {
					walker.setPath(new int[][] { { 0, -3 } }, false);
				} else if (walker.isAtPosition(0, 18, 0)) {
					walker.setPath(new int[][] { { 0, -4 } }, false);
				}
			} else if (level == 5) {
				if (walker.isAtPosition(0, 1, 30)) {
					walker.setPath(new int[][] { { 0, 4 }, { 0, -4 } });
				} else if (walker.isAtPosition(0, 2, 29)) {
					walker.setPath(new int[][] { { 0, 2 }, { 0, -2 } });
				} else if (walker.isAtPosition(0, 5, 26)) {
					walker.setPath(new int[][] { { 6, 0 }, { -6, 0 } });
				} else if (walker.isAtPosition(0, 13, 22)) {
					walker.setPath(new int[][] { { 0, -6 }, { 0, 6 } });
				} else if (walker.isAtPosition(0, 5, 14)) {
					walker.setPath(new int[][] { { 5, 0 }, { -5, 0 } });
				} else if (walker.isAtPosition(0, 5, 3)) {
					walker.setPath(new int[][] { { 6, 0 }, { -6, 0 } });
				} else if (walker.isAtPosition(0, 11, 2)) {
					walker.setPath(new int[][] { { -6, 0 }, { 6, 0 } });
				} else if (walker.isAtPosition(1, 12, 31)) {
					walker.setPath(new int[][] { { 0, 1 }, { 0, -1 } });
				} else if (walker.isAtPosition(1, 5, 16)) {
					walker.setPath(new int[][] { { 7, 0 }, { -7, 0 } });
				} else if (walker.isAtPosition(1, 1, 3)) {
					walker.setPath(new int[][] { { 0, -2 }, { 0, 2 } });
				} else if (walker.isAtPosition(1, 3, 3)) {
					walker.setPath(new int[][] { { 0, -1 }, { 0, 1 } });
				} else if (walker.isAtPosition(1, 5, 4)) {
					walker.setPath(new int[][] { { 8, 0 }, { -8, 0 } });
				} else if (walker.isAtPosition(1, 14, 9)) {
					walker.setPath(new int[][] { { 0, 6 }, { 0, -6 } });
				}
			} else if (level == 6) {
				if (walker.isAtPosition(0, 9, 1)) {
					walker.setPath(new int[][] { { 5, 0 }, { -5, 0 } });
				} else if (walker.isAtPosition(0, 16, 13)) {
					walker.setPath(new int[][] { { 0, 10 }, { 0, -10 } });
				} else if (walker.isAtPosition(0, 22, 10)) {
					walker.setPath(new int[][] { { 0, 4 }, { -5, 0 }, { 0, -4 }, { 5, 0 } });
				} else if (walker.isAtPosition(0, 23, 11)) {
					walker.setPath(new int[][] { { 0, 6 }, { -7, 0 }, { 0, -6 }, { 7, 0 } });
				} else if (walker.isAtPosition(0, 23, 20)) {
					walker.setPath(new int[][] { { 0, 5 }, { 0, -5 } });
				} else if (walker.isAtPosition(0, 20, 22)) {
					walker.setPath(new int[][] { { -4, 0 }, { 0, 3 }, { 4, 0 }, { 0, -3 } });
				} else if (walker.isAtPosition(0, 14, 26)) {
					walker.setPath(new int[][] { { 0, 3 }, { 0, -3 } });
				} else if (walker.isAtPosition(0, 9, 23)) {
					walker.setPath(new int[][] { { 2, 0 }, { 0, -3 }, { -2, 0 }, { 0, 3 } });
				} else if (walker.isAtPosition(0, 2, 23)) {
					walker.setPath(new int[][] { { 3, 0 }, { -3, 0 } });
				} else if (walker.isAtPosition(1, 2, 7)) {
					walker.setPath(new int[][] { { 0, 2 }, { 5, 0 }, { 0, -2 }, { -5, 0 } });
				} else if (walker.isAtPosition(1, 12, 5)) {
					walker.setPath(new int[][] { { 0, -3 }, { 0, 3 } });
				} else if (walker.isAtPosition(1, 12, 10)) {
					walker.setPath(new int[][] { { 0, -3 }, { 0, 3 } });
				} else if (walker.isAtPosition(1, 12, 19)) {
					walker.setPath(new int[][] { { 8, 0 }, { -8, 0 } });
				} else if (walker.isAtPosition(1, 4, 20)) {
					walker.setPath(new int[][] { { 13, 0 }, { -13, 0 } });
				} else if (walker.isAtPosition(1, 4, 26)) {
					walker.setPath(new int[][] { { 0, 2 }, { 0, -2 } });
				} else if (walker.isAtPosition(1, 14, 26)) {
					walker.setPath(new int[][] { { 0, 2 }, { 0, -2 } });
				} else if (walker.isAtPosition(1, 20, 26)) {
					walker.setPath(new int[][] { { -2, 0 }, { 0, 4 }, { 2, 0 }, { 0, -4 } });
				}
			} else if (level >= 9) {
				if (walker.isAtPosition(0, 3, 14)) {
					walker.setPath(new int[][] { { 2, 0 }, { 0, 9 }, { -2, 0 }, { 0, -9 } });
				} else if (walker.isAtPosition(0, 7, 5)) {
					walker.setPath(new int[][] { { 9, 0 }, { -9, 0 } });
				} else if (walker.isAtPosition(0, 8, 14)) {
					walker.setPath(new int[][] { { 0, 7 }, { 0, -7 } });
				} else if (walker.isAtPosition(0, 26, 7)) {
					walker.setPath(new int[][] { { 0, -8 }, { 0, 8 } });
				} else if (walker.isAtPosition(0, 28, 7)) {
					walker.setPath(new int[][] { { 0, -8 }, { 0, 8 } });
				} else if (walker.isAtPosition(0, 2, 34)) {
					walker.setPath(new int[][] { { 0, 18 }, { 0, -18 } });
				} else if (walker.isAtPosition(0, 5, 35)) {
					walker.setPath(new int[][] { { 17, 0 }, { -17, 0 } });
				} else if (walker.isAtPosition(0, 24, 35)) {
					walker.setPath(new int[][] { { 0, 17 }, { 0, -17 } });
				} else if (walker.isAtPosition(1, 13, 9)) {
					walker.setPath(new int[][] { { -8, 0 }, { 8, 0 } });
				} else if (walker.isAtPosition(1, 12, 1)) {
					walker.setPath(new int[][] { { 5, 0 }, { 0, -4 }, { -5, 0 }, { 0, 4 } });
				} else if (walker.isAtPosition(1, 17, 11)) {
					walker.setPath(new int[][] { { 0, -10 }, { 3, 0 }, { 0, 10 }, { -3, 0 } });
				} else if (walker.isAtPosition(1, 19, 9)) {
					walker.setPath(new int[][] { { 0, -10 }, { 3, 0 }, { 0, 10 }, { -3, 0 } });
				}
			}
		}
		for (int idx5 = 0; idx5 < particles.length; idx5++) {
			particles[idx5].deactivate();
		}
		stageScript.reset();
		state = 0;
		// The camera starts at the player's facing-based screen spot and is then clamped to the
		// map edges.
		scrollX = layoutOffsets[0][player.dir] - player.posX;
		scrollY = layoutOffsets[1][player.dir] - player.posY;
		clampCamera();
		// One thread serves all levels; exitGame clears gameThread so the next start makes a new
		// one.
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		sessionStart = System.currentTimeMillis();
		elapsedMillis = 0;
		followPlayer = true;
		loading = false;
		// Starts the 2000 ms hold during which isGameActive reports false and the loading screen
		// stays up.
		loadStart = System.currentTimeMillis();
		savedMessageTimer = 0;
	}

	/**
	 * Detaches the camera from the player and jumps it to the given point on the next update.
	 */
	public void setCameraTarget(int targetLayer, int x, int y) {
		cameraLayer = targetLayer;
		cameraTargetX = x;
		cameraTargetY = y;
		followPlayer = false;
		snapCamera();
	}

	public Trap findHazardAt(int x, int y) {
		return findHazardOnLayer(layer, x, y);
	}

	/**
	 * Converts pixels to a cell with the row flipped, and returns the first hazard at that cell or
	 * null. Finding one also sets its state to 1.
	 */
	public Trap findHazardOnLayer(int wantedLayer, int x, int y) {
		int tx = x / 18;
		int ty = getLevelPixelHeight() / 20 - y / 20 - 1;
		for (int idx = 0; idx < hazards.length; idx++) {
			if (hazards[idx].isAt(wantedLayer, tx, ty)) {
				hazards[idx].setState((byte) 1);
				return hazards[idx];
			}
		}
		return null;
	}

	public int getLevelPixelWidth() {
		return levelWidths[level] * 18;
	}

	public int getLevelPixelHeight() {
		return levelHeights[level] * 20;
	}

	/**
	 * Keeps the map covering the view: scroll lies between -(mapPixels - viewSize) and 0. On a
	 * 21-column level (378 pixels) with a 128-pixel screen, scrollX stays within -250 to 0.
	 */
	public void clampCamera() {
		if (scrollX > 0) {
			scrollX = 0;
		}
		if (scrollY > 0) {
			scrollY = 0;
		}
		if (scrollX < -(levelWidths[level] * 18 - getWidth())) {
			scrollX = -(levelWidths[level] * 18 - getWidth());
		}
		if (scrollY < -(levelHeights[level] * 20 - (getHeight() - 28))) {
			scrollY = -(levelHeights[level] * 20 - (getHeight() - 28));
		}
	}

	public void spawnParticle(int x, int y, int vx, int vy, int drift, int interval, byte delay) {
		spawnParticleDetailed(x, y, vx, vy, drift, interval, delay, (byte) 1, false);
	}

	/**
	 * Launches a bullet in the first inactive slot of the 20-slot pool; if every slot is in use
	 * the request is dropped.
	 */
	public void spawnParticleDetailed(final int x, final int y, final int vx, final int vy, final int drift, final int interval, final byte delay, byte damage, boolean penetrate) {
		int slot = -1;
		for (int i = 0; i < particles.length && slot == -1; i++) {
			if (particles[i].isInactive()) {
				slot = i;
			}
		}
		if (slot >= 0) particles[slot].launch(x, y, vx, vy, drift, interval, delay, damage, penetrate);
	}

	/**
	 * Consumed by the next updateGame, which then skips easing once.
	 */
	public void snapCamera() {
		cameraSnap = true;
	}

	/**
	 * One game tick. While no text dialog is open it advances the player, walkers, shooters,
	 * hazards, pickups, bullets and the stage script in that order. It then moves the camera
	 * towards the player's facing spot or the fixed target.
	 */
	public void updateGame() {
		if (!isGameActive()) return;
		frameCount++;
		if (savedMessageTimer > 0) {
			savedMessageTimer--;
		}
		// A text dialog freezes all actors but lets the camera keep easing.
		if (state != 2) {
			player.update();
			for (int idx = 0; idx < walkers.length; idx++) {
				walkers[idx].update();
			}
			for (int idx = 0; idx < shooters.length; idx++) {
				shooters[idx].update();
			}
			for (int idx = 0; idx < hazards.length; idx++) {
				hazards[idx].update();
			}
			for (int idx = 0; idx < pickups.length; idx++) {
				pickups[idx].reset();
			}
			for (int idx = 0; idx < particles.length; idx++) {
				particles[idx].advance();
			}
			stageScript.updateStage();
		}
		// newScrollX and newScrollY keep last frame's position while scrollX and scrollY are set
		// to the new target.
		int newScrollX = 0;
		int newScrollY = 0;
		newScrollX = scrollX;
		newScrollY = scrollY;
		if (followPlayer) {
			scrollX = layoutOffsets[0][player.dir] - player.posX;
			scrollY = layoutOffsets[1][player.dir] - player.posY;
		} else {
			scrollX = getWidth() / 2 - cameraTargetX;
			scrollY = screenCenter[1] - cameraTargetY;
		}
		// With slot 3 the target is not clamped, so the view may go past the map edges.
		if (player.slot != 3) clampCamera();
		boolean keepScrolling = false;
		// Moves at most 8 pixels per axis per frame. From -100 towards -120 the view goes to -108;
		// within 8 pixels it lands on the target.
		if (!cameraSnap) {
			// move the view towards the target by at most 8 pixels per frame
			int times = 1;
			int distance = 8;
			for (int i = 0; i < times; i++) {
				if (Math.abs(newScrollX - scrollX) > distance) {
					if (newScrollX < scrollX) {
						newScrollX += distance;
					} else {
						newScrollX -= distance;
					}
					keepScrolling = true;
				} else {
					newScrollX = scrollX;
				}
				if (Math.abs(newScrollY - scrollY) > distance) {
					if (newScrollY < scrollY) {
						newScrollY += distance;
					} else {
						newScrollY -= distance;
					}
					keepScrolling = true;
				} else {
					newScrollY = scrollY;
				}
			}
			scrollX = newScrollX;
			scrollY = newScrollY;
		} else {
			// A snap leaves scrollX and scrollY at the new target and clears the request.
			cameraSnap = false;
		}
	}

	/**
	 * Pauses when the canvas is hidden, except while loading or while a dialog is shown.
	 */
	public void hideNotify() {
		if (isGameActive() && state != 2) {
			pauseGame();
		}
	}

	/**
	 * False while loading and for 2000 ms after. When the hold ends it restarts sessionStart, so
	 * the hold time is not charged to the level timer.
	 */
	public boolean isGameActive() {
		if (loadStart > 0) {
			if (System.currentTimeMillis() - loadStart > 2000) {
				loadStart = 0;
				sessionStart = System.currentTimeMillis();
			}
		}
		return !loading && loadStart == 0;
	}

	public void resetSessionTimer() {
		sessionStart = System.currentTimeMillis();
	}

	/**
	 * Game loop: update unless paused, repaint and wait for the paint to finish, then sleep. After
	 * stop it banks the last stretch and hands control back to the midlet.
	 */
	public void run() {
		stopped = false;
		int slowFrames = 0;
		while (!stopped) {
			frameStart = System.currentTimeMillis();
			if (isGameActive()) {
				if (!paused) {
					updateGame();
				}
				isShown();
			}
			repaint();
			serviceRepaints();

			frameEnd = System.currentTimeMillis();
			frameDuration = frameEnd - frameStart;
			// Pads each frame to 120 ms, with a minimum sleep of 5 ms. A 40 ms frame sleeps 80 ms;
			// a 130 ms frame sleeps 5 ms.
			long sleepDuration = 120 - frameDuration;
			if (sleepDuration < 5) sleepDuration = 5;
			try {
				Thread.currentThread().sleep(sleepDuration);
			} catch (Exception e) {
			}
		}

		// A forced dialog reports its flag; otherwise exitGame(true) restarts through the menu and
		// any other stop resumes the midlet.
		elapsedMillis += System.currentTimeMillis() - sessionStart;
		if (dialogForced) {
			midlet.updateGameFlag(confirmFlag);
		} else if (returnToMenu) {
			midlet.restartGame();
		} else {
			midlet.resumeGame();
		}
	}

}
