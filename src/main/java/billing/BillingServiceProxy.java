/*
 * Sends calls across a binder. Each call writes the interface token and the int 3, transacts with
 * a fixed code, rethrows any remote exception from the reply and then reads the result. Parcels
 * are obtained per call and recycled in finally, so they are returned even when transact or
 * readException throws.
 */
package billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class BillingServiceProxy
  implements IBillingService
{
  /**
   * Must be set before any call.
   */
  public IBinder binder;

  @Override
  public final IBinder asBinder()
  {
    return this.binder;
  }

  public final int consumePurchase(String packageName, String purchaseToken)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
      data.writeInt(3);
      data.writeString(packageName);
      data.writeString(purchaseToken);
      // Flags 0 make this a two-way call that blocks until the reply arrives; the codes used here
      // are 1, 5 and 7.
      this.binder.transact(5, data, reply, 0);
      reply.readException();
      return reply.readInt();
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }

  public final Bundle getBundle()
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
      data.writeInt(3);
      this.binder.transact(7, data, reply, 0);
      reply.readException();
      // A leading int tells whether a Bundle follows; 0 yields null.
      return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }

  public final int isBillingSupported(String packageName, String billingType)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
      data.writeInt(3);
      data.writeString(packageName);
      data.writeString(billingType);
      this.binder.transact(1, data, reply, 0);
      reply.readException();
      return reply.readInt();
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
}
