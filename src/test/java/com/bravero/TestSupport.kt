/*
 * Shared test helpers. StandIn keeps the backend process listening on the BaseUrl port, and
 * launchExample starts it along with the example host. The other helpers find SDK screens by
 * fragment tag to tap, type and read toasts. waitFor is the one way to wait: Retrofit posts its
 * answers to the main looper from another thread, so waitFor idles that looper in a loop until the
 * condition holds.
 */
package com.bravero

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.api.ApiClient
import app.api.AuthApi
import com.bravero.api.CrResponse
import com.bravero.example.ExampleActivity
import com.bravero.params.RegisterParams
import java.io.File
import java.net.Socket
import java.net.URI
import java.net.URL
import java.util.Properties
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The backend stand-in (stubs/backend.py), started by the tests when nothing serves its port. */
object StandIn {
    private val baseUrl = URI(
        Properties().apply { File("src/main/assets/config.properties").inputStream().use { load(it) } }
            .getProperty("BaseUrl")
    )
    /**
     * Stays null when something else already served the port, because ensureRunning then starts
     * nothing.
     */
    private var process: Process? = null
    val port get() = baseUrl.port

    /**
     * Destroys the started process when the JVM exits.
     */
    init {
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
    }

    /**
     * A plain TCP connect; any IOException means nothing is listening yet.
     */
    fun listening() = try {
        Socket(baseUrl.host, baseUrl.port).close(); true
    } catch (e: java.io.IOException) {
        false
    }

    fun ensureRunning() {
        if (listening()) return
        // Output goes to target/backend.log. waitFor then polls the port and gives up after its
        // 500 tries.
        process = ProcessBuilder("python3", "stubs/backend.py")
            .redirectErrorStream(true).redirectOutput(File("target/backend.log")).start()
        waitFor("the backend stand-in") { listening() }
    }

    /** Ends the stand-in that the tests started; the next ensureRunning starts a new one. */
    fun stop() {
        process!!.destroy()
        process!!.waitFor()
        process = null
    }

    /** The code that stepOne mailed to this address. */
    fun mailedCode(email: String): String =
        Regex("\"code\": \"(\\d+)\"").find(URL("${baseUrl}outbox?email=$email").readText())!!.groupValues[1]
}

/**
 * Each of up to 500 tries runs everything queued on the main looper, checks the condition, then
 * sleeps 20 ms, about 10 seconds of sleep in all.
 */
fun waitFor(what: String, condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/**
 * setup takes the activity through create, start and resume. The extra idle runs what those steps
 * posted before the caller looks for screens.
 */
fun launchExample(): ExampleActivity {
    StandIn.ensureRunning()
    val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

fun ExampleActivity.prefs() = getSharedPreferences("thales", Context.MODE_PRIVATE)

fun ExampleActivity.fragment(tag: String): Fragment? = supportFragmentManager.findFragmentByTag(tag)

/**
 * Returns null for a fragment that is added but hidden, such as register while the agreement
 * covers it.
 */
fun ExampleActivity.shown(tag: String): Fragment? = fragment(tag)?.takeIf { it.isVisible }

/**
 * The screen must be visible, or the !! fails. Idling afterward puts any resulting toast in place.
 */
fun ExampleActivity.click(tag: String, id: Int) {
    shown(tag)!!.requireView().findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps [id], leaves the screen with back before the request that it sent is answered, then waits for the answer. */
fun ExampleActivity.submitThenLeave(tag: String, id: Int) {
    shown(tag)!!.requireView().findViewById<View>(id).performClick()
    onBackPressedDispatcher.onBackPressed()
    // Applies the back navigation now, so the answer lands after the screen is left. The wait ends
    // only once a dialog exists and is no longer showing, so it times out if no dialog was ever
    // shown.
    supportFragmentManager.executePendingTransactions()
    waitFor("the answer") { ShadowDialog.getLatestDialog()?.isShowing == false }
}

/**
 * Uses fragment rather than shown, and sets the text without idling the looper.
 */
fun ExampleActivity.type(tag: String, id: Int, text: String) {
    fragment(tag)!!.requireView().findViewById<TextView>(id).text = text
}

/**
 * Login is reached through register because the login button stays hidden until a user is saved.
 */
fun ExampleActivity.openLoginFromRegister() {
    click("MainFragment", R.id.newBtnGoReg)
    click("RegFragment", R.id.btnToFirstPage)
}

fun ExampleActivity.logIn(email: String, password: String) {
    type("LoginFragment", R.id.editTextUsername, email)
    type("LoginFragment", R.id.editTextPassword, password)
    click("LoginFragment", R.id.btnLogin)
}

/** An account made on the stand-in through the SDK's own register call, without its screens. */
fun registerAccount(email: String, password: String = "secret123"): CrResponse =
    ApiClient.retrofit.create(AuthApi::class.java).register(RegisterParams(email, password, 1).toMap()).execute().body()!!

/**
 * Reading leaves the toast in place, so a later check can still see an old toast with the same
 * text.
 */
fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/**
 * nanoTime keeps each email new to the backend across tests.
 */
fun uniqueEmail() = "player${System.nanoTime()}@example.com"
