/*
 * Runs the main inverter screen. It asks InvMainViewModel for the protocol, then builds a
 * two-level menu from one of two built-in JSON layouts, and shows model, SN and run mode from the
 * view model's LiveData. First-level entries become ViewPager2 pages with tabs, and the side list
 * shows the current page's sub-menus; the view model can also move that selection. The bottom bar
 * opens chart, event, more and settings screens, most behind a password that the view model checks
 * and reports through verifyPasswordLiveData. Register writes run on the activity's MainScope, and
 * leaving by back or home tears down the repository, protocol and stored passwords.
 */
package com.dordatia.operator.smart_link.ui.inv

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.LinkRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.DcInvRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.FlexGwInvRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.NetworkInvRepository
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.inv.chart.InvChartActivity
import com.dordatia.operator.smart_link.ui.inv.event.InvEventActivity
import com.dordatia.operator.smart_link.ui.inv.setting.IWriteErrorHandle
import com.dordatia.operator.smart_link.ui.inv.setting.InvSettingActivity
import com.dordatia.operator.smart_link.ui.inv.setting.WriteErrorHandleDelegate
import com.dordatia.operator.ui.widget.PasswordDialog
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_inv_main.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Request code checked in onActivityResult; a result with this code rebuilds the screen from the
 * basic menu layout, whatever the result code is.
 */
private const val SWITCH_MASTER_CODE = 21512

/**
 * 逆变器主页
 */
