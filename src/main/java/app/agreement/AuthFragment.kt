/*
 * Shows the sign-in screen: Google and Facebook buttons, plus either a login or a register button,
 * and trades a provider token for a server session. Google runs from the button through the result
 * launcher to onGoogleSignInResult and then google_login; Facebook runs through
 * startFacebookLogin, either straight away with a live cached token or via FacebookLoginCallback,
 * into facebook_login. Both server calls pass the response body to CrSdk's loginListener. On a
 * SUCCESS code they save userId and token in the "thales" preferences, record analytics through
 * trackEvent and call logOutFacebookAndClose. The saved userId is what onCreateView later reads to
 * choose between the login and register buttons.
 */
package app.agreement

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.bravero.R
import com.bravero.api.CrApplication
import com.bravero.api.CrResponse
import com.bravero.api.CrSdk
import com.bravero.api.CrStatusCode
import com.bravero.params.AccessTokenParams
import com.bravero.params.IdTokenParams
import app.api.ApiClient
import app.api.AuthApi
import app.util.LoadingDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AuthFragment : Fragment() {
    /**
     * Built in onCreateView before any button listener is set, so launchGoogleSignIn can always
     * read signInIntent from it.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient

    /**
     * Created in onCreateView; startFacebookLogin uses the same instance both to register
     * FacebookLoginCallback and to start LoginManager.logIn.
     */
    private lateinit var callbackManager: CallbackManager // 声明 callbackManager 为类属性
    companion object {
        const val DEFAULT_INDEX = 0
    }

    private val pendingRequests = mutableMapOf<String, Call<CrResponse>>()

    /**
     * Assigned in onCreateView; each server call shows it before enqueueing and dismisses it first
     * thing in both onResponse and onFailure.
     */
    lateinit var progressDialog: LoadingDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // 返回当前 fragment 的 view 布局，(R.layout.fragment_main)是新界面的 layout 布局。
        val view = inflater.inflate(R.layout.fragment_main, container, false)
        // The dialog needs this view's context, so it is only ready once the view is created,
        // which is also when the buttons that start a login exist.
        progressDialog = LoadingDialog(requireContext(),R.style.ProgressDialogStyle)


        // 初始化 Google 登录
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.your_web_client_id))
            .build()

        mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)
        // 注册 Google 登录结果回调
        val googleSignInResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> onGoogleSignInResult(result) }

        // 获取按钮并设置点击事件监听器
        val googleBtn: Button = view.findViewById(R.id.newBtnGoGoogle)
        // The click lambda captures the launcher registered just above, so the sign-in result
        // comes back to onGoogleSignInResult.
        googleBtn.setOnClickListener { launchGoogleSignIn(googleSignInResultLauncher, it) }

        // 初始化 Facebook 登录
        callbackManager = CallbackManager.Factory.create()

        val facebookBtn: Button = view.findViewById(R.id.newBtnGoFacebook)
        facebookBtn.setOnClickListener { startFacebookLogin(it) }

        // 获取按钮并设置点击事件监听器
        val btnLogin: Button = view.findViewById(R.id.newBtnGoLogin)
        val btnRegister: Button = view.findViewById(R.id.newBtnGoReg)
        btnLogin.setOnClickListener { openLogin(it) }
        btnRegister.setOnClickListener { openRegister(it) }

        // The default 0 counts as no saved user; both login paths write a real userId here on
        // success.
        val sharedPrefs = CrApplication.context.getSharedPreferences("thales", Context.MODE_PRIVATE)
        val userId = sharedPrefs.getInt("userId", 0)
        // Exactly one of the two buttons is visible. For example, after a successful login stores
        // userId 42, the next view shows login and hides register; with nothing stored, register
        // shows instead.
        if (userId == 0 )
        {
            btnRegister.visibility = View.VISIBLE
            btnLogin.visibility = View.GONE
        } else {
            btnRegister.visibility = View.GONE
            btnLogin.visibility = View.VISIBLE
        }

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 使用 OnBackPressedDispatcher API 处理返回事件
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                logOutFacebookAndClose()
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 清理 pendingRequests
        pendingRequests.clear()
    }

    private fun google_login(idToken: String) {
        progressDialog.show()
        val request = IdTokenParams(idToken)
        val call = ApiClient.retrofit.create(AuthApi::class.java).loginWithGoogle(request.toMap())

        call.enqueue(object : Callback<CrResponse> {
            override fun onResponse(call: Call<CrResponse>, response: Response<CrResponse>) {
                progressDialog.dismiss()

                // An HTTP error status or an empty body both end in the generic server-error
                // toast, and no preferences change.
                if (response.isSuccessful && response.body() != null) {
                    val responseData = response.body()!!
                    // The listener receives every parsed body, whether or not its code is SUCCESS,
                    // before any local handling.
                    CrSdk.instance.loginListener.callback(responseData)
                    if (responseData.code == CrStatusCode.SUCCESS) {
                        val sharedPrefs = CrApplication.context.getSharedPreferences("thales", Context.MODE_PRIVATE)
                        sharedPrefs.edit {
                            // A SUCCESS body must carry userId, because the !! throws if it is
                            // null.
                            putInt("userId", responseData.userId!!)
                            putString("token", responseData.token)
                        }

                        // Only isReg == 1 counts as a new account; any other value, null included,
                        // is tracked as a login.
                        if (responseData.isReg == 1) {
                            trackEvent("google", "sign_up")
                        } else {
                            trackEvent("google", "login")
                        }
                        // The screen closes only on success; a failed code leaves it open so the
                        // user can try again.
                        logOutFacebookAndClose()
                    } else {
                        // 登录失败
                        val errorMsg = responseData.msg
                        Toast.makeText(CrApplication.context, errorMsg, Toast.LENGTH_SHORT).apply {
                            setText(errorMsg)
                            show()
                        }
                    }
                } else {
                    val errorMsg = "Server Error. Contact Support."
                    Toast.makeText(CrApplication.context, errorMsg, Toast.LENGTH_SHORT).apply {
                        setText(errorMsg)
                        show()
                    }
                }
            }

            // Retrofit calls this for transport errors and for a body it could not convert, so
            // neither the listener nor the preferences are touched.
            override fun onFailure(call: Call<CrResponse>, t: Throwable) {
                progressDialog.dismiss()

                val errorMsg = "Data Parsing Error. Contact Support."
                ToastHelper.showToast(CrApplication.context, errorMsg)
            }
        })
    }

    /**
     * Follows the same steps as google_login, with only the endpoint and the provider name passed
     * to trackEvent changed.
     */
    private fun facebook_login(accessToken: String) {
        progressDialog.show()
        val request = AccessTokenParams(accessToken)
        val call = ApiClient.retrofit.create(AuthApi::class.java)
            .loginWithFacebook(request.toMap())

        call.enqueue(object : Callback<CrResponse> {
            override fun onResponse(call: Call<CrResponse>, response: Response<CrResponse>) {
                progressDialog.dismiss()

                if (response.isSuccessful && response.body() != null) {
                    val responseData = response.body()!!
                    CrSdk.instance.loginListener.callback(responseData)
                    if (responseData.code == CrStatusCode.SUCCESS) {
                        val sharedPrefs = CrApplication.context.getSharedPreferences("thales", Context.MODE_PRIVATE)
                        sharedPrefs.edit {
                            putInt("userId", responseData.userId!!)
                            putString("token", responseData.token)
                        }

                        if (responseData.isReg == 1) {
                            trackEvent("facebook", "sign_up")
                        } else {
                            trackEvent("facebook", "login")
                        }

                        logOutFacebookAndClose()
                    } else {
                        // 登录失败
                        val errorMsg = responseData.msg
                        Toast.makeText(CrApplication.context, errorMsg, Toast.LENGTH_SHORT).apply {
                            setText(errorMsg)
                            show()
                        }
                    }
                } else {
                    val errorMsg = "Server Error. Contact Support."
                    Toast.makeText(CrApplication.context, errorMsg, Toast.LENGTH_SHORT).apply {
                        setText(errorMsg)
                        show()
                    }
                }
            }

            override fun onFailure(call: Call<CrResponse>, t: Throwable) {
                progressDialog.dismiss()

                val errorMsg = "Data Parsing Error. Contact Support."
                ToastHelper.showToast(CrApplication.context, errorMsg)
            }
        })
    }

    /**
     * Reuses the fragment tagged "LoginFragment" if one exists; otherwise it adds a new one under
     * that tag into CrSdk's container, so a later call finds it. In both cases this fragment is
     * hidden, not removed.
     */
    private fun openLogin(view: View) {
        // 隐藏 Fragment 并显示登录界面
        val loginFragment = requireActivity().supportFragmentManager.findFragmentByTag("LoginFragment")
        if (loginFragment != null) {
            requireActivity().supportFragmentManager.beginTransaction()
                .hide(this)
                .show(loginFragment)
                .commit()
        } else {
            val fragmentTransaction= requireActivity().supportFragmentManager.beginTransaction()
            val newLoginFragment =
                LoginFragment().apply {
                    arguments = Bundle().apply {
                        // The new fragment receives "MainFragment" under the key pre_fragment.
                        putString("pre_fragment", "MainFragment")
                    }
                }

            val containerId = CrSdk.instance.sdkContainer
            fragmentTransaction.add(containerId, newLoginFragment, "LoginFragment")
                .hide(this)
                .commit()
        }
    }

    /**
     * Works like openLogin, but with RegisterFragment and the tag "RegFragment".
     */
    private fun openRegister(view: View) {
        // 隐藏 Fragment 并显示注册界面
        val regFragment = requireActivity().supportFragmentManager.findFragmentByTag("RegFragment")
        if (regFragment != null) {
            requireActivity().supportFragmentManager.beginTransaction()
                .hide(this)
                .show(regFragment)
                .commit()

        } else {
            val fragmentTransaction= requireActivity().supportFragmentManager.beginTransaction()
            val newRegFragment =
                RegisterFragment().apply {
                    arguments = Bundle().apply {
                        putString("pre_fragment", "MainFragment")
                    }
                }

            val containerId = CrSdk.instance.sdkContainer
            fragmentTransaction.add(containerId, newRegFragment, "RegFragment")
                .hide(this)
                .commit()
        }

    }

    // Google 登录结果回调
    private fun onGoogleSignInResult(result: ActivityResult) {
        // Any result other than RESULT_OK, such as the user backing out of the account picker,
        // returns with no message.
        if (result.resultCode == Activity.RESULT_OK) {
            try {
                val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
                // A failed sign-in is rethrown here as ApiException and shown by the catch block
                // below.
                val googleSignInAccount = task.getResult(ApiException::class.java)

                // The account carries an ID token because the options in onCreateView request one
                // with the web client id.
                if (googleSignInAccount.idToken != null) {
                    val idToken = googleSignInAccount.idToken!!
                    google_login(idToken)
                } else {
                    val errorMsg = "Google login fail"
                    Toast.makeText(CrApplication.context, errorMsg, Toast.LENGTH_SHORT).apply {
                        setText(errorMsg)
                        show()
                    }
                }
            } catch (e: ApiException) {
                // The toast shows the exception's own text, which includes its status code.
                val failMsg = e.toString()
                Toast.makeText(CrApplication.context, failMsg, Toast.LENGTH_SHORT).apply {
                    setText(failMsg)
                    show()
                }
            }
        }
    }

    // 启动 Google 登录
    private fun launchGoogleSignIn(
        googleSignInResultLauncher: ActivityResultLauncher<Intent>,
        view: View
    ) {
        // 处理 Google 登录逻辑
        val signInIntent = mGoogleSignInClient.signInIntent
        googleSignInResultLauncher.launch(signInIntent)
    }

    // 启动 Facebook 登录
    private fun startFacebookLogin(view: View) {
        // 处理 Facebook 登录逻辑

        val accessToken = AccessToken.getCurrentAccessToken()
        // A cached, unexpired token skips the Facebook dialog and goes straight to the server.
        if (accessToken != null && !accessToken.isExpired) {
            val token = accessToken.token
            facebook_login(token)
        } else {
            // 注册 Facebook 登录回调
            LoginManager.getInstance().registerCallback(callbackManager, FacebookLoginCallback(this))

            // The result comes back through callbackManager to the callback registered just above,
            // so that registration has to happen before logIn. Only the "email" permission is
            // requested.
            LoginManager.getInstance()
                .logIn(requireActivity(), callbackManager, listOf("email"))
        }
    }

    /**
     * Keeps a reference to the fragment so that onSuccess can pass the new token into the same
     * facebook_login path the cached-token case uses.
     */
    private class FacebookLoginCallback(private val fragment: AuthFragment) : FacebookCallback<LoginResult> {
        override fun onSuccess(loginResult: LoginResult) {
            val token = loginResult.accessToken.token
            fragment.facebook_login(token)
        }

        override fun onCancel() {
            // Cancelling only shows a toast; the screen stays as it was.
            ToastHelper.showToast(CrApplication.context, "Facebook Login cancel.")
        }

        override fun onError(exception: FacebookException) {
            val errorMsg = exception.toString()
            Toast.makeText(CrApplication.context, errorMsg, Toast.LENGTH_SHORT).apply {
                setText(errorMsg)
                show()
            }
        }
    }

    private fun logOutFacebookAndClose() {
        // With the cached token cleared, the next Facebook button press finds no current token and
        // opens the login dialog again.
        LoginManager.getInstance().logOut()
        // This is shared by the back press and by both successful logins. It ends the cached
        // Facebook session and then takes this fragment out of the activity, if it is still in one.
        activity?.supportFragmentManager?.beginTransaction()?.hide(this)?.remove(this)?.commit()
    }

    private fun trackEvent(
        method: String,
        eventType: String
    )  {
        // Maps event type, then provider, to Adjust event tokens; only the four pairs used by the
        // two login methods exist.
        val adjustEventTokens = mapOf(
            "login" to mapOf(
                "google" to "2ix6w4",
                "facebook" to "v6iprm",
            ),
            "sign_up" to mapOf(
                "google" to "ktkwt0",
                "facebook" to "4f3p0g",
            )
        )

        // A pair missing from the table gives null here.
        val adjustToken = adjustEventTokens[eventType]?.get(method)
        // For example, eventType "sign_up" with method "google" gives "sign_up_google".
        val eventName = "${eventType}_$method"
        val bundle = Bundle().apply {
            putString("method", method)
        }

        Adjust.trackEvent(AdjustEvent(adjustToken))
        // Firebase receives the combined name, with the provider under the "method" key.
        CrSdk.instance.firebaseAnalytics.logEvent(eventName, bundle)

        // Only "login" and "sign_up" are passed by the two callers, so both branches cover every
        // call.
        when (eventType) {
            "login" -> {
                Log.e("tag", "$eventName == $bundle")
                val logger = AppEventsLogger.newLogger(CrApplication.context)
                val params = Bundle().apply { putString("fb_login_method", method) }
                // For a Google login the Facebook event name is "fb_mobile_complete_login_google",
                // and the provider goes under fb_login_method.
                logger.logEvent("fb_mobile_complete_$eventName", params)
            }
            "sign_up" -> {
                val logger = AppEventsLogger.newLogger(CrApplication.context)
                val params = Bundle().apply { putString("fb_registration_method", method) }
                // Sign-ups are named from the provider alone, for example
                // "fb_mobile_complete_registration_facebook".
                logger.logEvent("fb_mobile_complete_registration_$method", params)
            }
        }
    }
}
