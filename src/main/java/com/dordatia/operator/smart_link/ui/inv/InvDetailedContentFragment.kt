/*
 * Fragment that inflates the empty_view layout and carries a CONTENT string argument;
 * InvContentFragment's adapter uses it with an empty string as the page for any out-of-range
 * position.
 */
package com.dordatia.operator.smart_link.ui.inv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dordatia.operator.R

class InvDetailedContentFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.empty_view, container, false).apply {
            arguments
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(content: String): InvDetailedContentFragment {
            return InvDetailedContentFragment().apply {
                arguments = Bundle().apply {
                    putString("CONTENT", content)
                }
            }
        }
    }
}
