// Stand-in for Firebase Realtime Database's reference (see FirebaseDatabase.kt): a place in the tree.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {

    fun child(path: String): DatabaseReference =
        DatabaseReference(db, this.path + path.split("/").filter { it.isNotEmpty() })

    // null deletes the place
    fun setValue(value: Any?): Task<Void> {
        db.write(mapOf(path to value))
        return Tasks.forResult(null)
    }

    // writes each child given and keeps the others
    fun updateChildren(children: Map<String, Any?>): Task<Void> {
        db.write(children.mapKeys { child(it.key).path })
        return Tasks.forResult(null)
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.listen(path, listener, once = false)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        db.listen(path, listener, once = true)
    }
}
