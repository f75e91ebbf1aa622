/*
 * Shows the teacher's FileToShare entries in a RecyclerView, using the same row layout as the
 * shared-file list. Each bind splits the entry's name with getNameOrDate into the title and date
 * texts and shows the path beneath them. A row tap and the action button both report that path to
 * the OnItemClickListener. update swaps the list contents in place and redraws all rows.
 */
package com.pridavia.wordteaching.adapter.teacherActivity

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pridavia.wordteaching.R
import com.pridavia.wordteaching.helpers.getNameOrDate
import com.pridavia.wordteaching.models.FileToShare

class TeacherRecyclerAdapter(
    private var list: ArrayList<FileToShare>,
    val context: Context,
    private var mListener: OnItemClickListener
) : RecyclerView.Adapter<TeacherRecyclerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_ressource_teacher, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val name: String? = list[position].name
        val path: String? = list[position].path
        // Both fields are nullable, and !! throws a NullPointerException during binding if either
        // is null. Past this line path is smart-cast to String, which lets the listeners below
        // pass it.
        holder.bind(name!!,path!!)

        holder.itemView.setOnClickListener {
            mListener.onItemClick(path,holder.itemView)
        }

        holder.swipeBtn?.setOnClickListener {
            // Besides the path, the callback receives the clicked button view itself.
            mListener.onButtonClicked(it, path)
        }

    }

    /**
     * The constructor's list is cleared first, so mList must not be that same list, or the adapter
     * ends up empty.
     */
    fun update(mList: List<FileToShare> ){
        list.clear()
        list.addAll(mList)
        Log.i("list adapter",list.toString())
        notifyDataSetChanged()
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var dateView: TextView? = itemView.findViewById(R.id.date_resource)
        private var titleView: TextView? = itemView.findViewById(R.id.title_resource)
        var path : TextView? = itemView.findViewById(R.id.path)
        var swipeBtn: View? = itemView.findViewById(R.id.swipe_btn)
        fun bind(name: String, pathString: String) {
            // The file name carries both the display name and the date
            titleView?.text = name.getNameOrDate("name")
            path?.text = pathString
            dateView?.text = name.getNameOrDate("date")

        }

    }

    interface OnItemClickListener {
        fun onButtonClicked(btn: View, filePath: String)
        fun onItemClick(file: String,itemView: View)
    }
}
