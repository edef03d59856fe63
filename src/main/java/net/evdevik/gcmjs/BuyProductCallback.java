/*
 * Passes a purchase result from the billing helper to the script callback through the owning
 * module, then releases and clears the module's helper after either success or error, so the next
 * billing call creates a new one.
 */
package net.evdevik.gcmjs;

import com.getquickie.billing.HopIab;
import com.getquickie.billing.Purchase;

import org.appcelerator.kroll.KrollFunction;

class BuyProductCallback implements HopIab.Callback {
		final GcmjsModule owner;
		final KrollFunction callback;

		BuyProductCallback( GcmjsModule o, KrollFunction c ){
			owner = o;
			callback = c;
		}
				
		@Override
		public void onSuccess(boolean isGood, Purchase purchase) {
			owner.returnProductResult(callback, purchase, "buyProduct - successful");
			owner._iab.cleanup();
			owner._iab = null;
		}
		@Override
		public void onError(String msg) {
			owner.returnProductError(callback, 207, msg, "buyProduct");
			owner._iab.cleanup();
			owner._iab = null;
		}
	}
