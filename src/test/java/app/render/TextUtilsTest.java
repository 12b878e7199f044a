/*
 * Checks two TextUtils helpers under Robolectric: reading one integer cut out of a '#'-separated
 * reply, and filling an AnimationClip from a raw resource while getting a fresh clip back.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import app.graphics.AnimationClip;
import app.graphics.Engine;

import com.novinsheed.mpa3.GameActivity;
import com.novinsheed.mpa3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextUtilsTest {
    /** Reply fields are cut out of the reply by index; end is exclusive. */
    @Test
    public void parseIntRangeReadsOneField() {
        // Characters 0 and 1 give "12"; index 2, the '#', is left out.
        assertEquals(12, TextUtils.parseIntRange("12#-7#", 0, 2, 10));
        // Characters 3 and 4 give "-7", so a leading minus sign is read as part of the number.
        assertEquals(-7, TextUtils.parseIntRange("12#-7#", 3, 5, 10));
    }

    /**
     * The camp's idle, hit and collapse clips (GameFlow.initScene) and the soldiers' clips rest on
     * this: the file goes into the clip passed in, and a new empty clip comes back for the next.
     */
    @Test
    public void loadClipFillsTheClipGivenAndReturnsAFreshOne() {
        // The activity is only built, not set up, so no lifecycle callbacks run; it is set before
        // the clip is loaded.
        Engine.activity = Robolectric.buildActivity(GameActivity.class).get();
        AnimationClip base = new AnimationClip();
        AnimationClip next = TextUtils.createFromResource(R.raw.camp_idle, base);
        // The returned clip is a different object and still empty, while base now holds the
        // keyframes read from the file.
        assertNotSame(base, next);
        assertTrue(base.keyframeCount > 0);
        assertEquals(0, next.keyframeCount);
    }
}
