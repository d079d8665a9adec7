package app.agreement

import android.widget.Toast
import com.bravero.api.CrApplication

object ToastHelper {
    /**
     * Callers pass the CrApplication companion, and the toast uses its context.
     */
    fun showToast(context: CrApplication.Companion, message: String) {
        Toast.makeText(context.context, message, Toast.LENGTH_SHORT).apply {
            setText(message)
            show()
        }
    }
}
