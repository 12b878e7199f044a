/*
 * Checks that a restored account survives a second start of GameActivity in the same process. The
 * uid read before the restart must still be the current one afterwards. The new start must leave
 * request type 2 as the last one sent, and once game state 5 is reached again, type 32.
 */
package com.novinsheed.mpa3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.render.GameEngine;
import app.render.GameRenderer;
import org.robolectric.Robolectric;
import org.junit.Test;

/** An account restored by its id (3) is saved; started again while its battle runs, the game rejoins it (2, then 32). */
public class RejoinJobTest extends JobTest {
    @Test
    public void restoredAccountRejoinsItsBattle() {
        game = GameHarness.registered(5);
        assertEquals(1, game.server.served(3));
        String uid = GameEngine.current.accountUid;
        open(14, 49);
        assertTrue(game.runUntil(() -> GameRenderer.gameState == 5));

        // The game starts again (same process: its loading screen stands for the new start's).
        Robolectric.buildActivity(GameActivity.class).setup();
        // Equality with the uid saved before the restart shows the second start kept the same
        // account rather than a different one.
        assertEquals(uid, GameEngine.current.accountUid);
        assertEquals(2, app.render.ServerProtocol.lastRequestType);
        GameRenderer.gameState = 2;
        assertTrue(game.runUntil(() -> GameRenderer.gameState == 5));
        assertEquals(32, app.render.ServerProtocol.lastRequestType);
    }
}
