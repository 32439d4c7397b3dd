/*
 * Runs the MIDlet. The constructor loads sounds, level progress and option bytes from record
 * stores, and startApp shows a LoadingCanvas whose thread builds the MenuScreen and GameCanvas and
 * then hands the display to the menu. Progress is ten slots of unlocked flag, score and extras;
 * the option bytes index keyCodes and keyLabels, and options[12] is the sound switch. MenuScreen
 * and the game reach these arrays through static accessors that return the live arrays, so their
 * writes change this object's state and persist only when saveLevels or saveOptions runs. The
 * remaining methods serve the game as its GameHost: key-label expansion, text wrapping, clipping,
 * drawing helpers and sound playback.
 */
package com.dralelio.mobile.RescueMissionN40l;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.GameCanvas;
import unnamed.GameHost;

public class RescueMissionN40l extends MIDlet implements GameHost{
    /**
     * Set in the constructor and cleared by exitGame; the static getters and LoadingCanvas read
     * it.
     */
    private static RescueMissionN40l instance = null;
    private GameCanvas game;
    public MenuScreen menu;
    private boolean started = false;
    /**
     * unlocked, scores and extras are parallel per-level arrays of ten slots, read from and
     * written to the RM_Levels record in that order per slot.
     */
    private boolean[] unlocked;
    private int[] scores;
    private int[] extras;
    private int selectedLevel;
    private byte[] options;
    /**
     * Entry i is the printed label of keyCodes[i]; an option byte chooses the same index in both
     * arrays.
     */
    public static final String[] keyLabels = {
                   "2",
                   "8",
                   "4",
                   "6",
                   "1",
                   "3",
                   "7",
                   "9",
                   "5",
                   "0",
                   "#",
                   "*"
    };
    public static final String[] publisherInfo = {
                   "Example Studio",
                   "Game Productions"
    };
    public static final int[] keyCodes = {
                   Canvas.KEY_NUM2,
                   Canvas.KEY_NUM8,
                   Canvas.KEY_NUM4,
                   Canvas.KEY_NUM6,
                   Canvas.KEY_NUM1,
                   Canvas.KEY_NUM3,
                   Canvas.KEY_NUM7,
                   Canvas.KEY_NUM9,
                   Canvas.KEY_NUM5,
                   Canvas.KEY_NUM0,
                   Canvas.KEY_POUND,
                   Canvas.KEY_STAR
    };
    private static final String[] soundData = {
                    "",
                   "",
                   ""
    };
    private Sound[] sounds;

    
    /**
     * Loading happens here, before startApp, so saved options and progress are in place when the
     * menu is built.
     */
    public RescueMissionN40l() {
        super();
        this.started = false;
        this.unlocked = new boolean[10];
        this.scores = new int[10];
        this.extras = new int[10];
        this.options = new byte[13];
        this.sounds = new Sound[RescueMissionN40l.soundData.length];
        instance = this;
        this.loadSounds();
        this.loadLevels();
        this.loadOptions();
    }
    
    /**
     * Only the first start builds the loading screen; a later call to startApp does nothing.
     */
    public void startApp() {
        if (!this.started) {
            LoadingCanvas obj = new LoadingCanvas();
            Display.getDisplay(this).setCurrent(obj);
            obj.startLoading();
            obj = null;
            System.gc();
            this.started = true;
        }
    }
    
    public void pauseApp() {

    }
    
    public void destroyApp(final boolean unconditional) {
    }
    
    /**
     * Tells the platform the MIDlet is finished and drops the static instance, after which
     * getRunningInstance returns null.
     */
    public static void exitGame() {
        instance.destroyApp(true);
        ((MIDlet)instance).notifyDestroyed();
        instance = null;
    }
    
