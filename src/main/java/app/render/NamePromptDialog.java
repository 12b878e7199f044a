/*
 * Builds and shows the name-entry dialog when run. It inflates the prompt layout, applies the
 * asset font and a length limit to the input, and attaches a DialogShowListener that takes over
 * the positive button once the dialog is shown. Android requires dialogs to be created on a thread
 * with a Looper, normally the UI thread.
 */
package app.render;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.graphics.Engine;

import com.novinsheed.mpa3.GameActivity;
import com.novinsheed.mpa3.R;

public final class NamePromptDialog implements Runnable
{
	public final GameActivity activity;
	public final String message;
	public final EventType submitEvent;
	public final boolean cancelable;
	public final int maxLength, mode;

	public NamePromptDialog(final GameActivity activity, final boolean cancelable, final int maxLength, final String message, final int mode, final EventType submitEvent)
	{
		this.activity = activity;
		this.cancelable = cancelable;
		this.maxLength = maxLength;
		this.message = message;
		this.mode = mode;
		this.submitEvent = submitEvent;
	}

	@Override
	public final void run()
	{
		final View promptView = ((LayoutInflater) activity.getSystemService("layout_inflater"))
				.inflate(R.layout.get_name_prompt, null);

		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Engine.activity);

		// A builder listener on the positive button would always dismiss the dialog, so it gets
		// null here. DialogShowListener swaps in NameSubmitListener, which dismisses only on valid
		// input. Because the dialog is not cancelable, back presses and outside taps cannot close
		// it.
		alertDialogBuilder.setView(promptView).setCancelable(false).setPositiveButton(R.string.apply_2, null);

		if (cancelable)
		{
			alertDialogBuilder.setNegativeButton(R.string.close, new CancelClickListener(activity));
		}

		final Typeface typeface = Typeface.createFromAsset(Engine.activity.getAssets(), "mpa_font.ttf");

		final EditText userInput = promptView.findViewById(R.id.userInput);

		userInput.requestFocus();

		userInput.setTypeface(typeface);

		// The filter blocks typing past maxLength, and NameSubmitListener checks the same value
		// again as limit.
		userInput.setFilters(new InputFilter[]
		{ new InputFilter.LengthFilter(maxLength) });

		final TextView t = promptView.findViewById(R.id.textView);

		t.setText(message);

		t.setTypeface(typeface);

		final int maxLength = this.maxLength;

		final AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog
				.setOnShowListener(new DialogShowListener(mode, maxLength, alertDialog, userInput, t, submitEvent, activity));

		final Window window = alertDialog.getWindow();

		if (window != null)
		{
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		alertDialog.show();
	}
}
