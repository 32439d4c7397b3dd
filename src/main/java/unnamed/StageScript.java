/*
 * Runs the scripted events of certain levels, one call to updateStage per game tick, which picks a
 * routine by game.level; levels 1, 3, 4, 5, 7 and 8 have a routine and any other level does
 * nothing. Each routine reads the player, the shooters (Monster), the walkers (Creature) and the
 * hazards held by the shared GameCanvas, and reacts by showing dialogs, moving actors between
 * floors, locking or unlocking hazards and bumping game counters. Progress lives in step and
 * stepStart, which persist between ticks and are only cleared by reset, so reset must run before a
 * level's script starts over.
 */
package unnamed;

public class StageScript {

    private GameCanvas game;
    /**
     * Index of the current stage of the active level's script; routines switch on it and move it
     * forward only when a stage's condition is met, so most stage actions fire once.
     */
    public int step;
    /**
     * Used differently per level: updateOnTheRun stores the creature's health here when a path
     * ends, while updateCountdown reads it as a mode, 0 for the timed countdown and 1 for the
     * count of remaining enemies.
     */
    public int stepStart;
    private int counter;

    public StageScript(GameCanvas game) {
        this.game = game;
    }

    /**
     * Returns every script to its first stage; the switch statements expect step to start at 0.
     */
    public void reset() {
        step = 0;
        stepStart = 0;
        counter = 0;
    }

    /**
     * Checked in order on the level number; a level with no branch, such as 2 or 6, gets no
     * scripted events.
     */
    public void updateStage() {
        if (game.level == 1) {
            updateOpening();

        } else if (game.level == 3) {
            updateKeyStage();

        } else if (game.level == 4) {
            updateRescue();

        } else if (game.level == 5) {
            updateCountdown();

        } else if (game.level == 7) {
            updateOnTheRun();

        } else if (game.level == 8) {
            updateSenators();

        }

    }

    public void updateSenators() {
        // Finishing ends the stage with a non-win dialog and returns before any shooter is
        // examined.
        if (game.player.finished == 1) {
            game.showDialog(GameText.genericEndTexts[1], false);
            return;
        }

        // Counts shooters that have reached state 4 during this tick's loop.
        int stopped = 0;

        for (int i = 0; i < game.shooters.length; i++) {
            Monster m = game.shooters[i];
            if (m.state == 0) {
                // With player slot 3, any waiting shooter switches to state 2 at once, whatever
                // the distance.
                if (game.player.slot == 3) {
                    m.setState((byte) 2);
                } else if (Math.abs(game.player.posX - m.posX) < 18 && Math.abs(game.player.posY - m.posY) < 20) {
                    m.setState((byte) 2);

                    // respawn creatures whose corpses can be removed
                    for (int j = 0; j < game.walkers.length; j++) {
                        Creature c = game.walkers[j];
                        // canRemove needs an active walker in state 1 whose death finished more
                        // than 4000 ms ago; each such walker is put back at its spawn and counter
                        // 1 is incremented.
                        if (c.canRemove()) {
                            c.restoreSpawn();
                            game.incrementCounter(1, 0);
                        }
                    }
                }

            }
            // There is no return here, so the loop keeps checking the other shooters and a later
            // dialog call in the same tick can follow.
            if (m.state == 3) {
                game.setCameraTarget(m.floor, m.posX, m.posY);
                game.showDialog(GameText.genericEndTexts[1], false);
            }
            // posY % 20 is the offset inside the 20-pixel tile row; posY 27 gives 7, which passes,
            // while 26 gives 6, which does not.
            if (m.state == 1 && m.isAt(0, 12, 0) && m.posY % 20 > 6) {
                m.setState((byte) 4);
                game.incrementCounter(0, 1);
            }
            if (m.state == 4) {
                stopped++;
            }
        }

        // The win dialog needs exactly three shooters in state 4 in the same tick.
        if (stopped == 3) {
            game.showDialog(GameText.genericEndTexts[0], true);
        }
    }

