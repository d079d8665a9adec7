package app.agreement

import android.content.Context
import android.widget.Toast

object ToastHelper {
    /**
     * Callers pass CrApplication.context, so the toast does not depend on a screen's activity.
     */
    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).apply {
            setText(message)
            show()
        }
    }
}
