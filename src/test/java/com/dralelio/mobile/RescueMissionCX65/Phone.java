package com.dralelio.mobile.RescueMissionCX65;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Starts the CX65 MIDlet once in a headless MicroEmulator and presses keys on its MenuCanvas. */
public class Phone {
    public static final int LEFT_SOFT = -1, RIGHT_SOFT = -4;
    public static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, FIRE = Canvas.KEY_NUM5;
    private static RescueMissionCX65 midlet;

    public static RescueMissionCX65 start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] { "--appclassloader", "system", RescueMissionCX65.class.getName() });
            for (int i = 0; i < 200 && !(current() instanceof RescueMissionCX65.MenuCanvas); i++) {
                Thread.sleep(50);
            }
            midlet = RescueMissionCX65.getInstance();
        }
        return midlet;
    }

    /** The shown screen, once the display has carried out what was asked of it before. */
    public static Displayable current() throws InterruptedException {
        RescueMissionCX65 running = RescueMissionCX65.getInstance();
        if (running == null) {
            return null;
        }
        CountDownLatch settled = new CountDownLatch(1);
        Display.getDisplay(running).callSerially(settled::countDown);
        settled.await(5, TimeUnit.SECONDS);
        return Display.getDisplay(running).getCurrent();
    }

    public static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            midlet.menu.keyPressed(keyCode);
        }
    }

    /** A private field of the menu (screen, items, lines) or of the MIDlet (unlocked, scores). */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    public static int screen() throws Exception {
        return Phone.<Integer>get(midlet.menu, "screen");
    }
}
