/*
 * Drives the Series 40 menu through the shared headless phone. Choosing Options and then the sound
 * entry turns sound off and relabels the entry. Back returns to the five-entry main menu. A newly
 * constructed MIDlet must also report sound off.
 */
package com.dralelio.mobile.RescueMissionN40l;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundSwitchesAndTheSettingSurvivesANewMidlet() throws Exception {
        RescueMissionN40l midlet = Phone.start();
        assertTrue(midlet.isSoundOn());
        Phone.choose("Options");
        // choose matches the whole label exactly, so the trailing space belongs to this entry's
        // label before the switch.
        Phone.choose("Sound ");
        assertFalse(midlet.isSoundOn());
        assertArrayEquals(new String[] { "Sound Off" }, Phone.items());
        Phone.press(Command.BACK);
        assertArrayEquals(new String[] { "Start", "Help", "Options", "Credits", "Exit" }, Phone.items());
        assertFalse(new RescueMissionN40l().isSoundOn());
    }
}
