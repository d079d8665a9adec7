package com.bravero.example

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.bravero.api.CrListener
import com.bravero.api.CrPaymentParams
import com.bravero.api.CrResponse
import com.bravero.api.CrSdk

/**
 * Example host: does the game's part and no more. It gives the SDK a container, shows the login
 * result it is handed, and sells a sample item from its Buy button.
 */
class ExampleActivity : FragmentActivity() {

    lateinit var status: TextView
    lateinit var buy: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this)
        buy = Button(this).apply {
            text = "Buy"
            setOnClickListener { CrSdk.instance.buy(samplePayment()) }
        }
        val container = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(buy)
            addView(container)
        })

        CrSdk.instance.init(this, container.id, object : CrListener<CrResponse> {
            override fun callback(data: CrResponse) {
                status.text = data.toString()
            }
        })
        CrSdk.instance.login()
    }

    fun samplePayment() = CrPaymentParams().apply {
        itemId = "gems_100"
        itemName = "100 Gems"
        amount = 499
        serverId = "1"
        roleId = "1001"
        roleName = "Hero"
        extra = "example"
    }
}
