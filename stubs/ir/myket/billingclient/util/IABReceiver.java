/*
 * Stand-in for the app store billing library's broadcast receiver (the library is not served by any
 * registry these machines reach). It holds what the game uses of it, the lock `a` and the observer
 * list `b`, and hands each broadcast it receives to the observers, which are BroadcastReceivers.
 */
package ir.myket.billingclient.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;

public class IABReceiver extends BroadcastReceiver {
    public static final Object a = new Object();
    public static final List<BroadcastReceiver> b = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        List<BroadcastReceiver> observers;
        synchronized (a) {
            observers = new ArrayList<>(b);
        }
        for (BroadcastReceiver observer : observers) {
            observer.onReceive(context, intent);
        }
    }
}
