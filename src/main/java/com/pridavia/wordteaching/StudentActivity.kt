/*
 * Lists the dated folders available for the code the student entered, and opens a folder when it
 * is tapped. The code arrives as the "code" intent extra and is passed to getDateFolders, with
 * this activity as the FirebaseDataChange callback. The result comes back through
 * returnListOfDateFolders and goes into the view model, and the LiveData observer then swaps the
 * adapter's list. The up button first pops an open folder fragment, and asks about logging out
 * only when the back stack is empty.
 */
package com.pridavia.wordteaching

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.pridavia.wordteaching.adapter.shared.FolderUploadedAdapter
import com.pridavia.wordteaching.fragmentsTeacher.FolderOpenFragment
import com.pridavia.wordteaching.helpers.FirebaseDataChange
import com.pridavia.wordteaching.helpers.getDateFolders
import com.pridavia.wordteaching.viewmodels.StudentViewModel

class StudentActivity : AppCompatActivity(), FolderUploadedAdapter.OnItemClicked, FirebaseDataChange {

    /**
     * Holds the student code from the launching intent, which is reused as the "pass" argument of
     * every opened folder.
     */
    private var studentPass: String? = null
    private var adapter: FolderUploadedAdapter? = null
    /**
     * Starts empty and is replaced by each list the observer receives.
     */
    private var listLinks = ArrayList<String>()
    private var viewModel: StudentViewModel? = null

    companion object {
        private var context: Context? = null
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        context = applicationContext

        title = "Get files"

        // The launching intent must carry a "code" string extra; without it, the non-null
        // assertions here and below throw.
        if (intent != null){
            studentPass = intent.getStringExtra("code")
            Log.i("code", studentPass!!)
        }
        getDateFolders(studentPass!!, this, this)

        val recyclerStudent = findViewById<RecyclerView>(R.id.recycler_student)
        recyclerStudent.layoutManager = LinearLayoutManager(this)
        adapter = FolderUploadedAdapter(listLinks, this, this)
        recyclerStudent.adapter = adapter

        viewModel = ViewModelProvider.AndroidViewModelFactory(application).create(StudentViewModel::class.java)
        // The observer is bound to this activity's lifecycle, so it receives updates only while
        // the activity is started. Each emission replaces listLinks and refreshes the adapter.
        viewModel!!.listOfLinksMutable.observe(this, Observer {
            listLinks = it as ArrayList<String>
            adapter!!.update(listLinks)
        })
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home){
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
            }else{
                disconnect()
            }
        }
        // Returns false for every item, home included, so the menu event is never reported as
        // consumed.
        return false
    }

    /**
     * Asks for confirmation first. Yes deletes the current Firebase user, signs out and starts
     * MainActivity with the task cleared, so Back cannot return here. No only closes the dialog.
     */
    private fun disconnect() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle("Log out").setMessage("You are about to log out, are you sure ?")
            .setPositiveButton("Yes"){_, _ ->
                val currentUser = FirebaseAuth.getInstance().currentUser
                // currentUser is null when nobody is signed in, and the ?. call then skips the
                // delete.
                currentUser?.delete()
                val intent = Intent(this@StudentActivity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                FirebaseAuth.getInstance().signOut()
                startActivity(intent)
                finish()
            }.setNegativeButton("No"){_, _ ->}
        alertDialog.create().show()
    }


    override fun onStop() {
        super.onStop()
        Log.i("stop", "stop")
    }

    /**
     * Each tap builds a new FolderOpenFragment in "student" mode, with the code and the tapped
     * folder name as arguments, and puts it in place of student_layout's content. This back-stack
     * entry is the one the up button pops.
     */
    override fun folderClicked(view: View, folderName: String) {
        val fragment = FolderOpenFragment("student")
        val bundle = Bundle()
        bundle.putString("pass", studentPass)
        bundle.putString("dateFolder", folderName)
        fragment.arguments = bundle
        supportFragmentManager.beginTransaction().replace(R.id.student_layout, fragment).addToBackStack("fragment").commit()
    }

    /**
     * Receives the result of getDateFolders. The list reaches the adapter only through the view
     * model's LiveData.
     */
    override fun returnListOfDateFolders(list: ArrayList<String>) {
        viewModel?.setListOfLinks(list)
    }


}
