package com.pridavia.wordteaching.models

/**
 * A file of the external cache waiting to be uploaded: its file name and its full path.
 */
data class FileToShare(var name: String? = null, var path: String? = null)
