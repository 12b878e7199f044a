/*
 * Starts GameActivity twice under Robolectric. With no saved profile the first request is type 6.
 * After a profile is saved, the second start loads its uid and sends type 2. The back key is then
 * checked against the renderer's event queue.
 */
package com.novinsheed.mpa3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.graphics.Engine;
import app.render.EventType;
import app.render.GameEngine;
import app.render.GameRenderer;
import app.render.ServerProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the saved profile decides the first request, and the back key reaches
 * the GL thread's queue.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void profileFileDecidesFirstRequest() {
        // A closed local port: the request fails at once and no outside host is called.
        System.setProperty("mpa3.server.url", "https://127.0.0.1:1/mpa3_main.php");

        GameActivity first = Robolectric.buildActivity(GameActivity.class).setup().get();
        // After setup() runs the lifecycle, Engine.activity must be this very activity.
        assertSame(first, Engine.activity);
        assertEquals(6, ServerProtocol.lastRequestType);

        // Registration saves the profile with the player's uid; the next start loads it.
        GameEngine.current.accountUid = "mabc123def456ghi";
        GameEngine.current.saveProfile();
        Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals("mabc123def456ghi", GameEngine.current.accountUid);
        // A profile loaded at start is marked dirty.
        assertTrue(GameEngine.current.dirty);
        assertEquals(2, ServerProtocol.lastRequestType);

        // Cleared first so that only the event from this back press can be found.
        GameRenderer.eventQueue.clear();
        first.onBackPressed();
        assertTrue(GameRenderer.eventQueue.contains(EventType.EVENT_BACK));
    }
}
