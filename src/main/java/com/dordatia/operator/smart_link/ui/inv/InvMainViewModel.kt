/*
 * Holds the state behind the inverter main screen and fills it from register reads run on the IO
 * dispatcher. queryProtocol reads the model text and a few identifying registers, and lets
 * ProtocolManager and ModelManager pick a protocol and a model. It then posts one of three
 * outcomes: the register table is empty, the unit is one of the two storage models, or the unit
 * still needs initialization. queryBasicInfo and createFragmentByCurrentHardwareInfo then read
 * through the register table that this selection produced, and post the model, SN, run status and
 * the page list for the detected model. All three coroutines take the same mutex, so their
 * register sequences never interleave, and the later two rely on queryProtocol having set the
 * protocol and model first. Page switching, content refresh and password checks only post values
 * to observers.
 */
package com.dordatia.operator.smart_link.ui.inv

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.my_livedata.SingleLiveEvent
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.EsDailySummaryContentFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.EsTotalSummaryContentFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.InvSummaryContentFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.ac.Ac25CnFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.ac.Ac25CnNLineFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.ac.AcEsFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.ac.AcFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.ac.AcNLineFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.dc.Dc100Fragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.dc.Dc100PvLinkFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.dc.Dc125Fragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.dc.Dc136Fragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.dc.Dc136PvLinkFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.dc.Dc25Fragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.dc.DcEsFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.other.Other125Fragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.other.Other136Fragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.other.Other25CnFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.other.OtherEsFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.other.OtherFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.version.Version136And250Fragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.version.Version25Fragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.version.VersionEsFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.version.VersionFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.version.VersionHyundaiFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Inv 主页面的 ViewModel
 */
class InvMainViewModel : BaseViewModel() {

    // 二级页面页码切换
    private val _bLevelPageChangeLiveData = MutableLiveData<Int>()
    val bLevelPageChangeLiveData: LiveData<Int> = _bLevelPageChangeLiveData

    // 设置二级页面当前页面
    private val _bLevelSetCurrentItemLiveData = MutableLiveData<Int>()
    /**
     * Set from changeBLevelCurrentItem, while bLevelPageChangeLiveData is set from pageChange;
     * both carry a page index and differ only in which method posts them.
     */
    val bLevelSetCurrentItemLiveData: LiveData<Int> = _bLevelSetCurrentItemLiveData

    // 查询协议
    private val _queryProtocolLiveData = MutableLiveData<Boolean>()
    /**
     * In the code here this only ever receives false, posted by queryProtocol when the selected
     * register table is empty or absent.
     */
    val queryProtocolLiveData: LiveData<Boolean> = _queryProtocolLiveData

    // 是否为未初始化
    private val _isGoToInitLiveData = MutableLiveData<Boolean>()
    /**
     * True when register 10508 parses as hexadecimal zero; false when it is non-zero, unreadable
     * or missing. It is not posted for the storage models or when the table is empty.
     */
    val isGoToInitLiveData: LiveData<Boolean> = _isGoToInitLiveData

    // 是否是 en_s 机型
    private val _isEnSLiveData = MutableLiveData<Boolean>()
    val isEnSLiveData: LiveData<Boolean> = _isEnSLiveData

    // 机型
    private val _modelLiveData = MutableLiveData<String>()
    val modelLiveData: LiveData<String> = _modelLiveData

    // SN
    private val _snLiveData = MutableLiveData<String>()
    /**
     * Posts a 13-digit zero-padded number, or "--" when the read fails or register 6 is not in the
     * table.
     */
    val snlLiveData: LiveData<String> = _snLiveData

    // 机器状态
    private val _runStatusLiveData = MutableLiveData<RegisterBean>()
    /**
     * May receive null, because the result of reading register 47 is posted even when the read
     * failed or the register is absent.
     */
    val runStatusLiveData: LiveData<RegisterBean> = _runStatusLiveData

    // 查询设备基本信息
    private val _queryBasicInfoLiveData = MutableLiveData<Boolean>()
    val queryBasicInfoLiveData: LiveData<Boolean> = _queryBasicInfoLiveData

    // 根据机型创建的 fragment 列表
    private val _fragmentListLiveData = SingleLiveEvent<List<Fragment>>()
    /**
     * For inverters the page order is summary, DC, AC, other, version (five pages); the storage
     * models get a total summary as an extra second page (six pages).
     */
    val fragmentListLiveData: LiveData<List<Fragment>> = _fragmentListLiveData

    // 校验密码的结果 Pair<true r false, int> <校验结果, 索引位置>
    private val _verifyPasswordLiveData = MutableLiveData<Pair<Boolean, Int>>()
    /**
     * The index passed to verifyPassword is echoed back unchanged, so the observer knows which
     * item asked for the password.
     */
    val verifyPasswordLiveData: LiveData<Pair<Boolean, Int>> = _verifyPasswordLiveData

