package com.novinsheed.mpa3;

import static org.junit.Assert.assertEquals;

import app.render.CardRenderer;
import org.junit.Test;

/** J11, J12: the own store (5) is closed, the arsenal moves a unit to battle; the changes go to the server (16). */
public class ArsenalStoreJobTest extends JobTest {
    @Test
    public void changesReachTheServer() {
        game = GameHarness.registered(5);
        open(38);
        assertSent(5);
        assertEquals(32, CardRenderer.currentMenu);
        open(40, 18);
        assertSent(16);
        open(14, 6000, 18);
        assertSent(16);
    }
}
