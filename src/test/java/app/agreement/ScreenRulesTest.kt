/*
 * Checks the account screens' input rules and their error messages by typing each case and
 * comparing the latest toast. Refusals made on the screen can be read straight after the click.
 * Answers from the server need waitFor, because they reach the main looper only after the request
 * finishes. The last test swaps the backend for a small HttpServer on the same port, showing the
 * message for a bad answer and for no answer. It then restarts the usual backend.
 */
package app.agreement

import android.text.InputType
import android.widget.CheckBox
import android.widget.EditText
import com.bravero.R
import com.bravero.StandIn
import com.bravero.click
import com.bravero.example.ExampleActivity
import com.bravero.fragment
import com.bravero.launchExample
import com.bravero.logIn
import com.bravero.openLoginFromRegister
import com.bravero.registerAccount
import com.bravero.shown
import com.bravero.toast
import com.bravero.type
import com.bravero.uniqueEmail
import com.bravero.waitFor
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The checks and error paths that the account screens rest on. */
@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest {

    /**
     * Fills all three fields, taps submit and returns the latest toast. That toast already holds
     * any refusal made on the screen. A server's answer comes later, so callers wait for it
     * instead.
     */
    private fun ExampleActivity.register(email: String, password: String, repeat: String): String? {
        type("RegFragment", R.id.editTextUsername, email)
        type("RegFragment", R.id.editTextPassword, password)
        type("RegFragment", R.id.editTextRePassword, repeat)
        click("RegFragment", R.id.btnRegSubmit)
        return toast()
    }

    @Test
    fun registerRefusesWhatItsChecksAndTheServerRefuse() {
        val activity = launchExample()
        activity.click("MainFragment", R.id.newBtnGoReg)

        // Each bad case meets one check: an empty username, a username that is not an email, a
        // five-letter password, a password with a hyphen, and two passwords that differ. The three
        // middle cases share one message.
        assertEquals("Username and password can't be empty!", activity.register("", "secret123", "secret123"))
        assertEquals("Invalid Username or password!", activity.register("player", "secret123", "secret123"))
        assertEquals("Invalid Username or password!", activity.register("a@example.com", "short", "short"))
        assertEquals("Invalid Username or password!", activity.register("a@example.com", "secret-123", "secret-123"))
        assertEquals("Two passwords not same! Please re-enter!", activity.register("a@example.com", "secret123", "secret124"))

        // The checkbox starts checked, so one click unchecks it. It is clicked again afterward so
        // that later registers pass the agreement check.
        val checkbox = activity.shown("RegFragment")!!.requireView().findViewById<CheckBox>(R.id.agreementCheckbox)
        checkbox.performClick()
        assertFalse(checkbox.isChecked)
        assertEquals("Please Accept User Agreement!", activity.register("a@example.com", "secret123", "secret123"))
        checkbox.performClick()

        // This email is taken over the API first, so only the server can refuse it.
        val taken = uniqueEmail()
        registerAccount(taken)
        activity.register(taken, "secret123", "secret123")
        waitFor("the server's msg") { toast() == "Username already exists" }
    }

    @Test
    fun theLoginScreenChecksTogglesAndLinks() {
        val activity = launchExample()
        activity.openLoginFromRegister()

        // Empty fields are refused on the screen. An email with no account reaches the server and
        // gets its msg.
        activity.logIn("", "")
        assertEquals("Username and password cannot be empty!", toast())
        activity.logIn(uniqueEmail(), "secret123")
        waitFor("the server's msg") { toast() == "Wrong username or password" }

        // Each tap on textVisiblePassword flips the input type between the visible and the hidden
        // password variation.
        val password = activity.fragment("LoginFragment")!!.requireView().findViewById<EditText>(R.id.editTextPassword)
        activity.click("LoginFragment", R.id.textVisiblePassword)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
        activity.click("LoginFragment", R.id.textVisiblePassword)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType)

        // Register's link leads back to login, whose find-password link opens the reset's email
        // screen.
        activity.click("LoginFragment", R.id.btnRegister)
        assertNotNull(activity.shown("RegFragment"))
        activity.click("RegFragment", R.id.btnToFirstPage)
        activity.click("LoginFragment", R.id.btnFindPassword)
        assertNotNull(activity.shown("FirstFragment"))
    }

    @Test
    fun aFailedRequestSaysWhetherTheServerAnsweredBadlyOrNotAtAll() {
        val activity = launchExample()
        activity.click("MainFragment", R.id.newBtnGoReg)
        // Stops the backend to free its port for the HttpServer below. The finally block starts
        // the usual backend again even if a wait fails.
        StandIn.stop()
        try {
            val broken = HttpServer.create(InetSocketAddress("localhost", StandIn.port), 0)
            // Every path except register answers 500 with no body, since a length of -1 means no
            // response body.
            broken.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
            // Register answers 200 with a refusal code and no msg, so the screen must fall back to
            // its default text.
            broken.createContext("/ppDppppq/register") {
                val refusalWithoutMsg = """{"code":1}""".toByteArray()
                it.sendResponseHeaders(200, refusalWithoutMsg.size.toLong())
                it.responseBody.use { body -> body.write(refusalWithoutMsg) }
            }
            broken.start()
            activity.register("a@example.com", "secret123", "secret123")
            waitFor("the default msg") { toast() == "Server Error. Contact Support." }
            activity.click("RegFragment", R.id.btnToFirstPage)

            // The next expected toast has the same text as the last one, so the old toast is
            // cleared first; otherwise the wait would pass at once.
            ShadowToast.reset()
            activity.logIn("a@example.com", "secret123")
            waitFor("the server error") { toast() == "Server Error. Contact Support." }
            // With this server stopped, nothing answers, and login shows a message different from
            // the 500 case.
            broken.stop(0)

            activity.logIn("a@example.com", "secret123")
            waitFor("the failure") { toast() == "Data Parsing Error. Contact Support." }
        } finally {
            StandIn.ensureRunning()
        }
    }
}
