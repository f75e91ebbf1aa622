/*
 * Shows the teacher's shared files in a list, keeps it current as the view model reports changes,
 * and lets the teacher add, open and delete files. onCreateView creates the view model, asks it
 * for the teacher record and starts the first list load. fillAdapter observes the view model's
 * record list; each list it receives goes to the observer and gets a freshly built adapter. Row
 * taps come back through onItemClick, which highlights one row and opens the file. Button taps
 * come back through onButtonClicked, which confirms, deletes and reloads. The add-files dialog
 * opens from the floating button.
 */
package com.pridavia.wordteaching.fragmentsTeacher

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pridavia.wordteaching.R
import com.pridavia.wordteaching.TeacherActivity
import com.pridavia.wordteaching.adapter.teacherActivity.TeacherRecyclerAdapter
import com.pridavia.wordteaching.dialogAddFilesTeacher.CustomAddFilesDialogRoot
import com.pridavia.wordteaching.helpers.checkPermissions
import com.pridavia.wordteaching.helpers.openFile
import com.pridavia.wordteaching.models.FileToShare
import com.pridavia.wordteaching.viewmodels.TeacherActivityViewModel

import java.io.File

/**
 * Records and the teacher go to the listener. A fragment that the system recreates has none, and
 * they go to its activity then.
 */
