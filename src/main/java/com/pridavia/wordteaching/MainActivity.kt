/*
 * Shows the start menu where the user picks a teacher or student path, each opening its own dialog
 * fragment. The companion keeps the latest instance and its window's decor view in static fields,
 * so other code can reach them without holding a reference. The view model is built in onCreate,
 * which the lifecycle runs before onStart. onStart then hands it the Firebase auth and checks the
 * connection and sign-in state.
 */
package com.pridavia.wordteaching

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.pridavia.wordteaching.dialogMainActivity.CustomDialogRoot
import com.pridavia.wordteaching.dialogMainActivity.StudentLoginFragment
import com.pridavia.wordteaching.viewmodels.MainActivityViewModel

class MainActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * These static fields outlive any one activity. instance and context are overwritten by each
     * newly constructed MainActivity, and decor by each onCreate.
     */
    companion object {
        private var instance: MainActivity? = null
        private var context:Context? = null
        private var decor: View? = null

        /**
         * Throws if no MainActivity has been constructed yet, because of the non-null assertion.
         */
        fun applicationContext(): Activity {
            return instance!!
        }

        /**
         * Returns null until the first onCreate has run.
         */
        fun decorViewMain(): View? {
            return decor
        }

        fun context(): Activity {
            return applicationContext()
        }
    }

    private lateinit var viewModel: MainActivityViewModel


    /**
     * Runs at construction, before onCreate. applicationContext() here returns this same object,
     * since instance was assigned just above.
     */
    init {
        instance = this
        context = applicationContext()
    }


    override fun onStart() {
        super.onStart()
        val auth = FirebaseAuth.getInstance()
        // viewModel is lateinit and is set in onCreate, which runs before onStart. Reading it any
        // earlier would throw.
        viewModel.auth = auth
        // is internet on or not ?
        if (viewModel.checkInternetConnection(this)){
            // fillUpIds runs only when checkIfAuthNull reports true; otherwise only the log line
            // runs.
            if (viewModel.checkIfAuthNull()){
                viewModel.fillUpIds(this)
            }
            Log.i("is connected", "${FirebaseAuth.getInstance().currentUser}")
        }else{
            Snackbar.make(window.decorView, "Check your internet connection", Snackbar.LENGTH_LONG).show()
        }
    }

    override fun onRestart(){
        super.onRestart()
        Log.i("is connected restart", "${FirebaseAuth.getInstance().currentUser}")
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = "Menu"
        viewModel = ViewModelProvider.AndroidViewModelFactory(application).create(MainActivityViewModel::class.java)
        val teacher = findViewById<Button>(R.id.techerchoice)
        teacher.setOnClickListener(this)
        val student = findViewById<Button>(R.id.studentchoice)
        student.setOnClickListener(this)
        decor = window.decorView
    }



    /**
     * Compares the clicked view's id with the ids of the two buttons, looked up again from the
     * layout. A click from any other view does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            findViewById<Button>(R.id.techerchoice).id -> {
                studentOrTeacherDialogFragment(CustomDialogRoot(), "dialog")
            }
            findViewById<Button>(R.id.studentchoice).id -> {
                studentOrTeacherDialogFragment(StudentLoginFragment(), "student")
            }
        }
    }


    /**
     * Any fragment already shown under the same tag is removed in the same transaction, so a
     * repeated tap replaces the dialog rather than stacking a second one. addToBackStack lets Back
     * undo the transaction.
     */
    private fun studentOrTeacherDialogFragment(fragment: DialogFragment, tag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        val prev = supportFragmentManager.findFragmentByTag(tag)
        if (prev != null) transaction.remove(prev)
        transaction.addToBackStack(null)
        fragment.show(transaction, tag)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId){
            // Settings is consumed with no action, and every other item falls through to the
            // default handling.
            R.id.action_settings -> return true
        }
        return super.onOptionsItemSelected(item)
    }
}
