/*
 * Asserts nothing, unlike the job tests. It steps the game frame by frame until a wall-clock
 * deadline and prints a line built from five static fields only when that line differs from the
 * one printed before, so a stretch with no change prints nothing.
 */
package com.novinsheed.mpa3;

import app.render.CardRenderer;
import app.render.GameRenderer;
import app.render.ServerProtocol;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The start command (see README): runs the game against the stand-in server for a while
 * (-Dseconds=N, 20 by default) and prints what it shows whenever that changes.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartGame {
    @Test
    public void run() {
        GameHarness.installStore();
        GameHarness game = new GameHarness();
        // Integer.getInteger gives 20 when the property is missing or not a number. For example,
        // -Dseconds=5 ends the loop 5000 ms after this point.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 20);
        String last = "";
        while (System.currentTimeMillis() < end) {
            game.frame();
            String shown = "state " + GameRenderer.gameState + ", menu " + CardRenderer.currentMenu + ", screen "
                    + CardRenderer.phase + ", last request " + ServerProtocol.lastRequestType + ", sprites "
                    + CardRenderer.spriteList.size();
            if (!shown.equals(last)) {
                System.out.println("[game] " + shown);
                last = shown;
            }
        }
        game.stop();
    }
}
