/*
 * Negative-button handler for the name prompt: it only clears the activity's promptOpen flag, and
 * the dialog closes on its own.
 */
package app.render;

import android.content.DialogInterface;

import com.novinsheed.mpa3.GameActivity;

public final class CancelClickListener implements DialogInterface.OnClickListener
{
	public final GameActivity activity;
	
	public CancelClickListener(final GameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int arg1)
	{
		activity.promptOpen = false;
	}
	
}
