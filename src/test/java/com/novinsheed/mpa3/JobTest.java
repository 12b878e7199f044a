package com.novinsheed.mpa3;

import static org.junit.Assert.assertEquals;

import app.render.ServerProtocol;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** A job started by the taps a player makes, against the stand-in server; each job class runs in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class JobTest {
    GameHarness game;

    @After
    public void stop() {
        if (game != null) game.stop();
    }

    void open(int... ids) {
        for (int id : ids) {
            game.tap(id);
            game.settle();
        }
    }

    void assertSent(int request) {
        game.settle();
        assertEquals(request, ServerProtocol.lastRequestType);
    }
}
