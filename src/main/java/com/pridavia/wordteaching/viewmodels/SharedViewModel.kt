/*
 * Keeps the latest list of shared files and publishes it through fileSharedMutable. The setter
 * must run on the main thread, because it uses value.
 */
package com.pridavia.wordteaching.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pridavia.wordteaching.models.FileShared

class SharedViewModel: ViewModel() {

    var fileSharedMutable: MutableLiveData<ArrayList<FileShared>> = MutableLiveData()
    private var fileShared: ArrayList<FileShared> = arrayListOf()

    fun setFileShared(list: ArrayList<FileShared>) {
        fileShared = list
        fileSharedMutable.value = fileShared
    }

}