    /**
     * The value is always null, so only the fact of an emission carries meaning.
     */
    private val _notifyContentRefreshLiveData = MutableLiveData<Any?>()
    val notifyContentRefreshLiveData: LiveData<Any?> = _notifyContentRefreshLiveData

    /**
     * Shared by the three coroutine functions so that each one runs its sequence of register reads
     * to the end before another can start.
     */
    private val mutex = Mutex()

    fun changeBLevelCurrentItem(position: Int) {
        _bLevelSetCurrentItemLiveData.postValue(position)
    }

    /**
     * postValue works from any thread; several calls made before the main thread runs may collapse
     * into a single delivery.
     */
    fun notifyContentRefresh() {
        _notifyContentRefreshLiveData.postValue(null)
    }

    fun pageChange(position: Int) {
        _bLevelPageChangeLiveData.postValue(position)
    }

    /**
     * Values are posted one by one as each read finishes, and queryBasicInfoLiveData is posted
     * true at the end even if every read failed.
     */
    fun queryBasicInfo(): Job {
        return  launch(Dispatchers.IO){
            // The launched coroutine's scope is passed as the lock owner; the coroutine waits here
            // while queryProtocol or the fragment builder holds the mutex.
            mutex.withLock(this) {
                // 查询 机型
                RegisterBean().apply {
                    // The model text is read with a hand-built request rather than from the
                    // register table: 20 registers starting at address 10. Because of this it
                    // works before any protocol is selected.
                    startAddr = 10
                    size = 20
                    readMultiple = "4"
                    type = "7"
                }.let {
                    runCatching {
                        InvRepository.repository?.readRegister(it)?.value?.trim { c -> c <= ' ' }
                    }.onFailure {
                        it.printStackTrace()
                    }.getOrNull()?.let { model ->
                        ModelManager.modelString = model
                        // ModelManager.modelString is updated only on a successful read, so a
                        // failure leaves the previous model text in place while the screen shows
                        // "--".
                        _modelLiveData.postValue(model)
                    } ?: let {
                        _modelLiveData.postValue("--")
                    }
                }
                // 查询 SN，不足 13 位补零
                runCatching {
                    // The value of register 6 is parsed as a decimal Long and zero-padded to 13
                    // digits: "12345" gives "0000000012345", and a non-numeric value gives
                    // thirteen zeros rather than "--".
                    ProtocolManager.currentProtocolRegisterMap?.get(6)?.let {
                        InvRepository.repository?.readRegister(it)
                    }
                }.getOrNull()?.let { snBean ->
                    _snLiveData.postValue(String.format("%013d", snBean.value.toLongOrNull() ?: 0L))
                } ?: let {
                    _snLiveData.postValue("--")
                }
                // 查询机器状态
                runCatching {
                    ProtocolManager.currentProtocolRegisterMap?.get(47)?.let {
                        InvRepository.repository?.readRegister(it)
                    }
                }.getOrNull().let {
                    _runStatusLiveData.postValue(it)
                }
                // 读取当前安装商密码
                runCatching {
                    ProtocolManager.currentProtocolRegisterMap?.get(11016)?.let {
                        InvRepository.repository?.readRegister(it)
                    }
                }.getOrNull()?.let {
                    // Stored only when the read succeeds; otherwise the earlier value in
                    // AuthorityManagement stays, and verifyPassword compares against it.
                    AuthorityManagement.normalPassword = it.value
                }
                // 读取寄存器 9984，结果不使用
                runCatching {
                    ProtocolManager.currentProtocolRegisterMap?.get(9984)?.let {
                        InvRepository.repository?.readRegister(it)
                    }
                }
                // Posted after all reads whatever their outcome, so it marks completion, not
                // success.
                _queryBasicInfoLiveData.postValue(true)
            }
        }
    }

