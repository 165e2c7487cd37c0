/*
 * Shows eight cumulative charge and discharge totals (Ah, kWh, hours, times) in a child fragment
 * of a parent fragment. After the layout is inflated, onViewCreated takes the BankViewModel owned
 * by the parent and attaches one observer per total stream. Each observer writes one TextView, so
 * the labels track the shared ViewModel for as long as this view lives.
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

class BlankHeadTwoFragment : Fragment() {


    /**
     * Set once in onViewCreated and left null when the fragment is not hosted inside another
     * fragment.
     */
    private var bankViewModel: BankViewModel? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_blank_head_two, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoping to parentFragment makes this fragment see the same ViewModel instance as the
        // parent and its other children. If there is no parent, the early return skips all
        // bindings.
        bankViewModel = ViewModelProviders.of(parentFragment ?: return).get(BankViewModel::class.java)

        bankViewModel?.apply {
            // Tying the observer to viewLifecycleOwner removes it when the view is torn down, so a
            // new view gets new observers and no stale ones.
            totalChargeAhLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                // Falls back to "--" when the emitted item or its value is null; for example, an
                // item holding a null value displays "--".
                this@BlankHeadTwoFragment.view?.findViewById<TextView>(R.id.totalChargeAhTV)!!.text = it?.value ?: "--"
            })
            totalChargekWhLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                this@BlankHeadTwoFragment.view?.findViewById<TextView>(R.id.totalChargekwhTV)!!.text = it?.value ?: "--"
            })
            totalChargeHoursLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                this@BlankHeadTwoFragment.view?.findViewById<TextView>(R.id.totalChargeHoursTV)!!.text = it?.value ?: "--"
            })
            totalChargeTimesLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                this@BlankHeadTwoFragment.view?.findViewById<TextView>(R.id.totalChargeTimesTV)!!.text = it?.value ?: "--"
            })
            // The discharge totals follow the same one-observer-per-label scheme as the charge
            // totals above.
            totalDischargeAhLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                this@BlankHeadTwoFragment.view?.findViewById<TextView>(R.id.totalDischargeAhTV)!!.text = it?.value ?: "--"
            })
            totalDischargekWhLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                this@BlankHeadTwoFragment.view?.findViewById<TextView>(R.id.totalDischargekwhTV)!!.text = it?.value ?: "--"
            })
            totalDischargeHoursLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                this@BlankHeadTwoFragment.view?.findViewById<TextView>(R.id.totalDischargeHoursTV)!!.text = it?.value ?: "--"
            })
            totalDischargeTimesLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                this@BlankHeadTwoFragment.view?.findViewById<TextView>(R.id.totalDischargeTimesTV)!!.text = it?.value ?: "--"
            })


        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = BlankHeadTwoFragment().apply {
            arguments = Bundle().apply {

            }
        }
    }
}
