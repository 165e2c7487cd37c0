/*
 * Lets the user choose a new customer admin, customer and end user for one site, then submits the
 * move. onCreate reads the site id and name from the intent and sets how many levels linkList
 * shows based on the stored role. It then requests the first screens from the view model. Each
 * userScreenLiveData emission rebuilds every level, with an EMPTY entry placed first. A click
 * stores its choice in selectedMap, clears the deeper levels and requests their data, and the OK
 * button turns selectedMap into a SiteMove. Results come back through LiveData: success finishes
 * the screen, errors show a dialog, and a lost login returns to MainActivity.
 */
package com.dordatia.operator.management_toolbox.asset

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.assets_management.powercenter.SiteMove
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.widget.MoveSiteView
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.SharedPrefUtil
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import kotlinx.android.synthetic.main.activity_move_site.*

class MoveSiteActivity : BaseActivity(), Tips {

    // ID and NAME are intent extra keys. The next three keys are matched against each level's Link
    // key (the server's menuType) and also key selectedMap. EMPTY is the item key of the "no
    // selection" entry and is turned into null before any request.
    companion object {
        const val ID = "ID"
        const val NAME = "NAME"
        const val CUSTOMER_ADMIN_ID = "customerAdminId"
        const val CUSTOMER_ID = "customerId"
        const val END_USER_ID = "endUserId"
        const val EMPTY = "empty"
    }

