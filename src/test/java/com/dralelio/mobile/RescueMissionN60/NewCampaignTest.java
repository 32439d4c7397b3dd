/*
 * Builds progress and a save in the Series 60 MIDlet, then picks New Campaign from the Start menu.
 * Confirming must delete the save record and the unlocked levels, and from then on Start goes
 * straight to the briefing.
 */
package com.dralelio.mobile.RescueMissionN60;

import static com.dralelio.mobile.RescueMissionN60.Phone.*;
import static com.dralelio.mobile.RescueMissionN60.RescueMissionN60.MenuCanvas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameText;
import unnamed.RescueMissionCanvas;

public class NewCampaignTest {

    @Test
    public void newCampaignErasesTheProgressAndTheSave() throws Exception {
        RescueMissionN60 midlet = start();
        completeTraining();
        RescueMissionCanvas game = play(1);
        // This key sequence on the running level must leave a save record.
        key(RIGHT_SOFT);
        key(DOWN_KEY);
        key(FIRE_KEY);
        assertTrue(game.hasSaveRecord());
        waitFor(game::isActive);
        // the level is won: its debriefing, then the score records the progress
        game.showTextThenExit(GameText.genericEndTexts[0], true);
        key(FIRE_KEY);
        waitFor(() -> current() == midlet.menu);
        assertEquals(SCREEN_DEBRIEFING, screen());
        // Fire moves past the debriefing, after which hasLevels must report progress.
        key(FIRE_KEY);
        assertTrue(midlet.hasLevels());

        midlet.showMainMenu();
        // In the Start menu, Up and then Fire reach the New Campaign confirmation.
        key(FIRE_KEY);
        key(UP_KEY);
        key(FIRE_KEY);
        assertEquals(SCREEN_NEW_CAMPAIGN, screen());
        // The left soft key confirms, so afterwards the save and the progress are both gone.
        key(LEFT_SOFT);
        assertEquals(SCREEN_BRIEFING, screen());
        assertFalse(game.hasSaveRecord());
        assertFalse(midlet.hasLevels());
        key(LEFT_SOFT);
        assertEquals(SCREEN_MAIN_MENU, screen());
        // With no levels left, Fire on Start opens the briefing directly instead of the Start
        // menu.
        key(FIRE_KEY);
        assertEquals(SCREEN_BRIEFING, screen());
    }
}
