// Stand-in for Firebase Storage, which is not served here: a working replacement that keeps the
// files in a folder of this machine (storage-stand-in under the temporary folder). A stored file's
// download link is its file:// link, which a download can read and getReferenceFromUrl maps back.
// Only the members the app calls exist.
package com.google.firebase.storage

import android.net.Uri
import java.io.File

class FirebaseStorage private constructor() {

    internal val folder = File(System.getProperty("java.io.tmpdir"), "storage-stand-in")

    val reference: StorageReference
        get() = StorageReference(this, "")

    fun getReferenceFromUrl(url: String): StorageReference {
        val path = Uri.parse(url).path ?: ""
        require(path.startsWith(folder.absolutePath + "/")) { "$url is not a link of this storage" }
        return StorageReference(this, path.removePrefix(folder.absolutePath + "/"))
    }

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}
