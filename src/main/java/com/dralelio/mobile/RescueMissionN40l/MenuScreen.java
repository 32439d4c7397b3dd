/*
 * Drives the game's menus as a state machine over one LCDUI List and one Form, which share a
 * single OK command and a single Back command. showScreen(state) records screenState and builds
 * that screen: either a list of rows with a parallel action code per row, or a text form.
 * commandAction then reads screenState and the pressed command's type to choose the next state.
 * Progress lives in the owner's unlocked, scores and extras arrays, which the level-select,
 * new-campaign and score screens read and write through its static accessors. Screens reach the
 * display only while showing is true, so the owner can have the debriefing built while the game
 * holds the display and show it later with showCurrentScreen.
 */
package com.dralelio.mobile.RescueMissionN40l;

import static com.dralelio.mobile.RescueMissionN40l.RescueMissionN40l.getExtras;
import static com.dralelio.mobile.RescueMissionN40l.RescueMissionN40l.getGameCore;
import static com.dralelio.mobile.RescueMissionN40l.RescueMissionN40l.getOptions;
import static com.dralelio.mobile.RescueMissionN40l.RescueMissionN40l.getScores;
import static com.dralelio.mobile.RescueMissionN40l.RescueMissionN40l.getSelectedLevel;
import static com.dralelio.mobile.RescueMissionN40l.RescueMissionN40l.getUnlocked;
import static com.dralelio.mobile.RescueMissionN40l.RescueMissionN40l.setSelectedLevel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import unnamed.GameText;

/**
 * Registered as listener on both the list and the form, so every command from either arrives in
 * commandAction.
 */
public class MenuScreen implements CommandListener
{
    /**
     * Result of the last played level, set by setWon; it picks the debriefing text and decides
     * whether the score screen records progress and advances the level.
     */
    private boolean won;
    /**
     * Screen number last passed to showScreen; commandAction branches on it, so a new screen needs
     * both a case in showScreen and a branch in commandAction.
     */
    private int screenState;
    /**
     * Rows, per-row action codes and command slots of the screen last built; items is null while a
     * form is shown, which keeps the generic OK branch of commandAction from reading actions.
     */
    private String[] items;
    private byte[] actions;
    /**
     * Each entry indexes commands (0 is OK, 1 is Back); negative entries add no command.
     */
    private byte[] commandIndices;
    /**
     * Row highlighted when a list is rebuilt, and on OK the row whose action runs; branches set it
     * before showScreen so the menu reopens on the entry that led away from it.
     */
    private int selectedIndex;
    private int scrollPos;
    public int level;
    private long timer;
    private boolean soundOn;
    /**
     * Levels the select screen may offer, in list order; which of them appear depends on the
     * unlock checks in showScreen case 8.
     */
    private int[] levelIndexes;
    /**
     * Level numbers of the rows actually shown on the select screen, parallel to its list; empty
     * until that screen is first built.
     */
    private int[] levelIds;
    private List list;
    private Form form;
    /**
     * The list or form most recently built; showCurrentScreen and buildScreen put this on the
     * display.
     */
    private Displayable current;
    /**
     * Compared with getCommandType(), so it has to match the type of commands[1], which is
     * Command.BACK.
     */
    private static final byte COMMAND_BACK = 2;
    private Command[] commands;
    /**
     * False while the game owns the display; buildScreen then only prepares current without
     * showing it.
     */
    private boolean showing;
    /**
     * MENU_NEWCAMPAIGN and ACTION_SETTING_SOUND share the value 11 but belong to different spaces:
     * the first is a screen state, the second a row action code.
     */
    private static final byte MENU_NEWCAMPAIGN 		  = 11;
    private static final byte MENU_ACCEPT_RESULTS 	  = 13;
    private static final byte ACTION_SETTING_SOUND   = 11;
    private final RescueMissionN40l owner;
    
