package app.render;

import app.graphics.Engine;
import com.novinsheed.mpa3.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// TEMPORARY private smoke run of the cards helper; deleted right after use.
@RunWith(RobolectricTestRunner.class)
public class CardsTmpSmokeTest {
    @Test
    public void screens() {
        Engine.activity = Robolectric.buildActivity(GameActivity.class).get();
        if (GameEngine.current == null) GameEngine.current = new ProfileData();
        GameRenderer r = new GameRenderer();
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 1280, 720);
        StringBuilder out = new StringBuilder();
        try { UiRenderer.loadTextures(); } catch (Throwable t) { out.append("loadTextures: ").append(trace(t)); }
        GameRenderer.gameState = 3;
        int[] menus = {1, 2, 4, 8, 16, 32, 64, 128, 512};
        for (int m : menus) {
            try { UiRenderer.buildMenu(m); } catch (Throwable t) { out.append("menu ").append(m).append(": ").append(trace(t)); }
            try { CardRenderer.resetScene(m); CardRenderer.removeFlagged(m); } catch (Throwable t) { out.append("reset ").append(m).append(": ").append(trace(t)); }
        }
        for (int id = 1; id <= 40; id++) {
            if (id == 35 && CardRenderer.background2 == null) CardRenderer.background2 = new BackgroundState();
            try { CardRenderer.showScreen(id); } catch (Throwable t) { out.append("screen ").append(id).append(": ").append(trace(t)); }
            try { if (id >= 10 && id <= 20) CardRenderer.handleState(-1); } catch (Throwable t) { out.append("list ").append(id).append(": ").append(trace(t)); }
            try { CardRenderer.removeFlagged(0x2000); } catch (Throwable t) { out.append("close ").append(id).append(": ").append(trace(t)); }
        }
        try { CardRenderer.drawPurchaseDialog("t", "p", 1f, 90, 5, CardRenderer.cancelButton, 501, null, 0, null, 0); CardRenderer.removeFlagged(0x2000); } catch (Throwable t) { out.append("dialog: ").append(trace(t)); }
        try { CardRenderer.showMessage(3, 2f, "x", -1); CardRenderer.showMessage(3, 2f, "x", -1); CardRenderer.clearDeferredEffects(); } catch (Throwable t) { out.append("msg: ").append(trace(t)); }
        try { CardRenderer.showChatMessage("hello there"); } catch (Throwable t) { out.append("chat: ").append(trace(t)); }
        try { CardRenderer.showBackground(1); CardRenderer.showBackground(2); } catch (Throwable t) { out.append("bg: ").append(trace(t)); }
        try { CardRenderer.createIconTexture(); CardRenderer.createSoundToggle(); } catch (Throwable t) { out.append("icons: ").append(trace(t)); }
        System.out.println("CARDS-SMOKE-BEGIN\n" + out + "CARDS-SMOKE-END");
    }

    private static String trace(Throwable t) {
        StringBuilder b = new StringBuilder(t.toString()).append('\n');
        StackTraceElement[] st = t.getStackTrace();
        for (int i = 0; i < Math.min(6, st.length); i++) b.append("    at ").append(st[i]).append('\n');
        return b.toString();
    }
}
