/*
 * Raises GameEngine.current.level to 4 one step per pass, then opens a battle and ends it. Each
 * pass arms StoreStub to pay the next purchase, opens the purchase and waits for the level to rise
 * by exactly one. The battle's end must reach CardRenderer.phase 23 within the limit of 20, with
 * the player state not of the special kind.
 */
package com.novinsheed.mpa3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.render.CardRenderer;
import app.render.GameEngine;
import app.render.GameRenderer;
import org.junit.Test;
import stubs.store.StoreStub;

/** Gem-mine levels bought through billing (paid by the test's own calls) open "resign"; the resigned round ends, lost, on the result screen. */
public class RoundEndJobTest extends JobTest {
    @Test
    public void resignedRoundEndsOnTheResultScreens() {
        GameHarness.installStore();
        game = GameHarness.registered(5);
        while (GameEngine.current.level < 4) {
            // Copied into a local because the lambda below may only capture an effectively final
            // value. Comparing against it requires each pass to raise the level by exactly one.
            int level = GameEngine.current.level;
            StoreStub.payNextPurchase();
            open(4, 1002);
            assertTrue(game.runUntil(() -> GameEngine.current.level == level + 1));
            open(501);
        }
        open(14, 49);
        assertTrue(game.runUntil(() -> GameRenderer.gameState == 5));
        open(68, 1035, 526);
        assertTrue(game.runUntil(() -> CardRenderer.phase == 23, 20));
        assertFalse(GameEngine.playerState.isSpecialKind());
    }
}
