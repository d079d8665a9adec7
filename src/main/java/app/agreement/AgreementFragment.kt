/*
 * Shows a fixed block of agreement text with a back button and returns to the fragment whose tag
 * arrived in the pre_fragment argument. onCreate stores that tag and registers a
 * BackPressedCallback with the activity's back dispatcher. onCreateView builds the view and wires
 * the on-screen back button to the same callback logic. onResume gives the root view focus and a
 * key listener for the hardware back key. The dispatcher and the button both lead to one fragment
 * transaction that removes this fragment and shows the earlier one, and it runs only when that tag
 * is found in the activity's support fragment manager.
 */
package app.agreement

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.bravero.R

class AgreementFragment : Fragment() {
    /**
     * Untyped key/value store open to any caller; it is emptied in onDestroyView, so whatever is
     * put in it lasts at most as long as the current view, while the fragment object itself may
     * live on.
     */
    val entries = mutableMapOf<Any, Any>()
    /**
     * Tag of the fragment to show again when leaving. It stays empty until onCreate reads the
     * arguments. The callback reads this property at back-press time rather than copying it, so a
     * later assignment still takes effect.
     */
    var preFragmentTag = ""

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after super so the map is reset every time the view is torn down; a new
        // onCreateView starts with an empty map.
        entries.clear()
    }

    /**
     * Key listener for the root view installed in onResume. It only reports whether the event is
     * handled and does no navigation itself.
     */
    private fun onBackKey(view: View, keyCode: Int, event: KeyEvent): Boolean {

        // True only for the release of the back key, so the listener consumes that release; the
        // press (ACTION_DOWN) and every other key return false and travel on as usual.
        return keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP
    }

    /**
     * Lets the on-screen back button trigger the same navigation as a system back press.
     */
    private fun onBackButtonClick(v: View) {
        // A fresh instance is enough because the inner class reads preFragmentTag from this
        // fragment at call time. Calling handleOnBackPressed directly skips the dispatcher, so the
        // button works whether or not the registered callback is active.
        BackPressedCallback().handleOnBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments bundle the tag keeps its empty default. If the bundle exists but lacks
        // the key, getString yields null and Kotlin's toString turns it into the text "null",
        // which then becomes the tag that is searched for.
        arguments?.let { preFragmentTag = it.getString("pre_fragment").toString() }
        // The callback is created enabled, so once registered it intercepts system back presses
        // ahead of the activity's own handling.
        val backCallback = BackPressedCallback()
        // Passing this fragment as the LifecycleOwner makes the dispatcher add the callback only
        // while the fragment is at least STARTED and drop it when the fragment is destroyed, so no
        // manual unregistering is needed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backCallback)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here as well would add it twice.
        val view = inflater.inflate(R.layout.fragment_agreement, container, false)

        // The clicked view passed as `it` is ignored by the handler; only the shared back logic
        // matters.
        view.findViewById<ImageView>(R.id.btnBack).setOnClickListener { onBackButtonClick(it) }

        // The agreement text is built in code as one string and set here on every view creation,
        // so changing the wording means editing this literal. The leading and trailing newlines
        // add blank space around the content.
        view.findViewById<TextView>(R.id.contextView).text =
            "\nUser Agreement\n" +
                    "Welcome to Larkvale.\n" +
                    "BY USING Larkvale SERVICES, YOU AGREE TO THESE TERMS. IF YOU DO NOT AGREE, DO NOT INSTALL OR USE THE Larkvale SERVICES.\n" +
                    "Larkvale especially reminds users to carefully read all the terms of this agreement.\n" +
                    "Content and Entitlements\n" +
                    "• Larkvale products and services are provided by Larkvale according to the actual situation, such as online games, mobile software, forums (BBS), chat rooms, emails, etc. Larkvale reserves the right to change, interrupt or terminate some or all products and services at any time.\n" +
                    "• Larkvale may charge some users certain amount of fee to providing products and services. In such cases, there will be a clear indication on the relevant page. If users do not agree to pay, they can choose not to accept the corresponding products and services.\n" +
                    "• Larkvale provides products and services to users through equipment accessing Internet, other equipments related to the products and services (such as computers, cell phones, modems and other devices related to Internet access) and the required fees (such as telephone and Internet access fees paid for Internet access) shall be borne by the users themselves.\n" +
                    "• Users shall use the licensed software to receive the products and services, and the cost of the software shall be borne by the users themselves.\n" +
                    "• Larkvale provides games, features and content through a series of entitlements. Some entitlements are unlocked using virtual currency that has no value outside of our game. \n" +
                    "We refer to these virtual points, coins or currencies as \"Larkvale Virtual Currency\". When you obtain Larkvale Virtual Currency from us or our authorized partners, you receive a personal, limited, non-assignable, non-exclusive, revocable license to access and select the Entitlements that Larkvale expressly makes available to you.\n" +
                    "Larkvale Virtual Currency has no monetary value and has no value outside of our products and services. Larkvale Virtual Currency cannot be sold, traded, transferred, or exchanged for cash; it only may be redeemed for Entitlements available for the Larkvale Service. Larkvale Virtual Currency is non-refundable, and you are not entitled to a refund for any unused Larkvale Virtual Currency. Once you redeem Larkvale Virtual Currency for an Entitlement, that Entitlement is not returnable, exchangeable, or refundable. If you live in Japan, you agree to use any Larkvale Virtual Currency within 180 days from the date of purchase.\n" +
                    "You will provide at your own expense the equipment, Internet connection and charges required to access and use Larkvale Services.\n" +
                    "Account Registration Information\n" +
                    "• Provide registration information\n" +
                    "• （1）When applying for a Larkvale account (or adding information after registration), users shall provide up-to-date, detailed, true and accurate registration information. The aforementioned personal registration information includes: the user's Larkvale account name, password and all information entered when registering for a Larkvale account (or when supplementing or updating account information). Users hereby promise: Users should register as users of Larkvale with their real identity in accordance with the provisions of relevant laws and regulations and the relevant guidelines provided by Larkvale. Ensure that the personal identity data information provided is true, complete and valid, and bear the corresponding legal responsibility for the information provided in accordance with the legal provisions and the agreement of the necessary terms and conditions, and some of the functions of the Larkvale account may be restricted for users who do not have real name authentication. Larkvale shall provide users with the necessary assistance and support such as proof of account registrant and original registration information, and provide relevant evidence and information materials to relevant administrative organs and judicial organs as needed.\n" +
                    "• Modify registration information\n" +
                    "• User has right to update or modify the information provided by the user when applying for registration at any time by logging into the official website of Larkvale, on the \"User Center\" page, or through other means published by Larkvale. Larkvale shall provide this service for them in a timely and effective manner.\n" +
                    "• Users agree that all information, data and records related to their Larkvale accounts (including but not limited to login records, post-login behavior records, point card information, etc.) shall be subject to the data recorded by the Larkvale system.\n" +
                    "Rules of Conduct\n" +
                    "We want you to have a good time playing our games. So we expect you, like all players, to respect Larkvale, our employees and representatives as well as your fellow players. This means, for example, obey the law, don’t cheat, don’t be offensive, don’t hack our software, don’t spam or bot, don’t lie to Larkvale or our players. Those are the highlights. Read the full list of what not to do in the Rules of Conduct.\n" +
                    "When you access or use an Larkvale Service, you agree that you will not:\n" +
                    "•\tViolate any law, rule or regulation.\n" +
                    "•\tInterfere with or disrupt any Larkvale Service or any server or network used to support or provide an Larkvale Service, including any hacking or cracking into an Larkvale Service.\n" +
                    "•\tMake use of any payment methods or refund systems to access, purchase or refund Larkvale Services for fraudulent purposes, or without permission of the authorized owner, or otherwise concerning a criminal offence or other unlawful activity.\n" +
                    "•\tUse any robot, spider or other automated device or process to access Larkvale Services for any purpose such as scraping data, abuse Larkvale Services, account creation, or copying material.\n" +
                    "•\tAttempt to use an Larkvale Service on or through any service that is not controlled or authorized by Larkvale, or otherwise intentionally obfuscate your network connection or location or other metadata to gain access to an Larkvale Service, make purchases, or otherwise access an Larkvale Service.\n" +
                    "•\tSell, buy, share, trade or otherwise transfer or offer to transfer your Larkvale Account, any personal access to Larkvale Services, or any Larkvale Content associated with your Larkvale Account, including Larkvale Virtual Currency and other Entitlements, either within an Larkvale Service or on a third-party website, or in connection with any out-of-game transaction, unless expressly authorized by Larkvale.\n" +
                    "Specific Larkvale Services may post additional rules that apply to your conduct on those services.\n" +
                    "Larkvale may, in its discretion, monitor or record online activity or Content on Larkvale Services and may remove any Content from any Larkvale Service at its discretion. Remember that your communications and your UGC in an Larkvale Service are public and will be seen by others. \n" +
                    "Larkvale utilizes technologies to detect and prevent cheating in the use of Larkvale Services, and in particular, Larkvale Games. These technologies may be developed by Larkvale or a third party.\n" +
                    "Larkvale may collect relevant information needed for our investigation and enforcement purposes such as your account information, details related to an Unauthorized Third-Party Program, any Larkvale PC Game files that were modified, and times cheating was detected. We also may terminate your License and your Larkvale Account if we determine you have been cheating.\n" +
                    "When you exit an online-capable game, these anti-cheat technologies will be deactivated. \n" +
                    "Larkvale collects various information when you play our games (even offline) to operate our business, improve our products and services, enforce our rules and communicate with you. \n" +
                    "When you use an Larkvale Service, Larkvale may collect and store data from your computer or device, including information about your computer or device, hardware, installed software, and operating system (such as IP Address and device ID), information about your Larkvale Service usage, gameplay and usage statistics, system interactions and peripheral hardware. If you play an Larkvale Service offline, this data will be stored on your device and transmitted to Larkvale when your device connects to the Internet. Larkvale uses this information to operate its business, improve its products and services, provide services to and communicate with you (including for marketing purposes), provide software updates, dynamically serve content and software support, enforce this Agreement, and trouble-shoot bugs or otherwise enhance your experience. If you participate in online services, Larkvale also may collect, use, store, transmit and publicly display statistical data regarding game play (including scores, rankings and accomplishments), or identify content that is created and shared by you with other players.\n" +
                    "You can manage certain data collection preferences in the Settings tab of the Larkvale PC Game client.\n" +
                    "Damage Compensation\n" +
                    "• If the user violates this Agreement or applicable laws and regulations, and causes Larkvale, its subsidiaries, other affiliates, subsidiaries and their personnel, employees, agents and all other relevant performance support personnel to suffer damages or incur any derivative costs (including but not limited to paying all legal costs of the above-mentioned legal subjects to defend or claim litigation and related settlement for the user's breach or violation of the law), the user shall be liable for reimbursement of related costs and payment of damages.\n" +
                    "Termination of Agreement\n" +
                    "Users shall comply with the provisions of this Agreement. Larkvale has the right to determine whether the user has violated this Agreement. If Larkvale determines that the user has violated this Agreement or any laws and regulations, Larkvale shall immediately suspend or terminate the user's account and delete all relevant information, files and any records in the user's account without prior notice to the user, as well as restrict, stop or cancel the user's eligibility to use.\n" +
                    "Modification and interpretation rights\n" +
                    "• To provide products and services to users in a timely and better manner, based on the consideration of Larkvale itself, users and changing market conditions, Larkvale reserves the right to modify, add or delete the terms and conditions of this Agreement at any time within the maximum applicable scope of the law. When modifying, adding or deleting the terms and conditions of this Agreement, Larkvale will announce the fact of modification, addition or deletion on the official website without individual notification to the user. If the user does not agree with the content modified, added or deleted by Larkvale, he/she may immediately stop using the services provided by Larkvale. If the user continues to use the services provided by Larkvale, it is deemed that the user agrees and accepts the modified, added and deleted contents of this agreement, and shall not demand any compensation or indemnity for this reason.\n" +
                    "• Users may not transfer their rights or obligations under this Agreement without the prior written consent of Larkvale. Larkvale shall have the right to exercise its rights or perform its obligations under this Agreement through Larkvale' subsidiaries or other affiliated companies.\n" +
                    "\n" +
                    "Last Updated: June 7, 2023\n" +
                    "\n"
        // Returned view becomes this fragment's view, which onResume later reads through the
        // nullable view property.
        return view
    }

    override fun onResume() {
        super.onResume()

        // view is null if onCreateView has not produced one or it has been destroyed, and the let
        // block then skips the focus and listener setup.
        view?.let {
            // Key events go to the focused view, so without focus the listener set next would
            // never see the back key release.
            it.requestFocus()
            // Set again on each resume; this replaces the earlier listener on the same view rather
            // than stacking a second one.
            it.setOnKeyListener { v, keyCode, event -> onBackKey(v, keyCode, event) }
        }
    }

    /**
     * Inner so it can reach preFragmentTag, requireActivity and the enclosing fragment through
     * this@AgreementFragment.
     */
    inner class BackPressedCallback : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Searches the activity's support fragment manager, not this fragment's parent or
            // child manager. The earlier fragment is found only if it was added to that manager
            // under exactly this tag.
            val fragment =
                requireActivity().supportFragmentManager.findFragmentByTag(preFragmentTag)
            // When no fragment has the tag, nothing happens. Because the enabled callback has
            // still taken the back press, the press produces no navigation at all in that case.
            if (fragment != null) {
                // Hiding, removing and showing are grouped in one transaction, so the swap is
                // applied as a single step. commit() schedules it rather than running it at once.
                // requireActivity throws if the fragment is no longer attached when this runs.
                requireActivity().supportFragmentManager
                    .beginTransaction()
                    .hide(this@AgreementFragment)
                    .remove(this@AgreementFragment)
                    .show(fragment)
                    .commit()
            }
        }
    }
}
