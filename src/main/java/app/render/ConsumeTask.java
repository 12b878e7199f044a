/*
 * Starts consuming the current GameFlow purchase. It checks the billing client's state and setup,
 * wraps the purchase in a one-item list, and runs billing.ConsumeRunnable on a new thread.
 */
package app.render;

import app.graphics.GameFlow;

public final class ConsumeTask implements Runnable
{
	@Override
	public final void run()
	{
		app.billing.BillingClient b = GameFlow.billingClient;
		app.store.PurchaseData p = GameFlow.purchaseData;
		RenderTarget t = new RenderTarget();
		b.checkState();
		b.checkSetup("consume");
		java.util.ArrayList<app.store.PurchaseData> l = new java.util.ArrayList<app.store.PurchaseData>();
		l.add(p);
		android.os.Handler h = new android.os.Handler();
		b.handler.debug("consume");
		new Thread(new billing.ConsumeRunnable(b, l, t, h)).start();
	}
}