    public void updateOnTheRun() {
        // The whole script follows this single walker along a chain of non-looping paths, each one
        // started only after enough damage has been dealt since the previous path ended.
        Creature creature = game.walkers[0];

        // Reaching tile (11, 22) on layer 1 drops the player to layer 0, and the walker follows
        // when it reaches the same tile on floor 1.
        if (game.player.isAt(11, 22) && game.layer == 1) {
            game.layer = 0;
        }
        if (creature.isAtPosition(1, 11, 22)) {
            creature.floor = 0;
        }

        // The finish check comes first, so finishing wins over a kill landing on the same tick.
        if (game.player.finished == 1) {
            game.showDialog(GameText.keycardEndTexts[1], false);
            return;
        }
        if (creature.state == 1) {
            game.showDialog(GameText.keycardEndTexts[0], true);
            return;
        }

        switch (step) {
            case 0:
                creature.facing = 2;
                // Offsets are in tiles and setPath turns them into cumulative pixel waypoints of
                // 18 by 20; {0, -7} puts the first waypoint 140 pixels up, then {-3, 0} 54 pixels
                // left of that.
                creature.setPath(new int[][]{
                        {0, -7},
                        {-3, 0}
                }, false);
                step++;
                break;
            case 1:
                if (creature.isPathFinished()) {
                    // Snapshot of health when the path ends, the baseline for the next damage
                    // threshold.
                    stepStart = creature.health;
                    step++;
                }
                break;

            case 2:
                // Needs strictly more than 400 damage since the snapshot; from 4000 health the
                // next path starts at 3599 or lower.
                if (stepStart - creature.health > 400) {
                    creature.setPath(new int[][]{
                            {1, 0},
                            {0, -4},
                            {-1, 0},

                            {0, 1},
                            {1, 0},
                            {0, 3},

                            {-4, 0},
                            {0, -1},
                            {-3, 0},

                            {0, 1},
                            {-2, 0},
                            {0, -1},
                            {-1, 0}
                    }, false);
                    step++;
                }
                break;
            case 3:
                if (creature.isPathFinished()) {
                    stepStart = creature.health;
                    step++;
                }
                break;

            case 4:
                // Later thresholds drop to 300, measured from the snapshot taken in the previous
                // odd step.
                if (stepStart - creature.health > 300) {
                    creature.setPath(new int[][]{
                            {0, -3},
                            {3, 0}
                    }, false);
                    step++;
                }
                break;
            case 5:
                if (creature.isPathFinished()) {
                    stepStart = creature.health;
                    step++;
                }
                break;

            case 6:
                if (stepStart - creature.health > 300) {
                    creature.setPath(new int[][]{
                            {0, 3},
                            {3, 0},
                            {0, 10}
                    }, false);
                    step++;
                }
                break;
            case 7:
                if (creature.isPathFinished()) {
                    stepStart = creature.health;
                    step++;
                }
                break;

            case 8:
                if (stepStart - creature.health > 300) {
                    creature.setPath(new int[][]{
                            {3, 0},
                            {0, 8}
                    }, false);
                    step++;
                }
                break;

            case 9:
                // Step stays at 9, so once the last path is done this dialog is requested again on
                // every tick.
                if (creature.isPathFinished()) {
                    game.showDialog(GameText.keycardEndTexts[1], false);
                }
                break;
        }
    }


