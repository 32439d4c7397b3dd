package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Per-level scripted events, driven once per tick through update. stage is the stage within
 * the current level. status is a health snapshot on level 7 and a mode flag on level 5.
 */
public class Bomb {

    private RescueMissionCanvas game;
    public int stage;
    public int status;

    public Bomb(RescueMissionCanvas game) {
        this.game = game;
    }

    public void reset() {
        stage = 0;
        status = 0;
    }

    public void update() {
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

        } else if (game.level == 2) {
            updateBackupTeam();

        } else if (game.level == 6) {
            updateHideout();

        } else if (game.level == 9) {
            updateNest();

        } else if (game.level == 10) {
            updateEscort(GameText.genericEndTexts[0], GameText.genericEndTexts[1]);

        } else if (game.level == 11) {
            updateKeycode();

        }

    }

    public void updateSenators() {
        // While finished, the dialog is requested again every tick and nothing below runs.
        if (game.player.state == 1) {
            game.showTextThenExit(GameText.genericEndTexts[1], false);
            return;
        }

        int rescued = 0;

        for (int i = 0; i < game.hostages.length; i++) {
            Hostage m = game.hostages[i];
            // A hostage in state 0 switches to state 2 when the hero is within one tile, or at
            // once when hero.weapon is 3.
            if (m.state == 0) {
                if (game.player.weapon == 3) {
                    m.setState((byte) 2);
                } else if (Math.abs(game.player.x - m.x) < 24 && Math.abs(game.player.y - m.y) < 24) {
                    m.setState((byte) 2);

                    // respawn creatures whose corpses can be removed
                    for (int j = 0; j < game.terrorists.length; j++) {
                        Terrorist c = game.terrorists[j];
                        if (c.canRemove()) {
                            c.restoreSpawn();
                            game.incrementStat(1, 0);
                        }
                    }
                }

            }
            if (m.state == 3) {
                game.showLocation(m.layer, m.x, m.y);
                game.showTextThenExit(GameText.genericEndTexts[1], false);
            }
            // Finishing requires tile (12, 0) on layer 0 and being more than 6 px into that tile.
            if (m.state == 1 && m.isAt(0, 12, 0) && m.y % 24 > 6) {
                m.setState((byte) 4);
                game.incrementStat(0, 1);
            }
            if (m.state == 4) {
                rescued++;
            }
        }

        // Needs exactly three rescued hostages. Once that holds, the ending dialog repeats every
        // tick.
        if (rescued == 3) {
            game.showTextThenExit(GameText.genericEndTexts[0], true);
        }
    }

    /**
     * Level 7 script for terrorist 0. Each new path starts once health has fallen by more than the
     * threshold since the previous path finished. For example, finishing at 4000 sets status to
     * 4000, and the next leg starts below 3600.
     */
    public void updateOnTheRun() {
        Terrorist creature = game.terrorists[0];

        // Tile (11, 22) drops the hero from layer 1 to layer 0. The creature follows the same
        // rule just below.
        if (game.player.isAt(11, 22) && game.layer == 1) {
            game.layer = 0;
        }
        if (creature.isAt(1, 11, 22)) {
            creature.layer = 0;
        }

        // A finished hero takes priority over the creature's death.
        if (game.player.state == 1) {
            game.showTextThenExit(GameText.keycardEndTexts[1], false);
            return;
        }
        if (creature.state == 1) {
            game.showTextThenExit(GameText.keycardEndTexts[0], true);
            return;
        }

        switch (stage) {
            case 0:
                creature.direction = 2;
                // Offsets start from wherever the creature stands when this stage runs.
                creature.setPatrol(new int[][]{
                        {0, -7},
                        {-3, 0}
                }, false);
                stage++;
                break;
            case 1:
                if (creature.isPathFinished()) {
                    status = creature.health;
                    stage++;
                }
                break;

            case 2:
                if (status - creature.health > 400) {
                    creature.setPatrol(new int[][]{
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
                    stage++;
                }
                break;
            case 3:
                if (creature.isPathFinished()) {
                    status = creature.health;
                    stage++;
                }
                break;

            case 4:
                if (status - creature.health > 300) {
                    creature.setPatrol(new int[][]{
                            {0, -3},
                            {3, 0}
                    }, false);
                    stage++;
                }
                break;
            case 5:
                if (creature.isPathFinished()) {
                    status = creature.health;
                    stage++;
                }
                break;

            case 6:
                if (status - creature.health > 300) {
                    creature.setPatrol(new int[][]{
                            {0, 3},
                            {3, 0},
                            {0, 10}
                    }, false);
                    stage++;
                }
                break;
            case 7:
                if (creature.isPathFinished()) {
                    status = creature.health;
                    stage++;
                }
                break;

            case 8:
                if (status - creature.health > 300) {
                    creature.setPatrol(new int[][]{
                            {3, 0},
                            {0, 8}
                    }, false);
                    stage++;
                }
                break;

            case 9:
                // With the last path done, the dialog is shown every tick from here on.
                if (creature.isPathFinished()) {
                    game.showTextThenExit(GameText.keycardEndTexts[1], false);
                }
                break;
        }
    }


    public void updateCountdown() {
        // status is a mode flag here. While it is 0, the countdown runs and running out of time
        // ends the stage. While it is 1, the stage ends once no hostage is in state 0 or 1, or no
        // terrorist is in state 0.
        if (game.player.state == 1 || (game.getSecondsRemaining() <= 0 && status == 0)) {
            game.showTextThenExit(GameText.bombDefuseTexts[6], false);
            return;
        }

        if (status == 1) {
            int hostagesRemaining = 0;
            int terroristsRemaining = 0;
            for (int i = 0; i < game.hostages.length; i++) {
                if (game.hostages[i].state == 0 || game.hostages[i].state == 1) {
                    hostagesRemaining++;
                }
            }
            // Terrorists are counted only while hostages remain, so either count reaching zero
            // triggers the end.
            if (hostagesRemaining != 0) {
                for (int i = 0; i < game.terrorists.length; i++) {
                    if (game.terrorists[i].state == 0) {
                        terroristsRemaining++;
                    }
                }
            }

            if (terroristsRemaining == 0 || hostagesRemaining == 0) {
                game.showTextThenExit(GameText.bombDefuseTexts[5], true);
            }
        }


        // Stairs between layers. Going up subtracts 744 px and going down adds 768 px. With a
        // level height that is a multiple of 24 px, the hero lands on row 31 or row 1, not on
        // the opposite trigger row, and so does not bounce back next tick.
        if (game.player.isAt(7, 0) && game.player.y % 24 > 6 && game.layer == 0) {
            game.player.y = game.player.y - 744;
            game.player.stop();
            game.layer = 1;
            game.skipScroll();
        }
        if (game.player.isAt(7, 33) && game.layer == 1) {
            game.player.y = game.player.y + 768;
            game.player.stop();
            game.layer = 0;
            game.skipScroll();
        }

        for (int i = 0; i < game.hostages.length; i++) {
            Hostage m = game.hostages[i];
            if (m.state == 0 && m.layer == game.layer && Math.abs(game.player.x - m.x) < 24 && Math.abs(game.player.y - m.y) < 24) {
                m.setState((byte) 2);
            }
            if (m.state == 1) {
                // Hostages only ever go up here. shiftPath moves their remaining path by the same
                // 768 px.
                if (m.isAt(0, 7, 0) && m.y % 24 > 6) {
                    m.shiftPath(-768);
                    m.layer = 1;
                }
                if (m.isAt(1, 9, 0) && m.y % 24 > 6) {
                    m.setState((byte) 4);
                    game.incrementStat(0, 1);
                }
            }
        }

        if (status == 0) {
            switch (stage) {
                case 0:
                    // Messages come every 60 units from 540 down to 120, each showing the
                    // threshold divided by 60 (540 gives 9). The first one also resets the session
                    // timer, and 60 shows a separate final text.
                    if (game.getSecondsRemaining() <= 540) {
                        game.resetTimer();
                        game.showText(GameText.bombDefuseTexts[2] + 9 + GameText.bombDefuseTexts[3]);
                        stage++;
                    }
                    break;
                case 1:
                    if (game.getSecondsRemaining() <= 480) {
                        game.showText(GameText.bombDefuseTexts[2] + 8 + GameText.bombDefuseTexts[3]);
                        stage++;
                    }
                    break;
                case 2:
                    if (game.getSecondsRemaining() <= 420) {
                        game.showText(GameText.bombDefuseTexts[2] + 7 + GameText.bombDefuseTexts[3]);
                        stage++;
                    }
                    break;
                case 3:
                    if (game.getSecondsRemaining() <= 360) {
                        game.showText(GameText.bombDefuseTexts[2] + 6 + GameText.bombDefuseTexts[3]);
                        stage++;
                    }
                    break;
                case 4:
                    if (game.getSecondsRemaining() <= 300) {
                        game.showText(GameText.bombDefuseTexts[2] + 5 + GameText.bombDefuseTexts[3]);
                        stage++;
                    }
                    break;
                case 5:
                    if (game.getSecondsRemaining() <= 240) {
                        game.showText(GameText.bombDefuseTexts[2] + 4 + GameText.bombDefuseTexts[3]);
                        stage++;
                    }
                    break;
                case 6:
                    if (game.getSecondsRemaining() <= 180) {
                        game.showText(GameText.bombDefuseTexts[2] + 3 + GameText.bombDefuseTexts[3]);
                        stage++;
                    }
                    break;
                case 7:
                    if (game.getSecondsRemaining() <= 120) {
                        game.showText(GameText.bombDefuseTexts[2] + 2 + GameText.bombDefuseTexts[3]);
                        stage++;
                    }
                    break;
                case 8:
                    if (game.getSecondsRemaining() <= 60) {
                        game.showText(GameText.bombDefuseTexts[4]);
                        stage++;
                    }
                    break;
            }
        }

    }

    /**
     * Level 4. Removable corpses respawn at their spawn point, each adding to counter 1.
     */
    public void updateRescue() {
        if (game.player.state == 1) {
            game.showTextThenExit(GameText.nestClearTexts[2], false);
            return;
        }

        // respawn creatures whose corpses can be removed
        for (int i = 0; i < game.terrorists.length; i++) {
            Terrorist c = game.terrorists[i];
            if (c.canRemove()) {
                c.restoreSpawn();
                game.incrementStat(1, 0);
            }
        }

        // Runs once: stage leaves 0, so open doors are closed and blocked only on the first tick
        // with the key.
        if (game.player.hasKeyCard && stage == 0) {

            for (int i = 0; i < game.doors.length; i++) {
                if (game.doors[i].locked) {
                    game.doors[i].setLocked(false);
                    game.doors[i].blocked = true;
                }
            }

            game.showText(GameText.nestClearTexts[0]);

            stage++;
        }


        // Tile (0, 2) ends the stage. This is checked every tick, regardless of stage.
        if (game.player.getTileX() == 0 && game.player.getTileY() == 2) {

            game.showTextThenExit(GameText.nestClearTexts[1], true);

        }

    }

    public void updateKeyStage() {
        // The last hostage in the array is the key one. Its state 3, or a finished hero, ends
        // the stage.
        Hostage m = game.hostages[game.hostages.length - 1];
        if (m.state == 3 || game.player.state == 1) {
            if (m.state == 3) {
                game.showLocation(m.layer, m.x, m.y);
            }
            game.showTextThenExit(GameText.fiveMenBackupTexts[2], false);
            return;
        }

        if (game.player.isAt(2, 18) && game.layer == 1) {
            game.layer = 0;
        }
        if (game.player.isAt(10, 10) && game.layer == 2) {
            game.layer = 1;
        }

        for (int i = 0; i < game.hostages.length; i++) {
            Hostage m2 = game.hostages[i];
            if (m2.state == 0 && m2.layer == game.layer && Math.abs(game.player.x - m2.x) < 24 && Math.abs(game.player.y - m2.y) < 24) {
                m2.setState((byte) 2);
                // Only the first contact with the key hostage revives the dead terrorists spawned on
                // the five listed tiles.
                if (m2 == m && stage == 0) {
                    stage++;

                    for (int j = 0; j < game.terrorists.length; j++) {
                        Terrorist c = game.terrorists[j];

                        if ((c.isAtSpawn(0, 8, 5) || c.isAtSpawn(0, 9, 10) || c.isAtSpawn(0, 11, 12) || c.isAtSpawn(0, 12, 9) || c.isAtSpawn(0, 14, 4)) && c.state == 1) {
                            c.state = 0;
                            game.incrementStat(1, 0);
                        }
                    }

                    game.showText(GameText.fiveMenBackupTexts[0]);
                }
            }

            if (m2.state == 1) {
                // Hostages change layers at the same tiles where the hero changes layers above.
                if (m2.isAt(1, 2, 18)) {
                    m2.layer = 0;
                }
                if (m2.isAt(2, 10, 10)) {
                    m2.layer = 1;
                }
                if (m2.isAt(0, 10, 0)) {
                    m2.setState((byte) 4);
                    game.incrementStat(0, 1);
                    if (m2 == m) {
                        game.showTextThenExit(GameText.fiveMenBackupTexts[1], true);
                    }
                }
            }
        }
    }

    public void updateOpening() {

        // Unlike the other stages, this ending does not return, so the stage switch still runs
        // afterwards.
        if (game.hostages[0].state == 3 || game.player.state == 1) {
            if (game.hostages[0].state == 3) {
                game.showLocation(game.hostages[0].layer, game.hostages[0].x, game.hostages[0].y);
            }
            game.showTextThenExit(GameText.tutorialTexts[12], false);
        }


        switch (stage) {
            case 0:
                game.showText(GameText.tutorialTexts[0]);
                stage++;
                break;
            case 1:
                if (game.player.getTileY() > 4) {
                    game.showText(GameText.tutorialTexts[1]);
                    stage++;
                }
                break;
            case 2:
                if (game.player.getTileX() > 3 && game.player.getTotal(0) > 0) {
                    game.showText(GameText.tutorialTexts[2]);
                    stage++;
                }
                break;
            case 3:
                // Step 3 waits for three dead terrorists on the listed tiles. If getTotal(0) reaches
                // 0 first, a layer 1 tile is set to 51 and the script goes back to stage 2.
                int numComplete = 0;
                for (int i = 0; i < game.terrorists.length; i++) {
                    Terrorist enemy = game.terrorists[i];
                    if ((enemy.isAt(0, 6, 7) && enemy.state == 1) || (enemy.isAt(0, 8, 6) && enemy.state == 1) || (enemy.isAt(0, 6, 4) && enemy.state == 1)) {
                        numComplete++;
                    }
                }
                if (numComplete == 3) {
                    for (int i = 0; i < game.doors.length; i++) {
                        if (game.doors[i].isAt(game.layer, 2, 7)) {
                            game.doors[i].setLocked(false);
                        }
                        if (game.doors[i].isAt(game.layer, 2, 10)) {
                            game.doors[i].setLocked(false);
                        }
                    }

                    // all enemies are knocked out
                    game.showText(GameText.tutorialTexts[3]);
                    stage++;
                } else if (game.player.getTotal(0) == 0) {
                    game.setTileInLayer(0, 1, 1, 6, (byte) 51);
                    game.showText(GameText.tutorialTexts[1]);
                    stage = 2;
                }
                break;
            case 4:
                if (game.player.getTileY() > 8 && game.player.getTileX() < 3) {
                    for (int i = 0; i < game.doors.length; i++) {
                        if (game.doors[i].isAt(game.layer, 2, 7)) {
                            game.doors[i].setLocked(true);
                        }
                    }
                    stage++;
                }
                break;
            case 5:
                if (game.player.getTileY() > 11) {
                    for (int i = 0; i < game.doors.length; i++) {
                        if (game.doors[i].isAt(game.layer, 2, 10)) {
                            game.doors[i].setLocked(true);
                        }
                    }
                    game.showText(GameText.tutorialTexts[15]);
                    stage++;
                }
                break;
            case 6:
                if (game.player.health == 100) {
                    if (game.player.armor < 100) game.showText(GameText.tutorialTexts[16]);
                    stage++;
                }
                break;
            case 7:
                if (game.player.armor == 100) {
                    for (int i = 0; i < game.doors.length; i++) {
                        if (game.doors[i].isAt(game.layer, 9, 12)) {
                            game.doors[i].setLocked(false);
                        }
                    }
                    stage++;
                }
                break;
            case 8:
                if (game.player.getTileX() > 9 && game.player.getTileY() > 13) {
                    for (int i = 0; i < game.doors.length; i++) {
                        if (game.doors[i].isAt(game.layer, 9, 12)) {
                            game.doors[i].setLocked(true);
                        }
                    }
                    stage++;
                    // Steps 9 and 10 have no case, so the script jumps straight to 11.
                    stage = 11;
                }
                break;
            case 11:
                if (game.player.getTileX() > 12 && game.player.getTileY() > 14) {
                    game.showText(GameText.tutorialTexts[9]);
                    stage++;
                }
                break;
            case 12:
                // Waits for game mode 1 and a finished hostage dialog.
                if (game.mode == 1 && game.talkingHostage.isScriptEnd()) {
                    for (int i = 0; i < game.doors.length; i++) {
                        if (game.doors[i].isAt(game.layer, 16, 9)) {
                            game.doors[i].setLocked(false);
                        }
                    }
                    game.hostages[0].setState((byte) 2);
                    stage++;
                }
                break;
            case 13:
                if (game.player.hasKeyCard) {
                    for (int i = 0; i < game.doors.length; i++) {
                        if (game.doors[i].locked) {
                            game.doors[i].setLocked(false);
                            game.doors[i].blocked = true;
                        }
                    }

                    game.showText(GameText.tutorialTexts[10]);
                    stage++;
                }
                break;
            case 14:
                // Counted only once, because stage advances right after.
                if (game.player.getTileY() < 2 && game.hostages[0].state != 3) {
                    game.incrementStat(0, 1);
                    game.showTextThenExit(GameText.tutorialTexts[11], true);
                    stage++;
                }
                break;
        }
    }

    /**
     * Level 2, as level 3 with its one hostage: the first contact revives the dead terrorists
     * spawned on the three listed tiles, and the hostage reaching tile (2, 12) ends the stage.
     */
    public void updateBackupTeam() {
        Hostage m = game.hostages[0];
        if (m.state == 3 || game.player.state == 1) {
            if (m.state == 3) {
                game.showLocation(m.layer, m.x, m.y);
            }
            game.showTextThenExit(GameText.threeMenBackupTexts[2], false);
            return;
        }
        if (m.state == 0 && m.layer == game.layer && Math.abs(game.player.x - m.x) < 24 && Math.abs(game.player.y - m.y) < 24) {
            m.setState((byte) 2);
            for (int j = 0; j < game.terrorists.length; j++) {
                Terrorist c = game.terrorists[j];
                if ((c.isAtSpawn(0, 2, 12) || c.isAtSpawn(0, 9, 9) || c.isAtSpawn(0, 9, 16)) && c.state == 1) {
                    c.state = 0;
                    game.incrementStat(1, 0);
                }
            }
            game.showText(GameText.threeMenBackupTexts[0]);
        }
        if (m.state == 1 && m.isAt(0, 2, 12)) {
            m.setState((byte) 4);
            game.incrementStat(0, 1);
            game.showTextThenExit(GameText.threeMenBackupTexts[1], true);
        }
    }

    /**
     * Level 6. The hostage does not walk (his path is his own tile): reaching him frees him and
     * ends the stage.
     */
    public void updateHideout() {
        Hostage m = game.hostages[0];
        if (m.state == 3 || game.player.state == 1) {
            if (m.state == 3) {
                game.showLocation(m.layer, m.x, m.y);
            }
            game.showTextThenExit(GameText.hideoutEndTexts[1], false);
            return;
        }
        if (m.state == 0 && m.layer == game.layer && Math.abs(game.player.x - m.x) < 24 && Math.abs(game.player.y - m.y) < 24) {
            m.setState((byte) 4);
            game.incrementStat(0, 1);
            game.showTextThenExit(GameText.hideoutEndTexts[0], true);
        }
    }

    /**
     * Level 9: the key card is announced once, as on level 4, and the hostages are led out as on
     * level 10.
     */
    public void updateNest() {
        if (game.player.hasKeyCard && stage == 0) {
            game.showText(GameText.nestClearTexts[0]);
            stage++;
        }
        updateEscort(GameText.nestClearTexts[1], GameText.nestClearTexts[2]);
    }

    /**
     * Levels 9 and 10, as level 8: a hostage the hero reaches walks its path to tile (19, 0) of
     * layer 1. The stage is won once every hostage is there, and lost when one dies or the hero
     * does.
     */
    public void updateEscort(String won, String lost) {
        if (game.player.state == 1) {
            game.showTextThenExit(lost, false);
            return;
        }
        int rescued = 0;
        for (int i = 0; i < game.hostages.length; i++) {
            Hostage m = game.hostages[i];
            if (m.state == 0 && m.layer == game.layer && Math.abs(game.player.x - m.x) < 24 && Math.abs(game.player.y - m.y) < 24) {
                m.setState((byte) 2);
            }
            if (m.state == 3) {
                game.showLocation(m.layer, m.x, m.y);
                game.showTextThenExit(lost, false);
                return;
            }
            if (m.state == 1 && m.isAt(1, 19, 0) && m.y % 24 > 6) {
                m.setState((byte) 4);
                game.incrementStat(0, 1);
            }
            if (m.state == 4) {
                rescued++;
            }
        }
        if (rescued == game.hostages.length) {
            game.showTextThenExit(won, true);
        }
    }

    /**
     * Level 11: the stage is won once the hero holds the key card.
     */
    public void updateKeycode() {
        if (game.player.state == 1) {
            game.showTextThenExit(GameText.presidentKeycardTexts[1], false);
            return;
        }
        if (game.player.hasKeyCard) {
            game.showTextThenExit(GameText.presidentKeycardTexts[2], true);
        }
    }

    public DataOutputStream save(DataOutputStream out) throws IOException {
        out.writeInt(stage);
        out.writeInt(status);
        return out;
    }

    public DataInputStream load(DataInputStream in) throws IOException {
        stage = in.readInt();
        status = in.readInt();
        return in;
    }
}
