/*
 * Claims an achievement reward and redeems a gift code on a level-12 player, checking the requests
 * the stub server answers and the gem balance.
 */
package com.novinsheed.mpa3;

import static org.junit.Assert.assertEquals;

import app.render.CardRenderer;
import app.render.GameEngine;
import org.junit.Test;

/** An achievement's reward is claimed (10); a gift code is redeemed (9) and shown (screen 40). */
public class AchievementGiftJobTest extends JobTest {
    @Test
    public void claimAndRedeem() {
        game = GameHarness.registered(12);
        open(67, 1040);
        assertSent(10);
        // Read after the claim, so the later check counts only the code's 50 gems.
        int gems = GameEngine.current.gems;
        open(1000, 70, 1056);
        game.type("WELCOME");
        assertSent(9);
        assertEquals(40, CardRenderer.phase);
        assertEquals(gems + 50, GameEngine.current.gems);
    }
}
