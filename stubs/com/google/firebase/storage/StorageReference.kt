// Stand-in for Firebase Storage's reference (see FirebaseStorage.kt): one file of the folder.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {

    private val file: File
        get() = File(storage.folder, path)

    fun child(path: String): StorageReference =
        StorageReference(storage, (this.path + "/" + path).trim('/'))

    // the local file is read at once; the upload reports its progress, then succeeds
    fun putFile(uri: Uri): UploadTask = UploadTask {
        file.parentFile!!.mkdirs()
        File(uri.path!!).copyTo(file, overwrite = true).length()
    }

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file))
        else Tasks.forException(Exception("No file is stored at $path"))

    fun delete(): Task<Void> =
        if (file.delete()) Tasks.forResult(null)
        else Tasks.forException(Exception("No file is stored at $path"))
}
