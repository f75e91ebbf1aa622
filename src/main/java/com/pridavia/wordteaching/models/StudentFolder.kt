package com.pridavia.wordteaching.models

/**
 * The record under Students/<code>; only its code is read.
 */
data class StudentFolder(var code: String = "")
