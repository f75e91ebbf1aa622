package com.pridavia.wordteaching

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView

class CustomProgress {

    companion object {

        /**
         * Lazily created shared instance; after the first getInstance call it is never null.
         */
        private var customProgress: CustomProgress? = null

        fun getInstance(): CustomProgress? {
            if (customProgress == null) {
                customProgress = CustomProgress()
            }
            return customProgress
        }
    }

    private var mDialog: Dialog? = null

    fun showProgress(context: Context?, message: String, cancelable: Boolean) {
        // Context must not be null or this throws. Each call replaces mDialog, so hideProgress
        // only dismisses the most recent dialog.
        mDialog = Dialog(context!!)

        // no title for the dialog
        mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog!!.setContentView(R.layout.custom_progress_dialog)

        val progressBar = mDialog!!.findViewById<ProgressBar>(R.id.progress_bar)
        val progressText = mDialog!!.findViewById<TextView>(R.id.progress_text)
        progressText.text = message

        progressText.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE

        // also sets that the progress bar is not clear on what part is loaded
        progressBar.isIndeterminate = true

        // am I able to cancel the dialog by pressing the back button ?
        mDialog!!.setCancelable(cancelable)
        // The same flag also lets a touch outside the dialog cancel it.
        mDialog!!.setCanceledOnTouchOutside(cancelable)
        mDialog!!.show()
    }

    /**
     * Clearing mDialog makes a second call do nothing.
     */
    fun hideProgress() {
        if (mDialog != null) {
            mDialog!!.dismiss()
            mDialog = null
        }
    }
}
