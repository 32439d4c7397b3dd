/*
 * Holds the English text the game shows as static string arrays, grouped per screen or per level
 * script and read by fixed index elsewhere. Bomb picks its end, hint and countdown lines from
 * here, and Pickup builds its count message from bombDefuseTexts. The class is abstract and has
 * only static fields, so it is used without instances. Some entries are fragments meant to be
 * joined with a number. The index a caller uses is what gives an entry its role, so reordering any
 * array changes what the game shows.
 */
package unnamed;

public abstract class GameText {
    public static final String[] exitTexts = {
        "Visit our website for","more exciting games","www.samplestudio.example"
    };

    public static final String[] optionTabs = {"Keys","Sound","Default"};
    /**
     * Twelve names: the eight directions, diagonals included, then four action names.
     */
    public static final String[] keyNames = {
        "Up","Down","Left","Right","Up Left","Up Right","Down Left","Down Right",
        "Fire","Reload","Action","Weapon"
    };
    /**
     * Eleven names, the same count as the entries of briefingTexts.
     */
    public static final String[] levelNames = {
        "Training","Easy Task","Free Millar","Get Away","Beer Beer","Hideout",
        "On The Run","Senators","President","Escape","Keycode"
    };

    public static final String[] helpTopics = {"Overall","Keys"};
    
