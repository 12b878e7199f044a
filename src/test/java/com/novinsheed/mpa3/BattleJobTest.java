/*
 * Plays a battle against the computer on a level-5 player and checks both the game state and what
 * the stub server records. A first drag must cost one unit on the server and energy locally before
 * pause and resume are tried. Drags then repeat until the result screen shows, after which the
 * rewards are compared.
 */
package com.novinsheed.mpa3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.render.CardRenderer;
import app.render.GameEngine;
import app.render.GameRenderer;
import org.junit.Test;

/** A battle against the computer (31); cards dragged onto the field are placed (32 with u_input); pause; the placed units destroy the computer's camp: victory, result screens, back to the menu. */
public class BattleJobTest extends JobTest {
    @Test
    public void deployPauseAndWin() {
        game = GameHarness.registered(5);
        String uid = GameEngine.current.accountUid;
        long[] before = game.server.holdings(uid);
        open(14, 49);
        assertTrue(game.runUntil(() -> GameRenderer.gameState == 5));
        assertTrue(game.runUntil(() -> GameEngine.playerEnergy >= 5));
        float energy = GameEngine.playerEnergy;
        game.drag(7000, 640, 250);
        // Index 3 of the holdings drops by one once the dragged card is placed.
        assertTrue(game.runUntil(() -> game.server.holdings(uid)[3] == before[3] - 1));
        assertTrue(game.runUntil(() -> GameEngine.playerEnergy < energy - 1));
        open(68);
        assertEquals(36, CardRenderer.phase);
        open(1000);
        assertEquals(0, CardRenderer.phase);
        int[] strip = {550, 340, 430, 250};
        // Each pass waits up to one second for phase 23. While there is energy and the card sprite
        // is visible, it drags to the next of four y positions in turn, so 200 passes take about
        // 200 seconds at most.
        for (int i = 0; i < 200 && !game.runUntil(() -> CardRenderer.phase == 23, 1); i++)
            if (GameEngine.playerEnergy >= 2 && GameHarness.sprite(7000) != null) game.drag(7000, 640, strip[i % 4]);
        assertTrue(GameEngine.playerState.isSpecialKind());
        assertEquals(100, GameEngine.playerState.damage);
        long[] after = game.server.holdings(uid);
        assertEquals(before[1] + 10, after[1]);
        assertTrue(after[0] > before[0]);
        assertEquals(after[0], GameEngine.current.gold);
        open(1026);
        assertEquals(24, CardRenderer.phase);
        open(1027);
        assertTrue(game.runUntil(() -> GameRenderer.gameState == 4 && CardRenderer.currentMenu == 1));
    }
}
