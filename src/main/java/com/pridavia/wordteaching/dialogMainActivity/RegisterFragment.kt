/*
 * Registration page of the tab dialog. onCreateView gets its own AuthViewModel, binds the inputs,
 * calls creatingFolderSet, and observes registeredMutable; when registeredMutable becomes true,
 * TeacherActivity is started. onViewCreated sets the button listener, which sends the input to
 * authWithEmailAndPassword only if checkAuth passes.
 */
package com.pridavia.wordteaching.dialogMainActivity

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pridavia.wordteaching.MainActivity
import com.pridavia.wordteaching.R
import com.pridavia.wordteaching.TeacherActivity
import com.pridavia.wordteaching.viewmodels.AuthViewModel

class RegisterFragment : Fragment() {

    private lateinit var viewModel: AuthViewModel
    private lateinit var emailRegister: EditText
    private lateinit var passwordRegister: EditText
    private lateinit var studentPass: EditText
    private lateinit var btnRegister: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // getInstance shares the factory, but create() still builds a separate model instance for
        // this page.
        viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(activity!!.application)
            .create(AuthViewModel::class.java)

        val view =
            inflater.inflate(R.layout.register_fragment, container, false)
        initViews(view)
        viewModel.creatingFolderSet()
        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed; a
        // false value does nothing.
        viewModel.registeredMutable.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(b: Boolean) {
                if (b) {
                    val i =
                        Intent(MainActivity.applicationContext(), TeacherActivity::class.java)
                    // NEW_TASK with CLEAR_TASK clears the existing task, so TeacherActivity
                    // becomes the only screen on the back stack.
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(i)

                }
            }
        })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onRegisterButtonClick(view)


    }

    /**
     * Must run before the listener is set and before checkAuth, because both use these lateinit
     * fields.
     */
    private fun initViews(v: View) {
        btnRegister = v.findViewById(R.id.register_btn)
        emailRegister = v.findViewById(R.id.email_register)
        passwordRegister = v.findViewById(R.id.password_register)
        studentPass = v.findViewById(R.id.student_code_register)
    }

    /**
     * view is the page root from onViewCreated, captured by the listener and handed to the view
     * model.
     */
    private fun onRegisterButtonClick(view: View) {
        btnRegister.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val email = emailRegister.text.toString()
                val password = passwordRegister.text.toString()
                val studentCode = studentPass.text.toString()
                if (checkAuth(
                        email, password, studentCode
                    )
                ) {

                    viewModel.authWithEmailAndPassword(
                        email = email,
                        password = password,
                        studentPassword = studentCode,
                        view = view
                    )

                }
            }
        })
    }

    /**
     * The checks run in order and stop at the first failure, so only one field shows an error at a
     * time. For example, a valid email with a 5-character password marks only the password field
     * and returns false. Lengths count characters as typed, spaces included.
     */
    private fun checkAuth(
        email: String,
        password: String,
        students: String
    ): Boolean {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailRegister.error = "name@mail.example"
            return false
        }
        if (password.length < 6) {
            passwordRegister.error = "The user's password is too short"
            return false
        }
        if (students.length < 6) {
            studentPass.error = "Student's password is too short"
            return false
        }
        return true
    }

}
