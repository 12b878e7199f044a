package com.novinsheed.mpa3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import app.graphics.Sprite;
import app.render.CardRenderer;
import app.render.GameEngine;
import app.render.GameRenderer;
import org.junit.Test;

/** J5, J6: a battle against the computer (31); a card dragged onto the field is placed (32 with u_input); pause. */
public class BattleJobTest extends JobTest {
    @Test
    public void deployAndPause() {
        game = GameHarness.registered(5);
        open(14, 49);
        assertTrue(game.runUntil(() -> GameRenderer.gameState == 5));
        Sprite card = GameHarness.sprite(7000);
        assertTrue(game.runUntil(() -> GameEngine.playerDistance >= 5));
        game.touch(MotionEvent.ACTION_DOWN, (card.position.x / GameRenderer.aspectRatio + 0.5f) * 1280, (0.5f - card.position.y) * 720);
        game.frame();
        assertNotNull(GameEngine.playerEntity);
        game.touch(MotionEvent.ACTION_MOVE, 450, 420);
        game.touch(MotionEvent.ACTION_UP, 450, 420);
        game.frame();
        assertNull(GameEngine.playerEntity);
        assertTrue(game.runUntil(() -> !GameEngine.entities.isEmpty()));
        open(68);
        assertEquals(36, CardRenderer.phase);
        open(1000);
        assertEquals(0, CardRenderer.phase);
    }
}
