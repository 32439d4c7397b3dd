/*
 * Checks the Series 60 Options screen: rebinding a key with a swap, restoring the default
 * bindings, and the sound switch. Each result is read both from the menu's mapKey and from record
 * 1 of the RM_Options store. Before each test the main menu is shown again, so the screen left by
 * earlier tests in the shared MIDlet does not matter.
 */
package com.dralelio.mobile.RescueMissionN60;

import static com.dralelio.mobile.RescueMissionN60.Phone.*;
import static com.dralelio.mobile.RescueMissionN60.RescueMissionN60.MenuCanvas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class OptionsTest {
    private RescueMissionN60 midlet;

    @Before
    public void openOptions() throws Exception {
        midlet = start();
        midlet.showMainMenu();
        // Two Downs from the first main menu entry reach Options.
        key(DOWN_KEY);
        key(DOWN_KEY);
        key(FIRE_KEY);
        assertEquals(SCREEN_OPTIONS, screen());
    }

    /** Controls: the chosen action gets the pressed key, and the action that had that key gets the old one. */
    private void bind(int action, int keyCode) throws Exception {
        // Fire opens Controls from the first Options entry, and each Down moves one action
        // further.
        key(FIRE_KEY);
        assertEquals(SCREEN_CONTROLS, screen());
        for (int i = 0; i < action; i++) {
            key(DOWN_KEY);
        }
        // Fire picks the action, the next key becomes its binding, and the left soft key returns
        // to Options.
        key(FIRE_KEY);
        key(keyCode);
        key(LEFT_SOFT);
        assertEquals(SCREEN_OPTIONS, screen());
    }

    private static byte savedOption(int index) throws Exception {
        // The store must already exist (false means it is not created). Record 1 holds the
        // options, one byte per index.
        RecordStore store = RecordStore.openRecordStore("RM_Options", false);
        byte[] options = store.getRecord(1);
        store.closeRecordStore();
        return options[index];
    }

    @Test
    public void controlsRebindAKeyAndSwapWithTheActionThatHadIt() throws Exception {
        // Key 2 now maps to DOWN, and the bytes stored at indexes 0 and 1 become 1 and 0.
        bind(0, Canvas.KEY_NUM8);
        assertEquals(Canvas.UP, midlet.menu.mapKey(Canvas.KEY_NUM8));
        assertEquals(Canvas.DOWN, midlet.menu.mapKey(Canvas.KEY_NUM2));
        assertEquals(1, savedOption(0));
        assertEquals(0, savedOption(1));
    }

    @Test
    public void defaultRestoresTheBindings() throws Exception {
        // Binding action 8 to key 0 moves the action that key 0 had, which mapKey reports as 105,
        // onto key 5.
        bind(8, Canvas.KEY_NUM0);
        assertEquals(105, midlet.menu.mapKey(Canvas.KEY_NUM5));
        // Two Downs from Controls reach the entry whose Fire restores the bindings and returns to
        // the main menu.
        key(DOWN_KEY);
        key(DOWN_KEY);
        key(FIRE_KEY);
        assertEquals(SCREEN_MAIN_MENU, screen());
        assertEquals(Canvas.FIRE, midlet.menu.mapKey(Canvas.KEY_NUM5));
        assertEquals(105, midlet.menu.mapKey(Canvas.KEY_NUM0));
        assertEquals(8, savedOption(8));
    }

    @Test
    public void soundSwitchesTheMusicAndIsSavedOnLeaving() throws Exception {
        // Sound is the second Options entry. Fire switches it off, and leaving with the left soft
        // key must store 0 at index 12.
        assertTrue(midlet.isSoundOn());
        key(DOWN_KEY);
        key(FIRE_KEY);
        assertFalse(midlet.isSoundOn());
        key(LEFT_SOFT);
        assertEquals(SCREEN_MAIN_MENU, screen());
        assertEquals(0, savedOption(12));
        // Fire reopens Options from the main menu, and Down then Fire switch sound back on.
        key(FIRE_KEY);
        key(DOWN_KEY);
        key(FIRE_KEY);
        assertTrue(midlet.isSoundOn());
    }
}