class InvMainActivity : KeepScreenOnActivity(), Tips by TipsDelegate(),
    CoroutineScope by MainScope(), IWriteErrorHandle by WriteErrorHandleDelegate() {

    /**
     * Created in onCreate before any observer is attached; initView, the menu handlers and the
     * refresh action reach it through safe calls.
     */
    internal var invMainViewModel: InvMainViewModel? = null

    /**
     * Pager holding one page per first-level menu entry, found and wired in initView.
     */
    private var contentVP2: ViewPager2? = null
    /**
     * Replaced by a new adapter built from the given PageContent on every initView call.
     */
    private var invMainFragmentStateAdapter: InvMainFragmentStateAdapter? = null
    /**
     * Only one password dialog is kept: the more and settings buttons close any earlier one before
     * creating a new one, and the password result observer closes or clears this instance.
     */
    private var passwordDialog: PasswordDialog? = null


    /**
     * 初始化对话框
     */
    private var initTips: CupertinoDialog? = null

    /**
     * cancel() stops the MainScope, so pending register writes end and their isActive checks skip
     * UI work. The not-initialized dialog and any loading tip are dismissed so they do not outlive
     * the window.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancel()
        initTips?.dismiss()
        cancelTips()
    }

    /**
     * 加载到的菜单json
     */
    private val json = """{"temlist":[{"firstMenuTitleCh":"基本信息","firstMenuTitleEn":"INFO","subMenu":[{"menuTitleCh":"当日摘要","menuTitleEn":"Daily Summary","registers":[]},{"menuTitleCh":"直流","menuTitleEn":"DC","registers":[]},{"menuTitleCh":"交流","menuTitleEn":"AC","registers":[]},{"menuTitleCh":"其它","menuTitleEn":"Other","registers":[]},{"menuTitleCh":"版本","menuTitleEn":"Version","registers":[]}]}]}"""

    /**
     * Layout used when isEnSLiveData reports true: two first-level entries, PCS with six sub-menus
     * and Battery with three, so the pager shows two tabs. The basic json above has one entry with
     * five sub-menus, and both leave every registers list empty.
     */
    private val ensJson =
        """{"temlist":[{"firstMenuTitleCh":"PCS","firstMenuTitleEn":"PCS","subMenu":[{"menuTitleCh":"当日摘要","menuTitleEn":"Daily Summary","registers":[]},{"menuTitleCh":"总计","menuTitleEn":"Total Summary","registers":[]},{"menuTitleCh":"直流","menuTitleEn":"DC","registers":[]},{"menuTitleCh":"交流","menuTitleEn":"AC","registers":[]},{"menuTitleCh":"其它","menuTitleEn":"Other","registers":[]},{"menuTitleCh":"版本","menuTitleEn":"Version","registers":[]}]},{"firstMenuTitleCh":"Battery","firstMenuTitleEn":"Battery","subMenu":[{"menuTitleCh":"SoC 摘要","menuTitleEn":"SoC Summary","registers":[]},{"menuTitleCh":"Bank","menuTitleEn":"Bank","registers":[]},{"menuTitleCh":"Rack 1","menuTitleEn":"Rack 1","registers":[]}]}]}"""

    /**
     * The loading tip shown here stays up until queryBasicInfoLiveData fires, which is observed in
     * initView, or until onDestroy cancels it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inv_main)

        //设置标题
        setSupportActionBar(titleBar)
        //获取链接状态
        lifecycle.addObserver(connectStatusLayout)
        showLoading(getString(R.string.loading))
        val stringExtra = intent.getStringExtra("TITLE")

        // Falls back to the generic inverter title when the starting intent has no TITLE extra.
        title = stringExtra ?: getString(R.string.common_inverter)

        invMainViewModel = ViewModelProviders.of(this).get(InvMainViewModel::class.java)

        invMainViewModel!!.run {
            // The query starts before its observer is attached; LiveData hands the latest value to
            // a new observer, so an early result is still delivered.
            this.queryProtocol()
            queryProtocolLiveData.observe(this@InvMainActivity) {
                // Anything but true, including null, shows a tip whose cancel action closes the
                // screen.
                if (it != true) showTipsWillUserClose(
                    getString(R.string.no_protocol),
                    cancelListener = { finish() }
                )
            }

            isGoToInitLiveData.observe(this@InvMainActivity) {
                // True means the device is not initialized: the dialog's OK button finishes the
                // activity and no menu is built. The dialog is kept in initTips so onDestroy can
                // dismiss it.
                if (it == true) {
                    this@InvMainActivity.initTips = CupertinoDialog(this@InvMainActivity).apply {
                        setIconResource(R.drawable.ic_login_error_hint)
                        setMessage(this@InvMainActivity.getString(R.string.nolcd_not_initialized))
                        setRightButton(
                            this@InvMainActivity.getString(R.string.common_ok)
                        ) { this@InvMainActivity.finish() }
                        show()
                    }
                    return@observe
                }
                // False or null builds the basic one-tab layout. If isEnSLiveData later reports
                // true, initView runs again with ensJson and replaces this pager adapter.
                this@InvMainActivity.initView(
                    Gson().fromJson(
                        json,
                        PageContent::class.java
                    )
                )
            }
            //加载菜单
            isEnSLiveData.observe(this@InvMainActivity) {
                // Only true builds the two-tab layout; false or null keeps whatever
                // isGoToInitLiveData produced.
                if (it == true) {
                    this@InvMainActivity.initView(
                        Gson().fromJson(
                            ensJson,
                            PageContent::class.java
                        )
                    )
                }
            }
        }

    }

    /**
     * Makes one fragment per first-level entry; a null temlist gives zero pages.
     */
    class InvMainFragmentStateAdapter(
        private val pageContent: PageContent,
        activity: FragmentActivity
    ) :
        FragmentStateAdapter(activity) {
        override fun getItemCount() = pageContent.temlist?.size ?: 0

        override fun createFragment(position: Int): Fragment {
            // The flag is false only for position 0. With ensJson, PCS at 0 gets false and Battery
            // at 1 gets true. An index past the list passes a null sub-menu list through
            // getOrNull.
            return InvContentFragment.newInstance(
                pageContent.temlist?.getOrNull(position)?.subMenu,
                //判断是否显示更多次级菜单
                position != 0
            )
        }
    }

    /**
     * Side list of second-level entries. The selected state lives on each SubMenu object, so it
     * stays with the item when the same list is set again.
     */
    class InvBMenuRvAdapter :
        BaseQuickAdapter<SubMenu, BaseViewHolder>(R.layout.item_inv_main_b_menu) {

        //设置选中哪项
        fun setItemSelected(position: Int) {
            //重置
            data.forEach {
                // Every flag is cleared first so exactly one item is marked after the call.
                it.isSelected = false
            }
            // getItem uses the position as given, so callers must pass an index that is valid for
            // the list currently shown.
            getItem(position).isSelected = true
            //刷新
            notifyDataSetChanged()
        }

        /**
         * Selected items get the theme's primary colour and the rest a fixed dark grey; the title
         * follows CommonUtil.languageIsChinese.
         */
        override fun convert(holder: BaseViewHolder, item: SubMenu) {
            holder.setBackgroundColor(
                R.id.contentTv,
                if (item.isSelected) ContextCompat.getColor(
                    context,
                    R.color.colorPrimary
                ) else Color.parseColor("#3C3C3C")
            )
            holder.setText(
                R.id.contentTv,
                if (CommonUtil.languageIsChinese()) item.menuTitleCh else item.menuTitleEn
            )
        }
    }

    /**
     * Builds the whole menu UI from pageContent and attaches the view model observers. It is
     * called from the LiveData observers in onCreate and from onActivityResult, so it can run more
     * than once. Each run creates a new pager adapter and registers the listeners and observers
     * again.
     */
    private fun initView(pageContent: PageContent) {

        //设置logo图片
        when (ModelManager.currentlyConnectedModel) {
            // Logo chosen from ModelManager.currentlyConnectedModel; any model not listed gets the
            // default logo.
            ModelManager.CPS_TYPE_25KW_INVERTER -> {
                logoIv.setImageResource(R.mipmap.cps_logo_25)
            }
            ModelManager.CPS_TYPE_25KW_CN_INVERTER -> {
                logoIv.setImageResource(R.mipmap.cps_logo_25cn)
            }
            ModelManager.CPS_TYPE_25KW_CN_PGCI_INVERTER -> {
                logoIv.setImageResource(R.mipmap.cps_logo_25cn_pgci)
            }
            ModelManager.CPS_TYPE_SCA_100KW_PGCI_INVERTER -> {
                logoIv.setImageResource(R.mipmap.cps_logo_100_pgci)
            }
            ModelManager.CPS_TYPE_HPC_100HL_HYUNDAI_INVERTER -> {
                logoIv.setImageResource(R.mipmap.cps_logo_hyundai)
            }
            else -> {
                logoIv.setImageResource(R.mipmap.cps_logo)
            }
        }
        invMainFragmentStateAdapter = InvMainFragmentStateAdapter(pageContent, this)
        //一级菜单
        contentVP2 = findViewById(R.id.contentViewPager2)
        contentVP2?.let {
            it.adapter = invMainFragmentStateAdapter
            // Tab titles come from the first-level entries in the current language, or an empty
            // string when the entry or its title is missing.
            TabLayoutMediator(aMenuTableLayout, it) { tab, position ->
                tab.text = if (CommonUtil.languageIsChinese()) {
                    pageContent.temlist?.getOrNull(position)?.firstMenuTitleCh ?: ""
                } else {
                    pageContent.temlist?.getOrNull(position)?.firstMenuTitleEn ?: ""
                }
            }.attach()
            it.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // Changing pages swaps the side list for that page's sub-menus; a missing
                    // entry passes null to setList.
                    invBMenuAdapter.setList(pageContent.temlist?.getOrNull(position)?.subMenu)
                }
            })
        }
        //菜单点击
        menuIv.setOnClickListener {
            // isShown is true only when the group and all its ancestors are visible. Each tap
            // toggles the group and sets a slide animation on the side card.
            if (invAMenuGroup.isShown) {
                //隐藏菜单
                invBMenuCv.animation = AnimationUtils.makeOutAnimation(this, false)
                invAMenuGroup.isVisible = false
            } else {
                invBMenuCv.animation = AnimationUtils.makeInAnimation(this, true)
                invAMenuGroup.isVisible = true
            }
        }
        //过渡背景
        transitionBg.setOnClickListener {
            //隐藏菜单
            invBMenuCv.animation = AnimationUtils.makeOutAnimation(this, false)
            // Tapping the backdrop only hides the menu and never opens it.
            invAMenuGroup.isVisible = false
        }

        //二级菜单
        invBMenuAdapter.setOnItemClickListener { _, _, position ->
            invBMenuAdapter.setItemSelected(position)
            // Hiding runs in a coroutine on Dispatchers.Main, so it happens after the click
            // handler returns and the selection is already redrawn.
            launch(Dispatchers.Main) {
                //隐藏二级菜单内容
                invBMenuCv.animation = AnimationUtils.makeOutAnimation(this@InvMainActivity, false)
                invAMenuGroup.isVisible = false
            }
        }

        invMainViewModel?.run {
            //当二级菜单需要切换的时候
            bLevelPageChangeLiveData.observe(this@InvMainActivity) {
                // Null is ignored; any other value is used as the index to highlight in the side
                // list.
                if (it == null) return@observe
                //设置二级菜单选中
                invBMenuAdapter.setItemSelected(it)
            }
            //型号
            modelLiveData.observe(this@InvMainActivity) {
                // The Elvis return leaves the previous text in place when the model is null.
                invNameTv.text = it ?: return@observe
            }
            //sn
            snlLiveData.observe(this@InvMainActivity) {
                // Same null rule as the model: the text keeps its last SN instead of showing
                // "SN:null".
                invSnTv.text = "SN:${it ?: return@observe}"
            }

            runStatusLiveData.observe(this@InvMainActivity) {
                // Null shows the placeholder without colour.
                invModeTv.text = if (it == null) {
                    "Mode:--"
                } else {
                    // Example: a value of "Run" gives "Mode:Run". indexOf(':') is 4, so the span
                    // runs from index 5 to 8 and only the value is coloured. The colour comes from
                    // originalValue compared as a string code, and any unlisted code uses black.
                    val str = "Mode:${it.value}"
                    SpannableString(str).apply {
                        //设置着色
                        val color = when (it.originalValue) {
                            "0800" -> ContextCompat.getColor(
                                this@InvMainActivity,
                                R.color.grey
                            )
                            "1000" -> ContextCompat.getColor(
                                this@InvMainActivity,
                                R.color.green
                            )
                            "2000" -> ContextCompat.getColor(
                                this@InvMainActivity,
                                R.color.black
                            )
                            "4000" -> ContextCompat.getColor(
                                this@InvMainActivity,
                                R.color.orange
                            )
                            "8000" -> ContextCompat.getColor(
                                this@InvMainActivity,
                                R.color.red
                            )
                            else -> ContextCompat.getColor(this@InvMainActivity, R.color.black)
                        }
                        setSpan(
                            ForegroundColorSpan(color),
                            str.indexOf(':') + 1,
                            str.length,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }
            //基本信息查询结束，关闭加载提示
            queryBasicInfoLiveData.observe(this@InvMainActivity) { cancelTips() }

            //密码校验结果
            verifyPasswordLiveData.observe(this@InvMainActivity) {

                // first is true when the password was accepted, and second picks the follow-up: 0
                // opens settings and 1 opens the list dialog. The settings button passes 0 and the
                // more button passes 1 to verifyPassword. Any other value closes nothing and opens
                // nothing.
                if (it?.first == true) {
                    when (it.second.toInt()) {
                        0 -> {
                            //关闭密码框
                            passwordDialog?.closeDialog()
                            //解锁成功，进入设置页面
                            startActivity(
                                Intent(
                                    this@InvMainActivity,
                                    InvSettingActivity::class.java
                                )
                            )
                        }
                        1 -> {
                            //关闭密码框
                            passwordDialog?.closeDialog()
                            // Looks up the entry keyed 0x2700, which is 9984 in decimal, the same
                            // key showSwitchInvDialog reads. A missing map or entry means no
                            // dialog appears.
                            ProtocolManager.currentProtocolRegisterMap
                                ?.get(0x2700)?.let {
                                    //显示对话框
                                    showListChooseDialog(it)
                                }
                        }
                    }
                } else {
                    // A rejected or null result clears the typed digits so the user can retry in
                    // the same dialog.
                    passwordDialog?.clearPassword()
                    showTipsByDialog(getString(R.string.lcd_password_incorrent))
                }
            }
        }

        // The basic info query starts only after its observer exists; that observer closes the
        // loading tip opened in onCreate or by refresh.
        invMainViewModel?.queryBasicInfo()
        invBMenuRv.adapter = invBMenuAdapter

        //底部菜单点击
        invBottomNavigationView.setOnNavigationItemSelectedListener() {
            // Every branch ends at the final false, so the bottom bar never keeps an item selected
            // and each tap only opens a screen or dialog.
            when (it.itemId) {
                //折线图
                R.id.invMainChartMenu -> {
                    // Network and FlexGw repositories show a not-available tip instead of the
                    // chart; the event and more buttons apply the same check.
                    if (InvRepository.repository is NetworkInvRepository || InvRepository.repository is FlexGwInvRepository) {
                        showTipsWillUserClose(getString(R.string.cm_the_feature_not_open))
                        return@setOnNavigationItemSelectedListener false
                    }
                    startActivity(
                        Intent(
                            this,
                            InvChartActivity::class.java
                        )
                    )
                }
                //事件
                R.id.invMainEventMenu -> {
                    if (InvRepository.repository is NetworkInvRepository || InvRepository.repository is FlexGwInvRepository) {
                        showTipsWillUserClose(getString(R.string.cm_the_feature_not_open))
                        return@setOnNavigationItemSelectedListener false
                    }
                    startActivity(
                        Intent(
                            this,
                            InvEventActivity::class.java
                        )
                    )
                }
                //更多菜单
                R.id.invMainMoreMenu -> {
                    if (InvRepository.repository is NetworkInvRepository || InvRepository.repository is FlexGwInvRepository) {
                        showTipsWillUserClose(getString(R.string.cm_the_feature_not_open))
                        return@setOnNavigationItemSelectedListener false
                    }
                    // Closes any earlier dialog before building a fresh one; setCancelByBack lets
                    // the back key dismiss it.
                    passwordDialog?.closeDialog()
                    passwordDialog = PasswordDialog(this).apply {
                        this.setCancelByBack(true)
                    }
                    passwordDialog!!.apply {
                        setTitle(getString(R.string.common_password))
                        // Once input is complete, the password is sent with code 1; the answer
                        // arrives through verifyPasswordLiveData above.
                        passwordView.setOnFinishInput {
                            val strPassword = this.passwordView.strPassword
                            invMainViewModel?.verifyPassword(
                                strPassword,
                                1
                            )
                        }
                        showMyDialog()
                    }
                }
                //设置菜单
                R.id.invMainSettingMenu -> {
                    // With the network repository, settings open directly without a password;
                    // FlexGw still goes through the password dialog.
                    if (InvRepository.repository is NetworkInvRepository) {
                        startActivity(
                            Intent(
                                this,
                                InvSettingActivity::class.java
                            )
                        )
                        return@setOnNavigationItemSelectedListener false
                    }

                    //关闭一下密码框
                    passwordDialog?.closeDialog()
                    passwordDialog = PasswordDialog(this).apply {
                        this.setCancelByBack(true)
                    }
                    passwordDialog!!.apply {
                        setTitle(getString(R.string.common_password))
                        passwordView.setOnFinishInput {
                            val strPassword = this.passwordView.strPassword

                            // Code 0 sends the settings request; success opens InvSettingActivity
                            // from the result observer.
                            invMainViewModel?.verifyPassword(strPassword, 0)
                        }
                        showMyDialog()
                    }
                }
            }
            false
        }
    }

    /**
     * Although declared on Context, launch, isActive and getWriteErrorMsg resolve to this
     * activity's scope and delegate. The item names come from the entry keyed 9984, but the chosen
     * index is written to the entry keyed 4096.
     */
    private fun Context.showSwitchInvDialog() {
        ProtocolManager.currentProtocolRegisterMap?.get(9984)?.let { registerBean ->
            val itemNames = if (!registerBean.writeValues.isNullOrEmpty()) {
                registerBean.writeValues.map { it.name }.toTypedArray()
            } else {
                val enumValues = registerBean.enumValues
                if (enumValues.isNullOrEmpty()) {
                    return
                }
                enumValues.map { it.name }.toTypedArray()
            }
            //默认选中项
            var checkedItem = registerBean.valueOfEnumIndex?.toIntOrNull() ?: -1
            AlertDialog.Builder(this).apply {
                this.setTitle(registerBean.name ?: "")
                setSingleChoiceItems(itemNames, checkedItem) { _, which ->
                    checkedItem = which
                }
                setNegativeButton(R.string.common_cancel, null)
                setPositiveButton(R.string.common_ok) { _, _ ->
                    showLoading()
                    // The write runs on the IO dispatcher. A true result shows success, while
                    // false or null shows the failure tip; null comes back when the repository or
                    // the entry keyed 4096 is missing.
                    launch(Dispatchers.IO) {
                        runCatching {
                            ProtocolManager.currentProtocolRegisterMap?.get(4096)?.let {
                                InvRepository.repository?.writeRegister(
                                    it,
                                    checkedItem,
                                    readValidation = false
                                )
                            }
                        }.onSuccess {
                            withContext(Dispatchers.Main) {
                                // After onDestroy cancels the scope, isActive is false and no
                                // dialog is shown on a closed screen.
                                if (isActive) {
                                    if (it == true) {
                                        showTipsByDialog(
                                            getString(R.string.set_successfully),
                                            R.drawable.ic_success_1
                                        )
                                    } else {
                                        showTipsWillUserClose(getString(R.string.http_fail_text))
                                    }
                                }
                            }
                        }.onFailure {
                            // Exceptions are printed and mapped by getWriteErrorMsg to a string
                            // resource for the tip.
                            it.printStackTrace()
                            if (isActive) {
                                withContext(Dispatchers.Main) {
                                    showTipsWillUserClose(getString(getWriteErrorMsg(it)))
                                }
                            }
                        }
                    }
                }
                show()
            }
        }
    }

    /**
     * Same flow as showSwitchInvDialog, except the names and the write both use the registerBean
     * passed in, which here is the entry keyed 0x2700.
     */
    private fun Context.showListChooseDialog(registerBean: RegisterBean) {
        val itemNames = if (!registerBean.writeValues.isNullOrEmpty()) {
            registerBean.writeValues.map { it.name }.toTypedArray()
        } else {
            val enumValues = registerBean.enumValues
            // Returns without a dialog when neither writeValues nor enumValues has items.
            if (enumValues.isNullOrEmpty()) {
                return
            }
            enumValues.map { it.name }.toTypedArray()
        }
        //默认选中项
        var checkedItem = registerBean.valueOfEnumIndex?.toIntOrNull() ?: -1
        AlertDialog.Builder(this).apply {
            this.setTitle(registerBean.name ?: "")
            setSingleChoiceItems(itemNames, checkedItem) { _, which ->
                checkedItem = which
            }
            setNegativeButton(R.string.common_cancel, null)
            setPositiveButton(R.string.common_ok) { _, _ ->
                showLoading()
                // Result handling matches showSwitchInvDialog: true shows success, while false or
                // null (no repository) shows the failure tip.
                launch(Dispatchers.IO) {
                    runCatching {
                        InvRepository.repository?.writeRegister(
                            registerBean,
                            checkedItem,
                            readValidation = false
                        )
                    }.onSuccess {
                        withContext(Dispatchers.Main) {
                            if (isActive) {
                                if (it == true) {
                                    showTipsByDialog(
                                        getString(R.string.set_successfully),
                                        R.drawable.ic_success_1
                                    )
                                } else {
                                    showTipsWillUserClose(getString(R.string.http_fail_text))
                                }
                            }
                        }
                    }.onFailure {
                        // Errors are logged, then shown through getWriteErrorMsg only while the
                        // scope is still active.
                        it.printStackTrace()
                        if (isActive) {
                            withContext(Dispatchers.Main) {
                                showTipsWillUserClose(getString(getWriteErrorMsg(it)))
                            }
                        }
                    }
                }
            }
            show()
        }
    }

    /**
     * Adds the refresh action to the title bar.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        //设置标题栏右侧布局
        menuInflater.inflate(R.menu.refresh_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * This field initialiser runs when the activity is constructed, so the adapter exists before
     * onCreate leads to initView.
     */
    private val invBMenuAdapter = InvBMenuRvAdapter()

    /**
     * Refresh reloads basic info and asks the content pages to reload; the loading tip closes
     * through the queryBasicInfoLiveData observer.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Home finishes the screen and then runs the same teardown as the back key.
                finish()
                exitIsDisconnect()
            }
            R.id.refreshMenu -> {
                invMainViewModel?.let {
                    showLoading(getString(R.string.loading))
                    it.queryBasicInfo()
                    it.notifyContentRefresh()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * 退出连接投运连接
     */
    private fun exitIsDisconnect() {
        //退出链接
        if (InvRepository.repository is DcInvRepository) {
            // Only the DcInvRepository path closes the link connection; other repositories are
            // just dropped.
            LinkRepository.repository?.disconnect()
        }
        InvRepository.repository?.apply {
            // The old repository's modbusId is reset to 200 before the shared reference is
            // cleared.
            modbusId = 200
        }
        // Clearing the shared repository, protocol map and stored passwords means the next
        // connection starts with no cached state or credentials.
        InvRepository.repository = null
        ProtocolManager.clear()
        AuthorityManagement.superAdministrator = null
        AuthorityManagement.normalPassword = null
    }

    override fun onBackPressed() {
        // super finishes the activity first, then the teardown clears the shared connection state.
        super.onBackPressed()
        exitIsDisconnect()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code triggers the rebuild, which always uses the basic layout, even if
        // ensJson was in use before.
        if (requestCode == SWITCH_MASTER_CODE) {
            initView(
                Gson().fromJson(json, PageContent::class.java)
            )
        }


    }
}
