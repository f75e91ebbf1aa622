/*
 * Lets a signed-in user pick files in one tab, send them to Firebase Storage and then to the
 * database, and see what was uploaded in a second tab. UploadingFilesFragment reports the student
 * password and the chosen records through the FromUploadingObserver callbacks. The password is
 * kept here and in the view model, and the view model's LiveData passes it to the "Files Uploaded"
 * page whenever the pager's scroll state changes. The upload menu item hands the kept list to
 * uploadToStorage, and each URL map that reaches returnMapOfUrls goes through the view model into
 * uploadToDb. onCreate must run before onStart, because onStart uses the view model that onCreate
 * builds.
 */
package com.pridavia.wordteaching

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.media.MediaPlayer
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.pridavia.wordteaching.dialogMainActivity.CustomAdapter
import com.pridavia.wordteaching.fragmentsTeacher.FilesUploadedFragment
import com.pridavia.wordteaching.fragmentsTeacher.UploadingFilesFragment
import com.pridavia.wordteaching.helpers.FirebaseDataChange
import com.pridavia.wordteaching.helpers.checkPermissions
import com.pridavia.wordteaching.helpers.setMediaPlayer
import com.pridavia.wordteaching.helpers.uploadToDb
import com.pridavia.wordteaching.helpers.uploadToStorage
import com.pridavia.wordteaching.helpers.verifyAvailableNetwork
import com.pridavia.wordteaching.models.FileToShare
import com.pridavia.wordteaching.viewmodels.TeacherActivityViewModel

class TeacherActivity : AppCompatActivity(), UploadingFilesFragment.FromUploadingObserver, FirebaseDataChange{

    /**
     * Static references filled by init and onCreate; getTeacherContext throws if no
     * TeacherActivity has been constructed yet, and viewTeacher returns null until onCreate has
     * run.
     */
    companion object{
        private var instance: TeacherActivity? = null
        private var decorView: View? = null
        private var mActivity: Activity? = null
        fun getTeacherContext(): Context {
            return instance!!.applicationContext
        }
        fun getTeacherActivity(): Activity? {
            return mActivity
        }
        fun viewTeacher(): View? {
            return decorView
        }
    }

    /**
     * Runs at construction, so each new TeacherActivity, including one recreated by the system,
     * replaces the stored references.
     */
    init {

        instance = this
        mActivity = this

    }

    private lateinit var viewModel: TeacherActivityViewModel

    private var mAuth: FirebaseAuth? = null
    private var storage: FirebaseStorage? = null

    /**
     * Stays null until the uploading fragment reports a password; while it is null, upload sends
     * nothing.
     */
    private var studentPass: String? = null
    private var mListOfFiles = arrayListOf<FileToShare>()
    private var urls = hashMapOf<String, String>()


    /**
     * Both overrides only defer to the interface's default implementations.
     */
    override fun returnListOfDateFolders(list: ArrayList<String>) {
        super.returnListOfDateFolders(list)
    }

    override fun returnListOfFiles(list: ArrayList<String>) {
        super.returnListOfFiles(list)
    }


    /**
     * The folder id is the uid as a string; with no signed-in user, mAuth?.uid is null and
     * toString() yields the text "null".
     */
    override fun onStart() {
        super.onStart()
        mAuth = FirebaseAuth.getInstance()
        viewModel.setfolderId(mAuth?.uid.toString())
        storage = FirebaseStorage.getInstance()
        viewModel.setStorage(storage!!)

        val bundle = Bundle().apply {
            putString("pass", studentPass)
        }
        FilesUploadedFragment().arguments = bundle

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teacher)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = "Share"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // create() builds a new view model directly instead of fetching one kept in the activity's
        // ViewModelStore.
        viewModel = ViewModelProvider.AndroidViewModelFactory(application)
            .create(TeacherActivityViewModel::class.java)

        checkPermissions(this)
        setMediaPlayer(MediaPlayer())
        decorView = window.decorView

        val tabLayout: TabLayout = findViewById(R.id.tabLayout)
        val viewPager : ViewPager = findViewById(R.id.view_pager_main)

