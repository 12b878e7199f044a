package app.render;

import app.graphics.GameFlow;

/**
 * Starts consuming GameFlow.purchaseData on a new thread. The Handler binds to the calling thread,
 * which therefore needs a Looper.
 */
public final class ConsumeTask implements Runnable
{
	@Override
	public final void run()
	{
		billing.BillingClient b = GameFlow.billingClient;
		purchase.PurchaseData p = GameFlow.purchaseData;
		RenderTarget t = new RenderTarget();
		b.connect();
		b.log("consume");
		java.util.ArrayList<purchase.PurchaseData> l = new java.util.ArrayList<purchase.PurchaseData>();
		l.add(p);
		android.os.Handler h = new android.os.Handler();
		b.logger.debug("consume");
		new Thread(new billing.ConsumeRunnable(b, l, t, h)).start();
	}
}
