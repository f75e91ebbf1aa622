/*
 * Keeps the state of a teacher screen: Firebase storage, folder id, links, a URL map and a student
 * password. Each setter stores its value in a private field and also publishes it through a
 * LiveData. The class records microphone audio into 3GP files in the activity's external cache
 * directory, plays back the current file, and can list or wipe that directory as FileToShare
 * entries. outputFile() sets the path that both startRecording() and startPlaying() read, so it
 * must be called first. The teacher profile is read once from the "teachers" node under the
 * signed-in uid.
 */
package com.pridavia.wordteaching.viewmodels

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.pridavia.wordteaching.TeacherActivity
import com.pridavia.wordteaching.helpers.getDate
import com.pridavia.wordteaching.models.FileToShare
import com.pridavia.wordteaching.models.Teacher
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class TeacherActivityViewModel : ViewModel() {

    var teacherMutable: MutableLiveData<Teacher> = MutableLiveData()
    var listOfLinksMutable: MutableLiveData<List<String>> = MutableLiveData()
    var mapUrlsMutable: MutableLiveData<HashMap<String, String>> = MutableLiveData()
    var studentPassMutableLiveData : MutableLiveData<String> = MutableLiveData()
    var mutableFileImported: MutableLiveData<FileToShare> = MutableLiveData()
    private var storageMutable: MutableLiveData<FirebaseStorage> = MutableLiveData()

    private var folderIdMutable: MutableLiveData<String> = MutableLiveData()
    var mutableListOfRecords : MutableLiveData<MutableList<FileToShare>> = MutableLiveData()

    /**
     * Assigned only after prepare() and start() both succeed, so a failed start leaves the earlier
     * recorder here.
     */
    var mediaRecorder: MediaRecorder? = null
    /**
     * copyStreamToFile sets this to true once the copy loop has finished.
     */
    val isUpdated : MutableLiveData<Boolean> = MutableLiveData()

    private var mapOfurls: HashMap<String, String> = HashMap()

    private var mStorage: FirebaseStorage? = null
    private var folderId = ""
    private var links : List<String> = listOf()
    private var studentPassword = ""

    fun setUpdated(boolean: Boolean) {
        isUpdated.value = boolean
    }

    fun setMapOfUrls(maps : HashMap<String, String>) {
        mapOfurls = maps
        mapUrlsMutable.value = mapOfurls
    }

    fun setPassword(pass : String) {
        studentPassword = pass
        studentPassMutableLiveData.value = studentPassword
    }

    fun setListOfLinks(list : List<String>) {
        links = list
        listOfLinksMutable.value = links
    }

    fun setStorage(storage : FirebaseStorage) {
        mStorage = storage
        storageMutable.value = mStorage
    }

    fun setfolderId(id : String) {
        folderId = id
        folderIdMutable.value = folderId
    }

    /**
     * Written by outputFile() and read by startRecording() and startPlaying().
     */
    private val outputFilePath: MutableLiveData<String> = MutableLiveData()

    fun outputFile(activity: Activity, titleOutput: String) {
        // externalCacheDir is null when external storage is unavailable, and the !! then throws.
        // For example, the title "lesson1" gives <cache>/<getDate()>_lesson1.3gp.
        outputFilePath.value = activity.externalCacheDir!!.absolutePath + "/" + getDate() + "_" + titleOutput + ".3gp"
    }

    private var player: MediaPlayer? = null

    /**
     * mutableListOfRecords is given this same instance. Later adds from startRecording therefore
     * change the published list without posting a new value.
     */
    private val listOfRecords : MutableList<FileToShare> = mutableListOf()

    fun clearListOfRecords(activity: Activity){
        // Deletes every file in the cache directory, not only recordings. mutableListOfRecords
        // gets no new value, but it still points at this list, which is now empty.
        listOfRecords.clear()
        val path = activity.externalCacheDir!!.absolutePath
        val audioDir = File(path)
        if (audioDir.exists()) {
            // listFiles() returns null when the path is not a readable directory, and the !! then
            // throws.
            val files = audioDir.listFiles()!!
            for (file in files) {
                    file.delete()
            }
        }
    }

    fun fillTheList(activity: Activity){
        listOfRecords.clear()
        val path = activity.externalCacheDir!!.absolutePath
        val audioDir = File(path)
        if (audioDir.exists()) {
            val files = audioDir.listFiles()!!
            for (file in files) {
                // Rebuilds the list from disk, so each file appears once, even if startRecording
                // already added it.
                listOfRecords.add(FileToShare(file.name, path + "/" + file.name))
            }
        }
        Log.i("list of records", listOfRecords.toString())
        mutableListOfRecords.value = listOfRecords
    }

    fun startRecording() {
        // MediaRecorder needs the source set before the format, and the file and encoder set after
        // the format, all before prepare().
        val recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            setOutputFile(outputFilePath.value)
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            try {
                prepare()
                start()
            } catch (e: IOException) {
                Log.e("failed", "prepare() failed")
                // nothing is kept or listed for a recording that did not start
                release()
                // Because apply is inline, this return leaves startRecording itself.
                return
            }
        }
        mediaRecorder = recorder
        // outputFile() must run before this, or the !! throws.
        listOfRecords.add(FileToShare(File(outputFilePath.value!!).name, outputFilePath.value.toString()))
    }

    fun startPlaying(context: Context) {
        // the player of the last play is done with
        player?.release()
        try {
            val mediaPlayer = MediaPlayer()
            mediaPlayer.apply {
                try {
                    // If outputFile() was never called, Uri.parse(null) throws a
                    // NullPointerException, which the outer catch handles.
                    setDataSource(context, Uri.parse(outputFilePath.value))
                    prepare()
                    start()
                } catch (e: IOException) {
                    Log.i("error", e.toString())
                    Log.e("Couldnt load", "prepare() failed ${e.message}")
                    release()
                    return
                }
            }
            player = mediaPlayer
        }catch (e : NullPointerException){
            Log.i("path is null", "sound view model")
        }
    }

    fun copyStreamToFile(inputStream: InputStream, outputFile: File) {

        // The !! throws if the activity has no view registered. The snackbar shows before the copy
        // starts, not after it.
        val view = TeacherActivity.viewTeacher()!!

        Snackbar.make(view, "Importing...", Snackbar.LENGTH_LONG).show()
        // The nested use blocks close both streams, even if a read or write throws.
        inputStream.use { input ->
            val outputStream = FileOutputStream(outputFile)
            outputStream.use { output ->
                val buffer = ByteArray(4 * 1024) // buffer size
                while (true) {
                    // read() returns -1 at the end of the stream. For example, a 10240-byte stream
                    // takes reads of 4096, 4096 and 2048 bytes, then -1.
                    val byteCount = input.read(buffer)
                    if (byteCount < 0) break
                    output.write(buffer, 0, byteCount)
                }
                // LiveData.setValue must run on the main thread, so this copy has to run there
                // too.
                setUpdated(true)
                output.flush()

            }
        }
    }


    fun teacher(): Teacher? {
        var teacher: Teacher? = null

        val uid = FirebaseAuth.getInstance().currentUser?.uid
        // The !! throws when no user is signed in.
        FirebaseDatabase.getInstance().getReference("teachers").child(uid!!)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e(
                        "firebase",
                        databaseError.message
                    )

                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    print(dataSnapshot.key)
                    // getValue returns null when the node is missing or empty. In that case only a
                    // toast is shown, and teacherMutable keeps its old value.
                    if (dataSnapshot.getValue(Teacher::class.java) == null) {
                        Toast.makeText(TeacherActivity.getTeacherContext(), "User is not registered yet", Toast.LENGTH_SHORT).show()
                    } else {
                        teacher  = dataSnapshot.getValue(Teacher::class.java)
                        teacherMutable.value = teacher
                    }
                }

            })
        // The listener fills in the teacher asynchronously, so this usually returns null
        return teacher
    }

    override fun onCleared() {
        Log.i("teacher view model", "cleared")
        // Both objects are released without being stopped first.
        mediaRecorder?.release()
        player?.release()
        super.onCleared()
    }

}
