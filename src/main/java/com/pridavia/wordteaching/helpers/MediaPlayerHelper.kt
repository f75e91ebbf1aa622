package com.pridavia.wordteaching.helpers

import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import com.google.android.material.snackbar.Snackbar
import com.pridavia.wordteaching.TeacherActivity
import java.io.IOException

var mediaPlayer: MediaPlayer? = null
private var length:Int? = 0

// TeacherActivity hands over its player; play() releases it and replaces it with a new one
@JvmName("shareMediaPlayer")
fun setMediaPlayer(player: MediaPlayer) {
    mediaPlayer = player
}

fun play(file: String) {
    mediaPlayer?.release()
    mediaPlayer = MediaPlayer()
    try {
        // Needs TeacherActivity.getTeacherActivity() set; only IOException is caught here.
        mediaPlayer?.setDataSource(TeacherActivity.getTeacherActivity()!!, Uri.parse(file))
        mediaPlayer?.prepare()
        mediaPlayer?.start()
    } catch (e: IOException) {
        Log.i("error", e.toString())
        Log.e("Couldnt load", "prepare() failed "+ e.message)
    }
}

fun pause(){
    // "!!" throws when no player has been created yet
    try {
        mediaPlayer!!.pause()
        // length keeps the position reached at pause, in milliseconds.
        length = mediaPlayer!!.currentPosition
    }catch (e: NullPointerException){
        Snackbar.make(TeacherActivity.viewTeacher()!!, "Nothing is playing"
            , Snackbar.LENGTH_SHORT).show()
    }

}

fun stop(){
    // Does nothing when no player has been created.
    mediaPlayer?.stop()
}