    public void updateCountdown() {
        // The time-out ends the stage only in countdown mode (stepStart 0); in mode 1 the level is
        // instead won by clearing enemies.
        if (game.player.finished == 1 || (game.getRemainingTime() <= 0 && stepStart == 0)) {
            game.showDialog(GameText.bombDefuseTexts[6], false);
            return;
        }

        if (stepStart == 1) {
            int shootersRemaining = 0;
            int walkersRemaining = 0;
            for (int i = 0; i < game.shooters.length; i++) {
                // Shooters in state 0 or 1 still count as remaining; states 2 and above do not.
                if (game.shooters[i].state == 0 || game.shooters[i].state == 1) {
                    shootersRemaining++;
                }
            }
            // Walkers are only counted when shooters remain, so with no shooters left
            // walkersRemaining stays 0 and the win below still fires.
            if (shootersRemaining != 0) {
                for (int i = 0; i < game.walkers.length; i++) {
                    if (game.walkers[i].state == 0) {
                        walkersRemaining++;
                    }
                }
            }

            if (walkersRemaining == 0 || shootersRemaining == 0) {
                game.showDialog(GameText.bombDefuseTexts[5], true);
            }
        }


        // Passing more than 6 pixels into tile (7, 0) on layer 0 lifts the player 620 pixels onto
        // layer 1; stop and snapCamera follow so movement and view restart at the new spot.
        if (game.player.isAt(7, 0) && game.player.posY % 20 > 6 && game.layer == 0) {
            game.player.posY = game.player.posY - 620;
            game.player.stop();
            game.layer = 1;
            game.snapCamera();
        }
        // Tile (7, 33) on layer 1 leads back down, shifting the player 640 pixels to layer 0.
        if (game.player.isAt(7, 33) && game.layer == 1) {
            game.player.posY = game.player.posY + 640;
            game.player.stop();
            game.layer = 0;
            game.snapCamera();
        }

        for (int i = 0; i < game.shooters.length; i++) {
            Monster m = game.shooters[i];
            // Only shooters on the layer being shown are woken, using the same one-tile distance
            // as elsewhere.
            if (m.state == 0 && m.floor == game.layer && Math.abs(game.player.posX - m.posX) < 18 && Math.abs(game.player.posY - m.posY) < 20) {
                m.setState((byte) 2);
            }
            if (m.state == 1) {
                // A moving shooter taking the same stairs gets its path shifted by -640 pixels and
                // is moved to floor 1.
                if (m.isAt(0, 7, 0) && m.posY % 20 > 6) {
                    m.shiftPath(-640);
                    m.floor = 1;
                }
                // Reaching tile (9, 0) on floor 1 stops the shooter in state 4 and counts it with
                // counter (0, 1).
                if (m.isAt(1, 9, 0) && m.posY % 20 > 6) {
                    m.setState((byte) 4);
                    game.incrementCounter(0, 1);
                }
            }
        }

        if (stepStart == 0) {
            // Each case waits for the remaining time to drop to a threshold 60 below the last,
            // from 540 to 60, and announces a number that counts down from 9 to 2; at 480, case 1
            // shows the text with 8 inserted.
            switch (step) {
                case 0:
                    if (game.getRemainingTime() <= 540) {
                        game.resetSessionTimer();
                        // The number is joined into the message by string concatenation between
                        // the two text parts.
                        game.showDialogText(GameText.bombDefuseTexts[2] + 9 + GameText.bombDefuseTexts[3]);
                        step++;
                    }
                    break;
                case 1:
                    if (game.getRemainingTime() <= 480) {
                        game.showDialogText(GameText.bombDefuseTexts[2] + 8 + GameText.bombDefuseTexts[3]);
                        step++;
                    }
                    break;
                case 2:
                    if (game.getRemainingTime() <= 420) {
                        game.showDialogText(GameText.bombDefuseTexts[2] + 7 + GameText.bombDefuseTexts[3]);
                        step++;
                    }
                    break;
                case 3:
                    if (game.getRemainingTime() <= 360) {
                        game.showDialogText(GameText.bombDefuseTexts[2] + 6 + GameText.bombDefuseTexts[3]);
                        step++;
                    }
                    break;
                case 4:
                    if (game.getRemainingTime() <= 300) {
                        game.showDialogText(GameText.bombDefuseTexts[2] + 5 + GameText.bombDefuseTexts[3]);
                        step++;
                    }
                    break;
                case 5:
                    if (game.getRemainingTime() <= 240) {
                        game.showDialogText(GameText.bombDefuseTexts[2] + 4 + GameText.bombDefuseTexts[3]);
                        step++;
                    }
                    break;
                case 6:
                    if (game.getRemainingTime() <= 180) {
                        game.showDialogText(GameText.bombDefuseTexts[2] + 3 + GameText.bombDefuseTexts[3]);
                        step++;
                    }
                    break;
                case 7:
                    if (game.getRemainingTime() <= 120) {
                        game.showDialogText(GameText.bombDefuseTexts[2] + 2 + GameText.bombDefuseTexts[3]);
                        step++;
                    }
                    break;
                case 8:
                    if (game.getRemainingTime() <= 60) {
                        game.showDialogText(GameText.bombDefuseTexts[4]);
                        step++;
                    }
                    break;
            }
        }

    }

    public void updateRescue() {
        if (game.player.finished == 1) {
            game.showDialog(GameText.nestClearTexts[2], false);
            return;
        }

        // respawn creatures whose corpses can be removed
        for (int i = 0; i < game.walkers.length; i++) {
            // Dead walkers removable by canRemove are returned to their spawn point with state 0,
            // and counter 1 records each one.
            Creature c = game.walkers[i];
            if (c.canRemove()) {
                c.restoreSpawn();
                game.incrementCounter(1, 0);
            }
        }

        // Runs once (step leaves 0): locked hazards are unlocked and blocked only on the first tick
        // with the key.
        if (game.player.hasKey && step == 0) {

            // Every hazard still locked is unlocked and marked blocked at the same moment.
            for (int i = 0; i < game.hazards.length; i++) {
                if (game.hazards[i].locked) {
                    game.hazards[i].setLocked(false);
                    game.hazards[i].blocked = true;
                }
            }

            game.showDialogText(GameText.nestClearTexts[0]);

            step++;
        }


        // Standing on tile (0, 2) wins, whatever layer is shown; there is no return, so nothing
        // later in this tick is skipped.
        if (game.player.getTileX() == 0 && game.player.getTileY() == 2) {

            game.showDialog(GameText.nestClearTexts[1], true);

        }

    }

