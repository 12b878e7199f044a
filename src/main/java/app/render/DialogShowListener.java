/*
 * Installs the name prompt's submit handler once the dialog is on screen, passing its own fields
 * unchanged to a NameSubmitListener.
 */
package app.render;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.novinsheed.mpa3.GameActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener
{
	public final AlertDialog dialog;
	public final EditText input;
	public final int mode, limit;
	public final EventType type;
	public final TextView output;
	public final GameActivity activity;

	public DialogShowListener(final int mode, final int limit, final AlertDialog dialog, final EditText input,
			final TextView output, final EventType type, final GameActivity activity)
	{
		this.activity = activity;
		this.dialog = dialog;
		this.input = input;
		this.mode = mode;
		this.type = type;
		this.output = output;
		this.limit = limit;
	}

	@Override
	public final void onShow(final DialogInterface dialog)
	{
		final GameActivity a = activity;
		final AlertDialog d = this.dialog;
		// getButton returns null before the dialog is shown, so this must happen in onShow.
		// Setting the button View's click listener replaces the dialog's own handler, so the
		// dialog stays open until NameSubmitListener dismisses it.
		final View b = d.getButton(DialogInterface.BUTTON_POSITIVE);
		final EditText i = this.input;
		final EventType t = this.type;
		final TextView o = this.output;
		final int l = this.limit;
		final int m = this.mode;
		b.setOnClickListener(new NameSubmitListener(m, l, d, i, o, t, a));
	}
}
