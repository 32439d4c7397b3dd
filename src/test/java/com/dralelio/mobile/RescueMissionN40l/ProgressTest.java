/*
 * Plays the Series 40 Senators mission (index 7) with MissionTest's helpers. For each shooter it
 * calls at on that shooter's tile column, which must move its state off 0. It then clears the
 * walkers and brings every senator near the exit. Finally it confirms the debriefing, the Score
 * screen and the medal text, and checks the stored score against the formula, both in the running
 * MIDlet and through a newly constructed one.
 */
package com.dralelio.mobile.RescueMissionN40l;

import static com.dralelio.mobile.RescueMissionN40l.MissionTest.at;
import static com.dralelio.mobile.RescueMissionN40l.MissionTest.debrief;
import static com.dralelio.mobile.RescueMissionN40l.MissionTest.killWalkers;
import static com.dralelio.mobile.RescueMissionN40l.MissionTest.nearExit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.GameText;
import unnamed.Monster;

public class ProgressTest {

    @Test
    public void senatorsWonGiveTheMedalAndTheScoreIsSavedAndReadBack() throws Exception {
        GameCanvas game = MissionTest.play(7);
        for (Monster senator : game.shooters) {
            at(0, senator.getTileX(), 27, 0);
            assertTrue(senator.state != 0);
        }
        killWalkers();
        for (Monster senator : game.shooters) {
            nearExit(senator, 12);
        }
        assertEquals("Senators\n" + GameText.senatorsWinTexts[0] + "\n" + GameText.senatorsWinTexts[1], debrief());
        // OK on the debriefing must lead to the Score screen, and OK there to the medal form.
        Phone.press(Command.OK);
        assertEquals("Score", Phone.title());
        Phone.press(Command.OK);
        assertEquals(GameText.medalTexts[0] + " " + GameText.medalTexts[1] + "\nYou have received a medal for your accomplishments", Phone.text());
        RescueMissionN40l midlet = MissionTest.midlet;
        // 2 kills at 10, 3 rescues at 100, and 360 less the elapsed seconds; for example, 65 s
        // elapsed gives 20 + 300 + 295 = 615.
        int score = 2 * 10 + 3 * 100 + 360 - game.getElapsedSeconds();
        assertEquals(score, RescueMissionN40l.getScores(midlet)[7]);
        // The unlock and the score are checked through a newly constructed MIDlet, not the running
        // one.
        RescueMissionN40l readBack = new RescueMissionN40l();
        assertTrue(RescueMissionN40l.getUnlocked(readBack)[7]);
        assertEquals(score, RescueMissionN40l.getScores(readBack)[7]);
    }
}
