/*
 * Buys a gem pack with the store installed before the player loads, so billing is ready. Request 8
 * must not be served until StoreStub is told to pay.
 */
package com.novinsheed.mpa3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.graphics.GameFlow;
import app.render.GameEngine;
import org.junit.Test;
import stubs.store.StoreStub;

/** Gem packs through the store's billing: unpaid, nothing is granted; paid (the test's own call), request 8 grants the gems and the purchase is consumed. */
public class BillingJobTest extends JobTest {
    @Test
    public void gemPackPurchase() {
        // Installed before the game starts, because billingReady is checked straight after
        // loading.
        GameHarness.installStore();
        game = GameHarness.registered(5);
        assertTrue(GameFlow.billingReady);
        int gems = GameEngine.current.gems;
        open(71, 80);
        game.frames(5);
        assertEquals(0, game.server.served(8));
        assertEquals(gems, GameEngine.current.gems);

        StoreStub.payNextPurchase();
        open(80);
        assertTrue(game.runUntil(() -> GameEngine.current.gems == gems + 200));
        assertEquals(1, game.server.served(8));
        // purchaseData going back to null shows that the purchase was consumed.
        assertTrue(game.runUntil(() -> GameFlow.purchaseData == null));
    }
}
