/*
 * Checks and buys Play Store subscriptions through the billing service's v3 binder interface, and
 * reports each outcome to a Callback. initIab must come first: it stores the key and binds the
 * service, and only onServiceConnected sets the _service that hasValidProduct and purchase call.
 * Both of those send the user id, encoded, as the developer payload. They accept a purchase only
 * after its RSA signature verifies against the stored key. cleanup unbinds and clears the shared
 * connection state, and initIab runs it before binding again.
 */
package com.getquickie.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;
import org.json.JSONException;

/**
 * In-app billing through the Play Store's billing service (v3): subscription checks and purchases.
 */
public class HopIab {
	
	private static final String TAG = "[Q-IAB]";
	
	/**
	 * Writes at verbose level, with the tag repeated inside the message text.
	 */
	public static void logd(String line) {
		Log.v(TAG, TAG + " " + line);
	}
	public static void logw(String line) {
		Log.w(TAG, TAG + " " + line);
	}
	
	/**
	 * onError carries a readable message. In onSuccess, the flag says whether the check passed,
	 * and purchase is null when there is none to give.
	 */
	public interface Callback {
		void onSuccess(boolean isGood, Purchase purchase);
		void onError(String msg);
	}
	
	// The app's Play Store public key (base64 X.509); every purchase is verified against it.
	public static String PLAYSTORE_KEY = "YOUR_PLAYSTORE_KEY";
	
	private static final String ITEM_TYPE_SUBS = "subs";
	private static final int API_VERSION = 3;
	/**
	 * Request code that the buy flow's activity result comes back under.
	 */
	private static final int REQUEST_CODE_PURCHASE = 7475;
	/**
	 * RESULT_OK and RESULT_USER_CANCELED are billing response codes read from RESPONSE_CODE
	 * values, not Activity result codes; handlePurchaseResult compares both kinds.
	 */
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	
	private final Activity _activity;
	private String _key;
	private IInAppBillingService _service = null;
	private ServiceConnection _connection = null;
	
	public HopIab(Activity activity){
		_activity = activity;
	}
	
	// Binds the billing service; onSuccess once it is connected and supports subscriptions.
	public void initIab(String key, final Callback callback){
		// Unbinds any earlier connection first, so a repeated call does not leave two bindings.
		cleanup();
		_key = key;
		_connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Runs after initIab has returned, once the service connects; the callback is
				// answered from here, or below when binding fails.
				_service = IInAppBillingService.Stub.asInterface(binder);
				if( _service == null ){
					callback.onError("No billing service");
					return;
				}
				try{
					// Only subscriptions are checked; any non-zero response is reported as an
					// error.
					int response = _service.isBillingSupported(API_VERSION, _activity.getPackageName(), ITEM_TYPE_SUBS);
					if( response == RESULT_OK ){
						logd("initIab - subscriptions supported");
						callback.onSuccess(true, null);
					} else{
						callback.onError("Subscriptions not supported - response: " + response);
					}
				} catch( RemoteException e ){
					callback.onError("Billing service failed - " + e.getMessage());
				}
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Cleared so the stale binder is not used.
				_service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		boolean bound = false;
		try{
			// Binds through the application context rather than the activity; a SecurityException
			// is logged and treated like a refused bind.
			bound = _activity.getApplicationContext().bindService(intent, _connection, Context.BIND_AUTO_CREATE);
		} catch( SecurityException e ){
			logw("initIab - bind failed: " + e.getMessage());
		}
		if( !bound ){
			// Nothing is bound, so cleanup must not try to unbind this connection.
			_connection = null;
			callback.onError("Billing service unavailable");
		}
	}
	
