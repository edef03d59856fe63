/*
 * Tests GcmjsModule's Play Store billing calls, checkProduct and buyProduct, under Robolectric
 * against fake in-app billing services bound to the billing BIND intent. Before each test a fresh
 * public key is written into HopIab.PLAYSTORE_KEY, and purchase JSON is signed with the matching
 * private key, so the module's signature check passes only for data signed here. The key is put
 * back after the test. Each test reads the callback dictionary from the Recorder and checks that
 * the module has dropped its helper and unbound the service.
 */
package net.evdevik.gcmjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreBillingService;
import com.getquickie.billing.HopIab;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.appcelerator.titanium.HostTestBase;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BillingTest extends HostTestBase
{
	/**
	 * Shared by all tests in the class. It is generated on the first setUp only, because 2048-bit
	 * RSA generation is costly.
	 */
	static KeyPair keys;
	/**
	 * Captured when JUnit builds the instance for a test, before setUp overwrites the key, so
	 * restoreKey can put the original back.
	 */
	final String savedKey = HopIab.PLAYSTORE_KEY;
	final String data = purchase("u1");
	GcmjsModule module;
	/**
	 * Collects every callback dictionary. Tests that expect a second call wait on calls.size(),
	 * since await() returns as soon as any call exists.
	 */
	Recorder cb = new Recorder();

	@Before
	public void setUp() throws Exception
	{
		if (keys == null) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			keys = g.generateKeyPair();
		}
		// The X.509-encoded public key, base64 with no line breaks, becomes the key the module
		// verifies against, so signatures made by sign() verify.
		HopIab.PLAYSTORE_KEY = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		// The buy flow in buyPaid needs a running activity to start the intent sender and to
		// receive the result.
		startActivity();
		module = new GcmjsModule();
	}

	@After
	public void restoreKey()
	{
		HopIab.PLAYSTORE_KEY = savedKey;
	}

	/**
	 * Builds purchase JSON for sub1 whose developerPayload is the base64 of the user id. The u2
	 * check in checkProductPaidForThisUserOnly shows that a purchase counts only for the user
	 * whose id matches this payload.
	 */
	static String purchase(String user)
	{
		return "{\"orderId\":\"GPA.7\",\"packageName\":\"com.obnora.status\",\"productId\":\"sub1\",\"purchaseTime\":1700000000000,"
			+ "\"purchaseState\":0,\"developerPayload\":\"" + Base64.encodeToString(user.getBytes(), Base64.NO_WRAP)
			+ "\",\"purchaseToken\":\"tok\"}";
	}

	/**
	 * Makes a SHA1withRSA signature over the UTF-8 bytes, base64 without wrapping. Checked
	 * exceptions are rethrown unchecked so the call fits inside getPurchases and test expressions.
	 */
	static String sign(String text)
	{
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(keys.getPrivate());
			s.update(text.getBytes("UTF-8"));
			return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns a mutable ArrayList of one item, because Bundle.putStringArrayList takes an
	 * ArrayList.
	 */
	static ArrayList<String> list(String item)
	{
		return new ArrayList<>(Arrays.asList(item));
	}

	/** The Play Store: user u1 owns a subscription to sub1, and a purchase goes on to the buy flow. */
	class PaidStore extends IInAppBillingService.Stub
	{
		/**
		 * Reports billing as supported for any API level and type; 0 is the billing API's OK
		 * response.
		 */
		public int isBillingSupported(int api, String pkg, String type)
		{
			return 0;
		}

		/**
		 * Ignores the continuation token and returns one owned item. The three lists are parallel,
		 * so index 0 of each describes the same purchase.
		 */
		public Bundle getPurchases(int api, String pkg, String type, String token)
		{
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", list("sub1"));
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list(data));
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", list(sign(data)));
			return b;
		}

		/**
		 * Returns an empty PendingIntent so the module can start the buy flow; the SKU and payload
		 * are ignored. buyPaid then delivers the purchase result itself.
		 */
		public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload)
		{
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(), 0));
			return b;
		}
	}

	/**
	 * Installs the Play services package and routes a bindService call for the billing BIND
	 * intent, restricted to the com.android.vending package, to the given binder.
	 */
	void bindStore(IBinder store)
	{
		installPackage("com.google.android.gms");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
	}

	/** The helper is gone and its service connection unbound. */
	void assertReleased()
	{
		assertNull(module._iab);
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void checkProductUnpaid()
	{
		// With the binder from PlayStoreBillingService, the check must still succeed but report no
		// product.
		bindStore(new PlayStoreBillingService().onBind(null));
		module.checkProduct("sub1", "u1", cb);
		HashMap r = cb.await();
		assertEquals(true, r.get("success"));
		assertEquals(false, r.get("hasProduct"));
		assertReleased();
	}

	@Test
	public void checkProductPaidForThisUserOnly()
	{
		bindStore(new PaidStore());
		// For u1 the callback carries the stored purchase fields: the payload as encodedUserId,
		// purchaseToken as token, and purchaseTime as a long in time.
		module.checkProduct("sub1", "u1", cb);
		HashMap r = cb.await();
		assertEquals(true, r.get("hasProduct"));
		assertEquals("sub1", r.get("productId"));
		assertEquals(Base64.encodeToString("u1".getBytes(), Base64.NO_WRAP), r.get("encodedUserId"));
		assertEquals("tok", r.get("token"));
		assertEquals("GPA.7", r.get("orderId"));
		assertEquals(1700000000000L, r.get("time"));
		assertEquals(0, r.get("purchaseState"));
		// The same owned purchase checked for u2 gives hasProduct false, because the payload
		// encodes u1.
		module.checkProduct("sub1", "u2", cb);
		waitFor(() -> cb.calls.size() == 2);
		assertEquals(false, cb.last().get("hasProduct"));
		assertReleased();
	}

	@Test
	public void checkProductWithoutPlayServicesOrBillingService()
	{
		// Nothing is installed or bound, which must yield 208.
		module.checkProduct("sub1", "u1", cb);
		assertEquals(208, cb.await().get("errorCode"));
		// Play services is now present but no billing service is bound, which must yield 209.
		installPackage("com.google.android.gms");
		module.checkProduct("sub1", "u1", cb);
		waitFor(() -> cb.calls.size() == 2);
		assertEquals(209, cb.last().get("errorCode"));
		assertReleased();
	}

	@Test
	public void buyProductUnpaid()
	{
		bindStore(new PlayStoreBillingService().onBind(null));
		module.buyProduct("sub1", "u1", cb);
		HashMap r = cb.await();
		assertEquals(false, r.get("success"));
		assertEquals(207, r.get("errorCode"));
		assertReleased();
	}

	/**
	 * Runs a purchase of sub1 for u1 against PaidStore, then feeds the activity a result carrying
	 * data and the given signature under request code 7475, the code the module has to accept.
	 */
	HashMap buyPaid(String signature)
	{
		bindStore(new PaidStore());
		module.buyProduct("sub1", "u1", cb);
		// The result is delivered only after the module has actually started the buy intent.
		waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
			.putExtra("INAPP_DATA_SIGNATURE", signature);
		shadowOf(activity).callOnActivityResult(7475, Activity.RESULT_OK, result);
		HashMap r = cb.await();
		assertReleased();
		return r;
	}

	@Test
	public void buyProductPaid()
	{
		HashMap r = buyPaid(sign(data));
		assertEquals(true, r.get("success"));
		assertEquals(true, r.get("hasProduct"));
		assertEquals(data, r.get("json"));
		assertEquals("sub1", r.get("productId"));
	}

	@Test
	public void buyProductRefusesUnverifiedPurchase()
	{
		// The signature covers data plus a space, so it does not match data, and the module must
		// refuse with 207 rather than report the purchase.
		HashMap r = buyPaid(sign(data + " "));
		assertEquals(207, r.get("errorCode"));
	}
}
