package app.render;

import android.view.MotionEvent;
import android.view.View;

import com.novinsheed.mpa3.GameActivity;

/**
 * Copies touch state into GameRenderer statics and queues events. Only pointer ids 0 and 1 are
 * stored, because the touch arrays are indexed by pointer id.
 */
public final class GameTouchListener implements View.OnTouchListener
{
	public final GameActivity activity;

	public GameTouchListener(final GameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(final View view, final MotionEvent motion)
	{
		if (motion != null)
		{
			final int action = motion.getActionMasked();

			// A move updates every tracked pointer and returns before the single-pointer handling
			// below.
			if (action == MotionEvent.ACTION_MOVE)
			{
				final int points = motion.getPointerCount();
				for (int i = 0; i < points; i++)
				{
					final int id = motion.getPointerId(i);
					final float xx = motion.getX(i), yy = motion.getY(i);
					// only the first two pointers are tracked
					if (id <= 1)
					{
						GameRenderer.secondSpareFlag = GameRenderer.firstSpareFlag;
						GameRenderer.thirdPair[id] = GameRenderer.firstPair[id];
						GameRenderer.fourthPair[id] = GameRenderer.secondPair[id];
						GameRenderer.firstPair[id] = xx;
						GameRenderer.secondPair[id] = yy;
					}
				}

				GameRenderer.fourthSpareFlag = GameRenderer.thirdSpareFlag;
				// Counts all pointers, including those with ids above 1.
				GameRenderer.thirdSpareFlag = points > 1;
				GameRenderer.secondSpareFlag = GameRenderer.firstSpareFlag;
				GameRenderer.firstSpareFlag = true;
				return true;
			}
			final float x = motion.getX(), y = motion.getY();
			switch (action)
			{
			case MotionEvent.ACTION_DOWN:
				GameRenderer.thirdPair[0] = GameRenderer.firstPair[0];
				GameRenderer.fourthPair[0] = GameRenderer.secondPair[0];
				GameRenderer.firstPair[0] = x;
				GameRenderer.secondPair[0] = y;
				GameRenderer.firstSpareFloat = x;
				GameRenderer.secondSpareFloat = y;
				GameRenderer.firstSpareFlag = true;
				GameRenderer.secondSpareFlag = false;
				GameRenderer.pendingActions.add(EventType.EVENT_TOUCH_DOWN);
				return true;
			case MotionEvent.ACTION_UP:
				// Calling performClick keeps accessibility click handling working while touches
				// are handled here.
				view.performClick();
				{
					// Movement is measured as a fraction of the screen size. A click needs less
					// than scrollSpeed * 6 on both axes; e.g. width 1000 gives scrollSpeed 0.002,
					// which allows under 12 px.
					float deltaX = (x - GameRenderer.firstSpareFloat) / GameRenderer.screenWidth;
					float deltaY = (y - GameRenderer.secondSpareFloat) / GameRenderer.screenHeight;
					GameRenderer.thirdPair[0] = GameRenderer.firstPair[0];
					GameRenderer.fourthPair[0] = GameRenderer.secondPair[0];
					GameRenderer.firstPair[0] = x;
					GameRenderer.secondPair[0] = y;
					{
						if (deltaX < GameRenderer.scrollSpeed * 6f && deltaX > -GameRenderer.scrollSpeed * 6f
								&& deltaY < GameRenderer.scrollSpeed * 6f && deltaY > -GameRenderer.scrollSpeed * 6f)
						{
							GameRenderer.pendingActions.add(EventType.EVENT_TOUCH_CLICK);
						}
					}
				}
				// UP is queued after CLICK, so consumers see the click first.
				GameRenderer.pendingActions.add(EventType.EVENT_TOUCH_UP);
				GameRenderer.firstSpareFlag = false;
				GameRenderer.secondSpareFlag = false;
				GameRenderer.fourthSpareFlag = false;
				GameRenderer.thirdSpareFlag = false;
				return true;
			// A cancel never queues a click and leaves the multi-touch flags unchanged.
			case MotionEvent.ACTION_CANCEL:
				GameRenderer.pendingActions.add(EventType.EVENT_TOUCH_UP);
				GameRenderer.firstSpareFlag = false;
				GameRenderer.secondSpareFlag = false;
				return true;
			// Any pointer lifting ends multi-touch, even when two or more pointers remain.
			case MotionEvent.ACTION_POINTER_UP:
				GameRenderer.fourthSpareFlag = false;
				GameRenderer.thirdSpareFlag = false;
				return true;
			default:
				return true;
			}
		}

		return false;
	}
}