    private lateinit var viewModel: MoveSiteViewModel
    private val tipsDelegate = TipsDelegate()
    private lateinit var id: String
    // Maps a level key to the chosen item key. A null value means nothing was picked at that
    // level, and EMPTY means the empty entry was picked. The map feeds both the requests and the
    // selected flags when the lists are rebuilt.
    private val selectedMap = HashMap<String, String?>()
    private var parentShowIndex: Int = 0
    private var childShowIndex: Int = 0
    private var isParentClick: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel =
            ViewModelProviders.of(this)[MoveSiteViewModel::class.java]
        setContentView(R.layout.activity_move_site)
        setSupportActionBar(titleBar)
        titleBar.setNavigationOnClickListener {
            finish()
        }
        siteName.text = getString(R.string.common_site) + ":" + intent.getStringExtra(
            Companion.NAME
        )
        // The `!!` makes the screen crash at start if the ID extra is missing.
        id = intent.getStringExtra(ID)!!
        val role = SharedPrefUtil.with(this).getStringEntity(Constants.ROLE)
        val parentRole = SharedPrefUtil.with(this).getStringEntity(Constants.PARENTROLE)
        // A sub-account is sized by its parent's role, and any other role is sized by its own
        // role. CUSTOMER gives one level and CUSTOMER_ADMIN gives two, while any other role leaves
        // the view's count untouched. Example: SUB_ACCOUNT whose parent is CUSTOMER_ADMIN gives
        // setCount(2).
        if (role == Constants.SUB_ACCOUNT){
            if(parentRole == Constants.CUSTOMER){
                linkList.setCount(1)
            }else if (parentRole == Constants.CUSTOMER_ADMIN){
                linkList.setCount(2)
            }
        }else{
            if (role == Constants.CUSTOMER){
                linkList.setCount(1)
            }else if (role == Constants.CUSTOMER_ADMIN){
                linkList.setCount(2)
            }
        }
        // If the clicked group index has no Link, the listener returns without changing anything.
        linkList.setOnChildListItemClickListener { groupPosition, childPosition ->
            isParentClick = false
            when (linkList.getList().getOrNull(groupPosition)?.key ?: return@setOnChildListItemClickListener) {
                // Picking a customer resets only the end user and clears level index 2, then asks
                // for end users under the current admin and customer. Example: admin EMPTY and
                // customer "c7" give getUserScreen(null, "c7").
                CUSTOMER_ID -> {
                    showLoading()
                    val customerId = linkList.getList().getOrNull(groupPosition)?.linkListItemList?.getOrNull(childPosition)?.key
                    selectedMap[CUSTOMER_ID] = customerId
                    selectedMap[END_USER_ID] = null
                    val customerAdminId = selectedMap[CUSTOMER_ADMIN_ID].let {
                        if (it == EMPTY) {
                            null
                        } else {
                            it
                        }
                    }
                    linkList.clearList(2)
                    viewModel.getUserScreen(
                        customerAdminId,
                        customerId.let {
                            if (it == EMPTY) {
                                null
                            } else {
                                it
                            }
                        })
                }
                // Picking an admin invalidates both lower levels, so their selections are reset
                // and levels 1 and 2 are cleared before the next screens load.
                CUSTOMER_ADMIN_ID -> {
                    showLoading()
                    val customerAdminId = linkList.getList().getOrNull(groupPosition)?.linkListItemList?.getOrNull(childPosition)?.key
                    selectedMap[CUSTOMER_ADMIN_ID] = customerAdminId
                    selectedMap[CUSTOMER_ID] = null
                    selectedMap[END_USER_ID] = null
                    linkList.clearList(1, 2)
                    viewModel.getUserScreen(customerAdminId.let {
                        if (it == EMPTY) {
                            null
                        } else {
                            it
                        }
                    })
                }
                // End user is the deepest level, so the click is only recorded: no loading is
                // shown and no request is made.
                END_USER_ID -> {
                    selectedMap[END_USER_ID] = linkList.getList().getOrNull(groupPosition)?.linkListItemList?.getOrNull(childPosition)?.key
                }
            }
        }
        // Parent-item clicks run the same three branches as child clicks, and only the value
        // written to isParentClick differs. Any change to one listener needs the same change in
        // the other.
        linkList.setOnParentListItemClickListener { groupPosition, childPosition ->
            isParentClick = true
            when (linkList.getList().getOrNull(groupPosition)?.key ?: return@setOnParentListItemClickListener) {
                CUSTOMER_ID -> {
                    showLoading()
                    val customerId = linkList.getList().getOrNull(groupPosition)?.linkListItemList?.getOrNull(childPosition)?.key
                    selectedMap[CUSTOMER_ID] = customerId
                    selectedMap[END_USER_ID] = null
                    val customerAdminId = selectedMap[CUSTOMER_ADMIN_ID].let {
                        if (it == EMPTY) {
                            null
                        } else {
                            it
                        }
                    }
                    linkList.clearList(2)
                    viewModel.getUserScreen(
                        customerAdminId,
                        customerId.let {
                            if (it == EMPTY) {
                                null
                            } else {
                                it
                            }
                        })
                }
                CUSTOMER_ADMIN_ID -> {
                    showLoading()
                    val customerAdminId = linkList.getList().getOrNull(groupPosition)?.linkListItemList?.getOrNull(childPosition)?.key
                    selectedMap[CUSTOMER_ADMIN_ID] = customerAdminId
                    selectedMap[CUSTOMER_ID] = null
                    selectedMap[END_USER_ID] = null
                    linkList.clearList(1, 2)
                    viewModel.getUserScreen(customerAdminId.let {
                        if (it == EMPTY) {
                            null
                        } else {
                            it
                        }
                    })
                }
                END_USER_ID -> {
                    selectedMap[END_USER_ID] = linkList.getList().getOrNull(groupPosition)?.linkListItemList?.getOrNull(childPosition)?.key
                }
            }
        }
        // This initial call takes no ids, and its result arrives through the userScreenLiveData
        // observer below.
        viewModel.getUserScreen()
        // Every emission replaces all levels at once. A null or empty result keeps the current
        // list, but cancelTips still runs, so the loading shown by a click is dismissed either
        // way.
        viewModel.userScreenLiveData.observe(this, Observer { screens ->
            if (screens.isNullOrEmpty().not()) {
                // Server items with a null value or name are dropped. Each item is flagged
                // selected when selectedMap holds its value for that level, so a rebuilt list
                // keeps earlier picks highlighted. The EMPTY entry is flagged only when EMPTY
                // itself was picked, not when the level's entry is null.
                linkList.setList(screens!!.map { bean ->
                    MoveSiteView.Link(
                        bean.menuType ?: "",
                        bean.menuTitle ?: "",
                        // Each level starts with an "empty" entry meaning no selection
                        arrayListOf<MoveSiteView.LinkListItem>().also { items ->
                            items.add(
                                MoveSiteView.LinkListItem(
                                    EMPTY,
                                    getString(R.string.common_empty),
                                    selectedMap[bean.menuType] == EMPTY
                                )
                            )
                        }.also { items ->
                            bean.menuArray?.let { menuArray ->
                                items.addAll(menuArray.mapNotNull { array ->
                                    MoveSiteView.LinkListItem(
                                        array?.value ?: return@mapNotNull null,
                                        array.name ?: return@mapNotNull null,
                                        selectedMap[bean.menuType] == array.value
                                    )
                                })
                            }
                        }
                    )
                })
            }
            cancelTips()
        })
        // On a successful move, a dialog with an OK button is shown, and closing it finishes this
        // screen.
        viewModel.getsiteMoveLiveData().observe(this) {
            showTipsWillUserClose(getString(R.string.common_execut_success), R.string.common_ok, R.drawable.ic_success_1) {
                finish()
            }
        }
        // Server error text is shown as-is in a dialog, and null values are ignored.
        viewModel.error_2.observe(this) {
            if (it != null) {
                showTipsByDialog(it, R.drawable.ic_login_error_hint)
            }
        }
        // This handles the same kind of error as above, but it arrives as a string resource id.
        viewModel.errorStringRes_2.observe(this) {
            if (it != null) {
                showTipsByDialog(getString(it), R.drawable.ic_login_error_hint)
            }
        }
        // NEW_TASK with CLEAR_TASK removes this screen and everything under it from the back stack
        // before MainActivity opens with the logout flag.
        viewModel.notLoggedIn.observe(this) {
            startActivity(Intent(this, MainActivity::class.java).also {
                it.putExtra("logout", true)
                it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            finish()
        }
        // Sends whatever is currently in selectedMap, and levels never touched are sent as null.
        // Example: admin EMPTY, customer "c7" and end user not chosen give customerAdminId=null,
        // customerId="c7" and endUserId=null. plantIds holds only this site's id.
        okBtn.setOnClickListener {
            viewModel.siteMove(
                siteMove = SiteMove(
                    customerId = selectedMap[CUSTOMER_ID].let {
                        if (it == EMPTY) {
                            null
                        } else {
                            it
                        }
                    },
                    endUserId = selectedMap[END_USER_ID].let {
                        if (it == EMPTY) {
                            null
                        } else {
                            it
                        }
                    },
                    plantIds = arrayListOf(id),
                    customerAdminId = selectedMap[CUSTOMER_ADMIN_ID].let {
                        if (it == EMPTY) {
                            null
                        } else {
                            it
                        }
                    }
                )
            )
        }
    }

    // Each Tips method is a Context extension that forwards to the same-named extension on
    // tipsDelegate through with(). Because of this, loading, dialogs and toasts all go through one
    // delegate, which lets cancelTips dismiss what showLoading opened.
    override fun Context.cancelTips() {
        with(tipsDelegate) {
            cancelTips()
        }
    }

    override fun Context.showLoading(msg: String) {
        with(tipsDelegate) {
            showLoading(msg)
        }
    }

    override fun Context.showTipsByDialog(msg: String, iconRes: Int?) {
        with(tipsDelegate) {
            showTipsByDialog(msg, iconRes)
        }
    }

    override fun Context.showTipsByToast(
        msg: String,
        duration: Int,
        iconRes: Int?
    ) {
        with(tipsDelegate) {
            showTipsByToast(msg, duration, iconRes)
        }
    }

    override fun Context.showTipsWillUserClose(
        msg: String,
        closeButtonNameStrRes: Int,
        iconRes: Int?,
        cancelListener: (CupertinoDialog.() -> Unit)?
    ) {
        with(tipsDelegate) {
            showTipsWillUserClose(msg, closeButtonNameStrRes, iconRes, cancelListener)
        }
    }
}
