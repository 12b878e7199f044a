/*
 * Every method ignores failure codes; only response 0 changes GameFlow, so a failed answer leaves
 * the earlier state as it was.
 */
package app.render;

import app.graphics.GameFlow;
import app.store.PurchaseData;

/** Hears the store's answers: billing set up, a purchase finished, a purchase consumed. */
public final class RenderTarget
{
	public void onIabSetupFinished(int response)
	{
		if (response == 0) GameFlow.billingReady = true;
	}

	/** A paid purchase goes to the game server (request 8), which grants what it bought. */
	public void onIabPurchaseFinished(int response, PurchaseData purchase)
	{
		if (response != 0 || purchase == null) return;
		GameFlow.purchaseData = purchase;
		CardRenderer.pendingText = GameFlow.buildPurchaseParams(purchase);
		ServerProtocol.requestWithCooldown(8);
	}

	public void onConsumeFinished(PurchaseData purchase, int response)
	{
		// This is an identity comparison: only the very purchase stored by onIabPurchaseFinished
		// is cleared, so an older consume answer cannot drop a later purchase.
		if (response == 0 && GameFlow.purchaseData == purchase) GameFlow.purchaseData = null;
	}
}
