/*
 * Screen that creates or edits a notification subscription. It collects an email, an optional
 * mobile number, a send mode (real-time, or daily at a time and UTC offset), the alarm types and
 * one device, then passes them to SubscribeCreatViewModel.creatSuber. onCreate reads siteId and an
 * optional subId from the intent, initView registers the LiveData observers, and initListener
 * wires a click handler to each row. Each dialog stores its choice in a field, and the confirm
 * button validates and submits those fields. Choosing alarm types loads a device list into list
 * and arrayList, and the device picker reads both by the same index.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal.detail.subscriber

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.DrawableRes
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.dordatia.g3.ui.widget.MyItemViewWithRightText
import com.dordatia.operator.R
import com.dordatia.operator.common.RegexUtils
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.dialog.MySiteListSettingEditDialog
import com.dordatia.operator.mvp.assets_management.powercenter.DeviceBean
import com.dordatia.operator.mvp.assets_management.utils.IosTipsDialog
import com.dordatia.operator.mvp.linkit.gateway.modbus_id_range.WheelBottomDialog
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.item.IItem
import com.dordatia.operator.smart_link.ui.widget.BottomListDialog
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.ui.widget.MyTextView
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Implements Tips by forwarding every method to tipsDelegate, so loading and tip dialogs share one
 * delegate.
 */
class SubCreatActivity : BaseActivity() , Tips{

  private val tipsDelegate = TipsDelegate()
  /**
   * Assigned in onCreate before initView, which is the first place that reads it.
   */
  lateinit var reportViewModel: SubscribeCreatViewModel
  /**
   * Set only when the intent carries the extra. Otherwise it stays uninitialized, and confirm
   * reports a save failure.
   */
  lateinit var siteId: String
  /**
   * Non-null means an existing subscription is being edited. It triggers the prefill request,
   * selects subDeviceList over deviceList, and is passed to creatSuber.
   */
  var subId: String? = null
  /**
   * Becomes 1 when GW_OFFLINE is chosen and 2 when any other alarm type is chosen; the device-list
   * requests receive it.
   */
  var assetType = 1

  /**
   * Holds 24 UTC offset strings, from -11 up to +12. The index picked in SelectZoneDialog is
   * converted with toInt; for example, index 19 is "+8", which gives 8.
   */
  private lateinit var timeZoneList: ArrayList<String>
  /**
   * Null in real-time mode. It is set by the zone picker or by the prefill.
   */
  private var timeZone: Int? = null
  /**
   * Holds the daily send times as "HH:mm" strings. The picker stores exactly one entry, and
   * choosing real-time sets it to null.
   */
  private var receiveTime: List<String?>? = null
  /**
   * 24-hour hours and minutes, so 2:05 pm formats as "14:05".
   */
  private val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
  /**
   * Set by the prefill or the email dialog. Confirm requires it to be initialized and to pass
   * RegexUtils.isEmail.
   */
  private lateinit var email: String
  /**
   * Optional and never validated; it is submitted as it stands.
   */
  private var mobile: String? = null
  /**
   * Ids of the chosen devices. The picker replaces it with a single id, and confirm rejects an
   * empty list.
   */
  var notificationIds = arrayListOf<String?>()

  //告警类型
  var notificationType = arrayListOf<Int>()
  /**
   * Devices in the same order as list. Both are rebuilt together from one filterNotNull result, so
   * position i in each refers to the same device.
   */
  var arrayList = arrayListOf<DeviceBean>()
  /**
   * Device picker labels in the form "sn\nModel : model".
   */
  private val list = arrayListOf<String>()


  private var iosTipsDialog: IosTipsDialog? = null
  /**
   * Holds the most recently shown device picker.
   */
  private var selectDeviceBottomDialog: WheelBottomDialog? = null

  /**
   * Keys that identify the items in the two bottom dialogs. bottomDialog reuses ALARM and FAULT
   * only as keys and dispatches by position.
   */
  companion object{
    const val GW_OFFLINE = "GW_OFFLINE"
    const val ALARM = "ALARM"
    const val FAULT = "FAULT"
    const val INVERTER_PROTECT = "INVERTER_PROTECT"
    const val INVERTER_OFFLINE = "INVERTER_OFFLINE"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_sub_creat)
    // The ViewModel is scoped to this activity, so it is kept across configuration changes.
    reportViewModel = ViewModelProviders.of(this).get(SubscribeCreatViewModel::class.java)


