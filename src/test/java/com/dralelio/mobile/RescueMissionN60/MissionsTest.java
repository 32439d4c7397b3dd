/*
 * Plays every Series 60 mission in one shared MIDlet, losing and then winning each, by setting the
 * game's objects directly instead of playing. Tests run in name order because each win unlocks the
 * Select Level entry the next test needs. mission starts an entry and checks its level number.
 * lost and die end a run badly, and lead puts a hostage and the hero one step before an exit.
 * debriefing and won step through the closing texts and check the menu's wrapped text, the stored
 * score and the completion flag.
 */
package com.dralelio.mobile.RescueMissionN60;

import static com.dralelio.mobile.RescueMissionN60.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameText;
import unnamed.Hostage;
import unnamed.Item;
import unnamed.RescueMissionCanvas;
import unnamed.Terrorist;

/**
 * The eleven missions on their maps, in campaign order from a new campaign: each lost, then won,
 * from Select Level (which must offer it) to the MIDlet's debriefing and score.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionsTest {
    /**
     * Shared by all tests, so the completed levels one test leaves behind are what the next one
     * relies on.
     */
    private static RescueMissionN60 midlet;
    /**
     * Reassigned by each mission call to the canvas of the run in progress.
     */
    private static RescueMissionCanvas game;

    @BeforeClass
    public static void newCampaign() throws Exception {
        midlet = start();
    }

    /** Starts the mission at this Select Level entry; it must be game level {@code level}. */
    private static void mission(int entry, int level) throws Exception {
        game = play(entry);
        // Entry and level differ. Entry 9 opens level 11 after the president level is won without
        // the key card, and level 10 after it is won with the card.
        assertEquals(level, game.level);
    }

    /** Confirms each text the mission shows until its last one opens the debriefing, and checks that. */
    private static void debriefing(String text) throws Exception {
        // Up to 150 rounds while the game canvas is still shown. In mode 2 Fire is pressed,
        // otherwise the loop sleeps 100 ms.
        for (int i = 0; i < 150 && current() == game; i++) {
            if (game.mode == 2) {
                game.keyPressed(FIRE_KEY); // to the mission only, never to the debriefing it opens
            } else {
                Thread.sleep(100);
            }
        }
        // Screen 7 must follow. Its wrapped lines must equal the expected text wrapped at the
        // canvas width less 10.
        assertEquals(7, screen());
        assertArrayEquals(midlet.textRenderer.wrapText(text, midlet.menu.getWidth() - 10, (byte) 1),
                (String[]) get(midlet.menu, "wrappedLines"));
        // Leaving with the right soft key must reach screen 9.
        key(RIGHT_SOFT);
        assertEquals(9, screen());
    }

    private static void lost(String text) throws Exception {
        // Zero armor and health 6 set up the single takeHit(1) after which the mission's fail text
        // is expected.
        game.player.armor = 0;
        game.player.health = 6;
        game.player.takeHit(1);
        debriefing(text);
    }

    /** The debriefing, then the score: 10 a kill, 100 a rescue, the seconds left and the bonus. */
    private static void won(String text, int index, int kills, int rescues, int bonus) throws Exception {
        debriefing(text);
        // getStat(0, 0) is checked against kills and getStat(0, 1) against rescues.
        assertEquals(kills, game.getStat(0, 0));
        assertEquals(rescues, game.getStat(0, 1));
        assertTrue(game.getSecondsLeft() > 0);
        // For example, Free Millar with 1 rescue, 200 seconds left and the document bonus of 100
        // stores 100 + 200 + 100 = 400.
        assertEquals(10 * kills + 100 * rescues + game.getSecondsLeft() + bonus, ((int[]) get(midlet, "levelScores"))[index]);
        assertTrue(((boolean[]) get(midlet, "levelCompleted"))[index]);
    }

    /** The hostage one step (dx, dy) before the exit tile (x, row y from the bottom) on its way there; the hero at its side. */
    private static void lead(Hostage h, int layer, int x, int y, int dx, int dy) {
        // Tiles are 24 pixels, and row y counts up from the bottom, so a tile's centre is
        // (x*24+12, height−y*24−12). The step is then taken back in screen terms. For example, x
        // 10, y 0 with step (0, 1) gives px 252 and py height−36, one tile above the bottom row.
        int px = x * 24 + 12 - dx * 24, py = game.getLevelHeight() - y * 24 - 12 - dy * 24;
        h.init(layer, px, py, 0);
        // A single-step path walks the hostage from there onto the exit tile.
        h.setPath(new int[][] { { dx, dy } });
        game.layer = layer;
        game.player.x = px;
        game.player.y = py;
    }

    private static void die(Hostage h) throws Exception {
        // 1000 damage is applied to the hostage, after which callers expect the mission's fail
        // text.
        h.takeDamage(1000);
    }

    @Test
    public void level01Training() throws Exception {
        mission(0, 1);
        lost(GameText.trainingFailTexts[1]);
        assertFalse(((boolean[]) get(midlet, "levelCompleted"))[0]);
        mission(0, 1);
        // The bomb's countdown must have started before its stage is jumped ahead.
        waitFor(() -> game.bomb.stage > 0);
        game.bomb.stage = 14; // the hero in the exit rows, the hostage alive
        won(GameText.trainingWinTexts[0], 0, 0, 1, 0);
    }

    @Test
    public void level02EasyTask() throws Exception {
        mission(1, 2);
        die(game.hostages[0]);
        debriefing(GameText.easyTaskFailTexts[0]);
        mission(1, 2);
        // The hostage starts on tile 3 of row 12 and steps one tile left onto tile 2.
        lead(game.hostages[0], 0, 2, 12, -1, 0);
        won(GameText.easyTaskWinTexts[1], 1, 0, 1, 0);
    }

    @Test
    public void level03FreeMillarWithTheDocument() throws Exception {
        mission(2, 3);
        lost(GameText.freeMillarFailTexts[1]);
        mission(2, 3);
        // The document adds the 100 bonus and the two extra win lines expected below.
        game.player.hasDocument = true;
        lead(game.hostages[game.hostages.length - 1], 0, 10, 0, 0, 1);
        won(GameText.freeMillarWinTexts[2] + "\n" + GameText.freeMillarWinTexts[3], 2, 0, 1, 100);
    }

    @Test
    public void level04GetAway() throws Exception {
        mission(3, 4);
        // Three real seconds pass before the loss. The game's elapsed seconds may exceed the
        // measured wall time by at most one.
        long start = System.currentTimeMillis();
        Thread.sleep(3000);
        lost(GameText.getAwayFailTexts[0]);
        assertTrue("the closing text's stretch counts once", game.getElapsedSeconds() <= (System.currentTimeMillis() - start) / 1000 + 1);
        mission(3, 4);
        // The hero is placed at the centre of tile 0 on row 2 from the bottom, which wins with no
        // kills or rescues.
        game.player.x = 12;
        game.player.y = game.getLevelHeight() - 2 * 24 - 12;
        won(GameText.getAwayWinTexts[1], 3, 0, 0, 0);
    }

    @Test
    public void level05BeerBeer() throws Exception {
        mission(4, 5);
        lost(GameText.beerBeerFailTexts[1]);
        mission(4, 5);
        // Killing every terrorist and setting every type-5 item to state 1 wins. Each such item
        // adds 100 to the expected bonus.
        for (Terrorist t : game.terrorists) {
            t.damage(10000);
        }
        int bombs = 0;
        for (Item item : game.items) {
            if (item.type == 5) {
                item.setState((byte) 1);
                bombs++;
            }
        }
        won(GameText.beerBeerWinTexts[0] + "\n" + GameText.beerBeerWinTexts[2], 4, game.terrorists.length, 0, 100 * bombs);
    }

    @Test
    public void level06Hideout() throws Exception {
        mission(5, 6);
        die(game.hostages[0]);
        debriefing(GameText.hideoutFailTexts[0]);
        mission(5, 6);
        Hostage cop = game.hostages[0];
        // A zero step puts the hostage and the hero on the cop's own tile.
        lead(cop, cop.layer, cop.getTileX(), cop.getTileY(), 0, 0);
        won(GameText.hideoutWinTexts[1], 5, 0, 1, 0);
    }

    @Test
    public void level07OnTheRun() throws Exception {
        mission(6, 7);
        lost(GameText.civilianDeathFailTexts[1]);
        mission(6, 7);
        game.terrorists[0].damage(10000); // the dirty cop
        won(GameText.dirtyCopKillWinTexts[0], 6, 1, 0, 0);
    }

    @Test
    public void level08Senators() throws Exception {
        mission(7, 8);
        lost(GameText.civilianDeathFailTexts[1]);
        mission(7, 8);
        // All senators are led down onto tile 12 of the bottom row; each call moves the hero to
        // the senator just placed.
        for (Hostage senator : game.hostages) {
            lead(senator, 0, 12, 0, 0, 1);
        }
        won(GameText.senatorsWinTexts[1], 7, 0, 3, 0);
    }

    /**
     * Level 9 through entry 8: every hostage is led onto tile 19 of the bottom row on layer 1. The
     * key card adds the third win line and a 5000 bonus.
     */
    private static void president(boolean keyCard) throws Exception {
        mission(8, 9);
        game.player.hasKeyCard = keyCard;
        for (Hostage h : game.hostages) {
            lead(h, 1, 19, 0, 0, 1);
        }
        won(GameText.presidentWinTexts[4] + GameText.presidentWinTexts[1]
                + (keyCard ? "\n" + GameText.presidentWinTexts[2] : ""), 8, 0, 7, keyCard ? 5000 : 0);
    }

    @Test
    public void level09PresidentWithoutTheKeyCardOpensKeycode() throws Exception {
        // Winning without the key card makes entry 9 open level 11, which is then lost and won
        // with the card for 5000.
        mission(8, 9);
        lost(GameText.presidentFailTexts[1]);
        president(false);
        mission(9, 11);
        lost(GameText.presidentFailTexts[1]);
        mission(9, 11);
        game.player.hasKeyCard = true;
        won(GameText.presidentWinTexts[6], 9, 0, 0, 5000);
    }

    @Test
    public void level10PresidentWithTheKeyCardOpensEscape() throws Exception {
        // Winning level 9 again, this time with the card, makes entry 9 open level 10, and the
        // card is still held there.
        president(true);
        mission(9, 10);
        assertTrue(game.player.hasKeyCard);
        die(game.hostages[0]);
        debriefing(GameText.presidentFailTexts[0]);
        mission(9, 10);
        lead(game.hostages[0], 1, 19, 0, 0, 1);
        // Level 10's result is stored at index 9, the slot it shares with level 11.
        won(GameText.presidentWinTexts[5], 9, 0, 1, 0);
    }
}
