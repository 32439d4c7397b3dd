/*
 * Runs the in-game screen of a top-down hostage-rescue game on a Nokia UI full-screen canvas.
 * loadAssets loads the images and the fixed objects once, and startGame or loadGame then builds a
 * level and starts a thread that calls updateGame and repaints about every 120 ms until
 * stopThread. Levels are tile maps read from resource files into a [layer][plane][column][row]
 * array whose rows are stored bottom-up, so every pixel-to-cell lookup flips the row index. Key
 * handlers switch among play, hostage dialogue, text messages and a pause menu that can save to,
 * or restart from, a record store. The level clock counts only active play: each stretch from
 * sessionStart is added to elapsedMillis whenever play stops.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import com.dralelio.mobile.RescueMissionN60.RescueMissionN60;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds all level state (map, characters, doors, items, grenade pool, bomb) in public fields that
 * the game objects reach through the canvas passed to their constructors.
 */
public class RescueMissionCanvas extends FullCanvas implements Runnable {

	/**
	 * Static, so the last constructed canvas sets it for every instance; used for music, key
	 * mapping, text wrapping, level index, outlined text and the screen changes made when the loop
	 * ends.
	 */
	public static RescueMissionN60 game;

    /**
     * Only stores the midlet. loadAssets must run before startGame or loadGame, because those use
     * levelBackgrounds, centerOffsets, player, bomb and the grenade pool that it creates.
     */
    public RescueMissionCanvas(RescueMissionN60 rescueMission) {
        game = rescueMission;
    }

    /**
     * Null means no loop is running, which lets loadLevel and loadGame start a thread only when
     * needed; stopThread sets it back to null.
     */
    private Thread thread;
    /**
     * Polled once per tick by run; setting it ends the loop, after which run adds the last play
     * time and changes screen.
     */
    private boolean stopRequested;
    /**
     * Advances once per updateGame call, so it counts only ticks in which the canvas was active
     * and not paused.
     */
    public int frameCount=0;
    /**
     * While true, run skips updateGame and the key handler drives the pause menu instead of the
     * hero.
     */
    private boolean paused;
    /**
     * Timestamps of the current tick, used by run to stretch each tick to about 120 ms.
     */
    private long frameStart=0, frameEnd=0, frameTime=0;
    
    /**
     * [layer][plane][column][row]
     * Plane 0 = background tile indexes
     * Plane 1 = object codes
     * Plane 2 = copy of plane 1 in which pickups are marked with 100
     */
    private byte[][][][] map;
    /**
     * Map size in 24-pixel cells, indexed by the 1-based level number itself, as are the heights,
     * layer counts and start cells below; level 1, for example, is 21 columns by 21 rows.
     */
    public static final int[] levelWidths = new int[]{22,21,21,21,28, 21,25,23,26,30, 30,30};
    public static final int[] levelHeights = new int[]{23,21,21,21,30, 34,30,25,30,39, 39,39};
    /**
     * Number of floors per level; loadLevel and loadGame allocate one map layer for each, and
     * layer selects which one is drawn and used for tile lookups.
     */
    public static final int[] layerCounts = new int[]{1,1,2,3,1, 2,3,2,1,2, 2,2};
    /**
     * Start cell of the hero. loadLevel turns it into the cell centre, so level 1's column 1, row
     * 20 gives pixel (36, 492).
     */
    public static final int[] startXs = new int[]{0,1,11,10,0, 8,21,14,13,20, 22,20};
    public static final int[] startYs = new int[]{0,20,20,20,1, 2,29,18,5,37, 33,37};

    // draw coordinates
    private int cameraX, cameraY;
    /**
     * [axis][direction] screen position at which the camera places the hero when he faces each
     * direction, computed by loadAssets from screenScale.
     */
    private int[][] centerOffsets;
    /**
     * [axis][0 numerator, 1 denominator][direction] fractions of the width (axis 0) or of the
     * playfield height above the 32-pixel bar (axis 1). Facing Right gives 1/4 of the width and
     * 1/2 of the height, so more of the map lies ahead of the hero.
     */
    private static final byte[][][] screenScale = new byte[][][] {{{1,1,1,3,1,1,3,3},{2,4,2,4,4,4,4,4}},{{3,1,1,1,3,1,1,3},{4,2,4,2,4,4,4,4}}};
    /**
     * Playfield centre, which replaces centerOffsets while the sniper weapon (3) is held.
     */
    private int[] screenCenter;
    
    public Hero player;
    /**
     * level is 1-based. mode 0 is normal play, 1 a hostage dialogue opened by startDialog, and 2 a
     * text message opened by showText, during which nothing is updated.
     */
    public int level, mode;
    /**
     * Lines of the current message wrapped to the canvas width less 30; textScroll is the index of
     * the first of the two lines shown.
     */
    private String[] textLines;
    private int textScroll;
    public Random random;
    
    /**
     * The three tile atlases; tiles are 24-pixel cells laid out ten to a row.
     */
    private Image[] levelBackgrounds;
    /**
     * Indexed by level minus one, choosing Factory (0), Mansion (1) or Hotel (2) for each of the
     * twelve levels.
     */
    private static final int[] backgroundIndexes = new int[]{0,1,2,0,0,1,2,0,1,1,1,1};
    private Image background;
    
    /**
     * The order fixes the direction index shared by walk, the per-direction sprite arrays and
     * centerOffsets: 0 to 3 are Top, Right, Bottom, Left and 4 to 7 the diagonals. The names also
     * form the sprite file names.
     */
    private static final String[] directionNames = new String[]{"Top","Right","Bottom","Left","TopRight","BottomRight","BottomLeft","TopLeft",};
    private Image heroStand;
    /**
     * Sprite sheets in this block are vertical strips of 24-pixel frames; the draw methods clip to
     * 24 by 24 and shift the image up 24 pixels per frame.
     */
    private Image[] heroRun = new Image[directionNames.length];
    private Image heroShoot;
    private Image[] heroGrenade = new Image[directionNames.length];
    private Image heroReload;
    private Image heroOpenDoor;
    private Image heroDie;
    
    private Image terroristStand;
    private Image terroristDie;
    private Image terroristOpenDoor;
    private Image[] terroristRun = new Image[directionNames.length];
    private Image[] terroristGrenade = new Image[directionNames.length];
    
    private Image hostageCrouch;
    private Image hostageDie;
    private Image hostageStand;
    private Image hostageOpenDoor;
    private Image[] hostageRun = new Image[directionNames.length];
    
    private Image characterShadow;
    
    /**
     * The index equals player.weapon and selects both the HUD icon and the map pickup icon, whose
     * map codes start at 51.
     */
    private static final String[] weaponNames = new String[]{"Pistol","MachineGun","Grenade","Sniper"};
    private Image[] weaponIcons;
    private Image[] weaponFlashIcons;
    private Image ammoIcon;
    private Image greenBar, redBar;
    private Image actionIcon;
    
    private Image grenadeFly;
    private Image doorTop, doorLeft;
    private Image frameTop, frameLeft, frameRight;
    private Image interfaceBar;
    private Image dialogBox;
    
    /**
     * Rebuilt for each level by loadLevel, sized by counting object codes in the map, or read back
     * by loadGame.
     */
    public Door[] doors;
    public Terrorist[] terrorists;
    public Hostage[] hostages;
    public Item[] items;
    /**
     * The pool lives across levels; loadLevel and loadGame reset every slot, and spawnGrenade
     * reuses the first free one.
     */
    public Grenade[] grenades = new Grenade[20]; // 0 <= key <= 19
    
    /**
     * Hostage whose dialogue is open in mode 1; its current line is drawn in the dialog box.
     */
    public Hostage talkingHostage;
    /**
     * The index order matches the cases handled in keyPressed: 0 continue, 1 save, 2 restart, 3
     * exit.
     */
    private static final String[] pauseMenuItems = new String[]{"Continue","Save Game","Restart Level","Exit Game"};
    private int pauseSelection;
    /**
     * True while a level is being built or a save is read or written; isActive then reports false
     * and paint shows the loading screen.
     */
    public boolean loading;
    public Bomb bomb;
    private Image scrollIcon;
    /**
     * Frame of the four-frame scroll indicator, set by updateScrollFrame from the scroll position.
     */
    private int scrollFrame;
    private Image grenadeExplosion;
    private Image healthIcon;
    private Image protectionIcon;
    private Image keyCardIcon;
    private Image documentIcon;
    private Image weaponBoxIcon;
    private Image bombActiveIcon;
    private Image bombDiffusedIcon;
    private Image sniperScreen;
    private Image reloadingIcon;
    private Image lifeBar;
    /**
     * Set by showTextThenExit; closing that message ends the loop, and run then shows the
     * debriefing with missionWon.
     */
    private boolean exitPending, missionWon;
    /**
     * Floor the hero is on, used by the tile accessors, findDoor and to decide whether the hero is
     * drawn.
     */
    public int layer;
    /**
     * Set by stopThread; after the loop ends, true returns to the main menu and false to the other
     * menu.
     */
    private boolean quitting;
    
    // complete game stats
    private int totalAssets, loadedAssets;
    private int[][] stats = new int[2][2]; 
    /* 
     * [row]
     * 0 = player
     * 1 = map
     * [column]
     * 0 = terrorists
     * 1 = hostages
     */
    // time limit per level in seconds
    private int[] levelTimeLimits = new int[]{0,240,300,420,360, 540,360,360,360,360, 360,360,360};
    /**
     * elapsedMillis holds the play time of closed stretches and sessionStart marks when the
     * current one began, so live play time is elapsedMillis plus now minus sessionStart.
     */
    private long sessionStart, elapsedMillis;
    /**
     * When false, the camera centres on pendingX and pendingY, and paint draws pendingLayer, as
     * set by showLocation.
     */
    private boolean followHero;
    private int pendingX, pendingY, pendingLayer;
    /**
     * Set by skipScroll; the next updateGame jumps the camera straight to its target instead of
     * sliding.
     */
    private boolean skipScrollFlag;
    /**
     * Shows the tutorial panel above an open message; only set for level 1 before bomb stage 2.
     */
    private boolean textPanelVisible=false;
    private String[] tutorialLines;
    /**
     * Set by drawHero when the shooting overlay was drawn in the current paint, so the HUD code
     * later in that paint can react.
     */
    private boolean heroShotDrawn;
    /**
     * Ticks left for the game-saved banner; updateGame counts it down, and while it is above zero
     * the loading screen reads Saving.
     */
    private int savingCountdown=0;
    /**
     * Time the last load or save finished. While it is set and less than 2000 ms old, isActive
     * reports false.
     */
    private long transitionStart=0;
    
