/*
 * Drives the CX65 menu canvas with key presses and checks its screen number, item labels, key
 * bindings, music flag and saved progress. All tests share the one MIDlet that Phone starts, so
 * the setup erases saved levels, locks the first level and restarts the game; with that level
 * locked, Start opens the first briefing (screen 6) rather than a level submenu.
 */
package com.dralelio.mobile.RescueMissionCX65;

import static com.dralelio.mobile.RescueMissionCX65.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    private RescueMissionCX65 midlet;

    @Before
    public void showMainMenu() throws Exception {
        midlet = start();
        midlet.deleteLevels();
        Phone.<boolean[]>get(midlet, "unlocked")[0] = false;
        midlet.restartGame();
    }

    @Test
    public void mainMenuItemsOpenTheirScreensAndTheSoftKeysLeaveThem() throws Exception {
        assertArrayEquals(new String[] { "Start", "Help", "Options", "Credits", "Exit" }, get(midlet.menu, "items"));
        press(RIGHT_SOFT);
        assertEquals("no progress: Start briefs the first mission", 6, screen());
        assertEquals(0, midlet.getCurrentLevel());
        press(LEFT_SOFT);
        assertEquals(0, screen());
        // Help, Options and Credits sit one, two and three DOWN presses below Start and open
        // screens 2, 3 and 4; each pass restarts the game first, so the DOWN presses count from a
        // fresh main menu.
        int[] opened = { 2, 3, 4 };
        for (int i = 0; i < opened.length; i++) {
            midlet.restartGame();
            for (int down = 0; down <= i; down++) {
                press(DOWN);
            }
            press(FIRE);
            assertEquals(opened[i], screen());
            // Credits (screen 4) is left with the right soft key, the other two screens with the
            // left.
            press(opened[i] == 4 ? RIGHT_SOFT : LEFT_SOFT);
            assertEquals(0, screen());
        }
    }

    @Test
    public void wrappedTextKeepsItsLastLineAndBreaksAtALeadingSpace() throws Exception {
        // A trailing space stays on the last line and a line starting with a space keeps it; the
        // text helper and the font-based wrapText must give the same lines.
        assertArrayEquals(new String[] { "Go now " }, midlet.text.wrapText("Go now ", 1000, (byte) 1));
        assertArrayEquals(new String[] { " Go", "now" }, midlet.text.wrapText(" Go\nnow", 1000, (byte) 1));
        Font font = Font.getDefaultFont();
        assertArrayEquals(new String[] { "Go now " }, midlet.wrapText("Go now ", font, 1000));
        assertArrayEquals(new String[] { " Go", "now" }, midlet.wrapText(" Go\nnow", font, 1000));
    }

    @Test
    public void keysRebindsAnActionAndSwapsWithTheActionThatHadTheKey() throws Exception {
        press(DOWN, DOWN, FIRE, FIRE);
        assertEquals(12, screen());
        // FIRE opens the binding for the first action, Up, which then gets key 1; Up-left held key
        // 1 before, so it takes Up's old key 2.
        press(FIRE, Canvas.KEY_NUM1);
        assertEquals("Up", Canvas.KEY_NUM1, midlet.getOptionValue((byte) 0));
        assertEquals("Up-left", Canvas.KEY_NUM2, midlet.getOptionValue((byte) 4));
        assertEquals("the key 2 now moves up-left", 101, midlet.menu.keyAction(Canvas.KEY_NUM2));
        press(LEFT_SOFT);
        assertEquals(3, screen());
    }

    @Test
    public void defaultRestoresTheBindingsAndTheMusic() throws Exception {
        midlet.menu.bindKey((byte) 0, Canvas.KEY_NUM1);
        midlet.menu.toggleMusic();
        // DOWN, DOWN, FIRE opens Options, and two more DOWN presses reach its third item, which
        // restores the defaults and returns to the main menu.
        press(DOWN, DOWN, FIRE, DOWN, DOWN);
        press(FIRE);
        assertEquals(0, screen());
        assertEquals(Canvas.KEY_NUM2, midlet.getOptionValue((byte) 0));
        assertEquals(Canvas.KEY_NUM1, midlet.getOptionValue((byte) 4));
        assertTrue(midlet.isMusicOn());
    }

    @Test
    public void soundSwitchesTheMusic() throws Exception {
        press(DOWN, DOWN, FIRE, DOWN);
        assertTrue(midlet.isMusicOn());
        press(FIRE);
        assertFalse(midlet.isMusicOn());
        // The Sound item's label follows the flag: "Sound Off" when muted, "Sound " with a
        // trailing space when on.
        assertEquals("Sound Off", Phone.<String[]>get(midlet.menu, "items")[1]);
        press(FIRE);
        assertTrue(midlet.isMusicOn());
        assertEquals("Sound ", Phone.<String[]>get(midlet.menu, "items")[1]);
    }

    @Test
    public void newCampaignErasesTheProgressAndBriefsTheFirstMission() throws Exception {
        // Saved progress with the first level unlocked makes Start open a submenu; New Campaign
        // then shows a confirmation on screen 11 and erases nothing until the left soft key.
        Phone.<boolean[]>get(midlet, "unlocked")[0] = true;
        Phone.<int[]>get(midlet, "scores")[0] = 500;
        midlet.saveLevels();
        press(FIRE);
        assertArrayEquals(new String[] { "Select Level", "New Campaign" }, get(midlet.menu, "items"));
        press(DOWN, FIRE);
        assertEquals(11, screen());
        assertTrue(midlet.levelsExist());
        press(LEFT_SOFT);
        assertFalse(midlet.levelsExist());
        assertFalse(Phone.<boolean[]>get(midlet, "unlocked")[0]);
        assertEquals(0, Phone.<int[]>get(midlet, "scores")[0]);
        assertEquals(6, screen());
    }
}
