/*
 * Base for the bank table pages: it inflates a RecyclerView bound to a row list, and subclasses
 * feed that list through refreshObserver. Subclasses must call super.onViewCreated before using
 * bankViewModel, since the view model is fetched there. Rows are keyed by register address: a new
 * address is appended, and a known one is replaced in place.
 */
package com.dordatia.operator.mvp.linkit.bank

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.dordatia.operator.R
import com.dordatia.operator.ui.widget.recyclerview.DividerLine2

abstract class BankTableFragment : Fragment() {
    /**
     * Null until onViewCreated and stays null with no parent fragment, so the subclasses' ?. calls
     * then do nothing.
     */
    protected var bankViewModel: BankViewModel? = null
    private val bankTableAdapter = BankTableAdapter()
    private val data = mutableListOf<BankTableElement>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_blank_table, container, false)
        root.findViewById<RecyclerView>(R.id.registerTableRv).apply {
            adapter = bankTableAdapter
            isFocusableInTouchMode = false
            isFocusable = false
            setHasFixedSize(true)
            addItemDecoration(DividerLine2().apply {
                this@BankTableFragment.context?.let {
                    setColor(ContextCompat.getColor(it, R.color.black_20))
                    setSize(this@BankTableFragment.resources.getDimensionPixelSize(R.dimen.x1))
                }
            })
        }
        bankTableAdapter.setNewInstance(data)
        return root
    }

    protected fun refreshObserver() = Observer<BankTableElement> {
        it?.let {
            // Worked case: the first value for 2585 is not found, so it goes at index data.size -
            // 1; a later value for 2585 matches by address and replaces that row.
            val index = data.indexOf(it)
            if (index < 0) {
                data.add(it)
                bankTableAdapter.notifyItemInserted(data.size - 1)
            } else {
                data[index] = it
                bankTableAdapter.notifyItemChanged(index)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fragment = parentFragment ?: return
        // Scoped to the parent fragment, so every page under the same parent shares one
        // BankViewModel.
        bankViewModel = ViewModelProviders.of(fragment).get(BankViewModel::class.java)
    }
}
