/*
 * Reads the fields of one store purchase from its JSON and keeps them, with the item type and the
 * exact JSON text, for hasValidProduct and the purchase callback to inspect.
 */
package com.getquickie.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the Play Store returns it, read from its JSON.
 */
public class Purchase {
	private final String _itemType;
	private final String _originalJson;
	private final String _orderId;
	private final String _packageName;
	private final String _sku;
	private final long _purchaseTime;
	private final int _purchaseState;
	private final String _developerPayload;
	private final String _token;
	
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		_itemType = itemType;
		// Kept exactly as given, the same text that HopIab's callers verified the signature over.
		_originalJson = jsonPurchaseInfo;
		// Malformed JSON throws JSONException from the constructor. Missing fields read as empty
		// strings or 0, so JSON without purchaseState gives state 0.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		_orderId = o.optString("orderId");
		_packageName = o.optString("packageName");
		_sku = o.optString("productId");
		_purchaseTime = o.optLong("purchaseTime");
		_purchaseState = o.optInt("purchaseState");
		_developerPayload = o.optString("developerPayload");
		_token = o.optString("purchaseToken");
	}
	
	public String getItemType(){ return _itemType; }
	public String getOriginalJson(){ return _originalJson; }
	public String getOrderId(){ return _orderId; }
	public String getPackageName(){ return _packageName; }
	public String getSku(){ return _sku; }
	public long getPurchaseTime(){ return _purchaseTime; }
	public int getPurchaseState(){ return _purchaseState; }
	public String getDeveloperPayload(){ return _developerPayload; }
	public String getToken(){ return _token; }
}