    /**
     * Reads hardware-dependent registers through the current table, so it must run after
     * queryProtocol has set the protocol table and ModelManager.currentlyConnectedModel.
     */
    fun createFragmentByCurrentHardwareInfo(): Job {
        return launch(Dispatchers.IO) {
            mutex.withLock(this) {
                val mutableList = mutableListOf<Fragment>()
                val currentModel = ModelManager.currentlyConnectedModel
                // The two storage models get their own fixed six-page set and skip the register
                // reads below.
                if (currentModel == ModelManager.CPS_TYPE_30KW_STORAGE || currentModel == ModelManager.CPS_TYPE_125KW_STORAGE) {
                    // en-s 机型
                    mutableList.add(EsDailySummaryContentFragment.newInstance())
                    mutableList.add(EsTotalSummaryContentFragment.newInstance())
                    mutableList.add(DcEsFragment.newInstance())
                    mutableList.add(AcEsFragment.newInstance())
                    mutableList.add(OtherEsFragment.newInstance())
                    mutableList.add(VersionEsFragment.newInstance())
                } else {
                    // 寄存器 10516 非 0 时使用 PvLink 版 DC 页面
                    val pvLink125 = runCatching {
                        // The value is parsed from originalValue as hexadecimal. A failed read, a
                        // missing register or non-hex text all count as 0, which selects the plain
                        // DC page.
                        ProtocolManager.currentProtocolRegisterMap?.get(10516)?.let {
                            InvRepository.repository?.readRegister(it)
                        }
                    }.getOrNull()?.originalValue?.toIntOrNull(16) ?: 0
                    // 寄存器 10509 为 0x5A5A 时使用带 N 线的 AC 页面
                    val pvLink = runCatching {
                        // Compared with 0x5A5A below: originalValue "5A5A" parses to 0x5A5A and
                        // picks the N-line AC page. Anything else, including a failed read, picks
                        // the plain AC page.
                        ProtocolManager.currentProtocolRegisterMap?.get(10509)?.let {
                            InvRepository.repository?.readRegister(it)
                        }
                    }.getOrNull()?.originalValue?.toIntOrNull(16) ?: 0
                    // The default five pages are built first at fixed indices: 0 summary, 1 DC, 2
                    // AC, 3 other, 4 version. The when below replaces entries by index for
                    // specific models, so the order of these adds must not change.
                    mutableList.add(InvSummaryContentFragment.newInstance())
                    mutableList.add(Dc125Fragment.newInstance())
                    if (pvLink == 0x5A5A) {
                        mutableList.add(AcNLineFragment.newInstance())
                    } else {
                        mutableList.add(AcFragment.newInstance())
                    }
                    mutableList.add(OtherFragment.newInstance())
                    mutableList.add(VersionFragment.newInstance())
                    // Each branch overwrites only the slots that differ, and the slots it leaves
                    // alone keep their defaults; for example, the 25 kW branch keeps the AC page
                    // chosen from register 10509.
                    when (ModelManager.currentlyConnectedModel) {
                        ModelManager.CPS_TYPE_25KW_INVERTER -> {
                            mutableList[1] = Dc25Fragment.newInstance()
                            mutableList[4] = Version25Fragment.newInstance()
                        }

                        // The CN 25 kW branches keep the default version page and choose between
                        // the N-line and plain CN AC pages with the same 0x5A5A test.
                        ModelManager.CPS_TYPE_25KW_CN_PGCI_INVERTER, ModelManager.CPS_TYPE_25KW_CN_INVERTER -> {
                            mutableList[1] = Dc25Fragment.newInstance()
                            if (pvLink == 0x5A5A) {
                                mutableList[2] = Ac25CnNLineFragment.newInstance()
                            } else {
                                mutableList[2] = Ac25CnFragment.newInstance()
                            }
                            mutableList[3] = Other25CnFragment.newInstance()

                        }

                        ModelManager.CPS_TYPE_SCA_100KW_PGCI_INVERTER, ModelManager.CPS_TYPE_SCA_100KW_INVERTER -> {
                            // The 100 kW branch and the Hyundai branch differ only in the version
                            // page; both take the PvLink DC page when register 10516 is non-zero.
                            mutableList[1] = if (pvLink125 != 0) Dc100PvLinkFragment.newInstance() else Dc100Fragment.newInstance()
                            mutableList[3] = Other136Fragment.newInstance()
                            mutableList[4] = Version136And250Fragment.newInstance()
                        }
                        ModelManager.CPS_TYPE_HPC_100HL_HYUNDAI_INVERTER -> {
                            mutableList[1] = if (pvLink125 != 0) Dc100PvLinkFragment.newInstance() else Dc100Fragment.newInstance()
                            mutableList[3] = Other136Fragment.newInstance()
                            mutableList[4] = VersionHyundaiFragment.newInstance()
                        }

                        ModelManager.CPS_TYPE_136KW_INVERTER, ModelManager.CPS_TYPE_250KW_INVERTER -> {
                            mutableList[1] = if (pvLink125 != 0) Dc136PvLinkFragment.newInstance() else Dc136Fragment.newInstance()
                            mutableList[3] = Other136Fragment.newInstance()
                            mutableList[4] = Version136And250Fragment.newInstance()
                        }

                        else -> {
                            // 替换 DC 页
                            mutableList[1] = Dc125Fragment.newInstance()
                            // 替换 OTHER 页
                            mutableList[3] = Other125Fragment.newInstance()
                        }
                    }
                }
                // The list is posted once, complete, while the lock is still held.
                _fragmentListLiveData.postValue(mutableList)
            }
        }
    }

