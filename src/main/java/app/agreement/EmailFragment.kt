/*
 * Collects an email address, checks it locally, and posts it to the first step of an auth flow
 * through Retrofit, with a loading dialog shown while the call runs. On a SUCCESS or AHEAD status,
 * the nested callback hides this fragment and shows the fragment tagged "SecondFragment", first
 * adding a VerifyCodeFragment that carries the email if none exists. Back, by button or system
 * back, hides and removes this fragment and shows the fragment whose tag arrived in the
 * "pre_fragment" argument. progressDialog is created in onCreateView, so submitting and the
 * callbacks rely on the view having been created first.
 */
package app.agreement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import app.api.ApiClient
import app.api.AuthApi
import app.util.LoadingDialog
import com.bravero.R
import com.bravero.api.CrApplication
import com.bravero.api.CrSdk
import com.bravero.api.CrStatusCode
import com.bravero.params.EmailParams
import com.bravero.response.DefaultResponse
import java.util.regex.Pattern
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Short toast on the application context; the text is set again after creation.
private fun showToast(text: String) {
    val toast = Toast.makeText(CrApplication.context, text, Toast.LENGTH_SHORT)
    toast.setText(text)
    toast.show()
}

class EmailFragment : Fragment() {

    private val requests = mutableMapOf<Any, Any>()
    /**
     * Tag of the fragment to go back to; stays empty when there are no arguments, and a missing
     * key becomes the string "null" through toString, so returnToPrevious finds a fragment only if
     * one carries that exact tag.
     */
    private var preFragment = ""
    /**
     * Assigned in onCreateView; reading it before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var progressDialog: LoadingDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_first, container, false)
        progressDialog = LoadingDialog(requireContext(), R.style.ProgressDialogStyle)

        view.findViewById<LinearLayout>(R.id.btnBack).setOnClickListener { onBackClicked() }
        view.findViewById<TextView>(R.id.btnConfirm).setOnClickListener { submitEmail(view) }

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

        // Registered with this fragment as lifecycle owner, so it goes away with the fragment;
        // being enabled, it takes each back press while active, and the activity's default back
        // handling does not run.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackClicked()
            }
        })
    }

    private fun submitEmail(view: View) {
        // Trimmed, so surrounding spaces neither pass the empty check nor reach the pattern and
        // the server.
        val email = view.findViewById<EditText>(R.id.editTextEmail).text.trim().toString()
        if (email.isEmpty()) {
            showToast("Email address cannot be empty.")
            return
        }
        // Email format check
        if (!Pattern.compile("^[a-zA-Z0-9!#$%&\\'*+\\\\/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#$%&'*+\\\\/=?^_`{|}~-]+)*@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?$").matcher(email).matches()) {
            showToast("Invalid email address")
            return
        }

        // The dialog is shown only after both checks pass, and every callback path dismisses it.
        progressDialog.show()
        val params = EmailParams(email)
        // The call runs asynchronously; Retrofit on Android delivers the callback on the main
        // thread, so it may touch views and fragment transactions.
        ApiClient.retrofit.create(AuthApi::class.java).submitStepOne(params.toMap()).enqueue(EmailCallback(this, email))
    }


    /**
     * Keeps the fragment and the email that was sent, so the next step receives that exact address
     * even if the field changes before the response arrives.
     */
    private class EmailCallback(private val emailFragment: EmailFragment, private val email: String) : Callback<DefaultResponse> {

        override fun onFailure(call: Call<DefaultResponse>, t: Throwable) {
            emailFragment.progressDialog.dismiss()
            // Reached for network errors and for exceptions while converting the body, not for
            // HTTP error codes.
            showToast("Data Parsing Error. Contact Support.")
        }

        override fun onResponse(call: Call<DefaultResponse>, response: Response<DefaultResponse>) {
            emailFragment.progressDialog.dismiss()
            if (response.isSuccessful && response.body() != null) {
                val stepOneResponse = response.body()!!
                // Codes 0 and 1 both continue to the next step; 1 also shows the server message
                if (stepOneResponse.code == CrStatusCode.SUCCESS || stepOneResponse.code == CrStatusCode.AHEAD) {
                    if (stepOneResponse.code == CrStatusCode.AHEAD) {
                        showToast(stepOneResponse.msg)
                    }
                    // The response can arrive after the fragment has left its activity; activity
                    // is then null, and requireActivity below would throw.
                    if (emailFragment.activity == null) return
                    // An existing verification fragment is reused rather than a second one added;
                    // its arguments, including the email, are not updated here.
                    val fragment = emailFragment.requireActivity().supportFragmentManager.findFragmentByTag("SecondFragment")
                    if (fragment != null) {
                        emailFragment.requireActivity().supportFragmentManager.beginTransaction()
                            .hide(emailFragment)
                            .show(fragment)
                            .commit()
                    } else {
                        // Adds the verification step to the SDK container under "SecondFragment"
                        // and gives it "FirstFragment", the tag LoginFragment uses for this
                        // fragment, as its back target.
                        emailFragment.requireActivity()
                            .supportFragmentManager
                            .beginTransaction()
                            .add(CrSdk.instance.sdkContainer, VerifyCodeFragment().apply {
                                arguments = Bundle().apply {
                                    putString("pre_fragment", "FirstFragment")
                                    putString("email", this@EmailCallback.email)
                                }
                            }, "SecondFragment")
                            .hide(emailFragment)
                            .commit()
                    }
                } else {
                    // Any other status shows the server message and leaves the user on this
                    // screen.
                    showToast(stepOneResponse.msg)
                }
            } else {
                // Covers non-2xx HTTP status and a 2xx response with no body.
                showToast("Server Error. Contact Support.")
            }
        }
    }

    private fun onBackClicked() {
        returnToPrevious()
    }

    private fun returnToPrevious() {
        requireActivity().supportFragmentManager.findFragmentByTag(preFragment)?.let {
            // Hiding, removing and showing happen in one transaction without a back-stack entry,
            // so this fragment is gone once the previous one reappears.
            requireActivity().supportFragmentManager.beginTransaction().hide(this).remove(this).show(it).commit()
        }
    }
}