    public void loadAssets() {
    	// Must match the number of createImage calls below: 3 backgrounds, 16 hero, 5 hero
    	// singles, 3 and 16 terrorist, 4 and 8 hostage, 1 shadow, 8 weapon icons and 24 others, 88
    	// in all.
    	totalAssets = 3+directionNames.length*2+12+terroristRun.length*2+hostageRun.length+1+weaponNames.length*2+24;
    	loadedAssets = 0;
    	
        // A failed image ends this block at that point, leaving the later images null, but the
        // offsets and objects below are still set up.
        try {
            // backgrounds
            levelBackgrounds = new Image[3];
            levelBackgrounds[0] = Image.createImage("/levels/Factory_level.png");
            loadedAssets++;
            levelBackgrounds[1] = Image.createImage("/levels/Mansion_level.png");
            loadedAssets++;
            levelBackgrounds[2] = Image.createImage("/levels/Hotel_level.png");
            loadedAssets++;

            // hero
            for (int i=0; i<heroRun.length; i++) {
            	heroRun[i] = Image.createImage("/hero/Hero_run_"+directionNames[i]+".png");
                loadedAssets++; 
                heroGrenade[i] = Image.createImage("/hero/Hero_Grenade_" + directionNames[i] + ".png");
                loadedAssets++; 	
            }
            heroStand = Image.createImage("/hero/Hero_stand.png");
            loadedAssets++;
            heroShoot = Image.createImage("/hero/Hero_shoot.png");
            loadedAssets++;
            heroReload = Image.createImage("/hero/Hero_reload.png");
            loadedAssets++;
            heroOpenDoor = Image.createImage("/hero/Hero_OpenDoor_Top.png");
            loadedAssets++;
            heroDie = Image.createImage("/hero/Hero_die.png");
            loadedAssets++;
    
            // terrorist
            terroristStand = Image.createImage("/terrorist/Terrorist_stand.png");
            loadedAssets++;
            terroristDie = Image.createImage("/terrorist/Terrorist_die.png");
            loadedAssets++;
            terroristOpenDoor = Image.createImage("/terrorist/Terrorist_OpenDoor_Top.png");
            loadedAssets++;
            for (int i=0; i<terroristRun.length; i++) {
            	terroristRun[i] = Image.createImage("/terrorist/Terrorist_run_"+directionNames[i]+".png");
                loadedAssets++;
                terroristGrenade[i] = Image.createImage("/terrorist/Terrorist_Grenade_" + directionNames[i] + ".png");
                loadedAssets++;
            }
            
            // hostage
            hostageCrouch = Image.createImage("/hostage/Hostage_crouch.png");
            loadedAssets++;
            hostageDie = Image.createImage("/hostage/Hostage_die.png");
            loadedAssets++;
            hostageStand = Image.createImage("/hostage/Hostage_stand.png");
            loadedAssets++;
            hostageOpenDoor = Image.createImage("/hostage/Hostage_OpenDoor_Top.png");
            loadedAssets++;
            // Bounded by heroRun.length, which equals hostageRun.length because both are sized by
            // directionNames.
            for (int i=0; i<heroRun.length; i++) {
            	hostageRun[i] = Image.createImage("/hostage/Hostage_run_"+directionNames[i]+".png");
                loadedAssets++;
            }

            // shadow
            characterShadow = Image.createImage("/item/Character_shadow.png");
            loadedAssets++;

            // icons
            weaponIcons = new Image[weaponNames.length];
            weaponFlashIcons = new Image[weaponNames.length];
            for (int i = 0; i < weaponIcons.length; i++) {
                weaponIcons[i] = Image.createImage("/item/" + weaponNames[i] + ".png");
                loadedAssets++;
                weaponFlashIcons[i] = Image.createImage("/item/f" + weaponNames[i] + ".png");
                loadedAssets++;
            }
            grenadeFly = Image.createImage("/item/grenade_fly.png");
            loadedAssets++;
            doorTop = Image.createImage("/door/Door_Top.png");
            loadedAssets++;
            doorLeft = Image.createImage("/door/Door_Left.png");
            loadedAssets++;
            frameTop = Image.createImage("/item/frame_top.png");
            loadedAssets++;
            frameLeft = Image.createImage("/item/frame_left.png");
            loadedAssets++;
            frameRight = Image.createImage("/item/frame_right.png");
            loadedAssets++;
            interfaceBar = Image.createImage("/item/interface.png");
            loadedAssets++;
            dialogBox = Image.createImage("/item/dialog.png");
            loadedAssets++;
            ammoIcon = Image.createImage("/item/ammo.png");
            loadedAssets++;
            greenBar = Image.createImage("/item/green_bar.png");
            loadedAssets++;
            redBar = Image.createImage("/item/red_bar.png");
            loadedAssets++;
            actionIcon = Image.createImage("/item/action.png");
            loadedAssets++;
            scrollIcon = Image.createImage("/item/scroll.png");
            loadedAssets++;
            grenadeExplosion = Image.createImage("/item/grenade_explosion.png");
            loadedAssets++;
            healthIcon = Image.createImage("/item/health.png");
            loadedAssets++;
            protectionIcon = Image.createImage("/item/protection.png");
            loadedAssets++;
            keyCardIcon = Image.createImage("/item/key_card.png");
            loadedAssets++;
            documentIcon = Image.createImage("/item/document.png");
            loadedAssets++;
            weaponBoxIcon = Image.createImage("/item/weapon_box.png");
            loadedAssets++;
            bombActiveIcon = Image.createImage("/item/bomb_active.png");
            loadedAssets++;
            bombDiffusedIcon = Image.createImage("/item/bomb_diffused.png");
            loadedAssets++;
            sniperScreen = Image.createImage("/item/sniper_screen.png");
            loadedAssets++;
            reloadingIcon = Image.createImage("/item/reloading.png");
            loadedAssets++;
            lifeBar = Image.createImage("/item/life_bar.png");
            loadedAssets++;
        } catch (Exception e) {
        	e.printStackTrace();
        }

        // centerOffsets
        centerOffsets = new int[2][screenScale[0][0].length];
        // Scales each direction's fraction to the canvas. With a 176-pixel width, facing Right
        // gives x = 1*176/4 = 44, and facing Left gives 3*176/4 = 132.
        for (int i=0; i<centerOffsets[0].length; i++) {
        	centerOffsets[0][i] = (screenScale[0][0][i]*getWidth())/screenScale[0][1][i];
        	centerOffsets[1][i] = (screenScale[1][0][i]*(getHeight()-32))/screenScale[1][1][i];
        }

        // screenCenter
        screenCenter = new int[2];
        screenCenter[0] = getWidth()/2;
        // 32 pixels at the bottom belong to the interface bar, so the playfield centre is taken
        // over the remaining height.
        screenCenter[1] = (getHeight()-32)/2;

        // predefined objects
        player = new Hero(this);
        for (int i=0; i<grenades.length; i++) {
        	grenades[i] = new Grenade(this);
        }
        bomb = new Bomb(this);
        random = new Random();
    }
    
    public void playSound(int i) {
    	game.playMusic(i);
    }
    
    public void incrementStat(int source, int kind) {
    	// source 0 is the player and 1 the map; kind 0 is terrorists and 1 hostages, as in the
    	// layout above stats.
    	stats[source][kind]++;
    }

    public int getStat(int source, int kind) {
    	return stats[source][kind];
    }
    
    public int getElapsedSeconds() {
    	return (int)(elapsedMillis/1000);
    }

    public int getSecondsRemaining() {
    	// The cast applies to the whole difference. While paused or in text mode only closed time
    	// counts: a 240-second limit with 100000 ms closed and 5000 ms live gives 240 - 105 = 135.
    	return (int)(levelTimeLimits[level]-((paused||mode==2)?elapsedMillis:(elapsedMillis+(System.currentTimeMillis()-sessionStart)))/1000);
    }

    /**
     * Formats the clock as minutes and two-digit seconds, with negatives shown as zero; 135
     * seconds gives 2.15 and 65 gives 1.05.
     */
    public String getTimeText() {
        int remaining = getSecondsRemaining();
        if (remaining<0) {
            remaining=0;
        }
        return (remaining/60)+"."+((remaining%60<10) ? ("0"+(remaining%60)) : (""+(remaining%60)));
    }

    public int getSecondsLeft() {
    	// Uses only closed play time and never returns below zero, unlike getSecondsRemaining.
    	int elapsed = getElapsedSeconds();
        return (elapsed<levelTimeLimits[level]) ? (levelTimeLimits[level]-elapsed) : 0;
    }
    
	/**
	 * Extra score for objectives; on level 5 each item of type 5 whose state is non-zero adds 100.
	 */
	public int getBonusScore() {
		int score=0;
		if (level==2&&player.hasDocument) {
			score+=100;
		} else if (level==3&&player.hasDocument) {
			score+=100;
		} else if (level==4) {
			if (player.hasDocument) score+=100;
			if (player.hasKeyCard) score+=100;
		} else if (level==5) {
			for (int i=0; i<items.length; i++) {
				if (items[i].type==5) {
					if (items[i].state!=0) score+=100;
				}
			}
		} else if (level==7) {
			if (player.specialBonus) score+=100;
		} else if (level==9) {
			if (player.hasKeyCard) score+=5000;
		} else if (level==11) {
			if (player.hasKeyCard) score+=5000;
		}
		return score;
	}

	public int getLoadPercent() {
		try {
			// Returns 0 if called before loadAssets, where totalAssets is still zero and the
			// division throws. After the three backgrounds it gives 300 / 88 = 3.
			return (loadedAssets*100)/totalAssets;
		} catch (Exception ex) {
			return 0;
		}
	}


    /*** FUNCTIONS ***/
	public void clip(Graphics g, int x, int y, int width, int height) {
        // Setting and then intersecting with the same rectangle leaves exactly that rectangle as
        // the clip.
        g.setClip(x, y, width, height);
        g.clipRect(x, y, width, height);
	}

    public void resetClip(Graphics g) {
    	clip(g, 0, 0, getWidth(), getHeight());
    }

