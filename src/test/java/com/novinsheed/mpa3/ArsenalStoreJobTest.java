/*
 * Runs the own-store job on a level-5 player: units are bought, the store is opened, one unit is
 * limited to friends and one is sold, and request 16 is then checked against the gold the stub
 * server records.
 */
package com.novinsheed.mpa3;

import static org.junit.Assert.assertEquals;

import app.graphics.GameFlow;
import app.render.CardRenderer;
import app.render.GameEngine;
import app.render.Sprite;
import org.junit.Test;

/** Two units bought into the own store (5); the store is opened, one unit offered to friends only and one sold; the arsenal moves a unit to battle; the changes go to the server (16). */
public class ArsenalStoreJobTest extends JobTest {
    @Test
    public void changesReachTheServer() {
        game = GameHarness.registered(5);
        open(13, 9100, 9100, 50, 38);
        assertSent(5);
        assertEquals(32, CardRenderer.currentMenu);
        // Expected gold after selling the first store unit: its price times GameFlow.sellRate,
        // cast to long so any fraction is dropped; for example, price 100 at a rate of 0.5 adds
        // 50.
        long gold = GameEngine.current.gold + (long) (((Sprite) GameEngine.storeUnitList.get(0)).price * GameFlow.sellRate);
        // The visibility label (7500) steps from friends and followers to friends only; the switch (43) shows the sell labels.
        open(40, 7500, 43, 8000);
        assertEquals(gold, GameEngine.current.gold);
        open(18);
        assertSent(16);
        // Index 0 of the server's holdings must match the local gold after the save.
        assertEquals(gold, game.server.holdings(GameEngine.current.accountUid)[0]);
        // A second visit shows the stand-in's store: open, one unit left, for friends only.
        open(38);
        Sprite unit = (Sprite) GameEngine.storeUnitList.get(0);
        assertEquals(1, unit.count);
        // The low two bits of flags hold the visibility choice, and 1 is the friends-only setting.
        assertEquals(1, unit.flags & 3);
        assertEquals(1, GameHarness.sprite(40).stateWord);
        open(18, 14, 6000, 18);
        assertSent(16);
    }
}