    /**
     * Any failure stops the loop and leaves the remaining slots null; playSound tolerates that.
     */
    public void loadSounds() {
        try {
            for (int i = 0; i < this.sounds.length; ++i) {
                this.sounds[i] = new Sound(hexToBytes(RescueMissionN40l.soundData[i]), 1);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Two hex digits make one byte, an odd trailing digit is ignored and an unparseable pair
     * becomes 0; example: "0aff" gives {10, -1}.
     */
    public static final byte[] hexToBytes(final String hex) {
        final byte[] array = new byte[hex.length() / 2];
        for (int i = 0; i < array.length; ++i) {
            final String substring = hex.substring(i * 2, i * 2 + 2);
            int intValue;
            try {
                intValue = Integer.parseInt(substring, 16);
            }
            catch (Exception ex) {
                intValue = 0;
            }
            array[i] = (byte)intValue;
        }
        return array;
    }
    
    /**
     * Plays only when the sound option is on; a bad index, a null slot or a playback error is
     * ignored.
     */
    public void playSound(final int index) {
        if (isSoundOn()) {
            try {
                this.sounds[index].play(1);
            }
            catch (Exception ex) {
            }
        }
    }
    
    /**
     * The defaults give options[12] the value 12, so sound starts on; toggleSound later stores 0
     * or 1.
     */
    public boolean isSoundOn() {
        return this.options[12] > 0;
    }
    
    
    /**
     * Maps a control slot to a key code through its option byte; with the defaults options[8] is
     * 8, so slot 8 gives KEY_NUM5.
     */
    public int getOptionValue(final byte option) {
        return RescueMissionN40l.keyCodes[this.options[option]];
    }
    
    // Replaces "&5", "&0", "&#" and "&*" with the labels of the configured keys
    public String expandKeyLabels(String text) {
        // Each pass removes one '&' with its following character and puts a label in their place;
        // any other character after '&' is put back unchanged, so only the '&' disappears. The
        // loop ends because no key label contains '&'.
        while (text.indexOf("&") > -1) {

            final int index = text.indexOf("&");
            String label = text.substring(index + 1, index + 2);
            if (label.indexOf("5") == 0) {
                label = RescueMissionN40l.keyLabels[this.options[8]];
            }
            else if (label.indexOf("0") == 0) {
                label = RescueMissionN40l.keyLabels[this.options[9]];
            }
            else if (label.indexOf("#") == 0) {
                label = RescueMissionN40l.keyLabels[this.options[10]];
            }
            else if (label.indexOf("*") == 0) {
                label = RescueMissionN40l.keyLabels[this.options[11]];
            }
            text = text.substring(0, index) + label + text.substring(index + 2);
        }
        return text;
    }
    
    /**
     * The store is opened without being created, so on the first run this fails and the catch sets
     * every option byte to its own index.
     */
    private void loadOptions() {
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore("RM_Options", false);
            ByteArrayInputStream bArrayInputStream = null;
            DataInputStream dInputStream = null;
            byte[] bufferBytes = null;
            bufferBytes = openRecordStore.getRecord(1);
            bArrayInputStream = new ByteArrayInputStream(bufferBytes);
            dInputStream = new DataInputStream(bArrayInputStream);
            for(int i = 0; i < this.options.length; i++) {
                this.options[i] = dInputStream.readByte();
            }
            dInputStream.close();
            bArrayInputStream.close();
            openRecordStore.closeRecordStore();
            dInputStream = null;
            bArrayInputStream = null;
            bufferBytes = null;
            openRecordStore = null;
            System.gc();
        }
        catch (Exception ex) {
            try {
                if(openRecordStore != null)
                    openRecordStore.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
            for(int i = 0; i < this.options.length; i++) {
                this.options[i] = (byte)i;
            }
            return;
        }
    }
    
    /**
     * The store is deleted and recreated so that the single record gets ID 1 again, the ID
     * loadOptions reads; a failed delete, as when no store exists yet, is only logged.
     */
    public void saveOptions() {
       try {
        RecordStore.deleteRecordStore("RM_Options");
       } 
       catch (Exception ex) {
           System.out.println(ex);

       }
       
       RecordStore openRecordStore = null;
       try {
        ByteArrayOutputStream bArrayOutputStream = null;
        DataOutputStream dOutputStream = null;
        byte[] bufferBytes = null;
        bArrayOutputStream = new ByteArrayOutputStream();
        dOutputStream = new DataOutputStream(bArrayOutputStream);
        for(int i = 0; i < this.options.length; i++) {
            dOutputStream.writeByte(this.options[i]);
        }
        bufferBytes = bArrayOutputStream.toByteArray();
        dOutputStream.close();
        bArrayOutputStream.close();
        openRecordStore = RecordStore.openRecordStore("RM_Options", true);
        openRecordStore.addRecord(bufferBytes, 0, bufferBytes.length);
        openRecordStore.closeRecordStore();
        bArrayOutputStream = null;
        dOutputStream = null;
        openRecordStore = null;
        bufferBytes = null;
        System.gc();
       }
       catch (Exception ex) {
           System.out.println(ex);
           try {
               if(openRecordStore != null)
                   openRecordStore.closeRecordStore();
           } catch (RecordStoreException rse) {
           }
       }
    }
    
    /**
     * Each slot is a boolean and two ints, 9 bytes, 90 in all. On any failure, including a missing
     * store on the first run, the arrays keep their defaults plus any slots read before the
     * failure.
     */
    private void loadLevels() {
        RecordStore openRecordStore = null;
        try {
            ByteArrayInputStream byteArrayInputStream = null;
            DataInputStream dataInputStream = null;
            openRecordStore = RecordStore.openRecordStore("RM_Levels", false);
            byte[] record = null;
            record = openRecordStore.getRecord(1);
            byteArrayInputStream = new ByteArrayInputStream(record);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            for (int i = 0; i < 10; ++i) {
                this.unlocked[i] = dataInputStream.readBoolean();
                this.scores[i] = dataInputStream.readInt();
                this.extras[i] = dataInputStream.readInt();
            }
            dataInputStream.close();
            byteArrayInputStream.close();
            openRecordStore.closeRecordStore();
            openRecordStore = null;
            record = null;
            dataInputStream = null;
            byteArrayInputStream = null;
            System.gc();
        }
        catch (Exception ex) {
            System.out.println(ex);
            try {
                if(openRecordStore != null)
                    openRecordStore.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
        }
    }
    
    /**
     * Opens without creating, so a missing store shows up as an exception and a false result.
     */
    public boolean levelStoreExists() {
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("RM_Levels", false);
            openRecordStore.closeRecordStore();
            System.gc();
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }
    
    public void deleteLevelStore() {
        if(this.levelStoreExists())
        try {
            RecordStore.deleteRecordStore("RM_Levels");
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }
    
    /**
     * Uses the same delete-and-recreate as saveOptions, keeping the record at ID 1 for loadLevels;
     * the field order has to match loadLevels exactly.
     */
    public void saveLevels() {
        this.deleteLevelStore();
        RecordStore openRecordStore = null;
        try {
            ByteArrayOutputStream bArrayOutputStream = null;
            DataOutputStream dOutputStream = null;
            byte[] bufferBytes = null;
            bArrayOutputStream = new ByteArrayOutputStream();
            dOutputStream = new DataOutputStream(bArrayOutputStream);
            for (int i=0; i < 10; i++) {
                dOutputStream.writeBoolean(this.unlocked[i]);
                dOutputStream.writeInt(this.scores[i]);
                dOutputStream.writeInt(this.extras[i]);
            } 
            bufferBytes = bArrayOutputStream.toByteArray(); 
            dOutputStream.close();
            bArrayOutputStream.close(); 
            openRecordStore = RecordStore.openRecordStore("RM_Levels", true);
            openRecordStore.addRecord(bufferBytes, 0, bufferBytes.length);
            openRecordStore.closeRecordStore();
            bArrayOutputStream = null;
            dOutputStream = null;
            openRecordStore = null;
            bufferBytes = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println(ex);
            try {
                if(openRecordStore != null)
                    openRecordStore.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
        }  
    }
    
    /**
     * Hides the menu first so that menu rebuilds during play don't replace the game on the
     * display, then moves the game to its next level.
     */
    public void showGame() {
        this.menu.hideScreen();
        this.game.advanceLevel();
        Display.getDisplay(this).setCurrent(this.game);
    }
    
    /**
     * Draws the rectangle as a four-point polygon through the Nokia DirectGraphics API, which
     * takes the color as ARGB.
     */
    public void fillQuad(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int color) {
        DirectUtils.getDirectGraphics(graphics).fillPolygon(new int[] {
            x1,
            x2,
            x2,
            x1
        }, 0, new int[] {
            y1,
            y1,
            y2,
            y2
        }, 0, 4, color);
    }
    
    /**
     * Draws the text four times at diagonal one-pixel offsets in color, then once at the exact
     * spot in the graphics' previous color, which gives an outline.
     */
    public void drawOutlinedString(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int color) {
        final int previousColor = graphics.getColor();
        graphics.setColor(color);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(previousColor);
        graphics.drawString(text, x, y, anchor);
    }
    
    /**
     * A negative origin is moved to 0 and the size shrinks by the overshoot; example: x -5 with
     * width 20 becomes x 0 with width 15.
     */
    public void setClipRect(final Graphics graphics, int x, int y, int width, int height) {
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);
    }
    
    /**
     * Resets to a fixed 128 by 128 area whatever the canvas size.
     */
    public void resetClip(final Graphics graphics) {
        this.setClipRect(graphics, 0, 0, 128, 128);
    }
    
    public RescueMissionN40l getInstance() {
        return RescueMissionN40l.instance;
    }
    
    public void resumeGame() {
        this.menu.showCurrentScreen();
    }
    
    /**
     * Rebuilds the main menu, clears the stored row index and shows the menu.
     */
    public void restartGame() {
        this.menu.showScreen((byte)0);
        MenuScreen.setSelectedIndex(this.menu, 0);
        this.menu.showCurrentScreen();
    }
    
    /**
     * Lets the menu build the debriefing for this result, then shows it.
     */
    public void updateGameFlag(final boolean won) {
        this.menu.setWon(won);
        this.menu.showCurrentScreen();
    }
    
    public int getCurrentLevel() {
        return this.menu.level;
    }
    
    // Splits the text into lines that fit the width, breaking at spaces, hyphens and newlines
    public String[] wrapText(final String text, final Font font, final int maxWidth) {
        // Key markers are expanded first so that widths are measured on the final text.
        String expanded = this.expandKeyLabels(text);
        boolean lineEnd = false;
        String line = "";
        final Vector<String> vector = new Vector<String>();
        int pos = 0;
        int newlineIndex = expanded.indexOf("\n", pos);
        int hyphenIndex = expanded.indexOf('-', pos);
        while (pos < expanded.length()) {
            int breakIndex = expanded.indexOf(' ', pos);
            // The next break is whichever of the next space or the next hyphen comes first.
            if (hyphenIndex > -1 && (breakIndex == -1 || hyphenIndex < breakIndex)) {
                breakIndex = hyphenIndex;
                hyphenIndex = expanded.indexOf('-', breakIndex + 1);
            }
            int end;
            // A break before the next newline ends the word just after the space or hyphen, which
            // stays with the word. A newline first ends the word at the newline and forces a line
            // end, and with neither left the rest of the text is the last word.
            if (breakIndex > -1 && (newlineIndex == -1 || breakIndex < newlineIndex)) {
                end = breakIndex + 1;
            }
            else if (newlineIndex > -1 && (breakIndex == -1 || newlineIndex < breakIndex)) {
                end = newlineIndex;
                lineEnd = true;
            }
            else {
                end = expanded.length();
                lineEnd = true;
            }
            final String word = expanded.substring(pos, end);
            // A word that doesn't fit starts a new line; a word wider than maxWidth is not split.
            if (font.stringWidth(line + word) < maxWidth) {
                line += word;
            }
            else {
                vector.addElement(new String(line));
                line = word;
            }
            pos = end;
            // At a forced end, the newline (or the position past the text end) is skipped and the
            // line is stored even if empty, so blank lines survive; example: "Go now\nok" yields
            // "Go now" and "ok".
            if (lineEnd) {
                pos++;
                vector.addElement(new String(line));
                newlineIndex = expanded.indexOf("\n", pos);
                hyphenIndex = expanded.indexOf('-', pos);
                line = "";
                lineEnd = false;
            }
        }
        // Keeps a line still pending when the loop stops.
        if (line.length() > 0) {
            vector.addElement(line);
        }
        final String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }
    
    public static RescueMissionN40l getRunningInstance() {
        return RescueMissionN40l.instance;
    }
    
    /**
     * The accessors return the fields themselves, so callers' writes change the MIDlet's progress
     * and options directly.
     */
    public static boolean[] getUnlocked(final RescueMissionN40l rescueMissionN40l) {
        return rescueMissionN40l.unlocked;
    }
    
    public static int[] getScores(final RescueMissionN40l rescueMissionN40l) {
        return rescueMissionN40l.scores;
    }
    
    public static int[] getExtras(final RescueMissionN40l rescueMissionN40l) {
        return rescueMissionN40l.extras;
    }
    
    public static byte[] getOptions(final RescueMissionN40l rescueMissionN40l) {
        return rescueMissionN40l.options;
    }
    
    public static GameCanvas getGameCore(final RescueMissionN40l rescueMissionN40l) {
        return rescueMissionN40l.game;
    }
    
    public static int setSelectedLevel(final RescueMissionN40l rescueMissionN40l, final int selectedLevel) {
        return rescueMissionN40l.selectedLevel = selectedLevel;
    }
    
    public static int getSelectedLevel(final RescueMissionN40l rescueMissionN40l) {
        return rescueMissionN40l.selectedLevel;
    }
    
    public static GameCanvas setGameCore(final RescueMissionN40l rescueMissionN40l, final GameCanvas game) {
        return rescueMissionN40l.game = game;
    }
    
    public static RescueMissionN40l getApp(final LoadingCanvas loadingCanvas) {
        return loadingCanvas.app;
    }
    
    /**
     * Shows a splash with a loading bar while a worker thread creates the menu and the game core;
     * when loading finishes it hands the display to the menu.
     */
    public class LoadingCanvas extends FullCanvas implements Runnable
    {
        private int progress;
        private boolean stopped;
        private Thread loaderThread;
        private long tick;
        private final RescueMissionN40l app;
        
        public LoadingCanvas() {
            this.app = RescueMissionN40l.this;
            this.progress = -1;
        }
        
        public void paint(final Graphics graphics) {
            try {
                this.app.resetClip(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                this.app.resetClip(graphics);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                graphics.setColor(16777215);
                graphics.drawString("RescueMission", this.getWidth() / 2, 10, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(RescueMissionN40l.publisherInfo[0], this.getWidth() / 2, 44, Graphics.TOP | Graphics.HCENTER);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                graphics.drawString(RescueMissionN40l.publisherInfo[1], this.getWidth() / 2, 70, Graphics.TOP | Graphics.HCENTER);
                if (getGameCore(this.app) != null) {
                    // The fill from loadedWidth to the right edge covers the part not yet loaded,
                    // so it shrinks as progress grows; with width 128 and progress 50 it starts at
                    // x 64. Before the game core exists, the whole bar is covered.
                    final int loadedWidth = getGameCore(this.app).getLoadProgress() * this.getWidth() / 100;
                    this.app.fillQuad(graphics, loadedWidth, 40, this.getWidth(), 100, 1996488704);
                }
                else {
                    this.app.fillQuad(graphics, 0, 40, this.getWidth(), 100, 1996488704);
                }
                graphics.setColor(16777215);
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                graphics.drawString("Loading", this.getWidth() / 2, 98, Graphics.TOP | Graphics.HCENTER);
                this.app.resetClip(graphics);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        /**
         * Replacing a running loader only sets stopped before the new thread starts.
         */
        public void startLoading() {
            if (this.loaderThread != null) {
                this.stopLoading();
                this.loaderThread = null;
            }
            (this.loaderThread = new Thread(this)).start();
        }
        
        public void stopLoading() {
            this.stopped = true;
        }
        
        /**
         * Repaints about every 100 ms until stopLoading; the first pass with a live instance
         * starts the worker once, guarded by progress leaving -1.
         */
        public void run() {
            this.stopped = false;
            while (!this.stopped) {
                ++this.tick;
                this.repaint();
                this.serviceRepaints();
                try {
                    Thread.currentThread();
                    Thread.sleep(100L);
                }
                catch (Exception ex) {}
                if (this.progress == -1 && this.app.getInstance() != null) {
                    this.progress = 0;
                    new Thread() {
                        private final LoadingCanvas canvas;

                        {
                            this.canvas = LoadingCanvas.this;
                        }
                        
                        // The menu is created before the game core, and stopLoading comes last, so
                        // the menu exists and the assets are loaded before the loop ends and
                        // resumeGame shows the menu.
                        public void run() {
                            getApp(this.canvas).menu = new MenuScreen(getApp(this.canvas));
                            setGameCore(getApp(this.canvas), new GameCanvas(getRunningInstance()));
                            getGameCore(getApp(this.canvas)).loadAssets();
                            this.canvas.stopLoading();
                        }
                    }.start();
                }
            }
            // Runs on the loader thread once the worker has finished.
            System.gc();
            this.app.resumeGame();
        }
    }
}
