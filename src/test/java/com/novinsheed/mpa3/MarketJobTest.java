/*
 * A level-5 player finds a seller made by the stub, follows it, and buys a unit from the
 * followings' stores. The local gold and arsenal are then compared with the stub's records for
 * both buyer and seller.
 */
package com.novinsheed.mpa3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.render.CardRenderer;
import app.render.GameEngine;
import app.render.Sprite;
import org.junit.Test;

/** A player with an open store, found in the top players (19), is followed (21); a unit is bought from the followings' stores (28, switch 46) and reaches the arsenal on both sides (29). */
public class MarketJobTest extends JobTest {
    @Test
    public void buyFromAFollowedPlayersStore() {
        game = GameHarness.registered(5);
        String seller = game.server.newSeller(8, 3);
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
        open(46);
        // Expected values are taken before the purchase: gold less the first offered unit's price,
        // and the arsenal's used capacity plus one.
        long gold = GameEngine.current.gold - ((Sprite) GameEngine.followingStoreList.get(0)).price;
        int arsenal = GameEngine.usedCapacity(GameEngine.arsenalList) + 1;
        open(8500);
        assertEquals(gold, GameEngine.current.gold);
        // The purchases are saved every four seconds.
        assertTrue(game.runUntil(() -> game.server.served(29) > 0, 30));
        game.settle();
        assertEquals(arsenal, GameEngine.usedCapacity(GameEngine.arsenalList));
        long[] holdings = game.server.holdings(GameEngine.current.accountUid);
        // Index 0 must equal the gold and index 2 the arsenal use, while index 4 reads 0 for the
        // buyer and 2 for the seller.
        assertArrayEquals(new long[] {gold, arsenal, 0}, new long[] {holdings[0], holdings[2], holdings[4]});
        assertEquals(2, game.server.holdings(seller)[4]);
    }
}