    public void updateKeyStage() {
        // The last shooter in the array is the one whose loss ends the stage and whose arrival
        // wins it.
        Monster m = game.shooters[game.shooters.length - 1];
        if (m.state == 3 || game.player.finished == 1) {
            if (m.state == 3) {
                game.setCameraTarget(m.floor, m.posX, m.posY);
            }
            game.showDialog(GameText.fiveMenBackupTexts[2], false);
            return;
        }

        // Reaching tile (2, 18) on layer 1 or tile (10, 10) on layer 2 moves the player down one
        // layer.
        if (game.player.isAt(2, 18) && game.layer == 1) {
            game.layer = 0;
        }
        if (game.player.isAt(10, 10) && game.layer == 2) {
            game.layer = 1;
        }

        for (int i = 0; i < game.shooters.length; i++) {
            Monster m2 = game.shooters[i];
            if (m2.state == 0 && m2.floor == game.layer && Math.abs(game.player.posX - m2.posX) < 18 && Math.abs(game.player.posY - m2.posY) < 20) {
                m2.setState((byte) 2);
                // Only the first time the key shooter is woken, with step still 0, does the
                // revival below run.
                if (m2 == m && step == 0) {
                    step++;

                    for (int j = 0; j < game.walkers.length; j++) {
                        Creature c = game.walkers[j];

                        // isAtSpawn tests the spawn tile, not the current one, so dead walkers
                        // (state 1) that spawned on these five floor-0 tiles come back to state 0
                        // where they lie.
                        if ((c.isAtSpawn(0, 8, 5) || c.isAtSpawn(0, 9, 10) || c.isAtSpawn(0, 11, 12) || c.isAtSpawn(0, 12, 9) || c.isAtSpawn(0, 14, 4)) && c.state == 1) {
                            c.state = 0;
                            game.incrementCounter(1, 0);
                        }
                    }

                    game.showDialogText(GameText.fiveMenBackupTexts[0]);
                }
            }

            if (m2.state == 1) {
                // Moving shooters take the same two stairs down as the player, then stop in state
                // 4 at tile (10, 0) on floor 0; the win fires only when the key shooter gets
                // there.
                if (m2.isAt(1, 2, 18)) {
                    m2.floor = 0;
                }
                if (m2.isAt(2, 10, 10)) {
                    m2.floor = 1;
                }
                if (m2.isAt(0, 10, 0)) {
                    m2.setState((byte) 4);
                    game.incrementCounter(0, 1);
                    if (m2 == m) {
                        game.showDialog(GameText.fiveMenBackupTexts[1], true);
                    }
                }
            }
        }
    }

