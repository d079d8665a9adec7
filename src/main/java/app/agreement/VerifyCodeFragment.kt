/*
 * Asks for the verification code that was sent to the email from its arguments, and sends the code
 * with that email through AuthApi.submitStepTwo. On a success code it adds a ResetPasswordFragment
 * carrying the email and the entered code, then hides itself so that fragment can show it again on
 * back. Any other reply shows a message and keeps this screen. Back navigation hides and removes
 * this fragment and shows the one tagged preFragment. onCreate must read the arguments before
 * onCreateView builds the email line.
 */
package app.agreement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.bravero.params.VerifyCodeParams
import com.bravero.response.DefaultResponse
import retrofit2.Call
import retrofit2.Response

class VerifyCodeFragment: Fragment() {
    private lateinit var progressDialog: LoadingDialog
    private var preFragment = ""
    /**
     * Read in onCreate, which runs before onCreateView, so the hint text and the request both see
     * the passed email.
     */
    var email = ""


    /**
     * 当Fragment的视图创建时调用，用于初始化UI组件和设置监听器。
     * @param inflater 用于加载布局文件的LayoutInflater实例。
     * @param container 父视图，Fragment的视图将被添加到此容器中。
     * @param savedInstanceState 如果Fragment被重新创建，则包含之前保存的状态的Bundle。
     * @return 返回创建的视图。
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // 将布局文件转换为View对象
        val view = inflater.inflate(R.layout.fragment_second, container, false)

        // 获取email提示文本的TextView并设置文本内容
        val emailText = view.findViewById<TextView>(R.id.emailText)
        // With no arguments this shows an empty address; with arguments that lack the key it shows
        // the text null, because getString(...).toString() turns a missing value into that.
        emailText.text = "Verification code has been sent to: $email"

        // 初始化进度对话框，使用自定义样式
        progressDialog = LoadingDialog(requireContext(), R.style.ProgressDialogStyle)

        // 获取返回按钮的LinearLayout并设置点击事件处理
        val backButton = view.findViewById<LinearLayout>(R.id.btnBack)
        backButton.setOnClickListener {
            onBackClicked(this, it)
        }

        // 获取确认按钮的TextView并设置点击事件处理
        val confirmTextView = view.findViewById<TextView>(R.id.btnConfirm)
        confirmTextView.setOnClickListener {
            onConfirmClicked(view, this, it)
        }

        // 返回创建的视图
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 获取参数
        arguments?.run {
            preFragment = getString(ARG_PRE_FRAGMENT).toString()
            email = getString(ARG_EMAIL).toString()
        }

        // 添加返回键回调
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // 处理返回键逻辑
                    navigateBack()
                }
            }
        )
    }

    private fun navigateBack() {
        // 切换显示的 Fragment
        val fragment =
            requireActivity().supportFragmentManager.findFragmentByTag(preFragment)
        // Nothing happens if no fragment has the stored tag, though the back callback still
        // consumes the press.
        fragment?.let {
            requireActivity().supportFragmentManager.beginTransaction()
                .hide(this) // 隐藏当前 Fragment
                .remove(this)
                .show(it) // 显示目标 Fragment
                .commit()
        }
    }

    private fun onBackClicked(fragment: VerifyCodeFragment, it: View) {
        // 切换显示的 Fragment
        fragment.navigateBack()
    }

    // 显示短时提示
    private fun showToast(text: String) {
        // The application context lets the Retrofit callbacks show messages without going through
        // this fragment's context.
        val toast = Toast.makeText(CrApplication.context, text, Toast.LENGTH_SHORT)
        toast.setText(text)
        toast.show()
    }

    private fun onConfirmClicked(view: View, fragment: VerifyCodeFragment, it: View) {
        // 获取输入框实例
        val codeEditText = view.findViewById<TextView>(R.id.editTextCode)

        // 获取验证码
        val code = codeEditText.text.toString().trim()

        // Only emptiness is checked here; the format of the code is left to the server.
        if (code.isEmpty()) {
            showToast("验证码不能为空")
            return
        }

        // Display the ProgressDialog
        progressDialog.show()

        // 创建 VerifyCodeParams
        val params = VerifyCodeParams(code, fragment.email)

        // The callbacks run later on the main thread; the loading dialog is already showing by
        // then.
        ApiClient.retrofit.create(AuthApi::class.java).submitStepTwo(params.toMap())
            .enqueue(object : retrofit2.Callback<DefaultResponse> {
                override fun onResponse(call: Call<DefaultResponse>, response: Response<DefaultResponse>) {
                    // Dismiss the ProgressDialog
                    progressDialog.dismiss()

                    var msgText: String
                    if (response.isSuccessful && response.body() != null) {
                        val bodyData: DefaultResponse = response.body()!!
                        if (bodyData.code == CrStatusCode.SUCCESS) {
                            // A null activity means this fragment was detached before the reply
                            // came, so nothing is switched.
                            val supportFragmentManager = activity?.supportFragmentManager ?: return
                            // This local shadows the fragment parameter, which is why the current
                            // screen is referred to as this@VerifyCodeFragment below.
                            val fragment = ResetPasswordFragment()

                            // 创建传递参数的Bundle
                            val args = Bundle().apply {
                                // ResetPasswordFragment returns by looking up this tag, so it only
                                // finds this screen if this screen was registered as
                                // SecondFragment.
                                putString(ResetPasswordFragment.ARG_PRE_FRAGMENT, "SecondFragment")
                                putString(ResetPasswordFragment.ARG_EMAIL, this@VerifyCodeFragment.email)
                                // The accepted code is passed on so it can be sent again together
                                // with the new password.
                                putString(ResetPasswordFragment.ARG_VALID_CODE, code)
                            }
                            fragment.arguments = args

                            // Add the new Fragment to the fragment container
                            supportFragmentManager.beginTransaction()
                                .add(CrSdk.instance.sdkContainer, fragment, "ResetPasswordFragment")
                                .hide(this@VerifyCodeFragment) // Hide the current fragment
                                .commit()
                            return
                        } else {
                            msgText = bodyData.msg
                        }
                    } else {
                        // Retrofit gives no parsed body for non-2xx replies, so this normally
                        // falls back to the generic text.
                        msgText = response.body()?.msg ?: "Server Error. Contact Support."
                    }
                    showToast(msgText)
                }

                override fun onFailure(call: Call<DefaultResponse>, t: Throwable) {
                    // Dismiss the ProgressDialog
                    progressDialog.dismiss()

                    showToast("Data Parsing Error. Contact Support.")
                }
            })
    }


    companion object {
        /**
         * Private, so callers must use the literal keys pre_fragment and email, which differ from
         * ResetPasswordFragment's arg_ keys.
         */
        private const val ARG_PRE_FRAGMENT = "pre_fragment"
        private const val ARG_EMAIL = "email"
    }
}
