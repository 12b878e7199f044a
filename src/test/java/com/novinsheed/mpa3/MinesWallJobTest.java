/*
 * Runs the gold mine and wall jobs on a level-5 player, checking each request the stub answers,
 * and ends in the gem store when coins run short.
 */
package com.novinsheed.mpa3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.render.CardRenderer;
import org.junit.Test;

/** Collect from the gold mine (11), upgrade it with gems from a gift code (13); the wall's upgrade is quoted (18) and bought (15); short of coins, the gem store (506). */
public class MinesWallJobTest extends JobTest {
    @Test
    public void minesAndWall() {
        game = GameHarness.registered(5);
        // The result is not checked; open(1) fails on its own if sprite 1 never shows.
        game.runUntil(() -> GameHarness.sprite(1) != null);
        open(1);
        assertSent(11);
        // A gift code pays for the upgrade.
        open(70, 1056);
        game.type("WELCOME");
        open(1000, 3, 1001);
        assertSent(13);
        open(66);
        assertSent(18);
        open(1034);
        assertSent(15);
        // The next level costs more coins than are left: the error's button opens the gem store (506) in place of the menu.
        open(66, 1034, 506);
        assertEquals(512, CardRenderer.currentMenu);
        // Sprite 14 must not be visible after the jump to menu 512.
        assertNull(GameHarness.sprite(14));
    }
}
