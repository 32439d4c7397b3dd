/*
 * Chooses Exit from the N40l menu, checks that the Exit screen shows each exit line followed by a
 * newline, then confirms with OK and expects no running MIDlet.
 */
package com.dralelio.mobile.RescueMissionN40l;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import unnamed.GameText;

public class ExitTest {

    @Test
    public void exitShowsTheExitTextAndDestroysTheMidlet() throws Exception {
        Phone.start();
        Phone.choose("Exit");
        assertEquals("Exit", Phone.title());
        assertEquals(String.join("\n", GameText.exitTexts) + "\n", Phone.text());
        Phone.press(Command.OK);
        assertNull(RescueMissionN40l.getRunningInstance());
    }
}
