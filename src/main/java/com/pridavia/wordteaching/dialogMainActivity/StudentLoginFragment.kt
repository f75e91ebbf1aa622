/*
 * Builds the student code dialog from fragment_student_login and hands each press of its connect
 * button to a StudentViewModel, passing the typed code first and then the dialog's view, the host
 * activity and this dialog.
 */
package com.pridavia.wordteaching.dialogMainActivity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.pridavia.wordteaching.R
import com.pridavia.wordteaching.viewmodels.StudentViewModel

/**
 * The student's dialog: the code typed here is checked by StudentViewModel, which opens
 * StudentActivity for a known code and closes this dialog otherwise.
 */
class StudentLoginFragment : DialogFragment() {

    private lateinit var viewModel: StudentViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The factory's create makes a new view model on every onCreateView instead of taking one
        // from a ViewModelProvider store, so it is neither shared with the activity nor kept
        // across a recreation; activity!! throws when the fragment is not attached.
        viewModel = ViewModelProvider.AndroidViewModelFactory(activity!!.application).create(StudentViewModel::class.java)
        val view = inflater.inflate(R.layout.fragment_student_login, container, false)
        val code = view.findViewById<EditText>(R.id.student_code_input)
        view.findViewById<Button>(R.id.student_connect_btn).setOnClickListener {
            // The field is read at each click, not when the view is built, so the code passed is
            // whatever is typed at that moment, and it is set before connect runs.
            viewModel.setCode(code.text.toString())
            viewModel.connect(view, activity!!, this)
        }
        return view
    }
}
