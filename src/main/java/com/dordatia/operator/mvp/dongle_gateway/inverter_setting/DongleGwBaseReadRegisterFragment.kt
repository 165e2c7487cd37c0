/*
 * Shows the readable and writable registers of a device as grouped, expanded lists, and writes a
 * value back to a register when the user taps a writable one. Subclasses decide which groups to
 * load and how to read them, through `initList` and `readRegister`, and hand the groups in with
 * `setList`. A tap picks an editor from the register's type: a numeric dialog, a choice list or a
 * date-time picker. Each editor turns the input into the string that `writeValue2Register` sends.
 * It also updates the bean's display value, so the adapter is refreshed when the view model
 * reports a result.
 */
package com.dordatia.operator.mvp.dongle_gateway.inverter_setting

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.bean.protocol.RegisterGroup
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.dialog.NewEditRegisterDialog
import com.dordatia.operator.ui.widget.LinkitDialog
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.INumberHandle
import com.dordatia.operator.util.NumberHandle
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale
import java.math.MathContext

/**
 * Base for register-list screens that share one `DongleGwInvSettingViewModel` with their parent
 * fragment; loading and error tips go through `TipsDelegate`, and precision lookups go through
 * `NumberHandle`.
 */
abstract class DongleGwBaseReadRegisterFragment : Fragment(), INumberHandle, Tips
{
    private var expandableListView: ExpandableListView? = null
    private var registerExpandableListAdapter: RegisterExpandableListAdapter? = null
    private var emptyView: View? = null
    // Last list given to `setList`; the child-click handler looks items up here by group and child
    // position, so it must match what the adapter shows.
    private var data: List<RegisterGroup>? = null
    // Obtained in `onViewCreated` from the parent fragment's scope, so it stays null if the
    // fragment has no parent, and then nothing is written.
    protected var viewModel: DongleGwInvSettingViewModel? = null
    private val numberHandle = NumberHandle()
    private val tipsDelegate = TipsDelegate()

    // Inflates the list layout, builds the adapter and wires tap handling; observers are set up
    // later in `onViewCreated`.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val view = inflater.inflate(R.layout.expandable_list_view, container, false)

        // The adapter is only created when a context is attached; if it is null, the list gets no
        // adapter and `setList` only toggles the empty view.
        registerExpandableListAdapter = context?.let {
            RegisterExpandableListAdapter( it )
        }

        emptyView = view.findViewById<LinearLayout>(R.id.empty_view)

