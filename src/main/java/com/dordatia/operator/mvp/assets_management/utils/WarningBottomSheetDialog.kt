/*
 * Shows a bottom sheet whose three views rtv, dtv and mbt can take replacement texts from the
 * constructor, and reports a tap on any of them to one listener as that view's id. onCreate sets
 * the layout before initView, because the synthetic lookups of rtv, dtv and mbt need the content
 * view in place. The caller must register a listener through setOnDialogClickListener before any
 * tap.
 */
package com.dordatia.operator.mvp.assets_management.utils

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.dordatia.operator.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.android.synthetic.main.worning_bttom_sheet_dialog.*

class WarningBottomSheetDialog(context: Context,private val titleText: String? = null, private val actionText: String? = null, private val cancelText: String? = null, private val titleColor: Int? = null): BottomSheetDialog(context), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.worning_bttom_sheet_dialog)
        // Clears the background of the Material sheet container so that only the inflated layout's
        // own background is drawn.
        window?.findViewById<View>(R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent)
        initView()
    }

    private fun initView() {
        titleText?.let{
            rtv.text = it
            // titleColor is a color resource id, not a color value. It is applied only when titleText
            // is given.
            titleColor?.let { color ->
                rtv.setTextColor(ContextCompat.getColor(context, color))
            }
        }
        // A null text leaves the view with whatever text the layout gives it.
        actionText?.let{
            dtv.text = it
        }
        cancelText?.let{
            mbt.text = it
        }
        rtv.setOnClickListener(this)
        dtv.setOnClickListener(this)
        mbt.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            com.zeninfor.operator.googleMapChint.R.id.rtv -> {
                listener.dialogClickListener(com.zeninfor.operator.googleMapChint.R.id.rtv)
            }
            com.zeninfor.operator.googleMapChint.R.id.dtv -> {
                listener.dialogClickListener(com.zeninfor.operator.googleMapChint.R.id.dtv)
            }
            com.zeninfor.operator.googleMapChint.R.id.mbt -> {
                listener.dialogClickListener(com.zeninfor.operator.googleMapChint.R.id.mbt)
            }
        }
    }

    interface DialogClickListener{
        fun dialogClickListener(clickId: Int)
    }

    // Being lateinit, a tap before setOnDialogClickListener has run makes onClick throw
    // UninitializedPropertyAccessException when it reads this.
    lateinit var listener: DialogClickListener
    fun setOnDialogClickListener(listener: DialogClickListener) {
        this.listener = listener
    }
}
