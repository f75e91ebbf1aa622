package com.pridavia.wordteaching.helpers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pridavia.wordteaching.models.FileToShare
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

// Today's date: it starts every file name, "<date>_<name>.<ext>", and names the folder it is uploaded to
fun getDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

// "date" gives the part of a file name before the first "_", anything else the part after it
fun String.getNameOrDate(part: String): String =
    if (part == "date") substringBefore("_") else substringAfter("_")

// The database key of a file: its name up to the first dot
fun String.nameWithoutExtension(): String = substringBefore(".")

// Where a file is stored under the student code: "<date of its name>/<file name>"
fun storagePath(fileToShare: FileToShare): String =
    fileToShare.name!!.getNameOrDate("date") + "/" + fileToShare.name

// A download link ends with ".../<date>/<file name>", its slashes maybe encoded: [file name, date]
fun getNameAndDateFromLink(link: String): List<String> {
    val parts = Uri.decode(link.substringBefore("?")).split("/")
    return listOf(parts[parts.size - 1], parts[parts.size - 2])
}

fun String.getDatesFromLink(): String = getNameAndDateFromLink(this)[1]

// The extension that goes with the MIME type of a picked file
fun getFileExtension(uri: Uri, context: Context): String? =
    MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri))

// Asks for the microphone and the storage when they are not granted yet
fun checkPermissions(activity: Activity) {
    val missing = arrayOf(
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    ).filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
    if (missing.isNotEmpty()) {
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 1)
    }
}

// Opens a local file with the device's viewer for its type
fun openFile(path: String, context: Context) {
    val file = File(path)
    val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
    context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type))
}

// Saves the file behind a download link in the app's download folder, away from the main thread
fun downLoadFileFromFirebase(uri: Uri, context: Context) {
    val folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    val file = File(folder, getNameAndDateFromLink(uri.toString())[0])
    thread {
        URL(uri.toString()).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
    }
}
