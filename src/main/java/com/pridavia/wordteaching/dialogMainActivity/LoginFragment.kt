/*
 * Login page of the tab dialog. onCreateView creates an AuthViewModel and finds the email and
 * password fields. onViewCreated then sets a login button listener that reads both fields when
 * clicked and passes them, with the page's root view, to signIn.
 */
package com.pridavia.wordteaching.dialogMainActivity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.pridavia.wordteaching.R
import com.pridavia.wordteaching.viewmodels.AuthViewModel

class LoginFragment : Fragment() {

    private lateinit var viewModel: AuthViewModel
    private lateinit var inputEmail: EditText
    private lateinit var inputPass: EditText
    private lateinit var email: String
    private lateinit var password: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // create() builds a new AuthViewModel on each call instead of fetching one kept in a
        // ViewModelStore, so this page does not share its model with the register page, and the
        // model is not kept when the view is recreated.
        viewModel = ViewModelProvider.AndroidViewModelFactory(activity!!.application).create(AuthViewModel::class.java)
        val view = inflater.inflate(R.layout.activity_login, container, false)
        inputEmail = view.findViewById(R.id.username_login)
        inputPass = view.findViewById(R.id.password_login)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.login_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // login
                email = inputEmail.text.toString()
                password = inputPass.text.toString()
                viewModel.signIn(
                    email,
                    password,
                    view
                )
            }
        })
    }

}
