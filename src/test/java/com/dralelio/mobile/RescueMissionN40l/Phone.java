/*
 * Boots the Series 40 MIDlet in MicroEmulator's Headless runner and drives it through its LCDUI
 * screens rather than keys. start keeps the running instance in a static field, so every test
 * class in the JVM shares one MIDlet and whatever state earlier tests left. current drains the
 * display's queue before reading the shown screen, and press, choose, title, text and items all go
 * through it. Commands are fired by handing them straight to the MIDlet's menu listener.
 */
package com.dralelio.mobile.RescueMissionN40l;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.app.Headless;

/** Starts the Series 40 MIDlet once in a headless MicroEmulator and presses its commands. */
public class Phone {
    /**
     * Set once by start and reused afterwards; until then current asks for the running instance
     * directly.
     */
    private static RescueMissionN40l midlet;

    public static RescueMissionN40l start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] { "--appclassloader", "system", RescueMissionN40l.class.getName() });
            // Polls up to 200 times at 50 ms, about 10 seconds, for the first List to appear; on
            // timeout it carries on without failing.
            for (int i = 0; i < 200 && !(current() instanceof List); i++) {
                Thread.sleep(50);
            }
            midlet = RescueMissionN40l.getRunningInstance();
        }
        return midlet;
    }

    /** The shown screen, once the display has carried out what was asked of it before. */
    public static Displayable current() throws InterruptedException {
        // During start's wait the field is still null, and before the MIDlet exists this returns
        // null, which keeps start's instanceof check false.
        RescueMissionN40l running = midlet != null ? midlet : RescueMissionN40l.getRunningInstance();
        if (running == null) {
            return null;
        }
        CountDownLatch settled = new CountDownLatch(1);
        // callSerially runs the countdown after the display's pending work, so waiting on it lets
        // earlier setCurrent calls show up in getCurrent.
        Display.getDisplay(running).callSerially(settled::countDown);
        // The await result is ignored: after 5 seconds the screen is read anyway.
        settled.await(5, TimeUnit.SECONDS);
        return Display.getDisplay(running).getCurrent();
    }

    /** Presses the command of the type (Command.OK, Command.BACK) that the shown screen carries. */
    public static void press(int commandType) throws Exception {
        Displayable shown = current();
        // Displayable exposes its commands only through a non-public getCommands method, reached
        // by reflection; it returns a Vector.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(shown)) {
            if (((Command) command).getCommandType() == commandType) {
                // The first command of the requested type goes to the menu listener together with
                // the shown screen, as if the user had picked it.
                midlet.menu.commandAction((Command) command, shown);
                return;
            }
        }
        // title() reads the screen again, so the message names whatever screen is current.
        throw new AssertionError("no command of type " + commandType + " on " + title());
    }

    /** Highlights the entry of the shown list and presses OK. */
    public static void choose(String item) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                // The entry is selected before OK so that the OK handler sees it as the list's
                // selection.
                list.setSelectedIndex(i, true);
                press(Command.OK);
                return;
            }
        }
        throw new AssertionError(item + " is not on " + list.getTitle());
    }

    public static String title() throws InterruptedException {
        return current().getTitle();
    }

    public static String text() throws InterruptedException {
        // The shown screen must be a Form whose first item is a StringItem; any other screen
        // throws ClassCastException.
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    public static String[] items() throws InterruptedException {
        List list = (List) current();
        // Entry i lands at index i, so for the main menu the array is its five labels in order.
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }
}
