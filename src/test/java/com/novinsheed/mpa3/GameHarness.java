package com.novinsheed.mpa3;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.graphics.Engine;
import app.graphics.Sprite;
import app.render.CardRenderer;
import app.render.GameRenderer;
import app.render.GameTouchListener;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import stubs.server.GameServerStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game as a device does, against the stand-in game server, and does the GL thread's
 * part: onSurfaceCreated, onSurfaceChanged at 1280x720, then a frame at a time.
 */
final class GameHarness {
    static final int WIDTH = 1280;
    static final int HEIGHT = 720;

    final GameServerStub server;
    final GameActivity activity;
    final GameRenderer renderer = new GameRenderer();

    GameHarness() {
        server = GameServerStub.start(0);
        System.setProperty("mpa3.server.url", server.url());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
    }

    void frame() {
        renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs frames until the condition holds, for at most ten seconds. */
    boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            frame();
            SystemClock.sleep(5);
        }
        return true;
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) frame();
    }

    /** The visible sprite with this id, or null. */
    static Sprite sprite(int id) {
        for (Object o : CardRenderer.spriteList) {
            Sprite s = (Sprite) o;
            if (s.visible && s.frameHeight == id) return s;
        }
        return null;
    }

    /** Taps the visible sprite with this id, as a finger does, and runs the frame that takes the tap. */
    void tap(int id) {
        Sprite s = sprite(id);
        if (s == null) throw new AssertionError("no visible sprite " + id);
        float x = (s.position.x / GameRenderer.aspectRatio + 0.5f) * WIDTH;
        float y = (0.5f - s.position.y) * HEIGHT;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        frame();
    }

    void touch(int action, float x, float y) {
        View view = activity.findViewById(android.R.id.content);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        new GameTouchListener(activity).onTouch(view, event);
        event.recycle();
    }

    void stop() {
        server.stop();
        System.clearProperty("mpa3.server.url");
        Engine.activity = null;
    }
}