class UploadingFilesFragment(private val listener : FromUploadingObserver? = null) : Fragment(),
    TeacherRecyclerAdapter.OnItemClickListener {

    /**
     * Built again by setAdapter for each new list; onButtonClicked updates it in place after a
     * delete.
     */
    private var recyclerAdapter: TeacherRecyclerAdapter? = null
    private var recyclerView: RecyclerView? = null
    var viewModel: TeacherActivityViewModel? = null
    /**
     * The row highlighted last. It starts as a detached View, so the first tap has something to
     * clear.
     */
    private var currentView: View? = null
    /**
     * Replaced by each list the view model publishes; a delete edits it directly.
     */
    private var mListOfFiles: ArrayList<FileToShare> = arrayListOf()
    private lateinit var teacherLayout: CoordinatorLayout
    private var swipe: SwipeRefreshLayout? = null
    private var fab: FloatingActionButton? = null
    private var studentPass: String? = null

    /**
     * Both methods have empty default bodies, so an implementer overrides only what it needs.
     */
    interface FromUploadingObserver {
        fun listOfRecords(listOfRecords: List<FileToShare>) {}
        fun studentPassword(studentPassword: String) {}
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // policy pour les fichiers
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())

        val view = inflater.inflate(R.layout.fragment_uploading_files, container, false)
        swipe = view.findViewById(R.id.swipe_refresh)

        // create is called on the factory directly, so each onCreateView builds a new view model
        // that no ViewModelStore keeps. The activity does not share it.
        viewModel = ViewModelProvider.AndroidViewModelFactory(activity!!.application).create(TeacherActivityViewModel::class.java)

        checkPermissions(activity!!)

        // When listener is null, the activity must implement FromUploadingObserver, or the cast in
        // the observer throws.
        viewModel?.teacher()
        viewModel?.teacherMutable?.observe(viewLifecycleOwner) { t ->
            studentPass = t.studentPassword
            Log.i("uploading", studentPass!!)
            (listener ?: activity as FromUploadingObserver).studentPassword(studentPass!!)
        }

        // Works as a one-shot flag: true re-registers the list observer, then it is reset to false
        // so the same value does not act again.
        viewModel?.isUpdated?.observe(viewLifecycleOwner){ bool ->
            if(bool == true){
                fillAdapter()

                viewModel?.setUpdated(false)
            }
        }

        recyclerView = view.findViewById(R.id.recycler_teacher)
        recyclerView!!.layoutManager = LinearLayoutManager(TeacherActivity.getTeacherContext())

        currentView = View(TeacherActivity.getTeacherContext())

        teacherLayout = view.findViewById(R.id.teacherLayout)

        fab =  view.findViewById(R.id.fab)
        fab!!.setOnClickListener {

            showDialog()
        }

        // Results do not come back from this call; they arrive through mutableListOfRecords, which
        // fillAdapter observes.
        viewModel?.fillTheList(activity!!)

        return view
    }

    private fun showDialog(){
        val ft: FragmentTransaction = activity!!.supportFragmentManager.beginTransaction()

        // Create and show the dialog.
        val newFragment = CustomAddFilesDialogRoot()

        val prev: Fragment? = activity!!.supportFragmentManager.findFragmentByTag("dialog_fragment")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)
        // show commits its own transaction on the activity's fragment manager under the tag
        // "dialog".
        newFragment.show(activity!!.supportFragmentManager, "dialog")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every imported file reported by the view model triggers a reload of the list.
        viewModel?.mutableFileImported?.observe(viewLifecycleOwner) {
            viewModel?.fillTheList(activity!!)
        }
        // The spinner stays on until fillAdapter's observer receives the reloaded list and sets
        // isRefreshing to false.
        swipe!!.setOnRefreshListener {

            viewModel?.fillTheList(activity!!)
            setAdapter(mListOfFiles, TeacherActivity.getTeacherContext())
            Log.i("list", "$mListOfFiles")
        }
    }

    override fun onStart() {
        super.onStart()
        fillAdapter()
    }

    override fun onResume() {
        super.onResume()

        Log.e("onresume", "called")

        fillAdapter()

        viewModel?.mutableFileImported?.observe(viewLifecycleOwner) {
            Log.i("file observed", it.toString())
            viewModel?.fillTheList(activity!!)
        }
    }

    /**
     * The cast needs the view model to publish an ArrayList. Each delivery hands the list to the
     * observer, stops the refresh and attaches a new adapter.
     */
    private fun fillAdapter(){
        viewModel?.mutableListOfRecords?.observe(viewLifecycleOwner) { list ->
            mListOfFiles = list as ArrayList<FileToShare>
            (listener ?: activity as FromUploadingObserver).listOfRecords(mListOfFiles)

            swipe!!.isRefreshing = false

            setAdapter(mListOfFiles, TeacherActivity.getTeacherContext())

            recyclerView!!.adapter = recyclerAdapter
        }
    }

    //Set the adapter
    private fun setAdapter(
        listOfFiles: ArrayList<FileToShare>,
        context: Context
    ): TeacherRecyclerAdapter {

        recyclerAdapter = TeacherRecyclerAdapter(listOfFiles, context, this)

        return recyclerAdapter!!
    }

    /**
     * Tapping row A and then row B clears A to transparent and colours B. Tapping A twice leaves
     * it coloured.
     */
    override fun onItemClick(file: String, itemView: View) {

        //Change the color if the item selected
        if (itemView != currentView) {
            currentView?.setBackgroundColor(Color.TRANSPARENT)

        }

        itemView.setBackgroundColor(resources.getColor(R.color.Orchid))
        currentView = itemView

        openFile(file, context!!)
    }

    override fun onButtonClicked(btn: View, filePath: String) {

        val mBuilder = AlertDialog.Builder(activity!!)
        mBuilder.setView(R.layout.dialog_remove)
        mBuilder.setTitle("Remove")
        val dialog = mBuilder.create()
        dialog.show()

        // These lookups come after show, because that is when the layout passed to setView is in
        // the dialog.
        val yesBtn = dialog.findViewById<ImageButton>(R.id.yes_remove_dialog)
        val noBtn = dialog.findViewById<ImageButton>(R.id.no_remove_dialog)
        val tvMessage = dialog.findViewById<TextView>(R.id.message_remove_dialog)

        tvMessage?.text = "Do you really want to remove this item ?"

        yesBtn?.setOnClickListener {

            val file = File(filePath)

            // If the file is already gone, nothing changes and the dialog just closes.
            if(file.exists()){
                file.delete()
                val toRemove = FileToShare(file.name, filePath)
                // Removal relies on FileToShare's equals matching an entry built from the file
                // name and path. If none matches, the list stays as it is.
                if(mListOfFiles.contains(toRemove)){
                    mListOfFiles.remove(toRemove)
                }

                // The list on screen changes at once; the reload that follows then replaces it
                // with the view model's list.
                recyclerAdapter?.update(mListOfFiles)

                viewModel?.fillTheList(activity!!)
            }

            dialog.dismiss()
        }

        noBtn?.setOnClickListener {
            dialog.dismiss()
        }
    }
}
