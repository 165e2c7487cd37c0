/*
 * Shows one read/write register group, chosen by the GROUP_ID intent extra, as a list, reads its
 * live values and lets the user edit entries that can be written. onCreate binds the adapter
 * first. initListData then builds rows from the current protocol's group template, filtered by
 * option conditions and by read/write and authority bits. Only after that does readItemValue fill
 * in values by start address. A tap on a row picks an edit, list or time dialog from the register
 * type, and each choice is written on the IO dispatcher through the delegated write helpers.
 */
package com.dordatia.operator.smart_link.ui.inv.setting.rw_register

import android.content.Context
import android.os.Bundle
import android.util.SparseArray
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.dialog.NewEditRegisterDialog
import com.dordatia.operator.mvp.linkit.no_screen.register_rw.RegisterGroupBar
import com.dordatia.operator.mvp.linkit.no_screen.register_rw.RegisterOperating
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.inv.AuthorityManagement
import com.dordatia.operator.smart_link.ui.inv.setting.IWriteErrorHandle
import com.dordatia.operator.smart_link.ui.inv.setting.WriteErrorHandleDelegate
import com.dordatia.operator.util.INumberHandle
import com.dordatia.operator.util.NumberHandle
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import java.util.Locale
import kotlin.text.toIntOrNull
import kotlinx.android.synthetic.main.activity_smartlink_with_title_list.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RwRegisterActivity : KeepScreenOnActivity(), CoroutineScope by MainScope(), Tips by TipsDelegate(),
	INumberHandle by NumberHandle(), IWriteErrorHandle by WriteErrorHandleDelegate() {

	/**
	 * Handed to the adapter with setNewInstance, so rows added here appear once
	 * notifyDataSetChanged runs.
	 */
	private val listData: MutableList<MultiItemEntity> = ArrayList()
	/**
	 * Indexes the same row objects as listData by register start address, so readItemValue can set
	 * a value without searching the list.
	 */
	private val listDataSet = SparseArray<RegisterOperating<Int>>()
	val myRvAdapter = MyRvAdapter()
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_smartlink_with_title_list)
		setSupportActionBar(titleBar)
		lifecycle.addObserver(connectStatusLayout)
		swipeRefreshLayout.isRefreshing = true
		swipeRefreshLayout.setOnRefreshListener { readItemValue() }
		initRvList()
		
		// initListData must finish before readItemValue, because values are matched only to rows
		// already present in listDataSet.
		lifecycleScope.launchWhenCreated {
			initListData()
			readItemValue()
		}
		
	}
	
	/**
	 * Runs off the main thread. Any failure in the repository read is swallowed, so no values
	 * change, but the views are still refreshed.
	 */
	private fun readItemValue() {
		launch(Dispatchers.IO) {
			var groupId = intent.getStringExtra("GROUP_ID") ?: return@launch
			runCatching {
				InvRepository.repository
					?.readRegistersByGroupId(groupId)
			}.getOrNull()?.forEach {
				val registerBean = it ?: return@forEach
				val adr = registerBean.startAddr ?: return@forEach
				// Registers that have no row (for example, ones filtered out by options) are
				// skipped.
				val regOperating = listDataSet[adr] ?: return@forEach
				regOperating.value = registerBean.value ?: ""
			}
			withContext(Dispatchers.Main) {
				refreshRegisterViews(this@RwRegisterActivity)
			}
		}
	}
	
	private fun initRvList() {
		//region recycleView
		recyclerView?.adapter = myRvAdapter
		myRvAdapter.setNewInstance(listData)
		myRvAdapter.setOnItemClickListener { _, _, position ->
			val item = myRvAdapter.data[position]
			// Ignores the group divider and any row whose type has neither of its two low bits
			// set, which are the rows the adapter shows greyed out.
			if (item.itemType == Int.MAX_VALUE || (item.itemType and 3) == 0) return@setOnItemClickListener //注释无操作
			val regData = item as? RegisterOperating<*> ?: return@setOnItemClickListener
			val registerBean =
				ProtocolManager.currentProtocolRegisterMap?.get(regData.key as? Int?: return@setOnItemClickListener) ?: return@setOnItemClickListener
			// Register types other than those listed open nothing.
			when(registerBean.type) {
				"1", "2" -> showEditRegisterDialog(this@RwRegisterActivity, registerBean, position)
				"5" -> showListChooseDialog(this@RwRegisterActivity, registerBean, position)
				"4", "9" -> showTimePickerView(this@RwRegisterActivity, registerBean, position)
			}
		}
	}
	
	/**
	 * For grouping-capable protocols with an RW group, each map in groupTemplateList gives one
	 * register list from its keys. Otherwise the whole templateList is used.
	 */
	private suspend fun initListData() {
		val groupId = intent.getStringExtra("GROUP_ID")
		
		//register列表（集合）
		val allRegisterGroupList = mutableListOf<List<RegisterBean>>()
		//组
		ProtocolManager.getCurrentProtocolRegisterGroup { it.groupType == RegisterType.RW || it.groupType == RegisterType.SUPER_RW }
			?.find { it.id == groupId }?.let { groupBean ->
				//title
				title = groupBean.getName(null)
				//解析item，测试register/option是否符合条件
				if (ProtocolManager.enableGroupingProtocolArray.contains(ProtocolManager.currentProtocolNumber)) {
					//能分组的设备
					if (groupBean.groupType == RegisterType.RW) {//一个组中多行参数
						groupBean.groupTemplateList?.forEach { listMap ->
							listMap?.keys?.let { allRegisterGroupList += it.filterNotNull() }
						}
					} else {
						allRegisterGroupList += groupBean.templateList
					}
				} else {
					allRegisterGroupList += groupBean.templateList
				}
				
				// A divider is appended after every register list, including the last one,
				// whenever there is more than one list.
				allRegisterGroupList.forEach { registerList ->
					registerList.forEach {
						//判断test
						if (it.options.isNullOrEmpty() || findOption(it.options) != null) {
							// The protocol's own register entry is preferred, and the template
							// bean is used when the map has no entry for that address.
							val registerBean =
								ProtocolManager.currentProtocolRegisterMap?.get(it.startAddr) ?: it
							//取交集
							val authorityR = if (AuthorityManagement.isSuperAdministrator() != true) {
								if (!registerBean.isSecondaryAuthority) {
									0
								} else {
									val secondaryAuth = registerBean.secondaryAuthorityRW?.toLowerCase(Locale.ROOT)
									if (secondaryAuth == null) 7 else {
										var authority = 0
										if (secondaryAuth.contains("r")) {
											authority = authority or 4
										}
										if (secondaryAuth.contains("w")) {
											authority = authority or 2
										}
										authority
									}
								}
							} else 7
							// Example: rw "RW" gives 6. With a secondary authority of "r" the
							// intersection is 6 and 4 = 4, which has no low two bits set, so that
							// row cannot be tapped.
							var registerRW = 0
							val rw = registerBean.rw
							if (rw?.toLowerCase(Locale.ROOT)?.contains("r") == true) {
								registerRW = registerRW or 4
							}
							if (rw?.toLowerCase(Locale.ROOT)?.contains("w") == true) {
								registerRW = registerRW or 2
							}
							//初始化并添加数据
							val registerOperating = RegisterOperating(
								registerBean.startAddr,
								registerBean.name,
								"",
								registerRW and authorityR
							)
							listData.add(registerOperating)
							listDataSet.put(registerOperating.key, registerOperating)
						}
					}
					//更多组
					if (allRegisterGroupList.size > 1) {
						//添加组别（line）
						listData += RegisterGroupBar()
					}
				}
				// Called on the same list instance the adapter holds.
				myRvAdapter.notifyDataSetChanged()
			}
	}
	
	/**
	 * Returns the first option whose condition holds. An option with no address, or with an
	 * address that is not valid hex (e.g. "2710" parses to 10000), counts as matched at once.
	 */
	private suspend fun findOption(options: List<RegisterBean.OptionsBean>): RegisterBean.OptionsBean? {
		options.forEach {
			val addr = it.address?: return it
			val intAddr = addr.toIntOrNull(16) ?: return it
			// Options whose address is not in the register map are skipped, not treated as
			// matched.
			val optionRegister = ProtocolManager.currentProtocolRegisterMap?.get(intAddr) ?: return@forEach
			// A cached originalValue avoids reading the register from the device again.
			val value = optionRegister.originalValue ?: runCatching {
				InvRepository.repository?.readRegister(optionRegister)?.originalValue
			}.getOrElse { e ->
				if (e is TimeoutCancellationException) null else {
					optionRegister.originalValue = "0000"
					optionRegister.originalValue
				}
			}
			if (it.value == value) {
				return it
			}
		}
		return null
	}
	
	private fun showTimePickerView(
		context: Context,
		registerBean: RegisterBean,
		position: Int
	) {
		// All six fields, year through second, are shown. On confirm, a loading indicator appears
		// and the write runs on the IO dispatcher.
		TimePickerBuilder(context) { date, _ ->
			context.showLoading()
			launch(Dispatchers.IO) {
				writeTimeValue(this@RwRegisterActivity, registerBean, date, position, context)
			}
		}.setType(booleanArrayOf(true, true, true, true, true, true)).setSubmitText(context.getString(R.string.common_ok)).setCancelText(context.getString(R.string.common_cancel)).setLabel(context.getString(R.string.common_year),
			context.getString(R.string.common_month),
			context.getString(R.string.unit_day),
			context.getString(R.string.unit_hour),
			context.getString(R.string.unit_minute),
			context.getString(R.string.unit_seconds)).setTitleText(registerBean.name).setOutSideCancelable(true).build().also { it.show() }
	}
	
	private fun showEditRegisterDialog(
		context: Context,
		registerBean: RegisterBean,
		position: Int
	) {
		// The dialog's callback receives the entered value and writes it off the main thread.
		NewEditRegisterDialog(
			NewEditRegisterDialog.NewEditRegisterDialogBuilder(
				context,
				registerBean
			) {
				context.showLoading()
				launch(Dispatchers.IO) {
					writeEditValue(this@RwRegisterActivity, registerBean, it, position, context)
				}
			}
		)
	}
	
	private fun showListChooseDialog(
		context: Context,
		registerBean: RegisterBean,
		position: Int
	) {
		//onlyForCEI021?
		if (registerBean.startAddr == 9987 && ProtocolManager.currentProtocolRegisterMap?.get(10502)?.value?.toIntOrNull(
				16
			) != 7) {
			// Register 9987 can only be edited when register 10502's value, read as hex, equals 7.
			context.showTipsWillUserClose(context.getString(R.string.lcd_msg_only_cei021))
			return
		}
		// writeValues names are preferred over enumValues. If both are empty or missing, no dialog
		// opens.
		val strings = registerBean.writeValues?.takeIf { it.isNotEmpty() }?.map { it.name }?.toTypedArray()
					  ?: registerBean.enumValues?.takeIf { it.isNotEmpty() }?.map { it.name }?.toTypedArray()
					  ?: return
		// -1 preselects nothing. If the user confirms without picking, -1 is passed to
		// writeChooseValue.
		var checkedItem = registerBean.valueOfEnumIndex?.toIntOrNull() ?: -1
		AlertDialog.Builder(context).setTitle(registerBean.name ?: "").setSingleChoiceItems(strings, checkedItem) { _, which ->
			checkedItem = which
		}.setNegativeButton(R.string.common_cancel, null)
			.setPositiveButton(android.R.string.ok) { _, _ ->
				context.showLoading()
				launch(Dispatchers.IO) {
					writeChooseValue(this@RwRegisterActivity, registerBean, checkedItem, position, context)
				}
			}.show()
	}
	
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// The home button closes the screen, and the event is still passed to the superclass.
		when (item.itemId) {
			android.R.id.home -> finish()
		}
		return super.onOptionsItemSelected(item)
	}
	
	class MyRvAdapter :
		BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>() {
		/**
		 * Int.MAX_VALUE is the divider layout. Every type from 0 to 7 shares the option row
		 * layout.
		 */
		init {
			addItemType(Int.MAX_VALUE, R.layout.register_goup_line)
			addItemType(4, R.layout.item_option)
			addItemType(2, R.layout.item_option)
			addItemType(1, R.layout.item_option)
			addItemType(0, R.layout.item_option)
			addItemType(6, R.layout.item_option)
			addItemType(5, R.layout.item_option)
			addItemType(3, R.layout.item_option)
			addItemType(7, R.layout.item_option)
		}
		
		override fun convert(holder: BaseViewHolder, item: MultiItemEntity) {
			when (item.itemType) {
				Int.MAX_VALUE -> {}
				else -> {
					val registerOperating = item as? RegisterOperating<*> ?: return
					holder.setText(R.id.tv_key, registerOperating.name)
					holder.setText(R.id.tv_value, registerOperating.value)
					// Rows with neither of the two low bits set are drawn grey with the arrow
					// hidden, matching the click filter.
					if ((item.itemType and 3) == 0) { //注释,不可跳转
						holder.setBackgroundResource(R.id.itemLayout, R.color.inoperable_gray)
						holder.setGone(R.id.tv_right_arrow, true)
					} else {
						holder.setBackgroundResource(R.id.itemLayout, R.drawable.item_ripple_gray)
						holder.setVisible(R.id.tv_right_arrow, true)
					}
				}
			}
		}
	}
	
	override fun onDestroy() {
		super.onDestroy()
		// Cancelling the MainScope stops reads and writes still running from launch calls after
		// the screen is gone.
		cancelTips()
		cancel()
	}
}
