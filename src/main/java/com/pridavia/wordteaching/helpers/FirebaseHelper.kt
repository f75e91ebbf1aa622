/*
 * Moves a student's files between the device, Firebase Storage and the Realtime Database, all
 * keyed by the student password. uploadToStorage uploads each file, collects each download link
 * into one map and hands that map to the FirebaseDataChange listener and the view model.
 * uploadToDb merges such a map under Students/<password>/list. getDateFolders and
 * getFilesFromFolders read that node's string values back to the listener, and deleteFileFromdb
 * removes one key from it. Results arrive only through asynchronous callbacks, never as return
 * values.
 */
package com.pridavia.wordteaching.helpers

import android.app.ProgressDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.UploadTask
import com.pridavia.wordteaching.CustomProgress
import com.pridavia.wordteaching.TeacherActivity
import com.pridavia.wordteaching.models.FileToShare
import com.pridavia.wordteaching.viewmodels.TeacherActivityViewModel
import java.io.File

//verifying available network
fun verifyAvailableNetwork(activity: AppCompatActivity) : Boolean {
    // Uses the older activeNetworkInfo API; the result is true only when an active network exists
    // and reports itself connected, so having no network gives false.
    val connectivityManager = activity
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val networkInfo = connectivityManager.activeNetworkInfo
    return networkInfo != null && networkInfo.isConnected
}

/**
 * Starts one upload per entry, all running at once; each finished upload adds its link to the one
 * shared map and sends the map, grown so far, to both the listener and the view model, so the
 * listener is called once per file whose link was fetched.
 */
fun uploadToStorage(mStorage: FirebaseStorage, list: ArrayList<FileToShare>,
                    view: View, studentPassword: String,
                    context: Context, listener:
                    FirebaseDataChange){
    // Requires TeacherActivity.getTeacherActivity() to be set; "!!" throws otherwise.
    val act = TeacherActivity.getTeacherActivity()
    val viewModel: TeacherActivityViewModel =
        ViewModelProvider.AndroidViewModelFactory(act!!.application).create(TeacherActivityViewModel::class.java)

    val progress = ProgressDialog(context)
    val mutableMapOfUrl: HashMap<String,String> = hashMapOf()
    // An empty list returns before any dialog is shown, so the listener is never called.
    if (list.isNotEmpty()){
            progress.show()
    } else{
        return
    }
    for (fileToShare in list){
        val  fileUri: Uri = Uri.fromFile(File(fileToShare.path!!))

        //for progressing bar
        val ref = mStorage.reference.child(studentPassword + "/" + storagePath(fileToShare))
        ref.putFile(fileUri)
                .addOnSuccessListener (object : OnSuccessListener<UploadTask.TaskSnapshot>{
                    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot?) {
                        //stop dialog
                        progress.dismiss()

                        //getting link to the file
                        ref.downloadUrl.addOnCompleteListener (object : OnCompleteListener<Uri>{
                            override fun onComplete(task: Task<Uri>) {
                                // A failed fetch has no result: its error is shown instead
                                if (!task.isSuccessful) {
                                    Snackbar.make(view, task.exception?.message.toString(), Snackbar.LENGTH_SHORT).show()
                                    return
                                }
                                val url = task.result
                                Log.i("url ${fileToShare.name}", url.toString())
                                // Keyed by what nameWithoutExtension() gives for the file name;
                                // when two files give the same key, only the link that arrives
                                // last is kept.
                                mutableMapOfUrl[fileToShare.name!!.nameWithoutExtension()] = url.toString()
                                Log.i("map", mutableMapOfUrl.toString())

                                //send link to the student to be stored
                                listener.returnMapOfUrls(mutableMapOfUrl)

                                viewModel.setMapOfUrls(mutableMapOfUrl)
                            }
                        })
                    }

                })
                .addOnFailureListener (object : OnFailureListener {
                    override fun onFailure(error: java.lang.Exception) {
                        progress.dismiss()
                        CustomProgress.getInstance()!!.hideProgress()
                        //displaying error message
                        val messError = error.toString().split(":")
                        Snackbar.make(view, messError[1], Snackbar.LENGTH_SHORT).show()
                    }
                })
                .addOnProgressListener(object : OnProgressListener<UploadTask.TaskSnapshot>{
                    override fun onProgress(taskSnapshot: UploadTask.TaskSnapshot) {
                        // Percent of bytes sent so far: 512 of 2048 bytes gives 25.0, which the
                        // dialog shows as 25.
                        val progr = (100.0 * taskSnapshot.bytesTransferred) / (taskSnapshot.totalByteCount)
                        Log.i("progress", progr.toString())
                        progress.setMessage("Uploading...")
                        progress.progress = progr.toInt()
                    }
                })
    }


}

