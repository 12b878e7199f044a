/*
 * An unknown gift code must bring up dialog sprite 501. With the server stopped, tapping 38 must
 * lead to sprite 503 while 501 stays visible.
 */
package com.novinsheed.mpa3;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A status reply opens its dialog (an unknown gift code); with the server gone, one silent retry, then retry / close. */
public class ConnectionJobTest extends JobTest {
    @Test
    public void statusReplyAndConnectionError() {
        game = GameHarness.registered(5);
        open(70, 1056);
        game.type("NOSUCHCODE");
        game.settle();
        assertNotNull("gift not found", GameHarness.sprite(501));
        open(501);
        // Stopped after the first dialog is dismissed, so the request that follows tap 38 cannot
        // be answered.
        game.server.stop();
        game.tap(38);
        assertTrue(game.runUntil(() -> GameHarness.sprite(503) != null));
        assertNotNull(GameHarness.sprite(501));
    }
}
