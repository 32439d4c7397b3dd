/*
 * Chooses Exit, the fifth main-menu item, checks that the menu shows screen 5, then presses fire
 * and waits up to about two seconds for the MIDlet instance to be gone.
 */
package com.dralelio.mobile.RescueMissionCX65;

import static com.dralelio.mobile.RescueMissionCX65.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitShowsTheExitTextAndFireDestroysTheMidlet() throws Exception {
        start();
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(5, screen());
        press(FIRE);
        for (int i = 0; i < 100 && RescueMissionCX65.getInstance() != null; i++) {
            Thread.sleep(20);
        }
        assertNull(RescueMissionCX65.getInstance());
    }
}
