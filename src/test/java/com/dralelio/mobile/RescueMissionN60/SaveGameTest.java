/*
 * Saves a level-2 game in the Series 60 MIDlet after moving the hero, firing, switching weapon and
 * adding a kill. It then checks that the second save leaves RM_Save with one record and quits to
 * the menu. After scrambling the game's state it resumes through Start, and level, position,
 * weapon, clip, reserve, total and kill stat must match the saved values.
 */
package com.dralelio.mobile.RescueMissionN60;

import static com.dralelio.mobile.RescueMissionN60.Phone.*;
import static com.dralelio.mobile.RescueMissionN60.RescueMissionN60.MenuCanvas.SCREEN_START;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Hero;
import unnamed.RescueMissionCanvas;

public class SaveGameTest {

    @Test
    public void saveGameWritesRmSaveAndContinueResumesTheLevel() throws Exception {
        RescueMissionN60 midlet = start();
        completeTraining();
        RescueMissionCanvas game = play(1);
        Hero hero = game.player;
        key(RIGHT_SOFT); // a first save, which the second replaces
        key(DOWN_KEY);
        key(FIRE_KEY);
        waitFor(game::isActive);
        int startX = hero.x;
        // Holds 6 until the hero has moved more than half a tile (12 pixels) right, then releases
        // it.
        key(Canvas.KEY_NUM6);
        waitFor(() -> hero.x > startX + 12);
        game.keyReleased(Canvas.KEY_NUM6);
        // 5 fires once, so weapon 0's total must read 59. Then * switches to weapon 1, which the
        // resumed game must restore.
        key(Canvas.KEY_NUM5);
        key(Canvas.KEY_STAR);
        game.incrementStat(0, 0);
        // The pause gives the game time to act on the keys before the values are read.
        Thread.sleep(150);
        int x = hero.x, y = hero.y, clip = hero.getClipAmmo(), reserve = hero.getReserveAmmo();
        assertEquals(59, hero.getTotal(0));

        key(RIGHT_SOFT);
        key(DOWN_KEY);
        key(FIRE_KEY);
        // The second save replaces the first, so the store still holds one record.
        assertEquals(1, RecordStore.openRecordStore("RM_Save", false).getNumRecords());
        waitFor(game::isActive);
        // Right soft, Up and Fire must leave the level for the menu.
        key(RIGHT_SOFT);
        key(UP_KEY);
        key(FIRE_KEY);
        waitFor(() -> current() == midlet.menu);

        // another game in between
        game.level = 3;
        // Level 3, the hero at (12, 12) and a second kill are all values the resume has to
        // overwrite.
        hero.init(12, 12, 0);
        game.incrementStat(0, 0);
        midlet.showMainMenu();
        key(FIRE_KEY);
        // With a save present, Fire on the main menu opens the Start menu, and Fire on its first
        // entry resumes the level.
        assertEquals(SCREEN_START, screen());
        key(FIRE_KEY);
        waitFor(() -> current() == game && game.isActive());
        // The kill stat must be back at the saved 1, not the 2 reached after the later increment.
        assertEquals(2, game.level);
        assertEquals(x, hero.x);
        assertEquals(y, hero.y);
        assertEquals(1, hero.weapon);
        assertEquals(clip, hero.getClipAmmo());
        assertEquals(reserve, hero.getReserveAmmo());
        assertEquals(59, hero.getTotal(0));
        assertEquals(1, game.getStat(0, 0));
    }
}
