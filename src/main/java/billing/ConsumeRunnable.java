/*
 * Consumes each purchase in turn on whatever thread runs it, and posts each outcome through the
 * handler, so onConsumeFinished runs on that handler's thread.
 */
package billing;

import android.os.Handler;

import app.billing.BillingClient;
import app.render.RenderTarget;
import app.store.PurchaseData;
import java.util.ArrayList;

/** Consumes purchases off the UI thread, through the bound service or else the store's broadcasts. */
public final class ConsumeRunnable implements Runnable
{
	private final BillingClient client;
	private final ArrayList<PurchaseData> purchases;
	private final RenderTarget listener;
	private final Handler handler;

	public ConsumeRunnable(BillingClient client, ArrayList<PurchaseData> purchases, RenderTarget listener, Handler handler)
	{
		this.client = client;
		this.purchases = purchases;
		this.listener = listener;
		this.handler = handler;
	}

	@Override
	public void run()
	{
		for (PurchaseData purchase : purchases)
		{
			int response;
			try
			{
				// The bound service is preferred; without it, the broadcast consume blocks for up
				// to 60 seconds per purchase.
				IBillingService service = client.helper == null ? null : client.helper.billingService;
				response = service != null
					? service.consumePurchase(client.context.getPackageName(), purchase.token)
					: client.connection.consume(purchase);
			}
			catch (Exception e)
			{
				// Any failure, remote or not, becomes -1001, and the loop moves on to the next
				// purchase.
				response = -1001;
			}
			// A final copy is needed because the lambda can capture only effectively final locals.
			final int result = response;
			handler.post(() -> listener.onConsumeFinished(purchase, result));
		}
	}
}
