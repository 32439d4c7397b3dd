package com.dralelio.mobile.RescueMissionN60;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

import unnamed.RescueMissionCanvas;

/** Starts the Series 60 MIDlet once (176x208, record stores in memory) in a headless MicroEmulator and presses its keys. */
public class Phone {
    /** The navipad (MicroEmulator's default device codes: their game actions do not depend on the key bindings) and the soft keys. */
    public static final int UP_KEY = -1, DOWN_KEY = -2, FIRE_KEY = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static RescueMissionN60 midlet;

    public static RescueMissionN60 start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "176", "208",
                    RescueMissionN60.class.getName() });
            midlet = RescueMissionN60.getInstance();
            waitFor(() -> current() instanceof RescueMissionN60.MenuCanvas);
        }
        return midlet;
    }

    /** The shown screen, once the display has carried out what was asked of it before. */
    public static Displayable current() throws InterruptedException {
        CountDownLatch settled = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(settled::countDown);
        settled.await(5, TimeUnit.SECONDS);
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses a key on the shown canvas. */
    public static void key(int code) throws Exception {
        Displayable shown = current();
        if (shown instanceof RescueMissionCanvas) {
            ((RescueMissionCanvas) shown).keyPressed(code);
        } else {
            ((RescueMissionN60.MenuCanvas) shown).keyPressed(code);
        }
        current();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    public static RescueMissionCanvas game() throws Exception {
        return (RescueMissionCanvas) get(midlet, "game");
    }

    /** The menu's screen (MenuCanvas.SCREEN_*). */
    public static int screen() throws Exception {
        return (Integer) get(midlet.menu, "screen");
    }

    public static int selected() throws Exception {
        return (Integer) get(midlet.menu, "selected");
    }

    /** Marks the training level done, as a won training mission does, so Start opens the start menu. */
    public static void completeTraining() throws Exception {
        ((boolean[]) get(midlet, "levelCompleted"))[0] = true;
    }

    /** From the main menu: Start, Select Level, the level (menu index; Start alone until training is won), its briefing; waits until the level runs. */
    public static RescueMissionCanvas play(int level) throws Exception {
        midlet.showMainMenu();
        key(FIRE_KEY);
        if (screen() != 6) {
            if (game().hasSaveRecord()) {
                key(DOWN_KEY);
            }
            key(FIRE_KEY);
            for (int i = 0; i < 10 && selected() != level; i++) {
                key(DOWN_KEY);
            }
            key(FIRE_KEY);
        }
        key(FIRE_KEY);
        RescueMissionCanvas game = game();
        waitFor(() -> current() == game && game.isActive());
        return game;
    }

    public static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
