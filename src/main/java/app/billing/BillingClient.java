/*
 * Holds the game's billing state and the store's identity. Three channels live here: helper, the
 * bind to the store's billing service; connection, the broadcast channel; and service, which stays
 * null until a ping answered with 0 copies connection into it. connectionState is static, so every
 * client shares it: startSetup puts it at 0 and a failed ping answer puts it at 3, after which
 * checkState throws. checkSetup throws while service is null, so purchases need that successful
 * ping first.
 */
package app.billing;

import android.content.Context;

import app.broadcast.BillingRequest;
import app.iab.BillingConnection;
import app.iab.BillingHandler;
import com.novinsheed.mpa3.GameActivity;

/**
 * The game's side of the app store's in-app billing. GameRenderer sets up a channel to the store (its
 * bound billing service, else its broadcasts through Painter.connect); once the store answers,
 * service launches purchases. The store's answers reach a RenderTarget listener.
 */
public final class BillingClient
{
	// The store whose billing the game uses; purchases are verified by the game server as "myket".
	static final String STORE_PACKAGE = "ir.mservices.market";

	/**
	 * startSetup writes 0 and PendingCallback writes 3 when the store refuses the setup.
	 */
	public static int connectionState;

	public final Context context;
	public final Context handle;
	public final BillingHandler handler = new BillingHandler();
	// The key the store signs purchases with; the game server checks the signatures, so none is kept here.
	public final String publicKey = "";
	public final String signatureKey = publicKey;
	public BillingConnection helper;
	public BillingRequest connection;
	// The channel purchases go through; set once the store has answered the setup.
	public BillingRequest service;
	PendingCallback setupCallback;

	public BillingClient(GameActivity activity)
	{
		// startSetup unbinds through this application context, and Android requires unbinding
		// through the same context that made the bind.
		this.context = activity.getApplicationContext();
		this.handle = activity;
	}

	public static void setConnectionState(int state)
	{
		connectionState = state;
	}

	/** Drops what an earlier setup left, so that setup can run again on a new surface. */
	public void startSetup()
	{
		if (helper != null && helper.setupDone)
		{
			context.unbindService(helper.serviceConnection);
		}
		// All three channels are cleared together, so checkSetup fails until a new ping answer
		// sets service again.
		helper = null;
		connection = null;
		service = null;
		setConnectionState(0);
	}

	public String getVendorId()
	{
		return getStorePackage();
	}

	public String getVendorName()
	{
		return "myket";
	}

	public String getStorePackage()
	{
		return STORE_PACKAGE;
	}

	public String getStoreAction()
	{
		// Equals BillingConnection.serviceAction whenever the vendor id given there is
		// getVendorId(), which returns this same package.
		return STORE_PACKAGE + ".InAppBillingService.BIND";
	}

	public void checkState()
	{
		if (connectionState == 3) throw new IllegalStateException("Billing is off.");
	}

	public void checkSetup(String operation)
	{
		if (service == null) throw new IllegalStateException("Billing is not set up. Can't perform operation: " + operation);
	}
}