    public void updateOpening() {

        // Without a return here, the switch below still runs on the same tick as the end dialog.
        if (game.shooters[0].state == 3 || game.player.finished == 1) {
            if (game.shooters[0].state == 3) {
                game.setCameraTarget(game.shooters[0].floor, game.shooters[0].posX, game.shooters[0].posY);
            }
            game.showDialog(GameText.tutorialTexts[12], false);
        }


        switch (step) {
            case 0:
                game.showDialogText(GameText.tutorialTexts[0]);
                step++;
                break;
            case 1:
                if (game.player.getTileY() > 4) {
                    game.showDialogText(GameText.tutorialTexts[1]);
                    step++;
                }
                break;
            case 2:
                if (game.player.getTileX() > 3 && game.player.getTotal(0) > 0) {
                    game.showDialogText(GameText.tutorialTexts[2]);
                    step++;
                }
                break;
            case 3:
                // Counts dead walkers (state 1) standing on the three tiles (6, 7), (8, 6) and (6,
                // 4) of floor 0; each walker can match only one tile.
                int numComplete = 0;
                for (int i = 0; i < game.walkers.length; i++) {
                    Creature enemy = game.walkers[i];
                    if ((enemy.isAtPosition(0, 6, 7) && enemy.state == 1) || (enemy.isAtPosition(0, 8, 6) && enemy.state == 1) || (enemy.isAtPosition(0, 6, 4) && enemy.state == 1)) {
                        numComplete++;
                    }
                }
                // With all three down, the hazards at (2, 7) and (2, 10) on the shown layer are
                // unlocked.
                if (numComplete == 3) {
                    for (int i = 0; i < game.hazards.length; i++) {
                        if (game.hazards[i].isAt(game.layer, 2, 7)) {
                            game.hazards[i].setLocked(false);
                        }
                        if (game.hazards[i].isAt(game.layer, 2, 10)) {
                            game.hazards[i].setLocked(false);
                        }
                    }

                    // all enemies are knocked out
                    game.showDialogText(GameText.tutorialTexts[3]);
                    step++;
                } else if (game.player.getTotal(0) == 0) {
                    // If the getTotal(0) count reaches 0 first, tile value 51 is written on layer
                    // 1 of floor 0 and the script rewinds to step 2 to repeat the earlier hint.
                    game.setTileOnLayer(0, 1, 1, 6, (byte) 51);
                    game.showDialogText(GameText.tutorialTexts[1]);
                    step = 2;
                }
                break;
            case 4:
                // Each hazard unlocked earlier is relocked once the player has moved past it: (2,
                // 7) after step 4, (2, 10) after step 5.
                if (game.player.getTileY() > 8 && game.player.getTileX() < 3) {
                    for (int i = 0; i < game.hazards.length; i++) {
                        if (game.hazards[i].isAt(game.layer, 2, 7)) {
                            game.hazards[i].setLocked(true);
                        }
                    }
                    step++;
                }
                break;
            case 5:
                if (game.player.getTileY() > 11) {
                    for (int i = 0; i < game.hazards.length; i++) {
                        if (game.hazards[i].isAt(game.layer, 2, 10)) {
                            game.hazards[i].setLocked(true);
                        }
                    }
                    game.showDialogText(GameText.tutorialTexts[15]);
                    step++;
                }
                break;
            case 6:
                if (game.player.health == 100) {
                    // Step advances whether or not the armor hint is shown; step 7 then waits for
                    // full armor before unlocking (9, 12).
                    if (game.player.armor < 100) game.showDialogText(GameText.tutorialTexts[16]);
                    step++;
                }
                break;
            case 7:
                if (game.player.armor == 100) {
                    for (int i = 0; i < game.hazards.length; i++) {
                        if (game.hazards[i].isAt(game.layer, 9, 12)) {
                            game.hazards[i].setLocked(false);
                        }
                    }
                    step++;
                }
                break;
            case 8:
                if (game.player.getTileX() > 9 && game.player.getTileY() > 13) {
                    for (int i = 0; i < game.hazards.length; i++) {
                        if (game.hazards[i].isAt(game.layer, 9, 12)) {
                            game.hazards[i].setLocked(true);
                        }
                    }
                    step++;
                    // The net effect jumps from step 8 to step 11; there are no cases 9 and 10.
                    step = 11;
                }
                break;
            case 11:
                if (game.player.getTileX() > 12 && game.player.getTileY() > 14) {
                    game.showDialogText(GameText.tutorialTexts[9]);
                    step++;
                }
                break;
            case 12:
                // Waits for game state 1 and the end of the hostage's script, then unlocks (16, 9)
                // and sends shooters[0] into state 2.
                if (game.state == 1 && game.talkingHostage.isScriptEnd()) {
                    for (int i = 0; i < game.hazards.length; i++) {
                        if (game.hazards[i].isAt(game.layer, 16, 9)) {
                            game.hazards[i].setLocked(false);
                        }
                    }
                    game.shooters[0].setState((byte) 2);
                    step++;
                }
                break;
            case 13:
                if (game.player.hasKey) {
                    for (int i = 0; i < game.hazards.length; i++) {
                        // Same handling as in updateRescue: all locked hazards become unlocked and
                        // blocked once the key is held.
                        if (game.hazards[i].locked) {
                            game.hazards[i].setLocked(false);
                            game.hazards[i].blocked = true;
                        }
                    }

                    game.showDialogText(GameText.tutorialTexts[10]);
                    step++;
                }
                break;
            case 14:
                // Getting back above tile row 2 wins only while shooters[0] is not in state 3, the
                // state that ends this level with the non-win dialog.
                if (game.player.getTileY() < 2 && game.shooters[0].state != 3) {
                    game.incrementCounter(0, 1);
                    game.showDialog(GameText.tutorialTexts[11], true);
                    step++;
                }
                break;
        }
    }
}
