/*
 * Ends billing setup when the ping answer arrives. Creating the callback registers it in
 * client.setupCallback, and connected clears that again. On response 0 it makes client.connection
 * the purchase channel; otherwise it sets connection state 3.
 */
package app.billing;

import app.render.RenderTarget;

/** Waits for the store's answer to the ping that Painter.connect sends, and finishes the setup. */
public final class PendingCallback
{
	private final BillingClient client;
	private final RenderTarget listener;

	public PendingCallback(BillingClient client, RenderTarget listener)
	{
		this.client = client;
		this.listener = listener;
		// The request holds this callback only weakly; the client keeps it until the store answers.
		client.setupCallback = this;
	}

	public void connected(int response)
	{
		client.setupCallback = null;
		if (response == 0)
		{
			client.service = client.connection;
		}
		else
		{
			BillingClient.setConnectionState(3);
		}
		listener.onIabSetupFinished(response);
	}
}
