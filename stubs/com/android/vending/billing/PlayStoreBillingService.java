// Stand-in for the Play Store's billing service: it answers unpaid. Billing is supported, no purchase
// is owned, and a purchase does not go through (the user cancelled).
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class PlayStoreBillingService extends Service
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub()
	{
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type)
		{
			return BILLING_RESPONSE_RESULT_OK;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			Bundle owned = new Bundle();
			owned.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return owned;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			Bundle buy = new Bundle();
			// Every SKU gives user-cancelled and no BUY_INTENT in this stub, unlike the Play
			// Store, which returns OK and a BUY_INTENT pending intent for a purchasable item.
			buy.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
			return buy;
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}
