/*
 * Sends every message to Android's debug log under the tag billing.
 */
package app.iab;

import android.util.Log;

/** Logs the steps of the billing flow. */
public final class BillingHandler
{
	public void debug(String message)
	{
		Log.d("billing", message);
	}
}
