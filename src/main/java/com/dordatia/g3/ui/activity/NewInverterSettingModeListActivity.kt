/*
 * Lists the register groups received through the intent and opens
 * NewInverterSettingModeSettingListActivity when a row is tapped. The adapter reports taps back
 * through OnRecyclerListener. The new screen receives the whole list, the device bean, the tapped
 * position and the viewPosition this screen received. The presenter is attached in initView and
 * cancelled and detached in onDestroy, with no other calls on it here.
 */
package com.dordatia.g3.ui.activity

import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.dordatia.g3.adapter.NewInverterSettingModeListAdapter
import com.dordatia.g3.bean.NewRegisterGroupBean
import com.dordatia.operator.R
import com.dordatia.operator.bean.MySiteInfoGatewayInvertersBean
import com.dordatia.operator.presenter.NewInverterSettingModeListPresenter
import com.dordatia.operator.ui.activity.BaseActivity
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.view.OnRecyclerListener
import com.dordatia.operator.view.NewInverterSettingModeListView
import kotlinx.android.synthetic.main.activity_new_inverter_setting_mode_list.*

import java.util.ArrayList

/**
 * 模式列表页 new
 * inverter settings
 */
class NewInverterSettingModeListActivity : BaseActivity(), NewInverterSettingModeListView, OnRecyclerListener {

    var presenter: NewInverterSettingModeListPresenter? = null
    var adapter: NewInverterSettingModeListAdapter? = null
    /**
     * The same instance read from the intent is given to the adapter and forwarded unchanged.
     */
    var list: ArrayList<NewRegisterGroupBean>? = null
    var devices: MySiteInfoGatewayInvertersBean? = null
    var viewPosition: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_inverter_setting_mode_list)
        // Unchecked cast: the extra must be an ArrayList of NewRegisterGroupBean.
        list = intent.getSerializableExtra(Constants.APP_PROJECT) as ArrayList<NewRegisterGroupBean>
        devices = intent.getSerializableExtra("devices") as MySiteInfoGatewayInvertersBean
        // The key "viewPosiont" must match the one the caller used; it defaults to 0.
        viewPosition = intent.getIntExtra("viewPosiont", 0)
        initView()
    }

    private fun initView() {
        backTV.setOnClickListener { finish() }
        recyclerView.layoutManager = LinearLayoutManager(this@NewInverterSettingModeListActivity)
        adapter = NewInverterSettingModeListAdapter()
        adapter!!.list = list
        // Registering the activity routes row taps to onItemClickListener.
        adapter!!.onRecyclerListener = this@NewInverterSettingModeListActivity
        recyclerView.adapter = adapter
        adapter!!.notifyDataSetChanged()
        presenter = NewInverterSettingModeListPresenter(this@NewInverterSettingModeListActivity)
        presenter!!.attachView(this@NewInverterSettingModeListActivity)
    }

    override fun onItemClickListener(position: Int) {
        // The full list and the tapped index are sent rather than a single group, and viewPosition
        // is passed on under the same key it was read from.
        startActivity(Intent(this, NewInverterSettingModeSettingListActivity::class.java).apply {
            this.putExtras(Bundle().apply {
                this.putSerializable(Constants.APP_PROJECT, list)
                this.putSerializable("devices", devices)
            })
            this.putExtra("position", position)
            this.putExtra("viewPosiont", viewPosition)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Requests are cancelled, then the view detached, matching the attach in initView.
        presenter!!.cancleRequest()
        presenter!!.detachView()
    }
}
