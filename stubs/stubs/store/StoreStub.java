/*
 * Stand-in for the app store's in-app billing (a billing service is not rebuilt here). It answers the
 * game's broadcasts "<store>.ping", ".purchase" and ".consume" with "<action>Response" broadcasts to
 * the game's package. Every purchase is answered unpaid (response 1, nothing bought) unless a test's
 * own call to payNextPurchase() asks for the next one to be paid. Register it with register(context);
 * the store's package must also be known to the package manager (the start and tests install it).
 */
package stubs.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import ir.myket.billingclient.util.IABReceiver;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

public final class StoreStub extends BroadcastReceiver {
    public static final String PACKAGE = "ir.mservices.market";

    private static boolean payNext;
    private static int orders;
    private final Set<String> unconsumed = new HashSet<>();

    /** Only a test calls this: the next purchase is paid. */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    public static StoreStub register(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {".ping", ".purchase", ".consume"}) {
            filter.addAction(PACKAGE + action);
        }
        StoreStub store = new StoreStub();
        context.registerReceiver(store, filter, Context.RECEIVER_EXPORTED);
        // Robolectric delivers no broadcasts to receivers that a manifest declares, so the game's
        // IABReceiver is registered here for the store's answers, as its manifest declares it.
        IntentFilter answers = new IntentFilter();
        for (String action : new String[] {".pingResponse", ".purchaseResponse", ".consumeResponse"}) {
            answers.addAction(PACKAGE + action);
        }
        context.registerReceiver(new IABReceiver(), answers, Context.RECEIVER_EXPORTED);
        return store;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String game = intent.getStringExtra("packageName");
        Intent reply = new Intent(intent.getAction() + "Response").setPackage(game);
        int response = 0;
        if (intent.getAction().endsWith(".purchase")) {
            if (takePayment()) {
                String token = "token" + (++orders);
                unconsumed.add(token);
                String json = "{\"orderId\":\"order" + orders + "\",\"packageName\":\"" + game
                        + "\",\"productId\":\"" + intent.getStringExtra("sku") + "\",\"purchaseTime\":"
                        + System.currentTimeMillis() + ",\"purchaseState\":0,\"developerPayload\":\""
                        + intent.getStringExtra("payload") + "\",\"purchaseToken\":\"" + token + "\"}";
                reply.putExtra("INAPP_PURCHASE_DATA", json);
                reply.putExtra("INAPP_DATA_SIGNATURE", sign(json));
            } else {
                response = 1;
            }
        } else if (intent.getAction().endsWith(".consume")) {
            response = unconsumed.remove(intent.getStringExtra("token")) ? 0 : 8;
        }
        reply.putExtra("RESPONSE_CODE", response);
        context.sendBroadcast(reply);
    }

    /** The stand-in's signature: the SHA-256 of the purchase's JSON, in Base64. */
    private static String sign(String json) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized boolean takePayment() {
        boolean paid = payNext;
        payNext = false;
        return paid;
    }
}
