/*
 * Hosts the add-files dialog: a tab strip over a pager with two pages, audio recording first and
 * file browsing second. The pages are added through CustomAdapter with the child fragment manager,
 * so both are child fragments of this DialogFragment. That is why they reach it through
 * parentFragment to dismiss it or to anchor a snackbar. The order of the addFragment calls sets
 * the page order.
 */
package com.pridavia.wordteaching.dialogAddFilesTeacher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.pridavia.wordteaching.R
import com.pridavia.wordteaching.dialogMainActivity.CustomAdapter
import com.pridavia.wordteaching.viewmodels.TeacherActivityViewModel

class CustomAddFilesDialogRoot : DialogFragment() {

    private lateinit var teacherActivityViewModel: TeacherActivityViewModel
    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {


        teacherActivityViewModel = ViewModelProvider.AndroidViewModelFactory(activity!!.application).create(TeacherActivityViewModel::class.java)

        val view = inflater.inflate(R.layout.fragment_custom_add_files_dialog_root, container, false)
        tabLayout = view.findViewById(R.id.tabLayout_addfiles)
        viewPager = view.findViewById(R.id.view_pager_addfiles)

        val adapter = CustomAdapter(childFragmentManager).apply {

            addFragment("Add Audio file", AddAudioFragment())
            addFragment("Browse file", BrowseFileFragment())
        }

        viewPager!!.adapter = adapter
        // Links the tabs to the pager, so tapping a tab switches pages and swiping moves the
        // selected tab.
        tabLayout!!.setupWithViewPager(viewPager)

        return view

    }


}