	public void paint(Graphics g) {
		// While loading, saving or in the two-second transition, only the title screen with a
		// Loading or Saving label is drawn.
		if (!isActive()) {
			try {
                resetClip(g);
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), 208);
                
				// Both caption draws are clipped to a strip half the caption's height at the top,
				// and the second is painted over the first.
				clip(g, 0, 0, getWidth(), game.images.caption.getHeight()/2);
				g.drawImage(game.images.caption, 0, 0-game.images.caption.getHeight()/2, Graphics.LEFT|Graphics.TOP);
				g.drawImage(game.images.caption, 0, 0, Graphics.LEFT|Graphics.TOP);
				resetClip(g);
				g.drawImage(game.images.logo, getWidth()/2, 55, Graphics.HCENTER|Graphics.TOP);
                g.drawImage(game.images.bar, 0, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
				// savingCountdown is already set by the pause menu before saveGame runs, which
				// tells the save screen from a load.
				if (savingCountdown>0) {
					game.textRenderer.drawText(g, "Saving", getWidth()/2, 125, (byte)1, (byte)0);
				} else {
					game.textRenderer.drawText(g, "Loading", getWidth()/2, 125, (byte)1, (byte)0);
				}
	            resetClip(g);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return;
		}
		
		try {
	        resetClip(g);
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
	        
	        // Normally the hero's floor; showLocation switches the view to pendingLayer.
	        int layer = (this.layer);
	        // showLocation clears followHero so that the view shows pendingLayer instead of the
	        // hero's layer.
	        if (!followHero) layer=pendingLayer;

	        // Background
	        for (int i = 0; i < map[layer][0].length; i++) {
	            for (int j = 0; j < map[layer][0][i].length; j++) {
	            	int x=cameraX+24*i;
	            	int y=cameraY+24*j;
	                if (x>-24&&y>-24&&x<getWidth()&&y<(getHeight()-32)) {
	                    // Cells with object code 100 are skipped here and drawn in the row pass
	                    // below, after the characters of that row, so they can cover them.
	                    if (map[layer][1][i][map[layer][1][i].length - j - 1] == 100) {
		                	continue;
	                    }
	                    // The tile number picks a 24-pixel cell in the atlas, ten per row: tile 23
	                    // shifts the atlas left 72 and up 48 under the 24 by 24 clip.
	                    byte tile = map[layer][0][i][map[layer][0][i].length - j - 1];
	                    clip(g, x, y, 24, 24);
	                    g.drawImage(background, x - (tile % 10) * 24, y - (tile / 10) * 24, Graphics.LEFT | Graphics.TOP);
	                }
	            }
	        }
	        resetClip(g);
	        // Character & Tiles
	        int actionSlot = player.getActionSlot();
	        boolean showKeycard=true;
	        // Walks screen rows top to bottom so that lower characters and tiles are drawn later
	        // and overlap those above.
	        for (int i = 0; i < levelHeights[this.level]; i++) {
	            for (int t = 0; t < terrorists.length; t++) {
	                // Reduces to i == (y + 7) / 24: a terrorist at y = 36 gives 43 / 24 = 1 and is
	                // drawn with row 1, so y from 17 to 40 belongs to row 1.
	                if (levelHeights[this.level] - i - 1 == levelHeights[this.level] - (terrorists[t].y+7)/24 - 1) {
	                    drawTerrorist(g, terrorists[t], layer);
	                }
	            }
	            for (int h = 0; h < hostages.length; h++) {
	            	if (levelHeights[this.level] - i - 1 == levelHeights[this.level] - (hostages[h].y+7)/24 - 1) {
	            		drawHostage(g, hostages[h], layer);
	            	}
	            }
				// The hero is drawn only when the view shows his own floor, not while showLocation
				// points at another layer.
				if (levelHeights[this.level]-i-1==levelHeights[this.level]-(player.y+7)/24-1&&layer==this.layer) {
					drawHero(g);
					for (int h=0; h<hostages.length; h++) {
						Hostage hostage = hostages[h];
						// Characters within 12 pixels across and 24 down that stand lower than the
						// hero are drawn again so they appear in front of him.
						if (Math.abs(hostage.x-player.x)<12&&Math.abs(hostage.y-player.y)<24&&hostage.y>player.y) {
							drawHostage(g, hostage, layer);
						}
					}
					for (int t=0; t<terrorists.length; t++) {
						Terrorist terrorist = terrorists[t];
						if (Math.abs(terrorist.x-player.x)<12&&Math.abs(terrorist.y-player.y)<24&&terrorist.y>player.y) {
							drawTerrorist(g, terrorist, layer);
						}
					}
				}
	            resetClip(g);
	            // Draws the foreground cells of row i: code-100 tiles, doors and pickups, after
	            // that row's characters.
	            for (int j = 0; j < levelWidths[this.level]; j++) {
	            	int x=cameraX+24*j;
	            	int y=cameraY+24*i;
	                if (x>-24&&y>-24&&x<getWidth()&&y<(getHeight()-32)) {
		                // The same atlas lookup as the ground pass, now drawn over the characters
		                // already painted in this row.
		                if (map[layer][1][j][levelHeights[this.level] - i - 1] == 100) {
		                    byte t = map[layer][0][j][levelHeights[this.level] - i - 1];
		                    clip(g, x, y, 24, 24);
		                    g.drawImage(background, x - (t % 10) * 24, y - (t / 10) * 24, 4|16);
		                } else if (map[layer][1][j][levelHeights[this.level] - i - 1] == 110
		                        || map[layer][1][j][levelHeights[this.level] - i - 1] == 111) {
		                    for (int l = 0; l < doors.length; l++) {
		                        boolean allowed = true;
    	                        // While the key-card action is selected, a blocked door the hero is
    	                        // standing at hides the key card icon in the HUD. The door itself
    	                        // is still drawn.
    	                        if (actionSlot == 2 && !doors[l].isAvailable()) {
	                            	allowed = false;
	                            }
    	                        if (!allowed&&doors[l]!=player.currentDoor) allowed=true;
    	                        if (!allowed) {
    	                        	allowed = true;
    	                        	showKeycard = false;
    	                        }
		                        // Each door cell is matched to its Door object by layer, column
		                        // and bottom-up row, so several doors can share the code.
		                        if (allowed&&doors[l].isAt(layer, j, levelHeights[this.level] - i - 1)) {
		                            if (map[layer][1][j][levelHeights[this.level] - i - 1] == 110) {
		                                // Top door frames are 28 pixels tall and start 2 pixels
		                                // above the cell; frame 1 shifts the strip up 28.
		                                clip(g, x, y-2, 24, 28);
		                                g.drawImage(doorTop, x, y-2-(28*doors[l].getFrame()), 4|16);
		                            } else {
			                            // Side door frames are 48 pixels tall and reach one cell
			                            // above, so frame 1 shifts the strip up 48.
			                            clip(g, x - 3, y - 24, 27, 48);
		                            	g.drawImage(doorLeft, x-3, y-24-(24*doors[l].getFrame()*2), 4|16);
		                            	// Once a side door is no longer in state 0, the characters
		                            	// of this row are drawn again so they appear in front of
		                            	// the door.
		                            	if (doors[l].state!=0) {
		                            		for (int h=0; h<hostages.length; h++) {
		                            			if (hostages[h].layer==layer&&hostages[h].state==1) {
				                            		if (levelHeights[this.level]-i-1==levelHeights[this.level]-(hostages[h].y+7)/24-1) {
				                            			drawHostage(g, hostages[h], layer);
				                            		}
		                            			}
		                            		}
			                            	for (int t=0; t<terrorists.length; t++) {
			                            		if (terrorists[t].layer==layer) {
			                            			if (levelHeights[this.level]-i-1==levelHeights[this.level]-(terrorists[t].y+7)/24-1) {
			                            				drawTerrorist(g, terrorists[t], layer);
			                            			}
			                            		}
			                            	}
			                            	if (levelHeights[this.level]-i-1==levelHeights[this.level]-(player.y+7)/24-1&&layer==this.layer) {
			                            		drawHero(g);
			                            	}
		                            	}
		                            }
		                        }
		                    }
		                } else {
		                	// Remaining object codes are pickups: 51 onward are weapons and 81 to
		                	// 87 other items, centred on the cell.
		                	int t = map[layer][1][j][levelHeights[this.level] - i - 1];
		                	if (t>50&&t<60) {
		                	    // Weapon
		                		resetClip(g);
		                		// The code picks the flash icon; code 53 gives index 2, the
		                		// Grenade icon.
		                		g.drawImage(weaponFlashIcons[(t-51)], x+12, y+3, Graphics.HCENTER|Graphics.VCENTER);
				            } else if (t==81) {
		                	    // Health
		                		resetClip(g);
		                		g.drawImage(healthIcon, x+12, y+3, Graphics.HCENTER|Graphics.VCENTER);
				            } else if (t==82) {
		                	    // KeyCard
		                		resetClip(g);
		                		g.drawImage(keyCardIcon, x+12, y+3, Graphics.HCENTER|Graphics.VCENTER);
				            } else if (t==83) {
		                	    // Protection
		                		resetClip(g);
		                		g.drawImage(protectionIcon, x+12, y+12, Graphics.HCENTER|Graphics.VCENTER);
				            } else if (t==84) {
		                	    // Document
		                		resetClip(g);
		                		g.drawImage(documentIcon, x+12, y+3, Graphics.HCENTER|Graphics.VCENTER);
				            } else if (t==85) {
		                	    // Weapon Box
		                		resetClip(g);
		                		g.drawImage(weaponBoxIcon, x+12, y+12, Graphics.HCENTER|Graphics.VCENTER);
				            } else if (t==86) {
		                	    // Bomb (Active)
		                		resetClip(g);
		                		g.drawImage(bombActiveIcon, x+12, y+12, Graphics.HCENTER|Graphics.VCENTER);
				            } else if (t==87) {
		                	    // Bomb (Diffused)
		                		resetClip(g);
		                		g.drawImage(bombDiffusedIcon, x+12, y+12, Graphics.HCENTER|Graphics.VCENTER);
				            }
		                }
	                }
	            }
	        }
			resetClip(g);
			g.setColor(0xffff00);
			// Slot status 1 marks a grenade in use; phase 1 is flight and phase 2 the explosion.
			for (int i=0; i<grenades.length; i++) {
				if (grenades[i].status==1) {
					if (grenades[i].phase==2) {
						int x=cameraX+grenades[i].x-12;
						int y=cameraY+grenades[i].y-12;
						clip(g, x, y, 24, 24);
			        	// The explosion is a 24-pixel strip centred on the grenade, stepped by
			        	// getExplosionFrame.
			        	g.drawImage(grenadeExplosion, x, y-grenades[i].getExplosionFrame()*24, 4|16);
					} else if (grenades[i].phase==1) {
						int x=cameraX+grenades[i].x;
						int y=cameraY+grenades[i].y;
						resetClip(g);
						g.setColor(0);
						// A small dark dot marks the ground position, while the grenade sprite is
						// raised by its altitude.
						g.fillArc(x-1, y-1, 3, 3, 0, 360);
						g.drawImage(grenadeFly, x, y-grenades[i].getAltitude(), Graphics.HCENTER|Graphics.VCENTER);
					}
				}
			}
			resetClip(g);
			// The sniper scope overlay replaces the hero sprite, which drawHero skips for weapon
			// 3.
			if (player.weapon==3) {
				g.drawImage(sniperScreen, 4, 4, 4|16);
			}
			// The screen frame and the bottom interface bar are drawn after the map so they cover
			// its edges.
			g.drawImage(frameTop, 0, 0, 4|16);
        	g.drawImage(frameLeft, 0, frameTop.getHeight(), 4|16);
        	g.drawImage(frameRight, getWidth(), frameTop.getHeight(), Graphics.RIGHT|Graphics.TOP);
        	g.drawImage(interfaceBar, 0, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        	
			g.setColor(0xffffff);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // Level 5 shows the countdown in the top right only while bomb.status is 0.
            if (level==5&&bomb.status==0) {
	            game.drawOutlinedText(g, getTimeText(), getWidth()-5, 5, Graphics.TOP|Graphics.RIGHT, 0x333333);
            }
			if (level==7) {
				resetClip(g);
				g.drawImage(lifeBar, 4, 4, 4|16);
				clip(g, 8, 0, getWidth(), getHeight());
				// Level 7 shows a health bar for the first terrorist out of 4000: the bar slides
				// left under the clip starting at x 8, so 2000 health gives 8 - 28 = -20.
				g.drawImage(redBar, 8-57*(4000-terrorists[0].health)/4000, 4, 4|16);
				resetClip(g);
			}
	        // The dialogue box needs an open line; the speaker name comes from
	        // GameText.speakerNames by the hostage's speaker index.
	        if (mode==1&&talkingHostage!=null&&talkingHostage.getDialogLine()!=null) {
	        	g.drawImage(dialogBox, 0, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
	        	g.setColor(0xffff00);
	        	g.drawString(GameText.speakerNames[talkingHostage.getSpeaker()]+":", 12, 176, 4|16);
	        	g.setColor(0xffffff);
	        	g.drawString(talkingHostage.getDialogLine(), dialogBox.getWidth()/2+3, 189, Graphics.HCENTER|Graphics.TOP);
	        } else if (mode==2) {
	        	// Text mode shows two lines of the wrapped message at a time, starting at
	        	// textScroll.
	        	g.drawImage(dialogBox, 0, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
	        	// The scroll icon holds four frames side by side; the clip shows one quarter and
	        	// scrollFrame picks which.
	        	clip(g, 160, 179, scrollIcon.getWidth()/4, scrollIcon.getHeight());
	        	g.drawImage(scrollIcon, 160-(scrollIcon.getWidth()/4)*scrollFrame, 179, 4|16);
	        	resetClip(g);
	        	g.setColor(0xffffff);
				for (int t=0; t<2; t++) {
					int lineIndex = textScroll+t;
					if (lineIndex<textLines.length) {
			        	g.drawString(textLines[lineIndex], getWidth()/2-5, 177+t*(g.getFont().getHeight()-2), Graphics.HCENTER|Graphics.TOP);
					}
		        }
				// The tutorial panel is a translucent quad framed by a flipped and an upright
				// frameTop, with the wrapped tutorial lines inside.
				if (textPanelVisible) {
					int y = 25;
			        // 0x99000000 is an ARGB colour, so the panel is a partly transparent black.
			        fillQuad(g, 4, y+4+25, getWidth()-4, y+118-4, 0x99000000);
				    dg.drawImage(frameTop, 0, y+25, Graphics.LEFT|Graphics.TOP, DirectGraphics.FLIP_VERTICAL);
			    	g.drawImage(frameTop, 0, y+118, Graphics.BOTTOM|Graphics.LEFT);
					g.setColor(0xffffff);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		            for (int t=0; t<tutorialLines.length; t++) {
		            	g.drawString(tutorialLines[t], getWidth()/2, y+40+t*(18), Graphics.HCENTER|Graphics.TOP);
		            }
				}
			} else {
		        // Health & Ammo
	        	if (player.getClipAmmo()>0 || player.getReserveAmmo() > 0) {
		        	// ammo
		        	clip(g, 72, 192, 8, 8);
	        		// The clip shows one 8-pixel frame of the ammo strip: a full clip of 10 gives
	        		// frame 0, 5 gives 35 / 10 = 3, and so x 48.
	        		if (!player.isShooting()) g.drawImage(ammoIcon, 72-(10-player.getClipAmmo())*7/10*8, 192, 4|16);
	        		// Relies on drawHero having run earlier in this paint; with the pistol,
	        		// fireDelay is cleared once the shot sprite has been shown.
	        		if (player.isShooting()&&player.weapon==0&&heroShotDrawn) {
	        			player.fireDelay = 0;
	        		}
		        	resetClip(g);
		        	g.drawImage(weaponIcons[player.weapon], 73, 176, 4|16);
	        		// While reloading, the count is replaced by a banner at the top of the screen.
	        		if (!player.isReloading()) {
	        			game.drawOutlinedText(g, ""+player.getAmmoCount(), 118, 200, Graphics.BOTTOM|Graphics.RIGHT, 0x333333);
	        		} else {
	        			g.drawImage(reloadingIcon, getWidth()/2, 4, Graphics.HCENTER|Graphics.TOP);
	        	        g.setColor(0xffffff);
	        			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
	        			g.drawString("reloading", getWidth()/2, 7, Graphics.HCENTER|Graphics.TOP);
	        		}
	        	}
	        	// Both bars slide left out of a clip that starts at x 8: health 75 gives 8 -
	        	// 25*64/100 = -8, and full health leaves the bar at 8.
	        	clip(g, 8, 0, getWidth(), getHeight());
	            g.drawImage(redBar, 8-(100-player.health)*64/100, 176, 4|16);
	            g.drawImage(greenBar, 8-(100-player.armor)*64/100, 192, 4|16);
	            // The action icon holds one 8-pixel row per slot; the clip shows only the row for
	            // actionSlot, slot 2 showing screen rows 192 to 199.
	            clip(g, 144, 176+8*actionSlot, 32, 8);
	            g.drawImage(actionIcon, 144, 176, 4|16);
	            resetClip(g);
		        // showKeycard is cleared in the door pass when the key-card action is selected and
		        // the hero is at a blocked door.
		        if (player.hasKeyCard&&showKeycard) {
			        g.drawImage(keyCardIcon, 137, 181, Graphics.HCENTER|Graphics.VCENTER);
		        }
		        if (player.hasDocument) {
			        // The document icon moves 14 pixels down when the key card icon already takes
			        // the first position.
			        g.drawImage(documentIcon, 137, 181+((player.hasKeyCard?1:0))*14, Graphics.HCENTER|Graphics.VCENTER);
		        }
	        }
	        // center message
		    if (paused) {
		    	int y=25;
		        // The pause panel is a translucent quad with a title bar, and the selected entry
		        // is drawn white and the others grey-blue.
		        fillQuad(g, 4, y+4, getWidth()-4, y+118-4, 0x99000000);
		    	dg.drawImage(frameTop, 0, y, Graphics.LEFT|Graphics.TOP, DirectGraphics.FLIP_VERTICAL);
		    	g.drawImage(frameTop, 0, y+25, 4|16);
		    	g.drawImage(frameTop, 0, y+118, Graphics.BOTTOM|Graphics.LEFT);
		        g.setColor(0xffffff);
		        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		        g.drawString("Pause", 10, y+11, 4|16);
		        for (int i=0; i<pauseMenuItems.length; i++) {
		            g.setColor((pauseSelection==i) ? 0xffffff : 0x6b8cad);
		            g.drawString(pauseMenuItems[i], 25, y+36+i*18, 4|16);
		        }
		    }
		    // The reloading graphic is drawn twice, each half clipped to one side of the screen,
		    // to frame the game-saved label.
		    if (savingCountdown>0) {
    	        clip(g, 0, 0, getWidth()/2, getHeight());
    	        g.drawImage(reloadingIcon, getWidth()/2-6, 4, Graphics.HCENTER|Graphics.TOP);
    	        clip(g, getWidth()/2, 0, getWidth()/2, getHeight());
    	        g.drawImage(reloadingIcon, getWidth()/2+6, 4, Graphics.HCENTER|Graphics.TOP);
    	        resetClip(g);
    	        g.setColor(0xffffff);
    			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    			g.drawString("game saved", getWidth()/2, 7, Graphics.HCENTER|Graphics.TOP);
		    }
		} catch (Exception ex) {
			
		}
	}

	/**
	 * Uses the Nokia DirectGraphics polygon fill because it accepts an ARGB colour with alpha,
	 * unlike Graphics.fillRect.
	 */
	public void fillQuad(Graphics g, int x1, int y1, int x2, int y2, int color) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.fillPolygon(new int[]{x1,x2,x2,x1}, 0, new int[]{y1,y1,y2,y2}, 0, 4, color);
	}

    private void drawHero(Graphics g) {
    	// With the sniper weapon the scope view stands in for the hero, so nothing is drawn and
    	// heroShotDrawn keeps its last value.
    	if (player.weapon==3) return; 
        int x = cameraX + player.x - 12;
        // Sprites are centred on the position and raised 4 pixels, so the feet sit a little below
        // the sprite centre.
        int y = cameraY + player.y - 4 - 12;
        // Reset on each draw so the HUD only sees a shot drawn in this paint.
        heroShotDrawn=false;
        g.setClip(x, y, 24, 24);
        // State 1 is drawn without a shadow.
        if (player.state!=1) {
        	g.drawImage(characterShadow, x, y, 4|16);
        }
        // Only one body animation is shown, in priority order: dying, throwing, reloading, opening
        // a door, then standing or running with an optional shot overlay.
        if (player.isDying())
            g.drawImage(heroDie, x, y - 24 * player.getDieFrame(), 4|16);
        else if (player.isThrowing())
            g.drawImage(heroGrenade[player.direction], x, y - 24 * player.getThrowFrame(), 4|16);
        else if (player.isReloading())
            g.drawImage(heroReload, x, y - 24 * player.getReloadFrame(), 4|16);
        else if (player.isOpeningDoor())
            g.drawImage(heroOpenDoor, x, y - 24 * player.getOpenDoorFrame(), 4|16);
        else {
            // Hero Body
    		if (player.movement==0) {
    			// The standing sheet holds one frame per direction, so the direction index is the
    			// frame.
    			g.drawImage(heroStand, x, y - 24 * player.direction, 4|16);
    		} else {
    			g.drawImage(heroRun[player.direction], x, y - 24 * player.getRunFrame(), 4|16);
    		}
            // Hero Weapon
            if (player.isShooting()) {
                g.drawImage(heroShoot, x, y - 24 * player.direction, 4|16);
                heroShotDrawn = true;
            } 
        }
    }

    /**
     * Characters on another floor, or more than a cell outside the screen, are skipped before any
     * clipping.
     */
    private void drawTerrorist(Graphics g, Terrorist terrorist, int layer) {
    	if (terrorist.layer!=layer) return;
        int x = cameraX + terrorist.x - 12;
        int y = cameraY + terrorist.y - 4 - 12;
        if (x<-24||x>getWidth()||y<-24||y>getHeight()) return;
        g.setClip(x, y, 24, 24);
        if (terrorist.state!=1) {
        	g.drawImage(characterShadow, x, y, 4|16);
        }
        if (terrorist.isDying()) {
            g.drawImage(terroristDie, x, y - 24 * terrorist.getDieFrame(), 4|16);
        } else if (terrorist.isThrowing()) {
            g.drawImage(terroristGrenade[terrorist.direction], x, y - 24 * terrorist.getThrowFrame(), 4|16);
        } else {
            if (terrorist.isOpeningDoor()) {
                g.drawImage(terroristOpenDoor, x, y - 24 * terrorist.getOpenDoorFrame(), 4|16);
            } else {
                if (terrorist.movement==0) {
                    g.drawImage(terroristStand, x, y - 24 * terrorist.direction, 4|16);
                } else {
                    g.drawImage(terroristRun[terrorist.direction], x, y - 24 * terrorist.getRunFrame(), 4|16);
                }
            }
            // Terrorists use the hero's shooting overlay for their muzzle flash.
            if (terrorist.isShooting())
                g.drawImage(heroShoot, x, y - 24 * terrorist.direction, 4|16);
        }
    }
    
    private void drawHostage(Graphics g, Hostage character, int layer) {
    	if (character.layer!=layer) return;
    	// State 4 is not drawn at all, and state 3 is drawn without a shadow.
    	if (character.state==4) return;
        int x = cameraX + character.x - 12;
        int y = cameraY + character.y - 4 - 12;
        if (x<-24||x>getWidth()||y<-24||y>getHeight()) return;
        g.setClip(x, y, 24, 24);
        if (character.state!=3) {
        	g.drawImage(characterShadow, x, y, 4|16);
        }
        if (character.isDying()) {
            g.drawImage(hostageDie, x, y - 24 * character.getDieFrame(), 4|16);
        } else if (character.state==0) {
        	if (mode==1) {
            	g.drawImage(hostageStand, x, y - 24 * character.direction, 4|16);
        	} else {
            	g.drawImage(hostageCrouch, x, y - 24 * character.direction, 4|16);
        	}
        } else if (character.isOpeningDoor()) {
            g.drawImage(hostageOpenDoor, x, y - 24 * character.getOpenDoorFrame(), 4|16);
		} else if (character.state==1) {
			g.drawImage(hostageRun[character.direction], x, y - 24 * character.getRunFrame(), 4|16);
		} else {
			g.drawImage(hostageStand, x, y - 24 * character.direction, 4|16);
		}
    }


	/**
	 * Converts pixels to a cell on the hero's floor, flipping the row: on a 21-row level, pixel
	 * (50, 30) is column 2, row 19. Out-of-range cells read as 0.
	 */
	public byte getTileAt(int index, int x, int y) {
        try {
            return map[layer][index][x / 24][map[layer][index][0].length - y / 24 - 1];
        } catch (Exception ignored) {
            return 0;
        }
    }
	
	/**
	 * Like getTileAt for any floor, but cells outside the map read as 100 instead of 0.
	 */
	public byte getTileInLayer(int layerIndex, int index, int x, int y) {
        try {
            return map[layerIndex][index][x / 24][map[layerIndex][index][0].length - y / 24 - 1];
        } catch (Exception ignored) {
            return 100;
        }
    }

    /**
     * Writes on the hero's floor using pixel coordinates; writes outside the map are dropped.
     */
    public void setTileAt(int index, int x, int y, byte code) {
        try {
            map[layer][index][x / 24][map[layer][index][0].length - y / 24 - 1] = code;
        } catch (Exception ignored) {
        }
    }
    
    /**
     * Takes raw column and row indexes, not pixels, so the caller supplies an already flipped row.
     */
    public void setTileInLayer(int layerIndex, int index, int x, int y, byte code) {
        try {
            map[layerIndex][index][x][y] = code;
        } catch (Exception ignored) {
        }
    }
    
    /**
     * Closes the current play stretch into elapsedMillis and opens the menu on its first entry;
     * calling it twice adds nothing the second time.
     */
    public void pause() {
        if (!paused) {
        	pauseSelection=0;
        	paused=true;
        	elapsedMillis+=System.currentTimeMillis()-sessionStart;
        }
    }

    public void keyPressed(int code) {
		// The key is mapped to a game action before the activity check; codes 101 to 107 are extra
		// actions produced by the menu's mapping.
		int action = game.menu.mapKey(code);
		
	    if (!isActive()) return;
	    // -7 opens the pause menu from any mode.
	    if (code==-7&&!paused) {
	    	// showText already closed the clock, so sessionStart is moved to now to keep pause
	    	// from adding the reading time a second time.
	    	if (mode==2) resetTimer();
	    	pause();
	    }
	    if (paused) {
	    	// Moving up from the first entry wraps to the last, and down from the last wraps to
	    	// the first.
	    	if (action==Canvas.UP) {
	    		pauseSelection = (pauseSelection>0) ? (pauseSelection-1) : (pauseMenuItems.length-1);	
	    	} else if (action==Canvas.DOWN) {
	    		pauseSelection = (pauseSelection<pauseMenuItems.length-1) ? (pauseSelection+1) : 0;
	    	} else if (action==Canvas.FIRE) {
	    		// On a good save the countdown stays at 20, so the menu is not closed here;
	    		// isActive clears paused once saveGame's 2000 ms transition ends, and updateGame
	    		// then runs the banner down.
	    		savingCountdown=0;
	    		switch(pauseSelection) {
		    		case 1:
						savingCountdown=20;
		                if (saveGame()) savingCountdown=20;
		                break;
		                
		    		case 2:
		                loadLevel();
		                break;
		
		    		case 3:
		    	        stopThread(true);
		                break;
	    		}
	    		// Continue, a failed save and exit close the menu and restart the clock.
	    		if (savingCountdown==0) {
	    			paused=false;
					sessionStart=System.currentTimeMillis();
	    		}
	    	}
	    	return;
	    }
	    // In text mode FIRE or -6 closes the message, and UP or DOWN scroll it; nothing reaches
	    // the hero.
	    if (mode == 2) {
	        // hide text
	        boolean stop=false;
			if (code==-6||action==Canvas.FIRE) {
		    	// A closing message after showTextThenExit ends the loop; sessionStart is reset
		    	// first so run adds no reading time.
		    	if (exitPending) {
		    		sessionStart=System.currentTimeMillis();
		    		stopThread(false);
		    		return;
		    	}
				mode=0;
		    	sessionStart=System.currentTimeMillis();
				stop=true;
			}

	        // scroll text
	        if (textLines.length>2) {
				if (action == Canvas.UP) {
					if (textScroll>0) {
						textScroll--;
						stop=true;
					}
				}
				if (action == Canvas.DOWN) {
					if (textScroll<textLines.length-2) {
						textScroll++;
						stop=true;
					}
				}
				updateScrollFrame();        
			}
	        
	        // On level 1 before bomb stage 2, a key that neither closed nor scrolled the text
	        // shows the tutorial panel.
	        textPanelVisible=false;
	        if (!stop&&level==1&&bomb.stage<2) {
	        	textPanelVisible=true;
	        }
	        return;
        }

	    // Any key advances the dialogue. When it ends, FIRE leaves mode 1 set so the same press
	    // does not also shoot.
	    if (mode==1) {
	        if (talkingHostage.hasMoreDialog()) {
	            talkingHostage.nextDialog();
	        } else {
	            talkingHostage.endDialog();
	            if (action!=Canvas.FIRE) {
	            	mode=0;
	            }
	        }
	    }
	    
	    // bomb mode
	    boolean bombMode = (level==1)&&(bomb.stage==9)&&(bomb.status==0)&&(player.weapon!=2);
    	// bombMode was taken before the key: level 1, bomb stage 9, status 0 and a weapon other
    	// than grenade.
    	if (mode == 0) {
            // The walk index follows directionNames, with the diagonal actions 101 to 104 mapped
            // to TopLeft, TopRight, BottomLeft and BottomRight.
            if (action == Canvas.UP) {
                player.walk(0);
            } else if (action == Canvas.DOWN) {
                player.walk(2);
            } else if (action == Canvas.RIGHT) {
                player.walk(1);
            } else if (action == Canvas.LEFT) {
                player.walk(3);
            } else if (action == 102) {
                player.walk(4);
            } else if (action == 104) {
                player.walk(5);
            } else if (action == 103) {
                player.walk(6);
            } else if (action == 101) {
                player.walk(7);
            } else if (action == Canvas.FIRE) {
            	player.fire();
            } else if (action == 105) {
            	player.performAction();
            } else if (action == 107) {
            	// In bombMode the weapon switch advances once more if it did not land on the
            	// grenade.
            	player.nextWeapon();
            	if (bombMode && player.weapon!=2) {
            		player.nextWeapon();
            	}
            } else if (action == 106 || code == -6) {
            	player.nextActionSlot();
            }
        }
    	// In bombMode any key that leaves a weapon other than the grenade sets bomb.status to 1,
    	// stops the hero and shows tutorial text 14.
    	if (bombMode&&player.weapon!=2) {
            bomb.status = 1;
            player.stop();
            showText(GameText.tutorialTexts[14]);
    	}
	}

	/**
	 * Only the machine gun (weapon 1) keeps firing while FIRE is held.
	 */
	public void keyRepeated(int code) {
		if (!isActive()) return;
		int action = game.menu.mapKey(code);
		if (mode==0&&player.weapon==1&&action==Canvas.FIRE) {
			player.fire();
		}
	}
	
	/**
	 * Any released key stops the hero, whatever key was pressed.
	 */
	public void keyReleased(int code) {
		if (!isActive()) return;
		if (paused) return;
		player.stop();
	}
	
	
    /*** 'THREAD METHODS' ***/
    public void stopThread(boolean normal) {
    	// Only signals the loop; run finishes the current tick and then changes screen, choosing
    	// by exitPending and then by this flag.
    	quitting=normal;
        stopRequested=true;
        thread = null;
        System.gc();
    }


    /*** GET DATA - READ LEVEL FILES ***/

    public byte[][] loadLayers(int mapLevel, int kind, int layerIndex, int height, int width) {
        // Layer 0 reads level<n>_<kind>.dat and higher layers add the layer index, so level 3,
        // kind 1, layer 2 reads /levels/level3_1_2.dat.
        if (layerIndex == 0) {
            return readLevelData("" + mapLevel + "_" + kind, height, width);
        }
        return readLevelData("" + mapLevel + "_" + kind + "_" + layerIndex, height, width);
    }

    public byte[][] readLevelData(String file, int height, int width) {
        byte[][] data = null;
        try {

            // Each map plane is a resource file under /levels/.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/levels/level" + file + ".dat"));
            System.gc();
            // The file holds width rows of height bytes, read row by row. On any error, null or a
            // partial array is returned.
            data = new byte[width][height];
            for (int i = 0; i < width; i++) {
                stream.readFully(data[i]);
            }
            stream.close();
        } catch (Exception e) {
            System.out.println(e);
        }
        return data;
    }
    

	/*** MAIN FUNCTIONS ***/

	public void startGame() {
		// The tutorial text is wrapped once per game, 60 pixels narrower than the canvas, for the
		// level-1 tutorial panel.
		tutorialLines = game.wrapText("Press &5 or the Navipad to stop the text in the bottom line.", Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), getWidth()-60);
		// The midlet's level index is 0-based, while level is 1-based.
		level = (game.getLevelIndex()+1);
		loadLevel();
	}
	
    /** 
     * Opens a Hostage's dialog
     * @param hostage Hostage object
     */
    public void startDialog(Hostage hostage) {
        // endDialog is called on the hostage before its first line only when no dialogue is
        // already open.
        if (!(mode==1)) {
        	hostage.endDialog();
        }
        mode=1;
        talkingHostage=hostage;
        hostage.nextDialog();
    }
    
    public void showTextThenExit(String text, boolean won) {
        exitPending = true;
        missionWon = won;
        // Music 4 plays only for a won mission.
        if(won) game.playMusic(4);
        showText(text);
    }
    
    /** 
     * Opens a message label
     * @param text text to show
     */
    public void showText(String text) {
    	// Freezes the game: the hero stops, updateGame skips all objects in mode 2, and the time
    	// since sessionStart goes into elapsedMillis, so the clock reads the stored value until
    	// the text is closed.
    	player.stop();
        mode=2;
        textLines = game.wrapText(text, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), getWidth()-30);
        textScroll = 0;
        updateScrollFrame();
        textPanelVisible=false;
        elapsedMillis += System.currentTimeMillis() - sessionStart;
    }

