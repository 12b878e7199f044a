package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.novinsheed.mpa3.GameActivity;
import com.novinsheed.mpa3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The checks a typed name or player id must pass before its request goes out (J3, J4).
 */
@RunWith(RobolectricTestRunner.class)
public class NamePromptTest {
    private GameActivity activity;

    @Before
    public void setUp() {
        // An attached activity without onCreate: no GL view and no first request.
        activity = Robolectric.buildActivity(GameActivity.class).get();
        GameRenderer.pendingActions.clear();
        CardRenderer.pendingText = null;
    }

    /** Submits text in the given prompt mode; returns the message shown, or null on success. */
    private String submit(int mode, String text, EventType event) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        EditText input = new EditText(activity);
        input.setText(text);
        TextView output = new TextView(activity);
        activity.promptOpen = true;
        new NameSubmitListener(mode, 20, dialog, input, output, event, activity).onClick(null);
        if (activity.promptOpen) {
            return output.getText().toString();
        }
        return null;
    }

    @Test
    public void nameChecks() {
        assertEquals(activity.getString(R.string.name_validation_1), submit(0, "ab", EventType.EVENT_CHANGE_NAME));
        assertEquals(activity.getString(R.string.name_validation_1), submit(0, "a#bc", EventType.EVENT_CHANGE_NAME));
        // A name shaped like a player id is refused.
        assertEquals(activity.getString(R.string.name_validation_2),
                submit(0, "abc123def456ghi", EventType.EVENT_CHANGE_NAME));
        assertEquals(activity.getString(R.string.name_validation_3), submit(0, "xaaaay", EventType.EVENT_CHANGE_NAME));
        assertEquals(activity.getString(R.string.name_validation_3),
                submit(0, "my" + activity.getString(R.string.impolite01), EventType.EVENT_CHANGE_NAME));
        assertTrue(GameRenderer.pendingActions.isEmpty());

        assertEquals(null, submit(0, "Commander", EventType.EVENT_CHANGE_NAME));
        assertEquals("Commander", CardRenderer.pendingText);
        assertEquals(EventType.EVENT_CHANGE_NAME, GameRenderer.pendingActions.get(0));
    }

    @Test
    public void playerIdPrompt() {
        assertEquals(activity.getString(R.string.invalid_uid), submit(1, "short", EventType.EVENT_LOAD_BY_UID));
        assertTrue(GameRenderer.pendingActions.isEmpty());

        assertEquals(null, submit(1, "abc123def456ghi", EventType.EVENT_LOAD_BY_UID));
        // The stored uid carries the leading "m" (16 characters, as the profile file keeps it).
        assertEquals("mabc123def456ghi", CardRenderer.pendingText);
        assertEquals(EventType.EVENT_LOAD_BY_UID, GameRenderer.pendingActions.get(0));
        assertFalse(activity.promptOpen);
    }
}
