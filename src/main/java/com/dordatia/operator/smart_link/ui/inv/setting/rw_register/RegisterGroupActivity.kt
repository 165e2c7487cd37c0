/*
 * Shows the current protocol's register groups that the connected model and the user's authority
 * allow, in a two-column grid, and opens RwRegisterActivity for a tapped group. onCreate builds
 * the screen once: it ties the connection status view to the lifecycle, turns off pull-to-refresh,
 * and fills GridListAdapter with a list filtered through ProtocolManager. A tap passes the chosen
 * group's id under "GROUP_ID".
 */
package com.dordatia.operator.smart_link.ui.inv.setting.rw_register

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterGroup
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.ui.ConnectStatusLayout
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.inv.AuthorityManagement
import com.dordatia.operator.smart_link.ui.inv.ModelManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class RegisterGroupActivity : KeepScreenOnActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smartlink_with_title_list)
        // The status layout is registered as a lifecycle observer, so it receives this activity's
        // lifecycle events.
        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))
        val titleBar = findViewById<TitleBar>(R.id.titleBar)
        setSupportActionBar(titleBar)
        title = getString(R.string.lcd_read_write_reg)
        // The refresh gesture is off because the list is loaded once in onCreate and never
        // reloaded here.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = GridLayoutManager(this@RegisterGroupActivity, 2)
            adapter = GridListAdapter().also { adapter ->
                adapter.setOnItemClickListener { _, _, position ->
                    val intent =
                        Intent(this@RegisterGroupActivity, RwRegisterActivity::class.java)
                    // The group is looked up in the adapter's current data by the clicked
                    // position, and the receiving activity must read the same "GROUP_ID" key.
                    intent.putExtra("GROUP_ID", adapter.data[position].id)
                    startActivity(intent)
                }
                adapter.setList(
                    ProtocolManager.getCurrentProtocolRegisterGroup { group ->
                        // A group applies to every model when its model list is empty
                        val modelMatch =
                            group?.models?.isEmpty() == true || group?.models?.any { model ->
                                model == ModelManager.modelString
                            } == true
                        // An RW group is kept only when its models match, and a SUPER_RW group
                        // only for a super administrator, whatever the model; a null group fails
                        // both tests. For example, models ["A"] with current model "B" and type RW
                        // gives false.
                        return@getCurrentProtocolRegisterGroup (modelMatch && group?.groupType == RegisterType.RW) ||
                                (AuthorityManagement.isSuperAdministrator() == true && group?.groupType == RegisterType.SUPER_RW)
                    }
                )
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        // A home tap finishes the activity but still falls through to the superclass, whose result
        // is returned.
        return super.onOptionsItemSelected(item)
    }

    class GridListAdapter :
        BaseQuickAdapter<RegisterGroup, BaseViewHolder>(R.layout.item_square_register_item) {
        /**
         * Each cell shows only the group's name, taken from getName(null).
         */
        override fun convert(holder: BaseViewHolder, item: RegisterGroup) {
            holder.setText(
                R.id.tv_title,
                item.getName(null)
            )
        }
    }
}