    /**
     * Picks the scroll-indicator frame: 3 when no scrolling is possible, 1 at the top, 0 in
     * between and 2 at the bottom; 5 lines at textScroll 3 give frame 2.
     */
    public void updateScrollFrame() {
    	if (textLines.length<=2) {
    		scrollFrame = 3;
    	} else if (textScroll==0) {
    		scrollFrame = 1;
    	} else if (textScroll<textLines.length-2) {
    		scrollFrame = 0;
    	} else {
    		scrollFrame = 2;
    	}
    }

	public void loadLevel() {
		// loading blocks isActive while the level is rebuilt, and transitionStart 0 means no
		// transition is pending yet.
		loading=true;
		transitionStart = 0;
		paused=false;
		exitPending=false;
		
		// reset stats
		for (int i = 0; i < stats.length; i++) {
			// Map counts are rebuilt by the object scan below; player counts start again from
			// zero.
			for (int a = 0; a < stats[i].length; a++) {
				stats[i][a] = 0;
			}
		}
        
        // starting layer
        layer = 0;
        // Levels 7 and 10 start on the second floor.
        if (this.level == 7 || this.level == 10)
            layer=1;
        
        // choose background
        background = levelBackgrounds[backgroundIndexes[this.level-1]];
        
        // load map
        map = new byte[layerCounts[this.level]][3][][];
        // Arrays are sized by this.level while the files come from mapLevel, so levels 10 to 12
        // use level 9 maps with their own sizes.
        int mapLevel = this.level;
        if (mapLevel>9) mapLevel=9; // later levels are built with level 9
        for (int i=0; i<map.length; i++) {
        	map[i][0] = loadLayers(mapLevel, 0, i, levelHeights[this.level], levelWidths[this.level]);
        	map[i][1] = loadLayers(mapLevel, 1, i, levelHeights[this.level], levelWidths[this.level]);
        	// Planes 1 and 2 are separate arrays read from the same object file, so marking
        	// pickups in plane 2 leaves plane 1 intact.
        	map[i][2] = loadLayers(mapLevel, 1, i, levelHeights[this.level], levelWidths[this.level]);
        }
        
        // hero
        this.player.init(startXs[this.level]*24+12, startYs[this.level]*24+12, 0);
        // Armed levels start with 30 pistol, 30 machine gun and 3 grenades; level 1 gets none of
        // these and starts at 50 health and no armour.
        if (this.level==2 || this.level==3 || this.level==4 || this.level==5 || this.level==6
        		|| this.level==7 || this.level==9 || this.level==10 || this.level==11 || this.level==12
        		) {
            this.player.addAmmo(0, 30); // pistol
            this.player.addAmmo(1, 30); // machine gun
            this.player.addAmmo(2, 3); // grenades
        }
        if (this.level == 8) {
        	// With the bonus unlocked, level 8 is played with the sniper rifle and 30 rounds only.
        	if (game.isBonusUnlocked()) {
                this.player.addAmmo(3, 30); // sniper ammo
        	} else {
                this.player.addAmmo(0, 30); // pistol
                this.player.addAmmo(1, 30); // machine gun
                this.player.addAmmo(2, 3); // grenades
        	}
        }
		if (this.level==1) {
			player.health = 50;
			player.armor = 0;
		}
        
        // count objects
        int tDoors = 0, tTerrorists = 0, tHostages = 0, tItems = 0;
        // First pass over every floor counts the objects so the arrays can be sized exactly, and
        // marks pickups in plane 2.
        for (int i = 0; i < map.length; i++) {
	        for (int j = 0; j < map[i][1].length; j++) {
	            for (int a = 0; a < map[i][1][j].length; a++) {
	                if (map[i][1][j][a] == 110 || map[i][1][j][a] == 111) {
	                    tDoors++;
	                }
	                // Codes 61 to 68 are terrorists and 71 to 78 hostages; hostage codes are
	                // ignored from level 10 on.
	                if (map[i][1][j][a] >= 61 && map[i][1][j][a] <= 68) {
	                	incrementStat(1, 0);
	                    tTerrorists++;
	                }
	                if (map[i][1][j][a] >= 71 && map[i][1][j][a] <= 78 && level < 10) {
	                	incrementStat(1, 1);
	                    tHostages++;
	                }
	                if (map[i][1][j][a] >= 81 && map[i][1][j][a] <= 86) {
	                    tItems++;
	                }
	                // Weapons 51 to 59 and items 81 to 89 are marked 100 in plane 2, except 83 and
	                // 85; code 84, for example, becomes 100.
	                if ((map[i][1][j][a] > 50 && map[i][1][j][a] < 60) || (map[i][1][j][a] > 80 && map[i][1][j][a] < 90)) {
	                	if (map[i][1][j][a]!=83&&map[i][1][j][a]!=85) {
		                	map[i][2][j][a] = 100;
	                	}
	                }
	            }
	        }
        }
        if (level==10) {
            incrementStat(1, 1); // level 10: special hostage rescue
            tHostages++;
            // Removes one counted slot for the key card (code 82), which level 10 grants to the
            // hero directly instead of making an Item.
            tItems--;
        }
        if (level==1) {
        	// One extra slot for the additional item that level 1 places next to its code-81 item.
        	tItems+=1;
        }
		
        doors = new Door[tDoors];
        int tempDoor = 0;
        terrorists = new Terrorist[tTerrorists];
        int tempTerrorist = 0;
        hostages = new Hostage[tHostages];
        int tempHostage = 0;
        items = new Item[tItems];
        int tempItem = 0;
        
        // Second pass in the same order as the first, so each counter fills its array exactly.
        for (int i = 0; i < map.length; i++) {
	        for (int a = 0; a < map[i][1].length; a++) {
	            for (int b = 0; b < map[i][1][a].length; b++) {
	                if (map[i][1][a][b] == 110 || map[i][1][a][b] == 111) {
	                    doors[tempDoor] = new Door(this);
	                    doors[tempDoor++].init(i, a, b);
	                    // Every door on level 1 starts locked.
	                    if (level==1) {
	                    	doors[tempDoor-1].locked = true;
	                    }
	                    if (level==4) {
	                        // On level 4, every door except the four listed starts locked.
	                        if (!doors[tempDoor - 1].isAt(0, 0, 2)&&!doors[tempDoor - 1].isAt(0, 24, 7)&&!doors[tempDoor - 1].isAt(0, 26, 13)&&!doors[tempDoor - 1].isAt(0, 17, 21)) {
		                    	doors[tempDoor-1].locked = true;
	                        }
	                    }
	                }
	                if (map[i][1][a][b] >= 61 && map[i][1][a][b] <= 68) {
	                    terrorists[tempTerrorist] = new Terrorist(this);
	                    // Cell (a, b) becomes the cell centre with the row flipped: on a 21-row
	                    // level, a = 3, b = 20 gives (84, 12). The code minus 61, 0 to 7, is
	                    // passed on.
	                    terrorists[tempTerrorist++].init(i, (a) * 24 + 12, (levelHeights[this.level] - b - 1) * 24 + 12, (byte) (map[i][1][a][b] - 61));
	                }
	                if (map[i][1][a][b] >= 71 && map[i][1][a][b] <= 78 && level < 10) {
	                    hostages[tempHostage] = new Hostage(this);
	                    hostages[tempHostage].init(i, (a) * 24 + 12, (levelHeights[this.level] - b - 1) * 24 + 12, map[i][1][a][b] - 71);
	                    if (level == 1) {
	                        // On level 1 every hostage follows the same path and gets the shouted
	                        // lines as dialogue.
	                        hostages[tempHostage].setPath(new int[][] { {-2,0},{0,6},{-1,0},{0,11} });
	                        hostages[tempHostage++].setDialog(GameText.hostageShoutTexts, GameText.speakerIndices);
	                    } else if (level == 2) { // mansion
	                        hostages[tempHostage++].setPath(new int[][] {{-13,0},{0,-5},{2,0},{0,2},{11,0},{0,-4},{-7,0},{0,6},{-5,0},{0,2},{-2,0},{0,-4},{-4,0}});
	                    } else if (level == 3) {
	                    	// On multi-hostage levels the path is chosen by the hostage's start
	                    	// cell (layer, column, row); unlisted cells get a single {1,0} step.
	                    	Hostage hostage=hostages[tempHostage];
	                        if (hostage.isAt(0,1,8)) {
	                            hostage.setPath(new int[][] {{1,0},{0,3},{4,0},{0,-4},{4,0},{0,10}});
	                        } else if (hostage.isAt(0,5,8)) {
	                            hostage.setPath(new int[][] {{1,0},{0,-1},{4,0},{0,10}});
	                        } else if (hostage.isAt(0,8,18)) {
	                        	hostage.setPath(new int[][] {{3,0},{0,4},{-1,0},{0,14}});
	                        } else if (hostage.isAt(0,14,18)) {
	                            hostage.setPath(new int[][] {{-3,0},{0,4},{-1,0},{0,14}});
	                        } else if (hostage.isAt(0,15,11)) {
	                            hostage.setPath(new int[][] {{3,0},{0,8},{-8,0},{0,3}});
	                        } else if (hostage.isAt(0,15,9)) {
	                            hostage.setPath(new int[][] {{3,0},{0,6},{-8,0},{0,3}});
	                        } else if (hostage.isAt(1,2,2)) {
	                            hostage.setPath(new int[][] {{0,-5},{5,0},{0,-8},{-1,0},{0,-3},{-5,0},{0,3},{5,0},{0,1},{4,0},{0,14}});
	                        } else if (hostage.isAt(1,3,2)) {
	                            hostage.setPath(new int[][] {{0,-5},{4,0},{0,-8},{-1,0},{0,-3},{-5,0},{0,3},{5,0},{0,1},{4,0},{0,14}});
	                        } else if (hostage.isAt(1,4,2)) {
	                            hostage.setPath(new int[][] {{0,-5},{3,0},{0,-8},{-1,0},{0,-3},{-5,0},{0,3},{5,0},{0,1},{4,0},{0,14}});
	                        } else if (hostage.isAt(1,4,12)) {
	                            hostage.setPath(new int[][] {{0,2},{3,0},{0,-5},{-1,0},{0,-3},{-5,0},{0,3},{5,0},{0,1},{4,0},{0,14}});
	                        } else if (hostage.isAt(1,15,18)) {
	                            hostage.setPath(new int[][] {{0,4},{-8,0},{0,-1},{-1,0},{0,-3},{-5,0},{0,3},{5,0},{0,1},{4,0},{0,14}});
	                        } else if (hostage.isAt(1,18,1)) {
	                            hostage.setPath(new int[][] {{0,-3},{-5,0},{0,-3},{-6,0},{0,-8},{-1,0},{0,-3},{-5,0},{0,3},{5,0},{0,1},{4,0},{0,14}});
	                        } else if (hostage.isAt(2,10,1)) {
	                            hostage.setPath(new int[][] {{0,-6},{1,0},{0,-3},{-2,0},{0,3},{-2,0},{0,-8},{-1,0},{0,-3},{-5,0},{0,3},{5,0},{0,1},{4,0},{0,14}});
	                        } else {
	                            hostage.setPath(new int[][] { {1,0} });
	                        }
	                        // The counter advances only after the chain so that every branch
	                        // refers to the same hostage.
	                        tempHostage++;
	                    } else if (this.level == 5) {
	                    	Hostage hostage=hostages[tempHostage];
	                        if (hostage.isAt(0,5,11)) {
	                            hostage.setPath(new int[][] {{0,-2},{-4,0},{0,11},{6,0},{0,4},{5,0},{0,14},{-3,0},{0,16}});
	                        } else if (hostage.isAt(0,1,31)) {
	                            hostage.setPath(new int[][] {{0,5},{5,0},{0,11},{-1,0},{0,2},{-4,0},{0,11},{6,0},{0,4},{5,0},{0,14},{-3,0},{0,16}});
	                        } else if (hostage.isAt(0,19,31)) {
	                            hostage.setPath(new int[][] {{0,6},{-11,0},{0,11},{3,0},{0,12},{-4,0},{0,4},{5,0},{0,14},{-3,0},{0,16}});
	                        } else if (hostage.isAt(0,19,9)) {
	                            hostage.setPath(new int[][] {{0,-3},{-6,0},{0,-2},{-2,0},{0,12},{-4,0},{0,4},{5,0},{0,14},{-3,0},{0,16}});
	                        } else if (hostage.isAt(1,6,22)) {
	                            hostage.setPath(new int[][] {{0,7},{3,0},{0,16}});
	                        } else if (hostage.isAt(1,19,24)) {
	                            hostage.setPath(new int[][] {{0,5},{-5,0},{0,3},{-5,0},{0,16}});
	                        } else if (hostage.isAt(1,1,2)) {
	                            hostage.setPath(new int[][] {{0,-3},{8,0},{0,5}});
	                        } else if (hostage.isAt(1,19,2)) {
	                            hostage.setPath(new int[][] {{0,-3},{-10,0},{0,5}});
	                        } else {
	                            hostage.setPath(new int[][] { {1,0} });
	                        }
	                        tempHostage++;
	                    } else if (this.level == 6) {
	                        // Levels 6 and 7 give hostages a single {0,0} step.
	                        hostages[tempHostage++].setPath(new int[][] { {0,0} });
	                    } else if (this.level == 7) {
	                        hostages[tempHostage++].setPath(new int[][] { {0,0} });
	                    } else if (this.level == 8) {
	                    	Hostage hostage=hostages[tempHostage];
	                        if (hostage.isAt(0,1,27)) {
	                            hostage.setPath(new int[][] {{3,0},{0,3},{-3,0},{0,6},{3,0},{0,4},{2,0},{0,11},{4,0},{0,-9},{2,0},{0,15}});
	                        } else if (hostage.isAt(0,12,27)) {
	                            hostage.setPath(new int[][] {{0,3},{12,0},{0,20},{-7,0},{0,-8},{-5,0},{0,15}});
	                        } else if (hostage.isAt(0,24,27)) {
	                            hostage.setPath(new int[][] {{-3,0},{0,3},{3,0},{0,20},{-7,0},{0,-8},{-5,0},{0,15}});
	                        } else {
	                            hostage.setPath(new int[][] { {1,0} });
	                        }
	                        tempHostage++;
	                    } else if (this.level == 9) {
	                    	Hostage hostage=hostages[tempHostage];
	                        if (hostage.isAt(1,1,36)) {
	                            hostage.setPath(new int[][] {{2,0},{0,24},{11,0},{0,-9},{-8,0},{0,-6},{3,0},{0,-1},{1,0},{0,2},{4,0},{0,13},{5,0},{0,13}});
	                        } else if (hostage.isAt(1,1,27)) {
	                            hostage.setPath(new int[][] {{2,0},{0,15},{11,0},{0,-9},{-8,0},{0,-6},{3,0},{0,-1},{1,0},{0,2},{4,0},{0,13},{5,0},{0,13}});
	                        } else if (hostage.isAt(1,1,21)) {
	                            hostage.setPath(new int[][] {{2,0},{0,9},{11,0},{0,-9},{-8,0},{0,-6},{3,0},{0,-1},{1,0},{0,2},{4,0},{0,13},{5,0},{0,13}});
	                        } else if (hostage.isAt(1,1,18)) {
	                            hostage.setPath(new int[][] {{2,0},{0,6},{11,0},{0,-9},{-8,0},{0,-6},{3,0},{0,-1},{1,0},{0,2},{4,0},{0,13},{5,0},{0,13}});
	                        } else if (hostage.isAt(1,1,15)) {
	                            hostage.setPath(new int[][] {{2,0},{0,3},{11,0},{0,-9},{-7,0},{0,-6},{2,0},{0,-1},{1,0},{0,2},{4,0},{0,13},{5,0},{0,13}});
	                        } else if (hostage.isAt(1,26,15)) {
	                            hostage.setPath(new int[][] {{-2,0},{0,3},{4,0},{0,-23},{-12,0},{0,9},{-1,0},{0,5},{-8,0},{0,-6},{2,0},{0,-1},{1,0},{0,2},{4,0},{0,13},{5,0},{0,13}});
	                        } else if (hostage.isAt(1,20,5)) {
	                            hostage.setPath(new int[][] {{4,0},{0,-3},{2,0},{0,-4},{2,0},{0,-23},{-12,0},{0,9},{-1,0},{0,5},{-8,0},{0,-6},{2,0},{0,-1},{1,0},{0,2},{4,0},{0,13},{5,0},{0,13}});
	                        } else {
	                            hostage.setPath(new int[][] { {1,0} });
	                        }
	                        tempHostage++;
	                    }
	                }
	                
	                // Anything outside 81 to 86 is not an item, so the rest of the body is
	                // skipped.
	                if (map[i][1][a][b] < 81 || map[i][1][a][b] > 86) {
	                	continue;
	                }
	                // On level 10 the key card is removed from both object planes and granted to
	                // the hero at once.
	                if (this.level==10&&map[i][1][a][b]==82) {
	                	if (this.level==10&&map[i][1][a][b]==82) {
	                		map[i][1][a][b]=0;
	                		map[i][2][a][b]=0;
		                	player.hasKeyCard=true;
	                	}
	                } else if (this.level!=1||map[i][1][a][b]!=83) {
		                items[tempItem] = new Item(this);
		                items[tempItem++].init(i, a, b, (byte) (map[i][1][a][b] - 81));
		            	// Level 1 adds an item of type 2 three columns right and two rows lower in
		            	// the array, beside the code-81 item.
		            	if (level==1&&map[i][1][a][b] == 81) {
			                items[tempItem] = new Item(this);
			                items[tempItem++].init(i, a+3, b-2, (byte) (2));
		            	}
	                }
	            }
	        }
        }
        
        // add extra hostage (Level 10)
        if (level==10) {
        	// Level 10 hostages are not read from the map; one is built at column 20, array row 5
        	// of floor 1, so x = 20*24+12 = 492, with the code found in that cell.
        	hostages[0]=new Hostage(this);
    		hostages[0].init(1, 492, (levelHeights[level]-5-1)*24+12, map[1][1][20][5]-71);
            hostages[0].setPath(new int[][] {{4,0},{0,-3},{2,0},{0,-4},{2,0},{0,-23},{-12,0},{0,9},{-1,0},{0,5},{-8,0},{0,-6},{2,0},{0,-1},{1,0},{0,2},{4,0},{0,13},{5,0},{0,13}});
        }
        
        // fill terrorist movement paths
        for (int i=0; i<terrorists.length; i++) {
        	Terrorist terrorist=terrorists[i];
        	if (level==2) { // mansion
        		if (terrorist.isAt(0, 9,9)) {
        			terrorist.setPath(new int[][]{{0,2},{0,-2}});
        		} else if (terrorist.isAt(0, 11,11)) {
        			terrorist.setPath(new int[][]{{0,4},{0,-4}});
        		} else if (terrorist.isAt(0, 13,9)) {
        			terrorist.setPath(new int[][]{{0,2},{0,-2}});
        		} else if (terrorist.isAt(0, 7,4)) {
        			terrorist.setPath(new int[][]{{-4,0},{0,2},{4,0},{0,-2}});
        		} else if (terrorist.isAt(0, 15,4)) {
        			terrorist.setPath(new int[][]{{0,2},{5,0},{0,-2},{-5,0}});
        		} else if (terrorist.isAt(0, 2,12)) {
        			terrorist.setPath(new int[][]{{0,3},{0,-3}});
        		} else if (terrorist.isAt(0, 17,10)) {
        			terrorist.setPath(new int[][]{{0,2},{0,-2}});
        		} else if (terrorist.isAt(0, 9,16)) {
        			terrorist.setPath(new int[][]{{1,0},{-1,0}});
        		} else if (terrorist.isAt(0, 11,16)) {
        			terrorist.setPath(new int[][]{{0,2},{0,-2}});
        		} else if (terrorist.isAt(0, 18,19)) {
        			terrorist.setPath(new int[][]{{-4,0},{4,0}});
        		} else if (terrorist.isAt(1, 7,12)) {
        			terrorist.setPath(new int[][]{{4,0},{-4,0}});
        		} else if (terrorist.isAt(1, 5,8)) {
        			terrorist.setPath(new int[][]{{0,-3},{0,3}});
        		} else if (terrorist.isAt(1, 11,9)) {
        			terrorist.setPath(new int[][]{{-4,0},{4,0}});
        		}
        	} else if (level==3) { // hotel
        		if (terrorist.isAt(0, 1,12)) {
        			terrorist.setPath(new int[][]{{3,0},{0,1},{-3,0},{0,-1}});
        		} else if (terrorist.isAt(0, 8,5)) {
        			terrorist.setPath(new int[][]{{3,0},{0,3},{-3,0},{0,-3}});
        		} else if (terrorist.isAt(0, 9,10)) {
        			terrorist.setPath(new int[][]{{0,3},{0,-3}});
        		} else if (terrorist.isAt(0, 11,12)) {
        			terrorist.setPath(new int[][]{{0,6},{0,-6}});
        		} else if (terrorist.isAt(0, 12,9)) {
        			terrorist.setPath(new int[][]{{0,3},{0,-3}});
        		} else if (terrorist.isAt(0, 14,4)) {
        			terrorist.setPath(new int[][]{{0,2},{0,-2}});
        		} else if (terrorist.isAt(0, 8,17)) {
        			terrorist.setPath(new int[][]{{2,0},{-2,0}});
        		} else if (terrorist.isAt(0, 12,17)) {
        			terrorist.setPath(new int[][]{{2,0},{-2,0}});
        		} else if (terrorist.isAt(0, 19,17)) {
        			terrorist.setPath(new int[][]{{0,3},{0,-3}});
        		} else if (terrorist.isAt(0, 17,10)) {
        			terrorist.setPath(new int[][]{{0,2},{0,-2}});
        		}
        	} else if (level==4) { // factory
        		// Level 4 uses setPatrol with a single leg and false instead of setPath.
        		if (terrorist.isAt(0, 5,29)) { terrorist.setPatrol(new int[][]{{0,3}},false);
        		} else if (terrorist.isAt(0, 10,28)) { terrorist.setPatrol(new int[][]{{0,3}},false);
        		} else if (terrorist.isAt(0, 15,29)) { terrorist.setPatrol(new int[][]{{0,3}},false);
        		} else if (terrorist.isAt(0, 27,27)) { terrorist.setPatrol(new int[][]{{-2,0}},false);
        		} else if (terrorist.isAt(0, 5,23)) { terrorist.setPatrol(new int[][]{{0,3}},false);
        		} else if (terrorist.isAt(0, 8,22)) { terrorist.setPatrol(new int[][]{{0,3}},false);
        		} else if (terrorist.isAt(0, 13,22)) { terrorist.setPatrol(new int[][]{{0,3}},false);
        		} else if (terrorist.isAt(0, 21,23)) { terrorist.setPatrol(new int[][]{{3,0}},false);
        		} else if (terrorist.isAt(0, 27,21)) { terrorist.setPatrol(new int[][]{{-2,0}},false);
        		} else if (terrorist.isAt(0, 1,20)) { terrorist.setPatrol(new int[][]{{3,0}},false);
        		} else if (terrorist.isAt(0, 1,16)) { terrorist.setPatrol(new int[][]{{3,0}},false);
        		} else if (terrorist.isAt(0, 12,14)) { terrorist.setPatrol(new int[][]{{0,-3}},false);
        		} else if (terrorist.isAt(0, 1,12)) { terrorist.setPatrol(new int[][]{{3,0}},false);
        		} else if (terrorist.isAt(0, 17,11)) { terrorist.setPatrol(new int[][]{{-3,0}},false);
        		} else if (terrorist.isAt(0, 21,12)) { terrorist.setPatrol(new int[][]{{0,-4}},false);
        		} else if (terrorist.isAt(0, 5,9)) { terrorist.setPatrol(new int[][]{{0,-3}},false);
        		} else if (terrorist.isAt(0, 4,6)) { terrorist.setPatrol(new int[][]{{0,3}},false);
        		} else if (terrorist.isAt(0, 8,6)) { terrorist.setPatrol(new int[][]{{0,3}},false);
        		} else if (terrorist.isAt(0, 13,6)) { terrorist.setPatrol(new int[][]{{0,-4}},false);
        		} else if (terrorist.isAt(0, 23,3)) { terrorist.setPatrol(new int[][]{{-3,0}},false);
        		} else if (terrorist.isAt(0, 14,0)) { terrorist.setPatrol(new int[][]{{0,-3}},false);
        		} else if (terrorist.isAt(0, 18,0)) { terrorist.setPatrol(new int[][]{{0,-4}},false);
        		}
        	} else if (level==5) { // factory
        		if (terrorist.isAt(0, 1,30)) terrorist.setPath(new int[][]{{0,4},{0,-4}});
        		else if (terrorist.isAt(0, 2,29)) terrorist.setPath(new int[][]{{0,2},{0,-2}});
        		else if (terrorist.isAt(0, 5,26)) terrorist.setPath(new int[][]{{6,0},{-6,0}});
        		else if (terrorist.isAt(0, 13,22)) terrorist.setPath(new int[][]{{0,-6},{0,6}});
        		else if (terrorist.isAt(0, 5,14)) terrorist.setPath(new int[][]{{5,0},{-5,0}});
        		else if (terrorist.isAt(0, 5,3)) terrorist.setPath(new int[][]{{6,0},{-6,0}});
        		else if (terrorist.isAt(0, 11,2)) terrorist.setPath(new int[][]{{-6,0},{6,0}});
        		else if (terrorist.isAt(1, 12,31)) terrorist.setPath(new int[][]{{0,1},{0,-1}});
        		else if (terrorist.isAt(1, 5,16)) terrorist.setPath(new int[][]{{7,0},{-7,0}});
        		else if (terrorist.isAt(1, 1,3)) terrorist.setPath(new int[][]{{0,-2},{0,2}});
        		else if (terrorist.isAt(1, 3,3)) terrorist.setPath(new int[][]{{0,-1},{0,1}});
        		else if (terrorist.isAt(1, 5,4)) terrorist.setPath(new int[][]{{8,0},{-8,0}});
        		else if (terrorist.isAt(1, 14,9)) terrorist.setPath(new int[][]{{0,6},{0,-6}});
        	} else if (level==6) { // mansion
        		if (terrorist.isAt(0, 9,1)) terrorist.setPath(new int[][]{{5,0},{-5,0}});
        		else if (terrorist.isAt(0, 16,13)) terrorist.setPath(new int[][]{{0,10},{0,-10}});
        		else if (terrorist.isAt(0, 22,10)) terrorist.setPath(new int[][]{{0,4},{-5,0},{0,-4},{5,0}});
        		else if (terrorist.isAt(0, 23,11)) terrorist.setPath(new int[][]{{0,6},{-7,0},{0,-6},{7,0}});
        		else if (terrorist.isAt(0, 23,20)) terrorist.setPath(new int[][]{{0,5},{0,-5}});
        		else if (terrorist.isAt(0, 20,22)) terrorist.setPath(new int[][]{{-4,0},{0,3},{4,0},{0,-3}});
        		else if (terrorist.isAt(0, 14,26)) terrorist.setPath(new int[][]{{0,3},{0,-3}});
        		else if (terrorist.isAt(0, 9,23)) terrorist.setPath(new int[][]{{2,0},{0,-3},{-2,0},{0,3}});
        		else if (terrorist.isAt(0, 2,23)) terrorist.setPath(new int[][]{{3,0},{-3,0}});
        		else if (terrorist.isAt(1, 2,7)) terrorist.setPath(new int[][]{{0,2},{5,0},{0,-2},{-5,0}});
        		else if (terrorist.isAt(1, 12,5)) terrorist.setPath(new int[][]{{0,-3},{0,3}});
        		else if (terrorist.isAt(1, 12,10)) terrorist.setPath(new int[][]{{0,-3},{0,3}});
        		else if (terrorist.isAt(1, 12,19)) terrorist.setPath(new int[][]{{8,0},{-8,0}});
        		else if (terrorist.isAt(1, 4,20)) terrorist.setPath(new int[][]{{13,0},{-13,0}});
        		else if (terrorist.isAt(1, 4,26)) terrorist.setPath(new int[][]{{0,2},{0,-2}});
        		else if (terrorist.isAt(1, 14,26)) terrorist.setPath(new int[][]{{0,2},{0,-2}});
        		else if (terrorist.isAt(1, 20,26)) terrorist.setPath(new int[][]{{-2,0},{0,4},{2,0},{0,-4}});
        	} else if (level>=9) { // mansion
        		if (terrorist.isAt(0, 3,14)) terrorist.setPath(new int[][]{{2,0},{0,9},{-2,0},{0,-9}});
        		else if (terrorist.isAt(0, 7,5)) terrorist.setPath(new int[][]{{9,0},{-9,0}});
        		else if (terrorist.isAt(0, 8,14)) terrorist.setPath(new int[][]{{0,7},{0,-7}});
        		else if (terrorist.isAt(0, 26,7)) terrorist.setPath(new int[][]{{0,-8},{0,8}});
        		else if (terrorist.isAt(0, 28,7)) terrorist.setPath(new int[][]{{0,-8},{0,8}});
        		else if (terrorist.isAt(0, 2,34)) terrorist.setPath(new int[][]{{0,18},{0,-18}});
        		else if (terrorist.isAt(0, 5,35)) terrorist.setPath(new int[][]{{17,0},{-17,0}});
        		else if (terrorist.isAt(0, 24,35)) terrorist.setPath(new int[][]{{0,17},{0,-17}});
        		else if (terrorist.isAt(1, 13,9)) terrorist.setPath(new int[][]{{-8,0},{8,0}});
        		else if (terrorist.isAt(1, 12,1)) terrorist.setPath(new int[][]{{5,0},{0,-4},{-5,0},{0,4}});
        		else if (terrorist.isAt(1, 17,11)) terrorist.setPath(new int[][]{{0,-10},{3,0},{0,10},{-3,0}});
        		else if (terrorist.isAt(1, 19,9)) terrorist.setPath(new int[][]{{0,-10},{3,0},{0,10},{-3,0}});
        	}
        }
        
        // clear grenades
        for (int i=0; i<grenades.length; i++) {
        	// Grenades left from the last level or save are cleared.
        	grenades[i].reset();
        }
        bomb.reset();

        // reset state
        mode = 0;
        // The camera snaps at once to the hero's facing offset and is clamped, with no slide from
        // the previous level.
        cameraX = centerOffsets[0][player.direction]-player.x;
        cameraY = centerOffsets[1][player.direction]-player.y;
        clampCamera();
        // A thread is started only if none runs, so restarting from the pause menu keeps the
        // current loop.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
		// The clock starts from zero; isActive resets sessionStart again when the two-second
		// transition ends.
		sessionStart=System.currentTimeMillis();
        elapsedMillis=0;
		followHero=true;
        loading=false;
        transitionStart = System.currentTimeMillis();
        savingCountdown=0;
	}

