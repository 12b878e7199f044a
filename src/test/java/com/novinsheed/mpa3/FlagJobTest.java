/*
 * Uses the flag editor's random flag on a level-5 player and expects request 14 and the main menu.
 */
package com.novinsheed.mpa3;

import static org.junit.Assert.assertEquals;

import app.render.CardRenderer;
import org.junit.Test;

/** The flag editor makes a random flag and applies it (14), back to the main menu. */
public class FlagJobTest extends JobTest {
    @Test
    public void randomFlagIsApplied() {
        game = GameHarness.registered(5);
        open(5, 11, 12);
        // Sprite 509 is tapped only when it shows.
        if (GameHarness.sprite(509) != null) open(509);
        assertSent(14);
        assertEquals(1, CardRenderer.currentMenu);
    }
}
