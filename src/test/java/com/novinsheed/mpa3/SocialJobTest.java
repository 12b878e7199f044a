/*
 * Walks one registered account through a chain of typed input and opened screens, asserting after
 * each step which request type went out. The typed name must reach GameEngine.current.state.name,
 * and the run must finish with CardRenderer.phase at 10.
 */
package com.novinsheed.mpa3;

import static org.junit.Assert.assertEquals;

import app.render.CardRenderer;
import app.render.GameEngine;
import org.junit.Test;

/** The name is changed (22), a social list (23) and the privacy setting (20), the ranking (19). */
public class SocialJobTest extends JobTest {
    @Test
    public void nameListsPrivacyAndRanking() {
        game = GameHarness.registered(5);
        open(21, 27);
        game.type("Commander");
        assertSent(22);
        assertEquals("Commander", GameEngine.current.state.name);
        open(28);
        assertSent(23);
        open(1000, 23, 1021, 1020);
        assertSent(20);
        open(22, 20);
        assertSent(19);
        assertEquals(10, CardRenderer.phase);
    }
}
