/*
 * Parses the purchase JSON once, in the constructor. JSON that fails to parse gives an empty
 * object, so optString returns empty sku and token values instead of throwing, and a null
 * signature also becomes an empty string.
 */
package app.store;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase as the store reports it: its JSON, the store's signature of it, and the fields the game sends on. */
public final class PurchaseData
{
	public final String originalJson;
	public final String signature;
	public final String sku;
	public final String token;

	public PurchaseData(String json, String signature)
	{
		this.originalJson = json;
		this.signature = signature == null ? "" : signature;
		JSONObject o;
		try
		{
			o = new JSONObject(json);
		}
		catch (JSONException e)
		{
			o = new JSONObject();
		}
		this.sku = o.optString("productId");
		this.token = o.optString("purchaseToken");
	}
}
