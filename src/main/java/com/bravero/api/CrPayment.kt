/*
 * Runs Google Play in-app purchases from start to finish. init builds the BillingClient and
 * connects, purchase looks up one product and opens the billing flow, and the purchases-updated
 * listener hands each completed purchase to verifyPurchase. verifyPurchase posts the receipt to
 * the server, reports revenue to Adjust and Firebase Analytics on success, and consumes the token.
 * The isPaying flag is shared across these asynchronous callbacks and blocks a second purchase
 * until the current one ends. init must run before purchase, because billingClient and the
 * listener are lateinit and reading them earlier throws.
 */
package com.bravero.api

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.common.collect.ImmutableList
import com.bravero.params.ReceiptParams
import com.bravero.response.DefaultResponse
import app.api.ApiClient
import app.api.OrderApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CrPayment {

    companion object {
        /**
         * One shared instance is created lazily under a lock on first access, so every caller
         * drives the same billing client and isPaying flag.
         */
        val instance: CrPayment by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CrPayment() }
    }

    private lateinit var billingClient: BillingClient
    private lateinit var purchasesUpdatedListener: PurchasesUpdatedListener
    /**
     * This is true from the moment a product query starts until the query fails, the billing
     * result is not OK, or the server answers; purchase refuses to start while it is set.
     */
    private var isPaying = false
    /**
     * This keeps the params of the last accepted purchase call; verifyPurchase reads amount,
     * itemId and itemName from it when the server reports success.
     */
    var paymentParams: CrPaymentParams? = null

    /**
     * Starts buying paymentParams.itemId for orderId; the outcome arrives later through
     * purchasesUpdatedListener, not as a return value.
     */
    fun purchase(paymentParams: CrPaymentParams, orderId: String) {
        if (isPaying) {
            Toast.makeText(CrSdk.instance.context, "Do not submit repeatedly!", Toast.LENGTH_SHORT)
                .apply { setText("Do not submit repeatedly!") }.show()
            return
        }
        // A client that is not ready gets a new connection attempt, but this call still stops, so
        // the user must try again once setup finishes; this is the only reconnect after
        // onBillingServiceDisconnected.
        if (!billingClient.isReady) {
            connect()
            Toast.makeText(
                CrSdk.instance.context,
                "This device does not support Google Pay.",
                Toast.LENGTH_SHORT
            )
                .apply { setText("This device does not support Google Pay.") }.show()
            return
        }
        // The flag is set before the asynchronous query, so a second tap during the lookup is
        // turned away by the check above.
        isPaying = true
        this.paymentParams = paymentParams

        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(paymentParams.itemId)
                            .setProductType(BillingClient.SkuType.INAPP)
                            .build()
                    )
                )
                .build()
        billingClient.queryProductDetailsAsync(
            queryProductDetailsParams,
            ProductDetailsResponseListener { billingResult, productDetailList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // An OK result with no details means the store does not know the product ID;
                    // clearing the flag lets the user try again.
                    if (productDetailList.isEmpty()) {
                        isPaying = false
                        // The toast is posted to the main looper so it shows on the UI thread
                        // whatever thread the billing callback runs on.
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(
                                CrSdk.instance.context,
                                "Failed to retrieve product ID.",
                                Toast.LENGTH_SHORT
                            )
                                .apply { setText("Failed to retrieve product ID.") }.show()
                        }
                    } else {
                        // Only one product was queried, so the first entry is the one asked for
                        // and is the only one put into the flow.
                        val productDetailParamsList = ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetailList[0])
                                .build()
                        )
                        val billingFlowParamsBuilder =
                            BillingFlowParams.newBuilder().setProductDetailsParamsList(
                                productDetailParamsList
                            )
                        // orderId is attached to the purchase as its account identifier, which
                        // links the store purchase to this order.
                        billingFlowParamsBuilder.setObfuscatedAccountId(orderId)
                        billingClient.launchBillingFlow(
                            CrSdk.instance.context,
                            billingFlowParamsBuilder.build()
                        )
                    }
                } else {
                    // Any non-OK query result, such as a disconnected service, ends the attempt
                    // the same way as an empty list.
                    isPaying = false
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(
                            CrSdk.instance.context,
                            "Failed to retrieve product ID.",
                            Toast.LENGTH_SHORT
                        )
                            .apply { setText("Failed to retrieve product ID.") }.show()
                    }
                }
            }
        )
    }

    fun init() {
        // Receives the outcome of every billing flow launched by purchase.
        purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (purchase in purchases) {
                        // Purchases in any other state, such as pending, are not sent for
                        // verification here.
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            verifyPurchase(purchase)
                        }
                    }
                } else {
                    // A non-OK result, such as the user cancelling, or a null list frees the flow
                    // for the next purchase.
                    isPaying = false
                }
            }

        // The listener is created first because the builder needs it; the client is built once
        // here and reused for every purchase.
        billingClient = BillingClient.newBuilder(CrSdk.instance.context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
        connect()
    }

    /**
     * Returns at once when the client is ready; otherwise it starts a connection whose result
     * arrives in onBillingSetupFinished.
     */
    private fun connect() {
        if (billingClient.isReady) {
            return
        }
        billingClient.startConnection(
            object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // Consume any purchases left over from earlier sessions
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.SkuType.INAPP)
                                .build()
                        ) { purchasesResult, purchases ->
                            if (purchasesResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                if (purchases.isNotEmpty()) {
                                    // Each leftover purchase in PURCHASED state is consumed
                                    // directly, without going through verifyPurchase, so that
                                    // product can be bought again.
                                    for (purchase in purchases) {
                                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                            consumeAsync(purchase.purchaseToken)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        )
    }

    /**
     * Sends the purchase's original JSON and signature to OrderApi.checkOrder, then finishes the
     * purchase whatever the answer is.
     */
    private fun verifyPurchase(purchase: Purchase) {
        // The token is captured now because both callbacks consume it after the server replies.
        val purchaseToken = purchase.purchaseToken
        val param = ReceiptParams(
            purchase.originalJson,
            purchase.signature,
        )
        // Both callbacks dismiss the dialog first, so it is hidden in every outcome.
        CrSdk.instance.progressDialog.show()
        ApiClient.retrofit.create(OrderApi::class.java).checkOrder(param.toMap()).enqueue(object :
            Callback<DefaultResponse> {
            override fun onFailure(call: Call<DefaultResponse>, t: Throwable) {
                CrSdk.instance.progressDialog.dismiss()
                isPaying = false
                // The token is consumed even when the request fails, so the product can be bought
                // again and the next setup will not find it left over.
                consumeAsync(purchaseToken)
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                        CrSdk.instance.context,
                        "Data Parsing Error. Contact Support.",
                        Toast.LENGTH_SHORT
                    ).apply {
                        setText("Data Parsing Error. Contact Support.")
                    }.show()
                }
            }

            override fun onResponse(
                call: Call<DefaultResponse>,
                response: Response<DefaultResponse>
            ) {
                CrSdk.instance.progressDialog.dismiss()
                isPaying = false
                consumeAsync(purchaseToken)
                // Only a 2xx response with a body is read; anything else shows a generic server
                // error.
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    // The server's code decides the outcome; any value other than
                    // CrStatusCode.SUCCESS shows the server's msg to the user.
                    when (body.code) {
                        CrStatusCode.SUCCESS -> {
                            val adjustEvent = AdjustEvent("qorq7f")
                            // amount is in hundredths of a dollar: an amount of 499 gives a
                            // revenue of 4.99 USD, both here and in the Firebase value below.
                            adjustEvent.setRevenue(paymentParams!!.amount.toDouble() / 100, "USD")
                            Adjust.trackEvent(adjustEvent)
                            // Reads the same stored params as the Adjust revenue, so both report
                            // the same amount for the purchase.
                            paymentParams?.apply {
                                val bundle = Bundle()
                                bundle.putString("currency", "USD")
                                bundle.putString("item_id", itemId)
                                bundle.putString("item_name", itemName)
                                bundle.putDouble("value", amount / 100.0)
                                CrSdk.instance.firebaseAnalytics.logEvent(
                                    "purchase",
                                    bundle
                                )
                            }
                            Handler(Looper.getMainLooper()).post {
                                Toast.makeText(
                                    CrSdk.instance.context,
                                    "Payment Successful",
                                    Toast.LENGTH_SHORT
                                ).apply {
                                    setText("Payment Successful")
                                }.show()
                            }
                        }

                        else -> {
                            Handler(Looper.getMainLooper()).post {
                                Toast.makeText(
                                    CrSdk.instance.context,
                                    body.msg,
                                    Toast.LENGTH_SHORT
                                ).apply {
                                    setText(body.msg)
                                }.show()
                            }
                        }
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(
                            CrSdk.instance.context,
                            "Server Error. Contact Support.",
                            Toast.LENGTH_SHORT
                        ).apply {
                            setText("Server Error. Contact Support.")
                        }.show()
                    }
                }
            }
        })
    }

    /**
     * Consuming lets the same in-app product be bought again; the callback ignores the result, so
     * a failed consume is neither reported nor retried.
     */
    private fun consumeAsync(purchaseToken: String) {
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
        billingClient.consumeAsync(params) { billingResult, outToken ->
        }
    }
}
