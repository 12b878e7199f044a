/*
 * Drives the whole game inside a Robolectric JVM. The constructor starts GameServerStub, points
 * the game at it through the mpa3.server.url system property and creates GameActivity. Each
 * frame() draws one renderer frame and then drains the main looper, so GL-side work and UI-side
 * work alternate. Taps and drags become MotionEvents built from a sprite's position, while settle
 * and runUntil poll static game state between frames. stop() must follow every test, because the
 * property and Engine.activity are shared by the whole process.
 */
package com.novinsheed.mpa3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import app.graphics.Engine;
import app.graphics.Sprite;
import app.render.CardRenderer;
import app.render.GameRenderer;
import app.render.GameTouchListener;
import app.render.ServerProtocol;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import stubs.server.GameServerStub;
import stubs.store.StoreStub;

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
        // Set before the activity is built, so the game's very first request already goes to the
        // stub.
        System.setProperty("mpa3.server.url", server.url());
        // Every data source gets media info of 1000 ms length and no preparation delay, because
        // Robolectric's MediaPlayer needs info for each source it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The GL callbacks run on the test thread with null GL objects; 1280x720 fixes the pixel
        // space that tap and drag use.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
    }

    /** Makes the stand-in app store reachable as on a device: its package installed, its broadcasts answered. */
    static void installStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = StoreStub.PACKAGE;
        store.versionCode = 1;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        StoreStub.register(RuntimeEnvironment.getApplication());
    }

    /** Starts as a new player, then loads a player the stand-in made at this level through "load previous game" (72). */
    static GameHarness registered(int level) {
        GameHarness game = new GameHarness();
        game.runUntil(() -> CardRenderer.currentMenu == 8);
        game.tap(72);
        // The first character of the code that newPlayer returns is dropped before typing.
        game.type(game.server.newPlayer(level).substring(1));
        // The busy check makes sure the load's reply was handled, not just that the menu was
        // drawn.
        if (!game.runUntil(() -> CardRenderer.currentMenu == 1 && !ServerProtocol.busy)) throw new AssertionError("no main menu");
        return game;
    }

    /** Types into the open prompt and presses its apply button. */
    void type(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.userInput)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame();
    }

    void frame() {
        renderer.onDrawFrame(null);
        // Idling the main looper runs whatever the frame posted to the UI thread, such as dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs frames until the condition holds, for at most ten seconds. */
    boolean runUntil(BooleanSupplier condition) {
        return runUntil(condition, 10);
    }

    boolean runUntil(BooleanSupplier condition, int seconds) {
        // The deadline is wall-clock time, so a slow machine gets fewer frames in the same time.
        long end = System.currentTimeMillis() + 1000L * seconds;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            frame();
            SystemClock.sleep(5);
        }
        return true;
    }

    /** Runs a frame, then frames until no reply is awaited and no sprite is still animating in or out. */
    void settle() {
        frame();
        // Throws instead of returning false, so a reply that never comes fails the test here.
        if (!runUntil(() -> !ServerProtocol.busy && !CardRenderer.hasPendingSprite())) throw new AssertionError("the game does not settle");
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) frame();
    }

    /** The visible sprite with this id, or null. */
    static Sprite sprite(int id) {
        // The first visible sprite with the id wins; hidden sprites with the same id are skipped.
        for (Object o : CardRenderer.spriteList) {
            Sprite s = (Sprite) o;
            if (s.visible && s.actorId == id) return s;
        }
        return null;
    }

    /** Taps the visible sprite with this id, as a finger does, and runs the frame that takes the tap. */
    void tap(int id) {
        settle();
        Sprite s = sprite(id);
        if (s == null) throw new AssertionError("no visible sprite " + id);
        // Game coordinates become pixels: x is divided by aspectRatio and shifted by half a unit,
        // and y is flipped. For example, (0, 0) lands at (640, 360), and y = 0.5 lands on the top
        // edge, 0.
        float x = (s.position.x / GameRenderer.aspectRatio + 0.5f) * WIDTH;
        float y = (0.5f - s.position.y) * HEIGHT;
        tapAt(x, y);
    }

    /** Taps the screen at a point (pixels). */
    void tapAt(float x, float y) {
        settle();
        // Down and up both go in before the frame, so that frame sees a complete press and
        // release.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        frame();
    }

    /** Drags the visible sprite with this id to a point (pixels), a frame between each move, as a finger does, and settles. */
    void drag(int id, float x, float y) {
        Sprite s = sprite(id);
        touch(MotionEvent.ACTION_DOWN, (s.position.x / GameRenderer.aspectRatio + 0.5f) * WIDTH, (0.5f - s.position.y) * HEIGHT);
        frame();
        // One move goes straight to the target, with a frame on each side so the game sees the
        // press before the move.
        touch(MotionEvent.ACTION_MOVE, x, y);
        frame();
        touch(MotionEvent.ACTION_UP, x, y);
        settle();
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
        // Cleared so that this test's server url and activity do not carry over into the next
        // test.
        System.clearProperty("mpa3.server.url");
        Engine.activity = null;
    }
}
