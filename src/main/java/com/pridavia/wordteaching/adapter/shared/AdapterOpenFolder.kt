/*
 * Shows a list of FileShared entries in a RecyclerView, with each row filled with the entry's
 * name, date and url. Each bind wires two callbacks into the OnItemClickListener given at
 * construction. A tap on the row passes the url, and a tap on the row's action button passes name,
 * date and url. The `from` value is checked each time a ViewHolder is created, to hide that button
 * for students. update replaces the backing list in place and redraws every row.
 */
package com.pridavia.wordteaching.adapter.shared

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pridavia.wordteaching.R
import com.pridavia.wordteaching.models.FileShared

class AdapterOpenFolder(private var list: ArrayList<FileShared>,
                        val context: Context,
                        private var mListener: OnItemClickListener,
                        val from: String
) : RecyclerView.Adapter<AdapterOpenFolder.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_ressource_teacher, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        Log.i("size list",list.size.toString())
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val name: String = list[position].name
        val date: String = list[position].date
        val url:  String = list[position].url
        holder.bind(name,date,url)

        // Listeners are set again on every bind and replace those from the row's previous
        // position, so a recycled holder reports the entry it now shows.
        holder.itemView.setOnClickListener {
            mListener.onItemClick(url,holder.itemView)
        }

        holder.swipeBtn?.setOnClickListener {
            mListener.onButtonClicked(it, name, date,url)
        }

    }

    /**
     * The constructor's list is cleared before copying, so mList must be a different collection:
     * passing that same list would leave the adapter empty.
     */
    fun update(mList: List<FileShared> ){
        list.clear()
        list.addAll(mList)
        notifyDataSetChanged()
    }
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var dateView: TextView? = itemView.findViewById(R.id.date_resource)
        private var titleView: TextView? = itemView.findViewById(R.id.title_resource)
        var path : TextView? = itemView.findViewById(R.id.path)
        var swipeBtn: View? = itemView.findViewById(R.id.swipe_btn)

        init {
            // Students can't act on the shared files, so the action button is hidden
            if (from == "student") {
                // INVISIBLE keeps the button's space in the row, so rows keep the same layout
                // whatever the value of `from`.
                swipeBtn?.visibility = View.INVISIBLE
            }
        }

        fun bind(name: String, date: String , url: String) {
            titleView?.text = name
            path?.text = url
            dateView?.text = date
        }

    }

    interface OnItemClickListener {
        fun onButtonClicked(btn: View, name: String,  date: String, filePath: String)
        fun onItemClick(url: String, itemView: View)
    }
}
