/*
 * Gives null for a null binder, the in-process object when the binder's local interface already is
 * an IBillingService, and otherwise a BillingServiceProxy that holds the binder.
 */
package billing;

import android.os.IBinder;
import android.os.IInterface;

/** Turns the bound billing service's binder into an IBillingService. */
public final class BillingServiceStub
{
	public static IBillingService asInterface(IBinder binder)
	{
		if (binder == null) return null;
		IInterface local = binder.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
		if (local instanceof IBillingService) return (IBillingService) local;
		BillingServiceProxy proxy = new BillingServiceProxy();
		proxy.binder = binder;
		return proxy;
	}
}
