/*
 * Opens GameActivity's text prompt in name mode and in player-id mode, types into it through
 * Robolectric's dialog shadows and checks what each input does. A refused input leaves the dialog
 * showing with a validation message in its textView and queues nothing. An accepted one closes the
 * dialog, clears promptOpen, stores the text in CardRenderer.pendingText and adds the prompt's
 * event to GameRenderer.eventQueue. setUp clears both statics so each test starts with nothing
 * pending.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.novinsheed.mpa3.GameActivity;
import com.novinsheed.mpa3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The text prompt the menus open through GameActivity.showInputDialog, and the checks a typed name
 * or player id must pass before its request is queued.
 */
@RunWith(RobolectricTestRunner.class)
public class NamePromptTest {
    private GameActivity activity;

    @Before
    public void setUp() {
        // A closed local port: the start's first request fails at once and no outside host is called.
        System.setProperty("mpa3.server.url", "https://127.0.0.1:1/mpa3_main.php");
        // The property is set before setup() because setup() runs the start that sends the first
        // request.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        GameRenderer.eventQueue.clear();
        CardRenderer.pendingText = null;
    }

    /** Types text into the open prompt and presses its apply button; returns the message shown. */
    private String submit(String text) {
        // The prompt is whichever dialog was shown last, so open must come first.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.userInput)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The message is read only after pending main-looper work from the click has run.
        ShadowLooper.idleMainLooper();
        return ((TextView) dialog.findViewById(R.id.textView)).getText().toString();
    }

    private void open(int mode, EventType event, int maxLength) {
        activity.showInputDialog(mode, event, "prompt", maxLength, true);
        // The looper is idled so work the call posted to the main thread has run before promptOpen
        // is read.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.promptOpen);
    }

    @Test
    public void nameChecks() {
        // Mode 0 is the name prompt, limited to 20 characters.
        open(0, EventType.EVENT_CHANGE_NAME, 20);
        // A two-character name and one containing # both stop at the first check.
        assertEquals(activity.getString(R.string.name_validation_1), submit("ab"));
        assertEquals(activity.getString(R.string.name_validation_1), submit("a#bc"));
        // A name shaped like a player id is refused.
        assertEquals(activity.getString(R.string.name_validation_2), submit("abc123def456ghi"));
        assertEquals(activity.getString(R.string.name_validation_3), submit("xaaaay"));
        assertEquals(activity.getString(R.string.name_validation_3),
                submit("my" + activity.getString(R.string.impolite01)));
        // Every refusal leaves the prompt open and queues nothing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(GameRenderer.eventQueue.contains(EventType.EVENT_CHANGE_NAME));

        // An accepted name is stored exactly as typed.
        submit("Commander");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.promptOpen);
        assertEquals("Commander", CardRenderer.pendingText);
        assertTrue(GameRenderer.eventQueue.contains(EventType.EVENT_CHANGE_NAME));
    }

    @Test
    public void playerIdPrompt() {
        // Mode 1 takes a 15-character id, one short of the stored uid.
        open(1, EventType.EVENT_LOAD_BY_UID, 15);
        assertEquals(activity.getString(R.string.invalid_uid), submit("short"));
        assertFalse(GameRenderer.eventQueue.contains(EventType.EVENT_LOAD_BY_UID));

        submit("abc123def456ghi");
        // The stored uid carries the leading "m" (16 characters, as the profile file keeps it).
        assertEquals("mabc123def456ghi", CardRenderer.pendingText);
        assertTrue(GameRenderer.eventQueue.contains(EventType.EVENT_LOAD_BY_UID));
        assertFalse(activity.promptOpen);
    }
}
