/*
 * Checks the text typed into the name prompt when its positive button is pressed. Valid text goes
 * to CardRenderer.pendingText, the dialog's event is queued on GameRenderer.eventQueue, promptOpen
 * is cleared and the dialog is dismissed. Invalid text leaves the dialog open and shows an error
 * string in the prompt's message view.
 */
package app.render;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.novinsheed.mpa3.GameActivity;
import com.novinsheed.mpa3.R;

public final class NameSubmitListener implements View.OnClickListener
{
	public final EditText input;
	public final AlertDialog dialog;
	public final TextView output;
	public final int limit, mode;
	public final EventType type;
	public final GameActivity activity;

	public NameSubmitListener(final int mode, final int limit, final AlertDialog dialog, final EditText input, final TextView output, final EventType type, final GameActivity activity)
	{
		this.activity = activity;
		this.input = input;
		this.mode = mode;
		this.type = type;
		this.dialog = dialog;
		this.output = output;
		this.limit = limit;
	}
	
	@Override
	public final void onClick(final View arg0)
	{
		final GameActivity a = activity;
		final String n = input.getText().toString();
		final EventType t = type;
		final TextView o = output;
		// In mode 1 the text must have a uid's form according to GameActivity.hasUidForm. It is then
		// stored with an "m" prefix.
		if (mode == 1)
		{
			if (GameActivity.hasUidForm(n))
			{
				// pendingText is written before the event is queued, so the code handling the
				// event can read it.
				CardRenderer.pendingText = "m".concat(n);

				GameRenderer.eventQueue.add(t);

				activity.promptOpen = false;

				dialog.dismiss();
			}
			else
			{
				o.setText(activity.getString(R.string.invalid_uid));
			}
		}
		else
		{
			// Other modes need 3 to limit characters and none of #, &, % or a double quote. The
			// name must also not have a uid's form.
			final int length = n.length();

			// With limit 12, "ab" fails on its length and "a#bc" on its character, and both show
			// name_validation_1.
			if (length >= 3 && length <= limit && n.indexOf('#') == -1 && n.indexOf('&') == -1 && n.indexOf('%') == -1 && n.indexOf('\"') == -1)
			{
				// Checks run in order and report the first failure: name_validation_1 for length
				// or characters, 2 for a uid form, and 3 for repeated characters or banned words.
				if (!GameActivity.hasUidForm(n))
				{
					boolean valid = true;

					// reject four equal characters in a row
					for (int i = 0, indexMax = length - 3; i < indexMax; i++)
					{
						if (n.charAt(i) == n.charAt(i + 1) && n.charAt(i) == n.charAt(i + 2) && n.charAt(i) == n.charAt(i + 3))
						{
							valid = false;

							break;
						}
					}

					// Rejects names containing any of the 24 impolite resource strings, the app
					// name, or one of four fixed lowercase words. contains is case-sensitive, so
					// only exact-case matches are caught.
					if (valid && !(n.contains(a.getString(R.string.impolite01)) || n.contains(a.getString(R.string.impolite02)) || n.contains(a.getString(R.string.impolite03)) || n.contains(a.getString(R.string.impolite04)) || n.contains(a.getString(R.string.impolite05)) || n.contains(a.getString(R.string.impolite06)) || n.contains(a.getString(R.string.impolite07)) || n.contains(a.getString(R.string.impolite08)) || n.contains(a.getString(R.string.impolite09)) || n.contains(a.getString(R.string.impolite10)) || n.contains(a.getString(R.string.impolite11)) || n.contains(a.getString(R.string.impolite12)) || n.contains(a.getString(R.string.impolite13)) || n.contains(a.getString(R.string.impolite14)) || n.contains(a.getString(R.string.impolite15)) || n.contains(a.getString(R.string.impolite16)) || n.contains(a.getString(R.string.impolite17)) || n.contains(a.getString(R.string.impolite18)) || n.contains(a.getString(R.string.impolite19)) || n.contains(a.getString(R.string.impolite20)) || n.contains(a.getString(R.string.impolite21)) || n.contains(a.getString(R.string.impolite22)) || n.contains(a.getString(R.string.impolite23)) || n.contains(a.getString(R.string.impolite24)) || 
							n.contains(a.getString(R.string.app_name)) || 
							n.contains("fuck") || n.contains("kos") || n.contains("nanat") || n.contains("kir")))
					{
						CardRenderer.pendingText = n;

						GameRenderer.eventQueue.add(t);

						activity.promptOpen = false;

						dialog.dismiss();
					}
					else
					{
						o.setText(a.getString(R.string.name_validation_3));
					}
				}
				else
				{
					o.setText(a.getString(R.string.name_validation_2));
				}
			}
			else
			{
				o.setText(a.getString(R.string.name_validation_1));
			}
		}
	}
}
