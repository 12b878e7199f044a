package com.novinsheed.mpa3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.graphics.GameFlow;
import app.render.CardRenderer;
import app.render.GameEngine;
import app.render.GameRenderer;
import org.junit.Test;

/** J1, J2, J29: a new player's start (6) with no store for billing, the tutorial's steps, and the first battle that registers the player (1, then 31). */
public class NewPlayerJobTest extends JobTest {
    @Test
    public void tutorialToFirstBattle() {
        game = new GameHarness();
        assertTrue(game.runUntil(() -> CardRenderer.currentMenu == 8));
        assertEquals(6, app.render.ServerProtocol.lastRequestType);
        // No store is installed: billing stays off and the game goes on.
        assertFalse(GameFlow.billingReady);
        while (GameFlow.getHighlight() != 49) game.tapAt(60, 60);
        assertNotNull(CardRenderer.centerSprite);
        open(49);
        assertTrue(game.runUntil(() -> GameRenderer.gameState == 5));
        assertEquals(31, app.render.ServerProtocol.lastRequestType);
        assertNotNull(GameEngine.current.playerName);
        assertTrue(game.activity.getFileStreamPath("mpa3_profile.pro").exists());
    }
}
