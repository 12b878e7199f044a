/*
 * State of one bind to the store's billing service: the bind action built from the vendor id, the
 * connection object, and setupDone and billingService, which BillingServiceConnection sets on
 * connect and clears on disconnect.
 */
package app.iab;

import billing.IBillingService;

/** The binding to the store's billing service. */
public final class BillingConnection
{
	public final BillingHandler handler;
	public final String serviceAction;
	public final String servicePackage;
	public final String publicKey;
	public boolean setupDone;
	public String pendingOperation;
	public BillingServiceConnection serviceConnection;
	public IBillingService billingService;

	public BillingConnection(BillingHandler handler, String vendorId, String vendorName, String publicKey)
	{
		this.handler = handler;
		this.servicePackage = vendorId;
		this.serviceAction = vendorId + ".InAppBillingService.BIND";
		this.publicKey = publicKey;
		handler.debug("billing by " + vendorName);
	}
}
