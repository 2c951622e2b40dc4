/*
 * Shows the text sections one per row, followed by a final row that holds a newline. The row whose
 * position equals the active section index gets a highlight colour, and all other rows get plain
 * grey.
 */
package com.syvidor.talktome

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class RecyclerAdapter(private val splitText: List<String>, private var indexOfActiveSection: Int = 0):
    RecyclerView.Adapter<RecyclerAdapter.TextHolder>() {

    override fun getItemCount(): Int {
        // The extra item is the trailing newline row, so positions run from 0 to splitText.size.
        return splitText.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerAdapter.TextHolder, position: Int) {
        if (position == itemCount - 1) {
            holder.bindText("\n")
        } else {
            holder.bindText(splitText[position])
        }

        // Both branches set a colour because rows are recycled; without the else branch, a reused
        // row would keep an old highlight.
        if (position == indexOfActiveSection) {
            holder.view.findViewById<TextView>(R.id.textView).setBackgroundColor(Color.parseColor("#FFDDCCEE"))
        } else {
            holder.view.findViewById<TextView>(R.id.textView).setBackgroundColor(Color.parseColor("#FFEEEEEE"))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextHolder {
        val inflatedView = parent.inflate(R.layout.recyclerview_item_row)
        return TextHolder(inflatedView)
    }


    class TextHolder(v: View): RecyclerView.ViewHolder(v) {
        var view: View = v

        fun bindText(text: String) {
            val textView = view.findViewById<TextView>(R.id.textView)
            textView.text = text
        }

    }
}
