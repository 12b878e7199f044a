/*
 * Base class for the job tests. It holds the harness, stops it after each test, taps sequences of
 * sprite ids, and checks how many requests of each type the server has answered.
 */
package com.novinsheed.mpa3;

import static org.junit.Assert.assertTrue;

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

    /**
     * Counts already seen, indexed by request type, so request types must fall between 0 and 40.
     */
    private final int[] answered = new int[41];

    /** The server has answered another request of this type since the last check. */
    void assertSent(int request) {
        game.settle();
        assertTrue("request " + request, game.server.served(request) > answered[request]);
        // Storing the new count lets a later assertSent of the same type require yet another
        // request.
        answered[request] = game.server.served(request);
    }
}