    /**
     * Builds both commands and both displayables, registers this object as their listener and
     * prepares the main menu; nothing appears yet because showing starts false.
     */
    public MenuScreen(final RescueMissionN40l owner) {
        this.levelIndexes = new int[] { 0, 2, 3, 4, 6, 7 };
        this.levelIds = new int[0];
        this.commands = new Command[2];
        this.showing = false;
        this.owner = owner;
        this.scrollPos = 0;
        this.timer = 0L;
        this.soundOn = false;
        // Index 0 is OK and index 1 is Back, the order that every commandIndices array relies on.
        this.commands[0] = new Command("", Command.OK, 1);
        this.commands[1] = new Command("Back", Command.BACK, 2);
        this.list = new List("", List.IMPLICIT);
        this.list.setCommandListener(this);
        this.form = new Form("");
        this.form.setCommandListener(this);
        this.showScreen((byte)0);
    }
    
    /**
     * Screens with fixed exits are matched first by screenState and command type; only when no
     * earlier branch takes the state does an OK run the action code of the selected list row.
     */
    public void commandAction(final Command command, final Displayable current) {
       // The medal screen carries only OK, which returns to the main menu with its first row
       // selected.
       if((this.screenState == MENU_ACCEPT_RESULTS) && (command.getCommandType() == Command.OK)) {
            this.selectedIndex = 0;
            this.showScreen((byte)0);
            return;
        
       }
       // The exit screen quits on any command.
       if(this.screenState == 5) {
            RescueMissionN40l.exitGame();
       }
        // Refreshes the row index from the list; a failure is ignored and the previous value
        // stays.
        try {
            this.selectedIndex = this.list.getSelectedIndex();
        }
        catch (Exception ex) {
        }
        // On credits, OK returns to the main menu with row 3 (Credits) highlighted.
        if(this.screenState == 4) {
            if (command.getCommandType() == Command.OK) {
                this.selectedIndex = 3;
                this.showScreen((byte)0);
            }
        }
        else if (this.screenState == MENU_NEWCAMPAIGN) {
            if (command.getCommandType() == Command.OK) {
                this.owner.deleteLevelStore();
                for (int i = 0; i < 10; ++i) {
                    getUnlocked(this.owner)[i] = false;
                    getScores(this.owner)[i] = 0;
                    getExtras(this.owner)[i] = 0;
                }
                this.level = 0;
                this.showScreen((byte)6);
            }
            else if (command.getCommandType() == COMMAND_BACK) {
                this.selectedIndex = 1;
                this.showScreen((byte)1);
            }
        }
        else if (this.screenState == 3 && command.getCommandType() == COMMAND_BACK) {
            this.owner.saveOptions();
            this.selectedIndex = 2;
            this.showScreen((byte)0);
        }
        else if ((this.screenState == 1) && command.getCommandType() == COMMAND_BACK) {
            this.selectedIndex = 0;
            this.showScreen((byte)0);
        }
        else if ((this.screenState == 2) && command.getCommandType() == COMMAND_BACK) {
            this.selectedIndex = 1;
            this.showScreen((byte)0);
        }
        else if (this.screenState == 8 && command.getCommandType() == COMMAND_BACK) {
            this.selectedIndex = 0;
            this.showScreen((byte)0);
        }
        else if (this.screenState == 10 && command.getCommandType() == COMMAND_BACK) {
            this.selectedIndex = this.selectedIndex;
            this.showScreen((byte)2);
        }
        else if (this.screenState == 6) {
            if (command.getCommandType() == COMMAND_BACK) {
                if (getUnlocked(this.owner)[0]) {
                    for (int i = 0; i < this.levelIds.length; ++i) {
                        if (this.levelIds[i] == this.level) {
                            this.selectedIndex = i;
                        }
                    }
                    this.showScreen((byte)8);
                }
                else {
                    this.selectedIndex = 0;
                    this.showScreen((byte)0);
                }
            }
            else if (command.getCommandType() == Command.OK) {
                // hideScreen comes first so that screens rebuilt during play are not pushed over
                // the game.
                this.hideScreen();
                this.owner.showGame();
            }
        }
        else if (this.screenState == 7 && command.getCommandType() == Command.OK) {
            this.showScreen((byte)9);
        }
        else if (this.screenState == 9 && command.getCommandType() == Command.OK) {
            // Advances after a win, skipping 1 and 5, which levelIndexes never offers, and
            // skipping 3 whenever level 2 stored an extras value of 0. Example: winning level 2
            // with extras[2] at 0 goes 3 then 4; winning level 7 reaches 8, which ends the
            // campaign with the medal screen.
            if (this.won) {
                ++this.level;
                if (this.level == 1) {
                    ++this.level;
                }
                if (this.level == 3 && getExtras(this.owner)[2] == 0) {
                    ++this.level;
                }
                if (this.level == 5) {
                    ++this.level;
                }
                if (this.level < 8) {
                    this.showScreen((byte)6);
                }
                else {
                    this.selectedIndex = 0;
                    this.showScreen(MENU_ACCEPT_RESULTS);
                }
            }
            else {
                this.selectedIndex = 0;
                this.showScreen((byte)0);
            }
        }
        else if (this.items != null && command.getCommandType() == Command.OK) {
            if (this.screenState == 0) {
                this.owner.playSound(-1);
            }
            switch (this.actions[this.selectedIndex]) {
                case 0: {
                    this.showScreen((byte)1);
                    break;
                }
                case 1: {
                    this.showScreen((byte)2);
                    break;
                }
                case 2: {
                    this.showScreen((byte)3);
                    break;
                }
                case 3: {
                    this.showScreen((byte)4);
                    break;
                }
                case 4: {
                    this.showScreen((byte)5);
                    break;
                }
                case 6: {
                    this.selectedIndex = 0;
                    this.showScreen((byte)8);
                    break;
                }
                case 7: {
                    // Level-select rows map through levelIds, which is parallel to the list built
                    // in case 8.
                    this.level = this.levelIds[this.selectedIndex];
                    this.showScreen((byte)6);
                    break;
                }
                case 8: {
                    this.showScreen((byte)10);
                    break;
                }
                case 10: {
                    this.showScreen(MENU_NEWCAMPAIGN);
                    break;
                }
                // Flips options[12] in memory and rebuilds Options so the label refreshes; the
                // byte is saved when Options is left with Back.
                case ACTION_SETTING_SOUND: {
                    this.toggleSound();
                    this.showScreen((byte)3);
                    break;
                }
               case 12: {
                    this.showScreen((byte)12);
                    break;
                }
                case 13: {
                    this.soundOn = !this.soundOn;
                    break;
                }
                // Restores every option byte to its own index, the same defaults loadOptions uses,
                // saves them and returns to the main menu on the Options row.
                case 14: {
                    for (int i = 0; i < getOptions(this.owner).length; ++i) {
                        getOptions(this.owner)[i] = (byte)i;
                    }
                    this.owner.saveOptions();
                    this.selectedIndex = 2;
                    this.showScreen((byte)0);
                    break;
                }
            }
        }
    }
    
