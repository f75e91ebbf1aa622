/*
 * Shows a dialog whose Login and Register tabs are fragment pages held by a CustomAdapter and
 * paged by a ViewPager that the TabLayout follows. onCreateView inflates the layout, fills the
 * adapter, links tabs to pager, then stores the root in a companion field that view() returns.
 */
package com.pridavia.wordteaching.dialogMainActivity

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.pridavia.wordteaching.R

class CustomDialogRoot : DialogFragment() {

    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager? = null

    companion object {
        /**
         * Shared by all instances, so view() returns the root of whichever dialog inflated last,
         * even after it closes.
         */
        private var mView: View? = null
        private var mContext: Context? = null
        fun view(): View? {
            return mView
        }
    }

    init {
        mView = view
        mContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstance: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.prograss_bar_dialog, container,false)
        tabLayout = view.findViewById(R.id.tabLayout)
        viewPager = view.findViewById(R.id.view_pager_main)

        // The child fragment manager ties the page fragments to this dialog rather than to the
        // activity.
        val customAdapter = CustomAdapter(childFragmentManager)

        tabLayout!!.setTabTextColors(
            ColorStateList.valueOf(
                resources.getColor(
                    R.color.FloralWhite
                )
            )
        )
        customAdapter.addFragment("Login", LoginFragment())
        customAdapter.addFragment("Register", RegisterFragment())
        viewPager!!.adapter = customAdapter

        // Tabs are built from the pager's adapter, so the adapter is attached above first.
        tabLayout!!.setupWithViewPager(viewPager)
        // the init block ran before any view existed; view() returns this one
        mView = view
        return view
    }

}
