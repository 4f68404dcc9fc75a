/*
 * Shows a list of icon-and-title rows, each built from a pair of a drawable resource ID and a
 * title text. A null list is shown as empty, so onBindViewHolder is never asked for a row.
 * setFixedWidth is read only while binding, so a changed width mode reaches rows only when they
 * are bound again. The click listener is read at tap time, so setting it later also affects rows
 * already on screen.
 */
package app.chat.ui

import android.content.Context
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.ViewUtils
import d5.LayoutRes
import d5.ResIds

class PairListAdapter(private val context: Context, private val items: List<Pair<Int, String>>?) : RecyclerView.Adapter<PairListAdapter.PairViewHolder>() {

    private var fixedWidth = false

    private var clickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onClick(position: Int)
    }

    override fun getItemCount(): Int = items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PairViewHolder {
        val view = LayoutInflater.from(context).inflate(LayoutRes.chat_function_item, parent, false)
        return PairViewHolder(view)
    }

    override fun onBindViewHolder(holder: PairViewHolder, position: Int) {
        // Non-null here because getItemCount returns 0 for a null list.
        val item = items!![position]
        val iconResId = item.first
        val title = item.second
        // Only the true case changes the title's width and padding; when false, this block leaves
        // them as they are.
        if (fixedWidth) {
            // 自适应宽度，左右留出 8dp 内边距
            val params = holder.title.layoutParams
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
            holder.title.layoutParams = params
            val small = ViewUtils.dpToPxCeil(8f)
            holder.title.setPadding(small, 0, small, 0)
        }
        holder.icon.setImageResource(iconResId!!)
        holder.title.text = title
        // A tap with no listener set does nothing. The position is the one captured when the row
        // was bound.
        holder.layout.setOnClickListener {
            clickListener?.onClick(position)
        }
    }

    fun setFixedWidth(fixedWidth: Boolean) {
        this.fixedWidth = fixedWidth
    }

    fun setClickListener(listener: OnItemClickListener?) {
        this.clickListener = listener
    }

    /**
     * Looks up the three views once per holder, so binding does not repeat findViewById.
     */
    inner class PairViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView
        val layout: LinearLayout
        val title: TextView

        init {
            layout = view.findViewById(ResIds.function_item)

            icon = view.findViewById(ResIds.function_icon)

            title = view.findViewById(ResIds.function_title)

        }
    }
}