        expandableListView = view.findViewById<ExpandableListView>( R.id.expand_list_view )?.apply {
            registerExpandableListAdapter?.let { this.setAdapter( it ) }

            // A tap is ignored unless the item exists, its `rw` text contains "w" and it has a
            // type and a context.
            this.setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
                data?.getOrNull( groupPosition )?.let { group ->
                    val item = group.templateList?.getOrNull( childPosition ) ?: return@setOnChildClickListener false

                    val rw = item.rw ?: return@setOnChildClickListener false
                    if (!rw.contains( "w" ))
                    {
                        return@setOnChildClickListener false
                    }

                    val type = item.type ?: return@setOnChildClickListener false
                    val ctx = this.context ?: return@setOnChildClickListener false

                    // Types "1" and "2" get the numeric editor, "5" a choice list, and "4" and "9"
                    // the date-time picker; any other type does nothing.
                    when (type)
                    {
                        "1" ,"2" ->
                            showEditRegisterDialog(ctx, item)
                        "5" -> showListChooseDialog(ctx, item)
                        "4",
                        "9" -> showTimePickerView(ctx, item)
                        else -> return@setOnChildClickListener false
                    }
                }

                // The handler returns false even after opening an editor, so the tap is not marked
                // as consumed.
                return@setOnChildClickListener false
            }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // Scoping the view model to the parent fragment lets sibling register pages share the same
        // data and results.
        parentFragment?.let { parent ->
            viewModel = ViewModelProviders.of( parent ).get( DongleGwInvSettingViewModel::class.java )
            viewModel?.let { viewModel ->
                viewModel.initList()

                // Each new gateway protocol value starts a read, with a loading tip shown on the
                // activity until `readEndLiveData` fires.
                viewModel.gatewayProtocolLiveData.observe(viewLifecycleOwner) {
                    activity?.let { ctx -> ctx.showLoading( getString(R.string.common_reading_inv_data) ) }
                    viewModel.readRegister()
                }

                viewModel.readEndLiveData.observe(viewLifecycleOwner) {
                    activity?.let { ctx -> ctx.cancelTips() }
                }

                // Errors arrive either as ready text or as a string resource id; both are shown as
                // a failure dialog, and null values are ignored.
                viewModel.error_2.observe(viewLifecycleOwner) {
                    it?.let { err ->
                        activity?.let { it.showTipsByDialog( err, R.drawable.ic_fail ) }
                    }
                }
                viewModel.errorStringRes_2.observe( viewLifecycleOwner ) {
                    it?.let { resId ->
                        activity?.let { it.showTipsByDialog( getString(resId), R.drawable.ic_fail ) }
                    }
                }

                // The editors have already changed the bean's value, so refreshing the adapter
                // makes the new value visible along with the success tip.
                viewModel.writeSuccessLiveData.observe(viewLifecycleOwner) {
                    activity?.let { ctx -> ctx.showTipsByDialog( getString( R.string.set_successfully ), R.drawable.ic_success_1 ) }
                    notifyDataSetChanged()
                }

                viewModel.registerResultLiveData.observe(viewLifecycleOwner) {
                    notifyDataSetChanged()
                }
            }
        }
    }

    // Subclasses fill the view model with the register groups for their page, usually ending in a
    // call to `setList`.
    abstract fun DongleGwInvSettingViewModel.initList()

    // Subclasses start the device read; the fragment only reacts to its end, error and result
    // signals.
    abstract fun DongleGwInvSettingViewModel.readRegister()

    // Stores the groups for tap lookups and either shows the empty view or loads the adapter with
    // every group expanded.
    protected fun setList(data: List<RegisterGroup>?)
    {
        this.data = data
        // Null and empty lists are treated the same and only show the empty view; the adapter is
        // not given the empty list.
        if (data.isNullOrEmpty())
        {
            emptyView?.visibility = View.VISIBLE
        }
        else
        {
            emptyView?.visibility = View.GONE
            registerExpandableListAdapter?.let {
                it.setData( data )

                // 展开所有item
                for (i in 0 until it.groupCount)
                {
                    expandableListView?.expandGroup( i )
                }
            }
        }
    }

    private fun notifyDataSetChanged()
    {
        registerExpandableListAdapter?.notifyDataSetChanged()
    }

    // Lets the user pick a full date and time, then writes it in the format the register type
    // needs.
    private fun showTimePickerView(context: Context, registerBean: RegisterBean)
    {
        TimePickerBuilder( context ) { date, v ->
            if (date == null)
            {
                activity?.let { it.showTipsByDialog( context.getString(R.string.http_fail_text), R.drawable.ic_fail ) }
                return@TimePickerBuilder
            }

            val sdf = SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault() )
            val formatDate = sdf.format( date )
            registerBean.setValue( formatDate )

            // For type "9", "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd-HH-mm-ss" before
            // `CommApi.formatHexTimeNum` turns it into the value to send.
            if (registerBean.type == "9")
            {
                viewModel?.let {
                    val dataTime = formatDate.replace( " ", "-" ).replace( ":", "-" )
                    val time = CommApi.formatHexTimeNum( dataTime )
                    it.writeValue2Register( registerBean, time )
                }
            }
            else if (registerBean.type == "4")
            {
                viewModel?.let {
                    // For type "4", every separator is removed and "00" is appended, so the 14
                    // digits of "yyyyMMddHHmmss" become a 16-character string.
                    val time = formatDate.replace( "-", "" ).replace( " ", "" ).replace( ":", "" ) + "00"
                    it.writeValue2Register( registerBean, time )
                }
            }
        }
            .setType(booleanArrayOf(true, true, true, true, true, true))
            .setSubmitText(context.getString(R.string.common_ok))
            .setCancelText(context.getString(R.string.common_cancel))
            .setLabel(
                context.getString(R.string.common_year),
                context.getString(R.string.common_month),
                context.getString(R.string.unit_day),
                context.getString(R.string.unit_hour),
                context.getString(R.string.unit_minute),
                context.getString(R.string.unit_seconds)
            )
            .setTitleText(registerBean.name)
            .setOutSideCancelable(true)
            .build()
            .show()
    }

    // Numeric editor: checks the input against the register's scale and ranges, then sends the
    // scaled raw value as zero-padded hex.
    private fun showEditRegisterDialog(context: Context, registerBean: RegisterBean)
    {
        NewEditRegisterDialog( NewEditRegisterDialog.NewEditRegisterDialogBuilder( context, registerBean ) { input ->
            if (input?.isBlank() == true)
            {
                activity?.let { it.showTipsByDialog( context.getString(R.string.empty_input_hint), R.drawable.ic_fail ) }
                return@NewEditRegisterDialogBuilder
            }

            // Text that does not parse as a number is rejected with a tip.
            val inputNumber = input.toDoubleOrNull() ?: run {
                activity?.let { it.showTipsByDialog( context.getString(R.string.only_support_number), R.drawable.ic_fail ) }
                return@NewEditRegisterDialogBuilder
            }

            // A missing offset counts as 0.0, and with a zero offset the input is dropped without
            // writing or showing anything.
            val offset = registerBean.offset ?: 0.0
            if (offset != 0.0)
            {
                // The raw register value is the input divided by the offset; for example, 12.5
                // with offset 0.1 gives 125. Building each BigDecimal from its string form avoids
                // binary float noise in the division.
                val rawValue = BigDecimal( inputNumber.toString() ).divide( BigDecimal( offset.toString() ), MathContext.DECIMAL128 )
                // The write goes ahead only if some entry in `valueRange` contains the raw value.
                // If `valueRange` is null or no entry matches, the input is rejected.
                if (registerBean.valueRange?.find {
                        // The temporary bounds are used only when both are set, that is, when
                        // neither equals its sentinel default; otherwise the entry's normal
                        // `minValue` and `maxValue` apply.
                        val min = if ((it?.tempMinValue ?: Float.MIN_VALUE) != Float.MIN_VALUE
                            && (it?.tempMaxValue ?: Float.MAX_VALUE) != Float.MAX_VALUE)
                        {
                            it?.tempMinValue
                        } else
                        {
                            it?.minValue
                        }

                        val max = if ((it?.tempMinValue ?: Float.MIN_VALUE) != Float.MIN_VALUE
                            && (it?.tempMaxValue ?: Float.MAX_VALUE) != Float.MAX_VALUE)
                        {
                            it?.tempMaxValue
                        } else
                        {
                            it?.maxValue
                        }

                        rawValue >= min?.let { m -> BigDecimal( m.toString() )  } && rawValue <= max?.let { n -> BigDecimal( n.toString() ) }
                    } == null)
                {
                    activity?.let { it.showTipsByDialog( context.getString(R.string.string_please_input_correct_number), R.drawable.ic_fail) }
                    return@NewEditRegisterDialogBuilder
                }

                // The input must be a whole multiple of the offset; 12.5 with offset 0.1 leaves
                // remainder 0 and passes, while 12.55 leaves 0.05 and is rejected.
                val tmpRem = BigDecimal( inputNumber.toString() ).remainder( BigDecimal( offset.toString() ) )
                if (tmpRem.toDouble() != 0.0)
                {
                    activity?.let { it.showTipsByDialog( context.getString(R.string.input_data_with_a_precision_of_value_times, offset.toString()), R.drawable.ic_fail ) }
                    return@NewEditRegisterDialogBuilder
                }

                val formatStr = if (registerBean.offset != null)
                {
                    "%." + getPrecisionByOtherNumber( registerBean.offset!! ) + "f"
                }
                else
                {
                    "%d"
                }
                // The display value keeps as many decimals as the offset's precision, taken from
                // `getPrecisionByOtherNumber`.
                val pointInput = String.format( formatStr, inputNumber )
                registerBean.setValue( pointInput )

                viewModel?.let {
                    // The hex width is size / 2 * 4 digits, so a size of 2 gives four digits and
                    // 125 is sent as "007d"; `toInt` drops any fraction of the raw value.
                    val sendValue = String.format( "%0" + (registerBean.size.toInt() / 2 * 4) + "x", rawValue.toInt() )
                    it.writeValue2Register( registerBean, sendValue )
                }
            }
        } )
    }

    // Choice editor: it uses `writeValues` when present and otherwise `enumValues`. One option
    // gets a confirm dialog that sends it, and several get a single-choice list.
    private fun showListChooseDialog(context: Context, registerBean: RegisterBean)
    {
        // With neither list present there is nothing to offer, so the tap does nothing.
        if (registerBean.writeValues.isNullOrEmpty())
        {
            if (registerBean.enumValues.isNullOrEmpty())
            {
                return
            }

            if (registerBean.enumValues.size == 1)
            {
                // Address 9987 is written only when the `GRID_STANDARD` value in `ModbusAnalysis`
                // parses to 7; otherwise a tip is shown and nothing is sent.
                if (registerBean.startAddr == 9987)
                {
                    val nVal = ModbusAnalysis.getInstance().modbusOperatorInfoBean.maps.get( "GRID_STANDARD" )
                    if (nVal?.toIntOrNull() != 7)
                    {
                        activity?.let { it.showTipsByDialog( context.getString(R.string.lcd_msg_only_cei021) ) }
                        return
                    }
                }

                // A one-option register is sent as a command after confirmation, without changing
                // its displayed value.
                LinkitDialog( context ).apply {

                    this.setTitle( registerBean.name )
                    this.setContent( context.getString( R.string.send_command ) )
                    this.setOnCancelListener()
                    this.setOnOkClickListener( object : LinkitDialog.OkOnClickListener
                    {
                        override fun onClick()
                        {
                            // The option's `value` must parse as an Int; if it does not, a failure
                            // tip replaces the write.
                            val enumBean = registerBean.enumValues[0]
                            val intValue = enumBean?.value?.toIntOrNull() ?: run {
                                activity?.let { it.showTipsByDialog( context.getString(R.string.http_fail_text), R.drawable.ic_fail ) }
                                return
                            }
                            viewModel?.let {
                                val sendValue = String.format( "%0" + (registerBean.size.toInt() / 2 * 4) + "x", intValue )
                                it.writeValue2Register( registerBean, sendValue )
                            }
                        }

                        override fun onCancel()
                        {
                        }
                    } )
                    this.showMyDialog()
                }

                return
            }

            // The current selection comes from `valueOfEnumIndex`; a missing or non-numeric index
            // gives -1, which preselects nothing.
            var checkedIndex = registerBean.valueOfEnumIndex?.toIntOrNull() ?: -1
            val items = Array<String>(registerBean.enumValues.size){
                registerBean.enumValues[it].name
            }
            AlertDialog.Builder( context )
                .setTitle( registerBean.name ?: "" )
                .setSingleChoiceItems(items, checkedIndex ) { dialog, which -> checkedIndex = which }
                .setNegativeButton( R.string.common_cancel, null )
                .setPositiveButton( R.string.common_ok ) { dialog, which ->
                    if (checkedIndex < 0 || checkedIndex > registerBean.enumValues.size - 1)
                    {
                        activity?.let { it.showTipsByDialog( context.getString(R.string.http_fail_text), R.drawable.ic_fail ) }
                        return@setPositiveButton
                    }
                    else
                    {
                        // The chosen name becomes the display value and its index is saved, so the
                        // list opens on this choice next time.
                        val enumBean = registerBean.enumValues[checkedIndex]
                        registerBean.setValue( enumBean?.name ?: "" )
                        // The index is saved before the value is parsed, so a bad `value` still
                        // leaves the new selection stored even though nothing is written.
                        registerBean.setValueOfEnumIndex( checkedIndex.toString() )

                        val intValue = enumBean?.value?.toIntOrNull() ?: run {
                            activity?.let { it.showTipsByDialog( context.getString(R.string.http_fail_text), R.drawable.ic_fail ) }
                            return@setPositiveButton
                        }
                        viewModel?.let {
                            val sendValue = String.format( "%0" + (registerBean.size.toInt() / 2 * 4) + "x", intValue )
                            it.writeValue2Register( registerBean, sendValue )
                        }
                    }
                }
                .show()
        }
        else
        {
            // This branch mirrors the `enumValues` branch, but it takes names and values from
            // `writeValues`, and the saved index refers to this list.
            if (registerBean.writeValues.size == 1)
            {
                // 只有一个值，直接下发这个值
                LinkitDialog( context ).apply {

                    this.setTitle( registerBean.name )
                    this.setContent( context.getString( R.string.send_command ) )
                    this.setOnCancelListener()
                    this.setOnOkClickListener( object : LinkitDialog.OkOnClickListener
                    {
                        override fun onClick()
                        {
                            val enumBean = registerBean.writeValues[0]
                            val intValue = enumBean?.value?.toIntOrNull() ?: run {
                                activity?.let { it.showTipsByDialog( context.getString(R.string.http_fail_text), R.drawable.ic_fail ) }
                                return
                            }
                            viewModel?.let {
                                val sendValue = String.format( "%0" + (registerBean.size.toInt() / 2 * 4) + "x", intValue )
                                it.writeValue2Register( registerBean, sendValue )
                            }
                        }

                        override fun onCancel()
                        {
                        }
                    } )
                    this.showMyDialog()
                }

                return
            }

            // The index in `valueOfEnumIndex` is treated as a position in `writeValues` here, and
            // the range check below guards against an index from the other list.
            var checkedIndex = registerBean.valueOfEnumIndex?.toIntOrNull() ?: -1
            val items = Array<String>(registerBean.writeValues.size){
                registerBean.writeValues[it].name
            }
            AlertDialog.Builder( context )
                .setTitle( registerBean.name ?: "" )
                .setSingleChoiceItems(items, checkedIndex ) { dialog, which -> checkedIndex = which }
                .setNegativeButton( R.string.common_cancel, null )
                .setPositiveButton( R.string.common_ok ) { dialog, which ->
                    if (checkedIndex < 0 || checkedIndex > registerBean.writeValues.size - 1)
                    {
                        activity?.let { it.showTipsByDialog( context.getString(R.string.http_fail_text), R.drawable.ic_fail ) }
                        return@setPositiveButton
                    }
                    else
                    {
                        val enumBean = registerBean.writeValues[checkedIndex]
                        registerBean.setValue( enumBean?.name ?: "" )
                        registerBean.setValueOfEnumIndex( checkedIndex.toString() )

                        val intValue = enumBean?.value?.toIntOrNull() ?: run {
                            activity?.let { it.showTipsByDialog( context.getString(R.string.http_fail_text), R.drawable.ic_fail ) }
                            return@setPositiveButton
                        }
                        viewModel?.let {
                            val sendValue = String.format( "%0" + (registerBean.size.toInt() / 2 * 4) + "x", intValue )
                            it.writeValue2Register( registerBean, sendValue )
                        }
                    }
                }
                .show()
        }
    }

    // `INumberHandle` is implemented by delegating to the private `NumberHandle` instance.
    override fun getPrecisionByOtherNumber(otherNumber: Double) = numberHandle.getPrecisionByOtherNumber(otherNumber)

    // Each `Tips` member forwards to `tipsDelegate`; the `with` block is needed so the delegate's
    // member extensions on `Context` can be called with the same receiver.
    override fun Context.showLoading(msg: String)
    {
        with( tipsDelegate ) { this@showLoading.showLoading( msg ) }
    }

    override fun Context.showTipsByDialog(msg: String, iconRes: Int?)
    {
        with( tipsDelegate ) { this@showTipsByDialog.showTipsByDialog( msg, iconRes ) }
    }

    override fun Context.showTipsByToast(
        msg: String,
        duration: Int,
        iconRes: Int?
    )
    {
        with( tipsDelegate ) { this@showTipsByToast.showTipsByToast( msg, duration, iconRes ) }
    }

    override fun Context.showTipsWillUserClose(
        msg: String,
        closeButtonNameStrRes: Int,
        iconRes: Int?,
        cancelListener: (CupertinoDialog.() -> Unit)?
    )
    {
        with( tipsDelegate ) { this@showTipsWillUserClose.showTipsWillUserClose( msg, closeButtonNameStrRes, iconRes, cancelListener ) }
    }

    // Closes whatever loading or tip `tipsDelegate` is showing; `readEndLiveData` calls this
    // through the activity.
    override fun Context.cancelTips()
    {
        with( tipsDelegate ) { this@cancelTips.cancelTips() }
    }
}
