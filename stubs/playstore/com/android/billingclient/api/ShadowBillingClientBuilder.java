// Stand-in for the Google Play Store's billing service (not here): a Robolectric shadow of
// BillingClient.Builder whose build() gives a BillingClient that answers at once from what it
// is asked. It answers unpaid; only tests set it to paid (pending: paid purchases wait as PENDING).
package com.android.billingclient.api;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder {
    public static boolean paid;
    public static boolean pending;

    @RealObject private BillingClient.Builder builder;
    private PurchasesUpdatedListener listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return builder;
    }

    @Implementation
    protected BillingClient build() {
        return new PlayStoreClient(listener);
    }

    static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    static class PlayStoreClient extends BillingClient {
        private final PurchasesUpdatedListener listener;
        private final Map<String, Purchase> owned = new LinkedHashMap<>();
        private final List<PurchaseHistoryRecord> history = new ArrayList<>();
        private boolean ready;

        PlayStoreClient(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        /**
         * Answers OK at once on the caller's thread, whereas the Play Billing library binds to the
         * Play Store service and reports setup later.
         */
        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void endConnection() {
            ready = false;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
            if (!ready) {
                responseListener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>());
                return;
            }
            // Returns details for every id asked, with a made-up description, whereas the real
            // service returns only products set up for the app.
            List<ProductDetails> details = new ArrayList<>();
            try {
                for (QueryProductDetailsParams.Product product : (List<QueryProductDetailsParams.Product>) params.zza()) {
                    details.add(new ProductDetails(new JSONObject().put("productId", product.zza()).put("type", product.zzb())
                            .put("description", "In-app product " + product.zza()).toString()));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), details);
        }

        @Override
        @SuppressWarnings("unchecked")
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // No purchase screen is shown. Unpaid reports USER_CANCELED at once, and paid buys
            // every product in the params straight away, whereas the real flow waits for the
            // user's choice.
            if (!paid) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                return result(BillingResponseCode.OK);
            }
            List<Purchase> purchases = new ArrayList<>();
            try {
                for (BillingFlowParams.ProductDetailsParams product : (List<BillingFlowParams.ProductDetailsParams>) params.zzh()) {
                    String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                            .put("packageName", activity.getPackageName())
                            .put("productId", product.zza().getProductId())
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", pending ? 4 : 0)
                            .put("purchaseToken", UUID.randomUUID().toString())
                            .put("obfuscatedAccountId", params.zzc())
                            .put("quantity", 1).toString();
                    Purchase purchase = new Purchase(json, "");
                    owned.put(purchase.getPurchaseToken(), purchase);
                    history.add(new PurchaseHistoryRecord(json, ""));
                    purchases.add(purchase);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
            return result(BillingResponseCode.OK);
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
            boolean wasOwned = owned.remove(params.getPurchaseToken()) != null;
            responseListener.onConsumeResponse(result(wasOwned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken());
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
            // Ignores the product type in params, whereas the real query returns only purchases of
            // that type.
            responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(owned.values()));
        }

        @Override
        public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener) {
            responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), new ArrayList<>(history));
        }

        @Override public int getConnectionState() { return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED; }
        /**
         * These throw UnsupportedOperationException here, where the library carries out the call.
         */
        @Override public BillingResult isFeatureSupported(String feature) { throw new UnsupportedOperationException(); }
        @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { throw new UnsupportedOperationException(); }
        @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { throw new UnsupportedOperationException(); }
        @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { throw new UnsupportedOperationException(); }
        @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { throw new UnsupportedOperationException(); }
        @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { throw new UnsupportedOperationException(); }
        @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { throw new UnsupportedOperationException(); }
    }
}