        // Tab order matters: the page listener below takes index 1 as the "Files Uploaded"
        // fragment.
        val customAdapter = CustomAdapter(supportFragmentManager)
        customAdapter.addFragment("Upload files", UploadingFilesFragment(this))
        customAdapter.addFragment("Files Uploaded", FilesUploadedFragment())
        viewPager.adapter = customAdapter
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.setTabTextColors(ColorStateList.valueOf(resources.getColor(R.color.FloralWhite)))

        // Implements the following methods to update the data in real time for the fragment
        viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
                // Index 1 is "Files Uploaded", the second fragment added to the adapter; it must
                // implement UpdateData or the cast below throws. Once the activity is recreated,
                // the page shown is the fragment that the system restored, not the one added.
                val adapter = viewPager.adapter as FragmentPagerAdapter
                val item = supportFragmentManager.fragments.firstOrNull { it is UpdateData } ?: adapter.getItem(1)

                // Passes the student password on to the second fragment, through one observer at a time
                viewModel.studentPassMutableLiveData.removeObservers(this@TeacherActivity)
                viewModel.studentPassMutableLiveData.observe(this@TeacherActivity, Observer {
                    it?.let {
                        (item as UpdateData).getPassword(it)
                    }
                })
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {}

            override fun onPageSelected(position: Int) {
            }

        })
    }

    interface UpdateData {
        fun getPassword(pass: String)
    }
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu resource id is passed as the group id, and R.id.menu_upload is the item id that
        // onOptionsItemSelected matches; order 1, empty title, icon only.
        val menuItem = menu!!.add(R.menu.menu_player, R.id.menu_upload, 1, "")
        menuItem.setIcon(R.drawable.ic_upload_red)
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }



    /**
     * Home pops one fragment back-stack entry if there is one, otherwise it asks to log out; the
     * method returns false in every case.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                } else
                    disconnect()
            }
            R.id.menu_upload -> {
                item.isEnabled = false
                upload(mListOfFiles)
                // The records are cleared after upload returns, even when upload sent nothing
                // because there was no network or no password.
                clearList()
                item.isEnabled = true
            }
        }
        return false
    }

    private fun disconnect() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Log out").setMessage("You are about to log out, are you sure ?")
            .setPositiveButton("Yes") { _, _ ->
                FirebaseAuth.getInstance().signOut()
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
            .setNegativeButton("No") { _, _ ->

            }
        builder.create().show()
    }


    private fun clearList() {
        viewModel.clearListOfRecords(this)
    }

    /**
     * Only one of the two branches runs: with no network a snackbar is shown, and with a network
     * the upload starts only if a password has been received.
     */
    private fun upload(list: List<FileToShare>) {
        if(!verifyAvailableNetwork(this)){
            Snackbar.make(window.decorView, "Check your connection", Snackbar.LENGTH_SHORT).show()
        }
        else if (studentPass != null){
            uploadToStorage(
                storage!!,
                list as ArrayList<FileToShare>,
                window.decorView,
                studentPass!!,
                this,
                this
            )
        }
    }

    /**
     * Called by the uploading fragment; the view model copy is what the pager observer forwards to
     * the "Files Uploaded" page.
     */
    override fun studentPassword(studentPassword: String) {
        this.studentPass = studentPassword
        viewModel.setPassword(studentPassword)
    }

    override fun listOfRecords(listOfRecords: List<FileToShare>) {
        // The cast throws a ClassCastException if the fragment passes a List that is not an
        // ArrayList.
        mListOfFiles = listOfRecords as ArrayList<FileToShare>
    }

    //Data callback
    override fun returnMapOfUrls(mapOfUrl: HashMap<String, String>) {
        print(mapOfUrl.toString())
        urls = mapOfUrl
        // The observer of an earlier call goes first, so each map is written once.
        viewModel.mapUrlsMutable.removeObservers(this)
        viewModel.setMapOfUrls(mapOfUrl)

        // LiveData hands the new observer the current value once the activity is at least started,
        // so the map just set reaches uploadToDb; studentPass must be non-null by then or the call
        // throws.
        viewModel.mapUrlsMutable.observe(this, Observer {
            uploadToDb(studentPass!!, it)
        })
    }
}
