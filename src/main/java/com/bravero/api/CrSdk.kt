/*
 * Holds one process-wide SDK object that keeps the host activity, a login listener and a fragment
 * container id, and runs login and purchase from them. init must run first because it fills the
 * lateinit fields and initialises CrPayment, and token, userId, login and buy all read those
 * fields. login puts the auth fragment into the host's container. buy sends the signed payment
 * parameters to the server to create an order and passes the returned order id to CrPayment.
 * Failures are shown to the user only as short toasts.
 */
package com.bravero.api

import android.content.Context.MODE_PRIVATE
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.commit
import app.api.ApiClient
import app.api.OrderApi
import app.util.LoadingDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.bravero.R
import com.bravero.response.OrderResponse
import app.agreement.AuthFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CrSdk {

    companion object {
        /**
         * Built on first access, and SYNCHRONIZED lazy makes concurrent first calls all get the
         * same object.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CrSdk() }
    }

    lateinit var context: FragmentActivity
    lateinit var loginListener: CrListener<CrResponse>
    lateinit var progressDialog: LoadingDialog
    var sdkContainer: Int = 0
    /** Obtain Firebase Analytics instance. */
    lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Read again from the "thales" preferences on each access, so it reflects the latest stored
     * value; an absent key gives an empty string.
     */
    val token: String
        get() {
            val sharedPref = context.getSharedPreferences("thales", MODE_PRIVATE)
            return sharedPref.getString("token", "")!!
        }

    /**
     * Uses the same preferences as token and gives 0 when no id is stored.
     */
    val userId: Int
        get() {
            val sharedPref = context.getSharedPreferences("thales", MODE_PRIVATE)
            return sharedPref.getInt("userId", 0)
        }

    /**
     * Must be called before any other member; sdkId is the id of a view in the activity's layout
     * that login adds fragments into.
     */
    fun init(context: FragmentActivity, sdkId:Int, listener: CrListener<CrResponse>) {
        instance.context = context
        instance.loginListener = listener
        instance.sdkContainer = sdkId
        CrPayment.instance.init()
        firebaseAnalytics = Firebase.analytics
        progressDialog = LoadingDialog(instance.context, R.style.ProgressDialogStyle)
    }

    /**
     * This uses add, not replace, so calling it twice stacks two AuthFragment instances in the
     * container under the same tag.
     */
    fun login() {
        context.supportFragmentManager.commit {
            setReorderingAllowed(true)
            add(instance.sdkContainer, AuthFragment(), "MainFragment")
        }
    }

    /**
     * Both callbacks dismiss the loading dialog first. Only a non-null body whose code is SUCCESS
     * reaches CrPayment, and every other outcome ends in a toast.
     */
    fun buy(paymentInfo: CrPaymentParams) {
        progressDialog.show()
        ApiClient.retrofit.create(OrderApi::class.java)
            .createOrder(paymentInfo.toMap())
            .enqueue(object : Callback<OrderResponse> {
                override fun onResponse(call: Call<OrderResponse>, response: Response<OrderResponse>) {
                    progressDialog.dismiss()
                    val errMsg: String
                    if (response.isSuccessful && response.body() != null) {
                        val result = response.body()!!
                        if (result.code == CrStatusCode.SUCCESS) {
                            // An order with code SUCCESS must carry an orderId; the !! throws if
                            // the server leaves it out.
                            val orderId = result.orderId!!
                            CrPayment.instance.purchase(paymentInfo, orderId)
                            return
                        } else errMsg = result.msg
                    } else errMsg = "Server Error. Contact Support."

                    Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).apply {
                        setText(errMsg)
                        show()
                    }
                }

                override fun onFailure(call: Call<OrderResponse>, t: Throwable) {
                    progressDialog.dismiss()
                    val errMsg = "Data Parsing Error. Contact Support."
                    Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).apply {
                        setText(errMsg)
                        show()
                    }
                }
            })
    }
}
