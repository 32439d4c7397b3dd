/*
 * Plays missions end to end: play leaves any running game, opens every level, walks the menus to a
 * mission and waits until its GameCanvas is running. The helpers then drive that canvas directly,
 * sending key presses and releases, moving the player to cells, and waiting on its frame counter
 * and state field. Each test completes a mission's goals or breaks one, then compares the
 * debriefing text, and in places the score, with GameText strings.
 */
package com.dralelio.mobile.RescueMissionN40l;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

import unnamed.Creature;
import unnamed.GameCanvas;
import unnamed.GameText;
import unnamed.Monster;

/** Each mission of the menu, started from the menu and played through GameCanvas's keys and its own loop. */
public class MissionTest {
    /**
     * Static so that the next play call can find a game that an earlier test left on screen and
     * leave it first.
     */
    static RescueMissionN40l midlet;
    static GameCanvas game;

    /** Opens all missions, then Start > Select Level > the mission > briefing OK, and waits out the loading. */
    static GameCanvas play(int menuLevel) throws Exception {
        midlet = Phone.start();
        if (game != null && Phone.current() == game) {
            game.exitGame(true);
            until(() -> Phone.current() instanceof List);
        }
        Arrays.fill(RescueMissionN40l.getUnlocked(midlet), true);
        RescueMissionN40l.getExtras(midlet)[2] = 100;
        MenuScreen.setSelectedIndex(midlet.menu, 0);
        midlet.menu.showScreen((byte) 0);
        Phone.choose("Start");
        Phone.choose("Select Level");
        Phone.choose(GameText.levelNames[menuLevel]);
        assertEquals(GameText.levelNames[menuLevel] + "\n" + GameText.briefingTexts[menuLevel], Phone.text());
        Phone.press(Command.OK);
        game = RescueMissionN40l.getGameCore(midlet);
        // The level loads after OK; menu index n becomes game level n+1, and at least one frame
        // must have run, plus two more, before the helpers move anything.
        until(() -> game.level == menuLevel + 1 && game.isGameActive() && game.frameCount > 0);
        ticks(2);
        return game;
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void until(Check check) throws Exception {
        // Polls every 20 ms for up to 1500 tries, about 30 seconds; the final assert checks again,
        // so a timeout fails the test.
        for (int i = 0; i < 1500 && !check.holds(); i++) {
            Thread.sleep(20);
        }
        assertTrue(check.holds());
    }

    static void ticks(int n) throws Exception {
        // The target is fixed from the current frame count: at frame 40 with n = 2 it waits until
        // frameCount reaches 42.
        int end = game.frameCount + n;
        until(() -> game.frameCount >= end);
    }

    static int key(int option) {
        return midlet.getOptionValue((byte) option);
    }

    static void press(int keyCode) throws Exception {
        // Both press and release are sent, then one frame runs so that the game loop gets a tick
        // after the key.
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        ticks(1);
    }

    /** Holds a direction key (0 up, 1 down, 2 left, 3 right) for a few ticks. */
    static void walk(int option, int n) throws Exception {
        game.keyPressed(key(option));
        ticks(n);
        game.keyReleased(key(option));
        ticks(1);
    }

    /** Puts the player on a cell (column, row counted from the bottom) of a layer, facing a key's direction. */
    static void at(int layer, int column, int row, int option) throws Exception {
        game.layer = layer;
        // Columns are 18 pixels wide and the player is centred in one: column 4 gives x = 81.
        game.player.posX = column * 18 + 9;
        // Rows are 20 pixels and counted up from the level's bottom edge: with a height of 20
        // rows, row 5 gives 400 - 100 - 10 = 290.
        game.player.posY = GameCanvas.levelHeights[game.level] * 20 - row * 20 - 10;
        // Maps the option order up, down, left, right onto the player's dir values 0, 2, 3, 1.
        game.player.dir = new int[] { 0, 2, 3, 1 }[option];
        ticks(1);
    }

    /** Closes the dialog the script shows. */
    static void closeDialog() throws Exception {
        // Waits for state 2, the open dialog, sends -5 to confirm, then waits for state 0 again.
        until(() -> game.state == 2);
        press(-5);
        until(() -> game.state == 0);
    }

    /** The text of the shown dialog, its wrapped lines joined again. */
    static String dialog() throws Exception {
        until(() -> game.state == 2);
        Field lines = GameCanvas.class.getDeclaredField("dialogLines");
        lines.setAccessible(true);
        // The dialog text is stored wrapped into lines, so the lines are joined with no separator
        // before comparing with a whole GameText string.
        return String.join("", (String[]) lines.get(game));
    }

    /** Confirms the ending dialog and returns the debriefing's text. */
    static String debrief() throws Exception {
        until(() -> game.state == 2);
        // Only a press is sent, with no release or frame wait, and the test then waits for the
        // Debriefing screen.
        game.keyPressed(-5);
        until(() -> "Debriefing".equals(Phone.title()));
        return Phone.text();
    }

    /** Two shots from a cell: the first leaves a hostage at 0 health, the second kills it. */
    static void shootTwice(int layer, int column, int row, int option) throws Exception {
        at(layer, column, row, option);
        press(key(8));
        ticks(4);
        press(key(8));
    }

    static void killWalkers() throws Exception {
        for (Creature walker : game.walkers) {
            // Deals 1000 damage to each walker, then lets five frames run.
            walker.damage(1000);
        }
        ticks(5);
    }

    /** Sets a hostage walking from a cell one row above its exit. */
    static void nearExit(Monster hostage, int column) {
        hostage.floor = 0;
        hostage.posX = column * 18 + 9;
        // One row above the bottom: the bottom row's centre is 10 pixels above the edge, so one
        // row higher is 30.
        hostage.posY = GameCanvas.levelHeights[game.level] * 20 - 30;
        hostage.setPath(new int[][] { { 0, 2 } });
        hostage.setState((byte) 2);
    }

    @Test
    public void trainingIsWonAfterTheTutorialSteps() throws Exception {
        play(0);
        closeDialog();
        at(0, 1, 5, 0);
        closeDialog();
        walk(0, 2);
        assertEquals(60, game.player.getTotal(0));
        at(0, 4, 5, 3);
        closeDialog();
        // Three shots from column 4 at rows 7, 6 and 4 must raise counter (0, 0) to 3.
        for (int row : new int[] { 7, 6, 4 }) {
            at(0, 4, row, 3);
            press(key(8));
            ticks(4);
        }
        closeDialog();
        assertEquals(3, game.getCounter(0, 0));
        at(0, 1, 9, 0);
        at(0, 1, 12, 0);
        closeDialog();
        at(0, 4, 12, 0);
        walk(0, 1);
        closeDialog();
        assertEquals(100, game.player.health);
        at(0, 7, 10, 0);
        walk(0, 1);
        assertEquals(100, game.player.armor);
        at(0, 10, 14, 0);
        at(0, 13, 15, 0);
        closeDialog();
        at(0, 18, 18, 3);
        press(key(10));
        assertEquals(1, game.state);
        // Three presses of the up key while state is 1, then the test waits for the first shooter
        // to leave state 0.
        for (int i = 0; i < 3; i++) {
            press(key(0));
        }
        until(() -> game.shooters[0].state != 0);
        press(key(0));
        at(0, 13, 16, 3);
        walk(3, 1);
        closeDialog();
        at(0, 1, 1, 1);
        assertEquals("Training\n" + GameText.trainingWinTexts[0], debrief());
    }

    @Test
    public void trainingIsLostWhenTheHostageDies() throws Exception {
        play(0);
        closeDialog();
        at(0, 1, 5, 0);
        closeDialog();
        walk(0, 2);
        at(0, 4, 5, 3);
        closeDialog();
        shootTwice(0, 17, 18, 3);
        assertEquals("Training\n" + GameText.trainingFailTexts[0], debrief());
    }

    @Test
    public void freeMillarIsWonWhenTheCeoGetsOutThenScoredAndGetAwayBriefed() throws Exception {
        play(2);
        RescueMissionN40l.getScores(midlet)[0] = 500;
        RescueMissionN40l.getScores(midlet)[1] = 0;
        at(0, 18, 2, 3);
        walk(3, 2);
        assertEquals(1, game.layer);
        at(1, 1, 4, 0);
        walk(0, 1);
        assertTrue(game.player.hasBadge);
        at(1, 18, 8, 3);
        walk(3, 2);
        assertEquals(2, game.layer);
        Monster ceo = game.shooters[game.shooters.length - 1];
        at(2, 10, 1, 0);
        closeDialog();
        assertTrue(ceo.state != 0);
        killWalkers();
        nearExit(ceo, 10);
        String won = GameText.freeMillarWinTexts[0] + "\n" + GameText.freeMillarWinTexts[2] + "\n" + GameText.freeMillarWinTexts[3];
        assertEquals("Free Millar\n" + won, debrief());
        int seconds = game.getElapsedSeconds();
        // Killed, saved and extras each give 100 and time gives 420 minus the seconds used: at 35
        // seconds that is 100 + 100 + 385 + 100 = 685, and with the 500 subtotal the total is
        // 1185.
        int level = 100 + 100 + 420 - seconds + 100;
        Phone.press(Command.OK);
        assertEquals("Score", Phone.title());
        // Seconds below ten get a leading zero, so 7 seconds shows as "Time: 0.07".
        assertEquals("Killed Terr: 10:10   100\nSaved Host: 1:13   100\nTime: 0." + (seconds < 10 ? "0" : "") + seconds + "   " + (420 - seconds)
                + "\nExtras:   100\nScore:   " + level + "\nSubtotal:   500\nTotal:   " + (500 + level) + "\n", Phone.text());
        Phone.press(Command.OK);
        assertEquals("Briefing", Phone.title());
        assertTrue(Phone.text().startsWith("Get Away\n"));
    }

    @Test
    public void freeMillarIsLostWhenTheCeoDies() throws Exception {
        play(2);
        shootTwice(2, 10, 3, 1);
        assertEquals("Free Millar\n" + GameText.freeMillarFailTexts[0], debrief());
    }

    @Test
    public void getAwayIsWonThroughTheExitDoorWithKeyCardAndDocument() throws Exception {
        play(3);
        at(0, 13, 15, 3);
        walk(3, 1);
        assertEquals(GameText.nestClearTexts[0], dialog());
        closeDialog();
        at(0, 23, 29, 3);
        walk(3, 1);
        at(0, 0, 3, 1);
        press(key(10));
        ticks(4);
        walk(1, 4);
        assertEquals(GameText.nestClearTexts[1], dialog());
        assertEquals("Get Away\n" + GameText.getAwayWinTexts[1] + "\n" + GameText.getAwayWinTexts[2], debrief());
        assertEquals(200, game.getScore());
    }

    @Test
    public void getAwayIsLostWhenThePlayerDiesAndOnlyThePlayedTimeCounts() throws Exception {
        play(3);
        long start = System.currentTimeMillis();
        // Three seconds of play, then a hit of 10 on 6 health with no armour kills the player.
        Thread.sleep(3000);
        game.player.armor = 0;
        game.player.health = 6;
        game.player.takeHit(10);
        assertEquals(GameText.nestClearTexts[2], dialog());
        long played = System.currentTimeMillis() - start;
        // The second spent while the death dialog is open must not count, so the elapsed time
        // stays within the played seconds plus one.
        Thread.sleep(1000);
        assertEquals("Get Away\n" + GameText.getAwayFailTexts[0], debrief());
        assertTrue(game.getElapsedSeconds() <= played / 1000 + 1);
    }

    @Test
    public void beerBeerIsWonWithAllBombsDefusedAndTheTerroristsDead() throws Exception {
        play(4);
        closeDialog();
        // Each entry is layer, column, row; the player stands one row below the bomb, facing up,
        // and uses key 10 on it.
        int[][] bombs = { { 0, 3, 20 }, { 0, 15, 5 }, { 0, 16, 28 }, { 0, 3, 8 }, { 1, 3, 27 }, { 1, 17, 28 }, { 1, 16, 10 }, { 1, 3, 11 } };
        for (int[] bomb : bombs) {
            at(bomb[0], bomb[1], bomb[2] - 1, 0);
            press(key(10));
            closeDialog();
        }
        // After the eighth bomb the script's stepStart is 1, and killing the walkers then wins the
        // mission.
        assertEquals(1, game.stageScript.stepStart);
        killWalkers();
        assertEquals("Beer Beer\n" + GameText.beerBeerWinTexts[0] + "\n" + GameText.beerBeerWinTexts[2], debrief());
        assertEquals(800, game.getScore());
    }

    @Test
    public void beerBeerIsLostWhenTheTimeRunsOut() throws Exception {
        play(4);
        closeDialog();
        Field elapsed = GameCanvas.class.getDeclaredField("elapsedMillis");
        elapsed.setAccessible(true);
        // Sets the elapsed time to 541 seconds through the private field so that the clock runs
        // out.
        elapsed.setLong(game, 541000);
        assertEquals("Beer Beer\n" + GameText.beerBeerFailTexts[0], debrief());
    }

    @Test
    public void onTheRunIsWonWhenTheCopDies() throws Exception {
        play(6);
        // Sets the cop's health to 100 so that one shot from this cell ends the mission.
        game.walkers[0].health = 100;
        at(1, 20, 5, 0);
        press(key(8));
        assertEquals("On The Run\n" + GameText.dirtyCopKillWinTexts[0], debrief());
    }

    @Test
    public void onTheRunIsLostWhenTheCopGetsAway() throws Exception {
        play(6);
        Creature cop = game.walkers[0];
        // At script steps 2, 4, 6 and 8 the cop takes 500 damage; the test then waits for it to
        // reach floor 0.
        for (int step = 2; step <= 8; step += 2) {
            int wanted = step;
            until(() -> game.stageScript.step == wanted);
            cop.damage(500);
        }
        until(() -> cop.floor == 0);
        assertEquals("On The Run\n" + GameText.civilianDeathFailTexts[0], debrief());
    }

    @Test
    public void senatorsAreLostWhenOneDies() throws Exception {
        play(7);
        shootTwice(0, 12, 25, 0);
        assertEquals("Senators\n" + GameText.senatorDeathTexts[0], debrief());
    }

    @Test
    public void pauseMenuContinuesRestartsTheLevelAndExitsToTheMenu() throws Exception {
        play(0);
        closeDialog();
        at(0, 5, 2, 0);
        game.keyPressed(-7);
        // Key -7 pauses the game: after 200 ms to settle, frameCount must not change over another
        // 400 ms.
        Thread.sleep(200);
        int frame = game.frameCount;
        Thread.sleep(400);
        assertEquals(frame, game.frameCount);
        // Key -5 continues, and the player is still at column 5, x = 99.
        press(-5);
        assertEquals(5 * 18 + 9, game.player.posX);
        game.keyPressed(-7);
        // The second pause item restarts the level: the test waits for the first dialog, step 1,
        // and the player back at x = 27, column 1.
        game.keyPressed(game.getKeyCode(Canvas.DOWN));
        game.keyPressed(-5);
        until(() -> game.state == 2 && game.player.posX == 27 && game.stageScript.step == 1);
        closeDialog();
        game.keyPressed(-7);
        // The third pause item exits to the menu List, whose first item is Start.
        game.keyPressed(game.getKeyCode(Canvas.DOWN));
        game.keyPressed(game.getKeyCode(Canvas.DOWN));
        game.keyPressed(-5);
        until(() -> Phone.current() instanceof List);
        assertEquals("Start", Phone.items()[0]);
    }
}