    intent.getStringExtra("")?.let { siteId = it }
    intent.getStringExtra("subId")?.let { subId = it }
    // initView comes first because it fills timeZoneList and the observers. LiveData delivers
    // nothing before onStart, so prefilled values always overwrite the "-" placeholders that
    // initListener sets here.
    initView()
    initListener()
  }


  private fun initView() {
    findViewById<TitleBar>(R.id.toolbar).let {
      setSupportActionBar(it)
      it?.setNavigationOnClickListener {
        finish()
      }
    }
    timeZoneList = arrayListOf(
        "-11",
        "-10",
        "-9",
        "-8",
        "-7",
        "-6",
        "-5",
        "-4",
        "-3",
        "-2",
        "-1",
        "+0",
        "+1",
        "+2",
        "+3",
        "+4",
        "+5",
        "+6",
        "+7",
        "+8",
        "+9",
        "+10",
        "+11",
        "+12"
    )

    // Edit mode: show a loading tip, request the subscription, and fill the rows when it arrives.
    subId?.let {
      showLoading(getString(R.string.loading))
      reportViewModel.subGet(it)
      reportViewModel.subGetLiveData().observe(this, Observer {bean->

        if (bean!=null) {
          // Closes the loading tip opened above.
          cancelTips()
          bean.email?.let {email->
            this.email = email
            findViewById<MyItemViewWithRightText>(R.id.tv_4).setRightContent(email)
          }
          bean.mobile?.let {mobile->
            this.mobile = mobile
            findViewById<MyItemViewWithRightText>(R.id.tv_5).setRightContent(mobile)
          }
          // "sendInTime" only sets the mode label. "sendNorma" also reveals the time and zone rows
          // with their separators and fills them. Any other value leaves these rows as they are.
          when(bean.sendType){
            "sendInTime"->{
              findViewById<MyItemViewWithRightText>(R.id.tv_1).setRightContent(getString(R.string.cm_real_time))
            }
            "sendNorma"->{
              bean.timeZone?.let {
                // Converts the zone string to an offset; for example, "+8" becomes 8 and "-3"
                // becomes -3.
                timeZone = it.toInt()
              }
              bean.sendTime?.let {
                receiveTime = it.filterNotNull()
              }
              findViewById<MyItemViewWithRightText>(R.id.tv_2).visibility = View.VISIBLE
              findViewById<MyItemViewWithRightText>(R.id.tv_3).visibility = View.VISIBLE
              findViewById<View>(R.id.v_line2).visibility = View.VISIBLE
              findViewById<View>(R.id.v_line3).visibility = View.VISIBLE

              findViewById<MyItemViewWithRightText>(R.id.tv_1).setRightContent(getString(R.string.cm_daily_time))
              // Only the first send time is displayed, but receiveTime keeps every non-null entry
              // and submits them all.
              receiveTime?.let {
                if (!it.isEmpty()) {
                  findViewById<MyItemViewWithRightText>(R.id.tv_2).setRightContent(it[0])
                }
              }
              findViewById<MyItemViewWithRightText>(R.id.tv_3).setRightContent(bean.timeZone)
            }
          }

          // Assets are displayed only when notificationIds is present, and only the first asset is
          // shown.
          bean.notificationIds?.let {
            notificationIds = it.filterNotNull() as ArrayList<String?>
            bean.assets?.let {assets->
              if (!assets.isEmpty()) findViewById<MyItemViewWithRightText>(R.id.tv_7).setRightContent("${assets[0]?.sn}\nModel : ${assets[0]?.model}")
            }
          }
          bean.notificationType?.let {
            notificationType = it.filterNotNull() as ArrayList<Int>
            // Indexed directly by each type code, so codes must stay in the range 0 to 4. Labels
            // are joined without a separator, as in multiChoiceDialog; for example, [0, 2] shows
            // the alarm label followed by the inverter-protect label.
            val reportContent  = arrayOf(
                getString(R.string.common_alarm), getString(R.string.common_fault), getString(R.string.leftevent_inverter_protect), getString(R.string.common_inverter_offine), getString(R.string.cm_gw_offline)
            )
            val stringBuilder = StringBuilder()
            notificationType.forEach {
              stringBuilder.append(reportContent[it])
            }
            findViewById<MyItemViewWithRightText>(R.id.tv_6).setRightContent(stringBuilder.toString())
          }
        }

      })
    }

    // Created before the observers and listeners that call show on it.
    iosTipsDialog = IosTipsDialog(this)
    // Any emission counts as success: it closes tips, confirms, sets result 1001 for the caller
    // and closes the screen.
    reportViewModel.createLiveData().observe(this, Observer {
      cancelTips()
      iosTipsDialog?.show(getString(R.string.execute_success), 0)
      setResult(1001)
      finish()
    })
    // Device list for a new subscription. list and arrayList are cleared and refilled together to
    // keep their indexes aligned, and a null result keeps the previous entries.
    reportViewModel.deviceListLiveData().observe(this, Observer {

      if (it!=null) {
        list.clear()
        it.filterNotNull().forEach {bean->
          list.add("${bean.sn}\nModel : ${bean.model}")
        }
        arrayList.clear()
        arrayList.addAll(it.filterNotNull())
      }
    })
    // Same rebuild as above for edit mode, using the devices field of the result.
    reportViewModel.subDeviceListLiveData().observe(this, Observer {
      if (it!=null) {
        it.devices?.let {
          list.clear()
          it.filterNotNull().forEach {bean->
            list.add("${bean.sn}\nModel : ${bean.model}")
          }
          arrayList.clear()
          arrayList.addAll(it.filterNotNull())
        }

      }
    })
    // Both error streams close the loading tip and show the message with the error icon. The
    // second stream resolves a string resource first.
    reportViewModel.error_2.observe(this, Observer {
      cancelTips()
      it?.let { showTipsByDialog(it, R.drawable.ic_login_error_hint) }
    })
    reportViewModel.errorStringRes_2.observe(this, Observer {
      cancelTips()
      it?.let {
        showTipsByDialog(getString(it), R.drawable.ic_login_error_hint) }
    })
    // Session lost: MainActivity opens in a fresh task with a logout flag, the back stack is
    // cleared, and this screen finishes.
    reportViewModel.notLoggedIn.observe(this, Observer {
      cancelTips()
      val mainIntent = Intent(this, MainActivity::class.java)
      mainIntent.putExtra("logout", true)
      mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
      startActivity(mainIntent)
      finish()
    })


  }

  private fun initListener() {
    // Every row gets a label, an arrow, a "-" placeholder and a click handler.
    findViewById<MyItemViewWithRightText>(R.id.tv_1).setLeftContent(getString(R.string.cm_gateway_type))
    findViewById<MyItemViewWithRightText>(R.id.tv_1).showRightArrow(true)
    findViewById<MyItemViewWithRightText>(R.id.tv_1).setRightContent("-")
    findViewById<MyItemViewWithRightText>(R.id.tv_1).setOnClickListener {
      bottomDialog()
    }
    findViewById<MyItemViewWithRightText>(R.id.tv_2).setLeftContent(getString(R.string.cm_select_time))
    findViewById<MyItemViewWithRightText>(R.id.tv_2).showRightArrow(true)
    findViewById<MyItemViewWithRightText>(R.id.tv_2).setRightContent("-")
    findViewById<MyItemViewWithRightText>(R.id.tv_2).setOnClickListener {
      // The type flags cover year, month, day, hours, minutes and seconds, so only the hour and
      // minute columns are shown.
      TimePickerBuilder(this, OnTimeSelectListener { date, v ->
        date?.let {
          // Replaces any prefilled list with the single chosen time.
          receiveTime = arrayListOf(dateFormat.format(date))
          findViewById<MyItemViewWithRightText>(R.id.tv_2).setRightContent(dateFormat.format(date))
        }

      })
          .setType(booleanArrayOf(false, false, false, true, true, false))
          .setSubmitText(getString(R.string.common_ok))
          .setCancelText(getString(R.string.common_cancel))
          .setLabel(
              getString(R.string.common_year),
              getString(R.string.common_month), getString(R.string.unit_day),
              getString(R.string.unit_hour), getString(R.string.unit_minute),
              getString(R.string.unit_seconds)
          )
          .setTitleText(getString(R.string.cm_select_time))
          .setOutSideCancelable(true)
          .build().show()
    }
    findViewById<MyItemViewWithRightText>(R.id.tv_3).setLeftContent(getString(R.string.fgnew_set_time_zone))
    findViewById<MyItemViewWithRightText>(R.id.tv_3).showRightArrow(true)
    findViewById<MyItemViewWithRightText>(R.id.tv_3).setRightContent("-")
    findViewById<MyItemViewWithRightText>(R.id.tv_3).setOnClickListener {
      if (::timeZoneList.isInitialized) {

        // Receives the index of the chosen entry in timeZoneList and updates both the field and
        // the row text.
        val click = SelectZoneDialog.OnClick {

          timeZone = timeZoneList[it].toInt()
          findViewById<MyItemViewWithRightText>(R.id.tv_3).setRightContent(timeZoneList[it])


        }


        val selectZoneDialogBuilder = SelectZoneDialog
            .MySiteSettingSelectZoneDialogBuilder(this, timeZoneList, click)
        SelectZoneDialog(selectZoneDialogBuilder)

      }
    }
    findViewById<MyItemViewWithRightText>(R.id.tv_4).setLeftContent(getString(R.string.common_email))
    findViewById<MyItemViewWithRightText>(R.id.tv_4).showRightArrow(true)
    findViewById<MyItemViewWithRightText>(R.id.tv_4).setRightContent("-")
    findViewById<MyItemViewWithRightText>(R.id.tv_4).setOnClickListener {

      // The value is stored and shown even when the format is wrong. The warning only informs the
      // user, and confirm checks the format again.
      val click = MySiteListSettingEditDialog.OnClick {


        findViewById<MyItemViewWithRightText>(R.id.tv_4).setRightContent(it)
        email = it
        if (!RegexUtils.isEmail(email)) {
          iosTipsDialog?.show(getString(R.string.error_email_format_incorrect), 0)
        }
      }
      // Seeds the dialog with the row's current text, which is "-" if nothing has been entered
      // yet.
      MySiteListSettingEditDialog(MySiteListSettingEditDialog.WifiGatewayChangeDialogBuilder(this
          , getString(R.string.common_email),
          findViewById<MyItemViewWithRightText>(R.id.tv_4).rightContent.trimStart(*charArrayOf()), click))
    }
    findViewById<MyItemViewWithRightText>(R.id.tv_5).setLeftContent(getString(R.string.cm_phone_chine))
    findViewById<MyItemViewWithRightText>(R.id.tv_5).showRightArrow(true)
    findViewById<MyItemViewWithRightText>(R.id.tv_5).setRightContent("-")
    findViewById<MyItemViewWithRightText>(R.id.tv_5).setOnClickListener {

      // Any text is accepted as the mobile number.
      val click = MySiteListSettingEditDialog.OnClick {
        findViewById<MyItemViewWithRightText>(R.id.tv_5).setRightContent(it)
        mobile = it
      }
      MySiteListSettingEditDialog(MySiteListSettingEditDialog.WifiGatewayChangeDialogBuilder(this
          , getString(R.string.cm_phone_chine),
          findViewById<MyItemViewWithRightText>(R.id.tv_5).rightContent.trimStart(*charArrayOf()), click))
    }
    findViewById<MyItemViewWithRightText>(R.id.tv_6).setLeftContent(getString(R.string.cm_alarm_type))
    findViewById<MyItemViewWithRightText>(R.id.tv_6).showRightArrow(true)
    findViewById<MyItemViewWithRightText>(R.id.tv_6).setRightContent("-")
    findViewById<MyItemViewWithRightText>(R.id.tv_6).setOnClickListener {
     multiChoiceDialog()
    }
    findViewById<MyItemViewWithRightText>(R.id.tv_7).setLeftContent(getString(R.string.cm_select_device))
    findViewById<MyItemViewWithRightText>(R.id.tv_7).showRightArrow(true)
    findViewById<MyItemViewWithRightText>(R.id.tv_7).setRightContent("-")
    findViewById<MyItemViewWithRightText>(R.id.tv_7).setOnClickListener {
      // The picker opens only after a device list has loaded, which happens once alarm types are
      // confirmed.
      if (!list.isEmpty()) {
        val dialog = WheelBottomDialog(this@SubCreatActivity, list, 0, false)
        dialog.setCancelText(getString(R.string.common_cancel))
        dialog.setOkText(getString(R.string.common_next))
        dialog.setMessage(getString(R.string.cm_select_device))
        dialog.setCanceledOnTouchOutside(false)
        // One index addresses both list and arrayList. The row shows the label plus the household
        // address, and notificationIds is replaced by that device's id. A negative index changes
        // nothing, and the dialog closes either way.
        dialog.setOnOkListener { index, _ ->
          if (index >= 0) {

            findViewById<MyItemViewWithRightText>(R.id.tv_7).setRightContent("${list[index]}\n${arrayList[index].householdAddress} ")
            notificationIds = arrayListOf(arrayList[index].id)


          }
          dialog.dismiss()
        }
        dialog.setOnCancelListener {
          dialog.dismiss()
        }
        dialog.show()
        selectDeviceBottomDialog = dialog
      }
    }
    // Checks run in this order: email set, email format, siteId set, siteId non-empty, a device
    // chosen, an alarm type chosen. The first failure shows its message and stops. The mobile
    // number, time and zone are not checked, so daily mode may submit null values.
    findViewById<MyTextView>(R.id.confirm).setOnClickListener {
      if (!::email.isInitialized) {
        iosTipsDialog?.show(getString(R.string.error_email_format_incorrect), 0)
        return@setOnClickListener
      } else if (!RegexUtils.isEmail(email)) {
        iosTipsDialog?.show(getString(R.string.error_email_format_incorrect), 0)
        return@setOnClickListener
      }
      if (!::siteId.isInitialized) {
        iosTipsDialog?.show(getString(R.string.common_save_faild), 0)
        return@setOnClickListener
      }
      if (siteId=="") {
        iosTipsDialog?.show(getString(R.string.common_save_faild), 0)
        return@setOnClickListener
      }
      if (notificationIds.size<=0) {
        iosTipsDialog?.show(getString(R.string.cm_select_device), 0)
        return@setOnClickListener
      }
      if (notificationType.size<=0) {
        iosTipsDialog?.show(getString(R.string.string_please_select_one), 0)
        return@setOnClickListener
      }
      // subId is passed along, so an edit reuses the create request.
      reportViewModel.creatSuber(
          email,
          mobile,subId,timeZone,receiveTime,notificationIds,notificationType
      )
    }
  }


  override fun onDestroy() {
    super.onDestroy()

    // Closes any open loading tip and tip dialog so that neither outlives the activity.
    cancelTips()
    iosTipsDialog?.dismiss()

  }

  /**
   * Offers four multiple-choice items with values 0 to 3 and GW_OFFLINE as a single-choice item
   * with value 4. All items start unchecked, so earlier choices are not restored.
   */
  private fun multiChoiceDialog(){
    val list = ArrayList<IItem>()
    list.add(
        BottomListDialog.MultipleChoiceItem(
            ALARM,
            getString(R.string.common_alarm), false, 0
        )
    )
    list.add(
        BottomListDialog.MultipleChoiceItem(
            FAULT,
            getString(R.string.common_fault), false, 1
        )
    )
    list.add(
        BottomListDialog.MultipleChoiceItem(
          INVERTER_PROTECT,
          getString(R.string.leftevent_inverter_protect), false, 2
        )
    )
    list.add(
        BottomListDialog.MultipleChoiceItem(
            INVERTER_OFFLINE,
            getString(R.string.common_inverter_offine), false, 3
        )
    )
   list.add(
        BottomListDialog.SingleChoiceItem(
            GW_OFFLINE,
            getString(R.string.cm_gw_offline), false, 4
        )
    )
    BottomListDialog(this)
        .setTitle(getString(R.string.cm_alarm_type))
        .setList(list)
        .setLeftButton(
            getString(R.string.common_cancel)
        ) { it.dismiss() }
        .setRightButton(getString(R.string.common_ok)) {
          val selected = arrayListOf<Int>()
          val stringBuilder = StringBuilder()
          // Checked multiple-choice items add their value and name and set assetType 2. A checked
          // GW_OFFLINE clears everything collected so far, because it is the last item. For
          // example, alarm and fault give [0, 1] with type 2; adding gateway offline gives [4]
          // with type 1.
          list.forEach {
            // item type 2 is a multiple choice item, 1 a single choice item
            when(it.itemType){
              2->{
                val multipleChoiceItem = it as BottomListDialog.MultipleChoiceItem<*, *>
                if (multipleChoiceItem.isChecked) {
                  when(multipleChoiceItem.key){
                    ALARM, FAULT, INVERTER_OFFLINE,INVERTER_PROTECT->{
                     val number = multipleChoiceItem.value as Int
                      selected.add(number)
                      stringBuilder.append(multipleChoiceItem.name)
                      assetType = 2
                    }
                  }
                }
              }
              1->{
                val singleChoiceItem = it as BottomListDialog.SingleChoiceItem<*, *>
                if (singleChoiceItem.isChecked) {
                  when(singleChoiceItem.key){
                   GW_OFFLINE ->{
                      selected.clear()
                      stringBuilder.clear()

                      val number = singleChoiceItem.value as Int
                      selected.add(number)
                      stringBuilder.append(singleChoiceItem.name)
                      assetType = 1

                      // Only skips to the next item; GW_OFFLINE is last, so the traversal ends
                      // here.
                      return@forEach

                    }
                  }
                }
              }
            }
          }
          // If nothing is checked, the dialog stays open and no field changes.
          if (selected.isEmpty()) {
            return@setRightButton
          }

          findViewById<MyItemViewWithRightText>(R.id.tv_6).setRightContent(stringBuilder.toString()
              .trimEnd(*charArrayOf()))
          // Replaces the stored types, then loads devices for assetType: subDeviceList in edit
          // mode, deviceList otherwise. The new list arrives through the observers in initView.
          notificationType = selected
          subId?.let {
            reportViewModel.subDeviceList(siteId,it,assetType = assetType)
          }
          if (subId==null) {
            reportViewModel.deviceList(siteId,assetType)
          }
          it.dismiss()
        }
        .show()

  }
  /**
   * Send mode picker. Position 0 (real-time) clears the time and zone and hides their rows.
   * Position 1 (daily) shows the rows but keeps any earlier values.
   */
  private fun bottomDialog(){
    val list = ArrayList<IItem>()
    list.add(
        BottomListDialog.ContentItem(
            ALARM,
            getString(R.string.cm_real_time), 0
        )
    )
    list.add(
        BottomListDialog.ContentItem(
            FAULT,
            getString(R.string.cm_daily_time), 1
        )
    )
    BottomListDialog(this)
        .setTitle(getString(R.string.cm_gateway_type))
        .setList(list)
        .setOnItemClickListener { _, position, dialog ->
          when (position) {
            0 -> {
              dialog.dismiss()
              receiveTime = null
              timeZone = null
              findViewById<MyItemViewWithRightText>(R.id.tv_2).visibility = View.GONE
              findViewById<MyItemViewWithRightText>(R.id.tv_3).visibility = View.GONE
              findViewById<View>(R.id.v_line2).visibility = View.GONE
              findViewById<View>(R.id.v_line3).visibility = View.GONE
              findViewById<MyItemViewWithRightText>(R.id.tv_1).setRightContent(getString(R.string.cm_real_time))

            }
            1 -> {
              dialog.dismiss()
              findViewById<MyItemViewWithRightText>(R.id.tv_2).visibility = View.VISIBLE
              findViewById<MyItemViewWithRightText>(R.id.tv_3).visibility = View.VISIBLE
              findViewById<View>(R.id.v_line2).visibility = View.VISIBLE
              findViewById<View>(R.id.v_line3).visibility = View.VISIBLE

              findViewById<MyItemViewWithRightText>(R.id.tv_1).setRightContent(getString(R.string.cm_daily_time))

            }
          }

        }
        .setLeftButton(
            getString(R.string.common_cancel)
        ) { it.dismiss() }
        .show()

  }

  /**
   * Each Tips method runs on tipsDelegate, which owns the loading and tip dialogs that cancelTips
   * closes.
   */
  override fun Context.cancelTips() = with(tipsDelegate) { cancelTips() }

  override fun Context.showLoading(msg: String) = with(tipsDelegate) { showLoading(msg) }

  override fun Context.showTipsByDialog(msg: String, @DrawableRes iconRes: Int?) =
      with(tipsDelegate) { showTipsByDialog(msg, iconRes) }

  override fun Context.showTipsByToast(
      msg: String,
      duration: Int,
      @DrawableRes iconRes: Int?
  ) = with(tipsDelegate) { showTipsByToast(msg, duration, iconRes) }

  override fun Context.showTipsWillUserClose(
      msg: String,
      closeButtonNameStrRes: Int,
      @DrawableRes iconRes: Int?,
      cancelListener: (CupertinoDialog.() -> Unit)?
  ) = with(tipsDelegate) { showTipsWillUserClose(msg, closeButtonNameStrRes, iconRes, cancelListener) }

}
