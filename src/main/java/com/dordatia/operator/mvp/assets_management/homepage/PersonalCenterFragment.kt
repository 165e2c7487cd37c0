/*
 * Shows the user profile page: each labelled row is set up once the view exists, then the row
 * values fill in when the view model posts the fetched profile. The name, role and mail rows only
 * display text. The password row opens the change-password screen. The quit item broadcasts a
 * logout event and then starts the installer main screen. The page title is set again on each
 * resume.
 */
package com.dordatia.operator.mvp.assets_management.homepage

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.dordatia.g3.ui.activity.ChangePasswordActivity
import com.dordatia.operator.Event.LogoutEventBus
import com.dordatia.operator.R
import com.dordatia.operator.ui.activity.InstallerMainActivity
import com.dordatia.operator.ui.widget.MyItemViewWithRightText
import com.dordatia.operator.ui.widget.MyTextView
import de.greenrobot.event.EventBus

class PersonalCenterFragment : Fragment() {

    private lateinit var personalCenterViewModel: PersonalCenterViewModel

    companion object {
        fun newInstance(): PersonalCenterFragment {
            return PersonalCenterFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // ViewModelProviders.of(this) scopes the view model to this fragment so it survives
        // configuration changes, and onViewCreated relies on this assignment having run first.
        personalCenterViewModel =
            ViewModelProviders.of(this).get(PersonalCenterViewModel::class.java)
        return inflater.inflate(R.layout.fragment_personal_center, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<MyItemViewWithRightText>(R.id.tv_user_name)
            .setLeftContent(getString(R.string.common_username))
        requireView().findViewById<MyItemViewWithRightText>(R.id.tv_user_name).showRightArrow(false)
        requireView().findViewById<MyItemViewWithRightText>(R.id.tv_user_role)
            .setLeftContent(getString(R.string.leftmenu_my_aboutUs))
        requireView().findViewById<MyItemViewWithRightText>(R.id.tv_user_role).showRightArrow(false)
        requireView().findViewById<MyItemViewWithRightText>(R.id.tv_mail).setLeftContent(getString(R.string.common_email))
        requireView().findViewById<MyItemViewWithRightText>(R.id.tv_mail).showRightArrow(false)
        requireView().findViewById<MyItemViewWithRightText>(R.id.tv_change_password)
            .setLeftContent(getString(R.string.leftmenu_my_changePassword))
        requireView().findViewById<MyItemViewWithRightText>(R.id.tv_change_password)
            .showRightArrow(false)
        // The arrow is hidden and then shown again, so the password row ends with its arrow
        // visible, the only row here whose arrow is shown.
        requireView().findViewById<MyItemViewWithRightText>(R.id.tv_change_password)
            .showRightArrow(true)
        requireView().findViewById<MyItemViewWithRightText>(R.id.tv_about_us)
            .setLeftContent(getString(R.string.leftmenu_my_cloud_server))
        requireView().findViewById<MyItemViewWithRightText>(R.id.tv_about_us).showRightArrow(false)
        requireView().findViewById<MyItemViewWithRightText>(R.id.tv_about_us)
            .setRightContent("CN")
        requireView().findViewById<MyItemViewWithRightText>(R.id.tv_version).setLeftContent(
            getString(
                R.string.common_version
            )
        )
        requireView().findViewById<MyItemViewWithRightText>(R.id.tv_version).showRightArrow(false)
        // The server and version rows get fixed right-hand text here instead of values from the
        // profile.
        requireView().findViewById<MyItemViewWithRightText>(R.id.tv_version)
            .setRightContent("V1.1.31.11")

        requireView().findViewById<MyItemViewWithRightText>(R.id.tv_change_password)
            .setOnClickListener {
                startActivity(
                    Intent(
                        activity,
                        ChangePasswordActivity::class.java
                    )
                )
            }
        // Posts LogoutEventBus(true) on the default EventBus before launching
        // InstallerMainActivity, so subscribers can react to the logout; this handler does not
        // finish the current activity.
        requireView().findViewById<MyTextView>(R.id.setting_item_quit).setOnClickListener {
            //退出登录
            EventBus.getDefault().post(LogoutEventBus(true))
            startActivity(Intent(activity, InstallerMainActivity::class.java))
        }

        // 获取个人信息
        personalCenterViewModel.getUserProfile()
        // The fetch starts before this observer is attached, but LiveData hands the latest posted
        // value to a new observer. Binding to viewLifecycleOwner drops the observer when the view
        // is destroyed. A null profile sets each right-hand text to null.
        personalCenterViewModel.detailLiveData.observe(viewLifecycleOwner) {
            requireView().findViewById<MyItemViewWithRightText>(R.id.tv_user_name)
                .setRightContent(it?.userName)
            requireView().findViewById<MyItemViewWithRightText>(R.id.tv_user_role)
                .setRightContent(it?.role)
            requireView().findViewById<MyItemViewWithRightText>(R.id.tv_mail)
                .setRightContent(it?.email)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the title is set again after returning from the change-password
        // screen.
        activity?.setTitle(getString(R.string.user_me))
    }
}
