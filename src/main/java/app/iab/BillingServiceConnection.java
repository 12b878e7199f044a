/*
 * Runs when the bind to the store's billing service completes. It wraps the binder, asks whether
 * in-app billing is supported, and records the outcome in the shared BillingConnection. It then
 * either pings the store through painter.connect() or reports the failure to the painter's target.
 */
package app.iab;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.billing.BillingClient;
import app.graphics.Painter;
import app.render.RenderTarget;
import billing.BillingServiceStub;

/**
 * Checks in-app billing support once the store's billing service is bound. The service's binder
 * client has no buy call, so purchases then go through the store's broadcasts (painter.connect()).
 */
public final class BillingServiceConnection implements ServiceConnection
{
	private final BillingConnection helper;
	private final Painter painter;

	public BillingServiceConnection(BillingConnection helper, Painter painter)
	{
		this.helper = helper;
		this.painter = painter;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		// painter.canvas must hold the BillingClient; anything else fails this cast.
		BillingClient client = (BillingClient) painter.canvas;
		helper.billingService = BillingServiceStub.asInterface(binder);
		int response;
		try
		{
			response = helper.billingService.isBillingSupported(client.context.getPackageName(), "inapp");
		}
		catch (RemoteException e)
		{
			// A failed remote call is reported as -1001, which is non-zero and so leaves billing
			// not ready.
			response = -1001;
		}
		helper.setupDone = response == 0;
		if (helper.setupDone)
		{
			painter.connect();
		}
		else
		{
			((RenderTarget) painter.target).onIabSetupFinished(response);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// Clearing both makes ConsumeRunnable fall back to the broadcast channel.
		helper.setupDone = false;
		helper.billingService = null;
	}
}
