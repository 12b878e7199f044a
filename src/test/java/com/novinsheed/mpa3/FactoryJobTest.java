/*
 * Buys a unit in the factory on a level-5 player, checks the drop in gold and menu 128, then
 * expects requests 33 and 34 after the taps that follow.
 */
package com.novinsheed.mpa3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.render.CardRenderer;
import app.render.GameEngine;
import org.junit.Test;

/** The factory buys a unit into the arsenal; a unit's upgrade is quoted (33) and bought (34). */
public class FactoryJobTest extends JobTest {
    @Test
    public void buyAndUpgrade() {
        game = GameHarness.registered(5);
        long gold = GameEngine.current.gold;
        open(13, 9000);
        // Only a drop is checked, not the exact price.
        assertTrue(GameEngine.current.gold < gold);
        open(9300);
        assertEquals(128, CardRenderer.currentMenu);
        open(52);
        assertSent(33);
        open(1028);
        assertSent(34);
    }
}
