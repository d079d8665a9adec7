/*
 * Centered loading dialog that cannot be closed by touching outside and does not dim the screen
 * behind it; show and dismiss post their work to the main looper, so they run later on the UI
 * thread.
 */
package app.util

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import com.bravero.R

class LoadingDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    init {
        setCanceledOnTouchOutside(false)
        setContentView(R.layout.dialog_progress)
        window!!.attributes.gravity = Gravity.CENTER
        window!!.attributes.dimAmount = 0.0f
    }

    override fun dismiss() {
        Handler(Looper.getMainLooper()).post { super.dismiss() }
    }

    override fun show() {
        Handler(Looper.getMainLooper()).post { super.show() }
    }
}
