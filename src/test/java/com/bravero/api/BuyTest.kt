/*
 * Tests the Buy path of the example host against the backend. A player is logged in by writing the
 * session straight to prefs, and the Buy button's outcome is read from toasts. A purchase is
 * delivered by calling CrPayment's private purchases listener through reflection.
 */
package com.bravero.api

import android.os.Looper
import app.api.ApiClient
import app.api.OrderApi
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.bravero.example.ExampleActivity
import com.bravero.launchExample
import com.bravero.prefs
import com.bravero.registerAccount
import com.bravero.toast
import com.bravero.uniqueEmail
import com.bravero.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Buying an item. Play billing is unavailable here, so a purchase can only be handed in by the test. */
@RunWith(RobolectricTestRunner::class)
class BuyTest {

    /** A player logged in as the SDK leaves one: userId and token in prefs "thales". */
    private fun ExampleActivity.logInAPlayer() {
        // The register answer supplies userId and token, and commit writes them synchronously.
        val session = registerAccount(uniqueEmail())
        prefs().edit().putInt("userId", session.userId!!).putString("token", session.token).commit()
    }

    private fun ExampleActivity.clickBuy() {
        buy.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun buyCreatesTheOrderThenFindsNoPlayStore() {
        val activity = launchExample()
        activity.logInAPlayer()

        activity.clickBuy()
        waitFor("the billing answer") { toast() == "This device does not support Google Pay." }
        // A second Buy after the first one failed must reach the same billing answer again.
        activity.clickBuy()
        waitFor("the billing answer again") { toast() == "This device does not support Google Pay." }
    }

    @Test
    fun aPurchaseIsVerifiedOnceByTheServer() {
        val activity = launchExample()
        activity.logInAPlayer()
        val params = activity.samplePayment()
        // The order is made over OrderApi from the sample payment, and CrPayment is given the same
        // params, so the purchase below refers to a real order.
        val orderId = ApiClient.retrofit.create(OrderApi::class.java).createOrder(params.toMap()).execute().body()!!.orderId
        CrPayment.instance.paymentParams = params
        // The purchase carries the orderId in its token and account id fields, in the JSON form
        // that Purchase parses.
        val purchase = Purchase(
            """{"orderId":"GPA.0001","packageName":"com.bravero","productId":"gems_100","purchaseState":0,""" +
                """"purchaseToken":"token-$orderId","obfuscatedAccountId":"$orderId"}""",
            "signature"
        )
        // The private listener is read by reflection so the test can call it as billing would.
        val listener = CrPayment::class.java.getDeclaredField("purchasesUpdatedListener")
            .apply { isAccessible = true }.get(CrPayment.instance) as PurchasesUpdatedListener
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

        listener.onPurchasesUpdated(ok, listOf(purchase))
        waitFor("the verification") { toast() == "Payment Successful" }
        // The same purchase handed in again is refused by the server, so an order is paid only
        // once.
        listener.onPurchasesUpdated(ok, listOf(purchase))
        waitFor("the server's refusal") { toast() == "Order already paid" }
    }

    @Test
    fun anOrderWithoutALoggedInPlayerIsRefused() {
        val activity = launchExample()
        // With no session in prefs, the server refuses the order and CrSdk keeps userId 0.
        activity.clickBuy()
        waitFor("the server's msg") { toast() == "Please log in again" }
        assertEquals(0, CrSdk.instance.userId)
    }
}
