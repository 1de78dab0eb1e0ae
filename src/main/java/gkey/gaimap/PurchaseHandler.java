/*
 * startPurchase connects the billing client when needed, queries one subscription product and
 * opens the store with that product's first offer. The store's answer comes back in
 * onPurchasesUpdated, registered as the client's listener in the constructor. Query and
 * acknowledge results are posted to the activity's UI thread before toasts or the store flow run.
 */
package gkey.gaimap;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * Buys a subscription through Google Play Billing: connect, find the product, launch the store's
 * flow, acknowledge what the store reports as purchased. Only the store marks a purchase; when it
 * does not answer, a toast says payment is unavailable.
 */
public class PurchaseHandler implements PurchasesUpdatedListener {
    private String TAG = "PurchaseHandler";
    private final Activity activity;
    private final BillingClient billingClient;

    /**
     * The billing library needs enablePendingPurchases to build the client; pending purchases then
     * reach onPurchasesUpdated but are skipped until their state is PURCHASED.
     */
    public PurchaseHandler(Activity activity) {
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    public void startPurchase(String productId) {
        // A ready client skips the connection step; otherwise the product is queried only after
        // setup reports OK.
        if (billingClient.isReady()) {
            queryProduct(productId);
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingResponseCode.OK) {
                    queryProduct(productId);
                } else {
                    Log.e(TAG, "setup: " + result.getResponseCode());
                    showUnavailable();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, "disconnected");
            }
        });
    }

    private void queryProduct(String productId) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()))
                .build();
        billingClient.queryProductDetailsAsync(params, (result, details) -> activity.runOnUiThread(() -> {
            // Only the first product and its first offer are used; a null or empty product list or
            // offer list is treated like an error response.
            List<ProductDetails.SubscriptionOfferDetails> offers = details == null || details.isEmpty()
                    ? null : details.get(0).getSubscriptionOfferDetails();
            if (result.getResponseCode() != BillingResponseCode.OK || offers == null || offers.isEmpty()) {
                Log.e(TAG, "product " + productId + ": " + result.getResponseCode());
                showUnavailable();
                return;
            }
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(details.get(0))
                                    .setOfferToken(offers.get(0).getOfferToken())
                                    .build()))
                    .build();
            // launchBillingFlow only opens the store's screen; the purchase itself is reported
            // later through onPurchasesUpdated.
            if (billingClient.launchBillingFlow(activity, flowParams).getResponseCode() != BillingResponseCode.OK)
                showUnavailable();
        }));
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Cancelled or failed purchases, and answers without a purchase list, show nothing.
        if (result.getResponseCode() != BillingResponseCode.OK || purchases == null) return;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            // An already acknowledged purchase only gets the thank-you; any other is acknowledged
            // first, and the thanks follow only if that returns OK.
            if (purchase.isAcknowledged()) {
                thank();
                continue;
            }
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build(), ack -> {
                if (ack.getResponseCode() == BillingResponseCode.OK) activity.runOnUiThread(this::thank);
                else Log.e(TAG, "acknowledge: " + ack.getResponseCode());
            });
        }
    }

    private void thank() {
        Toast.makeText(activity, R.string.pay_thanks, Toast.LENGTH_LONG).show();
    }

    private void showUnavailable() {
        Toast.makeText(activity, R.string.pay_unavailable, Toast.LENGTH_LONG).show();
    }
}