    /**
     * Marks the menu as owning the display and shows whatever screen was last built.
     */
    public void showCurrentScreen() {
        this.showing = true;
        Display.getDisplay(RescueMissionN40l.getRunningInstance()).setCurrent(this.current);
    }
    
    /**
     * Flips options[12] between 0 and 1; the owner's isSoundOn treats any value above 0 as on.
     */
    public void toggleSound() {
        getOptions(this.owner)[12] = ((getOptions(this.owner)[12] > 0) ? ((byte)0) : 1);
    }
    
    /**
     * Sets screenState first, so that commandAction reads the next command against this screen,
     * then builds it: list states go through showMenu, text states through buildScreen with null
     * items.
     */
    public void showScreen(final byte screenState) {
        this.screenState = screenState;
        switch (screenState) {
            case 0: {
                // Here each row's action equals its position, so indexes set elsewhere (2 for
                // Options, 3 for Credits) name these rows.
                this.showMenu("",
                        new String[] { "Start",
                        		"Help",
                        		"Options",
                        		"Credits",
                        		"Exit" },
                        new byte[] { 0, 1, 2, 3, 4 }, new byte[] { -1, 0 });
                break;
            }
            case 1: {
                // Until level 0 has been won there is nothing to choose, so Start goes straight to
                // the level 0 briefing and screenState ends as 6.
                if (!getUnlocked(this.owner)[0]) {
                    this.level = 0;
                    this.showScreen((byte)6);
                    return;
                }
                this.showMenu("Start", new String[] { "Select Level", "New Campaign" }, new byte[] { 6, 10 }, new byte[] { 1, 0 });
                break;
            }
            case 2: {
                this.selectedIndex = 0;
                // Both topics carry action 8, which opens screen 10; that screen uses
                // selectedIndex to pick the topic's text, so the row index doubles as the topic
                // index.
                this.showMenu("Help", new String[] { GameText.helpTopics[0], GameText.helpTopics[1] }, new byte[] { 8, 8 }, new byte[] { 1, 0 });
                break;
            }
            case 3: {
                this.selectedIndex = 0;
                this.showMenu("Options", new String[] {  "Sound "+(this.owner.isSoundOn() ? "" : "Off")}, new byte[] { ACTION_SETTING_SOUND }, new byte[] { 1, 0 });
                break;
            }
            case 4: {
                String text = "";
                for (int i = 0; i < GameText.creditsInfo.length; ++i) {
                    text = text + GameText.creditsInfo[i] + "\n";
                }
                // Text screens pass null items, which makes buildScreen use the form.
                this.buildScreen("Credits", null, null, new byte[] { -1, 0 }, text);
                this.scrollPos = 0;
                break;
            }
            
            case 5: {
                String text = "";
                for (int i = 0; i < GameText.exitTexts.length; ++i) {
                    text = text + GameText.exitTexts[i] + "\n";
                }
                this.buildScreen("Exit", null, null, new byte[] { -1, 0 }, text);
                this.timer = System.currentTimeMillis();
                break;
            }
            case 6: {
                // level indexes both levelNames and briefingTexts, so it has to be a level with
                // entries in both.
                this.buildScreen("Briefing", null, null, new byte[] { 1, 0 }, GameText.levelNames[this.level] + "\n" + GameText.briefingTexts[this.level]);
                this.scrollPos = 0;
                break;
            }
            
            // Debriefing text is built per level from the game core's counters, the player's badge
            // and finished flags, and the remaining time; getCounter(0, k) and getCounter(1, k)
            // are the pair that the score screen prints as x:y. For level 2, equal kill counters
            // add one line, the rescue comparison picks entry 1 or 2, a badge adds entry 3, and
            // zero remaining seconds adds entry 4 after a blank line.
            case 7: {
                String m_Text = "";
                if (this.won) {
                    switch (this.level) {
                        case 0: {
                            m_Text = GameText.trainingWinTexts[0];
                            break;
                        }
                        case 2: {
                            if (getGameCore(this.owner).getCounter(0, 0) == getGameCore(this.owner).getCounter(1, 0)) {
                                m_Text = GameText.freeMillarWinTexts[0] + "\n";
                            }
                            if (getGameCore(this.owner).getCounter(0, 1) == getGameCore(this.owner).getCounter(1, 1)) {
                                m_Text += GameText.freeMillarWinTexts[1];
                            }
                            else {
                                m_Text += GameText.freeMillarWinTexts[2];
                            }
                            if (getGameCore(this.owner).player.hasBadge) {
                                m_Text = m_Text + "\n" + GameText.freeMillarWinTexts[3];
                            }
                            if (getGameCore(this.owner).getRemainingSeconds() == 0) {
                                m_Text = m_Text + "\n\n" + GameText.freeMillarWinTexts[4];
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (getGameCore(this.owner).getCounter(0, 0) == getGameCore(this.owner).getCounter(1, 0)) {
                                m_Text = GameText.getAwayWinTexts[0] + "\n";
                            }
                            else {
                                m_Text += GameText.getAwayWinTexts[1];
                            }
                            if (getGameCore(this.owner).player.hasBadge) {
                                m_Text = m_Text + "\n" + GameText.getAwayWinTexts[2];
                            }
                            if (getGameCore(this.owner).getRemainingSeconds() == 0) {
                                m_Text = m_Text + "\n\n" + GameText.getAwayWinTexts[3];
                                break;
                            }
                            break;
                        }
                        case 4: {
                            String text = "";
                            if (getGameCore(this.owner).getCounter(0, 0) == getGameCore(this.owner).getCounter(1, 0)) {
                                text = text + GameText.beerBeerWinTexts[0] + "\n";
                            }
                            if (getGameCore(this.owner).getCounter(0, 1) == getGameCore(this.owner).getCounter(1, 1)) {
                                text = text + GameText.beerBeerWinTexts[1] + "\n";
                            }
                            m_Text = text + GameText.beerBeerWinTexts[2];
                            break;
                        }
                        case 6: {
                            m_Text += GameText.dirtyCopKillWinTexts[0];
                            if (getGameCore(this.owner).getRemainingSeconds() == 0) {
                                m_Text = m_Text + "\n\n" + GameText.dirtyCopKillWinTexts[3];
                                break;
                            }
                            break;
                        }
                        case 7: {
                            if (getGameCore(this.owner).getCounter(0, 0) == getGameCore(this.owner).getCounter(1, 0)) {
                                m_Text = GameText.senatorsWinTexts[0] + "\n";
                            }
                            m_Text += GameText.senatorsWinTexts[1];
                            if (getGameCore(this.owner).getRemainingSeconds() == 0) {
                                m_Text = m_Text + "\n\n" + GameText.senatorsWinTexts[2];
                                break;
                            }
                            break;
                        }
                    }
                }
                else {
                    // Failure texts choose between two entries: levels 0 and 2 test whether a
                    // shooter (the first or the last) is in state 3, and later levels test whether
                    // player.finished differs from 1.
                    switch (this.level) {
                        case 0: {
                            if (getGameCore(this.owner).shooters[0].state == 3) {
                                m_Text = GameText.trainingFailTexts[0];
                                break;
                            }
                            m_Text = GameText.trainingFailTexts[1];
                            break;
                        }
                        case 2: {
                            if (getGameCore(this.owner).shooters[getGameCore(this.owner).shooters.length - 1].state == 3) {
                                m_Text = GameText.freeMillarFailTexts[0];
                                break;
                            }
                            m_Text = GameText.freeMillarFailTexts[1];
                            break;
                        }
                        case 3: {
                            m_Text = GameText.getAwayFailTexts[0];
                            break;
                        }
                        case 4: {
                            if (getGameCore(this.owner).player.finished != 1) {
                                m_Text = GameText.beerBeerFailTexts[0];
                                break;
                            }
                            m_Text = GameText.beerBeerFailTexts[1];
                            break;
                        }
                        case 6: {
                            if (getGameCore(this.owner).player.finished != 1) {
                                m_Text = GameText.civilianDeathFailTexts[0];
                                break;
                            }
                            m_Text = GameText.civilianDeathFailTexts[1];
                            break;
                        }
                        case 7: {
                            if (getGameCore(this.owner).player.finished != 1) {
                                m_Text = GameText.senatorDeathTexts[0];
                                break;
                            }
                            m_Text = GameText.civilianDeathFailTexts[1];
                            break;
                        }
                    }
                }
                this.buildScreen("Debriefing", null, null, new byte[] { -1, 0 }, GameText.levelNames[this.level] + "\n" + m_Text);
                this.scrollPos = 0;
                break;
            }
            // Each level in levelIndexes gets action 7 when open and 9 otherwise. Level 0 is
            // always open, 2 needs unlocked[0], 3 needs extras[2] above 0, 4 and 6 need the slot
            // two below them, and 7 needs unlocked[6]. Example: with unlocked[0] and unlocked[2]
            // set and extras[2] at 0, the rows are levels 0, 2 and 4.
            case 8: {
                final String[] items = new String[this.levelIndexes.length];
                final byte[] actions = new byte[this.levelIndexes.length];
                for (int i = 0; i < this.levelIndexes.length; ++i) {
                    items[i] = GameText.levelNames[this.levelIndexes[i]];
                    actions[i] = 9;
                    if (this.levelIndexes[i] == 0) {
                        actions[i] = 7;
                    }
                    else if (this.levelIndexes[i] < 3) {
                        if (getUnlocked(this.owner)[this.levelIndexes[i] - 2]) {
                            actions[i] = 7;
                        }
                    }
                    else if (this.levelIndexes[i] == 3) {
                        if (getExtras(this.owner)[this.levelIndexes[i] - 1] > 0) {
                            actions[i] = 7;
                        }
                    }
                    else if (this.levelIndexes[i] == 4 || this.levelIndexes[i] == 6) {
                        if (getUnlocked(this.owner)[this.levelIndexes[i] - 2]) {
                            actions[i] = 7;
                        }
                    }
                    else if (getUnlocked(this.owner)[this.levelIndexes[i] - 1]) {
                        actions[i] = 7;
                    }
                }
                // Only open levels are kept: they are counted first to size items and levelIds,
                // then copied in order, so levelIds[row] gives the level of each list row.
                int count = 0;
                for (int i = 0; i < actions.length; ++i) {
                    if (actions[i] == 7) {
                        ++count;
                    }
                }
                this.items = new String[count];
                this.levelIds = new int[count];
                count = 0;
                for (int i = 0; i < actions.length; ++i) {
                    if (actions[i] == 7) {
                        this.items[count] = GameText.levelNames[this.levelIndexes[i]];
                        this.levelIds[count] = this.levelIndexes[i];
                        ++count;
                    }
                }
                final byte[] levelActions = new byte[this.items.length];
                for (int j = 0; j < levelActions.length; ++j) {
                    levelActions[j] = 7;
                }
                // Highlights the current level's row; if that level is not open, selectedIndex
                // keeps its previous value.
                for (int i = 0; i < this.levelIds.length; ++i) {
                    if (this.levelIds[i] == this.level) {
                        this.selectedIndex = i;
                    }
                }
                
                this.showMenu("Select Level", this.items, levelActions, new byte[] { 1, 0 });
                break;
            }
            // A win marks the level unlocked, stores the level score in scores and the core score
            // alone in extras, sets selectedLevel and writes the level store.
            case 9: {
                if (this.won) {
                    // Level score is kills × 10 + rescues × 100 + remaining seconds + the core
                    // score; example: 3 kills, 2 rescues, 45 s left and 20 gives 30 + 200 + 45 +
                    // 20 = 295.
                    final int killPoints = getGameCore(this.owner).getCounter(0, 0) * 10;
                    final int rescuePoints = getGameCore(this.owner).getCounter(0, 1) * 100;
                    final int remainingSeconds = getGameCore(this.owner).getRemainingSeconds();
                    final int score = getGameCore(this.owner).getScore();
                    // Clamps 10 to 9 so the index stays inside the ten-slot arrays.
                    if (this.level == 10) {
                        --this.level;
                    }
                    getUnlocked(this.owner)[this.level] = true;
                    getScores(this.owner)[this.level] = killPoints + rescuePoints + remainingSeconds + score;
                    // The level-select screen and the advance step both test extras[2] to open
                    // level 3.
                    getExtras(this.owner)[this.level] = score;
                    setSelectedLevel(this.owner, this.level);
                    this.owner.saveLevels();
                }
                // The shown figures are computed again here; on a loss the time bonus is shown and
                // counted as 0.
                String text = "";
                final int killPoints = getGameCore(this.owner).getCounter(0, 0) * 10;
                final int rescuePoints = getGameCore(this.owner).getCounter(0, 1) * 100;
                int remainingSeconds = getGameCore(this.owner).getRemainingSeconds();
                if (!this.won) {
                    remainingSeconds = 0;
                }
                final int score = getGameCore(this.owner).getScore();
                // substring drops the label's last character, so the row reads like "Killed Terr:
                // a:b   points".
                text = text + "Killed Terr.".substring(0, "Killed Terr.".length() - 1) + ": " + getGameCore(this.owner).getCounter(0, 0) + ":" + getGameCore(this.owner).getCounter(1, 0) + "   " + killPoints + "\n";
                text = text + "Saved Host.".substring(0, "Saved Host.".length() - 1) + ": " + getGameCore(this.owner).getCounter(0, 1) + ":" + getGameCore(this.owner).getCounter(1, 1) + "   " + rescuePoints + "\n";
                final int elapsedSeconds = getGameCore(this.owner).getElapsedSeconds();
                // Elapsed time appears as minutes.seconds with two-digit seconds; for example, 125
                // becomes "2.05".
                final int seconds = elapsedSeconds % 60;
                final String secondsText = (seconds < 10) ? ("0" + seconds) : ("" + seconds);
                text = text + "Time: " + elapsedSeconds / 60 + "" + "." + secondsText + "   " + remainingSeconds + "\n";
                text = text + "Extras:   " + score + "\n";
                final int levelScore = rescuePoints + killPoints + remainingSeconds + score;
                text = text + "Score:   " + levelScore + "\n";
                // Total sums the stored scores from level 0 through selectedLevel; on a loss the
                // stored entry at selectedLevel is replaced in the sum by this attempt's score,
                // and Subtotal is the total minus this score.
                int total = 0;
                for (int i = 0; i <= getSelectedLevel(this.owner); ++i) {
                    total += getScores(this.owner)[i];
                }
                if (!this.won) {
                    total = total - getScores(this.owner)[getSelectedLevel(this.owner)] + levelScore;
                }
                text = text + "Subtotal:   " + (total - levelScore) + "\n";
                text = text + "Total:   " + total + "\n";
                
                this.buildScreen("Score", null, null, new byte[] { -1, 0 }, text);
                this.scrollPos = 0;
                break;
            }
            case 10: {
                // Key markers in the help text are replaced by the labels of the configured keys
                // before display.
                final String text = this.owner.expandKeyLabels(GameText.helpTexts[this.selectedIndex]);
                // Carries only Back, which returns to the topic list.
                this.buildScreen(GameText.helpTopics[this.selectedIndex], null, null, new byte[] { 1, -1 }, text);
                this.scrollPos = 0;
                break;
            }
            case MENU_NEWCAMPAIGN: {
                String text = "";
                for (int i = 0; i < GameText.eraseWarningTexts.length; ++i) {
                    text = text + GameText.eraseWarningTexts[i] + "\n";
                }
                // OK confirms the erase and Back cancels it.
                this.buildScreen("New Campaign", null, null, new byte[] { 0, 1 }, text);
                break;
            }
            case MENU_ACCEPT_RESULTS: {
                // Shown once the advance passes level 7; its OK is handled at the top of
                // commandAction.
                String text = GameText.medalTexts[0] + " " + GameText.medalTexts[1] + "\n" + "You have received a medal for your accomplishments";
                this.buildScreen("", null, null, new byte[] { -1, 0 }, text);
                break;
            }
        }
    }
    
    /**
     * Called by the owner when a level ends; it builds the debriefing, which the owner then shows
     * with showCurrentScreen.
     */
    public void setWon(final boolean won) {
        this.won = won;
        this.showScreen((byte)7);
    }
    
    private void showMenu(final String title, final String[] items, final byte[] actions, final byte[] commandIndices) {
        this.buildScreen(title, items, actions, commandIndices, null);
    }

    /**
     * Stores the screen's items, actions and command slots, then rebuilds either the list (items
     * given) or the form (items null) from scratch. Both commands are removed before the slotted
     * ones are added again, so repeated builds never stack commands. The result is pushed to the
     * display only while showing is set.
     */
    private void buildScreen(final String title, final String[] items, final byte[] actions, final byte[] commandIndices, final String text) {
        this.items = items;
        this.actions = actions;
        this.commandIndices = commandIndices;
        if (items != null) {
            for (int i = 0; i < this.commands.length; ++i) {
                this.list.removeCommand(this.commands[i]);
            }
            while (this.list.size() > 0) {
                this.list.delete(0);
            }
            this.list.setTitle(title);
            for (int i = 0; i < items.length; ++i) {
                this.list.append(items[i], null);
            }
            for (int i = 0; i < commandIndices.length; ++i) {
                if (commandIndices[i] >= 0) {
                    this.list.addCommand(this.commands[commandIndices[i]]);
                }
            }
            // setSelectedIndex throws for an index outside the list, such as 3 on a two-row list;
            // the exception is swallowed and the default selection remains.
            try {
                this.list.setSelectedIndex(this.selectedIndex, true);
            }
            catch (Exception ex) {
            }
            this.current = this.list;
        }
        else {
            for (int i = 0; i < this.commands.length; ++i) {
                this.form.removeCommand(this.commands[i]);
            }
            while (this.form.size() > 0) {
                this.form.delete(0);
            }
            this.form.setTitle(title);
            // A form without text stays empty apart from its title.
            if (text != null) {
                this.form.append(text);
            }
            for (int i = 0; i < commandIndices.length; ++i) {
                if (commandIndices[i] >= 0) {
                    this.form.addCommand(this.commands[commandIndices[i]]);
                }
            }
            this.current = this.form;
        }
        if (this.showing) {
            Display.getDisplay(RescueMissionN40l.getRunningInstance()).setCurrent(this.current);
        }
    }
    
    /**
     * Called before the game takes the display; later builds only update current.
     */
    public void hideScreen() {
        this.showing = false;
    }
    
    /**
     * Static setter used by the owner; the value takes effect on the next list build or OK press.
     */
    public static int setSelectedIndex(final MenuScreen menuScreen, final int selectedIndex) {
        return menuScreen.selectedIndex = selectedIndex;
    }
}
