// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves;
// billing is not rebuilt. It answers unpaid: the connection comes up, a product query answers each
// subscription with one offer, and a billing flow ends USER_CANCELED with no purchase. Only a test's
// own call to BillingClient.purchaseNextFlowForTest() makes the next flow end in one PURCHASED
// purchase. Only the members this app calls.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.UUID

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    /**
     * Play Billing finishes setup asynchronously after binding to the Play service. This stub is
     * ready at once and calls onBillingSetupFinished before startConnection returns.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() { isReady = false }

    /**
     * Each call invents a random offer token, where Play returns the offers configured for the
     * product. The listener also runs before this call returns.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val details = params.productList.filter { it.productType == ProductType.SUBS }.map {
            ProductDetails(it.productId, listOf(ProductDetails.SubscriptionOfferDetails(UUID.randomUUID().toString())))
        }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), details)
    }

    /**
     * The real client opens Play's purchase screen and reports later through the listener. Here
     * the listener runs synchronously inside this call.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (purchaseNextFlow) {
            purchaseNextFlow = false
            val products = params.productDetailsParamsList.map { it.productDetails.productId }
            val purchase = Purchase(UUID.randomUUID().toString(), products, Purchase.PurchaseState.PURCHASED)
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        } else {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        }
        return BillingResult(BillingResponseCode.OK)
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(checkNotNull(listener))
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object ProductType {
        const val SUBS = "subs"
    }

    companion object {
        @Volatile private var purchaseNextFlow = false

        fun newBuilder(context: Context) = Builder()

        /** Test hook: the next billing flow ends in one PURCHASED purchase. No app code calls it. */
        fun purchaseNextFlowForTest() { purchaseNextFlow = true }
    }
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, productDetailsList: List<ProductDetails>)
}

class ProductDetails(val productId: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>?) {
    class SubscriptionOfferDetails(val offerToken: String)
}

class Purchase(val purchaseToken: String, val products: List<String>, val purchaseState: Int) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Builder internal constructor() {
        private var productList = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class Builder internal constructor() {
        private var list = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }

    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            private var offerToken = ""
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
            fun build() = ProductDetailsParams(checkNotNull(productDetails), offerToken)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
