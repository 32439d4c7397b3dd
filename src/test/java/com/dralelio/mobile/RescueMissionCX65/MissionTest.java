package com.dralelio.mobile.RescueMissionCX65;

import static com.dralelio.mobile.RescueMissionCX65.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.GameText;
import unnamed.Monster;
import unnamed.Pickup;

/** Training (level 1) played on GameCanvas from the CX65 briefing, ended by its stage script. */
public class MissionTest {
    private RescueMissionCX65 midlet;
    private GameCanvas game;

    @Before
    public void startTrainingFromItsBriefing() throws Exception {
        midlet = start();
        midlet.deleteLevels();
        Phone.<boolean[]>get(midlet, "unlocked")[0] = false;
        midlet.restartGame();
        press(FIRE);
        assertEquals(6, screen());
        press(FIRE);
        game = (GameCanvas) current();
        assertEquals(1, game.level);
        // Without the map files the level has no hostage: one is placed by hand, and the
        // pickup slot that level 1 adds for its code-81 tile is taken away.
        Monster hostage = new Monster(game);
        hostage.spawn(0, 27, 50, 0);
        game.shooters = new Monster[] { hostage };
        game.pickups = new Pickup[0];
    }

    /** Waits for the script's closing dialog, confirms it and waits for the CX65 debriefing. */
    private String[] debriefing() throws Exception {
        for (int i = 0; i < 100 && game.state != 2; i++) {
            Thread.sleep(50);
        }
        game.keyPressed(-5);
        for (int i = 0; i < 100 && current() != midlet.menu; i++) {
            Thread.sleep(20);
        }
        assertEquals(7, screen());
        return get(midlet.menu, "lines");
    }

    @Test
    public void aWonMissionShowsTheDebriefingAndScoresTheHostageAndTheTimeLeft() throws Exception {
        game.stageScript.step = 14; // the player stands in the exit rows with the hostage alive
        assertArrayEquals(midlet.text.wrapText(GameText.trainingWinTexts[0], midlet.menu.getWidth() - 10, (byte) 1), debriefing());
        assertEquals(1, game.getCounter(0, 1));
        press(RIGHT_SOFT);
        assertEquals(9, screen());
        int timeLeft = game.getRemainingSeconds();
        assertTrue(timeLeft > 0);
        assertEquals(100 + timeLeft, Phone.<int[]>get(midlet, "scores")[0]);
        assertTrue(Phone.<boolean[]>get(midlet, "unlocked")[0]);
        assertTrue(midlet.levelsExist());
        press(RIGHT_SOFT);
        assertEquals("the next mission's briefing", 6, screen());
        assertEquals(2, midlet.getCurrentLevel());
    }

    @Test
    public void aLostMissionShowsTheDebriefingAndScoresNothing() throws Exception {
        int saved = Phone.<int[]>get(midlet, "scores")[0];
        game.shooters[0].state = 3; // the hostage died
        assertArrayEquals(midlet.text.wrapText(GameText.trainingFailTexts[0], midlet.menu.getWidth() - 10, (byte) 1), debriefing());
        press(RIGHT_SOFT);
        assertEquals(9, screen());
        assertEquals(saved, Phone.<int[]>get(midlet, "scores")[0]);
        assertFalse(midlet.levelsExist());
        press(RIGHT_SOFT);
        assertEquals(0, screen());
        assertSame(midlet.menu, current());
    }
}
