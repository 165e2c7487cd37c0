/*
 * Shows one site, taken from the launching intent, with one row per role group; each row has a
 * spinner listing that group's users. On creation the activity gets a MoveSiteViewModel, asks it
 * for user screening data, and turns each reply into UserListItem rows for UserListAdapter. The
 * view model's error, error string and not-logged-in streams are observed here: errors open a tips
 * dialog, and not-logged-in returns to MainActivity as a fresh task. Every Tips method is
 * forwarded to one TipsDelegate.
 */
package com.dordatia.operator.management_toolbox.asset

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.assets_management.homepage.ScreenPlantBean
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.item.IItem
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.button.MaterialButton

class OldMoveSiteActivity : BaseActivity(), Tips {

    /**
     * Intent extra keys for this screen; onCreate reads only ID and NAME.
     */
    companion object {
        const val END_USER_ID = "endUserId"
        const val CUSTOMER_ADMIN_ID = "customerAdminId"
        const val CUSTOMER_ID = "customerId"
        const val ID = "ID"
        const val NAME = "NAME"
    }

    private val tipsDelegate = TipsDelegate()

    private val adapter = UserListAdapter()

    /**
     * site id
     */
    private var siteId: String? = null

    /**
     * site name
     */
    private var name: String? = null

    private var customerAdminId = ""
    private var customerId = ""
    private var endUserId = ""


    private lateinit var viewModel: MoveSiteViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is fetched before any observer is attached; ViewModelProviders keeps the
        // same instance for this activity across configuration changes.
        viewModel = ViewModelProviders.of(this).get(MoveSiteViewModel::class.java)
        setContentView(R.layout.activity_old_move_site)

        setSupportActionBar(findViewById(R.id.titleBar))
        findViewById<TitleBar>(R.id.titleBar).setNavigationOnClickListener {
            finish()
        }

        // A missing ID extra becomes an empty string, so siteId is non-null after this line.
        siteId = intent.getStringExtra(ID) ?: ""
        findViewById<AppCompatTextView>(R.id.siteName).run {
            // Kotlin string templates render a missing NAME extra as the text null after the site
            // label.
            text = "${getString(R.string.common_site)}:${intent.getStringExtra(NAME)}"
        }

        findViewById<RecyclerView>(R.id.userListRv).adapter = adapter

        adapter.setOnSpinnerItemClickListener { _, _ ->
        }

        // The request can go out before observe, because LiveData hands its latest value to an
        // observer when that observer becomes active.
        viewModel.getUserScreen()
        viewModel.userScreenLiveData.observe(this) {
            // A null or empty reply leaves the rows already shown in place.
            if (!it.isNullOrEmpty()) {
                val items = ArrayList<UserListItem>()
                val result = it as ArrayList<ScreenPlantBean>
                result.forEach { bean ->
                    if (bean.menuType != null && !bean.menuArray.isNullOrEmpty()) {
                        val userList = ArrayList<User>()
                        bean.menuArray?.forEach { menuArray ->
                            userList.add(User(menuArray?.value ?: "", menuArray?.name ?: ""))
                        }
                        // menuType becomes the row's roleType, and menuTitle becomes its label,
                        // defaulting to empty.
                        items.add(UserListItem(bean.menuType!!, bean.menuTitle ?: "", userList))
                    }
                }
                adapter.setList(items)
            }
        }

        viewModel.getsiteMoveLiveData().observe(this) {
        }
        viewModel.error.observe(this) {
            // Null messages are ignored, and any other message opens a dialog with the error icon.
            it?.let { msg -> showTipsByDialog(msg, R.drawable.ic_login_error_hint) }
        }

        viewModel.errorStringRes.observe(this) {
            it?.let { res -> showTipsByDialog(getString(res), R.drawable.ic_login_error_hint) }
        }

        viewModel.notLoggedIn.observe(this) {
            // CLEAR_TASK together with NEW_TASK leaves MainActivity as the only activity in the
            // task, and it receives logout set to true.
            startActivity(Intent(this, MainActivity::class.java).apply {
                putExtra("logout", true)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            })
            finish()
        }

        findViewById<MaterialButton>(R.id.okBtn)?.setOnClickListener {
        }
    }


    data class User(val userKey: String, val username: String)

    data class UserListItem(val roleType: String, override var name: String, val userList: List<User>) : IItem {
        /**
         * Fixed at 0, so every row uses the single layout passed to UserListAdapter.
         */
        override val itemType: Int
            get() = 0
    }

    private class UserListAdapter : BaseQuickAdapter<UserListItem, BaseViewHolder>(R.layout.item_move_site_user) {

        /**
         * Called with the row's adapter position and the index chosen in that row's spinner.
         */
        private var onSpinnerItemClickListener: ((viewHolderPosition: Int, spinnerItemPosition: Int) -> Unit)? = null

        fun setOnSpinnerItemClickListener(listener: (viewHolderPosition: Int, spinnerItemPosition: Int) -> Unit) {
            onSpinnerItemClickListener = listener
        }

        override fun convert(holder: BaseViewHolder, item: UserListItem) {
            holder.setText(R.id.roleTypeName, item.name)

            holder.getViewOrNull<AppCompatSpinner>(R.id.userSpinner)?.let {
                val context = it.context
                // The spinner's adapter is rebuilt on every bind from the usernames only. Its
                // indices follow userList order, so userList[position] gives back the chosen User
                // and its userKey.
                it.adapter = ArrayAdapter(context, R.layout.item_spinner, item.userList.map { it.username })
                it.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // adapterPosition is read when the selection happens, not when the row was
                        // bound. A Spinner also reports its initial selection here after layout.
                        onSpinnerItemClickListener?.invoke(holder.adapterPosition, position)
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }

                }
            }
        }
    }

    override fun Context.cancelTips() {
        // with brings the delegate into scope so that its own Context extension is called on this
        // method's receiver.
        return with(tipsDelegate) { this@cancelTips.cancelTips() }
    }

    override fun Context.showLoading(msg: String) {
        return with(tipsDelegate) { this@showLoading.showLoading(msg) }
    }

    override fun Context.showTipsByDialog(msg: String, iconRes: Int?) {
        return with(tipsDelegate) { this@showTipsByDialog.showTipsByDialog(msg, iconRes) }
    }

    override fun Context.showTipsByToast(msg: String, duration: Int, iconRes: Int?) {
        return with(tipsDelegate) { this@showTipsByToast.showTipsByToast(msg, duration, iconRes) }
    }

    override fun Context.showTipsWillUserClose(
        msg: String,
        closeButtonNameStrRes: Int,
        iconRes: Int?,
        cancelListener: ((dialog: CupertinoDialog) -> Unit)?
    ) {
        return with(tipsDelegate) {
            this@showTipsWillUserClose.showTipsWillUserClose(msg, closeButtonNameStrRes, iconRes, cancelListener)
        }
    }

}
