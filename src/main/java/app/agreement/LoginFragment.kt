/*
 * Shows a username and password form and posts the credentials to a login endpoint, with a loading
 * dialog shown until a nested Retrofit callback answers. Every parsed response is passed to the
 * SDK's login listener. On success, the user id, token and username are stored in shared
 * preferences, login events are sent to Adjust, Firebase and Facebook, and the fragments in the
 * SDK container are removed. The register and find-password buttons hide this fragment and show,
 * or first add, the fragments tagged "RegFragment" and "FirstFragment", passing "LoginFragment" as
 * their back target. onResume refills the fields from the same preferences once a login has been
 * stored.
 */
package app.agreement

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import app.api.ApiClient
import app.api.AuthApi
import app.util.LoadingDialog
import com.bravero.R
import com.bravero.api.CrApplication
import com.bravero.api.CrResponse
import com.bravero.api.CrSdk
import com.bravero.api.CrStatusCode
import com.bravero.params.CredentialsParams
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Short toast on the application context; the text is set again after creation.
private fun showToast(text: String) {
    val toast = Toast.makeText(CrApplication.context, text, Toast.LENGTH_SHORT)
    toast.setText(text)
    toast.show()
}

class LoginFragment : Fragment() {

    private val requests = mutableMapOf<Any, Any>()
    /**
     * Back-target tag read from arguments in onCreate; a missing key becomes the string "null"
     * through toString.
     */
    private var preFragment = ""
    /**
     * Whether the password field shows plain text; it starts false, so the first tap switches to
     * visible text.
     */
    private var passwordVisible = false
    private lateinit var progressDialog: LoadingDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_login, container, false)
        progressDialog = LoadingDialog(requireContext(), R.style.ProgressDialogStyle)

        view.findViewById<TextView>(R.id.btnBack).setOnClickListener { onBackClicked() }
        val passwordToggleImageView = view.findViewById<ImageView>(R.id.textVisiblePassword)
        val passwordTextView = view.findViewById<EditText>(R.id.editTextPassword)
        passwordToggleImageView.setOnClickListener { onTogglePasswordClicked(passwordToggleImageView, passwordTextView) }

        view.findViewById<TextView>(R.id.btnRegister).setOnClickListener { onRegisterClicked() }
        view.findViewById<TextView>(R.id.btnFindPassword).setOnClickListener { onFindPasswordClicked() }
        // The same password view is passed in that the toggle changes, so login reads the field as
        // the user sees it.
        view.findViewById<TextView>(R.id.btnLogin).setOnClickListener { onLoginClicked(view, passwordTextView) }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requests.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            preFragment = args.getString("pre_fragment").toString()
        }

        // Enabled for as long as this fragment's lifecycle allows, so back presses go to
        // returnToPrevious instead of the activity's default handling.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackClicked()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Prefill the last saved credentials once a user has logged in
        val preferences = CrApplication.context.getSharedPreferences("thales", Context.MODE_PRIVATE)
        // 0 is the default returned when no id is stored, so the fields are filled only after a
        // login has saved a non-zero id; a successful login removes "password", so that field then
        // receives the empty default.
        if (preferences.getInt("userId", 0) != 0) {
            view?.let {
                it.findViewById<TextView>(R.id.editTextUsername).text = preferences.getString("username", "")
                it.findViewById<TextView>(R.id.editTextPassword).text = preferences.getString("password", "")
            }
        }
    }

    private fun onTogglePasswordClicked(passwordToggleImageView: ImageView, passwordTextView: EditText) {
        // The if-expression sets the icon and input type and yields the new flag; e.g. when the
        // flag is false, the show icon and the visible-password type are set and true is stored.
        passwordVisible = if (passwordVisible) {
            passwordToggleImageView.setImageResource(R.drawable.cr_toggle_hide)
            passwordTextView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            false
        } else {
            passwordToggleImageView.setImageResource(R.drawable.cr_toggle_show)
            passwordTextView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            true
        }
        // Puts the caret back at the end of the text after the input type changes.
        passwordTextView.setSelection(passwordTextView.text.length)
    }

    private fun onLoginClicked(view: View, passwordTextView: EditText) {

        val username = view.findViewById<EditText>(R.id.editTextUsername).text.trim().toString()
        // The password is trimmed as well, so leading and trailing spaces are never sent.
        val password = passwordTextView.text.trim().toString()
        if (username.isEmpty() || password.isEmpty()) {
            showToast("Username and password cannot be empty!")
            return
        }

        progressDialog.show()
        val params = CredentialsParams(username, password)
        // Asynchronous; the callback keeps a reference to this fragment until the call finishes.
        ApiClient.retrofit.create(AuthApi::class.java).login(params.toMap()).enqueue(LoginCallback(this, username))
    }

    /**
     * Keeps the username as it was submitted, so that exact value is saved on success.
     */
    private class LoginCallback(private val loginFragment: LoginFragment, private val username: String) : Callback<CrResponse> {

        override fun onFailure(call: Call<CrResponse>, t: Throwable) {
            loginFragment.progressDialog.dismiss()
            showToast("Data Parsing Error. Contact Support.")
        }

        override fun onResponse(call: Call<CrResponse>, response: Response<CrResponse>) {
            loginFragment.progressDialog.dismiss()
            if (response.isSuccessful && response.body() != null) {
                val loginResponse = response.body()!!

                // The listener receives every parsed response, failed logins included, before the
                // status code is checked here.
                CrSdk.instance.loginListener.callback(loginResponse)
                if (loginResponse.code == CrStatusCode.SUCCESS) {
                    CrApplication.context.getSharedPreferences("thales", Context.MODE_PRIVATE).edit().apply {
                        // A SUCCESS response must carry userId; the !! throws NullPointerException
                        // otherwise, before anything is written.
                        putInt("userId", loginResponse.userId!!)
                        putString("token", loginResponse.token)
                        putString("username", username)
                        remove("password")
                        // This is the editor's apply, inside Kotlin's apply scope; it writes to
                        // disk asynchronously, while reads on the same preferences see the values
                        // at once.
                        apply()
                    }
                    //App Analytics
                    Adjust.trackEvent(AdjustEvent("ADJUST_LOGIN_EVENT_TOKEN"))
                    // Firebase receives the standard login event with method "default", and
                    // Facebook a matching completed-login event.
                    val firebaseBundle = Bundle()
                    firebaseBundle.putString(FirebaseAnalytics.Param.METHOD, "default")
                    CrSdk.instance.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, firebaseBundle)
                    val facebookBundle = Bundle()
                    facebookBundle.putString("fb_login_method", "default")
                    AppEventsLogger.newLogger(CrApplication.context).logEvent("fb_mobile_complete_login", facebookBundle)

                    // Close every SDK fragment after a successful login
                    try {
                        // requireActivity throws IllegalStateException if the fragment has already
                        // left its activity, and popBackStack throws it after the state has been
                        // saved; both are caught and ignored, leaving the fragments in place.
                        val fragmentManager = loginFragment.requireActivity().supportFragmentManager
                        // Only fragments whose container id is the SDK container are removed, each
                        // in its own commitAllowingStateLoss transaction, so the removal does not
                        // throw after the activity has saved its state.
                        for (fragment in fragmentManager.fragments.filter { it.id == CrSdk.instance.sdkContainer }) {
                            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
                        }
                        // A null name with the inclusive flag pops every entry on the back stack.
                        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    } catch (e: java.lang.IllegalStateException) {
                    }
                } else {
                    // Any other status shows the server message and keeps the form open.
                    showToast(loginResponse.msg)
                }
            } else {
                showToast("Server Error. Contact Support.")
            }
        }
    }

    private fun onRegisterClicked() {
        // An existing register fragment is reused so a second one is not stacked.
        val fragment = requireActivity().supportFragmentManager.findFragmentByTag("RegFragment")
        if (fragment != null) {
            requireActivity().supportFragmentManager.beginTransaction().hide(this).show(fragment).commit()
        } else {
            requireActivity()
                .supportFragmentManager
                .beginTransaction()
                .add(CrSdk.instance.sdkContainer, RegisterFragment().apply {
                    // "LoginFragment" is the tag that lets the register screen find this fragment
                    // again on back.
                    arguments = Bundle().apply { putString("pre_fragment", "LoginFragment") }
                }, "RegFragment")
                .hide(this)
                .commit()
        }
    }

    private fun onFindPasswordClicked() {
        val fragment = requireActivity().supportFragmentManager.findFragmentByTag("FirstFragment")
        if (fragment != null) {
            requireActivity().supportFragmentManager.beginTransaction().hide(this).show(fragment).commit()
        } else {
            requireActivity()
                .supportFragmentManager
                .beginTransaction()
                .add(CrSdk.instance.sdkContainer, EmailFragment().apply {
                    // Added under "FirstFragment", the tag EmailFragment's callback gives
                    // VerifyCodeFragment as its back target.
                    arguments = Bundle().apply { putString("pre_fragment", "LoginFragment") }
                }, "FirstFragment")
                .hide(this)
                .commit()
        }
    }

    private fun onBackClicked() {
        returnToPrevious()
    }

    private fun returnToPrevious() {
        requireActivity().supportFragmentManager.findFragmentByTag(preFragment)?.let {
            // Nothing happens when no fragment carries preFragment's tag, so back then leaves this
            // screen as it is.
            requireActivity().supportFragmentManager.beginTransaction().hide(this).remove(this).show(it).commit()
        }
    }
}
