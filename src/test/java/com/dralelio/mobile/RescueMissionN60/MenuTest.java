/*
 * Drives the Series 60 menu canvas with raw key codes through Phone, reading the menu's screen and
 * selected fields to follow navigation. The first test runs from Help to its text and back, opens
 * Options with the right soft key, and then opens the briefing from Start. The second test calls
 * wrapText directly on two short strings at a width of 1000.
 */
package com.dralelio.mobile.RescueMissionN60;

import static com.dralelio.mobile.RescueMissionN60.Phone.*;
import static com.dralelio.mobile.RescueMissionN60.RescueMissionN60.MenuCanvas.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class MenuTest {

    @Test
    public void menusOpenTheirScreensAndTheLeftSoftKeyGoesBack() throws Exception {
        start();
        assertEquals(SCREEN_MAIN_MENU, screen());
        key(DOWN_KEY);
        key(FIRE_KEY);
        assertEquals(SCREEN_HELP, screen());
        key(DOWN_KEY);
        key(FIRE_KEY);
        assertEquals(SCREEN_HELP_TEXT, screen());
        key(LEFT_SOFT);
        assertEquals(SCREEN_HELP, screen());
        // Going back from the help text leaves the highlight on the entry that opened it, the
        // second one.
        assertEquals(1, selected());
        key(LEFT_SOFT);
        assertEquals(SCREEN_MAIN_MENU, screen());
        key(DOWN_KEY);
        // From Help one Down reaches Options, and the right soft key opens it just as Fire would.
        key(RIGHT_SOFT);
        assertEquals(SCREEN_OPTIONS, screen());
        key(LEFT_SOFT);
        // Two Ups from Options reach the first entry, which in a new campaign opens the briefing.
        key(UP_KEY);
        key(UP_KEY);
        key(FIRE_KEY);
        assertEquals(SCREEN_BRIEFING, screen());
    }

    @Test
    public void wrappedTextKeepsItsLastLineAndBreaksAtALeadingSpace() throws Exception {
        RescueMissionN60 midlet = start();
        Font font = Font.getDefaultFont();
        // A short text stays on one line and keeps its trailing space.
        assertArrayEquals(new String[] { "Go now " }, midlet.wrapText("Go now ", font, 1000));
        // The newline splits the text, and the leading space stays with the first line.
        assertArrayEquals(new String[] { " Go", "now" }, midlet.wrapText(" Go\nnow", font, 1000));
    }
}
