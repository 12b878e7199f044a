/*
 * Drives GameRenderer's surface and frame callbacks directly, without a real GL context, to see
 * how a frame handles queued connection errors, server status replies and a second surface
 * creation. It also checks how a damaged battle card is redrawn. One renderer serves all tests,
 * and start() returns the statics to the loading screen with no entities, items, events or open
 * dialog. frameWith queues one event and runs one frame so the renderer consumes it. Dialog
 * buttons are found by their action id through UiRenderer.findActorByType.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.graphics.Engine;
import app.graphics.ShaderProgram;

import com.novinsheed.mpa3.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The GL thread's handling of failed requests, server status replies and a lost GL context,
 * driven through GameRenderer's own callbacks on the loading screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererEventsTest {
    /**
     * Static so the surface is created once per JVM; GameRenderer.assetsLoaded then keeps start()
     * from creating it again.
     */
    private static final GameRenderer renderer = new GameRenderer();

    private static void start() {
        Engine.activity = Robolectric.buildActivity(GameActivity.class).get();
        if (GameEngine.current == null) {
            GameEngine.current = new ProfileData();
        }
        if (!GameRenderer.assetsLoaded) {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 1280, 720);
        }
        // The loading screen, whatever earlier tests in this JVM left behind.
        GameRenderer.gameState = 2;
        GameEngine.entities.clear();
        GameEngine.activeItems.clear();
        GameRenderer.eventQueue.clear();
        closeDialogs();
    }

    /**
     * An empty spriteList with phase 0 counts as no dialog open; phase -1 is what the connection
     * dialog leaves.
     */
    private static void closeDialogs() {
        CardRenderer.spriteList.clear();
        CardRenderer.phase = 0;
    }

    private static void frameWith(EventType event) {
        GameRenderer.eventQueue.add(event);
        renderer.onDrawFrame(null);
    }

    @Test
    public void connectionErrorRetriesOnceThenAsks() {
        start();
        // A list request (23): its retry is answered from the 120 s cache, so no network is used.
        ServerProtocol.failureCount = 0;
        ServerProtocol.lastRequestType = 23;
        ServerProtocol.lastFollowingsTime = ServerProtocol.currentClock();
        frameWith(EventType.EVENT_CONNECTION_ERROR);
        // The first failure only counts and resends: DATA_RECEIVED comes back and no 503 dialog
        // exists.
        assertEquals(1, ServerProtocol.failureCount);
        assertTrue(GameRenderer.eventQueue.contains(EventType.EVENT_DATA_RECEIVED));
        assertNull(UiRenderer.findActorByType(503));

        GameRenderer.eventQueue.clear();
        // failureCount is still 1, so this second failure opens the dialog with buttons 503 and
        // 501 instead of retrying.
        frameWith(EventType.EVENT_CONNECTION_ERROR);
        assertEquals(-1, CardRenderer.phase);
        assertNotNull(UiRenderer.findActorByType(503));
        assertNotNull(UiRenderer.findActorByType(501));

        // Registration (1) is never resent silently, and its dialog has no close button.
        closeDialogs();
        ServerProtocol.failureCount = 0;
        ServerProtocol.lastRequestType = 1;
        frameWith(EventType.EVENT_CONNECTION_ERROR);
        assertNotNull(UiRenderer.findActorByType(503));
        assertNull(UiRenderer.findActorByType(501));
    }

    @Test
    public void statusRepliesOpenTheirDialogs() {
        start();
        // situationCode, then the action ids of the dialog's buttons
        int[][] cases = {{2, 518, 500}, {4, 519, 500}, {6, 505}, {7, 504}, {8, 512}, {9, 511}, {12, 501}};
        // Each code gets closed dialogs and a fresh frame so buttons from the previous case cannot
        // satisfy the check; code 2, for example, must show 518 and 500.
        for (int[] c : cases) {
            closeDialogs();
            ServerProtocol.situationCode = c[0];
            frameWith(EventType.EVENT_SITUATION);
            for (int i = 1; i < c.length; i++) {
                assertNotNull("code " + c[0] + " button " + c[i], UiRenderer.findActorByType(c[i]));
            }
        }
        // %banned: the terms and contact buttons own the textures made for them.
        closeDialogs();
        ServerProtocol.situationCode = 5;
        frameWith(EventType.EVENT_SITUATION);
        // dirty is checked on both buttons that code 5 gives their own textures.
        assertTrue(UiRenderer.findActorByType(513).dirty);
        assertTrue(UiRenderer.findActorByType(514).dirty);
        // A button listed twice goes at once, its texture released once.
        app.graphics.Sprite terms = UiRenderer.findActorByType(513);
        CardRenderer.spriteList.add(terms);
        // removeSprite must take out both copies in one call, or 513 would still be found.
        CardRenderer.removeSprite(terms);
        assertNull(UiRenderer.findActorByType(513));
        // %wait opens nothing.
        closeDialogs();
        ServerProtocol.situationCode = 3;
        frameWith(EventType.EVENT_SITUATION);
        // Phase stays 0, so code 3 opened no dialog.
        assertEquals(0, CardRenderer.phase);
    }

    @Test
    public void secondSurfaceRebuildsAndGoesOn() {
        start();
        // The shader object and state are kept to compare after a second create, resize and frame,
        // as after a lost GL context.
        ShaderProgram normal = GameRenderer.normalShader;
        int state = GameRenderer.gameState;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        renderer.onDrawFrame(null);
        // The same program objects are relinked, so every Renderer made earlier keeps working.
        assertSame(normal, GameRenderer.normalShader);
        // The first resize after the rebuild has dropped the stale names; later ones release theirs.
        assertFalse(GameRenderer.contextRecreated);
        // The rebuild does not move the game off the loading screen.
        assertEquals(state, GameRenderer.gameState);
    }

    /** A battle card that is dimmed (its unit costs more than the energy) stays grey when hit. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hitCardKeepsItsDimmedLook() {
        start();
        // Card drawing needs the UI textures loaded first.
        UiRenderer.loadTextures();
        Sprite unit = new Sprite();
        unit.name = "tank";
        // Count 2 lets one hit leave the unit alive at count 1.
        unit.count = 2;
        Effect card = new Effect();
        card.item = unit;
        card.bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        card.bitmap.eraseColor(Color.RED);
        card.sprite = new app.graphics.Sprite();
        // drawUnitCard's result becomes the card's shader, whose first texture bitmap is read
        // after the hit.
        card.sprite.shader = CardRenderer.drawUnitCard(null, card, true);
        card.active = true;
        CardRenderer.applyEffectDamage(card, true, 1);
        assertEquals(1, unit.count);
        // The pixel comes from the card's own bitmap, not the 8x8 source. Pure red there would
        // give red 255 and green 0, so equal channels show the grey look held.
        int pixel = card.sprite.shader.getFirst().getBitmap().getPixel(64, 64);
        assertEquals(Color.red(pixel), Color.green(pixel));
    }
}
