/*
 * Lists folder names as rows in a RecyclerView. update reduces each incoming string with
 * getDatesFromLink and drops duplicates. Each remaining value becomes one row, and a tap on that
 * row passes the value to the OnItemClicked listener.
 */
package com.pridavia.wordteaching.adapter.shared

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pridavia.wordteaching.R
import com.pridavia.wordteaching.helpers.getDatesFromLink

class FolderUploadedAdapter(
    private val list: ArrayList<String>,
    private val listener: OnItemClicked,
    private val context: Context): RecyclerView.Adapter<FolderUploadedAdapter.HolderUploaded>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HolderUploaded {
        val view = LayoutInflater.from(context).inflate(R.layout.item_folder_student, parent, false)
        return HolderUploaded(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: HolderUploaded, position: Int) {
        val dateFolder = list[position]
        holder.bind(dateFolder)
        // The listener receives the reduced value shown in the row, not the original link.
        holder.itemView.setOnClickListener {
            listener.folderClicked(holder.itemView,dateFolder)
        }
    }

    fun update(mList: List<String>){
        list.clear()

        // One entry per distinct date folder
        val set = HashSet<String>()
        mList.forEach{
            set.add(it.getDatesFromLink())
        }

        // Rows follow HashSet iteration order rather than the order of mList, so their sequence
        // can differ between updates. Two links that reduce to the same value give a single row.
        list.addAll(set)
        notifyDataSetChanged()
    }


    inner class HolderUploaded(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var title: TextView? = itemView.findViewById(R.id.title_folder_teacher)

        fun bind(link: String) {
            title?.text = link
        }
    }

    interface OnItemClicked {
        fun folderClicked(view: View, folderName: String)
    }
}
