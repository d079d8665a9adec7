/*
 * Checks what init and login leave in the example host, both with and without a saved user in the
 * "thales" prefs.
 */
package com.bravero.example

import android.view.View
import com.bravero.R
import com.bravero.api.CrSdk
import com.bravero.fragment
import com.bravero.launchExample
import com.bravero.prefs
import com.bravero.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class ExampleHostTest {

    /**
     * Reads a button from the auth screen, which must be visible.
     */
    private fun ExampleActivity.authButton(id: Int) = shown("MainFragment")!!.requireView().findViewById<View>(id)

    @Test
    fun initKeepsTheHostAndLoginShowsRegisterUntilAUserIsSaved() {
        val activity = launchExample()

        // init keeps the host activity as CrSdk's context, and the auth screen's view sits in the
        // container whose id the host passed.
        assertSame(activity, CrSdk.instance.context)
        val auth = activity.shown("MainFragment")!!
        assertEquals(CrSdk.instance.sdkContainer, (auth.requireView().parent as View).id)
        assertEquals(View.VISIBLE, activity.authButton(R.id.newBtnGoReg).visibility)
        assertEquals(View.GONE, activity.authButton(R.id.newBtnGoLogin).visibility)

        // Back removes the auth screen outright.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.fragment("MainFragment"))
    }

    @Test
    fun aSavedUserShowsLoginInstead() {
        // Saved before launch, so login finds a user and swaps the register button for the login
        // button.
        RuntimeEnvironment.getApplication().getSharedPreferences("thales", 0).edit().putInt("userId", 1001).commit()
        val activity = launchExample()

        assertEquals(1001, activity.prefs().getInt("userId", 0))
        assertEquals(View.GONE, activity.authButton(R.id.newBtnGoReg).visibility)
        assertEquals(View.VISIBLE, activity.authButton(R.id.newBtnGoLogin).visibility)
    }
}
