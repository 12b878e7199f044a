/*
 * Every call may throw RemoteException; BillingServiceConnection and ConsumeRunnable turn that
 * into the code -1001.
 */
package billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/** The calls the game makes on the store's billing service. */
public interface IBillingService extends IInterface
{
	int consumePurchase(String packageName, String purchaseToken) throws RemoteException;

	Bundle getBundle() throws RemoteException;

	int isBillingSupported(String packageName, String billingType) throws RemoteException;
}
