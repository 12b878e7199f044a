/*
 * Covers one tournament round end to end. It names the account, opens the arsenal and checks that
 * sprite 59 is shown where 49 is not, then starts the search and places a unit. It restarts
 * GameActivity mid-round, rejoins and plays the round to phase 23. After that, flag bit 1 must be
 * set, the account's ranking row must show one tournament played, and a cancelled second search
 * must leave the count of type-36 requests at 1.
 */
package com.novinsheed.mpa3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.render.BackgroundState;
import app.render.CardRenderer;
import app.render.Effect;
import app.render.GameEngine;
import app.render.GameRenderer;
import app.render.ServerProtocol;
import org.junit.Test;
import org.robolectric.Robolectric;

/** In a tournament, "start" (58) opens the arsenal with "find opponent" (59); the search (36) plays a PvP round
 * (38), rejoined after a restart (37), that counts in the tournament ranking (39); "cancel" (60) starts no round. */
public class TournamentJobTest extends JobTest {
    @Test
    public void tournamentRoundCountsAndCancelStartsNone() {
        System.setProperty("mpa3.server.tournamentNow", "true");
        game = GameHarness.registered(11);
        game.server.newPlayer(11);
        open(58);
        game.type("Champion");
        assertSent(22);
        open(58);
        assertNotNull(GameHarness.sprite(59));
        assertNull(GameHarness.sprite(49));
        open(59);
        assertTrue(game.runUntil(() -> GameRenderer.gameState == 5));
        assertSent(36);

        // Held in a local so the lambda below can watch this slot's item count while the drag is
        // carried out.
        Effect slot = (Effect) CardRenderer.activeItems.get(0);
        assertTrue(game.runUntil(() -> GameEngine.playerEnergy >= 5));
        game.drag(7000, 450, 420);
        assertTrue(game.runUntil(() -> slot.item.count == 7));
        assertEquals(38, ServerProtocol.lastRequestType);

        // The game starts again during the round, rejoins it and plays it to its end.
        Robolectric.buildActivity(GameActivity.class).setup();
        // Puts the renderer back in state 2 by hand, as the rejoin test does, before waiting for
        // the rejoined round.
        GameRenderer.gameState = 2;
        assertTrue(game.runUntil(() -> GameRenderer.gameState == 5 && !ServerProtocol.busy));
        assertSent(37);
        assertTrue(game.runUntil(() -> CardRenderer.phase == 23, 200));
        open(1026, 1027);
        assertTrue(game.runUntil(() -> GameRenderer.gameState == 4 && CardRenderer.currentMenu == 1));
        assertEquals(1, GameEngine.current.flags & 1);
        assertNull(GameHarness.sprite(58));

        open(61);
        assertSent(39);
        // Finds the row by the name typed at the start of the test. Its altScore must match the
        // client's own, and tournamentsPlayed must be 1, so only the one round was counted.
        BackgroundState me = null;
        for (BackgroundState row : ServerProtocol.tournamentTopList)
            if (row.name.equals("Champion")) me = row;
        assertNotNull(me);
        assertEquals(GameEngine.current.state.altScore, me.altScore);
        assertEquals(1, me.tournamentsPlayed);
        open(1000, 62);
        open(59, 60);
        assertSent(37);
        assertTrue(game.runUntil(() -> CardRenderer.currentMenu == 8 && !ServerProtocol.busy));
        assertNotNull(GameHarness.sprite(59));
        assertEquals(4, GameRenderer.gameState);
        // Still a single type-36 request served overall, so the cancelled search started no second
        // round.
        assertEquals(1, game.server.served(36));
    }
}