/**
 * updateChildren merges the map into Students/<password>/list, adding or overwriting only the
 * given keys and leaving other entries in place; an empty map writes nothing.
 */
fun uploadToDb(studentPassword: String, mapOfUrl: HashMap<String, String>){
    if (mapOfUrl.isEmpty()){
        return
    }
    val myRef = FirebaseDatabase.getInstance().getReference("Students")
    myRef.child(studentPassword).child("list")
            .updateChildren(mapOfUrl)
}

/**
 * Reads the list node once and collects each child's string value in order. The whole list then
 * goes to returnListOfDateFolders. A cancelled read only logs and closes the dialog, without
 * calling the listener.
 */
fun getDateFolders(passwordStudent: String, listener: FirebaseDataChange, context: Context){

    val list = arrayListOf<String>()

    val db = FirebaseDatabase.getInstance()
    val ref = db.reference.child("Students").child(passwordStudent).child("list")

    val progressDialog = ProgressDialog(context)
    progressDialog.setTitle("Getting your folders ...")
    progressDialog.show()

    ref.addListenerForSingleValueEvent(object : ValueEventListener{
        override fun onCancelled(error: DatabaseError) {
            Log.e("error", error.message)
            progressDialog.dismiss()
        }

        override fun onDataChange(snapshot: DataSnapshot) {
            //gett all children
            for (f in snapshot.children){
                //getting all folders names
                val folderName = f.getValue(String::class.java)
                //add all folders to the list
                list.add(folderName!!)
            }
            Log.i("list from folders", list.toString())
            progressDialog.dismiss()
            //send it back as a list
            listener.returnListOfDateFolders(list)

        }

    })
}

/**
 * Unlike getDateFolders, the listener stays registered, so returnListOfFiles is called again with
 * the same list object, refilled, after every change to the node.
 */
fun getFilesFromFolders(passwordStudent: String, listener: FirebaseDataChange){

    val list = arrayListOf<String>()
    val db = FirebaseDatabase.getInstance()
    val ref = db.reference.child("Students").child(passwordStudent).child("list")


    ref.addValueEventListener(object : ValueEventListener{

        override fun onDataChange(snapshot: DataSnapshot) {
            // each call brings the whole list again
            list.clear()
            //gett all children
            for (f in snapshot.children){
                val fileName = f.getValue(String::class.java)
                list.add(fileName!!)
            }
            // once the list is whole, even when empty
            listener.returnListOfFiles(list)
        }
        override fun onCancelled(error: DatabaseError) {
            Log.e("error", error.message)
        }

    })
}

/**
 * The first element of getNameAndDateFromLink is taken as the file name and cut at its first dot
 * to form the key, so "song.mp3" gives "song". Setting that child to null deletes it from the
 * student's list.
 */
fun deleteFileFromdb(url: String, studentPass: String){
    //getting file name
    val fileName: String  = getNameAndDateFromLink(url)[0]
    val arrayFileName = fileName.split(".")


    val db = FirebaseDatabase.getInstance()
    val ref = db.getReference("Students")
    val fileRef = ref
            .child(studentPass)
            .child("list")
            .child(arrayFileName[0])

    fileRef.setValue(null)
}
