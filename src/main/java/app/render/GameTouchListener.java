/*
 * Turns touch events into shared static input state on GameRenderer and queued touch events. A
 * move updates the positions of pointer ids 0 and 1 and the multi-touch flags. A down records the
 * press origin and queues EVENT_TOUCH_DOWN. An up queues EVENT_TOUCH_CLICK if the finger stayed
 * near the origin, then EVENT_TOUCH_UP. Every non-null event is consumed.
 */
package app.render;

import android.view.MotionEvent;
import android.view.View;

import com.novinsheed.mpa3.GameActivity;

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

			if (action == MotionEvent.ACTION_MOVE)
			{
				final int points = motion.getPointerCount();
				for (int i = 0; i < points; i++)
				{
					// The arrays are indexed by pointer id, not by position in the event, so a
					// finger keeps its slot when another finger lifts.
					final int id = motion.getPointerId(i);
					final float xx = motion.getX(i), yy = motion.getY(i);
					// only the first two pointers are tracked
					if (id <= 1)
					{
						GameRenderer.touchDownPrev = GameRenderer.touchDown;
						GameRenderer.prevTouchX[id] = GameRenderer.touchX[id];
						GameRenderer.prevTouchY[id] = GameRenderer.touchY[id];
						GameRenderer.touchX[id] = xx;
						GameRenderer.touchY[id] = yy;
					}
				}

				GameRenderer.prevMultiTouch = GameRenderer.multiTouch;
				GameRenderer.multiTouch = points > 1;
				GameRenderer.touchDownPrev = GameRenderer.touchDown;
				GameRenderer.touchDown = true;
				return true;
			}
			final float x = motion.getX(), y = motion.getY();
			switch (action)
			{
			case MotionEvent.ACTION_DOWN:
				GameRenderer.prevTouchX[0] = GameRenderer.touchX[0];
				GameRenderer.prevTouchY[0] = GameRenderer.touchY[0];
				GameRenderer.touchX[0] = x;
				GameRenderer.touchY[0] = y;
				// downX and downY are the origin for the click test on ACTION_UP.
				GameRenderer.downX = x;
				GameRenderer.downY = y;
				GameRenderer.touchDown = true;
				GameRenderer.touchDownPrev = false;
				GameRenderer.eventQueue.add(EventType.EVENT_TOUCH_DOWN);
				return true;
			case MotionEvent.ACTION_UP:
				view.performClick();
				{
					// The deltas are fractions of the screen size: moving 20 px on a 1000 px wide
					// screen gives 0.02. A click needs both deltas below clickScale * 6 in size.
					float deltaX = (x - GameRenderer.downX) / GameRenderer.screenWidth;
					float deltaY = (y - GameRenderer.downY) / GameRenderer.screenHeight;
					GameRenderer.prevTouchX[0] = GameRenderer.touchX[0];
					GameRenderer.prevTouchY[0] = GameRenderer.touchY[0];
					GameRenderer.touchX[0] = x;
					GameRenderer.touchY[0] = y;
					{
						if (deltaX < GameRenderer.clickScale * 6f && deltaX > -GameRenderer.clickScale * 6f
								&& deltaY < GameRenderer.clickScale * 6f && deltaY > -GameRenderer.clickScale * 6f)
						{
							// The click is queued before EVENT_TOUCH_UP, so consumers see the
							// click first.
							GameRenderer.eventQueue.add(EventType.EVENT_TOUCH_CLICK);
						}
					}
				}
				GameRenderer.eventQueue.add(EventType.EVENT_TOUCH_UP);
				GameRenderer.touchDown = false;
				GameRenderer.touchDownPrev = false;
				GameRenderer.prevMultiTouch = false;
				GameRenderer.multiTouch = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				// A cancel queues EVENT_TOUCH_UP with no click test and leaves the multi-touch
				// flags as they were.
				GameRenderer.eventQueue.add(EventType.EVENT_TOUCH_UP);
				GameRenderer.touchDown = false;
				GameRenderer.touchDownPrev = false;
				return true;
			case MotionEvent.ACTION_POINTER_UP:
				GameRenderer.prevMultiTouch = false;
				GameRenderer.multiTouch = false;
				return true;
			// Other actions, such as ACTION_POINTER_DOWN, are consumed without any state change.
			default:
				return true;
			}
		}

		return false;
	}
}