    /**
     * Two entries, as many as helpTopics has. Each \n embeds a newline character in the string.
     */
    public static final String[] helpTexts = {
        "You are a former elite SAS team member.\n"+
        "You are the best of the best. Due to recent kidnappings you are called to duty again. In your battle "+
        "to rescue the innocent hostages you have to outgun your terrorist attackers. A full arsenal of "+
        "weapons and ammunition is at your disposal. Your mission is simple: neutralize all terrorists and "+
        "lead all hostages to safety. Now go and do what you were trained for!",
        "Use the navigation buttons for controlling your hero.\n"+
        "Press the &5 key or fire button for actions like firing your weapon.\n"+
        "Press the &0 key for reloading your weapon.\n"+
        "Press the &# for starting conversations, sabotaging boms and opening doors.\n"+
        "Press the &* key for changing your weapon.\n"+
        "Use the soft buttons to pause the game."
    };
    /**
     * Adjacent literals joined with + form one compile-time string, so a word split over two
     * literals, as in the fifth entry, reads whole.
     */
    public static final String[] briefingTexts = {
        "Soldier, you have to prove that you are still able to rescue hostages, "+
        "without being a threat to them or to yourself. If you manage the test,"+
        " you will be assigned a real job.",
        "Soldier, you think you can do a real job, without putting a hostage "+
        "in danger?\n"+
        "Ok. This is an easy one.\n"+
        "A person is kept hostage in a building. Headquarters says thirteen "+
        "men are with him. Eliminate them and get the hostage to the rescue "+
        "point. Make sure the area of the rescue point is cleared.",
        "The CEO of the large Millar beer company is taken hostage by El "+
        "Corpo.\n"+
        "Headquarters says that El Corpo has an almost unlimited number of "+
        "members.\n"+
        "The CEO is being held in a hotel.\n"+
        "Try too free the civilians too.",
        "We have sent you into the secret hideout of El Corpo. But this was a "+
        "trap to take out our best man.\n"+
        "Now prove that you are indeed the best.",
        "Several timebombs are hidden in the Millar beer factory and some wor"+
        "kers are kept hostage in the building. Try to defuse the bombs, but "+
        "if you cannot make it at least get the hostages out alive.\n"+
        "There is an entrance to the factory through the roof in the back "+
        "part of the factory.",
        "Damn. We have sent a cop into a hideout of El Corpo.\n"+
        "He is taken hostage in the secret hideout of the terrorists.\n"+
        "If you cannot get him out, we need to give him up.\n"+
        "He is a living book in this case.\n"+
        "So better get him out.",
        "The dirty cop wants to play cat and mouse.\n"+
        "Fine.\n"+
        "Headquarters tracked the cop down to a hotel.\n"+
        "There are a lot of civilians in that hotel. Try to get him without "+
        "too many casualties.",
        "Now we are talking about the real bad guys.\n"+
        "They took three senators hostage in an old factory in the South, "+
        "while you dealed with the dirty cop.\n"+
        "This is as far as it gets from the White House.\n"+
        "Show them what you are made of!",
        "So all this was just to keep us out of sight of the president.\n"+
        "I do not have to point out how important it is to keep the president"+
        " alive?\n"+
        "And by the way, kill them all, they asked for it.\n"+
        "And feel free to rampage the hideout.",
        "Perfect! You have found the president, but now you need to get away"+
        " with him. Keep him alive!",
        "Find the presidential keycode, otherwise the world lives up to the "+
        "mercy of the El Corpo. It has to be down there."
    };
    /**
     * Fail tables from here on put a mission-specific loss first and the hero's death last.
     * getAwayFailTexts holds only the death line, and senatorDeathTexts only the loss line.
     */
    public static final String[] trainingFailTexts = {
        "The hostage died. You failed.",
        "You died.\nThe mission is a failure."
    };
    public static final String[] trainingWinTexts = {
        "You made it. Seems you did not forget a bit. You are back in action. "+
        "Get the papers ready for your first mission."
    };
    public static final String[] easyTaskFailTexts = {
        "The hostage died.\nYou failed.",
        "You died.\nThe mission is a failure."
    };
    /**
     * Win tables keep separate lines for separate results, such as all enemies killed, hostages
     * saved, a document found or too slow, so a caller can show any subset of them.
     */
    public static final String[] easyTaskWinTexts = {
        "You killed all terrorists.\nGood job.",
        "The guy you saved is from the Millar beer company.\n"+
        "Headquarters still has no clue, but thinks that it could be some "+
        "major conspiracy.",
        "The document you found states that the terrorists call themselves "+
        "El Corpo.\n"+
        "Headquarters is currently working on it.",
        "It took you too long to solve the mission.\n"+
        "If this were a time sensitive mission, you would have failed."
    };
    public static final String[] freeMillarFailTexts = {
        "The CEO of Millar died.\nYou failed.",
        "You died.\nThe mission is a failure."
    };
    public static final String[] freeMillarWinTexts = {
        "You killed all terrorists.\nGood job.",
        "The CEO of Millar and all other hostages are fine, thanks to you.\n"+
        "Perfect!",
        "The CEO of Millar is fine, thanks to you.",
        "The document you found shows where we can find the secret hide out "+
        "of El Corpo.",
        "It took you too long to solve the mission.\n"+
        "If this were a time sensitive mission, you would have failed."
    };
    public static final String[] getAwayFailTexts = {
        "You died.\nThe mission is a failure."
    };
    public static final String[] getAwayWinTexts = {
        "You killed all terrorists.\nGood job.\n"+
        "You really razed the place.\nPerfect!",
        "Level Complete.",
        "The document you found describes that the Millar beer factory will "+
        "be blown up by 8 bombs and that the terrorists keep hostages "+
        "inside.\n"+
        "Headquarters already wants you in there.",
        "It took you too long to solve the mission.\n"+
        "If this were a time sensitive mission, you would have failed."
    };
    public static final String[] beerBeerFailTexts = {
        "The beer factory blew up and you did not save the hostages. You "+
        "failed.",
        "You died. The mission is a failure."
    };
    public static final String[] beerBeerWinTexts = {
        "You killed all terrorist.\nGood job.",
        "All hostages are fine, thank you. Perfect.",
        "You defused all bombs in the Millar beer factory."
    };
    public static final String[] hideoutFailTexts = {
        "Hostage died.\nYou failed.",
        "You died. The mission is a failure."
    };
    /**
     * The word split across the two literals of the second entry joins into one word when the
     * literals are concatenated.
     */
    public static final String[] hideoutWinTexts = {
        "You killed all terrorist.\nGood job.",
        "The hostage is not the guy we are looking for, but we found docu"+
        "ments that say that the cop is dirty.\n"+
        "He cannot be too far away.",
        "It took you too long to solve the mission.\n"+
        "If this were a time sensitive mission, you would have failed."
    };
    public static final String[] civilianDeathFailTexts = {
        "Too many civilians died.\n"+
        "This is not what I meant when I ordered, to keep the casualties to"+
        " a minimum.",
        "You died. The mission is a failure."
    };
    public static final String[] dirtyCopKillWinTexts = {
        "You killed the dirty cop.",
        "No civilian was killed. Wonderful.",
        "You found a sniper rifle. You can use it for your next job.",
        "It took you too long to solve the mission.\n"+
        "If this were a time sensitive mission, you would have failed."
    };
    /**
     * A trailing comma after the last element is legal in a Java array initializer and adds no
     * entry, so this array has one element.
     */
    public static final String[] senatorDeathTexts = {
        "Damn, one of them died!\n"+
        "What do you think? How will I explain this to the president?",
    };
    public static final String[] senatorsWinTexts = {
        "You have killed all bad guys.",
        "All three are saved.",
        "It took you too long to solve the mission.\n"+
        "If this were a time sensitive mission, you would have failed."
    };
    public static final String[] presidentFailTexts = {
        "The president died.\nGuess what.\nYou are out of work.",
        "You died.\nThe mission is a failure."
    };
    public static final String[] presidentWinTexts = {
        "You killed all the bad guys.",
        "All hostages are saved.",
        "Good, you found the Presidential keycard for the nuclear weapons."+
        " Saves me a lot of trouble.",
        "It took you too long to solve the mission. "+
        "If this were a time sensitive mission, you would have failed.",
        "Level Complete!",
        "Get yourself some vacation.\n"+
        "Find an island and have some Martini.\n"+
        "You deserve it shaken!!",
        "Good thing we do not need to live at the mercy of the terrorists.\n"+
        "You are a real tough guy!!"
    };
    