    /**
     * select protocol
     */
    fun queryProtocol(): Job =  launch(Dispatchers.IO){
        // 请求到 设备信息 则 进行 选择指定协议
        mutex.withLock(this) {
            // 查询 机型
            RegisterBean().apply {
                // The same model-text read as in queryBasicInfo, with the same trimming and the
                // same "--" fallback.
                startAddr = 10
                size = 20
                readMultiple = "4"
                type = "7"
            }.let {
                runCatching {
                    InvRepository.repository?.readRegister(it)?.value?.trim { c -> c <= ' ' }
                }.onFailure {
                    it.printStackTrace()
                }.getOrNull()?.let { model ->
                    ModelManager.modelString = model
                    _modelLiveData.postValue(model)
                } ?: let {
                    _modelLiveData.postValue("--")
                }
            }
            // 查询主控寄存器，用于筛选协议
            val mainMHd = runCatching {
                // Each identifying read is independent: a failure or an unparsable reply gives
                // null for that value only. The main control value and hardware version are parsed
                // as hexadecimal, while the power rate and register 10518 are parsed as decimal,
                // so "10" means 16 for the first two and 10 for the last two.
                InvRepository.repository?.readRegister(4, 0, 1)?.toIntOrNull(16)
            }.getOrNull()
	        val hardwareVersion = runCatching {
		        InvRepository.repository?.readRegister(3, 10507, 1)?.toIntOrNull(16)
	        }.getOrNull()
            val powerRate = runCatching {
                InvRepository.repository?.readRegister(3, 11035, 1)?.toIntOrNull()
            }.getOrNull()
            val pvLink = runCatching {
                InvRepository.repository?.readRegister(3, 10518, 1)?.toIntOrNull()
            }.getOrNull()
            // 根据读取到的寄存器自动选择协议与机型
            if (mainMHd != null) {
                // 仅在未选择协议（-1L）时自动选择协议
                if (ProtocolManager.currentProtocolNumber == -1L) {
                    // A protocol that is already chosen is kept, but the model is detected again
                    // on every call where the main control register was read. If that read failed,
                    // neither is touched, and the previous table and model stay in force.
                    ProtocolManager.autoProtocol(mainMHd, hardwareVersion, pvLink)
                }
                ModelManager.autoModel(mainMHd, hardwareVersion, powerRate)
            }
            val currentProtocolRegisterMap = ProtocolManager.currentProtocolRegisterMap
            // 寄存器表为空则查询协议失败
            if ((currentProtocolRegisterMap?.size() ?: 0) == 0) {
                // An absent table counts as size 0, so a failed selection posts false and no
                // further status is posted.
                _queryProtocolLiveData.postValue(false)
            } else if (ModelManager.currentlyConnectedModel == ModelManager.CPS_TYPE_30KW_STORAGE || ModelManager.currentlyConnectedModel == ModelManager.CPS_TYPE_125KW_STORAGE) {
                _isEnSLiveData.postValue(true)
            } else {
                // Reached only for non-storage models with a non-empty table; it reads register
                // 10508, passing 2000L and 0 as the extra arguments to readRegister.
                val invStatus = runCatching {
                    ProtocolManager.currentProtocolRegisterMap?.get(10508)?.let {
                        InvRepository.repository
                            ?.readRegister(it, 2000L, 0)
                    }
                }.getOrNull()
                // The value is parsed as hexadecimal: "0000" posts true and "0001" posts false,
                // while a failed or unparsable read also posts false.
                _isGoToInitLiveData.postValue(invStatus?.originalValue?.toIntOrNull(16)?.run {
                    this == 0
                } ?: false)
            }
        }
    }

    /**
     * verify password by holder
     * @param password is Input password
     * @param which is item index
     */
    fun verifyPassword(password: String?, which: Int) {
        // The super password is checked first, so an input equal to both passwords grants super
        // administrator rights.
        if (password == AuthorityManagement.superPw) {
            AuthorityManagement.superAdministrator = true
            _verifyPasswordLiveData.postValue(Pair(true, which))
        } else if (password == AuthorityManagement.normalPassword) {
            // A match with the installer password clears any super administrator flag set earlier;
            // a failed match leaves the flag as it was.
            AuthorityManagement.superAdministrator = false
            _verifyPasswordLiveData.postValue(Pair(true, which))
        } else {
            _verifyPasswordLiveData.postValue(Pair(false, which))
        }
    }

    companion object {
        /** SubMenu.hidden value of a page that hides the info panel */
        const val HIDDEN_ENABLE = 1
    }
}
