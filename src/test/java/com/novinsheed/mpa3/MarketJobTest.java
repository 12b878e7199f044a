package com.novinsheed.mpa3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.render.CardRenderer;
import org.junit.Test;

/** J13, J17: another player found in the top players (19) is followed (21); the market then shows the followings' stores (28). */
public class MarketJobTest extends JobTest {
    @Test
    public void followThenVisitTheMarket() {
        game = GameHarness.registered(5);
        game.server.newPlayer(8);
        open(21, 27);
        game.type("Commander");
        open(22, 20, 1008);
        // The other player's row opens the popup with "follow".
        for (int row = 4000; GameHarness.sprite(25) == null; row++) open(row);
        open(25, 520);
        assertSent(21);
        open(14, 44);
        assertEquals(64, CardRenderer.currentMenu);
        assertTrue(game.runUntil(() -> game.server.served(28) > 0));
    }
}