    /**
     * Opening without create fails when the store is absent, which is how its existence is tested.
     */
    public boolean hasSaveRecord() {
        try {
            RecordStore.openRecordStore("RM_Save", false).closeRecordStore();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Deletion errors are printed and otherwise ignored.
     */
    public void deleteSave() {
        if (hasSaveRecord()) {
            try {
                RecordStore.deleteRecordStore("RM_Save");
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    public boolean saveGame() {
        // Blocks updates and drawing of the level while the record is built and stored.
        loading = true;
    	transitionStart = 0;
        // The save is always record 1, which loadGame reads. It replaces the old save only once
        // written, so a failed save keeps the old one.
        boolean saved = false;
        RecordStore store = null;
        try {
            // Layout: level, layer, every map byte by layer, plane and column, four stat ints,
            // elapsedMillis, the player, then each object list as a count followed by its entries,
            // then the bomb; loadGame reads the same order.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dstream = new DataOutputStream(stream);
            // write level data
            dstream.writeInt(level);
            dstream.writeInt(layer);
            for (int i = 0; i < map.length; i++) {
                for (int a = 0; a < map[i].length; a++) {
                    for (int b = 0; b < map[i][a].length; b++) {
                        // write(byte[]) writes a column's raw bytes with no length, so loadGame
                        // has to size the map from the level tables.
                        dstream.write(map[i][a][b]);
                    }
                }
            }
            // write stats & time record
            for (int i = 0; i < stats.length; i++) {
                for (int a = 0; a < stats[i].length; a++) {
                    dstream.writeInt(stats[i][a]);
                }
            }
            dstream.writeLong(elapsedMillis);

            // write objects
            dstream = this.player.save(dstream);

            // Each count comes before its objects so loadGame can allocate the array before
            // reading them.
            dstream.writeInt(doors.length);
            for (int i = 0; i < doors.length; i++)
                dstream = doors[i].save(dstream);

            dstream.writeInt(terrorists.length);
            for (int i = 0; i < terrorists.length; i++)
                dstream = terrorists[i].save(dstream);

            dstream.writeInt(hostages.length);
            for (int i = 0; i < hostages.length; i++)
                dstream = hostages[i].save(dstream);

            dstream.writeInt(items.length);
            for (int i = 0; i < items.length; i++)
                dstream = items[i].save(dstream);

            dstream = bomb.save(dstream);

            byte[] data = stream.toByteArray();
            dstream.close();
            stream.close();
            store = RecordStore.openRecordStore("RM_Save", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            saved = true;
            stream = null;
            dstream = null;
            store = null;
            data = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println(ex);
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception e) {}
        }
        // Success or failure both start the two-second transition and clear savingCountdown;
        // keyPressed sets it again if the save worked.
        loading = false;
        transitionStart = System.currentTimeMillis();
        savingCountdown = 0;
        return saved;
    }

    /**
     * Rebuilds a level from the save record in the order saveGame wrote it, then resets grenades
     * and the camera as loadLevel does.
     */
    public void loadGame() {
        loading = true;
    	transitionStart = 0;
		exitPending=false;
		savingCountdown=0;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("RM_Save", false);
            ByteArrayInputStream stream = null;
            DataInputStream dstream = null;
            byte[] data = null;
            // Record 1 is the slot saveGame writes.
            data = store.getRecord(1);
            stream = new ByteArrayInputStream(data);
            dstream = new DataInputStream(stream);

            // read level data
            level = dstream.readInt();
            // Keeps the midlet's 0-based index in step with the loaded level.
            game.setLevelIndex(level-1);
            layer = dstream.readInt();
            background = levelBackgrounds[backgroundIndexes[level-1]];
            // Sized from the level tables, because the save holds only raw bytes without
            // dimensions.
            map = new byte[layerCounts[this.level]][3][levelWidths[this.level]][levelHeights[this.level]];
            for (int i = 0; i < map.length; i++) {
                for (int a = 0; a < map[i].length; a++) {
                	for (int b = 0; b < map[i][a].length; b++) {
                		// Fills each column with as many bytes as the level height.
                		dstream.read(map[i][a][b]);
                	}
                }
            }

            // read stats & time
            for (int i = 0; i < stats.length; i++) {
                for (int a = 0; a < stats[i].length; a++) {
                    stats[i][a] = dstream.readInt();
                }
            }
            elapsedMillis = dstream.readLong();

            // read objects
            dstream = this.player.load(dstream);
            // Counts come first, and new objects are created before each load call.
            doors = new Door[dstream.readInt()];
            for (int i = 0; i < doors.length; i++) {
            	doors[i]=new Door(this);
            	dstream = doors[i].load(dstream);
            }
            terrorists = new Terrorist[dstream.readInt()];
            for (int i = 0; i < terrorists.length; i++) {
            	terrorists[i]=new Terrorist(this);
                dstream = terrorists[i].load(dstream);
            }
            hostages = new Hostage[dstream.readInt()];
            for (int i = 0; i < hostages.length; i++) {
            	hostages[i]=new Hostage(this);
                dstream = hostages[i].load(dstream);
                // setDialog is otherwise only called by loadLevel, so level 1 hostages get their
                // shouted lines again here.
                if (this.level==1) {
                	hostages[i].setDialog(GameText.hostageShoutTexts, GameText.speakerIndices);
                }
            }
            items = new Item[dstream.readInt()];
            for (int i = 0; i < items.length; i++) {
            	items[i]=new Item(this);
                dstream = items[i].load(dstream);
            }
            
            dstream = bomb.load(dstream);
            
            // close the streams
            dstream.close();
            stream.close();
            store.closeRecordStore();
            data = null;
            store = null;
            stream = null;
            dstream = null;
            System.gc();
        } catch (Exception ex) {
            // On a failed read the fields read so far are kept, and the camera, thread and clock
            // below are still set up.
            System.out.println(ex);
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception e) {}
        }

        // clear grenades
        for (int i = 0; i < grenades.length; i++)
            grenades[i].reset();

        // reset state
        mode = 0;
        // Camera snaps to the hero's facing offset and is clamped, as in loadLevel.
        this.cameraX = this.centerOffsets[0][this.player.direction] - this.player.x;
        this.cameraY = this.centerOffsets[1][this.player.direction] - this.player.y;
        clampCamera();
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        sessionStart = System.currentTimeMillis();

        followHero = true;
        loading = false;
        transitionStart = System.currentTimeMillis();
    }

    /**
     * Moves the view to a point on any floor without sliding; the camera stays there until
     * followHero is set again.
     */
    public void showLocation(int layerIndex, int x, int y) {
        pendingLayer = layerIndex;
        pendingX = x;
        pendingY = y;
        followHero = false;
        skipScroll();
    }

    /**
     * Looks up a door on the hero's floor from pixel coordinates.
     */
    public Door findDoor(int x, int y) {
        return findDoorAt(this.layer, x, y);
    }

    /**
     * Converts pixels to a bottom-up cell: on a 21-row level, y = 100 gives row 21 - 4 - 1 = 16.
     * The first matching door is set to state 1 before it is returned.
     */
    public Door findDoorAt(int layerIndex, int x, int y) {
        int col = (x) / 24;
        int row = getLevelHeight() / 24 - y / 24 - 1;
        for (int i = 0; i < doors.length; i++) {
            if (doors[i].isAt(layerIndex, col, row)) {
                doors[i].setState((byte) 1); // open
                return doors[i];
            }
        }
        return null;
    }

    /**
     * Map size in pixels.
     */
    public int getLevelWidth() {
        return levelWidths[this.level] * 24;
    }

    public int getLevelHeight() {
        return levelHeights[this.level] * 24;
    }

    /**
     * Keeps the view inside the map: 0 at most, and at least minus the map size less the
     * playfield. A 22-column map on a 176-pixel canvas gives x from -352 to 0.
     */
    public void clampCamera() {
        if (cameraX > 0) cameraX = 0;
        if (cameraY > 0) cameraY = 0;
        if (cameraX < -(levelWidths[this.level] * 24 - getWidth())) cameraX = -(levelWidths[this.level] * 24 - getWidth());
        if (cameraY < -(levelHeights[this.level] * 24 - (getHeight()-32))) cameraY = -(levelHeights[this.level] * 24 - (getHeight()-32)); 
    }


    /**
     * Plain throws use power 1 and no piercing flag.
     */
    public void throwGrenade(int layerIndex, int x, int y, int stepX, int stepY, int delay, byte flightTicks) {
        spawnGrenade(layerIndex,x,y,stepX,stepY,delay,flightTicks,(byte)1,false);
    }

	public void throwGrenadeWithFlag(int layerIndex, int x, int y, int stepX, int stepY, int delay, byte flightTicks, boolean piercing) {
        spawnGrenade(layerIndex,x,y,stepX,stepY,delay,flightTicks,(byte)1,piercing);
    }
    /**
     * Takes the first free slot of the 20; when every slot is busy the throw is dropped.
     */
    public void spawnGrenade(int layerIndex, int x, int y, int stepX, int stepY, int delay, byte flightTicks, byte power, boolean piercing) {
        int i = -1;
        for (int a = 0; a < grenades.length && i==-1; a++) {
            if (grenades[a].isFree()) {
                i = a;
            }
        }
        if (i>=0) {
        	grenades[i].launch(layerIndex, x, y, stepX, stepY, delay, flightTicks, power, piercing);
        }
    }

    /**
     * Read once by the next updateGame.
     */
    public void skipScroll() {
        skipScrollFlag = true;
    }

    /*** 'UPDATE FUNCTIONS' ***/
    public void updateGame() {
    	// Skipped during loading and the transition after it, so objects and the camera stand
    	// still then.
    	if (!isActive()) return;
        frameCount+=1;
    	// The saved banner counts down one per tick, about 2.4 s from 20.
    	if (savingCountdown>0) {
    		savingCountdown--;
    	}

    	// While a message is shown no object updates, which freezes the game behind the text.
    	if (mode!=2) { // not showing a text
	        player.update();
	        for (int i = 0; i < terrorists.length; i++)
	        	terrorists[i].update();
	        for (int i = 0; i < hostages.length; i++)
	        	hostages[i].update();
	        for (int i = 0; i < doors.length; i++)
	        	doors[i].update();
	        for (int i = 0; i < items.length; i++)
	        	items[i].update();
	        for (int i = 0; i < grenades.length; i++)
	            grenades[i].update();
	        bomb.update();
    	}
    	
        int moved = 0;
        // The locals keep the current camera while the fields are set to the target, so the step
        // below can move from one towards the other.
        int cameraX = this.cameraX;
        int cameraY = this.cameraY;
        
        // The target puts the hero at the offset for his facing, or at the centre with the sniper
        // weapon.
        if (followHero) {
	        if (player.weapon==3) {
	            this.cameraX = screenCenter[0]-player.x;
	            this.cameraY = screenCenter[1]-player.y;
	        } else {
	            this.cameraX = this.centerOffsets[0][this.player.direction] - this.player.x;
	            this.cameraY = this.centerOffsets[1][this.player.direction] - this.player.y;
	        }
        } else {
            // Both coordinates of the shown point are offset by half the canvas width.
            this.cameraX = getWidth()/2 - pendingX;
            this.cameraY = getWidth()/2 - pendingY;
        }
        // With the sniper weapon the camera is not clamped, so the hero can stay centred near the
        // map edges.
        if (player.weapon!=3) {
            clampCamera();
        }

        // Bound for a single step per tick.
        int i = 1;
        if (!skipScrollFlag) {
        	// The camera moves 8 pixels a tick, or 16 with the sniper weapon.
        	int speed = 8;
        	if (player.weapon==3) {
        		speed*=2;
        	}
            for (int b = 0; b < i; b++) {
                // Each axis moves one step towards the target and snaps once within a step: from
                // -100 towards -120 it goes to -108, -116, then -120.
                if (Math.abs(cameraX - this.cameraX) > speed) {
                    if (cameraX < this.cameraX)
                        cameraX += speed;
                    else
                        cameraX -= speed;
                    moved = 1;
                } else {
                    cameraX = this.cameraX;
                }
                if (Math.abs(cameraY - this.cameraY) > speed) {
                    if (cameraY < this.cameraY)
                        cameraY += speed;
                    else
                        cameraY -= speed;
                    moved = 1;
                } else {
                    cameraY = this.cameraY;
                }
            }
            this.cameraX = cameraX;
            this.cameraY = cameraY;
        } else {
        	// The jump already happened by keeping the target, so the flag only needs clearing.
        	skipScrollFlag = false;
        }
    }

    /**
     * Has side effects: once the 2000 ms transition ends, it unpauses and restarts sessionStart so
     * the transition is not counted as play time.
     */
    public boolean isActive() {
    	if (transitionStart>0) {
    		if (System.currentTimeMillis()-transitionStart>2000) {
    			transitionStart=0;
    			paused=false;
    			sessionStart=System.currentTimeMillis();
    		}
    	}
    	return !loading&&(transitionStart==0);
    }

    /**
     * Starts a new play stretch without adding the old one to elapsedMillis.
     */
    public void resetTimer() {
    	sessionStart = System.currentTimeMillis();
    }

    /**
     * One tick per loop: update if active and unpaused, repaint and wait for the paint, then sleep
     * out the rest of about 120 ms.
     */
    public void run() {
        stopRequested = false;
        boolean lastShown=false;
        while (!stopRequested) {
	        frameStart = System.currentTimeMillis();
	    	if (isActive()) {
		        if(!paused)
		        	updateGame();
	            // Auto-pauses when the canvas stops being shown, for example on an incoming call,
	            // but not while text is shown.
	            if (!isShown()&&lastShown&&mode!=2) pause();
	            // Pausing on a shown-to-hidden change catches an incoming call; text mode is left
	            // out because its time is already closed into elapsedMillis.
	            lastShown = isShown();
	    	}
	        repaint();
	        serviceRepaints();
	        frameEnd = System.currentTimeMillis();
	        frameTime = frameEnd - frameStart;
	        // Keeps a steady tick: 30 ms of work sleeps 90, while 118 ms or more sleeps the 5 ms
	        // minimum.
	        long delay = 120 - frameTime;
	        if (delay < 5L) {
	            delay = 5L;
	        }
			try {
		        Thread.currentThread().sleep(delay);
			} catch (Exception ignored) {
			}
        }
        // Closes the last play stretch into elapsedMillis before the next screen reads it.
        elapsedMillis += System.currentTimeMillis()-sessionStart;
        // A mission end goes to the debriefing; otherwise stopThread's flag chooses between the
        // main menu and the other menu.
        if(exitPending) {
        	game.showDebriefing(missionWon);
        } else {
        	if (quitting) {
            	game.showMainMenu();
        	} else {
        		game.showMenu();
        	}
        }
    }

    
}
