/*
 * Shows eight daily charge and discharge figures (Ah, kWh, hours, times) in a fragment nested
 * inside a parent fragment. onCreateView inflates the layout, then onViewCreated fetches the
 * BankViewModel held by the parent and binds each daily LiveData stream to one TextView. Values
 * reach the screen only through these observers; the fragment computes nothing itself.
 */
package com.dordatia.operator.mvp.linkit.bank

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.dordatia.operator.R

class BlankHeadOneFragment : Fragment() {

    /**
     * Assigned in onViewCreated; it stays null when there is no parent fragment, and then no label
     * is ever bound.
     */
    private var bankViewModel: BankViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_blank_head_one, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ViewModel is scoped to the parent fragment, so this fragment shares one instance
        // with the parent and with any sibling that asks the same parent. Without a parent the
        // method returns early and the labels keep their layout text.
        bankViewModel = ViewModelProviders.of(parentFragment ?: return).get(BankViewModel::class.java)
        bankViewModel?.apply {
            // Observing with viewLifecycleOwner drops each observer when the view is destroyed, so
            // a recreated view registers fresh observers and receives the latest value again.
            dailyChargeAhLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                // A null item or a null value shows "--" instead of leaving the label blank.
                this@BlankHeadOneFragment.view?.findViewById<TextView>(R.id.dailyChargeAhTV)!!.text = it?.value ?: "--"
            })
            dailyChargekWhLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                this@BlankHeadOneFragment.view?.findViewById<TextView>(R.id.dailyChargekwhTV)!!.text = it?.value ?: "--"
            })

            dailyChargeHoursLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                this@BlankHeadOneFragment.view?.findViewById<TextView>(R.id.dailyChargeHoursTV)!!.text = it?.value ?: "--"
            })
            dailyChargeTimesLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                this@BlankHeadOneFragment.view?.findViewById<TextView>(R.id.dailyChargeTimesTV)!!.text = it?.value ?: "--"
            })

            // The discharge group repeats the charge pattern: one observer per figure, each
            // writing to its own TextView id.
            dailyDischargeAhLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                this@BlankHeadOneFragment.view?.findViewById<TextView>(R.id.dailyDischargeAhTV)!!.text = it?.value ?: "--"
            })
            dailyDischargekWhLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                this@BlankHeadOneFragment.view?.findViewById<TextView>(R.id.dailyDischargekwhTV)!!.text = it?.value ?: "--"
            })
            dailyDischargeHoursLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                this@BlankHeadOneFragment.view?.findViewById<TextView>(R.id.dailyDischargeHoursTV)!!.text = it?.value ?: "--"
            })
            dailyDischargeTimesLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                this@BlankHeadOneFragment.view?.findViewById<TextView>(R.id.dailyDischargeTimesTV)!!.text = it?.value ?: "--"
            })

        }

    }

    companion object {
        @JvmStatic
        fun newInstance() = BlankHeadOneFragment().apply {
            arguments = Bundle().apply {

            }
        }
    }
}
