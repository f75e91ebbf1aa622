// Stand-in for Firebase Storage's upload (see FirebaseStorage.kt): a Task of play-services-tasks
// that, once the running code is done, reports the whole file as transferred, then succeeds.
package com.google.firebase.storage

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.Executor

class UploadTask internal constructor(copy: () -> Long) : Task<UploadTask.TaskSnapshot>() {

    class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long)

    private val source = TaskCompletionSource<TaskSnapshot>()
    private val task = source.task
    private val progressListeners = arrayListOf<OnProgressListener<TaskSnapshot>>()

    /**
     * Unlike Firebase Storage, which uploads in the background, this stub copies the file at once
     * inside the constructor on the calling thread. A failing copy fails the task before any
     * listener is added, and progress arrives as one call carrying the whole size.
     */
    init {
        try {
            val size = copy()
            Handler(Looper.getMainLooper()).post {
                val snapshot = TaskSnapshot(size, size)
                progressListeners.forEach { it.onProgress(snapshot) }
                source.setResult(snapshot)
            }
        } catch (e: Exception) {
            source.setException(e)
        }
    }

    fun addOnProgressListener(listener: OnProgressListener<TaskSnapshot>): UploadTask = apply {
        progressListeners.add(listener)
    }

    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>): UploadTask =
        apply { task.addOnSuccessListener(listener) }

    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>): UploadTask =
        apply { task.addOnSuccessListener(executor, listener) }

    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TaskSnapshot>): UploadTask =
        apply { task.addOnSuccessListener(activity, listener) }

    override fun addOnFailureListener(listener: OnFailureListener): UploadTask =
        apply { task.addOnFailureListener(listener) }

    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): UploadTask =
        apply { task.addOnFailureListener(executor, listener) }

    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener): UploadTask =
        apply { task.addOnFailureListener(activity, listener) }

    override fun isComplete(): Boolean = task.isComplete

    override fun isSuccessful(): Boolean = task.isSuccessful

    override fun isCanceled(): Boolean = task.isCanceled

    override fun getResult(): TaskSnapshot? = task.result

    override fun <X : Throwable> getResult(type: Class<X>): TaskSnapshot? = task.getResult(type)

    override fun getException(): Exception? = task.exception
}

interface OnProgressListener<T> {
    fun onProgress(snapshot: T)
}
