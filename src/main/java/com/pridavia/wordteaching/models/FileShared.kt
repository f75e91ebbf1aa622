package com.pridavia.wordteaching.models

/**
 * A file already uploaded: its date folder, its file name and its download link.
 */
data class FileShared(val date: String, val name: String, val url: String)
