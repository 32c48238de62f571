/*
 * Connects to Play Billing as soon as it is constructed and turns a product id into a subscription
 * checkout. The ready flag is written only by the connection callbacks, and isReady combines it
 * with the client's own state. launchPurchase queries the product details, takes the first product
 * and its first subscription offer, and starts the billing flow on the UI thread. Results arrive
 * later through purchasesUpdatedListener and go to handlePurchase, which reports the token and
 * product id to onProEntitled.
 */
package de.ixbera.app

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams

/**
 * Wraps the Play Billing library so the web layer stays unaware of its
 * internals. Bridge only needs: launchPurchase(productId) + a callback when
 * the user is entitled to Pro.
 *
 * Flow:
 *  1. client.startConnection → onBillingSetupFinished
 *  2. launchPurchase(productId) → queryProductDetailsAsync →
 *     launchBillingFlow
 *  3. user completes checkout → onPurchasesUpdated fires
 *  4. for each Purchase with PURCHASED state → forward purchaseToken to
 *     callback
 */
class BillingManager(
    private val activity: Activity,
    private val onProEntitled: (purchaseToken: String, productId: String) -> Unit
) {
    /**
     * True only after a setup result of OK. A failed setup or a disconnect sets it back to false.
     */
    private var ready = false
    /**
     * Non-OK results, such as a cancelled checkout, and null purchase lists are ignored.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { result, purchases ->
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (p in purchases) handlePurchase(p)
        }
    }
    /**
     * This must be declared after the listener, because Kotlin runs property initializers in order
     * and the listener has to exist when it is passed here.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(activity)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases()
        .build()

    init {
        connect()
    }

    private fun connect() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                ready = result.responseCode == BillingClient.BillingResponseCode.OK
            }
            override fun onBillingServiceDisconnected() {
                ready = false
            }
        })
    }

    fun isReady(): Boolean = ready && billingClient.isReady

    fun launchPurchase(productId: String) {
        // When the client is not connected, this only starts a reconnect and drops the request, so
        // the caller must call again later.
        if (!billingClient.isReady) { connect(); return }
        val params = QueryProductDetailsParams.newBuilder().setProductList(
            listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            )
        ).build()

        billingClient.queryProductDetailsAsync(params) { result, productDetailsList ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryProductDetailsAsync
            // If the product, its subscription offers or the offer token is missing, the method
            // returns without any checkout and without a callback.
            val details = productDetailsList.firstOrNull() ?: return@queryProductDetailsAsync
            val offers = details.subscriptionOfferDetails ?: return@queryProductDetailsAsync
            // The first offer is used, whichever base plan or offer it is.
            val offer = offers.firstOrNull() ?: return@queryProductDetailsAsync
            val offerToken = offer.offerToken ?: return@queryProductDetailsAsync

            val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .setOfferToken(offerToken)
                        .build()
                )
            ).build()

            // The flow is posted to the UI thread because this callback may run on another thread.
            activity.runOnUiThread {
                billingClient.launchBillingFlow(activity, flowParams)
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Pending and other non-purchased states grant nothing.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        // Pick the first productId.
        val productId = purchase.products.firstOrNull() ?: ""
        onProEntitled(purchase.purchaseToken, productId)
        // Note: the purchase is not acknowledged here.
    }

    fun destroy() {
        if (billingClient.isReady) billingClient.endConnection()
    }
}
