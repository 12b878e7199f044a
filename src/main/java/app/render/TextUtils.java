/*
 * String, number and resource helpers. Those taking a StringBuilder append to it and keep whatever
 * it already held.
 */
package app.render;

import app.graphics.AnimationClip;
import app.graphics.Engine;
import com.novinsheed.mpa3.GameActivity;

public abstract class TextUtils {
    /**
     * Parses text from start inclusive to end exclusive in the given radix. For example, ("ab12",
     * 2, 4, 16) gives 0x12 = 18. An empty or non-digit range throws NumberFormatException.
     */
    public static int parseIntRange(String text, int start, int end, int radix) {
        return Integer.parseInt(text.subSequence(start, end).toString(), radix);
    }

    public static AnimationClip createFromResource(int resId, AnimationClip animationClip) {
        animationClip.load(Engine.openResource(resId));
        return new AnimationClip();
    }

    /**
     * Returns the builder's whole content, so earlier appended text comes before the resource
     * string.
     */
    public static String resourceToString(GameActivity gameActivity, int resId, StringBuilder sb) {
        sb.append(gameActivity.getString(resId));
        return sb.toString();
    }

    public static String resourceToStringWith(GameActivity gameActivity, int resId, StringBuilder sb, String suffix) {
        sb.append(gameActivity.getString(resId));
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * Same as resourceToStringWith but builds no String.
     */
    public static void appendResource(GameActivity gameActivity, int resId, StringBuilder sb, String suffix) {
        sb.append(gameActivity.getString(resId));
        sb.append(suffix);
    }
}
