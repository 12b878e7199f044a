/*
 * On a level-5 player, back must return phase to 0, and the sound switch must flip
 * GameFlow.soundEnabled. Back from menu 13 must return to the main menu, and from there it must
 * finish the activity.
 */
package com.novinsheed.mpa3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.graphics.GameFlow;
import app.render.CardRenderer;
import org.junit.Test;

/** The sound switch in the options, the main menu's refresh, and the back key. */
public class OptionsBackJobTest extends JobTest {
    @Test
    public void optionsRefreshAndBack() {
        game = GameHarness.registered(5);
        open(70);
        game.activity.onBackPressed();
        game.settle();
        assertEquals(0, CardRenderer.phase);
        boolean sound = GameFlow.soundEnabled;
        open(70, 1036, 1000);
        assertEquals(!sound, GameFlow.soundEnabled);
        open(13);
        game.activity.onBackPressed();
        game.settle();
        assertEquals(1, CardRenderer.currentMenu);
        // The main menu asks the server for news every 20 s.
        assertTrue(game.runUntil(() -> game.server.served(4) > 0, 30));
        game.activity.onBackPressed();
        game.settle();
        assertTrue(game.activity.isFinishing());
    }
}