    public static final String[] creditsInfo = {
        "Company: SampleStudio",
        "Version: 1.1",
        "Language: en",
        "Info: www.samplestudio.example",
        "Copyright (c) 2004",
        "SampleStudio BV",
        "",
        "Design by",
        "Alex Example."
    };

    /**
     * Three lines of a single confirmation prompt, kept as separate entries.
     */
    public static final String[] eraseWarningTexts = {
        "This will erase",
        "all curent data.",
        "Are you sure?"
    };
    public static final String[] speakerNames = {"You","Hostage"};
    
    /**
     * Four entries, each 0 or 1, so every value is in range for the two-element speakerNames.
     */
    public static final byte[] speakerIndices = {1,0,1,1};
    
    /**
     * The comma after the last string adds no element, so the array holds four.
     */
    public static final String[] hostageShoutTexts = {
        "HELP!!!  HELP!!!",
        "Hi!",
        "Please help me!",
        "Search for Key card!",
    };
    
    /**
     * Read by index from Bomb.updateOpening. Entries 0 to 3 and 9 to 11 follow its stages, and 1
     * is shown again when stage 3 falls back to stage 2. Entry 12 is shown on failure, and 15 and
     * 16 point the hero to health and armor after the later doors.
     */
    public static final String[] tutorialTexts = {
        "Go into the next room and prove yourself.",
        "Take the pistol from the table.",
        "Go to the target range and hit at least 3 targets. To shoot press [&5].",
        "Continue to the next room. Open doors with [&#].",
        "Grab the gun from the table and shoot another 3 targets. To switch weapons press [&*].",
        "Get the grenades from the table. Toggle to the grenades with [&*].",
        "Throw a grenade at the target above.", 
        "Try to throw it at the target in the upper left corner.",
        "Continue to the next room.",
        "Find the hostage and protect him, so that he gets to the rescue area.",
        "Key card. Use it to open locked doors.",
        "You made it!",
        "Mission failed!",
        "Press [&#] to open the door.",
        "Press [&*] to change to grenade.",
        "Your health is low, get that health pack to boost up your health.",
        "Your armor is low, get that armor pack to reinforce your armor.",
        "You should use a grenade!"
    };
    /**
     * Used by Bomb.updateBackupTeam: 0 on first contact with the hostage, 1 on winning, 2 on
     * losing. fiveMenBackupTexts below has the same layout for updateKeyStage.
     */
    public static final String[] threeMenBackupTexts = {
        "Headquarters discovered a 3 men backup terrorist team. Be careful.",
        "You made it!", "Mission failed!"
    };
    public static final String[] fiveMenBackupTexts = {
        "Headquarters discovered a 5 men backup terrorist team. Be careful.",
        "You made it!", "Mission failed!"
    };
    /**
     * Index 0 is shown once when the hero gets the key card on level 4 or 9. Index 1 is the win
     * line and index 2 the loss line, and level 9 passes them to updateEscort as its won and lost
     * texts.
     */
    public static final String[] nestClearTexts = {
        "Great! You can open all doors now. Now go and sweep this nest of rats clean!",
        "You made it!", "Mission failed!"
    };

    /**
     * Entries 0 and 1 wrap a count of bombs still to go, as in "Bomb defused, only " + 3 + " to
     * go.". Entries 2 and 3 wrap a minute count, so Bomb.updateCountdown builds "Only 9 minutes
     * left." at 540 seconds. Entry 4 is its last-minute warning, 5 the win and 6 the loss. Entry 7
     * is the Pickup line shown when the last bomb is gone and shooters remain.
     */
    public static final String[] bombDefuseTexts = {
        "Bomb defused, only ", " to go.",
        "Only ", " minutes left.",
        "Hurry, 1 minute left.",
        "You made it!",
        "Mission failed!",
        "Now try to get the other hostages out alive.",
        "Seems that these guys are tougher. The MG does more damage and kills them with one shot."
    };
    /**
     * Each of these three pairs is a win line then a loss line: hideoutEndTexts for level 6,
     * keycardEndTexts for level 7, and genericEndTexts for levels 8 and 10.
     */
    public static final String[] hideoutEndTexts = {"You made it!","Mission failed!"};
    public static final String[] keycardEndTexts = {"You made it!","Mission failed!"};
    public static final String[] genericEndTexts = {"You made it!","Mission failed!"};

    /**
     * Bomb.updateKeycode shows index 1 when the hero dies and index 2 once the hero holds the key
     * card.
     */
    public static final String[] presidentKeycardTexts = {
        "You made it!",
        "Mission failed!",
        "Good, you found the Presidential keycard for the nuclear weapons. Saves me a lot of trouble.",
        "They know that you are here. They have sent reinforcements!",
        "They know that you need the keycard. And they will do everything to prevent you from finding it!"
    };

    public static final String[] medalTexts = {"You Were","Succesfull"};
}
