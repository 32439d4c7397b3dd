/*
 * Runs weapon checks on one level-2 game that is started once for the whole class, so both tests
 * share one hero. A grenade thrown at a terrorist three tiles (72 pixels) ahead must kill it and
 * spare one five tiles (120 pixels) ahead. Firing weapon 0 once and then reloading must bring the
 * clip to 10 and take one round from the reserve.
 */
package com.dralelio.mobile.RescueMissionN60;

import static com.dralelio.mobile.RescueMissionN60.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Hero;
import unnamed.RescueMissionCanvas;
import unnamed.Terrorist;

/** Level 2 with the keys bound by default: 5 fire, 0 reload, * weapon. */
public class WeaponsTest {
    private static RescueMissionCanvas game;
    private static Hero hero;

    @BeforeClass
    public static void playLevelTwo() throws Exception {
        start();
        completeTraining();
        game = play(1);
        hero = game.player;
    }

    private static void take(int weapon) throws Exception {
        // Each * moves to the next weapon. The loop ends only when the wanted one is held.
        while (hero.weapon != weapon) {
            key(Canvas.KEY_STAR);
        }
    }

    @Test
    public void aGrenadeThrownAtATerroristKillsItAndSparesOneFartherOff() throws Exception {
        key(RIGHT_SOFT);
        // Both terrorists stand on the hero's layer and row, 3 and 5 tiles to the right, and
        // replace the level's own.
        Terrorist target = new Terrorist(game), farther = new Terrorist(game);
        target.init(game.layer, hero.x + 72, hero.y, (byte) 0);
        farther.init(game.layer, hero.x + 120, hero.y, (byte) 0);
        game.terrorists = new Terrorist[] { target, farther };
        hero.direction = 1;
        key(FIRE_KEY);
        take(2);
        int grenades = hero.getTotal(2);
        // With weapon 2 held, 5 throws a grenade, and the grenade total must drop by one.
        key(Canvas.KEY_NUM5);
        assertTrue(hero.isThrowing());
        waitFor(target::isDying);
        assertFalse(farther.isDying());
        assertEquals(grenades - 1, hero.getTotal(2));
        assertEquals(1, hero.getClipAmmo());
    }

    @Test
    public void aReloadRefillsTheClipFromTheReserve() throws Exception {
        take(0);
        // Each action key is sent only after the hero is idle again.
        waitFor(hero::isIdle);
        int reserve = hero.getReserveAmmo();
        key(Canvas.KEY_NUM5);
        // One shot leaves 9 in the clip, and the reload then fills it to 10 with exactly one round
        // from the reserve.
        assertEquals(9, hero.getClipAmmo());
        waitFor(hero::isIdle);
        key(Canvas.KEY_NUM0);
        assertTrue(hero.isReloading());
        waitFor(() -> !hero.isReloading());
        assertEquals(10, hero.getClipAmmo());
        assertEquals(reserve - 1, hero.getReserveAmmo());
    }
}
