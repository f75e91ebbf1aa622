/*
 * Lists the date folders a student has uploaded and opens the one the teacher picks. getPassword
 * hands the password to getDateFolders, with this fragment as its listener. Folder names that
 * reach returnListOfDateFolders go into the view model, and its LiveData observer copies them into
 * listOfLink and refreshes the adapter. A click highlights the row and replaces teacherLayout with
 * a FolderOpenFragment that carries the stored password and folder name, so getPassword must have
 * run before a click or "pass" is null.
 */
package com.pridavia.wordteaching.fragmentsTeacher

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pridavia.wordteaching.R
import com.pridavia.wordteaching.TeacherActivity
import com.pridavia.wordteaching.adapter.shared.FolderUploadedAdapter
import com.pridavia.wordteaching.helpers.FirebaseDataChange
import com.pridavia.wordteaching.helpers.getDateFolders
import com.pridavia.wordteaching.viewmodels.TeacherActivityViewModel

class FilesUploadedFragment : Fragment(), FolderUploadedAdapter.OnItemClicked,
    UploadingFilesFragment.FromUploadingObserver, TeacherActivity.UpdateData, FirebaseDataChange {

    private lateinit var viewModel: TeacherActivityViewModel
    private var listOfLink :  ArrayList<String> = arrayListOf()
    private var recyclerAdapter : FolderUploadedAdapter? = null
    private var recyclerView : RecyclerView? = null
    private var studentPass : String? = null
    /**
     * Row highlighted by the last click. It stays null until the first click, because onCreateView
     * keeps its inflated view in a local variable of the same name.
     */
    private var currentView : View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val currentView = inflater.inflate(R.layout.fragment_files_uploaded, container, false)
        // AndroidViewModelFactory.create builds a new instance on every call, so this view model
        // is not shared with the activity or with other fragments.
        viewModel =
            ViewModelProvider.AndroidViewModelFactory(this.activity!!.application).create(
                TeacherActivityViewModel::class.java
            )
         recyclerAdapter = FolderUploadedAdapter(listOfLink, this, activity!!.applicationContext)
         recyclerView = currentView.findViewById(R.id.recycler_uploaded)
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        recyclerView!!.adapter = recyclerAdapter

        viewModel.listOfLinksMutable.observe(viewLifecycleOwner, object : Observer<List<String>>{
            override fun onChanged(data: List<String>?) {
                listOfLink = data as ArrayList<String>
                recyclerAdapter!!.update(data)
            }

        })

        return currentView
    }

    override fun folderClicked(view: View, folderName: String) {

        // The if governs only the background reset. The new highlight and the assignment run on
        // every click, including a repeat click on the same row.
        if (view != currentView)
            currentView?.setBackgroundColor(Color.TRANSPARENT)

            view.setBackgroundColor(resources.getColor(R.color.Orchid))
            currentView = view

        val newFragment = FolderOpenFragment("teacher")
        val bundle = Bundle()
        bundle.putString("pass", studentPass)
        bundle.putString("dateFolder", folderName)

            newFragment.arguments = bundle

            this.activity!!.supportFragmentManager.beginTransaction().replace(R.id.teacherLayout, newFragment).addToBackStack("fragment").commit()


    }

    override fun getPassword(pass: String) {

        getDateFolders(pass, this, context!!)
        studentPass = pass

    }

    override fun returnListOfDateFolders(data: ArrayList<String>) {

            viewModel.setListOfLinks(data)
    }

}
