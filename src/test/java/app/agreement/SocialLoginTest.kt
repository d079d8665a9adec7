/*
 * Runs Google and Facebook login through the auth screen and checks the session each one leaves.
 * Google's answer is delivered through Robolectric's shadow, as a result for the intent the screen
 * started. Facebook's is given by setting a current access token before the button is tapped.
 * awaitSession is the shared check. It expects isReg 1 for an account's first sign-in and 0 for
 * later ones.
 */
package app.agreement

import android.app.Activity
import android.content.Intent
import com.bravero.R
import com.bravero.api.CrSdk
import com.bravero.click
import com.bravero.example.ExampleActivity
import com.bravero.fragment
import com.bravero.launchExample
import com.bravero.prefs
import com.bravero.shown
import com.bravero.submitThenLeave
import com.bravero.toast
import com.bravero.waitFor
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Google and Facebook login. The Google and Facebook sign-in screens never answer here, so each test hands in
 * what they would: an activity result, or Facebook's current access token.
 */
@RunWith(RobolectricTestRunner::class)
class SocialLoginTest {

    /** Clicks Google and answers the sign-in intent that the auth screen launched. */
    private fun ExampleActivity.googleSignIn(account: GoogleSignInAccount?) {
        // The screen starts the sign-in for a result. The test takes that intent from the shadow
        // and answers it with RESULT_OK and the account under the googleSignInAccount extra, even
        // when the account is null.
        click("MainFragment", R.id.newBtnGoGoogle)
        val launched = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(launched.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
    }

    /**
     * Waits for the auth screen to go. Then checks for a code 0 CrResponse ending in the expected
     * isReg, a userId in CrSdk that matches prefs, and a saved token.
     */
    private fun ExampleActivity.awaitSession(isReg: Int) {
        waitFor("the auth screen to close") { shown("MainFragment") == null }
        assertTrue(status.text.toString(), status.text.startsWith("CrResponse(code=0"))
        assertTrue(status.text.endsWith("isReg=$isReg)"))
        assertEquals(CrSdk.instance.userId, prefs().getInt("userId", 0))
        assertTrue(prefs().getString("token", "")!!.isNotEmpty())
    }

    /** What a finished Facebook login leaves behind: a current, unexpired access token. */
    private fun giveFacebookACurrentToken() = AccessToken.setCurrentAccessToken(
        AccessToken("fb-${System.nanoTime()}", FacebookSdk.getApplicationId(), "fb-user", null, null, null, null, null, null, null)
    )

    /**
     * Only the idToken varies between calls; the other arguments are fixed sample values.
     */
    private fun account(idToken: String) = GoogleSignInAccount.zaa(
        "id-$idToken", idToken, "player@example.com", "Player", null, null, null, 0L, "player", emptySet<Scope>()
    )

    @Test
    fun googleSignUpThenLogin() {
        // nanoTime makes the token new to the backend, so the first sign-in creates an account.
        val idToken = "google-${System.nanoTime()}"
        val activity = launchExample()
        activity.googleSignIn(account(idToken))
        activity.awaitSession(isReg = 1)
        val userId = CrSdk.instance.userId

        CrSdk.instance.login()
        waitFor("the auth screen") { activity.shown("MainFragment") != null }
        // The same idToken again must log into the account made above: isReg becomes 0 and userId
        // stays the same.
        activity.googleSignIn(account(idToken))
        activity.awaitSession(isReg = 0)
        assertEquals(userId, CrSdk.instance.userId)
    }

    @Test
    fun aGoogleSignInWithoutIdTokenOrAccountFails() {
        val activity = launchExample()
        // A default account has no id token, so the screen shows its own failure toast and stays
        // open. A null account makes the result fail with a toast that starts with ApiException's
        // class name.
        activity.googleSignIn(GoogleSignInAccount.createDefault())
        assertEquals("Google login fail", toast())
        assertNotNull(activity.shown("MainFragment"))

        activity.googleSignIn(null)
        assertTrue(toast()!!.startsWith(ApiException::class.java.name))
        assertNotNull(activity.shown("MainFragment"))
    }

    @Test
    fun facebookSendsACurrentTokenElseStartsItsLogin() {
        val activity = launchExample()
        // With a current token, the Facebook button logs in straight away, and no Facebook screen
        // is started.
        giveFacebookACurrentToken()
        activity.click("MainFragment", R.id.newBtnGoFacebook)
        activity.awaitSession(isReg = 1)

        CrSdk.instance.login()
        waitFor("the auth screen") { activity.shown("MainFragment") != null }
        // Clearing the token makes the button start FacebookActivity instead. Cancelling that
        // result gives the cancel toast.
        AccessToken.setCurrentAccessToken(null)
        activity.click("MainFragment", R.id.newBtnGoFacebook)
        val launched = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, launched.intent.component!!.className)
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_CANCELED, null)
        waitFor("the cancel message") { toast() == "Facebook Login cancel." }
    }

    @Test
    fun aLoginAnsweredAfterTheAuthScreenClosedStillKeepsTheSession() {
        val activity = launchExample()
        giveFacebookACurrentToken()
        // Back is pressed before the login answer arrives. The session must still reach the host's
        // status and prefs after the auth screen is gone.
        activity.submitThenLeave("MainFragment", R.id.newBtnGoFacebook)
        assertNull(activity.fragment("MainFragment"))
        assertTrue(activity.status.text.startsWith("CrResponse(code=0"))
        assertNotEquals(0, activity.prefs().getInt("userId", 0))
    }
}
