/*
 * Hosts one child fragment under a toolbar that shows a back icon and a title. newInstance stores
 * the title, the child's class name and an optional factory in the arguments Bundle, and onCreate
 * reads them back. onCreateView inflates the layout, connects the toolbar, and creates the child
 * only while the container is empty, so the child the system restores after recreation is kept.
 * The child comes from the factory if there is one, otherwise from the class's no-argument
 * constructor. Any failure is swallowed, which leaves the container blank.
 */
package com.dordatia.operator.mvp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import androidx.fragment.app.Fragment
import com.dordatia.operator.R
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.widget.MyToolBar
import java.io.Serializable

class OnlyTitleBlankFragment : BaseSupportFragment() {
    private var title: String? = null
    private var fragmentClassName: String? = null
    private var fragmentCreateFactory:FragmentCreateFactory?=null

    companion object {
        @JvmStatic
        fun newInstance(
            title: String,
            fragmentClass: Class<Fragment>,
            fragmentCreateFactory:FragmentCreateFactory?=null
        ): OnlyTitleBlankFragment {
            return OnlyTitleBlankFragment().apply {
                arguments = Bundle().apply {
                    putString("TITLE", title)
                    putString("fragment", fragmentClass.name)
                    // The factory must implement Serializable or this cast throws, while a null
                    // factory passes through as null.
                    putSerializable("factory", fragmentCreateFactory as Serializable?)
                }
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString("TITLE")
            fragmentClassName = it.getString("fragment")
            val serializable=it.getSerializable("factory")
            // A value of any other type is ignored, so the factory stays null and reflection is
            // used.
            if (serializable is FragmentCreateFactory){
                fragmentCreateFactory=serializable
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v= inflater.inflate(R.layout.fragment_only_title_blank, container, false)
        v.findViewById<MyToolBar>(R.id.toolbar)?.let {
            it.setLeftBackIcon()
            it.tvLeftIcon?.setOnClickListener {
                pop()
            }
            it.setCenterIcon(title ?: "")
        }
        // After a configuration change the child manager has already restored the fragment, so
        // creating one again would replace it.
        fragmentClassName?.takeIf { childFragmentManager.findFragmentById(R.id.fragmentLayout) == null }?.let {
            // An unknown class name, a class that is not a Fragment, or one without an accessible
            // no-argument constructor gives null, and nothing is committed.
            runCatching {
                // If the factory returns null, the child is built through reflection instead.
                fragmentCreateFactory?.create( Class.forName(it).asSubclass(Fragment::class.java),)?:
                Class.forName(it).newInstance() as Fragment
            }.getOrNull()?.let{f->
                childFragmentManager.beginTransaction().replace(R.id.fragmentLayout,f).commit()

            }
        }
        return v
    }
}
