/*
 * Shows summary site counts and income figures for the portfolio screen, and opens the power,
 * inverter and gateway center screens from three cards. The view model is fetched in onCreateView.
 * A loading dialog is then shown in onViewCreated, and the gateway detail request is started
 * there. Results, errors and a not-logged-in signal arrive through LiveData observers, and each
 * observer dismisses the dialog first. Income amounts are formatted by money, with rateCountry
 * appended.
 */
package com.dordatia.operator.mvp.assets_management.homepage

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.dordatia.operator.R
import com.dordatia.operator.mvp.assets_management.gatewaycenter.GatewayCenterActivity
import com.dordatia.operator.mvp.assets_management.invertercenter.InverterCenterActivity
import com.dordatia.operator.mvp.assets_management.powercenter.PowerCenterActivity
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.util.dialog.StateDialog
import com.google.android.material.card.MaterialCardView
import java.math.BigDecimal

class AssetsFragment : Fragment(), View.OnClickListener {

    companion object {
        fun newInstance(): AssetsFragment {
            return AssetsFragment()
        }
    }

    /**
     * Created only when a context is available, so every use goes through a safe call.
     */
    private var stateDialog: StateDialog? = null
    private lateinit var homeViewModel: HomeViewModel

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        homeViewModel =
            ViewModelProviders.of(this).get(HomeViewModel::class.java)
        context?.let { stateDialog = StateDialog(it) }
        return inflater.inflate(R.layout.fragment_assets, container, false)
    }

    override fun onResume() {
        super.onResume()
        activity?.title = getString(R.string.leftmenu_portfolio)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dialog stays up until one of the observers below dismisses it.
        stateDialog?.show(getString(R.string.loading), 0)
        requireView().findViewById<MaterialCardView>(R.id.mc_3).setOnClickListener(this)
        requireView().findViewById<MaterialCardView>(R.id.mc_4).setOnClickListener(this)
        requireView().findViewById<MaterialCardView>(R.id.mc_5).setOnClickListener(this)
        homeViewModel.getGatewayDetailData()
        // The observers are bound to viewLifecycleOwner, so they stop receiving updates once this
        // view is destroyed, even if the fragment itself lives on.
        homeViewModel.gatewayDetailLiveData.observe(viewLifecycleOwner) {
            stateDialog?.dismiss()
            getView()?.findViewById<TextView>(R.id.totalSite)?.text = it?.totalSite.toString()
            getView()?.findViewById<TextView>(R.id.onlineSite)?.text = it?.onlineSite
            getView()?.findViewById<TextView>(R.id.offlineSite)?.text = it?.offlineSite

            getView()?.findViewById<TextView>(R.id.abnormalSite)?.text = it?.abnormalSite.toString()
            val rateCountry = it?.rateCountry
            val totalIncome = it?.totalIncome
            // An income line is updated only when both the amount and rateCountry are present.
            // Otherwise the TextView keeps whatever text it already had.
            if (totalIncome != null && rateCountry != null)
                getView()?.findViewById<TextView>(R.id.totalIncome)?.text =
                    money(totalIncome.toDouble(), rateCountry)
            val dayIncome = it?.dayIncome
            if (dayIncome != null && rateCountry != null)
                getView()?.findViewById<TextView>(R.id.dayIncome)?.text =
                    money(dayIncome.toDouble(), rateCountry)
            val monthIncome = it?.monthIncome
            if (monthIncome != null && rateCountry != null)
                getView()?.findViewById<TextView>(R.id.monthIncome)?.text =
                    money(monthIncome.toDouble(), rateCountry)
            val yearIncome = it?.yearIncome
            if (yearIncome != null && rateCountry != null)
                getView()?.findViewById<TextView>(R.id.yearIncome)?.text =
                    money(yearIncome.toDouble(), rateCountry)
        }

        homeViewModel.error_2.observe(viewLifecycleOwner) {
            stateDialog?.dismiss()
            if (it != null)
                stateDialog?.show(it, R.drawable.ic_login_error_hint)
        }
        homeViewModel.errorStringRes_2.observe(viewLifecycleOwner) {
            stateDialog?.dismiss()
            if (it != null)
                stateDialog?.show(getString(it), R.drawable.ic_login_error_hint)
        }
        homeViewModel.notLoggedIn.observe(viewLifecycleOwner) {
            stateDialog?.dismiss()
            // Restarts MainActivity with the logout extra. NEW_TASK combined with CLEAR_TASK drops
            // every activity in the current task, and finish ends the host activity as well.
            activity?.let { context ->
                val intent =
                    Intent(getActivity(), MainActivity::class.java)
                intent.putExtra("logout", true)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                context.startActivity(intent)
                context.finish()
            }
        }
    }

    /**
     * Amounts above 9999 are shown in thousands, truncated to two decimals: 12345.678 becomes
     * 12.345678, then 12.34, giving "12.34k " followed by rateCountry. Smaller amounts use
     * Double's own text, so 500 gives "500.0 " followed by rateCountry.
     */
    private fun money(money: Double, rateCountry: String): String {
        return if (money > 9999) {
            // Dividing a finite decimal by 1000 always gives a finite decimal, so divide without a
            // scale or rounding mode cannot throw here.
            val kBigDecimal = BigDecimal(money).divide(BigDecimal(1000))
            kBigDecimal.setScale(2, BigDecimal.ROUND_DOWN)
                .toDouble().toString() + "k " + rateCountry
        } else {
            "$money $rateCountry"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes any dialog that is still open, so one left showing by a late result or error does
        // not outlive the fragment.
        stateDialog?.dismiss()
    }

    /**
     * Each card opens its own center activity. Clicks from any other view are ignored.
     */
    override fun onClick(clicked: View?) {
        when (clicked?.id) {
            R.id.mc_3 -> startActivity(Intent(getActivity(), PowerCenterActivity::class.java))
            R.id.mc_4 -> startActivity(Intent(getActivity(), InverterCenterActivity::class.java))
            R.id.mc_5 -> startActivity(Intent(getActivity(), GatewayCenterActivity::class.java))

        }
    }
}
