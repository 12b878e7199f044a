/*
 * Describes a HUD entry by its flag bits and linked kinds. It derives the display name and marks
 * it with the R.string.top text when the current profile is in state 1.
 */
package app.render;

import com.novinsheed.mpa3.R;

import app.graphics.Engine;
import app.graphics.GameFlow;

public final class Hud
{
	/**
	 * True when the entry shares any flag bit with the sprite, or the sprite's kind equals the
	 * index code of linked, loop or trigger.
	 */
	public final boolean matches(final Sprite sprite)
	{
		return (flags & sprite.flags) > 0 || sprite.kind == UnitView.toIndexCode(linked) || sprite.kind == UnitView.toIndexCode(loop) || sprite.kind == UnitView.toIndexCode(trigger);
	}

	public static int getState()
	{
		final ProfileData profile = GameEngine.current;
		final int flags = profile.flags;

		// With bit 1 clear, the state follows the level against GameFlow.topCounter. With bit 1
		// set, only bit 0x100 decides. The method is static, so every Hud gets the same state.
		if ((flags & 1) == 0)
		{
			return profile.state.level >= GameFlow.topCounter ? 1 : 0;
		}

		if ((flags & 0x100) > 0)
		{
			return 1;
		}

		return 0;
	}

	public final String getName()
	{
		String text = linked > 0 ? label : UnitView.describeFlags(flags);
		if (Hud.getState() == 1)
		{
			text = TextUtils.resourceToString(Engine.activity, R.string.top, new StringBuilder().append(text).append(" "));
		}

		return text;
	}

	public String label;

	public int flags;
	public int linked;
	public int loop;
	public int trigger;

	public int titleId;
	public int gravity;
	public int maskA;
	public int maskB;
	public int mask;
	public int xp;
	public int dataOffset;
	public int snapshotIndex;
	public int stats;
	public int groupId;
	public int kind;
	public int bonus;
	public int zone;
	public int count;
	public int total;
	public int limit;
	public int delay;
	public int duration;

	public long startTime;
	public long endTime;
}
