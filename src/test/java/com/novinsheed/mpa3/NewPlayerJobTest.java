/*
 * Plays a brand-new player through the tutorial with no store installed, always tapping whatever
 * GameFlow highlights. It then checks the server's request counts, the saved profile file, a store
 * unit's values against its catalogue row, the limit on arsenal capacity and the final holdings.
 */
package com.novinsheed.mpa3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.graphics.GameFlow;
import app.render.CardRenderer;
import app.render.GameEngine;
import app.render.Marker;
import app.render.ServerProtocol;
import app.render.Sprite;
import app.render.SpriteTemplate;
import org.junit.Test;

/**
 * A new player's start (6) with no store for billing, then the whole tutorial: the first battle registers
 * the player (1, then 31); factory, arsenal, a second battle, unit upgrades; then purchases up to the arsenal's capacity.
 */
public class NewPlayerJobTest extends JobTest {
    @Test
    public void wholeTutorial() {
        game = new GameHarness();
        assertTrue(game.runUntil(() -> CardRenderer.currentMenu == 8));
        assertEquals(6, ServerProtocol.lastRequestType);
        // No store is installed: billing stays off and the game goes on.
        assertFalse(GameFlow.billingReady);
        // Taps the highlighted control, else the narrator's bubble; "battle" (49) starts a round that runs to its end.
        for (int taps = 0; GameFlow.tutorialActive; taps++) {
            // The limit of 100 taps turns a tutorial that stops advancing into a failure that
            // names its step, instead of an endless loop.
            assertTrue("tutorial stuck at step " + GameFlow.tutorialStep, taps < 100);
            int highlight = GameFlow.getHighlight();
            // With nothing highlighted (0), the tap goes to pixel (60, 60).
            if (highlight == 0) game.tapAt(60, 60);
            else open(highlight);
            if (highlight == 49) {
                // A battle round may take up to 120 seconds to reach phase 23; two taps then lead
                // back to the main menu.
                assertTrue(game.runUntil(() -> CardRenderer.phase == 23, 120));
                open(1026, 1027);
                assertTrue(game.runUntil(() -> CardRenderer.currentMenu == 1));
            }
        }
        assertEquals(1, game.server.served(1));
        assertEquals(2, game.server.served(31));
        // Registration leaves the profile file on disk.
        assertTrue(game.activity.getFileStreamPath("mpa3_profile.pro").exists());
        // The tutorial ends in the factory. A unit bought into the store carries its catalogue row's values.
        assertEquals(4, CardRenderer.currentMenu);
        open(9100);
        Sprite unit = (Sprite) GameEngine.storeUnitList.get(0);
        SpriteTemplate row = (SpriteTemplate) GameEngine.cachedItems.get(0);
        // A zero delta requires exact matches; size is paired with level and energy with cost.
        assertArrayEquals(new float[] {row.size, row.price, row.hitpoints, row.damage, row.range, row.energy},
                new float[] {unit.level, unit.price, unit.maxHealth, unit.damage, unit.range, unit.cost}, 0);
        // The arsenal is filled; one more unit is refused with the "not enough space" label (12) and costs nothing.
        while (GameEngine.usedCapacity(GameEngine.arsenalList) < GameEngine.current.stage) open(9000);
        long gold = GameEngine.current.gold;
        open(9000);
        assertEquals(gold, GameEngine.current.gold);
        assertTrue(CardRenderer.timedLabels.stream().anyMatch(m -> ((Marker) m).kind == 12));
        open(50);
        assertEquals(1, CardRenderer.currentMenu);
        assertFalse(GameFlow.tutorialActive);
        // On the stand-in: the space used in the arsenal (5 given + 10 bought - 2 moved to battle + 7 bought), the battle
        // row (8 given + 2 moved) and the store (1 bought), and the two stat levels upgraded in the tutorial.
        long[] holdings = game.server.holdings(GameEngine.current.accountUid);
        // copyOfRange skips indices 0 and 1 and compares the seven values from index 2 onward: 20
        // = 5 + 10 - 2 + 7, and 10 = 8 + 2.
        assertArrayEquals(new long[] {20, 10, 1, 2, 2, 1, 1}, java.util.Arrays.copyOfRange(holdings, 2, holdings.length));
    }
}
