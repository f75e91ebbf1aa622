package com.pridavia.wordteaching.models

/**
 * The record under teachers/<uid>; the empty constructor lets the database fill it in.
 */
data class Teacher(var id: String? = null, var email: String? = null, var studentPassword: String? = null)