	// onSuccess(true, purchase) for a verified, purchased subscription of the product bought by userId.
	public void hasValidProduct(String productId, String userId, Callback callback){
		// The payload is the base64 of the UTF-8 user id, e.g. "user-1" gives "dXNlci0x"; it must
		// equal what purchase sent for the same user.
		String payload = encodeUserId(userId);
		try{
			// Precondition: initIab has reported success, because _service is set only in
			// onServiceConnected. No continuation token is passed.
			Bundle owned = _service.getPurchases(API_VERSION, _activity.getPackageName(), ITEM_TYPE_SUBS, null);
			int response = owned.getInt(RESPONSE_CODE);
			if( response != RESULT_OK ){
				callback.onError("Failed to read purchases - response: " + response);
				return;
			}
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are parallel: the signature at index i belongs to the purchase data at
			// index i.
			for( int i = 0; i < dataList.size(); i++ ){
				String data = dataList.get(i);
				String signature = signatureList.get(i);
				if( !verifyPurchase(_key, data, signature) ){
					logw("hasValidProduct - purchase not verified: " + data);
					continue;
				}
				Purchase purchase = new Purchase(ITEM_TYPE_SUBS, data, signature);
				// A match needs the same product, purchase state 0 and the same payload, so
				// another user's subscription on this device does not count; the first match wins.
				if( productId.equals(purchase.getSku()) && purchase.getPurchaseState() == 0 && payload.equals(purchase.getDeveloperPayload()) ){
					callback.onSuccess(true, purchase);
					return;
				}
			}
			// Finding no verified, matching purchase is a normal answer, not an error.
			callback.onSuccess(false, null);
		} catch( RemoteException e ){
			callback.onError("Failed to read purchases - " + e.getMessage());
		} catch( JSONException e ){
			callback.onError("Failed to parse purchase - " + e.getMessage());
		}
	}
	
	// Starts the store's buy flow through the Titanium activity; its result gives the purchase.
	public void purchase(String productId, String userId, final Callback callback){
		try{
			// The encoded user id goes along as payload, so hasValidProduct can later tie the
			// subscription to this user.
			Bundle buy = _service.getBuyIntent(API_VERSION, _activity.getPackageName(), productId, ITEM_TYPE_SUBS, encodeUserId(userId));
			int response = buy.getInt(RESPONSE_CODE);
			if( response != RESULT_OK ){
				// Response 1 before the flow starts is reported as a cancel; any other non-zero
				// response is reported as a failure.
				callback.onError(response == RESULT_USER_CANCELED ? "Purchase cancelled" : "Purchase failed - response: " + response);
				return;
			}
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			((TiActivitySupport)_activity).launchIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0, null, new TiActivityResultHandler() {
				@Override
				public void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
					handlePurchaseResult(resultCode, data, callback);
				}
				@Override
				public void onError(Activity activity, int requestCode, Exception e) {
					callback.onError("Failed to start purchase - " + e.getMessage());
				}
			});
		} catch( RemoteException e ){
			callback.onError("Purchase failed - " + e.getMessage());
		}
	}
	
	private void handlePurchaseResult(int resultCode, Intent data, Callback callback){
		// A missing data intent counts as a cancel, and a data intent without RESPONSE_CODE counts
		// as OK. Example: resultCode Activity.RESULT_OK with response 1 ends as cancelled; with
		// response 7 it ends as failed.
		int response = data != null ? data.getIntExtra(RESPONSE_CODE, RESULT_OK) : RESULT_USER_CANCELED;
		// Cancel is tested first, so a cancelled flow never reports as a failure.
		if( resultCode == Activity.RESULT_CANCELED || response == RESULT_USER_CANCELED ){
			callback.onError("Purchase cancelled");
			return;
		}
		if( resultCode != Activity.RESULT_OK || response != RESULT_OK ){
			callback.onError("Purchase failed - response: " + response);
			return;
		}
		String json = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// The purchase is accepted only when both extras are present and the signature verifies.
		if( json == null || signature == null || !verifyPurchase(_key, json, signature) ){
			callback.onError("Purchase not verified");
			return;
		}
		try{
			callback.onSuccess(true, new Purchase(ITEM_TYPE_SUBS, json, signature));
		} catch( JSONException e ){
			callback.onError("Failed to parse purchase - " + e.getMessage());
		}
	}
	
	/**
	 * Can be called any number of times. Unbinding a connection that is not bound throws
	 * IllegalArgumentException, which is only logged.
	 */
	public void cleanup(){
		if( _connection != null ){
			try{
				_activity.getApplicationContext().unbindService(_connection);
			} catch( IllegalArgumentException e ){
				logw("cleanup - " + e.getMessage());
			}
		}
		_connection = null;
		_service = null;
	}
	
	private static String encodeUserId(String userId){
		// NO_WRAP keeps line breaks out of the payload, which is compared with equals. userId must
		// not be null, since getBytes is called on it.
		return Base64.encodeToString(userId.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
	
	// SHA1withRSA over the purchase JSON, against the base64 X.509 public key.
	private static boolean verifyPurchase(String base64Key, String data, String signature){
		try{
			// The key is parsed again on each call. A bad key, bad base64 or a signature mismatch
			// all end as false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(data.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch( Exception e ){
			logw("verifyPurchase - " + e.getMessage());
			return false;
		}
	}
}
