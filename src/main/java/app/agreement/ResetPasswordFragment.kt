/*
 * Runs the last step of a password reset. It reads the email, the verified code and the tag of the
 * previous screen from its arguments, checks the new password locally, then sends all three
 * through AuthApi.resetPassword. On a success code it deletes the stored username and password and
 * swaps itself for the login screen; on any other reply it shows the server's message and stays.
 * The back button and the system back press both hide and remove this fragment and show the one
 * tagged preFragment. Arguments must be set before onCreate, since the request and back navigation
 * both depend on them.
 */
package app.agreement

import android.content.Context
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
import com.bravero.params.ResetPasswordParams
import com.bravero.response.DefaultResponse
import retrofit2.Call
import retrofit2.Response
import java.util.regex.Pattern

class ResetPasswordFragment : Fragment() {
    /**
     * Created in onCreateView and shown before each request; both Retrofit callbacks dismiss it,
     * so it does not stay up after a reply or a failure.
     */
    private lateinit var progressDialog: LoadingDialog
    /**
     * Fragment-manager tag of the screen to return to; it stays empty until onCreate reads the
     * arguments.
     */
    private var preFragment = ""
    var email = ""
    var validCode = ""

    /**
     * 当Fragment的视图创建时调用，用于初始化UI组件和设置监听器。
     *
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
        val view = inflater.inflate(R.layout.fragment_reset_password, container, false)

        // 初始化进度对话框，使用自定义样式
        progressDialog = LoadingDialog(requireContext(), R.style.ProgressDialogStyle)

        // 获取返回按钮的LinearLayout并设置点击事件处理
        val backButton = view.findViewById<LinearLayout>(R.id.btnBack)
        backButton.setOnClickListener {
            onBackClicked(this, it)
        }

        // 获取提交按钮的TextView并设置点击事件处理
        val submitTextView = view.findViewById<TextView>(R.id.btnSubmit)
        submitTextView.setOnClickListener {
            onSubmitClicked(view, this, it)
        }

        // 返回创建的视图
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 获取参数
        arguments?.run {
            // Calling toString on a missing entry gives the text null rather than an empty string,
            // so navigateBack would then look up a tag named null.
            preFragment = getString(ARG_PRE_FRAGMENT).toString()
            email = getString(ARG_EMAIL).toString()
            validCode = getString(ARG_VALID_CODE).toString()
        }

        // 添加返回键回调
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // The callback is tied to this fragment's lifecycle and is enabled from the start,
                // so while active it takes every system back press, even when navigateBack finds
                // nothing to show.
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
        // If no fragment has the stored tag, nothing happens and this screen stays visible.
        fragment?.let {
            // Hide, remove and show go in one transaction so the swap applies together; commit
            // schedules it rather than running it at once.
            requireActivity().supportFragmentManager.beginTransaction()
                .hide(this) // 隐藏当前 Fragment
                .remove(this) // 移除当前 Fragment
                .show(it) // 显示目标 Fragment
                .commit()
        }
    }

    private fun onBackClicked(fragment: ResetPasswordFragment, it: View) {
        // 切换显示的 Fragment
        fragment.navigateBack()
    }

    // 显示短时提示
    private fun showToast(text: String) {
        // Uses CrApplication.context rather than requireContext, so the Retrofit callbacks can
        // show messages without going through this fragment's context.
        val toast = Toast.makeText(CrApplication.context, text, Toast.LENGTH_SHORT)
        toast.setText(text)
        toast.show()
    }

    private fun onSubmitClicked(view: View, fragment: ResetPasswordFragment, it: View) {
        // 获取输入框实例
        val passwordEditText = view.findViewById<TextView>(R.id.editTextPassword)
        val confirmPasswordEditText = view.findViewById<TextView>(R.id.editTextRePassword)

        // 获取密码和重复密码
        val password = passwordEditText.text.toString().trim()
        // Both inputs are trimmed, so " abc123 " is validated and sent as abc123.
        val rePassword = confirmPasswordEditText.text.toString().trim()

        // 检查密码是否为空
        if (password.isEmpty()) {
            showToast("New password cannot be empty")
            return
        }

        // 检查密码格式是否符合要求
        if (!Pattern.compile("[0-9a-zA-Z]{6,20}").matcher(password).matches()) {
            // matches() tests the whole text, so only 6 to 20 ASCII letters or digits pass: abc123
            // passes, while abc12 (five characters) and abc 123 (a space) fail.
            showToast("Invalid password format. Must be a combination of 6-20 characters, including letters and numbers")
            return
        }

        // 检查两个密码是否一致
        if (password != rePassword) {
            // This runs after the format check, so rePassword needs no format check of its own,
            // because matching means it is also valid.
            showToast("Two passwords not same! Please re-enter!")
            return
        }

        // Display the ProgressDialog
        progressDialog.show()

        // 创建 ResetPasswordParams
        val params = ResetPasswordParams(password, fragment.validCode, fragment.email)

        // The request is asynchronous; on Android, Retrofit delivers the callbacks on the main
        // thread after this method has returned.
        ApiClient.retrofit.create(AuthApi::class.java).resetPassword(params.toMap())
            .enqueue(object : retrofit2.Callback<DefaultResponse> {
                override fun onResponse(call: Call<DefaultResponse>, response: Response<DefaultResponse>) {
                    // Dismiss the ProgressDialog
                    progressDialog.dismiss()

                    // A non-2xx status or a missing body goes straight to the generic server-error
                    // message.
                    if (response.isSuccessful && response.body() != null) {
                        val bodyData: DefaultResponse = response.body()!!
                        // The server's message is shown for every parsed reply, whether or not its
                        // code is SUCCESS; on any other code the user stays here to retry.
                        showToast(bodyData.msg)

                        if (bodyData.code == CrStatusCode.SUCCESS) {
                            // 清空本地保存的用户名和密码
                            val sharedPreferences = CrApplication.context.getSharedPreferences(
                                "thales", Context.MODE_PRIVATE
                            )
                            // Only the username and password keys of the thales preferences are
                            // removed; apply writes the change in the background.
                            val editor = sharedPreferences.edit()
                            editor.remove("username")
                            editor.remove("password")
                            editor.apply()

                            // The reply can arrive after this fragment is detached, when
                            // requireActivity would throw, so the screen switch is skipped.
                            if (activity == null) return
                            // 切换显示的 Fragment
                            val targetFragment = requireActivity().supportFragmentManager.findFragmentByTag("LoginFragment")
                            // An existing login screen is reused and shown; otherwise a new one is
                            // added to the SDK container under the LoginFragment tag, with
                            // MainFragment as its previous screen.
                            targetFragment?.let {
                                requireActivity().supportFragmentManager.beginTransaction()
                                    .hide(fragment)
                                    .remove(fragment)
                                    .show(it)
                                    .commit()
                            } ?: run {
                                // Add the login Fragment to the fragment container
                                requireActivity().supportFragmentManager.beginTransaction()
                                    .add(CrSdk.instance.sdkContainer, LoginFragment().apply {
                                        arguments = Bundle().apply {
                                            putString("pre_fragment", "MainFragment")
                                        }
                                    }, "LoginFragment")
                                    .hide(fragment)
                                    .remove(fragment) // 移除当前 Fragment
                                    .commit()
                            }
                            return
                        }
                    } else {
                        showToast("Server Error. Contact Support.")
                    }
                }

                override fun onFailure(call: Call<DefaultResponse>, t: Throwable) {
                    // Dismiss the ProgressDialog
                    progressDialog.dismiss()

                    // Reached on network errors and on bodies Retrofit cannot convert; the dialog
                    // is dismissed first so the screen can be used again.
                    showToast("Data Parsing Error. Contact Support.")
                }
            })
    }

    companion object {
        /**
         * Argument keys that callers must use when building this fragment's Bundle;
         * VerifyCodeFragment sets all three.
         */
        const val ARG_PRE_FRAGMENT = "arg_pre_fragment"
        const val ARG_EMAIL = "arg_email"
        const val ARG_VALID_CODE = "arg_valid_code"
    }
}
