package com.pridavia.wordteaching

import com.pridavia.wordteaching.models.FileToShare

/*
    Interface to send data to the activity and from the activity to the fragment
 */

interface DataPass {
    /**
     * The empty default body lets implementers skip overriding this.
     */
    fun fileTOShare(fileToShare: FileToShare) {}
}
