/*
 * Registration screen shown in the SDK's fragment container. It checks an email-style username and
 * a password form on the client, then sends a register request with Retrofit. On success it saves
 * the session in shared preferences, logs sign-up analytics and clears every fragment from the
 * container. Navigation to the login, agreement and previous screens uses fragment-manager
 * transactions, with fragments found by tag and the caller named in a "pre_fragment" argument.
 * onCreate reads that argument first; onCreateView then builds the loading dialog and click
 * listeners that submit relies on.
 */
package app.agreement

import android.app.Activity
import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.api.ApiClient
import app.api.AuthApi
import app.util.LoadingDialog
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.bravero.R
import com.bravero.api.CrApplication
import com.bravero.api.CrResponse
import com.bravero.api.CrSdk
import com.bravero.api.CrStatusCode
import com.bravero.params.RegisterParams
import java.util.regex.Matcher
import java.util.regex.Pattern
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterFragment : Fragment() {
    private val cache = mutableMapOf<Any, Any>()
    /**
     * Assigned in onCreateView, so it exists before any submit click can reach it.
     */
    private lateinit var progressDialog: LoadingDialog
    /**
     * Tag of the fragment to return to; navigateBack looks it up by this value.
     */
    private var preFragment = ""
    /**
     * Starts true and is flipped only by onAgreementToggle, which also swaps the checkbox
     * background to match.
     */
    private var agreementChecked = true
    companion object {
        const val defaultCode = Activity.RESULT_CANCELED
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_reg, container, false)
        progressDialog = LoadingDialog(requireContext(), R.style.ProgressDialogStyle)
        val agreementButton = view.findViewById<TextView>(R.id.btnRegisterRules)
        agreementButton.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        val backButton = view.findViewById<TextView>(R.id.btnBack)
        val loginButton = view.findViewById<TextView>(R.id.btnToFirstPage)
        val checkboxAgreement = view.findViewById<CheckBox>(R.id.agreementCheckbox)
        val submitButton = view.findViewById<TextView>(R.id.btnRegSubmit)

        backButton.setOnClickListener {
            navigateBack()
        }

        loginButton.setOnClickListener {
            onLoginClick()
        }

        agreementButton.setOnClickListener {
            onAgreementClick()
        }

        checkboxAgreement.setOnClickListener {
            onAgreementToggle(checkboxAgreement)
        }

        submitButton.setOnClickListener {
            onSubmitClick(view, checkboxAgreement)
        }

        return view
    }


    override fun onDestroyView() {
        super.onDestroyView()
        cache.clear()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Appending "" turns a missing "pre_fragment" string into the text "null", so no fragment
        // matches it and navigateBack then does nothing.
        arguments?.let { preFragment = it.getString("pre_fragment") + "" }
        // Using this fragment as the lifecycle owner ties the callback to this fragment, so system
        // back goes through navigateBack only while it is active.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    navigateBack()
                }
            }
        )
    }

    private fun navigateBack() {
        // The previous fragment is looked up by the tag saved in onCreate; if none is found, this
        // screen stays visible.
        val fragment = requireActivity().supportFragmentManager.findFragmentByTag(preFragment)
        if (fragment != null) {
            // Removing this fragment in the same transaction that shows the previous one discards
            // the typed form.
            requireActivity().supportFragmentManager
                .beginTransaction().hide(this).remove(this).show(fragment).commit()
        }
    }

    private fun onAgreementToggle(checkboxAgreement: CheckBox) {
        agreementChecked = if (agreementChecked) {
            checkboxAgreement.setBackgroundResource(R.drawable.cr_checkbox_unselect)
            false
        } else {
            checkboxAgreement.setBackgroundResource(R.drawable.cr_checkbox_select)
            true
        }
    }

    /**
     * Reuses an existing LoginFragment if one is tagged; otherwise it adds one that is told to
     * return here.
     */
    private fun onLoginClick() {
        val fragment = requireActivity().supportFragmentManager.findFragmentByTag("LoginFragment")
        if (fragment != null) {
            // Hiding instead of removing keeps this fragment and its typed fields alive for a
            // later return.
            requireActivity().supportFragmentManager
                .beginTransaction().hide(this).show(fragment).commit()
        } else {
            requireActivity().supportFragmentManager
                .beginTransaction()
                .add(CrSdk.instance.sdkContainer, LoginFragment().apply {
                    // "RegFragment" is passed under the same "pre_fragment" key that this fragment
                    // reads in onCreate.
                    arguments = Bundle().apply { putString("pre_fragment", "RegFragment") }
                }, "LoginFragment")
                .hide(this)
                .commit()
        }
    }

    private fun onAgreementClick() {
        // A new AgreementFragment is added on every click, even if one already exists; this screen
        // is only hidden.
        requireActivity().supportFragmentManager
            .beginTransaction()
            .add(CrSdk.instance.sdkContainer, AgreementFragment().apply {
                arguments = Bundle().apply { putString("pre_fragment", "RegFragment") }
            }, "AgreementFragment")
            .hide(this)
            .commit()
    }

    /**
     * Checks run in a fixed order: empty fields, username and password format, matching passwords,
     * then the checkbox. The first failure shows a toast and stops; only when all pass is the
     * request sent.
     */
    private fun onSubmitClick(view: View, checkbox: CheckBox) {
        //经过用户名密码和协议勾选状态
        val username = view.findViewById<EditText>(R.id.editTextUsername).text.toString().trim()
        // Both passwords are trimmed before comparing, so "abc123 " and "abc123" count as equal.
        val password = view.findViewById<EditText>(R.id.editTextPassword).text.toString().trim()
        val rePassword = view.findViewById<EditText>(R.id.editTextRePassword).text.toString().trim()

        if (username.isEmpty() || password.isEmpty()) {
            ToastHelper.showToast(CrApplication.context, "Username and password can't be empty!")
            return
        }

        val emailPattern =
            "^[a-zA-Z0-9!#$%&\\'*+\\\\/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#$%&'*+\\\\/=?^_`{|}~-]+)*@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?$"
        val emailMatcher: Matcher = Pattern.compile(emailPattern).matcher(username)

        // matches() needs the whole password to fit: 6 to 20 ASCII letters or digits. "abc123"
        // passes, "abc12" is too short and "abc_123" fails on the underscore.
        val passPattern = "[0-9a-zA-Z]{6,20}"
        val passMatcher: Matcher = Pattern.compile(passPattern).matcher(password)

        if (!emailMatcher.matches() || !passMatcher.matches()) {
            ToastHelper.showToast(CrApplication.context, "Invalid Username or password!")
            return
        }

        if (password != rePassword) {
            ToastHelper.showToast(CrApplication.context, "Two passwords not same! Please re-enter!")
            return
        }

        if (!checkbox.isChecked) {
            ToastHelper.showToast(CrApplication.context, "Please Accept User Agreement!")
            return
        } else {

            progressDialog.show()

            // The values come from the trimmed fields already checked above.
            val params = RegisterParams(username, password, 1)
            ApiClient.retrofit
                .create(AuthApi::class.java)
                .register(params.toMap()).enqueue(object : Callback<CrResponse> {
                    // Network or conversion failures land here; the dialog is closed before the
                    // toast so it never stays open.
                    override fun onFailure(call: Call<CrResponse>, t: Throwable) {
                        progressDialog.dismiss()
                        ToastHelper.showToast(CrApplication.context, "Data Parsing Error. Contact Support.")
                    }

                    override fun onResponse(
                        call: Call<CrResponse>, response: Response<CrResponse>
                    ) {
                        progressDialog.dismiss()
                        // This default is shown for a non-2xx response, a null body, or a failure
                        // code with no message.
                        var msg = "Server Error. Contact Support."
                        if (response.isSuccessful && response.body() != null) {
                            val responseBody = response.body()!!
                            // The listener gets every parsed body, whether the code is success or
                            // failure.
                            CrSdk.instance.loginListener.callback(responseBody)
                            if (responseBody.code == CrStatusCode.SUCCESS) {
                                val editor = CrApplication.context
                                    .getSharedPreferences("thales", Context.MODE_PRIVATE).edit()
                                // The !! throws if a success response has no userId, before
                                // apply() can write anything.
                                editor.putInt("userId", responseBody.userId!!)
                                editor.putString("token", responseBody.token)
                                editor.putString("username", username)
                                // Any stored password is dropped, so only userId, token and
                                // username stay for the session.
                                editor.remove("password")
                                editor.apply()

                                Adjust.trackEvent(AdjustEvent("YOUR_ADJUST_EVENT_TOKEN"))
                                val firebaseBundle = Bundle()
                                firebaseBundle.putString("method", "email")
                                CrSdk.instance.firebaseAnalytics.logEvent("sign_up", firebaseBundle)
                                val logger: AppEventsLogger =
                                    AppEventsLogger.newLogger(CrApplication.context)
                                val facebookBundle = Bundle()
                                facebookBundle.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "email")
                                logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, facebookBundle)

                                // requireActivity throws IllegalStateException if the fragment has
                                // detached by the time the response arrives; catching it skips the
                                // cleanup and the toast.
                                try {
                                    val fm = requireActivity().supportFragmentManager
                                    // Every fragment in the SDK container, this one included, is
                                    // removed. commitAllowingStateLoss lets this run even after
                                    // the activity state is saved.
                                    for (fragment in fm.fragments.filter { it.id == CrSdk.instance.sdkContainer }) {
                                        fm.beginTransaction().remove(fragment).commitAllowingStateLoss()
                                    }
                                    // Popping to the root with the inclusive flag clears every
                                    // back-stack entry.
                                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                                } catch (e: IllegalStateException) {
                                }
                                // Returning here skips the error toast below.
                                return
                            } else {
                                // A non-success code shows the server's message, or the default if
                                // it has none.
                                msg = responseBody.msg ?: msg
                            }
                        }
                        Toast.makeText(CrApplication.context, msg, Toast.LENGTH_SHORT).apply {
                            setText(msg)
                        }.show()
                    }
                })
        }
        return
    }

}
