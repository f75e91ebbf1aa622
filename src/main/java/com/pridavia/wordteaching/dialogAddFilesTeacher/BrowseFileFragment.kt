/*
 * Lets the teacher pick any file with the system content picker and copies it into the app's
 * external cache under a dated name. The click requires a typed name and then opens the picker.
 * The result arrives in onActivityResult, which builds the target name from getDate, the typed
 * text and the extension from getFileExtension. It then hands the opened stream to the view
 * model's copyStreamToFile. A hint dialog follows and the parent dialog is closed.
 */
package com.pridavia.wordteaching.dialogAddFilesTeacher

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.snackbar.Snackbar
import com.pridavia.wordteaching.R
import com.pridavia.wordteaching.helpers.getDate
import com.pridavia.wordteaching.helpers.getFileExtension
import com.pridavia.wordteaching.viewmodels.TeacherActivityViewModel

import java.io.File

class BrowseFileFragment : Fragment() {

    var viewModel: TeacherActivityViewModel? = null
    private var editText: EditText? = null
    var name : String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Installs an empty VM policy for the whole process, so no VM-level StrictMode checks stay
        // active.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())

        val view = inflater.inflate(R.layout.fragment_browse_file, container, false)

        viewModel = ViewModelProvider.AndroidViewModelFactory(activity!!.application).create(TeacherActivityViewModel::class.java)

        val button = view.findViewById<Button>(R.id.browser)
        editText = view.findViewById<EditText>(R.id.browsed_name_edit)

        button.setOnClickListener{

            Log.e("browser", "clicked")


            if (editText!!.text.toString() != "") {
                val intent = Intent(Intent.ACTION_GET_CONTENT)


                // Any MIME type may be picked.
                intent.type = "*/*"
                // onActivityResult does not compare this code or the result code; it only returns
                // early when no data intent comes back.
                startActivityForResult(intent, 101)
            }else{

                // Anchored to the parent dialog's view, because this fragment is a page inside
                // that dialog.
                Snackbar.make((parentFragment as DialogFragment).view!!, "Give it a name", Snackbar.LENGTH_SHORT).show()
            }
        }

        Log.i("target", targetFragment.toString())
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (data == null) return

        val uri: Uri = data.data!!
        val input = context!!.contentResolver.openInputStream(uri)

        // For a typed name lesson1 and a pdf pick this gives "<getDate()>_lesson1.pdf".
        val name = "${getDate()}_${editText!!.text}.${getFileExtension(data.data!!, context!!)}"

        val file = File(context!!.externalCacheDir, name)

        // The copy finishes before the hint appears and the dialog is dismissed.
        viewModel!!.copyStreamToFile(input!!, file)

        AlertDialog.Builder(activity).setTitle("Did you know ?")
                .setMessage("Scroll down to update the list, and tap the upload button at the top right corner to send your files")
                .setNegativeButton("Ok"){_,_ ->}
                .create().show()

        (parentFragment as DialogFragment).dismiss()

    }



}
