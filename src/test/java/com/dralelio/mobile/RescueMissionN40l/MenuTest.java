/*
 * Walks the N40l list menus through Phone and checks their items, titles and texts, the level list
 * a briefing returns to, text wrapping, and how Start behaves with and without saved progress. The
 * tests share one running MIDlet, so before each test the setup moves the selection to the first
 * item and shows the main menu.
 */
package com.dralelio.mobile.RescueMissionN40l;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.GameText;

public class MenuTest {
    private RescueMissionN40l midlet;

    @Before
    public void showMainMenu() throws Exception {
        midlet = Phone.start();
        MenuScreen.setSelectedIndex(midlet.menu, 0);
        midlet.menu.showScreen((byte) 0);
    }

    @Test
    public void startsOnTheMainMenu() throws Exception {
        assertArrayEquals(new String[] { "Start", "Help", "Options", "Credits", "Exit" }, Phone.items());
    }

    @Test
    public void helpShowsTheStoryAndTheKeysWithTheirBoundNames() throws Exception {
        Phone.choose("Help");
        assertArrayEquals(new String[] { "Overall", "Keys" }, Phone.items());
        Phone.choose("Overall");
        assertTrue(Phone.text().startsWith("You are a former elite SAS team member."));
        Phone.press(Command.BACK);
        Phone.choose("Keys");
        String keys = Phone.text();
        // The key help must contain no '&' and must name the bound key for firing, reloading,
        // starting and changing.
        assertFalse(keys, keys.contains("&"));
        assertTrue(keys, keys.contains("Press the 5 key or fire button"));
        assertTrue(keys, keys.contains("Press the 0 key for reloading"));
        assertTrue(keys, keys.contains("Press the # for starting"));
        assertTrue(keys, keys.contains("Press the * key for changing"));
        // Two BACK presses leave the Keys text and then the Help list, reaching the main menu.
        Phone.press(Command.BACK);
        Phone.press(Command.BACK);
        assertEquals("Start", Phone.items()[0]);
    }

    @Test
    public void creditsShowTheCreditLines() throws Exception {
        Phone.choose("Credits");
        assertEquals("Credits", Phone.title());
        for (String line : GameText.creditsInfo) {
            assertTrue(Phone.text().contains(line + "\n"));
        }
        // OK leaves the credits for the main menu, whose fourth item is Credits.
        Phone.press(Command.OK);
        assertEquals("Credits", Phone.items()[3]);
    }

    @Test
    public void backFromABriefingSelectsItsLevelOnSelectLevel() throws Exception {
        // Every level is unlocked so that Start offers Select Level, and extras[2] is set to 100,
        // as play does in the mission tests.
        Arrays.fill(RescueMissionN40l.getUnlocked(midlet), true);
        RescueMissionN40l.getExtras(midlet)[2] = 100;
        Phone.choose("Start");
        Phone.choose("Select Level");
        Phone.choose(GameText.levelNames[7]);
        assertEquals("Briefing", Phone.title());
        Phone.press(Command.BACK);
        assertEquals("Select Level", Phone.title());
        // BACK from the briefing lands on Select Level with the briefed level, levelNames[7],
        // selected.
        assertEquals(GameText.levelNames[7], Phone.items()[((List) Phone.current()).getSelectedIndex()]);
        // the next briefing after the first mission is won, before Select Level was ever shown
        midlet.menu = new MenuScreen(midlet);
        midlet.menu.level = 2;
        midlet.menu.showScreen((byte) 6);
        midlet.menu.showCurrentScreen();
        Phone.press(Command.BACK);
        assertEquals("Select Level", Phone.title());
        assertEquals(GameText.levelNames[2], Phone.items()[((List) Phone.current()).getSelectedIndex()]);
    }

    @Test
    public void wrappedTextKeepsItsLastLineAndBreaksAtALeadingSpace() throws Exception {
        Font font = Font.getDefaultFont();
        assertArrayEquals(new String[] { "Go now " }, midlet.wrapText("Go now ", font, 1000));
        assertArrayEquals(new String[] { " Go", "now" }, midlet.wrapText(" Go\nnow", font, 1000));
    }

    @Test
    public void newCampaignClearsTheSavedProgressAfterTheConfirmation() throws Exception {
        RescueMissionN40l.getUnlocked(midlet)[0] = true;
        RescueMissionN40l.getScores(midlet)[0] = 500;
        // Saving creates the level store, so the test can check that the confirmation screen
        // leaves it in place until OK.
        midlet.saveLevels();
        Phone.choose("Start");
        assertArrayEquals(new String[] { "Select Level", "New Campaign" }, Phone.items());
        Phone.choose("New Campaign");
        assertEquals("New Campaign", Phone.title());
        assertTrue(midlet.levelStoreExists());
        Phone.press(Command.OK);
        assertFalse(midlet.levelStoreExists());
        assertFalse(RescueMissionN40l.getUnlocked(midlet)[0]);
        assertEquals(0, RescueMissionN40l.getScores(midlet)[0]);
        assertEquals("Briefing", Phone.title());
    }

    @Test
    public void startWithNoProgressBriefsTheFirstMissionAndOkPlaysLevelOne() throws Exception {
        // With no store and the first level locked, Start skips the submenu and shows the first
        // briefing: the level name, a newline, then its text.
        midlet.deleteLevelStore();
        RescueMissionN40l.getUnlocked(midlet)[0] = false;
        Phone.choose("Start");
        assertEquals("Briefing", Phone.title());
        assertEquals(GameText.levelNames[0] + "\n" + GameText.briefingTexts[0], Phone.text());
        Phone.press(Command.OK);
        GameCanvas game = RescueMissionN40l.getGameCore(midlet);
        assertSame(game, Phone.current());
        // Menu level 0 becomes game level 1; MissionTest relies on the same offset of one.
        assertEquals(1, game.level);
    }
}
