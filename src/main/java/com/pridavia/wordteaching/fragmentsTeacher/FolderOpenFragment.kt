/*
 * Loads every shared file link for a password, keeps the files whose date matches the opened
 * folder, and lets the user download or delete them. onCreateView starts getFilesFromFolders.
 * Links that reach returnListOfFiles become FileShared items pushed into SharedViewModel. Its
 * observer replaces listOfFiles, filters it through trimList and then updates the adapter. A
 * deletion goes back through setFileShared, so the same observer and filter refresh the list.
 */
package com.pridavia.wordteaching.fragmentsTeacher

import android.app.ProgressDialog
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.storage.FirebaseStorage
import com.pridavia.wordteaching.R
import com.pridavia.wordteaching.TeacherActivity
import com.pridavia.wordteaching.adapter.shared.AdapterOpenFolder
import com.pridavia.wordteaching.helpers.FirebaseDataChange
import com.pridavia.wordteaching.helpers.deleteFileFromdb
import com.pridavia.wordteaching.helpers.downLoadFileFromFirebase
import com.pridavia.wordteaching.helpers.getFilesFromFolders
import com.pridavia.wordteaching.helpers.getNameAndDateFromLink
import com.pridavia.wordteaching.models.FileShared
import com.pridavia.wordteaching.viewmodels.SharedViewModel

/**
 * Shows the files of one date folder. It needs "pass" and "dateFolder" arguments, and `from` is
 * handed to the adapter. A fragment that the system recreates has no `from`: its activity tells.
 */
class FolderOpenFragment(private val from : String? = null) : Fragment(), FirebaseDataChange, AdapterOpenFolder.OnItemClickListener{

    private lateinit var viewModel: SharedViewModel
    /**
     * The observer reassigns this list, and the adapter receives the new contents only through
     * update calls.
     */
    internal var listOfFiles : ArrayList<FileShared> = arrayListOf()
    private var studentPass : String? = null
    private var adapter : AdapterOpenFolder? = null
    private var dateFolder : String? = null
    private var currentView : View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val currentView = inflater.inflate(R.layout.fragment_folder_open, container, false)

        if (arguments != null){
            studentPass = arguments!!.getString("pass")
            dateFolder = arguments!!.getString("dateFolder")
 }

        viewModel =
            ViewModelProvider.AndroidViewModelFactory(this.activity!!.application).create(
                SharedViewModel::class.java
            )

        // studentPass is set only from the arguments, so this throws if "pass" was not supplied.
        getFilesFromFolders(studentPass!!, this)

        val recycler = currentView.findViewById<RecyclerView>(R.id.recycler_open_folder)
        recycler.layoutManager = LinearLayoutManager(context)
        adapter = AdapterOpenFolder(listOfFiles, context!!, this, from ?: if (activity is TeacherActivity) "teacher" else "student")
        recycler.adapter = adapter


        viewModel.fileSharedMutable.observe(viewLifecycleOwner, object : Observer<ArrayList<FileShared>>{
            override fun onChanged(data: ArrayList<FileShared>?) {
                // listOfFiles becomes the same list object the view model delivered, so the
                // removals in trimList also change that list.
                listOfFiles = data!!


                trimList()


            }

        })

        // A detached placeholder view. The first item click compares unequal to it and clears the
        // background of a view that is not on screen, instead of working on null.
        this.currentView = View(context)
        return currentView
    }

    // Keeps only the files belonging to the opened date folder
    private fun trimList() {
        // Non-matching items are collected first and removed afterwards, because removing from an
        // ArrayList while a for loop walks it throws ConcurrentModificationException. For example,
        // with dateFolder "A" and items dated "A", "B", "A", the "B" item is collected and
        // removed, which leaves two items.
        val listPotentialOnToRemove : ArrayList<FileShared> = arrayListOf()

        for (file in listOfFiles) {
            if (file.date != dateFolder)
                listPotentialOnToRemove.add(file)
        }

        listOfFiles.removeAll(listPotentialOnToRemove)

        adapter?.update(listOfFiles)
    }


    override fun returnListOfFiles(data: ArrayList<String>) {
        val formattedList : ArrayList<FileShared> = arrayListOf()
        for (e in data){

            // Index 1 of the split link is used as the date and index 0 as the name. The date
            // later decides which items trimList keeps.
            val date = getNameAndDateFromLink(e)[1]
            val name = getNameAndDateFromLink(e)[0]

            formattedList.add(FileShared(date, name, e))
        }

        viewModel.setFileShared(formattedList)

    }

    override fun onItemClick(url: String, itemView: View) {

        if (itemView != currentView)
            currentView?.setBackgroundColor(Color.TRANSPARENT)

        itemView.setBackgroundColor(Color.GREEN)
        currentView = itemView



        // The dialog stays up until the download-URL task succeeds or fails, and both listeners
        // dismiss it.
        val progressDialog = ProgressDialog(context)
        progressDialog.setTitle("Loading the file ...")
        progressDialog.show()

        val storage = FirebaseStorage.getInstance().getReferenceFromUrl(url)
        storage.downloadUrl.addOnSuccessListener(object : OnSuccessListener<Uri>{
            override fun onSuccess(uri: Uri?) {
                progressDialog.dismiss()
                downLoadFileFromFirebase(uri!!, context!!)

            }

        }).addOnFailureListener(object : OnFailureListener{
            override fun onFailure(exception: Exception) {
                progressDialog.dismiss()
                // The failure message is shown on the root view of the activity that shows the folder.
                Snackbar.make(activity!!.window.decorView, exception.toString(), Snackbar.LENGTH_SHORT).show()
            }

        })
    }

    override fun onButtonClicked(
        btn: View,
        name: String,
        date: String,
        filePath: String
    ) {

      val storage = FirebaseStorage.getInstance().getReferenceFromUrl(filePath)

        val alert = AlertDialog.Builder(activity!!)
        alert.setView(R.layout.dialog_remove)
        alert.setTitle("Remove ? ")
        val dialog = alert.create()
        // show() comes before findViewById because the views of the custom layout exist only once
        // the dialog is shown. The safe calls allow for ids that are missing from that layout.
        dialog.show()

        val yesBtn = dialog.findViewById<ImageButton>(R.id.yes_remove_dialog)
        val noButton = dialog.findViewById<ImageButton>(R.id.no_remove_dialog)
        val messageId = dialog.findViewById<TextView>(R.id.message_remove_dialog)
        messageId?.text = "Do you really want to remove this item from other users content ?"


        yesBtn?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {

                // The database entry is removed as soon as Yes is pressed, before the storage
                // deletion finishes and whatever its outcome.
                deleteFileFromdb(filePath, studentPass!!)


                storage.delete().addOnSuccessListener(object : OnSuccessListener<Void>{
                    override fun onSuccess(result: Void?) {
                        Snackbar.make(TeacherActivity.viewTeacher()!!, "File deleted successfully ! ", Snackbar.LENGTH_SHORT).show()
                        // A new FileShared is built from the clicked row's values, so contains and
                        // remove find the entry only if FileShared equality compares those fields.
                        val file = FileShared(date, name, filePath)
                       if (listOfFiles.contains(file)) {
                       listOfFiles.remove(file)
                           }

                        // Republishing the list triggers the observer in onCreateView, which runs
                        // trimList again and updates the adapter.
                        viewModel.setFileShared(listOfFiles)


                    }

                })
                // The dialog closes right after the deletion requests start, without waiting for
                // storage to answer. The list updates later, in the success listener.
                dialog.dismiss()
            }

        })

        noButton?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {

                dialog.dismiss()

            }

        })


    }

}
