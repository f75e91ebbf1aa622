/*
 * Records a titled audio clip inside the add-files dialog, leaving the recorder and its file to
 * TeacherActivityViewModel. Recording starts only when a title is typed; the view model then
 * prepares an output file named from it and starts recording, while the image pulses. Stop cancels
 * the pulse, then stops and releases the view model's recorder; play asks the view model to play
 * back. The isRecording flag links the record and stop handlers. Record and stop flip the enabled
 * state of play and stop, so playback follows a finished recording.
 */
package com.pridavia.wordteaching.dialogAddFilesTeacher

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.snackbar.Snackbar
import com.pridavia.wordteaching.R
import com.pridavia.wordteaching.viewmodels.TeacherActivityViewModel

import kotlin.KotlinNullPointerException

class AddAudioFragment : Fragment() {

    private lateinit var viewModel: TeacherActivityViewModel
    /**
     * Set by the record handler and cleared in stopRecording; when false, stop only shows a toast.
     */
    private var isRecording = false

    private lateinit var save : Button
    private lateinit var recordBtn : Button
    private lateinit var play: Button
    private lateinit var stop: Button
    private lateinit var recorder: ImageView
    private lateinit var input: EditText


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View  {

        // Needs the fragment to be attached, since activity!! throws while it has no activity.
        viewModel = ViewModelProvider.AndroidViewModelFactory(activity!!.application).create(TeacherActivityViewModel::class.java)

        val v = inflater.inflate(R.layout.fragment_add_audio, container, false)
        initViews(v)
        setupListeners()

        return v
    }


    private fun initViews(v: View){

        save = v.findViewById(R.id.save_btn)
        recordBtn = v.findViewById(R.id.record_btn)
        play = v.findViewById(R.id.play_btn)
        stop = v.findViewById(R.id.stop_btn)
        recorder = v.findViewById(R.id.img_record)
        input = v.findViewById(R.id.title_input)

        // One line with a GO action key, so the title cannot hold line breaks.
        input.apply {
            setLines(1)
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_GO

        }
    }


    private fun setupListeners(){

        recordBtn.setOnClickListener {

            val text = input.text.toString()
            // An empty title does nothing: no file, no recording, no change to the buttons.
            if (text != ""){

                isRecording = true

                // prepare output file for mediaRecorder
                viewModel.outputFile(activity!!, text)
                // start recording process
                viewModel.startRecording()

                animateRecordBtn(recorder)

                // Play stays off while recording and stop turns on; the stop handler reverses
                // both.
                play.isEnabled = false
                stop.isEnabled = true
            }
        }

        stop.setOnClickListener {

            stopAnimation(recorder)

            // Called even when nothing is recording, in which case stopRecording only shows the
            // toast.
            stopRecording()

            play.isEnabled = true
            stop.isEnabled = false
        }


        play.setOnClickListener {

            viewModel.startPlaying(context!!)

        }


        save.setOnClickListener {

            // Marks the view model as updated before the parent dialog is closed.
            viewModel.setUpdated(true)

            (parentFragment as DialogFragment).dismiss()

            // Built on the activity, so the hint shows after the dialog is dismissed.
            AlertDialog.Builder(activity).setTitle("Did you know ?")
                    .setMessage("Scroll down to update the list, and tap the upload button at the top right corner to send your files")
                    .setNegativeButton("Ok"){_,_ ->}
                    .create().show()

        }

    }

    private fun stopRecording() {


        try {

            // The flag is cleared once stop and release return, or once stop has failed.
            if (isRecording) {

                // stop recording
                viewModel.mediaRecorder?.stop()
                viewModel.mediaRecorder?.release()

                // set boolean to false
                isRecording = false

            } else {
                Toast.makeText(context, "You are not recording right now!", Toast.LENGTH_SHORT).show()
            }
        }catch (e: KotlinNullPointerException){

            Snackbar.make(activity!!.window.decorView, "Nothing is playing", Snackbar.LENGTH_SHORT).show()

        }catch (stateEx: IllegalStateException){

            // If stop throws, the recorder is still released, so the next recording gets a fresh
            // one.
            Log.e("error", "stop recording failed()")
            viewModel.mediaRecorder?.release()
            isRecording = false

        }

    }

    private fun stopAnimation(view: ImageView){

        // no animation before the first recording
        view.animation?.cancel()
    }

    fun animateRecordBtn(view: ImageView){

        // Fades from fully transparent to opaque over 2000 ms, restarting forever until
        // stopAnimation cancels it.
        val animation  = AlphaAnimation(0f, 1f).apply {

            duration = 2000
            repeatCount = Animation.INFINITE
        }

        view.startAnimation(animation)
    }


}
