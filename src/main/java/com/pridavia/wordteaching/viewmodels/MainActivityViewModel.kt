package com.pridavia.wordteaching.viewmodels

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.pridavia.wordteaching.MainActivity
import com.pridavia.wordteaching.TeacherActivity

class MainActivityViewModel: ViewModel() {
    lateinit var auth: FirebaseAuth

    var firebaseAuthMutable: MutableLiveData<FirebaseAuth> = MutableLiveData()

    // we check if the current User is not null which mean the user have already logged
    fun checkIfAuthNull(): Boolean {
        firebaseAuthMutable.value = auth
        if (firebaseAuthMutable.value!!.currentUser != null) return true
        return false
    }

    // this is to make sure we do have access to internet
    fun checkInternetConnection(activity: Activity): Boolean {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // in case the active Internet connection is null
        if (connectivityManager.activeNetworkInfo != null) {
            val netInfo = connectivityManager.activeNetworkInfo
            // only a connected network counts
            if (netInfo!!.isConnected) return true
        }
        return false
    }

    fun fillUpIds(activity: Activity) {
        val idsSet: HashSet<String> = HashSet()
        // this will check if the user have already logged (email + password and not email + student code)
        firebaseAuthMutable.value = auth
        val fireBaseUser = firebaseAuthMutable.value!!.currentUser ?: return


        val dialog = ProgressDialog(MainActivity.applicationContext())
        dialog.setTitle("Initialization")
        dialog.show()

        val databaseReference = FirebaseDatabase.getInstance().getReference("teachers")
        databaseReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                dialog.dismiss()
                Snackbar.make(MainActivity.decorViewMain()!!, error.toString(), Snackbar.LENGTH_SHORT).show()
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                for (ids in snapshot.children) {
                    idsSet.add(ids.key.toString())
                }

                if (idsSet.contains(firebaseAuthMutable.value?.currentUser!!.uid)) {
                    dialog.dismiss()
                    val intent = Intent(activity, TeacherActivity::class.java)
                    // this will not show the MainActivity if the user cliq onto back button only the teacheActivity will show
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    activity.startActivity(intent)
                } else {
                    dialog.dismiss()
                }
            }
        })
    }
}
