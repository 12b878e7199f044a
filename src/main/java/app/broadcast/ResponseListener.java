/*
 * Passes every broadcast it receives straight to its BillingRequest, whose onResponse picks out
 * the ping, purchase and consume answers by action and ignores the rest.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Observes the store's answers that IABReceiver receives, for one BillingRequest. */
public final class ResponseListener extends BroadcastReceiver
{
	private final BillingRequest request;

	public ResponseListener(BillingRequest request)
	{
		this.request = request;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		request.onResponse(intent);
	}
}
