/*
 * Carries the broadcast exchange with the store. createIntent addresses every request to the store
 * package, with the game's package name and the signature key; launchPurchaseFlow, consume and the
 * ping each set their own action. onResponse routes each answer by its action: a ping answer goes
 * to the weakly held PendingCallback, a purchase answer to the listener saved by the last
 * launchPurchaseFlow, and a consume answer to the latch that the waiting consume call blocks on.
 */
package app.broadcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.billing.PendingCallback;
import app.iab.BillingHandler;
import app.render.RenderTarget;
import app.store.PurchaseData;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Talks to the app store by broadcasts: actions are the store's package name plus ".ping",
 * ".purchase" or ".consume"; the store answers with the same action plus "Response", which the
 * ResponseListener hands back here.
 */
public final class BillingRequest
{
	public final Context context;
	public final String storePackage;
	private final BillingHandler handler;
	private final String storeAction;
	private final String signatureKey;
	public ResponseListener listener;
	public WeakReference<PendingCallback> callbackRef;
	private RenderTarget purchaseListener;
	private CountDownLatch consumeLatch;
	private int consumeResponse;

	public BillingRequest(Context context, BillingHandler handler, String storePackage, String storeAction, String signatureKey)
	{
		this.context = context;
		this.handler = handler;
		this.storePackage = storePackage;
		this.storeAction = storeAction;
		this.signatureKey = signatureKey;
	}

	/** The store answers broadcasts from version 1 on. */
	public boolean isSupportedVersion(int versionCode)
	{
		return versionCode >= 1;
	}

	public Intent createIntent()
	{
		Intent intent = new Intent();
		// setPackage limits delivery to the store's own receivers.
		intent.setPackage(storePackage);
		intent.putExtra("packageName", context.getPackageName());
		intent.putExtra("secure", signatureKey);
		return intent;
	}

	public String getAction(String suffix)
	{
		return storePackage + suffix;
	}

	public void launchPurchaseFlow(Context handle, Activity activity, String sku, RenderTarget listener)
	{
		// Only the latest listener is kept, so a second launch before the first answer replaces
		// it, and both answers then reach the new one.
		purchaseListener = listener;
		Intent intent = createIntent();
		intent.setAction(getAction(".purchase"));
		intent.putExtra("sku", sku);
		intent.putExtra("itemType", "inapp");
		intent.putExtra("apiVersion", 3);
		intent.putExtra("payload", "");
		handler.debug("purchase " + sku + " through " + storeAction);
		handle.sendBroadcast(intent);
	}

	/** Asks the store to consume the purchase and waits up to 60 s for its answer. */
	public int consume(PurchaseData purchase) throws InterruptedException
	{
		consumeLatch = new CountDownLatch(1);
		consumeResponse = 8;
		Intent intent = createIntent();
		intent.setAction(getAction(".consume"));
		intent.putExtra("token", purchase.token);
		context.sendBroadcast(intent);
		// await blocks the caller for up to 60 seconds; -1000 is returned when the latch was not
		// counted down in that time.
		return consumeLatch.await(60, TimeUnit.SECONDS) ? consumeResponse : -1000;
	}

	void onResponse(Intent intent)
	{
		// An answer without RESPONSE_CODE counts as 6, which is not 0, so every receiver treats it
		// as a failure.
		int response = intent.getIntExtra("RESPONSE_CODE", 6);
		String action = intent.getAction();
		if (getAction(".pingResponse").equals(action))
		{
			// Null when no setup is waiting or the callback has been collected; the answer is then
			// dropped.
			PendingCallback callback = callbackRef == null ? null : callbackRef.get();
			if (callback != null) callback.connected(response);
		}
		else if (getAction(".purchaseResponse").equals(action) && purchaseListener != null)
		{
			String json = intent.getStringExtra("INAPP_PURCHASE_DATA");
			// A purchase object is built only for response 0 with data present; otherwise the
			// listener gets null, and RenderTarget ignores the answer.
			PurchaseData purchase = response == 0 && json != null
				? new PurchaseData(json, intent.getStringExtra("INAPP_DATA_SIGNATURE")) : null;
			purchaseListener.onIabPurchaseFinished(response, purchase);
		}
		else if (getAction(".consumeResponse").equals(action) && consumeLatch != null)
		{
			// The code is stored before countDown, so the thread woken in consume reads this
			// answer.
			consumeResponse = response;
			consumeLatch.countDown();
		}
	}
}
