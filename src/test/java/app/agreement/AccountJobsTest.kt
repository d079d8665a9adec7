/*
 * Drives the account screens end to end through the example host. Each test launches the host with
 * the backend running, taps and types into the SDK's fragments by tag, and waits on the main
 * looper for each server answer. It then checks screens, toasts and the "thales" preferences.
 * existingAccount makes an account over the API, so a test can start at login or reset.
 * awaitLoggedIn is the shared check of a finished session. Steps must follow the screen order,
 * because click fails on any screen that is not visible at that moment.
 */
package app.agreement

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bravero.R
import com.bravero.StandIn
import com.bravero.api.CrSdk
import com.bravero.click
import com.bravero.example.ExampleActivity
import com.bravero.fragment
import com.bravero.launchExample
import com.bravero.logIn
import com.bravero.openLoginFromRegister
import com.bravero.prefs
import com.bravero.registerAccount
import com.bravero.shown
import com.bravero.submitThenLeave
import com.bravero.toast
import com.bravero.type
import com.bravero.uniqueEmail
import com.bravero.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Register, the user agreement, login and password reset through the example host, CrSdk and the SDK's screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    /**
     * The account gets registerAccount's default password "secret123", which the login tests type.
     * The code 0 assertion stops the test here if the server refused the account. Nothing is
     * written to prefs, so the host still sees no saved user.
     */
    private fun existingAccount() = uniqueEmail().also { assertEquals(0, registerAccount(it).code) }

    /** A fragment of the host's own, beside the SDK's container: the SDK must leave it be. */
    private fun ExampleActivity.addHostFragment() =
        supportFragmentManager.beginTransaction().add(Fragment(), "HostFragment").commitNow()

    /**
     * First waits until no fragment carries the SDK container's id. Then checks what a session
     * leaves: a code 0 CrResponse in the host's status, a nonzero userId, the same non-empty token
     * in prefs and CrSdk, the email as username, and no "password" key.
     */
    private fun ExampleActivity.awaitLoggedIn(email: String) {
        waitFor("the SDK screens to close") { supportFragmentManager.fragments.none { it.id == CrSdk.instance.sdkContainer } }
        assertTrue(status.text.startsWith("CrResponse(code=0"))
        assertNotEquals(0, prefs().getInt("userId", 0))
        assertEquals(CrSdk.instance.token, prefs().getString("token", null))
        assertTrue(CrSdk.instance.token.isNotEmpty())
        assertEquals(email, prefs().getString("username", null))
        assertNull("no plain password is kept", prefs().getString("password", null))
    }

    /** Sends the typed email, then types the code that the stand-in mailed to it. */
    /** The example host on the reset's email screen, reached from login, and the account's email. */
    private fun openPasswordResetForAnExistingAccount(): Pair<ExampleActivity, String> {
        val activity = launchExample()
        val email = existingAccount()
        activity.openLoginFromRegister()
        // The login screen's find-password link opens the reset's email screen, where every reset
        // test begins.
        activity.click("LoginFragment", R.id.btnFindPassword)
        return activity to email
    }

    /**
     * Waits for the code screen because it opens only after the server answers the email step. The
     * code is typed but not confirmed, so the caller chooses between click and submitThenLeave.
     */
    private fun ExampleActivity.enterTheMailedCode(email: String) {
        click("FirstFragment", R.id.btnConfirm)
        waitFor("the code screen") { shown("SecondFragment") != null }
        type("SecondFragment", R.id.editTextCode, StandIn.mailedCode(email))
    }

    @Test
    fun registerSavesTheSessionAndClosesTheScreens() {
        val activity = launchExample()
        // Added before any SDK screen closes, so the final check shows that closing the SDK's
        // screens leaves the host's own fragments alone.
        activity.addHostFragment()
        activity.click("MainFragment", R.id.newBtnGoReg)
        val email = uniqueEmail()
        activity.type("RegFragment", R.id.editTextUsername, email)
        activity.type("RegFragment", R.id.editTextPassword, "secret123")
        activity.type("RegFragment", R.id.editTextRePassword, "secret123")
        // Both password fields match and the agreement checkbox keeps its starting state, so this
        // submit passes every check on the screen.
        activity.click("RegFragment", R.id.btnRegSubmit)

        activity.awaitLoggedIn(email)
        assertNotNull(activity.fragment("HostFragment"))
    }

    @Test
    fun theAgreementLinkShowsTheTermsAndBackReturnsToRegister() {
        val activity = launchExample()
        activity.click("MainFragment", R.id.newBtnGoReg)

        activity.click("RegFragment", R.id.btnRegisterRules)
        // While the terms show, the register fragment is still added but not visible, so shown
        // returns null for it.
        val terms = activity.shown("AgreementFragment")!!.requireView().findViewById<TextView>(R.id.contextView)
        assertTrue(terms.text.contains("User Agreement"))
        assertNull(activity.shown("RegFragment"))
        activity.click("AgreementFragment", R.id.btnBack)
        // The agreement's own back button removes its fragment rather than hiding it.
        assertNull(activity.fragment("AgreementFragment"))
        assertNotNull(activity.shown("RegFragment"))

        activity.click("RegFragment", R.id.btnRegisterRules)
        // System back must give the same result; the test waits for the pop instead of reading the
        // screen at once.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("the register screen") { activity.fragment("AgreementFragment") == null }
        assertNotNull(activity.shown("RegFragment"))
    }

    @Test
    fun loginSavesTheSessionAndPrefillsTheUsernameNextTime() {
        val activity = launchExample()
        activity.addHostFragment()
        val email = existingAccount()
        activity.openLoginFromRegister()
        activity.logIn(email, "secret123")
        activity.awaitLoggedIn(email)
        assertNotNull(activity.fragment("HostFragment"))

        // A second login after the session exists reopens the auth screen, which now offers the
        // login button. The username comes back filled in and the password stays empty, since no
        // password is kept.
        CrSdk.instance.login()
        waitFor("the auth screen") { activity.shown("MainFragment") != null }
        activity.click("MainFragment", R.id.newBtnGoLogin)
        val login = activity.shown("LoginFragment")!!.requireView()
        assertEquals(email, login.findViewById<TextView>(R.id.editTextUsername).text.toString())
        assertEquals("", login.findViewById<TextView>(R.id.editTextPassword).text.toString())
    }

    @Test
    fun aResetPasswordLogsIn() {
        val (activity, email) = openPasswordResetForAnExistingAccount()

        // Empty and malformed emails are refused on the screen before any request is sent, so
        // their toasts can be read right after the click.
        activity.click("FirstFragment", R.id.btnConfirm)
        assertEquals("Email address cannot be empty.", toast())
        activity.type("FirstFragment", R.id.editTextEmail, "not-an-email")
        activity.click("FirstFragment", R.id.btnConfirm)
        assertEquals("Invalid email address", toast())
        activity.type("FirstFragment", R.id.editTextEmail, email)
        activity.click("FirstFragment", R.id.btnConfirm)
        waitFor("the code screen") { activity.shown("SecondFragment") != null }
        val sentTo = activity.shown("SecondFragment")!!.requireView().findViewById<TextView>(R.id.emailText)
        // Only the end of the text is checked, as the screen may put words before the email.
        assertTrue(sentTo.text.endsWith(email))

        activity.type("SecondFragment", R.id.editTextCode, "wrong")
        activity.click("SecondFragment", R.id.btnConfirm)
        // A wrong code is refused by the server, so this waits for its msg instead of reading the
        // toast at once.
        waitFor("the server's msg") { toast() == "Wrong verification code" }
        activity.type("SecondFragment", R.id.editTextCode, StandIn.mailedCode(email))
        activity.click("SecondFragment", R.id.btnConfirm)
        waitFor("the new password screen") { activity.shown("ResetPasswordFragment") != null }

        activity.type("ResetPasswordFragment", R.id.editTextPassword, "newpass456")
        activity.type("ResetPasswordFragment", R.id.editTextRePassword, "newpass456")
        activity.click("ResetPasswordFragment", R.id.btnSubmit)
        // The accepted reset returns to login without saving a user, so neither username nor
        // password is in prefs.
        waitFor("the login screen") { activity.shown("LoginFragment") != null }
        assertNull(activity.prefs().getString("username", null))
        assertNull(activity.prefs().getString("password", null))

        // Only the new password is typed here, so a successful login shows that the reset took
        // effect.
        activity.logIn(email, "newpass456")
        activity.awaitLoggedIn(email)
    }

    @Test
    fun leavingAResetStepBeforeItsAnswerKeepsTheScreensWorking() {
        val (activity, email) = openPasswordResetForAnExistingAccount()
        activity.type("FirstFragment", R.id.editTextEmail, email)
        // Back is pressed while the email request is still in flight. Once the answer comes, the
        // code screen must not open, and login stays in front.
        activity.submitThenLeave("FirstFragment", R.id.btnConfirm)
        assertNull(activity.fragment("SecondFragment"))
        assertNotNull(activity.shown("LoginFragment"))

        activity.click("LoginFragment", R.id.btnFindPassword)
        activity.type("FirstFragment", R.id.editTextEmail, email)
        activity.enterTheMailedCode(email)
        // Leaving the code screen the same way keeps the new password screen from opening and puts
        // the email screen back in front.
        activity.submitThenLeave("SecondFragment", R.id.btnConfirm)
        assertNull(activity.fragment("ResetPasswordFragment"))
        assertNotNull(activity.shown("FirstFragment"))

        // The email screen still holds the email typed earlier, so confirming it sends the step
        // again.
        activity.enterTheMailedCode(email)
        activity.click("SecondFragment", R.id.btnConfirm)
        waitFor("the new password screen") { activity.shown("ResetPasswordFragment") != null }
        activity.type("ResetPasswordFragment", R.id.editTextPassword, "newpass456")
        activity.type("ResetPasswordFragment", R.id.editTextRePassword, "newpass456")
        // The final answer lands after the screen is left, yet its toast still shows. Back from
        // the new password screen leaves the code screen in front, not login.
        activity.submitThenLeave("ResetPasswordFragment", R.id.btnSubmit)
        assertEquals("Password changed", toast())
        assertNotNull(activity.shown("SecondFragment"))
    }
}
